package app.data.store;

/**
 * The location table: one location info's JSON per location id.
 */
public interface LocationStore extends com.squareup.sqldelight.Transacter {
    com.squareup.sqldelight.Query<LocationRow> selectAll();

    void put(String locationId, String json);

    void delete(String locationId);
}
