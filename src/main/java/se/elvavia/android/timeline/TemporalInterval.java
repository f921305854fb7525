package se.elvavia.android.timeline;

/**
 * A time span from start to end (epoch milliseconds, start before end) with Allen's interval
 * relations. Intervals that only touch (one ends where the other starts) are in none of the
 * relations below, so back-to-back meetings don't collide.
 */
public class TemporalInterval {

    private final long start;
    private final long end;

    public TemporalInterval(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /** This lies strictly inside o. */
    public boolean during(TemporalInterval o) {
        return o.start < start && end < o.end;
    }

    /** o lies strictly inside this. */
    public boolean duringInverse(TemporalInterval o) {
        return o.during(this);
    }

    /** Same start, this ends first. */
    public boolean starts(TemporalInterval o) {
        return start == o.start && end < o.end;
    }

    /** Same start, o ends first. */
    public boolean startsInverse(TemporalInterval o) {
        return o.starts(this);
    }

    /** Same end, this starts later. */
    public boolean finishes(TemporalInterval o) {
        return end == o.end && start > o.start;
    }

    /** Same end, o starts later. */
    public boolean finishesInverse(TemporalInterval o) {
        return o.finishes(this);
    }

    /** This starts first and ends inside o. */
    public boolean overlaps(TemporalInterval o) {
        return start < o.start && o.start < end && end < o.end;
    }

    /** o starts first and ends inside this. */
    public boolean overlapsInverse(TemporalInterval o) {
        return o.overlaps(this);
    }

    /** Same start and same end. */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TemporalInterval)) {
            return false;
        }
        TemporalInterval o = (TemporalInterval) obj;
        return start == o.start && end == o.end;
    }

    @Override
    public int hashCode() {
        return (int) (start ^ (start >>> 32)) * 31 + (int) (end ^ (end >>> 32));
    }
}
