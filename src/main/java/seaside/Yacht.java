/*
 * Animates one yacht across one sea channel. Its boat bitmap goes into the channel container that
 * SeaLandscape made for the yacht's index. A ScrollAction, advanced on each ticker tick, moves it
 * across that channel's X range at a speed taken from YachtManager's wind speed. When the scroll
 * finishes without being cancelled, the yacht hands itself back to the manager for recycling.
 */
package seaside;

import app.observable.LandscapeContextDelta;
import util.RandomUtils;
import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.actor.ScrollAction;
import rs.lib.mp.pixi.Bitmap2;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.script.Script;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class Yacht extends LandscapePart {

    private int index;
    private BoatPart boat;
    private ScrollAction mover;
    private EventListener tickListener = new EventListener<Event2>() {
        @Override
        public void onEvent(Event2 event) {
            long dt = context.ticker.delta;
            mover.tick(dt);
        }
    };
    private Script.OnFinishCallback finishListener = new Script.OnFinishCallback() {
        @Override
        public void onEvent(Script script) {
            // Cancelled scrolls are ignored, so only a completed crossing asks the manager for a
            // replacement.
            if (mover.isCancelled) return;
            ((YachtManager)parent).recycleYacht(Yacht.this);
        }
    };

    public Yacht(int index) {
        this.index = index;
    }

    private void updatePosition() {
        float ldScale = getVectorScale();
        float speed = ((YachtManager)parent).getWindSpeed();
        // The manager's wind speed is signed, so its sign sets the heading; the vector scale keeps
        // the pace in proportion to the art size.
        speed *= ldScale;
        boat.setSpeed(speed);
    }

    private void update() {
        updatePosition();
        updateLight();
    }

    private void updateLight() {
        setDistanceColorTransform(dob, boat.getWorldZ(), "snow");
    }

    public void launch() {
        launchSailing(false);
    }

    public void launchSailing(boolean isSailing) {
        float ldScale = getVectorScale();
        ChannelSpec spec = SeaLandscape.steepSpecs[index];

        float worldZ = RandomUtils.range(spec.minZ, spec.maxZ);
        boat.setWorldZ(worldZ);
        boat.reflectZ();
        // Speed must be set before boat.vx is read below, because vx picks the starting edge.
        updatePosition();
        updateLight();

        float screenX;
        // Initial yachts start anywhere in the range, as if already under way; a fresh launch
        // starts at the edge it sails away from: minX when moving right (vx > 0), maxX otherwise.
        if (isSailing) {
            screenX = RandomUtils.range(spec.minX, spec.maxX);
        } else {
            screenX = (boat.vx > 0) ? spec.minX : spec.maxX;
        }

        boat.setScreenX(screenX * ldScale);
        boat.setWorldY(SeaLandscape.spawnY * ldScale);

        mover = new ScrollAction(boat);
        mover.startX = spec.minX * ldScale;
        mover.length = spec.maxX * ldScale;
        mover.onFinishCallback = finishListener;
        mover.setPlay(isPlay());
        mover.start();
    }

    @Override
    protected void doAttachDob() {
        YachtManager manager = (YachtManager)parent;
        DisplayObjectContainer channel = manager.getSea().getChannels()[index];
        Bitmap2 dob = (Bitmap2) buildDobForKeyOrNull("Yaht");
        // Without art, dob stays null, and YachtManager.addYacht checks for that to drop this
        // yacht.
        if (dob == null) return;

        boat = new BoatPart(dob);
        channel.addChild(boat);

        float ldScale = getVectorScale();
        boat.setScale(ldScale * 4 / 2);
        boat.setProjector(manager.getSea().getDepthScaler());

        this.dob = createdDob = boat;
        context.ticker.onTick.add(tickListener);
    }

    @Override
    protected void doDetach() {
        context.ticker.onTick.remove(tickListener);
        Script mover = this.mover;
        if (mover != null) {
            mover.cancel();
            this.mover = null;
        }
    }

    @Override
    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        // Weather changes the wind and so the boat speed, which calls for a full update; a
        // light-only change just refreshes the distance colour.
        if (delta.all || delta.weather) {
            update();
        } else if (delta.light) {
            updateLight();
        }
    }

    @Override
    protected void doPlay(boolean value) {
        Script mover = this.mover;
        if (mover != null) {
            mover.setPlay(value);
        }
    }
}
