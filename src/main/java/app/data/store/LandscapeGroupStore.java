package app.data.store;

/**
 * The landscape_group table: the groups of the saved landscape showcase.
 */
public interface LandscapeGroupStore extends com.squareup.sqldelight.Transacter {
    com.squareup.sqldelight.Query<GroupEntity> getAll();

    void deleteAll();

    void put(long groupId, long showcaseId, String serverJson, String localJson);
}
