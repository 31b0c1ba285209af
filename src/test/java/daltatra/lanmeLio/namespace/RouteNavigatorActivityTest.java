/*
 * Drives the route navigator under Robolectric: the GPS service is started, and fixes sent through
 * the shadow location manager record a route of four points 100 m apart. The navigator is then
 * started either from the tracker's rollback confirmation or directly. walk is the only source of
 * fixes, so each test's position follows its calls to walk, and fixTime keeps every fix a minute
 * after the one before. Activities go through start, which keeps their controllers for tearDown,
 * and statics used by the navigator and the GPS service are reset before and after each test. A
 * third test draws the AR wall and the radar onto a canvas that records each line.
 */
package daltatra.lanmeLio.namespace;

import static daltatra.lanmeLio.namespace.TestSupport.app;
import static daltatra.lanmeLio.namespace.TestSupport.deviceCamera;
import static daltatra.lanmeLio.namespace.TestSupport.findView;
import static daltatra.lanmeLio.namespace.TestSupport.next;
import static daltatra.lanmeLio.namespace.TestSupport.resetGpsStatics;
import static daltatra.lanmeLio.namespace.TestSupport.setStatic;
import static daltatra.lanmeLio.namespace.TestSupport.startCamera;
import static daltatra.lanmeLio.namespace.TestSupport.startGpsService;
import static daltatra.lanmeLio.namespace.TestSupport.tap;
import static daltatra.lanmeLio.namespace.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import daltatra.lanmeLio.namespace.services.gps_service.GpsService;
import lanmeLio.namespace.common.arEngine.entities.ArRoute;
import lanmeLio.namespace.common.arEngine.entities.ArWayPoint;
import lanmeLio.namespace.common.camera.Preview;
import lanmeLio.namespace.common.engines.ExpansionsManager;
import lanmeLio.namespace.common.engines.RouteRecorder;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.entities.WayPoint;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.views.CompassWithRadarView;

