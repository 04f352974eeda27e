package com.bradania.tn.weather.Models;

/**
 * Posted by LocationPermissionDialog: state 1 when the user went on to the permission request, 0
 * when the dialog was cancelled.
 */
public class LocationDialogRequestEvent {
    private final int state;

    public LocationDialogRequestEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
