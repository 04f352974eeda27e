/*
 * Holds only the precipitation probability, read by Gson from "probability_of_precipitation";
 * Details__ and Details___ use the same key, but each class keeps its own field.
 */
package com.bradania.tn.weather.Models.yrno;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Details_ {

    /**
     * Null when the key is missing; nothing limits the value to a range.
     */
    @Expose
    @SerializedName("probability_of_precipitation")
    private Float probabilityOfPrecipitation;

    /**
     * 
     * @return
     *     The probabilityOfPrecipitation
     */
    public Float getProbabilityOfPrecipitation() {
        return probabilityOfPrecipitation;
    }

    /**
     * 
     * @param probabilityOfPrecipitation
     *     The probability_of_precipitation
     */
    public void setProbabilityOfPrecipitation(Float probabilityOfPrecipitation) {
        this.probabilityOfPrecipitation = probabilityOfPrecipitation;
    }

}
