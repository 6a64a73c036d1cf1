/*
 * Holds four values set once by its package-private constructor, in argument order; the fields are
 * final, so a built instance never changes.
 */
package app.defaults;

/**
 * Defaults made of four values, each from ValueFactory.
 */
final class DefaultsImpl implements Defaults {
    private final Object first;
    private final Object second;
    private final Object third;
    private final Object fourth;

    DefaultsImpl(Object first, Object second, Object third, Object fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
