/*
 * Checks that the location screen fills its latitude, longitude and altitude fields from the
 * static LocationEngine.Location, in decimal or, when CoordinateType is true, in
 * degrees:minutes:seconds. It also checks that every field shows the not-available text when no
 * location is set.
 */
package daltatra.lanmeLio.namespace;

import static org.junit.Assert.*;

import android.location.Location;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lanmeLio.namespace.common.engines.LocationEngine;

@RunWith(RobolectricTestRunner.class)
public class MyLocationActivityTest {

    @After
    public void tearDown() {
        // Both fields are static and outlive the test instance, so they are cleared for whatever
        // test runs next.
        LocationEngine.Location = null;
        LocationEngine.CoordinateType = false;
    }

    private static String[] shown() {
        // A new activity is built on every call, so the fields reflect the statics as they stand
        // at that moment.
        MyLocationActivity a = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        return new String[]{((EditText) a.findViewById(R.id.editTextLat)).getText().toString(),
                ((EditText) a.findViewById(R.id.editTextLon)).getText().toString(),
                ((EditText) a.findViewById(R.id.editTextAlt)).getText().toString()};
    }

    @Test
    public void showsTheLocationDecimalOrInDegreesMinutesSeconds() {
        Location l = new Location("");
        l.setLatitude(42.61); l.setLongitude(-0.51); l.setAltitude(2500.7);
        LocationEngine.Location = l;
        // An altitude of 2500.7 is expected as "2500", so the fraction is dropped rather than
        // rounded.
        assertArrayEquals(new String[]{"42.61", "-0.51", "2500"}, shown());
        LocationEngine.CoordinateType = true;
        // Worked for 42.61: 0.61 × 60 = 36.6 gives 36 minutes, and 0.6 × 60 = 36 gives 36 seconds.
        // For -0.51: 0.51 × 60 = 30.6 gives 30, then 36 seconds, with the sign kept on the
        // degrees.
        assertArrayEquals(new String[]{"42:36:36", "-0:30:36", "2500"}, shown());

        LocationEngine.Location = null;
        String na = WSApplication.AppContext.getString(R.string.app_main_location_notavaliable);
        assertArrayEquals(new String[]{na, na, na}, shown());
    }
}
