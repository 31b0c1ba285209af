/*
 * Builds tile requests for the Spanish SIGPAC WMTS service and chooses the rendered layer from the
 * zoom level. createRequest bounds the zoom to 5..17 and projects the rectangle's centre to a tile
 * column and row. The inner request then looks up the layer name in levels and fills the WMTS
 * GetTile template. Subclasses that override getUrlFormat keep this zoom handling and tile
 * selection.
 */
package lanmeLio.namespace.common.offlineMaps.providers.SpainMaps;

import android.graphics.RectF;
import android.os.Handler;

import java.util.Calendar;
import java.util.Locale;

import lanmeLio.namespace.common.offlineMaps.MapImage;
import lanmeLio.namespace.common.offlineMaps.Point;
import lanmeLio.namespace.common.offlineMaps.providers.BaseMapProvider;
import lanmeLio.namespace.common.offlineMaps.providers.BaseMapProviderRequest;
import lanmeLio.namespace.common.offlineMaps.providers.IBaseMapProviderRequest;
import lanmeLio.namespace.common.offlineMaps.providers.IMapProvider;
import lanmeLio.namespace.common.util.Metrics;

/**
 * Class SpainMapProvider is provider that works with maps of Spain.
 */
public
class SpainMapProvider extends BaseMapProvider
    {
    /**
     * Public bounds built from the corner values 44, -10 and 36, 4 in latitude and longitude, for
     * callers outside this class.
     */
    public static final RectF Area = MapImage.getArea(44.000000, -10.000000, 36.000000, 4.000000);
    /**
     * Placeholders are layer, tile matrix (the zoom), column and row. The '#' is swapped for an
     * encoded slash after formatting, because a literal %2F inside the template would be parsed by
     * String.format.
     */
    private static final String UrlFormat = "http://sigpac.mapama.gob.es/SDG/wmts/wmtsservice.aspx?layer=%1$s&style=default&tilematrixset=EPSG3857&Service=WMTS&Request=GetTile&Version=1.0.0&Format=image#jpeg&TileMatrix=%2$s&TileCol=%3$s&TileRow=%4$s";
    /**
     * Indexed by zoom + 1, and with the zoom held to 5..17 only entries 6 to 18 are read. Zoom 5
     * to 9 give MTN2000, 10 to 12 give MTN200, 13 and 14 give MTN25, and 15 to 17 give ORTOFOTOS.
     */
    private static final String[] levels = {
            "0",
            "1",
            "2",
            "3",
            "4",
            "MTNSIGPAC",
            "MTN2000",
            "MTN2000",
            "MTN2000",
            "MTN2000",
            "MTN2000",
            "MTN200",
            "MTN200",
            "MTN200",
            "MTN25",
            "MTN25",
            "ORTOFOTOS",
            "ORTOFOTOS",
            "ORTOFOTOS",
            "ORTOFOTOS"
    };
    private static final String COPYRIGHT = String.format(
            Locale.ENGLISH,
            "©%1$s SIGPAC",
            Calendar.getInstance().get(Calendar.YEAR)
    );
    /**
     * getZoom reads this field by its simple name, so its lower bound is 5 whatever bound the base
     * class declares.
     */
    private static final int MinZoom = 5;

    public SpainMapProvider(IMapProvider.ZoomQuality UsedZoomQuality, Handler downloadingHandler)
        {
        super(UsedZoomQuality, downloadingHandler);
        }

    @Override
    protected IBaseMapProviderRequest createRequest(double lat1, double lng1, double lat2, double lng2, int requestedZoom, String mapType)
        {
        int zoom = getZoom(requestedZoom);
        Point centre = new Point((lat1 + lat2) / 2, (lng1 + lng2) / 2); //To find by centre
        Point pixelCoordinatesCentre = _projection.fromLatLngToPoint(centre, zoom);
        Point tileCoordinates = _projection.fromPointToTileXY(pixelCoordinatesCentre);
        return new SpainMapProviderRequest((int) tileCoordinates.Longitude, (int) tileCoordinates.Latitude, zoom,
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
        // The upper bound 17 keeps levels[Zoom + 1] at index 18 at most, inside the 20-entry
        // table.
        return Metrics.CropValue(zoom, MinZoom, 17);
        }

    @Override
    public String getRefererUrl()
        {
        return "http://sigpac.mapa.es/";
        }

    @Override
    public String getUrlFormat()
        {
        return UrlFormat;
        }

    class SpainMapProviderRequest extends BaseMapProviderRequest
        {
        SpainMapProviderRequest(int X, int Y, int Zoom, String mapType)
            {
            super(X, Y, Zoom, mapType);
            }

        /**
         * For example, zoom 14 selects levels[15], which is MTN25, with TileMatrix=14 and the
         * tile's column and row.
         */
        @Override
        public String getURL()
            {
            // '#' in the format stands for an encoded '/' in the image format parameter
            return String.format(getUrlFormat(), levels[Zoom + 1], Zoom, X, Y)
                    .replace("#", "%2F");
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
