package lanmeLio.namespace.common.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.transport.HttpTransportSE;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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
        server = new SoapServices();
        server.start();
        System.setProperty(HttpTransportSE.ENDPOINT_OVERRIDE_PROPERTY, server.getUrl());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty(HttpTransportSE.ENDPOINT_OVERRIDE_PROPERTY);
        resetStatics();
    }

    @Test
    public void theTicketSyncsAscentsExpansionsAndNotifications() throws Exception {
        server.addAscendedPoint(TICKET, "peak-7");
        server.addNotification(TICKET);
        server.addNotification(TICKET);
        ExpansionsManager em = ExpansionsManager.getInstance(null);

        // The login page hands on the ticket: nothing bought, so no expansion.
        DaltaTraAPI.GetInstance().SetTicket(TICKET);
        waitFor(() -> NotificationsManager.GetInstance().GetUnreadedNotificationsCount() == 2
                && AscendedPoisManager.GetInstance().IsPoiAscended("peak-7") && server.callCount("GetUserExpansions") == 1);
        assertFalse(em.isNoAdsActive() || em.isEmergencyReturnActive() || em.isRefugesActive() || em.isWSProActive());

        // An ascended summit of the user's shows the ascended icon.
        PointOfInterest peak = new PointOfInterest("peak-7", "Aneto", 42.63, 0.66, 3404, 0);
        PointOfInterestMgr.GetInstance().AddSuggestedPoi(peak);
        Location here = new Location("gps");
        here.setLatitude(42.63);
        here.setLongitude(0.66);
        PointOfInterest shown = PointOfInterestMgr.GetInstance().GetNearestPoints(here, 1, 15).get(0);
        assertEquals(ResourcesTool.Instance.accomplished, PoiBitmapsHelper.GetResouceFromType(shown.Type, 0, shown.Ascended, false));

        // Expansions the server grants: only one still running counts.
        server.addExpansion(TICKET, em.NoAdsTag, System.currentTimeMillis() + 86400000L);
        server.addExpansion(TICKET, em.EmergencyReturnTag, System.currentTimeMillis() - 1000);
        DaltaTraAPI.GetInstance().RefreshTicket(TICKET);
        waitFor(em::isNoAdsActive);
        assertFalse(em.isEmergencyReturnActive());

        // A new process: the ticket, the ascents and the expansions come back from the preferences.
        resetStatics();
        server.addNotification(TICKET);
        assertTrue(DaltaTraAPI.GetInstance().IsLogged());
        assertTrue(AscendedPoisManager.GetInstance().IsPoiAscended("peak-7"));
        assertTrue(ExpansionsManager.getInstance(null).isNoAdsActive());
        waitFor(() -> NotificationsManager.GetInstance().GetUnreadedNotificationsCount() == 3);
    }

    /** Idles the main looper 100 ms (virtual) at a time while background tasks run, up to 5 min. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** The app's singletons, as in a new process. */
    private static void resetStatics() throws Exception {
        for (Class<?> c : new Class<?>[]{DaltaTraAPI.class, PointOfInterestMgr.class, AscendedPoisManager.class,
                ExpansionsManager.class, NotificationsManager.class}) {
            Field f = c.getDeclaredField("_instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
