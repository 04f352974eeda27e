/*
 * Holds a logger and a FallbackCountMap of entries bounded by the given maximum size.
 */
package positioning;

import app.diagnostics.Logger2;

public class NmrBlacklist {
    
    private final Logger2 log = Logger2.create("WPS.API.NMRBlacklist");
    
    private final FallbackCountMap<Object> entries;
    
    public NmrBlacklist(int maxSize) {
    	entries = new FallbackCountMap<>(maxSize);
    }
    
}
