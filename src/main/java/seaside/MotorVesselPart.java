/*
 * Moves one motor vessel across the channel given by slot and sounds its horn at random times
 * while playing. doAttachDob builds the vessel sprite inside that channel. doAttach arms the horn
 * timer and registers a ticker listener that advances moveScript; move creates that script, so it
 * must run before the first tick. Each horn plays through the parent MotorVesselSpawner's sound,
 * panned by the vessel's screen position, and the horn timer is then rearmed. When the scroll
 * finishes without cancellation the spawner disposes the vessel, and detaching cancels the move
 * and stops the horn timer.
 */
package seaside;

import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.gl.actor.Actor;
import rs.lib.mp.gl.actor.ScrollAction;
import rs.lib.mp.script.Script;

import app.observable.LandscapeContextDelta;

import app.time.IdleTimer;

import app.check.Assertions;

import util.RandomUtils;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class MotorVesselPart extends LandscapePart {
    private BoatPart vessel;
    private ScrollAction moveScript;
    private EventListener hornListener;
    private Script.OnFinishCallback finishListener;
    private EventListener tickListener;
    private boolean hornPlayed;
    private int slot;
    private IdleTimer hornTimer;

    public MotorVesselPart(int slot) {
        this.hornListener = (e) -> this.onHornTimer((Event2) e);
        this.finishListener = new rs.lib.mp.script.Script.OnFinishCallback() {
            public void onEvent(Script script) {
                // Cancellation comes from doDetach; only a natural end asks the spawner to dispose
                // this vessel.
                if (MotorVesselPart.this.moveScript.isCancelled) {
                    return;
                }
                ((MotorVesselSpawner)MotorVesselPart.this.parent).disposeVessel(MotorVesselPart.this);
            }
        };
        this.tickListener = new EventListener<Event2>() {
            public void onEvent(Event2 e) {
                long t = MotorVesselPart.this.context.ticker.deltaMs;
                MotorVesselPart.this.moveScript.tick(t);
            }
        };
        this.hornPlayed = false;
        this.slot = slot;
        this.hornTimer = new IdleTimer(1000L, 1);
    }

    private void onHornTimer(Event2 e) {
        this.playHorn();
        this.scheduleHorn();
    }

    private float randomOffset() {
        float value = RandomUtils.range(2.0F, 4.0F);
        // The speed is 2 to 4 with a random sign, so at vector scale 1 the vessel moves at 40 to
        // 80 units in either direction.
        return Math.random() < 0.5 ? -value : value;
    }

    private void playHorn() {
        this.hornPlayed = true;
        // The pan maps screen x from the range 0 to width onto -1 to 1: a vessel at the center
        // pans 0, and one at the right edge pans 1.
        float w = this.getView().getWidth();
        ((MotorVesselSpawner)this.parent).getSound().startSound("yolib/motor_vessel_horn_1", 0.4F, 2.0F * (this.vessel.getScreenX() / w) - 1.0F, 0);
    }

    private void scheduleHorn() {
        MotorVesselSpawner parent = (MotorVesselSpawner)this.parent;
        // Without play or a spawner sound no horn is scheduled, and the stopped timer stays off.
        boolean enabled = this.isPlay() && parent.getSound() != null;
        this.hornTimer.stop();
        if (!enabled) {
            return;
        }

        float sec;
        // The first horn comes within 0 to 120 s, and later ones come 120 to 300 s apart.
        if (this.hornPlayed) {
            sec = RandomUtils.range(120.0F, 300.0F);
        }
        else {
            sec = RandomUtils.range(0.0F, 120.0F);
        }

        long intervalMs = (long)(sec * 1000.0F);
        // Now and then the horn sounds again after just a second
        if (Math.random() < 0.019999999552965164) {
            intervalMs = 1000L;
        }

        this.hornTimer.setDelay(intervalMs);
        this.hornTimer.reset();
        this.hornTimer.start();
    }

    private void updateLight() {
        DisplayObjectContainer container = this.getContainer();
        // The vessel sprite, named dob in doAttachDob, is looked up as a child of this part's
        // container.
        DisplayObjectContainer dob = (DisplayObjectContainer)container.getChildByNameOrNull("dob");
        DisplayObject body = dob.getChildByNameOrNull("body_mc");
        this.setDistanceColorTransform(body, this.vessel.getWorldZ(), "snow");
        DisplayObject light = dob.getChildByNameOrNull("light_mc");
        // The light sprite is optional; when present it is shown and tinted only while the sky is
        // dark.
        if (light == null) {
            return;
        }

        boolean lowLight = this.context.skyLightModel.isDark();
        light.setVisible(lowLight);
        if (!lowLight) {
            return;
        }

        this.setDistanceColorTransform(light, this.vessel.getWorldZ(), "light");
    }

    protected void doAttach() {
        this.hornTimer.onTick.add(this.hornListener);
        this.scheduleHorn();
        this.context.ticker.onTick.add(this.tickListener);
    }

    protected void doAttachDob() {
        MotorVesselSpawner parent = (MotorVesselSpawner)this.parent;
        // slot indexes both SeaLandscape's channels and steepSpecs; the spawner creates vessels
        // only with slot 3.
        DisplayObjectContainer spawnLayer = parent.getSeaLandscape().getChannels()[this.slot];
        DisplayObject dob = this.buildDobForKeyOrNull("MotorVessel");
        dob.setName("dob");
        this.vessel = new BoatPart(dob);
        spawnLayer.addChild(this.vessel);
        this.vessel.setScale(10.5F);
        this.vessel.setProjector(parent.getSeaLandscape().getDepthScaler());
        this.dob = this.createdDob = this.vessel;
    }

    protected void doDetach() {
        this.context.ticker.onTick.remove(this.tickListener);
        if (this.moveScript != null) {
            this.moveScript.cancel();
            this.moveScript = null;
        }

        this.hornTimer.onTick.remove(this.hornListener);
        this.hornTimer.stop();
    }

    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        if (delta.all || delta.light) {
            this.updateLight();
        }

    }

    protected void doPlay(boolean value) {
        if (this.moveScript != null) {
            this.moveScript.setPlay(value);
        }

        this.scheduleHorn();
    }

    protected boolean doSpecialEvent(String e) {
        if (Assertions.isEqual(e, "seasideMotorVesselHorn")) {
            this.playHorn();
            return true;
        } else {
            return false;
        }
    }

    public void startMove() {

        move(false);
    }

    public void move(boolean isRandomX) {
        float vectorScale = this.getVectorScale();
        ChannelSpec lane = SeaLandscape.steepSpecs[this.slot];
        float depth = RandomUtils.range(lane.minZ, lane.maxZ);
        this.vessel.setWorldZ(depth);
        this.vessel.reflectZ();
        this.vessel.setSpeed(this.randomOffset() * vectorScale);
        this.updateLight();

        float x;
        if (isRandomX) {
            // A random x falls inside the channel; otherwise the vessel starts half its width
            // beyond the edge it moves away from, so it enters from outside the lane.
            x = RandomUtils.range(lane.minX, lane.maxX) * vectorScale;
        }
        else {
            Actor vessel = this.vessel;
            if (vessel.vx > 0.0F) {
                x = lane.minX * vectorScale - vessel.getWidth() / 2.0F;
            }
            else {
                x = lane.maxX * vectorScale + vessel.getWidth() / 2.0F;
            }
        }

        this.vessel.setScreenX(x);
        this.vessel.setWorldY(SeaLandscape.spawnY * vectorScale);
        this.moveScript = new ScrollAction(this.vessel);
        ScrollAction action = this.moveScript;
        // Here the scroll range is exactly the channel's x range, with no fade margin added.
        action.startX = lane.minX * vectorScale;
        action.length = lane.maxX * vectorScale;
        action.onFinishCallback = this.finishListener;
        action.setPlay(this.isPlay());
        action.start();
        this.vessel.setVisible(true);
    }
}
