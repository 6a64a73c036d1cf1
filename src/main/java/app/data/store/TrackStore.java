package app.data.store;

/**
 * Tracks are deleted by filter value.
 */
public interface TrackStore extends p3.e_2 {
    p3.a_2<Track> getTracks();

    void putTrack(String filter, String migrator);

    void delete(String filter);
}
