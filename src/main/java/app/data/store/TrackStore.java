package app.data.store;

/**
 * Tracks are deleted by filter value.
 */
public interface TrackStore extends com.squareup.sqldelight.Transacter {
    com.squareup.sqldelight.Query<LocationRow> getTracks();

    void putTrack(String filter, String migrator);

    void delete(String filter);
}
