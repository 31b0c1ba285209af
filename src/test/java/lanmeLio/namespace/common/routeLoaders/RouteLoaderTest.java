/*
 * Imports track and waypoint files through RouteLoader.LoadRouteAtPath and checks the routes that
 * reach RouteManager: splitting into pieces, names, descriptions, datum, altitude units and times.
 * Each test writes its text into the photo folder, waits for the handler's code, 1 for an import
 * and -1 for a failure, and reads the routes back sorted by name. setUp resets RouteManager,
 * clears the static ErrorMsg and waits for the routes to load, so no test sees another's routes or
 * message. One test checks the datum conversion and geodesic distance helpers on their own.
 */
package lanmeLio.namespace.common.routeLoaders;

import static daltatra.lanmeLio.namespace.TestSupport.photoFolder;
import static daltatra.lanmeLio.namespace.TestSupport.resetSingletons;
import static daltatra.lanmeLio.namespace.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.util.ConversionCoords;

@RunWith(RobolectricTestRunner.class)
public class RouteLoaderTest {
    /**
     * %s takes the datum line; altitudes in the points that follow are in feet.
     */
    private static final String PLT_HEAD = "OziExplorer Track Point File Version 2.1\r\n%s\r\nAltitude is in Feet\r\n"
            + "Reserved 3\r\n0,2,255,Walk,0,0,2,8421376\r\n11\r\n";
    // Three pieces: the second starts far away, the third close by but four days later.
    private static final String PLT_POINTS = ""
            + "  42.500000,   1.500000,1, 3280.8,44013.25, 01-Jul-20, 06:00:00\r\n"
            + "  42.501000,   1.501000,0, 3313.6,44013.375, 01-Jul-20, 09:00:00\r\n"
            + "  42.502000,   1.502000,0, 3346.5,44013.5, 01-Jul-20, 12:00:00\r\n"
            + "  42.600000,   1.600000,1, 3280.8,44014.25, 02-Jul-20, 06:00:00\r\n"
            + "  42.601000,   1.601000,0, 3280.8,44014.375, 02-Jul-20, 09:00:00\r\n"
            + "  42.602000,   1.602000,0, 3280.8,44014.5, 02-Jul-20, 12:00:00\r\n"
            + "  42.603000,   1.603000,0, 3280.8,44014.625, 02-Jul-20, 15:00:00\r\n"
            + "  42.603500,   1.603000,1, 3280.8,44018.25, 06-Jul-20, 06:00:00\r\n"
            + "  42.604000,   1.604000,0, 3280.8,44018.375, 06-Jul-20, 09:00:00\r\n"
            + "  42.605000,   1.605000,0, 3280.8,44018.5, 06-Jul-20, 12:00:00\r\n"
            + "  42.606000,   1.606000,0, 3280.8,44018.625, 06-Jul-20, 15:00:00\r\n";
    /**
     * %s latitude with N, %s longitude with W, %d the minute digit and the last %s the height.
     */
    private static final String TRK_POINT = "T  A %s\u00baN %s\u00baW 01-JUL-20 08:0%d:00.000 s %s 0.0 0.0 0.0 0 -1000.0 -1.0 -1 -1.0 -1 -1 -1 -1.0\r\n";
    private File folder;

    @Before
    public void setUp() throws Exception {
        resetSingletons(RouteManager.class);
        // ErrorMsg is static, so it is cleared before each test.
        RouteLoader.ErrorMsg = "";
        folder = photoFolder();
        // RouteManager loads its routes in the background; importing earlier could race with that
        // load.
        waitFor(() -> RouteManager.GetInstance().RoutesLoaded);
    }

    @Test
    public void pltSplitsAtFarOrLaterPiecesOnlyWithTimes() throws Exception {
        File plt = write("walk.plt", String.format(PLT_HEAD, "WGS 84") + PLT_POINTS);
        // true keeps the points' times; the times are what split off the third piece.
        assertEquals(1, load(plt, true));
        List<Route> routes = routes();
        assertEquals(3, routes.size());
        assertEquals("walk 1", routes.get(0).Name);
        assertEquals("\r\n Imported from Plt: walk.plt, Datum: WGS 84", routes.get(0).Description);
        assertEquals(42.5, routes.get(0).Waypoints.get(0).latitude, 1e-9);
        // The first piece's 3280.8 to 3346.5 feet are about 1000 to 1020 m, so the maximum falls
        // inside 1010 plus or minus 11.
        assertEquals("feet to metres", 1010, routes.get(0).MaxAltitude, 11);
        // The first piece runs from 06:00 to 12:00, six hours.
        assertEquals(6 * 3600000L, routes.get(0).EndMilis - routes.get(0).StartMilis);
        // The point that starts a piece is left out.
        assertEquals(42.601, routes.get(1).Waypoints.get(0).latitude, 1e-9);
        assertEquals("walk 3", routes.get(2).Name);
        // The second piece ends at 15:00 on the 2nd and the third starts at 09:00 on the 6th, its
        // 06:00 start point being left out: four days less six hours.
        assertEquals(4 * 86400000L - 6 * 3600000L, routes.get(2).StartMilis - routes.get(1).EndMilis);

        RouteManager.GetInstance().Routes.clear();
        // Without times only the far jump splits the file.
        assertEquals(1, load(plt, false));
        routes = routes();
        assertEquals(2, routes.size());
        // The second route joins 42.601 to 42.603 with all four points of the third piece, since
        // 42.6035 is close by: seven points.
        assertEquals(7, routes.get(1).Waypoints.size());
        assertFalse(routes.get(1).HasDuration());

        // A saved piece counts as imported though the point left after it makes no route.
        RouteManager.GetInstance().Routes.clear();
        // The file is cut before 42.602, leaving 42.601 alone after the second piece starts, too
        // little for a second route.
        assertEquals(1, load(write("short.plt", String.format(PLT_HEAD, "WGS 84")
                + PLT_POINTS.substring(0, PLT_POINTS.indexOf("  42.602000"))), true));
        assertEquals(1, routes().size());
    }

