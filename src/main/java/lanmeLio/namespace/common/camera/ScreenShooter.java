/*
 * Takes a camera photo, draws the app name and labels for the targeted points of interest onto it,
 * saves it as a JPEG under external storage, and reports the outcome through a Handler.
 * DoScreenShoot must run first. It stores the targets, resources and handler in static fields,
 * sends message -1 and asks the preview for a photo. The photo bytes then go to
 * DoScreenShootCallback, which decodes, draws and saves them on a new thread and ends by sending
 * message 0. LastPhotoUri then holds the saved path, or an empty string on failure. rotateBitmap
 * separately turns or mirrors a bitmap to match a file's EXIF orientation tag.
 */
package lanmeLio.namespace.common.camera;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import lanmeLio.namespace.common.arEngine.entities.ArPointOfInterest;
import lanmeLio.namespace.common.arEngine.entities.ArRoute;
import lanmeLio.namespace.common.arEngine.orientation.OrientationEngine;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.ResourcesTool;
import lanmeLio.namespace.common.util.image.ImageUtils;

public class ScreenShooter {
    /**
     * Set by DoScreenShoot and read by the callback task, so it must be assigned before photo
     * bytes arrive; it receives -1 when a shot starts and 0 when it ends.
     */
    private static Handler photoHandler;

    /**
     * Emptied when a shot starts and on every failure, and set to the JPEG path only after the
     * file is written, so a receiver of message 0 can treat an empty value as failure.
     */
    public static String LastPhotoUri;
    /**
     * Sorted in place by the callback task, so whoever passed this list sees it reordered.
     */
    public static List<ArPointOfInterest> TargetedPoints;
    public static HashMap<String, ArRoute> TargetedRoutes;
    public static int Floor;
    /**
     * Supplies the photo folder name and the app name drawn on the photo.
     */
    private static Resources res;

