package app.intercept;

/**
 * Base of the interceptors that InterceptorRegistry holds and InterceptorFactory makes.
 */
public abstract class Interceptor {
}
