/*
 * Stand-in for Google Play services (common), which is not served in a usable form. The one
 * status code the app compares with.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
