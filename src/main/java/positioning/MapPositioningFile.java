/*
 * Opens a positioning data file by memory-mapping it read-only in little-endian order. It picks a
 * format-specific CellResolver from the file's first four bytes and answers access-point lookups
 * through that resolver. load must run before query or queryCell: it maps the whole file, marks
 * position 0 so the resolver can return to the start, and keeps a BitReader over the mapping whose
 * presence is what isAvailable reports. clear drops only that reader, so a later load maps the
 * file again but keeps the resolver chosen the first time. Runtime failures inside a lookup are
 * logged and rethrown as FileReadException.
 */
package positioning;

import app.diagnostics.Logger2;
import app.wifi.MacAddress2;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public final class MapPositioningFile extends LocationProvider {
    /**
     * Constant true, so the availability checks in query and queryCell and the direct-buffer check
     * in load never run.
     */
    private static final boolean assertionsOff = true;
    private final String lookupSalt;
    private final String path;
    private final Logger2 log = Logger2.create("WPS.API.PositioningFileImpl");
    /**
     * Chosen once by selectReader and reused across clear and later loads; null until the first
     * load gets that far.
     */
    private CellResolver reader = null;
    /**
     * Reader over the whole mapped file that is passed to every lookup; it being non-null is the
     * loaded state.
     */
    private BitReader header = null;
    // file signatures "WPS2" and "WPS3"
    private static final byte[] magicV2 = {87, 80, 83, 50};
    private static final byte[] magicV3 = {87, 80, 83, 51};

    MapPositioningFile(String lookupSalt, String path) {
        this.lookupSalt = lookupSalt;
        this.path = path;
    }

    /**
     * Consumes the first four bytes as the signature and hands the buffer, now past them, to the
     * matching resolver. A buffer shorter than four bytes raises a runtime exception that becomes
     * FileReadException, and an unmatched signature fails after the try.
     */
    private CellResolver selectReader(ByteBuffer buffer) throws FileReadException {
        byte[] header = new byte[magicV3.length];
        try {
            buffer.get(header);
            if (Arrays.equals(header, magicV2)) {
                return new PositioningFileV2(buffer, this.lookupSalt);
            }
            if (Arrays.equals(header, magicV3)) {
                return new PositioningTileReader(buffer, this.lookupSalt);
            }
        } catch (RuntimeException e) {
            this.log.error("buffer error", e);
            throw new FileReadException("problem checking file format");
        }
        throw new FileReadException("unsupported format");
    }

    @Override // positioning.LocationProvider
    public CellLocation2 query(MacAddress2 mac) throws FileReadException {
        if (!assertionsOff && !isAvailable()) {
            throw new AssertionError();
        }
        try {
            return this.reader.find(mac, this.header);
        } catch (RuntimeException e) {
            this.log.error("buffer error", e);
            throw new FileReadException("AP lookup failed for " + mac.toString());
        }
    }

    @Override // positioning.LocationProvider
    protected LocationProvider createImpl(String lookupSalt, String path) {
        return new MapPositioningFile(lookupSalt, path);
    }

    @Override // positioning.LocationProvider
    public void clear() {
        this.header = null;
    }

    @Override // positioning.LocationProvider
    public CellLocation2 queryCell(MacAddress2 mac) throws FileReadException {
        if (!assertionsOff && !isAvailable()) {
            throw new AssertionError();
        }
        try {
            return this.reader.findUser(mac, this.header);
        } catch (RuntimeException e) {
            this.log.error("buffer error", e);
            throw new FileReadException("user AP lookup failed for " + mac.toString());
        }
    }

    @Override // positioning.LocationProvider
    public boolean isAvailable() {
        return this.header != null;
    }

    @Override // positioning.LocationProvider
    public void load() throws IOException {
        if (isAvailable()) {
            return;
        }
        RandomAccessFile inFile = null;
        FileChannel inChannel = null;
        try {
            inFile = new RandomAccessFile(new File(this.path), "r");
            inChannel = inFile.getChannel();
            // A file too large for an int size makes toInt throw FileReadException before anything
            // is mapped.
            long size = SlabSearch.toInt(inChannel.size());
            ByteBuffer buffer = inChannel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) buffer).mark();
            if (!assertionsOff && !buffer.isDirect()) {
                throw new AssertionError();
            }
            try {
                // The mapping stays usable after the file and channel are closed, so both are
                // released at once; a failure closing the file is only logged.
                inFile.close();
            } catch (IOException e) {
                this.log.error("problem closing file");
            }
            inChannel.close();
            if (this.reader == null) {
                this.reader = selectReader(buffer);
            }
            // Set last, so isAvailable turns true only once a resolver exists.
            this.header = BitReader.wrap(buffer, 0L);
        } catch (Throwable th) {
            if (inFile != null) {
                try {
                    inFile.close();
                } catch (IOException e) {
                    this.log.error("problem closing file");
                }
            }
            if (inChannel != null) {
                inChannel.close();
            }
            throw th;
        }
    }

    @Override
    public String toString() {
        return this.path;
    }
}
