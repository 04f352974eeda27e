/*
 * Groups seven nested reading objects under one holder, each with a getter and setter that store
 * and return the reference unchanged. Each field carries a @c annotation with a short string such
 * as "h" or "t". The Temperature, Wind, RelativeHumidity and AtmostphericPressure types held here
 * each expose one nullable Float through getV. Any of the seven references can be null, so a
 * caller reaching a value chains two calls and must check both, for example getTemperature() and
 * then getV().
 */
package com.bradania.tn.weather.Models.Waqi;

import com.google.gson.a.a_2;
import com.google.gson.a.c;

public class Iaqi {

    @a_2
    @c(a = "dew")
    private Dew dew;
    @a_2
    @c(a = "h")
    private RelativeHumidity relativeHumidity;
    @a_2
    @c(a = "p")
    private AtmostphericPressure atmostphericPressure;
    @a_2
    @c(a = "pm25")
    private Pm25 pm25;
    @a_2
    @c(a = "t")
    private Temperature temperature;
    @a_2
    @c(a = "w")
    private Wind wind;
    @a_2
    @c(a = "wg")
    private Wg wg;

    public Dew getDew() {
        return dew;
    }

    public void setDew(Dew dew) {
        this.dew = dew;
    }

    public RelativeHumidity getRelativeHumidity() {
        return relativeHumidity;
    }

    public void setRelativeHumidity(RelativeHumidity relativeHumidity) {
        this.relativeHumidity = relativeHumidity;
    }

    /**
     * 
     * @return
     *     The atmostphericPressure
     */
    public AtmostphericPressure getAtmostphericPressure() {
        return atmostphericPressure;
    }

    /**
     * 
     * @param atmostphericPressure
     *     The p
     */
    public void setAtmostphericPressure(AtmostphericPressure atmostphericPressure) {
        this.atmostphericPressure = atmostphericPressure;
    }

    /**
     * 
     * @return
     *     The pm25
     */
    public Pm25 getPm25() {
        return pm25;
    }

    /**
     * 
     * @param pm25
     *     The pm25
     */
    public void setPm25(Pm25 pm25) {
        this.pm25 = pm25;
    }

    /**
     * 
     * @return
     *     The temperature
     */
    public Temperature getTemperature() {
        return temperature;
    }

    /**
     * 
     * @param temperature
     *     The t
     */
    public void setTemperature(Temperature temperature) {
        this.temperature = temperature;
    }

    /**
     * 
     * @return
     *     The wind
     */
    public Wind getWind() {
        return wind;
    }

    /**
     * 
     * @param wind
     *     The w
     */
    public void setWind(Wind wind) {
        this.wind = wind;
    }

    /**
     * 
     * @return
     *     The wg
     */
    public Wg getWg() {
        return wg;
    }

    /**
     * 
     * @param wg
     *     The wg
     */
    public void setWg(Wg wg) {
        this.wg = wg;
    }

}
