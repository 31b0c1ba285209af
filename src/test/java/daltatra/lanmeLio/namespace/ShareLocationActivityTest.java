/*
 * Tests the share-location screen from the dashboard. open() lets the GPS screen that the share
 * screen starts either deliver a fix or be backed out of, and then hands its result to the share
 * screen. The tests then send a warning with the fix, export it as JSON, and import a JSON
 * location as a suggested point of interest, which is stored in the "suggestedPois" preference
 * array. A failed import keeps the screen open and stores nothing.
 */
package daltatra.lanmeLio.namespace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import lanmeLio.namespace.common.engines.GpsEngine;
import lanmeLio.namespace.common.entities.PointOfInterest;
import lanmeLio.namespace.common.util.ArrayTools;

@RunWith(RobolectricTestRunner.class)
public class ShareLocationActivityTest {

    @After
    public void tearDown() {
        // The GpsEngine singleton is turned off and the default exception handler cleared, so
        // neither carries into the next test.
        GpsEngine.GetInstance(RuntimeEnvironment.getApplication(), null).DisableGPS();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Opens the screen from the dashboard and lets the GPS screen it starts commit fix (null: none). */
    private static ShareLocationActivity open(Location fix) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.dashboard_button_sharelocation).performClick();
        ShareLocationActivity share = Robolectric.buildActivity(ShareLocationActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Intent gpsIntent = shadowOf(share).getNextStartedActivity();
        assertEquals(SetLocationGPSActivity.class.getName(), gpsIntent.getComponent().getClassName());
        // The controller is kept so the GPS screen can be paused after it finishes, as if the
        // share screen had come back to the front.
        ActivityController<SetLocationGPSActivity> gpsController = Robolectric.buildActivity(SetLocationGPSActivity.class, gpsIntent).setup();
        SetLocationGPSActivity gps = gpsController.get();
        if (fix != null) {
            LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).simulateLocation(fix);
        } else
            gps.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gps.isFinishing());
        gpsController.pause();
        // A one-off fetch: GPS is off again.
        assertFalse(GpsEngine.IsEnabled);
        // The result code is 0; the share screen reads the fix from statics, and with none set it
        // closes.
        shadowOf(share).receiveResult(gpsIntent, 0, null);
        return share;
    }

    private static Location fix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The altitude has a fraction, so the tests can tell whether it is truncated in the
        // warning text or kept in the JSON export.
        fix.setLatitude(42.61); fix.setLongitude(1.4); fix.setAltitude(812.6); fix.setAccuracy(4);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /**
     * Sharing goes through a chooser; the text is read from the ACTION_SEND intent wrapped inside
     * it.
     */
    private static String sharedText(ShareLocationActivity share) {
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Types text into the dialog's EditText when text is non-null, presses the given button, and
     * idles the looper so the click's follow-up work runs.
     */
    private static AlertDialog answer(String text, int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null)
            ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    @Test
    public void sendsExportsAndImportsTheFix() {
        ShareLocationActivity share = open(fix());
        assertEquals(42.61, ShareLocationActivity.location.getLatitude(), 0);

        share.findViewById(R.id.buttonSendWarnLocation).performClick();
        answer("Help", DialogInterface.BUTTON_POSITIVE);
        String warn = sharedText(share);
        // The warning starts with the typed message, then the latitude in decimal and in
        // degrees:minutes:seconds (42.61 is 42:36:36).
        assertTrue(warn, warn.startsWith("Help\nlatitude: 42.61 / 42:36:36"));
        // The altitude is cut to whole meters, so 812.6 becomes 812.
        assertTrue(warn, warn.contains("Altitude: 812 meters"));

        share.findViewById(R.id.buttonExportLocation).performClick();
        // The export keeps the full altitude and writes the accuracy as a float, with the key
        // names spelled as shown.
        assertEquals("DaltaTra Exported Location:\n{\"latitude\":42.61,\"Longitude\":1.4,\"Altitude\":812.6,\"Accuraccy\":4.0}", sharedText(share));

        share.findViewById(R.id.buttonImportLocation).performClick();
        // The import asks twice: first for the JSON, then for the point's name.
        answer("{\"latitude\":42.7,\"Longitude\":1.5,\"Altitude\":-1.0,\"Accuraccy\":3.0}", DialogInterface.BUTTON_POSITIVE);
        answer("Crevasse", DialogInterface.BUTTON_POSITIVE);
        assertTrue(share.isFinishing());
        String[] stored = ArrayTools.loadArray(WSApplication.AppSharedPrefs, "suggestedPois");
        assertEquals(1, stored.length);
        PointOfInterest poi = PointOfInterest.Import(stored[0]);
        assertEquals("Crevasse", poi.Name);
        assertEquals(42.7, poi.latitude, 0);
        // A missing (negative) altitude takes the shared fix's one.
        assertEquals(812, poi.altitude);
        // The imported point gets Type 8, and it is new, suggested and not public.
        assertEquals(8, poi.Type);
        assertTrue(poi.IsNew && poi.IsSuggested && !poi.IsPublic);
    }

    @Test
    public void noFixClosesTheScreenAndABadImportKeepsIt() {
        // A share screen that never gets a fix closes itself.
        assertTrue(open(null).isFinishing());
        ShareLocationActivity share = open(fix());
        share.findViewById(R.id.buttonImportLocation).performClick();
        answer("not json", DialogInterface.BUTTON_POSITIVE);
        // A bad JSON still leads to the name dialog; confirming it unchanged ends in the "IMPORT
        // ERROR!!" toast.
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals("IMPORT ERROR!!", ShadowToast.getTextOfLatestToast());
        assertFalse(share.isFinishing());
        assertEquals(0, ArrayTools.loadArray(WSApplication.AppSharedPrefs, "suggestedPois").length);
    }
}
