/*
 * Holds one Float behind getV and setV; nothing converts or range-checks it.
 */
package com.bradania.tn.weather.Models.Waqi;

import com.google.gson.a.a_2;
import com.google.gson.a.c;

public class Wind {

    /**
     * Null until set, so callers check before unboxing.
     */
    @a_2
    @c(a = "v")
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
