/*
 * Exercises the routes list: row order and contents, what the upload button and a row tap open for
 * uploaded, queued and plain routes, the email mode that sends a route's data, and reloading.
 * Routes are written with storeRoute before the activity starts, and the list fills
 * asynchronously, so each test waits for the adapter count first. The WSService publish queue is
 * static, so setUp and tearDown clear it, and tearDown also clears the email flag.
 */
package daltatra.lanmeLio.namespace;

import static daltatra.lanmeLio.namespace.TestSupport.idle;
import static daltatra.lanmeLio.namespace.TestSupport.next;
import static daltatra.lanmeLio.namespace.TestSupport.resetSingletons;
import static daltatra.lanmeLio.namespace.TestSupport.setStatic;
import static daltatra.lanmeLio.namespace.TestSupport.storeRoute;
import static daltatra.lanmeLio.namespace.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import daltatra.lanmeLio.namespace.services.ws_service.WSService;
import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.engines.RouteRecorder;
import lanmeLio.namespace.common.entities.Route;

@RunWith(RobolectricTestRunner.class)
public class RoutesActivityTest {
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // Each test has its own storage: the singletons must read it afresh.
        resetSingletons(RouteManager.class, RouteRecorder.class);
        // WSService's _pubMgr is cleared so no publish state from another test is seen.
        setStatic(WSService.class, "_pubMgr", null);
    }

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // The email flag set through the checkbox is static, so it is turned off again after each
        // test.
        setStatic(RoutesActivity.class, "emailSendAvaliable", false);
        setStatic(WSService.class, "_pubMgr", null);
        // Queued route ids live in a static list, which is replaced with a fresh empty one.
        setStatic(WSService.class, "RouteIds", new ArrayList<String>());
    }

    @Test
    public void dashboardListsRoutesNewestFirstAndOpensTheirScreens() throws Exception {
        // Alpha is older and uploaded and Beta is newer and not uploaded, so Beta must come first.
        Route alpha = storeRoute("Alpha", 1_000_000L, true, 0);
        Route beta = storeRoute("Beta", 5_000_000L, false, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        main.findViewById(R.id.dashboard_button_routes).performClick();
        RoutesActivity routes = Robolectric.buildActivity(RoutesActivity.class, next(main, RoutesActivity.class)).setup().get();
        ListView list = routes.getListView();
        waitFor(() -> list.getAdapter().getCount() == 2);

        View newest = row(list, 0), uploaded = row(list, 1);
        assertEquals("Beta", text(newest, R.id.toptext));
        // The bottom line is the route's time in the default locale, here 5,000,000 ms after the
        // epoch.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(5_000_000L), text(newest, R.id.bottomtext));

        // For a route that is not uploaded, the upload button opens the publish screen on that
        // route.
        newest.findViewById(R.id.upload).performClick();
        next(routes, PublishRouteActivity.class);
        assertEquals(beta.Id, PublishRouteActivity.WalkedRoute.Id);

        uploaded.findViewById(R.id.upload).performClick();
        // For an uploaded route, the button starts a chooser whose EXTRA_INTENT is a send intent
        // with the route's web page, carrying its name and id.
        Intent send = shadowOf(routes).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://www.peaks.example/Route.aspx?name=Alpha&id=" + alpha.Id, send.getStringExtra(Intent.EXTRA_TEXT));

        newest.performClick();
        next(routes, RouteViewerActivity.class);
        assertEquals(beta.Id, RouteViewerActivity.TheRouteId);
        routes.findViewById(R.id.buttonDownloadRoutes).performClick();
        next(routes, SearchRoutesActivity.class);
        routes.findViewById(R.id.buttonImportRoutes).performClick();
        next(routes, RoutesImporterActivity.class);
    }

    @Test
    public void queuedRowOffersCancelAndEmailModeSendsNotUploadedRoutes() throws Exception {
        Route up = storeRoute("Up", 1_000_000L, true, 0);
        Route queued = storeRoute("Queued", 2_000_000L, false, 0);
        Route plain = storeRoute("Plain", 3_000_000L, false, 0);
        ActivityController<RoutesActivity> controller = Robolectric.buildActivity(RoutesActivity.class).setup();
        RoutesActivity routes = controller.get();
        waitFor(() -> routes.getListView().getAdapter().getCount() == 3);
        // The route is queued only after the list has loaded, so the pause and resume are what
        // bring the new state into the rows.
        WSService.PublishRoute(queued.Id);
        controller.pause().resume();
        ListView list = routes.getListView();
        waitFor(() -> list.getAdapter().getCount() == 3);

        // Newest first puts Plain at 0, Queued at 1 and Up at 2.
        View grey = row(list, 1);
        assertEquals("Queued", text(grey, R.id.toptext));
        // A queued row shows progress instead of the upload button.
        assertEquals(View.VISIBLE, grey.findViewById(R.id.progressBarUp).getVisibility());
        assertEquals(View.GONE, grey.findViewById(R.id.upload).getVisibility());
        // Tapping it asks whether to stop publishing and opens no screen.
        grey.performClick();
        assertEquals(routes.getString(R.string.routes_activity_stoppublish),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(routes).getNextStartedActivity());

        ((CheckBox) routes.findViewById(R.id.checkBox1)).setChecked(true);
        // With email mode on, a route that is not uploaded is sent as a message/rfc822 intent to
        // the address in R.string.email, with a body holding the route id, the new-route page and
        // the route as JSON.
        row(list, 0).performClick();
        Intent mail = shadowOf(routes).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(routes.getString(R.string.email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("RouteId: " + plain.Id + " | Url: http://www.peaks.example/NewRoute.aspx?"));
        assertTrue(body, body.contains(" | Json: {") && body.contains("\"Name\":\"Plain\""));
        row(list, 2).performClick();
        assertNull("an uploaded route is not sent", shadowOf(routes).getNextStartedActivity());
        // The title view's tag carries the route id.
        assertEquals(up.Id, ((TextView) row(list, 2).findViewById(R.id.toptext)).getTag());
    }

    @Test
    public void reloadReadsRoutesStoredMeanwhile() throws Exception {
        // Opened straight away, as the upload notification does, with no route stored yet.
        RoutesActivity routes = Robolectric.buildActivity(RoutesActivity.class).setup().get();
        View reload = routes.findViewById(R.id.buttonReloadRoutes);
        waitFor(() -> reload.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, routes.findViewById(R.id.buttonImportRoutes).getVisibility());

        // Written after the activity loaded, so only a reload can show it.
        storeRoute("Later", 1_000_000L, false, 0);
        reload.performClick();
        waitFor(() -> RouteManager.GetInstance().RoutesLoaded);
        // Tapped again before the first reload's list shows: that list is not lost to the second.
        Thread.sleep(500);
        // The second reload comes 500 ms after the first finished loading, and the row count must
        // still be 1 right after it.
        reload.performClick();
        idle();
        assertEquals(1, routes.getListView().getAdapter().getCount());
        waitFor(() -> RouteManager.GetInstance().RoutesLoaded);
        Thread.sleep(500);
        idle();
        // Once the second reload settles, the row is the stored route.
        assertEquals("Later", text(row(routes.getListView(), 0), R.id.toptext));
    }

    private static View row(ListView list, int position) {
        // No convertView is passed, so each call builds a fresh row from the adapter's current
        // state.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
