package app.data.store;

/**
 * The json_map table: a JSON text under each id.
 */
public interface JsonMapStore extends com.squareup.sqldelight.Transacter {
    void put(String id, String json);

    com.squareup.sqldelight.Query<JsonMapEntry> get(String id);
}
