/*
 * Builds Bing road-map tile requests for offline maps. createRequest normalises the zoom, projects
 * the center of a latitude/longitude box to a tile X/Y, and wraps it in a BingMapProviderRequest.
 * That request turns the tile into a quadkey and formats it with the class constants into the tile
 * URL. Subclasses change only getUrlFormat, so the tile math and arguments are shared.
 */
package lanmeLio.namespace.common.offlineMaps.providers.BingMaps;

import android.os.Handler;

import java.util.Calendar;
import java.util.Locale;

import lanmeLio.namespace.common.offlineMaps.Point;
import lanmeLio.namespace.common.offlineMaps.providers.BaseMapProvider;
import lanmeLio.namespace.common.offlineMaps.providers.BaseMapProviderRequest;
import lanmeLio.namespace.common.offlineMaps.providers.IBaseMapProviderRequest;
import lanmeLio.namespace.common.offlineMaps.providers.IMapProvider;

public class BingMapProvider extends BaseMapProvider {
    /**
     * Placeholders: %1 server number, %2 quadkey, %3 version, %4 market language, %5 key
     * parameter.
     */
    private static final String UrlFormat = "http://ecn.t%1$s.tiles.virtualearth.net/tiles/r%2$s?g=%3$s&mkt=%4$s&lbl=l1&stl=h&shading=hill&n=z%5$s";
    private static final String Version = "875";
    private static final String Lang = "en";
    private static final String ClientKey = "";
    private static final String ClientKeyParam = ClientKey.isEmpty() == false ? "&key=" : "";

    /**
     * The year is read once at class load, so a process that runs across New Year keeps the old
     * year.
     */
    private static final String COPYRIGHT = String.format(Locale.ENGLISH,
            "©%1$s Microsoft Corporation, ©%1$s NAVTEQ, ©%1$s Image courtesy of NASA"
            , Calendar.getInstance().get(Calendar.YEAR));

    public BingMapProvider(IMapProvider.ZoomQuality zoomQuality, Handler handler) {
        super(zoomQuality, handler);
    }

    @Override
    protected IBaseMapProviderRequest createRequest(double lat1, double lon1, double lat2, double lon2, int zoom, String mapType) {
        zoom = getZoom(zoom);
        // The center is the plain mean of the two corners, and only the single tile holding it is
        // requested, not every tile in the box.
        Point center = new Point((lat1 + lat2) / 2, (lon1 + lon2) / 2);
        Point cP = _projection.fromLatLngToPoint(center, zoom);
        Point tXY = _projection.fromPointToTileXY(cP);

        // The projection returns tile X in Longitude and tile Y in Latitude, so they are passed
        // here in X, Y order; the cast drops any fraction.
        return new BingMapProviderRequest((int) tXY.Longitude, (int) tXY.Latitude, zoom, mapType);
    }

    @Override
    public String getCopyright() {
        return COPYRIGHT;
    }

    @Override
    public String getRefererUrl() {
        return "http://www.bing.com/maps/";
    }

    @Override
    public String getUrlFormat() {
        return UrlFormat;
    }
    public String getVersion() {
        return Version;
    }
    class BingMapProviderRequest extends BaseMapProviderRequest {
        BingMapProviderRequest(int _X, int _Y, int zoom, String mapType) {
            super(_X, _Y, zoom, mapType);
        }

        /**
         * Emits one digit per zoom level, from the highest bit down, as bitX + 2*bitY. For X=3,
         * Y=5, Zoom=3 the digits are '2', '1' and '3', giving "213". Zoom 0 yields an empty
         * string.
         */
        String tileXYToQuadKey() {
            StringBuilder builder = new StringBuilder();

            for (int i = Zoom; i > 0; i--) {
                char digit = '0';
                int mask = 1 << (i - 1);
                if ((X & mask) != 0) {
                    digit++;
                }
                if ((Y & mask) != 0) {
                    digit++;
                    digit++;
                }
                builder.append(digit);
            }
            return builder.toString();
        }

        @Override
        public String getURL() {
            // The arguments must stay in placeholder order (1 to 5), because the subclass formats
            // reuse the same numbering.
            return String.format(
                    BingMapProvider.this.getUrlFormat(),
                    getServerNum(4) /* 1 */,
                    tileXYToQuadKey() /* 2 */,
                    BingMapProvider.Version /* 3 */,
                    BingMapProvider.Lang /* 4 */,
                    BingMapProvider.ClientKeyParam /* 5 */
            );
        }

        @Override
        public String getReferer() {
            return BingMapProvider.this.getRefererUrl();
        }

        @Override
        public String getUserAgent() {
            return "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.7) Gecko/20091221 Firefox/3.5.7";
        }
    }
}
