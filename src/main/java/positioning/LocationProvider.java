/*
 * Abstract source of cell locations keyed by MAC address, with a static factory: create builds a
 * MapPositioningFile while the static provider field is null, and otherwise hands construction to
 * that provider's createImpl. Subclasses load, clear, report availability and answer queries.
 */
package positioning;

import app.wifi.MacAddress2;
import java.io.IOException;

public abstract class LocationProvider {
    
    /**
     * When set, every create call goes through this instance's createImpl instead of building a
     * MapPositioningFile.
     */
    private static LocationProvider provider;
    
    public static LocationProvider create(String pathToFile, String originalFileName) {
        LocationProvider ret;
        if(provider == null) {
            ret = new MapPositioningFile(pathToFile, originalFileName);
        }else {
            ret = provider.createImpl(pathToFile, originalFileName);
        }
        return ret;
    }
    
    protected abstract LocationProvider createImpl(String pathToFile, String originalFileName);
    
    public abstract void load() throws IOException;
    public abstract void clear();
    public abstract boolean isAvailable();
    
    public abstract CellLocation2 query(MacAddress2 addr) throws FileReadException;
    public abstract CellLocation2 queryCell(MacAddress2 addr) throws FileReadException;
    
}
