/*
 * Records a track of waypoints and keeps its running statistics up to date as points arrive.
 * AddWaypoint is the single entry point, used live with stats recalculation and by Import without
 * it. It drops points whose time is not later than the end time, corrects and smooths altitudes,
 * and updates distance, bounds and rest time before RecalculateStats derives speed and climb
 * rates. The altitude state (avgAltitude, altitudeError, preciseKnownAltiude, lastPoiIdx,
 * lastSmoothIdx) is shared by AddWaypoint, GetSolvedAltitude, ResetAltitudes and SmoothAltitudes,
 * and Finalize runs the smoothing that recording defers. Export and Import serialize to JSON,
 * while ExportNextWaypoints and WaypointsSended page waypoints out in batches of at most 250.
 */
package lanmeLio.namespace.common.entities;

import android.graphics.Color;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lanmeLio.namespace.common.util.LocationTools;

public class Route {
    public final String Id;
    public String Name;
    public final List<WayPoint> Waypoints;
    public List<Photo> Images;
    public String Description = "";
    public int Dificulty = 0;
    /**
     * Starts as true; GetNewWalkedRoute clears it, and IsUploaded also requires every photo to be
     * uploaded.
     */
    private boolean Uploaded = true;
    public String RouteAscentId = "";
    public boolean IsActive = false;
    public boolean IsOnRest = false;
    public boolean HasCoverage = false;
    private final boolean BarometerUsed = false;
    public int UploadStep = 0;
    /**
     * Counts waypoints already sent; ExportNextWaypoints sends those whose Index is at or above
     * this value.
     */
    private int WaypointSendedIdx = 0;
    /**
     * Size of the last batch built by ExportNextWaypoints, added to WaypointSendedIdx only when
     * WaypointsSended is called.
     */
    private int WaypointsPending = 0;

    public double TotalDistance = 0;
    /**
     * The 400 and -400 sentinels lie outside any real coordinate, so the first waypoint replaces
     * both bounds.
     */
    public double MinLat = 400, MaxLat = -400;
    public double MinLng = 400, MaxLng = -400;
    public long StartMilis = 0, EndMilis = 0, TotalRestTime = 0;
    public int LastDescriptionIdx = -1;

    public int Altitude = 0;
    private float avgAltitude = 0;
    /**
     * MinAltitude starts at 10000 so that the first altitude passed to SetAltitude becomes the
     * minimum.
     */
    public int MaxAltitude = 0, MinAltitude = 10000;
    /**
     * DesnivelPos sums rises between consecutive altitudes, and DesnivelNeg sums falls as a
     * negative number.
     */
    public int DesnivelPos = 0, DesnivelNeg = 0;

    public double Velocity = 0, MaxVelocity = 0, AvgVelocity = 0;
    public double AltitudeGain = 0, MaxAltitudeGain = 0, AvgAltitudeGain = 0;
    private double AltitudeLoss = 0, MaxAltitudeLoss = 0, AvgAltitudeLoss = 0;
    private int AvgsVelCount = 0, AvgsAltCount = 0, AvgsAltLossCount = 0;
    /**
     * Altitude of the last POI applied by GetSolvedAltitude; the same POI altitude seen again is
     * not reapplied.
     */
    private int preciseKnownAltiude = 0;
    /**
     * Altitude error carried from the last POI correction; it feeds later waypoints until its
     * magnitude is 1 or less.
     */
    private float altitudeError = 0;
    /**
     * Waypoint index of the last POI correction; backward corrections never go past it, and -1
     * means none yet.
     */
    private int lastPoiIdx = -1;

    public int DiscartedLocations = 0;
    public int LocationErrors = 0;
    public int RouteColor = -1;
    /**
     * Shared by all routes, so each new route takes the next colour: the seventh route reuses the
     * first.
     */
    private static int _colorIdx = 0;
    private static final int[] _routeColors = { Color.rgb(0,38,255), Color.rgb(155,0,212),
            Color.rgb(212,120,0), Color.rgb(30,138,0), Color.rgb(242,22,150), Color.rgb(189,0,0) };

    /**
     * True only when the route flag is set and no photo is still pending.
     */
    public boolean IsUploaded(){
        for(Photo p : Images)
            if(!p.Uploaded) return false;
        return this.Uploaded;
    }
    public boolean HasDuration(){
        return(EndMilis - StartMilis > 0);
    }

    private Route(CharSequence id, CharSequence name){
        Id = id.toString();
        Name = name.toString();

        Waypoints = new ArrayList<>();
        Images = new ArrayList<>();

        RouteColor =_routeColors[_colorIdx % _routeColors.length];
        _colorIdx++;
    }

    public Route(CharSequence name, List<WayPoint> wplist){
        Id = UUID.randomUUID().toString();
        Name = name.toString();

        Waypoints = new ArrayList<>();
        Images = new ArrayList<>();
        for (WayPoint wp : wplist)
            this.AddWaypoint(wp, false);

        RouteColor =_routeColors[_colorIdx % _routeColors.length];
        _colorIdx++;
        System.gc();
    }

