/*
 * Draws offline map bitmaps onto a canvas for a latitude/longitude view, asking OfflineMapsMgr
 * which MapImage entries fall in it. An image spanning more longitude than the view is cropped to
 * the visible part and scaled up to it. A narrower image is scaled down to its share of the view.
 * Both are placed by a linear degree-to-pixel mapping. All state is static: a lazily built Paint,
 * the working bitmap (recycled after each draw and in OnStop), and a flag that records a
 * successful draw. Errors, including OutOfMemoryError, are caught per image, so one failure does
 * not stop the others.
 */
package lanmeLio.namespace.common.offlineMaps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;

import java.util.List;

import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.Metrics;

public class MapDrawer {
    private static Paint paint;
    private static Bitmap tmpBmp = null;

    /**
     * Set to true after any draw; nothing in this class sets it back to false.
     */
    private static Boolean anyMapDrawn = false;

    /**
     * The view is treated as a square of size by size pixels, since size serves as both width and
     * height in the coordinate translations.
     */
    public static void DrawMap(Canvas canvas, float viewNorth, float viewWest, float viewSouth, float viewEast, int size, boolean googleMapSelected, Handler updateHandler){
        try {
            if(paint == null){
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStrokeWidth(Metrics.Density);
                paint.setTextSize(7 * Metrics.Density);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(Color.WHITE);
            }

            if(OfflineMapsMgr.GetInstance().IsLoaded) {

                List<MapImage> images = OfflineMapsMgr.GetInstance().GetMaps(viewNorth, viewWest, viewSouth, viewEast, googleMapSelected, updateHandler);

                if(images != null) {

                    for (MapImage image : images) {
                        try {
                            // Ratio of image longitude span to view span, e.g. an image 2 degrees
                            // wide in a 1-degree view gives 2.0 and takes the crop branch.
                            double zoomRatio = (float)(image.SELng - image.NWLng) / (viewEast - viewWest);
                            if(zoomRatio > 1.0){
                                // The image covers more than the view: crop the visible part and scale it to the view
                                tmpBmp = image.GetBitmap();

                                if(tmpBmp == null)
                                    continue;

                                // Bitmap pixels per degree of longitude and latitude, used to
                                // convert the view edges into crop offsets.
                                float xResolution = (float)(tmpBmp.getWidth() / (image.SELng - image.NWLng));
                                float yResolution = (float)(tmpBmp.getHeight() / (image.NWLat - image.SELat));

                                // Pixel offset of the view's north-west corner inside the bitmap;
                                // it is negative when the view starts outside the image, and after
                                // Metrics.CropValue any negative result skips the image.
                                int cropX1 = (int) (xResolution * (viewWest - image.NWLng));
                                int cropY1 = (int) (yResolution * (image.NWLat - viewNorth));

                                cropX1 = Metrics.CropValue(cropX1, 0, tmpBmp.getWidth());
                                cropY1 = Metrics.CropValue(cropY1, 0, tmpBmp.getHeight());

                                if(cropX1 < 0 || cropY1 < 0)
                                    continue;

                                int cropW = (int)((viewEast - viewWest) * xResolution);
                                int cropH = (int)((viewNorth - viewSouth) * yResolution);

                                int viewWidth = size;
                                // If the crop runs past the bitmap's right edge, both crop and
                                // target width shrink in proportion, e.g. size 500, cropW 400 with
                                // 200 pixels left gives viewWidth 250 and cropW 200.
                                if(cropW > tmpBmp.getWidth() - cropX1){
                                    viewWidth = size * (tmpBmp.getWidth() - cropX1) / cropW;
                                    cropW = tmpBmp.getWidth() - cropX1;
                                }

                                int viewHeight = size;
                                if(cropH > tmpBmp.getHeight() - cropY1){
                                    viewHeight = size * (tmpBmp.getHeight() - cropY1) / cropH;
                                    cropH = tmpBmp.getHeight() - cropY1;
                                }

                                // The draw position comes from the actual crop origin in degrees,
                                // so a crop shifted by the clamped offsets still lands at its
                                // geographic spot.
                                int drawX = TranslateLngToX(image.NWLng + cropX1 / xResolution,viewWest, viewEast, size);
                                int drawY = TranslateLatToY(image.NWLat - cropY1 / yResolution,viewNorth, viewSouth, size);

                                // createBitmap rejects zero width or height, so empty crops are
                                // not drawn.
                                if (cropW > 0 && cropH > 0){
                                    tmpBmp = Bitmap.createBitmap(tmpBmp, cropX1, cropY1, cropW, cropH);

                                    tmpBmp = Bitmap.createScaledBitmap(tmpBmp, viewWidth, viewHeight, false);

                                    canvas.drawBitmap (tmpBmp, drawX, drawY, paint);
                                    anyMapDrawn = true;
                                }
                            }
                            else {
                                // Target width is the image's share of the view, e.g. size 400 and
                                // ratio 0.5 give 200 pixels. Height is fixed at 0.75 of the width
                                // rather than taken from the latitude span.
                                int drawWidth = (int)(size * zoomRatio);

                                int drawX = TranslateLngToX(image.NWLng, viewWest, viewEast, size);
                                int drawY = TranslateLatToY(image.NWLat, viewNorth, viewSouth, size);
                                // Images too small relative to the view are skipped
                                if(zoomRatio > 0.025){
                                    tmpBmp = image.GetBitmap();

                                    if(tmpBmp == null)
                                        continue;

                                    tmpBmp = Bitmap.createScaledBitmap(tmpBmp, drawWidth, (int)(drawWidth * XyRatio), false);

                                    canvas.drawBitmap (tmpBmp, drawX, drawY, paint);
                                    anyMapDrawn = true;
                                }
                            }
                        }
                        catch (final OutOfMemoryError e) {
                            Log.e("MapDrawer.DrawMap inner OutOfMemoryError: ", e);
                        }
                        catch (Exception e) {
                            Log.e("MapDrawer.DrawMap inner Error: ", e);
                        }
                    }
                }
            }

            // Recycles the last scaled bitmap once its pixels are on the canvas, then asks the
            // manager to release resources even when nothing was loaded.
            if(tmpBmp != null){
                tmpBmp.recycle();
                tmpBmp = null;
            }

            OfflineMapsMgr.GetInstance().Dispose(false);
        }
        catch (final OutOfMemoryError e) {
            Log.e("MapDrawer.DrawMap OutOfMemoryError: ", e);
        }
        catch (Exception e) {
            Log.e("MapDrawer.DrawMap Error: ", e);
        }
    }

    public static boolean AnyMapDrawn(){
        return anyMapDrawn;
    }

    public static String getCopyright(){
        return OfflineMapsMgr.GetInstance().GetCopyright();
    }

    /**
     * Releases the working bitmap and forwards the stop to OfflineMapsMgr.
     */
    public static void OnStop(){
        if(tmpBmp != null){
            tmpBmp.recycle();
            tmpBmp = null;
        }

        OfflineMapsMgr.GetInstance().OnStop();
    }

    /**
     * Linear mapping from longitude to x, e.g. west 10, east 20, width 500 and longitude 15 give
     * 250.
     */
    private static int TranslateLngToX(double lng, double NWLng, double SELng, int viewWidth){
        return (int)((NWLng - lng) * viewWidth / (NWLng - SELng));
    }

    /**
     * Y grows downward from the north edge, e.g. north 50, south 40, height 500 and latitude 48
     * give 500 - 400 = 100.
     */
    private static int TranslateLatToY(double lat, double NWLat, double SELat, int viewHeight){
        return viewHeight - (int)((lat - SELat) * viewHeight / (NWLat - SELat));
    }

    private static final float XyRatio = 0.75f;

}
