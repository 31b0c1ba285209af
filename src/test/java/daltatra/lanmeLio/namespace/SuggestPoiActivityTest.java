/*
 * Tests suggesting a point of interest against a stub SOAP server. One test starts from the
 * dashboard with no location and no login: it sets the location, takes a photo, logs in, and lets
 * WSService upload the point and its photo. The other test starts logged in and near an existing
 * suggested point, picks that point, and checks that it is updated rather than added. The screens
 * pass state through statics, so setUp and tearDown reset them and start and stop the server. A
 * child screen's return is played out with returnFrom.
 */
package daltatra.lanmeLio.namespace;

import static daltatra.lanmeLio.namespace.TestSupport.bindableWSService;
import static daltatra.lanmeLio.namespace.TestSupport.findView;
import static daltatra.lanmeLio.namespace.TestSupport.passTimeUntil;
import static daltatra.lanmeLio.namespace.TestSupport.resetAppStatics;
import static daltatra.lanmeLio.namespace.TestSupport.setStatic;
import static daltatra.lanmeLio.namespace.TestSupport.startSoapServices;
import static daltatra.lanmeLio.namespace.TestSupport.stopSoapServices;
import static daltatra.lanmeLio.namespace.TestSupport.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;

import daltatra.lanmeLio.namespace.services.ws_service.WSService;
import lanmeLio.namespace.common.engines.DaltaTraAPI;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.PointOfInterest;
import stubservers.SoapServices;

@RunWith(RobolectricTestRunner.class)
public class SuggestPoiActivityTest {
    /**
     * A stub SOAP server that records the points and photos WSService sends, so the tests can
     * check them.
     */
    private SoapServices server;
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUp() throws Exception {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The statics are reset before the server starts, so each test begins with fresh
        // singletons and queues.
        resetStatics();
        server = startSoapServices();
    }

    @After
    public void tearDown() throws Exception {
        stopSoapServices(server);
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        resetStatics();
    }

