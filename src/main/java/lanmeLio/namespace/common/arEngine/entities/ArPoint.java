/*
 * Holds a fixed geographic point and, given the viewer's location, derives its distance, elevation
 * angle and compass bearing from that viewer. The constructor sets only the coordinates, so
 * setViewerLocation must run before distance, heading or bearing hold real values.
 */
package lanmeLio.namespace.common.arEngine.entities;

import android.location.Location;

import lanmeLio.namespace.common.util.LocationTools;
import lanmeLio.namespace.common.util.Metrics;

/**
 * Class for working with a point
 */
public class ArPoint {

    public final double latitude;
    public final double longitude;
    public final int altitude;
    /**
     * Distance in kilometres, set by setViewerLocation, and 0 until it runs.
     */
    public double distance;
    public float heading, bearing, drawX, drawY;

    /**
     * Constructor
     *
     * @param latitude  {@link Double}
     * @param longitude {@link Double}
     * @param altitude  {@link Integer}
     */
    ArPoint(double latitude, double longitude, int altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    /**
     * Sets the user's position
     */
    void setViewerLocation(Location viewerLocation) {
        this.distance = LocationTools.Distance(viewerLocation.getLatitude(), viewerLocation.getLongitude(), this.latitude, this.longitude, 'K');

        float pointAltitude = altitude;
        if (this.distance < Metrics.HorizontDistance) {
            // Inside the horizon distance the altitude is lowered by three times the truncated
            // square of six times the shortfall. Being 0.5 km short gives -(−3)² = -9, times 3 =
            // -27 m.
            pointAltitude += ((int) -(Math.pow(6 * (this.distance - Metrics.HorizontDistance), 2))) * 3;
        }
        // altitude
        float altitudeDiff = pointAltitude - (float) viewerLocation.getAltitude();
        double distanceMeters = 1000 * this.distance;
        double distance = Math.sqrt(distanceMeters * distanceMeters + altitudeDiff * altitudeDiff);

        // heading
        this.heading = (float) (Math.asin(altitudeDiff / distance) * 180.0 / Math.PI);
        // bearing
        this.bearing = (float) LocationTools.CalculateBearing(viewerLocation, this.latitude, this.longitude);
    }

}
