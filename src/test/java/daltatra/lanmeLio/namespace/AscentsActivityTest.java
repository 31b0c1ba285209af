/*
 * Drives pending ascents through AscendedPoisManager, RegisterAscentActivity and AscentsActivity.
 * A failed register page leads to the list, a list tap reopens the register page, and the page's
 * JavaScript bridge removes ascents. Because the manager is a singleton, its pending list and the
 * static ticket and current ascent are cleared after every test.
 */
package daltatra.lanmeLio.namespace;

import static daltatra.lanmeLio.namespace.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import lanmeLio.namespace.common.engines.AscendedPoisManager;
import lanmeLio.namespace.common.engines.DaltaTraAPI;
import lanmeLio.namespace.common.entities.Ascent;

/** Pending ascents: the register page, its connection error, the list and its taps. */
@RunWith(RobolectricTestRunner.class)
public class AscentsActivityTest {
    /**
     * The same singleton serves every test, so tearDown must empty it.
     */
    private final AscendedPoisManager manager = AscendedPoisManager.GetInstance();

    @After
    public void tearDown() {
        manager.PendingAscents.clear();
        DaltaTraAPI.GetInstance().Ticket = "";
        RegisterAscentActivity.currentAscent = null;
    }

    @Test
    public void anAscentThatCouldNotBeRegisteredIsRegisteredFromTheList() {
        Ascent aneto = new Ascent("A1", "77", "Aneto", 1000000L);
        assertTrue(manager.AddPendingAscent(aneto));
        assertTrue(manager.AddPendingAscent(new Ascent("A2", "78", "Posets", 2000000L)));
        DaltaTraAPI.GetInstance().Ticket = "T-1";
        RegisterAscentActivity.currentAscent = aneto;
        RegisterAscentActivity page = Robolectric.buildActivity(RegisterAscentActivity.class).setup().get();
        // The register URL is built from the ticket, the ascent's two ids and its time.
        assertEquals(page.getString(R.string.app_ascent_url, "T-1", "A1", "77", 1000000L), shadowOf(page.webView).getLastLoadedUrl());

        // The page fails to load: two retries, then the error dialog leads to the list
        WebView view = page.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        for (int i = 0; i < 3; i++)
            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://www.peaks.example/NewAscent.aspx");
        // Runs what the errors posted to the main looper, so the error dialog exists before it is
        // read.
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog closes the register page and starts the list, read back as the
        // next started activity.
        assertTrue(page.isFinishing());

        ActivityController<AscentsActivity> list = Robolectric.buildActivity(AscentsActivity.class, shadowOf(page).getNextStartedActivity()).setup();
        assertEquals(2, list.get().getListAdapter().getCount());
        // Each list item's text begins with the summit name and a newline.
        assertTrue(list.get().getListAdapter().getItem(1).toString().startsWith("Posets\n"));
        shadowOf(list.get().getListView()).performItemClick(1);
        RegisterAscentActivity retry = Robolectric.buildActivity(RegisterAscentActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup().get();
        assertEquals(page.getString(R.string.app_ascent_url, "T-1", "A2", "78", 2000000L), shadowOf(retry.webView).getLastLoadedUrl());

        // The page's bridge is registered under the name "AndroidFunction".
        WebActivity.JavaScriptInterface bridge = (WebActivity.JavaScriptInterface) shadowOf(retry.webView).getJavascriptInterface("AndroidFunction");
        // Registering removes A2 from the list and saves the new size to the shared preferences at
        // once.
        bridge.SetAscentAsRegistered("A2");
        assertEquals(1, manager.PendingAscents.size());
        assertEquals(1, WSApplication.AppSharedPrefs.getInt("pendingAscents_size", -1));
        // Pausing and resuming reloads the list from the manager.
        list.pause().resume();
        assertEquals(1, list.get().getListAdapter().getCount());
        bridge.SetAscentAsRegistered("A1");
        list.pause().resume();
        // An empty list closes the screen with a toast.
        assertTrue(list.get().isFinishing());
        assertEquals(list.get().getString(R.string.dashboard_ascents_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSameSummitIsPendingOnceEveryHalfHour() {
        assertTrue(manager.AddPendingAscent(new Ascent("A1", "77", "Aneto", 1000000L)));
        assertFalse(manager.AddPendingAscent(new Ascent("A1", "99", "Other", 9000000L)));
        assertFalse(manager.AddPendingAscent(new Ascent("A2", "77", "Aneto", 2700000L)));
        assertTrue(manager.AddPendingAscent(new Ascent("A3", "78", "Posets", 2700000L)));
        assertTrue(manager.AddPendingAscent(new Ascent("A4", "77", "Aneto", 2800001L)));
        // Removing an unknown id leaves the list unchanged.
        manager.RemovePendingAscent("unknown");
        assertEquals(3, manager.PendingAscents.size());
        assertEquals(3, WSApplication.AppSharedPrefs.getInt("pendingAscents_size", -1));
    }
}
