/*
 * Keeps a process-wide list of point ids the user has ascended, plus a queue of ascents still
 * waiting, both backed by the default shared preferences. The constructor loads both lists from
 * preferences. Refresh starts a GetAscentsTask at most once per hour, and only for a non-empty
 * ticket. The task leaves its result in the static GetAscentsTask.AscendedPointIds field and then
 * messages GetAscentsHandler, which calls SetAscendedPoints to adopt that list, stamp the refresh
 * time and persist it. Pending ascents live both in memory and in the "pendingAscents" preference
 * array, so adding or removing one also rewrites the stored array.
 */
package lanmeLio.namespace.common.engines;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import lanmeLio.namespace.common.entities.Ascent;
import lanmeLio.namespace.common.util.ArrayTools;

import daltatra.lanmeLio.namespace.WSApplication;

public class AscendedPoisManager {


    private static AscendedPoisManager _instance;
    /**
     * Replaced wholesale by SetAscendedPoints rather than edited in place, so IsPoiAscended sees
     * either the old list or the new one.
     */
    private List<String> AscendedPointIds = new ArrayList<>();
    /**
     * Stays null if LoadFromLocal throws before creating it; the methods that use it then fall
     * into their catch blocks and return false, null or nothing.
     */
    public List<Ascent> PendingAscents;
    /**
     * Created lazily by Refresh and set to null after a successful result, so the next fetch
     * builds a new one.
     */
    private GetAscentsHandler getAscentsHandler;
    /**
     * Epoch milliseconds of the last successful fetch; 0 makes the next Refresh fetch at once.
     */
    private long _last_AscendedPointIds_Refresh = 0;

    private AscendedPoisManager() {
        LoadFromLocal();
    }

    /**
     * Lazy singleton with no locking; the first call also runs LoadFromLocal, which reads
     * preferences through WSApplication.AppContext.
     */
    public static AscendedPoisManager GetInstance() {
        if (_instance == null) _instance = new AscendedPoisManager();
        return _instance;
    }

