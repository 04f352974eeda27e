/*
 * Provides location helpers: blocking and callback-based one-time fixes that try a primary
 * LocationHelper and then a fallback, a per-BSSID location cache in the Room database, a Wi-Fi
 * scan lookup through NetHelper.geolocate cached in SettingsStore, reverse geocoding of city and
 * country code, and Location to JSON conversion. The JSON from convertLocationToJson is the stored
 * form for both the database cache and the SettingsStore entry, and convertJsonToLocation reads it
 * back. A cached entry whose provider is IGNORE counts as absent for readers and blocks further
 * writes for that BSSID. The two methods that sleep while waiting return null on the main thread.
 */
package app.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.module.TelephonyProvider;
import com.bradania.android.sdk.Room.MLSData;
import location.helper.LocationCallback;
import location.helper.LocationHelper;
import location.helper.LocationHelperFactory;
import net.NetHelper;
import net.NetResponse;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationUtils
{
    /**
     * Receives progress from requestSyncOneTimeLocationWithProgress while it waits for a fix.
     */
    public interface LocationProgressCallback
    {
        /**
         * Values reported by the waiting loop are capped at 100, and 100 is sent once a location
         * is returned.
         */
        void onProgress(int progress);
    }

    /**
     * Blocking variant with no progress reporting; it delegates with a null callback, so it has
     * the same main-thread and timeout rules.
     */
    public static Location requestSyncOneTimeLocation2(Context context, long timeoutWaitLocation)
    {
        EDebug.l("LocationUtils::requestSyncOneTimeLocation(): caller -> " + NetworkUtils.getCallerName(4));
        return requestSyncOneTimeLocationWithProgress(context, timeoutWaitLocation, null);
    }

    /**
     * Returns null on the main thread, when neither helper yields a location in time, or when both
     * helpers are null. Each helper gets up to timeoutWaitLocation ms, and the first non-null
     * location wins.
     */
    public static Location requestSyncOneTimeLocationWithProgress(Context context, long timeoutWaitLocation, LocationProgressCallback progressCallback)
    {
        EDebug.l("LocationUtils::requestSyncOneTimeLocation(): caller -> " + NetworkUtils.getCallerName(4));
        // The method sleeps for up to twice the timeout, so it bails out on the UI thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
        {
            EDebug.l("@ LocationUtils::requestSyncOneTimeLocation(): UI THREAD call! Prevent ANRs.");
            return null;
        }
        // Order matters: the factory's primary helper is tried first and the fallback only if the
        // primary gives nothing within its slice of time.
        LocationHelper[] locationHelpers = new LocationHelper[]{LocationHelperFactory.create(context), LocationHelperFactory.createFallback(context)};
        // Progress is measured against both helpers' budgets combined, so the primary helper alone
        // can only move it to about 50.
        long totalWaitTime = 2 * timeoutWaitLocation;
        long startTime = System.currentTimeMillis();
        // One-element arrays let the anonymous callbacks write results that this thread polls,
        // since captured locals must be effectively final.
        Location[] result_location = new Location[]{null};
        boolean[] onFailed = new boolean[1];
        for (LocationHelper helper : locationHelpers)
        {
            if (helper == null)
                continue;
            // Reset per helper so a failure reported by the primary does not stop the wait on the
            // fallback.
            onFailed[0] = false;
            helper.requestOneTimeLocation2(new LocationCallback()
            {
                @Override
                public void onLocation(Location location)
                {
                    EDebug.l("LocationUtils:requestSyncOneTimeLocation:onNewLocation: " + helper.getType() + " | " + location);
                    result_location[0] = location;
                }

                @Override
                public void onFailed(String reason)
                {
                    EDebug.l("@ LocationUtils:requestSyncOneTimeLocation:onFailed: " + helper.getType() + " | " + reason);
                    onFailed[0] = true;
                }
            });
            int totalCurIntervalProgress = 100;
            // Polls in 100 ms steps, so the number of steps is timeoutWaitLocation / 100; with
            // 3000 ms that is 30 steps. The loop also ends early on a location or a reported
            // failure, and a timeout under 100 ms gives zero steps.
            for (int m = 0; m < timeoutWaitLocation / totalCurIntervalProgress && result_location[0] == null && !onFailed[0]; m++)
            {
                NetworkUtils.sleep(100);
                if (progressCallback == null)
                    continue;
                // Elapsed time since the very first request over the combined budget; with
                // timeoutWaitLocation 3000 (total 6000) and 1500 ms elapsed, progress is 25.
                int timeCounter = (int)((System.currentTimeMillis() - startTime) * 1.0 / totalWaitTime * 100);
                progressCallback.onProgress(timeCounter <= 100 ? timeCounter : 100);
            }
            // No location from this helper, either by timeout or failure, so move on to the next
            // one.
            if (result_location[0] == null)
                continue;
            if (progressCallback != null)
                progressCallback.onProgress(100);
            return result_location[0];
        }
        return null;
    }

    /**
     * The answer always arrives through callback: from the helper chain when Google Play services
     * are available, otherwise from the most accurate last known location, which may be null.
     */
    public static void requestAsyncOneTimeLocation2(Context context, LocationCallback callback)
    {
        EDebug.l("LocationUtils::requestAsyncOneTimeLocation(): caller -> " + NetworkUtils.getCallerName(4));
        try
        {
            // LocationHelperFactory.create is only used when Play services report SUCCESS; without
            // them the LocationManager path below is used.
            if (LocationUtils.isPlayServicesAvailable(context))
            {
                LocationHelper helper = LocationHelperFactory.create(context);
                helper.requestOneTimeLocation2(new LocationCallback()
                {
                    @Override
                    public void onLocation(Location location)
                    {
                        EDebug.l("LocationUtils:requestAsyncOneTimeLocation:onNewLocation: " + helper.getType() + " | " + location);
                        callback.onLocation(location);
                    }

                    @Override
                    public void onFailed(String reason)
                    {
                        EDebug.l("LocationUtils:requestAsyncOneTimeLocation:onFailed: " + helper.getType() + " | " + reason);
                        // The fallback helper is created only after the primary fails, and its
                        // result or failure is passed straight to the caller's callback.
                        LocationHelper fallbackHelper = LocationHelperFactory.createFallback(context);
                        if (fallbackHelper == null)
                        {
                            EDebug.l("LocationUtils:requestAsyncOneTimeLocation:onFailed: fallbackLocationHelper == null");
                            callback.onFailed(reason);
                            return;
                        }
                        fallbackHelper.requestOneTimeLocation2(new LocationCallback()
                        {
                            @Override
                            public void onLocation(Location location)
                            {
                                EDebug.l("LocationUtils:requestAsyncOneTimeLocation:onNewLocation:fallbackLocationHelper - " + fallbackHelper.getType() + " | " + location);
                                callback.onLocation(location);
                            }

                            @Override
                            public void onFailed(String reason)
                            {
                                EDebug.l("LocationUtils:requestAsyncOneTimeLocation:onFailed:fallbackLocationHelper - " + fallbackHelper.getType() + " | " + reason);
                                callback.onFailed(reason);
                            }
                        });
                    }
                });
            }
            else
            {
                // Without Play services, every provider's last known fix is gathered and the one
                // with the smallest accuracy radius is chosen.
                LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
                if (lm != null)
                {
                    Location bestLocation = null;
                    List<String> providers = lm.getAllProviders();
                    List<Location> locations = new ArrayList<>();
                    for (String provider: providers)
                    {
                        Location location = lm.getLastKnownLocation(provider);
                        locations.add(location);
                    }
                    for (Location location: locations)
                    {
                        if (location == null)
                            continue;

                        // A smaller getAccuracy value means a tighter radius, so 15 m replaces 40
                        // m; on a tie the earlier provider is kept.
                        if (bestLocation == null || bestLocation.getAccuracy() > location.getAccuracy())
                            bestLocation = location;
                    }
                    callback.onLocation(bestLocation);
                }
            }
        }
        catch (Exception ex)
        {
            EDebug.l(ex);
            // Any exception here, including a SecurityException from getLastKnownLocation without
            // permission, is reported as a failure with a FATAL ERROR prefix.
            callback.onFailed("FATAL ERROR: " + ex.getMessage());
        }
    }

    /**
     * Looks up the location stored for the current router's BSSID; returns null when there is no
     * BSSID, no row, a row marked IGNORE, or any exception.
     */
    public static Location getCachedLocation(Context context)
    {
        try
        {
            Context appContext = context.getApplicationContext();
            String bssid = NetworkUtils.getRouterMac(appContext);
            if (bssid == null)
                return null;
            AppDatabase db = AppDatabase.getInstance(appContext);
            MLSData locData = db.mlsDataDao().findByBssid(bssid);
            if (locData != null)
            {
                Location curLocation = convertJsonToLocation(locData.locationJson);
                // IGNORE entries mark a BSSID whose readings disagreed, so they are hidden from
                // callers as if nothing were cached.
                if (curLocation != null && curLocation.getProvider().toUpperCase().contentEquals("IGNORE"))
                    return null;

                return curLocation;
            }

        } catch (Exception ex)
        {
            EDebug.l(ex);
        }
        return null;
    }

    /**
     * Stores the given fix under the current BSSID when it meets the configured accuracy limit; a
     * BSSID whose stored fix does not match the new one is rewritten with provider IGNORE instead.
     */
    public static void storeWifiLocation2(Context context, Location location)
    {
        try
        {
            if (location == null || context == null)
            {
                EDebug.l("@ LocationUtils::storeWifiLocation(): location || context == null");
                return;
            }
            Context appContext = context.getApplicationContext();
            // getMaxWifiLocationAccuracy is a maximum radius: a fix with accuracy 120 against a
            // limit of 100 is rejected.
            int minAccuracy = SettingsStore.getInstance(appContext).getMaxWifiLocationAccuracy();
            if (location.getAccuracy() > minAccuracy)
            {
                EDebug.l("! LocationUtils::storeWifiLocation(): location accurate not valid");
                return;
            }
            String bssid = NetworkUtils.getRouterMac(context);
            if (bssid == null)
                return;

            boolean needIgnore = false;
            AppDatabase db = AppDatabase.getInstance(context);
            MLSData locData = db.mlsDataDao().findByBssid(bssid);
            // With an existing row, a row that cannot be parsed or is already IGNORE ends the
            // method without writing.
            if (locData != null)
            {
                Location dbLocation = convertJsonToLocation(locData.locationJson);
                if (dbLocation == null)
                    return;

                if (dbLocation.getProvider().toUpperCase().contentEquals("IGNORE"))
                {
                    EDebug.l("LocationUtils::storeWifiLocation(): BSSID marked IGNORE");
                    return;
                }

                // needIgnore becomes true when the stored and new coordinates still differ after
                // roundDouble with 2 places, meaning the router was seen in two distinct places.
                if (location.getAccuracy() <= minAccuracy)
                {
                    double lat1 = NetworkUtils.roundDouble(dbLocation.getLatitude(), 2);
                    double lng1 = NetworkUtils.roundDouble(dbLocation.getLongitude(), 2);
                    double lat2 = NetworkUtils.roundDouble(location.getLatitude(), 2);
                    double lng2 = NetworkUtils.roundDouble(location.getLongitude(), 2);
                    needIgnore = lat1 != lat2 || lng1 != lng2;
                    EDebug.l("lat1 -> " + lat1 + " | lng1 -> " + lng1 + " | lat2 -> " + lat2 + " | lng2 -> " + lng2);
                }
                else
                {
                    EDebug.l("! LocationUtils::storeWifiLocation(): accurate location already stored in DB");
                    return;
                }
            }
            // A copy is changed so the caller's Location keeps its provider.
            Location insertLocation = new Location(location);
            if (needIgnore)
            {
                insertLocation.setProvider("IGNORE");
                EDebug.l("! LocationUtils::storeWifiLocation(): MARKED IGNORE");
            }
            else
            {
                String provider = insertLocation.getProvider();
                // Marks stored fixes with a _DB suffix, e.g. gps becomes gps_DB, and the contains
                // check stops a fix read back from the cache getting a second suffix.
                if (!provider.contains("DB"))
                {
                    insertLocation.setProvider(provider + "_DB");
                }
            }
            MLSData newLocData = new MLSData();
            newLocData.bssid = bssid;
            // The row keeps the JSON form, so getCachedLocation must go through
            // convertJsonToLocation to read it.
            newLocData.locationJson = convertLocationToJson(insertLocation).toString();
            db.mlsDataDao().insert(newLocData);
            EDebug.l("LocationUtils::storeWifiLocation(): inserted new Location for current BSSID -> " + newLocData.bssid + " | Location -> " + newLocData.locationJson);

        } catch (Exception ex)
        {
            EDebug.l(ex);
        }
    }

    /**
     * Reverse geocodes the first match in Locale.US and returns its locality, or null for a null
     * location, no match, no locality, or a Geocoder IOException or NullPointerException; other
     * exceptions reach the caller.
     */
    public static String getCityName(Context context, Location location, boolean encoded)
    {
        String cityName = null;
        if (location != null)
        {
            try
            {
                Geocoder gcd = new Geocoder(context, Locale.US);
                List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty())
                {
                    cityName = addresses.get(0).getLocality();
                    // When encoded is true a non-empty name is passed through
                    // NetworkUtils.escapeUnicode.
                    if (cityName != null && !cityName.isEmpty() && encoded)
                    {
                        cityName = NetworkUtils.escapeUnicode(cityName);
                    }
                }
            } catch (NullPointerException ex)
            {
                EDebug.l("@ LocationUtils:getCityName: Can't get cityName (Geocoder): " + ex.getMessage());
            } catch (IOException ex2)
            {
                EDebug.l("@ LocationUtils:getCityName: Can't get cityName (Geocoder): " + ex2.getMessage());
            }
        }
        return cityName;
    }

    /**
     * Returns a country code from reverse geocoding when it passes the checks below, otherwise the
     * upper-cased network country ISO from the TelephonyManager; this fallback is also used when
     * location is null.
     */
    public static String getCountryCode2(Context context, Location location)
    {
        String iso2CountryName = null;
        try
        {
            if (location != null)
            {
                try
                {
                    EDebug.l("LocationUtils::getCountryCode(): Location -> " + location);
                    Geocoder gcd = new Geocoder(context, Locale.US);
                    List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty())
                    {
                        // Accepted only if it is non-empty, at most two characters and not all
                        // digits, e.g. US passes while a three-letter or numeric code becomes
                        // null.
                        iso2CountryName = addresses.get(0).getCountryCode();
                        // a missing country code ends up in the NullPointerException handler below
                        if (iso2CountryName.isEmpty() || iso2CountryName.length() > 2 || TextUtils.isDigitsOnly(iso2CountryName))
                            iso2CountryName = null;
                        EDebug.l("LocationUtils::getCountryCode(): Geocoder countryCode -> " + iso2CountryName);
                    }
                } catch (NullPointerException ex)
                {
                    EDebug.l("@ LocationUtils::getCountryCode(): Can't get countryCode (Geocoder): " + ex.getMessage());
                } catch (IOException ex2)
                {
                    EDebug.l("@ LocationUtils::getCountryCode(): Can't get countryCode (Geocoder): " + ex2.getMessage());
                }
            }
            // A valid geocoder result wins and the telephony lookup is skipped.
            if (iso2CountryName != null)
                return iso2CountryName;
            try
            {
                TelephonyManager telephonyManagerTmp = TelephonyProvider.getInstance().getTelephonyManager(context);
                if (telephonyManagerTmp != null)
                    iso2CountryName = telephonyManagerTmp.getNetworkCountryIso().toUpperCase();
                EDebug.l("LocationUtils::getCountryCode(): TelephonyManager countryCode -> " + iso2CountryName);
            } catch (Throwable ex)
            {
                EDebug.l(ex);
            }
        } catch (Throwable ex)
        {
            EDebug.l(ex);
        }

        return iso2CountryName;
    }

    public static boolean hasLocationPermission(Context context)
    {
        // Returns true only when both fine and coarse location are granted.
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns the last known fix with the smallest accuracy radius across all providers, or null
     * if none is cached. Unlike hasLocationPermission, it proceeds when either fine or coarse
     * permission is granted.
     */
    public static Location getBestLastKnownLocation(Context context)
    {
        // Returns null only when both permissions are denied.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return null;
        }
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        Location bestLocation = null;
        if (locationManager != null)
        {
            List<String> providers = locationManager.getAllProviders();
            List<Location> locations = new ArrayList<>();
            for (String provider: providers)
            {
                Location location = locationManager.getLastKnownLocation(provider);
                locations.add(location);
            }
            for (Location location: locations)
            {
                if (location == null)
                    continue;

                if (bestLocation == null || bestLocation.getAccuracy() > location.getAccuracy())
                {
                    bestLocation = location;
                }
            }
        }
        return bestLocation;
    }
    /**
     * Sends a Wi-Fi scan to NetHelper.geolocate and returns the resulting MLS fix, or null on the
     * main thread, an empty scan, a non-200 response or any exception. A fix stored in
     * SettingsStore less than 30 minutes old is returned instead of a new request unless
     * forceRefresh is set.
     */
    public static Location getMLSLocation(Context context, boolean forceRefresh)
    {
        try
        {
            // The method sleeps about five seconds and makes a network call, so it refuses the
            // main thread.
            if (Looper.myLooper() == Looper.getMainLooper())
            {
                EDebug.l("@ LocationUtils::getMLSLocation: MAIN THREAD");
                return null;
            }
            Context appContext = context.getApplicationContext();
            Location oldLocation = null;
            String oldLocationJson = SettingsStore.getInstance(appContext).getMlsLocation();
            EDebug.l("==== MLS PREF =====");
            EDebug.l(oldLocationJson);
            oldLocation = convertJsonToLocation(oldLocationJson);
            // 30 * 60 * 1000 = 1,800,000 ms; a fix stored 20 minutes ago is reused, one from 40
            // minutes ago triggers a new lookup.
            if (!forceRefresh && oldLocation != null && oldLocation.getTime() > (System.currentTimeMillis() - (30 * 60 * 1000)))
            {
                EDebug.l("! LocationUtils::getMLSLocation: 1 request per 30 minutes");
                return oldLocation;
            }
            WifiManager wifi = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
            // startScan only asks for a scan, so the loop below waits a fixed five seconds (about
            // five one-second sleeps) before reading the results.
            wifi.startScan();
            long startScanTime = System.currentTimeMillis();
            while (System.currentTimeMillis() < startScanTime + 5*1000)
            {
                NetworkUtils.sleep(1000);
                EDebug.l("LocationUtils::getMLSLocation::Scanning Wifi networks...");
            }
            JSONObject mlsObject = new JSONObject();
            JSONArray wifiAccessPointsArray = new JSONArray();
            try
            {
                // With no results at all nothing is sent; an exception while building the list is
                // logged and the partly filled array is still sent.
                if (wifi.getScanResults().isEmpty())
                {
                    EDebug.l("@ LocationUtils::getMLSLocation:: empty ScanResults list");
                    return null;
                }
                for (ScanResult scanResult : wifi.getScanResults())
                {
                    JSONObject wifiAccessPointObject = new JSONObject();
                    wifiAccessPointObject.put("macAddress", scanResult.BSSID);
                    wifiAccessPointObject.put("signalStrength", scanResult.level);
                    wifiAccessPointsArray.put(wifiAccessPointObject);
                }
            } catch (Exception ex)
            {
                EDebug.l(ex);
            }

            // Request body shape:
            // {"wifiAccessPoints":[{"macAddress":BSSID,"signalStrength":level}, ...]}.
            mlsObject.put("wifiAccessPoints", wifiAccessPointsArray);
            EDebug.l("LocationUtils::getMLSLocation JSON -> " + mlsObject);
            NetResponse response = NetHelper.getInstance().geolocate(mlsObject.toString());
            EDebug.l("LocationUtils::getMLSLocation:: response => " + response);
            if (response == null)
            {
                EDebug.l("@ LocationUtils::getMLSLocation:: response == null");
                return null;
            }
            // Only HTTP 200 is parsed; any other code yields null without touching the stored fix.
            if (response.getCode() != 200)
            {
                EDebug.l("@ LocationUtils::getMLSLocation:: response.code = " + response.getCode());
                return null;
            }
            String locationJsonStr = response.getBody();
            JSONObject locationObject = new JSONObject(locationJsonStr);
            double lat = locationObject.getJSONObject("location").getDouble("lat");
            double lng = locationObject.getJSONObject("location").getDouble("lng");
            // The body must contain location.lat, location.lng and accuracy; a missing key throws
            // and the outer handler returns null.
            float accuracy = (float)locationObject.getDouble("accuracy");
            Location location = new Location("MLS");
            location.setAccuracy(accuracy);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            // Saved with the current time, which the 30-minute check above compares against on the
            // next call.
            SettingsStore.getInstance(appContext).setMlsLocation(convertLocationToJson(location).toString());
            return location;
        } catch (Exception ex)
        {
            EDebug.l(ex);
        }
        return null;
    }

    public static boolean isPlayServicesAvailable(Context context)
    {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Builds a Location from the JSON written by convertLocationToJson; null or empty input gives
     * null. Keys not present keep their defaults, and a parse error is logged and the partly
     * filled Location is still returned, so a non-null result does not mean every field was read.
     */
    public static Location convertJsonToLocation(String jsonStr)
    {
        if (jsonStr == null || jsonStr.isEmpty()) {
            EDebug.l("LocationUtils::convertJson2Location:: jsonStr == null");
            return null;
        }
        // NONE is the provider kept when the JSON has no Provider key.
        Location location = new Location("NONE");
        try
        {
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has("Provider")) location.setProvider(jsonObject.getString("Provider"));
            if (jsonObject.has("Time")) location.setTime(jsonObject.getLong("Time"));
            if (jsonObject.has("Latitude")) location.setLatitude(jsonObject.getDouble("Latitude"));
            if (jsonObject.has("Longitude"))
                location.setLongitude(jsonObject.getDouble("Longitude"));
            if (jsonObject.has("Accuracy"))
                location.setAccuracy((float) jsonObject.getDouble("Accuracy"));
            if (jsonObject.has("Speed"))
                location.setSpeed((float) jsonObject.getDouble("Speed"));
            // Speed accuracy is only restored on API 26+, where the setter exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && jsonObject.has("SpeedAccMps")) {
                location.setSpeedAccuracyMetersPerSecond((float) jsonObject.getDouble("SpeedAccMps"));
            }
            if (jsonObject.has("ElapsedRealtimeNanos"))
                location.setElapsedRealtimeNanos(jsonObject.getLong("ElapsedRealtimeNanos"));
        } catch (Exception ex)
        {
            EDebug.l(ex);
        }
        return location;
    }

    /**
     * Builds a readable pipe-separated line of a location's main fields, or null for a null
     * location.
     */
    public static String convertLocationToString(Location location)
    {
        if (location == null)
        {
            EDebug.l("LocationUtils::convertLocation2String:: location == null");
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Time: ").append(location.getTime()).append(" | ");
        sb.append("Latitude: ").append(location.getLatitude()).append(" | ");
        sb.append("Longitude: ").append(location.getLongitude()).append(" | ");
        sb.append("Accuracy: ").append(location.getAccuracy()).append(" | ");
        sb.append("Provider: ").append(location.getProvider()).append(" | ");
        sb.append("Speed: ").append(location.getSpeed()).append(" | ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            sb.append("SpeedAccuracyMetersPerSecond: ").append(location.getSpeedAccuracyMetersPerSecond());
        return sb.toString();
    }

    /**
     * Serialises a Location to the JSON read by convertJsonToLocation, with coordinates rounded to
     * 5 places, accuracy to 2 and speed to 4. An exception is logged and the partly filled object
     * is returned.
     */
    public static JSONObject convertLocationToJson(Location location)
    {
        if (location == null)
        {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("Time", location.getTime());
            jsonObject.put("Latitude", NetworkUtils.roundDouble(location.getLatitude(), 5));
            jsonObject.put("Longitude", NetworkUtils.roundDouble(location.getLongitude(), 5));
            jsonObject.put("Accuracy", NetworkUtils.roundFloat(location.getAccuracy(), 2));
            jsonObject.put("Provider", location.getProvider());
            jsonObject.put("Speed", NetworkUtils.roundFloat(location.getSpeed(), 4));
            // Altitude is written only when present and non-zero; convertJsonToLocation does not
            // read it.
            if (location.hasAltitude() && location.getAltitude() != 0.0)
            {
                jsonObject.put("Altitude", NetworkUtils.roundDouble(location.getAltitude(), 2));
            }
            // Keeping the elapsed-realtime stamp lets isLocationAccurateAndRecent judge age with
            // the monotonic clock after a round trip through JSON.
            jsonObject.put("ElapsedRealtimeNanos", location.getElapsedRealtimeNanos());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                jsonObject.put("SpeedAccMps", NetworkUtils.roundFloat(location.getSpeedAccuracyMetersPerSecond(), 4));
            }
        } catch (Exception ex)
        {
            EDebug.l(ex);
        }
        return jsonObject;
    }

    /**
     * Returns true when GPS or network location is enabled; each check is guarded on its own so a
     * failure of one still lets the other count, and a null LocationManager gives false.
     */
    public static boolean isLocationProviderEnabled(Context context)
    {
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}
        return gps_enabled || network_enabled;
    }

    /**
     * Returns true only when the fix is strictly younger than elapsedMs and its accuracy radius is
     * strictly below accuracy; a null location gives false. For example, accuracy 20 m taken 30 s
     * ago passes with limits 50 and 60000.
     */
    public static boolean isLocationAccurateAndRecent(Location location, int accuracy, long elapsedMs)
    {
        if (location == null)
            return false;

        boolean wasTookShortTimeBack = false, wasTookAccuracy = false;
        // The monotonic elapsed-realtime stamp is preferred since it is unaffected by wall-clock
        // changes; wall-clock getTime is used when no stamp was set.
        if (location.getElapsedRealtimeNanos() != 0)
        {
            long locationTimeInMillis = TimeUnit.MILLISECONDS.convert(SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos(), TimeUnit.NANOSECONDS);
            wasTookShortTimeBack = locationTimeInMillis < elapsedMs;
        }
        else
            wasTookShortTimeBack = System.currentTimeMillis() - location.getTime() < elapsedMs;
        wasTookAccuracy = location.getAccuracy() < accuracy;
        return wasTookAccuracy && wasTookShortTimeBack;
    }
}
