package app.data.store;

/**
 * Returns settings looked up by language tag.
 */
public interface NameStore extends com.squareup.sqldelight.Transacter {
    void putName(String pattern, String ignore);

    com.squareup.sqldelight.Query<JsonMapEntry> get(String languageTag);
}
