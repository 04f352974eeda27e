/*
 * Declares a POST call taking a URL, optional query parameters and a body.
 */
package net;

import java.util.HashMap;

public interface HttpClient {
    NetResponse post(String url, HashMap<String, String> params, String body);
}
