/*
 * Fills in a Location's altitude from GoogleUtils.getElevationFromGoogleMaps on a background
 * thread. It reports either to a Handler with message 0 for success and -1 for failure, or to an
 * IGetAltitudeTask with the location or null. The location passed in is changed in place and
 * returned in every case. A missing altitude, or one below 1, counts as failure.
 */
package lanmeLio.namespace.common.engines;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;

import lanmeLio.namespace.common.util.GoogleUtils;

public class GetAltitudeTask extends AsyncTask<Void, Void, Location> {

    /**
     * Set to the result only on success with a Handler; success through a callback sets it to
     * null, and failure leaves it unchanged.
     */
    public static Location LastSettedLocation;

    private final Location _location;
    private Handler _mHandler;
    private IGetAltitudeTask callback;

    public GetAltitudeTask(Location l, Handler handler) {
        _location = l;
        _mHandler = handler;
        callback = null;
    }

    public GetAltitudeTask(Location l, IGetAltitudeTask opCallback) {
        _location = l;
        _mHandler = null;
        callback = opCallback;
    }

    @Override
    protected Location doInBackground(Void... par) {
        try {
            Thread.currentThread().setName("GetAltitudeTask");
            double googleElevation =GoogleUtils.getElevationFromGoogleMaps(_location.getLongitude(),_location.getLatitude());
            // A NaN, zero or negative elevation is not written, so the location keeps whatever
            // altitude it had.
            if(!Double.isNaN(googleElevation) && googleElevation > 0) {
                _location.setAltitude(googleElevation);
                return _location;
            }

        } catch (Exception ignore) {
        }
        return _location;
    }

    @Override
    protected void onPostExecute(Location location) {
        try {
            // An altitude of 1 or more that the input already had passes even when the lookup
            // failed.
            if (!location.hasAltitude() || location.getAltitude() < 1) {
                sendErrorResult();
                return;
            }

            System.gc();
            if (_mHandler != null) {
                _mHandler.sendEmptyMessage(0);
                LastSettedLocation = location;
            } else LastSettedLocation = null;
            if (callback != null)
                callback.onTaskFinished(location);
        } catch (Exception e) {
            sendErrorResult();
        }
        // Drops both targets after reporting, so the task holds no reference to them afterwards.
        _mHandler = null;
        callback = null;

    }

    private void sendErrorResult() {
        if (_mHandler != null)
            _mHandler.sendEmptyMessage(-1);
        if (callback != null)
            callback.onTaskFinished(null);

    }

    public interface IGetAltitudeTask {
        void onTaskFinished(Location location);
    }

}
