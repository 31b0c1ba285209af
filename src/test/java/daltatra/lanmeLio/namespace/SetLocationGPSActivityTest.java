/*
 * Tests SetLocationGPSActivity opened from the hub under the possible provider states. With GPS
 * off and the network on, a dialog offers the system settings or goes on with a network fix. With
 * no provider at all it ends on a dialog that closes the screen. With GPS on but no fix, a
 * countdown runs and then an error dialog offers a retry. Time moves by idling the Robolectric
 * main looper.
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
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

import lanmeLio.namespace.common.engines.GpsEngine;

@RunWith(RobolectricTestRunner.class)
public class SetLocationGPSActivityTest {

    @After
    public void tearDown() {
        // The GpsEngine singleton outlives the test, so it is turned off and the default exception
        // handler is cleared.
        GpsEngine.GetInstance(RuntimeEnvironment.getApplication(), null).DisableGPS();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * The permission is granted before the shadow is returned, so the engine can register with the
     * location service.
     */
    private static ShadowLocationManager locationManager() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** The GPS screen as the hub's GPS button opens it. */
    private static SetLocationGPSActivity openFromHub() {
        SetLocationActivity hub = Robolectric.buildActivity(SetLocationActivity.class).setup().get();
        hub.findViewById(R.id.dashboard_button_gps).performClick();
        // The GPS screen is built from the intent the hub started, so it sees whatever the hub put
        // in it.
        SetLocationGPSActivity gps = Robolectric.buildActivity(SetLocationGPSActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return gps;
    }

    /**
     * Checks that the latest alert dialog is showing the given message and returns it so its
     * buttons can be pressed.
     */
    private static AlertDialog dialogSaying(SetLocationGPSActivity gps, int message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(gps.getString(message), shadowOf(d).getMessage().toString());
        return d;
    }

    @Test
    public void gpsOffOffersSettingsOrContinuesWithTheNetwork() {
        ShadowLocationManager lm = locationManager();
        // GPS off while the network is on leads to the "GPS disabled" dialog rather than the
        // "location disabled" one.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        SetLocationGPSActivity gps = openFromHub();
        AlertDialog d = dialogSaying(gps, R.string.app_main_gps_disabled);

        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the system location source settings.
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(gps).getNextStartedActivity().getAction());

        // The negative button goes on with the network provider; the screen still accepts a fix
        // with 40 m accuracy from it.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(42.6); fix.setLongitude(1.4); fix.setAccuracy(40);
        lm.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gps.isFinishing());
        assertTrue(SetLocationGPSActivity.LocationCommited);
        assertEquals(42.6, SetLocationGPSActivity.Location.getLatitude(), 0);
        // A network fix carries no altitude, so AltitudeSetted stays false.
        assertFalse(SetLocationGPSActivity.AltitudeSetted);
    }

    @Test
    public void noProviderOrNoFixEndInTheirDialogs() {
        ShadowLocationManager lm = locationManager();
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        SetLocationGPSActivity gps = openFromHub();
        // With both providers off, the negative button of the "location disabled" dialog closes
        // the GPS screen.
        dialogSaying(gps, R.string.app_main_location_disabled).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gps.isFinishing());

        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps = openFromHub();
        // GPS is enabled but no fix is ever simulated; after 30 seconds the message shows the
        // remaining seconds, which are under 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(GpsEngine.RestingSecs < 100);
        assertEquals(gps.getString(R.string.app_main_location_get) + " - " + GpsEngine.RestingSecs + "s", ((TextView) gps.findViewById(R.id.textViewMsg)).getText().toString());
        // After 95 more seconds, 125 in all, the wait has run out: the engine is off and the error
        // dialog is up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(95));
        AlertDialog d = dialogSaying(gps, R.string.app_main_location_error);
        assertFalse(GpsEngine.IsEnabled);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button retries, which turns the engine back on and keeps the screen open.
        assertTrue(GpsEngine.IsEnabled);
        assertFalse(gps.isFinishing());
    }
}
