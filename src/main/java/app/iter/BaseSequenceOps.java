package app.iter;

import app.func.Function1;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sequence operations that SequenceOps hands on to.
 */
public class BaseSequenceOps {
    BaseSequenceOps() {
    }

    public static <T> Iterable<T> asIterable(final Sequence<T> sequence) {
        return sequence::iterator;
    }

    /**
     * A sequence of f's result for each value of the given one, computed while it is gone through.
     */
    public static <P, R> Sequence<R> transform(final Sequence<P> sequence, final Function1<P, R> f) {
        return () -> {
            final Iterator<P> source = sequence.iterator();
            return new Iterator<R>() {
                @Override
                public boolean hasNext() {
                    return source.hasNext();
                }

                @Override
                public R next() {
                    return f.invoke(source.next());
                }
            };
        };
    }

    public static <T> List<T> toList(Sequence<T> sequence) {
        List<T> list = new ArrayList<>();
        Iterator<T> iterator = sequence.iterator();
        while (iterator.hasNext()) list.add(iterator.next());
        return list;
    }
}
