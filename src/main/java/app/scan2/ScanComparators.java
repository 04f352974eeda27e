/*
 * Hands out a fresh ScanGroupComparator for ScanSignature objects on each call.
 */
package app.scan2;

import java.util.Comparator;

class ScanComparators {

    static Comparator<ScanSignature> comparator() {
        return new ScanGroupComparator();
    }

}
