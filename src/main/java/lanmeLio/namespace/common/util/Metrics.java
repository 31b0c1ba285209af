/*
 * Process-wide store of display, zoom and camera settings in public static fields, plus fixed
 * tuning constants and small helpers: URL-safe text, duration and distance text, ellipsizing, a
 * red or green colour for a slope, and clamping. SetScreenSize fills the screen fields; the other
 * fields are read and written directly by callers.
 */
package lanmeLio.namespace.common.util;

import android.graphics.Color;
import android.view.Surface;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Metrics {
    public static String LOG_TAG;
    /**
     * Pipe-separated year-to-second pattern; the single instance is shared by every caller.
     */
    public static final SimpleDateFormat WS_DateFormat = new SimpleDateFormat("yyyy|MM|dd|HH|mm|ss", Locale.getDefault());
    public static final int MaxAreaPois = 150;
    public static final int MaxImagePixels = 0x400;
    public static final float SmoothRouteAltitudesPercent = 0.1f;
    public static final int ButtonControlSize = 10;
    public static final int ZoomControlSize = 8;
    public static final long MinStatsMilis = 5000;
    public static final long MinRestTime = 150000;
    public static final long MinSaveRoutePeriod = 30000;
    public static final float SmoothWpInterval = 25f;
    public static final float MaxOverPointDistance = 0.09f;
    public static final float MinOverPointDistance = 0.035f;
    public static final float MinWayPointDistance = 0.01f;
    public static final float RollbackMinDistance = 0.025f;
    public static final float MAX_WAYPOINT_DISTANCE_OF_VIEW = 0.5f;
    public static final double AreaDistanceOfView = 15;

    public static int ScreenOrientation;
    public static int SettedScreenOrientation;
    /**
     * SetScreenSize stores the longer side in Width and the shorter in Height, whatever the
     * orientation.
     */
    public static int Width;
    public static int Height;
    /**
     * Within this class only ever set to true, and only for ROTATION_0.
     */
    public static boolean IsWideScreen;

    public static int CenterX;
    public static int CenterY;

    public static float Density = 1;

    public static boolean IsZoomClicked;
    public static boolean IsZoomSupported;

    public static String PACKAGE;

    public static boolean ShowCompass = true;

    public static int Zoom = 1;
    public static float ZoomRatio = 1;
    public static int MaxZoom = 5;

    public static boolean CameraAnglesSetted;
    public static float HCameraAngle = 50f;
    public static float VCameraAngle = 40f;

    public static int TextSize = 21;

    public static float HorizontDistance = 0.2f;
    public static double DistanceOfView = 120.0;

    public static int ScopeX, ScopeY;

    public static long SendAppVersionInterval = 3600000;//1h

    public static boolean IsOfflineMapsEnabled = true;
    public static boolean IsOfflineMapsOnFlyEnabled = true;


    public static void SetScreenSize(int width, int height, int orientation) {
        if (width > height) {
            Width = width;
            Height = height;
        } else {
            Width = height;
            Height = width;
        }

        // Surface rotation constants map to degrees; any other value leaves ScreenOrientation as
        // it was.
        if (orientation == Surface.ROTATION_0) {
            ScreenOrientation = 0;
            IsWideScreen = true;
        } else if (orientation == Surface.ROTATION_90) {
            ScreenOrientation = 90;
        } else if (orientation == Surface.ROTATION_180) {
            ScreenOrientation = 180;
        } else if (orientation == Surface.ROTATION_270) {
            ScreenOrientation = 270;
        }

        CenterX = Width / 2;
        CenterY = Height / 2;
    }

    public static String PrepareForUrl(String text) {
        try {
            // Drops dots, colons, quotes, slashes and plus signs and turns each pair of spaces
            // into one before UTF-8 URL encoding; an encoding failure returns the input unchanged.
            String result = URLEncoder.encode(text.replaceAll("\\.", "").replaceAll(":", "").replaceAll("\"", "").replaceAll("/", "").replaceAll("\\+", "").replaceAll("  ", " "), "UTF-8");
            // URLEncoder writes spaces as +, and every literal + was removed above, so each + here
            // is a space. Example: "Pico 2.5: A/B" gives "Pico%2025%20AB".
            return result.replaceAll("\\+", "%20");
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Builds "HHh MMm SSs" from whole seconds, leaving out zero parts unless forceAll; hours are
     * not wrapped. Example: 3725000 gives "01h 02m 05s", 60000 gives "01m", and a positive value
     * under one second gives an empty string unless forceAll.
     */
    public static String GetTimeStampText(long milliseconds, boolean forceAll) {
        int val;
        String result = "";
        if (milliseconds <= 0)
            return "0s";

        milliseconds /= 1000;

        val = (int) (milliseconds % 60);
        if (val > 0 || forceAll)
            result += String.format(Locale.getDefault(), "%02d", val) + "s";

        milliseconds /= 60;
        val = (int) (milliseconds % 60);
        if (val > 0 || forceAll) {
            if (!result.equals(""))
                result = " " + result;
            result = String.format(Locale.getDefault(), "%02d", val) + "m" + result;
        }

        milliseconds /= 60;
        val = (int) milliseconds;
        if (val > 0 || forceAll) {
            if (!result.equals(""))
                result = " " + result;
            result = String.format(Locale.getDefault(), "%02d", val) + "h" + result;
        }

        return result;
    }

    public static int GetDesnivelColor(int altitude_desnivel, double distance_min) {

        int r, g, b;
        r = g = b = 0;
        // Altitude over distance_min times 1000, scaled by 1500 and clamped to -255..255; positive
        // colours red, negative green. Example: 20 over 0.1 gives 300, clamped to pure red.
        int cropvalue = (int) (altitude_desnivel / (distance_min * 1000) * 1500);
        if (cropvalue > 255) cropvalue = 255;
        if (cropvalue < 0) {
            if (cropvalue < -255) cropvalue = -255;
            g = -cropvalue;
        } else
            r = cropvalue;

        return Color.rgb(r, g, b);
    }

    /**
     * A null string, or one no longer than maxLength, is returned as is; otherwise the result is
     * exactly maxLength long. Example: "abcdefghij", 8, 2 gives "abc...ij".
     */
    public static String ellipsize(String string, int maxLength, int charactersAfterEllipsis) {
        // Checked before the null test, so a maxLength under 3 throws even for a null or short
        // string.
        if (maxLength < 3)
            throw new IllegalArgumentException("maxCharacters must be at least 3 because the ellipsis already take up 3 characters");
        int charactersBeforeEllipsis = maxLength - 3;

        if (string == null || string.length() <= maxLength)
            return string;
        if (charactersAfterEllipsis > charactersBeforeEllipsis)
            throw new IllegalArgumentException("charactersAfterEllipsis must be less than maxCharacters");

        // When charactersAfterEllipsis equals maxLength - 3 the head is empty, leaving just the
        // ellipsis and the tail.
        return string.substring(0, charactersBeforeEllipsis - charactersAfterEllipsis) + "..." + string.substring(string.length() - charactersAfterEllipsis);
    }

    /**
     * Above 25 gives truncated whole km, above 3 one decimal, above 1 three decimals, otherwise
     * truncated metres. Example: 0.4567 gives "456 m", and exactly 1 gives "1000 m".
     */
    public static String distanceToString(double distance) {
        if (distance > 25)
            return (int) distance + " km";
        else if (distance > 3)
            return String.format(Locale.getDefault(), "%.1f", distance) + " km";
        else if (distance > 1)
            return String.format(Locale.getDefault(), "%.3f", distance) + " km";
        else
            return (int) (distance * 1000) + " m";
    }

    /**
     * Tests min before max, so if min exceeds max a value below min returns min and any other
     * returns max.
     */
    public static int CropValue(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    public static double CropValue(double value, double min, double max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    public static float CropValue(float value, float min, float max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }
}
