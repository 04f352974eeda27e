package com.bradania.android.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.bradania.android.sdk.Helpers.GdprHelper;
import com.bradania.android.sdk.Public.IReportConnectionIssue;
import com.bradania.android.sdk.Public.IWifiCareDownloadUserSettings;
import com.bradania.android.sdk.Public.IWifiCareUploadUserSettings;
import com.bradania.android.sdk.Public.Model.WifiCare.Settings;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.core.SpeedTestController;
import com.bradania.android.sdk.core.WifiSpeedTestController;
import com.bradania.android.sdk.utils.PreferencesStorage;

/**
 * Static entry points of the SDK. Each method hands off to a controller or to preferences storage,
 * and most of them silently do nothing when the context is null.
 */
public final class BradaniaSDK {

    /**
     * A null context is ignored. Only the application context is passed on, so no Activity is kept
     * alive by the SDK.
     */
    public static final void init(Context ctx) {
        if (ctx == null) return;
        SdkController.initialize(ctx.getApplicationContext());
    }

    /**
     * Unlike the other setters, there is no null check here, and the context goes to GdprHelper as
     * given.
     */
    public static final void isGDPR(Context ctx, boolean isGDPRCustomer) {
        GdprHelper.setGdpr(ctx, isGDPRCustomer);
    }

