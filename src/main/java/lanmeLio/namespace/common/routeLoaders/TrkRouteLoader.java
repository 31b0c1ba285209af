/*
 * Imports a space-separated text track file as one or more saved routes. doInBackground reads the
 * file line by line. A line starting with G must name the WGS 84 or European 1950 datum. Each line
 * starting with T yields a point: the private helpers parse its coordinates, elevation and, when
 * SetMilis is set, its timestamp, and European 1950 positions are converted to WGS 84. A point
 * with elevation of zero or below closes the current segment, and the points left at the end of
 * the file form the last route, with results reported through the inherited Imported and ErrorMsg
 * fields.
 */
package lanmeLio.namespace.common.routeLoaders;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.util.ConversionCoords;
import lanmeLio.namespace.common.util.Log;

public class TrkRouteLoader extends RouteLoader {

    @Override
    protected String doInBackground(String... args) {

        // Declared outside the try so the catch block can still close the reader.
        BufferedReader input = null;
        try {
            // Reset at the start of each run so a failed or empty import does not report the
            // previous run's result.
            Imported = false;

            ErrorMsg = "";

            File file = new File(args[0]);

            // Lowercasing first lets the extension strip match any case, so "Hike.TRK" becomes
            // "hike".
            String routeName = file.getName().toLowerCase().replace(".trk", "");
            List points = new ArrayList<>();

            publishProgress("Reading Trk...");

            input = new BufferedReader( new InputStreamReader( new FileInputStream(file) ) );
            String line = input.readLine();

            // Declared outside the loop so that afterwards height holds the elevation of the last
            // T line, which chooses the error message at the end.
            double lat = 0, lon = 0, height = 0;

            // ChangeMonthFormat turns month names into digits before parsing, so this pattern
            // expects numeric months.
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yy HH:mm:ss.SSS", Locale.getDefault());
            Date date = null;

            boolean isEd50 = false;
            // Counts saved routes only; it numbers each saved segment and decides the trailing
            // route's name.
            int segments = 0;

            while (line != null) {
                line = line.trim();

                if (line.startsWith("G")) {
                    // A G line naming neither datum aborts the import, while European 1950 turns
                    // on conversion for every later point.
                    if (!line.contains("WGS 84")) {
                        if (line.contains("European 1950")) {
                            isEd50 = true;
                        }
                        else {
                            // The return inside the try skips the close after the loop, so the
                            // reader is closed here first.
                            input.close();
                            ErrorMsg = "Error: 'WGS 84' or 'European 1950' datum required. File datum: " + line.trim();
                            return ErrorMsg;
                        }
                    }
                }

                if (line.startsWith("T")) {
                    // Fields are split on single spaces: index 3 latitude, 4 longitude, 5 and 6
                    // date and time, 8 elevation. A shorter line throws and ends the import
                    // through the catch block.
                    String[] coordinates = line.split(" ");

                    lat = GetLatitude(coordinates[3]);
                    lon = GetLongitude(coordinates[4]);

                    if (isEd50) {
                        // The converter takes and returns longitude before latitude.
                        double[] wgsCoords = ConversionCoords.transEd50Wgs84(lon, lat);

                        lon = wgsCoords[0];
                        lat = wgsCoords[1];
                    }

                    height = Double.parseDouble(coordinates[8]);

                    if (SetMilis) {

                        try {

                            // When SetMilis is off, date keeps its previous value. If parsing
                            // fails it becomes null and the point is still added, just without a
                            // time.
                            date = df.parse(ChangeMonthFormat(coordinates[5] + " " + coordinates[6]));

                            // Times before the epoch are clamped to the epoch.
                            if (date.getTime() < 0) date.setTime(0);

                        } catch (Exception ex) {
                            Log.d("Failed in parsing Time... " + ex.getMessage());
                            date = null;
                        }

                    }

                    // Elevation of zero or less marks a segment break rather than a point. The
                    // cast truncates, so 12.9 is stored as 12.
                    if (height > 0) {
                        points = AddWaypoint(points, lat, lon, (int) height, date);
                    } else {
                        // A segment needs at least three points to be saved; shorter segments are
                        // dropped.
                        if (points.size() > 2) {
                            String trkDescription = "";

                            if(isEd50)
                                trkDescription += "\r\n Imported from Trk: " + file.getName() + ", Datum: European 1950";
                            else
                                trkDescription += "\r\n Imported from Trk: " + file.getName() + ", Datum: WGS 84";

                            Route route = GetNewRoute(
                                    routeName + " " + (++segments),
                                    trkDescription,
                                    points);

                            Imported = RouteManager.GetInstance().SaveRoute(route);
                        }

                        // Cleared whether or not the segment was saved, so the next segment starts
                        // empty.
                        points.clear();
                        LatestPoints.clear();
                        _latPoiDistance = 0;
                    }
                }

                line = input.readLine();
            }

            input.close();

            // With two saved segments, "hike 1" and "hike 2", the trailing route becomes "hike 3";
            // with none it keeps the bare name.
            if(segments > 0){
                routeName += " " + (segments + 1);
            }

            if(points.size() > 2) {
                String trkDescription = "";

                if(isEd50)
                    trkDescription += "\r\n Imported from Trk: " + file.getName() + ", Datum: European 1950";
                else
                    trkDescription += "\r\n Imported from Trk: " + file.getName() + ", Datum: WGS 84";

                Route route = GetNewRoute(
                        routeName,
                        trkDescription,
                        points);

                // Imported holds the result of the latest save.
                Imported = RouteManager.GetInstance().SaveRoute(route);
                System.gc();
            }
            else if(segments == 0){
                // Reached only when nothing was saved. A file with no T lines leaves height at 0
                // and so gets the elevation message.
                if(height > 0)ErrorMsg = "No valid waypoints loaded.";
                else ErrorMsg = "No valid waypoints elevation.";
            }

        } catch (Exception e) {

            Log.e("Failed in parsing TRK FILE", e);
            // The exception may be thrown before either normal close, so closing is attempted
            // again here.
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

    private double GetLatitude (String latitude){

        // Any value not ending in ºN is treated as south and negated, so "3.2ºS" gives -3.2.
        return (latitude.endsWith("\u00baN")?
                Double.parseDouble(latitude.replace("\u00baN", "")) :
                -Double.parseDouble(latitude.replace("\u00baS", "")) );

    }

    private double GetLongitude (String longitude){

        // West is negative, so "1.5ºW" gives -1.5; anything else is parsed as east after stripping
        // ºE.
        return (longitude.endsWith("\u00baW")?
                -Double.parseDouble(longitude.replace("\u00baW", "")) :
                Double.parseDouble(longitude.replace("\u00baE", "")) );

    }

    /**
     * Only the first month abbreviation found, checked in calendar order, is replaced, so
     * "dd-MAR-yy" becomes "dd-03-yy". Input with no abbreviation is returned unchanged.
     */
    private String ChangeMonthFormat(String input){
        String output = "";

        if(input.contains("JAN")) output = input.replace("JAN", "01");
        else if(input.contains("FEB")) output = input.replace("FEB", "02");
        else if(input.contains("MAR")) output = input.replace("MAR", "03");
        else if(input.contains("APR")) output = input.replace("APR", "04");
        else if(input.contains("MAY")) output = input.replace("MAY", "05");
        else if(input.contains("JUN")) output = input.replace("JUN", "06");
        else if(input.contains("JUL")) output = input.replace("JUL", "07");
        else if(input.contains("AUG")) output = input.replace("AUG", "08");
        else if(input.contains("SEP")) output = input.replace("SEP", "09");
        else if(input.contains("OCT")) output = input.replace("OCT", "10");
        else if(input.contains("NOV")) output = input.replace("NOV", "11");
        else if(input.contains("DEC")) output = input.replace("DEC", "12");

        return output.isEmpty()? input:output;
    }
}
