/*
 * Switches the worldwide Google provider to terrain tiles. It overrides the URL format, request
 * path, server prefix and version, and the inherited request class picks them up when it builds
 * each URL.
 */
package lanmeLio.namespace.common.offlineMaps.providers.GoogleMaps;

import android.os.Handler;

import lanmeLio.namespace.common.offlineMaps.providers.IMapProvider;

public class GoogleMapTerrainProvider extends GoogleMapProvider {
    /**
     * Uses v= instead of lyrs= for the version and keeps the same eleven-placeholder numbering.
     */
    private static final String UrlFormat = "http://%1$s%2$s.%11$s/%3$s/v=%4$s&hl=%5$s&x=%6$s%7$s&y=%8$s&z=%9$s&s=%10$s";
    /**
     * Combines a terrain layer and a road layer token in one version value.
     */
    private static final String Version = "t@128,r@170000000";
    private static final String UrlFormatRequest = "vt";
    private static final String UrlFormatServer = "mt";

    public GoogleMapTerrainProvider(IMapProvider.ZoomQuality zoomQuality, Handler handler) {
        super(zoomQuality, handler);
    }

    @Override
    public String getUrlFormat() {
        return UrlFormat;
    }

    @Override
    public String getUrlFormatRequest() {
        return UrlFormatRequest;
    }

    @Override
    public String getUrlFormatServer() {
        return UrlFormatServer;
    }

    @Override
    public String getVersion() {
        return Version;
    }
}
