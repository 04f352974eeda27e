/*
 * Holds the result of one HTTP call: either a body with a status code, or an error message when
 * the call failed. The error constructor leaves body null and code 0.
 */
package net;

public class NetResponse {
    private String body;
    private int code;
    private String error;

    public NetResponse(String error) {
        this.error = error;
    }

    public String getBody() {
        return this.body;
    }

    public int getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        return "NetResponse{code=" + this.code + ",error='" + this.error + "',body='" + this.body + "'}";
    }

    public NetResponse(String body, int code) {
        this.body = body;
        this.code = code;
    }
}
