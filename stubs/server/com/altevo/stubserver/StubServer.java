/*
 * Stand-in for the app's servers, which can't be had: its backend (ApiClient.productionBaseUrl,
 * the ApiService endpoints under /api/v1/ and /api/, see Backend), its live-tracking socket
 * (SocketManager.serverHost/serverPort), its media store (ApiClient.s3BaseUrl, under /media/) and
 * the Google Maps web services (MapsApi: /maps/api/geocode/json and /maps/api/directions/json).
 * Not the real services: everything is held in memory and computed from the requests.
 *
 * In tests:  StubServer server = StubServer.start(0);  ...  server.stop();
 * By hand:   java -cp <classes>:<gson jar> com.altevo.stubserver.StubServer [httpPort] [socketPort]
 *            (or -Dstub.httpPort=... -Dstub.socketPort=...; 0 or nothing picks free ports)
 */
package com.altevo.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class StubServer {

    /** Assumed driving speed for directions, km/h. */
    private static final double SPEED_KMH = 40.0;

    private final Backend backend = new Backend();
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private final Map<String, String> mediaTypes = new ConcurrentHashMap<>();
    /** ride_id -> {latitude, longitude} last sent by the driver over the socket. */
    private final Map<String, String[]> positions = new ConcurrentHashMap<>();
    private final List<Socket> connections = new ArrayList<>();

    private HttpServer http;
    private ExecutorService httpThreads;
    private ServerSocket socketServer;
    /** The HTTP port the app talks to; see relay. */
    private ServerSocket httpFront;
    private Thread acceptThread;
    private volatile boolean running;

    /** Starts both servers on 127.0.0.1; port 0 picks free ports. */
    public static StubServer start(int httpPort) throws IOException {
        return start(httpPort, 0);
    }

    public static StubServer start(int httpPort, int socketPort) throws IOException {
        StubServer s = new StubServer();
        s.open(httpPort, socketPort);
        return s;
    }

    public static void main(String[] args) throws IOException {
        int httpPort = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.httpPort", "8090"));
        int socketPort = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("stub.socketPort", "8000"));
        StubServer s = start(httpPort, socketPort);
        System.out.println("[stub-server] HTTP on 127.0.0.1:" + s.httpPort() + " (API " + s.apiBaseUrl()
                + ", media " + s.mediaBaseUrl() + ", maps " + s.mapsBaseUrl() + ")");
        System.out.println("[stub-server] live-tracking socket on 127.0.0.1:" + s.socketPort());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    }

    public int httpPort() {
        return httpFront.getLocalPort();
    }

    public int socketPort() {
        return socketServer.getLocalPort();
    }

    /** For ApiClient.productionBaseUrl. */
    public String apiBaseUrl() {
        return "http://127.0.0.1:" + httpPort() + "/api/v1/";
    }

    /** For ApiClient.s3BaseUrl. */
    public String mediaBaseUrl() {
        return "http://127.0.0.1:" + httpPort() + "/media/";
    }

    /** For ApiClient.mapsBaseUrl. */
    public String mapsBaseUrl() {
        return "http://127.0.0.1:" + httpPort() + "/";
    }

    public Backend backend() {
        return backend;
    }

    /** The verification code last made for this phone number (digits are compared), or null. */
    public String lastVerificationCode(String phone) {
        return backend.lastVerificationCode(phone);
    }

    public List<Backend.User> users() {
        return backend.users();
    }

    public List<Backend.Ride> rides() {
        return backend.rides();
    }

    public List<Backend.Booking> bookings() {
        return backend.bookings();
    }

    public List<Backend.Notification> notifications() {
        return backend.notifications();
    }

    /** The bytes stored under a media key such as "user_photo/3_IMG.png", or null. */
    public byte[] media(String key) {
        return media.get(key);
    }

    /** The driver's last position for a ride, {latitude, longitude}, or null. */
    public String[] driverPosition(String rideId) {
        return positions.get(rideId);
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        http.stop(0);
        httpThreads.shutdownNow();
        try {
            socketServer.close();
            httpFront.close();
        } catch (IOException ignored) {
        }
        synchronized (connections) {
            for (Socket c : connections) {
                try {
                    c.close();
                } catch (IOException ignored) {
                }
            }
            connections.clear();
        }
        try {
            acceptThread.join(2000);
            httpThreads.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void open(int httpPort, int socketPort) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(local, 0), 50);
        httpFront = new ServerSocket(httpPort, 50, local);
        httpThreads = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(httpThreads);
        http.createContext("/", this::serve);
        socketServer = new ServerSocket(socketPort, 50, local);
        running = true;
        http.start();
        Thread front = new Thread(() -> {
            while (running) {
                try {
                    Socket c = httpFront.accept();
                    Thread t = new Thread(() -> relay(c), "stub-server-http-front");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stub-server-http-front");
        front.setDaemon(true);
        front.start();
        acceptThread = new Thread(this::acceptLoop, "stub-server-socket");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    // ---------------------------------------------------------------- HTTP

    /**
     * Hands one connection of the HTTP port on to the HttpServer. OkHttp 3.4 leaves characters such
     * as "|" raw in query strings (directions waypoints), which Google accepts but HttpServer answers
     * with 400; so the request target gets them percent-encoded, and the request asks to close the
     * connection after its answer, so that each request line passes here.
     */
    private void relay(Socket client) {
        try (Socket c = client; Socket inner = new Socket(InetAddress.getByName("127.0.0.1"), http.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (head.length() == 0) {
                    StringBuilder fixed = new StringBuilder();
                    for (char ch : line.toCharArray()) {
                        fixed.append(ch > ' ' && ch < 127 && "|^`{}\\\"<>".indexOf(ch) < 0 || ch == ' '
                                ? "" + ch : String.format("%%%02X", (int) ch));
                    }
                    head.append(fixed).append("\r\n");
                } else if (!line.toLowerCase(Locale.ROOT).startsWith("connection:")) {
                    head.append(line).append("\r\n");
                }
            }
            OutputStream toInner = inner.getOutputStream();
            toInner.write((head + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(toInner);
                } catch (IOException ignored) {
                }
            }, "stub-server-http-front");
            up.setDaemon(true);
            up.start();
            inner.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    /** One line of an HTTP head, without its CRLF, bytes read as ISO-8859-1 ("" at the end). */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.append((char) b);
            }
        }
        return line.toString();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/media/")) {
                serveMedia(ex, decode(path.substring("/media/".length()), false));
            } else if (path.equals("/maps/api/geocode/json")) {
                send(ex, 200, geocode(query(ex)));
            } else if (path.equals("/maps/api/directions/json")) {
                send(ex, 200, directions(query(ex)));
            } else if (path.contains("/api/")) {
                String name = path.substring(path.indexOf("/api/") + "/api/".length());
                if (name.startsWith("v1/")) {
                    name = name.substring(3);
                }
                if (name.endsWith(".html")) {
                    name = name.substring(0, name.length() - ".html".length());
                }
                Map<String, String> params = query(ex);
                if ("POST".equals(ex.getRequestMethod())) {
                    params.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), true));
                }
                Backend.log(ex.getRequestMethod() + " " + name + " " + params.keySet());
                Backend.Reply reply = backend.handle(name, params, ex.getRequestHeaders().getFirst("Cookie"));
                if (reply.setCookie != null) {
                    ex.getResponseHeaders().add("Set-Cookie", reply.setCookie);
                }
                send(ex, reply.status, reply.body);
            } else {
                send(ex, 404, null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            JsonObject err = new JsonObject();
            err.addProperty("success", false);
            err.addProperty("message", "Server error: " + e);
            send(ex, 500, err);
        } finally {
            ex.close();
        }
    }

    private void serveMedia(HttpExchange ex, String key) throws IOException {
        String method = ex.getRequestMethod();
        if (method.equals("PUT")) {
            media.put(key, readAll(ex.getRequestBody()));
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            mediaTypes.put(key, type != null ? type : "application/octet-stream");
            Backend.log("media stored: " + key + " (" + media.get(key).length + " bytes)");
            send(ex, 200, null);
            return;
        }
        byte[] bytes = media.get(key);
        String type = mediaTypes.get(key);
        if (bytes == null && (key.endsWith("NO_PIC.png") || key.endsWith("NO_IMG.png"))) {
            bytes = placeholder();
            type = "image/png";
        }
        if (bytes == null) {
            send(ex, 404, null);
            return;
        }
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(200, method.equals("HEAD") ? -1 : bytes.length);
        if (!method.equals("HEAD")) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** A grey square for the default picture names the backend gives users without a photo. */
    private static byte[] placeholder() throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                img.setRGB(x, y, 0xB0B0B0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        if (body != null) {
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        return parse(ex.getRequestURI().getRawQuery(), false);
    }

    /** Query strings keep "+" as is (Retrofit does not encode it); form bodies read it as a space. */
    private static Map<String, String> parse(String raw, boolean form) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(k, form), decode(v, form));
        }
        return map;
    }

    private static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+' && plusIsSpace) {
                out.write(' ');
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    // ---------------------------------------------------------------- maps web services

    /** Reverse geocoding: an address made from the coordinates themselves. */
    private static JsonObject geocode(Map<String, String> q) {
        // Only the latlng parameter is read, and any key parameter is ignored. Google's Geocoding
        // API also turns an address parameter into coordinates and answers REQUEST_DENIED without
        // a valid key. Here a missing or unparsable latlng gives INVALID_REQUEST, and every
        // parsable pair gives exactly one OK result, always typed street_address with
        // location_type ROOFTOP, whatever lies at that point.
        JsonObject r = new JsonObject();
        JsonArray results = new JsonArray();
        double[] p = latLng(q.get("latlng"));
        if (p == null) {
            r.add("results", results);
            r.addProperty("status", "INVALID_REQUEST");
            return r;
        }
        // a street grid of about 100 m; street from the latitude, number from the longitude
        long street = Math.abs(Math.round(p[0] * 1000)) % 200 + 1;
        long number = Math.abs(Math.round(p[1] * 1000)) % 900 + 10;
        String sector = String.format(Locale.US, "Sector %d-%d", Math.abs((long) Math.floor(p[0] * 10)), Math.abs((long) Math.floor(p[1] * 10)));
        String address = "Calle " + street + " No " + number + ", " + sector + ", "
                + String.format(Locale.US, "%.4f %s %.4f %s", Math.abs(p[0]), p[0] >= 0 ? "N" : "S", Math.abs(p[1]), p[1] >= 0 ? "E" : "W");
        JsonObject result = new JsonObject();
        result.addProperty("formatted_address", address);
        JsonArray components = new JsonArray();
        components.add(component(number + "", "street_number"));
        components.add(component("Calle " + street, "route"));
        components.add(component(sector, "sublocality"));
        result.add("address_components", components);
        JsonObject geometry = new JsonObject();
        geometry.add("location", location(p));
        geometry.addProperty("location_type", "ROOFTOP");
        result.add("geometry", geometry);
        result.addProperty("place_id", String.format(Locale.US, "stub:%.6f,%.6f", p[0], p[1]));
        JsonArray types = new JsonArray();
        types.add(new com.google.gson.JsonPrimitive("street_address"));
        result.add("types", types);
        results.add(result);
        r.add("results", results);
        r.addProperty("status", "OK");
        return r;
    }

    private static JsonObject component(String name, String type) {
        JsonObject c = new JsonObject();
        c.addProperty("long_name", name);
        c.addProperty("short_name", name);
        JsonArray types = new JsonArray();
        types.add(new com.google.gson.JsonPrimitive(type));
        c.add("types", types);
        return c;
    }

    /** Directions along straight lines from origin through the waypoints to destination. */
    private static JsonObject directions(Map<String, String> q) {
        // Origin, destination and waypoints are read only as "lat,lng" pairs. An address or place
        // name, which Google's Directions API would look up, gives NOT_FOUND here as origin or
        // destination and is silently dropped as a waypoint. The key, mode, alternatives and
        // departure_time parameters are ignored, and there is always exactly one route.
        JsonObject r = new JsonObject();
        List<double[]> points = new ArrayList<>();
        double[] origin = latLng(q.get("origin"));
        double[] destination = latLng(q.get("destination"));
        if (origin == null || destination == null) {
            r.add("routes", new JsonArray());
            // A missing origin gives INVALID_REQUEST, but a missing destination next to a valid
            // origin gives NOT_FOUND. Google answers INVALID_REQUEST for a missing destination as
            // well.
            r.addProperty("status", origin == null && q.get("origin") == null ? "INVALID_REQUEST" : "NOT_FOUND");
            return r;
        }
        points.add(origin);
        String waypoints = q.get("waypoints");
        if (waypoints != null) {
            for (String w : waypoints.split("\\|")) {
                // A "via:" prefix is only stripped, so the point still ends one leg and starts the
                // next. Google's Directions API makes no leg break at a via: waypoint.
                double[] p = latLng(w.replace("via:", "").replace("optimize:true", ""));
                if (p != null) {
                    points.add(p);
                }
            }
        }
        points.add(destination);
        JsonArray legs = new JsonArray();
        long totalMetres = 0, totalSeconds = 0;
        for (int i = 0; i + 1 < points.size(); i++) {
            double[] a = points.get(i), b = points.get(i + 1);
            // Each leg is the straight distance between consecutive points as Backend.km gives it,
            // timed at the fixed SPEED_KMH, with a single step. Google follows roads, gives
            // turn-by-turn steps and varies the durations. For example, 1000 m at 40 km/h (about
            // 11.1 m/s) gives 90 s.
            long metres = Math.round(Backend.km(a[0], a[1], b[0], b[1]) * 1000);
            long seconds = Math.round(metres / (SPEED_KMH / 3.6));
            totalMetres += metres;
            totalSeconds += seconds;
            JsonObject step = new JsonObject();
            step.add("distance", distance(metres));
            step.add("duration", duration(seconds));
            step.add("start_location", location(a));
            step.add("end_location", location(b));
            JsonObject poly = new JsonObject();
            List<double[]> line = new ArrayList<>();
            line.add(a);
            line.add(b);
            poly.addProperty("points", encodePolyline(line));
            step.add("polyline", poly);
            step.addProperty("travel_mode", "DRIVING");
            step.addProperty("html_instructions", "Head towards " + String.format(Locale.US, "%.5f,%.5f", b[0], b[1]));
            JsonArray steps = new JsonArray();
            steps.add(step);
            JsonObject leg = new JsonObject();
            leg.add("distance", distance(metres));
            leg.add("duration", duration(seconds));
            leg.add("start_location", location(a));
            leg.add("end_location", location(b));
            leg.addProperty("start_address", geocode(Map.of("latlng", a[0] + "," + a[1]))
                    .getAsJsonArray("results").get(0).getAsJsonObject().get("formatted_address").getAsString());
            leg.addProperty("end_address", geocode(Map.of("latlng", b[0] + "," + b[1]))
                    .getAsJsonArray("results").get(0).getAsJsonObject().get("formatted_address").getAsString());
            leg.add("steps", steps);
            legs.add(leg);
        }
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        JsonObject overview = new JsonObject();
        overview.addProperty("points", encodePolyline(points));
        route.add("overview_polyline", overview);
        route.addProperty("summary", "Straight line, " + distance(totalMetres).get("text").getAsString()
                + ", " + duration(totalSeconds).get("text").getAsString());
        JsonObject bounds = new JsonObject();
        double[] ne = {-90, -180}, sw = {90, 180};
        for (double[] p : points) {
            ne[0] = Math.max(ne[0], p[0]);
            ne[1] = Math.max(ne[1], p[1]);
            sw[0] = Math.min(sw[0], p[0]);
            sw[1] = Math.min(sw[1], p[1]);
        }
        bounds.add("northeast", location(ne));
        bounds.add("southwest", location(sw));
        route.add("bounds", bounds);
        JsonArray order = new JsonArray();
        // waypoint_order is always 0, 1, 2 and so on, in the order given, even with optimize:true.
        // With optimize:true, Google's Directions API may reorder the waypoints and report the new
        // order here.
        for (int i = 0; i < points.size() - 2; i++) {
            order.add(new com.google.gson.JsonPrimitive(i));
        }
        route.add("waypoint_order", order);
        route.add("warnings", new JsonArray());
        JsonArray routes = new JsonArray();
        routes.add(route);
        r.add("routes", routes);
        r.addProperty("status", "OK");
        return r;
    }

    private static JsonObject distance(long metres) {
        JsonObject o = new JsonObject();
        o.addProperty("text", metres < 1000 ? metres + " m" : String.format(Locale.US, "%.1f km", metres / 1000.0));
        o.addProperty("value", metres);
        return o;
    }

    private static JsonObject duration(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        String text = minutes < 60 ? minutes + (minutes == 1 ? " min" : " mins")
                : minutes / 60 + (minutes / 60 == 1 ? " hour " : " hours ") + minutes % 60 + (minutes % 60 == 1 ? " min" : " mins");
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", seconds);
        return o;
    }

    private static JsonObject location(double[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p[0]);
        o.addProperty("lng", p[1]);
        return o;
    }

    private static double[] latLng(String s) {
        if (s == null) {
            return null;
        }
        String[] parts = s.trim().split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Google's encoded polyline algorithm format. */
    static String encodePolyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    // ---------------------------------------------------------------- live-tracking socket

    private void acceptLoop() {
        while (running) {
            try {
                Socket c = socketServer.accept();
                synchronized (connections) {
                    connections.add(c);
                }
                Thread t = new Thread(() -> talk(c), "stub-server-socket-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The client writes JSON objects back to back with no delimiter and reads one reply per object.
     * "O" (driver): keep the position, answer "add user". "R" (rider): answer the driver's last
     * position. "A" (driver accepted a rider on a current ride): answer "add user". Anything else
     * ("econn", heartbeats) gets no answer, as the client reads none.
     */
    private void talk(Socket c) {
        try (Socket socket = c) {
            JsonReader reader = new JsonReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            reader.setLenient(true);
            OutputStream out = socket.getOutputStream();
            JsonParser parser = new JsonParser();
            while (running) {
                JsonElement e = parser.parse(reader);
                if (!e.isJsonObject()) {
                    break;
                }
                JsonObject msg = e.getAsJsonObject();
                String type = text(msg, "type");
                String rideId = text(msg, "ride_id");
                String reply = null;
                if (type.equals("O")) {
                    if (!text(msg, "latitude").isEmpty()) {
                        positions.put(rideId, new String[]{text(msg, "latitude"), text(msg, "longitude")});
                    }
                    reply = "add user";
                } else if (type.equals("R")) {
                    String[] p = positions.get(rideId);
                    JsonObject o = new JsonObject();
                    o.addProperty("type", "O");
                    o.addProperty("ride_id", rideId);
                    o.addProperty("latitude", p != null ? p[0] : "");
                    o.addProperty("longitude", p != null ? p[1] : "");
                    reply = o.toString();
                } else if (type.equals("A")) {
                    reply = "add user";
                }
                if (reply != null) {
                    out.write(reply.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        } catch (IOException | RuntimeException e) {
            // the peer closed the connection or sent something that isn't JSON
        } finally {
            synchronized (connections) {
                connections.remove(c);
            }
        }
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
