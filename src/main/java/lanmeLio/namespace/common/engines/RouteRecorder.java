/*
 * Records a walked route from location fixes. Until StartRecording, AddWaypointToWalkedRoute and
 * NotifyNewAccuracy only cache the newest fix, its accuracy and coverage, then signal readiness;
 * StartRecording seeds the route from that cached fix. While recording, each fix is dropped as too
 * near, turned into rest time when the user has stayed put long enough, or appended as a waypoint
 * that may carry a nearby point of interest, with throttled saves through RouteManager. The
 * description is kept as timestamped lines through AppendToRouteDesc and RemoveLastDescLine.
 * Listeners receive the integer codes 0, 1, 2, 3 and -5 on wsApiHandler.
 */
package lanmeLio.namespace.common.engines;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.PointOfInterest;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.entities.WayPoint;
import lanmeLio.namespace.common.util.LocationTools;
import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.Metrics;

import daltatra.lanmeLio.namespace.R;
import daltatra.lanmeLio.namespace.WSApplication;

public class RouteRecorder
{
	private static RouteRecorder _instance = null;
	public static RouteRecorder GetInstance() {
		if (_instance==null)
			_instance = new RouteRecorder();
		return _instance; }
	
	private Route _walkedRoute;                                          			// Route Walking
	private boolean HasCoverage = false;                                                            // Cobertura GSM
	private boolean _isRecording = false;                                                          	// Record active
	public Location LastLocation = null;                                             			// Es puesta una copia de la última posición obtenida por el GPS acá

	private boolean _isReadyForRecording = false;
	private boolean _isReadyForLocating = false;

	private boolean _isCountingElapsedTime = false;
	/**
	 * Length in seconds of the countdown driven by NotifyTimeElapsed; GetRestingTime reports what
	 * is left of it.
	 */
	private final int MaxElapsedSeconds = 120;
	private int ElapsedSeconds = 0;

	public int CurrentAcurracy = -1;
	/**
	 * Points of interest hit recently, used so the same point is not tagged again on every fix;
	 * entries drop out once a new waypoint lies more than 0.3 km away.
	 */
	private final List<PointOfInterest> LatestPoints = new ArrayList<PointOfInterest>();
	/**
	 * Distance in km from the waypoint now carrying the last hit point to that point; a later
	 * waypoint takes the point over only if it is nearer.
	 */
	private double _lastPoiDistance = 0;
	private WayPoint nextWaypoint = null;

	/**
	 * Static guard against re-entry: a fix arriving while another is still being added is
	 * discarded, and every exit path below resets it.
	 */
	private static boolean isOnAddProcess = false;

	/**
	 * Time of the last save, used to throttle saves to every 150 s while stationary and every 30 s
	 * while moving.
	 */
	private long LastSaveMilis = 0;

	private Handler wsApiHandler = new Handler(Looper.getMainLooper());
	public void ConnectHandler(Handler handler) {
		wsApiHandler =handler; }	
	
	public Route GetWalkedRoute() {
		return _walkedRoute; }
	
	/**
	 * Persists the id of the route being recorded under one key; null removes the key.
	 */
	private void SetRecordingIdSetting(String routeId)
	{
		try {
			SharedPreferences.Editor editor = WSApplication.AppSharedPrefs.edit();
			if (routeId!=null)
			    editor.putString("RecordingRouteId", routeId);
			else
				editor.remove("RecordingRouteId");
            editor.apply();
		}
		catch (Exception ex)
		{
			Log.e("RouteRecorder.SaveOnLocal Error: " + ex.getMessage()); }
	}
	
	/**
	 * A null restoreRoute starts a new route, which AddWaypointToWalkedRoute creates on the first
	 * accepted fix. Returns the point of interest hit by the start point, or null when no fix has
	 * been cached yet.
	 */
	public PointOfInterest StartRecording(Route restoreRoute)
	{
		_walkedRoute = restoreRoute;
		_isRecording = true;

		// The stored id is cleared first and written again only once the route exists after the
		// start point.
		SetRecordingIdSetting(null);

		if (LastLocation!=null)
		{
			if (_walkedRoute!=null)
			{
				// The rest ends 1 ms before the start point added below, which the route drops unless
				// it is later than the rest's end.
				if (Calendar.getInstance().getTimeInMillis() - _walkedRoute.EndMilis > 150000)
					_walkedRoute.AddRestTime(null, Calendar.getInstance().getTimeInMillis() - 1);
				// Drops the last description line, such as the end line that StopRecording
				// appends, so the resumed route keeps growing its description.
				RemoveLastDescLine("");
			}

			// Uses the current time and the coverage cached with LastLocation.
			PointOfInterest startPoint = AddWaypointToWalkedRoute(LastLocation, HasCoverage, Calendar.getInstance().getTimeInMillis());
			if (_walkedRoute!=null)
				SetRecordingIdSetting(_walkedRoute.Id);
			return startPoint;
		}
		return null;
	}

