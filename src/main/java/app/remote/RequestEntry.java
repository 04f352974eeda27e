package app.remote;

import java.util.Collections;
import java.util.List;

import app.config2.LocationFix;
import app.config2.WpsStatus;
import app.scan2.ScanSet;

/**
 * A queued location request.
 */
class RequestEntry implements Comparable<RequestEntry> {
  final WpsStatus addressLookup;

  /**
   * GPS locations sent with this request; unmodifiable, or null.
   */
  final List<LocationFix> gpsLocations;
  /**
   * Scan results to send.
   */
  final ScanSet scan;

  /**
   * Priority of the entry.
   */
  final int priority;
  /**
   * Not used by compareTo.
   */
  final int sequence;

  RequestEntry(WpsStatus addressLookup,
               List<LocationFix> gpsLocations,
               ScanSet scan,
               int priority, int sequence) {
    this.addressLookup = addressLookup;
    // An unmodifiable view, so changes the caller later makes to its list still show through.
    this.gpsLocations =
        (gpsLocations != null) ? Collections.unmodifiableList(gpsLocations) : null;
    this.scan = scan;

    this.priority = priority;
    this.sequence = sequence;
  }

  /**
   * Lower priority values sort first. Entries with equal priority compare as equal whatever their
   * sequence.
   */
  @Override
  public int compareTo(RequestEntry another) {
    // orders entries by priority
    return priority - another.priority;
  }
}
