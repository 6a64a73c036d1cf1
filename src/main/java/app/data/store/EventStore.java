package app.data.store;

/**
 * Events can only be cleared all together.
 */
public interface EventStore extends p3.e_2 {
    p3.a_2<Event> getEvents();

    void clearEvents();

    void addEvent(long weather, long time, String name, String value);
}
