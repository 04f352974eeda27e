package com.bradania.android.sdk.Public.Model;

import com.google.gson.annotations.SerializedName;

/**
 * The location of the device's public IP address, as the SDK server reports it.
 */
public class UserLocation {

    @SerializedName("lat")
    public double lat;

    @SerializedName("lon")
    public double lon;

    @SerializedName("countryCode")
    public String countryCode;
}
