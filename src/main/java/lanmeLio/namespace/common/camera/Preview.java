/*
 * Runs the device camera inside a SurfaceView for the AR screens. The surface callbacks drive the
 * camera's lifetime: surfaceCreated opens it and binds it to the holder, surfaceChanged picks the
 * preview size, records the zoom and view-angle data in Metrics and starts the preview, and
 * surfaceDestroyed releases it. Static state (IsCameraReady, _openCamera) lets ForceClose free the
 * camera without a Preview instance. setZoom and takePhoto act only while a camera is open.
 */
package lanmeLio.namespace.common.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.Metrics;

/**
 * Camera preview of the AR screens: a SurfaceView that opens the camera when its surface exists
 * and starts the preview. When the preview runs it fills Metrics' zoom fields, sets IsCameraReady
 * and sends what == 0 to the handler given to the constructor.
 */
@SuppressWarnings("deprecation")
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Static and shared by every Preview. It becomes true only after startPreview has succeeded,
     * and is reset by releaseCamera and ForceClose.
     */
    public static boolean IsCameraReady = false;

    /**
     * The camera currently open by any Preview, for ForceClose.
     */
    private static Camera _openCamera;

    private final Handler readyHandler;
    /**
     * Null until surfaceCreated succeeds and again after releaseCamera; every other method checks
     * it first.
     */
    private Camera camera;

    public Preview(Context context, Handler readyHandler) {
        super(context);
        this.readyHandler = readyHandler;
        // Without this registration none of the surface callbacks below would run and the camera
        // would never open.
        getHolder().addCallback(this);
    }

    /**
     * Releases whatever camera is open. Called on an uncaught exception, so it never throws.
     */
    public static void ForceClose() {
        try {
            IsCameraReady = false;
            if (_openCamera != null) {
                _openCamera.stopPreview();
                _openCamera.release();
            }
        } catch (Exception ignored) {
        }
        // Cleared outside the try, so a camera whose release threw is still forgotten.
        _openCamera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() without an index opens the first back-facing camera and returns null
            // when there is none. The NullPointerException from the next line then lands in the
            // catch.
            camera = Camera.open();
            _openCamera = camera;
            camera.setPreviewDisplay(holder);
        } catch (Exception ex) {
            Log.e("Preview.surfaceCreated Error: ", ex);
            // Releases a camera that opened but could not bind to the surface, so it is not held.
            // surfaceChanged then returns at once because camera is null.
            releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null)
            return;
        try {
            // The preview is stopped before new parameters are set, because the preview size can't
            // be changed while the preview runs.
            camera.stopPreview();
            Camera.Parameters parameters = camera.getParameters();

            // The largest preview size that fits the surface; the camera's default otherwise.
            Camera.Size best = null;
            // Example: for a 1280×720 surface and sizes 1920×1080, 1280×720 and 640×480, the first
            // is too wide, and 1280×720 wins over 640×480 by area (921600 against 307200). If no
            // size fits, best stays null and the default size is kept.
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            if (sizes != null)
                for (Camera.Size size : sizes)
                    if (size.width <= width && size.height <= height
                            && (best == null || size.width * size.height > best.width * best.height))
                        best = size;
            if (best != null)
                parameters.setPreviewSize(best.width, best.height);
            camera.setParameters(parameters);

            // Overwritten on every surface change; MaxZoom keeps its earlier value when zoom is
            // unsupported.
            Metrics.IsZoomSupported = parameters.isZoomSupported();
            if (Metrics.IsZoomSupported)
                Metrics.MaxZoom = parameters.getMaxZoom();

            // The camera's own view angles, until the user has adjusted them.
            if (!Metrics.CameraAnglesSetted && parameters.getHorizontalViewAngle() > 0 && parameters.getVerticalViewAngle() > 0) {
                Metrics.HCameraAngle = parameters.getHorizontalViewAngle();
                Metrics.VCameraAngle = parameters.getVerticalViewAngle();
            }

            camera.startPreview();
            // Reached only if every step above succeeded. When one throws, the ready flag and the
            // handler message are skipped, and the preview stays stopped.
            IsCameraReady = true;
            if (readyHandler != null)
                readyHandler.sendEmptyMessage(0);
        } catch (Exception ex) {
            Log.e("Preview.surfaceChanged Error: ", ex);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /**
     * Zoom values below 2 mean no zoom. Returns the zoom ratio × 100 (100 = 1×), 100 when the
     * camera has no zoom or is not open.
     */
    public int setZoom(int zoom) {
        try {
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                if (parameters.isZoomSupported()) {
                    // Requests under 2, such as 0 or 1, become level 0, the unzoomed level. The
                    // index passed on comes from Metrics.CropValue with bounds 0 and getMaxZoom().
                    int index = Metrics.CropValue(zoom < 2 ? 0 : zoom, 0, parameters.getMaxZoom());
                    parameters.setZoom(index);
                    camera.setParameters(parameters);
                    // The ratio list is indexed by zoom level, so the same index yields the ratio
                    // of the level just set, for example 150 for 1.5×.
                    return parameters.getZoomRatios().get(index);
                }
            }
        } catch (Exception ex) {
            Log.e("Preview.setZoom Error: ", ex);
        }
        return 100;
    }

    /**
     * A new Preview (ArActivity.prepareCamera) opens the camera again.
     */
    public void releaseCamera() {
        IsCameraReady = false;
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.release();
            } catch (Exception ignored) {
            }
            // _openCamera is cleared only when it is this Preview's camera, so a camera opened by
            // a newer Preview stays reachable for ForceClose.
            if (_openCamera == camera)
                _openCamera = null;
            camera = null;
        }
    }

    /**
     * Starts a still capture. The JPEG goes to ScreenShooter.DoScreenShootCallback and the
     * preview restarts. False when no capture could be started.
     */
    public boolean takePhoto() {
        try {
            if (camera == null)
                return false;
            // The camera stops its preview when it takes a picture, so the callback restarts it
            // after handing the JPEG bytes on. The two null callbacks skip the shutter and raw
            // stages.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera cam) {
                    ScreenShooter.DoScreenShootCallback(data);
                    try {
                        cam.startPreview();
                    } catch (Exception ignored) {
                    }
                }
            });
            // True means only that the capture started; the image arrives later in the callback.
            return true;
        } catch (Exception ex) {
            Log.e("Preview.takePhoto Error: ", ex);
            return false;
        }
    }
}
