/*
 * Plays station ambient, wind, bird and cricket sounds that follow a LandscapeContext. The
 * constructor builds one SoundContext with its own TimerQueue scheduler and gives it to every
 * sound controller. start subscribes to the context's delta events and does a first refresh; later
 * full changes, or astro changes that move the sun, repeat that refresh. dispose removes the
 * listener, disposes the ambient and wind controllers and stops all sounds through the shared
 * context.
 */
package yo.lib.sound.station;

import app.observable.LandscapeContext;
import app.observable.LandscapeContextDelta;

import app.time.TimerQueue;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;

import yo.lib.mp.gl.sound.BirdSoundController;
import yo.lib.mp.gl.sound.CricketSoundController;
import yo.lib.mp.gl.sound.SoundContext;
import yo.lib.mp.gl.sound.WindSoundController;

import wind.WindModel;

public class StationSoundController {
    private SoundContext mySoundContext;
    private StationAmbientSoundController myAmbientController;
    private WindSoundController myWindController;
    private LandscapeContext context;
    private BirdSoundController myBirdMultiController;
    private CricketSoundController myCricketController;
    private EventListener<DeltaEvent> onLandscapeContextChange = new EventListener<DeltaEvent>() {
        @Override
        public void onEvent(DeltaEvent event) {
            LandscapeContextDelta delta = (LandscapeContextDelta) event.data;
            // A full change always refreshes; astro-only changes refresh only when the sun
            // elevation actually moved.
            if (delta.all) {
                myCurrentSunElevation = context.momentModel.astro.getSunMoonState().sun.elevation;
                reflectModel();
            } else if (delta.momentDelta != null && delta.momentDelta.astro) {
                double sunElevation = context.momentModel.astro.getSunMoonState().sun.elevation;
                if (myCurrentSunElevation != sunElevation) {
                    myCurrentSunElevation = sunElevation;
                    reflectModel();
                }
            }
        }
    };
    /**
     * NaN never equals any number, and start's first refresh does not set this field. So the first
     * astro-only change after start always counts as a move.
     */
    private double myCurrentSunElevation = Double.NaN;

    public StationSoundController(LandscapeContext context, WindModel wind) {

        this.context = context;
        mySoundContext = new SoundContext(context.soundManager, context);
        mySoundContext.scheduler = new TimerQueue();
        myAmbientController = new StationAmbientSoundController(mySoundContext);
        myWindController = new WindSoundController(mySoundContext, wind);
        // Created inactive; reflectModel calls start on it at each refresh.
        myWindController.setActive(false);
        myBirdMultiController = new BirdSoundController(mySoundContext);
        myCricketController = new CricketSoundController(mySoundContext);
    }

    /**
     * Refreshes the shared SoundContext from the model before updating the wind, bird and cricket
     * controllers, which were all built on that same context. The ambient controller is not
     * touched here.
     */
    private void reflectModel() {
        mySoundContext.refreshFromModel();
        myWindController.start();
        myBirdMultiController.update();
        myCricketController.update();
    }

    public void dispose() {
        context.deltaEvents.remove(onLandscapeContextChange);
        myAmbientController.dispose();
        myAmbientController = null;
        myWindController.dispose();
        myWindController = null;
        mySoundContext.stopAll();
        mySoundContext = null;
    }

    public void setPlay(boolean value) {
        mySoundContext.setPaused(value);
    }

    public void start() {
        // Subscribes before the first refresh so later deltas reach reflectModel; dispose removes
        // this same listener instance.
        context.deltaEvents.add(onLandscapeContextChange);
        reflectModel();
    }
}
