package wifi;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;

import app.api.ApiClient;
import app.util.ConfigUtils;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import permission.PermissionChecker;

/**
 * Resend of stored "logW" (Wi-Fi test) records.
 */
public class WifiLogHandler {

    /** Posts a stored logW record to {base}/logW; true only on HTTP 200. */
    public static boolean sendBackupToLogW(Context context, String data) {
        try {
            String url = PermissionChecker.getInstance(context).getBaseUrl();
            String configUrl = ConfigUtils.getConfigParam(context);
            if (configUrl != null) {
                url = configUrl;
            }
            RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), data);
            int code = ApiClient.getInstance().service.post(url + "/logW", body).execute().code();
            EDebug.l("WifiLogHandler::sendBackupToLogW:Response:" + code);
            return code == 200;
        } catch (Exception e) {
            EDebug.l(e);
        }
        return false;
    }
}
