/*
 * Keeps the sea stocked with yachts during daylight. A timeline built from the day's sunrise and
 * sunset makes the manager active between "wake" and "sleep", and temperature sets a target yacht
 * count. Whenever either changes, all yachts are removed and, if active, the target number is
 * placed partway along their crossings. From then on an idle timer launches one yacht per tick
 * while fewer exist than the target, and each finished yacht is disposed and replaced if the fleet
 * is still short.
 */
package seaside;

import java.util.ArrayList;

import app.time.IdleTimer;
import time.TimedEvent;
import app.core.TimeUtils;
import time.Timeline;
import app.observable.LandscapeContextDelta;
import app.util.FadeMath;
import app.check.Assertions;
import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import yo.lib.mp.model.location.moment.SunRiseSetTime;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.model.weather.MomentWeather;

public class YachtManager extends LandscapePart {
    private Timeline timeline;
    private EventListener launchListener = (EventListener<Event2>)(event) -> onLaunchEvent(event);
    private EventListener updateListener = (EventListener<Event2>)(event) -> onUpdateEvent(event);
    private boolean active = false;
    private int yachtCount = 0;
    /**
     * Fires launchListener; restartTimer recomputes its delay from wind speed and yacht count.
     */
    private IdleTimer timer = new IdleTimer(1000L, 1);


    private Yacht addRandomYacht() {
        return addYacht(-1);
    }

    private Yacht addYacht(int index) {
        int yachtIndex = index == -1 ? randomYachtType() : index;

        Yacht part = new Yacht(yachtIndex);
        add(part);

        // A yacht whose art could not be built is removed and reported as null.
        if (part.dob == null) {
            remove(part);
            return null;
        }

        return part;
    }

    private int computeYachtCount() {
        MomentWeather wm = this.context.getWeather();
        float temperature = wm.temperature.value;
        // An unknown temperature counts as a mild 10 degrees. At or below zero, and in any
        // thunderstorm, no yachts sail; otherwise 1 to 30 degrees map onto 1 to 7 yachts.
        if (Float.isNaN(temperature)) temperature = 10;
        if (temperature <= 0) return 0;

        int minYachtCount = 1;
        int maxYachtCount = 7;
        float maxTemperature = 30;
        int value = Math.round(FadeMath.map(temperature, 1, maxTemperature, minYachtCount, maxYachtCount));
        if (wm.sky.thunderstorm.have()) {
            value = 0;
        }

        return value;
    }

    private boolean isSailingTime() {
        // Active only while the current timeline event is "wake" and the weather allows at least
        // one yacht.
        return Assertions.areEqual(timeline.getCurrentEventName(), "wake") && yachtCount != 0;
    }

    private void onLaunchEvent(Event2 e) {
        Yacht yacht = addRandomYacht();
        if (yacht != null) {
            yacht.launch();
        }
        restartTimer();
    }

    private void onUpdateEvent(Event2 event) {
        update();
    }

    private void addInitialYachts() {
        for (int i = 0; i < yachtCount; i++) {
            Yacht yacht = addRandomYacht();
            if (yacht != null) {
                yacht.launchSailing(true);
            }
        }
    }

    private int randomYachtType() {
        float type = (float) Math.random();
        // Channel 2 is chosen 20% of the time, channel 1 40% and channel 0 40%.
        if (type < 0.2f) {
            return 2;
        } else if (type < 0.6f) {
            return 1;
        } else {
            return 0;
        }
    }

    private void restartTimer() {
        // children holds the yachts, so the timer runs only while playing, active and below the
        // target count.
        boolean active = isPlay() && this.active && yachtCount > this.children.size();
        timer.stop();

        if (!active) return;

        float ldScale = getVectorScale();
        float windSpeed = getWindSpeed() * ldScale;

        // The interval shrinks with stronger wind and more yachts: wind 0.8 at scale 1 and a count
        // of 4 give (1/0.8) * 50 * 1000 / 4 = 15625 ms.
        long tLaunch = (long)( (1 / Math.abs(windSpeed)) * 50f * 1000 / yachtCount );
        timer.setDelay(tLaunch);
        timer.reset();
        timer.start();
    }

