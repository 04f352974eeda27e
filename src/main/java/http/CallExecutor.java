/*
 * Declares a single operation that executes a Request and returns its Response.
 */
package http;

import web.Request;
import web.Response;

public interface CallExecutor {
    Response execute(Request request);
}