    /**
     * Returns the closest waypoint by LocationTools.Distance. It returns null when the list is
     * empty or every point is 50000 units or more away.
     */
    public WayPoint GetNearestWaypoint(Location location){
        WayPoint near = null;
        double dist = 50000;

        for (WayPoint wp : Waypoints){
            double d = LocationTools.Distance(location.getLatitude(), location.getLongitude(), wp.latitude, wp.longitude, 'K');
            if(d < dist){
                near = wp;
                dist = d;
            }
        }

        return near;
    }
    public WayPoint GetLastWaypoint(){
        if(Waypoints.size() > 0) return Waypoints.get(Waypoints.size() - 1);
        else return null;
    }
    public boolean ContainsWaypoints(){ return (Waypoints.size() > 0); }

    public void SetRouteAsUploaded(){
        UploadStep = 4;
        Uploaded = true;
    }

    public void SetRouteAsNotUploaded() {
        UploadStep = 0;
        Uploaded = false;
    }

    private boolean HasSegments(){ return Waypoints.size() > 2; }
    /**
     * The threshold uses the same units as LocationTools.Distance with 'K', which is how
     * TotalDistance is accumulated.
     */
    private boolean IsShortRoute(){ return TotalDistance < 0.06f; }

    public boolean StartsWithPoi(){
        return Waypoints.size() > 0 && Waypoints.get(0).PointInfo != null;
    }

    /**
     * When the last waypoint is resting, that rest is measured live from its time to now and
     * replaces its stored share. Example: TotalRestTime 600000 and LastRestMilis 200000, with
     * 300000 elapsed since the point, gives 300000 + 400000 = 700000.
     */
    public long GetTotalRestTime(boolean calculateLastRest){

        if(calculateLastRest){
            WayPoint wp = GetLastWaypoint();
            if(wp != null && wp.LastRestMilis > 0){
                long restTime = Calendar.getInstance().getTimeInMillis() - wp.Milis;
                return restTime + (TotalRestTime - wp.LastRestMilis);
            }
        }

        return TotalRestTime;
    }
    /**
     * If the last waypoint has a rest, walking ends at that point's time and only the earlier
     * rests are subtracted. Otherwise the end is now or EndMilis, less all rest.
     */
    public long GetWalkedTime(boolean calculateLastRest){
        WayPoint wp = GetLastWaypoint();
        if(wp != null && wp.LastRestMilis > 0){
            return wp.Milis - StartMilis - (TotalRestTime - wp.LastRestMilis);
        }

        if(calculateLastRest) return (Calendar.getInstance().getTimeInMillis() - StartMilis) - TotalRestTime;
        else return (EndMilis - StartMilis) - TotalRestTime;
    }

    /**
     * Blends the average and current speeds 40/60 and divides the distance by the result to get
     * hours, then returns milliseconds. Example: distance 3 at speed 4 gives 0.75 h, which is
     * 2700000 ms. It returns -1 below speed 0.25 or outside 0.0014 to 24 hours.
     */
    public long GetEstimation(double distance){
        double ch = AvgVelocity * 0.4f + Velocity * 0.6f;
        if(ch < 0.25)return -1;

        double est = distance / ch;
        if(est > 0.00140f && est < 24){
            return (long)(est * 3600 * 1000);
        }

        return -1;
    }


