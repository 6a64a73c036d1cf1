package app.widgetconfig;

/**
 * Plain option flags, all false by default.
 */
public final class WidgetOptions {
    public boolean timeEnabled;
    public boolean dateEnabled;
    public boolean extraEnabled;
}
