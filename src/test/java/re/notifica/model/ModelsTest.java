/*
 * Checks that the model classes keep their fields through JSON and Parcel round trips, fill their
 * defaults and reject incomplete JSON. parcel writes a value to a fresh Parcel, rewinds and
 * rebuilds it through the class's CREATOR. assertRejected calls a model's public JSONObject
 * constructor by reflection and expects a JSONException as the cause. Copies are compared by their
 * toJSONObject strings, by equals, or field by field. The Robolectric runner supplies Android's
 * Parcel.
 */
package re.notifica.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.distance.DistanceCalculator;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    private static <T> T parcel(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinds to the start; without this the read would begin after the written data.
        parcel.setDataPosition(0);
        T result = creator.createFromParcel(parcel);
        // The result is built before the parcel goes back to the pool, so it must not depend on
        // the parcel afterwards.
        parcel.recycle();
        return result;
    }

    private static void assertRejected(String json, Class<?> model) throws Exception {
        try {
            // newInstance wraps a constructor's exception in InvocationTargetException, which is
            // why the cause is checked.
            model.getConstructor(JSONObject.class).newInstance(new JSONObject(json));
            // fail throws an AssertionError, which the catch below does not take, so an accepted
            // input fails the test.
            fail(model.getSimpleName() + " accepted " + json);
        } catch (java.lang.reflect.InvocationTargetException e) {
            assertTrue(e.getCause() instanceof JSONException);
        }
    }

    /**
     * A fixture that has every part set, including object data in one content item and a callback
     * action with camera set but no keyboard flag; org.json accepts the single quotes and unquoted
     * keys.
     */
    private static final String NOTIFICATION = "{_id:'n1', time:'2026-03-04T05:06:07.008Z', type:'re.notifica.notification.WebView',"
            + " tags:['a'], segments:['s'], message:'Hi', sound:'ding', extra:{k:'v'}, actionCategory:'cat',"
            + " content:[{type:'text/html', data:'<p>Hi</p>'}, {type:'application/json', data:{n:1}}],"
            + " actions:[{type:'re.notifica.action.Callback', label:'Snap', target:'https://example.com/hook', camera:true}]}";

    private static void assertSameNotification(NotificareNotification expected, NotificareNotification actual) throws JSONException {
        // Compares the serialized forms because equals holds even for notifications whose messages
        // differ, as the minimal-notification test shows.
        assertEquals(expected.toJSONObject().toString(), actual.toJSONObject().toString());
    }

    @Test
    public void aNotificationWithContentAndActionsSurvivesJsonAndParcel() throws Exception {
        NotificareNotification notification = new NotificareNotification(new JSONObject(NOTIFICATION));
        // The time is UTC, whatever the device's zone (the tests run in Asia/Tokyo).
        assertEquals(1772600767008L, notification.getTime().getTime());
        assertEquals("v", notification.getExtra().get("k"));
        // getContent(type) picks items by type, and object data stays a JSONObject.
        assertEquals(1, ((JSONObject) notification.getContent("application/json").get(0).getData()).getInt("n"));
        NotificareAction action = notification.getActions().get(0);
        assertTrue(action.getCamera());
        // A keyboard flag missing from the JSON reads as false.
        assertFalse(action.getKeyboard());
        assertEquals("https://example.com/hook", action.getTarget());

        assertSameNotification(notification, new NotificareNotification(notification.toJSONObject()));
        NotificareNotification parcelled = parcel(notification, NotificareNotification.CREATOR);
        assertSameNotification(notification, parcelled);
        // The Date survives the parcel to the millisecond.
        assertEquals(notification.getTime(), parcelled.getTime());
    }

    @Test
    public void aNotificationNeedsOnlyItsIdAndItsPartsTheirTypes() throws Exception {
        // No time is given, so it defaults to the current time; reading the clock first bounds it
        // from below.
        long before = System.currentTimeMillis();
        NotificareNotification notification = new NotificareNotification(new JSONObject("{_id:'n2'}"));
        assertEquals(NotificareNotification.TYPE_ALERT, notification.getType());
        assertEquals("", notification.getMessage());
        assertTrue(notification.getActions().isEmpty() && notification.getContent().isEmpty() && notification.getTags().isEmpty());
        assertTrue(notification.getTime().getTime() >= before);
        // Equal despite a different message.
        assertEquals(new NotificareNotification(new JSONObject("{_id:'n2', message:'other'}")), notification);

        assertRejected("{message:'no id'}", NotificareNotification.class);
        // An action with a type but no label is rejected.
        assertRejected("{_id:'n3', actions:[{type:'re.notifica.action.Callback'}]}", NotificareNotification.class);
        // A content item without a type is rejected.
        assertRejected("{_id:'n4', content:[{data:'x'}]}", NotificareNotification.class);
    }

    @Test
    public void aDeviceWithoutPositionKeepsNaNThroughJsonAndParcel() throws Exception {
        NotificareDevice device = new NotificareDevice(new JSONObject("{deviceID:'d1', osVersion:'15', appVersion:'1.0', sdkVersion:'1.0', deviceString:'Phone', timeZoneOffset:2}"));
        assertNull(device.getUserId());
        assertTrue(Double.isNaN(device.getLatitude()));
        // A missing latitude reads as NaN and is left out of the JSON rather than written.
        assertFalse(device.toJSONObject().has("latitude"));
        assertTrue(Double.isNaN(parcel(device, NotificareDevice.CREATOR).getLongitude()));

        device.setLatitude(52.5);
        device.setUserId("u1");
        NotificareDevice copy = new NotificareDevice(device.toJSONObject());
        assertEquals(52.5, copy.getLatitude(), 0);
        assertEquals("u1", parcel(copy, NotificareDevice.CREATOR).getUserId());
        // Delta 0 is exact because 2 is stored unchanged.
        assertEquals(2, parcel(copy, NotificareDevice.CREATOR).getTimeZoneOffset(), 0);
        // Without deviceString and timeZoneOffset, the device is rejected.
        assertRejected("{deviceID:'d2', osVersion:'15', appVersion:'1.0', sdkVersion:'1.0'}", NotificareDevice.class);
    }

    @Test
    public void anInboxItemIsItsNotification() throws Exception {
        NotificareNotification notification = new NotificareNotification(new JSONObject(NOTIFICATION));
        // An inbox item with status true and a timestamp of 1234 ms.
        NotificareInboxItem item = new NotificareInboxItem(notification, true, new Date(1234));
        NotificareInboxItem copy = parcel(item, NotificareInboxItem.CREATOR);
        assertEquals(1234, copy.getTimestamp().getTime());
        assertTrue(copy.getStatus());
        assertSameNotification(notification, copy.getNotification());
        // Equal despite a different status and timestamp, since the item compares as its
        // notification.
        assertEquals(item, new NotificareInboxItem(notification, false));
        // The two-argument constructor fills a timestamp itself.
        assertTrue(new NotificareInboxItem(notification, false).getTimestamp() != null);
    }

    @Test
    public void aProductIsOnGooglePlayOnlyWhenItsStoresSaySo() throws Exception {
        NotificareProduct product = new NotificareProduct(new JSONObject("{identifier:'p1', name:'Pro', type:'onetime', date:'2026-01-02T03:04:05.006Z', stores:['AppStore','GooglePlay']}"));
        assertTrue(product.isGooglePlay());
        assertEquals(1767323045006L, product.getDate().getTime());
        NotificareProduct copy = parcel(product, NotificareProduct.CREATOR);
        assertEquals(product.getDate(), copy.getDate());
        assertTrue(copy.isGooglePlay());
        assertEquals(product, copy);
        // "googleplay" in lower case does not count, so the store match is case-sensitive; this
        // product has no date yet is accepted.
        assertFalse(new NotificareProduct(new JSONObject("{identifier:'p2', name:'X', type:'consumable', stores:['googleplay']}")).isGooglePlay());
        // Without stores the product is rejected, since the date alone is shown to be optional.
        assertRejected("{identifier:'p3', name:'X', type:'consumable'}", NotificareProduct.class);
    }

    @Test
    public void aRegionKeepsItsPointRadiusAndDefaults() throws Exception {
        // Coordinates are longitude then latitude, so 52.37 is the latitude; major -3 reads as 0
        // and a missing timezone as "UTC".
        NotificareRegion region = new NotificareRegion(new JSONObject("{_id:'r1', name:'Office', distance:150, major:-3, geometry:{type:'Point', coordinates:[4.89, 52.37]}}"));
        assertEquals(0, region.getMajor());
        assertEquals("UTC", region.getTimezone());
        assertEquals(52.37, region.getGeometry().getLatitude(), 0);
        assertEquals("[4.89,52.37]", region.getGeometry().toJSONObject().getJSONArray("coordinates").toString());

        NotificareRegion copy = parcel(region, NotificareRegion.CREATOR);
        assertEquals(region, copy);
        assertEquals(4.89, copy.getGeometry().getLongitude(), 0);
        assertEquals(150, copy.getDistance(), 0);
        assertEquals(52.37, new NotificareRegion(new JSONObject(region.toJSONObject().toString())).getGeometry().getLatitude(), 0);
        // A non-negative major such as 7 is kept.
        assertEquals(7, new NotificareRegion(new JSONObject("{_id:'r2', name:'Park', distance:1, major:7, timezone:'Europe/Lisbon', geometry:{type:'Point', coordinates:[0, 0]}}")).getMajor());
        assertRejected("{_id:'r3', name:'No point', distance:1}", NotificareRegion.class);
        // A point with a single coordinate is rejected.
        assertRejected("{type:'Point', coordinates:[1]}", NotificarePoint.class);
    }

    @Test
    public void aRegionConfigMayHaveNoProximityUuid() throws Exception {
        NotificareRegionConfig empty = new NotificareRegionConfig(new JSONObject("{proximityUUID:null}"));
        assertNull(empty.getProximityUUID());
        // A JSON null proximityUUID reads as null and is omitted, leaving "{}".
        assertEquals("{}", empty.toJSONObject().toString());
        NotificareRegionConfig config = new NotificareRegionConfig(new JSONObject("{proximityUUID:'2f234454-cf6d-4a0f-adf2-f4911ba9ffa6'}"));
        assertEquals(config.getProximityUUID(), parcel(config, NotificareRegionConfig.CREATOR).getProximityUUID());
    }

    @Test
    public void aUserHoldsEachSegmentOnce() throws Exception {
        NotificareUser user = new NotificareUser(new JSONObject("{userID:'u1', userName:'Ann', segments:['s1']}"));
        assertNull(user.getAccessToken());
        // Trace: the list starts as [s1], adding s1 leaves [s1], adding s2 gives [s1, s2], and
        // removing s1 leaves [s2].
        user.addSegment("s1");
        user.addSegment("s2");
        user.removeSegment("s1");
        NotificareUser copy = parcel(new NotificareUser(user.toJSONObject()), NotificareUser.CREATOR);
        assertEquals("[s2]", copy.getSegments().toString());
        assertEquals("Ann", copy.getUserName());
        // Without userName, the user is rejected.
        assertRejected("{userID:'u2'}", NotificareUser.class);

        NotificareUserSegment segment = new NotificareUserSegment(new JSONObject("{_id:'s1', name:'Fans'}"));
        // A missing description reads as "".
        assertEquals("", segment.getDescription());
        assertEquals(segment, parcel(segment, NotificareUserSegment.CREATOR));
        assertEquals("Fans", parcel(segment, NotificareUserSegment.CREATOR).getName());
    }

    @Test
    public void aUserPreferenceSelectsItsOptionsBySegment() throws Exception {
        NotificareUserPreference preference = new NotificareUserPreference(new JSONObject("{_id:'pr1', label:'Topics', preferenceType:'choice', indexPosition:2,"
                + " preferenceOptions:[{label:'Sport', userSegment:'s1'}, {label:'News', userSegment:'s2', selected:true}]}"));
        // An option without "selected" defaults to unselected.
        assertFalse(preference.getPreferenceOptions().get(0).isSelected());
        preference.selectSegment("s1");
        preference.deselectSegment("s2");
        // A segment no option uses changes nothing and throws nothing.
        preference.selectSegment("unknown");
        assertTrue(preference.getPreferenceOptions().get(0).isSelected());
        assertFalse(preference.getPreferenceOptions().get(1).isSelected());

        NotificareUserPreference copy = parcel(preference, NotificareUserPreference.CREATOR);
        // containsUserSegment takes a segment object or a segment id string.
        assertTrue(copy.containsUserSegment(new NotificareUserSegment(new JSONObject("{_id:'s2', name:'News'}"))));
        assertFalse(copy.containsUserSegment("s3"));
        assertTrue(copy.getPreferenceOptions().get(0).isSelected());
        assertEquals(2, copy.getIndexPosition());
        NotificareUserPreferenceOption option = parcel(copy.getPreferenceOptions().get(1), NotificareUserPreferenceOption.CREATOR);
        assertEquals("News", option.getLabel());
        assertEquals("s2", new NotificareUserPreferenceOption(option.toJSONObject()).getUserSegmentId());
        // Selections made in code survive a JSON round trip.
        NotificareUserPreference reparsed = new NotificareUserPreference(new JSONObject(preference.toJSONObject().toString()));
        assertTrue(reparsed.getPreferenceOptions().get(0).isSelected());
        assertEquals("s2", reparsed.getPreferenceOptions().get(1).getUserSegmentId());
        // Without preferenceType, the preference is rejected.
        assertRejected("{_id:'pr2', label:'No type', indexPosition:0, preferenceOptions:[]}", NotificareUserPreference.class);
    }

    @Test
    public void aBeaconCarriesItsSightingThroughParcel() throws Exception {
        NotificareBeacon beacon = new NotificareBeacon(new JSONObject("{_id:'b1', name:'Door', region:'r1', major:1, minor:2}"));
        // A missing triggers flag reads as false.
        assertFalse(beacon.getTriggers());
        assertEquals("r1", new NotificareBeacon(beacon.toJSONObject()).getRegionId());
        // The sighting's id2 and id3 match the beacon's major 1 and minor 2; the rssi is -60.
        beacon.setBeaconData(new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3("2").setRssi(-60).build());

        NotificareBeacon copy = parcel(beacon, NotificareBeacon.CREATOR);
        assertEquals(beacon, copy);
        assertEquals(2, copy.getMinor());
        assertEquals(-60, copy.getBeaconData().getRssi());
        // The sighting's identifiers and rssi survive the parcel along with the beacon.
        assertEquals(2, copy.getBeaconData().getId3().toInt());
        assertRejected("{_id:'b2', major:1, minor:2}", NotificareBeacon.class);
    }

    @Test
    public void aBeaconSessionKeepsProximityChangesOrEverySightingWhenAlwaysLogging() throws Exception {
        // Distance becomes -rssi/10, so rssi -20, -21 and -60 give 2.0, 2.1 and 6.0.
        Beacon.setDistanceCalculator(new DistanceCalculator() {
            public double calculateDistance(int txPower, double rssi) {
                return -rssi / 10;
            }
        });
        NotificareBeacon beacon = new NotificareBeacon(new JSONObject("{_id:'b1', region:'r1', major:1, minor:2}"));
        NotificareBeaconSession changes = new NotificareBeaconSession("r1", false);
        NotificareBeaconSession always = new NotificareBeaconSession("r1", true);
        // The same beacon object is re-sighted three times with new data, feeding both sessions
        // identically.
        for (int rssi : new int[] {-20, -21, -60}) {
            beacon.setBeaconData(new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3("2").setRssi(rssi).build());
            changes.addBeacon(beacon, null);
            always.addBeacon(beacon, null);
        }
        // The always-logging session keeps all three sightings.
        assertEquals(3, always.toJSONObject().getJSONArray("beacons").length());
        JSONObject json = changes.toJSONObject();
        // Only proximity changes are kept: -20 and -21 give the same NEAR reading, so the second
        // is dropped, and -60 switches to FAR.
        assertEquals(2, json.getJSONArray("beacons").length());
        assertEquals(NotificareBeaconSession.PROXIMITY_NEAR, json.getJSONArray("beacons").getJSONObject(0).getString("proximity"));
        assertEquals(NotificareBeaconSession.PROXIMITY_FAR, json.getJSONArray("beacons").getJSONObject(1).getString("proximity"));
        // The session's key is the region id it was created with.
        assertEquals("r1", json.getString("key"));
    }
}
