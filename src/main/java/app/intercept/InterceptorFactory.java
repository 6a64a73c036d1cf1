/*
 * Creates a new indexed interceptor for the given index on each call.
 */
package app.intercept;

public final class InterceptorFactory {
    public static final IndexedInterceptor create(int index) {
        return new IndexedInterceptor(index);
    }
}
