package app.activity;

import android.app.Activity;

import app.map.GoogleMap2;

public interface ScreenFactory {
    /**
     * Builds the map screen hosted by the given activity.
     */
    GoogleMap2 createScreen(Activity activity);
}
