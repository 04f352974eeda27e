package app.util;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.core.location.LocationManagerCompat;

import com.bradania.android.sdk.Public.EDebug;

import okhttp3.HttpUrl;
import permission.PermissionChecker;
import app.log.ClearLogCommand;
import app.config.Config;
import app.module.TelephonyProvider;
import app.api.ApiClient;

import java.util.HashMap;
import java.util.List;

public class ConfigUtils {

    private static long lastConfigFetch = 0;

    /**
     * @return the value from the config settings, or null if it is missing or empty
     */
    public static String getConfigParam(Context context) {
        try {
            Config config = getConfig2(context, null);
            // An empty value is treated like a missing one.
            if(config != null && config.getSettings() != null && config.getSettings().getSendingResults() != null && config.getSettings().getSendingResults().getUrl(context) != null
                    && !config.getSettings().getSendingResults().getUrl(context).isEmpty()) {
                return config.getSettings().getSendingResults().getUrl(context);
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return null;
    }

    private static HashMap<String, String> buildRequestParams(Context context, String cc) {
        HashMap<String, String> params = new HashMap<>();

        // A null context yields an empty map, and the caller then leaves the URL unchanged.
        if (context == null) {
            return params;
        }

        // 0 -> fine or coarse missing, 1 -> fine and coarse, 2 -> background (or below Android Q)
        int coarseLocation = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int locMode = (coarseLocation == 0 && androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == 0) ? 1 : 0;
        Boolean backgroundLocationGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            backgroundLocationGranted = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == 0;
        }

        Boolean dataSharing = SettingsStore.getInstance(context).isDataSharing();
        params.put("DataSharing", dataSharing ? "1" : "0");

        params.put("bo", String.valueOf(NetworkUtils.isIgnoringBatteryOptimizations2(context)));
        params.put("Manufacturer", Build.MANUFACTURER);
        params.put("Model", Build.MODEL);
        params.put("Hardware", Build.HARDWARE);

        String phoneNumber = SettingsStore.getInstance(context).getMsisdn();
        String accountID = SettingsStore.getInstance(context).getUserId();
        if(!phoneNumber.isEmpty()) {
            params.put("MSISDN", phoneNumber);
        }
        if(!accountID.isEmpty()) {
            params.put("UserID", accountID);
        }
        if(cc != null) {
            params.put("cc", cc);
        }
        TelephonyManager tm = TelephonyProvider.getInstance().getTelephonyManager(context);
        if (tm != null) {
            List<TelephonyManager> tmList = TelephonyProvider.getInstance().getTelephonyManagers(context);
            String nso = tm.getNetworkOperator();
            String sSim = tm.getSimOperator();
            String vso = null;
            String allso = null;

            // nso ends as the network operator of the last manager whose SIM operator matches the
            // primary one. vso/allso hold the first differing SIM, or the last entry if none
            // differ. With an empty list vso is not sent and nso stays the primary's.
            for (TelephonyManager other : tmList) {
                vso = other.getNetworkOperator();
                allso = other.getSimOperator();
                // stop at the first SIM of another operator
                if (allso != null && !allso.equalsIgnoreCase(sSim)) {
                    break;
                }
                nso = vso;
            }
            if (vso != null && allso != null) {
                params.put("vso", vso + "-" + allso);
            }
            if (nso != null && sSim != null) {
                params.put("nso", nso + "-" + sSim);
            }
            params.put("UsedSims", String.valueOf(tmList.size()));
            params.put("ActiveConnection", NetworkUtils.getNetworkTypeName(context, tm));
            params.put("PhoneCount", String.valueOf(tm.getPhoneCount()));
        }

        LocationManager locationMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean show_warning = LocationManagerCompat.isLocationEnabled(locationMgr);

        String packageName = context.getApplicationContext().getPackageName();
        String userAgent = SettingsStore.getInstance(context).getUserAgent();
        String sessions = "0-0-0";
        String signalListen = "0-0-0";
        String appListen = "0-0-0";

        ClearLogCommand clearLogCommand = DebugManager.getInstance().getDebugCounters(context);
        if (clearLogCommand != null) {
            sessions = clearLogCommand.getSessions();
            signalListen = clearLogCommand.getSignalListen();
            appListen = clearLogCommand.getAppListen();
        }

        Float mbSize = null;
        try {
            mbSize = SettingsStore.getInstance(context).getMbUsed();
            // If reading fails, "mb" is left out. If only rounding fails, the unrounded value is
            // sent.
            mbSize = NetworkUtils.roundFloat(mbSize, 2);
        } catch (Exception e) {
            EDebug.l(e);
        }

        // Below Android Q the flag stays true, so locMode is always 2 there.
        if (backgroundLocationGranted) {
            locMode = 2;
        }

        // Sent as "mode-enabled", for example "2-1" when background is granted and location is on.
        params.put("loc", locMode + "-" + (!show_warning ? "0" : "1"));
        params.put("pn", packageName);
        params.put("v", "4.2.256");
        params.put("u", userAgent);
        if (mbSize != null) {
            params.put("mb", mbSize.toString());
        }

        // Three dash-separated counters joined by '#'; without debug counters this is
        // "0-0-0#0-0-0#0-0-0".
        params.put("cnt", sessions + "#" + signalListen + "#" + appListen);

        return params;
    }

    public static Config getConfig2 (Context context, Location location) {
        return getConfigWithRefresh(context, location, false);
    }

    public static Config getConfigWithRefresh(Context context, Location location, boolean forceUpdate) {
        Config config =  null;

        Context appContext = null;
        try {
            appContext = context.getApplicationContext();
            if(forceUpdate){
                EDebug.l("ConfigUtils::getConfig(): forceUpdate == true");
                // This returns early, so the log and update counts below are not stored from a
                // forced fetch. The thread and throttle checks in fetchConfigFromServer still
                // apply.
                return fetchConfigFromServer(appContext, location);
            }

            config = SettingsStore.getInstance(appContext).getConfig();
            if(config != null) {
                EDebug.l("ConfigUtils::getConfig(): Load Config from the SharedPref");

                // Cached config expires checkInterval seconds after it was saved. For example, an
                // interval of 3600 expires 3,600,000 ms later. The 1000L keeps the multiplication
                // in long.
                if((SettingsStore.getInstance(appContext).getConfigSaveTime() + (config.getCheckInterval() * 1000L)) < System.currentTimeMillis()) {
                    EDebug.l("ConfigUtils::getConfig(): Old config. Need to refresh");
                    config = fetchConfigFromServer(appContext, location);
                }
            } else {
                //Load Config from the server
                EDebug.l("ConfigUtils::getConfig(): Load Config from the server");
                // With nothing cached, a fetch is only tried when the last request time is more
                // than 86,400,000 ms (24 h) old.
                if((SettingsStore.getInstance(appContext).getLastConfigRequestTime() + 86400000L) < System.currentTimeMillis()) {
                    config = fetchConfigFromServer(appContext, location);
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        try {
            // Counts are persisted from whichever config is returned, cached or fresh.
            if (config != null) {
                if (config.getSettings() != null && config.getSettings().getCounts() != null) {
                    int logCount = config.getSettings().getCounts().getLogCount(appContext);
                    SettingsStore.getInstance(appContext.getApplicationContext()).setLogCount(logCount);
                    int updateCount = config.getSettings().getCounts().getUpdateCount(appContext);
                    SettingsStore.getInstance(appContext.getApplicationContext()).setUpdateCount(updateCount);
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return config;
    }

    /**
     * @return cached config without check interval checking
     */
    public static Config getCachedConfig(Context context) {
        return SettingsStore.getInstance(context).getConfig();
    }

    public static Config fetchConfigFromServer(Context context, Location location) {
        if(context == null) {
            EDebug.l("ConfigUtils::getConfigFromTheServer(): context == null");
            return null;
        }
        Thread t = Thread.currentThread();
        boolean isMainThread = Looper.getMainLooper().getThread() == t; //true, when in Main(UI) Thread
        // Network I/O is refused on the main thread; the caller gets null instead.
        if(isMainThread) {
            EDebug.l("ConfigUtils::getConfigFromTheServer(): CONFIG DOWNLOAD IN UI THREAD!");
            return null;
        }

        // At most one fetch attempt per 60,000 ms per process, since the timestamp is static.
        // Inside that window this returns null without a request, so callers can receive null.
        if (System.currentTimeMillis() - lastConfigFetch < 1000 * 60) {
            EDebug.l("ConfigUtils::Skip load config too often");
            return null;
        }

        Context appContext = context.getApplicationContext();
        // Stamped before the request, so a failed or null response still blocks retries for the
        // next minute.
        lastConfigFetch = System.currentTimeMillis();

        Config config;
        try {
            String url = PermissionChecker.getInstance(appContext).getConfigUrl();

            // If the country code or parameters fail, the bare config URL is still requested.
            try {
                String cc = LocationUtils.getCountryCode2(appContext, location);
                HashMap<String, String> parameters = buildRequestParams(appContext, cc);
                if(!parameters.isEmpty()) {
                    HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder(url);
                    for (String key : parameters.keySet()) {
                        urlBuilder.addQueryParameter(key, parameters.get(key));
                    }
                    url = urlBuilder.build().toString();
                }
            } catch (Exception e) {
                EDebug.l(e);
            }

            config = (Config) ApiClient.getInstance().service.getConfig(url).execute().body();

            if(config == null){
                EDebug.l("ConfigUtils::getConfigFromTheServer():config == null");
            }else{
                // Save time and cached config are only updated for a non-null response, so a
                // failed fetch leaves the old cache in place.
                SettingsStore.getInstance(appContext).setConfigSaveTime(System.currentTimeMillis());
                SettingsStore.getInstance(appContext).saveConfig(config);
            }
            return config;
        } catch (Exception e) {
            config = null;
            EDebug.l(e);
        }
        return config;
    }
}