    public void Refresh(String ticket) {
        try {
            // 3600000 ms is one hour: with the last refresh at 1000 ms, a call at 3601000 ms does
            // nothing and one at 3601001 ms fetches.
            if (_last_AscendedPointIds_Refresh + 3600000 < Calendar.getInstance().getTimeInMillis()) {
                if (ticket != null && !ticket.equals("")) {
                    if (getAscentsHandler == null)
                        getAscentsHandler = new GetAscentsHandler(this);
                    // A failed fetch sends -1, which the handler ignores, so the timestamp stays
                    // unchanged and the next call retries.
                    new GetAscentsTask(ticket, getAscentsHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Looks only at the in-memory list; it never starts a refresh.
     */
    public boolean IsPoiAscended(String pointId) {
        return AscendedPointIds != null && AscendedPointIds.contains(pointId);
    }

    /**
     * Runs on the handler's thread after the task has filled the static field, and sets that field
     * back to null so the same result is not adopted twice.
     */
    private void SetAscendedPoints() {
        try {
            if (GetAscentsTask.AscendedPointIds != null) {
                AscendedPointIds = GetAscentsTask.AscendedPointIds;
                _last_AscendedPointIds_Refresh = Calendar.getInstance().getTimeInMillis();
                GetAscentsTask.AscendedPointIds = null;
                getAscentsHandler = null;
                // Saves only the ids; pending ascents are stored separately by AddPendingAscent
                // and RemovePendingAscent.
                SaveOnLocal();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Leaves both lists intact and only resets the timer, so the next Refresh ignores the one-hour
     * window.
     */
    public void Clear() {
        _last_AscendedPointIds_Refresh = 0;
    }

    private void LoadFromLocal() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WSApplication.AppContext);
            AscendedPointIds = new ArrayList<>(Arrays.asList(ArrayTools.loadArray(prefs, "ascendedPointIds")));
            PendingAscents = new ArrayList<>();
            List<String> pendingAscentStrings = new ArrayList<>(Arrays.asList(ArrayTools.loadArray(prefs, "pendingAscents")));
            // Entries that Ascent.Import returns null for are left out of memory but stay in the
            // stored array.
            for (String asc : pendingAscentStrings) {
                Ascent ascent = Ascent.Import(asc);
                if (ascent != null)
                    PendingAscents.add(ascent);
            }
        } catch (Exception ignore) {
        }

    }

    private void SaveOnLocal() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WSApplication.AppContext);
            SharedPreferences.Editor editor = prefs.edit();
            ArrayTools.SaveArray(editor, AscendedPointIds.toArray(new String[AscendedPointIds.size()]), "ascendedPointIds");
            editor.apply();
        } catch (Exception ignored) {

        }
    }

    /**
     * Rejects a duplicate Id, or an ascent of the same point less than 1800000 ms (30 minutes)
     * after a queued one: a queued ascent at 0 ms blocks a new one at 1799999 ms but not one at
     * 1800000 ms. An ascent is queued only when its Export is non-empty, and true is returned only
     * then.
     */
    public boolean AddPendingAscent(Ascent ascent) {
        try {
            for (Ascent a : PendingAscents) {
                if (a.Id.equals(ascent.Id)) return false;
                else if (a.PointId.equals(ascent.PointId) && a.Milis + 1800000 > ascent.Milis)
                    return false;
            }
            if (!ascent.Export().equals("")) {
                PendingAscents.add(ascent);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WSApplication.AppContext);
                // Re-reads the stored array instead of exporting PendingAscents, so stored strings
                // that could not be imported are kept.
                List<String> pendingAscentStrings = new ArrayList<>(Arrays.asList(ArrayTools.loadArray(prefs, "pendingAscents")));
                pendingAscentStrings.add(ascent.Export());
                SharedPreferences.Editor editor = prefs.edit();
                ArrayTools.SaveArray(editor, pendingAscentStrings.toArray(new String[pendingAscentStrings.size()]), "pendingAscents");
                editor.apply();
                return true;
            }
            return false;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Finds the ascent in memory by Id, then the stored string whose imported Id matches. Both are
     * removed only when that string is found, so an ascent missing from storage stays in memory.
     */
    public void RemovePendingAscent(String id) {
        try {
            Ascent _ascent = null;

            for (Ascent ascent : PendingAscents) {
                if (ascent.Id.equals(id)) {
                    _ascent = ascent;
                    break;
                }
            }

            if (_ascent != null) {
                String _pendingAscentString = "";

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WSApplication.AppContext);

                List<String> pendingAscentStrings = new ArrayList<>(Arrays.asList(ArrayTools.loadArray(prefs, "pendingAscents")));

                for (String asc : pendingAscentStrings) {
                    Ascent a = Ascent.Import(asc);
                    if (a != null && a.Id.equals(_ascent.Id)) {
                        _pendingAscentString = asc;
                        break;
                    }
                }

                if (!_pendingAscentString.equals("")) {
                    // List.remove(Object) removes only the first equal string.
                    pendingAscentStrings.remove(_pendingAscentString);
                    SharedPreferences.Editor editor = prefs.edit();
                    ArrayTools.SaveArray(editor, pendingAscentStrings.toArray(new String[pendingAscentStrings.size()]), "pendingAscents");
                    editor.apply();
                    PendingAscents.remove(_ascent);
                }
                System.gc();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns null both when no ascent has the id and when the lookup throws.
     */
    public Ascent GetPendingAscent(String id) {
        try {
            for (Ascent ascent : PendingAscents) {
                if (ascent.Id.equals(id)) return ascent;
            }

        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Static, and holds the manager weakly, so a queued message does not keep the manager
     * reachable. It uses the Looper of the thread that called Refresh, and it acts only on what 0.
     */
    static class GetAscentsHandler extends Handler {
        private final WeakReference<AscendedPoisManager> mThis;

        GetAscentsHandler(AscendedPoisManager manager) {
            mThis = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                AscendedPoisManager manager = mThis.get();
                if (manager != null) {
                    switch (msg.what) {
                        case 0:
                            manager.SetAscendedPoints();
                            break;
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

}
