/*
 * Checks that the application's statics are set when Robolectric creates the app. It then checks
 * that MainActivity comes up with all five dashboard buttons visible. Local stub SOAP services run
 * during the test so the dashboard's network call has somewhere to go.
 */
package daltatra.lanmeLio.namespace;

import static daltatra.lanmeLio.namespace.TestSupport.startSoapServices;
import static daltatra.lanmeLio.namespace.TestSupport.stopSoapServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lanmeLio.namespace.common.util.ResourcesTool;
import stubservers.SoapServices;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsOnTheDashboard() throws Exception {
        // The dashboard's version check goes to the web services' replacement on this machine.
        SoapServices services = startSoapServices();
        // The same instance is expected, so WSApplication must register itself when it is created.
        assertSame(RuntimeEnvironment.getApplication(), WSApplication.getApplication());
        assertNotNull(WSApplication.AppSharedPrefs);
        assertNotNull(ResourcesTool.Instance);

        // setup() runs the full start-up, including the dashboard's version check.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[]{R.id.dashboard_button_play, R.id.dashboard_button_routes,
                R.id.dashboard_button_expansions, R.id.dashboard_button_suggest,
                R.id.dashboard_button_sharelocation}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        stopSoapServices(services);
    }
}
