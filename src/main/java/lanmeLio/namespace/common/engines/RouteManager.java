/*
 * Keeps routes in memory in a map keyed by route id, and stores each one as a JSON .wsr file in
 * the photo folder on external storage. One shared instance starts loading those files on a
 * background AsyncTask when it is built. The loaded map replaces the current one on the main
 * thread, and ROUTES_RELOADED is then posted to the connected Handler. Saving, removing and photo
 * changes write the route back to disk and drop the cached nearby-route result. Lookups also check
 * RouteRecorder's walked route, and the near-route search samples waypoints against a radius and
 * reuses its last result while it still fits.
 */
package lanmeLio.namespace.common.engines;

import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import lanmeLio.namespace.common.entities.Photo;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.entities.WayPoint;
import lanmeLio.namespace.common.util.FileTools;
import lanmeLio.namespace.common.util.LocationTools;
import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.ResourcesTool;

import daltatra.lanmeLio.namespace.WSApplication;

public class RouteManager {

    /**
     * Replaced as a whole by each background reload; until the first load finishes it is an empty
     * map set by LoadFromLocal.
     */
    public HashMap<String, Route> Routes;
    public boolean RoutesLoaded = false;
    /**
     * Guard that makes GetNearRoutes return an empty list while a search is running; it is reset
     * on every exit path of the search.
     */
    public boolean NearRoutesInProgress = false;
    private double NearRoutesDistance = 0;
    private Location NearRoutesLocation;
    private List<Route> NearRoutes;
    /**
     * Defaults to a main-looper handler, so ROUTES_RELOADED is posted even if ConnectHandler is
     * never called.
     */
    private Handler wsApiHandler = new Handler(Looper.getMainLooper());
    public static final int ROUTES_RELOADED = 50;
    /**
     * Created lazily by GetInstance; building it also starts the first background load.
     */
    private static RouteManager _instance;
    private String _selectedRouteId;
    /**
     * True from the start of a reload until onPostExecute; a second ReloadRoutes call in that
     * window is ignored instead of starting another load.
     */
    private boolean ReloadingRoutes = false;
    private RouteReloader loader;

    public static RouteManager GetInstance() {
        if (_instance == null) {
            _instance = new RouteManager();
        }
        return _instance;
    }

    private RouteManager() {
        LoadFromLocal();
    }

    /**
     * Redirects the ROUTES_RELOADED notification to the given handler; passing null turns the
     * notification off, because onPostExecute checks for null.
     */
    public void ConnectHandler(Handler handler) {
        wsApiHandler = handler;
    }

    /**
     * Resets Routes to an empty map first, so callers see no routes until the background reload
     * swaps in the loaded map.
     */
    public void LoadFromLocal() {
        try {
            Routes = new HashMap<>();
            ReloadRoutes();
        } catch (Exception e) {
            Log.e("LoadFromLocal Error: ", e);
        }
    }

