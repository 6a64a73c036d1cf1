package app.entity;

/**
 * The entity that ModelFactory makes.
 */
public class Model {
}
