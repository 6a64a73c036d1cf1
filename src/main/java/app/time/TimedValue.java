/*
 * Mutable pair of a long time and a float number, with a toString that prints both.
 */
package app.time;

public final class TimedValue {
    public long time;
    public float number;

    public TimedValue(long time, float value) {
        this.time = time;
        number = value;
    }

    public String toString() {
        return "time: " + time + ", number=" + number;
    }
}
