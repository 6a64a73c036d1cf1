/*
 * Abstract task that holds a delay and a separate ms value, both changeable through setters.
 * Subclasses implement run, which is told whether the task timed out. ms stays 0 until setMs is
 * called.
 */
package app.time;

public abstract class DelayedTask {
    private long delay;
    private long ms;

    public abstract void run(boolean isTimedOut);

    public DelayedTask(long delay) {
        this.delay = delay;
    }

    public final long getDelay() {
        return delay;
    }

    public final long getMs() {
        return ms;
    }

    public final void setDelay(long d) {
        delay = d;
    }

    public final void setMs(long ms) {
        this.ms = ms;
    }
}
