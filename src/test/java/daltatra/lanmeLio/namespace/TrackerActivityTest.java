/*
 * Plays the system around the tracker. The test builds GpsService itself, registers its binder for
 * bindService, and delivers the start the tracker asked for in systemStartsService. It feeds GPS
 * fixes through the shadow LocationManager and moves the paused main looper forward in virtual
 * time. The helpers build on each other: fix makes a Location, gps sends one and idles 10 ms, and
 * walk and rest send series 15 s apart. openTracker and startRecording drive the dashboard and the
 * record button. When the service stops itself, the test must destroy it and call newService
 * before the next start. Singletons, GPS settings, purchases, the coordinate format and the
 * offline-map flags are reset in setUp and tearDown so tests do not leak into each other.
 */
package daltatra.lanmeLio.namespace;

import static daltatra.lanmeLio.namespace.TestSupport.resetSingletons;
import static daltatra.lanmeLio.namespace.TestSupport.setStatic;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;

import daltatra.lanmeLio.namespace.mvp.views.activities.PurchaseWsProActivity;
import daltatra.lanmeLio.namespace.services.gps_service.GpsService;
import lanmeLio.namespace.common.billing.IabHelper;
import lanmeLio.namespace.common.engines.ExpansionsManager;
import lanmeLio.namespace.common.engines.LocationEngine;
import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.engines.RouteRecorder;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.PointOfInterest;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.entities.WayPoint;
import lanmeLio.namespace.common.offlineMaps.OfflineMapsMgr;
import lanmeLio.namespace.common.util.FileTools;
import lanmeLio.namespace.common.util.Metrics;

