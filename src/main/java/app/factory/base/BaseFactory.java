package app.factory.base;

/**
 * A factory whose create() makes one object.
 */
public abstract class BaseFactory {
    public abstract Object create();
}
