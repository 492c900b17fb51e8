/*
 * STAND-IN for the push service's REST API, which can't be had here. A small HTTP server on the
 * JDK's com.sun.net.httpserver, on a free localhost port, serving the routes the library calls and
 * keeping in memory what it is sent: the application, devices with their tags, time zone and
 * location, notifications, regions and beacons (created by POST, as the service's console would),
 * events, triggers, region sessions, replies and uploads. It answers from what it holds.
 */
package re.notifica.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStub {

    private final HttpServer server;
    private final String authorization;
    private final JSONObject application;
    private int nextId = 1;

    public final Map<String, JSONObject> devices = new LinkedHashMap<>();
    public final Map<String, JSONObject> notifications = new LinkedHashMap<>();
    public final Map<String, JSONObject> regions = new LinkedHashMap<>();
    public final List<JSONObject> beacons = new ArrayList<>();
    public final List<JSONObject> events = new ArrayList<>();
    public final List<JSONObject> triggers = new ArrayList<>();
    public final List<JSONObject> regionSessions = new ArrayList<>();
    public final List<JSONObject> replies = new ArrayList<>();
    public final Map<String, byte[]> uploads = new LinkedHashMap<>();

    /**
     * Serves one application, answering only requests authenticated with its key and secret.
     */
    public BackendStub(String appKey, String appSecret, JSONObject application) throws IOException {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((appKey + ":" + appSecret).getBytes("UTF-8"));
        this.application = application;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Forgets everything but the application.
     */
    public synchronized void reset() {
        devices.clear();
        notifications.clear();
        regions.clear();
        beacons.clear();
        events.clear();
        triggers.clear();
        regionSessions.clear();
        replies.clear();
        uploads.clear();
    }

    /**
     * The events of one type, in the order they came.
     */
    public synchronized List<JSONObject> events(String type) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject event : events) {
            if (type.equals(event.optString("type"))) {
                result.add(event);
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                answer = new JSONObject().put("error", "unauthorized");
            } else {
                byte[] body = readAll(exchange.getRequestBody());
                synchronized (this) {
                    answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(), body,
                            exchange.getRequestHeaders().getFirst("Content-Type"));
                }
                if (answer == null) {
                    status = 404;
                    answer = new JSONObject().put("error", "not found");
                }
            }
        } catch (JSONException e) {
            status = 400;
            answer = new JSONObject();
        }
        byte[] bytes = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JSONObject route(String method, String path, String query, byte[] raw, String contentType) throws JSONException, IOException {
        String[] parts = path.substring(1).split("/");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = URLDecoder.decode(parts[i], "UTF-8");
        }
        String route = method + " /" + parts[0] + (parts.length > 1 ? "/" + parts[1] : "");
        JSONObject body = contentType != null && contentType.startsWith("application/json") && raw.length > 0 ? new JSONObject(new String(raw, "UTF-8")) : new JSONObject();

        if (route.equals("GET /application/info")) {
            return new JSONObject().put("application", application);
        } else if (route.equals("POST /device")) {
            return registerDevice(body);
        } else if (parts[0].equals("device") && parts.length > 1) {
            JSONObject device = devices.get(parts[1]);
            if (device == null) {
                return null;
            } else if (method.equals("DELETE") && parts.length == 2) {
                devices.remove(parts[1]);
                return new JSONObject();
            } else if (method.equals("PUT") && parts.length == 2) {
                for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    device.put(key, body.get(key));
                }
                return new JSONObject().put("device", device);
            } else if (parts.length == 3) {
                return deviceRoute(method, parts[2], device, body);
            }
        } else if (route.equals("POST /notification")) {
            JSONObject notification = new JSONObject(body.toString()).put("_id", newId("notification")).put("time", now());
            notifications.put(notification.getString("_id"), notification);
            return new JSONObject().put("notification", notification);
        } else if (route.startsWith("GET /notification/") && parts.length == 2) {
            JSONObject notification = notifications.get(parts[1]);
            return notification == null ? null : new JSONObject().put("notification", notification);
        } else if (route.equals("POST /event")) {
            events.add(body);
            return new JSONObject();
        } else if (route.equals("POST /trigger")) {
            triggers.add(body);
            return new JSONObject();
        } else if (route.equals("POST /regionsession")) {
            regionSessions.add(body);
            return new JSONObject();
        } else if (route.equals("POST /reply/notification") && parts.length == 3 && notifications.containsKey(parts[2])) {
            replies.add(body.put("notification", parts[2]));
            return new JSONObject();
        } else if (route.equals("POST /upload/notification") && parts.length == 3 && notifications.containsKey(parts[2])) {
            String filename = "/" + parts[2] + "/" + newId("upload") + (contentType != null && contentType.endsWith("jpeg") ? ".jpg" : "");
            uploads.put(filename, raw);
            return new JSONObject().put("filename", filename);
        } else if (route.equals("POST /region")) {
            JSONObject region = new JSONObject(body.toString()).put("_id", newId("region"));
            regions.put(region.getString("_id"), region);
            return new JSONObject().put("region", region);
        } else if (route.equals("GET /region/bylocation") && parts.length == 4) {
            return nearestRegions(Double.parseDouble(parts[2]), Double.parseDouble(parts[3]), query);
        } else if (route.equals("POST /beacon")) {
            JSONObject beacon = new JSONObject(body.toString()).put("_id", newId("beacon"));
            beacons.add(beacon);
            return new JSONObject().put("beacon", beacon);
        } else if (route.equals("GET /beacon/forregion") && parts.length == 3) {
            JSONArray result = new JSONArray();
            for (JSONObject beacon : beacons) {
                if (parts[2].equals(beacon.optString("region"))) {
                    result.put(beacon);
                }
            }
            return new JSONObject().put("beacons", result);
        }
        return null;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private String newId(String kind) {
        return kind + (nextId++);
    }

    /**
     * A registration under a new id carries the old device's tags over and drops the old device.
     */
    private JSONObject registerDevice(JSONObject body) throws JSONException {
        JSONObject device = new JSONObject(body.toString());
        JSONObject old = body.isNull("oldDeviceID") ? null : devices.remove(body.getString("oldDeviceID"));
        JSONObject existing = devices.get(body.getString("deviceID"));
        JSONArray tags = existing != null ? existing.getJSONArray("tags") : old != null ? old.getJSONArray("tags") : new JSONArray();
        device.put("tags", tags);
        device.remove("oldDeviceID");
        devices.put(device.getString("deviceID"), device);
        return new JSONObject().put("device", device);
    }

    private JSONObject deviceRoute(String method, String action, JSONObject device, JSONObject body) throws JSONException {
        JSONArray tags = device.getJSONArray("tags");
        if (method.equals("GET") && action.equals("tags")) {
            return new JSONObject().put("tags", tags);
        } else if (method.equals("PUT") && action.equals("addtags")) {
            JSONArray added = body.getJSONArray("tags");
            for (int i = 0; i < added.length(); i++) {
                if (indexOf(tags, added.getString(i)) < 0) {
                    tags.put(added.getString(i));
                }
            }
            return new JSONObject();
        } else if (method.equals("PUT") && action.equals("removetag")) {
            int index = indexOf(tags, body.getString("tag"));
            if (index >= 0) {
                tags.remove(index);
            }
            return new JSONObject();
        } else if (method.equals("PUT") && action.equals("location")) {
            boolean updated = device.optDouble("latitude") != body.getDouble("latitude") || device.optDouble("longitude") != body.getDouble("longitude");
            device.put("latitude", body.getDouble("latitude"));
            device.put("longitude", body.getDouble("longitude"));
            return new JSONObject().put("updated", updated);
        }
        return null;
    }

    private static int indexOf(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The regions whose centres are nearest the point, by great-circle distance, at most the
     * query's limit.
     */
    private JSONObject nearestRegions(final double latitude, final double longitude, String query) throws JSONException {
        List<JSONObject> sorted = new ArrayList<>(regions.values());
        Collections.sort(sorted, Comparator.comparingDouble(region -> distance(latitude, longitude, region)));
        int limit = query != null && query.startsWith("limit=") ? Integer.parseInt(query.substring(6)) : sorted.size();
        JSONArray result = new JSONArray();
        for (int i = 0; i < Math.min(limit, sorted.size()); i++) {
            result.put(sorted.get(i));
        }
        return new JSONObject().put("regions", result);
    }

    /**
     * Meters from the point to the region's centre (GeoJSON order: longitude, latitude).
     */
    static double distance(double latitude, double longitude, JSONObject region) {
        JSONArray coordinates = region.optJSONObject("geometry").optJSONArray("coordinates");
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(coordinates.optDouble(1));
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(coordinates.optDouble(0) - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * What the service's console does: a POST of JSON to the API, returning the answer.
     */
    public JSONObject console(String path, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", authorization);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        return new JSONObject(new String(readAll(connection.getInputStream()), "UTF-8"));
    }
}
