/*
 * Feeds OrientationEngine rotation-vector events and checks the bearing and heading it derives and
 * where ArEngine's visible points land on screen. setUp fixes Metrics to a 640x360 screen with a
 * 60 by 45 degree camera, computes the magnetic declination at the location, and starts the engine
 * with a main-looper handler that counts messages. read() sends one event and idles the looper
 * until that count rises, so each reading's result is in place before the assertions. The engine
 * and ArEngine fields are static, so tearDown stops the engine, drops adjustments and point lists,
 * turns calibrate mode back on and sets the camera angles to 50 and 40.
 */
package lanmeLio.namespace.common.arEngine.orientation;

import static daltatra.lanmeLio.namespace.TestSupport.rotationVector;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import lanmeLio.namespace.common.arEngine.ArEngine;
import lanmeLio.namespace.common.arEngine.entities.ArPointOfInterest;
import lanmeLio.namespace.common.util.Metrics;

/**
 * Rotation-vector readings to bearings (with the declination), summit positions on a 640x360
 * screen with a 60x45 degree camera, calibration slots and the manual adjustment.
 */
@RunWith(RobolectricTestRunner.class)
public class OrientationEngineTest {

    /**
     * The shared instance, whose static state tearDown clears after each test.
     */
    private final OrientationEngine engine = OrientationEngine.GetInstance();
    private final Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    private final Location chamonix = new Location("manual");
    /**
     * Added to a magnetic azimuth to give the true bearing, so passing 355 - declination faces 355
     * degrees true.
     */
    private float declination;
    /**
     * Counts handler messages; read() waits until this changes.
     */
    private int messages;

