/*
 * A small replacement of the project's SOAP web services (the three Service.asmx hosts: expansions,
 * notifications and version; ascents; publishing), for tests and runs by hand. Plain Java: the
 * JDK's HTTP server on the loopback address, an ephemeral port. Point the app at it with the system
 * property org.ksoap2.transport.HttpTransportSE.ENDPOINT_OVERRIDE_PROPERTY = getUrl(); the paths of
 * the code's fixed endpoints are kept, the method is read from the posted envelope.
 * It does the work on what it is sent: it keeps the routes (waypoints by index, ascents, commit),
 * the photos (chunks assembled and Base64-decoded) and the suggested POIs, and answers ids and
 * counts computed from them. A test may add expansions, notifications or ascended points, set a
 * required app version or a header page, and make the next calls of a method fail (HTTP 500 fault).
 * By hand: java stubs/stubservers/SoapServices.java   (prints the URL; Ctrl-C stops it)
 */
package stubservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapServices {
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String WS = "http://ws-service.example/";
    private static final String PEAKS = "http://peaks.example/";
    private static final String SERVICE = "http://service.example/";
    /** Namespace of each method, as the app calls them. */
    private static final Map<String, String> NAMESPACES = new HashMap<>();

    static {
        for (String m : new String[]{"GetUserExpansions", "GetUserUnreadedNotificationsCount", "GetAppLatestVersionV2"})
            NAMESPACES.put(m, WS);
        NAMESPACES.put("GetUserAscendedPoints", PEAKS);
        for (String m : new String[]{"StartRoute", "StartRouteAscent", "AddRouteWaypoints", "CommitRoute",
                "BeginUploadImage", "SendImageData", "EndUploadImage", "SuggestPoi"})
            NAMESPACES.put(m, SERVICE);
    }

    /** A route as received: StartRoute, then its waypoints by index, then CommitRoute. */
    public static class Route {
        public String ticket, id, name, description, ascentId = "";
        public Map<String, Object> parameters;
        public final TreeMap<Integer, Map<String, Object>> waypoints = new TreeMap<>();
        public boolean committed;
    }

    /** An ascent started on a route (StartRouteAscent). */
    public static class Ascent {
        public String id, routeId, startDate;
    }

    /** A photo upload of one ticket and path: chunks until EndUploadImage, then the decoded bytes. */
    public static class Photo {
        public String path, id, relationType, description;
        public final StringBuilder data = new StringBuilder();
        public int chunks;
        public byte[] bytes;
    }

    /** A suggested POI as sent in json_poi, and the number the server gave it. */
    public static class Poi {
        public String ticket;
        public int number;
        public Map<String, Object> fields;
    }

    public final Map<String, Route> routes = new LinkedHashMap<>();
    public final List<Ascent> ascents = new ArrayList<>();
    /** Keyed by ticket + "\n" + path. */
    public final Map<String, Photo> photos = new LinkedHashMap<>();
    public final List<Poi> pois = new ArrayList<>();
    /** Calls received per method. */
    public final Map<String, Integer> calls = new HashMap<>();

    private final Map<String, Map<String, Long>> expansions = new HashMap<>();
    private final Map<String, Integer> unreadNotifications = new HashMap<>();
    private final Map<String, Set<String>> ascendedPoints = new HashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private String requiredVersion;
    private String headerPage;

    private HttpServer server;
    private ExecutorService executor;

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** The base URL (scheme, address, port) to put in the ksoap2 replacement's endpoint property. */
    public String getUrl() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort();
    }

    // ---- What a test sets ----

    /** GetUserExpansions of that ticket will list this tag, active until milis (epoch ms). */
    public synchronized void addExpansion(String ticket, String tag, long milis) {
        expansions.computeIfAbsent(ticket, t -> new LinkedHashMap<>()).put(tag, milis);
    }

    /** One more unread notification for that ticket. */
    public synchronized void addNotification(String ticket) {
        unreadNotifications.merge(ticket, 1, Integer::sum);
    }

    /** A point that ticket ascended, besides those of its committed routes. */
    public synchronized void addAscendedPoint(String ticket, String poiId) {
        ascendedPoints.computeIfAbsent(ticket, t -> new LinkedHashSet<>()).add(poiId);
    }

    /** GetAppLatestVersionV2 answers "true" to a lower version than this one. */
    public synchronized void setRequiredVersion(String version) {
        requiredVersion = version;
    }

    /** GetAppLatestVersionV2 answers this header page (when no update is required). */
    public synchronized void setHeaderPage(String url, int maxRequestSec, int height, int top, boolean showAfterLoad, int intervalMinutes) {
        headerPage = "{\"Url\":\"" + url.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"T\":" + maxRequestSec
                + ",\"H\":" + height + ",\"MT\":" + top + ",\"SL\":" + showAfterLoad + ",\"WM\":" + intervalMinutes + "}";
    }

    /** The next n calls of that method get a server error (HTTP 500 with a soap:Fault). */
    public synchronized void failNext(String method, int n) {
        failures.put(method, n);
    }

    public synchronized int callCount(String method) {
        return calls.getOrDefault(method, 0);
    }

    /** The photo of that ticket and path, or null. */
    public synchronized Photo photo(String ticket, String path) {
        return photos.get(ticket + "\n" + path);
    }

    // ---- The SOAP calls ----

    private void handle(HttpExchange exchange) throws IOException {
        String method = "", reply;
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
            Element call = firstElement(firstElement(envelope));
            method = call.getLocalName();
            Map<String, String> params = new HashMap<>();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) params.put(n.getLocalName(), n.getTextContent());
            synchronized (this) {
                reply = answer(method, call.getNamespaceURI(), params);
            }
        } catch (Exception e) {
            status = 500;
            reply = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></soap:Fault>";
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                + reply + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The response element of a call, or throws to give a fault. */
    private String answer(String method, String namespace, Map<String, String> p) throws Exception {
        if (!NAMESPACES.containsKey(method) || !NAMESPACES.get(method).equals(namespace))
            throw new IllegalArgumentException("Unknown method " + namespace + method);
        calls.merge(method, 1, Integer::sum);
        int failing = failures.getOrDefault(method, 0);
        if (failing > 0) {
            failures.put(method, failing - 1);
            throw new IllegalStateException("Server error");
        }
        String ticket = param(p, "json_ticket");
        // The version check is asked with or without a login; every other call needs one.
        if (ticket.isEmpty() && !method.equals("GetAppLatestVersionV2")) throw new SecurityException("Not logged in");
        String result;
        switch (method) {
            case "GetUserExpansions": {
                StringBuilder s = new StringBuilder();
                for (Map.Entry<String, Long> e : expansions.getOrDefault(ticket, new HashMap<>()).entrySet())
                    s.append("<UserExpansion><Tag>").append(escape(e.getKey())).append("</Tag><Milis>")
                            .append(e.getValue()).append("</Milis></UserExpansion>");
                result = s.toString();
                break;
            }
            case "GetUserAscendedPoints": {
                Set<String> ids = new LinkedHashSet<>(ascendedPoints.getOrDefault(ticket, new LinkedHashSet<>()));
                for (Route r : routes.values()) {
                    if (!r.committed || !r.ticket.equals(ticket)) continue;
                    for (Map<String, Object> wp : r.waypoints.values()) {
                        Object info = wp.get("pointInfo");
                        if (info instanceof Map && Long.valueOf(0).equals(((Map<?, ?>) info).get("Type")))
                            ids.add(String.valueOf(((Map<?, ?>) info).get("Id")));
                    }
                }
                StringBuilder s = new StringBuilder();
                for (String id : ids) s.append("<AscendedPoint><Id>").append(escape(id)).append("</Id></AscendedPoint>");
                result = s.toString();
                break;
            }
            case "GetUserUnreadedNotificationsCount":
                result = String.valueOf(unreadNotifications.getOrDefault(ticket, 0));
                break;
            case "GetAppLatestVersionV2":
                param(p, "langCode");
                parseJson(param(p, "extra"));
                if (requiredVersion != null && compareVersions(param(p, "version"), requiredVersion) < 0)
                    result = "true";
                else
                    result = headerPage != null ? headerPage : "false";
                result = escape(result);
                break;
            case "StartRoute": {
                Route r = routes.get(param(p, "routeId"));
                if (r == null) {
                    r = new Route();
                    r.ticket = ticket;
                    r.id = param(p, "routeId");
                    routes.put(r.id, r);
                }
                boolean own = r.ticket.equals(ticket);
                if (own && !r.committed) r.name = param(p, "routeName");
                result = String.valueOf(own);
                break;
            }
            case "StartRouteAscent": {
                Route r = ownRoute(ticket, param(p, "routeId"));
                String start = param(p, "startDateMilis");
                if (!start.matches("\\d{4}(\\|\\d{2}){5}")) throw new IllegalArgumentException("Bad start date " + start);
                Ascent a = new Ascent();
                a.id = String.valueOf(ascents.size() + 1);
                a.routeId = r.id;
                a.startDate = start;
                ascents.add(a);
                result = a.id;
                break;
            }
            case "AddRouteWaypoints": {
                Route r = ownRoute(ticket, param(p, "routeId"));
                if (r.committed) {
                    result = "-1";
                    break;
                }
                String ascentId = param(p, "routeAscentId");
                if (!ascentId.isEmpty()) {
                    Ascent a = ascents.stream().filter(x -> x.id.equals(ascentId)).findFirst().orElse(null);
                    if (a == null || !a.routeId.equals(r.id)) throw new IllegalArgumentException("Unknown ascent " + ascentId);
                    r.ascentId = ascentId;
                }
                for (Object o : (List<?>) parseJson(param(p, "jsWaypoints"))) {
                    @SuppressWarnings("unchecked") Map<String, Object> wp = (Map<String, Object>) o;
                    r.waypoints.put(((Number) wp.get("index")).intValue(), wp);
                }
                // The number of waypoints the route now holds; 0 (nothing sent yet) makes the app retry.
                result = String.valueOf(r.waypoints.size());
                break;
            }
            case "CommitRoute": {
                Route r = ownRoute(ticket, param(p, "routeId"));
                @SuppressWarnings("unchecked") Map<String, Object> parameters = (Map<String, Object>) parseJson(param(p, "jsonParameters"));
                r.parameters = parameters;
                r.description = param(p, "routeDescription");
                r.committed = true;
                result = "true";
                break;
            }
            case "BeginUploadImage": {
                String key = ticket + "\n" + param(p, "path");
                Photo ph = photos.get(key);
                if (ph != null && ph.bytes != null) {
                    result = "1";
                } else {
                    ph = new Photo();
                    ph.path = param(p, "path");
                    photos.put(key, ph);
                    result = "0";
                }
                break;
            }
            case "SendImageData": {
                Photo ph = openUpload(ticket, param(p, "path"));
                ph.data.append(param(p, "data"));
                ph.chunks++;
                result = "true";
                break;
            }
            case "EndUploadImage": {
                Photo ph = openUpload(ticket, param(p, "path"));
                String relation = param(p, "relationType");
                if (!relation.equals("ROUTE") && !relation.equals("POI")) throw new IllegalArgumentException("Bad relation " + relation);
                try {
                    ph.bytes = Base64.getDecoder().decode(ph.data.toString());
                } catch (IllegalArgumentException e) {
                    result = "false";
                    break;
                }
                ph.id = param(p, "id");
                ph.relationType = relation;
                ph.description = param(p, "description");
                result = String.valueOf(ph.bytes.length > 0);
                break;
            }
            case "SuggestPoi": {
                @SuppressWarnings("unchecked") Map<String, Object> fields = (Map<String, Object>) parseJson(param(p, "json_poi"));
                if (fields.get("Id") == null || fields.get("Name") == null) throw new IllegalArgumentException("POI without Id or Name");
                Poi poi = pois.stream().filter(x -> x.ticket.equals(ticket) && x.fields.get("Id").equals(fields.get("Id")))
                        .findFirst().orElse(null);
                if (poi == null) {
                    poi = new Poi();
                    poi.ticket = ticket;
                    poi.number = pois.size() + 1;
                    pois.add(poi);
                }
                poi.fields = fields;
                result = String.valueOf(poi.number);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown method " + method);
        }
        return "<" + method + "Response xmlns=\"" + namespace + "\"><" + method + "Result>" + result + "</" + method
                + "Result></" + method + "Response>";
    }

    private static String param(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null) throw new IllegalArgumentException("Missing parameter " + name);
        return v;
    }

    private Route ownRoute(String ticket, String routeId) {
        Route r = routes.get(routeId);
        if (r == null || !r.ticket.equals(ticket)) throw new IllegalArgumentException("Unknown route " + routeId);
        return r;
    }

    private Photo openUpload(String ticket, String path) {
        Photo ph = photos.get(ticket + "\n" + path);
        if (ph == null || ph.bytes != null) throw new IllegalStateException("No upload begun for " + path);
        return ph;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) return (Element) n;
        throw new IllegalArgumentException("Empty element " + parent.getLocalName());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- A lenient JSON reader: objects, arrays, strings in " or ', numbers, true/false/null, and
    // unquoted keys (Route.GetWSJsonParammeters writes those). Numbers are Long or Double.

    static Object parseJson(String text) {
        int[] at = {0};
        Object v = value(text, at);
        skip(text, at);
        if (at[0] != text.length()) throw new IllegalArgumentException("Bad JSON at " + at[0]);
        return v;
    }

    private static void skip(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
    }

    private static Object value(String s, int[] at) {
        skip(s, at);
        char c = s.charAt(at[0]);
        if (c == '{') {
            Map<String, Object> o = new LinkedHashMap<>();
            at[0]++;
            skip(s, at);
            if (s.charAt(at[0]) == '}') {
                at[0]++;
                return o;
            }
            while (true) {
                skip(s, at);
                String key;
                if (s.charAt(at[0]) == '"' || s.charAt(at[0]) == '\'') {
                    key = (String) value(s, at);
                    skip(s, at);
                } else {
                    int colon = s.indexOf(':', at[0]);
                    key = s.substring(at[0], colon).trim();
                    at[0] = colon;
                }
                if (s.charAt(at[0]++) != ':') throw new IllegalArgumentException("Bad JSON at " + at[0]);
                o.put(key, value(s, at));
                skip(s, at);
                char end = s.charAt(at[0]++);
                if (end == '}') return o;
                if (end != ',') throw new IllegalArgumentException("Bad JSON at " + at[0]);
            }
        }
        if (c == '[') {
            List<Object> a = new ArrayList<>();
            at[0]++;
            skip(s, at);
            if (s.charAt(at[0]) == ']') {
                at[0]++;
                return a;
            }
            while (true) {
                a.add(value(s, at));
                skip(s, at);
                char end = s.charAt(at[0]++);
                if (end == ']') return a;
                if (end != ',') throw new IllegalArgumentException("Bad JSON at " + at[0]);
            }
        }
        if (c == '"' || c == '\'') {
            StringBuilder b = new StringBuilder();
            at[0]++;
            for (char d; (d = s.charAt(at[0]++)) != c; ) {
                if (d != '\\') {
                    b.append(d);
                    continue;
                }
                char e = s.charAt(at[0]++);
                if (e == 'u') {
                    b.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16));
                    at[0] += 4;
                } else {
                    int i = "bfnrt".indexOf(e);
                    b.append(i >= 0 ? "\b\f\n\r\t".charAt(i) : e);
                }
            }
            return b.toString();
        }
        int start = at[0];
        while (at[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(at[0])) < 0) at[0]++;
        String word = s.substring(start, at[0]);
        switch (word) {
            case "true": return true;
            case "false": return false;
            case "null": return null;
        }
        if (word.matches("-?\\d+")) return Long.parseLong(word);
        return Double.parseDouble(word);
    }

    /** Starts the services by hand and prints the URL to give the app. */
    public static void main(String[] args) throws Exception {
        SoapServices services = new SoapServices();
        services.start();
        System.out.println(services.getUrl());
        System.out.println("Run the app with -Dsoap.endpoint.override=" + services.getUrl() + " ; Ctrl-C stops.");
        Thread.currentThread().join();
    }
}
