/*
 * Drives the offline-map manager through its screens and providers against a local tile server
 * that records every tile URL in Requests, then checks what was stored, drawn and reported. The
 * download tests start work that runs off the main thread and report back on the main looper, so
 * they poll with waitFor and run the looper with idle or sleepIdle. setUp picks the provider and
 * quality before any manager exists. tearDown clears stored tiles, resets the singletons and puts
 * back global settings, so each test starts with an empty store and a manager that loads its index
 * again.
 */
package lanmeLio.namespace.common.offlineMaps;

import static daltatra.lanmeLio.namespace.TestSupport.clearOfflineMaps;
import static daltatra.lanmeLio.namespace.TestSupport.idle;
import static daltatra.lanmeLio.namespace.TestSupport.resetSingletons;
import static daltatra.lanmeLio.namespace.TestSupport.saveRoute;
import static daltatra.lanmeLio.namespace.TestSupport.setStatic;
import static daltatra.lanmeLio.namespace.TestSupport.startTileServer;
import static daltatra.lanmeLio.namespace.TestSupport.stopTileServer;
import static daltatra.lanmeLio.namespace.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import daltatra.lanmeLio.namespace.R;
import daltatra.lanmeLio.namespace.RouteViewerActivity;
import daltatra.lanmeLio.namespace.TrackerActivity;
import daltatra.lanmeLio.namespace.services.gps_service.GpsService;
import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.engines.RouteRecorder;
import lanmeLio.namespace.common.offlineMaps.providers.IMapProvider;
import lanmeLio.namespace.common.offlineMaps.providers.MapProviderFactory;
import lanmeLio.namespace.common.util.Metrics;
import stubservers.TileServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapsMgrTest {
    /**
     * The point used for the route, the GPS fix and the drawn views; the tests expect tiles at
     * zooms 9 and 12 covering it.
     */
    private static final double LAT = 42.60, LNG = 0.60;
    private TileServer server;
    /**
     * Kept so tearDown can put back the process-wide handler, whatever a test installs meanwhile.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUp() throws Exception {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        server = startTileServer();
        // An http provider, so every tile goes through the proxy; LOW asks zooms 9 and 12.
        OfflineMapsMgr.SetSelectedMapType("OpenCycleMapProvider", "LOW");
    }

    @After
    public void tearDown() throws Exception {
        clearOfflineMaps();
        resetSingletons(OfflineMapsMgr.class, RouteRecorder.class, RouteManager.class);
        // Sets the static on-the-fly flag back to on, since a test's preference changes may leave
        // it otherwise.
        Metrics.IsOfflineMapsOnFlyEnabled = true;
        stopTileServer(server);
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    @Test
    public void routeViewerDownloadsTheRouteTilesWithProgressStopAndResume() throws Exception {
        // Set before the activity is built so the viewer opens on the saved route.
        RouteViewerActivity.TheRouteId = saveRoute(LAT, LNG).Id;
        ActivityController<RouteViewerActivity> controller = Robolectric.buildActivity(RouteViewerActivity.class).setup();
        RouteViewerActivity viewer = controller.get();
        // Offline: the dialog closes with the connection error and nothing is asked.
        ConnectivityManager cm = (ConnectivityManager) viewer.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the real network can be restored after the offline step.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the device look offline to the code under test.
        shadowOf(cm).setActiveNetworkInfo(null);
        ProgressDialog progress = startDownload(viewer);
        idle();
        assertFalse(progress.isShowing());
        assertEquals(viewer.getString(R.string.internet_connectionerror), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);
        // Leaving the screen stops the download and closes its dialog.
        progress = startDownload(viewer);
        // Bounds north 90, west -180, south -90, east 180 with false list every stored tile
        // without starting a download; three stored tiles show the run is under way before the
        // pause.
        waitFor(() -> OfflineMapsMgr.GetInstance().GetMaps(90, -180, -90, 180, false, null).size() >= 3);
        assertTrue(progress.isShowing());
        assertTrue(progress.getProgress() > 0);
        // Pausing and resuming acts like leaving the screen and coming back.
        controller.pause().resume();
        idle();
        assertFalse(progress.isShowing());
        // The cancel button stops it too.
        progress = startDownload(viewer);
        // Six tiles, more than at the first stop, so this run got further before the cancel.
        waitFor(() -> OfflineMapsMgr.GetInstance().GetMaps(90, -180, -90, 180, false, null).size() >= 6);
        progress.getButton(ProgressDialog.BUTTON_NEUTRAL).performClick();
        assertFalse(progress.isShowing());
        // Counted at the cancel; in the next second at most one more request, a tile already in
        // flight, may still arrive.
        int asked = server.Requests.size();
        sleepIdle(1000);
        assertTrue(server.Requests.size() <= asked + 1);
        // Download again: the stored tiles are not asked twice, and the end closes the dialog.
        progress = startDownload(viewer);
        ProgressDialog shown = progress;
        waitFor(() -> !shown.isShowing());
        OfflineMapsMgr mgr = OfflineMapsMgr.GetInstance();
        // 100 is the manager's progress once every tile of the route is done.
        assertEquals(100, mgr.GetProgress());
        // Only the tiles in flight at the two stops are asked again; each asked tile is stored once.
        assertTrue(server.Requests.size() - new HashSet<>(server.Requests).size() <= 2);
        List<MapImage> tiles = mgr.GetMaps(90, -180, -90, 180, false, null);
        // One stored tile for each distinct URL, so no asked tile is stored twice.
        assertEquals(new HashSet<>(server.Requests).size(), tiles.size());
        assertTrue(mgr.HasMap((float) LAT, (float) LNG, 9, "OpenCycleMapProvider"));
        assertTrue(mgr.HasMap((float) LAT, (float) LNG, 12, "OpenCycleMapProvider"));
        // Each tile is stored under the area of the z/x/y it was asked as, in the URL form of the code.
        for (MapImage tile : tiles) {
            int z = (int) tile.Zoom;
            // Turns the tile's west edge back into a column: for lng 0.615234 at zoom 12,
            // (180.615234 / 360) * 4096 = 2055.0, so x = 2055; the 1e-6 keeps a value just under
            // an integer from dropping a column.
            int x = (int) Math.floor((tile.NWLng + 180) / 360 * (1 << z) + 1e-6);
            double sin = Math.sin(Math.toRadians(tile.NWLat));
            // Mercator row from the tile's north edge; for lat 42.617791 at zoom 12 it gives 1511.
            int y = (int) Math.floor((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * (1 << z) + 1e-6);
            // The host letter comes from (x + 2y) % 3: for x 2055 and y 1511, 5077 % 3 = 1 picks
            // 'b'.
            assertTrue(server.Requests.contains(String.format("http://%s.tile.opencyclemap.org/cycle/%d/%d/%d.png", "abc".charAt((x + 2 * y) % 3), z, x, y)));
            // The centre pixel must match the colour the server painted for that z/x/y, within 3
            // per channel.
            assertColor(TileServer.colorOf(z, x, y), tile.GetBitmap().getPixel(128, 128));
        }
        // The route's map now draws tiles under the route.
        assertTrue(drawnMap(viewer.findViewById(R.id.linearLayoutMap)).contains("scaled to"));
    }

    @Test
    public void trackerDownloadsTheViewOnTheFlyWhenTheSettingIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Binding to GpsService returns the real service's binder, so the tracker talks to it
        // in-process.
        ServiceController<GpsService> service = Robolectric.buildService(GpsService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsService.class),
                service.get().onBind(new Intent()));
        // Written before the tracker starts so it begins with on-the-fly download off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("offlineMapsOnFlyEnabled", false).commit();
        TrackerActivity tracker = Robolectric.buildActivity(TrackerActivity.class).setup().get();
        // Fixes as the GPS service records them: the map around them is drawn.
        Location fix = new Location("gps");
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setAltitude(2000);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // LastLocation is set before StartRecording and NotifyListeners, as the service would
        // record a fix.
        RouteRecorder.GetInstance().LastLocation = fix;
        RouteRecorder.GetInstance().StartRecording(null);
        RouteRecorder.GetInstance().NotifyListeners(0);
        sleepIdle(500);
        // With the setting off, no tile is asked even after half a second.
        assertTrue(server.Requests.isEmpty());
        // "Download while walking" turned on in the offline maps settings: the next fix asks the
        // tiles around it without the user asking.
        tracker.findViewById(R.id.offlineMapsButton).performClick();
        // The settings screen was started for a result; the preference is flipped and RESULT_OK
        // delivered so the tracker reads it again.
        ShadowActivity.IntentForResult settings = shadowOf(tracker).getNextStartedActivityForResult();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("offlineMapsOnFlyEnabled", true).commit();
        shadowOf(tracker).receiveResult(settings.intent, Activity.RESULT_OK, null);
        RouteRecorder.GetInstance().NotifyListeners(0);
        // Two tiles, one each at zooms 9 and 12 of the LOW quality.
        waitFor(() -> OfflineMapsMgr.GetInstance().GetMaps(90, -180, -90, 180, false, null).size() >= 2);
        assertTrue(OfflineMapsMgr.GetInstance().HasMap((float) LAT, (float) LNG, 9, "OpenCycleMapProvider"));
        idle();
        assertTrue(drawnMap(tracker.findViewById(R.id.linearLayoutMap)).contains("scaled to"));
        // Destroyed so the service does not outlive the test.
        service.destroy();
    }

    @Test
    public void codesAreRelayedToTheCallerOrTheScreenHandler() throws Exception {
        List<Integer> codes = new ArrayList<>();
        // Static screen handler; GetMaps is given no handler below, so its codes must arrive here.
        OfflineMapsMgr.mapsProviderHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                codes.add(msg.what);
            }
        };
        OfflineMapsMgr mgr = OfflineMapsMgr.GetInstance();
        // The manager loads its index in the background; asking earlier would miss stored tiles.
        waitFor(() -> mgr.IsLoaded);
        // On the fly, with no handler of its own: each stored tile reaches the screen's handler as 2.
        mgr.GetMaps((float) LAT + 0.01f, (float) LNG - 0.01f, (float) LAT - 0.01f, (float) LNG + 0.01f, true, null);
        waitFor(() -> codes.size() >= 2);
        // Stopped while running: the last code is 0.
        mgr.OnStop();
        idle();
        // The stop code 0 is taken off the end so the rest can be checked to be all 2.
        assertEquals(0, (int) codes.remove(codes.size() - 1));
        assertEquals(Set.of(2), new HashSet<>(codes));
        // Offline, an explicit download answers -2 to its own handler at once.
        List<Integer> own = new ArrayList<>();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Baseline so the check below allows only one request already in flight.
        int asked = server.Requests.size();
        mgr.ProvideMapImages(43, 1, 42, 2, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                own.add(msg.what);
            }
        });
        idle();
        assertEquals(List.of(-2), own);
        // Offline, drawing starts no download.
        mgr.GetMaps(43, 1, 42, 2, true, null);
        sleepIdle(500);
        assertTrue(server.Requests.size() <= asked + 1);
    }

    @Test
    public void eachProviderGetsItsOwnTilesAndAHungTileEndsWhenItFails() throws Exception {
        OfflineMapsMgr mgr = OfflineMapsMgr.GetInstance();
        waitFor(() -> mgr.IsLoaded);
        List<Integer> first = new ArrayList<>(), second = new ArrayList<>();
        // Two providers of the same type, each with its own recording handler.
        IMapProvider a = MapProviderFactory.createMap("OpenCycleMapProvider", IMapProvider.ZoomQuality.LOW, recorder(first));
        IMapProvider b = MapProviderFactory.createMap("OpenCycleMapProvider", IMapProvider.ZoomQuality.LOW, recorder(second));
        // A provider made later leaves the first one its tiles.
        a.ProvideMapImages((float) LAT - 0.01f, (float) LNG - 0.01f, (float) LAT + 0.01f, (float) LNG + 0.01f, "OpenCycleMapProvider");
        // The first provider's code 1 shows it stored a tile of its own.
        waitFor(() -> first.contains(1));
        a.Stop();
        assertTrue(mgr.HasMap((float) LAT, (float) LNG, 9, "OpenCycleMapProvider"));
        // Before any tile ever came, Continue leaves a tile just asked running; its failure ends the run.
        setStatic(Class.forName("lanmeLio.namespace.common.offlineMaps.providers.GetImageTask"), "LastDownloadMilis", 0L);
        // Port 0 picks a free loopback port; the socket accepts connections but never answers, so
        // a tile sent to it hangs.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Tiles go through the http proxy, so pointing its port at the silent socket hangs the
            // next tile asked.
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            b.ProvideMapImages(45.8f, 6.8f, 45.9f, 6.9f, "OpenCycleMapProvider");
            b.Continue();
            idle();
            // The hung tile keeps the provider busy and nothing has been reported yet.
            assertFalse(b.IsIdle());
            assertTrue(second.isEmpty());
        }
        // Closing the socket at the end of the try block makes the hung request fail, and that
        // failure ends the run with code 0.
        waitFor(() -> second.contains(0));
        assertTrue(b.IsIdle());
    }

    /**
     * A main-looper handler that appends each message's what to the given list.
     */
    private static Handler recorder(List<Integer> codes) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                codes.add(msg.what);
            }
        };
    }

    @Test
    public void tileMathsAndDrawing() throws Exception {
        MercatorProjection projection = new MercatorProjection();
        // At zoom 1 the world is 512 pixels, so 0,0 falls at pixel 256,256; Latitude holds the row
        // and Longitude the column.
        Point p = projection.fromLatLngToPoint(new Point(0, 0), 1);
        assertEquals(256, p.Latitude, 0);
        assertEquals(256, p.Longitude, 0);
        // The tile holding the point at zoom 12: row 1511, column 2054.
        Point t = projection.fromPointToTileXY(projection.fromLatLngToPoint(new Point(42.6045, 0.6045), 12));
        assertEquals(1511, t.Latitude, 0);
        assertEquals(2054, t.Longitude, 0);
        // Row 1511, column 2055 goes to its top-left pixel and back to the north-west corner
        // 42.617791, 0.615234.
        Point nw = projection.fromPointToLatLng(projection.fromTileXYToPixel(new Point(1511, 2055)), 12);
        assertEquals(42.617791, nw.Latitude, 1e-6);
        assertEquals(0.615234, nw.Longitude, 1e-6);
        // The poles are held at the Mercator limit and the antimeridian at the last pixel.
        assertEquals(0, projection.fromLatLngToPoint(new Point(90, 0), 2).Latitude, 0);
        assertEquals(1023, projection.fromLatLngToPoint(new Point(-90, 180), 2).Latitude, 0);
        assertEquals(1023, projection.fromLatLngToPoint(new Point(-90, 180), 2).Longitude, 0);

        // Areas take the west and south edges but not the east and north ones.
        MapImage tile = new MapImage("/x/tile.jpg", 43, 0, 42, 1, 12, "OpenCycleMapProvider");
        assertTrue(tile.AreaContains(42, 0));
        assertFalse(tile.AreaContains(43, 0.5));
        assertFalse(tile.AreaContains(42.5, 1));
        // The box spans longitudes 0.9 to 3 and overlaps the tile's east edge at 1; starting at
        // 1.1 it misses the tile.
        assertTrue(tile.AreaIntersects(MapImage.getArea(42.5, 0.9, 41, 3)));
        assertFalse(tile.AreaIntersects(MapImage.getArea(42.5, 1.1, 41, 3)));
        // Export then Import gives back the same text; Import answers null for a record holding
        // only Path.
        MapImage back = MapImage.Import(tile.Export());
        assertEquals(tile.Export(), back.Export());
        assertNull(MapImage.Import("{\"Path\":\"/x\"}"));

        // Drawing, for the selected type only: a view inside the tile shows its crop over the whole
        // view, a wider view shows the tile at its place, three quarters as high as wide, and a
        // tile under 1/40 of the view is left out.
        OfflineMapsMgr mgr = OfflineMapsMgr.GetInstance();
        waitFor(() -> mgr.IsLoaded);
        // Same bounds for two providers; only the type selected in setUp is drawn, so each draw
        // lists one bitmap.
        mgr.AddMapImage(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888), 43, 0, 42, 1, 12, "OpenCycleMapProvider");
        mgr.AddMapImage(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888), 43, 0, 42, 1, 12, "WikiMapiaMapProvider");
        assertEquals(List.of("400x400 at 0,0"), draw(42.75f, 0.25f, 42.25f, 0.75f));
        // The view is 2 degrees over 400 pixels, 200 per degree: the 1 degree tile is 200 wide and
        // 0.5 degrees in from the west edge puts it at x 100.
        assertEquals(List.of("200x150 at 100,100"), draw(43.5f, -0.5f, 41.5f, 1.5f));
        // A 50 degree view gives the tile 8 pixels, under 400 / 40 = 10, so nothing is drawn.
        assertEquals(List.of(), draw(60, -30, 20, 20));
        // The next start reads the tiles back from the index and their files.
        resetSingletons(OfflineMapsMgr.class);
        waitFor(() -> OfflineMapsMgr.GetInstance().IsLoaded);
        assertEquals(List.of("400x400 at 0,0"), draw(42.75f, 0.25f, 42.25f, 0.75f));
    }

    /**
     * Draws the selected tiles for a 400 pixel wide view and returns each bitmap drawn as size and
     * place.
     */
    private List<String> draw(float north, float west, float south, float east) {
        List<String> drawn = new ArrayList<>();
        MapDrawer.DrawMap(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(bitmap.getWidth() + "x" + bitmap.getHeight() + " at " + (int) left + "," + (int) top);
            }
        }, north, west, south, east, 400, false, null);
        return drawn;
    }

    /**
     * What the map view painted into its bitmap, in Robolectric's words.
     */
    private static String drawnMap(ViewGroup mapParent) {
        // The map view is the first child of its layout.
        View map = mapParent.getChildAt(0);
        // A one-slot array lets the anonymous canvas hand the bitmap back.
        Bitmap[] painted = new Bitmap[1];
        map.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                painted[0] = bitmap;
            }
        });
        // The shadow's description lists the operations that produced the bitmap.
        return shadowOf(painted[0]).getDescription();
    }

    /**
     * Opens the offline maps dialog, clicks the first child of the first child of its content
     * view, and returns the progress dialog that click shows.
     */
    private ProgressDialog startDownload(RouteViewerActivity viewer) {
        viewer.findViewById(R.id.buttonOfflineMaps).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Compares each of the four 8-bit channels of the two colours, allowing a difference of 3.
     */
    private static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8)
            assertEquals(expected >>> shift & 0xFF, actual >>> shift & 0xFF, 3);
    }

    /**
     * Sleeps in 10 ms steps and runs the main looper between them, so messages posted meanwhile
     * are delivered; millis times 1000000 is the span in nanoseconds.
     */
    private static void sleepIdle(long millis) throws InterruptedException {
        for (long end = System.nanoTime() + millis * 1000000; System.nanoTime() < end; Thread.sleep(10))
            idle();
    }
}
