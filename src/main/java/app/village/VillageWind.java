/*
 * Animates the seven palm sprites with wind and keeps their colour in step with the landscape
 * light. Attach binds a WindModel to the context, listens to its change events, builds one
 * PalmTree for each of palm1_mc to palm7_mc and tints them. Each wind change pushes a fresh force
 * into every palm's Stick and passes the context wind speed to its leaves. Play state is forwarded
 * to the motions, leaves and wind model. Detach unbinds the model and stops every palm.
 */
package app.village;

import app.observable.LandscapeContextDelta;
import physics.Stick;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.Stage;
import wind.WindModel;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class VillageWind extends LandscapePart {
    private PalmTree[] palms;
    private WindModel wind;
    private EventListener<Object> tickListener;

    private final void onTick(Object event) {
        this.refreshPalms();
    }

    private final void refreshPalms() {
        this.applyWind();
    }

    private final void applyWindToMotion(Stick motion) {
        float windSpeed = this.wind.getSpeed();
        // A NaN speed leaves the Stick's previous force in place.
        if (!Float.isNaN(windSpeed)) {
            // |speed|^1.2 times a random factor from 1.5 to 1.7: speed 10 gives about 15.85, so
            // the force is roughly 23.8 to 26.9.
            float force = (float)((float)(Math.random() * 0.20000000298023224D + 1.5D) * Math.pow((double)Math.abs(windSpeed), 1.2000000476837158D));
            // pow works on the absolute value, so the sign of the speed is restored here.
            motion.setForce(windSpeed < 0.0F ? -force : force);
        }
    }

    private final void applyWind() {
        for(int i = 0; i < this.palms.length; ++i) {
            PalmTree palm = this.palms[i];
            this.applyWindToMotion(palm.getMotion());
            // Leaves take the context's wind speed, not the model's.
            palm.getLeaves().setWindSpeed(context.getWindSpeed());
        }

    }

    private final void update() {
        // The array returned by the current stage's getV is filled with the ground tint for
        // distance 200 and then applied to each palm.
        float[] colorFilter = Stage.Companion.getCurrent().getV();
        context.fillColorArray(colorFilter, 200.0F, "ground", 0xffffff);
        DisplayObjectContainer container = this.getContainer();

        // Uses the same palm1_mc to palm7_mc names as doAttach.
        for(int i = 0; i <= 6; ++i) {
            String name = "palm" + (i + 1) + "_mc";
            DisplayUtil.applyColorTransform(container.getChildByNameOrNull(name), colorFilter);
        }

    }

    @Override
    protected void doPlay(boolean play) {
        for(int i = 0; i < this.palms.length; ++i) {
            PalmTree palm = this.palms[i];
            palm.getMotion().setPlay(play);
            palm.getLeaves().setRunning(play);
        }

        this.wind.setPlay(play);
    }

    @Override
    protected void doAttach() {
        this.wind.setContext(context);
        this.wind.getOnChange().add(this.tickListener);
        this.wind.setPlay(this.isPlay());
        // Seven fixed slots, with indices 0 to 6 matching palm1_mc to palm7_mc.
        this.palms = new PalmTree[7];

        for(int i = 0; i <= 6; ++i) {
            String name = "palm" + (i + 1) + "_mc";
            DisplayObject child = this.getContainer().getChildByNameOrNull(name);
            PalmTree palm = new PalmTree((DisplayObjectContainer)child);
            // Leaves start running or stopped to match the part's current play state.
            palm.getLeaves().setRunning(this.isPlay());
            this.palms[i] = palm;
        }

        this.update();
    }

    @Override
    protected void doDetach() {
        this.wind.setContext(null);
        this.wind.getOnChange().remove(this.tickListener);

        for(int i = 0; i < this.palms.length; ++i) {
            this.palms[i].stop();
        }

        // An empty array keeps the loops in applyWind and doPlay valid after detach.
        this.palms = new PalmTree[0];
    }

    @Override
    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        if (delta.all || delta.light) {
            this.update();
        }

    }

    public VillageWind() {
        this.tickListener = new EventListener<Object>() {
            @Override
            public void onEvent(Object it) {
                VillageWind.this.onTick(it);
            }
        };
        this.wind = new WindModel();
        // Empty until attach, so doPlay before attach only reaches the wind model.
        this.palms = new PalmTree[0];
    }

    @Override
    protected void doDispose() {
        this.wind.dispose();
        // With wind set to null, no other method of this part can run after dispose.
        this.wind = null;
    }
}
