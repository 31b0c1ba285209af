/*
 * Returns NaN for every coordinate pair; no lookup happens.
 */
package lanmeLio.namespace.common.util;

public class GoogleUtils {

    public static double getElevationFromGoogleMaps(double latitude, double longitude) {
        return Double.NaN;
    }
}