    @Before
    public void setUp() {
        Metrics.SetScreenSize(640, 360, Surface.ROTATION_0);
        Metrics.HCameraAngle = 60;
        Metrics.VCameraAngle = 45;
        Metrics.ZoomRatio = 1;
        Metrics.Density = 1;
        chamonix.setLatitude(45.9237);
        chamonix.setLongitude(6.8694);
        chamonix.setAltitude(1035);
        // Uses the current time, so the tests compare against this value rather than a fixed
        // number.
        declination = new GeomagneticField(45.9237f, 6.8694f, 1035f, System.currentTimeMillis()).getDeclination();
        engine.Start(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                messages++;
            }
        }, chamonix);
    }

    @After
    public void tearDown() {
        engine.Stop();
        engine.ResetManualAdjust();
        OrientationEngine.IsOnCalibrateMode = true;
        ArEngine.VisiblePoints = null;
        ArEngine.VisibleRoutes = null;
        ArEngine.TargetedPoints = null;
        ArEngine.SelectedPoint = null;
        ArEngine.OnScopePoint = null;
        ArEngine.SelectedPointId = "";
        Metrics.HCameraAngle = 50;
        Metrics.VCameraAngle = 40;
    }

    @Test
    public void summitsArePlacedAcrossNorthAndTheTargetEvenOffScreen() throws Exception {
        // Out of calibrate mode, readings place points instead of marking calibration slots.
        OrientationEngine.IsOnCalibrateMode = false;
        // The summits lie at bearings 340, 15, 180, 90 and 0 with elevations 9, 0, 5, 2 and 1.
        ArPointOfInterest west = point("w", 340, 9, 5), east = point("e", 15, 0, 10), behind = point("b", 180, 5, 3),
                target = point("t", 90, 2, 8), far = point("f", 0, 1, 40);
        ArEngine.VisiblePoints = new ArrayList<>(Arrays.asList(west, east, behind, target, far));
        ArEngine.VisibleRoutes = new HashMap<>();
        ArEngine.SelectedPointId = "t";

        // Facing 355 degrees true: 15 degrees left of it and 20 right (across north) are on screen.
        read(355 - declination, 0);
        assertEquals(355, engine.getOrientation().Bearing, 0.1);
        assertEquals(0, engine.getOrientation().Heading, 0.1);
        assertEquals(Arrays.asList(west, east), ArEngine.TargetedPoints);
        // Half the 60 degree view is 30 degrees over 320 px. The west summit, 15 degrees left,
        // sits at 320 - 160 = 160 px plus half its icon, and the east one, 20 degrees right, at
        // about 533 px plus half.
        assertEquals(320 - 15 / 30f * 320 + west.GetSize() / 2, west.drawX, 1);
        assertEquals(320 + 20 / 30f * 320 + east.GetSize() / 2, east.drawX, 1);
        // 9 degrees up of a 45 degree view is a fifth of the height above the horizon (the centre).
        assertEquals(180 - 360 / 5f, west.drawY, 1);
        assertEquals(180, east.drawY, 1);
        // The target is placed 95 degrees to the right, beyond the edge; 40 km is beyond a summit's view.
        assertSame(target, ArEngine.SelectedPoint);
        // 95 / 30 * 320 is about 1013 px, so the target sits near 1333 px, past the 640 px width,
        // yet the selected point is still given a position.
        assertEquals(320 + 95 / 30f * 320 + target.GetSize() / 2, target.drawX, 1);
        // An alpha of 0 hides the 40 km point.
        assertEquals(0, far.alpha);

        // Facing the east summit, it takes the scope (within 50 px of the centre) from the list.
        read(15 - declination, 0);
        // Facing 15 degrees puts the east summit at the centre, inside the scope.
        assertSame(east, ArEngine.OnScopePoint);
        assertFalse(ArEngine.TargetedPoints.contains(east));
        // Looking 10 degrees up moves the horizon, and the summit on it, 80 px down.
        read(15 - declination, 10);
        // Looking up 10 degrees reads as a heading of -10. Ten of 45 degrees over 360 px is 80 px,
        // so the floor moves from 180 to 260.
        assertEquals(-10, engine.getOrientation().Heading, 0.1);
        assertEquals(180 + 80, ArEngine.Floor, 1);
        assertEquals(180 + 80, east.drawY, 1);
    }

    @Test
    public void calibrationMarksSlotsAndTheManualAdjustmentShiftsTheView() throws Exception {
        // Calibrating: raw azimuths mark their 20 degree slot; nothing is placed.
        read(110, 0);
        // A second identical reading, so two messages are counted.
        read(110, 0);
        assertEquals(110, OrientationEngine.Bearing, 1);
        // 110 degrees falls in slot 5 of the 20 degree slots: 110 / 20 = 5.5, truncated to 5.
        assertTrue(OrientationEngine.TouchedBearings[5]);
        assertEquals(2, messages);

        OrientationEngine.IsOnCalibrateMode = false;
        // An empty point list, so readings only compute the orientation.
        ArEngine.VisiblePoints = new ArrayList<>();
        // Adjusting: three steps right and one down apply at once; cancel drops them.
        engine.StartManualAdjust();
        // Each step is one degree: three to the right add 3 to the bearing, and one down gives a
        // heading of -1.
        for (int i = 0; i < 3; i++)
            engine.ManualAdjust(1, 0);
        engine.ManualAdjust(0, -1);
        read(100, 0);
        // The bearing is the raw 100 plus the declination plus the 3 degree offset.
        assertEquals(100 + declination + 3, engine.getOrientation().Bearing, 0.1);
        assertEquals(-1, engine.getOrientation().Heading, 0.1);
        // Cancelling drops the pending steps, so the next bearing has no offset.
        engine.CancelManualAdjust();
        read(100, 0);
        assertEquals(100 + declination, engine.getOrientation().Bearing, 0.1);
        // Saved, the adjustment stays after the adjust mode ends; reset clears it.
        engine.StartManualAdjust();
        engine.ManualAdjust(-2, 0);
        // Saving keeps the -2 offset and leaves adjust mode.
        engine.SaveManualAdjust();
        assertFalse(engine.IsOnManualAdjust());
        read(100, 0);
        assertEquals(100 + declination - 2, engine.getOrientation().Bearing, 0.1);
        // Reset removes the saved offset.
        engine.ResetManualAdjust();
        read(100, 0);
        assertEquals(100 + declination, engine.getOrientation().Bearing, 0.1);
    }

    /**
     * Sets bearing, elevation and distance on the point directly, with all coordinates zero.
     */
    private static ArPointOfInterest point(String id, float bearing, float heading, double km) {
        ArPointOfInterest p = new ArPointOfInterest(id, id, 0, 0, 0, 0, false);
        p.bearing = bearing;
        p.heading = heading;
        p.distance = km;
        return p;
    }

    /** One rotation-vector reading, the camera towards azimuth, up degrees up; waits for its result. */
    private void read(float azimuth, float up) throws Exception {
        int before = messages;
        // Every event has timestamp 1; rotationVector turns the azimuth and elevation into the
        // event's values.
        engine.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(rotationVector(azimuth, up))
                .setTimestamp(1).build());
        // Polls every 10 ms, idling the main looper each time, until the handler has counted a new
        // message, and fails after 30 s.
        for (long end = System.currentTimeMillis() + 30000; messages == before; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no orientation");
        }
    }
}
