/*
 * Drives the offline-maps settings screen as it is reached from the route viewer. A saved route
 * and one stored tile set up the data. The viewer's offline-maps dialog opens the settings for a
 * result. The test then recreates the screen and picks a map type and quality. It checks the next
 * tile request that reaches the local tile stub, clears the stored maps, and saves back to the
 * viewer. setUp starts the tile stub and selects a map type before each test. tearDown stops
 * downloads, drops the manager singletons and the static map list, takes back the proxy and
 * restores the crash handler.
 */
package daltatra.lanmeLio.namespace;

import static daltatra.lanmeLio.namespace.TestSupport.clearOfflineMaps;
import static daltatra.lanmeLio.namespace.TestSupport.resetSingletons;
import static daltatra.lanmeLio.namespace.TestSupport.saveRoute;
import static daltatra.lanmeLio.namespace.TestSupport.startTileServer;
import static daltatra.lanmeLio.namespace.TestSupport.stopTileServer;
import static daltatra.lanmeLio.namespace.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Locale;
import java.util.Random;

import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.offlineMaps.OfflineMapsMgr;
import stubservers.TileServer;

@RunWith(RobolectricTestRunner.class)
public class TrackeOMSettingsActivityTest {
    /**
     * The local tile stub, set as the HTTP proxy; its Requests list records what the app asked
     * for.
     */
    private TileServer server;
    /**
     * Saved before the test, because activities install their own crash handler; tearDown puts
     * this one back.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUp() throws Exception {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        server = startTileServer();
        // Selected before any screen opens, so the settings screen shows this type as the current
        // value.
        OfflineMapsMgr.SetSelectedMapType("OpenCycleMapProvider", "MEDIUM");
    }

    @After
    public void tearDown() throws Exception {
        // Must come before resetSingletons, because clearOfflineMaps reaches the manager through
        // GetInstance.
        clearOfflineMaps();
        resetSingletons(OfflineMapsMgr.class, RouteManager.class);
        // Cleared, so no map list built for this test's route carries over into the next test.
        TrackeOMSettingsActivity.AvailableMaps = null;
        stopTileServer(server);
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    @Test
    public void routeViewerSettingsChooseMapTypeAndQualityShowSizeAndRemoveAll() throws Exception {
        // A route in Spain, and a stored tile of noise so the size shows.
        RouteViewerActivity.TheRouteId = saveRoute(42.60, 0.60).Id;
        OfflineMapsMgr mgr = OfflineMapsMgr.GetInstance();
        // Random opaque pixels (alpha forced to FF) barely compress, so the stored tile stays
        // large enough that its size in megabytes does not round to 0.0. The fixed seed gives the
        // same bytes on every run.
        Bitmap noise = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int x = 0; x < 1024; x++)
            for (int y = 0; y < 1024; y++)
                noise.setPixel(x, y, 0xFF000000 | random.nextInt());
        mgr.AddMapImage(noise, 43, 0, 42, 1, 12, "OpenCycleMapProvider");
        File maps = new File(Environment.getExternalStorageDirectory(), "Summits/OfflineMaps");
        long bytes = 0;
        // listFiles returns only the folder's direct children, so this sums the files at its top
        // level.
        for (File file : maps.listFiles())
            bytes += file.length();

        ActivityController<RouteViewerActivity> viewerController = Robolectric.buildActivity(RouteViewerActivity.class).setup();
        RouteViewerActivity viewer = viewerController.get();
        viewer.findViewById(R.id.buttonOfflineMaps).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        // Paused and stopped, as when the settings screen covers the viewer, so the later restart
        // and resume are a normal return to the viewer.
        viewerController.pause().stop();
        ShadowActivity.IntentForResult next = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(TrackeOMSettingsActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(9, next.requestCode);

        // Turned while open: the recreated screen still lists the map types.
        TrackeOMSettingsActivity settings = Robolectric.buildActivity(TrackeOMSettingsActivity.class, next.intent).setup().recreate().get();
        TextView size = settings.findViewById(R.id.textSize);
        // Bytes are converted to megabytes with one decimal in the default locale; for example,
        // 3,300,000 bytes gives 3.147, shown as "3.1".
        String megabytes = String.format(Locale.getDefault(), "%.1f", bytes / 1048576f);
        // Ensures the expected text differs from the empty-folder text, so the next assertion
        // proves the size was actually read.
        assertFalse(megabytes.equals(String.format(Locale.getDefault(), "%.1f", 0f)));
        assertEquals(settings.getString(R.string.app_om_dirsize, megabytes), size.getText().toString());

        // The map types of the route's place, the current one checked.
        ListPreference type = (ListPreference) settings.findPreference("offlineMaps_MapType");
        assertEquals(13, type.getEntryValues().length);
        assertEquals("OpenCycleMapProvider", type.getValue());
        // Row indexes are positions in the preference list as laid out on screen; the entry is
        // matched by its shown label.
        choose(settings, 2, "SIGPAC 1/25.000 (Spain)");
        choose(settings, 3, "High");
        assertEquals("SpainMnt25MapProvider", OfflineMapsMgr.GetSelectedMapType());
        // The quality is stored under its value "HIGH", while the list shows the entry "High".
        assertEquals("HIGH", WSApplication.AppSharedPrefs.getString("offlineMaps_MapQuality", null));
        // The next download asks that map, first at the HIGH preview zoom 14.
        mgr.ProvideMapImages(42.61f, 0.59f, 42.59f, 0.61f, null);
        // Waits, idling the looper, until the stub has seen a request from the background
        // download.
        waitFor(() -> !server.Requests.isEmpty());
        // Stops the download once the first request is in, so no more tiles are fetched while the
        // test goes on.
        mgr.OnStop();
        // Passing the request as the message shows the URL if the match fails; the column and row
        // may be any digits.
        assertTrue(server.Requests.get(0), server.Requests.get(0).matches(
                "http://sigpac\\.mapama\\.gob\\.es/SDG/wmts/wmtsservice\\.aspx\\?layer=MTN25&.*&Format=image%2Fjpeg&TileMatrix=14&TileCol=\\d+&TileRow=\\d+"));

        settings.findViewById(R.id.btnRemoveAll).performClick();
        // After removal, the size shows as the formatted zero.
        assertEquals(settings.getString(R.string.app_om_dirsize, String.format(Locale.getDefault(), "%.1f", 0f)), size.getText().toString());
        // The whole folder is deleted, not only its files.
        assertFalse(maps.exists());
        // Asks for maps over the full range of latitudes and longitudes, so any tile left behind
        // would show up.
        assertTrue(mgr.GetMaps(90, -180, -90, 180, false, null).isEmpty());

        // Save: back on the route, the offline maps dialog opens again.
        shadowOf(settings).clickMenuItem(0);
        // Menu item 0 is the save action, which finishes the screen with RESULT_OK.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Brings the viewer back through restart and resume, as the system would after the
        // settings screen closes.
        viewerController.restart().resume();
        // A new dialog instance shows that the viewer opened the dialog again, rather than the
        // first one still being the latest.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Taps the preference at this row of the screen and then the entry shown with this text.
     */
    private static void choose(TrackeOMSettingsActivity settings, int row, String entry) {
        // The preference screen's list of rows.
        ListView list = settings.getListView();
        // Clicking the row's view with its id opens that ListPreference's choice dialog.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        // The choice dialog opened by the click is the latest dialog.
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = choices.getListView();

        // Clicks every entry whose label matches; if none matches, nothing is chosen and the old
        // value stays, so the caller's assertions catch a wrong label.
        for (int i = 0; i < items.getCount(); i++)
            if (entry.equals(items.getAdapter().getItem(i).toString()))
                shadowOf(items).performItemClick(i);
        // The tap posts the dismiss to the dialog's window, which Robolectric never runs; the
        // preference takes the value on dismiss.
        choices.dismiss();
        // Runs the work that dismiss posted, so the new value and its listener's effects are in
        // place when choose returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
