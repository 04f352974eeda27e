package com.bradania.android.sdk.recognition;

import com.google.android.gms.location.DetectedActivity;

/** Names of the activity types of activity recognition, for the log. */
public final class ActivityTypeNames {

    private ActivityTypeNames() {
    }

    public static String nameOf(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE: return "IN_VEHICLE";
            case DetectedActivity.ON_BICYCLE: return "ON_BICYCLE";
            case DetectedActivity.ON_FOOT: return "ON_FOOT";
            case DetectedActivity.STILL: return "STILL";
            case DetectedActivity.TILTING: return "TILTING";
            case DetectedActivity.WALKING: return "WALKING";
            case DetectedActivity.RUNNING: return "RUNNING";
            default: return "UNKNOWN";
        }
    }
}
