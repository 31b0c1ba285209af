/*
 * Drives the summit viewer GoSummitActivity under Robolectric from the dashboard, from the tracker
 * and on its own, against the five summits the tests name around Mont Blanc. Activities are built
 * through start, which records every controller in activities so that tearDown can wind them all
 * down. Input reaches the app only through shadows: rotation-vector events from face, GPS fixes
 * from fix, and touches on the first child of linearLayout3 from tap. The app keeps its state in
 * statics of LocationEngine, ArEngine, OrientationEngine, Metrics and PointOfInterestMgr, so
 * resetStatics runs both before and after each test. Because background loading sets the flags the
 * tests read, conditions go through waitFor rather than being asserted at once.
 */
package daltatra.lanmeLio.namespace;

import static daltatra.lanmeLio.namespace.TestSupport.app;
import static daltatra.lanmeLio.namespace.TestSupport.deviceCamera;
import static daltatra.lanmeLio.namespace.TestSupport.findView;
import static daltatra.lanmeLio.namespace.TestSupport.next;
import static daltatra.lanmeLio.namespace.TestSupport.resetGpsStatics;
import static daltatra.lanmeLio.namespace.TestSupport.rotationVector;
import static daltatra.lanmeLio.namespace.TestSupport.startGpsService;
import static daltatra.lanmeLio.namespace.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import daltatra.lanmeLio.namespace.services.gps_service.GpsService;
import lanmeLio.namespace.common.arEngine.ArEngine;
import lanmeLio.namespace.common.arEngine.entities.ArPointOfInterest;
import lanmeLio.namespace.common.arEngine.orientation.OrientationEngine;
import lanmeLio.namespace.common.camera.Preview;
import lanmeLio.namespace.common.camera.ScreenShooter;
import lanmeLio.namespace.common.engines.LocationEngine;
import lanmeLio.namespace.common.engines.RouteRecorder;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.util.Metrics;

