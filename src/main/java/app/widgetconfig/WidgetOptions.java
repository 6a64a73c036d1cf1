package app.widgetconfig;

/**
 * Plain option flags, all false by default; textSizeMode 1 fits the temperature to the widget's
 * width.
 */
public final class WidgetOptions {
    public int textSizeMode;
    public boolean timeEnabled;
    public boolean dateEnabled;
    public boolean extraEnabled;
}
