/*
 * Caches cell towers in three levels: an LRU map from a serving-cell key to a map of neighbor-cell
 * keys, each holding a set of entries tagged with the LocationProvider they came from.
 * removeEntriesForFile walks all three levels with iterators, deletes entries that belong to the
 * given provider, then drops each neighbor set and serving entry left empty. The key classes
 * define equality by cell fields rather than by identity.
 */
package positioning;

import app.diagnostics.Logger2;
import app.geo.LruCache;
import cell.ApKey;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class NmrCache {
    
    private final Logger2 log = Logger2.create("WPS.API.NMRCache");
    
    /**
     * Its capacity is the maxSize passed to the constructor; eviction order is up to LruCache.
     */
    private final LruCache<ServingKey, NeighborMap> entries;
    
    public NmrCache(int maxSize) {
    	entries = new LruCache<>(maxSize);
    }
    
    /**
     * Works bottom-up so that removing towers can empty a neighbor set, and removing that set can
     * empty a serving entry in the same pass. Sets and maps that were already empty are dropped
     * too, since the emptiness checks run every time.
     */
    public void removeEntriesForFile(LocationProvider positioningFile) {
        // Checked once, so the per-entry debug calls and their arguments are skipped when debug
        // logging is off.
        boolean needLog = log.isDebugEnabled();
        
        if(needLog) log.debug("removing entries for file: %s", positioningFile);
        for(Iterator<Map.Entry<ServingKey, NeighborMap>> servingIterator = entries.iterator(); servingIterator.hasNext();) {
            Map.Entry<ServingKey, NeighborMap> servingEntry = servingIterator.next();
            NeighborMap neighborMap = servingEntry.getValue();
            for(Iterator<Map.Entry<NeighborKey, LocatedSet>> neighborIterator = neighborMap.entrySet().iterator(); neighborIterator.hasNext();) {
                Map.Entry<NeighborKey, LocatedSet> neighborEntry = neighborIterator.next();
                LocatedSet locatedSet = neighborEntry.getValue();
                for(Iterator<CacheEntry> locatedIterator = locatedSet.iterator(); locatedIterator.hasNext();) {
                    CacheEntry cacheEntry = locatedIterator.next();
                    // Matches by the provider's equals, so an equal but distinct provider instance
                    // also has its entries removed.
                    if(positioningFile.equals(cacheEntry.getFile())) {
                        if(needLog) log.debug("removing entry: serving=%s, neighbor=%s, located=%s)", 
                                servingEntry.getKey().cell, neighborEntry.getKey().cell, cacheEntry.tower);
                        // Removing through the iterator keeps the walk going; for the standard
                        // HashSet and HashMap iterators, removing directly from the collection
                        // would make the next step throw ConcurrentModificationException.
                        locatedIterator.remove();
                    }
                }
                if(locatedSet.isEmpty()) {
                    if(needLog) log.debug("removing entry set: serving=%s, neighbor=%s", 
                            servingEntry.getKey().cell, neighborEntry.getKey().cell);
                    neighborIterator.remove();
                }
            }
            if(neighborMap.isEmpty()) {
                if(needLog) log.debug("removing cache entry: serving=%s", servingEntry.getKey().cell);
                servingIterator.remove();
            }
        }
    }
    
    /**
     * Wraps a serving cell; equal only when both cells have a full cell id and the ids match.
     */
    private static class ServingKey {
        private ApKey cell;
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            // Uses getClass rather than instanceof, so subclasses are never equal to the base key.
            if (obj == null || getClass() != obj.getClass())
                return false;
            
            ServingKey other = (ServingKey) obj;
            boolean result;
            // Equal when both cells are complete and both ids match.
            if(this.cell.hasFullCellId() && other.cell.hasFullCellId() && other.cell.getFullCellId() == this.cell.getFullCellId()) {
                result = true; 
            }else {
                // A cell without a full id is equal only to the very same key instance, through
                // the identity check above.
                result = false;
            }
            return result;
        }
        
        @Override
        public int hashCode() {
            return cell.hashCode();
        }
    }
    
    /**
     * Wraps a neighbor cell; equal when both channel and physical id match, and the rest of the
     * cell is ignored.
     */
    private static class NeighborKey {
        private ApKey cell;
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            
            NeighborKey other = (NeighborKey) obj;
            boolean ret;
            if(this.cell.getChannel() == other.cell.getChannel()) {
                if(this.cell.getPhysicalId() == other.cell.getPhysicalId()) {
                    ret = true;
                }else {
                    ret = false;
                }
            }else{
                ret = false;
            }
            return ret;
        }
        
        @Override
        public int hashCode() {
            return cell.hashCode();
        }
    }
    
    /**
     * A cached tower together with the provider it came from, so entries can be removed per
     * provider.
     */
    public static class CacheEntry {
        private CellTower tower;
        private LocationProvider file;
        
        public LocationProvider getFile() {
            return file;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            
            CacheEntry cacheEntry = (CacheEntry) obj;
            boolean ret;
            if(this.file.equals(cacheEntry.file)) {
                if(this.tower.getCellIdentity().equals(cacheEntry.tower.getCellIdentity())) {
                    // Coordinates count as equal within 1e-5 degrees, e.g. latitudes 48.123451 and
                    // 48.123459 match.
                    if(Math.abs(this.tower.getLatitude() - cacheEntry.tower.getLatitude()) < 1e-5) {
                        if(Math.abs(this.tower.getLongitude() - cacheEntry.tower.getLongitude()) < 1e-5) {
                            ret = true;
                        }else {
                            ret = false;
                        }
                    }else {
                        ret = false;
                    }
                }else {
                    ret = false;
                }
            }else {
                ret = false;
            }
            return ret;
        }
        
        @Override
        public int hashCode() {
            // Standard 17/31 combination over cell identity and file.
            int result = 17;
            result = 31 * result + this.tower.getCellIdentity().hashCode();
            // Coordinates are left out, since equals compares them within a tolerance.
            result = 31 * result + file.hashCode();
            return result;
        }
    }
    
    /**
     * Named subclasses only give the nested map and set types shorter names.
     */
    private static class NeighborMap extends HashMap<NeighborKey, LocatedSet> {

    }
    
    /**
     * Holds the entries for one serving and neighbor pair; equal entries collapse to one.
     */
    private static class LocatedSet extends HashSet<CacheEntry> {

    }
}
