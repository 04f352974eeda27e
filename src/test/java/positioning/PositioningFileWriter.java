package positioning;

import app.geo.CollectionUtils;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Test writer of "WPS2" positioning files, mirroring BitReader (least significant bit first) and the
 * layout PositioningFileV2 reads: one slab of one-record chunks, salted keys, the offset table, the
 * level count and the MD4 footer.
 */
public final class PositioningFileWriter {
    private static final int SCALE_BITS = 16;
    private static final int LAT_BITS = 20, LON_BITS = 20, WIDTH0 = 3, WIDTH1 = 4;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int current, used;
    private final Map<Long, double[]> aps = new TreeMap<>();
    private final String salt;
    private final int minLat, minLon;

    public PositioningFileWriter(String salt, double minLatDeg, double minLonDeg) {
        this.salt = salt;
        this.minLat = (int) Math.floor(minLatDeg * (1 << SCALE_BITS));
        this.minLon = (int) Math.floor(minLonDeg * (1 << SCALE_BITS));
    }

    /** An AP with its radius field (radius = field + 18) and its cfc field. */
    public PositioningFileWriter add(String mac, double lat, double lon, int radiusField, int cfcField) {
        aps.put(key(new app.wifi.MacAddress2(mac)), new double[] {lat, lon, radiusField, cfcField});
        return this;
    }

    private long key(app.wifi.MacAddress2 mac) {
        if (salt.isEmpty()) {
            return mac.getValue();
        }
        byte[] hash = new Md4Digest().update(CollectionUtils.toUtf8Bytes(mac.toString().substring(0, 8)))
                .update(CollectionUtils.toUtf8Bytes(minLat + "" + minLon + salt)).digest();
        long high = ((hash[0] & 0xFFL) << 24) | ((hash[1] & 0xFFL) << 16) | ((hash[2] & 0xFFL) << 8) | (hash[3] & 0xFFL);
        return (high << 16) | (mac.getValue() & 0xFFFF);
    }

    private void bits(long value, int count) {
        for (int i = 0; i < count; i++) {
            current |= (int) ((value >>> i) & 1) << used;
            if (++used == 8) {
                out.write(current);
                current = used = 0;
            }
        }
    }

    private void align() {
        if (used > 0) {
            bits(0, 8 - used);
        }
    }

    private void varint(long value) {
        do {
            long group = value & 0x7F;
            value >>>= 7;
            bits(value != 0 ? group | 0x80 : group, 8);
        } while (value != 0);
    }

    public File write(File file) throws IOException {
        bits('W', 8); bits('P', 8); bits('S', 8); bits('2', 8);
        int slabOffset = out.size();
        bits(SCALE_BITS - 11, 3);
        bits(minLat, 8 + SCALE_BITS);
        bits(minLon, 9 + SCALE_BITS);
        bits(LAT_BITS, 5); bits(LON_BITS, 5); bits(WIDTH0, 3); bits(WIDTH1, 3);
        align();
        varint(0);
        varint(aps.size());
        int record = 8 + LAT_BITS + LON_BITS + WIDTH0 + WIDTH1;
        boolean first = true;
        for (long key : aps.keySet()) {
            bits(key, 48);
            if (!first) {
                bits(record, 16);
            }
            first = false;
        }
        align();
        for (double[] ap : aps.values()) {
            varint(0);
            bits(Math.round(ap[0] * (1 << SCALE_BITS)) - minLat, LAT_BITS);
            bits(Math.round(ap[1] * (1 << SCALE_BITS)) - minLon, LON_BITS);
            bits((long) ap[2], WIDTH0);
            bits((long) ap[3], WIDTH1);
        }
        align();
        bits(slabOffset, 32);
        bits(1, 16);
        byte[] body = out.toByteArray();
        byte[] footer = new Md4Digest().update(new byte[] {'W', 'P', 'S', '2'}).update(CollectionUtils.toUtf8Bytes(salt)).digest();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(body);
            fos.write(footer);
        }
        return file;
    }
}
