/*
 * Switches the China provider to satellite tiles by replacing only the URL format and version.
 * Everything else, including the server, the referer and the request building, comes from
 * GoogleChinaMapProvider.
 */
package lanmeLio.namespace.common.offlineMaps.providers.GoogleMaps;

import android.os.Handler;

import lanmeLio.namespace.common.offlineMaps.providers.IMapProvider;

public class GoogleChinaSatelliteMapProvider extends GoogleChinaMapProvider {
    /**
     * Has no %5, so the language argument is still passed but String.format ignores it.
     */
    private static final String UrlFormat = "http://%1$s%2$s.%11$s/%3$s/lyrs=%4$s&gl=cn&x=%6$s%7$s&y=%8$s&z=%9$s&s=%10$s";
    private static final String Version = "s@104";

    public GoogleChinaSatelliteMapProvider(IMapProvider.ZoomQuality zoomQuality, Handler handler) {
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
