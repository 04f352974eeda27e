/*
 * Carries thirteen Float readings that Gson copies from snake_case JSON keys into camelCase
 * fields, each key given by its @SerializedName. Every field is boxed, so a key missing from the
 * payload leaves null rather than 0, and the getters hand that null straight back. Nothing here
 * checks ranges, converts units or relates one field to another, and setters overwrite whatever
 * was there. When Gson is built with excludeFieldsWithoutExposeAnnotation, the @Expose on every
 * field keeps all thirteen in both reading and writing.
 */
package com.bradania.tn.weather.Models.yrno;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Details {

    @Expose
    @SerializedName("air_pressure_at_sea_level")
    private Float airPressureAtSeaLevel;
    @Expose
    @SerializedName("air_temperature")
    private Float airTemperature;
    /**
     * The overall fraction and the high, low and medium fractions are stored separately; nothing
     * derives, sums or compares one against the others.
     */
    @Expose
    @SerializedName("cloud_area_fraction")
    private Float cloudAreaFraction;
    @Expose
    @SerializedName("cloud_area_fraction_high")
    private Float cloudAreaFractionHigh;
    @Expose
    @SerializedName("cloud_area_fraction_low")
    private Float cloudAreaFractionLow;
    @Expose
    @SerializedName("cloud_area_fraction_medium")
    private Float cloudAreaFractionMedium;
    /**
     * A plain Float here, whereas Iaqi keeps its dew field as a Dew object.
     */
    @Expose
    @SerializedName("dew_point_temperature")
    private Float dewPointTemperature;
    @Expose
    @SerializedName("fog_area_fraction")
    private Float fogAreaFraction;
    /**
     * Shares the Java name relativeHumidity with Iaqi's field, but here it is a bare Float rather
     * than a wrapper object with getV.
     */
    @Expose
    @SerializedName("relative_humidity")
    private Float relativeHumidity;
    @Expose
    @SerializedName("ultraviolet_index_clear_sky")
    private Float ultravioletIndexClearSky;
    /**
     * Stored exactly as parsed; this class does not wrap or normalise the value.
     */
    @Expose
    @SerializedName("wind_from_direction")
    private Float windFromDirection;
    @Expose
    @SerializedName("wind_speed")
    private Float windSpeed;
    /**
     * A separate boxed field, so a payload with wind_speed but no wind_speed_of_gust leaves this
     * null while windSpeed has a value.
     */
    @Expose
    @SerializedName("wind_speed_of_gust")
    private Float windSpeedOfGust;

    /**
     * 
     * @return
     *     The airPressureAtSeaLevel
     */
    public Float getAirPressureAtSeaLevel() {
        // Returns the stored reference, so null comes back when the key was absent; unboxing it to
        // float at the call site would then throw NullPointerException.
        return airPressureAtSeaLevel;
    }

    /**
     * 
     * @param airPressureAtSeaLevel
     *     The air_pressure_at_sea_level
     */
    public void setAirPressureAtSeaLevel(Float airPressureAtSeaLevel) {
        // Setters accept null, which clears the value, and no other field changes with it.
        this.airPressureAtSeaLevel = airPressureAtSeaLevel;
    }

    /**
     * 
     * @return
     *     The airTemperature
     */
    public Float getAirTemperature() {
        return airTemperature;
    }

    /**
     * 
     * @param airTemperature
     *     The air_temperature
     */
    public void setAirTemperature(Float airTemperature) {
        this.airTemperature = airTemperature;
    }

    /**
     * 
     * @return
     *     The cloudAreaFraction
     */
    public Float getCloudAreaFraction() {
        return cloudAreaFraction;
    }

    /**
     * 
     * @param cloudAreaFraction
     *     The cloud_area_fraction
     */
    public void setCloudAreaFraction(Float cloudAreaFraction) {
        this.cloudAreaFraction = cloudAreaFraction;
    }

    /**
     * 
     * @return
     *     The cloudAreaFractionHigh
     */
    public Float getCloudAreaFractionHigh() {
        return cloudAreaFractionHigh;
    }

    /**
     * 
     * @param cloudAreaFractionHigh
     *     The cloud_area_fraction_high
     */
    public void setCloudAreaFractionHigh(Float cloudAreaFractionHigh) {
        this.cloudAreaFractionHigh = cloudAreaFractionHigh;
    }

    /**
     * 
     * @return
     *     The cloudAreaFractionLow
     */
    public Float getCloudAreaFractionLow() {
        return cloudAreaFractionLow;
    }

    /**
     * 
     * @param cloudAreaFractionLow
     *     The cloud_area_fraction_low
     */
    public void setCloudAreaFractionLow(Float cloudAreaFractionLow) {
        this.cloudAreaFractionLow = cloudAreaFractionLow;
    }

    /**
     * 
     * @return
     *     The cloudAreaFractionMedium
     */
    public Float getCloudAreaFractionMedium() {
        return cloudAreaFractionMedium;
    }

    /**
     * 
     * @param cloudAreaFractionMedium
     *     The cloud_area_fraction_medium
     */
    public void setCloudAreaFractionMedium(Float cloudAreaFractionMedium) {
        this.cloudAreaFractionMedium = cloudAreaFractionMedium;
    }

    /**
     * 
     * @return
     *     The dewPointTemperature
     */
    public Float getDewPointTemperature() {
        return dewPointTemperature;
    }

    /**
     * 
     * @param dewPointTemperature
     *     The dew_point_temperature
     */
    public void setDewPointTemperature(Float dewPointTemperature) {
        this.dewPointTemperature = dewPointTemperature;
    }

    /**
     * 
     * @return
     *     The fogAreaFraction
     */
    public Float getFogAreaFraction() {
        return fogAreaFraction;
    }

    /**
     * 
     * @param fogAreaFraction
     *     The fog_area_fraction
     */
    public void setFogAreaFraction(Float fogAreaFraction) {
        this.fogAreaFraction = fogAreaFraction;
    }

    /**
     * 
     * @return
     *     The relativeHumidity
     */
    public Float getRelativeHumidity() {
        return relativeHumidity;
    }

    /**
     * 
     * @param relativeHumidity
     *     The relative_humidity
     */
    public void setRelativeHumidity(Float relativeHumidity) {
        this.relativeHumidity = relativeHumidity;
    }

    /**
     * 
     * @return
     *     The ultravioletIndexClearSky
     */
    public Float getUltravioletIndexClearSky() {
        return ultravioletIndexClearSky;
    }

    /**
     * 
     * @param ultravioletIndexClearSky
     *     The ultraviolet_index_clear_sky
     */
    public void setUltravioletIndexClearSky(Float ultravioletIndexClearSky) {
        this.ultravioletIndexClearSky = ultravioletIndexClearSky;
    }

    /**
     * 
     * @return
     *     The windFromDirection
     */
    public Float getWindFromDirection() {
        return windFromDirection;
    }

    /**
     * 
     * @param windFromDirection
     *     The wind_from_direction
     */
    public void setWindFromDirection(Float windFromDirection) {
        this.windFromDirection = windFromDirection;
    }

    /**
     * 
     * @return
     *     The windSpeed
     */
    public Float getWindSpeed() {
        return windSpeed;
    }

    /**
     * 
     * @param windSpeed
     *     The wind_speed
     */
    public void setWindSpeed(Float windSpeed) {
        this.windSpeed = windSpeed;
    }

    /**
     * 
     * @return
     *     The windSpeedOfGust
     */
    public Float getWindSpeedOfGust() {
        return windSpeedOfGust;
    }

    /**
     * 
     * @param windSpeedOfGust
     *     The wind_speed_of_gust
     */
    public void setWindSpeedOfGust(Float windSpeedOfGust) {
        this.windSpeedOfGust = windSpeedOfGust;
    }

}
