package app.geo;

/** A source that reports to one {@link ItemListener}; the listener is handed the source itself. */
public interface Listenable {
}
