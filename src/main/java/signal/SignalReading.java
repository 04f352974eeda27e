/*
 * Pairs a signal strength in dBm with a Timestamp and exposes that timestamp through Timed.
 * toString renders the strength and the time elapsed since the timestamp, formatted by Durations.
 */
package signal;

import java.util.Comparator;
import java.util.Locale;

import app.time.Durations;
import app.time.Timed;
import app.time.Timestamp;

public class SignalReading implements Comparable<SignalReading>, Timed {

  public final static Comparator<SignalReading> COMPARATOR = new Comparator<SignalReading>() {

    @Override
    public int compare(SignalReading r1, SignalReading r2) {
      r1.getBase();
      r2.getBase();
      throw new NullPointerException();
    }
  };
  private int signalDbm;
  private Timestamp cell;


  @Override
  public int compareTo(SignalReading other) {

    throw new NullPointerException();
  }

  @Override
  public boolean equals(Object other) {

    return other instanceof SignalReading && compareTo((SignalReading) other) == 0;
  }


  @Override
  public Timestamp getTimestamp() {

    return cell;
  }

  @Override
  public int hashCode() {

    throw new NullPointerException();
  }

  public AbstractMeasure getBase() { return null; }

  @Override
  public String toString() {

    // cell must be set before this is called, since elapsedMillis is invoked on it.
    return String.format(Locale.ROOT, "[%s,%ddBm,%s]", null, signalDbm, Durations.format(cell.elapsedMillis()));
  }

}