    /**
     * Requests the location permissions (including background location on Android Q and above)
     * if any of them is not granted yet
     */
    public static final void askPermissions(Activity activity) {
        if (activity == null) return;

        // ACCESS_BACKGROUND_LOCATION exists only from Android Q (API 29) on, so older versions ask
        // for coarse and fine location only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // If any single permission is missing, the permissions are requested again, including
            // ones already granted. From Android R on, background location is requested on its own
            // once coarse and fine location are granted.
            if (
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
            ) {
                // 9876 is the request code the host Activity receives in
                // onRequestPermissionsResult.
                boolean foregroundGranted =
                        ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
                String[] permissions;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    permissions = foregroundGranted
                            ? new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION }
                            : new String[] {
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            };
                } else {
                    permissions = new String[] {
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    };
                }
                ActivityCompat.requestPermissions(activity, permissions, 9876);
            }
        } else {
            if (
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(activity,
                        new String[] {
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        },
                        9876);
            }
        }
    }

    /**
     * This only stores a preference. No test is started or stopped here.
     */
    public static void setShareLocation(Context ctx, boolean shareLocation) {
        if (ctx == null) return;
        PreferencesStorage.getInstance(ctx.getApplicationContext()).setShareLocation(shareLocation);
    }

    public static void setBackgroundNetworkTesting(Context ctx, boolean allowToUse) {
        if (ctx == null) return;
        PreferencesStorage.getInstance(ctx.getApplicationContext()).setBackgroundNetworkTesting(allowToUse);
    }

    public static void reportConnectionIssue(
            Context ctx, int regionId,
            String reportSummary,
            String reportDetails,
            IReportConnectionIssue reportConnectionIssue)
    {
        // Arguments are passed through unchanged: the raw context, not the application context,
        // with no null check at this level.
        SdkController.reportConnectionIssue(ctx, regionId, reportSummary, reportDetails, reportConnectionIssue);
    }

    /**
     * Every method here except getSenderID ignores a null context.
     */
    public static final class Probe {

        public static String getSenderID() {
            return SdkController.getSenderId();
        }

        public static void startConfigTest(Context ctx) {
            if (ctx == null)
                return;

            SdkController.startConfigTest(ctx.getApplicationContext());
        }

        public static void startPassiveWorkerOnce(Context ctx) {
            if (ctx == null) return;
            SdkController.startPassiveWorkerOnce(ctx.getApplicationContext());
        }

        public static void startBackupWorkerOnce(Context ctx) {
            if (ctx == null) return;
            SdkController.startBackupWorkerOnce(ctx.getApplicationContext());
        }

        /**
         * Has the same effect as the top-level setBackgroundNetworkTesting.
         */
        @Deprecated
        public static void setBackgroundNetworkTesting(Context ctx, boolean allowToUse) {
            if (ctx == null) return;
            PreferencesStorage.getInstance(ctx.getApplicationContext()).setBackgroundNetworkTesting(allowToUse);
        }

        /**
         * Forwards a Firebase Cloud Messaging message. Only the context is checked for null; the
         * message is not.
         */
        public static void sendMessage(Context ctx, RemoteMessage message) {
            if (ctx == null) return;
            SdkController.handleMessage(ctx.getApplicationContext(), message);
        }
    }

    /**
     * WiFi download speed test only
     */
    public static final class WifiSpeedTest {

        public static void startTest(Context ctx) {
            if (ctx == null) return;
            // A null max time and a null min speed leave both values to the controller.
            WifiSpeedTestController.startTest(ctx.getApplicationContext(), null, null);
        }

        public static void startTest(Context ctx, int maxTime) {
            if (ctx == null) return;
            WifiSpeedTestController.startTest(ctx.getApplicationContext(), Integer.valueOf(maxTime), null);
        }

        public static void startTest(Context ctx, double minSpeed) {
            if (ctx == null) return;

            // When only a minimum speed is given, the maximum time is fixed at 60 rather than left
            // to the controller.
            WifiSpeedTestController
                    .startTest(ctx.getApplicationContext(), Integer.valueOf(60), Double.valueOf(minSpeed));
        }

        public static void startTest(Context ctx, int maxTime, double minSpeed) {
            if (ctx == null) return;

            WifiSpeedTestController
                    .startTest(ctx.getApplicationContext(), Integer.valueOf(maxTime), Double.valueOf(minSpeed));
        }

        /**
         * If your application needs to interrupt the speed test
         */
        public static void interruptTest() {
            WifiSpeedTestController.interruptTest();
        }

        /**
         * To listen test result
         */
        public static void setOnWifiSpeedTestListener(WifiSpeedTestListener testListener) {
            WifiSpeedTestController.setListener(testListener);
        }
    }

    /**
     * Speed test library
     **/
    public static final class SpeedTest {

        /**
         * Use it if you need to find the closest server manually
         */
        public static void getBestServer(Context ctx, SpeedTestListener.GetBestServer getBestServer) {
            // Both the context and the callback must be non-null, or no result is ever delivered.
            // Unlike startTest, the original context is forwarded, not the application context.
            if (ctx == null || getBestServer == null) return;
            SpeedTestController.getBestServer(ctx, getBestServer);
        }

        /**
         * Use it to start speedtest
         */
        public static void startTest(Context ctx, Server server) {
            if (ctx == null) return;
            SpeedTestController.startTest(ctx.getApplicationContext(), server, null);
        }

        /**
         * Use it to start speedtest
         */
        public static void startTest(Context ctx, Server server, SpeedTestOptions options) {
            if (ctx == null) return;
            SpeedTestController.startTest(ctx.getApplicationContext(), server, options);
        }

        /**
         * Use it to start speedtest
         */
        public static void startTest(Context ctx, String baseUrl, String pingLink) {
            if (ctx == null) return;
            SpeedTestController.startTest(ctx.getApplicationContext(), baseUrl, pingLink, null);
        }

        /**
         * Use it to start speedtest
         */
        public static void startTest(Context ctx, String baseUrl, String pingLink, SpeedTestOptions options) {
            if (ctx == null) return;
            SpeedTestController.startTest(ctx.getApplicationContext(), baseUrl, pingLink, options);
        }

        /**
         * Use it to start speedtest
         */
        public static void startTest(Context ctx) {
            // Starts a test with no server and default options, the same as startTest(ctx,
            // (Server) null, new SpeedTestOptions()).
            SpeedTestOptions specialOpts = new SpeedTestOptions();

            // The typed options argument is what selects the Server overload. With a bare null as
            // the third argument, the call would be ambiguous with the (Context, String, String)
            // overload.
            startTest(ctx, null, specialOpts);
        }

        public static void startTest(Context ctx, SpeedTestOptions options) {
            // Resolves to the Server overload the same way; options may be null.
            startTest(ctx, null, options);
        }

        public static void setOnSpeedTestListener(SpeedTestListener speedTestListener) {
            SpeedTestController.setListener(speedTestListener);
        }

        public static void setAfterTestUserInfoListener(SpeedTestListener.AfterTestUserInfo listener) {
            SpeedTestController.setAfterTestUserInfoListener(listener);
        }

        public static void interruptTest() {
            SpeedTestController.interruptTest();
        }
    }

    public static final class WifiCare {

        /**
         * With a null context these calls do nothing, and the callbacks are never invoked. The raw
         * context is forwarded.
         */
        public static void downloadSettingsFromTheServer(Context ctx, IWifiCareDownloadUserSettings settings) {
            if (ctx != null) SdkController.downloadWifiCareSettings(ctx, settings);
        }
        public static void uploadSettingsToTheServer(Context ctx, Settings settings, IWifiCareUploadUserSettings uploadSettings) {
            if (ctx != null) SdkController.uploadWifiCareSettings(ctx, settings, uploadSettings);
        }
        public static void startTestManually(Context ctx) {
            if (ctx != null) SdkController.startWifiCareTest(ctx);
        }
    }
}
