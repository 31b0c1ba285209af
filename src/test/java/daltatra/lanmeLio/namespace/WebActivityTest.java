/*
 * Robolectric tests that drive the app's web screens as a page would, by calling the JavaScript
 * interface registered as "AndroidFunction" and the screen's WebViewClient directly, then checking
 * the last loaded URL, the intents started and the static or saved state that changed. setUp
 * grants permissions, starts a loopback HTTP server that answers every request with 404, and
 * points the "soap.endpoint.override" property at it. tearDown waits for the tracked background
 * threads before it removes that property, stops the server and resets the static fields the
 * screens share. The private helpers read the bridge, the last URL and the next started intent
 * from the shadows.
 */
package daltatra.lanmeLio.namespace;

import static daltatra.lanmeLio.namespace.TestSupport.idle;
import static daltatra.lanmeLio.namespace.TestSupport.openCount;
import static daltatra.lanmeLio.namespace.TestSupport.trackAsyncTasks;
import static daltatra.lanmeLio.namespace.TestSupport.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import lanmeLio.namespace.common.engines.DaltaTraAPI;
import lanmeLio.namespace.common.entities.PointOfInterest;
import lanmeLio.namespace.common.engines.GpsEngine;
import lanmeLio.namespace.common.util.Metrics;

import daltatra.lanmeLio.namespace.mvp.views.activities.PurchaseWsProActivity;

