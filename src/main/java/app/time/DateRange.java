/*
 * Inclusive range of two long values, printed as two formatted times. The constructor logs a
 * severe message for a zero bound or for start greater than end, but stores the values anyway.
 */
package app.time;

import app.core.Logger;
import app.core.TimeUtils;

public final class DateRange {
    public long start;
    public long end;

    public DateRange(long start, long end) {
        if (start == 0 || end == 0) Logger.severe("DateRange(), parameters are missing");
        if (start > end) Logger.severe("DateRange(), \"start\" is more than \"end\"");
        this.start = start;
        this.end = end;
    }

    public final boolean contains(long location) {
        // Both ends are included: with start 10 and end 20, contains(20) is true and contains(21)
        // is false.
        return Long.compare(location, start) >= 0 && Long.compare(location, end) <= 0;
    }

    public String toString() {
        return TimeUtils.formatTime(start) + " - " + TimeUtils.formatTime(end);
    }
}
