/*
 * Reads a KML file with an XML pull parser, keeps the longest coordinates text it finds, and saves
 * its tuples as one route. Element text is read only while a start tag is open, because every end
 * tag clears currentTag. The lowercased file name, minus its extension, becomes the route name,
 * while name text feeds the description.
 */
package lanmeLio.namespace.common.routeLoaders;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.entities.WayPoint;
import lanmeLio.namespace.common.util.Log;

public class KmlRouteLoader extends RouteLoader {


    @Override
    protected String doInBackground(String... strings) {
        FileInputStream inputStream = null;
        try {
            Imported = false;
            final File file = new File(strings[0]);
            inputStream = new FileInputStream(file);
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = parserFactory.newPullParser();
            xpp.setInput(inputStream, null);
            publishProgress("Parsing KML...");
            int eventType = xpp.getEventType();
            String RouteName = file.getName().toLowerCase().replaceAll(".kml", "");
            List<WayPoint> Waypoints = new ArrayList<>();
            String currentTag = "";
            double altitude = 0;
            String RawCoords = "";
            String Desc="";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = xpp.getName();
                } else if (eventType == XmlPullParser.END_TAG) {
                    currentTag = "";
                } else if (eventType == XmlPullParser.TEXT) {
                    if(currentTag.compareTo("name")==0)
                    {
                        // The last name element in the file wins.
                        Desc = xpp.getText();
                    }
                    if (currentTag.compareTo("coordinates") == 0) {
                        // Only the longest coordinates block is kept, so a file with several paths
                        // yields one route from the longest text.
                        if (RawCoords.length() < xpp.getText().length())
                            RawCoords = xpp.getText();
                    }
                }
                eventType = xpp.next();
            }
            if (!RawCoords.equals("")) {
                // Tuples are separated by any whitespace and carry lon,lat and an optional alt,
                // which is 0 when missing.
                String[] CoordsPairs = RawCoords.trim().split("\\s+");
                // Every point gets the same time of zero epoch milliseconds. This time is never
                // null, so AddWaypoint never drops a KML point for a missing time when SetMilis is
                // on.
                Date Milis = new Date();
                Milis.setTime(0);
                for (String csPair : CoordsPairs) {
                    String[] cs = csPair.split(",");
                    // A tuple with fewer than two fields throws here, and the whole import fails
                    // through the catch block.
                    double Lat = Double.parseDouble(cs[1]);
                    double Lon = Double.parseDouble(cs[0]);
                    // Points are added whatever their altitude. altitude ends as the last tuple's
                    // value, and that value picks the error message below.
                    altitude = cs.length > 2 ? Double.parseDouble(cs[2]) : 0;
                    Waypoints = AddWaypoint(Waypoints, Lat, Lon, (int) altitude, Milis);
                }
            }
            // Three or more waypoints are needed to save.
            if (Waypoints.size() > 2) {
                Route route = GetNewRoute(RouteName, (Desc + "\r\n Imported from kml: " + file.getName()), Waypoints);
                Imported = RouteManager.GetInstance().SaveRoute(route);
            } else if (altitude > 0)
                ErrorMsg = "No valid waypoints loaded.";
            else
                ErrorMsg = "No valid waypoints elevation.";

            System.gc();
            return "Done...";
        } catch (Exception ex) {
            Log.e("Failed in parsing KML", ex);
            Imported = false;
            System.gc();
            ErrorMsg = "Error: " + ex.getMessage();
            return ErrorMsg;
        } finally {
            if (inputStream != null)
                try { inputStream.close(); } catch (Exception ignored) { }
        }
    }




}
