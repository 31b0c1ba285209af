/*
 * Animates a single on-screen rule: a tapering gray band from a point below the canvas's bottom
 * center toward a target point, later labeled with its distance. One instance lives in theRule at
 * a time. drawRule creates it for a new id or retargets it for the same id, and onDraw advances
 * and paints it once per frame. The band grows by STEP per draw until progress reaches 1, then
 * fades while the distance text is drawn. It clears itself once gAlpha falls to 0.03 or below.
 * Repeated drawRule calls for the same id raise gAlpha and slow that fade.
 */
package lanmeLio.namespace.common.arEngine.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.UITools;

class RuleDrawer {

    private static RuleDrawer theRule;
    /**
     * 31 steps of 0.033 take progress from 0 past 1, so the rule grows over 31 drawn frames.
     */
    private static final float STEP = 0.033f;
    private final String objectId;
    private final float centerX, bottomY, farRuleSize;
    private float incX, incY, progress, gAlpha = 1f;
    private double distance;
    private Paint pincelRule = null;

    private RuleDrawer(String id, float _incX, float _incY, double _distance, float _cX, float _bY) {
        objectId = id;
        distance = _distance;
        centerX = _cX;
        bottomY = _bY;
        // Width added at the far end of the band. For example, distance 1 gives 5/1/2.5 = 2, which
        // is rounded, passed to CropValue with bounds 2 and 16, and scaled by Density.
        farRuleSize = Metrics.CropValue(Math.round((5 / distance) / 2.5), 2f, 16f) * Metrics.Density;
        // incX and incY are the offset from the base point (centerX, bottomY) to the target. Each
        // step draws a fraction of this offset.
        incX = _incX - centerX;
        incY = _incY - bottomY;
        pincelRule = new Paint(Paint.ANTI_ALIAS_FLAG);
        pincelRule.setStrokeWidth(3 * Metrics.Density);
        pincelRule.setStyle(Paint.Style.STROKE);
    }

    private void draw(Canvas canvas) {
        pincelRule.setColor(Color.LTGRAY);
        pincelRule.setStyle(Paint.Style.FILL);
        Path path = new Path();
        // left is the band's extra half-width at the near end. For example, a 1080-wide canvas
        // gives centerX 540 and left about 77.
        float left = centerX / 7;
        float xmlCold = centerX - left;
        float xmlHot = centerX + left;
        float ymlCold = bottomY;
        float ymlHot;
        float xc = xmlCold;
        float xh = xmlHot;
        // Each step draws the band from the previous cross-section to the one at fraction i of the
        // offset. The half-width shrinks linearly from left+farRuleSize to farRuleSize.
        for (float i = 0; i < progress; i += STEP) {
            ymlHot = incY * (i) + bottomY;
            // Opacity falls with distance and fraction. For example, distance 5 at i 0.5 gives
            // 250-30 = 220.
            int nAlpha = Metrics.CropValue(250 - (int) (distance * 12 * (i)), 100, 240);
            float xm = (incX * (i) + centerX);
            float width = ((1 - (i)) * left) + farRuleSize;
            float xmCold = xm - width;
            float xmHot = xm + width;
            pincelRule.setAlpha((int) ((nAlpha * gAlpha)));
            canvas.drawLine(xc, ymlCold, xmCold, ymlHot, pincelRule);
            canvas.drawLine(xh, ymlCold, xmHot, ymlHot, pincelRule);
            path.reset();
            path.moveTo(xc, ymlCold);
            path.lineTo(xc, ymlCold);
            path.lineTo(xmCold, ymlHot);
            path.lineTo(xmHot, ymlHot);
            path.lineTo(xh, ymlCold);
            path.close();
            // The filled trapezoid uses half the edge lines' alpha.
            pincelRule.setAlpha(pincelRule.getAlpha() / 2);
            canvas.drawPath(path, pincelRule);
            xc = xmCold;
            xh = xmHot;
            ymlCold = ymlHot;
        }
        if (progress < 1) {
            progress += STEP;
        } else if (gAlpha > 0.03f) {
            // Each draw lowers gAlpha by 0.026, so a fade from 1 lasts about 38 frames unless
            // drawRule raises it again.
            gAlpha -= STEP - 0.007f;
            pincelRule.setColor(Color.WHITE);
            pincelRule.setAlpha((int) ((gAlpha * 220)));
            pincelRule.setTextSize(UITools.TextSize * 0.9f);
            // Distance label written along the far part of the rule
            xmlHot = (centerX + (incX * 0.72f)) + (left * 1.25f);
            xmlCold = xmlHot - left;
            ymlCold = bottomY + (incY * 0.72f);

            float farLeft = ((1 - 0.95f) * left) + farRuleSize;
            float xMd = (centerX + (incX * 0.95f)) + (farLeft * 1.05f);
            float yMd = bottomY + (incY * 0.95f);
            path.reset();
            path.moveTo(xmlCold, ymlCold);
            path.lineTo(xmlCold, ymlCold);
            path.lineTo(xMd - farLeft, yMd);
            path.lineTo(xMd + farLeft, yMd);
            path.lineTo(xmlHot + left, ymlCold);
            path.close();
            canvas.drawTextOnPath(Metrics.distanceToString(distance), path, 0, 0, pincelRule);
            pincelRule.setTextSize(UITools.TextSize);
        } else {
            // With theRule cleared, the next drawRule builds a new rule even for the same id, and
            // growth restarts from zero.
            theRule = null;
        }
    }

    public static void drawRule(String id, float x, float y, double distance, Canvas canvas) {
        // An x of -1 or less leaves the current rule untouched. The else below pairs with the id
        // check, so the same id only updates the rule and keeps its progress.
        if (x > -1)
            if (theRule == null || !theRule.objectId.equals(id))
                theRule = new RuleDrawer(id, x, y, distance, canvas.getWidth() / 2f, canvas.getHeight() * 1.5f);
            else {
                theRule.distance = distance;
                theRule.incX = x - theRule.centerX;
                theRule.incY = y - theRule.bottomY;
                if (theRule.gAlpha < 0.95f) {
                    theRule.gAlpha += 0.02;
                }
            }
    }

    public static void onDraw(Canvas canvas) {
        if (theRule != null)
            theRule.draw(canvas);
    }
}
