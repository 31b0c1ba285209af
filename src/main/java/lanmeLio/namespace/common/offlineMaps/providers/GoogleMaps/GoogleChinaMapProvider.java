/*
 * Points the Google tile requests at the China server, language and versions by overriding the
 * getters of GoogleMapProvider. Its request class reads every URL part through these getters when
 * a URL is built, so the overrides alone change the URLs. The tile projection and the secure-word
 * logic are inherited unchanged.
 */
package lanmeLio.namespace.common.offlineMaps.providers.GoogleMaps;

import android.os.Handler;

import lanmeLio.namespace.common.offlineMaps.providers.IMapProvider;
import lanmeLio.namespace.common.util.Base64;

public class GoogleChinaMapProvider extends GoogleMapProvider {
    /**
     * Decoded once at class load. The value fills placeholder %11 in the URL and the host of the
     * referer.
     */
    private static final String ServerChina = Base64.decodeSafe("Z29vZ2xlLmNu");

    /**
     * Same placeholder numbering as GoogleMapProvider's format, with the gl=cn region parameter
     * added.
     */
    private static final String UrlFormat = "http://%1$s%2$s.%11$s/%3$s/lyrs=%4$s&hl=%5$s&gl=cn&x=%6$s%7$s&y=%8$s&z=%9$s&s=%10$s";

    private static final String Version = "m@170";
    private static final String Lang = "zh-CN";
    private static final String UrlFormatRequest = "vt";
    private static final String UrlFormatServer = "mt";

    public GoogleChinaMapProvider(IMapProvider.ZoomQuality zoomQuality, Handler handler) {
        super(zoomQuality, handler);
    }

    @Override
    public String getServer() {
        return GoogleChinaMapProvider.ServerChina;
    }

    @Override
    public String getRefererUrl() {
        return String.format("http://ditu.%1$s/", GoogleChinaMapProvider.ServerChina);
    }

    @Override
    public String getLang() {
        return GoogleChinaMapProvider.Lang;
    }

    @Override
    public String getUrlFormat() {
        return UrlFormat;
    }

    @Override
    public String getUrlFormatRequest() {
        return GoogleChinaMapProvider.UrlFormatRequest;
    }

    @Override
    public String getUrlFormatServer() {
        return GoogleChinaMapProvider.UrlFormatServer;
    }

    @Override
    public String getVersion() {
        return Version;
    }
}
