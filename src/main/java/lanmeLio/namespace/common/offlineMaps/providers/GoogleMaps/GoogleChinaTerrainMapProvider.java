/*
 * Switches the China provider to terrain tiles by replacing the URL format and version. Server,
 * language and request building are inherited from GoogleChinaMapProvider.
 */
package lanmeLio.namespace.common.offlineMaps.providers.GoogleMaps;

import android.os.Handler;

import lanmeLio.namespace.common.offlineMaps.providers.IMapProvider;

public class GoogleChinaTerrainMapProvider extends GoogleChinaMapProvider {
    private static final String UrlFormat = "http://%1$s%2$s.%11$s/%3$s/lyrs=%4$s&hl=%5$s&gl=cn&x=%6$s%7$s&y=%8$s&z=%9$s&s=%10$s";
    /**
     * Joins two layer tokens with a comma, and they go into lyrs= as one value.
     */
    private static final String Version = "t@128,r@170";

    public GoogleChinaTerrainMapProvider(IMapProvider.ZoomQuality zoomQuality, Handler handler) {
        super(zoomQuality, handler);
    }

    @Override
    public String getUrlFormat() {
        return UrlFormat;
    }

    @Override
    public String getVersion() {
        return Version;
    }
}
