/*
 * Tests location and beacon handling end to end through the shared Notificare instance and the
 * backend stub. Regions and beacons are created through the stub's console. Location fixes are fed
 * through Robolectric's LocationManager shadow. Crossings are played by firing the proximity
 * PendingIntents the library registered. Beacon events are driven by calling BeaconClient's
 * callbacks directly. Each test then awaits the triggers, events or sessions the stub records and
 * asserts on them. The arrive helper must run first in the region tests, because it registers the
 * device and waits for both fences.
 */
package re.notifica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static re.notifica.example.ExampleMain.await;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.DistanceCalculator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import re.notifica.beacon.BeaconClient;
import re.notifica.example.ExampleMain;
import re.notifica.model.NotificareBeacon;

public class LocationTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Coordinates go in GeoJSON order, longitude before latitude; the new region's id is read from
     * the console response.
     */
    private String createRegion(String name, double latitude, double longitude, double radius) throws Exception {
        return stub.console("/region", new JSONObject().put("name", name).put("distance", radius)
                .put("geometry", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(longitude).put(latitude))))
                .getJSONObject("region").getString("_id");
    }

    /**
     * The beacon has triggers enabled and is named "b" plus its minor.
     */
    private String createBeacon(String regionId, int major, int minor) throws Exception {
        return stub.console("/beacon", new JSONObject().put("name", "b" + minor).put("region", regionId)
                .put("major", major).put("minor", minor).put("triggers", true)).getJSONObject("beacon").getString("_id");
    }

    /**
     * Current wall-clock and elapsed-realtime stamps make the fix look fresh.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private void simulate(Location location) {
        // The shadow delivers the fix to whatever listeners the library registered.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * The proximity alert the library set for the region, or null.
     */
    private PendingIntent proximityAlert(String regionId) {
        // The request code and intent must match what the library used, regionId.hashCode() with
        // the transition action; FLAG_NO_CREATE only looks up an existing PendingIntent.
        return PendingIntent.getBroadcast(app, regionId.hashCode(), Notificare.shared().receiverIntent(Notificare.INTENT_ACTION_REGION_TRANSITION), PendingIntent.FLAG_NO_CREATE);
    }

    /**
     * What LocationManager does when the device crosses the fence.
     */
    private void cross(String regionId, boolean entering) throws Exception {
        // The sent intent fills in the entering flag, the extra BaseIntentReceiver reads to pick
        // enter or exit.
        proximityAlert(regionId).send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering));
    }

    private List<JSONObject> triggers(String type) {
        List<JSONObject> result = new ArrayList<>();
        // Iterates over a copy, so triggers recorded during the loop can't disturb it.
        for (JSONObject trigger : new ArrayList<>(stub.triggers)) {
            if (trigger.optString("type").equals(type)) {
                result.add(trigger);
            }
        }
        return result;
    }

    /**
     * Registers, enables location updates and walks into sight of the office and the park.
     */
    private String[] arrive() throws Exception {
        register("device-loc");
        String office = createRegion("Office", 52.3700, 4.8900, 150);
        String park = createRegion("Park", 52.3600, 4.8800, 300);
        Notificare.shared().enableLocationUpdates();
        // About 13 m from the Office centre, well inside its 150 m radius, and about 1.3 km from
        // the Park, outside its 300 m; both still become proximity alerts.
        simulate(fix(52.3701, 4.8901));
        // Fences are set asynchronously after the fix is sent, so the test polls for both
        // PendingIntents.
        await("fences", () -> proximityAlert(office) != null && proximityAlert(park) != null);
        return new String[] {office, park};
    }

    @Test
    public void aFixIsSentAndTheNearestRegionsBecomeProximityAlerts() throws Exception {
        String office = arrive()[0];
        // The fix's latitude must reach the stub's device record.
        assertEquals(52.3701, stub.devices.get("device-loc").getDouble("latitude"), 1e-9);
        Intent alert = shadowOf(proximityAlert(office)).getSavedIntent();
        assertEquals(office, alert.getStringExtra(Notificare.INTENT_EXTRA_REGION_ID));
        // The region radius travels as a float extra, 150 for the Office.
        assertEquals(150f, alert.getFloatExtra(Notificare.INTENT_EXTRA_REGION_RADIUS, 0), 0);

        // Disabling must cancel the proximity alerts, so the FLAG_NO_CREATE lookup returns null.
        Notificare.shared().disableLocationUpdates();
        assertNull(proximityAlert(office));
        assertFalse(Notificare.shared().isLocationUpdatesEnabled());
    }

    @Test
    public void noFixIsSentBeforeTheDeviceIsRegistered() {
        Notificare.shared().enableLocationUpdates();
        Location location = fix(52.37, 4.89);
        simulate(location);
        // The fix is still kept locally even though no device is registered.
        await("fix", () -> Notificare.shared().getCurrentLocation() != null);
        assertEquals(52.37, Notificare.shared().getCurrentLocation().getLatitude(), 1e-9);
        // Requests go out one at a time, so once a later one is answered any fix has been too.
        Notificare.shared().getEventLogger().logStartSession();
        await("a later request", () -> !stub.events("re.notifica.event.application.Open").isEmpty());
        // Idling the main looper lets any queued receiver callbacks log before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // None of the three outcomes of a location upload was logged, so no upload happened.
        assertTrue(ShadowLog.getLogsForTag("DefaultIntentReceiver").stream().noneMatch(log -> Arrays.asList("Successfully updated location", "No updated location", "Error updating location").contains(log.msg)));
    }

    @Test
    public void aRegionIsEnteredOnceAndItsSessionIsSentOnExit() throws Exception {
        String office = arrive()[0];
        String beaconId = createBeacon(office, 1, 2);

        cross(office, true);
        await("enter trigger", () -> triggers("re.notifica.trigger.region.Enter").size() == 1);
        assertEquals(office, triggers("re.notifica.trigger.region.Enter").get(0).getString("target"));
        // Only the id is meant to identify the region here; the position and radius given differ
        // from the real ones.
        assertTrue(Notificare.shared().isInsideGeofence(Notificare.buildGeofence(office, 0, 0, 1)));
        BeaconClient client = Notificare.shared().getBeaconClient();
        // The region's beacons are fetched after entering, so the test polls for them.
        await("beacons", () -> client.getBeacons(office) != null);
        assertEquals(beaconId, client.getBeacons(office).get(0).getBeaconId());
        // ExampleMain records the beacon regions the library starts monitoring.
        await("monitoring", () -> ExampleMain.monitoredRegions.contains(beaconId));

        // A second enter while already inside must not add another Enter trigger, as checked
        // below.
        cross(office, true);
        // Past the minimum time between updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // This fix comes after the wait and should be the one recorded in the session.
        simulate(fix(52.3702, 4.8902));
        cross(office, false);
        await("exit trigger", () -> triggers("re.notifica.trigger.region.Exit").size() == 1);
        await("session", () -> stub.regionSessions.size() == 1);
        assertEquals(1, triggers("re.notifica.trigger.region.Enter").size());
        JSONObject session = stub.regionSessions.get(0);
        assertEquals(office, session.getString("region"));
        assertEquals("device-loc", session.getString("deviceID"));
        // The session's first location is the fix sent after the wait, 52.3702.
        assertEquals(52.3702, session.getJSONArray("locations").getJSONObject(0).getDouble("latitude"), 1e-9);
        assertFalse(Notificare.shared().isInsideGeofence(Notificare.buildGeofence(office, 0, 0, 1)));
    }

    private static Region beaconRegion(NotificareBeacon beacon) {
        // Matches one beacon by UUID, major and minor, under the beacon's id.
        return new Region(beacon.getBeaconId(), Identifier.parse(ExampleMain.PROXIMITY_UUID), Identifier.fromInt(beacon.getMajor()), Identifier.fromInt(beacon.getMinor()));
    }

    @Test
    public void aBeaconIsEnteredOnceAcrossClientsAndExitTriggers() throws Exception {
        String office = arrive()[0];
        createBeacon(office, 1, 2);
        cross(office, true);
        BeaconClient client = Notificare.shared().getBeaconClient();
        await("beacons", () -> client.getBeacons(office) != null);
        NotificareBeacon beacon = client.getBeacons(office).get(0);

        client.didEnterRegion(beaconRegion(beacon));
        // A duplicate enter on the same client must add no second trigger.
        client.didEnterRegion(beaconRegion(beacon));
        await("beacon enter", () -> triggers("re.notifica.trigger.beacon.Enter").size() == 1);

        // A new client, as after a restart, still knows the beacon is entered.
        PendingIntent transitions = PendingIntent.getBroadcast(app, 7, Notificare.shared().receiverIntent(Notificare.INTENT_ACTION_BEACON_TRANSITION), 0);
        BeaconClient restarted = new BeaconClient(ExampleMain.PROXIMITY_UUID, transitions, transitions, 0, 0);
        // The new client is given the same beacon and region before it sees any events.
        restarted.setBeacons(Arrays.asList(beacon), office);
        // This enter comes after the earlier one on another client, and the test expects it to add
        // no trigger.
        restarted.didEnterRegion(beaconRegion(beacon));
        restarted.didExitRegion(beaconRegion(beacon));
        await("beacon exit", () -> triggers("re.notifica.trigger.beacon.Exit").size() == 1);
        assertEquals(1, triggers("re.notifica.trigger.beacon.Enter").size());
        assertEquals(beacon.getBeaconId(), triggers("re.notifica.trigger.beacon.Exit").get(0).getString("target"));
    }

    @Test
    public void rangingReportsBeaconsNearestFirstAndTheSessionIsLogged() throws Exception {
        String office = arrive()[0];
        String farId = createBeacon(office, 1, 1);
        String nearId = createBeacon(office, 1, 2);
        cross(office, true);
        BeaconClient client = Notificare.shared().getBeaconClient();
        await("beacons", () -> client.getBeacons(office) != null);

        // Distance grows with the signal lost: txPower - rssi, in meters.
        Beacon.setDistanceCalculator(new DistanceCalculator() {
            public double calculateDistance(int txPower, double rssi) {
                return txPower - rssi;
            }
        });
        // With this calculator, far is -59 - (-70) = 11 m and near is -59 - (-60) = 1 m, so near
        // (minor 2) must come first.
        Beacon far = new Beacon.Builder().setId1(ExampleMain.PROXIMITY_UUID).setId2("1").setId3("1").setTxPower(-59).setRssi(-70).build();
        Beacon near = new Beacon.Builder().setId1(ExampleMain.PROXIMITY_UUID).setId2("1").setId3("2").setTxPower(-59).setRssi(-60).build();
        List<List<NotificareBeacon>> heard = new ArrayList<>();
        // Collects each ranged list, so the ordering can be checked synchronously.
        client.addRangingListener(heard::add);
        // Clearing the logs ensures only this pass's message can satisfy the await below.
        ShadowLog.clear();

        // Null major and minor match every beacon with this UUID.
        Region all = new Region("all_beacons", Identifier.parse(ExampleMain.PROXIMITY_UUID), null, null);
        client.didEnterRegion(all);
        client.didRangeBeaconsInRegion(Arrays.asList(far, near), all);
        assertEquals(2, heard.get(0).get(0).getMinor());
        assertEquals(1, heard.get(0).get(1).getMinor());
        // The ranged list also reaches the receiver as a broadcast, where the default
        // onRangingBeacons logs its size.
        await("ranged intent", () -> ShadowLog.getLogsForTag("BaseIntentReceiver").stream().anyMatch(log -> log.msg.equals("ranged 2 beacons")));

        // Leaving the all-beacons region ends its ranging session, which is logged as an event.
        client.didExitRegion(all);
        await("beacon session", () -> stub.events("re.notifica.event.beacon.Session").size() == 1);
        assertNotNull(stub.events("re.notifica.event.beacon.Session").get(0).getJSONObject("data").getJSONArray("beacons"));

        // Exiting the region ends its beacon session, which holds the sightings.
        cross(office, false);
        await("region's beacon session", () -> stub.events("re.notifica.event.beacon.Session").size() == 2);
        JSONObject session = stub.events("re.notifica.event.beacon.Session").get(1).getJSONObject("data");
        assertEquals(office, session.getString("key"));
        JSONArray sightings = session.getJSONArray("beacons");
        // Both beacons were sighted; their order in the array is not fixed, so they are compared
        // as sets.
        assertEquals(2, sightings.length());
        assertEquals(new HashSet<>(Arrays.asList(farId, nearId)), new HashSet<>(Arrays.asList(sightings.getJSONObject(0).getString("beacon"), sightings.getJSONObject(1).getString("beacon"))));
    }
}
