/*
 * Receives source availability and source-change notices from the scanner.
 */
package location;

public interface ScanController {
    void setAvailability(boolean bssid, boolean lba);
    void onSourceChange(boolean bssid, boolean lba, boolean plm);
}
