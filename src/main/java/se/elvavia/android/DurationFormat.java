package se.elvavia.android;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads RFC 2445 durations, as the calendar provider keeps them in Events/Instances DURATION:
 * an optional sign, "P", then weeks, days and, after an optional "T", hours, minutes and seconds
 * ("P3600S", "PT1H", "P1D", "P1W", "-PT15M", "P1DT2H30M"). The "T" is optional because the
 * provider itself writes "P3600S".
 */
public class DurationFormat {

    private static final DurationFormat INSTANCE = new DurationFormat();

    private static final Pattern DURATION = Pattern.compile(
            "([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");

    private static final TimeUnit[] UNITS = {
            null, null, TimeUnit.DAYS, TimeUnit.DAYS, TimeUnit.HOURS, TimeUnit.MINUTES, TimeUnit.SECONDS
    };

    private DurationFormat() {
    }

    public static DurationFormat getInstance() {
        return INSTANCE;
    }

    /**
     * The duration in milliseconds, e.g. "PT1H" gives 3600000. Null, "" and text that is not a
     * duration give 0, so a caller can always add the result to a start time.
     */
    public long parse(String duration) {
        if (duration == null) {
            return 0;
        }
        Matcher m = DURATION.matcher(duration.trim().toUpperCase(Locale.US));
        if (!m.matches()) {
            return 0;
        }
        try {
            long millis = 0;
            for (int group = 2; group <= 6; group++) {
                if (m.group(group) != null) {
                    long amount = Long.parseLong(m.group(group));
                    millis += UNITS[group].toMillis(group == 2 ? amount * 7 : amount);
                }
            }
            return "-".equals(m.group(1)) ? -millis : millis;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
