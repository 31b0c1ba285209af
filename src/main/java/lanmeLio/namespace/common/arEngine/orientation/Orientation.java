/*
 * Holds bearing, heading and gliding angles as public fields, and adds a screen-dependent offset
 * to gliding when it is read back.
 */
package lanmeLio.namespace.common.arEngine.orientation;

import lanmeLio.namespace.common.util.Metrics;

public class Orientation
{
    private int _zAdjust = 90;

    public Orientation()
    {
        Bearing = Gliding = Heading = 0;
    }

    public Orientation(float bearing, float heading, float gliding)
    {
        Bearing = bearing;
        Heading = heading;
        Gliding = gliding;

        if (Metrics.IsWideScreen)
            _zAdjust = 0;
        else
            _zAdjust = 90;
    }

    public float Bearing;
    public float Heading;
    public float Gliding;

    public double GetFinalGliding()
    {
        // For example, gliding 10 reads as 100. Only the three-angle constructor drops the offset
        // to 0 on wide screens.
        return Gliding + _zAdjust;
    }

}
