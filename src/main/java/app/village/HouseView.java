/*
 * Shows one house in the landscape and switches its window light according to a sleep and wake
 * schedule from the resident profile. On attach, a FireMonitor is built with sleep and wake
 * entries and bound to the context moment. Each of its change events re-evaluates the light.
 * Detach removes the listener and disposes the monitor. The light shows only at night while the
 * schedule is at wake, and a tower profile further limits it to days 7 and 1. Context changes to
 * all, light or astronomy also re-tint the body and refresh the light.
 */
package app.village;

import java.util.ArrayList;

import app.observable.LandscapeContextDelta;
import app.core.TimeUtils;
import garland.GarlandPart;
import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import app.check.Assertions;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.model.location.moment.MomentModelDelta;
import time.FireMonitor;
import time.FireMonitorEntry;

public class HouseView extends LandscapePart {
    private ResidentProfile profile;
    private FireMonitor scheduler;
    private EventListener<FireMonitorEntry> changeListener;
    private GarlandPart garland;

    public HouseView(String name, ResidentProfile profile) {
        super(name);
        // One listener instance is kept so that the same object can be removed in doDetach.
        this.changeListener = new EventListener<FireMonitorEntry>() {
            @Override
            public void onEvent(FireMonitorEntry it) {
                HouseView.this.onScheduleEvent(it);
            }
        };
        this.profile = profile;
        // The profile flag is read only here, so the garland is added once at construction.
        if (this.profile.hasGarland) {
            this.garland = new GarlandPart("garland_mc");
            this.add(this.garland);
        }

    }

    private final void onScheduleEvent(FireMonitorEntry it) {
        this.updateLightVisibility();
    }

    private final void updateLightVisibility() {
        // A house sprite without a light_mc child gets no light handling at all.
        DisplayObject light = this.getContainer().getChildByNameOrNull("light_mc");
        if (light != null) {
            boolean night = context.skyLightModel.isDark();
            // Compared against the label given to the wake entry in doAttach.
            boolean awake = Assertions.areEqual(this.scheduler.getCurrentValue(), "wake");
            boolean lightOn = night && awake;
            // The constant is on the left, so a null type, which the shorter profile constructors
            // set, simply gives false.
            if ("tower".equals(this.profile.type)) {
                int day = TimeUtils.getDayOfWeek(context.moment.getLocalTime());
                lightOn = lightOn && (day == 7 || day == 1);
            }

            light.setVisible(lightOn);
            if (lightOn) {
                this.setDistanceColorTransform(light, 200.0F, "light");
            }
        }

    }

    private final void updateLight() {
        // The body is tinted at distance 200 before the light is checked.
        this.setDistanceColorTransform(this.getContainer().getChildByNameOrNull("body_mc"), 200.0F);
        this.updateLightVisibility();
    }

    @Override
    protected void doPlay(boolean play) {
    }

    @Override
    protected void doAttach() {
        // A fresh monitor is made on each attach and disposed in doDetach, so attach and detach
        // must come in pairs.
        this.scheduler = new FireMonitor();
        this.scheduler.getOnChange().add(this.changeListener);
        ArrayList<FireMonitorEntry> schedule = new ArrayList<>();
        schedule.add(new FireMonitorEntry(this.profile.sleepTime, "sleep"));
        schedule.add(new FireMonitorEntry(this.profile.wakeTime, "wake"));
        this.scheduler.setEntries(schedule);
        this.scheduler.setMoment(context.moment);
        this.updateLight();
    }

    @Override
    protected void doDetach() {
        this.scheduler.getOnChange().remove(this.changeListener);
        this.scheduler.dispose();
    }

    @Override
    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        // Changes to all or light refresh directly; otherwise only a moment change flagged astro
        // refreshes.
        if (delta.all || delta.light) {
            this.updateLight();
        } else {
            MomentModelDelta momentDelta = delta.momentDelta;
            if (momentDelta != null && momentDelta.astro) {
                this.updateLight();
            }
        }

    }
}
