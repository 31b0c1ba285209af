/*
 * Runs WSService against an in-process SoapServices server and checks five upload behaviours.
 * Server errors are retried with a growing back-off, and photos go in 16384-character chunks, with
 * a refused chunk sent again. While offline the queue is kept in the shared preferences and
 * published in a later process, a queue left from an earlier run counts in the progress, and
 * waiting routes can be cleared before the service starts. Every test builds its work through
 * queue(), which sets the ticket, hands WSService its managers with SetWsAPI, runs the queuing
 * call and only then starts the service. resetStatics runs before and after each test so the
 * singletons, WSService's queues and RoutesActivity's asked flag start as in a new process, and
 * notificationText reads the service's progress notification.
 */
package daltatra.lanmeLio.namespace.services.ws_service;

import static daltatra.lanmeLio.namespace.TestSupport.openCount;
import static daltatra.lanmeLio.namespace.TestSupport.passTimeUntil;
import static daltatra.lanmeLio.namespace.TestSupport.resetAppStatics;
import static daltatra.lanmeLio.namespace.TestSupport.setStatic;
import static daltatra.lanmeLio.namespace.TestSupport.startSoapServices;
import static daltatra.lanmeLio.namespace.TestSupport.stopSoapServices;
import static daltatra.lanmeLio.namespace.TestSupport.trackAsyncTasks;
import static daltatra.lanmeLio.namespace.TestSupport.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import daltatra.lanmeLio.namespace.R;
import daltatra.lanmeLio.namespace.RoutesActivity;
import daltatra.lanmeLio.namespace.WSApplication;
import lanmeLio.namespace.common.engines.DaltaTraAPI;
import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.Photo;
import lanmeLio.namespace.common.entities.PointOfInterest;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.entities.WayPoint;
import lanmeLio.namespace.common.util.FileTools;
import stubservers.SoapServices;

