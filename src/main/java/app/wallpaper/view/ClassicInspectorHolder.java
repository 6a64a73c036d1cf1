/*
 * Builds and keeps a ClassicInspector from the wallpaper model's inspector model; getInspector
 * returns null until createInspector runs, and each createInspector call replaces the kept
 * instance.
 */
package app.wallpaper.view;

import app.host.LocationSync;
import app.wallpaper.model.WallpaperModel;

import yo.lib.gl.ui.inspector.classic.ClassicInspector;

public class ClassicInspectorHolder {
    private ClassicInspector inspector;
    private WallpaperModel host;

    public ClassicInspectorHolder(WallpaperModel host) {
        this.host = host;
    }

    public ClassicInspector createInspector() {
        ClassicInspector inspectorController = new ClassicInspector(this.host.getInspectorModel());
        inspector = inspectorController;
        inspectorController.setName("background");
        // Clipping follows LocationSync's locales flag, and the inspector is made non-interactive.
        inspectorController.allowClip = LocationSync.Companion.getLocalesEnabled();
        inspectorController.setInteractive(false);
        return inspector;
    }

    public ClassicInspector getInspector() {
        return inspector;
    }
}
