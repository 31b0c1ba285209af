/*
 * Base AsyncTask for importing a route file in the background, holding the waypoint logic its
 * format-specific subclasses share. LoadRouteAtPath picks a subclass by file extension, sets
 * SetMilis and the handler, and runs the task on the thread pool. The subclass's doInBackground
 * parses the file, feeds each point to AddWaypoint and passes the list to GetNewRoute before
 * saving. AddWaypoint keeps state across calls in lastLocation, LatestPoints and _latPoiDistance,
 * which subclasses may reset between pieces. onPostExecute and onCancelled then report the outcome
 * to the handler.
 */
package lanmeLio.namespace.common.routeLoaders;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.PointOfInterest;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.entities.WayPoint;
import lanmeLio.namespace.common.util.LocationTools;
import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.Metrics;

/**
 * Handles route file import on background
 */
public abstract class RouteLoader extends AsyncTask<String, String, String> {

    /**
     * Distance in km from the waypoint holding the latest attached POI to that POI. A later nearby
     * waypoint takes the POI only if it is closer than this.
     */
    double _latPoiDistance = 0;
    boolean Imported;
    /**
     * When true, points must carry a time and rest detection runs. LoadRouteAtPath sets it before
     * the task starts.
     */
    boolean SetMilis;

    /**
     * The latest point that got past AddWaypoint's time check; PltRouteLoader reads it to measure
     * segment gaps.
     */
    Location lastLocation = null;
    private Handler handler;

    /**
     * POIs attached recently. A POI in this list is not attached afresh while the track stays
     * within 0.3 km of it.
     */
    final List<PointOfInterest> LatestPoints = new ArrayList<>();
    /**
     * Static, so every loader shares it and it keeps its text after the task ends.
     */
    public static String ErrorMsg = "";

    @Override
    protected abstract String doInBackground(String... strings);


    /**
     * Smooths altitudes at least once, then keeps smoothing while a pass cuts the total climb plus
     * descent by more than 7% of its value before that pass. For example, a drop from 1000 to 960
     * gives 0.04 and the loop stops. A zero total yields NaN, which ends the loop.
     */
    Route GetNewRoute(String RouteName, String Desc, List<WayPoint> Waypoints) {
        Route route = new Route(RouteName, Waypoints);
        float totalElevationChange = (Math.abs(route.DesnivelPos) + Math.abs(route.DesnivelNeg));
        float percentage = 1;
        while (percentage > 0.07f) {
            route.SmoothAltitudes(0, Waypoints.size() - 1, true);
            route.RecalculateStats(true);
            percentage = (( //relative reduction of total elevation change
                    1 - ((Math.abs(route.DesnivelPos) + Math.abs(route.DesnivelNeg)) / totalElevationChange)));
            totalElevationChange = (Math.abs(route.DesnivelPos) + Math.abs(route.DesnivelNeg));

        }

        // An empty description is replaced by a list of the POIs the route passes.
        route.Description = (Desc.equals("") ? GetRouteDesc(Waypoints):Desc);
        route.IsActive = false;
        route.SetRouteAsNotUploaded();
        return route;
    }

    List<WayPoint> AddWaypoint(List<WayPoint> Waypoints, double Lat, double Lon, int altitude, Date time) {
        // The index is the list size at creation, so rest points that are dropped use no index.
        WayPoint wp = new WayPoint(Lat, Lon, altitude, Waypoints.size());
        if (SetMilis){
            if (time != null)
                wp.Milis = time.getTime();
            else
                return Waypoints;
        }

        lastLocation = new Location("");
        lastLocation.setLatitude(Lat);
        lastLocation.setLongitude(Lon);
        lastLocation.setAltitude(altitude);

        PointOfInterest pM = PointOfInterestMgr.GetInstance().GetOverPoint(lastLocation, 0.05f);
        if (pM != null)
        {
            // Pruning first frees POIs left more than 0.3 km behind, so they can be attached again
            // on a return visit.
            ClearLatestAscendedPoints(wp);
            if(!LatestPoints.contains(pM)) {
                wp.PointInfo = pM;
                LatestPoints.add(pM);
                _latPoiDistance = LocationTools.Distance(wp.latitude, wp.longitude, pM.latitude, pM.longitude,'K');
            }
            else{
                // This finds the last stored waypoint carrying this POI. The POI moves to the new
                // point only if that waypoint is under 15 points back and the new point is closer.
                // For example, with 20 points and the holder at index 10, 20 + 1 - 10 = 11 passes.
                WayPoint phWP = null;
                for(WayPoint wayPoint : Waypoints)
                {
                    if(wayPoint.PointInfo!=null && wayPoint.PointInfo.Id.equals(pM.Id))
                        phWP = wayPoint;
                }
                if(phWP!=null && Waypoints.size()+1-phWP.Index<15)
                {
                    double dist = LocationTools.Distance(wp.latitude, wp.longitude, pM.latitude, pM.longitude,'K');
                    if(dist<_latPoiDistance)
                    {
                        phWP.PointInfo = null;
                        wp.PointInfo = pM;
                        _latPoiDistance = dist;
                    }
                }
            }
        }
        if(SetMilis) {
            //Detects if user is resting within 20 m for more than 2.5 mins
            if(Waypoints.size()>0) {
                // A rest stays on the previous point once the walk goes on; each further rest
                // point lengthens it.
                double distance = LocationTools.Distance(wp.latitude, wp.longitude, Waypoints.get(Waypoints.size()-1).latitude, Waypoints.get(Waypoints.size()-1).longitude,'K');
                // altDiff is an int, so the altDiff < 0.02 test holds only for equal altitudes.
                int altDiff = Math.abs(wp.altitude-Waypoints.get(Waypoints.size()-1).altitude);
                if(distance<0.02f && altDiff < 0.02f && (wp.Milis - Waypoints.get(Waypoints.size()-1).Milis > Metrics.MinRestTime)) {
                    // The previous point keeps the gap as its rest time, and the new point is
                    // dropped unless it carries a POI.
                    Waypoints.get(Waypoints.size() - 1).LastRestMilis = (wp.Milis - Waypoints.get(Waypoints.size() - 1).Milis);
                    if(wp.PointInfo==null)
                        return Waypoints;
                }
            }
        }
        Waypoints.add(wp);
        // Pruning on every 20th stored point drops POIs left more than 0.3 km behind even when no
        // POI is near.
        if(Waypoints.size()%20==0)//Clear pois every 20 points
        {
            ClearLatestAscendedPoints(wp);
        }
        return Waypoints;
    }

