package app.data.store;

/**
 * The appdata_files table: each file's path and when it expires (GMT text).
 */
public interface AppdataFileStore extends com.squareup.sqldelight.Transacter {
    com.squareup.sqldelight.Query<FileEntity> getAll();

    void put(String filePath, String expirationGmt);
}
