/*
 * Converts an Android Location to and from a small JSON string keyed prov, lat, lon, alt, acc and
 * time; other Location fields are not carried across, and either direction returns null on
 * failure.
 */
package com.bradania.tn.weather.Models;

import android.location.Location;

import com.bradania.android.sdk.utils.Logger;

import org.json.JSONObject;

public class ExLocation {


    public static String getSimpleLocationJson(Location location) {

        try {
            JSONObject object = new JSONObject();
            // A null location, or a NaN or infinite double that org.json rejects, throws here, is
            // logged and yields null.
            object.put("prov", location.getProvider());
            object.put("lat", location.getLatitude());
            object.put("lon", location.getLongitude());
            object.put("alt", location.getAltitude());
            object.put("acc", location.getAccuracy());
            object.put("time", location.getTime());

            return object.toString();
        } catch (Exception e) {
            Logger.logError(e);
        }
        return null;
    }

    public static Location createLocationFromJson(String json) {
        try {
            // The empty provider is only a placeholder; the prov value from the JSON replaces it.
            Location location = new Location("");
            // A missing key or malformed text makes a getter throw, so the method returns null
            // rather than a partly filled Location.
            JSONObject jsonObject = new JSONObject(json);
            location.setProvider(jsonObject.getString("prov"));
            location.setLatitude(jsonObject.getDouble("lat"));
            location.setLongitude(jsonObject.getDouble("lon"));
            location.setAltitude(jsonObject.getDouble("alt"));
            location.setAccuracy((float) jsonObject.getDouble("acc"));
            location.setTime(jsonObject.getLong("time"));
            return location;
        } catch (Exception e) {
            Logger.logError(e);
        }
        return null;
    }
}
