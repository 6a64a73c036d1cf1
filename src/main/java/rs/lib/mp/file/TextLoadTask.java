/*
 * Base task for loading text: subclasses store the result with setText, callers read it with
 * getText, and a noFileOk flag is kept for callers to set and read.
 */
package rs.lib.mp.file;

import rs.lib.mp.task.Task2;

public abstract class TextLoadTask extends Task2 {
    private String text;
    private boolean noFileOk;

    protected final void setText(String text) {
        this.text = text;
    }

    public final String getText() {
        return this.text;
    }

    public final boolean isNoFileOk() {
        return this.noFileOk;
    }

    public final void setNoFileOk(boolean z) {
        this.noFileOk = z;
    }
}
