package app.data.store;

/**
 * Alarms are cleared in bulk, not one by one.
 */
public interface AlarmStore extends com.squareup.sqldelight.Transacter {

    void clearAlarms();

    void addAlarm(long time, String pattern, long delay, long interval, long count, String filter);

    com.squareup.sqldelight.Query<ShowcaseEntity> getAlarms();
}
