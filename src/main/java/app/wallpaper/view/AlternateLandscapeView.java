/*
 * Landscape panel bound to a host that hides itself at construction in release builds and leaves
 * visibility untouched when BuildConfig.DEBUG is true.
 */
package app.wallpaper.view;

import app.core.BuildConfig;
import app.hud.LandscapePanel;

import yo.lib.mp.gl.landscape.core.LandscapeHost;

public class AlternateLandscapeView extends LandscapePanel {
    public AlternateLandscapeView(LandscapeHost landscapeHost) {
        super(landscapeHost);
        if (!BuildConfig.DEBUG) {
            setHidden(true);
        }
    }
}
