package app.data.store;

/**
 * Returns settings looked up by language tag.
 */
public interface NameStore extends p3.e_2 {
    void putName(String pattern, String ignore);

    p3.a_2<AppSettings> get(String languageTag);
}