    /**
     * Returns false and counts a discarded location when the route already has points and the new
     * time is not after a non-zero EndMilis. Otherwise it filters and stores the point and updates
     * all derived values. With recalculateStats the incoming object's altitude is modified in
     * place.
     */
    public boolean AddWaypoint(WayPoint wayPoint, boolean recalculateStats){

        //Check time
        if(this.ContainsWaypoints() && wayPoint.Milis <= EndMilis && EndMilis != 0){ DiscartedLocations++; return false;}

        WayPoint newWayPoint = wayPoint;
        double distance = 0;
        WayPoint lastWp = null;

        if(this.ContainsWaypoints())
        {
            lastWp = this.GetLastWaypoint();
            distance = LocationTools.Distance(wayPoint.latitude, wayPoint.longitude, lastWp.latitude, lastWp.longitude, 'K');

            // Two consecutive readings of the same POI keep only the first, so the correction in
            // GetSolvedAltitude runs once.
            if(wayPoint.PointInfo != null && lastWp.PointInfo != null &&
                    lastWp.PointInfo.Id.equals(wayPoint.PointInfo.Id)){
                wayPoint.PointInfo = null;
            }

            if(recalculateStats){

                // Exponential average for plain points. Example: avgAltitude 100 and a reading of
                // 120 give 100*0.85 + 120*0.15 = 103, which replaces the reading.
                if(wayPoint.PointInfo == null && wayPoint.AltitudeError == 0) {
                    if(altitudeError == 0 )
                        avgAltitude = (int)(avgAltitude * 0.85f + wayPoint.altitude * 0.15f);
                    else
                        avgAltitude = (int)((avgAltitude - altitudeError) * 0.85f + wayPoint.altitude * 0.15f);

                    wayPoint.altitude = (int)avgAltitude;
                }
                else if(wayPoint.AltitudeError != 0) {
                    // A point that already carries an altitude error gets a faster 65/35 blend,
                    // and its error becomes the mean of its own and the route's error.
                    avgAltitude = ((avgAltitude - altitudeError) * 0.65f + wayPoint.altitude * 0.35f);
                    wayPoint.altitude = (int)avgAltitude;
                    wayPoint.AltitudeError = (int)(wayPoint.AltitudeError + altitudeError) / 2;
                }

                // Runs before the point is appended, so inside GetSolvedAltitude the last waypoint
                // is the previous one.
                newWayPoint = GetSolvedAltitude(wayPoint);
            }

            TotalDistance += distance;
            // Altitude still holds the previous point's altitude here, so the difference is the
            // step from that point.
            int diff = newWayPoint.altitude - Altitude;
            if(diff > 0)
                DesnivelPos += diff;
            else
                DesnivelNeg += diff;
        }
        else{
            StartMilis = wayPoint.Milis;
            // An empty name, as given by GetNewWalkedRoute, is replaced with the start date and
            // time.
            if(this.Name.equals(""))
                this.Name = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(this.StartMilis);

            avgAltitude = wayPoint.altitude;
        }

        // Only widens the altitude extremes; Altitude itself is set below, once the point is
        // accepted.
        SetAltitude(newWayPoint.altitude, false);

        if(newWayPoint.latitude < MinLat) MinLat = newWayPoint.latitude;
        if(newWayPoint.latitude > MaxLat) MaxLat = newWayPoint.latitude;
        if(newWayPoint.longitude < MinLng) MinLng = newWayPoint.longitude;
        if(newWayPoint.longitude > MaxLng) MaxLng = newWayPoint.longitude;

        // Adds any rest already carried by the point, as happens with imported waypoints.
        if(newWayPoint.LastRestMilis > 0) TotalRestTime += newWayPoint.LastRestMilis;
        if(newWayPoint.HasCoverage) HasCoverage = true;
        if(newWayPoint.Milis > EndMilis || EndMilis == 0) {
            Altitude = newWayPoint.altitude;
            EndMilis = newWayPoint.Milis;
            // A rest longer than 150000 ms pushes the end time to the end of that rest.
            if(newWayPoint.LastRestMilis > 150000) EndMilis = newWayPoint.Milis + newWayPoint.LastRestMilis;

            Waypoints.add(newWayPoint);


            if (recalculateStats && HasSegments()) {
                // On a short route the readings are mostly noise, so altitudes are pulled toward
                // one base. It is the first POI's altitude if any point has one, otherwise the
                // mean of all altitudes.
                if(IsShortRoute()){
                    int baseAlt = 0;
                    boolean baseFromPoi = false;
                    for(WayPoint wp : Waypoints)
                        if(wp.PointInfo != null){
                            baseAlt = wp.PointInfo.altitude;
                            baseFromPoi = true;
                            break;
                        }
                        else
                            baseAlt += wp.altitude;

                    // Used only when no POI was found; with a POI, baseAlt holds that POI's
                    // altitude and is used directly.
                    int avgAlt = baseAlt / Waypoints.size();

                    // Points more than 10 from the mean move 75% of the way toward it (mean 100,
                    // point 120 gives 105); closer points snap to the mean. Points with a recorded
                    // altitude error keep their altitude.
                    for(WayPoint wp : Waypoints) {
                        if (wp.AltitudeError == 0) {
                            if (!baseFromPoi) {
                                if(Math.abs(wp.altitude - avgAlt) > 10)
                                    wp.altitude = (int) ((avgAlt) * 0.75f + wp.altitude * 0.25f);
                                else
                                    wp.altitude = baseAlt / Waypoints.size();

                            } else if (wp.PointInfo == null)
                                wp.altitude = (int) ((baseAlt) * 0.75f + wp.altitude * 0.25f);
                        }
                    }
                    // Recomputes extremes, ascents and rates from the corrected altitudes.
                    ResetAltitudes();
                }

                //Smooth
                int idx = Waypoints.size() - 1;
                // Requires at least three points, which HasSegments guarantees.
                WayPoint last = Waypoints.get(idx);
                WayPoint mid = Waypoints.get(idx - 1);
                WayPoint first = Waypoints.get(idx - 2);

                double d1 = LocationTools.Distance(first.latitude, first.longitude, mid.latitude, mid.longitude, 'K');
                double d2 = LocationTools.Distance(mid.latitude, mid.longitude, last.latitude, last.longitude, 'K');
                int dif = mid.altitude - first.altitude;

                // Smoothing runs when the detour through the middle point is over 25% longer than
                // the direct line, or when its altitude differs from the first point by more than
                // 1.
                if((d1 + d2 > LocationTools.Distance(first.latitude, first.longitude, last.latitude, last.longitude, 'K') * 1.25d) || Math.abs(dif) > 1) {
                    float distPor = 1.0f;
                    while (distPor > 0.10f) {
                        // Pulls the middle point toward its neighbours with 0.32/0.36/0.32 weights
                        // on each pass.
                        mid.latitude = first.latitude * 0.32f + mid.latitude * 0.36f + last.latitude * 0.32f;
                        mid.longitude = first.longitude * 0.32f + mid.longitude * 0.36f + last.longitude * 0.32f;

                        double nd1 = LocationTools.Distance(first.latitude, first.longitude, mid.latitude, mid.longitude, 'K');
                        double nd2 = LocationTools.Distance(mid.latitude, mid.longitude, last.latitude, last.longitude, 'K');
                        // TotalDistance already contains both legs, so only their change is
                        // applied and the total stays consistent.
                        TotalDistance += (nd1 - d1) + (nd2 - d2);

                        // Average relative shrink of the two legs in this pass; the loop stops
                        // once a pass shortens them by 10% or less.
                        distPor = (float)((1d - nd1/d1) + (1d - nd2/d2)) / 2f;
                        d1 = LocationTools.Distance(first.latitude, first.longitude, mid.latitude, mid.longitude, 'K');
                        d2 = LocationTools.Distance(mid.latitude, mid.longitude, last.latitude, last.longitude, 'K');
                    }

                }

                // Altitude smoothing and a full recalculation run once the new Index is more than
                // 25 past lastSmoothIdx. Each run moves lastSmoothIdx to the point before the new
                // one. Otherwise only the partial recalculation below runs, and Finalize covers
                // the rest.
                if(this.lastSmoothIdx + 25 < newWayPoint.Index) {
                    // Only the stretch since the last run is smoothed, which keeps the cost per
                    // point bounded.
                    SmoothAltitudes(lastSmoothIdx, newWayPoint.Index, false);
                    lastSmoothIdx = newWayPoint.Index - 1;
                    RecalculateStats(true);
                    IsOnRest = false;
                    return true;
                }

            }

            // A partial recalculation, which looks only at the last stretch of the track.
            RecalculateStats(false);

        }
        IsOnRest = false;
        return true;
    }

