/*
 * Caches the user's unread-notification count in one process-wide instance. Refresh starts
 * GetUnreadedNotificationsTask with the user's ticket when the last successful fetch is over ten
 * minutes old. The task's what 0 message reaches GetNotificationsHandler on the main looper, which
 * copies the task's static result into this manager. Callers read the cached value with
 * GetUnreadedNotificationsCount.
 */
package lanmeLio.namespace.common.engines;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import lanmeLio.namespace.common.util.Log;

/**
 * Process-wide singleton holding the user's count of unread notifications, fetched from the web
 * service at most once per interval.
 */
public class NotificationsManager {

    private static NotificationsManager _instance;
    private GetNotificationsHandler getNotificationsHandler;
    /**
     * 0 until a successful fetch, so the first Refresh always fetches.
     */
    private long _last_Notifications_Refresh = 0;
    /**
     * -2: never fetched, -3: the call or its parsing failed, -4: the request was not built, 0 or
     * more: the count.
     */
    private int _unreadedNotificationsCount = -2;

    /**
     * Must not call DaltaTraAPI.GetInstance(): DaltaTraAPI's constructor creates this manager.
     */
    private NotificationsManager() {
    }

    public static NotificationsManager GetInstance() {
        if (_instance == null) _instance = new NotificationsManager();
        return _instance;
    }

    /**
     * 600000 ms is ten minutes. The timestamp is set only after a successful fetch, and Clear()
     * resets it to force one. May be called from any thread (the web page's JavaScript bridge).
     */
    public void Refresh(String ticket) {
        try {
            // Example: after a success at time T, calls until T + 600000 ms do nothing, and the
            // first call after that fetches again.
            if (_last_Notifications_Refresh + 600000 < Calendar.getInstance().getTimeInMillis()) {
                // A null or empty ticket starts nothing, and the count keeps its old value.
                if (ticket != null && !ticket.equals("")) {
                    // Created once and reused by every later task.
                    if (getNotificationsHandler == null)
                        getNotificationsHandler = new GetNotificationsHandler(this);
                    // Until a fetch succeeds the timestamp stays old, so each call in that time
                    // starts another task.
                    new GetUnreadedNotificationsTask(ticket, getNotificationsHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } catch (Exception e) {
            Log.e("Error on Refresh notifications,  ", e);
        }
    }

    public void Clear() {
        _last_Notifications_Refresh = 0;
    }

    public int GetUnreadedNotificationsCount() {
        return _unreadedNotificationsCount;
    }

    private void SetUnreadedNotifications() {
        // The task hands back its result in a static field, not in the message, so this reads
        // whatever the last finished task stored.
        int count = GetUnreadedNotificationsTask.UnreadedNotificationsCount;
        _unreadedNotificationsCount = count;
        // Negative codes are stored but leave the timestamp old, so the next Refresh tries again.
        if (count >= 0)
            _last_Notifications_Refresh = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Runs on the main looper. Only what == 0 (result ready) is acted on; -1 is ignored.
     */
    static class GetNotificationsHandler extends Handler {
        /**
         * A weak reference, so a pending message does not keep the manager alive.
         */
        private final WeakReference<NotificationsManager> mThis;

        GetNotificationsHandler(NotificationsManager manager) {
            super(Looper.getMainLooper());
            mThis = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            NotificationsManager manager = mThis.get();
            if (manager != null && msg.what == 0)
                manager.SetUnreadedNotifications();
        }
    }
}