    private void updateSunTimes() {
        SunRiseSetTime sunTime = this.context.getDay().getSunRiseSetTime();

        long sunrise = sunTime.sunrise;
        long sunset = sunTime.sunset;

        ArrayList<TimedEvent> timeEvents = new ArrayList<TimedEvent>();

        // If either time is 0, no events are set, so isSailingTime never matches "wake". "sleep"
        // comes one hour after sunset. The times are GMT; the timeline runs on local hours.
        if ((sunrise != 0) && (sunset != 0)) {
            float timeZone = this.context.moment.getTimeZone();
            timeEvents.add(new TimedEvent(TimeUtils.getHoursOfDay(TimeUtils.gmtToLocal(sunset, timeZone)) + 1, "sleep"));
            timeEvents.add(new TimedEvent(TimeUtils.getHoursOfDay(TimeUtils.gmtToLocal(sunrise, timeZone)), "wake"));
        }

        timeline.setEvents(timeEvents);
    }

    private void update() {
        boolean activeChanged = false;
        boolean sailingTime = isSailingTime();
        if (this.active != sailingTime) {
            active = sailingTime;
            activeChanged = true;
        }

        boolean countChanged = false;
        int count = this.computeYachtCount();
        if (this.yachtCount != count) {
            yachtCount = count;
            countChanged = true;
        }

        // Any change rebuilds the fleet from scratch instead of adjusting it.
        if (activeChanged || countChanged) {
            removeAll();
            if (active) {
                addInitialYachts();
            }
            restartTimer();
        }
    }

    @Override
    protected void doAttach() {
        updateSunTimes();
        this.yachtCount = computeYachtCount();
        this.active = isSailingTime();
        if (active) {
            addInitialYachts();
        }
        // Listeners are added only after the first population and removed on detach, so a detached
        // manager no longer reacts.
        timeline.onChange.add(updateListener);
        timer.onTick.add(launchListener);
        restartTimer();
    }

    @Override
    protected void doDetach() {
        removeAll();
        timeline.onChange.remove(updateListener);
        timer.onTick.remove(launchListener);
        timer.stop();
    }

    @Override
    protected void doDispose() {
        Timeline timeline = this.timeline;
        if (timeline != null) {
            timeline.dispose();
        }
    }

    @Override
    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
        if (delta.all || delta.day) {
            updateSunTimes();
        }
        // Runs on every context change, since weather alone can change the yacht count.
        update();
    }

    @Override
    protected void doPlay(boolean value) {
        restartTimer();
    }

    @Override
    protected boolean doSpecialEvent(String event) {
        // The "q" special event launches one extra random yacht from an edge, even beyond the
        // target count.
        if (Assertions.areEqual(event, "q")) {
            Yacht part = addYacht(-1);
            if (part != null) {
                part.launch();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void doStart() {
        // doAttach uses the timeline, so doStart has to run first.
        timeline = new Timeline(context.moment);
    }

    float getWindSpeed() {
        float speed = this.context.getWindSpeed();
        // Magnitudes below 4 are raised to 4 with the sign kept (0 becomes -4). The result is then
        // squared with its sign kept and scaled by 0.05, so 2 gives 0.8 and -10 gives -5.
        if (Math.abs(speed) < 4) {
            speed = (speed > 0) ? 4 : -4;
        }
        speed = speed * Math.abs(speed) * 0.05f;
        return speed;
    }

    public SeaLandscape getSea() {
        return (SeaLandscape) parent;
    }

    void recycleYacht(Yacht yacht) {
        yacht.dispose();
        // A replacement starts from an edge only while the fleet is below the target count.
        if (yachtCount > children.size()) {
            Yacht newYacht = addRandomYacht();
            newYacht.launch();
        }
    }

}
