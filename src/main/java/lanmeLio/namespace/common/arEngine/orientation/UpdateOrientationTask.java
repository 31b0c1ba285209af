/*
 * An AsyncTask built for one orientation snapshot. In the background it projects visible points of
 * interest and nearby route way points to screen positions, and finds the selected point and
 * whichever point or way point lies nearest the screen center. Results wait in instance fields
 * until onPostExecute, on the UI thread, copies them into ArEngine's static fields and pings the
 * handler. A failed or cancelled pass leaves ArEngine's previous values in place. onPostExecute
 * also clears OrientationEngine.WorkInProgress so the next reading can start a new task.
 */
package lanmeLio.namespace.common.arEngine.orientation;

import android.os.AsyncTask;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lanmeLio.namespace.common.arEngine.ArEngine;
import lanmeLio.namespace.common.arEngine.entities.ArPointOfInterest;
import lanmeLio.namespace.common.arEngine.entities.ArRoute;
import lanmeLio.namespace.common.arEngine.entities.ArWayPoint;
import lanmeLio.namespace.common.util.Metrics;

class UpdateOrientationTask extends AsyncTask<Void, Void, Boolean>
{
    private final Handler _updatedHandler;

    public UpdateOrientationTask(Orientation currentOrientation, Handler updatedHandler)
    {
        _orientation = currentOrientation;
        _updatedHandler = updatedHandler;
    }

    private final Orientation _orientation;

