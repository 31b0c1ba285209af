/*
 * Answers the app's billing calls without any store: setup and inventory queries report success,
 * and every purchase flow ends with a failure result and no Purchase. Static test switches decide
 * what setup and inventory report, and those switches are shared by every instance. Each instance
 * runs one operation at a time. startSetup must finish before queryInventoryAsync or
 * launchPurchaseFlow, which otherwise throw. Every result is posted to the main looper rather than
 * delivered inside the starting call, and dispose drops any result still pending.
 */
package lanmeLio.namespace.common.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A stand-in for Google Play billing, which can't be had in this build: it ANSWERS UNPAID.
 * Setup succeeds and inventory queries succeed with no purchases, so the purchase screen works,
 * but every purchase flow ends unpaid with a failure result. Only a test's own call to
 * setOwnedForTest may make the inventory report a purchase, and setSetupFailsForTest makes setup
 * fail as on a device without the billing service. Every listener is called on the UI thread.
 */
public class IabHelper {
    /**
     * Only code 0 makes IabResult.isSuccess true. Code 1 ends every purchase flow, and code 3 ends
     * a setup made to fail.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    // SKUs a test declares owned; nothing in the app writes them.
    private static final Set<String> OwnedForTest = new HashSet<String>();
    /**
     * Static, so one setSetupFailsForTest call affects every IabHelper created afterwards, until
     * it is reset with false.
     */
    private static boolean SetupFailsForTest = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // Polled from a background thread by the purchase presenter.
    private volatile boolean mSetupDone = false;
    /**
     * Set by flagStartAsync and cleared before each listener is called, so a listener may start
     * the next operation at once.
     */
    private boolean mAsyncInProgress = false;
    /**
     * -1 until the first purchase flow; handleActivityResult only answers to the code stored here.
     */
    private int mRequestCode = -1;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The public key would check purchase signatures; no purchase is ever made here.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /**
     * For tests only: makes later inventory queries report sku as owned.
     */
    public static synchronized void setOwnedForTest(String sku) {
        OwnedForTest.add(sku);
    }

    /**
     * For tests only: forgets every SKU set by setOwnedForTest.
     */
    public static synchronized void clearOwnedForTest() {
        OwnedForTest.clear();
    }

    /**
     * For tests only: makes later setups fail (true) or succeed again (false).
     */
    public static synchronized void setSetupFailsForTest(boolean fails) {
        SetupFailsForTest = fails;
    }

    /**
     * Synchronized like the setters, so a test thread's changes are seen by the runnables on the
     * main thread.
     */
    private static synchronized boolean setupFails() {
        return SetupFailsForTest;
    }

    private static synchronized Inventory ownedInventory() {
        Inventory inv = new Inventory();
        for (String sku : OwnedForTest)
            inv.addPurchase(new Purchase(sku));
        return inv;
    }

    /**
     * A failed setup leaves mSetupDone false, so every later query or purchase throws
     * IllegalStateException from flagStartAsync.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                if (setupFails()) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    /**
     * Follows setup alone; it is false before startSetup has delivered success and after dispose.
     */
    public boolean subscriptionsSupported() {
        return mSetupDone;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Reports success with the owned purchases (none outside tests) and no product details.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // Throws synchronously, before anything is posted, so on failure the listener is never
        // called.
        flagStartAsync();
        mHandler.post(new Runnable() {
            public void run() {
                // A runnable removed by dispose never reaches this line, but dispose clears the
                // flag itself.
                flagEndAsync();
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), ownedInventory());
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        flagStartAsync();
        // Kept so that a later handleActivityResult with the same code can close this flow.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        // There is no store to pay in, so the flow ends unpaid at once.
        mHandler.post(new Runnable() {
            public void run() {
                // The posted end and handleActivityResult may both arrive; endPurchaseFlowUnpaid
                // clears the listener, so only the first one reports.
                endPurchaseFlowUnpaid();
            }
        });
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // Subscriptions go through exactly the same unpaid path as one-time products.
        launchPurchaseFlow(act, sku, requestCode, listener, extraData);
    }

    /**
     * True when the result belongs to the purchase flow; the flow then ends unpaid.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // For example, after launchPurchaseFlow with code 10001, a result with code 10001 returns
        // true and any other code returns false, leaving the flow open.
        if (requestCode != mRequestCode)
            return false;
        endPurchaseFlowUnpaid();
        return true;
    }

    private void endPurchaseFlowUnpaid() {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (listener == null)
            return;
        // The field is cleared before the listener is called, so a second end of the same flow, or
        // one after dispose, finds null and returns silently.
        mPurchaseListener = null;
        flagEndAsync();
        // Code 1 is not 0, so result.isFailure() is true and the Purchase argument is always null.
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid: no billing service in this build."), null);
    }

    /**
     * Throws IllegalStateException when setup isn't done or another operation is running.
     */
    private void flagStartAsync() {
        if (!mSetupDone)
            throw new IllegalStateException("IAB helper is not set up.");
        if (mAsyncInProgress)
            throw new IllegalStateException("Another billing operation is in progress.");
        mAsyncInProgress = true;
    }

    public void flagEndAsync() {
        mAsyncInProgress = false;
    }

    public void dispose() {
        // Removes every posted runnable, so a setup, query or purchase still waiting on the main
        // looper never calls its listener. startSetup has to run again before further use.
        mHandler.removeCallbacksAndMessages(null);
        mSetupDone = false;
        mAsyncInProgress = false;
        mPurchaseListener = null;
    }
}
