/*
 * Tests publishing a walked route against stub SOAP services started for each test. The first test
 * fills the form and taps publish without a ticket. It passes through LoginActivity by handing a
 * ticket to its JavaScript interface, returns, and starts WSService by hand once the routes list
 * opens. After the service stops, it checks what the stub received, the stored route, the
 * notification and the list. The second test checks that nothing is queued when login ends without
 * a ticket or when there is no network. App statics are reset before and after each test, and the
 * locale and crash handler are restored.
 */
package daltatra.lanmeLio.namespace;

import static daltatra.lanmeLio.namespace.TestSupport.bindableWSService;
import static daltatra.lanmeLio.namespace.TestSupport.passTimeUntil;
import static daltatra.lanmeLio.namespace.TestSupport.resetAppStatics;
import static daltatra.lanmeLio.namespace.TestSupport.routeFile;
import static daltatra.lanmeLio.namespace.TestSupport.setStatic;
import static daltatra.lanmeLio.namespace.TestSupport.startSoapServices;
import static daltatra.lanmeLio.namespace.TestSupport.stopSoapServices;
import static daltatra.lanmeLio.namespace.TestSupport.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import daltatra.lanmeLio.namespace.services.ws_service.WSService;
import lanmeLio.namespace.common.engines.DaltaTraAPI;
import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.entities.WayPoint;
import lanmeLio.namespace.common.util.FileTools;
import lanmeLio.namespace.common.util.Metrics;
import stubservers.SoapServices;