	/**
	 * Writes "elapsed time - point name ( rest )" only for waypoints at or after
	 * LastDescriptionIdx; when the index matches, the previous line for it is replaced instead.
	 * Returns -1 when nothing is written.
	 */
	public int SetPoiOnRouteDescription(WayPoint wp)
	{
		if (wp.PointInfo!=null)
		{
			String restInfo = "";
			if (wp.LastRestMilis>0) restInfo = " ( " + Metrics.GetTimeStampText(wp.LastRestMilis, false) +" )";

			if (_walkedRoute.LastDescriptionIdx <= wp.Index ) {
				return AppendToRouteDesc(Metrics.GetTimeStampText(wp.Milis-_walkedRoute.StartMilis, true) + " - " + wp.PointInfo.GetName() + restInfo,
						(_walkedRoute.LastDescriptionIdx == wp.Index), wp.Index); }
		}
		return -1;
	}

	/**
	 * descIdx -2 only appends text; any higher value also goes through EditRouteDesc without a
	 * commit, and only values above -1 move LastDescriptionIdx. Returns that index, its negative
	 * when the text is already in the description, or 0.
	 */
	public int AppendToRouteDesc(String text, boolean replaceLast, int descIdx)
	{
		try
		{
			if (_walkedRoute != null)
			{
				if (_walkedRoute.Description.equals("")) {
					// The description is empty
				} else if (_walkedRoute.Description.contains(text)) {
					// The description contains the new text
					return _walkedRoute.LastDescriptionIdx * -1; }
				else if (!_walkedRoute.Description.endsWith("\n")) {
					// The description does not end with enter "/n" character, add it
					_walkedRoute.Description += "\n"; }

				// Removes the last line only if it starts with the first two characters of text,
				// such as a timestamp prefix; text shorter than two characters throws here and is
				// logged.
				if (replaceLast)
					RemoveLastDescLine(text.substring(0,2));

				_walkedRoute.Description += text + "\n";
				if (descIdx > -2)
					return EditRouteDesc(_walkedRoute.Name, _walkedRoute.Description, _walkedRoute.Dificulty, descIdx, false);
			}
		}
		catch (Exception e)
		{
			Log.e("AppendToRouteDesc Error: " + e.getMessage());
		}
		return 0;
	}

	/**
	 * With an empty stringStart the last line is always removed, for example "A\nB\n" becomes
	 * "A\n"; with a prefix it is removed only when it starts with that prefix, otherwise the
	 * trailing newline is put back.
	 */
	private void RemoveLastDescLine(String stringStart)
	{
		try
		{
			if (_walkedRoute.Description.equals("")) {
				// Description is empty
				return; }

			if (_walkedRoute.Description.endsWith("\n")) {
				// Description ends with enter "\n" character, remove it
				_walkedRoute.Description = _walkedRoute.Description.substring(0, _walkedRoute.Description.lastIndexOf("\n")); }

			if (!stringStart.equals("")) {
				String lastDescLine = _walkedRoute.Description.substring(_walkedRoute.Description.lastIndexOf("\n") + 1, _walkedRoute.Description.length() - 1);

				if (lastDescLine.startsWith(stringStart)) {
					// In this case, for example a description like:
					// "0:20 - Rest: 15 min
					// 0:35 - PEAK
					// 2:45 - DAM
				    // can be changed to
					// "0:20 - Rest: 15 min
					// 0:35 - PEAK
					_walkedRoute.Description = _walkedRoute.Description.substring(0, _walkedRoute.Description.lastIndexOf("\n"));
					_walkedRoute.Description += "\n";  } // Add /n to the remaining description
				else {
					// The last line does not begins with expected string
					_walkedRoute.Description += "\n"; } }
			else {
				if (_walkedRoute.Description.contains("\n")) {
					// select the characters before last enter "/n" character
					_walkedRoute.Description = _walkedRoute.Description.substring(0, _walkedRoute.Description.lastIndexOf("\n"));
					// Add /n to the remaining description
					_walkedRoute.Description += "\n"; } }
		}
		catch (Exception e)
		{
			Log.e("RemoveLastDescLine Error: " + e.getMessage());
		}
	}

