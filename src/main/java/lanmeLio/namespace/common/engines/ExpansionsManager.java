/*
 * Tracks which purchasable expansions are active: the pro bundle with annual and quarterly
 * subscription variants, refuges, no-ads and emergency return. There are two sources. Store
 * purchases arrive as booleans through setAvaliableExpansions, and server expiry times are fetched
 * by GetExpansionsTask. refresh starts that task at most every 30 minutes for a non-empty ticket;
 * GetExpansionsHandler takes the UserExpansion array from the message Bundle and passes it to
 * setUserExpansions, which records each expiry, persists them and sends message 10 to the handler
 * given to getInstance. Each is...Active query combines a purchase flag, the pro state and an
 * expiry compared with the current time. Each save also resets PointOfInterestMgr's area points
 * when that singleton exists.
 */
package lanmeLio.namespace.common.engines;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import lanmeLio.namespace.common.billing.Inventory;
import lanmeLio.namespace.common.billing.SkuDetails;
import lanmeLio.namespace.common.engines.location.PointOfInterestMgr;
import lanmeLio.namespace.common.entities.UserExpansion;
import lanmeLio.namespace.common.util.Log;
import lanmeLio.namespace.common.util.Metrics;

import daltatra.lanmeLio.namespace.WSApplication;

public class ExpansionsManager {


    private static ExpansionsManager _instance;
    /**
     * 0 makes the next refresh fetch at once; clear sets it back to 0.
     */
    private long _lastExpansions_Refresh = 0;

    /**
     * Product id prefix; the subscription ids append QuarterSufix or AnnualSufix to it.
     */
    public final String WSProTag = Metrics.PACKAGE + ".wspro";
    public final String QuarterSufix = "_trimestral";
    public final String AnnualSufix = "_year";
    /**
     * Price strings from the store's SkuDetails; they stay empty until a non-empty price is
     * reported.
     */
    public String WSProPrice = "";
    public String WSProQuarterPrice = "";
    public String WSProAnnualPrice = "";
    /**
     * Purchase flags from the store inventory, persisted as booleans by saveOnLocal.
     */
    private boolean WSProAvalible = false;
    private boolean WSProQuarterAvalible = false;
    private boolean WSProAnnualAvalible = false;
    /**
     * Server expiry times in epoch ms: an expansion counts as active while its value is later than
     * now. saveMilisOnLocal persists them, apart from the flags.
     */
    private long WSProMilis = 0;
    public final String RefugesTag = Metrics.PACKAGE + ".refuges";
    private boolean RefugesAvalible = false;
    private long RefugesMilis = 0;
    public final String NoAdsTag = Metrics.PACKAGE + ".noads";
    private boolean NoAdsAvalible = false;
    private long NoAdsMilis = 0;
    public final String EmergencyReturnTag = Metrics.PACKAGE + ".emergencyreturn";
    private boolean EmergencyReturnAvalible = false;
    private long EmergencyReturnMilis = 0;
    /**
     * Has no purchase flag; it is set only from the server tag "IsFederatedFMM".
     */
    private long IsFederatedFMMMilis = 0;

    private GetExpansionsHandler getExpansionsHandler;
    /**
     * Latest non-null handler passed to getInstance; it receives message 10 once server expansions
     * are applied.
     */
    private Handler _wsApiHandler;

    private ExpansionsManager() {
        loadFromLocal();
    }

    /**
     * A null handler keeps the one stored before, so callers that only query can pass null.
     */
    public static ExpansionsManager getInstance(Handler wsApiHandler) {
        if (_instance == null)
            _instance = new ExpansionsManager();
        if (wsApiHandler != null)
            _instance._wsApiHandler = wsApiHandler;
        return _instance;
    }

