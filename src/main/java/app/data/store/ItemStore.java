package app.data.store;

/**
 * Stores name and path pairs.
 */
public interface ItemStore extends com.squareup.sqldelight.Transacter {
    com.squareup.sqldelight.Query<FileEntity> getItems();

    void putItem(String name, String path);
}
