/*
 * Exercises the route viewer against a route written to storage by storeRoute: its summary texts,
 * plot and map, the screens its buttons open, and deletion together with the route's photos. The
 * route id reaches the viewer either through the routes list or by setting
 * RouteViewerActivity.TheRouteId directly once RouteManager has loaded. A third test measures the
 * plot at a new size and pinches the map, using a recording canvas to see what each view draws.
 */
package daltatra.lanmeLio.namespace;

import static daltatra.lanmeLio.namespace.TestSupport.idle;
import static daltatra.lanmeLio.namespace.TestSupport.next;
import static daltatra.lanmeLio.namespace.TestSupport.photoFolder;
import static daltatra.lanmeLio.namespace.TestSupport.resetSingletons;
import static daltatra.lanmeLio.namespace.TestSupport.storeRoute;
import static daltatra.lanmeLio.namespace.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.views.PlotView;
import lanmeLio.namespace.common.views.RouteMapView;

@RunWith(RobolectricTestRunner.class)
public class RouteViewerActivityTest {
    /**
     * Activities install their own crash handler; the one found before each test is put back after
     * it.
     */
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // RouteManager is rebuilt so it reads this test's storage.
        resetSingletons(RouteManager.class);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void viewerShowsTheRouteOpensItsScreensAndDeletesItWithItsPhotos() throws Exception {
        // The false and the 2 show up below as a route that still opens the publish screen and has
        // two images.
        Route route = storeRoute("Pica", 1_000_000L, false, 2);
        RoutesActivity routes = Robolectric.buildActivity(RoutesActivity.class).setup().get();
        ListView list = routes.getListView();
        // The list loads asynchronously, so the click waits until its single row is there.
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).performClick();
        RouteViewerActivity viewer = Robolectric.buildActivity(RouteViewerActivity.class,
                next(routes, RouteViewerActivity.class)).setup().get();

        assertEquals("Pica", text(viewer, R.id.textName));
        assertEquals("Distance: 0.276 km", text(viewer, R.id.textDistance));
        assertEquals("Max. altitude: 1020 m", text(viewer, R.id.textMaxAltitude));
        assertEquals("Ascent: 20 m", text(viewer, R.id.textDesnivelPos));
        assertEquals("00h 02m 00s", text(viewer, R.id.textChrono));
        assertTrue(((ViewGroup) viewer.findViewById(R.id.linearLayoutAltPlot)).getChildAt(0) instanceof PlotView);
        assertTrue(((ViewGroup) viewer.findViewById(R.id.linearLayoutMap)).getChildAt(0) instanceof RouteMapView);
        View screen = viewer.getWindow().getDecorView();
        // Drawing the whole window on an offscreen bitmap runs every view's drawing code once, so
        // a crash there fails the test.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));

        viewer.findViewById(R.id.photoButton).performClick();
        next(viewer, RouteImagesActivity.class);
        assertEquals(2, RouteImagesActivity.Images.size());
        viewer.findViewById(R.id.mapButton).performClick();
        next(viewer, MapsActivity.class);
        // The map and publish screens receive the route through their static fields, checked here
        // by id.
        assertEquals(route.Id, MapsActivity.SettedRoute.Id);
        assertEquals(42.5, MapsActivity.CurrentLocation.getLatitude(), 1e-9);
        viewer.findViewById(R.id.publishButton).performClick();
        next(viewer, PublishRouteActivity.class);
        assertEquals(route.Id, PublishRouteActivity.WalkedRoute.Id);

