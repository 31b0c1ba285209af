/*
 * Holds a mutable latitude/longitude pair, also reused for pixel and tile y/x values.
 */
package lanmeLio.namespace.common.offlineMaps;

public class Point {
    public double Latitude;
    public double Longitude;

    public Point(double latitude, double longitude) {
        this.Latitude = latitude;
        this.Longitude = longitude;
    }
}
