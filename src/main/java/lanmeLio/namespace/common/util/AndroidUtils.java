/*
 * Reports whether the device's Android API level is 23 or higher, where runtime permission checks
 * apply.
 */
package lanmeLio.namespace.common.util;

import android.os.Build;

public class AndroidUtils {

    private static int getAPIVersionNumber(){
        return Build.VERSION.SDK_INT;
    }

    public static boolean mustCheckPermissions(){
        return getAPIVersionNumber() >= 23;
    }
}
