package yo.lib.mp.model.location;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.json.JsonHelpers;

/**
 * The location the server found from the device's IP address.
 */
public class IpLocationInfo {
    private String locationId;
    private Thread protectedThread;

    /**
     * Once enabled, the info may only be used on the thread that enabled it.
     */
    public void setMainThreadProtectionEnabled(boolean value) {
        protectedThread = value ? Thread.currentThread() : null;
    }

    public String getLocationId() {
        if (protectedThread != null && protectedThread != Thread.currentThread()) {
            throw new IllegalStateException("IpLocationInfo used on " + Thread.currentThread().getName());
        }
        return locationId;
    }

    public void setLocationId(String value) {
        locationId = value;
    }

    public void readJson(JsonObject json) {
        locationId = JsonHelpers.getString(json, "id");
    }

    public void writeJson(Map<String, JsonElement> map) {
        JsonHelpers.putString(map, "id", locationId);
    }

    @Override
    public String toString() {
        return "id=" + locationId;
    }
}
