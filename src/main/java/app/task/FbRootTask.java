package app.task;

import rs.lib.mp.task.Task2;

/**
 * A task whose result, the root table of a flatbuffers file, is stored by the subclass.
 */
public abstract class FbRootTask extends Task2 {
    private FbDisplayObject root;

    /**
     * Null until a subclass calls setRoot.
     */
    public final FbDisplayObject getRoot() {
        return this.root;
    }

    protected final void setRoot(FbDisplayObject fbDisplayObject) {
        this.root = fbDisplayObject;
    }
}
