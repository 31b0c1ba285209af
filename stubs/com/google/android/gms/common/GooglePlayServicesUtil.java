/*
 * Stand-in for Google Play services (common), which is not served in a usable form. The stand-in
 * services are always there, so the check answers SUCCESS; the error dialog is a plain AlertDialog.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No status of the stand-in needs the user to install or update anything. */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    /** requestCode would carry the recovery result; this dialog starts no recovery. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
