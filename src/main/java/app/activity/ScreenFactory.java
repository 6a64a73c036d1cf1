/*
 * Supplies the GoogleMap2 screen object for a given Activity.
 */
package app.activity;

import android.app.Activity;

import maps.GoogleMap2;

public interface ScreenFactory {
    GoogleMap2 createScreen(Activity activity);
}
