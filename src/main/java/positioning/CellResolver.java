package positioning;

import app.wifi.MacAddress2;

public interface CellResolver {
    CellLocation2 resolve(MacAddress2 bssid, BitReader buffer) throws FileReadException;

    /**
     * Same lookup as resolve, but declares no FileReadException to callers.
     */
    CellLocation2 resolveQuietly(MacAddress2 bssid, BitReader buffer);
}
