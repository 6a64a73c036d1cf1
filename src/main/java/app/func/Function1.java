package app.func;

/**
 * A function of one argument, as the sequence operations take it.
 */
public interface Function1<P, R> {
    R invoke(P value);
}
