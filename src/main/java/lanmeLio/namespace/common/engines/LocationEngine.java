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

    private static GetAltitudeTask _altitudeTask;

    /**
     * Drops the location and any altitude lookup still pending. IsGpsLocation is left as it is.
     */
    public static void ClearLocation() {
        Location = null;
        if (_altitudeTask != null) {
            _altitudeTask.cancel(false);
            _altitudeTask = null;
        }
    }

    /**
     * Stores the location and sends what 0 to the handler. With lookUpAltitude the elevation is
     * fetched online first; if that fails nothing is stored and what -1 is sent, so a location is
     * never committed without an altitude (MapsActivity asks the user instead in that case).
     */
    public static void CommitLocation(Location location, boolean lookUpAltitude, final Handler handler) {
        if (!lookUpAltitude) {
            Commit(location, handler);
            return;
        }
        _altitudeTask = new GetAltitudeTask(location, new GetAltitudeTask.IGetAltitudeTask() {
            @Override
            public void onTaskFinished(Location l) {
                _altitudeTask = null;
                if (l != null)
                    Commit(l, handler);
                else if (handler != null)
                    handler.sendEmptyMessage(-1);
            }
        });
        _altitudeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void Commit(Location location, Handler handler) {
        Location = location;
        if (handler != null)
            handler.sendEmptyMessage(0);
    }
}
