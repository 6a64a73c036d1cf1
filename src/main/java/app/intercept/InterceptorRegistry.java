/*
 * Holds the current interceptor in static state, starts it at the shared default instance and
 * hands it out through a static getter.
 */
package app.intercept;

import java.util.concurrent.locks.ReentrantLock;

public final class InterceptorRegistry {
    private static Interceptor interceptor;
    private static final ReentrantLock lock;

    public static final Interceptor getInterceptor() {
        return interceptor;
    }

    static {
        interceptor = DefaultInterceptor.DEFAULT;
        lock = new ReentrantLock();
    }
}
