package daltatra.lanmeLio.namespace;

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
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import daltatra.lanmeLio.namespace.mvp.views.activities.PurchaseWsProActivity;
import daltatra.lanmeLio.namespace.services.gps_service.GpsService;
import lanmeLio.namespace.common.billing.IabHelper;
import lanmeLio.namespace.common.engines.ExpansionsManager;
import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.engines.RouteRecorder;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.PointOfInterest;
import lanmeLio.namespace.common.entities.Route;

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
    private final long elapsed0 = SystemClock.elapsedRealtime();

    @Before
    public void setUp() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        for (Class<?> c : new Class<?>[]{RouteRecorder.class, RouteManager.class, ExpansionsManager.class, PointOfInterestMgr.class})
            setStatic(c, c == ExpansionsManager.class ? "_instance" : "_instance", null);
        app = RuntimeEnvironment.getApplication();
        // No map tiles from the outside.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("offlineMapsOnFlyEnabled", false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        newService();
    }

    @After
    public void tearDown() {
        service.destroy();
        GpsService.setSettings(1, false);
        IabHelper.clearOwnedForTest();
        lanmeLio.namespace.common.engines.LocationEngine.CoordinateType = false;
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The service instance the system creates next, and its binder. */
    private void newService() {
        service = Robolectric.buildService(GpsService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsService.class), service.get().onBind(null));
    }

    /** Plays the system: starts the service the app asked for (binds are recorded there too). */
    private void systemStartsService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the tracker starts GpsService", started);
        while (shadowOf(app).getNextStartedService() != null) ;
        service.withIntent(started).startCommand(0, 1);
        assertEquals(230682, shadowOf(service.get()).getLastForegroundNotificationId());
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Location fix(double lat, double alt, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(1.0);
        l.setAltitude(alt);
        l.setAccuracy(accuracy);
        // The app reads the wall clock; fixes carry the simulated time on top of it.
        l.setTime(System.currentTimeMillis() + SystemClock.elapsedRealtime() - elapsed0);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private void gps(double lat, double alt) {
        shadowOf(lm).simulateLocation(fix(lat, alt, 8));
        idle(10);
    }

    /** Walks north one fix every 15 s: 0.0003° (33 m) and climb metres a fix. */
    private double walk(double lat, double alt, int fixes, double climb) {
        for (int k = 1; k <= fixes; k++) {
            idle(15000);
            gps(lat + k * 0.0003, alt + k * climb);
        }
        return lat + fixes * 0.0003;
    }

    /** Stands still: fixes jitter 13 m around lat with a poorer accuracy. */
    private void rest(double lat, double alt, int fixes) {
        for (int k = 0; k < fixes; k++) {
            idle(15000);
            shadowOf(lm).simulateLocation(fix(lat + (k % 2 == 0 ? 0.00012 : -0.00012), alt, 20));
            idle(10);
        }
    }

    private void waitRoutesLoaded() throws InterruptedException {
        for (int i = 0; i < 500 && !RouteManager.GetInstance().RoutesLoaded; i++) {
            Thread.sleep(10);
            idle(0);
        }
    }

    /** Dashboard → track button; the system starts the service the tracker asked for. */
    private void openTracker() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View track = main.findViewById(R.id.dashboard_button_track);
        if (track.getVisibility() != View.VISIBLE)
            track = main.findViewById(R.id.dashboard_button_track_recording);
        track.performClick();
        trackerCtl = Robolectric.buildActivity(TrackerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        tracker = trackerCtl.get();
        idle(0);
    }

    /** Tracker open, first fix at (lat, alt), record tapped. */
    private void startRecording(double lat, double alt) throws InterruptedException {
        openTracker();
        systemStartsService();
        gps(lat, alt);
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
        layout.getChildAt(n).performClick();
        idle(0);
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private File wsr(Route r) {
        return new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_main_photo_folder) + "/" + r.Id + ".wsr");
    }

    @Test
    public void recordsATrackWithRestAndSummitThenStopsIntoPublishing() throws Exception {
        PointOfInterestMgr.GetInstance().AddSuggestedPoi(new PointOfInterest("p1", "Peak", 42.0030, 1.0, 1050, 0));
        openTracker();
        systemStartsService();
        gps(42.0, 1000);
        assertEquals(View.VISIBLE, tracker.findViewById(R.id.linearLayoutReady).getVisibility());
        waitRoutesLoaded();
        click(R.id.recButton);
        assertTrue(RouteRecorder.GetInstance().IsRecording());
        assertEquals(View.VISIBLE, tracker.findViewById(R.id.RelativeLayoutRecording).getVisibility());

        // Pocket: the tracker goes to the background, the service keeps recording.
        trackerCtl.pause().stop();
        double lat = walk(42.0, 1000, 20, 5);
        rest(lat, 1100, 16);
        walk(lat, 1100, 10, -5);
        Notification ascent = notification(230683);
        assertEquals(app.getString(R.string.tracker_justascended) + "Peak ( 1050m )", ascent.extras.getString(Notification.EXTRA_TEXT));

        // Tapping the recording notification brings the tracker back.
        Intent[] stack = shadowOf(notification(230682).contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        trackerCtl.restart().newIntent(stack[1]).resume();
        idle(0);

        Route r = RouteRecorder.GetInstance().GetWalkedRoute();
        assertEquals(1.0, r.TotalDistance, 0.05);
        assertTrue(r.TotalRestTime >= 150000);
        assertTrue(r.DesnivelPos > 50 && r.DesnivelNeg < -10);
        assertTrue(r.AvgVelocity > 5 && r.AvgVelocity < 10);
        assertTrue(r.Description, r.Description.contains("Peak") && r.Description.contains(app.getString(R.string.tracker_rest)));
        assertEquals(app.getString(R.string.tracker_distance, String.format("%.3f", r.TotalDistance)), text(R.id.textDistance));
        assertTrue(wsr(r).isFile());

        click(R.id.stopButton);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(GpsService.IsRunning);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        Route saved = Route.Import(lanmeLio.namespace.common.util.FileTools.readTextFile(wsr(r).getPath()));
        assertEquals(r.Waypoints.size(), saved.Waypoints.size());
        assertTrue(saved.Description.endsWith(app.getString(R.string.tracker_enddate) + "\n"));

        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(tracker).getNextStartedActivity();
        assertEquals(PublishRouteActivity.class.getName(), next.getComponent().getClassName());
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
        idle(1000);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        newService();

        TrackerSettingsActivity settings = Robolectric.buildActivity(TrackerSettingsActivity.class, settingsIntent).setup().get();
        ((ListPreference) settings.findPreference("locationAccuracy")).setValue("2");
        ((android.preference.CheckBoxPreference) settings.findPreference("checkboxCoordinateType")).setChecked(true);
        shadowOf(settings).clickMenuItem(0);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        trackerCtl.restart();
        shadowOf(tracker).receiveResult(settingsIntent, Activity.RESULT_OK, null);
        trackerCtl.resume();
        idle(0);

        systemStartsService();
        android.location.LocationRequest request = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(10000, request.getIntervalMillis());
        assertEquals(20f, request.getMinUpdateDistanceMeters(), 0);
        gps(42.5, 1000);
        waitRoutesLoaded();
        click(R.id.recButton);
        assertEquals(app.getString(R.string.tracker_latitude, Location.convert(42.5, Location.FORMAT_SECONDS)), text(R.id.textLatitude));
    }
}