	/**
	 * Changes nothing and returns 0 until the route has a waypoint; saves only when commit is set
	 * and there are at least two waypoints.
	 */
	public int EditRouteDesc(String title, String desc, int dificulty, int descIdx, boolean commit)
	{
		if (_walkedRoute!=null && _walkedRoute.Waypoints.size()>0)
		{
			_walkedRoute.Name = title;
			_walkedRoute.Description = desc;
			_walkedRoute.Dificulty = dificulty;
			if (descIdx>-1)
				_walkedRoute.LastDescriptionIdx = descIdx;

			if (_walkedRoute.Waypoints.size() > 1 && commit)
			{
				RouteManager.GetInstance().SaveRoute(_walkedRoute);
				LastSaveMilis =  Calendar.getInstance().getTimeInMillis();
			}

			return _walkedRoute.LastDescriptionIdx;
		}
		return 0;
	}

	/**
	 * Saves without checks and restarts the save throttle.
	 */
	public void CommitRouteChanges() {
		RouteManager.GetInstance().SaveRoute(_walkedRoute);
		LastSaveMilis =  Calendar.getInstance().getTimeInMillis();
	}
	
	/**
	 * The flag and the stored id are cleared even when the route is too short to keep; only routes
	 * with two or more waypoints are described, finalized and saved, and only then is true
	 * returned.
	 */
	public boolean StopRecording()
	{
		_isRecording = false;

		SetRecordingIdSetting(null);

		if (_walkedRoute!=null && _walkedRoute.Waypoints.size()>1)
		{
			WayPoint lastWp = _walkedRoute.Waypoints.get(_walkedRoute.Waypoints.size()-1);
			// The last waypoint gets its point line, or else a rest line, before the end line; the
			// rest line is skipped when its index was already described, except at index 0.
			if (lastWp.PointInfo!=null)
				SetPoiOnRouteDescription(lastWp);
			else if (lastWp.LastRestMilis > 0 && (_walkedRoute.LastDescriptionIdx <= lastWp.Index || lastWp.Index == 0))
			{
				String restResume = Metrics.GetTimeStampText(lastWp.Milis-_walkedRoute.StartMilis, true) + " - " +
						WSApplication.AppContext.getString(R.string.tracker_rest) + " " + Metrics.GetTimeStampText(lastWp.LastRestMilis, false);
				// -2 only appends; the save below stores the text.
				AppendToRouteDesc(restResume,false, -2); }

			AppendToRouteDesc(Metrics.GetTimeStampText(_walkedRoute.EndMilis-_walkedRoute.StartMilis, true) + " - " +
					            WSApplication.AppContext.getString(R.string.tracker_enddate), false, -2);

			// Finalize runs before the save so the stored route is the finished one.
			_walkedRoute.Finalize();

			RouteManager.GetInstance().SaveRoute(_walkedRoute);
			LastSaveMilis =  Calendar.getInstance().getTimeInMillis();
			return true;
		}
		return false;
	}
	
	public boolean IsRecording() {
		return _isRecording; }
	
	public boolean IsUserResting() {
		return (_walkedRoute!=null && _walkedRoute.IsOnRest); }
	
	public boolean IsReadyForRecording() {
		return _isReadyForRecording; }
	
	public void SetRecordingDisabled() {
		_isReadyForRecording = false;
		_isReadyForLocating = false;
		Log.i("RouteRecorder: Locating Disabled ....");	}
	
	public void SetLocatingEnabled() {
		_isReadyForLocating = true;
		Log.i("RouteRecorder: Locating Enabled ....");  }
	
	public boolean IsReadyForLocating() {
		return _isReadyForLocating; }

	/**
	 * Only used before recording: an accuracy under 1000 m also loads points within the area, and
	 * code 2 is sent either way.
	 */
	public void NotifyNewAccuracy(Location location) {
		if (location.hasAccuracy() && !_isRecording) {
			CurrentAcurracy = (int) location.getAccuracy();
			LastLocation = location;
			if (CurrentAcurracy < 1000)
				PointOfInterestMgr.GetInstance().GetAreaPois(location, 15, null);
			wsApiHandler.sendEmptyMessage(2); }
	}
	
