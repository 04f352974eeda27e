/*
 * Carries five Float values that Gson reads from precipitation and thunder keys, and Next1Hours
 * holds one of these in its details field. Each field is boxed and starts as null, so an absent
 * key stays null and the getters return it unchanged. The three precipitation amounts are
 * independent: nothing checks that the minimum is at most the amount or the amount at most the
 * maximum, so min 0.4, amount 0.2 and max 0.1 would be stored as given.
 */
package com.bradania.tn.weather.Models.yrno;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Details__ {

    @Expose
    @SerializedName("precipitation_amount")
    private Float precipitationAmount;
    @Expose
    @SerializedName("precipitation_amount_max")
    private Float precipitationAmountMax;
    @Expose
    @SerializedName("precipitation_amount_min")
    private Float precipitationAmountMin;
    /**
     * Same key as in Details_ and Details___; the three classes extend no common type, so a change
     * to one does not reach the others.
     */
    @Expose
    @SerializedName("probability_of_precipitation")
    private Float probabilityOfPrecipitation;
    /**
     * Of Details, Details_, Details__ and Details___, only this class has a field for
     * probability_of_thunder.
     */
    @Expose
    @SerializedName("probability_of_thunder")
    private Float probabilityOfThunder;

    /**
     * 
     * @return
     *     The precipitationAmount
     */
    public Float getPrecipitationAmount() {
        return precipitationAmount;
    }

    /**
     * 
     * @param precipitationAmount
     *     The precipitation_amount
     */
    public void setPrecipitationAmount(Float precipitationAmount) {
        this.precipitationAmount = precipitationAmount;
    }

    /**
     * 
     * @return
     *     The precipitationAmountMax
     */
    public Float getPrecipitationAmountMax() {
        return precipitationAmountMax;
    }

    /**
     * 
     * @param precipitationAmountMax
     *     The precipitation_amount_max
     */
    public void setPrecipitationAmountMax(Float precipitationAmountMax) {
        this.precipitationAmountMax = precipitationAmountMax;
    }

    /**
     * 
     * @return
     *     The precipitationAmountMin
     */
    public Float getPrecipitationAmountMin() {
        return precipitationAmountMin;
    }

    /**
     * 
     * @param precipitationAmountMin
     *     The precipitation_amount_min
     */
    public void setPrecipitationAmountMin(Float precipitationAmountMin) {
        this.precipitationAmountMin = precipitationAmountMin;
    }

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

    /**
     * 
     * @return
     *     The probabilityOfThunder
     */
    public Float getProbabilityOfThunder() {
        return probabilityOfThunder;
    }

    /**
     * 
     * @param probabilityOfThunder
     *     The probability_of_thunder
     */
    public void setProbabilityOfThunder(Float probabilityOfThunder) {
        this.probabilityOfThunder = probabilityOfThunder;
    }

}