    private int lastSmoothIdx = 0;
    /**
     * Smooths from lastSmoothIdx to the end, including the final point, then recalculates the
     * statistics over the whole track. It does nothing with fewer than three points.
     */
    public void Finalize() {
        if(!HasSegments()) return;

        WayPoint last = GetLastWaypoint();
        SmoothAltitudes(lastSmoothIdx, last.Index, true);
        RecalculateStats(true);
    }


    /**
     * With realAltitude false only the extremes are updated; Altitude is left for the caller to
     * set.
     */
    private void SetAltitude(int alt, boolean realAltitude){

        if(realAltitude) Altitude = alt;

        if(alt > MaxAltitude)
            MaxAltitude = alt;
        if(alt < MinAltitude)
            MinAltitude = alt;
    }
    /**
     * Rebuilds the altitude extremes and ascent sums from the stored points. The current altitude
     * and average then restart from the last point.
     */
    private void ResetAltitudes(){

        MaxAltitude = 0;
        MinAltitude = 10000;
        DesnivelPos = 0;
        DesnivelNeg = 0;
        int then = -1;

        for(WayPoint wp : Waypoints) {
            if (wp.altitude > MaxAltitude)
                MaxAltitude = wp.altitude;
            if (wp.altitude < MinAltitude)
                MinAltitude = wp.altitude;

            if (then > -1) {
                int diff = wp.altitude - then;
                if (diff > 0)
                    DesnivelPos += diff;
                else
                    DesnivelNeg += diff;
            }

            then = wp.altitude;
        }

        // Maximum rates are cleared because the altitudes behind them have changed;
        // RecalculateStats sets them again.
        this.MaxAltitudeGain = 0; this.MaxAltitudeLoss = 0;
        Altitude = then;
        avgAltitude = then;

        RecalculateStats(true);
    }