    private String GetRouteDesc(List<WayPoint> Waypoints) {

        String ret = "";
        for (WayPoint waypoint : Waypoints) {
            if (waypoint.PointInfo != null) {
                if (!SetMilis)
                    ret = ret + (" - " + waypoint.PointInfo.GetName() + "\r\n");
                else {
                    String lastDur = "";
                    if(waypoint.LastRestMilis>0)
                        lastDur = " ( " + Metrics.GetTimeStampText(waypoint.LastRestMilis, false) + " )";
                    // When SetMilis is on, each POI line starts with the waypoint's clock time and
                    // shows the rest duration in parentheses only where a rest was recorded.
                    ret = ret + (new SimpleDateFormat ("HH:mm:ss", Locale.getDefault()).format(waypoint.Milis) + " - " + waypoint.PointInfo.GetName() + lastDur +"\r\n");
                }
            }
        }
        return ret;
    }

    private void ClearLatestAscendedPoints(WayPoint wp) {
        List<PointOfInterest> Remove = new ArrayList<>();
        for (PointOfInterest point : LatestPoints) {
            double d = LocationTools.Distance(wp.latitude, wp.longitude, point.latitude, point.longitude, 'K');
            if (d > 0.3)
                Remove.add(point);
        }
        for (PointOfInterest point : Remove) {
            LatestPoints.remove(point);
        }
    }


    @Override
    protected void onCancelled() {
        Log.i("Route import Cancelled");
        if (handler != null)
            handler.sendEmptyMessage(-1);
    }

    @Override
    protected void onPostExecute(String s) {
        Log.i("Route import complete");
        if (handler != null) {
            // The handler gets 1 when Imported is true and -1 otherwise; nothing is sent when no
            // handler was given.
            if (Imported) {
                handler.sendEmptyMessage(1);
            } else
                handler.sendEmptyMessage(-1);
        }
    }

    @Override
    protected void onPreExecute() {
        Log.i("Ready to import..");
    }


    @Override
    protected void onProgressUpdate(String... values) {

        super.onProgressUpdate(values);
    }

    /**
     * Accepts, case-insensitively, the same five extensions that LoadRouteAtPath dispatches on.
     */
    public static boolean CanImportFile(String fileName) {
        return (fileName.toLowerCase().endsWith(".gpx")
                || fileName.toLowerCase().endsWith(".plt")
                || fileName.toLowerCase().endsWith(".trk")
                || fileName.toLowerCase().endsWith(".kml")
                || fileName.toLowerCase().endsWith(".wpt"));
    }

    public static void LoadRouteAtPath(String filePath, boolean setMilis, Handler handler) {
        try {
            Log.i("LoadRouteAtPath: " + filePath);
            RouteLoader loader =null;
            if (filePath.toLowerCase().endsWith(".gpx"))
                loader = new GpxRouteLoader();
            else if (filePath.toLowerCase().endsWith(".plt"))
                loader = new PltRouteLoader();
            else if (filePath.toLowerCase().endsWith(".wpt"))
                loader = new WptRouteLoader();
            else if (filePath.toLowerCase().endsWith(".trk"))
                loader = new TrkRouteLoader();
            else if (filePath.toLowerCase().endsWith(".kml"))
                loader = new KmlRouteLoader();
            // An unknown extension starts no task, so the handler never receives a message.
            if(loader!=null) {
                loader.SetMilis = setMilis;
                loader.handler = handler;
                // The thread pool executor lets several imports run at once instead of queuing
                // behind other AsyncTasks.
                loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath);
                Log.i("LoadRouteAtPath execute called...");
            }
        } catch (Exception ex) {
            Log.e("LoadRouteAtPath error: ", ex);
        }

    }
}
