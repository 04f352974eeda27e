package com.bradania.tn.weather.Models.Waqi;

import com.google.gson.a.a_2;
import com.google.gson.a.c;

/**
 * Holds one nullable Float; unboxing getV() while it is unset throws NullPointerException.
 */
public class AtmostphericPressure {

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