/**
 * Emergency return: a route walked 300 m north in steps of 100 m with the GPS service (fixes through
 * ShadowLocationManager), then navigated back to its start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class RouteNavigatorActivityTest {

    /**
     * STEP changes only the latitude, so each step moves due north by about 100 m (0.0009 degrees
     * at roughly 111 km per degree), and three steps give the 300 m route.
     */
    private static final double LAT = 45.8500, LNG = 6.8300, STEP = 0.0009;

    /**
     * Kept before each test and put back after it, since activities started here install their own
     * default handler.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Every controller made by start, so tearDown can take down whatever is still alive.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private ServiceController<GpsService> gps;
    /**
     * Starts at the real clock and grows by 60 s in each walk call, so fix times only move
     * forward.
     */
    private long fixTime = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        deviceCamera(false);
        // Resetting here as well as in tearDown keeps a test clean even if earlier tests left
        // state behind.
        resetStatics();
    }

    @After
    public void tearDown() throws Exception {
        // An activity already destroyed is skipped; the rest are paused, stopped and destroyed so
        // none outlives its test.
        for (ActivityController<?> c : activities)
            if (!c.get().isDestroyed())
                c.pause().stop().destroy();
        if (gps != null)
            gps.destroy();
        // The emergency return expansion enabled by the rollback test is switched off, so later
        // tests start without it.
        ExpansionsManager em = ExpansionsManager.getInstance(null);
        em.setAvaliable(em.EmergencyReturnTag, false);
        resetStatics();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /**
     * Clears the GPS service statics, turns off the navigator's battery save flag by reflection
     * and empties the area points of interest, all process-wide state that would otherwise carry
     * over between tests.
     */
    private static void resetStatics() throws Exception {
        resetGpsStatics();
        setStatic(RouteNavigatorActivity.class, "_isBatterySaveEnabled", false);
        PointOfInterestMgr.GetInstance().ResetAreaPois();
    }

    @Test
    public void rollbackFromTheTrackerCountsTheWayBackAndEndsAtTheStart() throws Exception {
        record();
        ExpansionsManager em = ExpansionsManager.getInstance(null);
        em.setAvaliable(em.EmergencyReturnTag, true);
        TrackerActivity tracker = start(new Intent(app(), TrackerActivity.class), TrackerActivity.class);
        tracker.findViewById(R.id.rollbackButton).performClick();
        // The confirmation dialog stays the latest dialog until navigation ends, which the loop
        // below uses to prove no end dialog came early.
        Dialog ask = ShadowDialog.getLatestDialog();
        findView(ask.findViewById(android.R.id.content), Button.class, tracker.getString(android.R.string.yes)).performClick();
        final RouteNavigatorActivity nav = start(next(RouteNavigatorActivity.class), RouteNavigatorActivity.class);

        // At the far end: the whole route, 300 m, is left.
        waitFor(() -> nav._isSystemReady && Math.abs(left(nav) - 0.300) < 0.002);
        // Each step back along the route leaves 100 m less; only the start ends the navigation.
        for (int step = 2; step >= 1; step--) {
            // Step 2 is 200 m from S0 and step 1 is 100 m, so the expected distance is step times
            // 0.1 km, checked to within 2 m.
            walk(step);
            final double expected = step * 0.1;
            waitFor(() -> Math.abs(left(nav) - expected) < 0.002);
            // The same dialog object means no end-of-route dialog appeared at an intermediate
            // point.
            assertSame(ask, ShadowDialog.getLatestDialog());
        }
        // The fix at S0 must bring up an AlertDialog, unlike the confirmation dialog before it,
        // and that dialog carries the end message.
        walk(0);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(nav.getString(R.string.routenavigatoractivity_end),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted to the main looper before isFinishing is checked.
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
        // 640 by 360 matches the w640dp-h360dp mdpi qualifiers, where one dp is one pixel.
        startCamera(first, 640, 360);
        assertTrue(Preview.IsCameraReady);
        View panel = ((LinearLayout) nav.findViewById(R.id.linearLayout3)).getChildAt(0);
        // Taps land 5 px inside the panel's bottom corners, so they depend on its laid-out size.
        int w = panel.getWidth(), h = panel.getHeight();

        // Bottom left: the map, following the walk.
        tap(panel, 5, h - 5);
        next(MapsActivity.class);
        // The same object, not an equal one: the map is handed the recorder's own last location.
        assertSame(RouteRecorder.GetInstance().LastLocation, MapsActivity.CurrentLocation);
        assertFalse(nav.isFinishing());

        // Bottom right: battery save lets the camera go, a second tap brings a new preview.
        tap(panel, w - 5, h - 5);
        assertFalse(Preview.IsCameraReady);
        tap(panel, w - 5, h - 5);
        Preview second = (Preview) cameraLayout.getChildAt(0);
        // The second tap builds a new Preview instead of reusing the first, and it replaces the
        // first rather than sitting beside it.
        assertNotSame(first, second);
        assertEquals(1, cameraLayout.getChildCount());
        startCamera(second, 640, 360);
        assertTrue(Preview.IsCameraReady);

        // Back from the map, leaving the navigator ends it.
        activities.get(activities.size() - 1).pause().resume().pause();
        assertTrue(nav.isFinishing());
    }

    @Test
    public void theWallAndTheRadarDrawEachSegmentFromItsOwnWaypoints() throws Exception {
        // Three waypoints 0.0005 degrees apart going north, at a fixed altitude and one minute
        // apart in Milis.
        List<WayPoint> points = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            WayPoint wp = new WayPoint(LAT + i * 0.0005, LNG, 3800, i);
            wp.Milis = 1000000L + i * 60000L;
            points.add(wp);
        }
        Route route = new Route("back", points);

        // The AR wall: the start is off screen, so the second point only opens the wall and the
        // first segment runs from its edges to the third's.
        ArRoute wall = new ArRoute(route.Id, route.Name, Color.GREEN);
        // Each row is drawX, size and drawY; the first x lies 6000 px right of centre, off screen.
        float[][] xSizeY = {{Metrics.CenterX + 6000, 10, 40}, {100, 10, 50}, {200, 20, 60}};
        for (int i = 0; i < 3; i++) {
            ArWayPoint wp = new ArWayPoint(points.get(i));
            wp.drawX = xSizeY[i][0];
            wp.size = (int) xSizeY[i][1];
            wp.drawY = xSizeY[i][2];
            wp.alpha = 255;
            wall.wayPoints.add(wp);
        }
        Lines drawn = new Lines();
        wall.onDraw(drawn, new Paint(), new Paint(), new Paint());
        // Only one segment's two lines are drawn: left edge to left edge, 100-10=90 to 200-20=180,
        // and right edge to right edge, 100+10=110 to 200+20=220, each at its point's drawY of 50
        // and 60.
        assertEquals("[[90.0, 50.0, 180.0, 60.0], [110.0, 50.0, 220.0, 60.0]]", drawn.lines.toString());

        // The radar, standing on the middle waypoint: the one ahead is a shade of red.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT + 0.0005);
        here.setLongitude(LNG);
        CompassWithRadarView radar = new CompassWithRadarView(app());
        // Bearing 0 with the position on the second waypoint, so the third lies straight ahead.
        radar.SetBearing(0, new ArWayPoint(points.get(1)), route, here);
        drawn = new Lines();
        radar.draw(drawn);
        // The failure message lists every colour drawn, so a miss shows what was used instead.
        assertTrue(drawn.colors.toString(), drawn.colors.contains(Color.rgb(230, 0, 0)));
    }

    // Helpers

    /** Keeps each line drawn on it, and the paint's colour at that moment. */
    private static class Lines extends Canvas {
        /**
         * Holds one "[x0, y0, x1, y1]" string per drawLine in call order; colors holds the
         * matching entry at the same index.
         */
        final List<String> lines = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();

        Lines() {
            super(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
            lines.add(Arrays.toString(new float[]{x0, y0, x1, y1}));
            colors.add(paint.getColor());
        }
    }

    /** The GPS service records the route S0..S3, 100 m apart, going north. */
    private void record() throws Exception {
        gps = startGpsService();
        RouteRecorder recorder = RouteRecorder.GetInstance();
        // S0 is walked before recording starts, yet the route counts four waypoints, so that first
        // fix becomes the start point.
        walk(0);
        recorder.StartRecording(null);
        for (int step = 1; step <= 3; step++)
            walk(step);
        assertEquals(4, recorder.GetWalkedRoute().Waypoints.size());
    }

    /** A GPS fix at step S0..S3, a minute after the last one. */
    private void walk(int step) {
        // Lets 2 s of main-looper time pass first, so work scheduled after the previous fix runs
        // before the next one arrives.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT + step * STEP);
        l.setLongitude(LNG);
        l.setAltitude(3800 + step * 10);
        l.setAccuracy(5);
        fixTime += 60000;
        l.setTime(fixTime);
        // Elapsed realtime is taken from the current clock, so the fix is as fresh as it can be.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Delivers the simulated fix to listeners on the main looper before walk returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The distance the panel shows. */
    private static double left(RouteNavigatorActivity nav) throws Exception {
        // WalkDistanceLeft is read by reflection; its unit is kilometres, matching the 0.300
        // expected for 300 m.
        Field f = RouteNavigatorActivity.class.getDeclaredField("WalkDistanceLeft");
        f.setAccessible(true);
        return f.getDouble(nav);
    }

    /** The activity set up; the crash handler it installs is taken back at once. */
    private <T extends Activity> T start(Intent intent, Class<T> type) {
        // The controller is added to activities for tearDown, and defaultHandler is the handler
        // put back.
        return TestSupport.start(intent, type, activities, defaultHandler);
    }
}