/** The web screens, driven through the app's JavaScript bridge and WebViewClient as a page would. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * Threads collected by trackAsyncTasks; tearDown joins every one, so background work started
     * by a test ends before the server it may be calling is stopped.
     */
    private List<Thread> tasks;
    private HttpServer soap;

    @Before
    public void setUp() throws Exception {
        tasks = trackAsyncTasks();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A new ticket and the dashboard's version check call the SOAP services: a local sink answers them.
        soap = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Any path gets status 404 and, because the length is -1, no response body.
        soap.createContext("/", exchange -> { exchange.sendResponseHeaders(404, -1); exchange.close(); });
        soap.start();
        System.setProperty("soap.endpoint.override", "http://" + soap.getAddress().getAddress().getHostAddress() + ":" + soap.getAddress().getPort());
    }

    @After
    public void tearDown() throws Exception {
        // Joining first keeps the override and the server in place for any call still running.
        for (Thread task : tasks)
            task.join();
        System.clearProperty("soap.endpoint.override");
        soap.stop(0);
        // These fields are static and outlive each test in the same JVM, so they are set back to
        // empty values here.
        DaltaTraAPI.GetInstance().Ticket = "";
        DaltaTraAPI.GetInstance().Password = "";
        ProfileActivity.ShowNotifications = false;
        ShowUrlActivity.URL = "";
    }

    @Test
    public void loginPageHandsTheTicketAndCloses() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(login.getString(R.string.app_login_url), url(login));
        // The password the login page keeps goes back to the login page only.
        bridge(login).onPasswordFound("pw-1");
        assertEquals("pw-1", bridge(login).GetPassword());
        // A fresh ShowUrlActivity's bridge returns an empty password, so the value kept by the
        // login page does not reach other screens.
        assertEquals("", bridge(Robolectric.buildActivity(ShowUrlActivity.class).setup().get()).GetPassword());

        bridge(login).onTicketFound("T-1");
        assertEquals("T-1", DaltaTraAPI.GetInstance().Ticket);
        // The ticket is kept in memory and also saved under the "ticket" preference key.
        assertEquals("T-1", WSApplication.AppSharedPrefs.getString("ticket", ""));
        assertTrue(login.isFinishing());
    }

    @Test
    public void headerPageOpensTheProfileAndDrivesTheDashboard() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebActivity.JavaScriptInterface header = bridge(main);
        // "True" selects the notifications page and "false" the plain profile page; each
        // ProfileActivity is built from the intent just started to see which URL it loads.
        header.LaunchProfileActivity("True");
        ProfileActivity notifications = Robolectric.buildActivity(ProfileActivity.class, next(main)).setup().get();
        assertEquals(main.getString(R.string.app_notifications_url), url(notifications));
        header.LaunchProfileActivity("false");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, next(main)).setup().get();
        assertEquals(main.getString(R.string.app_profile_url), url(profile));

        header.LaunchExpansionsActivity();
        assertEquals(PurchaseWsProActivity.class.getName(), next(main).getComponent().getClassName());

        // The bridge takes sizes in page units and returns them scaled by Metrics.Density and
        // truncated, so a density of 1.5 turns 50 into 75 and 10 into 15.
        header.SetHeaderHeight(50);
        header.SetHeaderTop(10);
        header.ShowHeader();
        // idle() runs before the checks so that queued work has finished by the time the header is
        // read.
        idle();
        assertEquals((int) (50 * Metrics.Density), header.GetHeaderHeight());
        assertEquals((int) (10 * Metrics.Density), header.GetHeaderTop());
        assertTrue(header.IsHeaderVisible() && header.IsOnHeader());
        header.HideHeader();
        idle();
        assertFalse(header.IsHeaderVisible());
    }

    @Test
    public void pageOpensUrlsSharesAndGoesBack() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        bridge(profile).LaunchUrlActivity("http://www.peaks.example/News.aspx");
        ShowUrlActivity page = Robolectric.buildActivity(ShowUrlActivity.class, next(profile)).setup().get();
        assertEquals("http://www.peaks.example/News.aspx", url(page));

        bridge(page).ShareUrlOnApp("http://www.peaks.example/Route.aspx?id=7");
        // Sharing starts a wrapper intent whose EXTRA_INTENT holds the ACTION_SEND intent carrying
        // the URL as text.
        Intent send = next(page).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://www.peaks.example/Route.aspx?id=7", send.getStringExtra(Intent.EXTRA_TEXT));

        // Location and screen size go out once, then only the version
        GpsEngine.Location = null;
        // The first call includes the screen width ("W") after Location and Version; the second
        // call returns only Location and Version.
        assertTrue(bridge(page).GetDeviceInfo().startsWith("{\"Location\":null,\"Version\":\"1.0\",\"W\":"));
        assertEquals("{\"Location\":null,\"Version\":\"1.0\"}", bridge(page).GetDeviceInfo());

        // When the WebView can go back, FromAppGoBack steps back and the screen stays open; when
        // it cannot, the activity finishes.
        shadowOf(page.webView).setCanGoBack(true);
        bridge(page).FromAppGoBack();
        idle();
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadowOf(page.webView).setCanGoBack(false);
        bridge(page).FromAppGoBack();
        idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void pointInfoTakesTheNotificationExtrasElseThePoiToShow() {
        // The extra keys are spelled exactly as the activity reads them.
        Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), PointInfoActivity.class)
                .putExtra("ascentdedPoiName", "Aneto").putExtra("ascentdedPoiId", "77");
        PointInfoActivity info = Robolectric.buildActivity(PointInfoActivity.class, fromNotification).setup().get();
        assertEquals(info.getString(R.string.app_poi_url, "Aneto", "77"), url(info));

        // Without notification extras, the name and id come from the static PoiToShow, which is
        // cleared afterwards so later tests start without it.
        PointInfoActivity.PoiToShow = new PointOfInterest("78", "Posets", 42.65, 0.43, 3375, 0);
        assertEquals(info.getString(R.string.app_poi_url, "Posets", "78"),
                url(Robolectric.buildActivity(PointInfoActivity.class).setup().get()));
        PointInfoActivity.PoiToShow = null;
    }

    @Test
    public void profilePhotoIsUploadedByThePageAfterTheNextTicket() throws Exception {
        // A card whose name has a quote: the page still gets the path as a whole string.
        File card = new File(Environment.getExternalStorageDirectory(), "Ana's card");
        card.mkdirs();
        // External storage is moved into a folder whose name contains an apostrophe, so the photo
        // path carries a quote into the JavaScript call.
        ShadowEnvironment.setExternalStorageDirectory(card.toPath());
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = controller.get();
        // A screen over the page for a moment leaves one page, not two.
        controller.pause().resume();
        assertEquals(1, ((ViewGroup) profile.findViewById(R.id.webViewPlaceholder)).getChildCount());
        Uri photo = choosePhoto(profile);
        writeJpeg(new File(photo.getPath()), 40, 30, 90);
        // The camera result arrives with RESULT_OK and no data; the photo is read from the
        // EXTRA_OUTPUT path.
        shadowOf(profile).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, null);
        assertEquals("the photo is closed after resizing", 0, openCount(new File(photo.getPath())));
        bridge(profile).onTicketFound("T-2");
        // The apostrophe is escaped with a backslash so the path stays one JavaScript string
        // literal, for example 'Ana\'s card'.
        String upload = "javascript:UploadProfileImageFromApp('" + photo.getPath().replace("'", "\\'") + "')";
        assertEquals(upload, url(profile));
        assertFalse(profile.isFinishing());
        // The page reads that photo back, and no image outside its folder.
        assertFalse(bridge(profile).GetImageBytes(photo.getPath()).isEmpty());
        File other = new File(profile.getFilesDir(), "other.jpg");
        writeJpeg(other, 40, 30, 90);
        assertEquals("", bridge(profile).GetImageBytes(other.getPath()));

        // A cancelled photo leaves no file and nothing to upload
        Uri cancelled = choosePhoto(profile);
        shadowOf(profile).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, null);
        // A cancelled capture deletes its target file, and the next ticket loads nothing new, so
        // the last URL is still the earlier upload.
        assertFalse(new File(cancelled.getPath()).exists());
        bridge(profile).onTicketFound("T-3");
        assertEquals(upload, url(profile));
    }

    @Test
    public void everyLinkTheUserFollowsCarriesFromApp() {
        WebViewClient page = shadowOf(Robolectric.buildActivity(ShowUrlActivity.class).setup().get().webView).getWebViewClient();
        // FromApp=true is added with "?" or "&" depending on whether the link already has a query,
        // and it is not added again when any casing of fromapp is present; each link is followed
        // by the onDaltaTraAppDetected call.
        assertEquals("[http://h.example/R.aspx?FromApp=true, javascript:onDaltaTraAppDetected()]", follow(page, "http://h.example/R.aspx"));
        assertEquals("[http://h.example/R.aspx?id=3&FromApp=true, javascript:onDaltaTraAppDetected()]", follow(page, "http://h.example/R.aspx?id=3"));
        assertEquals("[http://h.example/R.aspx?fromapp=TRUE, javascript:onDaltaTraAppDetected()]", follow(page, "http://h.example/R.aspx?fromapp=TRUE"));

        WebViewClient header = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get().webView).getWebViewClient();
        // The header screen's client adds FromAppHeader=true after FromApp=true.
        assertEquals("[http://h.example/H.aspx?FromApp=true&FromAppHeader=true, javascript:onDaltaTraAppDetected()]", follow(header, "http://h.example/H.aspx"));
    }

    /** What the app loads when the user follows a link on a page that the client serves. */
    private static String follow(WebViewClient client, String link) {
        final List<String> loaded = new ArrayList<>();
        // This WebView records each URL passed to loadUrl instead of loading it, so the result is
        // the list's text form, "[first, second]".
        WebView view = new WebView(RuntimeEnvironment.getApplication()) {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
            }
        };
        // The client must report that it handled the link itself.
        assertTrue(client.shouldOverrideUrlLoading(view, link));
        return loaded.toString();
    }

    /** Taps the camera button of the page's file chooser and returns where the photo goes. */
    private static Uri choosePhoto(ProfileActivity profile) {
        bridge(profile).ShowFileChooser();
        idle();
        // The first Button found depth-first in the chooser dialog is tapped and must be the
        // camera option, since the next started activity is expected to be an image capture.
        buttons(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).get(0).performClick();
        Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // EXTRA_OUTPUT is the file URI the camera should write to and that the activity later
        // resizes and uploads.
        return camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    private static List<Button> buttons(View view, List<Button> found) {
        // Views are visited depth-first in child order, and every Button is added to the same list
        // that is returned.
        if (view instanceof Button)
            found.add((Button) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                buttons(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    private static WebActivity.JavaScriptInterface bridge(WebActivity activity) {
        // The object registered on the WebView under "AndroidFunction" is the same one the page's
        // scripts call.
        return (WebActivity.JavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("AndroidFunction");
    }

    private static String url(WebActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    private static Intent next(Activity activity) {
        // Each call removes the intent from Robolectric's queue, so repeated calls return the
        // intents in the order they were started.
        return shadowOf(activity).getNextStartedActivity();
    }
}
