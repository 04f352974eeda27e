package app.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.geo.AgeBoundedList;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The time rules the engine's caches, back-offs and logs rest on. */
@RunWith(RobolectricTestRunner.class)
public class TimestampTest {

    @Test
    public void agesFollowTheClockAndNegativeAgesLieAhead() {
        Timestamp start = Timestamp.now();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        assertEquals(1500, start.elapsedMillis());
        assertEquals(400, Timestamp.ago(400).ageMillisFrom(Timestamp.now()));

        // A back-off end: 2 s after start, so 500 ms are still left now.
        Timestamp until = Timestamp.fromAge(-2000, start);
        assertEquals(2000, start.ageMillisFrom(until));
        assertEquals(-500, until.elapsedMillis());
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        assertEquals(0, until.elapsedMillis());
    }

    @Test
    public void timedItemsOrderOldestFirstAndStaleOnesLeaveTheList() {
        Timestamp now = Timestamp.now();
        Timed old = () -> Timestamp.fromAge(3000, now);
        Timed mid = () -> Timestamp.fromAge(1000, now);
        Timed fresh = () -> now;
        List<Timed> items = new ArrayList<>(Arrays.asList(fresh, old, mid));
        Collections.sort(items, Timed.TIMESTAMP_ORDER);
        assertEquals(Arrays.asList(old, mid, fresh), items);
        assertEquals(Timestamp.fromAge(1000, now), mid.getTimestamp());

        AgeBoundedList<Timed> list = new AgeBoundedList<>(2000);
        list.addFirst(old);
        list.addFirst(mid);
        list.addFirst(fresh);
        assertEquals(1, list.evictStale(now));
        assertEquals(2, list.size());
        assertSame(fresh, list.first());
    }

    @Test
    public void durationsFormatForLogs() {
        assertEquals("250ms", Durations.format(250));
        assertEquals("-250ms", Durations.format(-250));
        assertEquals("1.500s", Durations.format(1500));
        assertEquals("1m 0s", Durations.format(60000));
        assertEquals("1h 2m 3.004s", Durations.format(3723004));
        assertEquals("2s", Durations.format(2000));
    }
}
