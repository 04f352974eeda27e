package com.bradania.tn.weather.Models.Waqi;

import com.google.gson.a.a_2;
import com.google.gson.a.c;

/**
 * getV() returns null until setV() runs; unboxing it then throws NullPointerException.
 */
public class RelativeHumidity {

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
