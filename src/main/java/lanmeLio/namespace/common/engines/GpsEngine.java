/*
 * Finds the device position with the system LocationManager and reports each step as a message
 * code to one connected handler, keeping the latest fix in static fields. EnableGPS checks
 * permission and providers, registers one listener on the GPS and/or network provider, and, unless
 * in improve mode, starts a once-a-second countdown on the main looper. A fix with accuracy that
 * arrives while the engine is enabled ends the countdown. StopUpdates, called by EnableGPS itself,
 * by DisableGPS and by the countdown's end, removes both the listener and the countdown.
 */
package lanmeLio.namespace.common.engines;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import java.util.Calendar;

import lanmeLio.namespace.common.util.Log;

/**
 * Stand-alone LocationManager wrapper for the "get my position" screens (not the tracking
 * GpsService). Results go to one connected handler and to the static fields:
 * 0 searching, 1 fix ready (Location), -1 no fix before the countdown ended, -2 GPS provider
 * disabled, -3 no usable provider or no permission, -4 provider disabled while listening,
 * -5 no recent last known location, -6 RestingSecs changed.
 */
public class GpsEngine {

    /**
     * Last fix delivered (always with accuracy).
     */
    public static Location Location;
    /**
     * True between a successful EnableGPS and the next StopUpdates; fixes that arrive while it is
     * false are dropped.
     */
    public static boolean IsEnabled = false;
    /**
     * While true the engine never switches itself off; only DisableGPS does.
     */
    public static boolean MustKeepAlive = false;
    /**
     * True when Location carries a real altitude.
     */
    public static boolean AltitudeSetted = false;
    /**
     * Seconds left before the engine gives up waiting for the first fix.
     */
    public static int RestingSecs = 0;

    /**
     * In seconds: the countdown gives the first fix 120 ticks of one second each.
     */
    private static final int MaxWaitingSecs = 120;
    /**
     * 5 × 60 × 1000 = 300000 ms, the greatest age of a last known fix that GetRecentLastKnown
     * still accepts.
     */
    private static final long LastKnownMaxAgeMillis = 5 * 60 * 1000;

    /**
     * Created lazily by GetInstance; the check there is not synchronized.
     */
    private static GpsEngine _instance;

    private Context _context;
    private Handler _handler;
    /**
     * Set anew by each EnableGPS. While true there is no countdown and no -4 or -5 message.
     */
    private boolean _improveMode = false;
    /**
     * Bound to the main looper, the same looper the location callbacks are requested on, so the
     * countdown and the fixes never run at the same time.
     */
    private final Handler _timerHandler = new Handler(Looper.getMainLooper());
    private final GpsLocationListener _listener = new GpsLocationListener();

    /**
     * Counts RestingSecs down once a second until the first fix; at 0 it gives up with -1.
     */
    private final Runnable _countdown = new Runnable() {
        @Override
        public void run() {
            // Starting from 120, the first tick after one second leaves 119, and the 120th tick
            // leaves 0 and ends the countdown. A -6 goes out on every tick, the last one included.
            // With MustKeepAlive set, the countdown stops at 0 but updates stay on.
            RestingSecs--;
            Send(-6);
            if (RestingSecs > 0)
                _timerHandler.postDelayed(this, 1000);
            else if (!MustKeepAlive) {
                StopUpdates();
                Send(-1);
            }
        }
    };

    private GpsEngine(Context context, Handler handler) {
        ConnectHandler(context, handler);
    }

    /**
     * Created on the first call; later calls ignore the arguments (see ConnectHandler).
     */
    public static GpsEngine GetInstance(Context context, Handler handler) {
        if (_instance == null)
            _instance = new GpsEngine(context, handler);
        return _instance;
    }

    public void ConnectHandler(Context context, Handler handler) {
        // Keeps the application context rather than the caller's, so the singleton holds on to no
        // activity.
        _context = context.getApplicationContext();
        // Replaces the previous handler, so only the screen connected last gets messages.
        _handler = handler;
    }