    public void refresh(String ticket) {
        try {
            // 1800000 ms is 30 minutes, so two refresh calls 20 minutes after a successful fetch
            // both do nothing.
            if (_lastExpansions_Refresh + 1800000 < Calendar.getInstance().getTimeInMillis()) {
                if (ticket != null && !ticket.equals("")) {
                    if (getExpansionsHandler == null)
                        getExpansionsHandler = new GetExpansionsHandler(this);
                    new GetExpansionsTask(ticket, getExpansionsHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } catch (Exception e) {
            Log.e("Error on ReloadUserExpansions,  ", e);
        }
    }

    /**
     * Only resets the timer; flags and expiry times are kept.
     */
    public void clear() {
        _lastExpansions_Refresh = 0;
    }

    private void setUserExpansions(UserExpansion[] userExpansions) {
        try {
            if (userExpansions != null) {
                // The time is stamped first, so if an entry throws (for example a null Milis), the
                // stamp remains while saving and message 10 are skipped.
                _lastExpansions_Refresh = Calendar.getInstance().getTimeInMillis();
                // Uses the long overload, which matches tags exactly; unknown tags are ignored.
                for (UserExpansion userExpansion : userExpansions)
                    setAvaliable(userExpansion.Tag, userExpansion.Milis.longValue());

                saveMilisOnLocal();
                if (_wsApiHandler != null) {
                    _wsApiHandler.sendEmptyMessage(10);
                }
            }
        } catch (Exception e) {
            Log.e("Error on setUserExpansions,  ", e);
        }
    }

    /**
     * Builds a "|"-separated list holding at most one pro variant, preferring annual, then
     * quarterly, then plain. For example, annual pro plus no-ads gives "wspro_year|noads".
     * Emergency return is appended last without a separator; when it is absent, the trailing "|"
     * is cut.
     */
    public String getBoughtExpansions() {
        String ret = "";

        if (WSProAnnualAvalible)
            ret += "wspro" + AnnualSufix + "|";
        else if (WSProQuarterAvalible)
            ret += "wspro" + QuarterSufix + "|";
        else if (WSProAvalible)
            ret += "wspro|";

        if (RefugesAvalible)
            ret += "refuges|";

        if (NoAdsAvalible)
            ret += "noads|";

        if (EmergencyReturnAvalible)
            ret += "emergencyreturn";
        else if (!ret.isEmpty())
            ret = ret.substring(0, ret.length() - 1);
        return ret;
    }

    /**
     * Also counts all three single expansions being active as pro: refuges, no-ads and emergency
     * return together make this true even with no pro flag or expiry.
     */
    public boolean isWSProActive() {
        return WSProAvalible || (isRefugesActive() && isNoAdsActive() && isEmergencyReturnActive()) || WSProMilis > Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Pro from its own flag or expiry only; the single-expansion checks call this so that they do
     * not recurse into isWSProActive.
     */
    private boolean isWSProActive2() {
        return WSProAvalible || WSProMilis > Calendar.getInstance().getTimeInMillis();
    }

    public boolean isRefugesActive() {
        return RefugesAvalible || isWSProActive2() || RefugesMilis > Calendar.getInstance().getTimeInMillis();
    }

    public boolean isNoAdsActive() {
        return NoAdsAvalible || isWSProActive2() || NoAdsMilis > Calendar.getInstance().getTimeInMillis();
    }

    public boolean isEmergencyReturnActive() {
        return EmergencyReturnAvalible || isWSProActive2() || EmergencyReturnMilis > Calendar.getInstance().getTimeInMillis();
    }

    public boolean isFederatedFMM() {
        return IsFederatedFMMMilis > Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Type 0 is always available; any other type needs the caller's isWSPro or active refuges.
     */
    public boolean isTypeAvaliable(int type, boolean isWSPro) {
        return type == 0 || isWSPro || isRefugesActive();
    }

    /**
     * Pro counts as owned if any of the three pro ids is purchased. The annual and quarter flags
     * are OR-ed with their old values, so this method can raise them but never clear them. Each
     * setAvaliable call saves and resets the points, so one call here saves four times.
     */
    public void setAvaliableExpansions(Inventory inventory) {
        setAvaliable(WSProTag, inventory.hasPurchase(WSProTag) || inventory.hasPurchase(WSProTag + AnnualSufix) || inventory.hasPurchase(WSProTag + QuarterSufix));
        WSProAnnualAvalible = WSProAnnualAvalible || inventory.hasPurchase(WSProTag + AnnualSufix);
        WSProQuarterAvalible = WSProQuarterAvalible || inventory.hasPurchase(WSProTag + QuarterSufix);
        setAvaliable(RefugesTag, inventory.hasPurchase(RefugesTag));
        setAvaliable(NoAdsTag, inventory.hasPurchase(NoAdsTag));
        setAvaliable(EmergencyReturnTag, inventory.hasPurchase(EmergencyReturnTag));


        // A price is overwritten only when the inventory reports a non-empty one, so an older
        // price survives a lookup that returns nothing.
        SkuDetails wsProDetails = inventory.getSkuDetails(WSProTag);
        if (wsProDetails != null && wsProDetails.getPrice() != null && !wsProDetails.getPrice().isEmpty())
            WSProPrice = wsProDetails.getPrice();
        SkuDetails exWSProQuarterDetails = inventory.getSkuDetails(WSProTag + QuarterSufix);
        if (exWSProQuarterDetails != null && exWSProQuarterDetails.getPrice() != null && !exWSProQuarterDetails.getPrice().isEmpty())
            WSProQuarterPrice = exWSProQuarterDetails.getPrice();
        SkuDetails exWSProAnnualDetails = inventory.getSkuDetails(WSProTag + AnnualSufix);
        if (exWSProAnnualDetails != null && exWSProAnnualDetails.getPrice() != null && !exWSProAnnualDetails.getPrice().isEmpty())
            WSProAnnualPrice = exWSProAnnualDetails.getPrice();
    }

    /**
     * Every tag starting with the pro id, including both subscription ids, sets the plain pro
     * flag; the suffix then raises the matching variant flag. For example, the annual id with
     * false sets WSProAvalible false but leaves WSProAnnualAvalible true. Other tags must match
     * exactly; an unknown tag changes and saves nothing.
     */
    public void setAvaliable(String tag, boolean isAvaliable) {
        if (tag.startsWith(WSProTag)) {
            WSProAvalible = isAvaliable;
            WSProAnnualAvalible = WSProAnnualAvalible || tag.endsWith(AnnualSufix);
            WSProQuarterAvalible = WSProQuarterAvalible || tag.endsWith(QuarterSufix);
            saveOnLocal();
        } else if (tag.equals(RefugesTag)) {
            RefugesAvalible = isAvaliable;
            saveOnLocal();
        } else if (tag.equals(NoAdsTag)) {
            NoAdsAvalible = isAvaliable;
            saveOnLocal();
        } else if (tag.equals(EmergencyReturnTag)) {
            EmergencyReturnAvalible = isAvaliable;
            saveOnLocal();
        }
    }

    /**
     * Exact matches only, so a pro tag carrying a subscription suffix is ignored here.
     */
    private void setAvaliable(String tag, long expirationDate) {
        if (tag.equals(WSProTag))
            WSProMilis = expirationDate;
        else if (tag.equals(RefugesTag))
            RefugesMilis = expirationDate;
        else if (tag.equals(NoAdsTag))
            NoAdsMilis = expirationDate;
        else if (tag.equals(EmergencyReturnTag))
            EmergencyReturnMilis = expirationDate;
        else if (tag.equals("IsFederatedFMM"))
            IsFederatedFMMMilis = expirationDate;
    }

    public boolean isSubscriptionTag(String tag) {
        return tag.endsWith(AnnualSufix) || tag.endsWith(QuarterSufix);
    }

    /**
     * Missing expiry keys fall back to the field values, which are 0 at construction, so they read
     * as expired.
     */
    private void loadFromLocal() {
        WSProAvalible = WSApplication.AppSharedPrefs.getBoolean("wSProAvalible", false);
        WSProMilis = WSApplication.AppSharedPrefs.getLong("wSProMilis", WSProMilis);
        WSProAnnualAvalible = WSApplication.AppSharedPrefs.getBoolean("wSProAnnualAvalible", false);
        WSProQuarterAvalible = WSApplication.AppSharedPrefs.getBoolean("wSProQuarterAvalible", false);
        RefugesAvalible = WSApplication.AppSharedPrefs.getBoolean("refugesAvalible", false);
        RefugesMilis = WSApplication.AppSharedPrefs.getLong("refugesMilis", RefugesMilis);
        NoAdsAvalible = WSApplication.AppSharedPrefs.getBoolean("noAdsAvalible", false);
        NoAdsMilis = WSApplication.AppSharedPrefs.getLong("noAdsMilis", NoAdsMilis);
        EmergencyReturnAvalible = WSApplication.AppSharedPrefs.getBoolean("emergencyReturnAvalible", false);
        EmergencyReturnMilis = WSApplication.AppSharedPrefs.getLong("emergencyReturnMilis", EmergencyReturnMilis);
        IsFederatedFMMMilis = WSApplication.AppSharedPrefs.getLong("isFederatedFMMMilis", IsFederatedFMMMilis);
    }

    /**
     * Writes the flags only; expiry times go through saveMilisOnLocal.
     */
    private void saveOnLocal() {
        try {

            SharedPreferences.Editor editor = WSApplication.AppSharedPrefs.edit();
            editor.putBoolean("wSProAvalible", WSProAvalible);
            editor.putBoolean("wSProAnnualAvalible", WSProAnnualAvalible);
            editor.putBoolean("wSProQuarterAvalible", WSProQuarterAvalible);
            editor.putBoolean("refugesAvalible", RefugesAvalible);
            editor.putBoolean("noAdsAvalible", NoAdsAvalible);
            editor.putBoolean("emergencyReturnAvalible", EmergencyReturnAvalible);
            editor.apply();

            if (PointOfInterestMgr.GetInstance() != null) {
                PointOfInterestMgr.GetInstance().ResetAreaPois();
            }

        } catch (Exception ex) {
            Log.e("SaveExpansionSettings Error: ", ex);
        }

    }

    private void saveMilisOnLocal() {
        try {

            SharedPreferences.Editor editor = WSApplication.AppSharedPrefs.edit();
            editor.putLong("wSProMilis", WSProMilis);
            editor.putLong("refugesMilis", RefugesMilis);
            editor.putLong("noAdsMilis", NoAdsMilis);
            editor.putLong("emergencyReturnMilis", EmergencyReturnMilis);
            editor.putLong("isFederatedFMMMilis", IsFederatedFMMMilis);
            editor.apply();

            if (PointOfInterestMgr.GetInstance() != null) {
                PointOfInterestMgr.GetInstance().ResetAreaPois();
            }

        } catch (Exception ex) {
            Log.e("SaveExpansionSettings Error: ", ex);
        }

    }

    /**
     * Like the ascents handler, it holds the manager weakly and runs on the Looper of the thread
     * that called refresh.
     */
    static class GetExpansionsHandler extends Handler {
        private final WeakReference<ExpansionsManager> mThis;

        GetExpansionsHandler(ExpansionsManager activity) {
            mThis = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                ExpansionsManager activity = mThis.get();
                if (activity != null) {
                    int messageWhat = msg.what;
                    switch (messageWhat) {
                        case 0:
                            // Acts only on what 0 carrying a "userExpansions" entry; other
                            // messages are ignored.
                            if (msg.getData() != null && msg.getData().containsKey("userExpansions")) {
                                UserExpansion[] userExpansions = (UserExpansion[]) msg.getData().getSerializable("userExpansions");
                                activity.setUserExpansions(userExpansions);
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                Log.e("GetExpansionsHandler handleMessage error: ", e);
            }
        }
    }

}
