/*
 * Gives the Robolectric tests shared helpers for driving the app as it would run on a device. Work
 * posted to the main looper runs only when idle, waitFor or passTimeUntil pump it. waitFor and
 * passTimeUntil also sleep in real time so background threads can finish. Static resets use
 * reflection to null singletons and service fields, so each test starts as in a new process. Other
 * helpers write route and photo files into the app's external-storage folder, start the local SOAP
 * and tile stubs, and drive activities, views, the camera preview and rotation readings. Each
 * start/stop pair shares process-wide state (a system property, the HTTP proxy, the default crash
 * handler), so the stop must follow its start.
 */
package daltatra.lanmeLio.namespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.ksoap2.transport.HttpTransportSE;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import daltatra.lanmeLio.namespace.services.gps_service.GpsService;
import daltatra.lanmeLio.namespace.services.ws_service.PublishStatusManager;
import daltatra.lanmeLio.namespace.services.ws_service.WSService;
import lanmeLio.namespace.common.camera.Preview;
import lanmeLio.namespace.common.engines.AscendedPoisManager;
import lanmeLio.namespace.common.engines.DaltaTraAPI;
import lanmeLio.namespace.common.engines.ExpansionsManager;
import lanmeLio.namespace.common.engines.NotificationsManager;
import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.engines.RouteRecorder;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.offlineMaps.OfflineMapsMgr;
import lanmeLio.namespace.common.entities.WayPoint;
import lanmeLio.namespace.common.util.FileTools;
import stubservers.SoapServices;
import stubservers.TileServer;

/** Helpers the Robolectric tests share: waiting, static state, the app's files, local services, the AR screens. */
public final class TestSupport {
    /**
     * Only static helpers live here, so no instance is ever made.
     */
    private TestSupport() {
    }

    // Waiting for background work

    /** Runs the main looper's due tasks. */
    public static void idle() {
        // Runs only tasks already due on the looper's virtual clock; a task posted with a delay
        // waits for idleFor, as passTimeUntil does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper (no virtual time passes) until cond holds, up to 60 s; a RuntimeException
     * of cond counts as not yet (a list still being filled by a background task).
     */
    public static void waitFor(Callable<Boolean> cond) throws Exception {
        // The 60 s limit is wall-clock time and each round sleeps 10 ms, so background threads get
        // real time to progress while virtual time stays put. The check comes before the first
        // idle, so a condition that already holds returns without pumping the looper.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(10)) {
            try {
                // A null result unboxes into a NullPointerException, which the catch treats as not
                // yet, like any RuntimeException; a checked exception from cond ends the wait at
                // once.
                if (cond.call())
                    return;
            } catch (RuntimeException busy) {
                // not there yet
            }
            // The deadline is checked after the poll, so the condition gets one last try once the
            // 60 s have passed before the AssertionError.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached");
            // Runs main-thread callbacks that background work has posted, so conditions that
            // depend on them can become true.
            idle();
        }
    }

