package app.data.store;

/**
 * Events can only be cleared all together.
 */
public interface EventStore extends com.squareup.sqldelight.Transacter {
    com.squareup.sqldelight.Query<GroupEntity> getEvents();

    void clearEvents();

    void addEvent(long weather, long time, String name, String value);
}