    /**
     * Applies a POI's known altitude when the last stored waypoint carries one that was not yet
     * applied. It walks backwards to lastPoiIdx, blending each point toward its corrected
     * neighbour and spreading the remaining error. Any carried error is then passed on to the
     * incoming waypoint.
     */
    private WayPoint GetSolvedAltitude(WayPoint wayPoint){
        if(!HasSegments()) return wayPoint;

        WayPoint last = GetLastWaypoint();
        if (last.PointInfo != null && preciseKnownAltiude != last.PointInfo.altitude){
            preciseKnownAltiude = last.PointInfo.altitude;
            int poi_type = last.PointInfo.Type;
            Altitude = preciseKnownAltiude;
            last.altitude = Altitude;
            avgAltitude = Altitude;

            // The POI waypoint's own recorded error becomes the error that is spread backwards and
            // carried forward.
            altitudeError = last.AltitudeError;
            int then = Altitude;
            int diff = 0;
            float myError = altitudeError;

            /**
             * Vamos subiendo desde el ultimo POI conocido y pasando la diferencia de altitud en distintas
             * proporciones para corregir el error
             */
            for(int i = Waypoints.size() - 2; i > lastPoiIdx; i--)
            {
                WayPoint prev = Waypoints.get(i);
                if(prev.PointInfo != null) {
                    // A repeated reading of the same POI is merged, any other POI stops the correction
                    if (prev.PointInfo.Id.equals(last.PointInfo.Id) && last.Index - prev.Index < 10)
                        prev.PointInfo = null;
                    else break;
                }

                // On the first step diff is 0, so fromBase is 0.25 and no error is spread, because
                // the step is never below 30% of 0.
                int diff_ = Math.abs(then - prev.altitude);
                float fromBase = 0.50f;
                // A step larger than half the previous step keeps only 25% of the point's own
                // reading, instead of 50%.
                if (diff_ > diff * 0.50f) fromBase = 0.25f;
                int newAlt = (int) ((fromBase) * prev.altitude + (1f - fromBase) * then);

                if(Math.abs(newAlt - prev.altitude) > 0){
                    // The remaining error shrinks by 15% of its ratio to this change, capped at
                    // 90% per point.
                    float por = Math.abs(myError / (float)(newAlt - prev.altitude)) * 0.15f;
                    if(por > 0.90f) por = 0.90f;
                    myError = myError * (1 - por);
                    prev.altitude = newAlt;
                    diff_ = Math.abs(then - prev.altitude);
                }

                // Error is spread only over gentle steps, those under 30% of the previous step.
                if (diff_ < diff * 0.30f) {
                    // Points nearer the POI get a larger share. Example: with lastPoiIdx -1 and 11
                    // points, i = 9 gives 10/11 of the remaining error.
                    float preInPoi = (float)(i - lastPoiIdx)/ (float)(Waypoints.size() - 1 -lastPoiIdx);
                    float myPercentErrorSolved =  myError * preInPoi;
                    if(prev.AltitudeError == 0) {
                        prev.altitude += myPercentErrorSolved;
                        prev.AltitudeError = (int)myPercentErrorSolved;
                    }
                    else{
                        float newP = myPercentErrorSolved + prev.AltitudeError * (1f - preInPoi);
                        prev.altitude += newP - prev.AltitudeError;
                        prev.AltitudeError = (int)newP;
                    }

                    // For a POI of type 0, a point within 0.035 of it that reads higher than the
                    // POI is capped at the POI altitude, and the excess is stored as its error.
                    if(prev.altitude > preciseKnownAltiude && poi_type == 0){
                        double d = LocationTools.Distance(last.PointInfo.latitude, last.PointInfo.longitude, prev.latitude,prev.longitude, 'K');
                        if(d < 0.035f) {
                            prev.AltitudeError = preciseKnownAltiude - prev.altitude;
                            prev.altitude = preciseKnownAltiude;
                        }
                    }
                }

                diff = diff_;
                then = prev.altitude;

            }

            // The POI becomes the new boundary, so later corrections stop here.
            lastPoiIdx = Waypoints.size() - 1;

            // The incoming reading keeps 30% of itself and takes 70% of the POI altitude.
            wayPoint.altitude = (int)(0.30f * wayPoint.altitude + 0.70f * Altitude);
            ResetAltitudes();
        }

        // The error is handed to the waypoint, and its resulting altitude becomes the current
        // altitude and the base of the average.
        if(Math.abs(altitudeError) > 1.0f ) { //Tomo 1 metro como error
            wayPoint.SolveAltitudeError((int)altitudeError);
            Altitude = wayPoint.altitude;
            avgAltitude = Altitude;
        }
        else
            altitudeError = 0;

        return wayPoint;
    }

    /**
     * Marks the last waypoint as resting until restEpoch. It ignores a route with no waypoints and
     * a restEpoch of zero or less.
     */
    public void AddRestTime(Location location, long restEpoch){

        if(!this.ContainsWaypoints() || restEpoch <= 0) return;
        WayPoint wp = this.GetLastWaypoint();

        if(wp != null){
            // Replaces this waypoint's previous rest in the total. Example: last point at 1000000,
            // restEpoch 1180000 and a stored rest of 120000 add 60000.
            long rest = restEpoch - wp.Milis;
            TotalRestTime = TotalRestTime + rest - wp.LastRestMilis;
            wp.LastRestMilis = rest;
            wp.RestLocationsCount++;

            // A running mean of the rest readings, where RestLocationsCount+1 weights each new
            // reading equally.
            if(location != null)
                wp.altitude = wp.altitude + (int)((location.getAltitude() - wp.altitude) / (wp.RestLocationsCount + 1));
            Velocity = 0;
            AltitudeGain = 0;

            // Sets the end time, so a later waypoint must come after the rest to be accepted.
            EndMilis = restEpoch;
            SetAltitude(wp.altitude, true);
            avgAltitude = (avgAltitude + wp.altitude)/2;

            IsOnRest = true;
        }
    }

