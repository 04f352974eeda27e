package wifi;

import android.content.Context;

import app.upload.SdkState;

/**
 * Resend of stored "logW" (Wi-Fi test) records.
 */
public class WifiLogHandler {

    /** Posts a stored logW record to {base}/logW; true only on HTTP 200. */
    public static boolean sendBackupToLogW(Context context, String data) {
        return SdkState.postBackup(context, "/logW", data) == 200;
    }
}
