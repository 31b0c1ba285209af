/*
 * Builds, off the UI thread, one snapshot of what the AR view should show for a single location.
 * It turns the walked route and the area's routes into waypoints with elevation and bearing.
 * Unless only waypoints were requested, it then loads nearby points of interest, drops those
 * hidden behind nearer, higher ones, and sorts the rest. Work builds up in the task's own lists.
 * Each finished route or newly visible point calls publishProgress, whose UI-thread handler may
 * copy partial results into ArEngine, and onPostExecute copies the final lists and sends
 * LOCATION_UPDATE_COMPLETE. Cancellation is checked in every loop, and a cancelled task publishes
 * nothing further.
 */
package lanmeLio.namespace.common.arEngine;

import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import lanmeLio.namespace.common.arEngine.entities.ArPointOfInterest;
import lanmeLio.namespace.common.arEngine.entities.ArRoute;
import lanmeLio.namespace.common.arEngine.entities.ArWayPoint;
import lanmeLio.namespace.common.engines.RouteRecorder;
import lanmeLio.namespace.common.entities.PointOfInterest;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.entities.WayPoint;
import lanmeLio.namespace.common.util.LocationTools;
import lanmeLio.namespace.common.util.Metrics;

class ArUpdateDataWithLocationTask extends AsyncTask<Void, Void, Boolean> {
	
	/**
	 * Held by reference; AddToVisiblePoints may overwrite its altitude with a summit's height,
	 * which then feeds every later elevation this task computes.
	 */
	private final Location location;
    private final double distanceOfView;
    /**
     * Snapshot of ArEngine.SelectedPointId taken when the task is created.
     */
    private final String selectedPoiId;
	private final boolean onlyWaypoints;
	private boolean selectedPoiIdFound;
	/**
	 * Task-local working state; ArEngine sees it only through the copies made in setResults.
	 */
	private List<ArPointOfInterest> VisiblePoints;
	private HashMap<String, ArRoute> VisibleRoutes;
	private ArPointOfInterest overPoint;
	/**
	 * Angular margin in degrees used by the occlusion test in AddToVisiblePoints.
	 */
	private static final float SummitDensity = 8f;

    /*
        Constructor
     */

    public ArUpdateDataWithLocationTask(Location location, double distanceOfView, boolean onlyWaypointPositions) {
        this.location = location;
        this.distanceOfView = distanceOfView;
        this.onlyWaypoints = onlyWaypointPositions;
        selectedPoiIdFound = false;
        selectedPoiId = ArEngine.SelectedPointId;
    }

    /*
        Methods
     */

    @Override
    protected Boolean doInBackground(Void... voids) {

        Thread.currentThread().setName("ArUpdateDataWithLocationTask");

		Log.i("daltatra.lanmeLio", "ArUpdateDataWithLocationTask.doInBackground... onlyWaypoints: " + this.onlyWaypoints);

		// The points list is a synchronized list, and every put into the route map is in a
		// synchronized block, because setResults copies both on the UI thread while this worker is
		// still adding to them.
		VisiblePoints = Collections.synchronizedList(new ArrayList<ArPointOfInterest>());
        VisibleRoutes = new HashMap<String, ArRoute>();


        try {

            // The route being walked is shown as a rollback route, with its last recorded waypoint
            // marked as the one the user is on. It is stored under its own Id, so an area route
            // with the same Id replaces it below.
            if(RouteRecorder.GetInstance().GetWalkedRoute() != null) {
                ArRoute route = PrepareRouteWayPoints(RouteRecorder.GetInstance().GetWalkedRoute());
                if(this.isCancelled()) return null;

                // Routes with fewer than two visible waypoints cannot be drawn as a line and are
                // dropped.
                if (route != null && route.wayPoints.size() > 1) {
                    route.setOverWpByIdx(RouteRecorder.GetInstance().GetWalkedRoute().GetLastWaypoint().Index);
                    route.isRollbackRoute = true;
                    synchronized (VisibleRoutes) { VisibleRoutes.put(RouteRecorder.GetInstance().GetWalkedRoute().Id, route); }
                }
            }

            // load routes
            for(Route r : ArEngine.AreaRoutesRepository.getItems(this.location)) {
                Log.i("daltatra.lanmeLio",  "ArUpdateDataWithLocationTask.doInBackground... routeId: " + r.Id);
                ArRoute route = PrepareRouteWayPoints(r);

                if(this.isCancelled())
                    return null;
                if(route != null && route.wayPoints.size() > 1)
                    synchronized (VisibleRoutes) { VisibleRoutes.put(r.Id, route); }
            }

        } catch (Exception e) {
            // A route failure ends route loading but still lets the points below load.
            Log.e("daltatra.lanmeLio", "Error loading routes..", e);
        }

        if(!this.onlyWaypoints) {
			// load summits

			try {
                Log.i("daltatra.lanmeLio", "Loading summits.... doInBackground.CanUseAreaPois: ");
				AddPois();
				
				// Points already published by a partial update but missing from this task's final
				// list, such as ones hidden later, have their bitmaps released here; points still
				// present are left untouched.
				if(!this.isCancelled() && ArEngine.VisiblePoints.size() > 0) {
					List<ArPointOfInterest> pointToDiscard = new ArrayList<ArPointOfInterest>(ArEngine.VisiblePoints);
					pointToDiscard.removeAll(this.VisiblePoints);
					
					for(ArPointOfInterest poi : pointToDiscard)
						poi.Clean();
				}
			} catch (Exception e) {
				Log.e("daltatra.lanmeLio", "Error loading pois..", e);
			}
		}

		// Returning true, instead of the null used on cancellation, is what lets onPostExecute
		// publish.
		return true;
	}
	