    /**
     * A true result from takePhoto leaves the end message to the callback path. A null preview or
     * point list, a false result or an exception falls through to the fallback below.
     */
    public static void DoScreenShoot(Preview CamPreview, Handler _photoHandler, List<ArPointOfInterest> targetedPoints, HashMap<String, ArRoute> targetedRoutes, int _Floor, Resources _res){
        try {
            if (CamPreview != null && targetedPoints != null) {
                Preview.IsCameraReady = false;
                res = _res;
                LastPhotoUri = "";
                TargetedPoints = targetedPoints;
                TargetedRoutes = targetedRoutes;
                Floor = _Floor;

                photoHandler = _photoHandler;
                // Message -1 marks the start of a shot and is sent before the photo is requested.
                photoHandler.sendEmptyMessage(-1);
                if (CamPreview.takePhoto())
                    return;
            }
        }catch(Exception e){
            Log.e(Metrics.LOG_TAG, "DoScreenShoot Error: " + e.getMessage());
        }
        // The fallback sends 0 only while the ready flag is false. With a null preview or point
        // list the flag is never cleared, so no message is sent if it was already true. It uses
        // the parameter handler rather than the static field.
        if(!Preview.IsCameraReady) {
            Preview.IsCameraReady = true;
            LastPhotoUri = "";
            _photoHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Runs the decoding, drawing and file writing on a new thread instead of the calling thread;
     * the local class only carries the byte array into run.
     */
    public static void DoScreenShootCallback( byte[] _data ) {
        class OneShootTask implements Runnable
        {
            byte[] _data;
            OneShootTask( byte[] data )
            {
                super();
                _data = data;
            }

            public void run()
            {
                DoScreenShootCallbackTask(_data);
            }
        }
        new Thread(new OneShootTask(_data)).start(); //Start one shot in another task
    }
    /**
     * The labeled block lets a failed decode break out to the failure tail at the end. A
     * successful save returns early after its own message 0, and every caught error also ends at
     * that tail.
     */
    private static void DoScreenShootCallbackTask(byte[] _data) {
        finish:{
            try {
                // The folder name comes from the photo_folder resource, under the external storage
                // root.
                String folder = new File(Environment.getExternalStorageDirectory(), res.getString(ResourcesTool.Instance.photo_folder)).getAbsolutePath();

                Bitmap photoBmp = ImageUtils.decodeByteArray(_data);

                if (photoBmp == null) {
                    Log.e(Metrics.LOG_TAG, "DoScreenShootCallback: Error... Can't create bitmap from photodata.");
                    break finish;
                }

                // The overlay has the photo's exact size; ARGB_4444 uses two bytes per pixel, and
                // the photo is then copied onto it at the origin.
                Bitmap bmOverlay = Bitmap.createBitmap(photoBmp.getWidth(), photoBmp.getHeight(), Bitmap.Config.ARGB_4444);

                Canvas canvas = new Canvas(bmOverlay);
                // The factors map screen coordinates to photo pixels. For example, a 2000 px wide
                // photo on a 1000 px wide screen gives factorX 2, so a point drawn at screen x 300
                // lands at photo x 600.
                float factorX = ((float)photoBmp.getWidth()) / Metrics.Width;
                float factorY = ((float)photoBmp.getHeight()) / Metrics.Height;

                canvas.drawBitmap(photoBmp, 0, 0, null);

                Paint NamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                NamePaint.setStrokeWidth(1f);
                NamePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                NamePaint.setTextSize(Metrics.TextSize * Metrics.Density * factorX * 0.75f);
                NamePaint.setColor(Color.WHITE);

                Paint PointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                PointPaint.setAlpha(128);

                // The app name is drawn in white at 3% of the width and 6% of the height, before
                // the canvas is rotated to the device orientation, so it stays level.
                canvas.drawText(res.getString(ResourcesTool.Instance.app_name), (float)canvas.getWidth() * 0.03f, (float)canvas.getHeight() * 0.06f, NamePaint);

                //Up canvas
                canvas.rotate((float)-OrientationEngine.GetInstance().getOrientation().GetFinalGliding(), Metrics.CenterX * factorX, Metrics.CenterY  * factorY);

                //Set canvas notation (points)
                NamePaint.setColor(Color.RED);
                // The canvas is now rotated and the paint is red. These rectangles hold every
                // label already placed, in rotated canvas coordinates.
                List<RectF> UsedRects = new ArrayList<RectF>();

                // One scaled text size in vertical photo pixels, used as each label's height and,
                // halved, as the step for moving overlapping labels.
                float FixedHeight = Metrics.TextSize * Metrics.Density * factorY;
                if(TargetedPoints!= null) {
                    //Order points
                    Collections.sort(TargetedPoints, new Comparator<ArPointOfInterest>() {
                        @Override
                        public int compare(ArPointOfInterest arPoint, ArPointOfInterest arPoint2) {
                            // Arguments are swapped, so the list ends up in the reverse of the
                            // points' natural compareTo order.
                            return arPoint2.compareTo(arPoint);
                        }
                    });

                    //Draw points
                    for (ArPointOfInterest point : TargetedPoints) {
                        try {
                            // For example, a point size of 40 with factorX 2 gives 72 px for the
                            // icon.
                            int size = (int) (point.GetSize() * factorX * 0.9f); //Factor * 0.9 = 90%
                            String drawText = point.GetName();

                            // The text width is measured with the current red paint and widened by
                            // 20% as margin.
                            float TextWidth = NamePaint.measureText(drawText) * 1.2f;

                            //Point text postion for drawing
                            double centerX = TextWidth / 1.9;
                            // With size 72, centerY is 93.6 and the integer size/4 is 18, so the
                            // label's top sits 111.6 px above the point's scaled y, clear of the
                            // icon.
                            double centerY = size * 1.3;

                            //Set text position for drawing
                            float TextY = (float) (point.drawY * factorY - centerY - size / 4);
                            float TextBottom = TextY + FixedHeight;
                            // size/2 is integer division, so odd sizes round down; the label is
                            // centered near the icon's right half.
                            float TextX = (float) (point.drawX * factorX - centerX + size / 2);
                            float TextRight = TextX + TextWidth;

                            RectF rect = new RectF();
                            rect.set(TextX, TextY, TextRight, TextBottom);

                            // Each edge shift keeps the label inside the unrotated bitmap bounds.
                            // Top and left are fixed before bottom and right, so a label larger
                            // than the canvas ends up aligned to the bottom or right edge.
                            if(rect.top<0)
                                rect.offset(0, -rect.top);
                            if(rect.bottom>canvas.getHeight())
                                rect.offset(0, canvas.getHeight()-rect.bottom);
                            if(rect.left<0)
                                rect.offset(-rect.left, 0);
                            if(rect.right>canvas.getWidth())
                                rect.offset(canvas.getWidth()-rect.right, 0);

                            //Skip labels already placed at the same spot
                            if(UsedRects.contains(rect))
                                continue;

                            //Move the label until it no longer overlaps, giving up after 30 moves
                            int count = 0;
                            // After every move the scan restarts from the first placed label,
                            // because the shifted label may now overlap one already checked; with
                            // FixedHeight 40 each move is 20 px.
                            Iterator<RectF> usedIterator = UsedRects.iterator();
                            while(usedIterator.hasNext() && count<30){
                                RectF inRect = usedIterator.next();
                                if(!RectF.intersects(inRect, rect))
                                    continue;
                                // A placed label lower on the canvas pushes the new label up;
                                // otherwise the new label moves down.
                                if(inRect.top> rect.top){
                                    rect.offset(0, -FixedHeight / 2);
                                }
                                else
                                    rect.offset(0, FixedHeight / 2);
                                usedIterator = UsedRects.iterator();
                                count++;
                            }
                            // A label that used all 30 moves is dropped together with its icon.
                            if(count>=30)
                                continue;
                            // Recording the rectangle makes later, lower-sorted points avoid it.
                            UsedRects.add(rect);

                            //Set text & point
                            canvas.drawBitmap(point.GetBitmap(size, 0, true), (float) (point.drawX * factorX - size / 2), (float) (point.drawY * factorY - size), PointPaint);
                            // The text baseline is the label's vertical center, while the icon
                            // stays unclamped, with its bottom at the point's scaled y.
                            canvas.drawText(drawText, rect.left, rect.centerY(), NamePaint);
                        }catch(OutOfMemoryError canvasSetError){
                            Log.e(Metrics.LOG_TAG, "DoScreenShootCallback: Error... OutOfMemoryError", canvasSetError);
                        }catch(Exception canvasSetError){
                            Log.e(Metrics.LOG_TAG, "Error on DoScreenShootCallback summit: " + canvasSetError.getMessage());
                        }
                    }
                }

                //Make a photo directory and save it
                try {
                    // The result of mkdirs is not checked; a folder that cannot be created
                    // surfaces as FileNotFoundException when the stream opens.
                    File output_dir = new File(folder);
                    if (!output_dir.exists()) {
                        output_dir.mkdirs();
                    }

                    // The file name is the current time in milliseconds.
                    String photoURI = folder + "/" + System.currentTimeMillis() + ".jpg";
                    File file = new File(photoURI);
                    // The stream is closed by try-with-resources even if compression throws; JPEG
                    // quality is 90.
                    try (FileOutputStream fOut = new FileOutputStream(file)) {
                        bmOverlay.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                        fOut.flush();
                    }
                    LastPhotoUri = photoURI;
                    photoHandler.sendEmptyMessage(0);
                    return;
                } catch (FileNotFoundException d) {
                    Log.e(Metrics.LOG_TAG, "DoScreenShootCallback Error FileNotFoundException: " + d.getMessage());
                } catch (OutOfMemoryError e){
                    Log.e(Metrics.LOG_TAG, "DoScreenShootCallback: Error... OutOfMemoryError", e);
                }catch (IOException e) {
                    Log.e(Metrics.LOG_TAG, "DoScreenShootCallback Error IOException: " + e.getMessage());
                }

            }catch(OutOfMemoryError e){
                Log.e(Metrics.LOG_TAG, "DoScreenShootCallback: Error... OutOfMemoryError", e);
            }catch(Exception e){
                Log.e(Metrics.LOG_TAG, "DoScreenShootCallback Error: " + e.getMessage());
            }
        }
        // This failure tail is reached through the break above or after any caught error.
        LastPhotoUri = "";
        photoHandler.sendEmptyMessage(0);
    }

    /**
     * Rotates the picture bitmap according to the EXIF orientation of the given file.
     * @param photoURI
     * @param bitmap
     * @return the rotated bitmap, or null if no rotation is needed or it failed
     */
    public static Bitmap rotateBitmap(String photoURI, Bitmap bitmap) {
        // Orientation 1 is the normal EXIF value, so null means the caller should keep its
        // original bitmap.
        try {
            int orientation = getExifOrientation(photoURI);

            if (orientation == 1) {
                return null;
            }

            Matrix matrix = new Matrix();
            // EXIF values 2 to 8 map to a mirror, a 180° turn, or a ±90° turn, some followed by a
            // horizontal mirror; any other value returns null.
            switch (orientation) {
                case 2:
                    matrix.setScale(-1, 1);
                    break;
                case 3:
                    matrix.setRotate(180);
                    break;
                case 4:
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                case 5:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case 6:
                    matrix.setRotate(90);
                    break;
                case 7:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                case 8:
                    matrix.setRotate(-90);
                    break;
                default:
                    return null;
            }

            try {
                // The input bitmap is recycled only after the new one is created, so on
                // OutOfMemoryError it remains usable, but after a non-null return it must not be
                // used.
                Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap.recycle();
                Log.i(Metrics.LOG_TAG, "rotateBitmap: Rotated and finished...");
                return oriented;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                Log.e(Metrics.LOG_TAG, "rotateBitmap: Error... OutOfMemoryError", e);
                return null;
            }
        } catch (Exception e){
            Log.e(Metrics.LOG_TAG, "rotateBitmap: Error... Exception", e);
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Reads the EXIF orientation tag through reflection. Any reflection failure, including an
     * error thrown while reading the file, is printed and leaves the result at 1, the normal
     * orientation.
     */
    private static int getExifOrientation(String photoURI) {
        int orientation = 1;

        Class<?> classExifInterface;

        try {
            if (android.os.Build.VERSION.SDK_INT >= 5) {
                // reflection to get orientation
                classExifInterface = Class.forName("android.media.ExifInterface");
                Constructor<?> exifConstructor = classExifInterface.getConstructor(new Class[]{String.class});
                Object exifInstance = exifConstructor.newInstance(new Object[]{photoURI});
                Method getAttributeInt = classExifInterface.getMethod("getAttributeInt", String.class,
                        int.class);
                Field tagOrientationField = classExifInterface.getField("TAG_ORIENTATION");
                String tagOrientation = (String) tagOrientationField.get(null);
                // The default of 1 passed here makes a file without the tag count as normal
                // orientation.
                orientation = (Integer) getAttributeInt.invoke(exifInstance, tagOrientation, 1);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return orientation;
    }
}
