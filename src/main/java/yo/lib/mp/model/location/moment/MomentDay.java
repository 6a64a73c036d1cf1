/*
 * Holds the local day of a MomentModel's moment: its date, season, sunrise, sunset and moon state
 * at local noon. update() recomputes these only when the local day or the location id differs from
 * the ones last used. The season comes from a debug override or from the location's SeasonMap.
 * apply() runs update(), then marks the model's day delta and dispatches onChange. No change means
 * no dispatch.
 */
package yo.lib.mp.model.location.moment;

import java.util.List;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Event2;
import rs.lib.mp.event.Signal;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.climate.SeasonMap;
import yo.lib.mp.model.location.weather.TemperaturePointRange;
import yo.lib.mp.model.weather.WeatherInterval;

/**
 * The local day of the moment of a [MomentModel]: its date, season, sunrise and sunset. onChange
 * is dispatched by apply() when the day changed.
 */
public class MomentDay {
    private static final long DAY_MS = 86400000L;

    public final Signal<Event2> onChange = new Signal<>();

    private final MomentModel model;
    private final SunRiseSetTime sunRiseSetTime = new SunRiseSetTime();
    private final SunMoonState noonState = new SunMoonState();
    private String debugSeasonId;
    private String seasonId;
    private long date;
    private String locationId;
    private boolean changed;

    public MomentDay(MomentModel model) {
        this.model = model;
    }

    public void setDebugSeasonId(String value) {
        debugSeasonId = value;
        // Clearing locationId makes the next update() recompute even on the same day, so the
        // override takes effect.
        locationId = null;
    }

    public String getSeasonId() {
        return seasonId;
    }

    /**
     * Start of the local day, local time.
     */
    public long getDate() {
        return date;
    }

    public SunRiseSetTime getSunRiseSetTime() {
        return sunRiseSetTime;
    }

    public boolean isMoonGrowing() {
        return noonState.isMoonGrowing;
    }

    public boolean isNotableDate(int holiday) {
        LocationInfo info = model.location.getInfo();
        // False when the location has no info.
        return info != null && info.isNotableDate(date, holiday);
    }

    /**
     * The lowest and highest forecast temperatures between two GMT times, null without forecast.
     */
    public TemperaturePointRange findForecastTemperatureRangeGmtForGmtRange(long fromGmt, long toGmt) {
        List<WeatherInterval> intervals = model.location.weather.forecast.getForecastIntervals();
        TemperaturePointRange result = null;
        for (WeatherInterval interval : intervals) {
            // Intervals count by their start only, within the half-open range [fromGmt, toGmt).
            if (interval.getStart() < fromGmt || interval.getStart() >= toGmt) continue;
            // The range is created lazily, so null means no interval started within the range.
            if (result == null) result = new TemperaturePointRange(null, null);
            result.expand(interval.getStart(), interval.getWeather().temperature.value);
        }
        return result;
    }

    /**
     * Recomputes the day when the local date or the location changed.
     */
    void update() {
        LocationInfo info = model.location.getInfo();
        if (info == null) return;
        long localDay = model.moment.getLocalDay();
        // The same day and the same location mean nothing to recompute, and changed stays as it
        // was.
        if (localDay == date && info.getId().equals(locationId)) return;
        date = localDay;
        locationId = info.getId();
        if (debugSeasonId != null) {
            seasonId = debugSeasonId;
        } else {
            SeasonMap seasonMap = info.getSeasonMap();
            // An empty season sequence leaves the season null rather than indexing into it.
            seasonId = seasonMap.getSequence().isEmpty() ? null : seasonMap.getSequence().get(seasonMap.findSeasonIndex(localDay)).getSeasonId();
        }
        double latitude = info.getEarthPosition().getLatitude();
        double longitude = info.getEarthPosition().getLongitude();
        // The time zone is in hours: localDay minus 3 * 3600000 for a zone of 3 gives the GMT
        // start of that local day.
        long dayStartGmt = localDay - (long) (info.getTimeZone() * 3600000L);
        AstroCalculator.INSTANCE.findSunRiseSet(dayStartGmt, latitude, longitude, sunRiseSetTime);
        // The moon state is taken at local noon, dayStartGmt + 43200000, so isMoonGrowing is the
        // same all day.
        AstroCalculator.INSTANCE.compute(dayStartGmt + DAY_MS / 2, latitude, longitude, noonState);
        changed = true;
    }

    public void apply() {
        update();
        if (!changed) return;
        changed = false;
        // The model's day flag is set before the dispatch, so listeners already see it in the
        // model's delta.
        model.requestDelta().day = true;
        onChange.dispatch(new Event(Event2.Companion.getCHANGE()));
    }
}
