/*
 * Tests manual coordinate entry. The first test uses degrees:minutes:seconds mode, switched on by
 * a preference, and follows the entered location back to the hub. The second test uses decimal
 * mode and checks that each field rejects text in that form with its own error message. Typed
 * values are read when the confirm button, buttonSetLocationOnError, is pressed, and the parsed
 * location is left in SetLocationManualActivity.Location.
 */
package daltatra.lanmeLio.namespace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import lanmeLio.namespace.common.engines.LocationEngine;

@RunWith(RobolectricTestRunner.class)
public class SetLocationManualActivityTest {

    @After
    public void tearDown() {
        // The first test switches LocationEngine.CoordinateType on, so it is turned back to
        // decimal mode here.
        LocationEngine.CoordinateType = false;
    }

    private static String text(SetLocationManualActivity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static void type(SetLocationManualActivity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    @Test
    public void degreesMinutesSecondsPickReachesTheHub() {
        // commit() writes the preference before the hub is built, so the screens open in
        // degrees:minutes:seconds mode.
        WSApplication.AppSharedPrefs.edit().putBoolean("checkboxCoordinateType", true).commit();
        SetLocationActivity hub = Robolectric.buildActivity(SetLocationActivity.class).setup().get();
        hub.findViewById(R.id.dashboard_button_manual).performClick();
        Intent next = shadowOf(hub).getNextStartedActivity();
        SetLocationManualActivity manual = Robolectric.buildActivity(SetLocationManualActivity.class, next).setup().get();
        // The default location shows as 42:30:0 and 1:30:0, which are 42.5 and 1.5 degrees.
        assertEquals("42:30:0", text(manual, R.id.editTextSetLat));
        assertEquals("1:30:0", text(manual, R.id.editTextSetLon));
        assertEquals("1000", text(manual, R.id.editTextSetAlt));

        // 42:36:36 is 42 + 36/60 + 36/3600 = 42 + 0.6 + 0.01 = 42.61.
        type(manual, R.id.editTextSetLat, "42:36:36");
        // The minus sign applies to the whole value even when the degrees are 0: -(30/60 +
        // 36/3600) = -0.51.
        type(manual, R.id.editTextSetLon, "-0:30:36");
        // A comma is accepted as the decimal mark, so "2500,5" becomes 2500.5.
        type(manual, R.id.editTextSetAlt, "2500,5");
        manual.findViewById(R.id.buttonSetLocationOnError).performClick();
        assertTrue(manual.isFinishing());

        // The hub reads the location from the static, so the result code 0 does not stop it from
        // committing.
        shadowOf(hub).receiveResult(next, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hub.isFinishing());
        assertEquals(42.61, SetLocationActivity.SettedLocation.getLatitude(), 1e-9);
        assertEquals(-0.51, SetLocationActivity.SettedLocation.getLongitude(), 1e-9);
        assertEquals(2500.5, SetLocationActivity.SettedLocation.getAltitude(), 0);
        assertFalse(LocationEngine.IsGpsLocation);
        // Once the hub has taken the location, the manual screen's static is cleared.
        assertNull(SetLocationManualActivity.Location);
    }

    @Test
    public void decimalModeRejectsDegreesAndEachBadFieldSaysWhich() {
        SetLocationManualActivity manual = Robolectric.buildActivity(SetLocationManualActivity.class).setup().get();
        assertEquals("42.5", text(manual, R.id.editTextSetLat));
        // Each row pairs a field with the message its own bad value must produce.
        int[][] cases = {
                {R.id.editTextSetLat, R.string.app_main_location_seterror_lat},
                {R.id.editTextSetLon, R.string.app_main_location_seterror_long},
                {R.id.editTextSetAlt, R.string.app_main_location_seterror_alt}};
        for (int[] c : cases) {
            String old = text(manual, c[0]);
            type(manual, c[0], "42:30:0");
            manual.findViewById(R.id.buttonSetLocationOnError).performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(manual.getString(c[1]), shadowOf(d).getMessage().toString());
            d.dismiss();
            // The field gets its old value back, so only one field is wrong at each click.
            type(manual, c[0], old);
        }
        // None of the failed attempts closes the screen or stores a location.
        assertFalse(manual.isFinishing());
        assertNull(SetLocationManualActivity.Location);
        // In decimal mode a comma decimal mark is also accepted, so "42,75" becomes 42.75.
        type(manual, R.id.editTextSetLat, "42,75");
        manual.findViewById(R.id.buttonSetLocationOnError).performClick();
        assertEquals(42.75, SetLocationManualActivity.Location.getLatitude(), 0);
    }
}
