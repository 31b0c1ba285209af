/*
 * Tests the route search screen: which URL it loads for a chosen route, a set location, a GPS fix,
 * a map pick or a by-name search, and how routes download through the page's JavaScript bridge.
 * Each test starts the screen with Robolectric and picks a button in the "where to search" dialog
 * through chooser(). Results from the GPS and map screens reach it through static fields such as
 * SetLocationGPSActivity.Location, so tearDown puts those statics back. The URL is read back with
 * url(), which returns the web view's last loaded URL.
 */
package daltatra.lanmeLio.namespace;

import static daltatra.lanmeLio.namespace.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.entities.Route;

/** Searching routes on the web site and downloading one through the page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class SearchRoutesActivityTest {
    /**
     * A route with an Id, a name that holds a colon, and one waypoint; the first test downloads it
     * and the second imports it to act as the selected route.
     */
    private static final String ROUTE = "{\"Id\":\"R9\",\"Name\":\"Cresta Sud: west\",\"WayPoints\":"
            + "[{\"latitude\":42.63,\"longitude\":0.65,\"altitude\":3000,\"index\":0,\"milis\":1000}]}";

    /**
     * Robolectric keeps class statics between tests, so every static the tests set or the screens
     * change returns to its default here, including KeepAlive and AltitudeNeeded.
     */
    @After
    public void tearDown() {
        SearchRoutesActivity.SelectedRoute = null;
        SearchRoutesActivity.SettedLocation = null;
        SetLocationGPSActivity.Location = null;
        SetLocationGPSActivity.KeepAlive = true;
        MapsActivity.SettedLocation = null;
        MapsActivity.AltitudeNeeded = true;
    }

    @Test
    public void routesFoundNearTheGpsFixAreDownloaded() throws Exception {
        // The default uncaught-exception handler is saved before RoutesActivity is created and put
        // back after, so a handler left by that creation does not carry into later tests.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        RoutesActivity routes = Robolectric.buildActivity(RoutesActivity.class).create().get();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // The search screen is built from the intent RoutesActivity started for a result, so it
        // gets whatever that intent carries.
        routes.findViewById(R.id.buttonDownloadRoutes).performClick();
        SearchRoutesActivity search = Robolectric.buildActivity(SearchRoutesActivity.class,
                shadowOf(routes).getNextStartedActivityForResult().intent).setup().get();

        // Button 0 is the GPS choice, which starts SetLocationGPSActivity for a result.
        chooser().get(0).performClick();
        Intent gps = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(SetLocationGPSActivity.class.getName(), gps.getComponent().getClassName());
        // Before starting the GPS screen, the search screen asks it to accept the last known
        // location and to turn GPS off once it has a fix.
        assertTrue(SetLocationGPSActivity.UseLastKnowLocation && !SetLocationGPSActivity.KeepAlive);
        Location fix = new Location("gps");
        fix.setLatitude(42.6);
        fix.setLongitude(0.65);
        // The fix goes into the static before the result arrives, because the screen reads it from
        // SetLocationGPSActivity.Location when it handles the result.
        SetLocationGPSActivity.Location = fix;
        shadowOf(search).receiveResult(gps, Activity.RESULT_OK, null);
        // The coordinates are appended in Double.toString form, so 42.6 and 0.65 appear exactly as
        // written.
        assertEquals(search.getString(R.string.app_routes_url) + "&Latitude=42.6&Longitude=0.65", url(search));

        RouteManager manager = RouteManager.GetInstance();
        // The test waits for RouteManager to report its routes loaded before calling the bridge.
        waitFor(() -> manager.RoutesLoaded);
        WebActivity.JavaScriptInterface page = (WebActivity.JavaScriptInterface) shadowOf(search.webView).getJavascriptInterface("AndroidFunction");
        page.DownloadRoute(ROUTE);
        assertEquals(search.getString(R.string.app_route_downloaded), ShadowToast.getTextOfLatestToast());
        // The downloaded route is saved as its Id plus ".wsr" under the photo folder, so the route
        // with Id R9 becomes R9.wsr.
        assertTrue(new File(Environment.getExternalStorageDirectory(), search.getString(R.string.app_main_photo_folder) + "/R9.wsr").exists());
        // The list of downloaded ids ends each id with a comma, so R9 appears as "R9,".
        assertTrue(page.GetDownloadedRouteIdsFromApp().contains("R9,"));
        // A route that has only an Id is rejected: it shows the error toast and its id is not
        // recorded.
        page.DownloadRoute("{\"Id\":\"R10\"}");
        assertEquals(search.getString(R.string.app_route_download_error), ShadowToast.getTextOfLatestToast());
        assertFalse(page.GetDownloadedRouteIdsFromApp().contains("R10"));
    }

    @Test
    public void theUrlComesFromTheRouteTheLocationOrTheUsersChoice() {
        SearchRoutesActivity.SelectedRoute = Route.Import(ROUTE);
        SearchRoutesActivity search = Robolectric.buildActivity(SearchRoutesActivity.class).setup().get();
        // With a route selected, its name goes into the route URL with the colon dropped and
        // spaces encoded as %20, followed by its Id.
        assertEquals(search.getString(R.string.app_route_url, "Cresta%20Sud%20west", "R9"), url(search));

        SearchRoutesActivity.SelectedRoute = null;
        SearchRoutesActivity.SettedLocation = new Location("gps");
        SearchRoutesActivity.SettedLocation.setLatitude(42.5);
        SearchRoutesActivity.SettedLocation.setLongitude(1.5);
        search = Robolectric.buildActivity(SearchRoutesActivity.class).setup().get();
        assertEquals(search.getString(R.string.app_routes_url) + "&Latitude=42.5&Longitude=1.5", url(search));

        SearchRoutesActivity.SettedLocation = null;
        search = Robolectric.buildActivity(SearchRoutesActivity.class).setup().get();
        // Button 2, the by-name search, loads the plain routes URL with no coordinates.
        chooser().get(2).performClick();
        assertEquals(search.getString(R.string.app_routes_url), url(search));

        // A map pick that is left without a location searches without one
        search = Robolectric.buildActivity(SearchRoutesActivity.class).setup().get();
        chooser().get(1).performClick();
        Intent map = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        // The map is opened with AltitudeNeeded cleared, because only a position is needed for the
        // search.
        assertFalse(MapsActivity.AltitudeNeeded);
        // Cancelling the map leaves no location, so the plain routes URL is loaded, the same as
        // with the by-name choice.
        shadowOf(search).receiveResult(map, Activity.RESULT_CANCELED, null);
        assertEquals(search.getString(R.string.app_routes_url), url(search));
    }

    /** The buttons of the dialog that asks where to search: GPS, map, by name. */
    private static List<Button> chooser() {
        // The latest dialog's views are walked breadth-first from its decor view, so the buttons
        // come back in layout order and the indexes 0, 1 and 2 used by the tests stay the same.
        List<Button> found = new ArrayList<>();
        List<View> views = new ArrayList<>();
        views.add(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.remove(0);
            if (view instanceof Button)
                found.add((Button) view);
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    views.add(((ViewGroup) view).getChildAt(i));
        }
        // Exactly three buttons are expected, so a change to the dialog fails here rather than in
        // a later click.
        assertEquals(3, found.size());
        return found;
    }

    private static String url(WebActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }
}
