package app.landscape.core;

import android.graphics.Bitmap;
import rs.lib.mp.pixi.TextureRegion;

/**
 * Mutable position, advance width and sprite of an item drawn from a bitmap, such as a text glyph;
 * subclasses define what update() changes.
 */
public class GlyphBitmap {
    public float x;
    public float y;
    public float advanceWidth;
    public TextureRegion sprite;
    public Bitmap bitmap;

    public GlyphBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void update() {
    }
}
