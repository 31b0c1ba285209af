/*
 * Fixes the SIGPAC layer to MTN25 for every zoom by overriding only the template, keeping the
 * parent's zoom bounds and tile selection.
 */
package lanmeLio.namespace.common.offlineMaps.providers.SpainMaps;

import android.os.Handler;

import lanmeLio.namespace.common.offlineMaps.providers.IMapProvider;

/**
 * Class SpainMnt25MapProvider is provider of maps of Spain with topo maps MNT25.
 */
public
class SpainMnt25MapProvider extends SpainMapProvider
    {
    /**
     * Has no %1$s, so the layer name that getURL still passes is ignored, while arguments two to
     * four fill the matrix, column and row.
     */
    private final static String UrlFormat = "http://sigpac.mapama.gob.es/SDG/wmts/wmtsservice.aspx?layer=MTN25&style=default&tilematrixset=EPSG3857&Service=WMTS&Request=GetTile&Version=1.0.0&Format=image#jpeg&TileMatrix=%2$s&TileCol=%3$s&TileRow=%4$s";

    public SpainMnt25MapProvider(IMapProvider.ZoomQuality UsedZoomQuality, Handler downloadingHandler)
        {
        super(UsedZoomQuality, downloadingHandler);
        }

    @Override
    public String getUrlFormat()
        {
        return UrlFormat;
        }
    }
