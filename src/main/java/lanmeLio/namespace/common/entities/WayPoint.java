/*
 * Track point holding position, altitude, index, timestamp, rest and coverage data, optionally
 * tied to a PointOfInterest. Points order by Index descending, and altitude corrections build up
 * only on points without PointInfo. The two JSON views share their keys and differ only in milis:
 * Export writes raw milliseconds, WsExport a string formatted with Metrics.WS_DateFormat.
 */
package lanmeLio.namespace.common.entities;

import androidx.annotation.NonNull;

import java.util.Date;

import org.json.JSONObject;

import lanmeLio.namespace.common.util.Metrics;

public class WayPoint implements Comparable<WayPoint>
{

    public long Milis = 0;
    public long LastRestMilis = 0;
    public int RestLocationsCount = 0;
    public int Accuracy = 0;
    public double latitude;
    public double longitude;
    public boolean HasCoverage = false;
    public int Index;
    public boolean IsOver;
    public int altitude;
    public int AltitudeError = 0;

    public WayPoint(double latitude, double longitude,int altitude, int index)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.Index = index;
        this.IsOver = false;
        this.PointInfo = null;
        this.LastRestMilis = 0;
    }

    /**
     * Matches on Index alone; a null argument gives false.
     */
    public boolean equals(WayPoint other)
    {
        return other != null && this.Index == other.Index;
    }
    public PointOfInterest PointInfo;

    @Override
    public int compareTo(@NonNull WayPoint o)
    {
        if (this.Index < o.Index)
            return 1;
        if (this.Index == o.Index)
            return 0;
        return -1;
    }

    /**
     * Does nothing for points tied to a PointInfo. Otherwise each correction adds to the running
     * AltitudeError and shifts altitude: starting from error 0 and altitude 100, calls with 4 then
     * -1 leave error 3 and altitude 103.
     */
    public void SolveAltitudeError(int altitudError)
    {
        if (this.PointInfo == null)
        {
            if (this.AltitudeError == 0)
                this.AltitudeError = altitudError;
            else
                this.AltitudeError = this.AltitudeError + altitudError;
            altitude = altitude + altitudError;
        }
    }

    public JSONObject Export()
    {
        try
        {
            JSONObject jo = new JSONObject();
            jo.put("latitude", this.latitude);
            jo.put("longitude", this.longitude);
            jo.put("altitude", this.altitude);
            jo.put("index", this.Index);
            jo.put("milis", this.Milis);
            jo.put("gar", this.HasCoverage);
            // Written only when positive, so the default 0 leaves the key out.
            if (this.LastRestMilis > 0)
                jo.put("LastRestMilis", this.LastRestMilis);
            if (this.PointInfo != null)
                jo.put("pointInfo", this.PointInfo.Export());
            else
                jo.put("pointInfo", null);
            return jo;
        } catch (Exception e)
        {
            return null;
        }
    }
    public JSONObject WsExport()
    {
        try
        {
            JSONObject jo = new JSONObject();
            jo.put("latitude", this.latitude);
            jo.put("longitude", this.longitude);
            jo.put("altitude", this.altitude);
            jo.put("index", this.Index);
            // The only difference from Export: milis becomes a formatted date string instead of a
            // raw long.
            jo.put("milis", Metrics.WS_DateFormat.format(new Date(this.Milis)));
            jo.put("gar", this.HasCoverage);
            if (this.LastRestMilis > 0)
                jo.put("LastRestMilis", this.LastRestMilis);
            if (this.PointInfo != null)
                jo.put("pointInfo", this.PointInfo.Export());
            else
                jo.put("pointInfo", null);
            return jo;
        } catch (Exception e)
        {
            return null;
        }
    }
}
