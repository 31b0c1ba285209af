/*
 * Draws the route being walked on the AR canvas each frame. It looks up the recorded walked route
 * among the engine's targeted routes, labels the start waypoint, and finds the rollback waypoint.
 * It then has the route draw itself with this layer's paints. If the rollback waypoint is
 * horizontally near the canvas center, it draws a cached scaled marker above that waypoint and
 * copies its position into Metrics.ScopeX/ScopeY. Otherwise it draws a blinking arrow around the
 * screen center, pointing toward the waypoint. The walked route, marker bitmap and blink timing
 * carry over between frames, and destroy releases the marker bitmap.
 */
package lanmeLio.namespace.common.arEngine.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;

import lanmeLio.namespace.common.arEngine.ArEngine;
import lanmeLio.namespace.common.arEngine.entities.ArRoute;
import lanmeLio.namespace.common.arEngine.entities.ArWayPoint;
import lanmeLio.namespace.common.engines.RouteRecorder;
import lanmeLio.namespace.common.entities.WayPoint;
import lanmeLio.namespace.common.helpers.PoiBitmapsHelper;
import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.ResourcesTool;
import lanmeLio.namespace.common.util.UITools;

public class RouteNavigatorLayer implements ARLayer {

    private final Context context;

    private final RouteRecorder routeRecorder;
    /**
     * Marker bitmap scaled to 1.5 times the rollback waypoint's size. It is reused across frames
     * and rebuilt only when that size changes. lastRollbackWayPointSize holds the size it was
     * built for, and is -1 before the first build.
     */
    private Bitmap rollbackWayPointScaledBmp;
    private int lastRollbackWayPointSize = -1;
    private Paint bckpincel = null, pincelText = null, pincelLine = null;
    /**
     * blink picks the blue or light blue arrow. lastBlinkMilis holds the uptime of the last
     * toggle.
     */
    private boolean blink = false;
    private ArRoute walkedRoute;
    private long lastBlinkMilis = 0;

    public RouteNavigatorLayer(Context ctx) {
        context = ctx;
        // The recorder singleton supplies the walked route's Id and the rollback waypoint on every
        // draw.
        routeRecorder = RouteRecorder.GetInstance();
        bckpincel = new Paint(Paint.ANTI_ALIAS_FLAG);
        bckpincel.setColor(Color.argb(255, 242, 235, 17));
        bckpincel.setStrokeWidth(Metrics.Density);
        bckpincel.setStyle(Paint.Style.FILL_AND_STROKE);
        pincelText = new Paint(Paint.ANTI_ALIAS_FLAG);
        pincelText.setColor(Color.BLACK);
        pincelText.setStrokeWidth(Metrics.Density);
        pincelText.setStyle(Paint.Style.FILL_AND_STROKE);
        pincelText.setTextSize(UITools.TextSize);
        pincelLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        pincelLine.setStrokeWidth(Metrics.Density * 3);
        pincelLine.setStyle(Paint.Style.STROKE);
        pincelLine.setColor(Color.WHITE);
    }

