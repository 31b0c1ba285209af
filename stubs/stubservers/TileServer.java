/*
 * Small replacement of the map tile servers, for tests and to run by hand. It stands in for the
 * hosts the offline-map providers name: it listens on the loopback address and serves as their HTTP proxy, so a JVM with http.proxyHost/http.proxyPort
 * set to it sends the providers' http tile URLs here unchanged. Every tile request is answered with
 * a 256x256 PNG of one colour made from the z/x/y asked (colorOf), read from the URL forms the
 * providers use: /z/x/y.png, x=&y=&zoom=, TileMatrix=&TileCol=&TileRow= and Bing quadkeys.
 * By hand: java -cp target/classes stubservers.TileServer [port]
 */
package stubservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TileServer {
    private static final Pattern PathTile = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.\\w+$");
    private static final Pattern QuadKey = Pattern.compile("/tiles/[a-z]([0-3]+)$");

    /**
     * Every URL asked, in order, as the client wrote it (absolute when it came through the proxy).
     */
    public final List<String> Requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    /**
     * Listens on the loopback address; port 0 takes a free one.
     */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getHost() {
        return server.getAddress().getHostString();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Points this JVM's http URLs at the server; http.nonProxyHosts keeps local addresses direct.
     */
    public void setAsHttpProxy() {
        System.setProperty("http.proxyHost", getHost());
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public static void clearHttpProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * The colour of tile z/x/y, opaque.
     */
    public static int colorOf(int z, int x, int y) {
        return 0xFF000000 | ((x * 73 + z * 29) & 0xFF) << 16 | ((y * 151 + z * 7) & 0xFF) << 8 | ((x + y) * 47 & 0xFF);
    }

    /**
     * {z, x, y} of a tile URL, or null when the URL names no tile.
     */
    public static int[] tileOf(URI uri) {
        Map<String, String> q = new HashMap<>();
        if (uri.getRawQuery() != null)
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq).toLowerCase(), pair.substring(eq + 1));
            }
        try {
            if (q.containsKey("x") && q.containsKey("y") && (q.containsKey("zoom") || q.containsKey("z")))
                return new int[]{Integer.parseInt(q.containsKey("zoom") ? q.get("zoom") : q.get("z")),
                        Integer.parseInt(q.get("x")), Integer.parseInt(q.get("y"))};
            if (q.containsKey("tilematrix") && q.containsKey("tilecol") && q.containsKey("tilerow"))
                return new int[]{Integer.parseInt(q.get("tilematrix")), Integer.parseInt(q.get("tilecol")),
                        Integer.parseInt(q.get("tilerow"))};
        } catch (NumberFormatException e) {
            return null;
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        Matcher m = PathTile.matcher(path);
        if (m.find())
            return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
        m = QuadKey.matcher(path);
        if (m.find()) {
            String key = m.group(1);
            int x = 0, y = 0;
            for (char digit : key.toCharArray()) {
                x = x * 2 + (digit - '0') % 2;
                y = y * 2 + (digit - '0') / 2;
            }
            return new int[]{key.length(), x, y};
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Requests.add(uri.toString());
        // The host and layer in the URL are never read, so every provider gets the same tile for
        // the same z/x/y, unlike the providers' own servers, each of which serves its own imagery.
        int[] tile = tileOf(uri);
        byte[] body = new byte[0];
        if (tile != null) {
            BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            // The whole tile is one flat colour from colorOf, where a provider's server returns
            // drawn map imagery for that tile.
            g.setColor(new Color(colorOf(tile[0], tile[1], tile[2])));
            g.fillRect(0, 0, 256, 256);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Always encoded as PNG with an image/png type, even when the path asks for another
            // extension such as .jpg.
            ImageIO.write(image, "png", png);
            body = png.toByteArray();
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        }
        exchange.sendResponseHeaders(tile != null ? 200 : 404, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        TileServer server = new TileServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Tile server on " + server.getHost() + ":" + server.getPort()
                + " - run the app's JVM with -Dhttp.proxyHost=" + server.getHost()
                + " -Dhttp.proxyPort=" + server.getPort() + "; Ctrl-C stops it.");
    }
}