    /**
     * Walks segments backwards from the end. The partial mode stops once distance reaches 0.200 or
     * ascent reaches 100; the full mode covers every segment. Current rates come from that
     * stretch, and the averages are updated as running means.
     */
    public void RecalculateStats(boolean full)
    {
        if(!this.ContainsWaypoints()) return;

        double velKm = 0d;
        long milis = 0;
        int altPos = 0, altNeg = 0;

        double distPart = 0;
        long milisPos = 0, milisNeg = 0;

        int maxIdx = this.Waypoints.size() - 1;
        WayPoint last = null;
        WayPoint then = null;
        if(maxIdx > 0){
            last = this.Waypoints.get(maxIdx);
            then = this.Waypoints.get(maxIdx - 1);
        }

        while(last != null && then != null && maxIdx > 0 &&
                (distPart < 0.200d && altPos < 100 && !full || full)
        ){

            distPart += LocationTools.Distance(then.latitude, then.longitude, last.latitude, last.longitude, 'K');

            // Segment time excludes the earlier point's rest; after any rest it counts at least
            // 150000 ms.
            long m = (last.Milis - (then.Milis + then.LastRestMilis));
            if(m < 150000 && then.LastRestMilis > 0) m = 150000;

            int dif = last.altitude - then.altitude;
            if(dif > 0) {
                altPos += dif;
                milisPos += m;
            }
            else if(dif < 0) {
                altNeg += dif;
                milisNeg += m;
            }
            milis += m;

            then = null;
            last = null;
            if(--maxIdx > 0){
                last = this.Waypoints.get(maxIdx);
                then = this.Waypoints.get(maxIdx - 1);
            }
        }


        Velocity = 0;
        if(distPart > 0.01f && milis > 5000) {
            // Distance per hour. Example: distance 0.5 over 600000 ms (0.1667 h) gives 3.0.
            velKm = distPart / ((double) milis / 3600000d);
            if(velKm > 0.250) {
                Velocity = velKm;
                if (Velocity > MaxVelocity) MaxVelocity = Velocity;
                AvgsVelCount++;
                // Incremental mean: each accepted sample moves the average by its difference
                // divided by the sample count.
                if (AvgsVelCount > 1) AvgVelocity += (Velocity - AvgVelocity) / AvgsVelCount;
                else AvgVelocity = Velocity;
            }
        }

        if(AvgVelocity > MaxVelocity) AvgVelocity = Velocity;
        AltitudeGain = 0;

        if(altPos > 0 && milisPos > 5000) {
            // Climb per hour, taken over rising segments only; values of 10 or less are ignored.
            double velAlt = (double) altPos / (((double) milisPos) / 3600000d);
            if (velAlt > 10) {
                AltitudeGain = velAlt;
                if (AltitudeGain > MaxAltitudeGain) MaxAltitudeGain = AltitudeGain;
                AvgsAltCount++;
                if (AvgsAltCount > 1)
                    AvgAltitudeGain += (AltitudeGain - AvgAltitudeGain) / AvgsAltCount;
                else AvgAltitudeGain = AltitudeGain;
            }
        }

        if(AvgAltitudeGain > MaxAltitudeGain) AvgAltitudeGain = AltitudeGain;
        AltitudeLoss = 0;

        if(altNeg < 0 && milisNeg > 5000) {
            // Descent per hour, negative, taken over falling segments; only values below -10
            // count.
            double velAltLoss = (double) altNeg / (((double) milisNeg) / 3600000d);
            if (velAltLoss < -10) {
                AltitudeLoss = velAltLoss;
                if (AltitudeLoss < MaxAltitudeLoss) MaxAltitudeLoss = AltitudeLoss;
                AvgsAltLossCount++;
                if (AvgsAltLossCount > 1)
                    AvgAltitudeLoss += (AltitudeLoss - AvgAltitudeLoss) / AvgsAltLossCount;
                else AvgAltitudeLoss = AltitudeLoss;
            }
        }

        if(AvgAltitudeLoss < MaxAltitudeLoss) AvgAltitudeLoss = AltitudeLoss;
    }

    public void AddPhoto(String filePath){
        Images.add(new Photo(filePath, Id, "ROUTE", ""));
    }

