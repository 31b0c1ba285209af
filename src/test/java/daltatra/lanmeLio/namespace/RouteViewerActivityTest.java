package daltatra.lanmeLio.namespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.entities.WayPoint;
import lanmeLio.namespace.common.util.FileTools;
import lanmeLio.namespace.common.views.PlotView;
import lanmeLio.namespace.common.views.RouteMapView;

@RunWith(RobolectricTestRunner.class)
public class RouteViewerActivityTest {
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        Field instance = RouteManager.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void viewerShowsTheRouteOpensItsScreensAndDeletesItWithItsPhotos() throws Exception {
        Route route = storeRoute("Pica", false, 2);
        RoutesActivity routes = Robolectric.buildActivity(RoutesActivity.class).setup().get();
        ListView list = routes.getListView();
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
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));

        viewer.findViewById(R.id.photoButton).performClick();
        next(viewer, RouteImagesActivity.class);
        assertEquals(2, RouteImagesActivity.Images.size());
        viewer.findViewById(R.id.mapButton).performClick();
        next(viewer, MapsActivity.class);
        assertEquals(route.Id, MapsActivity.SettedRoute.Id);
        assertEquals(42.5, MapsActivity.CurrentLocation.getLatitude(), 1e-9);
        viewer.findViewById(R.id.publishButton).performClick();
        next(viewer, PublishRouteActivity.class);
        assertEquals(route.Id, PublishRouteActivity.WalkedRoute.Id);

        viewer.findViewById(R.id.deleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(viewer.isFinishing());
        assertNull(RouteManager.GetInstance().GetRoute(route.Id));
        assertEquals(0, folder().list().length);
    }

    @Test
    public void uploadedRouteOpensOnTheWebAndAGoneRouteClosesTheViewer() throws Exception {
        Route route = storeRoute("Pica", true, 0);
        while (!RouteManager.GetInstance().RoutesLoaded)
            idle();
        RouteViewerActivity.TheRouteId = route.Id;
        RouteViewerActivity viewer = Robolectric.buildActivity(RouteViewerActivity.class).setup().get();
        viewer.findViewById(R.id.photoButton).performClick();
        assertNull("no photos, nothing to open", shadowOf(viewer).getNextStartedActivity());
        viewer.findViewById(R.id.publishButton).performClick();
        next(viewer, SearchRoutesActivity.class);
        assertEquals(route.Id, SearchRoutesActivity.SelectedRoute.Id);
        assertFalse(viewer.isFinishing());

        RouteViewerActivity.TheRouteId = "gone";
        assertTrue(Robolectric.buildActivity(RouteViewerActivity.class).setup().get().isFinishing());
    }

    private static File folder() {
        File folder = new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.app_main_photo_folder));
        folder.mkdirs();
        return folder;
    }

    private static Route storeRoute(String name, boolean uploaded, int photos) throws Exception {
        List<WayPoint> points = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            WayPoint wp = new WayPoint(42.5 + i * 0.001, 1.5 + i * 0.001, 1000 + i * 10, i);
            wp.Milis = 1_000_000L + i * 60000;
            points.add(wp);
        }
        Route route = new Route(name, points);
        if (!uploaded)
            route.SetRouteAsNotUploaded();
        for (int i = 0; i < photos; i++) {
            File jpg = new File(folder(), route.Id + "_" + i + "_1.jpg");
            try (FileOutputStream out = new FileOutputStream(jpg)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            route.AddPhoto(Uri.fromFile(jpg).toString());
        }
        assertTrue(FileTools.writeTextFile(route.Export(), new File(folder(), route.Id + ".wsr").getAbsolutePath()));
        return route;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++)
            idle();
        assertTrue(condition.getAsBoolean());
    }
}
