package positioning;

import java.nio.ByteBuffer;

/**
 * Bit cursor over a positioning file's buffer. Positions are absolute bit offsets into the buffer;
 * bit k is bit (k % 8) of byte k / 8, least significant first, and a value of n bits has its low
 * bit first, so whole bytes read as the buffer's little-endian numbers. A range [start, limit)
 * bounds the reads; reading past it throws IndexOutOfBoundsException.
 */
final class BitReader {
    private final ByteBuffer buffer;
    private long start;
    private long limit;
    private long position;

    private BitReader(ByteBuffer buffer, long start, long limit) {
        this.buffer = buffer;
        this.start = start;
        this.limit = limit;
        this.position = start;
    }

    static BitReader wrap(ByteBuffer buffer, long bitOffset) {
        return new BitReader(buffer, bitOffset, bytesToBits(buffer.limit()));
    }

    static int bitsToBytes(long bits) {
        return (int) (bits >>> 3);
    }

    static long bytesToBits(long bytes) {
        return bytes << 3;
    }

    /** Bytes needed to hold the given number of bits. */
    static long roundUpToBytes(long bits) {
        return (bits + 7) >>> 3;
    }

    static int toByteOffset(long bits) {
        return bitsToBytes(bits);
    }

    static long fromByteOffset(int bytes) {
        return bytesToBits(bytes);
    }

    long readLong(int bits) {
        if (bits < 0 || bits > 64 || position + bits > limit) {
            throw new IndexOutOfBoundsException("read of " + bits + " bits at " + position + ", limit " + limit);
        }
        long value = 0;
        for (int done = 0; done < bits; ) {
            int bit = (int) (position & 7);
            int take = Math.min(8 - bit, bits - done);
            long part = ((buffer.get((int) (position >>> 3)) & 0xFF) >>> bit) & ((1 << take) - 1);
            value |= part << done;
            done += take;
            position += take;
        }
        return value;
    }

    int readBits(int bits) {
        return (int) readLong(bits);
    }

    int readInt(int bits) {
        return (int) readLong(bits);
    }

    byte readByte(int bits) {
        return (byte) readLong(bits);
    }

    /** Reads a two's complement value of the given width. */
    int readSigned(int bits) {
        long value = readLong(bits);
        return (int) ((value << (64 - bits)) >> (64 - bits));
    }

    byte[] readBytes(int count) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = readByte(8);
        }
        return bytes;
    }

    /** LEB128: seven value bits a byte, low group first, high bit set while more follow. */
    long readVarint() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            int group = readBits(8);
            value |= (long) (group & 0x7F) << shift;
            if ((group & 0x80) == 0) {
                return value;
            }
        }
    }

    int bitsToAlign() {
        return (int) ((8 - (position & 7)) & 7);
    }

    BitReader alignToByte() {
        return skip(bitsToAlign());
    }

    long position() {
        return position;
    }

    long getBitPosition() {
        return position;
    }

    long remaining() {
        return limit - position;
    }

    long limit() {
        return limit;
    }

    boolean hasMore() {
        return position < limit;
    }

    BitReader seek(long bitPosition) {
        this.position = bitPosition;
        return this;
    }

    BitReader skip(long bits) {
        return seek(position + bits);
    }

    BitReader skipBits(long bits) {
        return skip(bits);
    }

    BitReader advance(long bits) {
        return skip(bits);
    }

    /** Bounds the reads to [startBit, startBit + lengthBits) and moves to startBit. */
    BitReader setRange(long startBit, long lengthBits) {
        this.start = startBit;
        this.limit = startBit + lengthBits;
        this.position = startBit;
        return this;
    }

    BitReader rewind() {
        return seek(start);
    }

    /** A separate reader over [startBit, startBit + lengthBits) of the same buffer. */
    BitReader slice(long startBit, long lengthBits) {
        return new BitReader(buffer, startBit, startBit + lengthBits);
    }
}
