/*
 * Turns any object into a value of type T.
 */
package app.task;

public interface Converter<T> {
    T convert(Object o);
}
