/*
 * Drives a camera-based augmented-reality screen and leaves the location, settings and reactions
 * to updates to its subclasses. onCreate records screen metrics and creates four handlers, each
 * holding the activity weakly. From then on, each resume tears down and rebuilds the camera and
 * sensor hookups and asks for the area points again. ArEngine, the sensors, the camera preview and
 * the point loader all report back by Message to those handlers, which forward to the abstract
 * callbacks. Because ArEngine keeps its drawer in static state, building and destroying it are
 * guarded so that only the owning activity does either.
 */
package daltatra.lanmeLio.namespace;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import lanmeLio.namespace.common.arEngine.ArEngine;
import lanmeLio.namespace.common.arEngine.IArRepository;
import lanmeLio.namespace.common.arEngine.orientation.OrientationEngine;
import lanmeLio.namespace.common.camera.Preview;
import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.PointOfInterest;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.util.ExceptionHandler;
import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.UITools;

import daltatra.lanmeLio.namespace.mvp.views.activities.BaseActivity;

/**
 * Base of the camera (AR) screens: camera preview at the bottom, the ArEngine layers over it and
 * the subclass's panel and compass on top. resumeView starts camera, sensors and the load of the
 * area points; when those are loaded the AR view is built once (GetViewReady) and the subclass
 * gets areaDataReady. Location updates of the AR data arrive in locationUpdated, sensor updates
 * in orientationUpdated.
 */
public abstract class ArActivity extends BaseActivity {

    /**
     * Radius in km of the routes handed to the AR view, as the route map screens use.
     */
    private static final double NearRoutesDistance = 4.5;

    /**
     * True once GetViewReady has built the AR view.
     */
    protected boolean _isSystemReady = false;
    /**
     * Replaced on every prepareCamera, and null until the first one; the release calls in
     * prepareCamera and onPause check for that.
     */
    protected Preview preview;

    /**
     * Assigned in onCreate and used by prepareCompass and disableCompass, so neither may run
     * before onCreate.
     */
    private SensorManager sensorManager;
    /**
     * All four handlers use the no-argument Handler constructor inside onCreate, so their messages
     * are delivered on the main thread.
     */
    private ArHandler arHandler;
    private OrientationHandler orientationHandler;
    private AreaHandler areaHandler;
    private CameraHandler cameraHandler;

    /**
     * Read on ArEngine's background task; both always return a list of their own.
     */
    private static final IArRepository<PointOfInterest> poisRepository = new IArRepository<PointOfInterest>() {
        // Any failure of the lookup becomes an empty list, so the rendering task never sees an
        // exception or null from here.
        @Override
        public List<PointOfInterest> getItems(Location location) {
            try {
                // The same AreaDistanceOfView bound is given for both distance arguments.
                return PointOfInterestMgr.GetInstance().GetNearestPoints(location, Metrics.AreaDistanceOfView, Metrics.AreaDistanceOfView);
            } catch (Exception ex) {
                Log.e("ArActivity poisRepository Error: ", ex);
                return new ArrayList<>();
            }
        }
    };

    /**
     * A null answer from RouteManager also becomes an empty list, and a non-null one is copied so
     * the renderer iterates its own list.
     */
    private static final IArRepository<Route> routesRepository = new IArRepository<Route>() {
        @Override
        public List<Route> getItems(Location location) {
            List<Route> routes = RouteManager.GetInstance().GetNearRoutes(location, NearRoutesDistance);
            return routes != null ? new ArrayList<>(routes) : new ArrayList<Route>();
        }
    };

    /**
     * Read twice per resume: once to start OrientationEngine and once as the centre of the area
     * point load.
     */
    protected abstract Location getCurrentLocation();

    /**
     * Runs last in onCreate, after Metrics, UITools and the handlers are set up, so settings can
     * use them.
     */
    protected abstract void loadSettings();

    /**
     * Called on the main thread for every message OrientationEngine sends; the message content is
     * not passed on.
     */
    protected abstract void orientationUpdated();

    /**
     * updateType is ArEngine.LOCATION_UPDATE_IN_PROGRESS or LOCATION_UPDATE_COMPLETE.
     */
    protected abstract void locationUpdated(int updateType);

    /**
     * Called for every completed or reused area load, not only the first, so it runs again on each
     * resume.
     */
    protected abstract void areaDataReady();