    /**
     * Averages altitudes over startIdx..endIdx in up to 15 passes. POI altitudes are fixed, and
     * the final point is handled only when full is set. It stops early when the changes reach 90%
     * of the measured unevenness.
     */
    public void SmoothAltitudes(int startIdx, int endIdx, boolean full){

        float comp = 1f;
        int cnt = 0;
        int firstErrAlter = 0;
        int alter = 0, errAlter = 0;
        int before = 0;

        while(comp > 0.10f && cnt < 15) {

            for (int i = startIdx; i <= endIdx && i < Waypoints.size(); i++){
                try {
                    WayPoint wp = Waypoints.get(i);
                    // Negative altitudes are raised to 0 before smoothing.
                    if (wp.altitude < 0) wp.altitude = 0;

                    // A POI keeps its altitude but becomes the reference for the next point's
                    // change.
                    if(wp.PointInfo != null){
                        before = wp.altitude;
                        continue;
                    }

                    // The first point has no predecessor, so it is averaged only with the next
                    // point.
                    if (i == 0) {
                        before = wp.altitude;
                        wp.altitude = (int) ( 0.50f * wp.altitude +  0.50f * Waypoints.get(i + 1).altitude);
                        continue;
                    }

                    WayPoint prev = Waypoints.get(i - 1);

                    if (i < Waypoints.size() - 1) {
                        int dif = 0;
                        if (before == 0) before = prev.altitude;
                        dif = Math.abs(wp.altitude - before);
                        before = wp.altitude;
                        errAlter += dif;
                        // Inner points use the same 0.32/0.36/0.32 weights as the position
                        // smoothing in AddWaypoint.
                        wp.altitude = (int) (prev.altitude * 0.32f + wp.altitude * 0.36f + Waypoints.get(i + 1).altitude * 0.32f);

                        dif = Math.abs(wp.altitude - prev.altitude);
                        alter += dif;
                    }
                    else if(full) {
                        // The last point is averaged with its predecessor, and the pass ends
                        // there.
                        int dif = Math.abs(wp.altitude - before);
                        errAlter += dif;
                        wp.altitude = (int) (0.50f * wp.altitude + 0.50f * prev.altitude);
                        dif = Math.abs(wp.altitude - prev.altitude);
                        alter += dif;
                        break;
                    }

                } catch (Exception e) {
                    // An out-of-range neighbour ends smoothing, and the altitudes already changed
                    // are kept.
                    return;
                }
            }
            if(firstErrAlter == 0) firstErrAlter = errAlter;
            // Both sums grow over all passes. When nothing was measured, 0/0 makes comp NaN, which
            // fails the loop test and ends smoothing.
            comp = 1f - ((float)alter / (float)errAlter);
            cnt++;
        }
    }

    /**
     * Writes metadata, waypoints and images to JSON. Statistics are not written; Import rebuilds
     * them by replaying the waypoints. Any failure returns an empty string.
     */
    public String Export(){

        JSONObject jo = new JSONObject();
        try {
            jo.put("Id", Id);
            jo.put("Name", Name);
            jo.put("StartMilis", StartMilis);
            jo.put("Description", Description);
            jo.put("Dificulty", Dificulty);
            jo.put("Uploaded", Uploaded);
            jo.put("UploadStep", UploadStep);
            jo.put("WaypointSendedIdx", WaypointSendedIdx);
            jo.put("RouteAscentId", RouteAscentId);

            List<Object> wpList = new ArrayList<>();
            for(WayPoint wp : Waypoints){
                Object exp = wp.Export();
                wpList.add(exp);
            }

            JSONArray jArrayWP = new JSONArray(wpList);
            jo.put("WayPoints", jArrayWP);

            List<Object> imgList = new ArrayList<>();
            for(Photo photo : Images){
                Object exp = photo.Export();
                imgList.add(exp);
            }

            JSONArray lImg = new JSONArray(imgList);

            jo.put("Images", lImg);

        } catch (Exception Ex){
            return "";
        }
        return jo.toString();
    }

    /**
     * Builds a batch of at most 250 waypoints with Index at or above WaypointSendedIdx, in list
     * order. Call WaypointsSended after the batch is delivered; calling this again first rebuilds
     * the same batch. An empty string is returned on failure.
     */
    public String ExportNextWaypoints(){
        try {
            List<Object> sendList = new ArrayList<>();

            for(WayPoint wp : Waypoints){
                if(wp.Index >= WaypointSendedIdx && sendList.size() < 250) sendList.add(wp.WsExport());
                else if(sendList.size() >= 250)
                    break;
            }

            JSONArray jArrayWP = new JSONArray(sendList);
            //Asigino la cantidad cargadas para actualizar luego
            WaypointsPending = sendList.size();
            return jArrayWP.toString();

        }catch(Exception ex){

        }

        return "";
    }

    public boolean WaypointsSended() {
        // Returns true once the sent count has reached the number of stored waypoints.
        WaypointSendedIdx += WaypointsPending;
        return (WaypointSendedIdx >= Waypoints.size());
    }
    /**
     * Builds a loose JSON-like text with unquoted keys and single-quoted values. Decimals use
     * Locale.US so they always have a point as the separator.
     */
    public String GetWSJsonParammeters()
    {
        return
                "{ Dificulty : " + Dificulty +
                " , RouteAscentId : '" + RouteAscentId + "'" +
                " , HasCoverage : " + HasCoverage +
                " , TotalRestTime : " + GetTotalRestTime(false) +
                " , WalkedTime : " + GetWalkedTime(false) +
                " , MaxAltitude : " + MaxAltitude +
                " , MinAltitude : " + MinAltitude +
                " , DesnivelPos : " + DesnivelPos +
                " , DesnivelNeg : " + DesnivelNeg +
                " , TotalDistance : '" + String.format(Locale.US, "%.4f", TotalDistance) + "'" +
                " , MaxVelocity : '" + String.format(Locale.US, "%.4f", MaxVelocity) + "'" +
                " , AvgVelocity : '" + String.format(Locale.US, "%.4f", AvgVelocity) + "'" +
                " , MaxAltitudeGain : " + (int)MaxAltitudeGain +
                " , AvgAltitudeGain : " + (int)AvgAltitudeGain +
                " , MaxAltitudeLoss : " + (int)MaxAltitudeLoss +
                " , AvgAltitudeLoss : " + (int)AvgAltitudeLoss +
                " , NumImages : " + Images.size() +
                " , BarometerUsed : " + BarometerUsed +
                " }";
    }