@RunWith(RobolectricTestRunner.class)
public class PublishRouteActivityTest {
    private SoapServices server;
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Captured when the test instance is built and restored in tearDown, since a test switches the
     * default locale.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Statics are reset before the server starts, so no ticket, queue or login wait from an
        // earlier test is seen.
        resetStatics();
        server = startSoapServices();
    }

    @After
    public void tearDown() throws Exception {
        stopSoapServices(server);
        Locale.setDefault(locale);
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        resetStatics();
    }

    @Test
    public void publishesTheRouteAndItsPhotoAfterLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 600 points are enough that the waypoints arrive over several AddRouteWaypoints calls
        // (three, as asserted below).
        Route route = storedRoute(600);
        // Prepared here, but only started further down with the intent the app sends, so the whole
        // upload runs in this test.
        ServiceController<WSService> service = bindableWSService();
        // Under this locale a distance formats with a comma, yet TotalDistance is expected in
        // Locale.US form with four decimals.
        Locale.setDefault(Locale.GERMANY);  // a decimal comma

        PublishRouteActivity.WalkedRoute = route;
        // A new publication, not an edit of an already published route.
        PublishRouteActivity.IsOnEdit = false;
        ActivityController<PublishRouteActivity> publish = Robolectric.buildActivity(PublishRouteActivity.class).setup();
        PublishRouteActivity activity = publish.get();
        ((EditText) activity.findViewById(R.id.editTextName)).setText("North + ridge");
        ((EditText) activity.findViewById(R.id.EditTextDescription)).setText("Via the east couloir");
        ((Spinner) activity.findViewById(R.id.spinnerDificulty)).setSelection(2);
        activity.findViewById(R.id.buttonPublish).performClick();

        // Not logged in: the login page; the form waits for it and publishes on return.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Leaving for the login page must not finish the form; it waits to publish when brought
        // back.
        publish.pause().stop();
        assertFalse(activity.isFinishing());
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((WebActivity.JavaScriptInterface) shadowOf(loginActivity.webView).getJavascriptInterface("AndroidFunction")).onTicketFound("ticket-1");
        // Once a ticket is found, the login page closes itself.
        assertTrue(loginActivity.isFinishing());
        // Bringing the form back with a ticket now set makes it queue the upload and open the
        // routes list.
        publish.restart().resume();

        Intent routesIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RoutesActivity.class.getName(), routesIntent.getComponent().getClassName());
        RoutesActivity routes = Robolectric.buildActivity(RoutesActivity.class, routesIntent).setup().get();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(WSService.class.getName(), start.getComponent().getClassName());
        // Delivers the app's own start intent, with flags 0 and start id 1, then runs scheduled
        // work until the service reports it has stopped.
        service.withIntent(start).startCommand(0, 1);
        passTimeUntil(() -> !WSService.IsRunning);

        SoapServices.Route sent = server.routes.get(route.Id);
        assertTrue(sent.committed);
        // The name was typed as "North + ridge" but is expected without the plus, leaving two
        // spaces, so '+' is dropped before sending.
        assertEquals("North  ridge", sent.name);
        assertEquals("Via the east couloir", sent.description);
        // Spinner position 2 arrives as the long 2.
        assertEquals(2L, sent.parameters.get("Dificulty"));
        assertEquals(String.format(Locale.US, "%.4f", route.TotalDistance), sent.parameters.get("TotalDistance"));
        assertEquals(600, sent.waypoints.size());
        // All 600 waypoints arrive, spread over three calls.
        assertEquals(3, server.callCount("AddRouteWaypoints"));
        // The ascent's start date is the route's StartMilis formatted with Metrics.WS_DateFormat,
        // and the route carries that ascent's id.
        assertEquals(Metrics.WS_DateFormat.format(route.StartMilis), server.ascents.get(0).startDate);
        assertEquals(sent.ascentId, server.ascents.get(0).id);
        String path = route.Images.get(0).Path;
        // The photo is looked up by the login ticket and the photo's path.
        SoapServices.Photo photo = server.photo("ticket-1", path);
        assertEquals(route.Id, photo.id);
        assertEquals("ROUTE", photo.relationType);
        assertEquals(FileTools.getImageBytes(path.replace("file://", "")), photo.data.toString());

        // Re-read from disk, so the uploaded flag must have been saved, not only set in memory.
        Route stored = Route.Import(FileTools.readTextFile(routeFile(route).getAbsolutePath()));
        assertTrue(stored.IsUploaded());
        assertEquals(app.getString(R.string.wsservice_completed), shadowOf(
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2306821)
                .extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        // The open routes list must refresh itself to one entry marked uploaded.
        passTimeUntil(() -> routes.getListAdapter().getCount() == 1 && ((Order) routes.getListAdapter().getItem(0)).IsUploaded);
    }

    @Test
    public void publishesNothingOfflineOrWithoutLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Three points suffice here, since no upload is expected.
        Route route = storedRoute(3);
        PublishRouteActivity.WalkedRoute = route;
        PublishRouteActivity.IsOnEdit = false;

        // The login page is closed without a ticket: the form stays, nothing is queued.
        ActivityController<PublishRouteActivity> publish = Robolectric.buildActivity(PublishRouteActivity.class).setup();
        ((EditText) publish.get().findViewById(R.id.editTextName)).setText("Ridge");
        publish.get().findViewById(R.id.buttonPublish).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(publish.get()).getNextStartedActivity().getComponent().getClassName());
        // Coming back without a ticket must neither open another screen nor start the service.
        publish.pause().stop().restart().resume();
        assertNull(shadowOf(publish.get()).getNextStartedActivity());
        assertNull(shadowOf(app).peekNextStartedService());
        assertFalse(WSService.IsRouteWaiting(route.Id));

        // Offline: the dialog, then the routes list; nothing is queued.
        DaltaTraAPI.GetInstance().SetTicket("ticket-1");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PublishRouteActivity offline = Robolectric.buildActivity(PublishRouteActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.upload_route_connectionerror), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog button's action may post to the main looper, so it is drained before checking
        // what started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RoutesActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
        assertTrue(offline.isFinishing());
        assertNull(shadowOf(app).peekNextStartedService());
        assertFalse(WSService.IsRouteWaiting(route.Id));
        assertTrue(server.routes.isEmpty());
    }

    /** A finished, not yet uploaded route of that many points (5 s apart) and one photo, saved. */
    private static Route storedRoute(int points) throws Exception {
        List<WayPoint> wps = new ArrayList<>();
        // Each point steps 0.0001 degrees in latitude and longitude and 1 m up. With 5 s between
        // points, 600 points span 599 × 5 = 2995 s.
        for (int i = 0; i < points; i++) {
            WayPoint wp = new WayPoint(42.5 + i * 0.0001, 1.5 + i * 0.0001, 1500 + i, i);
            wp.Milis = 1700000000000L + i * 5000L;
            wps.add(wp);
        }
        Route route = new Route("", wps);
        // Flags the route as not yet uploaded, the state the publish screen starts from.
        route.SetRouteAsNotUploaded();
        File photo = new File(Environment.getExternalStorageDirectory(), route.Id + "_1_1.jpg");
        writeJpeg(photo, 200, 150, 90);
        route.AddPhoto(Uri.fromFile(photo).toString());
        // Waits until RouteManager has loaded its routes before saving, and SaveRoute must report
        // success.
        passTimeUntil(() -> RouteManager.GetInstance().RoutesLoaded);
        assertTrue(RouteManager.GetInstance().SaveRoute(route));
        return route;
    }

    /** The app's singletons, WSService's queues and this screen's state, as in a new process. */
    private static void resetStatics() throws Exception {
        resetAppStatics();
        // This flag is static on the screen and set while it waits for login; a leftover true
        // would change how a new screen behaves.
        setStatic(PublishRouteActivity.class, "WaitingForLogin", false);
    }
}