        viewer.findViewById(R.id.deleteButton).performClick();
        // Confirming the delete must close the viewer, remove the route from RouteManager and
        // empty the photo folder.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(viewer.isFinishing());
        assertNull(RouteManager.GetInstance().GetRoute(route.Id));
        assertEquals(0, photoFolder().list().length);
    }

    @Test
    public void uploadedRouteOpensOnTheWebAndAGoneRouteClosesTheViewer() throws Exception {
        Route route = storeRoute("Pica", 1_000_000L, true, 0);
        // Waiting first means the stored route is known when the viewer, set up below, looks up
        // TheRouteId.
        waitFor(() -> RouteManager.GetInstance().RoutesLoaded);
        RouteViewerActivity.TheRouteId = route.Id;
        RouteViewerActivity viewer = Robolectric.buildActivity(RouteViewerActivity.class).setup().get();
        viewer.findViewById(R.id.photoButton).performClick();
        assertNull("no photos, nothing to open", shadowOf(viewer).getNextStartedActivity());
        // For an uploaded route the publish button opens the search screen on that route instead
        // of the publish screen.
        viewer.findViewById(R.id.publishButton).performClick();
        next(viewer, SearchRoutesActivity.class);
        assertEquals(route.Id, SearchRoutesActivity.SelectedRoute.Id);
        assertFalse(viewer.isFinishing());

        RouteViewerActivity.TheRouteId = "gone";
        // An id with no stored route makes the viewer finish during setup.
        assertTrue(Robolectric.buildActivity(RouteViewerActivity.class).setup().get().isFinishing());
    }

    @Test
    public void plotFollowsANewSizeAndAPinchRebuildingAtOnceLeavesTheMapUnstretched() throws Exception {
        Route route = storeRoute("Pica", 1_000_000L, false, 0);
        waitFor(() -> RouteManager.GetInstance().RoutesLoaded);
        RouteViewerActivity.TheRouteId = route.Id;
        RouteViewerActivity viewer = Robolectric.buildActivity(RouteViewerActivity.class).setup().get();
        View plot = ((ViewGroup) viewer.findViewById(R.id.linearLayoutAltPlot)).getChildAt(0);
        View map = ((ViewGroup) viewer.findViewById(R.id.linearLayoutMap)).getChildAt(0);

        // Measured again at another size (a rotation), the plot is drawn at the new size.
        Thread.sleep(110);
        // The plot is measured at exactly 500 by 250, and the bitmap it then draws must have that
        // size rather than the earlier one.
        plot.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY));
        Recorder onScreen = new Recorder();
        plot.draw(onScreen);
        assertEquals(500, onScreen.bitmap.getWidth());
        assertEquals(250, onScreen.bitmap.getHeight());

        // A pinch to 1.5 times the span, past the map's redraw throttle: the map is rebuilt at the
        // new zoom, so the rebuilt map is not stretched once more.
        long t = SystemClock.uptimeMillis();
        // One finger down at (300, 300) with span 0, then a second finger makes the pair 200 px
        // apart.
        map.onTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 1, 0));
        // The index of the new pointer, 1, is encoded into the action by shifting it by
        // ACTION_POINTER_INDEX_SHIFT.
        map.onTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 200));
        // Each move widens the span by half again, 200 to 300 to 450, with 30 ms between moves.
        for (float span : new float[]{300, 450}) {
            Thread.sleep(30);
            map.onTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 2, span));
        }
        map.draw(onScreen);
        // No scale call at all: the map draws what was rebuilt at the new zoom without stretching
        // it.
        assertEquals(new ArrayList<Float>(), onScreen.scales);
    }

    /** Two fingers span apart across (300, 300); one finger at its left. */
    private static MotionEvent touch(long t, int action, int fingers, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits span/2 left of x = 300 and pointer 1 sits span/2 right of it, so
            // their distance is span; with span 200 they are at 200 and 400, and a lone finger
            // with span 0 sits at 300.
            coords[i].x = 300 + (i == 0 ? -span : span) / 2;
            coords[i].y = 300;
        }
        // Down time is the gesture's start t while event time is now, so moves made after the
        // sleeps carry later times.
        return MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Keeps the last bitmap drawn on it and every scale applied. */
    private static class Recorder extends Canvas {
        Bitmap bitmap;
        final List<Float> scales = new ArrayList<>();

        Recorder() {
            super(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawBitmap(Bitmap b, float left, float top, android.graphics.Paint paint) {
            // Only the bitmap is kept; nothing is drawn onto the canvas.
            bitmap = b;
        }

        @Override
        public void scale(float sx, float sy) {
            // Only the x factor is kept.
            scales.add(sx);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
