/*
 * Runs the location hub's GPS path from start to finish. The hub opens the GPS screen, a fix with
 * no altitude is simulated, and the GPS screen finishes. The hub then gets the result, runs the
 * altitude look-up in the background, and commits the fix once the look-up finds nothing.
 */
package daltatra.lanmeLio.namespace;

import static daltatra.lanmeLio.namespace.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lanmeLio.namespace.common.engines.GpsEngine;
import lanmeLio.namespace.common.engines.LocationEngine;

@RunWith(RobolectricTestRunner.class)
public class SetLocationActivityTest {

    @After
    public void tearDown() {
        // GpsEngine is a shared singleton, so it is turned off after each test; otherwise
        // IsEnabled would carry into the next test.
        GpsEngine.GetInstance(RuntimeEnvironment.getApplication(), null).DisableGPS();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void gpsFixWithoutAltitudeIsCommittedOnceTheLookUpFails() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SetLocationActivity hub = Robolectric.buildActivity(SetLocationActivity.class).setup().get();
        hub.findViewById(R.id.dashboard_button_gps).performClick();
        Intent next = shadowOf(hub).getNextStartedActivity();
        SetLocationGPSActivity gps = Robolectric.buildActivity(SetLocationGPSActivity.class, next).setup().get();
        // Idling the main looper runs the work the GPS screen posted at start-up, so the engine is
        // listening before the fix is simulated.
        shadowOf(Looper.getMainLooper()).idle();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The fix has no altitude, which is why AltitudeSetted stays false below.
        fix.setLatitude(42.6); fix.setLongitude(1.4); fix.setAccuracy(5);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gps.isFinishing());
        assertFalse(SetLocationGPSActivity.AltitudeSetted);
        // KeepAlive (the hub's default) leaves the engine on for the next screen.
        assertTrue(GpsEngine.IsEnabled);

        // The result code is 0, and the hub still commits, because the location reaches it through
        // statics.
        shadowOf(hub).receiveResult(next, 0, null);
        // The altitude look-up runs in the background and finds nothing.
        waitFor(hub::isFinishing);
        assertEquals(42.6, SetLocationActivity.SettedLocation.getLatitude(), 0);
        assertFalse(SetLocationActivity.SettedLocation.hasAltitude());
        assertTrue(LocationEngine.IsGpsLocation);
        // Once the location is committed, LocationEngine.Location is cleared and only the
        // IsGpsLocation flag stays set.
        assertNull(LocationEngine.Location);
    }
}
