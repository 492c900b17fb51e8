/*
 * Wraps the AltBeacon BeaconManager so it can monitor and range beacons whose first identifier is
 * the configured proximity UUID, and reports what it finds through two PendingIntents and a list
 * of ranging listeners. The constructor binds the manager. onBeaconServiceConnect then registers
 * this object for monitor and range callbacks. Callers must load beacons for a region id with
 * setBeacons or addBeacons before startMonitoringBeacons has anything to watch. Ids of beacon
 * regions the device is inside are kept in a set that is mirrored to the saved-state preferences,
 * so an enter intent is not sent twice, even across restarts. Ranged beacons are also gathered
 * into sessions keyed by string, which are logged when they end.
 */
package re.notifica.beacon;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.RemoteException;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.RangedBeacon;
import org.json.JSONArray;
import org.json.JSONException;

import re.notifica.Notificare;
import re.notifica.model.NotificareBeacon;
import re.notifica.model.NotificareBeaconSession;
import re.notifica.model.NotificareRegion;
import re.notifica.util.Log;

/**
 * Acts as the manager's consumer, monitor notifier and range notifier. All three roles only take
 * effect once the service connects and onBeaconServiceConnect registers this object.
 */
public class BeaconClient implements BeaconConsumer, MonitorNotifier, RangeNotifier {
    /**
     * Static fields
     */
    private static final String TAG = BeaconClient.class.getSimpleName();
    /**
     * Key in the saved-state preferences whose value is the entered-id set, written as a JSON
     * array string.
     */
    private static final String SAVED_STATE_KEY_ENTERED_BEACONS = "enteredBeacons";
    
    /**
     * Values placed in the BeaconTransition extra of the transition intent. didEnterRegion sends
     * ENTER and didExitRegion sends EXIT.
     */
    public static final int TRANSITION_ENTER = 0;
    public static final int TRANSITION_EXIT = 1;
    /**
     * AltBeacon layout string: matcher bytes 2-3 must equal 0215, and three identifiers are read
     * from bytes 4-19, 20-21 and 22-23. The power byte is byte 24. id2 and id3 are the major and
     * minor compared in didRangeBeaconsInRegion.
     */
    private final static String BEACON_LAYOUT_APPLE = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    /**
     * Sample expiration in milliseconds, applied when the constructor receives zero or a negative
     * value.
     */
    private final static int DEFAULT_SAMPLE_EXPIRATION = 10000;

    /**
     * Private fields
     */
    private String proximityUUID;
    /**
     * Starts as true, so startMonitoringBeacons does not range until setBackgroundMode(false) is
     * called, either directly or from onBeaconServiceConnect.
     */
    private Boolean backgroundMode = true;
    private PendingIntent transitionIntent;
    private PendingIntent rangingIntent;
    /**
     * Holds the unique ids of per-beacon regions currently entered. Every change is written
     * through storeEnteredBeacons.
     */
    private Set<String> enteredBeaconIds;

    private BeaconManager beaconManager;

    /**
     * Two indexes over the same beacon objects, one by region id and one by beacon id. The
     * beacon-id index is what ties a monitored Region's unique id back to a beacon.
     */
    private Map<String, List<NotificareBeacon>> beaconsPerRegion;
    private Map<String, NotificareBeacon> beaconsPerUniqueId;
    private Map<String, NotificareBeaconSession> beaconSessions = new HashMap<>();

    private List<BeaconRangingListener> rangingListeners;
    /**
     * The latest ranging result, sorted nearest first. didRangeBeaconsInRegion refills it in place
     * rather than replacing it.
     */
    private List<NotificareBeacon> rangedBeacons;

    /**
     * AltBeacon constants
     */
    private static final String ALL_BEACONS = "all_beacons";
    
