/*
 * Drives landscape sounds from the landscape context's delta events. The constructor builds a
 * sound context from the context's sound manager and a cricket controller on top of it. start()
 * subscribes to delta events and refreshes once. dispose() unsubscribes, stops all sounds and
 * drops the sound context. A refresh reloads the sound context from its model and then updates the
 * crickets.
 */
package app.landscapes;

import app.graphics.math.SoundManager;
import app.observable.LandscapeContext;
import app.observable.LandscapeContextDelta;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;

import yo.lib.mp.gl.sound.CricketSoundController;
import yo.lib.mp.gl.sound.SoundContext;
import yo.lib.mp.model.location.moment.MomentModelDelta;

public class LandscapeSoundController {
    private final EventListener<DeltaEvent> momentListener = new EventListener<DeltaEvent>() {
        @Override
        public void onEvent(DeltaEvent event) {
            // After dispose() clears the sound context, any late event is ignored here instead of
            // dereferencing null.
            if (soundContext == null) {
                return;
            }

            LandscapeContextDelta delta = (LandscapeContextDelta) event.getDelta();
            // Only a full delta, or an astro change inside the moment delta, triggers a refresh;
            // every other change is skipped.
            if (delta.all) {
                updateSound();
                return;
            }
            MomentModelDelta moment = delta.momentDelta;
            if (moment != null && moment.astro) {
                updateSound();
            }
        }
    };
    private LandscapeContext context;
    private SoundContext soundContext;
    private CricketSoundController cricketSoundController;

    private void updateSound() {
        this.soundContext.refreshFromModel();
        this.cricketSoundController.update();
    }

    public void dispose() {
        this.context.deltaEvents.removeListener(this.momentListener);
        this.soundContext.stopAll();
        this.soundContext = null;
    }

    public void setPlay(boolean play) {
        this.soundContext.setPaused(play);
    }

    public void start() {
        this.context.deltaEvents.addListener(this.momentListener);
        this.updateSound();
    }

    public LandscapeSoundController(LandscapeContext context) {
        this.context = context;
        SoundManager manager = context.soundManager;
        this.soundContext = new SoundContext(manager, context);
        this.cricketSoundController = new CricketSoundController(this.soundContext);
    }
}
