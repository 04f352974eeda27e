package positioning;

import app.geo.MathUtils;

/**
 * Simple bit-packed index of sorted ids.
 */
class IndexTable {

    private final byte bitsPerId;

    private final int entryCount;

    /** Position of the packed entries in the reader */
    private final int recordOffset;

    IndexTable(byte bitsPerId, BitReader reader) {
        if (bitsPerId <= 0 || bitsPerId >= 32) {
            throw new IllegalArgumentException("bitsPerID must be in range (0, 32)");
        }
        this.bitsPerId = bitsPerId;
        // The count field uses the id width rounded up to whole bytes: 12 bits per id gives a
        // 16-bit count.
        this.entryCount = reader.readBits(8 * MathUtils.ceilDiv(bitsPerId, 8));
        this.recordOffset = BitReader.toByteOffset(reader.getBitPosition());
        // Leaves the reader byte-aligned just past the table. The long product keeps large tables
        // from overflowing int.
        reader.skipBits((long) entryCount * bitsPerId).alignToByte();
    }

    /**
     * Does a binary search for the given id in the table.
     * 
     * @param id value to search for
     * @param indexReader reader over the index data
     * @return the position where the given id is located in the index, -1 if missing
     */
    int indexOf(int id, BitReader indexReader) {
        BitReader entryReader = indexReader;
        int low = 0;
        int high = entryCount - 1;
        int mid, midId;
        // Ids must be sorted ascending. This repositions the caller's reader, and an empty table
        // returns -1 at once.
        entryReader.setRange(BitReader.fromByteOffset(recordOffset), (long) entryCount * bitsPerId);
        while (low <= high) {
            mid = (low + high) / 2;
            // Each probe rewinds and skips mid entries, e.g. mid 1000 at 20 bits per id skips
            // 20000 bits.
            midId = entryReader.rewind().skipBits((long) mid * bitsPerId).readBits(bitsPerId);

            if (id < midId) {
                high = mid - 1;
            } else if (id > midId) {
                low = mid + 1;
            } else {
                return mid;
            }
        }

        return -1;
    }

    int getEntryCount() {
        return entryCount;
    }

}
