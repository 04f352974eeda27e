package com.bradania.android.sdk.VoIP.Rtp;

import com.bradania.android.sdk.Public.PayloadType;

import java.nio.ByteOrder;

/**
 * Builds the fixed 12-byte RTP header and, separately, the CSRC list that may follow it. All
 * multi-byte fields are written big-endian.
 */
public class RtpPacketEncoder {

    /**
     * The first octet of rtp header consists of version (first two bits), padding (3rd bit), extension (4th bit) and CC (last 4 bits).
     * The second octet of rtp header consists of marker (1st bit) and payload type (last 7 bits).
     * The following 2 bytes represent the sequence number. The most significant byte being the 3rd byte.
     * The following 4 bytes represent the timeStamp. The most significant byte being the 5th byte.
     * The following 4 bytes represent the SSRC. The most significant byte being the 9th byte.
     * @param ver - rtp version code.
     * @param padding - rtp padding field: 0 or 1.
     * @param extension - rtp extension field: 0 or 1.
     * @param cc - rtp CC field: 0 .. 15.
     * @param marker - rtp marker field: 0 or 1.
     * @param pt - RtpPayloadType - rtp payload type.
     * @param sequence - rtp sequence integer value: 0 .. 65535.
     * @param timestamp - rtp timestamp integer value: 0 .. 4294967295.
     * @param ssrc - rtp ssrc integer value: 0 .. 4294967295.
     * @return array of bytes representing rtp header.
     */
    public static byte[] buildPacket(RtpVersion ver, boolean padding, boolean extension, int cc, boolean marker, PayloadType pt, int sequence, long timestamp, long ssrc) {

        // No CSRC space is reserved here even when cc is above zero; encodeCsrcs produces those
        // bytes.
        byte[] packet = new byte[12];

        // 1st byte.
        byte firstByte = 0;
        // Only the low two bits of the version value land in bits 7-6. VER2 gives 0x80, and
        // UNKNOWN (-1) gives binary 11.
        firstByte = ByteFieldUtils.writeBitField(firstByte, 2, ver.getValue());
        firstByte = ByteFieldUtils.setBit(firstByte, 5, padding);
        firstByte = ByteFieldUtils.setBit(firstByte, 4, extension);
        // cc is cut to its low four bits, so 17 is written as 1.
        firstByte = ByteFieldUtils.writeBits(firstByte, 4, cc);

        // 2nd byte.
        byte secondByte = 0;
        secondByte = ByteFieldUtils.setBit(secondByte, 7, marker);
        // The payload type keeps its low seven bits below the marker in bit 7, so a marker with
        // type 8 gives 0x88.
        secondByte = ByteFieldUtils.writeBits(secondByte, 7, pt.getValue());

        // Set first bytes.
        packet[0] = firstByte;
        packet[1] = secondByte;

        // Set 3:4 bytes with sequence number.
        ByteFieldUtils.writeInt(packet, 2, 3, sequence, ByteOrder.BIG_ENDIAN);

        //Set 5:8 bytes with timestamp.
        ByteFieldUtils.writeLong(packet, 4, 7, timestamp, ByteOrder.BIG_ENDIAN);

        //Set 9:12 bytes with ssrc.
        ByteFieldUtils.writeLong(packet, 8, 11, ssrc, ByteOrder.BIG_ENDIAN);

        // Values wider than their field lose their high bits. Sequence 0x1234 is stored as bytes
        // 0x12, 0x34, and a timestamp or SSRC above 4294967295 keeps only its low 32 bits.
        return packet;
    }

    public static byte[] encodeCsrcs(long[] csrcs) {
        // Null and empty input both yield null rather than an empty array.
        if (csrcs == null || csrcs.length <= 0)
        {
            return null;
        }
        else
        {
            byte[] csrcsEncoded = new byte[csrcs.length * 4];
            for (int i = 0; i < csrcs.length; i++)
            {
                // Each CSRC takes four big-endian bytes at offset i*4, and only its low 32 bits
                // are kept.
                ByteFieldUtils.writeLong(csrcsEncoded, i * 4, i*4+3, csrcs[i], ByteOrder.BIG_ENDIAN);
            }
            return csrcsEncoded;
        }
    }

    public enum RtpVersion {
        VER0(0),
        VER1(1),
        VER2(2),
        UNKNOWN(-1);

        final int value;

        RtpVersion(int value) {
            this.value = value;
        }

        /**
         * Linear scan over all constants. Any unmatched value, including -1, returns UNKNOWN.
         */
        public static RtpVersion fromValue(int value) {
            for (RtpVersion version : RtpVersion.values()) {
                if (version.getValue() == value) {
                    return version;
                }
            }
            return UNKNOWN;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * Exception describing a malformed RTP packet.
     */
    public static class RtpPacketException extends Exception {

        /**
         * Reasons why this exception may be thrown.
         */
        public enum ErrorReason {
            PACKET_SIZE_TOO_SMALL,
            INVALID_HEADER
        }

        protected ErrorReason reason;

        //Constructors
        public RtpPacketException(ErrorReason reason) {
            this.reason = reason;
        }
    }
}
