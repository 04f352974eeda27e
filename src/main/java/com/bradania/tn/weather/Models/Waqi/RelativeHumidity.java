/*
 * Wraps a single Float that Gson fills from the JSON key "v", the same shape as
 * AtmostphericPressure.
 */
package com.bradania.tn.weather.Models.Waqi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RelativeHumidity {

    /**
     * Stays null when "v" is absent, so unboxing without a check throws.
     */
    @Expose
    @SerializedName("v")
    private Float v;

    /**
     * 
     * @return
     *     The v
     */
    public Float getV() {
        return v;
    }

    /**
     * 
     * @param v
     *     The v
     */
    public void setV(Float v) {
        this.v = v;
    }

}