    /** Idles the main looper 100 ms (virtual) at a time while background tasks run, up to 5 min. */
    public static void passTimeUntil(BooleanSupplier condition) throws InterruptedException {
        // 3000 rounds of 100 ms make the 5 minutes of looper time; the 5 ms real sleep per round
        // adds about 15 s of wall time at most, and gives threads time to post their results.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        // Evaluates the condition once more, so the test passes whether the loop stopped because
        // the condition held or because the rounds ran out just as it became true.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** AsyncTasks from now on run each on a thread of its own, kept in the list returned, to be joined. */
    public static List<Thread> trackAsyncTasks() {
        // A copy-on-write list, so threads can be added from whatever thread calls execute while
        // the test iterates the list to join them.
        List<Thread> tasks = new CopyOnWriteArrayList<>();
        // Replaces the executor for every AsyncTask started from now on: each task gets a real
        // thread instead of a queue, and its main-thread callbacks still wait for the looper to be
        // idled.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(task);
            tasks.add(thread);
            thread.start();
        });
        return tasks;
    }

    // Static state

    /** Sets a static field, private or not. */
    public static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField looks only at fields declared on owner itself, not inherited ones.
        // Passing null to set requires a static field, and a static final field is refused with
        // IllegalAccessException.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Drops these singletons (their _instance), so the next GetInstance starts them as in a new process. */
    public static void resetSingletons(Class<?>... singletons) throws ReflectiveOperationException {
        // Every class given must declare a static field named exactly _instance, or
        // NoSuchFieldException stops the loop partway.
        for (Class<?> c : singletons)
            setStatic(c, "_instance", null);
    }

    /** The app's singletons and WSService's queues, as in a new process. */
    public static void resetAppStatics() throws ReflectiveOperationException {
        resetSingletons(DaltaTraAPI.class, RouteManager.class, PointOfInterestMgr.class,
                PublishStatusManager.class, AscendedPoisManager.class, ExpansionsManager.class, NotificationsManager.class);
        // Nulls the service's references to its managers, its current route, its ticket and its
        // own instance.
        for (String f : new String[]{"_pubMgr", "_routeManager", "_poiMgr", "currentRoute", "_ticket", "thisService"})
            setStatic(WSService.class, f, null);
        // The queues get fresh empty lists rather than null, so the next run starts with nothing
        // pending.
        for (String f : new String[]{"RouteIds", "PendingImages", "PendingPois"})
            setStatic(WSService.class, f, new ArrayList<>());
        // Field.set unwraps the Boolean for a primitive boolean field.
        for (String f : new String[]{"IsRunning", "IsRecovering", "IsCancelled"})
            setStatic(WSService.class, f, false);
    }

    /** No route recorder and no GPS service running, as before the first walk. */
    public static void resetGpsStatics() throws ReflectiveOperationException {
        // Drops the recorder singleton directly, so the next GetInstance builds a new recorder.
        setStatic(RouteRecorder.class, "_instance", null);
        setStatic(GpsService.class, "thisService", null);
        // IsRunning is public, so it is set without reflection.
        GpsService.IsRunning = false;
    }

    // The app's files

    /** The app's folder on external storage (routes, photos), created if missing. */
    public static File photoFolder() {
        // The folder name comes from a string resource under the external storage root; mkdirs
        // returns false when the folder already exists, which is ignored.
        File folder = new File(Environment.getExternalStorageDirectory(), app().getString(R.string.app_main_photo_folder));
        folder.mkdirs();
        return folder;
    }

    /** The file the route manager keeps this route in. */
    public static File routeFile(Route route) {
        // The file is named after the route's Id with a .wsr extension in the photo folder.
        return new File(photoFolder(), route.Id + ".wsr");
    }

    /** Writes the route's file as the route manager stores it. */
    public static File writeRouteFile(Route route) {
        File file = routeFile(route);
        // writeTextFile reports failure by returning false, which fails the test here instead of
        // leaving a missing file for later steps.
        assertTrue(FileTools.writeTextFile(route.Export(), file.getAbsolutePath()));
        return file;
    }

    /** Writes a blank JPEG of that size. */
    public static void writeJpeg(File file, int width, int height, int quality) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // try-with-resources closes the stream even if compress throws; quality is passed
            // straight to the JPEG encoder.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }

    /** How many of this process's open file descriptors are on that file (read from /proc). */
    public static int openCount(File file) throws IOException {
        int count = 0;
        // Each entry under /proc/self/fd is a link to an open file, and its canonical path
        // resolves the link, so this needs a Linux /proc.
        for (File fd : new File("/proc/self/fd").listFiles())
            if (fd.getCanonicalPath().equals(file.getCanonicalPath())) count++;
        return count;
    }

    /**
     * A route of three points from 42.5,1.5, each 0.001 degrees north-east, 10 m higher and a minute
     * later from start, with that many photos, stored in its file.
     */
    public static Route storeRoute(String name, long start, boolean uploaded, int photos) throws IOException {
        List<WayPoint> points = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Point i has latitude 42.5 + 0.001·i, longitude 1.5 + 0.001·i and altitude 1000 +
            // 10·i; for example, i = 2 gives 42.502, 1.502, 1020 m and start + 120000 ms.
            WayPoint wp = new WayPoint(42.5 + i * 0.001, 1.5 + i * 0.001, 1000 + i * 10, i);
            wp.Milis = start + i * 60000;
            points.add(wp);
        }
        Route route = new Route(name, points);
        // The route is marked not uploaded only when asked; otherwise it keeps whatever state the
        // Route constructor gives it.
        if (!uploaded)
            route.SetRouteAsNotUploaded();
        for (int i = 0; i < photos; i++) {
            // Photo i is named Id_i_1.jpg, so for i = 0 the name is the route Id followed by
            // _0_1.jpg, in the same folder as the route file.
            File jpg = new File(photoFolder(), route.Id + "_" + i + "_1.jpg");
            writeJpeg(jpg, 8, 8, 80);
            // The photo is added as a file URI string, not a plain path.
            route.AddPhoto(Uri.fromFile(jpg).toString());
        }
        // Written after the photos are added, so the stored file lists them.
        writeRouteFile(route);
        return route;
    }

    /** "Test route": ten points from lat,lng, 0.001 degrees north-east and a minute apart, saved by the loaded route manager. */
    public static Route saveRoute(double lat, double lng) throws Exception {
        List<WayPoint> points = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Altitude climbs 1 m per point from 2000 m, and times start at 1,000,000 ms, one
            // minute apart.
            WayPoint wp = new WayPoint(lat + i * 0.001, lng + i * 0.001, 2000 + i, i);
            wp.Milis = 1000000L + i * 60000L;
            points.add(wp);
        }
        Route route = new Route("Test route", points);
        // Saves only once RoutesLoaded is true, waiting up to 60 s through waitFor.
        waitFor(() -> RouteManager.GetInstance().RoutesLoaded);
        // SaveRoute returning false fails the test here.
        assertTrue(RouteManager.GetInstance().SaveRoute(route));
        return route;
    }

    // Local services and screens

    /** The application Robolectric made for this test. */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the SOAP services' replacement on 127.0.0.1 and points the app's SOAP calls at it. */
    public static SoapServices startSoapServices() throws IOException {
        SoapServices server = new SoapServices();
        server.start();
        // The system property is process-wide, so it stays set until stopSoapServices clears it.
        System.setProperty(HttpTransportSE.ENDPOINT_OVERRIDE_PROPERTY, server.getUrl());
        return server;
    }

    /** Stops it and takes the endpoint back. */
    public static void stopSoapServices(SoapServices server) {
        server.stop();
        System.clearProperty(HttpTransportSE.ENDPOINT_OVERRIDE_PROPERTY);
    }

    /** Starts the tile servers' replacement on 127.0.0.1 as the HTTP proxy of the app's tile downloads. */
    public static TileServer startTileServer() throws IOException {
        TileServer server = new TileServer();
        server.start(0);
        // The proxy setting is process-wide until clearHttpProxy takes it back.
        server.setAsHttpProxy();
        return server;
    }

    /** Stops it and takes the proxy back. */
    public static void stopTileServer(TileServer server) {
        server.stop();
        TileServer.clearHttpProxy();
    }

    /** Stops the offline maps downloads and drops their stored tiles and screen handler. */
    public static void clearOfflineMaps() {
        // Uses GetInstance, so the manager must not have been reset yet. Downloads stop before the
        // stored maps are removed.
        OfflineMapsMgr.GetInstance().OnStop();
        OfflineMapsMgr.GetInstance().RemoveAllMaps();
        // The static handler is nulled, so the next test starts without this test's screen
        // handler.
        OfflineMapsMgr.mapsProviderHandler = null;
    }

    /** A created WSService that bindService hands out, as the system would. */
    public static ServiceController<WSService> bindableWSService() {
        // create runs onCreate but not onStartCommand, so the service is built and can be bound
        // but is not started.
        ServiceController<WSService> service = Robolectric.buildService(WSService.class).create();
        // Registers the binder from onBind with the shadow application, so a bindService for this
        // component connects to this instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), WSService.class), service.get().onBind(null));
        return service;
    }

    /** With fine location granted, the GPS service started on the route recorder as the app does, and bindable. */
    public static ServiceController<GpsService> startGpsService() {
        // The permission is granted before the service exists, so the service is created with fine
        // location already allowed.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RouteRecorder recorder = RouteRecorder.GetInstance();
        recorder.SetLocatingEnabled();
        // The engines are handed to the service before it is created and started.
        GpsService.setEngines(RouteManager.GetInstance(), recorder);
        // startCommand passes flags 0 and start id 1, as a first start would.
        ServiceController<GpsService> gps = Robolectric.buildService(GpsService.class).create().startCommand(0, 1);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), GpsService.class), gps.get().onBind(new Intent()));
        return gps;
    }

    /** The activity set up and kept in started; the crash handler it installs is taken back at once. */
    public static <T extends Activity> T start(Intent intent, Class<T> type, List<ActivityController<?>> started,
                                               Thread.UncaughtExceptionHandler handler) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        // Must follow setup, because onCreate installs the activity's own handler; this puts back
        // the one the caller saved.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // Kept so the caller can later drive the rest of each controller's lifecycle.
        started.add(c);
        return c.get();
    }

    /** The next activity of that type the app started, the others before it skipped. */
    public static Intent next(Class<?> type) {
        Intent i;
        do {
            // Each call removes one intent from the application's queue, so the skipped ones are
            // gone. For example, with Main then Tracker queued, next(Tracker.class) takes both,
            // and a later next(Main.class) fails.
            i = shadowOf(app()).getNextStartedActivity();
        } while (i != null && !i.getComponent().getClassName().equals(type.getName()));
        // An empty queue leaves i null, and the assertion names the type that was expected.
        assertNotNull(type.getSimpleName() + " started", i);
        return i;
    }

    /** The next activity from started, which must be of the expected type. */
    public static Intent next(Activity from, Class<?> expected) {
        // Takes only one intent from this activity's queue, so an earlier start of another type
        // fails the comparison.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The first view under root (root included) of that type and, for a Button, that text (null: any). */
    @SuppressWarnings("unchecked")
    public static <V extends View> V findView(View root, Class<V> type, String text) {
        // With text given, a matching view is cast to Button, so text works only when type is
        // Button or one of its subclasses.
        if (type.isInstance(root) && (text == null || text.equals(((Button) root).getText().toString())))
            return (V) root;
        // Searches depth-first in child order, so the first match in layout order wins.
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V v = findView(((ViewGroup) root).getChildAt(i), type, text);
                if (v != null)
                    return v;
            }
        // Null when nothing under root matches.
        return null;
    }

    /** A finger lifted at x,y on the view; then the main looper idles. */
    public static void tap(View view, float x, float y) {
        // Sends only an ACTION_UP (no ACTION_DOWN) with zero down and event times, so only
        // handlers that act on the lift alone respond; x and y are in the view's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    // The AR screens: camera and orientation

    /** Camera.open() gives a camera like a device's: a 60 x 45 degree view and, if asked, zoom up to 4x. */
    public static void deviceCamera(boolean zoom) {
        Camera camera = Camera.open();
        Camera.Parameters p = camera.getParameters();
        // Parameters are set by their string keys, with the view angles given in degrees.
        p.set("horizontal-view-angle", "60");
        p.set("vertical-view-angle", "45");
        if (zoom) {
            p.set("zoom-supported", "true");
            p.set("max-zoom", "4");
            // Zoom ratios are in hundredths: 100, 150, 200, 300 and 400 mean 1x to 4x, which
            // matches max-zoom 4 as the index of the last ratio.
            p.set("zoom-ratios", "100,150,200,300,400");
        }
        camera.release();
    }

    /** The surface of the camera preview comes up at that size, as the window would make it. */
    public static void startCamera(Preview preview, int width, int height) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks does not disturb the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            // Each callback sees surfaceCreated before surfaceChanged, in the order the window
            // would send them; the format argument is 0.
            callback.surfaceChanged(holder, 0, width, height);
        }
        // Runs whatever the callbacks posted, such as starting the preview.
        idle();
    }

    /** The rotation-vector reading of a camera towards azimuth, tilted up by up degrees. */
    public static float[] rotationVector(float azimuth, float up) {
        // Builds the unit quaternion (x, y, z, w), in the order of a rotation-vector event's
        // values. It turns 90 + up degrees about the device's x axis, which stands the phone
        // upright with the back camera facing north. It then turns -azimuth about the vertical z
        // axis, which is clockwise from above, so azimuth counts as on a compass. Example: azimuth
        // 0 and up 0 give a = 0 and b = 45°, so the result is (0.707, 0, 0, 0.707).
        double a = Math.toRadians(-azimuth) / 2, b = Math.toRadians(90 + up) / 2;
        return new float[]{(float) (Math.cos(a) * Math.sin(b)), (float) (Math.sin(a) * Math.sin(b)),
                (float) (Math.sin(a) * Math.cos(b)), (float) (Math.cos(a) * Math.cos(b))};
    }
}
