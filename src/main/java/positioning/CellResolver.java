package positioning;

import app.wifi.MacAddress2;

public interface CellResolver {
    /**
     * Looks up a user AP.
     */
    CellLocation2 findUser(MacAddress2 bssid, BitReader buffer) throws FileReadException;

    /**
     * Looks up a central AP; declares no FileReadException to callers.
     */
    CellLocation2 find(MacAddress2 bssid, BitReader buffer);
}