    @Test
    public void datumMustBeWgs84OrEuropean1950() throws Exception {
        assertEquals(1, load(write("ed.plt", String.format(PLT_HEAD, "European 1950") + PLT_POINTS), true));
        Route first = routes().get(0);
        assertEquals("\r\n Imported from Plt: ed.plt, Datum: European 1950", first.Description);
        double lat = first.Waypoints.get(0).latitude, lon = first.Waypoints.get(0).longitude;
        // Moved from ED50 to WGS84, the first point ends just south and west of 42.5, 1.5.
        assertTrue(lat + "," + lon, lat > 42.498 && lat < 42.4995 && lon > 1.498 && lon < 1.4995);

        RouteManager.GetInstance().Routes.clear();
        assertEquals(-1, load(write("tokyo.plt", String.format(PLT_HEAD, "Tokyo") + PLT_POINTS), true));
        assertEquals("Error: 'WGS 84' or 'European 1950' datum required. File datum: Tokyo", RouteLoader.ErrorMsg);
        // For a trk file the datum is read from the line starting with G.
        assertEquals(-1, load(write("os.trk", "G  Ordnance Survey Great Britain\r\n"
                + String.format(TRK_POINT, "42.5", "1.5", 0, "1000.0")), true));
        assertEquals("Error: 'WGS 84' or 'European 1950' datum required. File datum: G  Ordnance Survey Great Britain",
                RouteLoader.ErrorMsg);
        // The failed imports leave no route behind.
        assertEquals(0, RouteManager.GetInstance().Routes.size());
    }

    @Test
    public void ed50HeightsAndGeodesicDistancesComeOutRight() throws Exception {
        // A point on the ED50 ellipsoid lies about 59 m above WGS84's there, and the reverse below it.
        assertEquals(59.338, ConversionCoords.transEd50Wgs84(1.5, 42.5)[2], 0.001);
        assertEquals(-59.332, ConversionCoords.transWgs84Ed50(1.5, 42.5)[2], 0.001);
        // Madrid to Barcelona on WGS84 is 506413.673 m, whichever way it is measured.
        ConversionCoords.Elipsoide wgs84 = ConversionCoords.getWGS84();
        // Index 2 of the result is the distance in metres.
        assertEquals(506413.673, ConversionCoords.PIGbsl(-3.7, 40.4, 2.17, 41.38, wgs84)[2], 0.01);
        assertEquals(506413.673, ConversionCoords.PIGbsl(2.17, 41.38, -3.7, 40.4, wgs84)[2], 0.01);
    }

    @Test
    public void trkReadsHemispheresTimesAndSplitsAtZeroHeight() throws Exception {
        String trk = "G  WGS 84\r\nU  1\r\n";
        for (int i = 0; i < 7; i++)
            trk += String.format(TRK_POINT, "42.50" + i, "1.50" + i, i, i == 3 ? "0.0" : (1000 + 10 * i) + ".0");
        File file = write("Walk.TRK", trk);
        assertEquals(1, load(file, true));
        List<Route> routes = routes();
        assertEquals("walk 1", routes.get(0).Name);
        assertEquals("walk 2", routes.get(1).Name);
        // W puts the longitude on the negative side.
        assertEquals(-1.5, routes.get(0).Waypoints.get(0).longitude, 1e-9);
        // The zero-height point 3 is dropped and splits the track: route 2 runs from minute 4 to
        // 6, and route 1 ends at minute 2, two minutes before it starts.
        assertEquals(2 * 60000, routes.get(1).EndMilis - routes.get(1).StartMilis);
        assertEquals(2 * 60000, routes.get(1).StartMilis - routes.get(0).EndMilis);

        RouteManager.GetInstance().Routes.clear();
        assertEquals(1, load(file, false));
        assertFalse(routes().get(0).HasDuration());

        RouteManager.GetInstance().Routes.clear();
        // Cut before point 5, the second piece holds only point 4 and makes no route.
        assertEquals(1, load(write("short.trk", trk.substring(0, trk.indexOf("T  A 42.505"))), true));
        assertEquals(1, routes().size());
    }