    /**
     * A scanInterval or sampleExpiration of zero or less falls back to the manager default and to
     * DEFAULT_SAMPLE_EXPIRATION respectively.
     */
    public BeaconClient(
            final String proximityUUID,
            PendingIntent transitionIntent,
            PendingIntent rangingIntent,
            long scanInterval,
            long sampleExpiration
    ) {
        this.proximityUUID = proximityUUID;
        this.transitionIntent = transitionIntent;
        this.rangingIntent = rangingIntent;
        
        // Set up our beacon manager.
        beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
        // The parser is appended to the manager's own list, so a new entry is added every time a
        // client is constructed.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(BEACON_LAYOUT_APPLE));

        // Override base options, if configured.
        if (scanInterval > 0) {
            beaconManager.setBackgroundBetweenScanPeriod(scanInterval);
        }

        if (sampleExpiration > 0) {
            // This setter is static, so the expiration applies to every ranged beacon in the
            // process, not just to this client.
            RangedBeacon.setSampleExpirationMilliseconds(sampleExpiration);
        } else {
            RangedBeacon.setSampleExpirationMilliseconds(DEFAULT_SAMPLE_EXPIRATION);
        }

        // Init our beacon maps and load entered beacons.
        beaconsPerRegion = new HashMap<>();
        beaconsPerUniqueId = new HashMap<>();
        rangedBeacons = new ArrayList<>();
        // Entered ids are read before binding, so enter events after a restart are compared
        // against ids from earlier runs.
        enteredBeaconIds = loadEnteredBeacons();

        // Reset listener list.
        rangingListeners = new ArrayList<>();

        // Bind the beacon manager to this class.
        beaconManager.bind(this);
    }
    
    /**
     * Order matters here. clearBeacons marks monitored regions as outside while the manager still
     * knows them, and only then are the ids cleared, the empty set persisted and the manager
     * unbound.
     */
    public void dispose() {
        // Clear monitored and ranged regions.
        clearBeacons();
        rangedBeacons.clear();
        
        // Clear stored entered beacon ids.
        enteredBeaconIds.clear();
        // Persists an empty array, so the next constructor starts with no entered beacons.
        storeEnteredBeacons(enteredBeaconIds);

        // Clear all listeners.
        rangingListeners.clear();

        // Unbind the beacon manager from this class.
        beaconManager.unbind(this);
    }

    /**
     * Ranging listeners.
     *
     */
    public void addRangingListener(BeaconRangingListener listener) {
        rangingListeners.add(listener);
    }

    public void removeRangingListener(BeaconRangingListener listener) {
        rangingListeners.remove(listener);
    }

    /**
     * Background mode.
     */
    public Boolean getBackgroundMode() {
        return backgroundMode;
    }

