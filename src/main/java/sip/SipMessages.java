package sip;

import java.util.UUID;

/**
 * Builds the INVITE and BYE of a test call and reads the server's responses.
 */
public class SipMessages {

    /**
     * The Call-ID of the last INVITE; the BYE that ends that call carries it.
     */
    private static String callId = UUID.randomUUID().toString();

    public static SipRequest createInvite(String from, String to, String via) {
        callId = UUID.randomUUID().toString();
        return new SipRequest("INVITE", uriOf(to), from, to, via, callId, 1);
    }

    public static SipRequest createBye(String from, String to, String via) {
        return new SipRequest("BYE", uriOf(to), from, to, via, callId, 2);
    }

    /**
     * Reads "SIP/2.0 <code> <reason>" from the first line; null for no text or another first line.
     */
    public static SpeedTestCore parseResponse(String message) {
        if (message == null) return null;
        String statusLine = message.split("\r?\n", 2)[0].trim();
        String[] parts = statusLine.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("SIP/")) return null;
        try {
            return new SpeedTestCore(Integer.parseInt(parts[1]), statusLine);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The address inside "Name <sip:user@host>", or the header itself when it has no brackets.
     */
    private static String uriOf(String header) {
        int start = header.indexOf('<');
        int end = header.indexOf('>', start);
        return start >= 0 && end > start ? header.substring(start + 1, end) : header.trim();
    }
}
