/*
 * Tests MapsActivity in its three uses: picking a location for SetLocationActivity with or without
 * an altitude, showing a saved route from RouteViewerActivity with its rests, suggested POIs and
 * nearby routes, and serving as the navigator's map fed by RouteRecorder. The map is driven by
 * calling the listeners registered on the GoogleMap directly, and its content is read back through
 * its markers and polylines. MapsActivity's statics (AltitudeNeeded, CurrentLocation,
 * SettedLocation, SettedRoute and the route recorder) are process-wide, so tearDown puts them back
 * after each test.
 */
package daltatra.lanmeLio.namespace;

import static daltatra.lanmeLio.namespace.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.engines.RouteRecorder;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.PointOfInterest;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.entities.WayPoint;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(null);
        MapsActivity.AltitudeNeeded = true;
        // onPause clears it only when the map closes.
        MapsActivity.CurrentLocation = null;
        MapsActivity.SetRouteRecorder(null);
        TestSupport.resetGpsStatics();
    }

    /**
     * Matches on the start of the title, so a name finds its marker even if more text follows;
     * returns null when none match, so waitFor can keep polling.
     */
    private static Marker marker(GoogleMap m, String title) {
        for (Marker marker : m.getMarkers())
            if (marker.getTitle().startsWith(title))
                return marker;
        return null;
    }

    private static GoogleMap map(MapsActivity a) {
        return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap();
    }

    /** Long-presses the point and taps "use this location"; the altitude look-up finds nothing. */
    private static void pickAndSave(MapsActivity maps, double lat, double lon) throws Exception {
        // Calling the long-click listener places the point just as a long press would; before any
        // pick the save button is disabled.
        map(maps).getOnMapLongClickListener().onMapLongClick(new LatLng(lat, lon));
        View save = maps.findViewById(R.id.buttonSaveLocatonExit);
        assertTrue(save.isEnabled());
        // The dialog shown before saving is kept so that the wait can tell a new altitude dialog
        // from an old one.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        save.performClick();
        // When an altitude is needed, saving shows a new altitude dialog; otherwise the map
        // finishes at once.
        waitFor(() -> MapsActivity.AltitudeNeeded ? ShadowAlertDialog.getLatestAlertDialog() != before : maps.isFinishing());
    }

    private static void enterAltitude(String altitude) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(altitude);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Four waypoints, each 0.002 degrees further north and 50 m higher, at minutes 1 to 4; with
     * rest set, the third gets a 120000 ms rest, whose marker is titled 02m at 43.6 + 2 × 0.002 =
     * 43.604.
     */
    private static Route route(double lat, double lon, boolean rest) {
        List<WayPoint> wps = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            WayPoint wp = new WayPoint(lat + i * 0.002, lon, 1000 + i * 50, i);
            wp.Milis = 60000L * (i + 1);
            if (rest && i == 2) wp.LastRestMilis = 120000;
            wps.add(wp);
        }
        return new Route("route " + lat, wps);
    }

    @Test
    public void longPressPicksAPointAndAsksItsAltitude() throws Exception {
        SetLocationActivity hub = Robolectric.buildActivity(SetLocationActivity.class).setup().get();
        hub.findViewById(R.id.dashboard_button_maps).performClick();
        Intent next = shadowOf(hub).getNextStartedActivity();
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, next).setup().get();
        // Saving is disabled until a point is picked.
        assertFalse(maps.findViewById(R.id.buttonSaveLocatonExit).isEnabled());

        pickAndSave(maps, 42.6, 1.4);
        assertEquals(1, map(maps).getMarkers().size());
        assertEquals(maps.getString(R.string.app_map_setAltitude), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // An altitude of 10000 is refused: an error toast appears, no altitude is stored, and the
        // map stays open.
        enterAltitude("10000");
        assertEquals(maps.getString(R.string.app_main_location_seterror_alt), ShadowToast.getTextOfLatestToast());
        assertFalse(MapsActivity.CurrentLocation.hasAltitude());
        assertFalse(maps.isFinishing());

        pickAndSave(maps, 42.7, 1.5);
        // A second pick replaces the first marker instead of adding to it.
        assertEquals(1, map(maps).getMarkers().size());
        enterAltitude("1500");
        assertTrue(maps.isFinishing());

        // Even with result code 0 the hub finishes, holding the picked point and its altitude,
        // while the map's own SettedLocation is left null.
        shadowOf(hub).receiveResult(next, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hub.isFinishing());
        assertEquals(42.7, SetLocationActivity.SettedLocation.getLatitude(), 0);
        assertEquals(1500, SetLocationActivity.SettedLocation.getAltitude(), 0);
        assertNull(MapsActivity.SettedLocation);
    }

    @Test
    public void withoutNeedOfAltitudeTenMetresAreStoredAndExitGivesNothing() throws Exception {
        // When no altitude is needed, saving stores 10 metres and closes the map without asking.
        MapsActivity.AltitudeNeeded = false;
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        pickAndSave(maps, 42.6, 1.4);
        assertEquals(10, MapsActivity.SettedLocation.getAltitude(), 0);

        // A second map, left with the exit button, leaves SettedLocation null even though the
        // first map had set it.
        maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        maps.findViewById(R.id.buttonMapExit).performClick();
        assertTrue(maps.isFinishing());
        assertNull(MapsActivity.SettedLocation);
    }

    @Test
    public void showsTheRouteItsRestsAreaPoisAndNearRoutes() throws Exception {
        // Routes are saved only after the manager has loaded the stored ones.
        waitFor(() -> RouteManager.GetInstance().RoutesLoaded);
        Location here = new Location("manual");
        here.setLatitude(43.6);
        here.setLongitude(2.4);
        // A search here before the routes are saved; the map must not be served from it.
        RouteManager.GetInstance().GetNearRoutes(here, 4.500000178813934);
        Route walked = route(43.6, 2.4, true), near = route(43.61, 2.41, false);
        assertTrue(RouteManager.GetInstance().SaveRoute(walked) && RouteManager.GetInstance().SaveRoute(near));
        // Marked as suggested and added through the manager, so the map shows it among the area
        // points.
        PointOfInterest poi = new PointOfInterest("poi1", "Col", 43.605, 2.405, 1900, 8);
        poi.IsSuggested = true;
        PointOfInterestMgr.GetInstance().AddSuggestedPoi(poi);

        // The route viewer opens whichever route id is held in this static field.
        RouteViewerActivity.TheRouteId = walked.Id;
        RouteViewerActivity viewer = Robolectric.buildActivity(RouteViewerActivity.class).setup().get();
        viewer.findViewById(R.id.mapButton).performClick();
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class, shadowOf(viewer).getNextStartedActivity()).setup();
        MapsActivity maps = controller.get();
        GoogleMap m = map(maps);
        // Four markers: the location, the one rest, the suggested POI and the near route.
        waitFor(() -> m.getMarkers().size() == 4);
        // When showing a route there is nothing to save, so the button is gone.
        assertEquals(View.GONE, maps.findViewById(R.id.buttonSaveLocatonExit).getVisibility());

        Map<String, Marker> byTitle = new HashMap<>();
        for (Marker marker : m.getMarkers())
            byTitle.put(marker.getTitle(), marker);
        assertEquals(43.6, byTitle.get(maps.getString(R.string.menu_location)).getPosition().latitude, 0);
        assertEquals(43.604, byTitle.get(maps.getString(R.string.tracker_rest) + " 02m").getPosition().latitude, 1e-9);
        // Three segments of the route, then the near route's line.
        assertEquals(4, m.getPolylines().size());

        // Clicking a POI's info window opens the point page with that same object.
        m.getOnInfoWindowClickListener().onInfoWindowClick(byTitle.get(poi.GetName()));
        assertEquals(PointInfoActivity.class.getName(), shadowOf(maps).getNextStartedActivity().getComponent().getClassName());
        assertSame(poi, PointInfoActivity.PoiToShow);
        // The details screen pauses the map, which keeps its location for the return.
        controller.pause().resume();
        assertNotNull(MapsActivity.CurrentLocation);
        assertFalse(maps.isFinishing());
        // Clicking a route's info window opens the route viewer, with its id in TheRouteId.
        m.getOnInfoWindowClickListener().onInfoWindowClick(byTitle.get(near.Name));
        assertEquals(RouteViewerActivity.class.getName(), shadowOf(maps).getNextStartedActivity().getComponent().getClassName());
        assertEquals(near.Id, RouteViewerActivity.TheRouteId);

        maps.findViewById(R.id.buttonMapType).performClick();
        // Item 2 of the map type list selects terrain.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, m.getMapType());
    }

    @Test
    public void theNavigatorsMapDrawsTheWalkedRouteOnceAndNearRoutesAfterAPause() throws Exception {
        waitFor(() -> RouteManager.GetInstance().RoutesLoaded);
        Route near = route(10.01, 10.01, false);
        assertTrue(RouteManager.GetInstance().SaveRoute(near));
        PointOfInterest poi = new PointOfInterest("poi2", "Pic", 10.005, 10.005, 1900, 8);
        poi.IsSuggested = true;
        PointOfInterestMgr.GetInstance().AddSuggestedPoi(poi);
        // As the route navigator opens it: on the recorder, with no route set, while the routes still load.
        RouteRecorder recorder = RouteRecorder.GetInstance();
        // The recorder records a route with a rest, and its last fix sits at the route's start.
        recorder.StartRecording(route(10.0, 10.0, true));
        recorder.LastLocation = new Location("gps");
        recorder.LastLocation.setLatitude(10.0);
        recorder.LastLocation.setLongitude(10.0);
        MapsActivity.CurrentLocation = recorder.LastLocation;
        MapsActivity.SetRouteRecorder(recorder);
        MapsActivity.SettedRoute = null;
        // With the routes marked as not loaded, the map must wait before drawing nearby routes.
        RouteManager.GetInstance().RoutesLoaded = false;
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).setup();
        MapsActivity maps = controller.get();
        GoogleMap m = map(maps);
        assertEquals(View.GONE, maps.findViewById(R.id.buttonSaveLocatonExit).getVisibility());

        // The point's details pause the map while it waits for the routes.
        waitFor(() -> marker(m, poi.GetName()) != null);
        // Opening the point page and pausing the map while it still waits for routes; the routes
        // count as loaded before it resumes.
        m.getOnInfoWindowClickListener().onInfoWindowClick(marker(m, poi.GetName()));
        controller.pause();
        RouteManager.GetInstance().RoutesLoaded = true;
        controller.resume();
        // Fixes of the recorder draw the route again, in place of the old one, and the near route comes.
        final int[] polls = {0};
        // Recorder listeners are notified on the first poll and every 20th after it, so fixes keep
        // arriving until the near route's marker appears.
        waitFor(() -> {
            if (polls[0]++ % 20 == 0)
                recorder.NotifyListeners(0);
            return marker(m, near.Name) != null;
        });
        // One more notification checks that redrawing replaces the route: still four polylines and
        // a single rest marker.
        recorder.NotifyListeners(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Three segments of the walked route and the near route's line; one rest marker.
        assertEquals(4, m.getPolylines().size());
        int rests = 0;
        for (Marker marker : m.getMarkers())
            if (marker.getTitle().startsWith(maps.getString(R.string.tracker_rest)))
                rests++;
        assertEquals(1, rests);
    }
}
