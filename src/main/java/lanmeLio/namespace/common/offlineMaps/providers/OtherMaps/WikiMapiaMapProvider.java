/*
 * Builds WikiMapia tile requests by projecting the centre of the requested rectangle to a tile
 * column and row, at a zoom bounded by MinZoom and MaxZoom. The inner request picks an image host
 * number from the tile position and fills a query-string template whose argument order differs
 * from the OpenStreetMap one.
 */
package lanmeLio.namespace.common.offlineMaps.providers.OtherMaps;

import android.os.Handler;

import java.util.Calendar;
import java.util.Locale;

import lanmeLio.namespace.common.offlineMaps.Point;
import lanmeLio.namespace.common.offlineMaps.providers.BaseMapProvider;
import lanmeLio.namespace.common.offlineMaps.providers.BaseMapProviderRequest;
import lanmeLio.namespace.common.offlineMaps.providers.IBaseMapProviderRequest;
import lanmeLio.namespace.common.offlineMaps.providers.IMapProvider;
import lanmeLio.namespace.common.util.Metrics;

/**
 * Class WikiMapiaMapProvider is a provider that works with maps on WikiMapia website.
 */
public
class WikiMapiaMapProvider extends BaseMapProvider
    {

    private static final String UrlFormat = "http://i%1$s.wikimapia.org/?x=%2$s&y=%3$s&zoom=%4$s";
    private static final String COPYRIGHT = String.format(
            Locale.ENGLISH,
            "© WikiMapia.org - Map data ©%1$s WikiMapia",
            Calendar.getInstance().get(Calendar.YEAR)
    );
    /**
     * Serves as the upper bound in getZoom and is also the value getMaxZoom reports, so the two
     * stay consistent.
     */
    private static final int MaxZoom = 22;

    public WikiMapiaMapProvider(IMapProvider.ZoomQuality quality, Handler downloadingHandler)
        {
        super(quality, downloadingHandler);
        }

    @Override
    protected IBaseMapProviderRequest createRequest(double lat1, double lng1, double lat2, double lng2, int requestedZoom, String mapType)
        {
        int zoom = getZoom(requestedZoom);
        // As in the OpenStreetMap provider, only the rectangle's centre selects the tile.
        Point centre = new Point((lat1 + lat2) / 2, (lng1 + lng2) / 2); //To find by centre
        Point pixelCoordinatesCentre = _projection.fromLatLngToPoint(centre, zoom);
        Point tileCoordinates = _projection.fromPointToTileXY(pixelCoordinatesCentre);
        return new WikiMapiaMapProviderRequest((int) tileCoordinates.Longitude, (int) tileCoordinates.Latitude, zoom,
                mapType);
        }

    @Override
    public String getCopyright()
        {
        return COPYRIGHT;
        }

    @Override
    protected int getZoom(int zoom)
        {
        // Bounds the requested zoom by the inherited MinZoom and this class's MaxZoom through
        // Metrics.CropValue.
        return Metrics.CropValue(zoom, MinZoom, MaxZoom);
        }

    @Override
    public int getMaxZoom()
        {
        return MaxZoom;
        }

    @Override
    public String getRefererUrl()
        {
        return "http://wikimapia.org/";
        }

    @Override
    public String getUrlFormat()
        {
        return UrlFormat;
        }

    class WikiMapiaMapProviderRequest extends BaseMapProviderRequest
        {
        WikiMapiaMapProviderRequest(int X, int Y, int Zoom, String mapType)
            {
            super(X, Y, Zoom, mapType);
            }

        @Override
        protected int getServerNum(int max)
            {
            // The max argument is not read. The host number comes from the tile's position within
            // a 4x4 block, giving 0 to 15 for non-negative X and Y. For example, X=5 and Y=6 give
            // 1 + 2*4 = 9, so the host is i9.
            return (X % 4) + (Y % 4) * 4;
            }

        @Override
        public String getURL()
            {
            // Placeholders here are host number, X, Y, then zoom. The value 0 is passed to
            // getServerNum because the override ignores its argument.
            return String.format(getUrlFormat(), getServerNum(0), X, Y, Zoom);
            }

        @Override
        public String getReferer()
            {
            return getRefererUrl();
            }

        @Override
        public String getUserAgent()
            {
            return "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.7) Gecko/20091221 Firefox/3.5.7";
            }
        }
    }
