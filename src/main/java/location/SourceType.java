/*
 * Three source kinds, WIFI, CELL and GNSS, as plain constants.
 */
package location;

public enum SourceType {
    WIFI, CELL, GNSS
}