    /**
     * The route is written to <external storage>/<photo_folder>/<Id>.wsr. The map is updated only
     * if the write succeeds. Every failure after the Routes null check shows the same permissions
     * toast.
     */
    public boolean SaveRoute(Route route) {
        try {
            if (Routes == null)
                return false;

            File folder = new File(Environment.getExternalStorageDirectory(),
                    WSApplication.AppContext.getString(ResourcesTool.Instance.photo_folder));
            String absPath = folder.getAbsolutePath();
            File dir = new File(absPath);
            if (!dir.exists())
                dir.mkdirs();

            if (FileTools.writeTextFile(route.Export(), absPath + "/" + route.Id + ".wsr")) {
                Routes.put(route.Id, route);
                // A saved route may change which routes are near, so the cached search result is
                // thrown away.
                NearRoutes = null;
                Log.i("SaveRoute: " + route.Id);
                return true;
            }
        } catch (Exception e) {
            Log.e("SaveRoute Error: ", e);
        }
        Toast.makeText(WSApplication.AppContext, "Error saving route, check app permissions", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Returns false without a toast when Route.Import returns null or throws; a toast appears only
     * on failures inside the Route overload.
     */
    public boolean SaveRoute(String json) {
        try {
            Route route = Route.Import(json);
            if (route != null)
                return SaveRoute(route);
        } catch (Exception e) {
            Log.e("SaveRoute (String jsonRoute) Error: ", e);
        }
        return false;
    }

    /**
     * Before the new flag is set, the previously selected route is marked inactive. Through this
     * method, at most one stored route is therefore active at a time. An unknown routeId changes
     * nothing.
     */
    public void SetActiveRoute(String routeId, boolean active) {
        try {
            if (Routes == null)
                return;

            if (Routes.containsKey(routeId)) {
                if (_selectedRouteId != null && Routes.containsKey(_selectedRouteId))
                    Routes.get(_selectedRouteId).IsActive = false;

                Routes.get(routeId).IsActive = active;
                if (active)
                    _selectedRouteId = routeId;
                else
                    _selectedRouteId = null;
            }
        } catch (Exception e) {
            Log.e("SetActiveRoute Error: ", e);
        }
    }

    public Route GetLatestRoute() {
        Route latestRoute = null;

        try {
            if (Routes == null)
                return null;

            // only routes finished within the last five days
            for (Route route : Routes.values()) {
                // 1000*60*60*24*5 is 432,000,000 ms (five days), which still fits in an int.
                // Routes with an EndMilis older than that are skipped.
                if (route.EndMilis > Calendar.getInstance().getTimeInMillis() - (1000*60*60*24*5)) {
                    if (latestRoute == null || route.EndMilis > latestRoute.EndMilis)
                        latestRoute = route;
                }
            }
        } catch (Exception e) {
            Log.e("GetLatestRoute Error: ", e);
        }
        return latestRoute;
    }

    public Route GetRoute(String routeId) {
        try {
            if (Routes == null)
                return null;

            // A route being recorded takes precedence over a stored copy with the same id, so
            // callers get the live object.
            if (RouteRecorder.GetInstance().GetWalkedRoute() != null && RouteRecorder.GetInstance().GetWalkedRoute().Id.equals(routeId))
                return RouteRecorder.GetInstance().GetWalkedRoute();

            if (Routes.containsKey(routeId))
                return Routes.get(routeId);

        } catch (Exception e) {
            Log.e("GetRoute Error: ", e);
        }
        return null;
    }

    /**
     * Builds a comma-terminated list such as "a,b," with the walked route's id appended. That id
     * may repeat one already stored. If Routes is null, the exception is logged and the ids
     * gathered so far are returned.
     */
    public String GetRouteIds() {
        String ids = "";
        try {
            for (Route r :Routes.values())
                ids += r.Id + ",";

            if (RouteRecorder.GetInstance().GetWalkedRoute() != null)
                ids += RouteRecorder.GetInstance().GetWalkedRoute().Id + ",";

        } catch (Exception e) {
            Log.e("GetRoute Error: ", e);
        }
        return ids;
    }

    public void RemoveRoute(String routeId) {
        try {
            if (Routes.containsKey(routeId)) {
                File folder = new File(Environment.getExternalStorageDirectory(),
                        WSApplication.AppContext.getString(ResourcesTool.Instance.photo_folder));
                // Uses the same folder and name pattern as SaveRoute, so the file written for this
                // id is the one deleted.
                String fileName = folder.getAbsolutePath() + "/" + routeId + ".wsr";
                File f = new File(fileName);
                if (f.exists())
                    f.delete();

                // Photo deletion has its own try, so a bad photo path does not stop the route from
                // being removed from the map and the selection.
                try {
                    for (Photo photo : Routes.get(routeId).Images) {
                        f = new File(Uri.parse(photo.Path).getPath());
                        if (f.exists())
                            f.delete();
                    }
                } catch (Exception rrp) {
                    Log.e("RemoveRoute clear Photos Error: ", rrp);
                }

                Routes.remove(routeId);
                NearRoutes = null;
                if (_selectedRouteId != null && _selectedRouteId.equals(routeId))
                    _selectedRouteId = null;

                System.gc();
            }
        } catch (Exception e) {
            Toast.makeText(WSApplication.AppContext, "Error removing route, check app permissions", Toast.LENGTH_SHORT).show();
            Log.e("RemoveRoute Error: ", e);
        }
    }

    /**
     * The ticket is handed to AscendedPoisManager only after the uploaded state has been saved to
     * disk; if the save fails, its data is left as it was.
     */
    public void SetRouteAsUploaded(String routeId, String ticket) {
        try {
            Route r = GetRoute(routeId);
            if (r != null) {
                r.SetRouteAsUploaded();
                if (SaveRoute(r)) {
                    AscendedPoisManager.GetInstance().Clear();
                    AscendedPoisManager.GetInstance().Refresh(ticket);
                }
            }
        } catch (Exception e) {
            Log.e("SetRouteAsUploaded Error: ", e);
        }
    }

    public void SetRouteName(String routeId, String name) {
        try {
            Route r = GetRoute(routeId);
            if (r != null) {
                r.Name = name;
                SaveRoute(r);
            }
        } catch (Exception e) {
            Log.e("SetRouteAsUploaded Error: ", e);
        }
    }

    /**
     * Falls back to the walked route, which may be null, when nothing is selected or the selected
     * id is no longer stored.
     */
    public Route GetSelectedRoute() {
        try {
            if (_selectedRouteId != null && Routes != null && Routes.containsKey(_selectedRouteId))
                return Routes.get(_selectedRouteId);

            return RouteRecorder.GetInstance().GetWalkedRoute();

        } catch (Exception e) {
            Log.e("GetSelectedRoute Error: ", e);
        }
        return null;
    }

    /**
     * Returns an empty new list while routes are still loading or another search is running. If an
     * exception is thrown before the list exists, null is returned.
     */
    public List<Route> GetNearRoutes(Location current, double distanceKms) {
        try {
            if (Routes == null || !RoutesLoaded || NearRoutesInProgress) {
                Log.e("GetNearRoutes().. NOT READY!!");
                return new ArrayList<>();
            }

            // The cached result is reused unless the radius changed by more than 0.05 or the
            // caller moved farther than the radius from the last search point. Saving, removing or
            // reloading routes drops it (NearRoutes null). When NearRoutes is null the next check
            // short-circuits, so NearRoutesLocation is not read.
            boolean wasCurrentFar = NearRoutes == null || Math.abs(distanceKms - NearRoutesDistance) > 0.05;
            // Example: with a 5 km radius, moving 6 km from the last search point forces a new
            // search; moving 4 km reuses the cached list.
            wasCurrentFar = wasCurrentFar || LocationTools.Distance(
                    NearRoutesLocation.getLatitude(),
                    NearRoutesLocation.getLongitude(),
                    current.getLatitude(),
                    current.getLongitude(),
                    'K') > distanceKms;

            if (wasCurrentFar) {
                NearRoutesInProgress = true;
                Log.i("GetNearRoutes() ....");

                // The same list instance is cleared and refilled, so a list returned earlier
                // changes with the next search, unless routes were saved, removed or reloaded
                // since.
                if (NearRoutes == null)
                    NearRoutes = new ArrayList<>();

                else
                    NearRoutes.clear();

                NearRoutesLocation = current;
                NearRoutesDistance = distanceKms;
                // Waypoints closer than ten times the radius are sampled more densely. With 5 km,
                // that band covers everything under 50 km.
                double nearDistance = distanceKms * 10;

                // sample waypoints, stepping finer when closer; give up on routes beyond 150 km
                for (Route r : Routes.values()) {
                    // Example: 300 waypoints gives wpSteps 300/15+1 = 21 and nearStep 21/6+1 = 4.
                    // Far waypoints are checked every 21 points, and points within the 10× band
                    // every 4.
                    int wpSteps = (r.Waypoints.size() / 15)+1;
                    int nearStep = (wpSteps / 6) +1;
                    boolean near = false;
                    int i = 0;
                    while (!near && i < r.Waypoints.size()) {
                        WayPoint wp = r.Waypoints.get(i);
                        double distance = LocationTools.Distance(
                                NearRoutesLocation.getLatitude(),
                                NearRoutesLocation.getLongitude(),
                                wp.latitude,
                                wp.longitude,
                                'K');
                        // Any sampled waypoint 150 km or more away ends that route's scan. Setting
                        // i beyond the size exits the loop with near still false.
                        if (distance < 150) {
                            // The route counts as near as soon as one sampled waypoint falls
                            // inside the radius. Waypoints skipped by the step size are never
                            // checked, so a route that only touches the radius between samples is
                            // left out.
                            if (distance < distanceKms) {
                                near = true;
                            } else if (distance < nearDistance) {
                                i += nearStep;
                            } else {
                                i += wpSteps;
                            }
                        } else {
                            i = r.Waypoints.size() +1;
                        }
                    }
                    if (near) {
                        NearRoutes.add(r);
                    }
                }
                Log.i("GetNearRoutes() FINISH ...." + NearRoutes.size() + " near routes");
            }

        } catch (Exception e) {
            Log.e("GetNearRoutes Error: ", e);
        }
        // Runs after both success and a caught exception, so the in-progress guard is never left
        // set.
        NearRoutesInProgress = false;
        return NearRoutes;
    }

    public boolean RemoveRoutePhoto(String path) {

        try {
            if (Routes == null)
                return false;

            // The route id is taken as the text between the last '/' and the next '_'. For
            // example, ".../abc_12.jpg" gives "abc". Without a '_' after the last '/', substring
            // throws and the method returns false.
            String id = path.substring(path.lastIndexOf("/") + 1, path.indexOf("_", path.lastIndexOf("/")));

            Route selectedRoute = Routes.get(id);
            Photo routePhoto = null;

            if (Routes.containsKey(id)) {
                selectedRoute = Routes.get(id);
                for (Photo image : selectedRoute.Images) {
                    if (image.Path.equals(path)) {
                        routePhoto = image;
                        break;
                    }
                }
            } else {

                // When the id prefix does not match a stored route, every route is searched for a
                // photo with this exact path. selectedRoute ends on the route where the match was
                // found.
                for (Route r : Routes.values()) {
                    selectedRoute = Routes.get(r.Id);
                    for (Photo image : r.Images) {
                        if (image.Path.equals(path)) {
                            routePhoto = image;
                            break;
                        }
                    }
                    if (routePhoto != null)
                        break;
                }
            }
            if (routePhoto != null) {
                File f = new File(Uri.parse(path).getPath());

                // The photo is removed from the route and the route resaved only if the file still
                // exists. A match whose file is already gone returns false and leaves the route
                // unchanged.
                if (f.exists()) {
                    f.delete();
                    selectedRoute.Images.remove(routePhoto);
                    SaveRoute(selectedRoute);
                    System.gc();
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("RemoveRoutePhoto Error: ", e);
        }
        System.gc();
        return false;
    }

    public void SetPhotoRouteAsUploaded(Photo photo)
    {

        try {
            if (Routes == null)
                return;

            // photo.Id is used as the route key here. A photo whose Id is not a stored route id is
            // ignored.
            if (Routes.containsKey(photo.Id)) {
                Route r = Routes.get(photo.Id);
                for (Photo image : r.Images) {
                    if (image.Path.equals(photo.Path)) {
                        image.Uploaded = true;
                        SaveRoute(r);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("SetPhotoRouteAsUploaded Error: ", e);
        }
        System.gc();
    }

    /**
     * Unlike SetPhotoRouteAsUploaded, this searches every route by path. Only the first matching
     * photo is marked, and its route is saved.
     */
    public void SetPhotoPoiAsUploaded(Photo photo)
    {

        try {
            if (Routes == null)
                return;

            for (Route r : Routes.values()) {
                for (Photo image : r.Images) {
                    if (image.Path.equals(photo.Path)) {
                        image.Uploaded = true;
                        SaveRoute(r);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("SetPhotoPoiAsUploaded Error: ", e);
        }
        System.gc();
    }

    /**
     * Synchronized with the ReloadingRoutes flag so that concurrent callers start at most one
     * loader. Any earlier loader is cancelled, and its onPostExecute then skips the swap because
     * isCancelled() is true.
     */
    private synchronized void ReloadRoutes() {
        if (!ReloadingRoutes) {

            ReloadingRoutes = true;
            RoutesLoaded = false;

            Log.i("RouteReloader STARTED");
            if (loader != null) {
                Log.i("RouteReloader CANCELLED");
                loader.cancel(true);
                loader = null;
            }
            loader = new RouteReloader();
            loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
            Log.i("RouteReloader is WORKING");
    }

    /**
     * The file scan runs on the thread pool, and onPostExecute installs the result on the main
     * thread. Routes, NearRoutes and RoutesLoaded are therefore changed only on the main thread
     * once the load completes.
     */
    public class RouteReloader extends AsyncTask<Boolean, Boolean, Boolean> {
        HashMap<String, Route> _routes;
        boolean errorOcurred = false;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            try {

                // Names the worker thread so the load can be identified in thread dumps and logs.
                Thread.currentThread().setName("RouteReloader");

                _routes = new HashMap<>();

                File folder = new File(Environment.getExternalStorageDirectory(),
                        WSApplication.AppContext.getString(ResourcesTool.Instance.photo_folder));
                String absPath = folder.getAbsolutePath();
                File dir = new File(absPath);
                if (!dir.exists())
                    dir.mkdirs();

                // Each file is parsed inside its own try, so one unreadable route is skipped and
                // flagged while the rest still load. If listFiles returns null, the outer catch
                // handles it.
                for (File f : dir.listFiles()) {
                    try {
                        if (f.isFile() && f.getAbsolutePath().endsWith(".wsr")) {
                            String json = FileTools.readTextFile(f.getAbsolutePath());

                            if (!json.isEmpty()) {
                                Route r = Route.Import(json);

                                if (r != null) {
                                    // Routes with duplicate ids keep whichever file was listed
                                    // last.
                                    _routes.put(r.Id, r);
                                    Log.i("Loaded route: " + r.Id);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("Load route Error: ", e);
                        errorOcurred = true;
                    }
                    System.gc();
                }

            } catch (Exception e) {
                Log.e("Error on RouteReloader.doInBackground,  ", e);
                errorOcurred = true;
            }

            // Always returns true, even after errors. Problems are reported through errorOcurred,
            // which shows a toast after the swap.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // Cleared before the cancellation check, so a later ReloadRoutes can start even if
                // this run's result is discarded.
                ReloadingRoutes = false;

                if (result && !isCancelled()) {

                    // The old map is cleared in place before it is replaced. A reference to it
                    // held elsewhere becomes empty instead of keeping stale routes.
                    if (Routes != null)
                        Routes.clear();

                    Routes = _routes;
                    NearRoutes = null;
                    RoutesLoaded = true;

                    if (wsApiHandler != null)
                        wsApiHandler.sendEmptyMessage(RouteManager.ROUTES_RELOADED);

                    if (errorOcurred)
                        Toast.makeText(WSApplication.AppContext, "Error loading routes. Check app permissions", Toast.LENGTH_SHORT).show();

                    Log.i("RouteReloader: ROUTES RELOADED...");

                }
            } catch(Exception e){
                Log.e("Error on RouteReloader.onPostExecute(),  ", e);
            }
        }
    }
}
