package app.upload;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;

import app.api.ApiClient;
import app.location.UpnpTrafficQuery;
import app.log.ClearLogCommand;
import app.util.ConfigUtils;
import app.util.DebugManager;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import permission.PermissionChecker;

/**
 * State the SDK keeps for the whole process (the router traffic query started at launch) and the
 * resend of stored "logS" records.
 */
public class SdkState {

    public static UpnpTrafficQuery upnpQuery;

    /** Posts a stored logS record to {base}/logS; true only on HTTP 200. */
    public static boolean sendBackupToLogS(Context context, String data) {
        if (postBackup(context, "/logS", data) == 200) {
            DebugManager.getInstance().takeSnapshot(context, DebugManager.DebugEvent.LOG_S_SENT_RESULT_FROM_DB);
            DebugManager.getInstance().incrementDebugCounter(context, ClearLogCommand.ClearLogKind.SENT_LOG_S);
            return true;
        }
        return false;
    }

    /** Posts a stored record to {base}{path} (the config's URL, if it gives one); the HTTP code, or -1 on an exception. */
    public static int postBackup(Context context, String path, String data) {
        try {
            String url = PermissionChecker.getInstance(context).getBaseUrl();
            String configUrl = ConfigUtils.getConfigParam(context);
            if (configUrl != null) {
                url = configUrl;
            }
            RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), data);
            int code = ApiClient.getInstance().service.post(url + path, body).execute().code();
            EDebug.l("SdkState::postBackup:" + path + ":Response:" + code);
            return code;
        } catch (Exception e) {
            EDebug.l(e);
        }
        return -1;
    }
}
