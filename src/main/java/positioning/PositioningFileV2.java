/*
 * Resolves access points for the format that selectReader picks for the magicV2 signature. The
 * constructor rereads the first four bytes from the buffer mark and checks that a digest of them
 * plus the salt equals the file's last 16 bytes. It then reads a table of level descriptors from
 * the end of the file. find tries each level in turn with a search key built for that level, turns
 * the first hit into a CellLocation2, and moves that level to the front so the next lookup starts
 * there.
 */
package positioning;

import app.geo.CollectionUtils;
import app.geo.MathUtils;
import app.wifi.MacAddress2;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

class PositioningFileV2 implements CellResolver {
    private final String salt;
    private final SlabSearch.SlabInfoV1[] slabs;

    /**
     * The first four digest bytes of the MAC's first eight characters plus path are placed above
     * the MAC value's low 16 bits. Each is masked to a single byte so that sign extension of a
     * negative byte cannot reach neighbouring bits.
     */
    private static long computeKey(MacAddress2 mac, byte[] path) {
        String prefix = mac.toString().substring(0, 8);
        byte[] utf8Bytes = CollectionUtils.toUtf8Bytes(prefix);
        Md4Digest md4 = new Md4Digest();
        byte[] hash = md4.update(utf8Bytes).update(path).digest();
        long rawValue = ((long) hash[0] << 40) & 280375465082880L;
        rawValue |= ((long) hash[1] << 32) & 1095216660480L;
        rawValue |= ((long) hash[2] << 24) & 4278190080L;
        rawValue |= ((long) hash[3] << 16) & 16711680;
        return rawValue | (mac.getValue() & 65535);
    }

    private static SlabSearch.SlabInfoV1 readSlab(BitReader data) throws FileReadException {
        SlabSearch.SlabInfoV1 result = new SlabSearch.SlabInfoV1();
        // A zero code is rejected and 11 is added, so code 1 gives 12 fraction bits and a scale of
        // 1/4096 below.
        int scaleBits = SlabSearch.requirePositive(data.readByte(3)) + 11;
        result.minLat = data.readSigned(MathUtils.ceilLog2(180) + scaleBits);
        result.minLon = data.readSigned(MathUtils.ceilLog2(360) + scaleBits);
        result.latBits = SlabSearch.requirePositive(data.readByte(5));
        result.lonBits = SlabSearch.requirePositive(data.readByte(5));
        result.widths = new byte[2];
        result.widths[0] = data.readByte(3);
        result.widths[1] = data.readByte(3);
        // The varint after byte alignment is read and discarded; the next varint is the entry
        // count.
        data.alignToByte().readVarint();
        result.count = SlabSearch.toInt(data.readVarint());
        // start and size are in bytes and cover what follows the descriptor up to the reader's
        // limit; findChunks turns them back into bits.
        result.start = BitReader.bitsToBytes(data.position());
        result.size = BitReader.bitsToBytes(data.remaining());
        // Both minimums being zero is treated as a corrupt descriptor.
        if (result.minLat == 0 && result.minLon == 0) {
            throw new FileReadException("bad min lat/lon");
        }
        result.scale = 1.0d / (1L << scaleBits);
        return result;
    }

    private static void verifyFooter(ByteBuffer bufMap, byte[] header, String salt) throws FileReadException {
        byte[] footer = new Md4Digest().update(header).update(CollectionUtils.toUtf8Bytes(salt)).digest();
        byte[] stored = new byte[16];
        ((Buffer) bufMap).position(bufMap.limit() - 16);
        bufMap.get(stored);
        if (!Arrays.equals(stored, footer)) {
            throw new FileReadException("bad footer");
        }
    }

    private static byte[] readHeaderBytes(ByteBuffer bufMap) {
        byte[] prev = new byte[4];
        ((Buffer) bufMap).reset();
        ((Buffer) bufMap).position(bufMap.position());
        bufMap.get(prev);
        return prev;
    }

    /**
     * The 16-bit level count sits just before the 128-bit footer. Stepping back over it and count *
     * 32 bits reaches the table of 32-bit byte offsets, one for each level, from the file start.
     */
    private static SlabSearch.SlabInfoV1[] readSlabs(BitReader data) throws FileReadException {
        int totalLevels = data.seek(data.limit()).skip(-144L).readInt(16);
        data.advance(-16L - totalLevels * 32L);
        SlabSearch.SlabInfoV1[] slabs = new SlabSearch.SlabInfoV1[totalLevels];
        // A second reader over the same range lets readSlab seek freely without moving data off
        // the offset table.
        BitReader data32 = data.slice(0L, data.limit());
        int i = 0;
        while (i < totalLevels) {
            // Each 32-bit byte offset is turned into a bit offset for seek; toInt fails on values
            // outside int range.
            int width = SlabSearch.toInt(BitReader.bytesToBits(SlabSearch.toInt(data.readLong(32))));
            SlabSearch.SlabInfoV1 slab = readSlab(data32.seek(width));
            slabs[i] = slab;
            i++;
        }
        return slabs;
    }

    @Override // positioning.CellResolver
    public CellLocation2 find(MacAddress2 mac, BitReader data) {
        SlabSearch.PositionEntry result = null;
        int i = 0;
        SlabSearch.SlabInfoV1 level;
        while (true) {
            if (i >= this.slabs.length) {
                return null;
            }
            level = this.slabs[i];
            long key;
            // With a salt, each level gets its own key from its minimum lat/lon and the salt;
            // without one, the raw MAC value is searched on every level.
            if (this.salt != null && this.salt.length() > 0) {
                String suffix = Long.toString(level.minLat) + Long.toString(level.minLon) + this.salt;
                key = computeKey(mac, CollectionUtils.toUtf8Bytes(suffix));
            } else {
                key = mac.getValue();
            }
            SlabSearch.SearchKey searchKey = new SlabSearch.SearchKey(key);
            // A single-value SearchKey matches only exact 48-bit keys. A miss moves on to the next
            // level, and running out of levels returns null.
            result = (SlabSearch.PositionEntry) SlabSearch.findClosest(searchKey, data, level, (byte) 48);
            if (result != null) {
                break;
            }
            i++;
        }
        int accuracy = result.offsets[0] + 18;
        // When widths[1] is 0 the divisor is 0, so variance becomes Infinity and stays so. With
        // widths[1]=3 and offsets[1]=7: 1/(7*3) = 1/21, then 7/21 plus 0.1667 gives 0.5.
        double fix_adjust = 1.0d / (((1L << level.widths[1]) - 1L) * 3.0d);
        double variance = fix_adjust;
        if (!Double.isInfinite(variance)) {
            double delta = result.offsets[1] * variance;
            variance = delta + 0.16666666666666666d;
        }
        // Move-to-front: a hit at index 2 of [A,B,C] leaves [C,A,B], which changes the level order
        // for later calls.
        SlabSearch.rotateRight(this.slabs, i);
        Location2.Source source = Location2.Source.HQ;
        CellLocation2 entry = new CellLocation2(mac, result.location, accuracy, variance, null, source);
        return entry;
    }

    @Override // positioning.CellResolver
    public CellLocation2 findUser(MacAddress2 mac, BitReader data) {
        // This format has no user-AP lookup, so queryCell always yields null for it.
        return null;
    }

    PositioningFileV2(ByteBuffer bufMap, String salt) throws FileReadException {
        this.salt = salt;
        byte[] headerBytes = readHeaderBytes(bufMap);
        verifyFooter(bufMap, headerBytes, salt);
        BitReader reader = BitReader.wrap(bufMap, 0L);
        this.slabs = readSlabs(reader);
    }
}