	/**
	 * Method called whet task finish
	 */
	@Override
    protected void onPostExecute(Boolean result) {		
		try {
            // A null result marks a run that stopped early on cancellation.
            if(this.isCancelled() || result == null) {
                Log.i("daltatra.lanmeLio", "ArUpdateDataWithLocationTask.onPostExecute, CANCELLED... ");
                return;
            }

			this.setResults(true);
			System.gc();

			Log.i("daltatra.lanmeLio", "ArUpdateDataWithLocationTask.onPostExecute ");
		} catch (Exception e) {
			Log.e("daltatra.lanmeLio", "Error on ArUpdateDataWithLocationTask.onPostExecute, err: " + e.getMessage());
		}
	}
	
	@Override
	protected void onProgressUpdate(Void... nothing) {
		// Runs on the UI thread after each publishProgress. For example, 3 task points against 2
		// shown triggers a swap, while equal counts do not. The in-progress message is sent either
		// way.
		if(!this.isCancelled()) {
			
			// Publica resultados parciales si ya hay más elementos que los mostrados.
			if(ArEngine.VisiblePoints.size() < this.VisiblePoints.size() || ArEngine.VisibleRoutes.size() < this.VisibleRoutes.size())
				this.setResults(false);

			if(ArEngine.UpdatedHandler != null)
				ArEngine.UpdatedHandler.sendEmptyMessage(ArEngine.LOCATION_UPDATE_IN_PROGRESS);
		}
	}

	/**
	 * Hands over copies of this task's lists, so the worker's later changes never reach a list the
	 * UI reads; later additions show at the next update. Partial results pass false, so COMPLETE is
	 * sent only once.
	 */
	private void setResults(boolean sendMessage) {
		// Waypoint-only runs leave the published points, overPoint and LoadFinished as they are.
		if(!onlyWaypoints) {
			ArEngine.VisiblePoints = new ArrayList<ArPointOfInterest>(this.VisiblePoints);
			ArEngine.overPoint = this.overPoint;
			ArEngine.LoadFinished = true;
		}

        synchronized (this.VisibleRoutes) { ArEngine.VisibleRoutes = new HashMap<String, ArRoute>(this.VisibleRoutes); }

		if(sendMessage && ArEngine.UpdatedHandler != null)
			ArEngine.UpdatedHandler.sendEmptyMessage(ArEngine.LOCATION_UPDATE_COMPLETE);
	}
	
