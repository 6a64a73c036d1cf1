package app.task;

import rs.lib.mp.task.Task2;

/**
 * A task whose result settings object is stored by the subclass.
 */
public abstract class SettingsTask extends Task2 {
    private FbDisplayObject settings;

    /**
     * Null until a subclass calls setSettings.
     */
    public final FbDisplayObject getSettings() {
        return this.settings;
    }

    protected final void setSettings(FbDisplayObject fbDisplayObject) {
        this.settings = fbDisplayObject;
    }
}
