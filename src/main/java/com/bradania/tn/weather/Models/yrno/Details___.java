/*
 * Carries six Float values from temperature-extreme and precipitation keys, and Next6Hours holds
 * one of these in its details field. It repeats four keys of Details__ (precipitation_amount, its
 * min and max, and probability_of_precipitation), adds air_temperature_max and
 * air_temperature_min, and has no probability_of_thunder. All fields are boxed and null until set,
 * and nothing here orders a min against its max.
 */
package com.bradania.tn.weather.Models.yrno;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Details___ {

    /**
     * Unlike Details, which has a single air_temperature field, this class keeps a max and min
     * pair; a payload carrying only air_temperature leaves both null here.
     */
    @Expose
    @SerializedName("air_temperature_max")
    private Float airTemperatureMax;
    @Expose
    @SerializedName("air_temperature_min")
    private Float airTemperatureMin;
    /**
     * Set independently of the min and max below; a setter call on one field never updates
     * another.
     */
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
     * A Float, so Gson narrows the parsed number to single precision; 0.1 is held as the nearest
     * float, not exactly 0.1.
     */
    @Expose
    @SerializedName("probability_of_precipitation")
    private Float probabilityOfPrecipitation;

    /**
     * 
     * @return
     *     The airTemperatureMax
     */
    public Float getAirTemperatureMax() {
        return airTemperatureMax;
    }

    /**
     * 
     * @param airTemperatureMax
     *     The air_temperature_max
     */
    public void setAirTemperatureMax(Float airTemperatureMax) {
        this.airTemperatureMax = airTemperatureMax;
    }

    /**
     * 
     * @return
     *     The airTemperatureMin
     */
    public Float getAirTemperatureMin() {
        return airTemperatureMin;
    }

    /**
     * 
     * @param airTemperatureMin
     *     The air_temperature_min
     */
    public void setAirTemperatureMin(Float airTemperatureMin) {
        this.airTemperatureMin = airTemperatureMin;
    }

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

}
