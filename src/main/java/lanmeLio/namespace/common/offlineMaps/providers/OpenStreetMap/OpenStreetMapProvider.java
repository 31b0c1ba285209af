/*
 * Turns a requested map rectangle into one OpenStreetMap tile request. The zoom is normalised, the
 * rectangle's centre is projected to pixel and then tile coordinates, and the inner request
 * formats the tile URL. The inner request reads getUrlFormat and getRefererUrl through the outer
 * instance, so subclasses change the server only by overriding those two methods.
 */
package lanmeLio.namespace.common.offlineMaps.providers.OpenStreetMap;

import android.os.Handler;

import java.util.Calendar;
import java.util.Locale;

import lanmeLio.namespace.common.offlineMaps.Point;
import lanmeLio.namespace.common.offlineMaps.providers.BaseMapProvider;
import lanmeLio.namespace.common.offlineMaps.providers.BaseMapProviderRequest;
import lanmeLio.namespace.common.offlineMaps.providers.IBaseMapProviderRequest;
import lanmeLio.namespace.common.offlineMaps.providers.IMapProvider;

/**
 * Class OpenStreetMapProvider is android version of OpenStreetMap maps provider.
 *
 */
public
class OpenStreetMapProvider extends BaseMapProvider
    {
    private final static String UrlFormat = "https://%1$s.tile.openstreetmap.org/%2$s/%3$s/%4$s.png";
    /**
     * Holds one letter per tile server, and getServerLetter indexes it, so the server number must
     * fall in 0 to 2 or substring throws.
     */
    private final static String ServerLetters = "abc";
    /**
     * The year is read once when the class loads, so the notice keeps that year for as long as the
     * process runs.
     */
    private static final String COPYRIGHT = String.format(
            Locale.ENGLISH,
            "© OpenStreetMap - Map data ©%1$s OpenStreetMap",
            Calendar.getInstance().get(Calendar.YEAR)
    );
    private final static String UserAgent = "Mozilla/5.0 (Windows NT 6.1; Win64; x64) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/62.0.3202.89 Safari/537.36";

    public OpenStreetMapProvider(IMapProvider.ZoomQuality quality, Handler downloadingHandler)
        {
        super(quality, downloadingHandler);
        }

    @Override
    protected IBaseMapProviderRequest createRequest(double lat1, double lng1, double lat2, double lng2, int requestedZoom, String mapType)
        {
        int zoom = getZoom(requestedZoom);
        // Only the centre is used, so one tile is chosen even if the rectangle spans several; for
        // example, latitudes 50 and 52 give a centre latitude of 51.
        Point centre = new Point((lat1 + lat2) / 2, (lng1 + lng2) / 2); //To find by centre
        Point pixelCoordinatesCentre = _projection.fromLatLngToPoint(centre, zoom);
        Point tileCoordinates = _projection.fromPointToTileXY(pixelCoordinatesCentre);
        // The tile point carries the column in Longitude and the row in Latitude, so those become
        // X and Y here.
        return new OpenStreetMapProviderRequest((int) tileCoordinates.Longitude, (int) tileCoordinates.Latitude, zoom,
                mapType);
        }

    @Override
    public String getCopyright()
        {
        return COPYRIGHT;
        }

    @Override
    public String getRefererUrl()
        {
        return "http://www.openstreetmap.org/";
        }

    @Override
    public String getUrlFormat()
        {
        return UrlFormat;
        }

    class OpenStreetMapProviderRequest extends BaseMapProviderRequest
        {
        OpenStreetMapProviderRequest(int X, int Y, int Zoom, String mapType)
            {
            super(X, Y, Zoom, mapType);
            }

        String getServerLetter()
            {
            int serverNumber = getServerNum(3);
            return ServerLetters.substring(serverNumber, serverNumber + 1);
            }

        @Override
        public String getURL()
            {
            // Arguments fill the template by position: server letter, zoom, column, row.
            return String.format(getUrlFormat(), getServerLetter(), Zoom, X, Y);
            }

        @Override
        public String getReferer()
            {
            return getRefererUrl();
            }

        @Override
        public String getUserAgent()
            {
            return UserAgent;
            }

        }
    }
