package app.iter;

import app.func.Function1;

import java.util.Iterator;
import java.util.List;

/**
 * Operations to manipulate Sequence.
 */
public final class SequenceOps extends BaseSequenceOps {
    /**
     * Every operation here only forwards to SequenceBuilder or BaseSequenceOps, so behaviour on empty or
     * null input is whatever those helpers do.
     */
    public static Sequence fromIterator(Iterator iterator) {
        return SequenceBuilder.fromIterator(iterator);
    }

    public static Sequence copy(Sequence sequence) {
        return SequenceBuilder.copy(sequence);
    }

    public static Iterable asIterable(Sequence sequence) {
        return BaseSequenceOps.asIterable(sequence);
    }

    public static Sequence transform(Sequence sequence, Function1 f) {
        return BaseSequenceOps.transform(sequence, f);
    }

    public static List toList(Sequence sequence) {
        return BaseSequenceOps.toList(sequence);
    }
}
