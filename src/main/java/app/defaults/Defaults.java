package app.defaults;

/**
 * The process-wide defaults that SharedDefaults hands out.
 */
public interface Defaults {
}