    /**
     * true stops ranging in every ranged region, while false starts ranging the UUID-wide region.
     * The mode is stored before the manager calls, so startMonitoringBeacons sees it even if a
     * RemoteException is logged.
     */
    public void setBackgroundMode(Boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
        beaconManager.setBackgroundMode(backgroundMode);

        try {
            if (backgroundMode) {
                // trigger a stopRanging on beaconManager
                Collection<Region> rangedRegions = beaconManager.getRangedRegions();

                for (Region region : rangedRegions) {
                    beaconManager.stopRangingBeaconsInRegion(region);
                }
            } else {
                startRangingBeacons();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Can't change background mode to " + backgroundMode.toString() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Monitored beacon management.
     */

    public List<NotificareBeacon> getBeacons(String regionId) {
        // Returns null for a region id never loaded. startMonitoringBeacons and
        // stopMonitoringBeacons then do nothing.
        return beaconsPerRegion.get(regionId);
    }

    public List<NotificareBeacon> getBeacons() {
        // Returns a new list with one entry per beacon id. A later beacon with the same id
        // replaces the earlier one.
        return new ArrayList<NotificareBeacon>(beaconsPerUniqueId.values());
    }
    
    public void setBeacons(List<NotificareBeacon> beacons, String regionId) {
        Log.d(TAG, "adding beacons for " + regionId);
        // Stores the caller's list itself, so a later addBeacons for this region appends to that
        // list. Entries from a previous list for the region stay in beaconsPerUniqueId.
        beaconsPerRegion.put(regionId, beacons);

        for (NotificareBeacon beacon : beacons) {
            beaconsPerUniqueId.put(beacon.getBeaconId(), beacon);
        }
    }

    public void addBeacons(List<NotificareBeacon> beacons) {
        for (NotificareBeacon beacon : beacons) {
            // Creates the region list lazily, so beacons from several regions can come in one
            // call.
            if (!beaconsPerRegion.containsKey(beacon.getRegionId())) {
                beaconsPerRegion.put(beacon.getRegionId(), new ArrayList<NotificareBeacon>());
            }

            // Each beacon goes into both maps, matching what setBeacons does.
            beaconsPerRegion.get(beacon.getRegionId()).add(beacon);
            beaconsPerUniqueId.put(beacon.getBeaconId(), beacon);
        }
    }
    
    /**
     * Empties both indexes, stops all ranging, and stops monitoring each region after marking it
     * outside. No exit intents are sent.
     */
    public void clearBeacons() {
        beaconsPerUniqueId.clear();
        beaconsPerRegion.clear();

        try {
            for (Region beaconRegion : beaconManager.getRangedRegions()) {
                beaconManager.stopRangingBeaconsInRegion(beaconRegion);
            }

            for (Region beaconRegion : beaconManager.getMonitoredRegions()) {
                // Set entered beacons to exited.
                setOutsideRegion(beaconRegion);

                // Close all regions.
                beaconManager.stopMonitoringBeaconsInRegion(beaconRegion);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Can't clear beacons: " + e.getMessage(), e);
        }
    }

    /**
     * Ranging beacon management.
     *
     */

    public List<NotificareBeacon> getRangedBeacons() {
        return this.rangedBeacons;
    }

    protected void setRangedBeacons(List<NotificareBeacon> rangedBeacons) {
        this.rangedBeacons = rangedBeacons;
    }

    /**
     * Entry / exit management used to keep beacon state.
     *
     */

    private void storeEnteredBeacons(Set<String> uniqueIds) {
        // Builds the JSON array from the set's strings. commit writes synchronously, so the file
        // is current when this returns.
        JSONArray beacons = new JSONArray(uniqueIds);
        SharedPreferences.Editor editor = Notificare.shared().getSavedState().edit();
        editor.putString(SAVED_STATE_KEY_ENTERED_BEACONS, beacons.toString());
        editor.commit();
    }

    private Set<String> loadEnteredBeacons() {
        // A missing value gives an empty set. If the JSON cannot be parsed, the error is logged
        // and the set holds only entries read before the failure.
        String savedState = Notificare.shared().getSavedState().getString(SAVED_STATE_KEY_ENTERED_BEACONS, null);
        Set<String> result = new HashSet<>();

        if (savedState != null) {
            try {
                JSONArray beacons = new JSONArray(savedState);

                for (int i = 0; i < beacons.length(); ++i) {
                    result.add(beacons.getString(i));
                }
            } catch (JSONException e) {
                Log.e(TAG, "could not load entered beacons");
            }
        }

        return result;
    }

    public boolean isInsideRegion(Region region) {
        // Keyed by the Region unique id, which equals the beacon id for per-beacon regions.
        return enteredBeaconIds.contains(region.getUniqueId());
    }

    public void setInsideRegion(Region region) {
        enteredBeaconIds.add(region.getUniqueId());
        storeEnteredBeacons(enteredBeaconIds);
    }

    public void setOutsideRegion(Region region) {
        enteredBeaconIds.remove(region.getUniqueId());
        storeEnteredBeacons(enteredBeaconIds);
    }

    /**
     * Beacon session management & logging
     *
     */
    public void startBeaconSession(String key) {
        // Restarting an open key first ends the old session, which logs it, so no session is
        // silently dropped.
        if (beaconSessions.get(key) != null) {
            endBeaconSession(key);
        }

        boolean alwaysLog = Notificare.shared().shouldAlwaysLogBeacons();
        beaconSessions.put(key, new NotificareBeaconSession(key, alwaysLog));
    }

    public void updateBeaconSession(NotificareBeacon beacon) {
        // Starts a session on demand for the beacon's region id, so ranging works even without a
        // prior enter event for that key.
        if (beaconSessions.get(beacon.getRegionId()) == null) {
            startBeaconSession(beacon.getRegionId());
        }

        // Each ranged sample is recorded together with the current location from Notificare.
        beaconSessions.get(beacon.getRegionId()).addBeacon(beacon, Notificare.shared().getCurrentLocation());
    }

    public void endBeaconSession(String key) {
        // Hands the session under key to the event logger, then forgets it. A later update for
        // that key opens a fresh session.
        Notificare.shared().getEventLogger().logBeaconSession(beaconSessions.get(key));
        beaconSessions.remove(key);
    }

    /**
     * Monitoring & ranging code.
     *
     */
    public void startMonitoringBeacons(Geofence geofence) {
        // The geofence request id is used as the region id, so it must match the id passed to
        // setBeacons.
        startMonitoringBeacons(geofence.getRequestId());
    }

    public void startMonitoringBeacons(NotificareRegion region) {
        startMonitoringBeacons(region.getRegionId());
    }
    
    /**
     * Requires beacons loaded for regionId. Otherwise nothing is monitored and no error is raised.
     */
    public void startMonitoringBeacons(String regionId) {
        List<NotificareBeacon> beacons = getBeacons(regionId);
        
        if (beacons != null) {
            try {
                // Bootstrap.
                Region allBeaconsRegion = new Region(ALL_BEACONS, Identifier.parse(proximityUUID), null, null);
                beaconManager.startMonitoringBeaconsInRegion(allBeaconsRegion);

                // Monitor each triggering beacon as its own region.
                for (NotificareBeacon beacon : beacons) {
                    // Only beacons with getTriggers true get their own region. The beacon id is
                    // used as the region's unique id, which is how the callbacks look the beacon
                    // back up.
                    if (beacon.getTriggers()) {
                        Region beaconRegion = new Region(beacon.getBeaconId(), Identifier.parse(proximityUUID), Identifier.fromInt(beacon.getMajor()), Identifier.fromInt(beacon.getMinor()));
                        beaconManager.startMonitoringBeaconsInRegion(beaconRegion);
                    }
                }

                // In foreground mode ranging starts at once. Otherwise it waits until background
                // mode is switched off.
                if (!backgroundMode) {
                    startRangingBeacons();
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Can't set up bootstrap regions: " + e.getMessage(), e);
            }
        }
    }

    public void stopMonitoringBeacons(Geofence geofence) {
        stopMonitoringBeacons(geofence.getRequestId());
    }

    public void stopMonitoringBeacons(NotificareRegion region) {
        stopMonitoringBeacons(region.getRegionId());
    }
    
    public void stopMonitoringBeacons(String regionId) {
        List<NotificareBeacon> beacons = getBeacons(regionId);
        if (beacons != null) {
            try {
                // Clear bootstrap.
                Region allBeaconsRegion = new Region(ALL_BEACONS, Identifier.parse(proximityUUID), null, null);
                // The bootstrap region is identical for every region id, so stopping one region id
                // also stops UUID-wide monitoring for the others.
                beaconManager.stopMonitoringBeaconsInRegion(allBeaconsRegion);

                for (NotificareBeacon beacon : beacons) {
                    if (beacon.getTriggers()) {
                        Region beaconRegion = new Region(beacon.getBeaconId(), Identifier.parse(proximityUUID), Identifier.fromInt(beacon.getMajor()), Identifier.fromInt(beacon.getMinor()));
                        beaconManager.stopMonitoringBeaconsInRegion(beaconRegion);
                        // Clears the entered state without sending an exit intent. A later enter
                        // therefore produces a new enter transition.
                        setOutsideRegion(beaconRegion);
                    }
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Can't set up monitoring regions: " + e.getMessage(), e);
            }
        }
    }

    public void startRangingBeacons() {
        // Uses the same UUID-wide region as the bootstrap, so every major and minor is ranged.
        Region region = new Region(ALL_BEACONS, Identifier.parse(proximityUUID), null, null);

        try {
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            Log.e(TAG, "Can't start ranging beacons: " + e.getMessage(), e);
        }
    }

    public void stopRangingBeacons() {
        try {
            Collection<Region> rangedRegions = beaconManager.getRangedRegions();

            for (Region region : rangedRegions) {
                beaconManager.stopRangingBeaconsInRegion(region);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Can't stop ranging beacons: " + e.getMessage(), e);
        }
    }

    /**
     * RangeNotifier
     *
     */
    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        // This local list shadows the field. The field is only refilled after sorting.
        ArrayList<NotificareBeacon> rangedBeacons = new ArrayList<>();

        for (Beacon monitoredBeacon : beacons) {
            for (NotificareBeacon beacon : beaconsPerUniqueId.values()) {
                // Matching uses major and minor only, because the ranged region already fixes the
                // UUID. Each detection is checked against every known beacon. For example, two
                // loaded beacons with major 1 and minor 2 in different regions are both added for
                // one detection.
                if (monitoredBeacon.getId2().toInt() == beacon.getMajor() && monitoredBeacon.getId3().toInt() == beacon.getMinor()) {
                    beacon.setBeaconData(monitoredBeacon);
                    rangedBeacons.add(beacon);
                    // The session key is the matched beacon's region id, so samples are grouped
                    // per region.
                    updateBeaconSession(beacon);
                }
            }
        }

        // Sort by proximity.
        Collections.sort(rangedBeacons, new Comparator<NotificareBeacon>() {
            @Override
            public int compare(NotificareBeacon lhs, NotificareBeacon rhs) {
                // Sorts by the distance AltBeacon estimates for each beacon, nearest first. For
                // example, 0.8 m comes before 3.5 m.
                return Double.compare(lhs.getBeaconData().getDistance(), rhs.getBeaconData().getDistance());
            }
        });

        // Refills the existing list so anyone holding the list from getRangedBeacons sees the new
        // result.
        this.rangedBeacons.clear();
        this.rangedBeacons.addAll(rangedBeacons);
        
        for (BeaconRangingListener listener : rangingListeners) {
            listener.onRangingBeacons(rangedBeacons);
        }

        // Dispatch pending intent.
        Intent i = new Intent();
        // The intent is sent on every ranging callback, even when no known beacon matched and the
        // list is empty.
        i.putParcelableArrayListExtra("re.notifica.intent.extra.Beacons", rangedBeacons);
        try {
            this.rangingIntent.send(this.getApplicationContext(), 0, i);
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "ranging intent canceled", e);
        }
    }

    /**
     * MonitorNotifier
     *
     */
    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        Log.d(TAG, "determined state for region " + region.getUniqueId());
    }

    @Override
    public void didEnterRegion(Region region) {
        Log.i(TAG, "enter beacon region");

        // The bootstrap region only opens a session. Per-beacon regions are the ones that produce
        // transitions.
        if (region.getUniqueId().equals(ALL_BEACONS)) {
            Log.d(TAG, "entered a region with beacons with proximityUUID " + region.getId1().toString());
            startBeaconSession(region.getUniqueId());
        } else {
            // Regions whose id is not a loaded beacon id, for example after clearBeacons, are
            // ignored.
            if (beaconsPerUniqueId.containsKey(region.getUniqueId())) {
                // Sends ENTER only when the id is not already stored as entered. Because that set
                // is persisted, a repeat enter after a restart is suppressed.
                if (!isInsideRegion(region)) {
                    setInsideRegion(region);

                    Intent i = new Intent();
                    i.putExtra("re.notifica.intent.extra.Beacon", beaconsPerUniqueId.get(region.getUniqueId()));
                    i.putExtra("re.notifica.intent.extra.BeaconTransition", TRANSITION_ENTER);

                    try {
                        transitionIntent.send(getApplicationContext(), 0, i);
                    } catch (PendingIntent.CanceledException e) {
                        Log.e(TAG, "transition intent canceled", e);
                    }
                }
            }
        }
    }

    @Override
    public void didExitRegion(Region region) {
        Log.i(TAG, "exit beacon region");

        if (region.getUniqueId().equals(ALL_BEACONS)) {
            Log.d(TAG, "exited a region with beacons with proximityUUID " + region.getId1().toString());

            // Ends the session keyed by the bootstrap id. Sessions started per region id by
            // updateBeaconSession stay open.
            endBeaconSession(region.getUniqueId());
        } else {
            if (beaconsPerUniqueId.containsKey(region.getUniqueId())) {
                // An exit is sent whenever the beacon is known, without checking isInsideRegion
                // first.
                setOutsideRegion(region);
                
                Intent i = new Intent();
                i.putExtra("re.notifica.intent.extra.Beacon", beaconsPerUniqueId.get(region.getUniqueId()));
                i.putExtra("re.notifica.intent.extra.BeaconTransition", TRANSITION_EXIT);
                
                try {
                    transitionIntent.send(getApplicationContext(), 0, i);
                } catch (PendingIntent.CanceledException e) {
                    Log.e(TAG, "transition intent canceled", e);
                }
            }
        }
    }

    /**
     * BeaconConsumer
     *
     */
    @Override
    public boolean bindService(Intent intent, ServiceConnection conn, int mode) {
        // Binding, unbinding and the context all go through Notificare's application context.
        return getApplicationContext().bindService(intent, conn, mode);
    }

    @Override
    public Context getApplicationContext() {
        return Notificare.shared().getApplicationContext();
    }

    @Override
    public void onBeaconServiceConnect() {
        // Registers this object for both callback kinds once the service is up. The background
        // mode is set here only if the manager has none yet, chosen from whether the app is in the
        // foreground.
        if (beaconManager != null) {
            beaconManager.setMonitorNotifier(this);
            beaconManager.setRangeNotifier(this);

            if (beaconManager.isBackgroundModeUninitialized()) {
                setBackgroundMode(!Notificare.shared().isForeground());
            }
        }
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        getApplicationContext().unbindService(conn);
    }
}
