package sip;

import java.util.Random;

/**
 * Random names for the SIP headers of a VoIP call test, and the codec it uses when none is given.
 */
public class RandomUtils {

    /**
     * RTP payload type 8, PCMA (G.711 A-law).
     */
    public static final int DEFAULT_PAYLOAD_TYPE = 8;

    private static final Random random = new Random();

    /**
     * Lower-case letters, between min and max of them.
     */
    public static String randomString(int min, int max) {
        int length = min + random.nextInt(max - min + 1);
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append((char) ('a' + random.nextInt(26)));
        }
        return sb.toString();
    }
}
