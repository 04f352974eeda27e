package com.bradania.android.sdk.VoIP.Rtp;

import com.bradania.android.sdk.Public.PayloadType;

import java.nio.ByteOrder;

/**
 * One RTP packet (RFC 3550, version 2): the header fields, the CSRC list and the payload. Written
 * with RtpPacketEncoder; read back from a received datagram.
 */
public class RtpPacket {

    private PayloadType payloadType;
    private boolean marker;
    private long[] csrcs;
    private int sequence;
    private long timestamp;
    private int ssrc;
    private byte[] payload = new byte[0];

    public RtpPacket(PayloadType payloadType, int marker, long[] csrcs, int sequence, long timestamp, int ssrc) {
        this.payloadType = payloadType;
        this.marker = marker != 0;
        this.csrcs = csrcs;
        this.sequence = sequence;
        this.timestamp = timestamp;
        this.ssrc = ssrc;
    }

    /**
     * Reads a packet from the start of data; what follows the header and CSRCs is the payload.
     */
    public RtpPacket(byte[] data) throws RtpPacketEncoder.RtpPacketException {
        if (data == null || data.length < 12) {
            throw new RtpPacketEncoder.RtpPacketException(RtpPacketEncoder.RtpPacketException.ErrorReason.PACKET_SIZE_TOO_SMALL);
        }
        if (((data[0] >> 6) & 3) != RtpPacketEncoder.RtpVersion.VER2.getValue()) {
            throw new RtpPacketEncoder.RtpPacketException(RtpPacketEncoder.RtpPacketException.ErrorReason.INVALID_HEADER);
        }
        int cc = data[0] & 0x0F;
        int headerLength = 12 + cc * 4;
        if (data.length < headerLength) {
            throw new RtpPacketEncoder.RtpPacketException(RtpPacketEncoder.RtpPacketException.ErrorReason.PACKET_SIZE_TOO_SMALL);
        }
        marker = (data[1] & 0x80) != 0;
        payloadType = PayloadType.getByCodecValue(data[1] & 0x7F);
        sequence = ByteFieldUtils.readInt(data, 2, 3, ByteOrder.BIG_ENDIAN);
        timestamp = ByteFieldUtils.readLong(data, 4, 7, ByteOrder.BIG_ENDIAN);
        ssrc = ByteFieldUtils.readInt(data, 8, 11, ByteOrder.BIG_ENDIAN);
        csrcs = new long[cc];
        for (int i = 0; i < cc; i++) {
            csrcs[i] = ByteFieldUtils.readLong(data, 12 + i * 4, 15 + i * 4, ByteOrder.BIG_ENDIAN);
        }
        payload = new byte[data.length - headerLength];
        System.arraycopy(data, headerLength, payload, 0, payload.length);
    }

    public void advanceSequence(int step) {
        sequence = (sequence + step) & 0xFFFF;
    }

    public void advanceTimestamp(int step) {
        timestamp = (timestamp + step) & 0xFFFFFFFFL;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public int getSequence() {
        return sequence;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getSsrc() {
        return ssrc;
    }

    public byte[] toBytes() {
        byte[] header = RtpPacketEncoder.buildPacket(RtpPacketEncoder.RtpVersion.VER2, false, false, csrcs.length,
                marker, payloadType, sequence, timestamp, ssrc);
        byte[] csrcBytes = RtpPacketEncoder.encodeCsrcs(csrcs);
        int csrcLength = csrcBytes == null ? 0 : csrcBytes.length;
        byte[] packet = new byte[header.length + csrcLength + payload.length];
        System.arraycopy(header, 0, packet, 0, header.length);
        if (csrcBytes != null) System.arraycopy(csrcBytes, 0, packet, header.length, csrcLength);
        System.arraycopy(payload, 0, packet, header.length + csrcLength, payload.length);
        return packet;
    }

    @Override
    public String toString() {
        return "RtpPacket{pt=" + payloadType + ", seq=" + sequence + ", ts=" + timestamp + ", ssrc=" + ssrc
                + ", marker=" + marker + ", payload=" + payload.length + "}";
    }
}