@RunWith(RobolectricTestRunner.class)
public class WSServiceTest {
    /**
     * The ticket used for every call; the server files uploaded photos under it, as
     * server.photo(TICKET, path) shows.
     */
    private static final String TICKET = "ticket-1";
    /**
     * Started in setUp and stopped in tearDown; the offline test stops it and starts a new one to
     * come back online.
     */
    private SoapServices server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        server = startSoapServices();
    }

    @After
    public void tearDown() throws Exception {
        stopSoapServices(server);
        resetStatics();
    }

    @Test
    public void retriesAServerErrorThenBacksOffAndResumesTheRoute() throws Exception {
        // Builds 300 waypoints 0.0001 degrees of latitude and 5 seconds apart; all 300 must reach
        // the server at the end.
        List<WayPoint> wps = new ArrayList<>();
        for (int i = 0; i < 300; i++) {
            WayPoint wp = new WayPoint(42.5 + i * 0.0001, 1.5, 1500, i);
            wp.Milis = 1700000000000L + i * 5000L;
            wps.add(wp);
        }
        Route route = new Route("Ridge", wps);
        // Marked as not uploaded so the test can check that it is marked uploaded after
        // publishing.
        route.SetRouteAsNotUploaded();
        // Waits for RouteManager to report its routes loaded before saving the route into it.
        passTimeUntil(() -> RouteManager.GetInstance().RoutesLoaded);
        RouteManager.GetInstance().SaveRoute(route);
        // StartRoute fails twice and succeeds on its third call; AddRouteWaypoints keeps failing
        // until its failure count is set back to 0 below.
        server.failNext("StartRoute", 2);
        server.failNext("AddRouteWaypoints", 1000);
        queue(() -> WSService.PublishRoute(route.Id));

        // Each task tries a step 5 times in a row; each failed task doubles the wait: 2, 4, 8 s.
        passTimeUntil(() -> server.callCount("AddRouteWaypoints") >= 15
                && notificationText().equals(app.getString(R.string.wsservice_connectionerror, 8)));
        // Fifteen failed AddRouteWaypoints calls are three tasks of five tries each. After the
        // third task the wait has doubled to 8 s, which the connection-error notification shows,
        // and the service is recovering with the route still waiting.
        assertTrue(WSService.IsRecovering);
        assertTrue(WSService.IsRouteWaiting(route.Id));
        // With no more failures, the next task uploads the waypoints and finishes the route.
        server.failNext("AddRouteWaypoints", 0);
        passTimeUntil(() -> !WSService.IsRunning);

        // StartRoute was retried within its task; later tasks went on from the waypoints.
        assertEquals(3, server.callCount("StartRoute"));
        // StartRouteAscent is called once, however many tasks ran.
        assertEquals(1, server.callCount("StartRouteAscent"));
        // The server holds the route committed with all 300 waypoints, and locally the route is
        // now marked uploaded.
        assertTrue(server.routes.get(route.Id).committed);
        assertEquals(300, server.routes.get(route.Id).waypoints.size());
        assertTrue(RouteManager.GetInstance().GetRoute(route.Id).IsUploaded());
        assertEquals(app.getString(R.string.wsservice_completed), notificationText());
    }

    @Test
    public void sendsAPhotoInChunksOf16384CharactersOnce() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "poi-1_SPOI_1.jpg");
        Bitmap bm = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // The seeded random colours make the 300x300 JPEG repeatable and hard to compress, so its
        // encoded data spans more than two chunks.
        Random random = new Random(1);
        for (int x = 0; x < 300; x++)
            for (int y = 0; y < 300; y++) bm.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        String path = Uri.fromFile(file).toString();
        // Reads the photo as the string the server is expected to assemble from the chunks.
        String data = FileTools.getImageBytes(file.getAbsolutePath());
        assertEquals("the photo is closed after reading", 0, openCount(file));
        // Ceiling division: for example, 40000 characters give (40000 + 16383) / 16384 = 3 chunks.
        int chunks = (data.length() + 16383) / 16384;
        assertTrue(chunks > 2);
        // One refused SendImageData costs exactly one extra call, giving chunks + 1 calls in all.
        server.failNext("SendImageData", 1);
        queue(() -> WSService.publishPhotos(Collections.singletonList(new Photo(path, "poi-1", "POI", ""))));
        passTimeUntil(() -> !WSService.IsRunning);

        // The refused chunk was sent again from the same offset.
        SoapServices.Photo photo = server.photo(TICKET, path);
        assertEquals(data, photo.data.toString());
        assertEquals(chunks, photo.chunks);
        assertEquals(chunks + 1, server.callCount("SendImageData"));
        assertEquals("POI", photo.relationType);
        assertEquals("poi-1", photo.id);

        // Sent again: the server has it (BeginUploadImage answers 1), so no data goes.
        queue(() -> WSService.publishPhotos(Collections.singletonList(new Photo(path, "poi-1", "POI", ""))));
        passTimeUntil(() -> !WSService.IsRunning);
        // The second publish calls BeginUploadImage again, but neither SendImageData nor
        // EndUploadImage runs again.
        assertEquals(2, server.callCount("BeginUploadImage"));
        assertEquals(chunks + 1, server.callCount("SendImageData"));
        assertEquals(1, server.callCount("EndUploadImage"));
    }

    @Test
    public void keepsTheQueueInThePreferencesWhileOfflineAndPublishesItLater() throws Exception {
        // Stopping the server before queuing makes the first task fail, and the notification then
        // shows the first 2 s wait.
        server.stop();
        File file = new File(Environment.getExternalStorageDirectory(), "poi-2_SPOI_1.jpg");
        writeJpeg(file, 100, 100, 90);
        PointOfInterest poi = new PointOfInterest("poi-2", "Tuc de Mulleres", 42.62, 0.71, 3010, 0);
        // A new suggested POI, which must reach the server later, as the final assertions check.
        poi.IsNew = true;
        poi.IsSuggested = true;
        PointOfInterestMgr.GetInstance().AddSuggestedPoi(poi);
        queue(() -> WSService.publishPhotos(Collections.singletonList(new Photo(Uri.fromFile(file).toString(), "poi-2", "POI", ""))));
        passTimeUntil(() -> notificationText().equals(app.getString(R.string.wsservice_connectionerror, 2)));

        // The routes list offers to stop publishing; the queue is kept for later.
        Robolectric.buildActivity(RoutesActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the routes list's dialog stops the service, but the pending photo stays
        // counted in the preferences under pendingPhotos_size.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WSService.IsRunning);
        assertTrue(PublishStatusManager.GetInstance().HasPendigUploads());
        assertEquals(1, WSApplication.AppSharedPrefs.getInt("pendingPhotos_size", 0));

        // Later, in a new process and online: the routes list offers to publish what is pending.
        resetStatics();
        // A new server brings the service back online after the statics were reset as in a new
        // process.
        server = startSoapServices();
        // Creates the API singleton before the routes list opens.
        DaltaTraAPI.GetInstance();
        RoutesActivity routes = Robolectric.buildActivity(RoutesActivity.class).setup().get();
        // Waits for a showing AlertDialog that is not a ProgressDialog, the routes list's offer to
        // publish the pending queue.
        passTimeUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming asks for WSService; Robolectric only records started services, so the test
        // starts that intent itself.
        Intent start = shadowOf(routes).getNextStartedService();
        Robolectric.buildService(WSService.class, start).create().startCommand(0, 1);
        passTimeUntil(() -> !WSService.IsRunning);

        // The POI, the photo bytes and the emptied pending state together show the stored queue
        // was published and then cleared.
        assertEquals("Tuc de Mulleres", server.pois.get(0).fields.get("Name"));
        assertTrue(server.photo(TICKET, Uri.fromFile(file).toString()).bytes.length > 0);
        assertTrue(PointOfInterestMgr.GetInstance().LoadPendingPois().isEmpty());
        assertFalse(PublishStatusManager.GetInstance().HasPendigUploads());
        assertEquals(0, WSApplication.AppSharedPrefs.getInt("pendingPhotos_size", -1));
    }

    @Test
    public void aQueueLeftFromAnEarlierRunCountsInTheProgress() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "poi-3_SPOI_1.jpg");
        writeJpeg(file, 100, 100, 90);
        // Saving a pending photo and then resetting the statics leaves it only in the preferences,
        // as if an earlier run had left it.
        PublishStatusManager.GetInstance().SavePendingImages(Collections.singletonList(new Photo(Uri.fromFile(file).toString(), "poi-3", "POI", "")));
        resetStatics();
        // Collects the background threads started from here on, which are joined below.
        List<Thread> tasks = trackAsyncTasks();
        synchronized (server) {  // no answer, so no progress, until the service has started
            // Queues nothing new, so the only upload is the one restored from the preferences.
            queue(() -> { });
        }
        // After the joins every step has run, while their notification updates still wait on the
        // main looper.
        for (Thread t : tasks) t.join();

        // Each step's notification, up to the completed one: begin, data and end show 33, 66 and 99%.
        List<String> shown = new ArrayList<>();
        // Runs posted main-looper tasks one at a time and records the notification text after
        // each, stopping at the completed message or after 100 tasks.
        for (int i = 0; i < 100 && !shown.contains(app.getString(R.string.wsservice_completed)); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            shown.add(notificationText());
        }
        // Each of the three steps adds 33 percent, so the last one reaches 99, and 100% never
        // appears before the completed text.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.contains(": 99%")));
        assertFalse(shown.toString(), shown.stream().anyMatch(t -> t.contains(": 100%")));
    }

    @Test
    public void clearsTheWaitingRoutesBeforeTheServiceEverStarted() throws Exception {
        // The service is only configured here and never started.
        WSService.SetWsAPI(TICKET, PublishStatusManager.GetInstance(), RouteManager.GetInstance(), PointOfInterestMgr.GetInstance());
        WSService.publishPhotos(Collections.singletonList(new Photo("file:///sdcard/route-1_1.jpg", "route-1", "ROUTE", "")));
        // Clearing the waiting routes also drops the route's queued photo, so the stored count
        // falls to 0.
        WSService.ClearWaitingRoutes();
        assertFalse(WSService.IsRouteWaiting("route-1"));
        assertEquals(0, WSApplication.AppSharedPrefs.getInt("pendingPhotos_size", -1));
    }

    /** What PublishRouteActivity and SuggestPoiActivity do: set the service up, queue, start it. */
    private void queue(Runnable work) {
        DaltaTraAPI.GetInstance().SetTicket(TICKET);
        WSService.SetWsAPI(TICKET, PublishStatusManager.GetInstance(), RouteManager.GetInstance(), PointOfInterestMgr.GetInstance());
        work.run();
        // Creates and starts the service directly, since under Robolectric a startService call
        // does not run it.
        Robolectric.buildService(WSService.class, new Intent(app, WSService.class)).create().startCommand(0, 1);
    }

    private String notificationText() {
        // Reads the text extra of the service's notification by its id; an empty string means no
        // notification is posted.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2306821);
        return n == null ? "" : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The app's singletons, WSService's queues and the routes list's question, as in a new process. */
    private static void resetStatics() throws Exception {
        resetAppStatics();
        // Resets RoutesActivity's flag so the routes list asks about publishing again.
        setStatic(RoutesActivity.class, "StartUploadServiceAsked", false);
    }
}