    @Override
    protected Boolean doInBackground(Void... params)
    {
        Thread.currentThread().setName("UpdateOrientationTask");
        try
        {
            // hTan is half the horizontal camera angle over zoom, in degrees. A 60-degree camera
            // at zoom 1 gives 30.
            float hTan = Metrics.HCameraAngle / (Metrics.ZoomRatio * 2);
            float vTan = Metrics.VCameraAngle / Metrics.ZoomRatio;
            // When bearing plus hTan wraps past 360, maxVisibleTan becomes the spill past north.
            // For example, bearing 350 and hTan 30 give 20, letting points below 20 degrees show
            // on the right.
            float bearingOffset = (_orientation.Bearing + hTan) % 360;
            float maxVisibleTan = 0;

            if (bearingOffset > hTan)
                maxVisibleTan = 0;
            else
                maxVisibleTan = bearingOffset;

            // Adding 360 lets points that lie left of the bearing across north be measured as a
            // small positive gap.
            float onRightSideBearing = _orientation.Bearing + 360;

            // For example, heading 5, vTan 45 and Height 1920 give an offset of 213, so the floor
            // line sits 213 pixels above CenterY.
            int horizontOffset = (int) (_orientation.Heading / vTan * Metrics.Height);
            floor = Metrics.CenterY - horizontOffset;

            // A point must lie within 50 dp of the screen center to become the point in scope.
            double minDistance = 50 * Metrics.Density;
            targetedPoints = new ArrayList<>();
            targetedRoutes = new HashMap<>();

            // The selected point is kept even when it is far away or off screen.
            boolean checkForSelected = !ArEngine.SelectedPointId.isEmpty();
            double maxDistance = Metrics.DistanceOfView * Metrics.ZoomRatio;

            for (ArPointOfInterest point : ArEngine.VisiblePoints)
            {
                boolean checkForScope = false;

                if (checkForSelected)
                    checkForScope = point.Id.equals(ArEngine.SelectedPointId);


                // Marks the point as undrawn for this pass; points skipped below keep alpha 0.
                point.drawX = -1;
                point.alpha = 0;

                // Ascended points stay visible 2.5 times farther.
                float visibility = ArPointOfInterest.GetVisibilityForPoiType(point.Type);
                if (point.Ascended)
                    visibility *= 2.5f;

                // For example, with a maxDistance of 1000 and visibility 0.4, only points nearer
                // than 400 pass unless selected.
                if (!checkForScope && !((point.distance / maxDistance) < visibility))
                    continue;

                boolean inScope = true;

                //on right side
                if (point.bearing > _orientation.Bearing)
                {
                    // A point at 350 seen from 10 gives 370 minus 350, which is 20, so it sits 20
                    // degrees left, not 340 right.
                    if (onRightSideBearing - point.bearing < 180)  //visible left part
                    {
                        if (onRightSideBearing - point.bearing < hTan)
                        {
                            // Half the icon size is added to x.
                            point.drawX = (Metrics.CenterX - (onRightSideBearing - point.bearing) / hTan * Metrics.CenterX) + point.GetSize() / 2;

                            //check for out of scope
                            if (point.drawX > 0 && point.drawX <= Metrics.Width)
                                targetedPoints.add(point);
                            else
                                inScope = false;
                        } else if (checkForScope)
                            point.drawX = (Metrics.CenterX - (onRightSideBearing - point.bearing) / hTan * Metrics.CenterX) + point.GetSize() / 2;
                        else
                            inScope = false;
                    } else //right part
                    {
                        if (point.bearing - _orientation.Bearing < hTan)
                        {
                            point.drawX = ((point.bearing - _orientation.Bearing) / hTan * Metrics.CenterX + Metrics.CenterX) + point.GetSize() / 2;

                            //check for out of scope
                            if (point.drawX > 0 && point.drawX <= Metrics.Width)
                                targetedPoints.add(point);
                            else
                                inScope = false;
                        } else if (checkForScope)
                            point.drawX = (point.bearing - _orientation.Bearing) / hTan * Metrics.CenterX + Metrics.CenterX + point.GetSize() / 2;
                        else
                            inScope = false;
                    }
                } else //on left side
                {
                    // Within hTan degrees to the left of the current bearing.
                    if (_orientation.Bearing - point.bearing < hTan)   //visible right part
                    {
                        point.drawX = Metrics.CenterX - ((_orientation.Bearing - point.bearing) / hTan) * Metrics.CenterX + point.GetSize() / 2;

                        //check for out of scope
                        if (point.drawX > 0 && point.drawX <= Metrics.Width)
                            targetedPoints.add(point);
                        else
                            inScope = false;
                    } else if (maxVisibleTan > point.bearing)   // out of right, visible left part
                    {
                        // For example, with bearing 350, hTan 30, maxVisibleTan 20 and a point at
                        // 10, the gap is 10 minus -10, which is 20, so the point lands 20/30 of
                        // CenterX right of center.
                        point.drawX = ((point.bearing - (maxVisibleTan - hTan)) / hTan) * Metrics.CenterX + Metrics.CenterX + point.GetSize() / 2;

                        //check for out of scope
                        if (point.drawX > 0 && point.drawX <= Metrics.Width)
                            targetedPoints.add(point);
                        else
                            inScope = false;
                    } else if (checkForScope)
                    {
                        // For a selected point out of view, takes the shorter way around the
                        // circle.
                        if (_orientation.Bearing - point.bearing > 180)
                            point.drawX = (Metrics.CenterX + ((360 - (_orientation.Bearing - point.bearing)) / hTan) * Metrics.CenterX + point.GetSize() / 2);
                        else
                            point.drawX = (Metrics.CenterX - ((_orientation.Bearing - point.bearing) / hTan) * Metrics.CenterX + point.GetSize() / 2);
                    } else
                        inScope = false;
                }

                // Points that are not selected and not in view stop here with alpha 0.
                if (!checkForScope && !inScope)
                    continue;

                point.drawY = floor - (point.heading / vTan) * Metrics.Height;
                point.prepareBitmaps();

                //alpha
                point.alpha = (int) ((1 - (point.distance / (maxDistance * visibility * 2))) * 255);

                if (point.alpha < 120)
                    point.alpha = 120;

                if (checkForScope)
                {
                    selectedPoint = point;
                    // The selected point is published on its own, so it is removed from the
                    // targeted list.
                    targetedPoints.remove(point);
                } else
                {
                    // The pixel distance from the screen center. The nearest point under
                    // minDistance becomes the point in scope.
                    double scopeDistance = Math.sqrt((point.drawX - Metrics.CenterX) * (point.drawX - Metrics.CenterX) + (point.drawY - Metrics.CenterY) * (point.drawY - Metrics.CenterY));

                    if (scopeDistance < minDistance)
                    {
                        minDistance = scopeDistance;
                        onScopePoint = point;
                    }
                }
            }

            // With no routes, the pass succeeds with points only and an empty route map.
            if (ArEngine.VisibleRoutes == null) return true;

            String onScopeRouteId = "";
            ArWayPoint onScopeWayPoint = null;
            double horizontDistance = Metrics.HorizontDistance * Metrics.ZoomRatio;

            // A way point must be within 15 dp of the center, or nearer than the point in scope.
            // At density 3 the cap is 45 px.
            if (minDistance > 15 * Metrics.Density)
                minDistance = 15 * Metrics.Density;

            for (String routeId : ArEngine.VisibleRoutes.keySet())
            {
                // Positioned way points go into route, a clone, while the loop reads the stored
                // route's list.
                ArRoute route = ArEngine.VisibleRoutes.get(routeId).clone();
                int lastWp = route.overWp != null ? route.overWp.Index : -1;

                for (ArWayPoint wp : ArEngine.VisibleRoutes.get(routeId).wayPoints)
                {
                    if (wp.Index == lastWp)
                    {
                        // The route's overWp way point is placed at horizontal center, half a
                        // screen below the bottom edge.
                        wp.drawY = Metrics.Height * 1.5f;
                        wp.drawX = Metrics.CenterX;
                        route.wayPoints.add(wp);

                        continue;
                    }

                    // Only way points nearer than half of horizontDistance are placed. Their alpha
                    // runs from 255 down to about 127 at that limit.
                    if (wp.distance / horizontDistance < 0.5)
                    {
                        // Uses ArEngine.Floor, which is the floor published by the previous pass,
                        // not this pass's floor field.
                        wp.drawY = ArEngine.Floor - (wp.heading / vTan) * Metrics.Height;
                        wp.alpha = (int) (255 * (1 - (wp.distance / horizontDistance)));

                        if (wp.alpha < 25)
                            wp.alpha = 25;

                        // Unlike points of interest, way points are not limited to the visible
                        // field. Each one in range gets an x position, which may fall off screen.
                        if (wp.bearing > _orientation.Bearing)
                        {
                            if (onRightSideBearing - wp.bearing < 180)  //visible left part
                            {
                                wp.drawX = (Metrics.CenterX - (onRightSideBearing - wp.bearing) / hTan * Metrics.CenterX);
                                route.wayPoints.add(wp);
                            } else //right part
                            {
                                wp.drawX = (wp.bearing - _orientation.Bearing) / hTan * Metrics.CenterX + Metrics.CenterX;
                                route.wayPoints.add(wp);
                            }
                        } else //on left side
                        {
                            if (_orientation.Bearing - wp.bearing < 180)   //visible right part
                            {
                                wp.drawX = Metrics.CenterX - ((_orientation.Bearing - wp.bearing) / hTan) * Metrics.CenterX;
                                route.wayPoints.add(wp);
                            } else
                            {
                                wp.drawX = Metrics.CenterX + ((360 - (_orientation.Bearing - wp.bearing)) / hTan) * Metrics.CenterX;
                                route.wayPoints.add(wp);
                            }
                        }

                        double scopeDistance = Math.sqrt((wp.drawX - Metrics.CenterX) * (wp.drawX - Metrics.CenterX) + (wp.drawY - Metrics.CenterY) * (wp.drawY - Metrics.CenterY));

                        if (scopeDistance < minDistance)
                        {
                            // a way point closer to the center replaces the point of interest in scope
                            onScopePoint = null;
                            minDistance = scopeDistance;
                            onScopeWayPoint = wp;
                            onScopeRouteId = routeId;
                        }
                    }
                }

                // A route is published only if its clone holds at least two way points.
                if (route.wayPoints.size() > 1)
                    targetedRoutes.put(routeId, route);
            }

            // If a way point won, it is attached to its route. Otherwise the point in scope is
            // removed from the list and published only as OnScopePoint.
            if (!onScopeRouteId.isEmpty())
            {
                if (targetedRoutes.containsKey(onScopeRouteId) && onScopeWayPoint != null)
                    targetedRoutes.get(onScopeRouteId).onScopeWayPoint = onScopeWayPoint;
            } else if (onScopePoint != null)
                targetedPoints.remove(onScopePoint);

            return true;
        } catch (Exception e)
        {
            // A failed pass reports failure, so its partly filled fields are not published.
            return false;
        }
    }

    /**
     * These are filled in the background and read in onPostExecute; AsyncTask makes the background
     * writes visible there.
     */
    private List<ArPointOfInterest> targetedPoints;
    private HashMap<String, ArRoute> targetedRoutes;
    private int floor;

    private ArPointOfInterest onScopePoint = null;
    private ArPointOfInterest selectedPoint = null;

    @Override
    protected void onPostExecute(Boolean result)
    {
        try
        {
            // Cleared before any check, so a failed pass still lets the next reading through.
            OrientationEngine.WorkInProgress = false;

            if (isCancelled() || !result) return;

            ArEngine.TargetedPoints = targetedPoints;
            ArEngine.TargetedRoutes = targetedRoutes;
            ArEngine.OnScopePoint = onScopePoint;
            ArEngine.SelectedPoint = selectedPoint;
            // The next pass reads this floor when placing way points.
            ArEngine.Floor = floor;

            if (_updatedHandler != null)
                _updatedHandler.sendEmptyMessage(0);
        } catch (Exception e)
        {
        }
    }

}
