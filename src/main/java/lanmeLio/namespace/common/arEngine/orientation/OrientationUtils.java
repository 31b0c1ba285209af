/*
 * Static helpers that turn raw sensor data into azimuth, pitch and roll in degrees, smooth noisy
 * sensor vectors, and project a way point onto screen coordinates using the camera angle, zoom and
 * screen size from Metrics.
 */
package lanmeLio.namespace.common.arEngine.orientation;

import android.hardware.SensorManager;

import lanmeLio.namespace.common.arEngine.entities.ArWayPoint;
import lanmeLio.namespace.common.util.Metrics;

public class OrientationUtils
{
    public static boolean IsSamsungBuggedDevice;

    public static float[] calculateOrientation(float[] aValues, float[] mValues)
    {
        float[] values = new float[3];
        float[] R = new float[9];
        float[] outR = new float[9];

        // The inclination matrix is not needed, so null is passed for it.
        SensorManager.getRotationMatrix(R, null, aValues, mValues);

        // Remaps X to X and Y to Z for a device held upright with the camera facing forward.
        // getOrientation then gives radians, which are converted to degrees, with azimuth in
        // -180..180.
        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
        SensorManager.getOrientation(outR, values);

        values[0] = (float) Math.toDegrees(values[0]);
        values[1] = (float) Math.toDegrees(values[1]);
        values[2] = (float) Math.toDegrees(values[2]);

        return values;
    }

    public static float[] calculateOrientationForRotationVector(float[] values)
    {
        float[] rotationMatrix = new float[9];
        float[] outR = new float[9];

        //Check for Samsung bug on rotation vectors
        if (IsSamsungBuggedDevice && values.length > 4)
        {
            float[] tmp = new float[4];
            System.arraycopy(values, 0, tmp, 0, 4);

            SensorManager.getRotationMatrixFromVector(rotationMatrix, tmp);
        } else
            SensorManager.getRotationMatrixFromVector(rotationMatrix, values);

        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
        // getOrientation writes into the input array, so the caller's array is overwritten; the
        // engine passes a clone for this reason.
        SensorManager.getOrientation(outR, values);

        values[0] = (float) Math.toDegrees(values[0]);
        values[1] = (float) Math.toDegrees(values[1]);
        values[2] = (float) Math.toDegrees(values[2]);

        return values;
    }

    private static final float ALPHA = 0.075f;

    /**
     * Asymmetric smoothing. The output moves toward the input by 0.3·d of the gap when the gap
     * keeps its sign and grows past the last one, and by 0.075·d otherwise. For example, with
     * output 10, input 14, tendency 2 and d 0.3, the gap 4 exceeds 2, so the output becomes 10.36.
     */
    public static float[] lowPass(float[] input, float[] tendency, float[] output, float d)
    {
        // A null output returns the raw input unsmoothed.
        if (output == null) return input;

        float accelerationKoef = 0.3f;
        float decelerationKoef = ALPHA;

        // Output is updated in place and returned. Tendency and output must be at least as long as
        // input.
        for (int i = 0; i < input.length; i++)
        {
            float diff = input[i] - output[i];

            if (diff > 0)  //Growing 
            {
                if (tendency[i] > 0) //speeding UP
                {
                    if (diff > tendency[i])
                        output[i] += accelerationKoef * diff * d;
                    else
                        output[i] += decelerationKoef * diff * d;
                } else   //slowing down
                    output[i] += decelerationKoef * diff * d;

            } else if (diff < 0)
            {
                if (tendency[i] < 0) //speeding UP
                {
                    if (diff < tendency[i])
                        output[i] += accelerationKoef * diff * d;
                    else
                        output[i] += decelerationKoef * diff * d;
                } else   //slowing down
                    output[i] += decelerationKoef * diff * d;

            } else
                output[i] += decelerationKoef * diff * d;

            // Tendency keeps the raw gap, not the step taken.
            tendency[i] = diff;
        }
        return output;
    }

    public static ArWayPoint calculateArData(ArWayPoint data, Orientation currentPosition, float floor)
    {
        // The horizontal divisor is half the camera angle over zoom, while the vertical one uses
        // the full angle over zoom.
        float bearingViewHalfField = Metrics.HCameraAngle / (Metrics.ZoomRatio * 2);
        float headingViewHalfField = Metrics.VCameraAngle / Metrics.ZoomRatio;
        int centerX = Metrics.Width / 2;

        // Positive heading raises the point above the floor line.
        data.drawY = floor - (data.heading / headingViewHalfField) * Metrics.Height;

        //on right side
        if (data.bearing > currentPosition.Bearing)
        {
            float currentBearing = (currentPosition.Bearing + 360);

            //near left
            if (currentBearing - data.bearing < 180)
                data.drawX = centerX - ((currentBearing - data.bearing) / bearingViewHalfField) * centerX;
                //near right
            else
                data.drawX = centerX + ((data.bearing - currentPosition.Bearing) / bearingViewHalfField) * centerX;
        } else //on left side
        {
            //near left
            if (currentPosition.Bearing - data.bearing < 180)
                data.drawX = centerX - ((currentPosition.Bearing - data.bearing) / bearingViewHalfField) * centerX;
                //near right
            else
                data.drawX = centerX + ((360 - (currentPosition.Bearing - data.bearing)) / bearingViewHalfField) * centerX;
        }

        return data;
    }
}
