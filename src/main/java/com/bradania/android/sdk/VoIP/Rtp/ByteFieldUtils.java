package com.bradania.android.sdk.VoIP.Rtp;

import java.nio.ByteOrder;

/**
 * Byte-field helpers. start and stop are inclusive indices, so a field spans stop - start + 1
 * bytes.
 */
public class ByteFieldUtils {

    public static int readInt(byte[] src, int start, int stop, ByteOrder byteOrder) {
        // Narrowing to int means a 4-byte field with its top bit set comes back negative.
        return (int) readLong(src, start, stop, byteOrder);
    }

    public static byte[] writeInt(byte[] packet, int start, int stop, int value, ByteOrder byteOrder) {

        return writeLong(packet, start, stop, value, byteOrder);
    }

    public static byte[] writeLong(byte[] packet, int start, int stop, long value, ByteOrder byteOrder) {
        int i = 0;
        while (i <= stop - start) {
            // value % 256 has the same low eight bits as value even when value is negative, so the
            // cast yields the right byte; -1 gives 0xFF.
            byte b = (byte) ((long) value % 256);
            int position = 0;

            if (ByteOrder.BIG_ENDIAN.equals(byteOrder)) {
                // Big-endian puts the least significant byte at stop. Bytes of value beyond the
                // field width are dropped.
                position = stop - i;
            } else {
                position = start + i;
            }

            packet[position] = b;
            value >>= 8;
            i++;
        }
        return packet;
    }

    public static long readLong(byte[] src, int start, int stop, ByteOrder byteOrder) {
        long x = 0;
        int i = 0;
        while (i <= stop - start) {

            long b = 0;
            if (ByteOrder.BIG_ENDIAN.equals(byteOrder)) {
                // Masking with 0xFF keeps each byte unsigned before it is shifted in.
                b = (long) src[start + i] & 0xFF;
            } else {
                b = (long) src[stop - i] & 0xFF;
            }
            x = (x << 8) + b;

            i++;
        }
        return x;
    }

    /**
     *  Replaces the low bitOffset bits of the byte field with those of newBits.
     */
    public static byte writeBits(byte buffer, int bitOffset, int newBits) {

        // For bitOffset 4 the mask is 0xF0, so writeBits(0xA0, 4, 0x13) gives 0xA3.
        int mask = ((255 >> bitOffset) << bitOffset);

        return (byte) ((buffer & mask) | (newBits & ~mask));
    }

    /**
     * Sets specific bit in byte field.
     *
     * @param buffer byte field to be modified.
     * @param bitNumber number of bit to set/reset; bit 0 is first from the right.
     * @return byte field with new bit set.
     */
    public static byte setBit(byte buffer, int bitNumber, boolean state) {
        // Clearing sets the bit first and then flips it, so it ends at 0 whatever its previous
        // state.
        if (state)
            return (byte) (buffer | (1 << bitNumber));
        else
            return (byte) ((buffer | (1 << bitNumber)) ^ (1 << bitNumber));
    }

    /**
     *
     * @param buffer byte field to inspect.
     * @param bitNumber number of bit to test; bit 0 is first from the right.
     * @return true if bit bitNumber of the byte field equals 1.
     */
    public static boolean isBitSet(byte buffer, int bitNumber) {
        boolean result = false;

        int bit = (buffer >> bitNumber) & 1;

        result = bit == 1;

        return result;
    }

    /**
     * Writes the low startBit bits of newField into the top startBit bits of the byte field.
     */
    public static byte writeBitField(byte buffer, int startBit, int newField) {

        int shift = 8 - startBit;
        int mask = ((255 >> shift) << shift);
        // writeBitField(0x15, 2, 2) uses shift 6 and mask 0xC0 and gives 0x95.
        return (byte) ((buffer & ~mask) | (((((byte) newField) & (~(255 >> startBit << startBit))) << shift)));

    }
}