    @Test
    public void suggestsAPoiWithAPhotoFromTheDashboardAfterLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A WSService controller, built before the screens, that the test later starts with the
        // intent the screen sends.
        ServiceController<WSService> service = bindableWSService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.dashboard_button_suggest).performClick();
        ActivityController<SuggestPoiActivity> controller =
                Robolectric.buildActivity(SuggestPoiActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        SuggestPoiActivity activity = controller.get();

        // No location yet: the location screen, whose result is its SettedLocation.
        Intent setLocation = shadowOf(activity).getNextStartedActivity();
        // With no location yet, the screen first opens SetLocationActivity.
        assertEquals(SetLocationActivity.class.getName(), setLocation.getComponent().getClassName());
        Location here = new Location("manual");
        here.setLatitude(42.6);
        here.setLongitude(0.7);
        here.setAltitude(3005);
        // The location goes into the hub's static before the result is delivered, because the
        // screen reads it from there.
        SetLocationActivity.SettedLocation = here;
        returnFrom(controller, setLocation, Activity.RESULT_OK);

        ((EditText) activity.findViewById(R.id.poiname)).setText("Tuc de Mulleres");
        ((EditText) activity.findViewById(R.id.poialtitude)).setText("3010");
        ((Spinner) activity.findViewById(R.id.spinnerType)).setSelection(0);
        // With this radio button chosen, the point reaches the server with IsPublic true.
        activity.findViewById(R.id.radioButton2).performClick();

        // A photo from the camera, written where the screen asked.
        activity.findViewById(R.id.buttonAddPhoto).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent names the file to write; the test writes a JPEG there itself, standing
        // in for the camera.
        Uri photoUri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(photoUri.getPath()), 120, 90, 90);
        returnFrom(controller, camera, Activity.RESULT_OK);
        // The photo is loaded off the main thread, so time is advanced until the screen lists one
        // image.
        passTimeUntil(() -> SuggestPoiActivity.Images.size() == 1);

        // Not logged in: the login page, then the suggestion goes on its own.
        activity.findViewById(R.id.buttonSuggestPoi).performClick();
        // With no ticket, suggesting opens the login page first.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The suggest screen is stopped while the login page covers it.
        controller.pause().stop();
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((WebActivity.JavaScriptInterface) shadowOf(loginActivity.webView).getJavascriptInterface("AndroidFunction")).onTicketFound("ticket-1");
        // Coming back after login, the screen sends the waiting suggestion and closes.
        controller.restart().resume();
        assertTrue(activity.isFinishing());

        String id = SuggestPoiActivity.SuggestedPoi.Id;
        // Until WSService runs, the point sits in the pending list.
        assertEquals(1, PointOfInterestMgr.GetInstance().LoadPendingPois().size());
        // The screen started WSService; its intent goes to the controller with start id 1, and the
        // test waits until the service stops.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        passTimeUntil(() -> !WSService.IsRunning);

        Map<String, Object> sent = server.pois.get(0).fields;
        assertEquals(id, sent.get("Id"));
        assertEquals("Tuc de Mulleres", sent.get("Name"));
        // The altitude typed in the form, 3010, is sent as a long, not the 3005 of the location.
        assertEquals(3010L, sent.get("Altitude"));
        assertEquals(42.6, (Double) sent.get("Latitude"), 1e-9);
        assertEquals(true, sent.get("IsPublic"));
        assertEquals(true, sent.get("IsSuggested"));
        // The photo is found by ticket and by the URI it was written to, and it is linked to the
        // point's Id with relation type "POI".
        SoapServices.Photo photo = server.photo("ticket-1", photoUri.toString());
        assertEquals(id, photo.id);
        assertEquals("POI", photo.relationType);
        assertTrue(photo.bytes.length > 0);
        // After a successful upload the pending list is empty.
        assertTrue(PointOfInterestMgr.GetInstance().LoadPendingPois().isEmpty());
    }

    @Test
    public void pickingTheNearestPoiUpdatesItKeepingItsVisibility() throws Exception {
        // A private suggested point about 0.0001 degrees from the location, close enough to be
        // offered as the nearest one.
        PointOfInterest old = new PointOfInterest("poi-9", "Tuc", 42.6, 0.7, 3000, 0);
        old.IsSuggested = true;
        old.IsPublic = false;
        PointOfInterestMgr.GetInstance().AddSuggestedPoi(old);
        // A ticket is set up front, so no login page comes between the click and the upload.
        DaltaTraAPI.GetInstance().SetTicket("ticket-1");
        Location here = new Location("gps");
        here.setLatitude(42.6001);
        here.setLongitude(0.7001);
        SuggestPoiActivity.location = here;
        SuggestPoiActivity.PoiType = -1;
        SuggestPoiActivity.AutoPublish = true;
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<WSService> service = bindableWSService();
        SuggestPoiActivity activity = Robolectric.buildActivity(SuggestPoiActivity.class).setup().get();

        // The nearest-points dialog comes up on start, with this one point in its list.
        ListView nearest = findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, null);
        assertEquals(1, nearest.getAdapter().getCount());
        // Picking the point fills the form with its data, including its name.
        nearest.performItemClick(null, 0, 0);
        assertEquals("Tuc", ((EditText) activity.findViewById(R.id.poiname)).getText().toString());
        ((EditText) activity.findViewById(R.id.poiname)).setText("Tuc de Mulleres");
        activity.findViewById(R.id.buttonSuggestPoi).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        passTimeUntil(() -> !WSService.IsRunning);

        // One point kept, here and on the server.
        assertEquals(1, WSApplication.AppSharedPrefs.getInt("suggestedPois_size", 0));
        assertEquals(1, server.pois.size());
        Map<String, Object> sent = server.pois.get(0).fields;
        assertEquals("poi-9", sent.get("Id"));
        assertEquals("Tuc de Mulleres", sent.get("Name"));
        // The point stays private even though AutoPublish is set.
        assertEquals(false, sent.get("IsPublic"));
    }

    /** The child screen covered this one and returns its result. */
    private static void returnFrom(ActivityController<SuggestPoiActivity> controller, Intent child, int result) {
        // Pauses and stops the screen, delivers the child's result, then restarts and resumes it,
        // in the order Android uses when a covering screen returns.
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(child, result, null);
        controller.restart().resume();
    }

    /** The app's singletons, WSService's queues and this screen's state, as in a new process. */
    private static void resetStatics() throws Exception {
        resetAppStatics();
        // Both waiting flags are set through setStatic rather than assigned directly.
        for (String f : new String[]{"WaitingForLogin", "WaitingForActivity"})
            setStatic(SuggestPoiActivity.class, f, false);
        SuggestPoiActivity.SuggestedPoi = null;
        SetLocationActivity.SettedLocation = null;
    }
}
