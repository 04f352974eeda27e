/*
 * Fetches the server's /sysinfo endpoint through an unauthenticated GET and turns the JSON reply
 * into a ServerInfo. A non-200 status, a network error or bad JSON becomes an error ServerInfo
 * carrying a message instead of an exception. A null server URL means the default server, and
 * results report RestClient's current URL for it.
 */
package app.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.HttpResponse2;
import app.net.RestClient;
import app.server.ServerInfo;

public class SysInfo {

  /**
   * Decodes the stream as UTF-8 in chunks of 1024 chars until read reports no more data (-1, or 0
   * for a zero-length read).
   */
  private static String readStream(InputStream stream) throws IOException {
    final char[] buffer = new char[1024];
    final StringBuilder sb = new StringBuilder();
    final Reader r = new InputStreamReader(stream, "UTF-8");
    for (;;) {
      final int rsz = r.read(buffer, 0, 1024);
      if (rsz <= 0) {
        return sb.toString();
      } else {
        sb.append(buffer, 0, rsz);
      }}}

  private static String defaultIfNull(String url) {
    return (url == null) ? RestClient.getServerUrl() : url;
  }

  public static ServerInfo fetchSysInfo() {
    return fetchSysInfoFor(null);
  }

  private static ServerInfo errorResult(String serverUrl, String errMessage) {
    return new ServerInfo(defaultIfNull(serverUrl), errMessage);
  }

  /**
   * Absent keys yield null instead of a JSONException; a key present with an unsuitable value
   * still throws.
   */
  private static String optString(JSONObject json, String name) throws JSONException {
    return json.has(name) ? json.getString(name) : null;
  }

  private static Integer optInteger(JSONObject json, String name) throws JSONException {
    return json.has(name) ? json.getInt(name) : null;
  }

  /**
   * Catches Throwable so any failure, including JSON parsing, becomes an error result, for example
   * "HTTP 503" for a non-200 status or the exception's message.
   */
  public static ServerInfo fetchSysInfoFor(String serverUrl) {
    HttpResponse2 response = null;
    try {
      // read info from server and construct result
      response = AuthManager.get(serverUrl, "/sysinfo");
      final int statusCode = response.getStatusCode2();
      if (statusCode == 200) {
        return parseSysInfo(serverUrl, readStream(response.getStream()));
      } else {
        return errorResult(serverUrl, "HTTP " + statusCode);
      }
    } catch (Throwable e) {
      // network errors, etc...
      return errorResult(serverUrl, e.getMessage());
    } finally {
      if (response != null) {
        // Errors on close are swallowed so they cannot replace the result already being returned.
        try { response.close(); } catch (Throwable notUsed) { }
      }
    }
  }

  private static ServerInfo parseSysInfo(String serverUrl, String json) throws JSONException {
    final JSONObject object = new JSONObject(json);
    return new ServerInfo(
        defaultIfNull(serverUrl),
        optString(object, "serverVersion"),
        optInteger(object, "dbBeaconsVersion"),
        optString(object, "dbBeaconsDate"),
        optString(object, "dbIPDate"),
        optString(object, "dbCellRFDBDate"));
  }

}
