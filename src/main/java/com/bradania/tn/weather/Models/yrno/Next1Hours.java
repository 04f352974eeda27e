/*
 * Pairs a Details__ with a Summary_ behind getters and setters that store the references as given.
 */
package com.bradania.tn.weather.Models.yrno;

import com.google.gson.a.a_2;
import com.google.gson.a.c;

public class Next1Hours {

    /**
     * Typed as Details__, the five-value class with thunder probability, not Details or
     * Details___; either field can be null.
     */
    @a_2
    @c(a = "details")
    private Details__ details;
    @a_2
    @c(a = "summary")
    private Summary_ summary;

    /**
     * 
     * @return
     *     The summary
     */
    public Summary_ getSummary() {
        return summary;
    }

    /**
     * 
     * @param summary
     *     The summary
     */
    public void setSummary(Summary_ summary) {
        this.summary = summary;
    }


    public Details__ getDetails() {
        return details;
    }

    public void setDetails(Details__ details) {
        this.details = details;
    }
}
