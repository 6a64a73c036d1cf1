package app.iter;

import java.util.Iterator;
import java.util.List;

/**
 * Makes sequences out of iterators and other sequences.
 */
public final class SequenceBuilder {
    private SequenceBuilder() {
    }

    /**
     * A sequence over the iterator; it can be gone through once only, as the iterator can.
     */
    public static <T> Sequence<T> fromIterator(final Iterator<T> iterator) {
        return new Sequence<T>() {
            private boolean consumed;

            @Override
            public Iterator<T> iterator() {
                if (consumed) throw new IllegalStateException("This sequence can be consumed only once.");
                consumed = true;
                return iterator;
            }
        };
    }

    /**
     * A sequence of the values the given one holds now, which can be gone through again.
     */
    public static <T> Sequence<T> copy(Sequence<T> sequence) {
        final List<T> values = BaseSequenceOps.toList(sequence);
        return values::iterator;
    }
}