    public boolean equals(Route other){
        return other.Id.equals(this.Id);
    }

    /**
     * Orders newer routes first by StartMilis; equal start times fall back to the case-insensitive
     * name.
     */
    public int compareTo(Route other){

        if(this.StartMilis < other.StartMilis)
            return 1;
        else if(this.StartMilis == other.StartMilis)
            return this.Name.toLowerCase().compareTo(other.Name.toLowerCase());
        else
            return -1;
    }

    /**
     * Floor of 0.1 on the distance axis, so very short routes still draw.
     */
    public static double GetGraphMinDistance(Route r){
        return (r.TotalDistance < 0.1f ? 0.1f : r.TotalDistance);
    }
    /**
     * Altitude span of at least 100, raised to distance/20*1000 when that is larger. Example:
     * distance 5 and span 180 give 0.18 < 0.25, so the result is 250.
     */
    public static int GetGraphAltDiference(Route r){
        int d = r.MaxAltitude - r.MinAltitude;
        if(d < 100) d = 100;

        return d / 1000f < (GetGraphMinDistance(r) / 20d) ?
                (int)(GetGraphMinDistance(r) / 20d * 1000) : d;
    }


    /**
     * The empty name lets the first waypoint set the name to its date and time.
     */
    public static Route GetNewWalkedRoute(){
        String id = UUID.randomUUID().toString();
        Route route = new Route(id, "");
        route.IsActive = true;
        route.SetRouteAsNotUploaded();
        return route;
    }

    /**
     * Returns null when Id, Name or WayPoints cannot be read. Waypoints are replayed through
     * AddWaypoint without recalculation, and one that cannot be read is skipped.
     */
    public static Route Import(String json){
        try {
            JSONObject jo = new JSONObject(json);
            String id = jo.getString("Id");
            String name = jo.getString("Name");
            JSONArray arrWaypoints = jo.getJSONArray("WayPoints");
            Route route = new Route(id, name);

            for (int i = 0; i < arrWaypoints.length(); i++) {
                JSONObject wpObj = arrWaypoints.getJSONObject(i);
                try {
                    // The position in the list is the default index; the stored "index" overrides
                    // it.
                    WayPoint waypoint = new WayPoint(wpObj.getDouble("latitude"), wpObj.getDouble("longitude"), wpObj.getInt("altitude"), route.Waypoints.size());
                    try {
                        // If either "index" or "milis" is missing, Milis is set to 0.
                        waypoint.Index = wpObj.getInt("index");
                        waypoint.Milis = wpObj.getLong("milis");
                    }catch (Exception ex){
                        waypoint.Milis = 0;
                    }

                    try{
                        if(wpObj.has("pointInfo")){
                            JSONObject poiJson = wpObj.getJSONObject("pointInfo");
                            if(poiJson != null)
                                waypoint.PointInfo = PointOfInterest.Import(poiJson);
                        }
                    }catch (JSONException ex){ waypoint.PointInfo = null; }
                    catch (Exception ex){ waypoint.PointInfo = null; }

                    try{
                        waypoint.HasCoverage = wpObj.getBoolean("gar");
                    }catch (Exception ex){ waypoint.HasCoverage = false; }

                    try {
                        if (!wpObj.isNull("LastRestMilis"))
                            waypoint.LastRestMilis = wpObj.getLong("LastRestMilis");
                        else
                            waypoint.LastRestMilis = 0;
                    }catch (Exception ex){ waypoint.LastRestMilis = 0; }

                    // A point may still be rejected here by the time check in AddWaypoint.
                    route.AddWaypoint(waypoint, false);
                } catch (Exception innerEx){
                    // An invalid waypoint is skipped
                }
            }


            try {
                JSONArray arrImgs = jo.getJSONArray("Images");
                for (int i = 0; i < arrImgs.length(); i++) {
                    String imgStr = arrImgs.getString(i);

                    // Strings beginning with "file" become new photos attached to this route;
                    // other strings go to Photo.Import.
                    if (!imgStr.isEmpty()) {
                        if (imgStr.startsWith("file"))
                            route.AddPhoto(imgStr);
                        else
                            route.Images.add(Photo.Import(imgStr));
                    }
                }
            } catch (Exception ex) {
            }

            // Metadata is read in order, and the first missing key stops the reading, so later
            // fields keep their defaults.
            route.Uploaded = true;
            try{
                // Overrides the StartMilis that AddWaypoint took from the first waypoint.
                route.StartMilis = jo.getLong("StartMilis");
                route.Uploaded = jo.getBoolean("Uploaded");
                route.UploadStep = jo.getInt("UploadStep");
                route.Description = jo.getString("Description");
                route.Dificulty = jo.getInt("Dificulty");
                route.WaypointSendedIdx = jo.getInt("WaypointSendedIdx");
                route.RouteAscentId = jo.getString("RouteAscentId");

            }
            catch (Exception ex){
            }

            return route;
        } catch (JSONException e) {
        }
        catch(Exception e){
        }
        return null;
    }
}
