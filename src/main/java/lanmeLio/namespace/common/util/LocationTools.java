/*
 * Spherical geometry helpers for android Location values: bearing and great-circle distance
 * between coordinates, copying or averaging fields into an existing Location, a hand-built JSON
 * form with its matching parser, and a distance-based scale factor clamped through
 * Metrics.CropValue.
 */
package lanmeLio.namespace.common.util;

import android.location.Location;

import org.json.JSONObject;

public class LocationTools {
    /**
     * Initial great-circle bearing from originP to the point, clockwise from north; atan2 gives
     * -180..180 and adding 360 before the modulo maps it to 0..360. Example: from (0,0) to (0,1) y
     * is positive and x is 0, giving 90.
     */
    public static double CalculateBearing(Location originP, double lat, double lon) {
        double deltaLong = deg2rad(lon - originP.getLongitude());
        double lat1 = deg2rad(originP.getLatitude());
        double lat2 = deg2rad(lat);

        double y = Math.sin(deltaLong) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(deltaLong);
        double direction = Math.atan2(y, x);//Bearing

        direction = rad2deg(direction);//Bearing

        return (direction + 360) % 360;
    }

    /**
     * Spherical law of cosines; the base result is in statute miles, converted by 'K' to
     * kilometres and by 'N' to nautical miles, while any other unit stays in miles.
     */
    public static double Distance(double lat1, double lon1, double lat2, double lon2, char unit) {
        try {
            double theta = lon1 - lon2;
            double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) +
                    Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) *
                            Math.cos(deg2rad(theta));
            dist = Math.acos(dist);
            dist = rad2deg(dist);
            dist = dist * 60 * 1.1515;
            if (unit == 'K') {
                dist = dist * 1.609344;
            } else if (unit == 'N') {
                dist = dist * 0.8684;
            }

            // Rounding can push the cosine just past 1 for identical or very close points, making
            // acos NaN; that case is reported as 0.
            if (Double.isNaN(dist))
                return 0.0;

            return dist;
        } catch (Exception ex) {
            return 0.0;
        }
    }

    /**
     * Overwrites only latitude, longitude, altitude and accuracy on destination and returns that
     * same object.
     */
    public static Location CopyLocation(Location destination, Location source) {
        destination.setLatitude(source.getLatitude());
        destination.setLongitude(source.getLongitude());
        destination.setAltitude(source.getAltitude());
        destination.setAccuracy(source.getAccuracy());
        return destination;
    }

    /**
     * Sets each of the four fields on destination to its plain mean with source, mutating and
     * returning destination.
     */
    public static Location AvgLocation(Location destination, Location source) {
        destination.setLatitude((destination.getLatitude() + source.getLatitude()) / 2);
        destination.setLongitude((destination.getLongitude() + source.getLongitude()) / 2);
        destination.setAltitude((destination.getAltitude() + source.getAltitude()) / 2);
        destination.setAccuracy((destination.getAccuracy() + source.getAccuracy()) / 2);
        return destination;
    }

    /**
     * Key names and casing must match JsonToLocation; a missing altitude or accuracy is written as
     * -1, and a null location as the text null.
     */
    public static String LocationToJson(Location location) {
        if (location != null)
            return "{"
                    + "\"latitude\":" + location.getLatitude()
                    + ",\"Longitude\":" + location.getLongitude()
                    + ",\"Altitude\":" + (location.hasAltitude() ? location.getAltitude() : -1.0)
                    + ",\"Accuraccy\":" + (location.hasAccuracy() ? location.getAccuracy() : -1.0f)
                    + "}";
        else
            return "null";
    }

    /**
     * Reads only latitude, Longitude and Altitude, so accuracy is not restored and a written -1
     * altitude returns as -1; unparsable text, including "null", gives null.
     */
    public static Location JsonToLocation(String jsonString) {
        try {
            Location result = new Location("");
            JSONObject jo = new JSONObject(jsonString);
            result.setLatitude(jo.getDouble("latitude"));
            result.setLongitude(jo.getDouble("Longitude"));
            result.setAltitude(jo.getDouble("Altitude"));
            return result;
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Falls as distance grows and is clamped to 0.0001..1. Example: 0 gives about 1.04, clamped to
     * 1; 1 gives about 0.045; 100 goes negative and becomes 0.0001.
     */
    public static double getDistanceScaleRatio(double distance) {
        double ScaleRatio = (1 / Math.log(distance * 1000 + 2.4)) - 0.1;
        return Metrics.CropValue(ScaleRatio, 0.0001, 1.0);
    }

    public static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    public static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }
}
