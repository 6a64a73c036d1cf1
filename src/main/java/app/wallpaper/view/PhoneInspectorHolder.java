/*
 * Builds and keeps a PhoneInspector from the wallpaper model's inspector model, non-interactive
 * and with its crumb bar hidden; getInspector returns null until createInspector runs, and each
 * call replaces the kept instance.
 */
package app.wallpaper.view;

import app.host.LocationSync;
import app.wallpaper.model.WallpaperModel;

import yo.lib.gl.ui.inspector.phone.PhoneInspector;

public class PhoneInspectorHolder {
    private PhoneInspector inspector;
    private WallpaperModel host;

    public PhoneInspectorHolder(WallpaperModel host) {
        this.host = host;
    }

    public PhoneInspector createInspector() {
        PhoneInspector inspectorController = new PhoneInspector(host.getInspectorModel());
        inspector = inspectorController;
        inspectorController.setName("background");
        // Clipping follows LocationSync's locales flag.
        inspectorController.allowClip = LocationSync.Companion.getLocalesEnabled();
        inspectorController.setInteractive(false);
        inspector.setCrumbBarVisible(false);
        return inspector;
    }

    public PhoneInspector getInspector() {
        return inspector;
    }
}
