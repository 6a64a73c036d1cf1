/*
 * Spawns CutterPart children at random intervals while playing and while the temperature is above
 * zero. On attach it first places two cutters at random points mid-channel, provided the
 * temperature is neither NaN nor negative. It then arms a one-shot IdleTimer. Each timer tick
 * spawns a cutter at a channel edge and rearms the timer with a fresh delay of 5 to 30 seconds.
 * The special event w spawns one cutter on demand, and detaching removes all children and stops
 * the timer.
 */
package seaside;

import app.time.IdleTimer;

import app.check.Assertions;

import util.RandomUtils;

import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class CutterSpawner extends LandscapePart {
    private IdleTimer timer;
    private EventListener spawnListener;

    public CutterSpawner() {
        // The listener is kept in a field so that doDetach can remove the same instance.
        this.spawnListener = (e) -> {
            this.onSpawnTimer((rs.lib.mp.event.Event2) e);
        };
        this.timer = new IdleTimer(1000L, 1);
    }

    private CutterPart spawnCutter() {
        return spawnCutterOfType(-1);
    }

    private CutterPart spawnCutterOfType(int type) {
        if (type == -1) {
            type = randomType();
        }

        CutterPart cutter = new CutterPart(type);
        this.add(cutter);
        // doAttachDob leaves dob null when the sprite is missing; such a cutter is removed at once
        // and null is returned, so callers check for it.
        if (cutter.dob == null) {
            this.remove(cutter);
            cutter = null;
        }

        return cutter;
    }

    private void onSpawnTimer(Event2 e) {
        if (!this.isAttached) {
            throw new RuntimeException("not attached");
        }
        CutterPart cutter = this.spawnCutter();
        if (cutter != null) {
            cutter.startMove();
        }

        this.scheduleNext();
    }

    private void spawnForTemperature() {
        float tc = this.context.getWeather().temperature.value;
        if (Float.isNaN(tc) || tc < 0f) {
            return;
        }

        for(int i = 0; i < 2; ++i) {
            CutterPart cutter = this.spawnCutterOfType(-1);
            if (cutter != null) {
                cutter.moveAcross(true);
            }
        }
    }

    private int randomType() {
        double r = (float)Math.random();
        // About 20% type 2, 10% type 1, 70% type 0; types index SeaLandscape.steepSpecs and its channels.
        return r < 0.2 ? 2 : (r < 0.3 ? 1 : 0);
    }

    private void scheduleNext() {
        this.timer.stop();
        float tc = this.context.getWeather().temperature.value;
        // A NaN temperature fails tc > 0, so no spawn is scheduled then, and the stopped timer
        // stays off.
        boolean canSpawn = this.isPlay() && tc > 0.0F;
        if (!canSpawn) {
            return;
        }

        // A random 12.5 seconds, for example, becomes a delay of 12500 ms.
        float intervalSec = RandomUtils.range(5.0F, 30.0F);
        long intervalMs = (long)(intervalSec * 1000.0F);
        this.timer.setDelay(intervalMs);
        this.timer.reset();
        if (this.isPlay()) {
            this.timer.start();
        }

    }

    public SeaLandscape getSeaLandscape() {
        return (SeaLandscape)this.parent;
    }

    protected void doAttach() {
        this.spawnForTemperature();
        this.scheduleNext();
        this.timer.onTick.add(this.spawnListener);
    }

    void disposeCutter(CutterPart cutter) {
        cutter.dispose();
    }

    protected void doDetach() {
        this.removeAll();
        this.timer.onTick.remove(this.spawnListener);
        this.timer.stop();
    }

    protected void doPlay(boolean value) {
        // Pausing or resuming also recomputes the schedule, and scheduleNext stops the timer when
        // the part is not playing.
        this.timer.setRunning(value);
        this.scheduleNext();
    }

    protected boolean doSpecialEvent(String e) {
        if (Assertions.isEqual(e, "w")) {
            CutterPart cutter = this.spawnCutterOfType(-1);
            if (cutter != null) {
                cutter.startMove();
            }
            return true;
        } else {
            return false;
        }
    }
}
