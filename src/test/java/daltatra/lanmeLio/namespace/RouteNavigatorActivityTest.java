package daltatra.lanmeLio.namespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import daltatra.lanmeLio.namespace.services.gps_service.GpsService;
import lanmeLio.namespace.common.camera.Preview;
import lanmeLio.namespace.common.engines.ExpansionsManager;
import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.engines.RouteRecorder;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;

/**
 * Emergency return: a route walked 300 m north in steps of 100 m with the GPS service (fixes through
 * ShadowLocationManager), then navigated back to its start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class RouteNavigatorActivityTest {

    private static final double LAT = 45.8500, LNG = 6.8300, STEP = 0.0009;

    private Thread.UncaughtExceptionHandler defaultHandler;
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private ServiceController<GpsService> gps;
    private long fixTime = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // A camera like a device's, with its view angles.
        android.hardware.Camera camera = android.hardware.Camera.open();
        camera.getParameters().set("horizontal-view-angle", "60");
        camera.getParameters().set("vertical-view-angle", "45");
        camera.release();
        resetStatics();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> c : activities)
            if (!c.get().isDestroyed())
                c.pause().stop().destroy();
        if (gps != null)
            gps.destroy();
        ExpansionsManager em = ExpansionsManager.getInstance(null);
        em.setAvaliable(em.EmergencyReturnTag, false);
        resetStatics();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    private static void resetStatics() throws Exception {
        for (String[] f : new String[][]{{"lanmeLio.namespace.common.engines.RouteRecorder", "_instance"},
                {"daltatra.lanmeLio.namespace.services.gps_service.GpsService", "thisService"},
                {"daltatra.lanmeLio.namespace.RouteNavigatorActivity", "_isBatterySaveEnabled"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        GpsService.IsRunning = false;
        PointOfInterestMgr.GetInstance().ResetAreaPois();
    }

    @Test
    public void rollbackFromTheTrackerCountsTheWayBackAndEndsAtTheStart() throws Exception {
        record();
        ExpansionsManager em = ExpansionsManager.getInstance(null);
        em.setAvaliable(em.EmergencyReturnTag, true);
        TrackerActivity tracker = start(new Intent(app(), TrackerActivity.class), TrackerActivity.class);
        tracker.findViewById(R.id.rollbackButton).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        find(ask.findViewById(android.R.id.content), tracker.getString(android.R.string.yes)).performClick();
        final RouteNavigatorActivity nav = start(next(RouteNavigatorActivity.class), RouteNavigatorActivity.class);

        // At the far end: the whole route, 300 m, is left.
        waitFor(() -> nav._isSystemReady && Math.abs(left(nav) - 0.300) < 0.002);
        // Each step back along the route leaves 100 m less; only the start ends the navigation.
        for (int step = 2; step >= 1; step--) {
            walk(step);
            final double expected = step * 0.1;
            waitFor(() -> Math.abs(left(nav) - expected) < 0.002);
            assertSame(ask, ShadowDialog.getLatestDialog());
        }
        walk(0);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(nav.getString(R.string.routenavigatoractivity_end),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nav.isFinishing());
    }

    @Test
    public void bottomCornersOpenTheMapAndToggleBatterySave() throws Exception {
        record();
        final RouteNavigatorActivity nav = start(new Intent(app(), RouteNavigatorActivity.class), RouteNavigatorActivity.class);
        waitFor(() -> nav._isSystemReady);
        LinearLayout cameraLayout = nav.findViewById(R.id.linearLayout1);
        Preview first = (Preview) cameraLayout.getChildAt(0);
        startCamera(first);
        assertTrue(Preview.IsCameraReady);
        View panel = ((LinearLayout) nav.findViewById(R.id.linearLayout3)).getChildAt(0);
        int w = panel.getWidth(), h = panel.getHeight();

        // Bottom left: the map, following the walk.
        tap(panel, 5, h - 5);
        next(MapsActivity.class);
        assertSame(RouteRecorder.GetInstance().LastLocation, MapsActivity.CurrentLocation);
        assertFalse(nav.isFinishing());

        // Bottom right: battery save lets the camera go, a second tap brings a new preview.
        tap(panel, w - 5, h - 5);
        assertFalse(Preview.IsCameraReady);
        tap(panel, w - 5, h - 5);
        Preview second = (Preview) cameraLayout.getChildAt(0);
        assertNotSame(first, second);
        assertEquals(1, cameraLayout.getChildCount());
        startCamera(second);
        assertTrue(Preview.IsCameraReady);
    }

    // Helpers

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The GPS service records the route S0..S3, 100 m apart, going north. */
    private void record() throws Exception {
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        RouteRecorder recorder = RouteRecorder.GetInstance();
        recorder.SetLocatingEnabled();
        GpsService.setEngines(RouteManager.GetInstance(), recorder);
        gps = Robolectric.buildService(GpsService.class).create().startCommand(0, 1);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), GpsService.class), gps.get().onBind(new Intent()));
        walk(0);
        recorder.StartRecording(null);
        for (int step = 1; step <= 3; step++)
            walk(step);
        assertEquals(4, recorder.GetWalkedRoute().Waypoints.size());
    }

    /** A GPS fix at step S0..S3, a minute after the last one. */
    private void walk(int step) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT + step * STEP);
        l.setLongitude(LNG);
        l.setAltitude(3800 + step * 10);
        l.setAccuracy(5);
        fixTime += 60000;
        l.setTime(fixTime);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The distance the panel shows. */
    private static double left(RouteNavigatorActivity nav) throws Exception {
        Field f = RouteNavigatorActivity.class.getDeclaredField("WalkDistanceLeft");
        f.setAccessible(true);
        return f.getDouble(nav);
    }

    /** The activity set up; the crash handler it installs is taken back at once. */
    private <T extends Activity> T start(Intent intent, Class<T> type) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        activities.add(c);
        return c.get();
    }

    private static Intent next(Class<?> type) {
        Intent i;
        do {
            i = shadowOf(app()).getNextStartedActivity();
        } while (i != null && !i.getComponent().getClassName().equals(type.getName()));
        assertNotNull(type.getSimpleName() + " started", i);
        return i;
    }

    private static void startCamera(Preview preview) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 640, 360);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View panel, float x, float y) {
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button find(View root, String text) {
        if (root instanceof Button && text.equals(((Button) root).getText().toString()))
            return (Button) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = find(((ViewGroup) root).getChildAt(i), text);
                if (b != null)
                    return b;
            }
        return null;
    }

    /** Idles the main looper until the background tasks have brought cond about. */
    private static void waitFor(Callable<Boolean> cond) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call())
                return;
        }
        throw new AssertionError("timed out");
    }
}
