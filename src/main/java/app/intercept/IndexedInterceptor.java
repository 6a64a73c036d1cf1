package app.intercept;

/**
 * An interceptor known by its index, made by InterceptorFactory.
 */
public final class IndexedInterceptor extends Interceptor {
    private final int index;

    IndexedInterceptor(int index) {
        this.index = index;
    }
}
