package app.data.store;

/**
 * Stores name and path pairs.
 */
public interface ItemStore extends p3.e_2 {
    p3.a_2<Item> getItems();

    void putItem(String name, String path);
}
