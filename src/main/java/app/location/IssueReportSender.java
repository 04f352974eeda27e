/*
 * Posts a JSON report to the "/logCI" path of a server URL and retries on failure. send resolves
 * the base URL, streams the body by HTTP POST and counts only status 200 as success. Any other
 * status or exception makes an immediate recursive call with the attempt number raised by one,
 * until that number reaches 3.
 */
package app.location;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;

import permission.PermissionChecker;
import app.util.ConfigUtils;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IssueReportSender {

    private Context context;

    /**
     * Constructor
     *
     * @param context Application's context
     */
    public IssueReportSender(Context context) {
        this.context = context;
    }

    /**
     * Send JSON request to API
     *
     * @param json JSON request
     * @param retry Number of the current attempt
     * @return True if successful
     */
    public boolean send(String json, int retry) {
        HttpURLConnection connection = null;
        // Stays -1 when an exception occurs before a response arrives, which counts as a failure
        // and leads to a retry.
        int status = -1;
        try {
            // The SDK-provided server URL is the default; a non-null value from ConfigUtils
            // replaces it.
            String baseUrl = PermissionChecker.getInstance(context).getServerUrl();
            EDebug.log("ReportIssueHelper:send: URL by SDK -> " + baseUrl);
            String configUrl = ConfigUtils.getConfigParam(context);
            if (configUrl != null) {
                baseUrl = configUrl;
            }
            EDebug.log("ReportIssueHelper:send: final URL -> " + baseUrl + "/logCI");
            connection = (HttpURLConnection) new URL(baseUrl + "/logCI").openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Chunk length 0 selects the default chunk size, so the body is streamed without a
            // Content-Length header.
            connection.setChunkedStreamingMode(0);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            // The literal matches two backslashes followed by u and turns them into one backslash
            // before u, so doubly escaped unicode escapes are sent singly escaped.
            json = json.replace("\\\\u", "\\u");
            EDebug.log("ReportIssueHelper:! -> send: Prepared data -> " + json);
            // The text is sent as UTF-8 bytes.
            outputStream.write(json.getBytes("UTF-8"));
            outputStream.flush();
            outputStream.close();
            status = connection.getResponseCode();
            EDebug.log("ReportIssueHelper:send:Response:" + connection.getResponseMessage());
            EDebug.log("ReportIssueHelper:send:Retry:" + retry + ":" + status);
        } catch(Exception e) {
            EDebug.log(e, "ReportIssueHelper:send: %d", retry);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (status == 200) {
            return true;
        } else if (retry < 3) {
            EDebug.log("ReportIssueHelper:send:Retry:" + (retry + 1) + ":" + status);
            return send(json, retry + 1);
        }
        return false;
    }
}
