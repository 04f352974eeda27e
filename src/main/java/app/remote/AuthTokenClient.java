/*
 * Asks the REST service for a registration token with a GET that carries the auth key, SKU, PID
 * and an optional country code as headers. It returns the HTTP status paired with the token read
 * from the response headers, and the response is closed on every path before it returns or throws.
 */
package app.remote;

import app.diagnostics.Logger2;
import app.geo.Pair;
import app.net.HttpResponse2;
import app.net.RequestUtils;
import app.net.RestClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

public class AuthTokenClient {

	private final Logger2 logger = Logger2.create("WPS.API.AuthTokenClient");

	AuthTokenClient() {
	}

	Pair<Integer, String> requestRegistrationToken(
			String authKey, 
			String sku, 
			String pid, 
			String localeCC) throws IOException {
		Map<String, String> headers = RequestUtils.newCaseInsensitiveMap();
		headers.put("Skyhook-Auth-Key", authKey);
		headers.put("Skyhook-SKU", sku);
		headers.put("Skyhook-PID", pid);
		if (localeCC != null) {
			headers.put("Skyhook-CC", localeCC);
		}		
		logger.debug("sending a registration request");
		HttpResponse2 response = RestClient.get(null, 
				"/registration-token", headers, false);
		int statusCode = response.getStatusCode2();
		// A non-200 status is returned rather than thrown, with an empty token, so the caller can
		// act on the code.
		if (statusCode != HttpURLConnection.HTTP_OK) {
			logger.error("registration failed: %d", statusCode);
			response.close();
			return Pair.of(statusCode, "");
		}
		String token = response.getHeaders().get("Skyhook-Auth-Token");
		// A 200 reply without a usable token counts as a malformed reply and is raised as an
		// IOException.
		if (token == null || token.isEmpty()) {
			logger.error("response didn't contain a token");
			response.close();
			throw new IOException("Invalid server response");
		}
		response.close();
		logger.debug("registration request succeeded");
		return Pair.of(HttpURLConnection.HTTP_OK, token);
	}

}
