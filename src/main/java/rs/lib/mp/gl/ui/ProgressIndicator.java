/*
 * Horizontal progress bar built from two quads: a background filling the whole control and a bar
 * inset by a gap. setProgress clamps the percentage to 0..100 and invalidates, so the bar width is
 * recomputed in doLayout; the color and alpha setters change the quads directly and return early
 * when the value is unchanged.
 */
package rs.lib.mp.gl.ui;

import app.core.Logger;

import rs.lib.mp.pixi.Quad;

public final class ProgressIndicator extends UiControl {
    private final Quad background = new Quad();
    private final Quad bar = new Quad();
    private float gap = 2;
    private float progress;

    public ProgressIndicator() {
        background.setColor(0xffffff);
        background.setSize(4, 4);
        addChild(background);
        bar.setColor(0x39ee04);
        bar.setSize(4, 4);
        addChild(bar);
        setSize(200, 4);
    }

    public final void setBarAlpha(float f) {
        if (this.bar.getAlpha() == f) {
            return;
        }
        this.bar.setAlpha(f);
    }

    public final void setBarColor(int i) {
        if (this.bar.getColor() == i) {
            return;
        }
        this.bar.setColor(i);
    }

    public final void setProgress(float value) {
        // NaN is logged and ignored, leaving the previous progress in place; it would otherwise
        // pass both clamps, since every comparison with NaN is false.
        if (Float.isNaN(value)) {
            Logger.severe("SimpleProgressIndicator.set-progress(), percent is Float.NaN");
            return;
        }
        if (value < 0.0f) {
            value = 0.0f;
        }
        if (value > 100.0f) {
            value = 100.0f;
        }
        progress = value;
        invalidate();
    }

    @Override
    protected void doLayout() {
        float f = progress / 100.0f;
        background.setWidth(getWidth());
        background.setHeight(getHeight());
        bar.setX(gap);
        bar.setY(gap);
        // Example: width 200, gap 2, progress 50 gives 200 * 0.5 - 4 = 96; the max keeps small
        // values such as 1 percent, where 2 - 4 is negative, at 0.
        bar.setWidth(Math.max(0, getWidth() * f - (gap * 2)));
        bar.setHeight((getHeight() - (gap * 2)));
    }

    public final void setBackgroundAlpha(float f) {
        if (this.background.getAlpha() == f) {
            return;
        }
        this.background.setAlpha(f);
    }

    public final void setBackgroundColor(int i) {
        if (this.background.getColor() == i) {
            return;
        }
        this.background.setColor(i);
    }

    public final void setGap(float f) {
        if (gap == f) {
            return;
        }
        gap = f;
        invalidate();
    }
}