/**
 * The summit viewer from the dashboard and from the tracker, on the summits of res/raw/summits_458_68
 * (Mont Blanc massif): camera through ShadowCamera, orientation through rotation-vector events,
 * fixes through ShadowLocationManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class GoSummitActivityTest {

    /**
     * The default uncaught-exception handler as it was before the test; start passes it on, and
     * tearDown puts it back so that no handler set during one test outlives it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Every controller made by start, in start order; tearDown closes them all, and the first test
     * takes the last one to drive the viewer's own lifecycle.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * Set only by the test that records with the GPS service; it stays null otherwise, which is
     * why tearDown checks it.
     */
    private ServiceController<GpsService> gps;
    /**
     * The rotation-vector sensor added to the shadow SensorManager; face tags each event with it
     * so that it reaches the listeners registered for that sensor.
     */
    private Sensor rotation;

    @Before
    public void setUp() throws Exception {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // Added before any activity is built, so the sensor exists for the whole test.
        shadowOf(sensors()).addSensor(rotation);
        deviceCamera(true);
        // Reset here as well as in tearDown, since statics survive between tests and a test that
        // failed halfway may have left them set.
        resetStatics();
    }

    @After
    public void tearDown() throws Exception {
        // Each controller goes pause, stop, destroy, the lifecycle order the activities expect, in
        // the order they were started.
        for (ActivityController<?> c : activities)
            c.pause().stop().destroy();
        if (gps != null)
            gps.destroy();
        resetStatics();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /**
     * Puts back the values every test starts from: no location and no GPS, calibration mode on, no
     * selected point, an empty area POI list, zoom 1, and 50 by 40 degree camera angles.
     */
    private static void resetStatics() throws Exception {
        resetGpsStatics();
        LocationEngine.Location = null;
        LocationEngine.IsGpsLocation = false;
        // The viewer therefore opens in its first calibration, which the tests end with Back
        // before reading any on-screen position.
        OrientationEngine.IsOnCalibrateMode = true;
        ArEngine.SelectedPointId = "";
        PointOfInterestMgr.GetInstance().ResetAreaPois();
        Metrics.Zoom = 1;
        Metrics.ZoomRatio = 1;
        Metrics.IsZoomClicked = false;
        // With this false the angles are taken from the camera again: the first test reads 60
        // after startCamera, not the 50 set on the next line.
        Metrics.CameraAnglesSetted = false;
        Metrics.HCameraAngle = 50;
        Metrics.VCameraAngle = 40;
    }

    @Test
    public void playFromDashboardShowsTheSummitsInViewAndTapOpensPointInfo() throws Exception {
        MainActivity main = start(new Intent(app(), MainActivity.class), MainActivity.class);
        main.findViewById(R.id.dashboard_button_play).performClick();
        // next returns the intent the play button started, which receiveResult needs in order to
        // match the result to that request.
        Intent setLocation = next(SetLocationActivity.class);
        // What SetLocationActivity hands back: the chosen location, Chamonix.
        SetLocationActivity.SettedLocation = place(45.9237, 6.8694, 1035, 0);
        // RESULT_OK from the location screen makes the dashboard start the viewer, whose intent
        // next picks up on the following line.
        shadowOf(main).receiveResult(setLocation, Activity.RESULT_OK, null);
        final GoSummitActivity go = start(next(GoSummitActivity.class), GoSummitActivity.class);

        // All five summits of the square are in the area; seen from Chamonix the nearer and
        // steeper Aiguille du Midi hides Mont Blanc, Mont Maudit and the Tacul.
        waitFor(() -> go._isSystemReady && names(ArEngine.VisiblePoints).equals(Arrays.asList("Aiguille du Midi", "Dome du Gouter")));
        assertEquals(5, PointOfInterestMgr.GetInstance().GetAllAreaPois().size());

        // Until the preview surface is up the camera is not ready; once it is, the horizontal
        // angle is the camera's 60 degrees instead of the reset value.
        startCamera(go);
        assertTrue(Preview.IsCameraReady);
        assertEquals(60f, Metrics.HCameraAngle, 0);

        // Back ends the first calibration; then the phone looks south-south-east, 20 degrees up.
        go.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The reading is sent inside the condition, so every poll delivers a fresh one until the
        // engine has placed both visible summits on screen.
        waitFor(() -> {
            face(165, 20);
            return ArEngine.TargetedPoints.size() == 2;
        });
        ArPointOfInterest midi = find(ArEngine.TargetedPoints, "Aiguille du Midi");
        ArPointOfInterest dome = find(ArEngine.TargetedPoints, "Dome du Gouter");
        // Midi (bearing 164) left of the centre, the Dome (193) right; the Midi, seen steeper, higher.
        assertTrue(midi.drawX < Metrics.CenterX && dome.drawX > Metrics.CenterX && dome.drawX < Metrics.Width);
        assertTrue(midi.drawY < dome.drawY && midi.drawY > 0 && dome.drawY < Metrics.Height);

        // Tapping where the engine drew the Midi selects it and opens its information page.
        tap(go, midi.drawX, midi.drawY);
        next(PointInfoActivity.class);
        assertEquals("Aiguille du Midi", PointInfoActivity.PoiToShow.Name);
        // Back from the point's page, leaving the viewer closes it again.
        ActivityController<?> viewer = activities.get(activities.size() - 1);
        // Pause and resume stand for going to the point page and coming back; the second pause is
        // the user leaving the viewer.
        viewer.pause().resume().pause();
        assertTrue(go.isFinishing());
    }

    @Test
    public void touchZonesOpenMenuListSearchMapAndZoom() throws Exception {
        final GoSummitActivity go = viewer();
        startCamera(go);
        // The top edge is divided into tenths of the width, and each tap lands 5 pixels inside its
        // zone.
        int zoneWidth = Metrics.Width / 10;

        // Menu, top right: my location, suggest a summit, adjust.
        tap(go, Metrics.Width - 5, 5);
        click(ShadowDialog.getLatestDialog(), R.string.menu_location);
        next(MyLocationActivity.class);
        tap(go, Metrics.Width - 5, 5);
        click(ShadowDialog.getLatestDialog(), R.string.menu_suggest_summit);
        next(SuggestPoiActivity.class);
        // The suggestion screen is handed the viewer's current location object itself, not a copy.
        assertSame(LocationEngine.Location, SuggestPoiActivity.location);
        tap(go, Metrics.Width - 5, 5);
        click(ShadowDialog.getLatestDialog(), R.string.menu_adjust);
        // Adjust from the menu turns calibration on with its titled dialog, and Back turns it off
        // again.
        assertTrue(OrientationEngine.IsOnCalibrateMode);
        assertEquals(go.getString(R.string.calibrate_title), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        back(go);
        assertFalse(OrientationEngine.IsOnCalibrateMode);
        // Third from the right: adjust, now straight to the manual adjustment.
        tap(go, Metrics.Width - 2 * zoneWidth - 5, 5);
        assertTrue(OrientationEngine.GetInstance().IsOnManualAdjust());
        back(go);
        assertFalse(OrientationEngine.GetInstance().IsOnManualAdjust());

        // Left strip: POI list, then search; bottom left: map.
        tap(go, 5, Metrics.Width * 0.15f + 5);
        next(PoiListActivity.class);
        tap(go, 5, Metrics.Width / 4f + 5);
        Dialog search = ShadowDialog.getLatestDialog();
        // With null as the text, findView returns the first AutoCompleteTextView in the dialog.
        AutoCompleteTextView name = findView(search.findViewById(android.R.id.content), AutoCompleteTextView.class, null);
        name.setText("Dome du Gouter");
        // Submitting with GO selects the named summit by its id, "4", and closes the search
        // dialog.
        name.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("4", ArEngine.SelectedPointId);
        assertFalse(search.isShowing());
        tap(go, 5, Metrics.Height - 5);
        next(MapsActivity.class);

        // Bottom right: half the camera's zoom (index 2 = 2x); Back zooms out again.
        tap(go, Metrics.Width - 5, Metrics.Height - 5);
        assertEquals(2, Metrics.Zoom);
        assertEquals(2f, Metrics.ZoomRatio, 0);
        // A finger on the zoom bar, an eighth of its length from the top: 7/8 of the 4x zoom.
        float bar = Metrics.Width / 8;
        ((LinearLayout) go.findViewById(R.id.linearLayout3)).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0,
                MotionEvent.ACTION_MOVE, Metrics.Width - 5, (int) (Metrics.Height - 3.3f * bar) + bar * 2.3f / 8, 0));
        assertEquals(3, Metrics.Zoom);
        // Back resets both the zoom index and the ratio to 1.
        back(go);
        assertEquals(1, Metrics.Zoom);
        assertEquals(1f, Metrics.ZoomRatio, 0);
    }

    @Test
    public void photoZoneWritesTheJpegAndOffersToViewAndShareIt() throws Exception {
        GoSummitActivity go = viewer();
        startCamera(go);
        // Width minus one zone minus 5 lands in the second zone from the right, the photo zone;
        // the dialog that offers to view the picture shows that the shot is done.
        tap(go, Metrics.Width - Metrics.Width / 10 - 5, 5);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        File photo = new File(ScreenShooter.LastPhotoUri);
        assertTrue(photo.getName().endsWith(".jpg") && photo.length() > 0);
        // The camera is ready again after the shot.
        assertTrue(Preview.IsCameraReady);

        positive();
        Intent view = shadowOf(go).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("file://" + photo.getPath(), view.getDataString());
        // Coming back from viewing the photo brings up the share dialog.
        shadowOf(go).receiveResult(view, Activity.RESULT_OK, null);
        assertEquals(go.getString(R.string.app_main_sharephoto_title), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        positive();
        // The started intent wraps the send intent in EXTRA_INTENT, so the share is read from that
        // extra.
        Intent share = shadowOf(go).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
    }

    @Test
    public void reachingTheSummitWhileRecordingAsksToRegisterTheAscent() throws Exception {
        // Recording with the GPS service: the last fix is 400 m below Mont Blanc's summit.
        gps = startGpsService();
        RouteRecorder recorder = RouteRecorder.GetInstance();
        // The fix is given before recording starts, so the recorder already has a last location
        // when the viewer opens.
        fix(45.8300, 6.8600, 4700);
        recorder.StartRecording(null);

        TrackerActivity tracker = start(new Intent(app(), TrackerActivity.class), TrackerActivity.class);
        tracker.findViewById(R.id.showViewerButton).performClick();
        assertTrue(LocationEngine.IsGpsLocation);
        // The tracker's viewer button makes the engine use the recorder's last fix itself, marked
        // as a GPS location.
        assertSame(recorder.LastLocation, LocationEngine.Location);
        final GoSummitActivity go = start(next(GoSummitActivity.class), GoSummitActivity.class);
        waitFor(() -> go._isSystemReady && ArEngine.LoadFinished);
        // Back ends the first calibration; at 4700 metres no summit is yet the point under the
        // user.
        back(go);
        assertEquals(null, ArEngine.overPoint);

        // The next fix is on the summit: it becomes the point under the user and the ascent is asked.
        fix(45.8326, 6.8652, 4790);
        final String ask = go.getString(R.string.confirm_ascent_msg, "Mont Blanc");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ask.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        assertEquals("Mont Blanc", ArEngine.overPoint.Name);
        // The location takes the summit's altitude, 4806, not the 4790 of the fix, once Mont Blanc
        // is the point under the user.
        assertEquals(4806, LocationEngine.Location.getAltitude(), 0);
        positive();
        next(RegisterAscentActivity.class);
        // Confirming registers the ascent of the point whose id is "1", Mont Blanc.
        assertEquals("1", RegisterAscentActivity.currentAscent.PointId);
    }

    // Helpers

    private static SensorManager sensors() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Accuracy is set only when positive, so place with 0 gives a Location with no accuracy; wall
     * time and elapsed realtime are both set to now.
     */
    private static Location place(double lat, double lon, double alt, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        if (accuracy > 0)
            l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** A GPS fix, two seconds after the last one. */
    private static void fix(double lat, double lon, double alt) {
        // Advancing the main looper by two seconds runs the work queued so far and spaces
        // consecutive fixes two seconds apart.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(place(lat, lon, alt, 6));
    }

    /** Chamonix as the set location, the viewer started and its summits loaded. */
    private GoSummitActivity viewer() throws Exception {
        // The location is put straight into the engine, without SetLocationActivity, and with no
        // accuracy.
        LocationEngine.Location = place(45.9237, 6.8694, 1035, 0);
        final GoSummitActivity go = start(new Intent(app(), GoSummitActivity.class), GoSummitActivity.class);
        waitFor(() -> go._isSystemReady && ArEngine.LoadFinished);
        return go;
    }

    /** The activity set up; the crash handler it installs is taken back at once. */
    private <T extends Activity> T start(Intent intent, Class<T> type) {
        return TestSupport.start(intent, type, activities, defaultHandler);
    }

    /** The surface of the camera preview comes up, as the window would make it. */
    private static void startCamera(ArActivity activity) {
        // The camera preview is the first child of linearLayout1; startCamera brings its surface
        // up at the screen size in Metrics.
        Preview preview = (Preview) ((LinearLayout) activity.findViewById(R.id.linearLayout1)).getChildAt(0);
        TestSupport.startCamera(preview, Metrics.Width, Metrics.Height);
    }

    /** A rotation-vector reading: the camera towards azimuth, tilted up by up degrees. */
    private void face(float azimuth, float up) {
        // Each event carries the current elapsed realtime as its timestamp.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(rotationVector(azimuth, up)).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    private static void tap(GoSummitActivity go, float x, float y) {
        // Taps go to the first child of linearLayout3, the same view that receives the zoom bar
        // touch.
        TestSupport.tap(((LinearLayout) go.findViewById(R.id.linearLayout3)).getChildAt(0), x, y);
    }

    private static void back(Activity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted to the main looper before the test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Dialog dialog, int text) {
        // The button is found by its text, so the string resource picks the menu entry.
        findView(dialog.findViewById(android.R.id.content), Button.class, dialog.getContext().getString(text)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ArPointOfInterest find(List<ArPointOfInterest> points, String name) {
        for (ArPointOfInterest p : points)
            if (p.Name.equals(name))
                return p;
        // The message lists the names that were there, which is what a failing assertion needs.
        throw new AssertionError(name + " not among " + names(points));
    }

    private static List<String> names(List<ArPointOfInterest> points) {
        List<String> names = new ArrayList<>();
        for (ArPointOfInterest p : new ArrayList<>(points))
            names.add(p.Name);
        // Sorting makes the comparison in waitFor independent of the order in which the engine
        // lists its points.
        java.util.Collections.sort(names);
        return names;
    }
}
