package app.time;

import java.util.Comparator;

/** Something that happened at a {@link Timestamp}. */
public interface Timed {

    /** Oldest first. */
    Comparator<Timed> TIMESTAMP_ORDER = new Comparator<Timed>() {
        @Override
        public int compare(Timed a, Timed b) {
            return a.getTimestamp().compareTo(b.getTimestamp());
        }
    };

    Timestamp getTimestamp();
}
