/*
 * Pairs a leaf sprite with its swing phase, which LeafSwing stores in rotation and advances.
 */
package app.village;

import rs.lib.mp.pixi.DisplayObject;

public class Leaf {
    public DisplayObject sprite;
    public float rotation;

    public Leaf(DisplayObject sprite) {
        this.rotation = 0.0F;
        this.sprite = sprite;
    }
}
