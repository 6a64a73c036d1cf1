package app.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A map that keeps its keys in insertion order, so the oldest entry can be removed first.
 */
public class ParamMap<K, V> {
    private final LinkedHashMap<K, V> map = new LinkedHashMap<>();

    public void put(K key, V value) {
        map.put(key, value);
    }

    public V get(K key) {
        return map.get(key);
    }

    /**
     * The keys in insertion order, a copy.
     */
    public List<K> keys() {
        return new ArrayList<>(map.keySet());
    }

    public List<K> getKeys() {
        return keys();
    }

    public int size() {
        return map.size();
    }

    public int getSize() {
        return size();
    }

    /**
     * Removes the entry that was put first.
     */
    public void removeOldest() {
        Iterator<K> iterator = map.keySet().iterator();
        if (iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }
}
