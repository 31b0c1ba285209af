/*
 * Tests FmmServicesActivity against a local FmmSite. The http.proxyHost and http.proxyPort
 * properties send the app's HTTP fetch to the local site while its URLs keep the federation's host
 * name. Background fetch threads are recorded before each test and joined by waitForTasks, which
 * then idles the main looper so results reach the screen. GetFmmNewsTask keeps its last result and
 * links in static fields, so tearDown resets them.
 */
package daltatra.lanmeLio.namespace;

import static daltatra.lanmeLio.namespace.TestSupport.trackAsyncTasks;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import lanmeLio.namespace.common.engines.GetFmmNewsTask;
import stubservers.FmmSite;

/** The federation screen against a local stand-in of its page, reached through the JVM's proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class FmmServicesActivityTest {
    /**
     * Filled by trackAsyncTasks; static so the static helpers can join the same threads.
     */
    private static List<Thread> tasks;

    @Before
    public void setUp() {
        tasks = trackAsyncTasks();
    }

    @After
    public void tearDown() throws Exception {
        // Joined before the proxy properties are cleared so no fetch still running sees them
        // disappear.
        waitForTasks();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        GetFmmNewsTask.LastResult = null;
        GetFmmNewsTask.Formacion = "";
        GetFmmNewsTask.Twitter = "";
    }

    @Test
    public void headlinesRotateAndOpenWithTheLinksOfThePage() throws Exception {
        FmmSite site = new FmmSite();
        // The body's &nbsp; entity shows as a space in the headline dialog.
        site.addHeadline("Winter course open", "Sign up&nbsp;now", "/news/1");
        site.addHeadline("Refuge reopens", "After works", "/news/2");
        site.setLink("Formacion", "http://courses.example/winter");
        site.setLink("Twitter", "https://social.example/federation");
        site.start();
        try {
            FmmServicesActivity screen = open(site.host(), site.port()).get();
            TextView news = screen.findViewById(R.id.textViewNews);
            assertEquals("Winter course open", news.getText().toString());
            // After 5 s the second headline shows, and 6 s later the first again, so the rotation
            // wraps around both headlines.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals("Refuge reopens", news.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertEquals("Winter course open", news.getText().toString());

            news.performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Winter course open", shadowOf(dialog).getTitle().toString());
            assertEquals("Sign up now", shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The relative link "/news/1" is resolved against the federation's own host, not the
            // local proxy.
            assertEquals("http://www.mountain-federation.example/news/1", shadowOf(screen).getNextStartedActivity().getDataString());

            screen.findViewById(R.id.dashboard_button_formacion).performClick();
            assertEquals("http://courses.example/winter", shadowOf(screen).getNextStartedActivity().getDataString());
            screen.findViewById(R.id.dashboard_button_altitud).performClick();
            // The Altitud link is fixed, not read from the page, while the Formacion link is also
            // saved to the shared preferences.
            assertEquals("http://magazine.example/altitud/", shadowOf(screen).getNextStartedActivity().getDataString());
            assertEquals("http://courses.example/winter", WSApplication.AppSharedPrefs.getString("Formacion", ""));
            screen.findViewById(R.id.dashboard_button_redessociales).performClick();
            // The social networks dialog's T button opens the page's Twitter link.
            ShadowDialog.getLatestDialog().findViewById(R.id.imageButtonT).performClick();
            assertEquals("https://social.example/federation", shadowOf(screen).getNextStartedActivity().getDataString());
        } finally {
            site.stop();
        }
    }

    @Test
    public void aFailedFetchSaysSoAndIsTriedAgainOnReturn() throws Exception {
        // Starting and stopping a site gives a port with nothing listening, so the first fetch
        // fails.
        FmmSite down = new FmmSite();
        down.start();
        String host = down.host();
        int port = down.port();
        down.stop();
        ActivityController<FmmServicesActivity> controller = open(host, port);
        TextView news = controller.get().findViewById(R.id.textViewNews);
        assertEquals("Sin conexi\u00f3n...", news.getText().toString());

        FmmSite site = new FmmSite();
        site.addHeadline("Back online", "Again", "/news/3");
        site.start();
        try {
            // Only the port changes; http.proxyHost still holds the host set by open.
            System.setProperty("http.proxyPort", String.valueOf(site.port()));
            // Resuming the screen starts a new fetch, which now reaches the second site.
            controller.pause().resume();
            waitForTasks();
            assertEquals("Back online", news.getText().toString());
        } finally {
            site.stop();
        }
    }

    private static ActivityController<FmmServicesActivity> open(String host, int port) throws Exception {
        // These JVM properties route the app's plain HTTP requests through the local site.
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", String.valueOf(port));
        ActivityController<FmmServicesActivity> controller = Robolectric.buildActivity(FmmServicesActivity.class).setup();
        waitForTasks();
        return controller;
    }

    /** Lets the background fetch finish and hands its result to the screen. */
    private static void waitForTasks() throws InterruptedException {
        for (Thread task : tasks)
            task.join();
        // Idling delivers the fetch results, which are posted to the main looper, to the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
