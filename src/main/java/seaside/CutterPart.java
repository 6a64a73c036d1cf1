/*
 * Moves one cutter boat across a sea channel by means of a scroll action. When the run ends
 * without being cancelled, it asks its CutterSpawner parent to dispose it. doAttachDob builds the
 * boat sprite in the channel picked by type and registers a ticker listener that feeds frame
 * deltas to moveScript. moveAcross creates that script, so it has to run before the first tick.
 * Depth, speed sign and start position are random within the channel's ChannelSpec. Detaching
 * cancels the move, and disposing releases the loop sound made in doInit.
 */
package seaside;

import rs.lib.mp.gl.actor.ScrollAction;
import rs.lib.mp.pixi.Bitmap2;
import rs.lib.mp.script.Script;
import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;

import app.audio.sound.SoundPoolSound;

import app.observable.LandscapeContextDelta;

import util.RandomUtils;

import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class CutterPart extends LandscapePart {
	private BoatPart boat;
	private Script moveScript;
	private rs.lib.mp.script.Script.OnFinishCallback finishListener = new rs.lib.mp.script.Script.OnFinishCallback() {
		public void onEvent(Script script) {
			// Cancellation comes from doDetach, which already tears the move down; only a natural
			// finish disposes the cutter.
			if (moveScript.isCancelled) {
				return;
			}
			((CutterSpawner)parent).disposeCutter(CutterPart.this);
		}
	};

	private EventListener tickListener;
	private SoundPoolSound sound;
	private int type;

	public CutterPart(int type) {
		tickListener = new EventListener<Event2>() {
			@Override
			public void onEvent(Event2 e) {
				long t = context.ticker.deltaMs;
				moveScript.tick(t);
			}
		};
		this.type = type;
	}

	private float randomOffset() {
		float value = RandomUtils.range(5f, 10f);
		// The speed magnitude is 5 to 10 and is negated half the time, so the boat heads left or
		// right; BoatPart multiplies it by 20.
		return Math.random() < 0.5 ? -value : value;
	}

	private void updateLight() {
		setDistanceColorTransform(this.dob, this.boat.getWorldZ(), "snow");
	}

	public void startMove() {
		moveAcross(false);
	}

	public void moveAcross(boolean isRandomX) {
		float vectorScale = getVectorScale();
		ChannelSpec lane = SeaLandscape.steepSpecs[this.type];
		float depth = RandomUtils.range(lane.minZ, lane.maxZ);
		this.boat.setWorldZ(depth);
		this.boat.reflectZ();
		this.boat.setSpeed(this.randomOffset() * vectorScale);
		this.updateLight();
		this.boat.setWorldY(SeaLandscape.spawnY * vectorScale);
		ScrollAction action = new ScrollAction(boat);
		moveScript = action;
		// The scroll range reaches 100 scaled units past each edge of the channel and fades across
		// that margin; with minX 0 and scale 1, startX is -100.
		float longFog = 100f * vectorScale;
		action.setPlay(this.isPlay());
		action.startX = lane.minX * vectorScale - longFog;
		action.length = lane.maxX * vectorScale + longFog;
		action.sceneWidth = this.getView().getWidth();
		action.fadeWidth = longFog;
		float strength = SeaLandscape.steepSpecs[0].minZ;
		// Strength falls with the square of depth relative to channel 0's nearest z: at twice that
		// depth it is a quarter, and the factors 0.25 and 4 cancel out.
		action.strength = strength * strength / (depth * depth) * 0.25f * 4f;
		if (this.sound != null) {
			action.sound = this.sound;
		}

		float x;
		if (isRandomX) {
			x = RandomUtils.range(action.startX, action.length);
		}
		else {
			// A boat moving right starts at the left end, and a boat moving left starts at the
			// right end.
			x = boat.vx > 0.0F ? action.startX : action.length;
		}

		this.boat.setScreenX(x);
		action.onFinishCallback = this.finishListener;
		action.start();
	}

	protected void doAttachDob() {
		CutterSpawner parent = (CutterSpawner)this.parent;
		DisplayObjectContainer spawnLayer = parent.getSeaLandscape().getChannels()[this.type];
		Bitmap2 dob = (Bitmap2)this.buildDobForKeyOrNull("Cutter");
		// Without the Cutter sprite, neither the boat nor the ticker listener is set up; dob stays
		// null, so the spawner removes this part.
		if (dob == null) {
			return;
		}
		this.boat = new BoatPart(dob);
		this.boat.setScale(3.5f);
		this.boat.setProjector(parent.getSeaLandscape().getDepthScaler());
		spawnLayer.addChild(this.boat);
		this.dob = this.createdDob = this.boat;

		this.context.ticker.onTick.add(this.tickListener);
	}

	protected void doDetach() {
		this.context.ticker.onTick.remove(this.tickListener);
		if (this.moveScript != null) {
			this.moveScript.cancel();
			this.moveScript = null;
		}

	}

	protected void doDispose() {
		if (this.sound != null) {
			this.sound.dispose();
			this.sound = null;
		}

	}

	protected void doInit() {
		if (this.getSoundManager() != null) {
			this.sound = new SoundPoolSound(this.getSoundManager(), "yolib/cutter_loop_short_1.ogg");
			this.sound.loopCount = 1;
		}
	}

	protected void doPlay(boolean value) {
		if (this.moveScript != null) {
			this.moveScript.setPlay(value);
		}

	}

	protected void doLandscapeContextChange(LandscapeContextDelta delta) {
		if (delta.all || delta.light) {
			this.updateLight();
		}
	}
}
