/*
 * Holds one day's short forecast summary: minimum and maximum temperature, the date and a symbol
 * value, each nullable and settable after construction.
 */
package com.bradania.tn.weather.Models;

import java.util.Date;

public class ShortDayInfo {
    /**
     * All fields start null and the constructor accepts null for any of them, so readers must
     * check before unboxing.
     */
    Integer minTemp = null;
    Integer maxTemp = null;
    /**
     * getDayDate returns this same Date instance, so mutating it changes the holder's date.
     */
    Date dayDate = null;
    Integer symbolVarDay = null;

    public ShortDayInfo(Integer minTemp, Integer maxTemp, Date dayDate, Integer symbolVarDay) {
        this.minTemp = minTemp;
        this.maxTemp = maxTemp;
        this.dayDate = dayDate;
        this.symbolVarDay = symbolVarDay;
    }

    public Integer getMinTemp() {
        return minTemp;
    }

    public void setMinTemp(Integer minTemp) {
        this.minTemp = minTemp;
    }

    public Integer getMaxTemp() {
        return maxTemp;
    }

    public void setMaxTemp(Integer maxTemp) {
        this.maxTemp = maxTemp;
    }

    public Date getDayDate() {
        return dayDate;
    }

    public void setDayDate(Date dayDate) {
        this.dayDate = dayDate;
    }

    public Integer getSymbolVarDay() {
        return symbolVarDay;
    }

    public void setSymbolVarDay(Integer symbolVarDay) {
        this.symbolVarDay = symbolVarDay;
    }

    @Override
    public String toString() {
        return "ShortDayInfo{" +
                "minTemp=" + minTemp +
                ", maxTemp=" + maxTemp +
                ", dayDate=" + dayDate +
                ", symbolVarDay=" + symbolVarDay +
                '}';
    }
}
