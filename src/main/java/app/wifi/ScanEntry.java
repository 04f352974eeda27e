package app.wifi;

import java.util.Comparator;

public interface ScanEntry {
    /**
     * Returns the BSSID for this entry.
     *
     * @return The BSSID.
     */
    MacAddress2 getBssid();

    /**
     * A comparator for lists of scan entries, ordered by BSSID.
     */
    public static final Comparator<ScanEntry> BSSID_ORDER = new Comparator<ScanEntry>() {
        @Override
        public int compare(ScanEntry left, ScanEntry right) {
            // Throws NullPointerException if either entry or either BSSID is null.
            return left.getBssid().compareTo(right.getBssid());
        }
    };
}