	/**
	 * Example: after 130 ticks 120 - 130 is negative and is reported as 0.
	 */
	public int GetRestingTime() {
		int secs = MaxElapsedSeconds - ElapsedSeconds;
		if (secs<0) secs=0;
		return secs; }
	
	/**
	 * Setting accuracy to -1 lets the first recorded fix define it, as AddWaypointToWalkedRoute
	 * does when it creates the route.
	 */
	public void ResetElapsedSeconds() {
		ElapsedSeconds = 0;
		CurrentAcurracy = -1;
		_isCountingElapsedTime = true;
		LatestPoints.clear(); }
	
	public void NotifyTimeElapsed()
	{
		// Ticks only while the countdown runs, no fix is ready yet and locating is enabled; code
		// -5 is sent once, on the tick that reaches 120, and every other tick sends 3.
		if (_isCountingElapsedTime	&& !_isReadyForRecording && IsReadyForLocating())	{
			ElapsedSeconds +=1;
			if (ElapsedSeconds == MaxElapsedSeconds)
				wsApiHandler.sendEmptyMessage(-5);
			else
				wsApiHandler.sendEmptyMessage(3); }
	}
	
	public void NotifyListeners(int message)
	{
		// Any negative code stops the countdown.
		if (message<0) _isCountingElapsedTime = false;
		wsApiHandler.sendEmptyMessage(message);
	}

