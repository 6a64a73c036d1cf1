/*
 * Draws a beacon light beside the landscape's beacon object while the sky is dark, and removes it
 * in daylight. Attaching, and light or full context changes, run update. update creates or
 * disposes the light to match darkness, then recolors both the body and the light. A ticker
 * listener advances the light each frame unless setPlay turned playing off. The light lives in the
 * beacon's parent container and is moved on each parallax change. Detaching unregisters the
 * listener and disposes the light.
 */
package seaside;

import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.Bitmap2;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import app.observable.LandscapeContextDelta;
import app.prompt.Log2;

import yo.lib.gl.effects.beaconLight.BeaconLight;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class BeaconPart extends LandscapePart {
	private boolean playing = true;

	private EventListener tickListener = new EventListener<Event2>() {
		@Override
		public void onEvent(Event2 e) {
			if (context == null) {
				Log2.log("context is null");
			}
			long t = context.ticker.deltaMs;
			if (light != null && playing) {
				light.tick(t);
			}
		}
	};
	private BeaconLight light;
	/**
	 * NaN means setAngle was never called, so createLight picks a random angle from 0 to 360.
	 */
	private float angle = Float.NaN;

	public BeaconPart() {
		super("beacon_mc");
	}

	private BeaconLight createLight() {
		DisplayObjectContainer parent = this.dob.parent;
		Bitmap2 body = (Bitmap2)buildDobForKeyOrNull("BeaconLight_Lamp");
		Bitmap2 ray = (Bitmap2)buildDobForKeyOrNull("BeaconLight_Ray");
		ray.setSourceMode(2);
		BeaconLight light = new BeaconLight(body, ray);
		parent.addChild(light);
		light.setVectorScale(this.getVectorScale());
		// The ray length and the offsets in updateLightPosition grow with the vector scale; at
		// scale 2 the ray is 900 long and sits 6 right and 10 below the beacon.
		light.setRayLength(450f * this.getVectorScale());
		float angle = this.angle;
		if (Float.isNaN(angle)) {
			angle = (float)(Math.random() * 360.0);
		}
		light.setAngle(angle);
		light.setScaleX(0.4f);
		light.setScaleY(0.4f);

		return light;
	}

	private void updateLightPosition() {
		if (this.light == null) {
			return;
		}

		this.light.setX(this.dob.getX() + 3f * this.getVectorScale());
		this.light.setY(this.dob.getY() + 5f * this.getVectorScale());
	}

	private void refreshLight() {
		boolean lowLight = this.context.skyLightModel.isDark();
		// Nothing changes when the light already matches the sky: present when dark, absent
		// otherwise.
		if ((this.light != null) == lowLight) {
			return;
		}

		if (!lowLight) {
			this.light.dispose();
			this.light = null;
			return;
		}

		this.light = createLight();
		this.updateLightPosition();
	}

	private void update() {
		this.refreshLight();
		this.updateLight();
	}

	private void updateLight() {
		DisplayObject body = this.getContainer().getChildByNameOrNull("body_mc");
		// The body is tinted even when no light exists, so daylight changes still recolor it.
		setDistanceColorTransform(body, SeaLandscape.steepYs[2]);
		BeaconLight light = this.light;
		if (light == null) {
			return;
		}

		float[] ctv = light.ctv;
		this.context.fillColorsFor(ctv, SeaLandscape.steepYs[0], "light");
		this.light.ctvUpdated();
	}

	public void setAngle(float value) {
		this.angle = value;
	}

	protected void doAttach() {
		this.update();
		this.context.ticker.onTick.add(this.tickListener);
	}

	protected void doDetach() {
		this.context.ticker.onTick.remove(this.tickListener);
		if (this.light != null) {
			this.light.dispose();
			this.light = null;
		}

	}

	protected void doLandscapeContextChange(LandscapeContextDelta delta) {
		if (delta.all || delta.light) {
			this.update();
		}

	}

	protected void doReflectParallax() {
		super.doReflectParallax();
		this.updateLightPosition();
	}

	@Override
	public void setPlay(boolean value) {
		this.playing = value;
	}
}
