/*
 * One static check on Build.MANUFACTURER tells callers whether to trim rotation vectors before
 * handing them to the sensor manager.
 */
package lanmeLio.namespace.common.util;

import android.os.Build;

import java.util.Locale;

/**
 * Device quirks.
 */
public class Devices {

    /**
     * Some Samsung devices fail in SensorManager.getRotationMatrixFromVector with rotation vectors
     * of more than 4 values. True for every Samsung device: cutting the vector to 4 values is
     * harmless elsewhere.
     */
    public static boolean isSamsungBuggedDevice() {
        // The null check covers builds that report no manufacturer. Locale.ROOT keeps the
        // lowercasing independent of the device language, so a Turkish locale can't change the
        // match.
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(Locale.ROOT).contains("samsung");
    }
}
