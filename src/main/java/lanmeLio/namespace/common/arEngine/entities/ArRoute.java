/*
 * Draws a route as a chain of trapezoid "walls" between consecutive waypoints, using each point's
 * screen position, half-width (size) and alpha. Index gaps and null entries split the chain into
 * separate runs. overWp, rollbackWp and onScopeWayPoint choose the colour of each segment. When
 * onScopeWayPoint is set, a label with the route name and distance is drawn at it after the route.
 */
package lanmeLio.namespace.common.arEngine.entities;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.UITools;

/**
 * Route
 */
public class ArRoute {

    public final String name;
    public final List<ArWayPoint> wayPoints;
    /**
     * The waypoint that gets the name and distance label. Its presence also changes the base
     * colour and the colours of the earlier segments.
     */
    public ArWayPoint onScopeWayPoint = null;
    public ArWayPoint overWp = null, rollbackWp = null;
    public boolean isRollbackRoute = false;
    private final String id;
    private final int color;
    /**
     * Reused for every segment and reset before each one.
     */
    private Path wallpath;

    /**
     * Constructor
     *
     * @param id   {@link String}
     * @param name {@link String}
     */
    public ArRoute(String id, String name, int color) {
        this.id = id;
        this.name = name;
        this.color = color;
        wayPoints = new ArrayList<>();
        wallpath = new Path();
    }

    @Override
    public boolean equals(Object obj) {
        // Matches either another ArRoute or a Route by id alone.
        if (obj instanceof ArRoute) {
            return this.id.equals(((ArRoute) obj).id);
        } else if (obj instanceof Route) {
            return this.id.equals(((Route) obj).Id);
        }
        return false;
    }

    /**
     * Gets the route name
     *
     * @return {@link String}
     */
    String getName() {
        return this.name;
    }

    /**
     * Clones the route
     */
    @Override
    public ArRoute clone() {
        // The copy keeps id, name, colour, overWp and isRollbackRoute. Its waypoint list starts
        // empty, and onScopeWayPoint and rollbackWp start null. overWp points to the same waypoint
        // object as in the original.
        ArRoute result = new ArRoute(id, name, color);
        result.overWp = this.overWp;
        result.isRollbackRoute = isRollbackRoute;
        return result;
    }

    public void setOverWpByIdx(int idx) {
        // Takes the first waypoint whose Index matches. If none matches, overWp is left as it was.
        for (ArWayPoint wp : wayPoints) {
            if (wp.Index == idx) {
                overWp = wp;
                break;
            }
        }
    }

