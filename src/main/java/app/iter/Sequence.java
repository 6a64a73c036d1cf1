package app.iter;

import java.util.Iterator;

/**
 * Values handed out one by one, each time through a new iterator.
 */
public interface Sequence<T> {
    Iterator<T> iterator();
}
