package app.task;

import rs.lib.mp.task.Task;

/**
 * A task whose result settings object is stored by the subclass.
 */
public abstract class SettingsTask extends Task {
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