	/**
	 * For each repository item within distanceOfView kilometres, builds an ArPointOfInterest,
	 * computes its elevation angle and bearing from the current location, and offers it to
	 * AddToVisiblePoints. The finished list is sorted with ArPointOfInterest.compareTo. Errors are
	 * logged, and any points already added are kept.
	 */
	private void AddPois()
	{
		try
		{
			Log.i("daltatra.lanmeLio", "PointOfInterestMgr.AddPois()......");

            for(PointOfInterest item : ArEngine.AreaPoisRepository.getItems(this.location))
            {
                if(this.isCancelled())
                    return;
				
				// Pois cercanos
				double distanceInKilometers = LocationTools.Distance(this.location.getLatitude(), this.location.getLongitude(), item.latitude, item.longitude, 'K');
                if(distanceInKilometers < this.distanceOfView)
				{
                    ArPointOfInterest poiVm = new ArPointOfInterest(item.Id, item.Name, item.latitude, item.longitude, item.altitude, item.Type, item.Ascended);

                    poiVm.distance = distanceInKilometers;
                    poiVm.Size = -1;

                    // compute elevation & bearing
                    // if point is not visible (altitude in negative values), under height of terrain
                    int poiAltitude = poiVm.altitude;

                    // Points nearer than HorizontDistance are lowered: 1 km inside it gives 6 * -1
                    // = -6, squared 36, negated and truncated to -36, times 3 = -108 m, so points
                    // are pushed down more the closer they are.
                    if (poiVm.distance < Metrics.HorizontDistance)
                        poiAltitude += (int) -Math.pow(6 * (poiVm.distance - Metrics.HorizontDistance), 2) * 3;

                    // Both values are in metres. A point 300 m higher and 3 km away gets asin(300
                    // / 3015), about 5.7 degrees.
                    double heightDifference = (poiAltitude - this.location.getAltitude());
                    double groundDistance = poiVm.distance * 1000;

                    // elevación teniendo en cuenta la altitud del pico (-90o a 90o, 0o == horizontal, 90 == arriba (verseIn3D vertical), - == debajo)
                    poiVm.heading = (float) (Math.asin(heightDifference / Math.sqrt(heightDifference * heightDifference + groundDistance * groundDistance)) * 180 / Math.PI);

                    // computeAzimut
                    poiVm.bearing = (float) LocationTools.CalculateBearing(this.location, poiVm.latitude, poiVm.longitude);

                    // publishProgress fires only when the point was actually added, so hidden or
                    // duplicate points cause no UI refresh.
                    if (this.AddToVisiblePoints(poiVm))
                        publishProgress();
				}
			}

            // Sorting happens after the loop, so partial results published during it are in
            // insertion order.
            Collections.sort(this.VisiblePoints, new Comparator<ArPointOfInterest>() {
                public int compare(ArPointOfInterest poiVm1, ArPointOfInterest poiVm2) {
                    return poiVm1.compareTo(poiVm2);
                }
            });

			Log.i("daltatra.lanmeLio", "PointOfInterestMgr.AddPois()...END");
		}
		catch (Exception e)
		{
			lanmeLio.namespace.common.util.Log.e("Error on ArUpdateDataWithLocationTask.AddPois, err: ", e);
		}
	}
	
	/**
	 * Returns true only when newPoi was added. A point already in the list is not added, and
	 * neither is a type 0 summit closer than MinOverPointDistance that the user is taken to be
	 * standing on. That summit becomes overPoint and sets the location's altitude.
	 */
	private boolean AddToVisiblePoints(ArPointOfInterest newPoi)
	{
		Log.i("daltatra.lanmeLio", "PointOfInterestMgr.AddToVisiblePoints. Point: " + newPoi.Name);

		if(this.isCancelled())
			return false;
		
		if(VisiblePoints.contains(newPoi)) {
			return false;
		}
		else if(newPoi.Type == 0 && newPoi.distance < Metrics.MinOverPointDistance) {
			// Without an accuracy figure, any such nearby summit counts. With one, it must also
			// lie inside the accuracy radius, for example 20 m away with 25 m accuracy; otherwise
			// it goes on to the occlusion test and may be added.
			if(!location.hasAccuracy()) {
				location.setAltitude(newPoi.altitude);
				this.overPoint = newPoi;
				return false;
			}
			else if(newPoi.distance * 1000 < location.getAccuracy()) {
				location.setAltitude(newPoi.altitude);
				this.overPoint = newPoi;
				return false;
			}
		}
		
		List<ArPointOfInterest> hiddenPois = new ArrayList<ArPointOfInterest>();
		boolean isVisible = true;
		
		// A nearer point hides newPoi when their bearing gap is under 2.6 times how much higher
		// the nearer one appears; elevations of 10 and 6 degrees allow a gap of 10.4 degrees. A
		// nearer point that appears lower or equal never hides newPoi, since the limit is then not
		// positive. The loop stops at the first hiding point.
		for(ArPointOfInterest visibleItem : VisiblePoints)
		{
			// si hay uno delante y su elevación es mayor, entonces lo oculta
			if(visibleItem.heading + SummitDensity > newPoi.heading && visibleItem.distance < newPoi.distance && Math.abs(visibleItem.bearing - newPoi.bearing) < (visibleItem.heading - newPoi.heading) * 2.6)
			{
				isVisible = false;
				Log.i("daltatra.lanmeLio", "Summit not vsible: " + newPoi.Name + " hidden by: " + visibleItem.Name);
				break;
			}	
			// si hay uno detrás más bajo, queda oculto por el nuevo
			else if(visibleItem.heading < newPoi.heading + SummitDensity && visibleItem.distance > newPoi.distance && Math.abs(visibleItem.bearing - newPoi.bearing) < (newPoi.heading - visibleItem.heading) * 2.6)
			{
				Log.i("daltatra.lanmeLio", "Summit hidded: " + visibleItem.Name + " is back of: " + newPoi.Name);
				// A farther, lower point is hidden by the same rule with the roles swapped. It is
				// removed only if newPoi itself ends up visible.
				hiddenPois.add(visibleItem);
			}
		}

		if(isVisible)
		{
			if(!this.selectedPoiIdFound)
				this.selectedPoiIdFound = newPoi.Id.equals(this.selectedPoiId);

			VisiblePoints.add(newPoi);
			
			for(ArPointOfInterest hiddenPoi : hiddenPois) {
				// Hidden points lose their bitmaps as they leave the list.
				hiddenPoi.Clean();
				VisiblePoints.remove(hiddenPoi);
			}

			Log.i("daltatra.lanmeLio", "PointOfInterestMgr.AddToVisiblePoints. Added Point: " + newPoi.Name + " , count: " + VisiblePoints.size());
		}

		return isVisible;
	}
	
