/*
 * An immutable pair of timed endpoints, each a time and a float value.
 */
package app.time.range;

public final class IntervalValue {
    private final long startTime;
    private final float startValue;
    private final long endTime;
    private final float endValue;

    public IntervalValue(long startTime, float startValue, long endTime, float endValue) {
        this.startTime = startTime;
        this.startValue = startValue;
        this.endTime = endTime;
        this.endValue = endValue;
    }

    public final long getEndTime() { return endTime; }
    public final float getEndValue() { return endValue; }
    public final long getStartTime() { return startTime; }
    public final float getStartValue() { return startValue; }

    /**
     * Returns the absolute difference, so direction is lost: start 5 and end 2, or start 2 and end
     * 5, both give 3.
     */
    public final float getValueDelta() {
        return Math.abs(startValue - endValue);
    }
}
