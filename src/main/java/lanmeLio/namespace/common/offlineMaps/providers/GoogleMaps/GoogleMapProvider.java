/*
 * Builds Google tile requests. createRequest maps the center of a latitude/longitude box to one
 * tile at the normalised zoom. The inner request class formats the URL from the provider's getters
 * (server prefix, request path, version, language, server) plus the tile X/Y and two secure-word
 * parts. Subclasses change the region, layer or format by overriding those getters, because every
 * value is read at URL-build time and not cached.
 */
package lanmeLio.namespace.common.offlineMaps.providers.GoogleMaps;

import android.os.Handler;

import java.util.Calendar;
import java.util.Locale;

import lanmeLio.namespace.common.offlineMaps.Point;
import lanmeLio.namespace.common.offlineMaps.providers.BaseMapProvider;
import lanmeLio.namespace.common.offlineMaps.providers.BaseMapProviderRequest;
import lanmeLio.namespace.common.offlineMaps.providers.IBaseMapProviderRequest;
import lanmeLio.namespace.common.offlineMaps.providers.IMapProvider;
import lanmeLio.namespace.common.util.Base64;

public class GoogleMapProvider extends BaseMapProvider {
    /**
     * Decoded once at class load and used both as the URL host suffix (%11) and in the referer.
     */
    private static final String Server = Base64.decodeSafe("Z29vZ2xlLmNvbQ==");
    private static final String COPYRIGHT = String.format(Locale.ENGLISH,
            "©%1$d Google - Map data ©%1$d Tele Atlas, Imagery ©%1$d TerraMetrics", Calendar.getInstance().get(Calendar.YEAR));

    /**
     * Placeholders: %1 server prefix, %2 server number, %3 request path, %4 version, %5 language,
     * %6 X, %7 first secure word, %8 Y, %9 zoom, %10 second secure word, %11 server.
     */
    private static final String UrlFormat = "http://%1$s%2$s.%11$s/%3$s/lyrs=%4$s&hl=%5$s&x=%6$s%7$s&y=%8$s&z=%9$s&s=%10$s";

    private static final String Version = "m@170000000";
    private static final String Lang = "en";
    private static final String UrlFormatRequest = "vt";
    private static final String UrlFormatServer = "mt";
    private static final String SecureWord = "Galileo";

    public GoogleMapProvider(IMapProvider.ZoomQuality zoomQuality, Handler handler) {
        super(zoomQuality, handler);
    }

    @Override
    protected IBaseMapProviderRequest createRequest(double lat1, double lon1, double lat2, double lon2,
                                                    int zoom, String mapType) {
        zoom = this.getZoom(zoom);
        Point center = new Point((lat1 + lat2) / 2, (lon1 + lon2) / 2);
        Point cP = _projection.fromLatLngToPoint(center, zoom);
        // The tile X comes back in Longitude and the tile Y in Latitude; they are cast to int in
        // X, Y order below.
        Point tXY = _projection.fromPointToTileXY(cP);

        return new GoogleMapProviderRequest((int) tXY.Longitude, (int) tXY.Latitude, zoom, mapType);
    }

    @Override
    public String getCopyright() {
        return COPYRIGHT;
    }

    public String getServer() {
        return Server;
    }

    @Override
    public String getRefererUrl() {
        return String.format("http://maps.%1$s/", Server);
    }

    public String getLang() {
        return Lang;
    }

    @Override
    public String getUrlFormat() {
        return UrlFormat;
    }

    public String getUrlFormatRequest() {
        return UrlFormatRequest;
    }

    public String getUrlFormatServer() {
        return UrlFormatServer;
    }

    public String getVersion() {
        return Version;
    }

    private class GoogleMapProviderRequest extends BaseMapProviderRequest {
        GoogleMapProviderRequest(int _X, int _Y, int zoom, String mapType) {
            super(_X, _Y, zoom, mapType);
        }

        String getSecureWord1() {
            // Gives "&s=" only when Y has exactly five digits (10000 to 99999), and an empty
            // string otherwise.
            return Y >= 10000 && Y < 100000 ? "&s=" : "";
        }

        String getSecureWord2() {
            // Takes a prefix whose length is (X*3 + Y) % 8, which ranges from 0 to 7 and fits the
            // seven-letter word. For X=2, Y=3: 9 % 8 = 1, giving "G".
            return SecureWord.substring(0, (X * 3 + Y) % 8);
        }

        @Override
        public String getURL() {
            // The arguments follow the placeholder numbers 1 to 11 exactly. Reordering them would
            // put values into the wrong URL parts for every subclass format.
            return String.format(
                    GoogleMapProvider.this.getUrlFormat(),
                    GoogleMapProvider.this.getUrlFormatServer(),
                    getServerNum(4),
                    GoogleMapProvider.this.getUrlFormatRequest(),
                    GoogleMapProvider.this.getVersion(),
                    GoogleMapProvider.this.getLang(),
                    X,
                    getSecureWord1(),
                    Y,
                    Zoom,
                    getSecureWord2(),
                    GoogleMapProvider.this.getServer()
            );
        }

        @Override
        public String getReferer() {
            return GoogleMapProvider.this.getRefererUrl();
        }

        @Override
        public String getUserAgent() {
            return "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.7) Gecko/20091221 Firefox/3.5.7";
        }
    }
}
