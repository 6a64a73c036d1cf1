package app.landscapes;

import app.graphics.math.SoundManager;
import app.observable.LandscapeContext;
import app.observable.LandscapeContextDelta;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;

import yo.lib.mp.gl.sound.CricketSoundController;
import yo.lib.mp.gl.sound.SoundContext;
import yo.lib.mp.model.location.moment.MomentModelDelta;

/**
 * Keeps the sound state in step with the landscape; start() must be called after construction, and
 * dispose() only once.
 */
public class LandscapeSoundController {
    private EventListener momentListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Guards against events that arrive after dispose() has set the player to null.
            if (soundPlayer == null) {
                return;
            }

            LandscapeContextDelta delta = (LandscapeContextDelta) ((Event2) event).data;
            // A new landscape or location always triggers a refresh; otherwise only astronomical
            // moment changes do.
            if (delta.landscapeChanged || delta.locationChanged) {
                updateSound();
                return;
            }
            MomentModelDelta moment = delta.moment;
            if (moment != null && moment.astro) {
                updateSound();
            }
        }
    };
    private LandscapeContext context;
    private SoundContext soundPlayer;
    private CricketSoundController soundManager;

    private void updateSound() {
        // The player is refreshed first so that the cricket controller updates from current state.
        this.soundPlayer.refresh();
        this.soundManager.update();
    }

    public void dispose() {
        // The listener is removed before the player is cleared, so no event reaches a null player.
        this.context.changeSignal.removeListener(this.momentListener);
        this.soundPlayer.dispose();
        this.soundPlayer = null;
    }

    public void setPlay(boolean play) {
        // Throws if called after dispose(), because the player is null by then.
        this.soundPlayer.setPlay(play);
    }

    public void start() {
        this.context.changeSignal.addListener(this.momentListener);
        // An initial update means the sound matches the current state without waiting for the
        // first event.
        this.updateSound();
    }

    public LandscapeSoundController(LandscapeContext context) {
        this.context = context;
        SoundManager manager = context.soundManager;
        this.soundPlayer = new SoundContext(manager, context);
        this.soundManager = new CricketSoundController(this.soundPlayer);
    }
}
