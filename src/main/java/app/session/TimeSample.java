package app.session;

/** A time reading taken from a time server; the default factory yields none. */
public class TimeSample {
}
