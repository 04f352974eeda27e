/*
 * Searches bit-packed slabs for records keyed by integer ids. A slab starts with an index of chunk
 * start keys and 16-bit chunk sizes. findChunks picks the chunks whose key span may hold the
 * SearchKey range, findInChunk walks each chunk's delta-coded ids, and findClosest keeps the id
 * nearest the key. That id is decoded into a PositionEntry for SlabInfoV1 or a BlockResult for
 * SlabInfoV2. All steps share one BitReader, and each resets its range before reading. The class
 * also holds the checked narrowing helpers used while parsing headers.
 */
package positioning;

import app.config2.GeoFix;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

class SlabSearch {
    private static final boolean assertionsOff = true;

    /**
     * Each step adds as int and then narrows to short, so a total beyond 32767 wraps around.
     */
    static short sumBytes(byte[] bytes) {
        short result = 0;
        for (byte cur : bytes) {
            result = (short) (result + cur);
        }
        return result;
    }

    abstract static class SlabInfo {
        /**
         * Number of index entries in the slab; start and size locate the slab body in bytes.
         */
        int count;
        long[] offsets;
        int size;
        int start;

        abstract int slabSize();
    }

    static class SlabInfoV2 extends SlabInfo {
        int count2;
        byte offsetBits;
        byte[] sizes;

        @Override // positioning.SlabSearch.SlabInfo
        int slabSize() {
            // A negative size marks records with no fixed length; findChunks then gives the final
            // chunk size -1.
            return -1;
        }
    }

    static class SlabInfoV1 extends SlabInfo {
        byte latBits;
        byte lonBits;
        int minLat;
        int minLon;
        double scale;
        byte[] widths;

        @Override // positioning.SlabSearch.SlabInfo
        int slabSize() {
            // Bits per V1 record after its id varint. For example, latBits 20, lonBits 21 and
            // widths {3,4} give 48.
            return this.latBits + this.lonBits + totalWidth();
        }

        int totalWidth() {
            return SlabSearch.sumBytes(this.widths);
        }
    }

    static class SearchResult {
    }

    static class BlockResult extends SearchResult {
        final byte[][] blocks;
        final int[] ids;

        public BlockResult(int[] ids, byte[][] blocks) {
            super();
            this.ids = ids;
            this.blocks = blocks;
        }
    }

    static class PositionEntry extends SearchResult {
        final int deltaId;
        final GeoFix location;
        final int[] offsets;

        PositionEntry(GeoFix location, int[] offsets, int deltaId) {
            super();
            this.location = location;
            this.offsets = offsets;
            this.deltaId = deltaId;
        }