    /**
     * Sets up window, screen metrics and label sizes before returning, because subclasses build
     * their panel views right after super.onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // BaseActivity's setup runs before the layout is set, so anything it does cannot find the
        // views of ar_activity.
        super.onCreate(savedInstanceState);

        // Landscape and full screen come from the manifest; a change of orientation here would
        // recreate the activity, and the subclasses finish themselves on pause.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout must be set before GetViewReady and prepareCamera look up linearLayout2 and
        // linearLayout1.
        setContentView(R.layout.ar_activity);

        // The handler closes the camera and reopens the main screen after a crash.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        // Density is stored first so that later code reading Metrics.Density sees the value for
        // this display.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Metrics.Density = dm.density;
        // The rotation goes with the raw pixel size, so the same device in a different rotation
        // yields different Metrics.
        Metrics.SetScreenSize(dm.widthPixels, dm.heightPixels, getWindowManager().getDefaultDisplay().getRotation());
        // Receives the width as Metrics holds it after SetScreenSize, so the order of these two
        // calls matters.
        UITools.Init(Metrics.Width, Metrics.Density);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        arHandler = new ArHandler(this);
        orientationHandler = new OrientationHandler(this);
        areaHandler = new AreaHandler(this);
        cameraHandler = new CameraHandler(this);

        // Hook for the subclass, run after every shared field above is set.
        loadSettings();
    }

    /**
     * Builds the AR view once; later calls keep it.
     */
    protected void GetViewReady() {
        // The drawer is static, so a view built by an earlier AR screen is kept and is not
        // prepared a second time.
        if (ArEngine.LayerDrawer == null) {
            // Gives ArEngine the handler for its location messages, both repositories for its
            // background reads, and linearLayout2 as the container for its layers.
            ArEngine.Prepare(this, arHandler, poisRepository, routesRepository, (LinearLayout) findViewById(R.id.linearLayout2));
            ArEngine.StartRendering();
        }
        // Set even when an existing drawer was reused, so the next resumeView calls
        // ArEngine.onResume directly.
        _isSystemReady = true;
    }

    /**
     * Called when the camera preview runs. The current zoom is applied to the new camera.
     */
    protected void onCameraReady() {
        // Zoom is applied only above 1. The ratio is the preview's returned value over 100; for
        // example, a return of 250 gives a ZoomRatio of 2.5.
        if (preview != null && Metrics.Zoom > 1)
            Metrics.ZoomRatio = preview.setZoom(Metrics.Zoom) / (float) 100;
    }

    /**
     * Subclasses call it from onResume once they have a location.
     */
    protected void resumeView() {
        // Camera and compass are rebuilt on every resume because onPause released them both.
        prepareCamera();
        // Before the view exists the first time, ArEngine is skipped here; the area answer builds
        // it instead.
        prepareCompass();
        if (_isSystemReady)
            ArEngine.onResume();
        // The answer (areaHandler) readies the view if needed, then calls areaDataReady.
        PointOfInterestMgr.GetInstance().LoadAreaPois(getCurrentLocation(), areaHandler, Metrics.AreaDistanceOfView);
    }

    /**
     * A new Preview replaces the old one, so its surface opens the camera again.
     */
    protected void prepareCamera() {
        // A failure here is only logged, so the screen stays up without a camera preview.
        try {
            LinearLayout cameraLayout = (LinearLayout) findViewById(R.id.linearLayout1);
            // The old preview releases the camera before the new one is created, so the two never
            // hold the camera at once.
            if (preview != null) {
                preview.releaseCamera();
                cameraLayout.removeView(preview);
            }
            // cameraHandler is passed in so that onCameraReady runs once this preview is live.
            preview = new Preview(this, cameraHandler);
            cameraLayout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Exception ex) {
            Log.e("ArActivity prepareCamera Error: ", ex);
        }
    }