    // Draws the route
    public void onDraw(Canvas canvas, Paint paint, Paint paintRouteLabel, Paint circlePaint) {

        paint.setStyle(Paint.Style.FILL);
        // Base colour: red when only onScopeWayPoint is set, blue when overWp is set, otherwise
        // the route's own colour.
        if (onScopeWayPoint != null && overWp == null) {
            paint.setColor(Color.RED);
        } else if (overWp != null) {
            paint.setColor(Color.BLUE);
        } else {
            paint.setColor(this.color);
        }

        float drawPrevX0 = 0, drawPrevX1 = 0;
        float drawNextX0 = 0, drawNextX1 = 0;

        ArWayPoint prev = null;
        boolean continueRoute = false;

        for (ArWayPoint next : wayPoints) {
            if (next != null && prev != null) {

                boolean visible;
                try {
                    if (next.Index != prev.Index + 1) {
                        // gap in the indices: this point starts a new segment, as the first does
                        drawPrevX0 = next.drawX - next.size;
                        drawPrevX1 = next.drawX + next.size;
                        // A new run starts drawable only if its first point lies within 1.5 canvas
                        // widths of the centre.
                        continueRoute = Math.abs(next.drawX - Metrics.CenterX) < canvas.getWidth() * 1.5;
                        prev = next;
                        continue;
                    }
                    // A point counts as visible within 1.5 canvas widths of the screen centre on
                    // either side.
                    visible = Math.abs(next.drawX - Metrics.CenterX) < canvas.getWidth() * 1.5;
                } catch (Exception ignored) {
                    // An exception skips the bottom update, so prev stays the same and the next
                    // point is joined to it.
                    continue;
                }
                // Every point's edges are taken, drawn or not, so the next segment starts from it.
                drawNextX0 = next.drawX - next.size;
                drawNextX1 = next.drawX + next.size;

                if (visible) {
                    // continueRoute becomes true after any visible point and turns false only at
                    // the start of a run. So a segment is drawn when its end point is visible and
                    // some earlier point of the same run was in range.
                    if (continueRoute) {
                        try {
                            // With overWp set, each segment's colour is worked out anew,
                            // defaulting to dark blue, in this order: the segment leaving overWp
                            // widens to half and one and a half times CenterX and turns light
                            // blue; segments from rollbackWp on turn yellow; other segments after
                            // overWp turn light blue; and any segment up to onScopeWayPoint is
                            // then overridden to pale cyan.
                            if (overWp != null) {
                                paint.setColor(Color.argb(next.alpha, 0, 0, 150));

                                if (prev.Index == overWp.Index) {
                                    drawPrevX0 = Metrics.CenterX * 0.5f;
                                    drawPrevX1 = Metrics.CenterX * 1.5f;
                                    paint.setColor(Color.argb(next.alpha, 60, 130, 255));

                                } else if (rollbackWp != null && next.Index >= rollbackWp.Index) {
                                    paint.setColor(Color.argb(next.alpha, 242, 235, 17));
                                } else if (next.Index > overWp.Index) {
                                    paint.setColor(Color.argb(next.alpha, 60, 130, 255));
                                }
                                if (onScopeWayPoint != null && next.Index <= onScopeWayPoint.Index) {
                                    paint.setColor(Color.argb(next.alpha, 160, 230, 255));
                                }
                            }
                        } catch (Exception ignored) {
                            continue;
                        }
                        try {
                            wallpath.reset();
                            wallpath.moveTo(drawPrevX0, prev.drawY);

                            wallpath.lineTo(drawPrevX0, prev.drawY);
                            wallpath.lineTo(drawNextX0, next.drawY);
                            wallpath.lineTo(drawNextX1, next.drawY);
                            wallpath.lineTo(drawPrevX1, prev.drawY);
                            wallpath.close();

                            // The wall is filled at half alpha, and its two side edges are then
                            // drawn at full alpha.
                            paint.setAlpha(next.alpha / 2);
                            canvas.drawPath(wallpath, paint);
                            paint.setAlpha(next.alpha);

                            canvas.drawLine(drawPrevX0, prev.drawY, drawNextX0, next.drawY, paint);
                            canvas.drawLine(drawPrevX1, prev.drawY, drawNextX1, next.drawY, paint);
                        } catch (Exception ignored) {
                            continue;
                        }
                    }
                    continueRoute = true;
                }

            } else if (next != null) {

                // first point only
                try {
                    // A null entry sets prev to null, so the point after it is handled here as the
                    // first point of a new run.
                    wallpath.moveTo(next.drawX, next.drawY);
                    drawNextX0 = next.drawX - next.size;
                    drawNextX1 = next.drawX + next.size;

                    if (Math.abs(next.drawX - Metrics.CenterX) < canvas.getWidth() * 1.5) {
                        continueRoute = true;
                    } else {
                        continueRoute = false;
                    }
                } catch (Exception ignored) {
                    // If the first point fails, prev stays null and the following point is tried
                    // as the first.
                    continue;
                }
            }

            // The current point's edges become the start edges of the next segment.
            drawPrevX0 = drawNextX0;
            drawPrevX1 = drawNextX1;
            prev = next;
        }

        // The label is drawn last so it lies on top of the walls.
        if (onScopeWayPoint != null) {
            paint.setColor(Color.WHITE);
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.STROKE);

            UITools.drawTextLegend(this.name + "\n" + Metrics.distanceToString(onScopeWayPoint.distance),
                    onScopeWayPoint.drawX, onScopeWayPoint.drawY,
                    UITools.RectHeight * 1.5f, canvas, paintRouteLabel, paint, circlePaint);
        }

    }


}
