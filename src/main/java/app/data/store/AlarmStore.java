package app.data.store;

/**
 * Alarms are cleared in bulk, not one by one.
 */
public interface AlarmStore extends p3.e_2 {

    void clearAlarms();

    void addAlarm(long time, String pattern, long delay, long interval, long count, String filter);

    p3.a_2<Alarm> getAlarms();
}
