/*
 * Tests the dashboard, MainActivity, against stub SOAP services that each test starts and whose
 * answers it sets: the screens its buttons open, the version check and its header page, the
 * start-up permission request through Dexter, and the app rater's counters in SharedPreferences.
 * setUp zeroes lastVersionCheckMillis so the first launch in each test asks the server. tearDown
 * stops the server and puts back what the dashboard sets as statics: the version-check results,
 * the version-send interval, the engine singletons, the engine location and the default crash
 * handler.
 */
package daltatra.lanmeLio.namespace;

import static daltatra.lanmeLio.namespace.TestSupport.resetSingletons;
import static daltatra.lanmeLio.namespace.TestSupport.setStatic;
import static daltatra.lanmeLio.namespace.TestSupport.startSoapServices;
import static daltatra.lanmeLio.namespace.TestSupport.stopSoapServices;
import static daltatra.lanmeLio.namespace.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import lanmeLio.namespace.common.engines.AscendedPoisManager;
import lanmeLio.namespace.common.engines.DaltaTraAPI;
import lanmeLio.namespace.common.engines.ExpansionsManager;
import lanmeLio.namespace.common.engines.GetLatestVersionTask;
import lanmeLio.namespace.common.engines.LocationEngine;
import lanmeLio.namespace.common.engines.NotificationsManager;
import lanmeLio.namespace.common.engines.RouteRecorder;
import lanmeLio.namespace.common.util.Metrics;
import stubservers.SoapServices;

