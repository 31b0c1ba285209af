/*
 * Exercises importing route files from the photo folder. When there are files, the routes list
 * shows its import button, the importer lists the files it can take, and each tap opens a dialog
 * whose two buttons import the file with or without its times. Results are read back from
 * RouteManager and from the toast each import shows. The GPX text has known times, so the rest
 * time and walking time of the timed import can be checked exactly.
 */
package daltatra.lanmeLio.namespace;

import static daltatra.lanmeLio.namespace.TestSupport.photoFolder;
import static daltatra.lanmeLio.namespace.TestSupport.resetSingletons;
import static daltatra.lanmeLio.namespace.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.routeLoaders.RouteLoader;

@RunWith(RobolectricTestRunner.class)
public class RoutesImporterActivityTest {
    // A short walk in GPX 1.1 with a five-minute stop at the second point.
    private static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
            + " <trk><name>Pica</name><desc>Ridge</desc><trkseg>\n"
            + "  <trkpt lat=\"42.500\" lon=\"1.500\"><ele>1000</ele><time>2020-07-01T08:00:00Z</time></trkpt>\n"
            + "  <trkpt lat=\"42.501\" lon=\"1.501\"><ele>1010</ele><time>2020-07-01T08:01:00Z</time></trkpt>\n"
            + "  <trkpt lat=\"42.501\" lon=\"1.501\"><ele>1010</ele><time>2020-07-01T08:06:00Z</time></trkpt>\n"
            + "  <trkpt lat=\"42.502\" lon=\"1.502\"><ele>1020</ele><time>2020-07-01T08:07:00Z</time></trkpt>\n"
            + " </trkseg></trk>\n</gpx>\n";
    private Thread.UncaughtExceptionHandler handler;
    /**
     * The folder that routes are read from and written to; imported routes land here as .wsr
     * files.
     */
    private File folder;

    @Before
    public void setUp() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        resetSingletons(RouteManager.class);
        // Cleared so an error message from an earlier test cannot leak into this test's toast.
        RouteLoader.ErrorMsg = "";
        folder = photoFolder();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void importsTheChosenFileKeepingOrSkippingItsTimes() throws Exception {
        // A stored route, so the list shows one row and the import button.
        write("stored.wsr", "{\"Id\":\"stored\",\"Name\":\"Stored\",\"WayPoints\":[]}");
        write("pica.gpx", GPX);
        write("tokyo.plt", "OziExplorer Track Point File Version 2.1\r\nTokyo\r\n");
        // These files are written empty yet three of them are still listed; notes.txt is the only
        // one the importer leaves out.
        for (String other : new String[]{"ridge.KML", "walk.trk", "points.wpt", "notes.txt"})
            write(other, "");
        RoutesActivity routes = Robolectric.buildActivity(RoutesActivity.class).setup().get();
        waitFor(() -> routes.getListView().getAdapter().getCount() == 1);
        View importButton = routes.findViewById(R.id.buttonImportRoutes);
        assertEquals(View.VISIBLE, importButton.getVisibility());
        importButton.performClick();
        Intent intent = shadowOf(routes).getNextStartedActivity();
        assertEquals(RoutesImporterActivity.class.getName(), intent.getComponent().getClassName());

        RoutesImporterActivity importer = Robolectric.buildActivity(RoutesImporterActivity.class, intent).setup().get();
        ListView list = importer.getListView();
        // Five files are listed: all but the .wsr and the .txt, including the upper-case
        // ridge.KML.
        waitFor(() -> list.getAdapter().getCount() == 5);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 5; i++)
            names.add(((Order) list.getAdapter().getItem(i)).getOrderName());
        // Sorted so the check does not depend on the importer's order.
        names.sort(null);
        assertEquals(Arrays.asList("pica.gpx", "points.wpt", "ridge.KML", "tokyo.plt", "walk.trk"), names);

        AlertDialog dialog = tap(list, "pica.gpx");
        assertEquals("Import pica.gpx", shadowOf(dialog).getTitle().toString());
        // The positive button keeps the times.
        assertEquals("Route imported", answer(dialog, DialogInterface.BUTTON_POSITIVE));
        Route timed = RouteManager.GetInstance().Routes.values().stream().filter(r -> r.Name.equals("Pica")).findFirst().get();
        assertEquals("Ridge\r\n Imported from gpx: pica.gpx", timed.Description);
        assertFalse(timed.IsUploaded());
        // The two fixes at one position become a single waypoint, so four points give three.
        assertEquals(3, timed.Waypoints.size());
        // The five minutes between those two fixes count as rest, and the minute before plus the
        // minute after give two minutes walked.
        assertEquals(5 * 60000, timed.GetTotalRestTime(false));
        assertEquals(2 * 60000, timed.GetWalkedTime(false));

        // The negative button imports the same file again without times.
        assertEquals("Route imported", answer(tap(list, "pica.gpx"), DialogInterface.BUTTON_NEGATIVE));
        Route untimed = RouteManager.GetInstance().Routes.values().stream()
                .filter(r -> r.Name.equals("Pica") && r != timed).findFirst().get();
        assertFalse(untimed.HasDuration());
        // Without times nothing is merged, so all four points remain.
        assertEquals(4, untimed.Waypoints.size());
        // Three .wsr files: the stored route and the two imports.
        assertEquals(3, folder.list((d, n) -> n.endsWith(".wsr")).length);

        // The file names a datum other than the two accepted, so the import fails with this toast
        // and adds no route.
        assertEquals("Error: 'WGS 84' or 'European 1950' datum required. File datum: Tokyo",
                answer(tap(list, "tokyo.plt"), DialogInterface.BUTTON_POSITIVE));
        assertEquals(3, RouteManager.GetInstance().Routes.size());

        importer.findViewById(R.id.buttonRouteConverter).performClick();
        // The converter button starts an activity whose data string names the converter app.
        assertEquals("market://details?id=routeconverter.lanmeLio.namespace",
                shadowOf(importer).getNextStartedActivity().getDataString());
    }

    private void write(String name, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static AlertDialog tap(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (((Order) adapter.getItem(i)).getOrderName().equals(name))
                adapter.getView(i, null, list).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String answer(AlertDialog dialog, int button) throws Exception {
        // Toasts are cleared first, so the wait below sees only the toast this click brings.
        ShadowToast.reset();
        dialog.getButton(button).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
