/*
 * Reads a GPX file with an XML pull parser and saves its track points as one route; only trkpt
 * elements produce waypoints. Start tags record the current element and read the lat and lon
 * attributes. Text events fill the name, description, elevation and time. The closing trkpt hands
 * the collected values to AddWaypoint. When the document ends, three or more waypoints go through
 * GetNewRoute and are saved by RouteManager; otherwise ErrorMsg explains why nothing was saved.
 */
package lanmeLio.namespace.common.routeLoaders;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.entities.WayPoint;
import lanmeLio.namespace.common.util.Log;

public class GpxRouteLoader extends RouteLoader {

    @Override
    protected String doInBackground(String... strings) {
        FileInputStream inputStream = null;
        try {
            // Reset first, so a run that fails before saving reports failure to onPostExecute.
            Imported = false;

            final File file = new File(strings[0]);
            inputStream = new FileInputStream(file);
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = parserFactory.newPullParser();
            xpp.setInput(inputStream, null);
            publishProgress("Parsing XML...");
            int eventType = xpp.getEventType();
            List<WayPoint> Waypoints = new ArrayList<>();
            // End tags reset this to empty, so text outside an element, such as indentation,
            // matches none of the checks below.
            String currentTag = "";
            String RouteName = "";
            String Desc = "";
            // Elevation and time carry across points, so a trkpt with no ele or time of its own
            // reuses the previous point's values.
            Date wTime = null;
            double altitude = 0;
            double Lat = 0;
            double Lon = 0;
            // The trailing Z is stripped before parsing, so times are read in the device's default
            // time zone.
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentTag = xpp.getName();
                        if (currentTag.compareTo("trkpt") == 0) {
                            Lat = Double.parseDouble(xpp.getAttributeValue(null, "lat"));
                            Lon = Double.parseDouble(xpp.getAttributeValue(null, "lon"));
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (currentTag.compareTo("name") == 0) {
                            // Any name element sets this, so the last one in the file becomes the
                            // route name.
                            RouteName = xpp.getText();
                        }
                        if (currentTag.compareTo("desc") == 0) {
                            Desc = xpp.getText();
                        }
                        if (currentTag.compareTo("ele") == 0) {
                            altitude = Double.parseDouble(xpp.getText());
                        }
                        if (currentTag.compareTo("time") == 0 && SetMilis) {
                            try {
                                wTime = timeFormat.parse(xpp.getText().replace("Z", ""));
                            } catch (Exception exTime) {
                                Log.d("Failed in parsing Time... " + exTime.getMessage());
                                // With SetMilis on, a null time makes AddWaypoint drop the point.
                                wTime = null;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (xpp.getName().compareTo("trkpt") == 0) {
                            // Points whose elevation is zero or negative are skipped.
                            if (altitude > 0) {
                                Waypoints = AddWaypoint(Waypoints, Lat, Lon, (int) altitude, wTime);
                            }
                        }
                        currentTag = "";
                        break;
                }
                eventType = xpp.next();
            }
            // At least three waypoints are needed. Otherwise the message depends on the elevation
            // read last: a positive value gives the "loaded" message, anything else the elevation
            // message.
            if (Waypoints.size() > 2) {
                Route route = GetNewRoute(RouteName, (Desc + "\r\n Imported from gpx: " + file.getName()), Waypoints);
                Imported = RouteManager.GetInstance().SaveRoute(route);
            } else if (altitude > 0)
                ErrorMsg = "No valid waypoints loaded.";
            else
                ErrorMsg = "No valid waypoints elevation.";

            System.gc();
            return "Done...";
        } catch (Exception ex) {
            Log.e("Failed in parsing XML", ex);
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
