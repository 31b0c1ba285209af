/*
 * Tests the points list reached from the summit viewer, and the area loading in PointOfInterestMgr
 * that feeds it. The first test starts GoSummitActivity at a fixed location near Chamonix and
 * waits for the viewer to settle. It taps the viewer's panel to reach the list, then checks the
 * sort order, which rows can be chosen, pause/resume during a pending load, selection, and opening
 * a point's page. The second test calls the manager directly and uses HeldLoad to freeze one load
 * while a newer one starts. Started activities are collected for tearDown, and the manager's area
 * points and the shared statics are reset around each test.
 */
package daltatra.lanmeLio.namespace;

import static daltatra.lanmeLio.namespace.TestSupport.next;
import static daltatra.lanmeLio.namespace.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import lanmeLio.namespace.common.arEngine.ArEngine;
import lanmeLio.namespace.common.engines.LocationEngine;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.PointOfInterest;

/**
 * The points list opened from the summit viewer at Chamonix, on the summits of
 * res/raw/summits_458_68.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class PoiListActivityTest {

    /**
     * Captured before any activity starts; activities may install their own crash handler, so
     * start and tearDown put this one back.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Filled by start; tearDown pauses, stops and destroys each controller in that order.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();

    @Before
    public void setUp() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Clears points left by an earlier test, so the counts awaited below can only come from
        // this test's load.
        PointOfInterestMgr.GetInstance().ResetAreaPois();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : activities)
            c.pause().stop().destroy();
        LocationEngine.Location = null;
        ArEngine.SelectedPointId = "";
        // Also cleared after the test, since the manager is a singleton shared with other test
        // classes.
        PointOfInterestMgr.GetInstance().ResetAreaPois();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    @Test
    public void listFromTheViewerSortsByDistanceSelectsTheTargetAndOpensPointInfo() throws Exception {
        Location chamonix = new Location("manual");
        chamonix.setLatitude(45.9237);
        chamonix.setLongitude(6.8694);
        chamonix.setAltitude(1035);
        // Set before the viewer starts, so the viewer computes its visible summits from this
        // position.
        LocationEngine.Location = chamonix;
        final GoSummitActivity go = start(new Intent(RuntimeEnvironment.getApplication(), GoSummitActivity.class), GoSummitActivity.class);
        // The viewer's summits are in (the Aiguille du Midi, loaded last, leaves two of five).
        waitFor(() -> go._isSystemReady && ArEngine.IsVisiblePoint("5") && ArEngine.VisiblePoints.size() == 2);
        View panel = ((LinearLayout) go.findViewById(R.id.linearLayout3)).getChildAt(0);
        // Only an ACTION_UP is sent, at x 5 and y = 640 × 0.15 + 5 = 101. At mdpi one dp is one
        // pixel, so that is 5 px past 15% of the 640-wide screen.
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 640 * 0.15f + 5, 0));

        final PoiListActivity list = start(next(PoiListActivity.class), PoiListActivity.class);
        // The adapter fills after the activity is up, so the checks wait for all five rows.
        waitFor(() -> list.getListView().getAdapter().getCount() == 5);
        // Nearest first; the summits hidden in the viewer (behind the Aiguille du Midi) can't be
        // chosen as target.
        String[][] rows = {{"Aiguille du Midi ( 3842m )", "5.2 km", "true"}, {"Mont Blanc du Tacul ( 4248m )", "7.6 km", "false"},
                {"Mont Maudit ( 4465m )", "8.5 km", "false"}, {"Dome du Gouter ( 4304m )", "9.2 km", "true"},
                {"Mont Blanc ( 4806m )", "10.1 km", "false"}};
        for (int i = 0; i < rows.length; i++) {
            View row = row(list, i);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.toptext)).getText().toString());
            assertEquals(list.getString(R.string.app_customview_distancetxt, rows[i][1]), ((TextView) row.findViewById(R.id.bottomtext)).getText().toString());
            // The third column is whether the row's checkbox is enabled, that is, whether the
            // point may be chosen as target.
            assertEquals(Boolean.parseBoolean(rows[i][2]), row.findViewById(R.id.checkBoxActive).isEnabled());
        }

        // Left and back twice while a new area load is pending: once it ends, one wait dialog
        // was left to close and each point is listed once.
        PointOfInterestMgr.GetInstance().LoadFinished = false;
        // The list is the last controller started; it is paused and resumed twice while
        // LoadFinished is false.
        activities.get(activities.size() - 1).pause().resume().pause().resume();
        PointOfInterestMgr.GetInstance().LoadFinished = true;
        // The sleep and idle let the pending load and its posted messages run before counting rows
        // and dialogs.
        Thread.sleep(1000);
        TestSupport.idle();
        assertEquals(5, list.getListView().getAdapter().getCount());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog.isShowing());

        // Checking the Dome makes it the viewer's target; the list reloads with its row marked.
        ((CheckBox) row(list, 3).findViewById(R.id.checkBoxActive)).setChecked(true);
        // The assertion follows setChecked at once, so the selection must take effect during the
        // checkbox callback.
        assertEquals("4", ArEngine.SelectedPointId);
        // The list reloads after a selection, so the test waits for the full count again before
        // reading rows.
        waitFor(() -> list.getListView().getAdapter().getCount() == 5);
        View dome = row(list, 3);
        assertTrue(((CheckBox) dome.findViewById(R.id.checkBoxActive)).isChecked());
        // The selected row is marked with a plain blue background.
        assertEquals(Color.BLUE, ((ColorDrawable) dome.getBackground()).getColor());
        assertFalse(((CheckBox) row(list, 0).findViewById(R.id.checkBoxActive)).isChecked());

        // A row opens the point's page.
        dome.performClick();
        next(PointInfoActivity.class);
        assertEquals("4", PointInfoActivity.PoiToShow.Id);
    }

    @Test
    public void areaLoadReachesEdgeSquaresPastFarCornersAndANewLoadStopsTheOldOne() throws Exception {
        PointOfInterestMgr mgr = PointOfInterestMgr.GetInstance();
        // West of the massif its square lies two rings out, whose corners are out of view.
        List<PointOfInterest> west = mgr.GetNearestPoints(place(45.85, 6.699), 15, 15);
        // The found list is the failure message, so a miss shows which points did come back.
        assertTrue(west.toString(), new HashSet<>(west).contains(new PointOfInterest("1", "Mont Blanc", 0, 0, 0, 0)));

        // A load superseded while it runs does not mark the new one's area as loaded.
        HeldLoad first = new HeldLoad(), second = new HeldLoad();
        // The first load is far from the massif, so its area differs from the second load's.
        mgr.LoadAreaPois(place(40.0, -3.0), first, 15);
        // At this point the load's sending thread is parked inside HeldLoad at its first progress
        // message.
        waitFor(() -> first.held);
        mgr.LoadAreaPois(place(45.9237, 6.8694), second, 15);
        waitFor(() -> second.held);
        // The first load is released only after the second has started, so it finishes as a
        // superseded load.
        first.released = true;
        waitFor(() -> first.complete);
        // With the second load still held, a query at Chamonix must still find all five summits.
        assertEquals(5, mgr.GetNearestPoints(place(45.9237, 6.8694), 15, 15).size());
        second.released = true;
        // The second load, held throughout, must still run to its end once released.
        waitFor(() -> second.complete);
    }

    private static Location place(double latitude, double longitude) {
        Location l = new Location("manual");
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        return l;
    }

    /** Holds its load at the first progress message until released; notes the load's end. */
    private static class HeldLoad extends Handler {
        /**
         * Volatile because the load's thread writes these fields while the test thread polls them
         * in waitFor.
         */
        volatile boolean held, released, complete;

        HeldLoad() {
            // Bound to the main looper, so forwarded messages run when the test idles the main
            // thread.
            super(Looper.getMainLooper());
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            // OR-assigned, so the flag stays set once the completion message has passed.
            complete |= msg.what == PointOfInterestMgr.AREAPOIS_UPDATE_COMPLETE;
            // Only the first progress message is held; later ones pass straight through.
            if (msg.what == PointOfInterestMgr.AREAPOIS_UPDATE_IN_PROGRESS && !held) {
                held = true;
                // Parks the sending thread in 1 ms steps until the test sets released.
                while (!released)
                    LockSupport.parkNanos(1000000);
            }
            // Every message is still forwarded, so the manager's handling is only delayed, never
            // altered.
            return super.sendMessageAtTime(msg, uptimeMillis);
        }
    }

    private static View row(PoiListActivity list, int position) {
        ListView view = list.getListView();
        // A null convertView makes the adapter build a fresh row from its current data,
        // independent of what the ListView has laid out.
        return view.getAdapter().getView(position, null, view);
    }

    /** The activity set up; a crash handler it installs is taken back at once. */
    private <T extends Activity> T start(Intent intent, Class<T> type) {
        return TestSupport.start(intent, type, activities, defaultHandler);
    }
}
