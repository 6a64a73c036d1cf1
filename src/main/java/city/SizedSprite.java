/*
 * Quad sized at construction that also stores an enabled flag and a scale, false and zero until
 * set; nothing here applies either one to the quad.
 */
package city;

import rs.lib.mp.pixi.Quad;

public final class SizedSprite extends Quad {
	private boolean enabled;
	private float scale;

	public SizedSprite(float width, float height) {
		setSize(width, height);
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	public final float getScale() {
		return this.scale;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final void setScale(float value) {
		this.scale = value;
	}
}
