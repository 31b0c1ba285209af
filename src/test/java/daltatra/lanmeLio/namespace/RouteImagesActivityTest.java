/*
 * Tests the route's photo list. The first test saves a three-point route with two photos and opens
 * the route viewer. It follows the photo button into RouteImagesActivity and reuses one list cell
 * for the second photo. A cancelled tap keeps that photo; a confirmed tap deletes its file and
 * drops it from the stored route. It also checks that a media scan is broadcast for the deleted
 * file. The second test checks that the screen closes when no photo list is set. The RouteManager
 * singleton is reset before each test and the crash handler restored after.
 */
package daltatra.lanmeLio.namespace;

import static daltatra.lanmeLio.namespace.TestSupport.idle;
import static daltatra.lanmeLio.namespace.TestSupport.photoFolder;
import static daltatra.lanmeLio.namespace.TestSupport.resetSingletons;
import static daltatra.lanmeLio.namespace.TestSupport.waitFor;
import static daltatra.lanmeLio.namespace.TestSupport.writeJpeg;
import static daltatra.lanmeLio.namespace.TestSupport.writeRouteFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.entities.Route;
import lanmeLio.namespace.common.entities.WayPoint;
import lanmeLio.namespace.common.util.FileTools;

@RunWith(RobolectricTestRunner.class)
public class RouteImagesActivityTest {
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // A fresh manager reloads routes from storage, so it picks up the route file written in
        // the test.
        resetSingletons(RouteManager.class);
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void confirmedTapDeletesThePhotoShownInTheRow() throws Exception {
        File folder = photoFolder();
        List<WayPoint> points = new ArrayList<>();
        for (int i = 0; i < 3; i++)
            points.add(new WayPoint(42.5 + i * 0.001, 1.5, 1000 + i * 10, i));
        Route route = new Route("Pica", points);
        File[] photos = {new File(folder, route.Id + "_0_1.jpg"), new File(folder, route.Id + "_2_5.jpg")};
        for (File photo : photos) {
            writeJpeg(photo, 8, 8, 80);
            route.AddPhoto(Uri.fromFile(photo).toString());
        }
        // The returned file is re-read at the end to see what was saved.
        File wsr = writeRouteFile(route);
        // The viewer looks the route up by id, so the test waits until the manager has loaded
        // routes.
        waitFor(() -> RouteManager.GetInstance().RoutesLoaded);

        RouteViewerActivity.TheRouteId = route.Id;
        RouteViewerActivity viewer = Robolectric.buildActivity(RouteViewerActivity.class).setup().get();
        viewer.findViewById(R.id.photoButton).performClick();
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        // The images screen is built from the exact intent the viewer started, so it receives the
        // viewer's photo list.
        RouteImagesActivity images = Robolectric.buildActivity(RouteImagesActivity.class, intent).setup().get();
        ListView gallery = images.findViewById(R.id.photoGallery);
        ListAdapter adapter = gallery.getAdapter();
        assertEquals(2, adapter.getCount());
        View cell = adapter.getView(0, null, gallery);
        ImageView image = cell.findViewById(R.id.image);
        // The first photo must have finished loading into this cell before the cell is reused.
        waitFor(() -> image.getDrawable() != null);

        // The list reuses the first cell for the second photo, as it does when scrolling.
        cell = adapter.getView(1, cell, gallery);
        cell.performClick();
        // The negative button cancels, so the file must still exist.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(photos[1].exists());
        cell.performClick();
        // The positive button confirms the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(photos[1].exists());
        // Only the photo the row now shows is removed; the other stays on disk.
        assertTrue(photos[0].exists());
        Route stored = Route.Import(FileTools.readTextFile(wsr.getAbsolutePath()));
        // The stored route must list just the remaining photo, under its file URI.
        assertEquals(1, stored.Images.size());
        assertEquals(Uri.fromFile(photos[0]).toString(), stored.Images.get(0).Path);
        // Index 0, so the scan of the deleted file must be the first broadcast sent.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(photos[1]), scan.getData());
    }

    @Test
    public void closesWhenOpenedWithNoPhotoList() {
        // A null static list makes the screen close as soon as it is set up.
        RouteImagesActivity.Images = null;
        ActivityController<RouteImagesActivity> images = Robolectric.buildActivity(RouteImagesActivity.class).setup();
        assertTrue(images.get().isFinishing());
        // The finishing activity is still taken through pause, stop and destroy.
        images.pause().stop().destroy();
    }
}
