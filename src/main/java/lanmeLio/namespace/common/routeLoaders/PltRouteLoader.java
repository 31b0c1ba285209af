/*
 * Reads a PLT track file line by line, checks the datum named on its second line, and turns each
 * comma line from the seventh on into a waypoint. European 1950 coordinates are converted to WGS
 * 84 and feet to metres. When SetMilis is on, the day-count field becomes a Date. A point flagged
 * as a new segment may close the current piece, which is saved as its own numbered route when it
 * has three or more points. The piece still open at the end of the file is saved after reading
 * stops.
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
import lanmeLio.namespace.common.entities.WayPoint;
import lanmeLio.namespace.common.util.ConversionCoords;
import lanmeLio.namespace.common.util.LocationTools;
import lanmeLio.namespace.common.util.Log;

public class PltRouteLoader extends RouteLoader {

    @Override
    protected String doInBackground(String... strings) {

        try {
            Imported = false;
            ErrorMsg = "";
            final File file = new File(strings[0]);
            // This is the lowercased file name minus its extension; split pieces append " N" to
            // it.
            String RouteName = file.getName().toLowerCase().replaceAll(".plt", "");
            List<WayPoint> Waypoints = new ArrayList<>();
            publishProgress("Reading Plt...");
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;
            line = reader.readLine();
            Calendar calendar = Calendar.getInstance();
            //Plt time is stored as days since 1899-12-30
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = null;
            Double altitude = 0.0;
            int lnNumber = 0;
            int subRoutes = 0;
            boolean isEuropeanDatum = false;
            while (line != null) {
                // lnNumber counts from zero, so this is the file's second line. It must name WGS
                // 84 or European 1950, and any other datum aborts the import.
                if (lnNumber == 1) {
                    if (!line.trim().equals("WGS 84")) {
                        if (line.trim().equals("European 1950")) {
                            isEuropeanDatum = true;
                        } else {
                            reader.close();
                            ErrorMsg = "Error: 'WGS 84' or 'European 1950' datum required. File datum: " + line.trim();
                            return ErrorMsg;
                        }
                    }
                }
                // The first six lines are header; later lines without a comma are skipped.
                if (lnNumber > 5 && line.contains(",")) {
                    String[] lnBits = line.split(",");
                    boolean splitRoute = false;
                    // Field 2 equal to 1 marks the start of a new segment, but the flag is ignored
                    // on the first point of a piece.
                    boolean newSegmentFlag = lnBits[2].equals("1") && Waypoints.size() > 0;
                    double Lat = Double.parseDouble(lnBits[0]);
                    double Lon = Double.parseDouble(lnBits[1]);
                    if (isEuropeanDatum) {
                        double[] coords = ConversionCoords.transEd50Wgs84(Lon, Lat);
                        Lon = coords[0];
                        Lat = coords[1];
                    }
                    // Altitude is stored in feet and converted to metres: 1000 ft becomes 304.8 m,
                    // which is later truncated to 304.
                    altitude = Double.parseDouble(lnBits[3]) * 0.3048;
                    if (SetMilis) {
                        try {
                            // The value is split into whole days and a fraction. For 43831.25 the
                            // code adds 43831 days and 24 * (0.25 * 3600) = 21600 seconds.
                            Double days = Double.parseDouble(lnBits[4]);
                            calendar.setTime(dateFormat.parse("1899-12-30"));
                            calendar.add(Calendar.DATE, days.intValue());
                            double hourPart = 24 * ((days - days.intValue()) * 3600);
                            calendar.add(Calendar.SECOND, (int) hourPart);
                            date = calendar.getTime();
                        } catch (Exception exDate) {
                            Log.d("Failed in parsing Time... " + exDate.getMessage());
                            date = null;
                        }
                    }
                    if (newSegmentFlag) {
                        // lastLocation is the latest point that got past AddWaypoint's time check,
                        // which may be a rest point it then dropped.
                        double distance = LocationTools.Distance(Lat, Lon, lastLocation.getLatitude(), lastLocation.getLongitude(), 'K');
                        // A segment start within 0.3 km continues the piece unless its time is
                        // more than 172800000 ms (48 hours) after the last stored point. A segment
                        // start farther away always splits.
                        if (distance < 0.3) {
                            if (date != null && SetMilis) {
                                long diff = date.getTime() - Waypoints.get(Waypoints.size() - 1).Milis;
                                if (diff > 172800000) {
                                    splitRoute = true;
                                }
                            }
                        } else {
                            splitRoute = true;
                        }
                    }
                    // A point with zero or negative altitude also closes the piece. The point that
                    // closes a piece is added to neither piece.
                    if (!splitRoute && altitude > 0) {
                        Waypoints = AddWaypoint(Waypoints, Lat, Lon, altitude.intValue(), date);
                    } else {
                        // Pieces of three or more points are saved as "name N" and shorter pieces
                        // are discarded. Imported holds the result of the latest save.
                        if (Waypoints.size() > 2) {
                            subRoutes++;
                            String Desc = "";
                            if (isEuropeanDatum) {
                                Desc = "\r\n Imported from Plt: " + file.getName() + ", Datum: European 1950";
                            } else {
                                Desc = "\r\n Imported from Plt: " + file.getName() + ", Datum: WGS 84";
                            }
                            Route route = GetNewRoute(RouteName + " " + subRoutes, Desc, Waypoints);
                            Imported = RouteManager.GetInstance().SaveRoute(route);
                        }
                        // LatestPoints and the POI distance are reset as well, so POI matching in
                        // the next piece starts fresh.
                        Waypoints.clear();
                        LatestPoints.clear();
                        _latPoiDistance = 0.0;
                    }
                }
                line = reader.readLine();
                lnNumber++;
            }
            reader.close();
            // With N pieces already saved, the remainder is named N+1. For example, two saved
            // pieces "walk 1" and "walk 2" make the remainder "walk 3".
            if (subRoutes > 0) {
                subRoutes++;
                RouteName += (" " + subRoutes);
            }


            if (Waypoints.size() > 2) {
                String Desc = "";
                if (isEuropeanDatum) {
                    Desc = "\r\n Imported from Plt: " + file.getName() + ", Datum: European 1950";
                } else {
                    Desc = "\r\n Imported from Plt: " + file.getName() + ", Datum: WGS 84";
                }
                Route route = GetNewRoute(RouteName, Desc, Waypoints);
                // Imported reflects the save of this final piece.
                Imported = RouteManager.GetInstance().SaveRoute(route);
                System.gc();
            } else if (subRoutes == 0) {

                if (altitude > 0)
                    ErrorMsg = "No valid waypoints loaded.";
                else
                    ErrorMsg = "No valid waypoints elevation.";

            }
            return "Done...";
        } catch (Exception ex) {
            Log.e("Failed in parsing PLT FILE", ex);
            Imported = false;
            System.gc();
            ErrorMsg = "Error: " + ex.getMessage();
            return ErrorMsg;
        }
    }

}