    /**
     * Uses the rotation vector sensor, or accelerometer and magnetic field when there is none.
     */
    protected void prepareCompass() {
        // The engine is a singleton and is unregistered first, so repeated resumes never leave it
        // registered for sensors from an earlier call.
        try {
            OrientationEngine engine = OrientationEngine.GetInstance();
            sensorManager.unregisterListener(engine);

            Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (rotation != null) {
                sensorManager.registerListener(engine, rotation, SensorManager.SENSOR_DELAY_GAME);
            } else {
                // On this path the engine gets two separate sensor streams instead of one rotation
                // stream.
                sensorManager.registerListener(engine, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
                sensorManager.registerListener(engine, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
            }

            // Started after registration, with the handler that forwards to orientationUpdated and
            // the current location.
            engine.Start(orientationHandler, getCurrentLocation());
        } catch (Exception ex) {
            Log.e("ArActivity prepareCompass Error: ", ex);
        }
    }

    /**
     * Reverses prepareCompass: the listener is removed before the engine stops, so no sensor event
     * reaches a stopped engine.
     */
    protected void disableCompass() {
        try {
            sensorManager.unregisterListener(OrientationEngine.GetInstance());
            OrientationEngine.GetInstance().Stop();
        } catch (Exception ex) {
            Log.e("ArActivity disableCompass Error: ", ex);
        }
    }

    /**
     * OK or Back closes the screen.
     */
    protected void ShowErrorAndForceCloseDialog(String message) {
        // finish runs from both the button and the cancel listener, so no path leaves the dialog
        // with the screen still open.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(getString(R.string.app_name))
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onPause() {
        // Each step may fail on its own, but a failure skips the rest of the block, because one
        // catch covers all of them.
        super.onPause();
        try {
            // Rendering stops first, then sensors, then the camera, and last any area load still
            // running, so no late answer reaches areaHandler.
            ArEngine.onPause();
            disableCompass();
            if (preview != null)
                preview.releaseCamera();
            PointOfInterestMgr.GetInstance().CancelGetAreaPointsWithTask();
        } catch (Exception ex) {
            Log.e("ArActivity onPause Error: ", ex);
        }
    }

    /**
     * ArEngine's drawer is static and holds this activity, so it is destroyed here unless another
     * AR screen has already built its own.
     */
    @Override
    public void onDestroy() {
        // If another AR screen has built a drawer with its own context, that drawer is left alone.
        // Otherwise the engine is destroyed, including when no drawer exists.
        try {
            if (ArEngine.LayerDrawer == null || ArEngine.LayerDrawer.getContext() == this)
                ArEngine.onDestroy();
        } catch (Exception ex) {
            Log.e("ArActivity onDestroy Error: ", ex);
        }
        // Reset so that this instance reports the view as not ready once it is gone.
        _isSystemReady = false;
        super.onDestroy();
    }

    /**
     * ArEngine's handler: what is the update type.
     */
    static class ArHandler extends Handler {
        /**
         * A weak reference means messages still queued after the activity is destroyed do not keep
         * it in memory; such messages are dropped.
         */
        private final WeakReference<ArActivity> mThis;

        ArHandler(ArActivity activity) {
            mThis = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ArActivity activity = mThis.get();
            // msg.what is passed on unchanged as the update type.
            if (activity != null)
                activity.locationUpdated(msg.what);
        }
    }

    /**
     * OrientationEngine sends what == 0 for each new orientation.
     */
    static class OrientationHandler extends Handler {
        private final WeakReference<ArActivity> mThis;

        OrientationHandler(ArActivity activity) {
            mThis = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ArActivity activity = mThis.get();
            // The message content is ignored; every message counts as one orientation change.
            if (activity != null)
                activity.orientationUpdated();
        }
    }

    /**
     * Progress messages are ignored; a finished or reused area readies the view and reports it.
     */
    static class AreaHandler extends Handler {
        private final WeakReference<ArActivity> mThis;

        AreaHandler(ArActivity activity) {
            mThis = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ArActivity activity = mThis.get();
            // A finishing activity is skipped so that a late answer does not build the AR view for
            // a screen that is closing.
            if (activity != null && !activity.isFinishing()
                    && (msg.what == PointOfInterestMgr.AREAPOIS_UPDATE_COMPLETE || msg.what == PointOfInterestMgr.AREAPOIS_WAS_READY)) {
                // Readies the view only the first time; on later answers just areaDataReady runs.
                if (!activity._isSystemReady)
                    activity.GetViewReady();
                activity.areaDataReady();
            }
        }
    }

    /**
     * Preview sends what == 0 once the camera preview runs.
     */
    static class CameraHandler extends Handler {
        private final WeakReference<ArActivity> mThis;

        CameraHandler(ArActivity activity) {
            mThis = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ArActivity activity = mThis.get();
            // Any message from the preview counts as camera-ready.
            if (activity != null)
                activity.onCameraReady();
        }
    }
}
