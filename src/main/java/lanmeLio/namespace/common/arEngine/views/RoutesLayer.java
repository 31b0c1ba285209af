/*
 * Draws every targeted route except rollback routes. Each route draws itself through
 * ArRoute.onDraw using this layer's black background paint, white text paint and a 3-density-unit
 * line paint. Nothing is drawn while ArEngine.TargetedRoutes is null.
 */
package lanmeLio.namespace.common.arEngine.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import lanmeLio.namespace.common.arEngine.ArEngine;
import lanmeLio.namespace.common.arEngine.entities.ArRoute;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.UITools;

public class RoutesLayer implements ARLayer {
    private Paint bckpincel = null, pincelText = null, pincelLine = null;

    public RoutesLayer() {
        bckpincel = new Paint(Paint.ANTI_ALIAS_FLAG);
        bckpincel.setColor(Color.BLACK);
        bckpincel.setStrokeWidth(Metrics.Density);
        bckpincel.setStyle(Paint.Style.FILL_AND_STROKE);
        pincelText = new Paint(Paint.ANTI_ALIAS_FLAG);
        pincelText.setColor(Color.WHITE);
        pincelText.setStrokeWidth(Metrics.Density);
        pincelText.setStyle(Paint.Style.FILL_AND_STROKE);
        pincelText.setTextSize(UITools.TextSize);
        pincelLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        // No color is set on pincelLine here, so it keeps the Paint default unless a route's
        // onDraw changes it.
        pincelLine.setStrokeWidth(Metrics.Density * 3);
        pincelLine.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void drawOnCanvas(Canvas canvas) {
        if (ArEngine.TargetedRoutes != null) {
            for (ArRoute r : ArEngine.TargetedRoutes.values()) {
                if (!r.isRollbackRoute) {
                    r.onDraw(canvas, pincelLine, pincelText, bckpincel);
                }
            }
        }
    }

    @Override
    public void destroy() {
    }
}
