/*
 * Keeps the augmented-reality state in static fields shared by the UI and a background loader.
 * Prepare stores the repositories and handler and builds the layered drawing surface, and
 * StartRendering or onResume mark the engine as running. UpdateLocation then cancels any pending
 * load and starts an ArUpdateDataWithLocationTask, which later replaces VisiblePoints,
 * VisibleRoutes and overPoint and messages UpdatedHandler. Query methods such as GetPointNames and
 * IsVisiblePoint read whatever lists were last published. onPause stops new updates, and onDestroy
 * cancels the load and nulls the state, so Prepare must run again before reuse.
 */
package lanmeLio.namespace.common.arEngine;

import android.content.Context;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import lanmeLio.namespace.common.arEngine.entities.ArPointOfInterest;
import lanmeLio.namespace.common.arEngine.entities.ArRoute;
import lanmeLio.namespace.common.arEngine.views.ARLayerDrawer;
import lanmeLio.namespace.common.arEngine.views.FloorLayer;
import lanmeLio.namespace.common.arEngine.views.OnScopeLayer;
import lanmeLio.namespace.common.arEngine.views.PoisLayer;
import lanmeLio.namespace.common.arEngine.views.RoutesLayer;
import lanmeLio.namespace.common.entities.PointOfInterest;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.helpers.PoiBitmapsHelper;
import lanmeLio.namespace.common.util.ArrayTools;

import daltatra.lanmeLio.namespace.R;

public class ArEngine {

    /**
     * Only the latest load is held here; UpdateLocation cancels it before starting another, so an
     * older load stops publishing once a newer one begins.
     */
    private static ArUpdateDataWithLocationTask _updateDataWithLocationTask;

    /**
     * Set to true by the loader when a full, not waypoint-only, result is published, and set back
     * to false whenever the points are cleared.
     */
    public static boolean LoadFinished = false;
    /**
     * UpdateLocation ignores every call while this is false; StartRendering and onResume set it,
     * and onPause clears it.
     */
    public static boolean IsRunning = false;
    public static int Floor;
	public static Handler UpdatedHandler;
	public static IArRepository<PointOfInterest> AreaPoisRepository;
	public static IArRepository<Route> AreaRoutesRepository;
	public static List<ArPointOfInterest> VisiblePoints;
	public static HashMap<String, ArRoute> VisibleRoutes;
	/**
	 * Summit closer than MinOverPointDistance that the user is taken to be standing on; it is held
	 * apart instead of being added to VisiblePoints.
	 */
	public static ArPointOfInterest overPoint;
    public static List<ArPointOfInterest> TargetedPoints;
    public static HashMap<String, ArRoute> TargetedRoutes;
    public static ArPointOfInterest OnScopePoint;
    public static ArPointOfInterest SelectedPoint;
    /**
     * Id of the point picked by name in SetSelectedPointOfInterest, with empty meaning none; each
     * new load copies it when the task is constructed.
     */
    public static String SelectedPointId = "";
    public static ARLayerDrawer LayerDrawer;

	/**
	 * Message codes sent through UpdatedHandler: IN_PROGRESS after each progress step, and
	 * COMPLETE once when a load finishes.
	 */
	public static final int LOCATION_UPDATE_IN_PROGRESS = 0;
	public static final int LOCATION_UPDATE_COMPLETE = 1;


	/**
	 * Must run before StartRendering and UpdateLocation. It resets the four lists, and each call
	 * builds a new ARLayerDrawer and adds it to viewLayout.
	 */
	public static void Prepare(Context context, Handler handler, IArRepository<PointOfInterest> poisRepository, IArRepository<Route> routesRepository, LinearLayout viewLayout)
	{
		UpdatedHandler = handler;
		AreaPoisRepository = poisRepository;
		AreaRoutesRepository = routesRepository;

        VisiblePoints = new ArrayList<ArPointOfInterest>();
        VisibleRoutes = new HashMap<String, ArRoute>();
        TargetedPoints = new ArrayList<ArPointOfInterest>();
        TargetedRoutes = new HashMap<String, ArRoute>();

        prepareView(context, viewLayout);
	}