	/**
	 * Returns the newly hit point of interest, or null when the fix is discarded, cached, repeats
	 * a recent point or fails.
	 */
	public PointOfInterest AddWaypointToWalkedRoute(Location location, boolean hasCoverage, long overrideMilis)
	{
		PointOfInterest ovPoi = null;
		if (isOnAddProcess) {
			Log.i("Location discarted WS API is ON ADD PROCCESS!!!");
			return null; }

		try
		{
			isOnAddProcess = true;
			// Fixes with altitude below 1 are rejected.
			if (location.getAltitude() < 1) {
				Log.d("Location discarted getAltitude: " + location.getAltitude());
				isOnAddProcess = false;
				return null; }

			// Before recording a fix is only cached for StartRecording and code 1 is sent.
			if (!_isRecording)
			{
				LastLocation = location;
				HasCoverage = hasCoverage;
				_isReadyForRecording = true;
				CurrentAcurracy = (int)location.getAccuracy();
				PointOfInterestMgr.GetInstance().GetAreaPois(location, 15, null);
				wsApiHandler.sendEmptyMessage(1);
				isOnAddProcess = false;
				return null;
			}

			Log.d("AddWaypointToWalkedRoute ....");
			if (_walkedRoute == null)
			{
				_walkedRoute = Route.GetNewWalkedRoute();
				Log.i("WALKED ROUTE CREATED .... Id: " + _walkedRoute.Id);
				if (CurrentAcurracy == -1) {
					CurrentAcurracy = (int)location.getAccuracy(); }
			}

			if (_walkedRoute.ContainsWaypoints())
			{
				WayPoint lastWP = _walkedRoute.GetLastWaypoint();
				// Distances here are in km. At rest the threshold is 0.035; otherwise the summed
				// accuracies / 4000 go through CropValue with bounds 0.01 and 0.035, e.g. 20 m and
				// 30 m give 50 / 4000 = 0.0125.
				double minDistance = 0.035f;
				if (!_walkedRoute.IsOnRest) {
					minDistance = Metrics.CropValue((double)(CurrentAcurracy + location.getAccuracy())/4000, 0.01f, 0.035f); }

				double cDistance = LocationTools.Distance(location.getLatitude(),location.getLongitude(),lastWP.latitude, lastWP.longitude, 'K');
				if (cDistance < minDistance)
				{
 					// Altitude change against the route, truncated to whole metres then turned
 					// into km; it must stay under twice the threshold, e.g. under 25 m for 0.0125.
 					double cDesnivel = (int) Math.abs(location.getAltitude()-_walkedRoute.Altitude);

					cDesnivel /= 1000;

					if (cDesnivel<(2*minDistance))
					{
						// A near fix more than 150000 ms after the last waypoint becomes rest
						// time; sooner ones are only counted as discarded.
						if (overrideMilis - lastWP.Milis > 150000)
						{
							long restTime =  overrideMilis - _walkedRoute.Waypoints.get(_walkedRoute.Waypoints.size()-1).Milis;
							Log.i("Rest mode ON, restTime sec: " + restTime/1000 + " Lidx: " + lastWP.Index);
							_walkedRoute.AddRestTime(location, overrideMilis);
 						}
						else
						{
							Log.i("Location discarted distance: TOO NEAR, desnivel: " + cDesnivel + ", vs: " + minDistance + " Lidx: " + lastWP.Index);
 							_walkedRoute.DiscartedLocations++;
						}

						if (	LastSaveMilis + 150000 < Calendar.getInstance().getTimeInMillis())
						{
							RouteManager.GetInstance().SaveRoute(_walkedRoute);
							LastSaveMilis =  Calendar.getInstance().getTimeInMillis();
						}

						wsApiHandler.sendEmptyMessage(0);
						isOnAddProcess = false;
						return null;
					}
				}

				// The previous waypoint loses IsOver and the new one gets it; GetRollbackWayPoint
				// only considers waypoints without IsOver.
				lastWP.IsOver = false;
			}

			WayPoint wp = new WayPoint(location.getLatitude(), location.getLongitude(), (int)location.getAltitude(), _walkedRoute.Waypoints.size());
            // An overrideMilis of 0 or less uses the current time.
            wp.Milis = overrideMilis>0 ? overrideMilis : Calendar.getInstance().getTimeInMillis();
			wp.IsOver = true;
			wp.HasCoverage = hasCoverage;
			wp.Accuracy = (int)location.getAccuracy();
 
			// Search radius in km: summed accuracies in metres / 1000, e.g. 20 + 30 gives 0.05.
			double maxArea = (double)(CurrentAcurracy +  location.getAccuracy()) / 1000;

			PointOfInterestMgr poiMgr = PointOfInterestMgr.GetInstance();
			// The code should look for nearest poi to wp before add the waypoint
			ovPoi = poiMgr.GetOverPoint(location, maxArea);

			boolean assignNewPointOfInterest = true;

			if (ovPoi!=null)
			{
				// Pruning first lets a point left more than 0.3 km behind count as new again.
				ClearLatestAscendedPoints(wp);

				if (LatestPoints.contains(ovPoi))
				{
					// Already hit recently: move it to this waypoint only if it is nearer
					int poiIdx = _walkedRoute.Waypoints.size() - 1;
					WayPoint placedWp = null;

					while(poiIdx > -1 && placedWp==null)
					{
                        WayPoint wpk = _walkedRoute.Waypoints.get(poiIdx);
						if (wpk.PointInfo!=null && wpk.PointInfo.Id.equals(ovPoi.Id))
							placedWp = wpk;
						poiIdx--;
					}

					// The point is moved only from a waypoint among the last 15 and only when this
					// waypoint is nearer to it; ovPoi is then nulled, so the caller is not told
					// again and the forced save below is skipped.
					if (placedWp!=null && _walkedRoute.Waypoints.size()+1 - placedWp.Index < 15)
					{
						double poiWpDistance = LocationTools.Distance(wp.latitude, wp.longitude, ovPoi.latitude, ovPoi.longitude, 'K');

						if (poiWpDistance<_lastPoiDistance)
						{
							placedWp.PointInfo = null;
							wp.PointInfo = ovPoi;
 							wp.SolveAltitudeError(ovPoi.altitude - wp.altitude);
							_lastPoiDistance  = poiWpDistance;
							assignNewPointOfInterest = false;
						}
					}
					ovPoi = null;
				}
				else
				{
					wp.SolveAltitudeError(ovPoi.altitude - wp.altitude);
					wp.PointInfo = ovPoi;
					LatestPoints.add(ovPoi);
					_lastPoiDistance  = LocationTools.Distance(wp.latitude, wp.longitude,ovPoi.latitude,ovPoi.longitude,'K');
					assignNewPointOfInterest = false;
				}
			}

			// assignNewPointOfInterest is false only when wp got its point here. A rejected
			// waypoint sends no message.
			if (_walkedRoute.AddWaypoint(wp, assignNewPointOfInterest))
			{
				Log.i("Location ADDED!!!");

				// When the route took this waypoint as its end, the cached fix is replaced by the
				// stored coordinates of the last waypoint.
				if (_walkedRoute.EndMilis == wp.Milis)
				{
					location.setLatitude(_walkedRoute.Waypoints.get(_walkedRoute.Waypoints.size() - 1).latitude);
					location.setLongitude(_walkedRoute.Waypoints.get(_walkedRoute.Waypoints.size() - 1).longitude);
					location.setAltitude(_walkedRoute.Waypoints.get(_walkedRoute.Waypoints.size() - 1).altitude);
					LastLocation = location;
					HasCoverage = hasCoverage;
					CurrentAcurracy = (int)LastLocation.getAccuracy();
				}

				// Every tenth waypoint or a new point prunes recent points and saves, at most once
				// every 30 s.
				if (_walkedRoute.Waypoints.size()%10==0 || ovPoi!=null)
				{
					ClearLatestAscendedPoints(wp);

					if (	LastSaveMilis + 30000 < Calendar.getInstance().getTimeInMillis())
					{
						RouteManager.GetInstance().SaveRoute(_walkedRoute);
						LastSaveMilis =  Calendar.getInstance().getTimeInMillis();
					}
				}

				wsApiHandler.sendEmptyMessage(0);
			}
			System.gc();
		}
		catch(Exception asEx)
		{
			// Failures are counted on the route and listeners still get code 0.
			if (_walkedRoute!=null) _walkedRoute.LocationErrors++;
			wsApiHandler.sendEmptyMessage(0);
			Log.e("AddWaypointToWalkedRoute Error: ", asEx);
		}

		isOnAddProcess = false;
		return ovPoi;
	}

