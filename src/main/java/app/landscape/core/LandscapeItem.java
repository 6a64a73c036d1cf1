package app.landscape.core;

import rs.lib.mp.pixi.TextureRegion;

/**
 * Mutable position, depth and sprite of a landscape item; subclasses define what update() changes.
 */
public abstract class LandscapeItem {
    public float x;
    public float y;
    public float depth;
    public TextureRegion sprite;

    public abstract void update();
}
