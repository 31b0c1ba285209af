/*
 * Holds the pixel sizes used by the AR label drawing in static fields, which Init rescales from
 * the screen before labels are drawn. drawTextLegend then takes its box height from the caller,
 * normally RectHeight. The dialog helpers catch failures themselves, so callers never handle
 * window errors.
 */
package lanmeLio.namespace.common.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * UI helpers shared by the screens and the AR layers: safe dialog dismissal, a plain alert, the
 * label sizes in pixels and the drawing of a point label.
 */
public class UITools {

    /**
     * Label text size, label box height and horizon mark length, in px. Init sets them from the
     * screen; the defaults fit a 480 px wide, density 1 screen.
     */
    public static float TextSize = Metrics.TextSize;
    /**
     * Kept at 1.2 times the text size, the same ratio Init applies, so the box fits one line of
     * text.
     */
    public static float RectHeight = Metrics.TextSize * 1.2f;
    public static float SegmentSize = 48;

    /**
     * width is the longer screen side (Metrics.Width). Example: density 2 and width 1280 give
     * TextSize 29.4, RectHeight 35.3 and SegmentSize 128.
     */
    public static void Init(int width, float density) {
        TextSize = Metrics.TextSize * density * 0.7f;
        RectHeight = TextSize * 1.2f;
        SegmentSize = width / 10f;
    }

    /**
     * Accepts null and dialogs that are no longer shown; an error (window already gone) is
     * ignored.
     */
    public static void DismissDialog(DialogInterface dialog) {
        try {
            if (dialog == null)
                return;
            // Only a Dialog can be asked whether it is showing; any other DialogInterface is
            // always dismissed.
            if (dialog instanceof Dialog && !((Dialog) dialog).isShowing())
                return;
            dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Any exception from building or showing the dialog is logged, not thrown. The OK button has
     * no listener and only closes the dialog.
     */
    public static void Alert(Context context, String title, String message) {
        try {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } catch (Exception ex) {
            Log.e("UITools.Alert Error: ", ex);
        }
    }

    /**
     * Draws text (one line per "\n" part) in a box centred above the point (x, y), joined to the
     * point by a line. The box is at least rectHeight high and sits rectHeight / 2 above y.
     */
    public static void drawTextLegend(String text, float x, float y, float rectHeight, Canvas canvas,
                                      Paint textPaint, Paint linePaint, Paint backgroundPaint) {
        // Splitting "" gives one empty line, and trailing "\n" parts are dropped. So empty text
        // still draws a box of one line.
        String[] lines = text.split("\n");
        float lineHeight = textPaint.getTextSize() * 1.2f;
        float padding = rectHeight / 4;

        float textWidth = 0;
        for (String line : lines)
            textWidth = Math.max(textWidth, textPaint.measureText(line));

        // Example: rectHeight 36 and text size 30 give lineHeight 36 and padding 9. Two lines need
        // max(36, 72 + 9) = 81 px, and one line needs max(36, 45) = 45 px.
        float boxHeight = Math.max(rectHeight, lines.length * lineHeight + padding);
        float bottom = y - rectHeight / 2;
        RectF box = new RectF(x - textWidth / 2 - padding, bottom - boxHeight, x + textWidth / 2 + padding, bottom);

        // The line runs from the point up to the box's bottom edge, so it never crosses the box.
        canvas.drawLine(x, y, x, bottom, linePaint);
        // The fill is drawn before the outline, so the outline stays visible on top of it.
        canvas.drawRoundRect(box, padding, padding, backgroundPaint);
        canvas.drawRoundRect(box, padding, padding, linePaint);

        // The baseline sits at 0.8 of each line's height, the lines centred in the box.
        float baseline = box.top + (boxHeight - lines.length * lineHeight) / 2 + lineHeight * 0.8f;
        for (String line : lines) {
            canvas.drawText(line, x - textPaint.measureText(line) / 2, baseline, textPaint);
            baseline += lineHeight;
        }
    }
}
