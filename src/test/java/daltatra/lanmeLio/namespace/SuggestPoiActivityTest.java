package daltatra.lanmeLio.namespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.transport.HttpTransportSE;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import daltatra.lanmeLio.namespace.services.ws_service.PublishStatusManager;
import daltatra.lanmeLio.namespace.services.ws_service.WSService;
import lanmeLio.namespace.common.engines.AscendedPoisManager;
import lanmeLio.namespace.common.engines.DaltaTraAPI;
import lanmeLio.namespace.common.engines.ExpansionsManager;
import lanmeLio.namespace.common.engines.NotificationsManager;
import lanmeLio.namespace.common.engines.RouteManager;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.PointOfInterest;
import stubservers.SoapServices;

@RunWith(RobolectricTestRunner.class)
public class SuggestPoiActivityTest {
    private SoapServices server;
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUp() throws Exception {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        resetStatics();
        server = new SoapServices();
        server.start();
        System.setProperty(HttpTransportSE.ENDPOINT_OVERRIDE_PROPERTY, server.getUrl());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty(HttpTransportSE.ENDPOINT_OVERRIDE_PROPERTY);
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        resetStatics();
    }

    @Test
    public void suggestsAPoiWithAPhotoFromTheDashboardAfterLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<WSService> service = Robolectric.buildService(WSService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WSService.class), service.get().onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.dashboard_button_suggest).performClick();
        ActivityController<SuggestPoiActivity> controller =
                Robolectric.buildActivity(SuggestPoiActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        SuggestPoiActivity activity = controller.get();

        // No location yet: the location screen, whose result is its SettedLocation.
        Intent setLocation = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetLocationActivity.class.getName(), setLocation.getComponent().getClassName());
        Location here = new Location("manual");
        here.setLatitude(42.6);
        here.setLongitude(0.7);
        here.setAltitude(3005);
        SetLocationActivity.SettedLocation = here;
        returnFrom(controller, setLocation, Activity.RESULT_OK);

        ((EditText) activity.findViewById(R.id.poiname)).setText("Tuc de Mulleres");
        ((EditText) activity.findViewById(R.id.poialtitude)).setText("3010");
        ((Spinner) activity.findViewById(R.id.spinnerType)).setSelection(0);
        activity.findViewById(R.id.radioButton2).performClick();

        // A photo from the camera, written where the screen asked.
        activity.findViewById(R.id.buttonAddPhoto).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photoUri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(photoUri.getPath()))) {
            Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        returnFrom(controller, camera, Activity.RESULT_OK);
        waitFor(() -> SuggestPoiActivity.Images.size() == 1);

        // Not logged in: the login page, then the suggestion goes on its own.
        activity.findViewById(R.id.buttonSuggestPoi).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        controller.pause().stop();
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((WebActivity.JavaScriptInterface) shadowOf(loginActivity.webView).getJavascriptInterface("AndroidFunction")).onTicketFound("ticket-1");
        controller.restart().resume();
        assertTrue(activity.isFinishing());

        String id = SuggestPoiActivity.SuggestedPoi.Id;
        assertEquals(1, PointOfInterestMgr.GetInstance().LoadPendingPois().size());
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        waitFor(() -> !WSService.IsRunning);

        Map<String, Object> sent = server.pois.get(0).fields;
        assertEquals(id, sent.get("Id"));
        assertEquals("Tuc de Mulleres", sent.get("Name"));
        assertEquals(3010L, sent.get("Altitude"));
        assertEquals(42.6, (Double) sent.get("Latitude"), 1e-9);
        assertEquals(true, sent.get("IsPublic"));
        assertEquals(true, sent.get("IsSuggested"));
        SoapServices.Photo photo = server.photo("ticket-1", photoUri.toString());
        assertEquals(id, photo.id);
        assertEquals("POI", photo.relationType);
        assertTrue(photo.bytes.length > 0);
        assertTrue(PointOfInterestMgr.GetInstance().LoadPendingPois().isEmpty());
    }

    @Test
    public void pickingTheNearestPoiUpdatesItKeepingItsVisibility() throws Exception {
        PointOfInterest old = new PointOfInterest("poi-9", "Tuc", 42.6, 0.7, 3000, 0);
        old.IsSuggested = true;
        old.IsPublic = false;
        PointOfInterestMgr.GetInstance().AddSuggestedPoi(old);
        DaltaTraAPI.GetInstance().SetTicket("ticket-1");
        Location here = new Location("gps");
        here.setLatitude(42.6001);
        here.setLongitude(0.7001);
        SuggestPoiActivity.location = here;
        SuggestPoiActivity.PoiType = -1;
        SuggestPoiActivity.AutoPublish = true;
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<WSService> service = Robolectric.buildService(WSService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WSService.class), service.get().onBind(null));
        SuggestPoiActivity activity = Robolectric.buildActivity(SuggestPoiActivity.class).setup().get();

        ListView nearest = findListView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(1, nearest.getAdapter().getCount());
        nearest.performItemClick(null, 0, 0);
        assertEquals("Tuc", ((EditText) activity.findViewById(R.id.poiname)).getText().toString());
        ((EditText) activity.findViewById(R.id.poiname)).setText("Tuc de Mulleres");
        activity.findViewById(R.id.buttonSuggestPoi).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        waitFor(() -> !WSService.IsRunning);

        // One point kept, here and on the server.
        assertEquals(1, WSApplication.AppSharedPrefs.getInt("suggestedPois_size", 0));
        assertEquals(1, server.pois.size());
        Map<String, Object> sent = server.pois.get(0).fields;
        assertEquals("poi-9", sent.get("Id"));
        assertEquals("Tuc de Mulleres", sent.get("Name"));
        assertEquals(false, sent.get("IsPublic"));
    }

    private static ListView findListView(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** The child screen covered this one and returns its result. */
    private static void returnFrom(ActivityController<SuggestPoiActivity> controller, Intent child, int result) {
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(child, result, null);
        controller.restart().resume();
    }

    /** Idles the main looper 100 ms (virtual) at a time while background tasks run, up to 5 min. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** The app's singletons, WSService's queues and this screen's state, as in a new process. */
    private static void resetStatics() throws Exception {
        for (Class<?> c : new Class<?>[]{DaltaTraAPI.class, RouteManager.class, PointOfInterestMgr.class,
                PublishStatusManager.class, AscendedPoisManager.class, ExpansionsManager.class, NotificationsManager.class})
            set(c, "_instance", null);
        for (String f : new String[]{"_pubMgr", "_routeManager", "_poiMgr", "currentRoute", "_ticket", "thisService"})
            set(WSService.class, f, null);
        for (String f : new String[]{"RouteIds", "PendingImages", "PendingPois"})
            set(WSService.class, f, new ArrayList<>());
        for (String f : new String[]{"IsRunning", "IsRecovering", "IsCancelled"})
            set(WSService.class, f, false);
        for (String f : new String[]{"WaitingForLogin", "WaitingForActivity"})
            set(SuggestPoiActivity.class, f, false);
        SuggestPoiActivity.SuggestedPoi = null;
        SetLocationActivity.SettedLocation = null;
    }

    private static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
