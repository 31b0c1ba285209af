/*
 * Reuses all of BingMapProvider's tile math and request building and swaps only the URL format.
 * The same quadkey and version fill an aerial-tile path that has no label or shading options.
 */
package lanmeLio.namespace.common.offlineMaps.providers.BingMaps;

import android.os.Handler;

import lanmeLio.namespace.common.offlineMaps.providers.IMapProvider;

public class BingSatelliteMapProvider extends BingMapProvider {
    private static final String UrlFormat = "http://ecn.t%1$s.tiles.virtualearth.net/tiles/a%2$s?g=%3$s&mkt=%4$s&n=z%5$s";

    public BingSatelliteMapProvider(IMapProvider.ZoomQuality zoomQuality, Handler handler) {
        super(zoomQuality, handler);
    }

    @Override
    public String getUrlFormat() {
        return UrlFormat;
    }
}
