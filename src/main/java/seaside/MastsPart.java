/*
 * Sways every child of the masts container, each with its own random phase and a slightly random
 * angular speed. Each mast rotates by an angle proportional to the wind speed and bobs vertically
 * by up to 2 units. A 33 ms IdleTimer drives the motion and runs only while playing and while the
 * absolute wind speed exceeds 2. Attaching rebuilds the mast list from the container's children.
 * Weather or full context changes reset amplitudes, colors and the timer, while light-only changes
 * just recolor.
 */
package seaside;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.Stage;

import app.prompt.Log2;

import app.time.IdleTimer;

import app.observable.LandscapeContextDelta;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Event2;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class MastsPart extends LandscapePart {
	private Mast[] masts = new Mast[0];
	private float speed = 1f;
	private IdleTimer timer = new IdleTimer(33);

	private EventListener animListener = new EventListener<Event2>() {
		@Override
		public void onEvent(Event2 e) {
			for (int i = 0; i < masts.length; i++) {
				Mast mast = masts[i];

				// The phase advances by angularSpeed divided by the frame rate and wraps to 0 once
				// it passes 2π.
				mast.phase += mast.angularSpeed / Log2.frameRate;
				if (mast.phase > Math.PI * 2.0) {
					mast.phase = 0f;
				}
				DisplayObject dob = mast.displayObject;
				// amplitude is in degrees and is converted to radians here; a wind speed of 10
				// gives amplitude 5, so the mast swings by ±5 degrees.
				dob.setRotation((float)((double)mast.amplitude * Math.sin((double)mast.phase) / 180.0 * Math.PI));
				dob.setY((float)((double)mast.baseY + Math.sin((double)mast.phase) * 2.0));
			}
		}
	};

	public MastsPart(){
		super("masts_mc");
		this.speed = 0.034906585F;
	}

	private void updateTimer () {
		boolean play = this.isPlay();
		float vh = this.context.getWindSpeed();
		play = play && Math.abs(vh) > 2.0F;
		this.timer.setRunning(play);
	}

	private void update() {
		float h = Math.abs(this.context.getWindSpeed()) / 2.0F;

		for(int i = 0; i < this.masts.length; ++i) {
			this.masts[i].amplitude = h;
		}

		this.updateLight();
		this.updateTimer();
	}

	private void updateLight() {
		float[] ctv = this.getStage().getV();
		this.context.fillDefaultColors(ctv, SeaLandscape.steepYs[0]);

		for(int i = 0; i < this.masts.length; ++i) {
			DisplayUtil.applyColorTransform(this.masts[i].displayObject, ctv);
		}

	}

	protected void doAttach() {
		DisplayObjectContainer c = this.getContainer();
		int n = c.getChildren().size();
		this.masts = new Mast[n];

		for(int i = 0; i < n; ++i) {
			DisplayObject dob = c.getChildAt(i);
			Mast mast = new Mast(dob);
			mast.baseY = dob.getY();
			mast.phase = (float)(Math.random() * Math.PI * 2.0);
			// Each mast's angular speed is the base speed times a random factor from 1 to 1.25.
			mast.angularSpeed = (float)((double)this.speed * (Math.random() / 4.0 + 1.0));
			this.masts[i] = mast;
		}

		this.update();
		this.timer.onTick.add(this.animListener);
	}

	protected void doDetach() {
		// An empty array keeps the animation loop harmless if the timer fires after detaching.
		this.masts = new Mast[0];
		this.timer.onTick.remove(this.animListener);
	}

	protected void doLandscapeContextChange(LandscapeContextDelta delta) {
		if (!(delta.all || delta.weather)) {
			if (delta.light) {
				this.updateLight();
			}

		}
		else {
			this.update();
		}
	}

	protected void doPlay(boolean value) {
		this.updateTimer();
	}
}
