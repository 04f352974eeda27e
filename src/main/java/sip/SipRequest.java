package sip;

/**
 * A SIP request (RFC 3261) without a body: method, request URI and headers, as text.
 */
public class SipRequest {

    private final String method;
    private final String requestUri;
    private final String from;
    private final String to;
    private final String via;
    private final String callId;
    private final int cseq;

    public SipRequest(String method, String requestUri, String from, String to, String via, String callId, int cseq) {
        this.method = method;
        this.requestUri = requestUri;
        this.from = from;
        this.to = to;
        this.via = via;
        this.callId = callId;
        this.cseq = cseq;
    }

    public String build() {
        return method + " " + requestUri + " SIP/2.0\r\n"
                + "Via: " + via + ";branch=z9hG4bK" + RandomUtils.randomString(8, 8) + "\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: " + from + ";tag=" + fromTag() + "\r\n"
                + "To: " + to + "\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + cseq + " " + method + "\r\n"
                + "Content-Length: 0\r\n\r\n";
    }

    // The local tag stays the same for every request of one call (same Call-ID).
    private String fromTag() {
        return Integer.toHexString(String.valueOf(callId).hashCode());
    }
}
