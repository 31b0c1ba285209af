/*
 * Produces OpenCycleMap cycle-layer tiles by reusing all of the OpenStreetMap request building and
 * swapping only the tile address template and the referer that the inherited request reads.
 */
package lanmeLio.namespace.common.offlineMaps.providers.OpenStreetMap;

import android.os.Handler;

import lanmeLio.namespace.common.offlineMaps.providers.IMapProvider;

/**
 * Class OpenCycleMapProvider is map provider, which works with OpenCycleMap maps.
 *
 */
public
class OpenCycleMapProvider extends OpenStreetMapProvider
    {
    /**
     * Keeps the parent's placeholder order (server letter, zoom, column, row) because the
     * inherited getURL fills them by position.
     */
    private final static String UrlFormat = "http://%1$s.tile.opencyclemap.org/cycle/%2$s/%3$s/%4$s.png";

    public OpenCycleMapProvider(IMapProvider.ZoomQuality quality, Handler downloadingHandler)
        {
        super(quality, downloadingHandler);
        }

    @Override
    public String getRefererUrl()
        {
        return "http://www.opencyclemap.org/";
        }

    @Override
    public String getUrlFormat()
        {
        return UrlFormat;
        }
    }
