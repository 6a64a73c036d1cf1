/*
 * Base task for loading a texture, carrying an order that is -1 until set, a depth defaulting to 2
 * and a public baseTexture field that subclasses or callers fill. requireBaseTexture returns that
 * field or throws IllegalStateException while it is still null. LoaderFactory is an abstract
 * producer of new tasks.
 */
package rs.lib.mp.pixi;

import rs.lib.mp.task.Task2;

public abstract class TextureLoadTask extends Task2 {

    private int order = -1;
    private int depth = 2;
    public BaseTexture baseTexture;

    protected TextureLoadTask() {
    }

    public final int getOrder() {
        return this.order;
    }

    public final int getDepth() {
        return this.depth;
    }

    /**
     * Throws if no texture has been set.
     */
    public final BaseTexture requireBaseTexture() {
        BaseTexture baseTexture = this.baseTexture;
        if (baseTexture == null) throw new IllegalStateException("Required value was null.".toString());
        else return baseTexture;
    }

    public final void setOrder(int index) {
        this.order = index;
    }

    public final void setDepth(int value) {
        this.depth = value;
    }

    public static abstract class LoaderFactory {
        public abstract TextureLoadTask create();
    }
}
