/*
 * Keeps the one current observer location in static fields shared across the app. CommitLocation
 * stores a location either at once or after an elevation lookup on a background task, then sends
 * what 0 to the given handler. ClearLocation drops both the stored location and any lookup still
 * pending.
 */
package lanmeLio.namespace.common.engines;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;

/**
 * All-static holder of the current observer location used by the AR view and the location
 * pickers. CommitLocation reports what 0 to its handler once the location is stored.
 */
public class LocationEngine {

    /**
     * The current location; null means there is none.
     */
    public static Location Location;
    /**
     * True when Location came from GPS. Callers set it before CommitLocation.
     */
    public static boolean IsGpsLocation = false;
    /**
     * Display format: true is degrees:minutes:seconds, false is decimal degrees. Loaded from the
     * "checkboxCoordinateType" preference.
     */
    public static boolean CoordinateType = false;

    /**
     * The lookup still pending, or null; kept only so ClearLocation can cancel it.
     */
    private static GetAltitudeTask _altitudeTask;

    /**
     * Drops the location and any altitude lookup still pending. IsGpsLocation is left as it is.
     */
    public static void ClearLocation() {
        Location = null;
        if (_altitudeTask != null) {
            // cancel(false) does not interrupt a lookup already running.
            _altitudeTask.cancel(false);
            _altitudeTask = null;
        }
    }

    /**
     * Stores the location and sends what 0 to the handler. With lookUpAltitude the elevation is
     * fetched online first; if that fails the location is committed without it (the only caller,
     * SetLocationActivity, acts on what 0 alone, and a GPS location gets better fixes later).
     */
    public static void CommitLocation(final Location location, boolean lookUpAltitude, final Handler handler) {
        if (!lookUpAltitude) {
            // Without the lookup the location is stored and the handler told synchronously, on the
            // calling thread.
            Commit(location, handler);
            return;
        }
        _altitudeTask = new GetAltitudeTask(location, new GetAltitudeTask.IGetAltitudeTask() {
            @Override
            public void onTaskFinished(Location l) {
                _altitudeTask = null;
                // A null result from the lookup means failure, and then the location passed in is
                // stored unchanged.
                Commit(l != null ? l : location, handler);
            }
        });
        // Runs on the thread pool rather than the default serial executor, so other AsyncTasks do
        // not delay it.
        _altitudeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void Commit(Location location, Handler handler) {
        Location = location;
        if (handler != null)
            handler.sendEmptyMessage(0);
    }
}
