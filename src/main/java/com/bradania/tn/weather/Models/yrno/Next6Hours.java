/*
 * Pairs a Details___ with a Summary__, following the same layout as Next1Hours but with different
 * nested types.
 */
package com.bradania.tn.weather.Models.yrno;

import com.google.gson.a.a_2;
import com.google.gson.a.c;

public class Next6Hours {

    /**
     * Typed as Details___, which adds air_temperature_max and air_temperature_min; passing a
     * Details__ would not compile. Both fields start null.
     */
    @a_2
    @c(a = "details")
    private Details___ details;
    @a_2
    @c(a = "summary")
    private Summary__ summary;

    /**
     * 
     * @return
     *     The summary
     */
    public Summary__ getSummary() {
        return summary;
    }

    /**
     * 
     * @param summary
     *     The summary
     */
    public void setSummary(Summary__ summary) {
        this.summary = summary;
    }

    public Details___ getDetails() {
        return details;
    }

    public void setDetails(Details___ details) {
        this.details = details;
    }
}
