/*
 * Holds a weather link's url, text and short text, filled from a JSON object by readJson and
 * written back by toJsonObject under the same three keys, so a written object can be read in
 * again.
 */
package yo.lib.mp.model.weather.part;

import java.util.LinkedHashMap;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonHelpers;

public final class WeatherLink {
    private String url;
    /**
     * Has no accessor, so it changes only through readJson and is carried out only by toJsonObject
     * and toString.
     */
    private String shortText;
    private String text;

    public final String getText() {
        return this.text;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void readJson(JsonObject json) {
        if (json == null) {
            this.url = null;
            this.text = null;
            this.shortText = null;
        }
        this.url = JsonHelpers.getString(json, "url");
        this.text = JsonHelpers.getString(json, "text");
        this.shortText = JsonHelpers.getString(json, "shortText");
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final JsonObject toJsonObject() {
        // A LinkedHashMap keeps keys in insertion order, so the output lists url, text, then
        // shortText.
        LinkedHashMap<String, JsonElement> map = new LinkedHashMap<>();
        JsonHelpers.putString(map, "url", this.url);
        JsonHelpers.putString(map, "text", this.text);
        JsonHelpers.putString(map, "shortText", this.shortText);
        return new JsonObject(map);
    }

    public String toString() {
        return "url=\"" + this.url + "\", text=\"" + this.text + "\", shortText=\"" + this.shortText + "\"";
    }
}