    /**
     * @param gpsOnly              insist on the GPS provider (-2 when it is off); false also accepts the network provider
     * @param useLastKnownLocation start from a last known fix with accuracy under 5 minutes old
     * @param improveMode          keep delivering fixes with no countdown and no error prompts
     */
    public void EnableGPS(boolean gpsOnly, boolean useLastKnownLocation, boolean improveMode) {
        try {
            // Stopping first means a repeated call never registers the listener twice or runs two
            // countdowns.
            StopUpdates();
            _improveMode = improveMode;
            LocationManager manager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
            // Either location permission is enough; see HasPermission.
            if (manager == null || !HasPermission(_context)) {
                Send(-3);
                return;
            }
            boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // With every provider off, offering to continue without GPS would lead nowhere.
            if (!gps && !network) {
                Send(-3);
                return;
            }
            if (gpsOnly && !gps) {
                Send(-2);
                return;
            }
            // With gpsOnly the network provider is never used, even when it is on.
            network = network && !gpsOnly;

            IsEnabled = true;
            // Sent before updates are requested, so the searching state arrives before any fix
            // can.
            Send(0);

            if (gps)
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, _listener, Looper.getMainLooper());
            if (network)
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, _listener, Looper.getMainLooper());

            // In improve mode RestingSecs is left at its old value, and the engine waits with no
            // time limit.
            if (!improveMode) {
                RestingSecs = MaxWaitingSecs;
                _timerHandler.postDelayed(_countdown, 1000);
            }

            if (useLastKnownLocation) {
                // Uses the GPS provider's fix when GPS is on and the network provider's otherwise.
                // The network provider is tried second only when both are in use. Example: gpsOnly
                // with GPS on sets network false, so no fallback is tried.
                Location last = GetRecentLastKnown(manager, gps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
                if (last == null && gps && network)
                    last = GetRecentLastKnown(manager, LocationManager.NETWORK_PROVIDER);
                if (last != null)
                    UpdateWithNewLocation(last);
                else if (!improveMode)
                    Send(-5);
            }
        } catch (Exception ex) {
            Log.e("Error on GpsEngine.EnableGPS, ", ex);
        }
    }

    public void DisableGPS() {
        // Clearing MustKeepAlive here is the only way the keep-alive ends.
        MustKeepAlive = false;
        StopUpdates();
    }

    /**
     * The engine's last fix, or else the system's last known location (GPS, then network).
     */
    public static Location GetLastLocation(Context context) {
        // The engine's own fix is returned however old it is. The system fallbacks below get no
        // age or accuracy check.
        if (Location != null)
            return Location;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null && HasPermission(context)) {
                Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last == null)
                    last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                return last;
            }
        } catch (Exception ex) {
            Log.e("Error on GpsEngine.GetLastLocation, ", ex);
        }
        return null;
    }

    private void StopUpdates() {
        IsEnabled = false;
        // Removes a pending countdown tick, so no -6 or -1 follows a stop.
        _timerHandler.removeCallbacks(_countdown);
        try {
            LocationManager manager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null)
                manager.removeUpdates(_listener);
        } catch (Exception ex) {
            Log.e("Error on GpsEngine.StopUpdates, ", ex);
        }
    }

    private static boolean HasPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static Location GetRecentLastKnown(LocationManager manager, String provider) {
        Location last = manager.getLastKnownLocation(provider);
        // The fix must be newer than now minus 300000 ms. With now at 1000000 ms, a fix timed
        // 700001 passes and one timed 700000 does not. A fix without accuracy is rejected whatever
        // its age.
        if (last != null && last.hasAccuracy()
                && last.getTime() > Calendar.getInstance().getTimeInMillis() - LastKnownMaxAgeMillis)
            return last;
        return null;
    }

    private void UpdateWithNewLocation(Location location) {
        // Fixes without accuracy never replace Location, so Location always carries an accuracy.
        if (!IsEnabled || location == null || !location.hasAccuracy())
            return;
        // The first fix ends the countdown.
        _timerHandler.removeCallbacks(_countdown);
        Location = location;
        // Set on every accepted fix, so a fix without altitude clears it.
        AltitudeSetted = location.hasAltitude();
        Send(1);
    }

    private void Send(int what) {
        // Without a connected handler the codes are dropped; the static fields are still updated.
        if (_handler != null)
            _handler.sendEmptyMessage(what);
    }

    private class GpsLocationListener implements LocationListener {

        public void onLocationChanged(Location location) {
            UpdateWithNewLocation(location);
        }

        public void onProviderDisabled(String provider) {
            // onProviderEnabled and onStatusChanged do nothing, so turning a provider back on does
            // not restart the search; EnableGPS has to be called again.
            if (IsEnabled && !_improveMode)
                Send(-4);
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
