/*
 * Carries one show flag, set in the constructor and read through isShow.
 */
package com.bradania.tn.weather.Models;

public class MainProgressBarEvent {
    boolean show;

    public MainProgressBarEvent(boolean show){
        this.show = show;
    }

    public boolean isShow() {
        return show;
    }
}