import daltatra.lanmeLio.namespace.mvp.views.activities.PurchaseWsProActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The stub server; tests shape its answers with setRequiredVersion, setHeaderPage and
     * addExpansion.
     */
    private SoapServices server;

    @Before
    public void setUp() throws Exception {
        server = startSoapServices();
        setStatic(MainActivity.class, "lastVersionCheckMillis", 0L);
    }

    @After
    public void tearDown() throws Exception {
        stopSoapServices(server);
        // The version check leaves its results here; 3600000 ms, one hour, is the interval the
        // header test sees changed.
        GetLatestVersionTask.ShowUrl = "";
        GetLatestVersionTask.MustUpdate = false;
        Metrics.SendAppVersionInterval = 3600000;
        resetSingletons(ExpansionsManager.class, RouteRecorder.class, DaltaTraAPI.class,
                AscendedPoisManager.class, NotificationsManager.class);
        LocationEngine.Location = null;
        // Clears the default crash handler that the activities installed.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private static MainActivity launch() {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Class<?> opened(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each call yields the next one
        // started.
        return classOf(shadowOf(from).getNextStartedActivity());
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // A component that cannot be loaded fails the test as an assertion.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void dashboardButtonsOpenTheirScreens() throws Exception {
        MainActivity main = launch();
        // buttons and screens are paired by index.
        int[] buttons = {R.id.dashboard_button_track, R.id.dashboard_button_routes, R.id.dashboard_button_expansions,
                R.id.dashboard_button_suggest, R.id.dashboard_button_sharelocation};
        Class<?>[] screens = {TrackerActivity.class, RoutesActivity.class, PurchaseWsProActivity.class,
                SuggestPoiActivity.class, ShareLocationActivity.class};
        for (int i = 0; i < screens.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertSame(screens[i], opened(main));
        }
        // From the dashboard the suggestion screen publishes automatically and is given no
        // location.
        assertTrue(SuggestPoiActivity.AutoPublish);
        assertNull(SuggestPoiActivity.location);

        // Play: a location first (here typed in), then the summit viewer at it.
        main.findViewById(R.id.dashboard_button_play).performClick();
        Intent setLocationIntent = shadowOf(main).getNextStartedActivity();
        SetLocationActivity setLocation = Robolectric.buildActivity(SetLocationActivity.class, setLocationIntent).setup().get();
        setLocation.findViewById(R.id.dashboard_button_manual).performClick();
        Intent manual = shadowOf(setLocation).getNextStartedActivity();
        Location typed = new Location("manual");
        // The typed location is placed before the manual screen's result is delivered, as that
        // screen would leave it.
        SetLocationManualActivity.Location = typed;
        shadowOf(setLocation).receiveResult(manual, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(setLocation.isFinishing());
        // Once the location screen returns OK, the dashboard opens the viewer, and the engine
        // holds the typed location object itself.
        shadowOf(main).receiveResult(setLocationIntent, Activity.RESULT_OK, null);
        assertSame(GoSummitActivity.class, opened(main));
        assertSame(typed, LocationEngine.Location);

        // While a route is recorded the track button gives way to the recording one.
        RouteRecorder.GetInstance().StartRecording(null);
        // A new dashboard, built while a route is recorded, hides the track button and shows the
        // recording one.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.dashboard_button_track).getVisibility());
        main.findViewById(R.id.dashboard_button_track_recording).performClick();
        assertSame(TrackerActivity.class, opened(main));

        // The federation button shows once the user's expansions say so.
        View fmm = main.findViewById(R.id.dashboard_button_fmmservices);
        assertEquals(View.GONE, fmm.getVisibility());
        // An expansion for ticket t1 that ends one day (86400000 ms) from now; setting that ticket
        // is what makes the dashboard ask for expansions.
        server.addExpansion("t1", "IsFederatedFMM", System.currentTimeMillis() + 86400000L);
        DaltaTraAPI.GetInstance().SetTicket("t1");
        waitFor(() -> fmm.getVisibility() == View.VISIBLE);
        fmm.performClick();
        assertSame(FmmServicesActivity.class, opened(main));
    }

    @Test
    public void versionCheckAsksToUpdateOrSetsTheHeader() throws Exception {
        // Requiring version 2.0 makes the launch show the update dialog; its positive button opens
        // the app's store page.
        server.setRequiredVersion("2.0");
        MainActivity main = launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dashboard_update_msg), shadowOf(update).getMessage());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=daltatra.lanmeLio.namespace", store.getDataString());

        server.setRequiredVersion(null);
        String page = "http://header.example/news";
        // The header's height 300, its top margin 12 and the 60-minute send interval are read back
        // below.
        server.setHeaderPage(page, 30, 300, 12, true, 60);
        // Without this, the first launch's check would count as recent and the second launch would
        // not ask the server again.
        setStatic(MainActivity.class, "lastVersionCheckMillis", 0L);
        MainActivity main2 = launch();
        waitFor(() -> page.equals(shadowOf(main2.webView).getLastLoadedUrl()));
        main = main2;
        View header = main.findViewById(R.id.headerContainer);
        assertEquals(View.GONE, header.getVisibility()); // shown once the page has loaded
        assertEquals(300, header.getLayoutParams().height);
        assertEquals(12, ((RelativeLayout.LayoutParams) header.getLayoutParams()).topMargin);
        assertEquals(60 * 60000, Metrics.SendAppVersionInterval);
        // The header appears only once the page has finished loading, which is triggered here by
        // calling the client by hand.
        shadowOf(main.webView).getWebViewClient().onPageFinished(main.webView, page);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, header.getVisibility());
        main.findViewById(R.id.imageButtonHideHeader).performClick();
        assertEquals(View.GONE, header.getVisibility());
    }

    @Test
    public void permissionsAtStartReachTheCallbacks() throws Exception {
        // Dexter keeps the application of the test that first initialised it.
        setStatic(Dexter.class, "instance", null);
        Dexter.initialize(RuntimeEnvironment.getApplication());

        // Creating the dashboard starts DexterActivity, which makes the permission request.
        DexterActivity dexter = startedDexter();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        // Every permission is answered as denied: the dashboard shows its toast and the Dexter
        // screen finishes.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dexter.getString(R.string.dashboard_permissions_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(dexter.isFinishing());

        // With the permissions already granted, no request is made, the screen finishes and no
        // further toast is shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int toasts = ShadowToast.shownToastCount();
        dexter = startedDexter();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(dexter).getLastRequestedPermission());
        assertTrue(dexter.isFinishing());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    private static DexterActivity startedDexter() {
        // create is enough: it already starts the Dexter screen.
        Robolectric.buildActivity(MainActivity.class).create();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertSame(DexterActivity.class, classOf(intent));
        return Robolectric.buildActivity(DexterActivity.class, intent).setup().get();
    }

    @Test
    public void appRaterAsksAfterFiveLaunchesAndFiveDays() {
        // The rater counts launches and the first launch date in the apprater preferences.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(1, prefs.getLong("launch_count", 0));
        assertNull(ShadowDialog.getLatestDialog());

        long day = 24 * 3600 * 1000L;
        // Nine earlier launches make this one the tenth, but with only four days since the first
        // launch no dialog is shown: both thresholds must be passed.
        prefs.edit().putLong("launch_count", 9).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * day).commit();
        Robolectric.buildActivity(MainActivity.class).create();
        assertNull(ShadowDialog.getLatestDialog()); // ten launches, but four days

        // Six days since the first launch with the launch count already past five, so this launch
        // shows the dialog.
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 6 * day).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // The dialog's buttons are in the first child of its content; the fourth one is "no".
        ViewGroup buttons = (ViewGroup) ((ViewGroup) rate.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(main.getString(R.string.rate_this_app_no), ((android.widget.Button) buttons.getChildAt(3)).getText().toString());
        buttons.getChildAt(3).performClick();
        assertFalse(rate.isShowing());
        assertTrue(prefs.getBoolean("dontshowagain", false));

        // After the reset any dialog would be new; dontshowagain stops it, yet the launch is still
        // counted, making 11.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).create();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(11, prefs.getLong("launch_count", 0));
    }
}
