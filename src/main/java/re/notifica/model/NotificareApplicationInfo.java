package re.notifica.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application as the API describes it: its name and, when it uses beacons, its region config.
 */
public class NotificareApplicationInfo {

    private String name;
    private NotificareRegionConfig regionConfig;

    public NotificareApplicationInfo(JSONObject json) throws JSONException {
        // A missing or JSON-null name fails the whole parse.
        if (json.isNull("name")) {
            throw new JSONException("invalid application json value");
        }

        this.name = json.getString("name");
        // optJSONObject gives null for a missing or non-object value, so getRegionConfig returns
        // null then and callers must check it.
        JSONObject regionConfigJSON = json.optJSONObject("regionConfig");
        if (regionConfigJSON != null) {
            this.regionConfig = new NotificareRegionConfig(regionConfigJSON);
        }
    }

    public String getName() {
        return name;
    }

    public NotificareRegionConfig getRegionConfig() {
        return regionConfig;
    }
}
