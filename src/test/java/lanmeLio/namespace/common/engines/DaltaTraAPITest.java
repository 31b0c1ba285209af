/*
 * Checks what setting a login ticket on DaltaTraAPI sets going against a SoapServices server.
 * Unread notifications, ascended points and user expansions are fetched, and an ascended point
 * changes the icon a nearby POI shows. resetStatics drops the API, POI, ascents, expansions and
 * notifications singletons, so the second part can check that the ticket and ascents come back
 * from the preferences as in a new process. The fetches run in the background, so the test waits
 * on their results with passTimeUntil before asserting.
 */
package lanmeLio.namespace.common.engines;

import static daltatra.lanmeLio.namespace.TestSupport.passTimeUntil;
import static daltatra.lanmeLio.namespace.TestSupport.resetSingletons;
import static daltatra.lanmeLio.namespace.TestSupport.startSoapServices;
import static daltatra.lanmeLio.namespace.TestSupport.stopSoapServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.PointOfInterest;
import lanmeLio.namespace.common.helpers.PoiBitmapsHelper;
import lanmeLio.namespace.common.util.ResourcesTool;
import stubservers.SoapServices;

@RunWith(RobolectricTestRunner.class)
public class DaltaTraAPITest {
    private static final String TICKET = "ticket-1";
    private SoapServices server;

    @Before
    public void setUp() throws Exception {
        resetStatics();
        server = startSoapServices();
    }

    @After
    public void tearDown() throws Exception {
        stopSoapServices(server);
        resetStatics();
    }

    @Test
    public void theTicketSyncsAscentsExpansionsAndNotifications() throws Exception {
        // The server holds one ascended point and two notifications for the ticket before it is
        // set.
        server.addAscendedPoint(TICKET, "peak-7");
        server.addNotification(TICKET);
        server.addNotification(TICKET);
        ExpansionsManager em = ExpansionsManager.getInstance(null);

        // The login page hands on the ticket: nothing bought, so no expansion.
        DaltaTraAPI.GetInstance().SetTicket(TICKET);
        // Waits for both notifications, the ascent and one GetUserExpansions call; the server has
        // no expansions for this ticket, so all four stay inactive.
        passTimeUntil(() -> NotificationsManager.GetInstance().GetUnreadedNotificationsCount() == 2
                && AscendedPoisManager.GetInstance().IsPoiAscended("peak-7") && server.callCount("GetUserExpansions") == 1);
        assertFalse(em.isNoAdsActive() || em.isEmergencyReturnActive() || em.isRefugesActive() || em.isWSProActive());

        // An ascended summit of the user's shows the ascended icon.
        PointOfInterest peak = new PointOfInterest("peak-7", "Aneto", 42.63, 0.66, 3404, 0);
        PointOfInterestMgr.GetInstance().AddSuggestedPoi(peak);
        Location here = new Location("gps");
        here.setLatitude(42.63);
        here.setLongitude(0.66);
        // The nearest point is the added peak, which now carries Ascended and so resolves to the
        // accomplished icon.
        PointOfInterest shown = PointOfInterestMgr.GetInstance().GetNearestPoints(here, 1, 15).get(0);
        assertEquals(ResourcesTool.Instance.accomplished, PoiBitmapsHelper.GetResouceFromType(shown.Type, 0, shown.Ascended, false));

        // A new process: the ticket and the ascents come back from the preferences.
        resetStatics();
        // A third notification added after the reset, so a count of 3 shows the restored ticket
        // fetched again; the second GetUserAscendedPoints call is that refetch.
        server.addNotification(TICKET);
        assertTrue(DaltaTraAPI.GetInstance().IsLogged());
        assertTrue(AscendedPoisManager.GetInstance().IsPoiAscended("peak-7"));
        passTimeUntil(() -> NotificationsManager.GetInstance().GetUnreadedNotificationsCount() == 3
                && server.callCount("GetUserAscendedPoints") == 2);

        // Another user, with no ascents: the empty list replaces the previous one.
        DaltaTraAPI.GetInstance().RefreshTicket("ticket-2");
        // Waits until the fetch for ticket-2 has replaced the ascents.
        passTimeUntil(() -> !AscendedPoisManager.GetInstance().IsPoiAscended("peak-7"));
    }

    /** The app's singletons, as in a new process. */
    private static void resetStatics() throws Exception {
        resetSingletons(DaltaTraAPI.class, PointOfInterestMgr.class, AscendedPoisManager.class,
                ExpansionsManager.class, NotificationsManager.class);
    }
}
