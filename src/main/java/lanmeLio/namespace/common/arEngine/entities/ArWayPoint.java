/*
 * Wraps a route waypoint with its Index plus screen state: alpha and a half-width size. One
 * constructor computes distance, heading and bearing right away from a viewer location. The other
 * leaves them at zero until setViewerLocation is called. Both compareTo methods order by Index,
 * descending.
 */
package lanmeLio.namespace.common.arEngine.entities;

import android.location.Location;

import androidx.annotation.NonNull;

import lanmeLio.namespace.common.entities.WayPoint;
import lanmeLio.namespace.common.util.LocationTools;
import lanmeLio.namespace.common.util.Metrics;

/**
 * Route way point
 */
public class ArWayPoint extends ArPoint implements Comparable<WayPoint> {

    public final int Index;
    public int alpha;
    /**
     * -1 until GetSize computes it. After that it keeps the first computed value even if distance
     * changes.
     */
    public int size = -1;

    /**
     * Constructor
     *
     * @param point {@link WayPoint}
     */
    public ArWayPoint(WayPoint point) {
        super(point.latitude, point.longitude, point.altitude);
        Index = point.Index;
    }

    /**
     * Constructor
     *
     * @param point {@link WayPoint}
     */
    public ArWayPoint(WayPoint point, Location viewerLocation) {
        super(point.latitude, point.longitude, point.altitude);
        Index = point.Index;
        setViewerLocation(viewerLocation);
    }

    public int compareTo(ArWayPoint p1) {
        if (this.Index < p1.Index) {
            // A lower Index compares as greater, so sorting puts the highest Index first.
            return 1;
        } else if (this.Index == p1.Index) {
            return 0;
        }
        return -1;
    }

    @Override
    public int compareTo(@NonNull WayPoint p1) {
        if (this.Index < p1.Index) {
            return 1;
        } else if (this.Index == p1.Index) {
            return 0;
        }
        return -1;
    }

    public int GetSize() {
        if (size < 0) {
            // A quarter of the screen width scaled by the distance ratio. With Width 1080 and a
            // ratio of 0.5 this gives 270 × 0.5 = 135.
            size = (int) ((Metrics.Width / 4f) * LocationTools.getDistanceScaleRatio(distance));
        }
        return size;
    }

}
