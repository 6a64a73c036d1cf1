/*
 * Provides one shared fallback interceptor. The static block creates it once and exposes it as
 * DEFAULT, and the private constructor stops other instances from being made.
 */
package app.intercept;

final class DefaultInterceptor extends Interceptor {
    public static final DefaultInterceptor DEFAULT;

    private DefaultInterceptor() {
    }

    @Override
    public String toString() {
        return "DefaultInterceptor";
    }

    static {
        DEFAULT = new DefaultInterceptor();
    }
}
