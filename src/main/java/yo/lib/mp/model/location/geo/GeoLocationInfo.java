package yo.lib.mp.model.location.geo;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.event.Event2;
import rs.lib.mp.event.Signal;
import rs.lib.mp.json.JsonHelpers;

/**
 * The location found by the device's geo location: its id, coordinates and the landscape chosen for
 * it. Changes are sent on onChange by apply().
 */
public class GeoLocationInfo {
    public final Signal<Event2> onChange = new Signal<>();

    private String locationId;
    private float latitude = Float.NaN;
    private double altitude = Double.NaN;
    private float accuracy = Float.NaN;
    private float longitude = Float.NaN;
    private String landscape;
    private String seasonId;
    private boolean changed;
    private Thread protectedThread;

    /**
     * Once enabled, the info may only be used on the thread that enabled it.
     */
    public void setMainThreadProtectionEnabled(boolean value) {
        protectedThread = value ? Thread.currentThread() : null;
    }

    private void assertThread() {
        if (protectedThread != null && protectedThread != Thread.currentThread()) {
            throw new IllegalStateException("GeoLocationInfo used on " + Thread.currentThread().getName() + ", expected " + protectedThread.getName());
        }
    }

    public String getLocationId() {
        assertThread();
        return locationId;
    }

    public void setLocationId(String value) {
        assertThread();
        if (value == null ? locationId == null : value.equals(locationId)) return;
        locationId = value;
        changed = true;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    /**
     * Metres above sea level of the last fix, NaN when unknown.
     */
    public double getAltitude() {
        return altitude;
    }

    /**
     * Accuracy of the last fix in metres, NaN when unknown.
     */
    public float getAccuracy() {
        return accuracy;
    }

    public void setAltitudeAndAccuracy(double altitude, float accuracy) {
        this.altitude = altitude;
        this.accuracy = accuracy;
    }

    public void setCoordinates(float latitude, float longitude) {
        assertThread();
        if (this.latitude == latitude && this.longitude == longitude) return;
        this.latitude = latitude;
        this.longitude = longitude;
        changed = true;
    }

    public String getLandscape() {
        return landscape;
    }

    public void setLandscape(String value) {
        assertThread();
        if (value == null ? landscape == null : value.equals(landscape)) return;
        landscape = value;
        changed = true;
    }

    /**
     * The season chosen for the current location; null follows the calendar.
     */
    public String getSeasonId() {
        return seasonId;
    }

    public void setSeasonId(String value) {
        assertThread();
        if (value == null ? seasonId == null : value.equals(seasonId)) return;
        seasonId = value;
        changed = true;
    }

    public void apply() {
        assertThread();
        if (!changed) return;
        changed = false;
        onChange.dispatch(new Event2(Event2.Companion.getCHANGE()));
    }

    /**
     * Reads the saved info; "lastGeoLocation" is the older name of the same node, read when
     * "geoLocation" is missing.
     */
    public void readJson(JsonObject geoLocation, JsonObject lastGeoLocation) {
        JsonObject json = geoLocation != null ? geoLocation : lastGeoLocation;
        if (json == null) return;
        setLocationId(JsonHelpers.getString(json, "id"));
        setCoordinates(JsonHelpers.getFloat(json, "latitude"), JsonHelpers.getFloat(json, "longitude"));
        setLandscape(JsonHelpers.getString(json, "landscape"));
        setSeasonId(JsonHelpers.getString(json, "seasonId"));
    }

    public void writeJson(Map<String, JsonElement> map) {
        JsonHelpers.putString(map, "id", locationId);
        if (!Float.isNaN(latitude)) JsonHelpers.putFloat(map, "latitude", latitude);
        if (!Float.isNaN(longitude)) JsonHelpers.putFloat(map, "longitude", longitude);
        JsonHelpers.putString(map, "landscape", landscape);
        JsonHelpers.putString(map, "seasonId", seasonId);
    }

    @Override
    public String toString() {
        return "id=" + locationId + ", lat=" + latitude + ", lon=" + longitude + ", landscape=" + landscape;
    }
}
