/*
 * Checks that DurationFormat.parse turns calendar-provider duration strings (seconds, hours, days,
 * weeks, a combined form and a negative sign) into milliseconds, and that empty, null, free text
 * or an overflowing count give 0.
 */
package se.elvavia.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * DurationFormat reads the calendar provider's RFC 2445 durations of recurring meetings into the
 * milliseconds the timeline adds to their starts.
 */
public class DurationFormatTest {

    private static final long HOUR = 3600000L;

    private final DurationFormat format = DurationFormat.getInstance();

    @Test
    public void providerDurationsBecomeMilliseconds() {
        assertEquals(HOUR, format.parse("P3600S"));
        assertEquals(HOUR, format.parse("PT1H"));
        assertEquals(24 * HOUR, format.parse("P1D"));
        assertEquals(7 * 24 * HOUR, format.parse("P1W"));
        // 86,400,000 + 7,200,000 + 1,800,000 + 5,000 = 95,405,000 ms.
        assertEquals(24 * HOUR + 2 * HOUR + 30 * 60000L + 5000L, format.parse("P1DT2H30M5S"));
        assertEquals(-15 * 60000L, format.parse("-PT15M"));
    }

    @Test
    public void emptyOrUnreadableDurationIsZero() {
        assertEquals(0, format.parse(""));
        assertEquals(0, format.parse(null));
        assertEquals(0, format.parse("1 hour"));
        // This seconds count is beyond the long range, and parse still gives 0 rather than
        // throwing.
        assertEquals(0, format.parse("P99999999999999999999S"));
    }
}
