/*
 * One tile download: its URL, HTTP headers, tile coordinates, zoom, map type and tracking key.
 */
package lanmeLio.namespace.common.offlineMaps.providers;

public interface IBaseMapProviderRequest {

    /*
    * Methods
    * */

    String getURL();

    String getKey();

    int getZoom();

    int getX();

    int getY();

    String getMapType();

    String getReferer();

    String getUserAgent();
}
