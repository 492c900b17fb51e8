package re.notifica.model;

import android.location.Location;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sightings of beacons while a beacon region is entered, logged as one event when it ends.
 * A sighting is kept when the beacon's proximity changed since its last kept sighting, or always
 * when the session is told to always log.
 */
public class NotificareBeaconSession {

    public static String PROXIMITY_IMMEDIATE = "immediate";
    public static String PROXIMITY_NEAR = "near";
    public static String PROXIMITY_FAR = "far";
    public static String PROXIMITY_UNKNOWN = "unknown";

    private String key;
    private boolean alwaysLog;
    private Date start;
    private JSONArray sightings = new JSONArray();
    /**
     * The last kept proximity per beacon id, used to skip repeats when alwaysLog is off.
     */
    private Map<String, String> lastProximity = new HashMap<>();

    public NotificareBeaconSession(String key, boolean alwaysLog) {
        this.key = key;
        this.alwaysLog = alwaysLog;
        this.start = new Date();
    }

    public String getKey() {
        return key;
    }

    /**
     * Proximity zones by the estimated distance in meters: immediate under half a meter, near
     * under three, far beyond; a negative distance (no estimate) is unknown.
     */
    public static String proximity(double distance) {
        if (distance < 0) {
            return PROXIMITY_UNKNOWN;
        } else if (distance < 0.5) {
            return PROXIMITY_IMMEDIATE;
        } else if (distance < 3) {
            return PROXIMITY_NEAR;
        }
        return PROXIMITY_FAR;
    }

    /**
     * Records a sighting of the beacon, with the location when one is known.
     */
    public void addBeacon(NotificareBeacon beacon, Location location) {
        // Without sighting data the distance is -1, which maps to unknown.
        double distance = beacon.getBeaconData() != null ? beacon.getBeaconData().getDistance() : -1;
        String proximity = proximity(distance);
        // A first sighting has no stored proximity, so it is always kept. With near, near, far,
        // the first near and the far are kept.
        if (!alwaysLog && proximity.equals(lastProximity.get(beacon.getBeaconId()))) {
            return;
        }
        // Updated only for kept sightings, so repeats compare against the last kept one.
        lastProximity.put(beacon.getBeaconId(), proximity);

        try {
            JSONObject sighting = new JSONObject();
            sighting.put("beacon", beacon.getBeaconId());
            sighting.put("proximity", proximity);
            sighting.put("distance", distance);
            sighting.put("timestamp", System.currentTimeMillis());
            if (location != null) {
                sighting.put("latitude", location.getLatitude());
                sighting.put("longitude", location.getLongitude());
            }
            sightings.put(sighting);
        } catch (JSONException e) {
            // Only non-finite numbers fail, and the distance is finite.
        }
    }

    /**
     * The session as the beacon session event's data, ending now.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("key", getKey());
        // Epoch milliseconds, like the end below.
        ret.put("sessionStart", start.getTime());
        // The end is taken when this is called, so the session should be serialized once, as the
        // region is left.
        ret.put("sessionEnd", System.currentTimeMillis());
        ret.put("beacons", sightings);
        return ret;
    }
}
