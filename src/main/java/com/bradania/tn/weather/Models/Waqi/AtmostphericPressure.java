/*
 * Wraps a single reading that Gson fills from the JSON key "v".
 */
package com.bradania.tn.weather.Models.Waqi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AtmostphericPressure {

    /**
     * Boxed Float, so an absent key leaves null, and unboxing that null throws.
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
