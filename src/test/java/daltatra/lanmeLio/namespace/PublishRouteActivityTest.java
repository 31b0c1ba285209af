package daltatra.lanmeLio.namespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import org.ksoap2.transport.HttpTransportSE;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import daltatra.lanmeLio.namespace.services.ws_service.PublishStatusManager;
import daltatra.lanmeLio.namespace.services.ws_service.WSService;
import lanmeLio.namespace.common.engines.AscendedPoisManager;
import lanmeLio.namespace.common.engines.DaltaTraAPI;
import lanmeLio.namespace.common.engines.ExpansionsManager;
import lanmeLio.namespace.common.engines.NotificationsManager;
import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.entities.WayPoint;
import lanmeLio.namespace.common.util.FileTools;
import lanmeLio.namespace.common.util.Metrics;
import lanmeLio.namespace.common.util.ResourcesTool;
import stubservers.SoapServices;

@RunWith(RobolectricTestRunner.class)
public class PublishRouteActivityTest {
    private SoapServices server;
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUp() throws Exception {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        resetStatics();
        server = new SoapServices();
        server.start();
        System.setProperty(HttpTransportSE.ENDPOINT_OVERRIDE_PROPERTY, server.getUrl());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty(HttpTransportSE.ENDPOINT_OVERRIDE_PROPERTY);
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        resetStatics();
    }

    @Test
    public void publishesTheRouteAndItsPhotoAfterLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Route route = storedRoute(600);
        ServiceController<WSService> service = Robolectric.buildService(WSService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WSService.class), service.get().onBind(null));

        PublishRouteActivity.WalkedRoute = route;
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
        publish.pause().stop();
        assertFalse(activity.isFinishing());
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((WebActivity.JavaScriptInterface) shadowOf(loginActivity.webView).getJavascriptInterface("AndroidFunction")).onTicketFound("ticket-1");
        assertTrue(loginActivity.isFinishing());
        publish.restart().resume();

        Intent routesIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RoutesActivity.class.getName(), routesIntent.getComponent().getClassName());
        RoutesActivity routes = Robolectric.buildActivity(RoutesActivity.class, routesIntent).setup().get();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(WSService.class.getName(), start.getComponent().getClassName());
        service.withIntent(start).startCommand(0, 1);
        waitFor(() -> !WSService.IsRunning);

        SoapServices.Route sent = server.routes.get(route.Id);
        assertTrue(sent.committed);
        assertEquals("North  ridge", sent.name);
        assertEquals("Via the east couloir", sent.description);
        assertEquals(2L, sent.parameters.get("Dificulty"));
        assertEquals(600, sent.waypoints.size());
        assertEquals(3, server.callCount("AddRouteWaypoints"));
        assertEquals(Metrics.WS_DateFormat.format(route.StartMilis), server.ascents.get(0).startDate);
        assertEquals(sent.ascentId, server.ascents.get(0).id);
        String path = route.Images.get(0).Path;
        SoapServices.Photo photo = server.photo("ticket-1", path);
        assertEquals(route.Id, photo.id);
        assertEquals("ROUTE", photo.relationType);
        assertEquals(FileTools.getImageBytes(path.replace("file://", "")), photo.data.toString());

        Route stored = Route.Import(FileTools.readTextFile(routeFile(route).getAbsolutePath()));
        assertTrue(stored.IsUploaded());
        assertEquals(app.getString(R.string.wsservice_completed), shadowOf(
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2306821)
                .extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        waitFor(() -> routes.getListAdapter().getCount() == 1 && ((Order) routes.getListAdapter().getItem(0)).IsUploaded);
    }

    @Test
    public void publishesNothingOfflineOrWithoutLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Route route = storedRoute(3);
        PublishRouteActivity.WalkedRoute = route;
        PublishRouteActivity.IsOnEdit = false;

        // The login page is closed without a ticket: the form stays, nothing is queued.
        ActivityController<PublishRouteActivity> publish = Robolectric.buildActivity(PublishRouteActivity.class).setup();
        ((EditText) publish.get().findViewById(R.id.editTextName)).setText("Ridge");
        publish.get().findViewById(R.id.buttonPublish).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(publish.get()).getNextStartedActivity().getComponent().getClassName());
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
        for (int i = 0; i < points; i++) {
            WayPoint wp = new WayPoint(42.5 + i * 0.0001, 1.5 + i * 0.0001, 1500 + i, i);
            wp.Milis = 1700000000000L + i * 5000L;
            wps.add(wp);
        }
        Route route = new Route("", wps);
        route.SetRouteAsNotUploaded();
        File photo = new File(Environment.getExternalStorageDirectory(), route.Id + "_1_1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        route.AddPhoto(Uri.fromFile(photo).toString());
        waitFor(() -> RouteManager.GetInstance().RoutesLoaded);
        assertTrue(RouteManager.GetInstance().SaveRoute(route));
        return route;
    }

    private static File routeFile(Route route) {
        return new File(new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(ResourcesTool.Instance.photo_folder)), route.Id + ".wsr");
    }

    /** Idles the main looper 100 ms (virtual) at a time while background tasks run, up to 5 min. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** The app's singletons and WSService's queues, as in a new process. */
    private static void resetStatics() throws Exception {
        for (Class<?> c : new Class<?>[]{DaltaTraAPI.class, RouteManager.class, PointOfInterestMgr.class,
                PublishStatusManager.class, AscendedPoisManager.class, ExpansionsManager.class, NotificationsManager.class})
            set(c, "_instance", null);
        for (String f : new String[]{"_pubMgr", "_routeManager", "_poiMgr", "currentRoute", "_ticket", "thisService"})
            set(WSService.class, f, null);
        for (String f : new String[]{"RouteIds", "PendingImages", "PendingPois"})
            set(WSService.class, f, new ArrayList<>());
        for (String f : new String[]{"IsRunning", "IsRecovering", "IsCancelled"})
            set(WSService.class, f, false);
        set(PublishRouteActivity.class, "WaitingForLogin", false);
    }

    private static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
