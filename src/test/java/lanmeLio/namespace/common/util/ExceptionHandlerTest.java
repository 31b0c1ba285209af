/*
 * Checks the app's crash handling under Robolectric. The first test uses the default
 * uncaught-exception handler in place once ShareLocationActivity is created. A crash 1 s after
 * start launches nothing, while one at 6 s relaunches MainActivity with the report in an "error"
 * extra and sends an analytics event; the dashboard then shows that report once and offers to
 * e-mail it. The second test builds an ExceptionHandler for GpsService and checks that crashes are
 * appended to crashes.log and that a log over 64 KB is moved aside. Every crash goes through
 * crash(), which turns System.exit into an exception so the test survives it.
 */
package lanmeLio.namespace.common.util;

import static daltatra.lanmeLio.namespace.TestSupport.setStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.security.Permission;
import java.util.List;
import java.util.Map;

import daltatra.lanmeLio.namespace.MainActivity;
import daltatra.lanmeLio.namespace.R;
import daltatra.lanmeLio.namespace.ShareLocationActivity;
import daltatra.lanmeLio.namespace.WSApplication;
import daltatra.lanmeLio.namespace.services.gps_service.GpsService;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {

    @After
    public void tearDown() {
        // The first test runs with the default handler that creating the activity put in place;
        // clearing it keeps that handler from catching exceptions in later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Runs the handler with System.exit refused (only here), and checks it ended with exit(10). */
    private static void crash(Thread.UncaughtExceptionHandler handler, String message) {
        SecurityManager previous = System.getSecurityManager();
        // Every permission is granted so the handler can write its files and the previous manager
        // can be put back; only exit is refused, as a SecurityException that carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        // Stays null if the handler returns without exiting, which makes the assertion below fail.
        String exit = null;
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException(message));
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            // Restored in finally so a handler that throws something else does not leave exit
            // blocked for the rest of the run.
            System.setSecurityManager(previous);
        }
        // The handler must end with System.exit(10); another status or no exit at all fails here.
        assertEquals("exit 10", exit);
    }

    private static void startedAgo(long millis) throws Exception {
        // Whether a crash relaunches depends on this start time, so moving it back by millis makes
        // the app look started that long ago.
        setStatic(WSApplication.class, "startupMillis", System.currentTimeMillis() - millis);
    }

    @Test
    public void screenCrashRelaunchesTheDashboardWithTheReport() throws Exception {
        ShareLocationActivity screen = Robolectric.buildActivity(ShareLocationActivity.class).create().get();
        // The handler under test is whatever default is set once the screen exists, not one built
        // by the test.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        startedAgo(1000); // a crash while starting is not relaunched
        crash(handler, "boom at start");
        // No relaunch intent was started for the crash only 1 s after start.
        assertNull(shadowOf(screen).getNextStartedActivity());

        startedAgo(6000);
        crash(handler, "boom later");
        // getNextStartedActivity takes the intent off the queue, so this is the one started by the
        // second crash.
        Intent relaunch = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        String report = relaunch.getStringExtra("error");
        assertTrue(report.contains("IllegalStateException: boom later"));
        List<Map<String, String>> hits = WSApplication.getApplication().getDefaultTracker().getHits();
        // The last hit is the crash event, since the analytics tracker used here keeps every hit
        // in memory.
        Map<String, String> hit = hits.get(hits.size() - 1);
        assertEquals("uncaughtException", hit.get("&ec"));
        assertTrue(hit.get("&ea").contains("boom later"));

        // The dashboard shows the report once and offers to e-mail it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, relaunch).create().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dashboard_error_title), shadowOf(dialog).getTitle().toString());
        assertEquals(report, shadowOf(dialog).getMessage().toString());
        // The extra is removed once the report is shown, so recreating the dashboard from this
        // intent would not show it again.
        assertFalse(main.getIntent().hasExtra("error"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent wraps the e-mail intent under EXTRA_INTENT, as a chooser does.
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        // The recipient is the app's R.string.email.
        assertEquals(main.getString(R.string.email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(report, email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void serviceCrashAppendsToCrashesLog() throws Exception {
        GpsService service = Robolectric.buildService(GpsService.class).get();
        // Built directly with the service as its context, rather than taken from the default
        // handler.
        ExceptionHandler handler = new ExceptionHandler(service);
        // The log sits as crashes.log in the folder named by R.string.app_main_photo_folder on
        // external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), service.getString(R.string.app_main_photo_folder));
        String log = new File(folder, "crashes.log").getPath();

        crash(handler, "first");
        crash(handler, "second");
        String text = FileTools.readTextFile(log);
        // Both crashes are kept, the second after the first, so each crash is appended rather than
        // rewriting the log.
        assertTrue(text.contains("first") && text.indexOf("second") > text.indexOf("first"));

        // A log over 64 KB is moved aside and a new one begun.
        StringBuilder big = new StringBuilder();
        while (big.length() <= 64 * 1024) big.append("old crash\n");
        // The loop stops once the text passes 65536 chars, so the log written here is just over
        // the limit.
        FileTools.writeTextFile(big.toString(), log);
        crash(handler, "third");
        text = FileTools.readTextFile(log);
        // The new log holds only the third crash, none of the old text.
        assertTrue(text.contains("third") && !text.contains("old crash"));
        // A moved-aside log is named crashes, then a digit, then anything, ending in .log; exactly
        // one must exist.
        File[] rotated = folder.listFiles((dir, name) -> name.matches("crashes\\d.*\\.log"));
        assertEquals(1, rotated.length);
        assertTrue(FileTools.readTextFile(rotated[0].getPath()).startsWith("old crash"));
    }
}
