/*
 * Reacts to geofence transitions. After a permission check it reads the event and sorts the
 * triggering geofences by request ID into the "MainArea" and "BigArea" fences, then records a
 * debug snapshot and branches on the transition. Leaving or dwelling in the main fence, or
 * dwelling in the big fence alone, leads to startTest2, which enqueues a one-time ConfigWorker
 * carrying the location. Exits also move fences through GeofenceHelper. Every event that gets past
 * the checks ends by re-registering the big fence when the location lies outside it.
 */
package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import androidx.work.Data;

import app.location.GeofenceHelper;
import com.google.gson.Gson;
import app.util.DebugManager;
import app.util.NetworkUtils;
import app.util.SettingsStore;

import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.Geofence;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Workers.ConfigWorker;

import permission.PermissionChecker;

import model.LocationModel;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        EDebug.initWritableLogs(context);

        // The helper, the stores and WorkManager below get the application context, which outlives
        // this receiver's onReceive call.
        final Context ctx = context.getApplicationContext();

        PermissionChecker permissionChecker = PermissionChecker.getInstance(ctx);
        // Without permissions the event is dropped before it is read, so no snapshot, test or
        // fence change happens.
        if (!permissionChecker.hasPermissions()) {
            EDebug.l("GeofenceBroadcastReceiver::ProbeConfig - permission denied");
            Log.d(EDebug.VISIBLE_LOG_TAG, "03 - permission denied!");
            return;
        }

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // On an error event the status code is turned into readable text for the log and nothing
        // else runs.
        if (event.hasError()) {
            String errorMessage = GeofenceStatusCodes.getStatusCodeString(event.getErrorCode());
            EDebug.l("GeofenceBroadcastReceiver::onReceive(): " + errorMessage);
            return;
        }

        // 1 = enter, 2 = exit, 4 = dwell
        final int geofenceTransition = event.getGeofenceTransition();

        Location location;
        // A null triggering location makes toString throw, and the catch turns that into an early
        // return, so the code below can rely on a non-null location.
        try {
            location = event.getTriggeringLocation();
            EDebug.l("GeofenceBroadcastReceiver::onReceive():LOCATION -> " + location.toString());
        } catch (Exception e) {
            EDebug.l(e);
            return;
        }
        GeofenceHelper helper = new GeofenceHelper(ctx);

        boolean isCurrentGeofenceActive = false;
        boolean isCurrentLocationBig = false;

        // Both flags can be true when one event triggers both fences. IDs compare
        // case-insensitively, and fences without an ID are skipped.
        for (Geofence geofence : event.getTriggeringGeofences()) {
            if (geofence.getRequestId() == null) continue;
            if (geofence.getRequestId().equalsIgnoreCase("MainArea")) {
                isCurrentGeofenceActive = true;
            } else if (geofence.getRequestId().equalsIgnoreCase("BigArea")) {
                isCurrentLocationBig = true;
            }
        }

        // single snapshot: event details
        String transitionName = geofenceTransition == 2 ? "EXIT" :
                geofenceTransition == 4 ? "DWELL" :
                        geofenceTransition == 1 ? "ENTER" : "???";
        DebugManager.getInstance().takeSnapshotWithMessage(ctx, DebugManager.DebugEvent.GEOFENCE_ON_RECEIVE_EVENT,
                "transition:" + transitionName + "|isTriggeredActiveGeofence:" + isCurrentGeofenceActive +
                        "|isTriggeredBigGeofence:" + isCurrentLocationBig);

        if (isCurrentGeofenceActive) {
            // On leaving the main fence, the exit point joins the stored history, a geofence is
            // added at the current location, and a forced ConfigWorker run is requested.
            if (geofenceTransition == 2) {
                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_ACTIVE_ID: EXIT");
                saveTestPoint(ctx, location);
                helper.addGeofence(location);
                startTest2(ctx, location, true);

                // The counter rises only for probe API apps, and it rises whether or not
                // startTest2 actually enqueued work, because a skip inside startTest2 is not
                // reported back.
                if (NetworkUtils.isProbeApiApp(ctx)) {
                    SettingsStore.getInstance(ctx).setTestCount(SettingsStore.getInstance(ctx).getTestCount() + 1);
                }
            }
            if (geofenceTransition == 4) {
                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_ACTIVE_ID: DWELL");
                // Dwelling in the main fence requests a non-forced run without saving a point or
                // moving a fence.
                startTest2(ctx, location, false);

                if (NetworkUtils.isProbeApiApp(ctx)) {
                    SettingsStore.getInstance(ctx).setTestCount(SettingsStore.getInstance(ctx).getTestCount() + 1);
                }
            }
            if (geofenceTransition == 1) {
                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_ACTIVE_ID: ENTER");
            }
        }

        if (isCurrentLocationBig) {
            if (geofenceTransition == 2) {
                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_BIG_ID: EXIT");
                // Leaving the big fence re-centres it on the exit location; this can happen in the
                // same event as the main-fence handling above.
                helper.reinitBigGeofence(location);
            }
        }

        // Reached only when the big fence triggered without the main one.
        if (!isCurrentGeofenceActive && isCurrentLocationBig) {
            if (geofenceTransition == 4) {
                helper.addGeofence(location);
                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_BIG_ID: DWELL");
                startTest2(ctx, location, false);
            }
            if (geofenceTransition == 1) {
                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_BIG_ID: ENTER");
            }
        }

        // Runs for every event that reached this point, whatever its flags, so an out-of-range big
        // fence is replaced even when no branch above fired.
        if (!helper.isInBigArea(ctx, location)) {
            EDebug.l("GeofenceBroadcastReceiver::onReceive():current location outside the BIG geofence. Register a new big geofence");
            helper.reinitBigGeofence(location);
        }
    }

    /**
     * Appends the Gson form of the location to the JSON array kept in SettingsStore and writes the
     * array back; with nothing stored, the first exit stores a one-element array. If the stored
     * text fails to parse, jsonArray stays null and "[]" is written. If only the new point fails
     * to convert, the old array is written back unchanged.
     */
    private void saveTestPoint(Context context, Location location) {
        LocationModel model = LocationModel.fromLocation(location);
        String json = SettingsStore.getInstance(context).getLocationJson();
        JSONArray jsonArray = null;
        try {
            if (json != null) {
                jsonArray = new JSONArray(json);
            } else {
                jsonArray = new JSONArray();
            }
            JSONObject jsonObject = new JSONObject(new Gson().toJson(model));
            jsonArray.put(jsonObject);
        } catch (Exception e) {
            EDebug.l(e);
        }

        if (jsonArray == null) {
            jsonArray = new JSONArray();
        }

        String result = jsonArray.toString();
        EDebug.l("saveTestPoints -> " + result);

        SettingsStore.getInstance(context).setLocationJson(result);
    }

    /**
     * Enqueues ConfigWorker as unique one-time work with IS_FORCE_KEY set. LOCATION_KEY is added
     * only when the location serialised to non-empty JSON, so a null location or a Gson failure
     * leaves it out and the snapshot shows isLocation:false.
     */
    private void startTest2(Context context, Location location, boolean isForceStart) {
        EDebug.l("GeofenceBroadcastReceiver:startTest()");

        final Context ctx = context.getApplicationContext();

        Gson mapper = new Gson();
        String locationJson = null;
        if (location != null) {
            try {
                locationJson = mapper.toJson(LocationModel.fromLocation(location));
            } catch (Exception e) {
                EDebug.l(e);
            }
        }

        // If either config worker name is reported running, nothing is queued and no snapshot is
        // taken.
        if (NetworkUtils.isWorkRunning(ctx, "CONFIG_COMMAND_WORKER") ||
                NetworkUtils.isWorkRunning(ctx, "CONFIG_COMMAND_WORKER_ONE_TIME")) {
            EDebug.l("! GeofenceBroadcastReceiver::startTest(): ConfigWorker SKIPPED");
            return;
        }

        ConfigWorker.workerVersion=0;

        Data.Builder inputDataBuilder = new Data.Builder()
                .putBoolean("IS_FORCE_KEY", isForceStart);

        DebugManager.getInstance().takeSnapshotWithMessage(ctx, DebugManager.DebugEvent.GEOFENCE_REQUEST_START_CONFIG_WORKER,
                "forceStart:" + isForceStart + "|isLocation:" + (locationJson != null && !locationJson.isEmpty()));

        if (locationJson != null && !locationJson.isEmpty()) {
            inputDataBuilder.putString("LOCATION_KEY", locationJson);
        }

        OneTimeWorkRequest configWorker =
                new OneTimeWorkRequest.Builder(ConfigWorker.class)
                        .addTag("CONFIG_COMMAND_WORKER_ONE_TIME")
                        .setInputData(inputDataBuilder.build())
                        .build();
        // Any earlier request under this name is cancelled, and this one, carrying the newest
        // location and force flag, takes its place.
        WorkManager.getInstance(ctx).cancelUniqueWork("CONFIG_COMMAND_WORKER_ONE_TIME");
        WorkManager.getInstance(ctx).enqueueUniqueWork("CONFIG_COMMAND_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, configWorker);
        EDebug.l("! GeofenceBroadcastReceiver::startTest(): ConfigWorker STARTED");
    }
}
