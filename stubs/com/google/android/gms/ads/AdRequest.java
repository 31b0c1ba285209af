/*
 * Stand-in for Google Play services (ads), which is not served in a usable form. An ad request
 * with nothing in it.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