	/**
	 * Synchronized, so cancelling the old task and starting the new one happen as one step when
	 * several threads call in. With onlyWaypointPositions, the published points, their bitmaps and
	 * LoadFinished are kept and only the routes are rebuilt. Otherwise the bitmaps are released
	 * and the points stay cleared until the new load publishes.
	 */
	public static synchronized void UpdateLocation(Location location, double distanceOfView, boolean onlyWaypointPositions)
	{
        if(!ArEngine.IsRunning)
        {
            Log.i("daltatra.lanmeLio", "ArEngine.UpdateLocation.... NOT RUNNING YET!");
            return;
        }

        if(location == null)
        {
            Log.i("daltatra.lanmeLio", "ArEngine.UpdateLocation.... NO VALID LOCATION!");
            return;
        }

        Log.i("daltatra.lanmeLio", "ArEngine.UpdateLocation....");

		CancelUpdateLocation();
		
		if(VisiblePoints != null)
        {
            if(!onlyWaypointPositions)
            {
                CleanPoisBitmaps();
                VisiblePoints.clear();
                LoadFinished = false;
            }
        }
        else
        {
            VisiblePoints = new ArrayList<ArPointOfInterest>();
            LoadFinished = false;
        }

        if(VisibleRoutes != null)
            VisibleRoutes.clear();
        else
            VisibleRoutes = new HashMap<String, ArRoute>();

        // overPoint is reset even for waypoint-only refreshes, and the task restores it only on a
        // full load.
        overPoint = null;

		_updateDataWithLocationTask = new ArUpdateDataWithLocationTask(location, distanceOfView, onlyWaypointPositions);
		// The thread-pool executor lets this load run beside other AsyncTasks instead of waiting
		// in the default serial queue.
		_updateDataWithLocationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private static void CancelUpdateLocation()
	{
		if(_updateDataWithLocationTask != null)
        {
            Log.i("daltatra.lanmeLio", "ArEngine.CancelUpdateLocation....");
            // cancel(true) may interrupt the worker; the task also polls isCancelled in its loops,
            // and AsyncTask skips onPostExecute for a cancelled task.
            _updateDataWithLocationTask.cancel(true);
            _updateDataWithLocationTask = null;
            System.gc();
        }
	}

    /**
     * Sorts the shared VisiblePoints list itself by Name, not a copy, then grows the result array
     * one slot per point. It returns null, not an empty array, when no points are visible; points
     * named B and A give {A, B}.
     */
    public static String[] GetPointNames() {
        List<ArPointOfInterest> tempList = VisiblePoints;
        Collections.sort(tempList, new Comparator<ArPointOfInterest>() {
            @Override
            public int compare(ArPointOfInterest lhs, ArPointOfInterest rhs) {
                return lhs.Name.compareTo(rhs.Name);
            }
        });
        String[] names = null;
        int i=0;
        for (ArPointOfInterest p : tempList) {
            if (i==0) names = new String[1];
            else names = (String[]) ArrayTools.ResizeArray(names, i+1);
            names[i] = p.Name;
            i++;
        }
        return names;
    }

    /**
     * Matches the exact Name against the current VisiblePoints and keeps the first hit's Id. An
     * empty name, no match, or a null name (its NullPointerException is caught) all leave
     * SelectedPointId empty.
     */
    public static void SetSelectedPointOfInterest(String summitName) {
        try {
            SelectedPointId = "";
            if (summitName.equals(""))
                return;

            for (ArPointOfInterest p : VisiblePoints) {
                if (p.Name.equals(summitName)) {
                    SelectedPointId = p.Id;
                    return;
                }
            }
        } catch(Exception ex) {
            SelectedPointId = "";
        }
    }

	/**
	 * Copies TargetedPoints, then appends OnScopePoint and SelectedPoint when set, without
	 * removing duplicates. TargetedPoints must be non-null, so call this between Prepare and
	 * onDestroy.
	 */
	public static List<ArPointOfInterest> getAllSummits()
	{
		List<ArPointOfInterest> points = new ArrayList<ArPointOfInterest>(TargetedPoints);
		if(OnScopePoint != null)
			points.add(OnScopePoint);

        if(SelectedPoint != null)
            points.add(SelectedPoint);

		return points;
	}
	
	/**
	 * Linear scan by Id; VisiblePoints must be non-null.
	 */
	public static boolean IsVisiblePoint(String pointId)
	{
		for(ArPointOfInterest vmPoi : VisiblePoints)
		{
			if(vmPoi.Id.equals(pointId))
				return true;
		}
		
		return false;
	}

	
	/**
	 * Releases the bitmaps before nulling VisiblePoints, because CleanPoisBitmaps does nothing
	 * once the list is null.
	 */
	private static void ClearData() {

		CleanPoisBitmaps();
		
		LoadFinished = false;
		overPoint = null;

		VisiblePoints = null;
        VisibleRoutes = null;
        TargetedPoints = null;
        TargetedRoutes = null;

		AreaPoisRepository = null;
		AreaRoutesRepository = null;

        UpdatedHandler = null;
	}
	
	/**
	 * Any exception from Clean or CleanPoiTypes is swallowed. With a null list nothing is cleaned,
	 * not even the point type bitmaps.
	 */
	public static void CleanPoisBitmaps()
	{
		try
		{
			if(VisiblePoints != null)
			{
				for(ArPointOfInterest poi : VisiblePoints)
					poi.Clean();

				PoiBitmapsHelper.CleanPoiTypes();
			}
		}
		catch (Exception e) {}
	}

    private static void prepareView(Context context, LinearLayout viewLayout) {

        LayerDrawer = new ARLayerDrawer(context);

        // A translucent format lets transparent pixels show what lies beneath, and the
        // media-overlay Z order puts this surface above other media surfaces in the window.
        LayerDrawer.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        LayerDrawer.setZOrderMediaOverlay(true);

        viewLayout.addView(LayerDrawer);

        LayerDrawer.addLayer(new PoisLayer());

        LayerDrawer.addLayer(new RoutesLayer());

        LayerDrawer.addLayer(new OnScopeLayer(context, R.string.app_customview_distancetxt));

        LayerDrawer.addLayer(new FloorLayer());
    }

    /**
     * Does nothing before Prepare; otherwise it starts the drawer and marks the engine as running,
     * so UpdateLocation accepts locations.
     */
    public static void StartRendering() {
        if(LayerDrawer != null)
        {
            IsRunning = true;
            LayerDrawer.start();
            LayerDrawer.setDrawLayersEnabled(true);
        }
    }

    public static void RefreshView() {
        if(LayerDrawer != null)
            LayerDrawer.invalidate();
    }

    public static void onResume() {
        if(LayerDrawer != null)
            LayerDrawer.resume();

        // IsRunning is set even when no drawer exists.
        ArEngine.IsRunning = true;
    }

    public static void onPause() {
        if(LayerDrawer != null)
            LayerDrawer.pause();

        ArEngine.IsRunning = false;
    }

    /**
     * Cancelling before ClearData flags any load still in flight before the fields it publishes to
     * are nulled.
     */
    public static void onDestroy() {
        if(LayerDrawer != null) {
            LayerDrawer.destroy();
            LayerDrawer = null;
        }

        CancelUpdateLocation();
        ClearData();
    }

}
