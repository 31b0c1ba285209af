/*
 * Converts between latitude/longitude and Web Mercator world pixels and tile indices at an integer
 * zoom, using 256-pixel tiles and 2^zoom tiles per side. Point carries both kinds of value: for
 * pixels and tiles, Latitude holds the vertical y and Longitude the horizontal x. Inputs pass
 * through Metrics.CropValue with the projection's coordinate limits or the world pixel range
 * before converting.
 */
package lanmeLio.namespace.common.offlineMaps;

import lanmeLio.namespace.common.util.Metrics;

public class MercatorProjection {

    private double bound(double value, double opt_min) {
        return Math.min(Math.max(value, opt_min), 1 - 1e-4);
    }

    /**
     * x runs 0..1 west to east and y 0..1 north to south. The +0.5 before the int cast rounds to
     * the nearest pixel, e.g. latitude 0, longitude 0 at zoom 0 gives 128.5, then 128 on both
     * axes.
     */
    public Point fromLatLngToPoint(Point latLng, int zoom) {
        double lat = Metrics.CropValue(latLng.Latitude, MinLatitude, MaxLatitude);
        double x = (Metrics.CropValue(latLng.Longitude, MinLongitude, MaxLongitude) + 180) / 360;

        double siny = Math.sin((lat * Math.PI) / 180);
        double y = 0.5 - Math.log((1 + siny) / (1 - siny)) / (4 * Math.PI);

        Point tileSizePixel = getTileMatrixSizePixel(zoom);
        int worldWidth = (int) tileSizePixel.Longitude;
        int worldHeight = (int) tileSizePixel.Latitude;
        double pixelX = (int) Metrics.CropValue(x * worldWidth + 0.5, 0.0, worldWidth - 1);
        double pixelY = (int) Metrics.CropValue(y * worldHeight + 0.5, 0.0, worldHeight - 1);
        return new Point(pixelY, pixelX);
    }

    /**
     * Inverse of fromLatLngToPoint, e.g. pixel (128, 128) at zoom 0 gives x = 0, y = 0 and thus
     * latitude 0, longitude 0.
     */
    public Point fromPointToLatLng(Point pixel, int zoom) {
        Point tileSizePixel = getTileMatrixSizePixel(zoom);
        double worldWidth = tileSizePixel.Longitude;
        double worldHeight = tileSizePixel.Latitude;
        double x = Metrics.CropValue(pixel.Longitude, 0.0, worldWidth - 1) / worldWidth - 0.5;
        double y = 0.5 - Metrics.CropValue(pixel.Latitude, 0.0, worldHeight - 1) / worldHeight;
        double lat = 90 - Math.atan(Math.exp(-y * 2 * Math.PI)) * 360 / Math.PI;
        return new Point(lat, x * 360);
    }

    /**
     * Tile index is the pixel position divided by 256 and truncated, e.g. pixel 600 falls in tile
     * 2.
     */
    public Point fromPointToTileXY(Point point) {
        return new Point((int) (point.Latitude / TILE_SIZE), (int) (point.Longitude / TILE_SIZE));
    }

    public Point fromTileXYToPixel(Point tileXY) {
        return new Point((int) tileXY.Latitude * TILE_SIZE, (int) tileXY.Longitude * TILE_SIZE);
    }

    /**
     * World size per side is tile count times 256, e.g. zoom 2 gives 4 tiles and 1024 pixels.
     */
    private Point getTileMatrixSizePixel(int zoom) {
        Point tileMatrixSizeXY = getTileMatrixSizeXY(zoom);
        return new Point(tileMatrixSizeXY.Latitude * TILE_SIZE, tileMatrixSizeXY.Longitude * TILE_SIZE);
    }

    private Point getTileMatrixSizeXY(int zoom) {
        Point pMin = getTileMatrixMinXY(zoom);
        Point pMax = getTileMatrixMaxXY(zoom);
        return new Point(pMax.Latitude - pMin.Latitude + 1, pMax.Longitude - pMin.Longitude + 1);
    }

    private Point getTileMatrixMaxXY(int zoom) {
        // Highest tile index per axis is 2^zoom - 1, e.g. 7 at zoom 3.
        double size = (1 << zoom) - 1L;
        return new Point(size, size);
    }

    private Point getTileMatrixMinXY(int zoom) {
        return new Point(0, 0);
    }


    private static final int TILE_SIZE = 256;
    private static final double MinLatitude = -85.05112878;
    private static final double MaxLatitude = 85.05112878;
    private static final double MinLongitude = -180;
    private static final double MaxLongitude = 180;
    private static final int MERCATOR_RANGE = 256;
}
