/*
 * Picks background, text and accent colors for a notification theme name. From Android 12 (S), the
 * theme is forced to default, so only the transparent background is set and the text and accent
 * colors stay null.
 */
package app.notify;

import android.os.Build;

/**
 * Colors for theme notification
 */
public class ThemeColors {
    public Integer backgroundColor;
    public Integer textColor;
    public Integer accentColor;

    private ThemeColors() {
    }

    public static ThemeColors forTheme(String theme) {
        ThemeColors colors = new ThemeColors();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            theme = "default";
        }
        // Unknown names fall to the default case as well; below S, a null theme throws
        // NullPointerException in this switch.
        switch (theme) {
            case "day":
                colors.backgroundColor = 0xffffffff;
                colors.textColor = 0xde000000;
                colors.accentColor = 0x8a000000;
                break;
            case "night":
                colors.backgroundColor = 0xff000000;
                colors.textColor = 0xffffffff;
                colors.accentColor = 0xb3ffffff;
                break;
            default:
                colors.backgroundColor = 0x00000000;
                break;
        }
        return colors;
    }
}
