// Stand-in for the app's backend server (city list, city databases and upgrades, live vehicles, feedback), on 127.0.0.1.
package citybus.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;

import javax.imageio.ImageIO;

/**
 * Serves, under the base URL http://127.0.0.1:&lt;port&gt;/ :
 * GET {app}/cities (header Current-Version; 304 when the request's Current-Version is current),
 * GET {city}/db (zip of routes.json + stops.json, header Current-Version),
 * GET {city}/upgrade?current=&amp;upgrade= (diff of two versions), GET {city}/logo.png,
 * POST update?r[]=..&amp;n=&amp;e=&amp;s=&amp;w= (vehicles), POST update/status?t= (vehicle counts per route),
 * GET ajax.php?file=captcha and POST ajax.php?file=feedback (form). Every answer carries
 * Current-Timestamp. The v query parameter and the App/Timestamp/Hash headers are ignored.
 */
public class BackendServer {
    private static final String SESSION_COOKIE = "session";

    private final int requestedPort;
    private final TransitData data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<>());
    private volatile LongSupplier clock = System::currentTimeMillis;
    private HttpServer server;
    private ExecutorService executor;

    /** Serves the data set in stubs/server/data; port 0 picks any free port. */
    public BackendServer(int port) throws IOException {
        this(port, defaultDataDir());
    }

    public BackendServer(int port, File dataDir) throws IOException {
        this.requestedPort = port;
        this.data = new TransitData(dataDir);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer server = args.length > 1 ? new BackendServer(port, new File(args[1])) : new BackendServer(port);
        server.start();
        System.out.println("Backend stand-in listening on " + server.getBaseUrl());
    }

    public synchronized BackendServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The bound port (the free one picked when 0 was asked). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:&lt;port&gt;/", what the app's base URL setting should hold. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** Time source in ms for vehicles, Current-Timestamp and the status filter. */
    public void setClock(LongSupplier clock) {
        this.clock = clock;
    }

    /** The versions of a city's data set, oldest first. */
    public List<Long> getVersions(String cityCode) {
        return new ArrayList<>(data.city(cityCode).versions.keySet());
    }

    /** Makes the city list, db and vehicles serve this version of the city (default: newest). */
    public void setPublishedVersion(String cityCode, long version) {
        TransitData.City city = data.city(cityCode);
        if (!city.versions.containsKey(version)) {
            throw new IllegalArgumentException("no version " + version + " of " + cityCode);
        }
        city.published = version;
    }

    /** Feedback accepted so far: name, email, text, city, token. */
    public List<Map<String, String>> getFeedback() {
        synchronized (feedback) {
            return new ArrayList<>(feedback);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            ex.getResponseHeaders().set("Current-Timestamp", String.valueOf(clock.getAsLong()));
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            String[] seg = path.split("/");
            Map<String, List<String>> query = parseForm(ex.getRequestURI().getRawQuery());
            if (seg.length == 2 && seg[0].equals(data.app) && seg[1].equals("cities")) {
                cities(ex);
            } else if (seg.length == 2 && data.city(seg[0]) != null && seg[1].equals("db")) {
                database(ex, data.city(seg[0]));
            } else if (seg.length == 2 && data.city(seg[0]) != null && seg[1].equals("upgrade")) {
                upgrade(ex, data.city(seg[0]), query);
            } else if (seg.length == 2 && data.city(seg[0]) != null && seg[1].equals("logo.png")) {
                logo(ex, data.city(seg[0]));
            } else if (path.equals("update")) {
                sendJson(ex, 200, vehicles(query));
            } else if (path.equals("update/status")) {
                status(ex, query);
            } else if (path.equals("ajax.php") && "captcha".equals(first(query, "file"))) {
                captcha(ex);
            } else if (path.equals("ajax.php") && "feedback".equals(first(query, "file"))) {
                feedback(ex);
            } else {
                sendJson(ex, 404, Map.of("error", "no such endpoint: /" + path));
            }
        } catch (RuntimeException e) {
            sendJson(ex, 500, Map.of("error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void cities(HttpExchange ex) throws IOException {
        long version = data.citiesVersion();
        ex.getResponseHeaders().set("Current-Version", String.valueOf(version));
        String known = ex.getRequestHeaders().getFirst("Current-Version");
        if (known != null && known.trim().equals(String.valueOf(version))) {
            ex.sendResponseHeaders(304, -1);
            return;
        }
        List<Object> list = new ArrayList<>();
        for (TransitData.City city : data.cities) {
            list.add(data.cityJson(city, city.published, hostBase(ex)));
        }
        sendJson(ex, 200, list);
    }

    private void database(HttpExchange ex, TransitData.City city) throws IOException {
        long version = city.published;
        ex.getResponseHeaders().set("Current-Version", String.valueOf(version));
        send(ex, 200, "application/zip", data.databaseZip(city.versions.get(version)));
    }

    private void upgrade(HttpExchange ex, TransitData.City city, Map<String, List<String>> query) throws IOException {
        Long current = parseLong(first(query, "current"));
        Long next = parseLong(first(query, "upgrade"));
        if (current == null || next == null) {
            sendJson(ex, 400, Map.of("error", "current and upgrade are required"));
        } else if (!city.versions.containsKey(next)) {
            sendJson(ex, 404, Map.of("error", "no version " + next + " of " + city.code));
        } else {
            sendJson(ex, 200, data.upgrade(city, city.versions.get(current), city.versions.get(next), hostBase(ex)));
        }
    }

    private void logo(HttpExchange ex, TransitData.City city) throws IOException {
        Map<String, Object> json = data.cityJson(city, city.published, "");
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, new Color(((Number) json.get("gradient_start_color")).intValue(), true),
                96, 96, new Color(((Number) json.get("gradient_end_color")).intValue(), true)));
        g.fillOval(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    /** Vehicles of the published versions, of the routes in r[] (all when none) inside n/e/s/w if all four are given. */
    private List<Map<String, Object>> vehicles(Map<String, List<String>> query) {
        Set<Long> ids = new HashSet<>();
        for (String r : query.getOrDefault("r[]", Collections.emptyList())) {
            for (String part : r.split(",")) {
                Long id = parseLong(part);
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        Double n = parseDouble(first(query, "n"));
        Double e = parseDouble(first(query, "e"));
        Double s = parseDouble(first(query, "s"));
        Double w = parseDouble(first(query, "w"));
        boolean bounded = n != null && e != null && s != null && w != null;
        List<TransitData.Shape> shapes = new ArrayList<>();
        for (TransitData.City city : data.cities) {
            for (TransitData.Shape shape : city.versions.get(city.published).shapes) {
                if (ids.isEmpty() || ids.contains(shape.routeId)) {
                    shapes.add(shape);
                }
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> v : VehicleSimulator.vehicles(shapes, clock.getAsLong())) {
            double lat = (Double) v.get("lt");
            double lng = (Double) v.get("ln");
            if (!bounded || (lat >= s && lat <= n && lng >= w && lng <= e)) {
                out.add(v);
            }
        }
        return out;
    }

    /** {"routeId": vehicles heard from in the last t seconds} for every published route (t &lt;= 0: no limit). */
    private void status(HttpExchange ex, Map<String, List<String>> query) throws IOException {
        Long limit = parseLong(first(query, "t"));
        long nowSeconds = clock.getAsLong() / 1000;
        Map<String, Object> counts = new LinkedHashMap<>();
        List<TransitData.Shape> shapes = new ArrayList<>();
        for (TransitData.City city : data.cities) {
            for (TransitData.Shape shape : city.versions.get(city.published).shapes) {
                counts.put(String.valueOf(shape.routeId), 0);
                shapes.add(shape);
            }
        }
        for (Map<String, Object> v : VehicleSimulator.vehicles(shapes, clock.getAsLong())) {
            if (limit == null || limit <= 0 || nowSeconds - (Long) v.get("d") <= limit) {
                counts.merge(String.valueOf(v.get("rid")), 1, (a, b) -> (Integer) a + (Integer) b);
            }
        }
        sendJson(ex, 200, counts);
    }

    /** A new 5-digit captcha for the caller's session (a new session when the cookie names none). */
    private void captcha(HttpExchange ex) throws IOException {
        String session = session(ex);
        if (session == null) {
            byte[] bytes = new byte[12];
            random.nextBytes(bytes);
            StringBuilder id = new StringBuilder();
            for (byte b : bytes) {
                id.append(String.format("%02x", b));
            }
            session = id.toString();
        }
        String code = String.format("%05d", random.nextInt(100000));
        captchas.put(session, code);
        ex.getResponseHeaders().set("Set-Cookie", SESSION_COOKIE + "=" + session + "; path=/");
        sendJson(ex, 200, code);
    }

    /** {"done": true} when every field is filled and the captcha is the session's; else done false with messages. */
    private void feedback(HttpExchange ex) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        Map<String, List<String>> form = parseForm(new String(body, StandardCharsets.UTF_8));
        List<String> messages = new ArrayList<>();
        Map<String, String> entry = new LinkedHashMap<>();
        for (String field : new String[]{"name", "email", "text", "city", "captcha", "token"}) {
            String value = first(form, field);
            if (value == null || value.trim().isEmpty()) {
                messages.add(field + " is empty");
            } else if (!field.equals("captcha")) {
                entry.put(field, value);
            }
        }
        String session = session(ex);
        String expected = session == null ? null : captchas.get(session);
        if (expected == null) {
            messages.add("no captcha was issued to this session");
        } else if (!expected.equals(first(form, "captcha"))) {
            messages.add("captcha does not match");
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("done", messages.isEmpty());
        if (messages.isEmpty()) {
            captchas.remove(session);
            feedback.add(entry);
        } else {
            answer.put("messages", messages);
        }
        sendJson(ex, 200, answer);
    }

    /** The session named by the Cookie header, if the server knows it. */
    private String session(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION_COOKIE) && captchas.containsKey(kv[1])) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private String hostBase(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/";
    }

    private static Map<String, List<String>> parseForm(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            out.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static Long parseLong(String s) {
        try {
            return s == null ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Double parseDouble(String s) {
        try {
            return s == null ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void sendJson(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** stubs/server/data under the working directory, else searched upwards from this class's location. */
    private static File defaultDataDir() {
        File here = new File("stubs/server/data");
        if (new File(here, "cities.json").isFile()) {
            return here;
        }
        try {
            File dir = new File(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; dir != null; dir = dir.getParentFile()) {
                for (File candidate : new File[]{new File(dir, "stubs/server/data"), new File(dir, "data")}) {
                    if (new File(candidate, "cities.json").isFile()) {
                        return candidate;
                    }
                }
            }
        } catch (Exception ignored) {
            // fall through to the working-directory path, which names the missing file in the error
        }
        return here;
    }
}
