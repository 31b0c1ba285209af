/*
 * Fixes the SIGPAC layer to ORTOFOTOS for every zoom from 5 to 17 by overriding only the template.
 * Zoom bounding, tile selection and the '#' replacement come from SpainMapProvider.
 */
package lanmeLio.namespace.common.offlineMaps.providers.SpainMaps;

import android.os.Handler;

import lanmeLio.namespace.common.offlineMaps.providers.IMapProvider;

/**
 * Class SpainOrtophotoMapProvider is provider of maps of Spain with ortophoto images of roads and grounds
 */
public
class SpainOrtophotoMapProvider extends SpainMapProvider
    {
    /**
     * Without %1$s, the layer looked up from levels is dropped, and the remaining placeholders
     * keep their positions.
     */
    private final static String UrlFormat = "http://sigpac.mapama.gob.es/SDG/wmts/wmtsservice.aspx?layer=ORTOFOTOS&style=default&tilematrixset=EPSG3857&Service=WMTS&Request=GetTile&Version=1.0.0&Format=image#jpeg&TileMatrix=%2$s&TileCol=%3$s&TileRow=%4$s";

    public SpainOrtophotoMapProvider(IMapProvider.ZoomQuality UsedZoomQuality, Handler downloadingHandler)
        {
        super(UsedZoomQuality, downloadingHandler);
        }

    @Override
    public String getUrlFormat()
        {
        return UrlFormat;
        }
    }