    @Test
    public void kmlAndWptReadTheirOwnLayouts() throws Exception {
        assertEquals(1, load(write("ridge.kml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Ridge</name>\n<Placemark><LineString>"
                + "<coordinates>1.5,42.5,1000 1.501,42.501,1010 1.502,42.502,1020</coordinates>"
                + "</LineString></Placemark></Document></kml>\n"), true));
        Route kml = routes().get(0);
        // The route takes the file name without its extension; the kml name goes into the
        // description.
        assertEquals("ridge", kml.Name);
        assertEquals("Ridge\r\n Imported from kml: ridge.kml", kml.Description);
        assertEquals(42.5, kml.Waypoints.get(0).latitude, 1e-9);
        assertFalse("KML carries no times", kml.HasDuration());
        // Tuples on indented lines, with the altitude left out of some.
        RouteManager.GetInstance().Routes.clear();
        assertEquals(1, load(write("lines.kml", "<kml><Document><Placemark><LineString><coordinates>\n"
                + "      1.5,42.5\n      1.501,42.501,1010\n      1.502,42.502\n    </coordinates></LineString></Placemark></Document></kml>"), true));
        assertEquals(3, routes().get(0).Waypoints.size());
        assertEquals(42.502, routes().get(0).Waypoints.get(2).latitude, 1e-9);

        RouteManager.GetInstance().Routes.clear();
        assertEquals(1, load(write("points.wpt", "OziExplorer Waypoint File Version 1.1\r\nWGS 84\r\nReserved 2\r\nmagellan\r\n"
                + "1,WP1,42.500000,1.500000,44013.25,0,1,3,0,65535,Start,0,0,0,3280.8,6,0,17\r\n"
                + "2,WP2,42.501000,1.501000,44013.375,0,1,3,0,65535,,0,0,0,3313.6,6,0,17\r\n"
                + "3,WP3,42.502000,1.502000,44013.5,0,1,3,0,65535,Top,0,0,0,3346.5,6,0,17\r\n"), true));
        // Each waypoint's time and name go into the description; WP2 has no name and is left out,
        // and day fraction .25 is 06:00:00.
        assertEquals("06:00:00 - Start\r\n12:00:00 - Top\r\n\r\n Imported from Wpt: points.wpt, Datum: WGS 84",
                routes().get(0).Description);
    }

    @Test
    public void unreadableFilesReportWhy() throws Exception {
        // A file that does not exist must fail with its name in the message.
        assertEquals(-1, load(new File(folder, "gone.gpx"), true));
        assertTrue(RouteLoader.ErrorMsg, RouteLoader.ErrorMsg.startsWith("Error: ") && RouteLoader.ErrorMsg.contains("gone.gpx"));
        // Points without elevation cannot make a route.
        assertEquals(-1, load(write("flat.gpx", "<gpx><trk><trkseg><trkpt lat=\"42.5\" lon=\"1.5\"/>"
                + "<trkpt lat=\"42.501\" lon=\"1.501\"/><trkpt lat=\"42.502\" lon=\"1.502\"/></trkseg></trk></gpx>"), true));
        assertEquals("No valid waypoints elevation.", RouteLoader.ErrorMsg);
        // A coordinate that is not a number makes the import fail.
        assertEquals(-1, load(write("broken.kml", "<kml><coordinates>1.5,north 1.6,42.6</coordinates></kml>"), true));
        assertTrue(RouteLoader.ErrorMsg, RouteLoader.ErrorMsg.startsWith("Error: "));
        assertEquals(0, RouteManager.GetInstance().Routes.size());
    }

    private File write(String name, String text) throws Exception {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Written as UTF-8 so the degree signs in the trk points keep their bytes.
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /** Imports as the importer screen does and returns what its handler receives. */
    private static int load(File file, boolean keepTimes) throws Exception {
        // 0 marks no reply yet, since the loader answers 1 or -1.
        final int[] what = {0};
        RouteLoader.LoadRouteAtPath(file.getAbsolutePath(), keepTimes, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                what[0] = msg.what;
            }
        });
        waitFor(() -> what[0] != 0);
        return what[0];
    }

    private static List<Route> routes() {
        List<Route> routes = new ArrayList<>(RouteManager.GetInstance().Routes.values());
        // Sorted by name so walk 1, walk 2 and walk 3 sit at indexes 0, 1 and 2.
        routes.sort((a, b) -> a.Name.compareTo(b.Name));
        return routes;
    }
}
