package com.bradania.android.sdk.Public;

/**
 * RTP payload types of the audio codecs a VoIP call test can stream (RFC 3551 numbers), with the
 * clock rate, the coded bits per sample and the packet interval that size each RTP packet.
 */
public enum PayloadType {
    PCMU(0, 8000, 8f, 20),
    GSM(3, 8000, 1.65f, 20),
    G723(4, 8000, 0.8f, 30),
    PCMA(8, 8000, 8f, 20),
    G722(9, 8000, 8f, 20),
    G728(15, 8000, 2f, 20),
    G729(18, 8000, 1f, 20);

    private final int value;
    private final int sampleRate;
    private final float bitsPerSample;
    private final long delayMs;

    PayloadType(int value, int sampleRate, float bitsPerSample, long delayMs) {
        this.value = value;
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.delayMs = delayMs;
    }

    /**
     * The type with this RTP payload type number, or null.
     */
    public static PayloadType getByCodecValue(int value) {
        for (PayloadType type : values()) {
            if (type.value == value) return type;
        }
        return null;
    }

    public int getValue() {
        return value;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public float getBitsPerSample() {
        return bitsPerSample;
    }

    public long getDelayMs() {
        return delayMs;
    }
}
