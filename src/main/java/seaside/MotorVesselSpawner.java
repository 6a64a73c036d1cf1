/*
 * Launches MotorVesselPart children in channel 3 at random intervals while playing, and owns the
 * SoundPoolAudio their horns use. A one-shot IdleTimer spawns a vessel, starts it from a channel
 * edge and rearms itself. Pausing stops the timer and disables the sound. The special event e
 * spawns a vessel on demand, and detaching removes all children and stops the timer.
 */
package seaside;

import app.time.IdleTimer;

import app.audio.sound.SoundPoolAudio;

import app.check.Assertions;

import util.RandomUtils;

import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class MotorVesselSpawner extends LandscapePart {
    private IdleTimer timer;
    private SoundPoolAudio sound;
    private EventListener spawnListener;

    public MotorVesselSpawner() {
        this.spawnListener = (e) -> {
            this.onSpawnTimer((Event2) e);
        };
        this.timer = new IdleTimer(1000L, 1);
    }

    private MotorVesselPart spawnVessel() {
        MotorVesselPart vessel = new MotorVesselPart(3);
        this.add(vessel);
        // A vessel whose sprite could not be built is removed, and null is returned.
        if (vessel.dob == null) {
            this.remove(vessel);
            vessel = null;
        }

        return vessel;
    }

    private void onSpawnTimer(Event2 e) {
        MotorVesselPart vessel = this.spawnVessel();
        if (vessel != null) {
            vessel.startMove();
        }

        this.scheduleSpawn();
    }

    private void scheduleSpawn() {
        boolean isPlay = this.isPlay();
        this.timer.stop();
        if (!isPlay) {
            return;
        }

        // With a vessel present, the next spawn waits 60 to 600 s, otherwise 0 to 600 s; a random
        // 90.5 s becomes 90500 ms.
        float delaySec = RandomUtils.range(this.children.size() > 0 ? 60.0F : 0.0F, 600.0F);
        long intervalMs = (long)(delaySec * 1000.0F);
        this.timer.setDelay(intervalMs);
        this.timer.reset();
        this.timer.start();
    }

    public SeaLandscape getSeaLandscape() {
        return (SeaLandscape)this.parent;
    }

    public SoundPoolAudio getSound() {
        return this.sound;
    }

    protected void doAttach() {
        this.scheduleSpawn();
        this.timer.onTick.add(this.spawnListener);
    }

    protected void doDetach() {
        this.removeAll();
        this.timer.onTick.remove(this.spawnListener);
        this.timer.stop();
    }

    protected void doDispose() {
        if (this.sound != null) {
            this.sound.dispose();
        }

    }

    protected void doInit() {
        if (this.getSoundManager() != null) {
            // sound stays null without a sound manager, so vessels then never schedule horns.
            this.sound = new SoundPoolAudio(this.getSoundManager());
        }

    }

    protected void doPlay(boolean value) {
        this.scheduleSpawn();
        if (this.sound != null) {
            this.sound.setEnabled(value);
        }

    }

    protected boolean doSpecialEvent(String e) {
        if (Assertions.isEqual(e, "e")) {
            MotorVesselPart vessel = this.spawnVessel();
            if (vessel != null) {
                vessel.startMove();
            }

            return true;
        } else {
            return false;
        }
    }

    void disposeVessel(MotorVesselPart vessel) {
        vessel.dispose();
    }
}