	/**
	 * Returns null on cancellation, on error, or when the nearest waypoint lies beyond
	 * MAX_WAYPOINT_DISTANCE_OF_VIEW. A route with fewer than two waypoints comes back empty, and
	 * callers drop it. Each non-null return follows a publishProgress call.
	 */
	private ArRoute PrepareRouteWayPoints(Route route) {

		try {
			ArRoute routeVm = new ArRoute(route.Id, route.Name, Color.GREEN);
            if(route.Waypoints.size() > 1) {

                // load route
                double altitudeOffset = 0;
                double smoothedAltitude;
                int overWpIndex = -1;

                double distanceInKilometers;
                WayPoint waypoint;


                // waypoint más cercano a la posición actual
                waypoint = route.GetNearestWaypoint(this.location);
                distanceInKilometers = LocationTools.Distance(this.location.getLatitude(), this.location.getLongitude(), waypoint.latitude, waypoint.longitude, 'K');
                // Within 35 m the user is taken to be on the route: that waypoint is marked, and
                // every altitude is shifted so it lands 1 m under the user. A user at 1500 m and a
                // waypoint at 1480 m give an offset of 19 m.
                if (distanceInKilometers < .035f) {
                    overWpIndex = waypoint.Index;
                    altitudeOffset = this.location.getAltitude() - (waypoint.altitude + 1); // +1: margen de error para que flote por encima
                } else if (distanceInKilometers > Metrics.MAX_WAYPOINT_DISTANCE_OF_VIEW)
                    return null; // >500 metros no dibujo el track

                smoothedAltitude = (route.Waypoints.get(0).altitude + route.Waypoints.get(1).altitude) / 2;
                smoothedAltitude = smoothedAltitude + altitudeOffset;
                boolean localInterpol = false;


                // load coords
                for (WayPoint wp : route.Waypoints) {
                    if (this.isCancelled())
                        return null;

                    distanceInKilometers = LocationTools.Distance(this.location.getLatitude(), this.location.getLongitude(), wp.latitude, wp.longitude, 'K');

                    if (distanceInKilometers < Metrics.MAX_WAYPOINT_DISTANCE_OF_VIEW) // 500mts
                    {
                        localInterpol = false;
                        ArWayPoint wpVm = new ArWayPoint(wp);
                        wpVm.distance = distanceInKilometers;
                        wpVm.GetSize();

						/* ELEVACION 3D TRACK */
                        smoothedAltitude = (wp.altitude + altitudeOffset + smoothedAltitude) / 2;

                        if (wpVm.distance < Metrics.HorizontDistance)
                            smoothedAltitude += -(LocationTools.getDistanceScaleRatio(wpVm.distance) * 2);

                        double heightDifference = (smoothedAltitude - this.location.getAltitude());
                        double groundDistance = wpVm.distance * 1000;

                        // elevación teniendo en cuenta la altitud del pico (-90o a 90o, 0o == horizontal, 90 == arriba (verseIn3D vertical), - == debajo)
                        wpVm.heading = (float) (Math.asin(heightDifference / Math.sqrt(heightDifference * heightDifference + groundDistance * groundDistance)) * 180 / Math.PI);

                        // computeAzimut
                        wpVm.bearing = (float) LocationTools.CalculateBearing(this.location, wp.latitude, wp.longitude);

                        routeVm.wayPoints.add(wpVm);

                        // overWpIndex stays -1 unless the nearest waypoint was within 35 m.
                        if (wpVm.Index == overWpIndex)
                            routeVm.overWp = wpVm;

                    } else if (localInterpol) {
                        if (routeVm.wayPoints.size() > 1) {
                            publishProgress();
                            return routeVm;
                        }
                    } else
                        localInterpol = true;
                }
            }
            publishProgress();
			return routeVm;
		}
		catch(Exception e)
		{
			lanmeLio.namespace.common.util.Log.e("Error on ArUpdateDataWithLocationTask.PrepareRouteWayPoints, err: ", e);
			return null;
		}
	}
}
