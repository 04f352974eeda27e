/*
 * Tells which UI part to refresh; the no-arg constructor keeps UPDATE_UI_ALL, and other int values
 * pass unchecked.
 */
package com.bradania.tn.weather.Models;

public class UpdateUIEvent {


    public static final int UPDATE_UI_ALL = 0;
    public static final int UPDATE_UI_WAQI = 1;

    public int what = UPDATE_UI_ALL;

    public UpdateUIEvent(int what){
        this.what = what;
    }

    public UpdateUIEvent(){

    }
}
