package app.data.store;

/**
 * The landscape_showcase table; it holds one row, the showcase last saved.
 */
public interface LandscapeShowcaseStore extends com.squareup.sqldelight.Transacter {

    void deleteAll();

    void put(long id, String timestamp, long groupCount, long isFirstLoad, long versionCheckTimestamp, String serverJson);

    com.squareup.sqldelight.Query<ShowcaseEntity> getAll();
}