    @Override
    public void drawOnCanvas(Canvas canvas) {
        // walkedRoute is kept when either source is null, so the last route found is still drawn; a
        // lookup that returns null clears it.
        if (ArEngine.TargetedRoutes != null && routeRecorder.GetWalkedRoute() != null) {
            this.walkedRoute = ArEngine.TargetedRoutes.get(routeRecorder.GetWalkedRoute().Id);
        }
        if (this.walkedRoute != null) {

            WayPoint rb = routeRecorder.GetRollbackWayPoint();
            ArWayPoint _rollbackWayPoint = null;
            // The same Paint objects go to walkedRoute.onDraw, so stroke settings are applied again
            // every frame before use.
            pincelLine.setStrokeWidth(Metrics.Density * 3);
            pincelLine.setStyle(Paint.Style.STROKE);
            pincelLine.setColor(Color.WHITE);


            // The loop stops at the rollback waypoint, so a start waypoint listed after it gets no
            // legend. If rb is null, the comparison throws for each waypoint, is logged, and
            // _rollbackWayPoint stays null.
            for (ArWayPoint wp : this.walkedRoute.wayPoints) {
                try {
                    if (wp.Index == 0)
                        UITools.drawTextLegend(context.getString(ResourcesTool.Instance.routenavigatoractivity_routestart, Metrics.distanceToString(wp.distance)), wp.drawX, wp.drawY, UITools.RectHeight * 1.5f, canvas, pincelText, pincelLine, bckpincel);
                    if (wp.Index == rb.Index) {
                        _rollbackWayPoint = wp;
                        break;
                    }
                } catch (Exception e) {
                    Log.e("Error on onDraw waypoint: ", e);
                }
            }

            // This must be set before walkedRoute.onDraw. A null clears the rollback point left from
            // the previous frame.
            walkedRoute.rollbackWp = _rollbackWayPoint;
            walkedRoute.onDraw(canvas, pincelLine, pincelText, bckpincel);

            // Restores full opacity and width on pincelLine after the route's own drawing, which
            // receives the same Paint.
            pincelLine.setAlpha(255);
            pincelLine.setStrokeWidth(3 * Metrics.Density);
            try {
                if (_rollbackWayPoint != null) {
                    // The threshold is 150 density units either side of the center. For example,
                    // with Density 2 and width 1080, the center is 540 and drawX from 241 to 839
                    // counts as near.
                    if (Math.abs(_rollbackWayPoint.drawX - canvas.getWidth() / 2) < 150 * Metrics.Density) {

                        Metrics.ScopeX = (int) _rollbackWayPoint.drawX;
                        Metrics.ScopeY = (int) _rollbackWayPoint.drawY;

                        // A changed waypoint size discards the cached marker so the block below
                        // rebuilds it at the new size.
                        if (rollbackWayPointScaledBmp != null && lastRollbackWayPointSize != _rollbackWayPoint.GetSize()) {
                            rollbackWayPointScaledBmp.recycle();
                            rollbackWayPointScaledBmp = null;
                            lastRollbackWayPointSize = _rollbackWayPoint.GetSize();
                        }
                        if (rollbackWayPointScaledBmp == null) {
                            lastRollbackWayPointSize = _rollbackWayPoint.GetSize();
                        }


                        // For example, size 40 gives a 60x60 marker drawn from drawX-30 to
                        // drawX+30, with its bottom edge at drawY, so it sits above the point.
                        float sz = lastRollbackWayPointSize * 1.5f;
                        if (rollbackWayPointScaledBmp == null) {
                            Bitmap tmp = PoiBitmapsHelper.GetPoiTypeBitmap(0, 2, false);
                            rollbackWayPointScaledBmp = Bitmap.createScaledBitmap(tmp, (int) sz, (int) sz, false);
                        }
                        canvas.drawBitmap(rollbackWayPointScaledBmp, (_rollbackWayPoint.drawX - (sz / 2)), ((_rollbackWayPoint.drawY) - sz), pincelText);
                    } else {
                        // Rollback point is away from the center: draw a blinking arrow pointing towards it
                        double dy, dx;
                        // dx and dy form the vector from the rollback waypoint to the screen
                        // center. Only its direction is used below.
                        if (_rollbackWayPoint.drawX > Metrics.CenterX) {

                            dx = (Metrics.CenterX - _rollbackWayPoint.drawX);
                            dy = (Metrics.CenterY - _rollbackWayPoint.drawY);

                        } else {
                            dx = (Metrics.CenterX - _rollbackWayPoint.drawX);
                            dy = (Metrics.CenterY - _rollbackWayPoint.drawY);

                        }

                        // RectHeight times arrowScale gives both the arrow bitmap size and its
                        // distance from the center. For example, RectHeight 40 gives a 120 px
                        // arrow placed 120 px out.
                        int arrowScale = 3;
                        if (Math.abs(_rollbackWayPoint.drawX - canvas.getWidth() / 2) < 150 * Metrics.Density) {
                            arrowScale++;
                        }
                        float xPut = _rollbackWayPoint.drawX;
                        if (xPut > Metrics.CenterX) {
                            // asin gives an angle between -90 and 90 degrees. Negating it on the
                            // right side, or subtracting 180 on the left, puts the arrow on the
                            // waypoint's side. A waypoint level with the center on the right gives
                            // 0, so the arrow sits RectHeight*arrowScale to the right. A waypoint
                            // up-left at 30 degrees gives -150, which lands above and to the left.
                            int ang = -(int) Math.toDegrees(Math.asin(dy / Math.sqrt(dx * dx + dy * dy)));
                            Bitmap bmpDir;
                            if (blink)
                                bmpDir = Bitmap.createScaledBitmap(PoiBitmapsHelper.GetBlueBitmap(), (int) UITools.RectHeight * arrowScale, (int) UITools.RectHeight * arrowScale, false);
                            else
                                bmpDir = Bitmap.createScaledBitmap(PoiBitmapsHelper.GetLightBlueBitmap(), (int) UITools.RectHeight * arrowScale, (int) UITools.RectHeight * arrowScale, false);
                            Matrix matrix = new Matrix();
                            // The arrow image is turned by ang-90 about (15,15), then drawn offset
                            // by half a RectHeight from the point on the circle.
                            matrix.setRotate(ang - 90, 15, 15);
                            Bitmap b = Bitmap.createBitmap(bmpDir, 0, 0, bmpDir.getWidth(), bmpDir.getHeight(), matrix, true);
                            canvas.drawBitmap(b, (float) (Metrics.CenterX + Math.cos(Math.toRadians(ang)) * (UITools.RectHeight * arrowScale)) - UITools.RectHeight / 2, (float) (Metrics.CenterY + Math.sin(Math.toRadians(ang)) * (UITools.RectHeight * arrowScale)) - UITools.RectHeight / 2, pincelText);
                            // A new scaled source and a new rotated bitmap are made on every
                            // frame. Only the scaled source is recycled here.
                            bmpDir.recycle();
                        } else {
                            int ang = ((int) Math.toDegrees(Math.asin(dy / Math.sqrt(dx * dx + dy * dy))) - 180);
                            Bitmap bmpDir;
                            if (blink)
                                bmpDir = Bitmap.createScaledBitmap(PoiBitmapsHelper.GetBlueBitmap(), (int) UITools.RectHeight * arrowScale, (int) UITools.RectHeight * arrowScale, false);
                            else
                                bmpDir = Bitmap.createScaledBitmap(PoiBitmapsHelper.GetLightBlueBitmap(), (int) UITools.RectHeight * arrowScale, (int) UITools.RectHeight * arrowScale, false);
                            Matrix matrix = new Matrix();
                            matrix.setRotate(ang - 90, 15, 15);
                            Bitmap b = Bitmap.createBitmap(bmpDir, 0, 0, bmpDir.getWidth(), bmpDir.getHeight(), matrix, true);
                            canvas.drawBitmap(b, (float) (Metrics.CenterX + Math.cos(Math.toRadians(ang)) * (UITools.RectHeight * arrowScale)) - UITools.RectHeight / 2, (float) (Metrics.CenterY + Math.sin(Math.toRadians(ang)) * (UITools.RectHeight * arrowScale)) - UITools.RectHeight / 2, pincelText);
                            bmpDir.recycle();
                        }
                        // The toggle is checked only while the arrow shows, at most once per 500
                        // ms of uptime.
                        if (SystemClock.uptimeMillis() - lastBlinkMilis > 500) {
                            blink = !blink;
                            lastBlinkMilis = SystemClock.uptimeMillis();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("Error on onDraw _rollbackWayPoint: ", e);
            }
        }
    }

    @Override
    public void destroy() {
        // Releases the cached marker. A later draw would rebuild it, since the null check at the
        // build step triggers a new one.
        if (rollbackWayPointScaledBmp != null) {
            rollbackWayPointScaledBmp.recycle();
            rollbackWayPointScaledBmp = null;
        }
    }
}