        PositionEntry(PositionEntry other) {
            this(other.location, other.offsets, other.deltaId);
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "Entry{location=%s, cfx=%s, deltaId=%d}", this.location, Arrays.toString(this.offsets), Integer.valueOf(this.deltaId));
        }
    }

    /**
     * Inclusive range [low, high] around key; the one-argument constructor collapses it to that
     * single value, which makes searches exact-match.
     */
    static class SearchKey {
        final long high;
        final long key;
        final long low;

        SearchKey(long key, long low, long high) {
            this.key = key;
            this.low = low;
            this.high = high;
        }

        SearchKey(long key) {
            this(key, key, key);
        }

        /**
         * In all three values, keeps the lowest bits bits and puts offset above them.
         */
        SearchKey(SearchKey src, int offset, int bits) {
            this(SlabSearch.setBits(src.key, offset, bits), SlabSearch.setBits(src.low, offset, bits), SlabSearch.setBits(src.high, offset, bits));
        }
    }

    private static class ChunkEntry {
        final long chunkId;
        final long offset;

        ChunkEntry(long chunkId, long offset) {
            this.chunkId = chunkId;
            this.offset = offset;
        }

        /**
         * The comparison is strict, so on a tie the entry already held wins.
         */
        boolean isCloserTo(ChunkEntry other, long chunkId) {
            return Math.abs(this.chunkId - chunkId) < Math.abs(other.chunkId - chunkId);
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "ChunkEntry{id=%d, offset=%d}", Long.valueOf(this.chunkId), Long.valueOf(this.offset));
        }
    }

    SlabSearch() {
    }

    private static PositionEntry buildEntry(SearchKey key, ChunkEntry chunk, SlabInfoV1 info, BitReader chunkData) {
        // The range starts at the record offset stored by scanSlabType1 and spans one record's
        // slabSize bits.
        chunkData.setRange(chunk.offset, info.slabSize());
        // Coordinates are unsigned counts of scale above the slab minimum. With scale 1/4096,
        // minLon 700000 and a read value of 37280, the result is 737280/4096 = 180.0, which the
        // wrap below turns into -180.0.
        double lat = ((long) info.minLat + chunkData.readBits(info.latBits)) * info.scale;
        double lon = ((long) info.minLon + chunkData.readBits(info.lonBits)) * info.scale;
        if (lon >= 180.0d) {
            lon -= 360.0d;
        }
        if (!assertionsOff && (!(-90.0d <= lat) || !(lat < 90.0d) || !(-180.0d <= lon) || !(lon < 180.0d))) {
            throw new AssertionError();
        }
        GeoFix location = new GeoFix(lat, lon);
        int[] offsets = new int[info.widths.length];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = chunkData.readBits(info.widths[i]);
        }
        // deltaId is the found id minus the searched key, and is 0 for an exact match.
        return new PositionEntry(location, offsets, (int) (chunk.chunkId - key.key));
    }

    private static BlockResult buildBlock(ChunkEntry chunk, SlabInfoV2 info, BitReader chunkData) {
        chunkData.setRange(chunk.offset, chunkData.remaining());
        int[] offsets = new int[info.count2];
        for (int i = 0; i < offsets.length; i++) {
            // count2 varints give the byte lengths of the blocks. The blocks are read after
            // aligning to a byte boundary, and the fixed-width fields listed in sizes follow them.
            offsets[i] = (int) chunkData.readVarint();
        }
        chunkData.alignToByte();
        byte[][] blocks = new byte[offsets.length][];
        for (int i2 = 0; i2 < blocks.length; i2++) {
            blocks[i2] = chunkData.readBytes(offsets[i2]);
        }
        int[] sizes = new int[info.sizes.length];
        for (int i3 = 0; i3 < info.sizes.length; i3++) {
            sizes[i3] = chunkData.readBits(info.sizes[i3]);
        }
        return new BlockResult(sizes, blocks);
    }

    static Collection<ChunkLocation> findChunks(SearchKey key, BitReader bitReader, SlabInfo slab, byte numBits) {
        Collection<ChunkLocation> result = new LinkedList<>();
        bitReader.setRange(BitReader.bytesToBits(slab.start), BitReader.bytesToBits(slab.size));
        // Length of the index in bits: count keys of numBits each plus count-1 sizes of 16 bits,
        // since the last chunk has no size entry. For example, count 3 with 48-bit keys gives
        // 3*64-16 = 176 bits, and chunk data starts at the next byte boundary after that.
        int offset = slab.count * (16 + numBits) - 16;
        long startOffset = BitReader.bytesToBits(BitReader.roundUpToBytes(bitReader.position() + offset));
        long prevKey = bitReader.readLong(numBits);
        // A range lying entirely below the first chunk's key cannot be in the slab.
        if (key.high < prevKey) {
            return result;
        }
        // A lone chunk spans the rest of the range and is used only when the range contains its
        // start key.
        if (slab.count == 1) {
            if (key.low > prevKey) {
                return result;
            }
            result.add(new ChunkLocation(startOffset, (int) bitReader.remaining(), prevKey));
            return result;
        }
        int currOffset = 0;
        for (int i = 1; i < slab.count; i++) {
            long currKey = bitReader.readLong(numBits);
            int chunkSize = bitReader.readBits(16);
            if (key.high < prevKey) {
                break;
            }
            // An exact hit on a chunk's start key needs only that chunk.
            if (key.key == prevKey) {
                result.add(new ChunkLocation(startOffset + currOffset, chunkSize, prevKey));
                return result;
            }
            // The chunk that starts at prevKey can hold the range only if the range begins before
            // the next chunk's key.
            if (key.low < currKey) {
                result.add(new ChunkLocation(startOffset + currOffset, chunkSize, prevKey));
            }
            currOffset += chunkSize;
            // The last chunk, which has no size entry, is taken only if its start key lies in the
            // range. It is sized as one record: slabSize plus 8 bits for V1, and -1 for V2.
            if (i == slab.count - 1 && key.high >= currKey && key.low <= currKey) {
                int slabSize = slab.slabSize();
                slabSize = slabSize >= 0 ? slabSize + 8 : -1;
                result.add(new ChunkLocation(startOffset + currOffset, slabSize, currKey));
            }
            prevKey = currKey;
        }
        return result;
    }


    private static List<ChunkEntry> findInChunk(SearchKey key, BitReader chunkData, SlabInfo info, ChunkLocation chunk) {
        if (info instanceof SlabInfoV1) {
            return scanSlabType1(key, chunkData, (SlabInfoV1) info, chunk);
        }
        if (info instanceof SlabInfoV2) {
            return scanSlabType2(key, chunkData, (SlabInfoV2) info, chunk);
        }
        throw new IllegalArgumentException("Invalid slab info type received in findInChunkCommon");
    }

    private static List<ChunkEntry> scanSlabType1(SearchKey key, BitReader chunkData, SlabInfoV1 info, ChunkLocation chunk) {
        chunkData.setRange(chunk.offset, chunk.size);
        // delta adds back the gap between chunk.offset and the position that setRange leaves, so
        // stored offsets can be handed to setRange again.
        long delta = chunk.offset - chunkData.position();
        long currentId = chunk.id;
        List<ChunkEntry> results = new ArrayList<>();
        while (true) {
            // Each record needs its id varint plus slabSize bits; if fewer bits remain, the chunk
            // ends.
            if (chunkData.remaining() < info.slabSize() + 8) {
                return results;
            }
            // Ids are stored as deltas from the previous id, starting from the chunk's start key.
            currentId += chunkData.readVarint();
            if (currentId >= key.low) {
                // An id past high stops the scan; ids in [low, high] are kept along with the
                // offset of their record data.
                if (currentId > key.high) {
                    break;
                }
                results.add(new ChunkEntry(currentId, chunkData.position() + delta));
            }
            chunkData.skip(info.slabSize());
        }
        return results;
    }

    static void skipSlab(BitReader chunkData, SlabInfoV2 info) {
        int totalBits = 0;
        for (int i = 0; i < info.count2; i++) {
            totalBits += ((int) chunkData.readVarint()) * 8;
        }
        long startByteOff = chunkData.position();
        // Skips exactly what buildBlock reads: all block bytes, the padding to the next byte
        // boundary, and the fixed-width size fields. For example, lengths 3 and 5 with bitsToAlign
        // 3 and sizes {4,6} skip 64+3+10 = 77 bits.
        int additionalOffsetBits = totalBits + chunkData.bitsToAlign();
        for (int i2 = 0; i2 < info.sizes.length; i2++) {
            additionalOffsetBits += info.sizes[i2];
        }
        chunkData.seek(startByteOff + additionalOffsetBits);
    }

    private static List<ChunkEntry> scanSlabType2(SearchKey key, BitReader chunkData, SlabInfoV2 info, ChunkLocation chunk) {
        chunkData.setRange(chunk.offset, chunkData.remaining());
        long delta = chunk.offset - chunkData.position();
        long currentId = chunk.id;
        for (int i = 0; i <= info.count; i++) {
            currentId += chunkData.readVarint();
            List<ChunkEntry> results = new ArrayList<>();
            // Only an exact id match is returned; every other record is skipped whole.
            if (currentId == key.key) {
                results.add(new ChunkEntry(chunk.id, chunkData.position() + delta));
                return results;
            }
            skipSlab(chunkData, info);
        }
        return Collections.emptyList();
    }

    /**
     * Moves array[endIndex] to index 0 and shifts the items before it up by one. Later items stay
     * put, and an endIndex of 0 changes nothing.
     */
    static <T> void rotateRight(T[] array, int endIndex) {
        T temp = array[endIndex];
        System.arraycopy(array, 0, array, 1, endIndex);
        array[0] = temp;
    }

    private static List<ChunkEntry> collectChunks(SearchKey key, BitReader chunkData, SlabInfo info, byte numBits) {
        List<ChunkEntry> chunks = new ArrayList<>();
        // findChunks builds its full list before this loop runs, so findInChunk can reset the
        // shared reader's range for each chunk.
        for (ChunkLocation chunk : findChunks(key, chunkData, info, numBits)) {
            List<ChunkEntry> entries = findInChunk(key, chunkData, info, chunk);
            if (entries != null && !entries.isEmpty()) {
                chunks.addAll(entries);
            }
        }
        return chunks;
    }

    static SearchResult findClosest(SearchKey key, BitReader chunkData, SlabInfo info, byte numBits) {
        List<ChunkEntry> chunkData_entries = collectChunks(key, chunkData, info, numBits);
        if (chunkData_entries.isEmpty()) {
            return null;
        }
        ChunkEntry bestEntry = null;
        for (ChunkEntry entry : chunkData_entries) {
            // Picks the nearest entry by absolute id difference; with a single-value key, only
            // exact ids reach this point.
            if (bestEntry == null || entry.isCloserTo(bestEntry, key.key)) {
                bestEntry = entry;
            }
        }
        if (bestEntry == null) {
            return null;
        }
        // Decoding reuses the shared reader, whose range buildEntry or buildBlock resets to the
        // chosen record.
        if (info instanceof SlabInfoV1) {
            return buildEntry(key, bestEntry, (SlabInfoV1) info, chunkData);
        }
        if (info instanceof SlabInfoV2) {
            return buildBlock(bestEntry, (SlabInfoV2) info, chunkData);
        }
        throw new IllegalArgumentException("Invalid slab info type received in getClosest");
    }

    private static class ChunkLocation {
        final long id;
        final long offset;
        final int size;

        ChunkLocation(long offset, int size, long id) {
            this.offset = offset;
            this.size = size;
            this.id = id;
        }
    }

    /**
     * Rejects zero and negative values, so header fields read through this must be at least 1.
     */
    static byte requirePositive(byte value) throws FileReadException {
        if (value > 0) {
            return value;
        }
        throw new FileReadException("read incorrect zero data");
    }

    static int toInt(long value) throws FileReadException {
        // Values outside int range are refused rather than silently truncated.
        if (-2147483648L > value || value > 2147483647L) {
            throw new FileReadException("number too large for integer");
        }
        return (int) value;
    }

    static byte toByte(long value) throws FileReadException {
        if (-128 > value || value > 127) {
            throw new FileReadException("number too large for byte");
        }
        return (byte) value;
    }

    static int shiftRight(long value, int numBits) {
        // Shifts without sign, then the cast keeps only the low 32 bits: shiftRight(1L<<40, 8)
        // gives 1L<<32, which becomes 0.
        return (int) (value >>> numBits);
    }

    // keeps the bits of value below position mask and puts size above them
    static long setBits(long value, int size, int mask) {
        // Shift distances use only their low six bits, so a mask of 0 or 64 keeps no lower bits.
        // setBits(1234, 5, 8) keeps 210 from 1234 and adds 5<<8 = 1280, giving 1490.
        long lowerBits = value & (~(-1L << mask));
        long upperBits = ((long) size) << mask;
        return lowerBits | upperBits;
    }
}