	/**
	 * Collects first and removes afterwards, since removing inside the for-each would break its
	 * iteration.
	 */
	private void ClearLatestAscendedPoints(WayPoint wp)
	{
		List<PointOfInterest> remPois = new ArrayList<PointOfInterest>();
		for (PointOfInterest poi : LatestPoints)
		{
			double dist = LocationTools.Distance(wp.latitude, wp.longitude, poi.latitude, poi.longitude, 'K');
			if (dist > 0.3) {
				remPois.add(poi); }
		}

		for (PointOfInterest poi : remPois) {
			LatestPoints.remove(poi); }
	}

	/**
	 * Tags the last waypoint by hand; points hit recently and routes without waypoints are
	 * ignored.
	 */
	public void AddPoiToWalkedRoute(PointOfInterest poi)
	{
		try {
			if (_walkedRoute != null && _walkedRoute.ContainsWaypoints() && !LatestPoints.contains(poi)) {
				LatestPoints.add(poi);
				_walkedRoute.GetLastWaypoint().PointInfo = poi;
				PointOfInterestMgr.GetInstance().AddSuggestedPoi(poi); }
		}
		catch (Exception ex) {
			Log.e("AddPoiToWalkedRoute Error: ", ex); }
	}
	 
	public void ResetRollbackWayPoint() {
		nextWaypoint = null; }

	/**
	 * Needs a route and LastLocation. The hit area is the km covered in 15 s at route velocity,
	 * kept between 0.025 and 0.08; e.g. 12 km/h gives 12 / 3600 * 15 = 0.05.
	 */
	public WayPoint GetRollbackWayPoint()
	{
		// how many km in 15 seconds
		double hit_area = ((double) _walkedRoute.Velocity / 3600) * 15;
		if (hit_area<0.025) hit_area = 0.025;
		if (hit_area>0.08) hit_area = 0.08;

		int rollbackIndex = 999999;

		WayPoint rollbackPoint = null;
		WayPoint nearestPoint = null;
		double nearDist = 99999;

		if (nextWaypoint!=null)
		{
			double distance = LocationTools.Distance(LastLocation.getLatitude(), LastLocation.getLongitude(), nextWaypoint.latitude, nextWaypoint.longitude, 'K');
			// A target more than 1.5 times the hit area away is forgotten.
			if (distance > hit_area*1.5) nextWaypoint = null;
 		}

		for (WayPoint wp : _walkedRoute.Waypoints)
		{
			double distance = LocationTools.Distance(LastLocation.getLatitude(), LastLocation.getLongitude(), wp.latitude, wp.longitude, 'K');

			// The lowest-index waypoint within the hit area that is not IsOver wins over the
			// plainly nearest one.
			if (distance<hit_area && !wp.IsOver && wp.Index < rollbackIndex) {
				rollbackPoint = wp;
				rollbackIndex = wp.Index; }

			if (distance<nearDist) {
				nearestPoint = wp;
				nearDist = distance; }
		}
		 
		if (rollbackPoint!=null) nearestPoint = rollbackPoint;
		 
		// A kept target only moves back to a lower index, never forward; null is returned when
		// there are no waypoints and no target.
		if (nextWaypoint!=null) {
			if (nearestPoint!=null && nearestPoint.Index < nextWaypoint.Index) {
				nextWaypoint = nearestPoint; }}
		else {
			nextWaypoint = nearestPoint; }
  
		return nextWaypoint;
	}
}
