/*
 * Declares an abstract comparable base type that is also a ScanEntry.
 */
package signal;

import app.wifi.ScanEntry;

public abstract class AbstractMeasure implements Comparable<AbstractMeasure>, ScanEntry {

  
}
