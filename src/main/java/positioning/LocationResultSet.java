/*
 * Gathers located access points in two lists, confirmed and pending, and tracks the addresses seen
 * in either in one set whose count is size(). flush folds pending entries into the confirmed list,
 * replacing an entry with the same address in place or appending it.
 */
package positioning;

import app.wifi.MacAddress2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class LocationResultSet implements Countable {

    /**
     * Holds every address added through either list; it is only emptied by flush with reset, so
     * size counts distinct addresses rather than list length.
     */
    private final Set<MacAddress2> keys = new HashSet<MacAddress2>();
    private final List<CellLocation2> locations = new ArrayList<CellLocation2>();
    private final List<CellLocation2> pendingLocations = new ArrayList<CellLocation2>();

    public List<CellLocation2> getLocations() {
        return locations;
    }

    public void addAll(LocationResultSet data) {
        this.locations.addAll(data.locations);
        this.pendingLocations.addAll(data.pendingLocations);
        this.keys.addAll(data.keys);
    }

    public void addLocation(CellLocation2 location) {
        if (location != null) {
            this.locations.add(location);
            this.keys.add(location.getBssid());
        }
    }

    public void merge(Collection<LocationResultSet> sets) {
        for (LocationResultSet set : sets) {
            this.addAll(set);
        }
    }

    /**
     * Reset empties the confirmed locations and keys but keeps pending ones. Example: locations
     * [A1, B] and pending [A2, C] give [A2, B, C].
     */
    public void flush(boolean reset) {
        if (reset) {
            keys.clear();
            locations.clear();
        }
        for (CellLocation2 location : pendingLocations) {
            ListIterator<CellLocation2> it = locations.listIterator();
            while (it.hasNext()) {
                CellLocation2 curr = it.next();
                if (location.getBssid().equals(curr.getBssid())) {
                    it.set(location);
                    // Stepping back after the replacement makes hasNext true even when the match
                    // was the last element, so the append below is skipped.
                    it.previous();
                    break;
                }
            }
            // Item not in the list, append to the end
            if (!it.hasNext()) {
                addLocation(location);
            }
        }
        pendingLocations.clear();
    }

    /**
     * Each list is copied only when this set's own list is empty, so existing entries win over the
     * result's.
     */
    public void fillFrom(LocationResultSet result) {
        // Check whether the result is already populated
        if (locations.isEmpty()) {
            for (CellLocation2 location : result.locations) {
                locations.add(location);
                keys.add(location.getBssid());
            }
        }
        if (pendingLocations.isEmpty()) {
            for (CellLocation2 location : result.pendingLocations) {
                pendingLocations.add(location);
                keys.add(location.getBssid());
            }
        }
    }

    public void addPending(CellLocation2 location) {
        if (location != null) {
            this.pendingLocations.add(location);
            this.keys.add(location.getBssid());
        }
    }

    public List<CellLocation2> getPending() {
        return pendingLocations;
    }

    @Override
    public int size() {
        return this.keys.size();
    }
}
