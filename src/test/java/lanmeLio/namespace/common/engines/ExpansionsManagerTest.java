/*
 * Checks what expansion entitlements unlock from the user's side: whether SetLocationActivity
 * creates an ad banner, and whether the recorder's area POIs include a refuge, which needs an
 * expansion, next to a summit, which does not. Entitlements come from two sources. SKUs owned
 * through IabHelper's test hook are handed on by PurchaseWsProActivity's inventory query, and
 * server expansions with an expiry are fetched when a ticket is set. walk() feeds RouteRecorder
 * fixes, so area POIs load on the first fix and again while recording; a walk step therefore
 * follows each entitlement change before assertEntitlements checks the result.
 */
package lanmeLio.namespace.common.engines;

import static daltatra.lanmeLio.namespace.TestSupport.startSoapServices;
import static daltatra.lanmeLio.namespace.TestSupport.stopSoapServices;
import static daltatra.lanmeLio.namespace.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lanmeLio.namespace.common.billing.IabHelper;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.PointOfInterest;
import stubservers.SoapServices;

import daltatra.lanmeLio.namespace.R;
import daltatra.lanmeLio.namespace.SetLocationActivity;
import daltatra.lanmeLio.namespace.TestSupport;
import daltatra.lanmeLio.namespace.mvp.views.activities.PurchaseWsProActivity;

/**
 * Entitlements as the user meets them: the banner of a screen that creates one (SetLocationActivity),
 * the area POIs the recorder loads as the walk goes on (a refuge needs an expansion, a summit does
 * not) and, from the server, emergency return (its button is TrackerActivityTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class ExpansionsManagerTest {
    private SoapServices server;

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        server = startSoapServices();
        // A published refuge and a summit 5 km away from the walk.
        PointOfInterestMgr.GetInstance().AddNewPublishedPoi(new PointOfInterest("ref1", "Refuge", 42.645, 0.6, 2100, 1));
        PointOfInterestMgr.GetInstance().AddNewPublishedPoi(new PointOfInterest("sum1", "Summit", 42.6, 0.66, 2900, 0));
    }

    @After
    public void tearDown() throws Exception {
        stopSoapServices(server);
        // Owned SKUs are static in IabHelper and the purchase screen installs a crash handler, so
        // both are cleared for the next test.
        IabHelper.clearOwnedForTest();
        Thread.setDefaultUncaughtExceptionHandler(null);
        resetSingletons();
    }

    /** The singletons start as in a new process; other test classes of the same sandbox leave them set. */
    private static void resetSingletons() throws Exception {
        TestSupport.resetSingletons(ExpansionsManager.class, PointOfInterestMgr.class, RouteRecorder.class,
                DaltaTraAPI.class, AscendedPoisManager.class, NotificationsManager.class);
    }

    /** A step of the walk: the first fix loads the area POIs, the next ones (recording) load them again if reset. */
    private static void walk(int step) {
        RouteRecorder recorder = RouteRecorder.GetInstance();
        // Each step moves 0.0005 degrees north, about 55 m, and is one minute later than the step
        // before.
        recorder.AddWaypointToWalkedRoute(fix(42.6 + step * 0.0005, 0.6), false, System.currentTimeMillis() + step * 60000L);
        // Recording starts after the first fix, so later steps are recorded fixes.
        if (step == 0)
            recorder.StartRecording(null);
    }

    private static Location fix(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(1500);
        l.setAccuracy(5);
        return l;
    }

    private static void assertEntitlements(boolean ads, boolean refugeShown) {
        // A newly built SetLocationActivity shows whether a banner is created: one child in the ad
        // layout means an AdView with an ad request was added.
        LinearLayout adLayout = Robolectric.buildActivity(SetLocationActivity.class).setup().get().findViewById(R.id.linearLayoutAd);
        assertEquals(ads, adLayout.getChildCount() == 1);
        if (ads)
            assertNotNull(((AdView) adLayout.getChildAt(0)).getRequest());

        // The summit is always among the area POIs; the refuge is there only when the refuges
        // expansion counts.
        assertTrue(PointOfInterestMgr.GetInstance().GetAllAreaPois().contains(new PointOfInterest("sum1", "", 0, 0, 0, 0)));
        assertEquals(refugeShown, PointOfInterestMgr.GetInstance().GetAllAreaPois().contains(new PointOfInterest("ref1", "", 0, 0, 0, 1)));
    }

    @Test
    public void unpaidStaysLockedUntilStorePurchasesSetByTheTest() {
        walk(0);
        walk(1); // about 55 m
        assertEntitlements(true, false);

        ExpansionsManager exp = ExpansionsManager.getInstance(null);
        // Owning the no-ads and refuges SKUs takes effect only once something queries the
        // inventory.
        for (String sku : new String[]{exp.NoAdsTag, exp.RefugesTag})
            IabHelper.setOwnedForTest(sku);
        // The purchase screen's inventory query hands the purchases on.
        Robolectric.buildActivity(PurchaseWsProActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // A further step reloads the area POIs, now including the refuge.
        walk(2);
        assertEntitlements(false, true);
    }

    @Test
    public void serverExpansionsUnlockUntilTheyExpire() throws Exception {
        ExpansionsManager exp = ExpansionsManager.getInstance(null);
        long now = System.currentTimeMillis();
        // No ads and emergency return stay valid for one more day (86400000 ms), while refuges
        // expired a second ago, so the refuge stays hidden.
        server.addExpansion("t1", exp.NoAdsTag, now + 86400000L);
        server.addExpansion("t1", exp.EmergencyReturnTag, now + 86400000L);
        server.addExpansion("t1", exp.RefugesTag, now - 1000);
        DaltaTraAPI.GetInstance().SetTicket("t1"); // what the login page's onTicketFound does
        // Blocks until the background fetch has marked no-ads active.
        waitFor(exp::isNoAdsActive);
        walk(0);
        walk(1);
        assertEntitlements(false, false);
        assertTrue(exp.isEmergencyReturnActive());

        // A new process: the expansions come back from the preferences.
        resetSingletons();
        // Only no-ads is checked after the restart.
        assertTrue(ExpansionsManager.getInstance(null).isNoAdsActive());
    }
}
