/*
 * Singleton sensor listener that turns rotation-vector readings, or smoothed accelerometer and
 * magnetometer readings, into orientation angles. In normal mode it adds the saved or in-edit
 * offsets, corrects bearing by the declination from the location given to Start, stores the result
 * and launches an UpdateOrientationTask. The static WorkInProgress flag drops new readings until
 * that task's onPostExecute clears it. In calibrate mode it instead marks which 20-degree slots of
 * each angle have been seen and pings the handler. Start supplies the declination field and
 * handler that processing relies on.
 */
package lanmeLio.namespace.common.arEngine.orientation;

import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;

import lanmeLio.namespace.common.util.Devices;

public class OrientationEngine implements SensorEventListener
{
    private static OrientationEngine _instance;

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static OrientationEngine GetInstance()
    {
        if (_instance == null)
        {
            _instance = new OrientationEngine();
        }

        return _instance;
    }

    private Orientation _orientation = new Orientation();

    @Override
    public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy)
    {
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
        {
            // Rotation vectors skip smoothing. Any reading that arrives while a pass is pending is
            // dropped, not queued.
            if (WorkInProgress) return;

            float[] values = event.values.clone();
            values = OrientationUtils.calculateOrientationForRotationVector(values);
            processOrientationValues(values);
            return;
        }

        // The accelerometer moves at 0.3 of the smoothing step and the magnetometer at the full
        // step; each keeps its own per-axis tendency.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            aValues = OrientationUtils.lowPass((event.values.clone()), atendency, aValues, 0.3f);

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            mValues = OrientationUtils.lowPass((event.values.clone()), mtendency, mValues, 1.0f);

        if (WorkInProgress) return;

        // Each accelerometer or magnetometer event recomputes from the latest smoothed pair,
        // reusing the other sensor's last values.
        float[] values = OrientationUtils.calculateOrientation(aValues, mValues);

        processOrientationValues(values);
    }

    public void Start(Handler handler, Location location)
    {
        // A null location returns at once, leaving the stopped flag, the field and the handler as
        // they were.
        if (location == null) return;

        OrientationUtils.IsSamsungBuggedDevice = Devices.isSamsungBuggedDevice();

        _isStopped = false;

        // The declination of this field turns magnetic bearing into true bearing in
        // processOrientationValues.
        _geoField = new GeomagneticField
                (
                        Double.valueOf(location.getLatitude()).floatValue(),
                        Double.valueOf(location.getLongitude()).floatValue(),
                        Double.valueOf(location.getAltitude()).floatValue(),
                        System.currentTimeMillis()
                );

        _updatedHandler = handler;
    }

    public void Stop()
    {
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so WorkInProgress must
        // be cleared below or readings would stay blocked.
        if (_updateOrientationTask != null)
        {
            _updateOrientationTask.cancel(true);
            _updateOrientationTask = null;

            System.gc();
        }

        WorkInProgress = false;
        _isStopped = true;
    }

    private float[] aValues = new float[3];
    private float[] mValues = new float[3];
    private final float[] atendency = new float[3];
    private final float[] mtendency = new float[3];

    private void processOrientationValues(float[] values)
    {
        if (WorkInProgress || _isStopped) return;

        // On the normal path this stays true until UpdateOrientationTask.onPostExecute clears it.
        // The calibrate path clears it itself.
        WorkInProgress = true;

        try
        {
            if (!IsOnCalibrateMode)
            {
                // While manual adjust is on, the in-edit offsets apply, so edits show live before
                // SaveManualAdjust.
                if (!_isOnManualAdjust)
                {
                    values[0] = values[0] + _adjOrientation.Bearing;
                    values[1] = values[1] + _adjOrientation.Heading;
                    values[2] = values[2] + _adjOrientation.Gliding;
                } else
                {
                    values[0] = values[0] + _editedOrientation.Bearing;
                    values[1] = values[1] + _editedOrientation.Heading;
                    values[2] = values[2] + _editedOrientation.Gliding;
                }

                // Adding 360 keeps the bearing positive. For example, -30 plus 360 plus a
                // declination of 5 gives 335.
                values[0] = ((values[0] + 360 + _geoField.getDeclination()) % 360);

                Orientation orientation = new Orientation(values[0], values[1], values[2]);

                GetInstance().SetOrientation(orientation);

                // Screen positions are computed off the UI thread; the task notifies the handler
                // after publishing them.
                _updateOrientationTask =
                        new UpdateOrientationTask(orientation, _updatedHandler);
                _updateOrientationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }

            // The first calibrate reading only clears all slot flags, so its own angles are not
            // marked.
            if (IsFirstOrientation)
            {
                for (int i = 0; i < numSlots; i++)
                {
                    TouchedBearings[i] = TouchedHeadings[i] = TouchedGlidings[i] = false;
                }
            } else
            {
                // Folds the angle into 0..359 and marks slot angle/20. For example, 275 marks slot
                // 13.
                Bearing = (int) ((values[0] + 360.0) % 360.0);
                TouchedBearings[Bearing / 20] = true;

                Heading = (int) ((values[1] + 360.0) % 360.0);
                TouchedHeadings[Heading / 20] = true;

                Gliding = (int) ((values[2] + 360.0) % 360.0);
                TouchedGlidings[Gliding / 20] = true;
            }

            IsFirstOrientation = false;

            WorkInProgress = false;

            _updatedHandler.sendEmptyMessage(0);
            return;
        } catch (Exception e)
        {
        }

        // Reached only after an exception, so the flag is cleared and the next reading gets
        // processed.
        WorkInProgress = false;
    }

    /**
     * The saved offsets live in _adjOrientation; _editedOrientation is the working copy used
     * during manual adjust.
     */
    private Orientation _editedOrientation = new Orientation();
    private Orientation _adjOrientation = new Orientation();
    private boolean _isOnManualAdjust = false;
    /**
     * Static and shared with UpdateOrientationTask, which clears it when its results are posted.
     */
    public static boolean WorkInProgress = false;

    public void StartManualAdjust()
    {
        _isOnManualAdjust = true;
        // Editing starts from a copy of the saved offsets.
        _editedOrientation = new Orientation(_adjOrientation.Bearing, _adjOrientation.Heading, _adjOrientation.Gliding);
    }

    public void CancelManualAdjust()
    {
        // Only stops using the edits. The saved offsets stay untouched.
        _isOnManualAdjust = false;
    }

    public void SaveManualAdjust()
    {
        _adjOrientation = new Orientation(_editedOrientation.Bearing, _editedOrientation.Heading, _editedOrientation.Gliding);
        _editedOrientation = new Orientation();
        _isOnManualAdjust = false;
    }

    public void ResetManualAdjust()
    {
        _editedOrientation = new Orientation();
        _adjOrientation = new Orientation();
        _isOnManualAdjust = false;
    }

    /**
     * Each call adds the given values in degrees to the edited bearing and heading; gliding cannot
     * be changed here.
     */
    public void ManualAdjust(int bearingDirection, int headingDirection)
    {
        _editedOrientation.Bearing += bearingDirection;
        _editedOrientation.Heading += headingDirection;
    }

    private GeomagneticField _geoField;

    /**
     * Private and never set back to true, so the slots are cleared only on the first calibrate
     * reading in the process.
     */
    private static boolean IsFirstOrientation = true;

    private UpdateOrientationTask _updateOrientationTask;

    private Handler _updatedHandler;

    private boolean _isStopped = false;

    private synchronized void SetOrientation(Orientation orientation)
    {
        _orientation = orientation;
    }

    public Orientation getOrientation()
    {
        return _orientation;
    }

    /**
     * Returns the in-edit offsets, not the saved ones.
     */
    public Orientation GetOrientationAdjust()
    {
        return this._editedOrientation;
    }

    public boolean IsOnManualAdjust()
    {
        return this._isOnManualAdjust;
    }

    /**
     * 18 slots of 20 degrees cover 0..359.
     */
    public static final int numSlots = 18;

    public static int Bearing = 0;
    public static final boolean[] TouchedBearings = new boolean[numSlots];
    public static int Heading = 0;
    public static final boolean[] TouchedHeadings = new boolean[numSlots];
    public static int Gliding = 0;
    public static final boolean[] TouchedGlidings = new boolean[numSlots];

    /**
     * Starts true, so readings take the calibration path until this is set to false.
     */
    public static boolean IsOnCalibrateMode = true;
}