/**
 * Recording a track: dashboard → TrackerActivity → GpsService (started and bound as the system
 * would), GPS fixes through ShadowLocationManager, stop → upload question.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerActivityTest {
    private Application app;
    private LocationManager lm;
    private ServiceController<GpsService> service;
    private ActivityController<TrackerActivity> trackerCtl;
    private TrackerActivity tracker;
    private MainActivity main;
    private Thread.UncaughtExceptionHandler handler;
    /**
     * Taken when JUnit builds this instance for the test; fix() measures virtual time passed
     * against it.
     */
    private final long elapsed0 = SystemClock.elapsedRealtime();

    @Before
    public void setUp() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // Drops these singletons, so each test gets a new recorder, route list, expansions state
        // and POI list.
        resetSingletons(RouteRecorder.class, RouteManager.class, ExpansionsManager.class, PointOfInterestMgr.class);
        app = RuntimeEnvironment.getApplication();
        // The dashboard's version check counts as just done: no SOAP call to the outside.
        setStatic(MainActivity.class, "lastVersionCheckMillis", System.currentTimeMillis());
        // No map tiles from the outside.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("offlineMapsOnFlyEnabled", false).commit();
        // Granted and the GPS provider enabled before any screen starts, so the tracker finds
        // location available unless a test turns it off.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Built but not started; the start comes from systemStartsService.
        newService();
    }

    @After
    public void tearDown() throws Exception {
        // Destroyed first, so the service's timers and location requests end before the statics
        // are reset.
        service.destroy();
        // Puts GpsService's static settings back to 1 and false, since the settings test changes
        // them through the screen.
        GpsService.setSettings(1, false);
        // Removes the purchase the emergency-return test marks as owned.
        IabHelper.clearOwnedForTest();
        // Resets the coordinate-format flag, which the settings test turns on.
        LocationEngine.CoordinateType = false;
        // The settings screens leave these as the tests chose them; a new process starts with both on.
        Metrics.IsOfflineMapsEnabled = true;
        Metrics.IsOfflineMapsOnFlyEnabled = true;
        // The offline-maps manager is rebuilt in the next test with its settings read anew.
        resetSingletons(OfflineMapsMgr.class);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** The service instance the system creates next, and its binder. */
    private void newService() {
        // Each call builds a new instance and replaces the binder registered for the component, so
        // the tracker's next bind reaches this one.
        service = Robolectric.buildService(GpsService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsService.class), service.get().onBind(null));
    }

    /** Plays the system: starts the service the app asked for. */
    private void systemStartsService() {
        Intent started = null;
        int records = 0;
        // Drains the whole queue, so the next call sees only new requests; the last intent
        // recorded is the one delivered below.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; records++)
            started = i;
        // Robolectric lists binds here too; the tracker's start is followed by a bind.
        assertTrue("the tracker starts GpsService", records >= 2);
        // Delivers the start with flags 0 and start id 1, as the system would.
        service.withIntent(started).startCommand(0, 1);
        // The service must have gone to the foreground with the recording notification, the same
        // id the tests read later.
        assertEquals(230682, shadowOf(service.get()).getLastForegroundNotificationId());
    }

    private void idle(long ms) {
        // Moves the shadow clock forward by ms and runs every task that falls due, so timers and
        // delayed posts fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Location fix(double lat, double alt, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        // Longitude is always 1.0, so only latitude changes and distances follow from latitude
        // alone.
        l.setLongitude(1.0);
        l.setAltitude(alt);
        l.setAccuracy(accuracy);
        // The app reads the wall clock; fixes carry the simulated time on top of it.
        l.setTime(System.currentTimeMillis() + SystemClock.elapsedRealtime() - elapsed0);
        // Nanos come from the same shadow clock that idleFor moves.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private void gps(double lat, double alt) {
        // Accuracy 8 m, good enough for the tracker to use the reading.
        shadowOf(lm).simulateLocation(fix(lat, alt, 8));
        // 10 ms lets the location listener and what it posts run.
        idle(10);
    }

    /** Walks north one fix every 15 s: 0.0003° (33 m) and climb metres a fix. */
    private double walk(double lat, double alt, int fixes, double climb) {
        // 0.0003° of latitude is about 33.4 m, and 33.4 m every 15 s is about 8 km/h. For example,
        // walk(42.0, 1000, 10, 5) ends at 42.003 and 1050 m; only the latitude is returned, so
        // callers track the altitude themselves.
        for (int k = 1; k <= fixes; k++) {
            idle(15000);
            gps(lat + k * 0.0003, alt + k * climb);
        }
        return lat + fixes * 0.0003;
    }

    /** Stands still: fixes jitter 13 m around lat with a poorer accuracy. */
    private void rest(double lat, double alt, int fixes) {
        // Even k goes 0.00012° north and odd k goes the same south, so consecutive readings are
        // about 26 m apart, each with an accuracy of 20 m.
        for (int k = 0; k < fixes; k++) {
            idle(15000);
            shadowOf(lm).simulateLocation(fix(lat + (k % 2 == 0 ? 0.00012 : -0.00012), alt, 20));
            idle(10);
        }
    }

    private void waitRoutesLoaded() throws InterruptedException {
        // Up to 500 rounds of 10 ms real sleep, about 5 s; idle(0) runs due tasks without moving
        // virtual time.
        for (int i = 0; i < 500 && !RouteManager.GetInstance().RoutesLoaded; i++) {
            Thread.sleep(10);
            idle(0);
        }
    }

    /** Dashboard → track button; the system starts the service the tracker asked for. */
    private void openTracker() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View track = main.findViewById(R.id.dashboard_button_track);
        // While a recording is under way, the dashboard shows the recording button in place of the
        // track button.
        if (track.getVisibility() != View.VISIBLE)
            track = main.findViewById(R.id.dashboard_button_track_recording);
        track.performClick();
        // Builds the tracker from the intent the dashboard started and runs it up to resumed.
        trackerCtl = Robolectric.buildActivity(TrackerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        tracker = trackerCtl.get();
        // Runs what the tracker posted while starting.
        idle(0);
    }

    /** Tracker open, first fix at (lat, alt), record tapped. */
    private void startRecording(double lat, double alt) throws InterruptedException {
        openTracker();
        // The service is started before the first reading, because its location requests exist
        // only once it runs.
        systemStartsService();
        gps(lat, alt);
        // Record is tapped only after the route list has loaded.
        waitRoutesLoaded();
        click(R.id.recButton);
    }

    private void click(int id) {
        tracker.findViewById(id).performClick();
        idle(0);
    }

    private String text(int id) {
        return ((TextView) tracker.findViewById(id)).getText().toString();
    }

    private void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(0);
    }

    /** The n-th button of a Dialog built from a LinearLayout (rollback dialog). */
    private void clickDialogRow(int n) {
        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup layout = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        // Child n of the dialog's layout; the tests use row 1 for yes and row 3 for sharing the
        // location.
        layout.getChildAt(n).performClick();
        idle(0);
    }

    private Notification notification(int id) {
        // Null if no notification with that id has been posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** A stored route of three points, 55 m apart northwards, ending at (endLat, endMilis). */
    private Route storeRoute(String name, double endLat, long endMilis) {
        List<WayPoint> wps = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Points lie at endLat - 0.001, endLat - 0.0005 and endLat, one minute apart; 0.0005°
            // is about 55 m. For example, endLat 41.999 gives 41.998, 41.9985 and 41.999.
            WayPoint wp = new WayPoint(endLat - (2 - i) * 0.0005, 1.0, 1000, i);
            wp.Milis = endMilis - (2 - i) * 60000;
            wps.add(wp);
        }
        Route r = new Route(name, wps);
        // The folder may not exist yet in a fresh test's storage.
        wsr(r).getParentFile().mkdirs();
        // Written straight to the file, not through RouteManager.
        assertTrue(FileTools.writeTextFile(r.Export(), wsr(r).getPath()));
        return r;
    }

    private File wsr(Route r) {
        // Same place and name as the route manager's files: the photo folder, then the Id with
        // .wsr.
        return new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_main_photo_folder) + "/" + r.Id + ".wsr");
    }

    /** Pixels of the view whose colour passes the test. */
    private int pixels(int containerId, IntPredicate colour) {
        // The container's first child is drawn into a bitmap of its own size, so it must already
        // be laid out; a zero width or height makes createBitmap throw.
        View v = ((ViewGroup) tracker.findViewById(containerId)).getChildAt(0);
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                if (colour.test(b.getPixel(x, y)))
                    n++;
        return n;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recordsATrackWithRestAndSummitThenStopsIntoPublishing() throws Exception {
        // The peak sits at 42.003 and 1050 m, exactly where the first walk of 10 readings climbing
        // 5 m each ends.
        PointOfInterestMgr.GetInstance().AddSuggestedPoi(new PointOfInterest("p1", "Peak", 42.0030, 1.0, 1050, 0));
        openTracker();
        systemStartsService();
        gps(42.0, 1000);
        // The first usable reading is enough to show the ready layout.
        assertEquals(View.VISIBLE, tracker.findViewById(R.id.linearLayoutReady).getVisibility());
        waitRoutesLoaded();
        click(R.id.recButton);
        // The recorder itself reports recording, not only the screen.
        assertTrue(RouteRecorder.GetInstance().IsRecording());
        assertEquals(View.VISIBLE, tracker.findViewById(R.id.RelativeLayoutRecording).getVisibility());

        // Pocket: the tracker goes to the background, the service keeps recording.
        trackerCtl.pause().stop();
        // Ten readings climbing 5 m each end at 42.003 and 1050 m, on the peak.
        double lat = walk(42.0, 1000, 10, 5);
        rest(lat, 1050, 2);  // a 30 s stop is no rest
        lat = walk(lat, 1050, 10, 5);
        // Sixteen readings 15 s apart make a 240 s stop.
        rest(lat, 1100, 16);
        // While resting, the notification shows the rest label with its colon replaced by an
        // ellipsis.
        assertEquals(app.getString(R.string.tracker_rest).replace(":", "..."), notification(230682).extras.getString(Notification.EXTRA_TEXT));
        walk(lat, 1100, 10, -5);
        // Walking again puts the notification back to the recording text.
        assertEquals(app.getString(R.string.tracker_recording), notification(230682).extras.getString(Notification.EXTRA_TEXT));
        // The ascent notification has an id of its own, next to the recording one.
        Notification ascent = notification(230683);
        assertEquals(app.getString(R.string.tracker_justascended) + "Peak ( 1050m )", ascent.extras.getString(Notification.EXTRA_TEXT));
        // Intent 1 of the notification's saved stack opens the point's info screen for that POI.
        Intent info = shadowOf(ascent.contentIntent).getSavedIntents()[1];
        assertEquals(PointInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("p1", info.getStringExtra("ascentdedPoiId"));

        // Tapping the recording notification brings the tracker back.
        Intent[] stack = shadowOf(notification(230682).contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        // Delivers the notification's intent to the tracker as it comes back to the front.
        trackerCtl.restart().newIntent(stack[1]).resume();
        idle(0);

        Route r = RouteRecorder.GetInstance().GetWalkedRoute();
        // Thirty walking readings of about 33.4 m make 1.0 km, so the 0.05 km tolerance holds only
        // if the rest jitter is left out of the distance.
        assertEquals(1.0, r.TotalDistance, 0.05);
        // The 240 s stop counts for at least 150 s of rest time.
        assertTrue(r.TotalRestTime >= 150000);
        // The walks climb 20 × 5 = 100 m and then drop 10 × 5 = 50 m; the bounds are loose on
        // purpose.
        assertTrue(r.DesnivelPos > 50 && r.DesnivelNeg < -10);
        // The walking pace is about 8 km/h, inside the 5 to 10 range.
        assertTrue(r.AvgVelocity > 5 && r.AvgVelocity < 10);
        // Splitting on the rest label gives two parts only when it appears once, so the 30 s stop
        // added no rest line.
        assertTrue(r.Description, r.Description.contains("Peak") && r.Description.split(app.getString(R.string.tracker_rest)).length == 2);
        // The distance is shown with three decimals.
        assertEquals(app.getString(R.string.tracker_distance, String.format("%.3f", r.TotalDistance)), text(R.id.textDistance));
        // The route file is already written during recording.
        assertTrue(wsr(r).isFile());
        // The profile draws climbs red and descents green; the map marks the hiker yellow.
        assertTrue(pixels(R.id.linearLayoutAltPlot, c -> Color.red(c) > 100 && Color.green(c) == 0 && Color.blue(c) == 0) > 50);
        assertTrue(pixels(R.id.linearLayoutAltPlot, c -> Color.green(c) > 100 && Color.red(c) == 0 && Color.blue(c) == 0) > 20);
        assertTrue(pixels(R.id.linearLayoutMap, c -> c == Color.YELLOW) > 50);

        click(R.id.stopButton);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming the stop ends the service and takes it out of the foreground.
        assertFalse(GpsService.IsRunning);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // Read back from the file, so this checks what was stored, not the object in memory.
        Route saved = Route.Import(FileTools.readTextFile(wsr(r).getPath()));
        assertEquals(r.Waypoints.size(), saved.Waypoints.size());
        // The stored description ends with the end-date label and a newline.
        assertTrue(saved.Description.endsWith(app.getString(R.string.tracker_enddate) + "\n"));

        // The second question asks whether to publish; yes opens the publishing screen.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(tracker).getNextStartedActivity();
        assertEquals(PublishRouteActivity.class.getName(), next.getComponent().getClassName());
        // The publishing screen gets the very route object through a static field.
        assertSame(r, PublishRouteActivity.WalkedRoute);
        assertFalse(PublishRouteActivity.IsOnEdit);
        assertTrue(tracker.isFinishing());
    }

    @Test
    public void trackerSettingsChangeTheGpsRequestsAndTheCoordinates() throws Exception {
        openTracker();
        systemStartsService();
        click(R.id.settingsButton);
        Intent settingsIntent = shadowOf(tracker).getNextStartedActivity();
        // Leaving the tracker before recording stops tracking; the service's next tick ends it.
        trackerCtl.pause().stop();
        // One second of virtual time lets the service's next tick run.
        idle(1000);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The stopped instance is destroyed and a new one built, as the system would for the next
        // start.
        service.destroy();
        newService();

        TrackerSettingsActivity settings = Robolectric.buildActivity(TrackerSettingsActivity.class, settingsIntent).setup().get();
        ((ListPreference) settings.findPreference("locationAccuracy")).setValue("2");
        ((CheckBoxPreference) settings.findPreference("checkboxCoordinateType")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("checkCoverage")).setChecked(true);
        // Menu item 0 saves, and the screen answers RESULT_OK.
        shadowOf(settings).clickMenuItem(0);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        trackerCtl.restart();
        // The result arrives between restart and resume, in the order the system delivers it.
        shadowOf(tracker).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        trackerCtl.resume();
        idle(0);

        // Resuming the tracker asked for the service again, so the new instance is started.
        systemStartsService();
        LocationRequest request = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        // Accuracy choice "2" gives requests every 10 s with a 20 m minimum distance.
        assertEquals(10000, request.getIntervalMillis());
        assertEquals(20f, request.getMinUpdateDistanceMeters(), 0);
        gps(42.5, 1000);
        waitRoutesLoaded();
        click(R.id.recButton);
        // After the checkbox, latitude is shown in degrees, minutes and seconds.
        assertEquals(app.getString(R.string.tracker_latitude, Location.convert(42.5, Location.FORMAT_SECONDS)), text(R.id.textLatitude));
        // One reading 33 m north, so the recorded route gets a point with the coverage check on.
        walk(42.5, 1000, 1, 0);
        assertTrue(RouteRecorder.GetInstance().GetWalkedRoute().HasCoverage);
    }

    @Test
    public void photoWhileRecordingJoinsTheRouteAndACancelledOneIsDeleted() throws Exception {
        // The device reports a camera, so the photo button starts a capture.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        startRecording(42.0, 1000);
        Route r = RouteRecorder.GetInstance().GetWalkedRoute();
        click(R.id.photoButton);
        Intent camera = shadowOf(tracker).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo file takes the route Id and index 0 in its name.
        assertTrue(out.getLastPathSegment().startsWith(r.Id + "_0_"));
        try (FileOutputStream jpeg = new FileOutputStream(out.getPath())) {
            jpeg.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // RESULT_OK with no data: the app finds the photo at the output path it chose.
        shadowOf(tracker).receiveResult(camera, Activity.RESULT_OK, null);
        // Adding the image runs on another thread, so this waits up to about 5 s of real time.
        for (int i = 0; i < 500 && r.Images.isEmpty(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertEquals(out.toString(), r.Images.get(0).Path);
        assertEquals("ROUTE", r.Images.get(0).RelationType);
        // The first broadcast the app sent carries the photo's URI.
        assertEquals(out, shadowOf(app).getBroadcastIntents().get(0).getData());

        click(R.id.photoButton);
        camera = shadowOf(tracker).getNextStartedActivity();
        File cancelled = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The output file already exists once the capture starts, before any result.
        assertTrue(cancelled.exists());
        shadowOf(tracker).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // A cancelled capture deletes its file, and the route keeps only the first image.
        assertFalse(cancelled.exists());
        assertEquals(1, r.Images.size());

        // A single point is no route: stopping keeps nothing.
        click(R.id.stopButton);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // With a single point, the tracker only shows a toast that nothing was saved.
        assertEquals(app.getString(R.string.tracker_routenotsaved), ShadowToast.getTextOfLatestToast());
        assertTrue(tracker.isFinishing());
        assertFalse(wsr(r).exists());
    }

    @Test
    public void editsTheDescriptionAndSuggestsAPoiWhileRecording() throws Exception {
        startRecording(42.0, 1000);
        // Two readings climbing 5 m, so the last altitude is 1010 m.
        walk(42.0, 1000, 2, 5);
        Route r = RouteRecorder.GetInstance().GetWalkedRoute();

        click(R.id.editDescButton);
        Intent edit = shadowOf(tracker).getNextStartedActivity();
        // The edit flag is set before the editor starts, and it hides the publish button.
        assertTrue(PublishRouteActivity.IsOnEdit);
        ActivityController<PublishRouteActivity> editor = Robolectric.buildActivity(PublishRouteActivity.class, edit).setup();
        EditText name = editor.get().findViewById(R.id.editTextName);
        assertEquals(r.Name, name.getText().toString());
        assertEquals(View.GONE, editor.get().findViewById(R.id.buttonPublish).getVisibility());
        name.setText("Morning walk");
        ((EditText) editor.get().findViewById(R.id.EditTextDescription)).setText("Windy ridge");
        editor.pause();  // back: leaving the screen keeps the edit
        // A cancelled result still keeps the edit, because leaving the editor already stored it.
        shadowOf(tracker).receiveResult(edit, Activity.RESULT_CANCELED, null);
        // Read back from the file to show the edit was written, not only kept in memory.
        Route saved = Route.Import(FileTools.readTextFile(wsr(r).getPath()));
        assertEquals("Morning walk", saved.Name);
        assertEquals("Windy ridge", saved.Description);

        click(R.id.suggestButton);
        Intent suggest = shadowOf(tracker).getNextStartedActivity();
        // The suggestion is not published at once.
        assertFalse(SuggestPoiActivity.AutoPublish);
        // The form gets the recorder's own last Location object through a static field.
        assertSame(RouteRecorder.GetInstance().LastLocation, SuggestPoiActivity.location);
        SuggestPoiActivity form = Robolectric.buildActivity(SuggestPoiActivity.class, suggest).setup().get();
        // The type list is the second child of the dialog's layout; item 5 becomes the POI type.
        ListView types = (ListView) ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        shadowOf(types).performItemClick(5);
        ((EditText) form.findViewById(R.id.poiname)).setText("Spring");
        // The altitude is truncated to an int, so 1010.0 m shows as "1010".
        assertEquals("" + (int) RouteRecorder.GetInstance().LastLocation.getAltitude(), ((EditText) form.findViewById(R.id.poialtitude)).getText().toString());
        form.findViewById(R.id.buttonSuggestPoi).performClick();
        // Tapping suggest finishes the form.
        assertTrue(form.isFinishing());
        shadowOf(tracker).receiveResult(suggest, Activity.RESULT_CANCELED, null);
        // The suggested POI is attached to the route's last waypoint.
        PointOfInterest poi = r.GetLastWaypoint().PointInfo;
        assertEquals("Spring", poi.Name);
        assertEquals(5, poi.Type);
        assertTrue(poi.IsNew);
        // One suggestion is counted in the shared preferences.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("suggestedPois_size", 0));

        // Described again after a rest there, the point's line is replaced, not repeated.
        WayPoint spring = r.GetLastWaypoint();
        RouteRecorder.GetInstance().SetPoiOnRouteDescription(spring);
        r.AddRestTime(null, spring.Milis + 180000);
        RouteRecorder.GetInstance().SetPoiOnRouteDescription(spring);
        // Splitting on the name gives two parts only when it appears once.
        assertEquals(r.Description, 2, r.Description.split("Spring").length);
        // 180000 ms is 3 minutes, shown as " ( 03m )".
        assertTrue(r.Description, r.Description.endsWith(" ( 03m )\n"));
    }

    @Test
    public void currentSpeedIsTheRecentOne() throws Exception {
        startRecording(42.0, 1000);
        // Thirty readings of 0.0003° every 15 s, about 33.4 m each.
        double lat = walk(42.0, 1000, 30, 0);  // 7.9 km/h
        for (int k = 1; k <= 10; k++) {  // then 4 km/h
            idle(15000);
            // 0.00015° is about 16.7 m every 15 s, about 4 km/h.
            gps(lat + k * 0.00015, 1000);
        }
        Route r = RouteRecorder.GetInstance().GetWalkedRoute();
        // One first reading plus 30 plus 10 makes 41, so every reading was kept.
        assertEquals(41, r.Waypoints.size());
        // The whole route averages about 1168 m in 600 s, about 7 km/h, so an expected 4 km/h
        // shows that only recent readings set Velocity.
        assertEquals(4.0, r.Velocity, 0.5);
    }

    @Test
    public void emergencyReturnWaitsForThePurchaseThenOffersReturnAndSharing() throws Exception {
        startRecording(42.0, 1000);
        walk(42.0, 1000, 2, 0);
        click(R.id.rollbackButton);
        // Without the purchase, no dialog was ever shown.
        assertNull("unpaid: the button does nothing", ShadowDialog.getLatestDialog());

        // The store reports the purchase; the app learns it on the expansions screen.
        IabHelper.setOwnedForTest(ExpansionsManager.getInstance(null).EmergencyReturnTag);
        // The tracker is destroyed, as when the user leaves it to buy.
        trackerCtl.pause().stop().destroy();
        main.findViewById(R.id.dashboard_button_expansions).performClick();
        // The expansions screen checks the store and learns of the purchase set above.
        Robolectric.buildActivity(PurchaseWsProActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle(0);
        idle(0);
        assertTrue(ExpansionsManager.getInstance(null).isEmergencyReturnActive());

        openTracker();  // the dashboard's "recording" button
        click(R.id.rollbackButton);
        clickDialogRow(1);  // yes
        // Answering yes opens the route navigator.
        assertEquals(RouteNavigatorActivity.class.getName(), shadowOf(tracker).getNextStartedActivity().getComponent().getClassName());

        click(R.id.rollbackButton);
        clickDialogRow(3);  // share location
        // Confirms sharing, which starts a chooser.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(tracker).getNextStartedActivity();
        // The chooser wraps the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.sharelocation_msg), send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // After two readings the last latitude is 42.0006, and 0.0006° × 3600 = 2.16 seconds, so
        // it shows as 42:0:2.16.
        assertTrue(text, text.startsWith("latitude: 42.0006 / 42:0:2.16"));
        assertTrue(text, text.contains("\"latitude\":42.0006"));
    }

    @Test
    public void continuesTheLatestRouteEndingNearbyAndStopsIntoTheRoutesList() throws Exception {
        // A route walked an hour ago, ending 100 m from here.
        Route earlier = storeRoute("Earlier", 41.999, System.currentTimeMillis() - 3600000);
        startRecording(42.0, 1000);
        // Tapping record asks whether to continue the earlier route, naming it.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.tracker_continueroute, "Earlier"), shadowOf(question).getMessage().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Route r = RouteRecorder.GetInstance().GetWalkedRoute();
        assertEquals(earlier.Id, r.Id);
        // The 3 stored points plus the current reading make 4.
        assertEquals(4, r.Waypoints.size());
        // The hour between the earlier route's end and now counts as rest, over 3400000 ms.
        assertTrue(r.TotalRestTime > 3400000);
        walk(42.0, 1000, 2, 0);
        // Two more readings make 6, all on the continued route.
        assertEquals(6, r.Waypoints.size());

        click(R.id.stopButton);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Declining to publish opens the routes list.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(RoutesActivity.class.getName(), shadowOf(tracker).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tracker.isFinishing());
        // The stored file holds all 6 points.
        assertEquals(6, Route.Import(FileTools.readTextFile(wsr(r).getPath())).Waypoints.size());
    }

    @Test
    public void airplaneModeAndDisabledGpsAskTheUser() throws Exception {
        // Both airplane mode and a disabled GPS are set before the tracker opens, so the dialogs
        // come one after the other.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        openTracker();
        AlertDialog plane = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.app_main_plane_mode), shadowOf(plane).getMessage().toString());
        // Continuing past airplane mode leads the tracker to ask for the service.
        clickDialog(DialogInterface.BUTTON_POSITIVE);  // continue
        systemStartsService();
        idle(0);
        // With the service running and GPS off, the tracker asks for the location settings.
        AlertDialog gpsOff = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.app_main_location_disabled), shadowOf(gpsOff).getMessage().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);  // location settings
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(tracker).getNextStartedActivity().getAction());

        // The user turns GPS on and comes back.
        trackerCtl.pause().stop();
        // As in the settings test, the service stops itself on its next tick and is replaced by a
        // new instance.
        idle(1000);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        newService();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        trackerCtl.restart().resume();
        idle(0);
        systemStartsService();
        gps(42.0, 1000);
        // One reading after GPS comes back makes the recorder ready.
        assertTrue(RouteRecorder.GetInstance().IsReadyForRecording());

        // "Back" in the airplane-mode dialog leaves the tracker.
        trackerCtl.pause().stop().destroy();
        // Airplane mode is still on, so the new tracker asks again.
        openTracker();
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // Declining the airplane-mode dialog finishes the tracker.
        assertTrue(tracker.isFinishing());
    }

    @Test
    public void offlineMapsSettingsFromTheTracker() throws Exception {
        openTracker();
        systemStartsService();
        gps(42.0, 1000);
        click(R.id.offlineMapsButton);
        Intent om = shadowOf(tracker).getNextStartedActivity();
        ActivityController<TrackeOMSettingsActivity> omCtl = Robolectric.buildActivity(TrackeOMSettingsActivity.class, om).setup();
        TrackeOMSettingsActivity settings = omCtl.get();
        ListPreference type = (ListPreference) settings.findPreference(TrackeOMSettingsActivity.KEY_PREF_MAPTYPE);
        assertTrue(Arrays.asList(type.getEntryValues()).contains("OpenCycleMapProvider"));
        // What the list dialog does on a pick.
        assertTrue(type.getOnPreferenceChangeListener().onPreferenceChange(type, "OpenCycleMapProvider"));
        ((CheckBoxPreference) settings.findPreference("offlineMapsEnabled")).setChecked(false);
        // Menu item 0 saves the screen.
        shadowOf(settings).clickMenuItem(0);
        omCtl.pause().stop().destroy();
        // The tracker gets RESULT_OK, after which the manager and Metrics show the choices.
        shadowOf(tracker).receiveResult(om, Activity.RESULT_OK, null);
        assertEquals("OpenCycleMapProvider", OfflineMapsMgr.GetSelectedMapType());
        assertFalse(Metrics.IsOfflineMapsEnabled);
    }

    @Test
    public void gpsSwitchedOffWhileRecordingResumesAfterTheLocationSettings() throws Exception {
        startRecording(42.0, 1000);
        walk(42.0, 1000, 1, 0);
        // Switching GPS off while recording makes the tracker open the location settings by
        // itself.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle(0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(tracker).getNextStartedActivity().getAction());
        trackerCtl.pause().stop();
        // 12 s of virtual time pass before the service stops itself while recording.
        idle(12000);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        newService();

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        trackerCtl.restart().resume();
        idle(0);
        systemStartsService();
        walk(42.0003, 1000, 2, 0);
        // One first reading, one walking reading and two more after GPS returns make 4 on the same
        // route.
        assertEquals(4, RouteRecorder.GetInstance().GetWalkedRoute().Waypoints.size());
    }

    @Test
    public void aServiceDestroyedAndStartedAgainKeepsOneTimer() throws Exception {
        openTracker();
        systemStartsService();
        // The first instance is destroyed and a second one started.
        service.destroy();
        newService();
        service.startCommand(0, 1);
        // The countdown while waiting for a reading, in seconds.
        int waiting = RouteRecorder.GetInstance().GetRestingTime();
        idle(10500);  // one tick a second while waiting for a fix
        // Exactly 10 less after 10.5 s; a timer left over from the destroyed instance would make
        // it drop by about 20.
        assertEquals(waiting - 10, RouteRecorder.GetInstance().GetRestingTime());
    }

    @Test
    public void onlyARecentRouteEndingNearbyIsOfferedToContinue() throws Exception {
        Route old = storeRoute("Six days ago", 42.0, System.currentTimeMillis() - 6 * 86400000L);
        // 0.0027° of latitude is about 300 m north of the start.
        Route far = storeRoute("300 m away", 42.0027, System.currentTimeMillis() - 3600000);
        startRecording(42.0, 1000);
        // No continue question at all: the old route and the far route are not offered.
        assertNull(ShadowDialog.getLatestDialog());
        String id = RouteRecorder.GetInstance().GetWalkedRoute().Id;
        assertNotEquals(old.Id, id);
        // Recording starts a new route, not either stored one.
        assertNotEquals(far.Id, id);
    }

    @Test
    public void unusableFixesAreNotRecordedAndNoFixEndsInTheErrorDialog() throws Exception {
        openTracker();
        systemStartsService();
        // Accuracy 80 m is shown as the reason the reading is not used.
        shadowOf(lm).simulateLocation(fix(42.0, 1000, 80));
        idle(1000);
        assertTrue(text(R.id.textViewMsgDetails).contains(app.getString(R.string.tracker_impaccuracy, 80)));
        Location noAltitude = fix(42.001, 1000, 8);
        // The same reading with no altitude is not usable either.
        noAltitude.removeAltitude();
        shadowOf(lm).simulateLocation(noAltitude);
        idle(1000);
        gps(42.002, 0.5);  // below 1 m
        // After three unusable readings the recorder is still not ready.
        assertFalse(RouteRecorder.GetInstance().IsReadyForRecording());

        // 120 s with no usable reading ends in the error dialog.
        idle(120000);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.app_main_location_error), shadowOf(error).getMessage().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);  // try again
        // Trying again starts the 120 s countdown anew.
        assertEquals(120, RouteRecorder.GetInstance().GetRestingTime());
        idle(1000);
        gps(42.003, 1000);
        // One usable reading makes the recorder ready.
        assertTrue(RouteRecorder.GetInstance().IsReadyForRecording());

        // Record tapped just after a poor fix without altitude: the route begins at the next fix.
        idle(15000);
        // Accuracy 80 m and altitude 0 make a reading that is not usable.
        shadowOf(lm).simulateLocation(fix(42.0032, 0, 80));
        idle(10);
        waitRoutesLoaded();
        click(R.id.recButton);
        assertTrue(RouteRecorder.GetInstance().IsRecording());
        walk(42.0032, 1000, 2, 0);
        // Only the two walking readings make up the route, so neither the earlier ready reading
        // nor the poor one begins it.
        assertEquals(2, RouteRecorder.GetInstance().GetWalkedRoute().Waypoints.size());
    }
}
