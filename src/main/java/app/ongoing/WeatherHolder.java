package app.ongoing;

import rs.lib.mp.time.Moment;

import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.moment.MomentModel;

/**
 * Holds the weather the ongoing notification shows: its own location, the moment model of that
 * location and the moment picked in the notification (live unless a forecast item is selected).
 */
class WeatherHolder {
    private final Location location = new Location("ongoing notification");
    private final MomentModel momentModel = new MomentModel(location, "ongoing notification");
    private final Moment moment = new Moment();

    public Location getLocation() {
        return location;
    }

    public MomentModel getMomentModel() {
        return momentModel;
    }

    public Moment getMoment() {
        return moment;
    }

    /**
     * The moment model goes before the location it wraps.
     */
    public void dispose() {
        momentModel.dispose();
        location.dispose();
    }
}
