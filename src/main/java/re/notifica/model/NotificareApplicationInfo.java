package re.notifica.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application as the API describes it: its id, name and, when it uses beacons, its region
 * config.
 */
public class NotificareApplicationInfo {

    private String id;
    private String name;
    private NotificareRegionConfig regionConfig;

    public NotificareApplicationInfo(JSONObject json) throws JSONException {
        if (json.isNull("_id") || json.isNull("name")) {
            throw new JSONException("invalid application json value");
        }

        this.id = json.getString("_id");
        this.name = json.getString("name");
        JSONObject regionConfigJSON = json.optJSONObject("regionConfig");
        if (regionConfigJSON != null) {
            this.regionConfig = new NotificareRegionConfig(regionConfigJSON);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public NotificareRegionConfig getRegionConfig() {
        return regionConfig;
    }
}
