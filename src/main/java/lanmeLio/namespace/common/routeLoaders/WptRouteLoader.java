/*
 * Imports a comma-separated waypoint file as one or more saved routes. doInBackground counts file
 * lines from zero. The second line must be exactly WGS 84 or European 1950, and the first, third
 * and fourth lines are skipped. Every later line that contains a comma is a record giving a point,
 * an elevation converted from feet to metres, an optional note and, when SetMilis is set, a time
 * taken from a day serial. Notes build the route description. A record with elevation of zero or
 * below closes the current segment, and the remaining points become the last route.
 */
package lanmeLio.namespace.common.routeLoaders;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.util.ConversionCoords;
import lanmeLio.namespace.common.util.Log;

public class WptRouteLoader extends RouteLoader {

    @Override
    protected String doInBackground(String... args) {

        // Declared outside the try so the catch block can close the reader.
        BufferedReader input = null;
        try {
            Log.i("WptRouteLoader doInBackground");

            // Reset so that an import which saves nothing reports false.
            Imported = false;

            File file = new File(args[0]);

            // Lowercasing first lets the extension strip match any case.
            String routeName = file.getName().toLowerCase().replace(".wpt", "");
            List points = new ArrayList<>();

            publishProgress("Reading Wpt...");

            input = new BufferedReader( new InputStreamReader( new FileInputStream(file) ) );
            String line = input.readLine();

            // One Calendar is reused for every record; setTime resets it before each conversion.
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            // Holds the zero-based index of the current line, because it is incremented right
            // after each read.
            int lines = 0;
            double latitude = 0, longitude = 0, elevation = 0;
            // Gathers the notes of the current segment and is cleared when the segment ends.
            String description = "";
            Double timeExcelFormat;

            boolean isEd50 = false;
            int segments = 0;

            Date date = null;

            while (line != null) {
                if(lines == 1){
                    // The comparison is exact after trimming, so any extra text on the datum line
                    // aborts the import.
                    if (!line.trim().equals("WGS 84")){
                        if(line.trim().equals("European 1950"))
                            isEd50 = true;
                        else {
                            // The return inside the try skips the close after the loop, so the
                            // reader is closed here.
                            input.close();
                            ErrorMsg = "Error: 'WGS 84' or 'European 1950' datum required. File datum: " + line.trim();
                            return ErrorMsg;
                        }
                    }
                }
                else if(lines > 3){
                    // Lines past the header that contain no comma are skipped silently.
                    if(line.contains(",")){
                        // Fields used are 2 latitude, 3 longitude, 4 day serial, 10 note and 14
                        // elevation in feet. A shorter record throws and ends the import through
                        // the catch block.
                        String[] coordinates = line.split(",");

                        latitude = Double.parseDouble(coordinates[2]);
                        longitude = Double.parseDouble(coordinates[3]);

                        if (isEd50) {
                            // The converter takes and returns longitude before latitude.
                            double[] wgsCoords = ConversionCoords.transEd50Wgs84(longitude, latitude);

                            longitude = wgsCoords[0];
                            latitude = wgsCoords[1];
                        }

                        // Converts feet to metres: 1000 ft gives 304.8 m, which the int cast later
                        // truncates to 304.
                        elevation = Double.parseDouble(coordinates[14]) * 0.3048;

                        String note = coordinates[10].trim();

                        if (SetMilis) {
                            try {
                                timeExcelFormat = Double.parseDouble(coordinates[4]);

                                // Day count since 1899-12-30 plus the fractional day as seconds
                                cal.setTime(sdf.parse("1899-12-30"));
                                // For a serial of 1.5 this adds one day, then 0.5 × 24 × 3600 =
                                // 43200 seconds, which is 12 hours; fractions of a second are
                                // truncated.
                                cal.add(Calendar.DATE, timeExcelFormat.intValue());
                                cal.add(Calendar.SECOND, (int) (24.0 * ((timeExcelFormat - timeExcelFormat.intValue()) * 3600.0)));

                                // If SetMilis is off, date stays null for every point.
                                date = cal.getTime();
                            } catch (Exception ex) {
                                Log.d("Failed in parsing Time... " + ex.getMessage());
                                date = null;
                            }
                        }

                        // Elevation of zero or below is a segment break, and any note on such a
                        // record is dropped.
                        if(elevation > 0) {
                            points = AddWaypoint(points, latitude, longitude, (int) elevation, date);

                            // A note is stored with its HH:mm:ss time when one was parsed, as in
                            // "12:00:00 - note", and otherwise bare; each ends with CRLF.
                            if (!note.equals("")) {
                                if(SetMilis && date != null){

                                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

                                    description += timeFormat.format(date.getTime()) + " - " + note + "\r\n";

                                }
                                else
                                    description += note + "\r\n";
                            }
                        }
                        else{
                            // A segment needs at least three points to be saved.
                            if (points.size() > 2) {

                                // The datum line is appended after the segment's notes.
                                if(isEd50)
                                    description += "\r\n Imported from Wpt: " + file.getName() + ", Datum: European 1950";
                                else
                                    description += "\r\n Imported from Wpt: " + file.getName() + ", Datum: WGS 84";

                                Route route = GetNewRoute(
                                        routeName + " " + (++segments),
                                        description,
                                        points);

                                Imported = RouteManager.GetInstance().SaveRoute(route);
                            }

                            // Cleared whether or not the segment was saved, so the next segment
                            // starts empty.
                            points.clear();
                            LatestPoints.clear();

                            description = "";
                            _latPoiDistance = 0;
                        }
                    }
                }

                line = input.readLine();
                lines++;
            }

            input.close();

            // With two saved segments the trailing route gets suffix 3; with none it keeps the
            // bare name.
            if(segments > 0)
                routeName += " " + (segments + 1);

            // If no segment reaches three points, nothing is saved and Imported stays false; no
            // ErrorMsg is set here.
            if(points.size() > 2) {

                if(isEd50)
                    description += "\r\n Imported from Wpt: " + file.getName() + ", Datum: European 1950";
                else
                    description += "\r\n Imported from Wpt: " + file.getName() + ", Datum: WGS 84";

                Route route = GetNewRoute(
                        routeName,
                        description,
                        points);

                // Imported holds the result of the latest save.
                Imported = RouteManager.GetInstance().SaveRoute(route);
                System.gc();
            }

            Log.i("WptRouteLoader doInBackground Finished. Imported: " + Imported);

        } catch (Exception e) {

            Log.e("WptRouteLoader doInBackground Error: ", e);
            // The exception may be thrown before the normal close, so closing is attempted again.
            if (input != null)
                try { input.close(); } catch (Exception ignored) { }

            Imported = false;
            System.gc();

            ErrorMsg = "Error: " + e.getMessage();
            return ErrorMsg;
        }

        // Success is signalled by this fixed text; failure paths return the ErrorMsg string
        // instead.
        return "Done...";
    }
}
