/*
 * Drives PurchaseWsProActivity under Robolectric through its billing states: nothing owned, an
 * owned subscription, a billing setup that fails, and a second buy started while the first is
 * still running. Every test opens the screen through open(), which builds the activity to its
 * resumed state and drains the main looper, so the inventory query and its dialogs have finished
 * before any assertion. Ownership and setup failure are set on IabHelper's static test hooks
 * before open(). tearDown clears them, along with the ExpansionsManager singleton and the default
 * crash handler, so each test starts with nothing owned.
 */
package daltatra.lanmeLio.namespace.mvp.views.activities;

import static daltatra.lanmeLio.namespace.TestSupport.resetSingletons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import lanmeLio.namespace.common.billing.IabHelper;
import lanmeLio.namespace.common.engines.ExpansionsManager;

import daltatra.lanmeLio.namespace.R;
import daltatra.lanmeLio.namespace.WSApplication;

@RunWith(RobolectricTestRunner.class)
public class PurchaseWsProActivityTest {

    @After
    public void tearDown() throws Exception {
        // The presenter installs the crash handler; the billing stand-in and the entitlements are static.
        Thread.setDefaultUncaughtExceptionHandler(null);
        IabHelper.clearOwnedForTest();
        IabHelper.setSetupFailsForTest(false);
        resetSingletons(ExpansionsManager.class);
    }

    /**
     * Builds the activity through create, start and resume, then idles the main looper so posted
     * callbacks such as the inventory result have run; without the idle the loading dialog could
     * still be showing.
     */
    private static PurchaseWsProActivity open() {
        PurchaseWsProActivity activity = Robolectric.buildActivity(PurchaseWsProActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * True only for VISIBLE, so both GONE and INVISIBLE count as hidden.
     */
    private static boolean shown(PurchaseWsProActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Relies on an alert dialog having been shown since the last reset, and reads the message of
     * the most recent one.
     */
    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void unpaidOfferAndABuyThatEndsUnpaid() {
        PurchaseWsProActivity a = open();
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the inventory query ended the loading dialog
        // With nothing owned, every purchase row and buy button is visible and no active row is.
        for (int id : new int[]{R.id.linearPurchaseFull, R.id.btn3Months, R.id.btnAnnual, R.id.linearPurchaseRef,
                R.id.linearPurchaseER, R.id.linearPurchaseNoAds})
            assertTrue(shown(a, id));
        for (int id : new int[]{R.id.linearActiveFull, R.id.linearActiveRef, R.id.linearActiveER, R.id.linearActiveNoAds})
            assertFalse(shown(a, id));

        // The annual button starts a buy that ends without payment, so the can't-buy message
        // appears, WSPro stays inactive and the purchase row stays visible.
        a.findViewById(R.id.btnAnnual).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.expansions_activity_cantbuymsg), latestMessage());
        assertFalse(ExpansionsManager.getInstance(null).isWSProActive());
        assertTrue(shown(a, R.id.linearPurchaseFull));

        // Analytics: the screen view of onResume and the buy event reach the tracker stand-in.
        Map<String, String> screen = null, buy = null;
        // Keeps the last matching hit of each kind. The screen view carries the activity's
        // canonical name in &cd, and the buy event carries the SKU, WSProTag plus _year, in &ea.
        for (Map<String, String> hit : WSApplication.getApplication().getDefaultTracker().getHits()) {
            if ("screenview".equals(hit.get("&t"))) screen = hit;
            if ("launchBuy".equals(hit.get("&ec"))) buy = hit;
        }
        assertEquals(PurchaseWsProActivity.class.getCanonicalName(), screen.get("&cd"));
        assertEquals(ExpansionsManager.getInstance(null).WSProTag + "_year", buy.get("&ea"));
    }

    @Test
    public void infoDialogsOfTheOtherExpansions() {
        PurchaseWsProActivity a = open();
        // Each row pairs an info button with the string its dialog must show.
        int[][] buttons = {{R.id.btnViewRefMore, R.string.expansions_activity_refuges_desc},
                {R.id.btnViewERMore, R.string.routenavigatoractivity_selldesc},
                {R.id.btnViewNoAdsMore, R.string.expansions_activity_noads_desc}};
        for (int[] b : buttons) {
            a.findViewById(b[0]).performClick();
            assertEquals(a.getString(b[1]), latestMessage());
            assertEquals(null, shadowOf(a).getNextStartedActivity()); // no purchase behind them
        }
    }

    @Test
    public void ownedSubscriptionRedrawsTheButtons() {
        // Owns the three-month SKU before the screen opens, so the inventory query finds it and
        // the active rows replace the purchase rows.
        IabHelper.setOwnedForTest(ExpansionsManager.getInstance(null).WSProTag + "_trimestral");
        PurchaseWsProActivity a = open();
        assertTrue(shown(a, R.id.linearActiveFull));
        assertFalse(shown(a, R.id.linearPurchaseFull));
        // WSPro holds every single expansion.
        for (int id : new int[]{R.id.linearActiveRef, R.id.linearActiveER, R.id.linearActiveNoAds})
            assertTrue(shown(a, id));
    }

    @Test
    public void setupFailureAndBusyBillingShowErrors() {
        // With setup failing, opening shows the connection error, and any buy button pressed
        // afterwards gets the can't-buy message.
        IabHelper.setSetupFailsForTest(true);
        PurchaseWsProActivity a = open();
        assertEquals(a.getString(R.string.expansions_activity_connection_error), latestMessage());
        a.findViewById(R.id.btnFull).performClick(); // billing was never set up
        assertEquals(a.getString(R.string.expansions_activity_cantbuymsg), latestMessage());

        IabHelper.setSetupFailsForTest(false);
        a = open();
        // The first click starts a purchase flow; the looper is not idled, so that flow is still
        // open when the second click arrives.
        a.findViewById(R.id.btnFull).performClick();
        // Clears the record of alert dialogs so latestMessage reads only what the second click
        // produced.
        ShadowAlertDialog.reset();
        a.findViewById(R.id.btn3Months).performClick(); // the first flow is still running
        assertEquals(a.getString(R.string.expansions_activity_cantbuymsg), latestMessage());
        // Letting the first flow finish still leaves WSPro inactive.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ExpansionsManager.getInstance(null).isWSProActive());
    }
}
