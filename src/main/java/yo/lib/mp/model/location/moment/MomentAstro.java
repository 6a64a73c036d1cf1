/*
 * Keeps the sun and moon state for the moment of a MomentModel. update() fills it from
 * AstroCalculator using the moment's GMT and the location's coordinates. Live tracking runs an
 * IdleTimer every 60000 ms. On each tick while the moment is live, the model's delta is marked
 * whole and applied. dispose() stops the timer.
 */
package yo.lib.mp.model.location.moment;

import app.time.IdleTimer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.lib.mp.model.location.LocationInfo;

/**
 * The sun and the moon at the moment of a [MomentModel]. With live tracking on, they are
 * recomputed every minute while the moment is live.
 */
public class MomentAstro {
    private static final long LIVE_TRACKING_DELAY_MS = 60000L;

    private final MomentModel model;
    private final SunMoonState sunMoonState = new SunMoonState();
    private IdleTimer liveTimer;

    private final EventListener<Event> onLiveTick = e -> {
        // Ticks that come while the moment is not live are ignored, but the timer keeps running.
        if (MomentAstro.this.model.moment.isLive()) {
            MomentAstro.this.model.requestDelta().all = true;
            MomentAstro.this.model.apply();
        }
    };

    public MomentAstro(MomentModel model) {
        this.model = model;
    }

    public SunMoonState getSunMoonState() {
        return sunMoonState;
    }

    public void setLiveTracking(boolean value) {
        // An existing timer means tracking is on, so a repeated call with the same value does
        // nothing. Because of this, dispose can call it safely when tracking was never enabled.
        if ((liveTimer != null) == value) return;
        if (value) {
            liveTimer = new IdleTimer(LIVE_TRACKING_DELAY_MS);
            liveTimer.onTick.addListener(onLiveTick);
            liveTimer.start();
        } else {
            liveTimer.onTick.removeListener(onLiveTick);
            liveTimer.dispose();
            liveTimer = null;
        }
    }

    void update() {
        LocationInfo info = model.location.getInfo();
        // Without location info the state is left as the last computation set it.
        if (info == null) return;
        AstroCalculator.INSTANCE.compute(model.moment.getGmt(), info.getEarthPosition().getLatitude(), info.getEarthPosition().getLongitude(), sunMoonState);
    }

    void dispose() {
        setLiveTracking(false);
    }
}
