/*
 * Stands in for the federation's home page (http://www.mountain-federation.example) that
 * GetFmmNewsTask scrapes. A local HTTP server on the loopback address (ephemeral port) answers
 * every request with a page built from the headlines and link overrides it was given, in the
 * shape the task cuts: the headline block between its markers and a <!--{Key:'url',...}-->
 * comment. The code's fixed host reaches it through the JVM's proxy settings, which the task's
 * client honours: -Dhttp.proxyHost=<host()> -Dhttp.proxyPort=<port()>. By hand:
 *   java -cp target/classes stubservers.FmmSite "Headline|Description|/path" ... Key=url ...
 */
package stubservers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FmmSite {
    private final List<String[]> headlines = new ArrayList<>();
    private final Map<String, String> links = new LinkedHashMap<>();
    private HttpServer server;

    /** A headline: its text, the description shown on tapping it and the path of the story. */
    public void addHeadline(String text, String description, String path) {
        headlines.add(new String[]{text, description, path});
    }

    /** A link override (ParteDeAccidente, Formacion, Altitud, Facebook, Twitter). */
    public void setLink(String key, String url) {
        links.put(key, url);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String host() {
        return server.getAddress().getAddress().getHostAddress();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private String page() {
        StringBuilder html = new StringBuilder("<html><head><title>News</title></head><body>\r\n");
        StringBuilder values = new StringBuilder();
        for (Map.Entry<String, String> link : links.entrySet())
            values.append(values.length() > 0 ? "," : "").append(link.getKey()).append(":'").append(link.getValue()).append("'");
        html.append("<!--{").append(values).append("}-->\r\n");
        html.append("<div class=\"ja-headlines\">\r\n\t<div style=\"white-space:nowrap; \" id=\"jahl-wapper-items-jalh-modid196\">\r\n");
        html.append("\t\t<!-- HEADLINE CONTENT -->\r\n");
        for (int i = 0; i < headlines.size(); i++) {
            String[] h = headlines.get(i);
            html.append("\t\t<div class=\"ja-headlines-suggest_dialog jahl-horizontal\" style=\"visibility:")
                    .append(i == 0 ? "visible" : "hidden").append("\">\r\n")
                    .append("\t\t\t<a title=\"").append(escape(h[1])).append("\"  href=\"").append(escape(h[2])).append("\">")
                    .append(escape(h[0])).append("</a>\r\n\t\t</div>\r\n");
        }
        html.append("\t\t<!-- //HEADLINE CONTENT -->\r\n\t\t</div>\r\n</div>\r\n</body></html>\r\n");
        return html.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        FmmSite site = new FmmSite();
        for (String arg : args) {
            String[] h = arg.split("\\|", -1);
            if (h.length == 3)
                site.addHeadline(h[0], h[1], h[2]);
            else if (arg.contains("="))
                site.setLink(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        site.start();
        System.out.println("Serving on http://" + site.host() + ":" + site.port() + "/ ; point the app at it with -Dhttp.proxyHost="
                + site.host() + " -Dhttp.proxyPort=" + site.port() + " (Ctrl-C stops it)");
    }
}
