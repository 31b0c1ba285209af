/*
 * Drives the purchase screen: connects to in-app billing, queries the WSPro one-off and
 * subscription products, asks ExpansionsManager to refresh expansion state, and redraws the view.
 * onCreate must run first because it creates mHelper, which every click, refresh and
 * onActivityResult uses; onDestroy disposes it and sets it to null. Billing results arrive through
 * the two listener interfaces, the background wait reports through WsApiHandler, and these paths
 * end in refreshView, which also hides the loading dialog. isViewEnabled guards the view calls so
 * nothing reaches the view after onDestroy.
 */
package daltatra.lanmeLio.namespace.mvp.presenters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import lanmeLio.namespace.common.billing.IabHelper;
import lanmeLio.namespace.common.billing.IabResult;
import lanmeLio.namespace.common.billing.Inventory;
import lanmeLio.namespace.common.billing.Purchase;
import lanmeLio.namespace.common.engines.ExpansionsManager;
import lanmeLio.namespace.common.engines.DaltaTraAPI;
import lanmeLio.namespace.common.util.Log;

import daltatra.lanmeLio.namespace.R;
import daltatra.lanmeLio.namespace.interfaces.presenters.PurchasePresenter;
import daltatra.lanmeLio.namespace.interfaces.views.PurchaseView;

public class PurchasePresenterImpl extends BasePresenterImpl implements
		PurchasePresenter, IabHelper.QueryInventoryFinishedListener,
		IabHelper.OnIabPurchaseFinishedListener {

	private final PurchaseView view;
	private final ExpansionsManager expMgr;

	private IabHelper mHelper;
	/**
	 * SKU of the purchase in flight; onIabPurchaseFinished compares the returned SKU with it.
	 */
	private String buyingOrderId = "";
	/**
	 * A Handler made without a Looper argument binds to the constructing thread's Looper, so
	 * refreshView runs on that thread when messages arrive.
	 */
	private final WsApiHandler wsApiHandler;
	private boolean refreshOnSetup;

	public PurchasePresenterImpl(PurchaseView view, Context context,
			boolean refreshOnSetup) {
		super(context);
		this.refreshOnSetup = refreshOnSetup;
		this.view = view;
		wsApiHandler = new WsApiHandler(this);
		expMgr = ExpansionsManager.getInstance(wsApiHandler);
	}

	// INICIALIZADORES
	// ////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate() {
		super.onCreate();
		String base64EncodedPublicKey = "BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER";

		mHelper = new IabHelper(getContext(), base64EncodedPublicKey);

		// Setup is asynchronous; on failure only an error is shown and no loading dialog is
		// opened.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					showError(getContext().getString(
							R.string.expansions_activity_connection_error));
				} else if (refreshOnSetup) {
					onRefreshClick();
				} else {
					waitForSetup();
				}
			}
		});
	}

	// BOTONES HANDLEOS
	// ////////////////////////////////////////////////////////////////////////
	@Override
	public void onDestroy() {
		super.onDestroy();
		CloseBillingService();
	}

	private void showError(String msg) {
		if (isViewEnabled) {
			view.showError(msg);
		}
	}

	@Override
	public void on3MonthSubscriptionClick() {
		// Subscription SKUs are WSProTag plus a suffix, "_trimestral" for three months and "_year"
		// for a year; the bare tag is the one-off purchase.
		launchBuy(expMgr.WSProTag + "_trimestral");
	}

	@Override
	public void on1YearSubscriptionClick() {
		launchBuy(expMgr.WSProTag + "_year");
	}

	@Override
	public void onWSProPurchaseClick() {
		launchBuy(expMgr.WSProTag);
	}

	@Override
	public void onRefugesPurchaseClick() {
		launchBuy(expMgr.RefugesTag);
	}

	@Override
	public void onEmergencyPurchaseClick() {
		launchBuy(expMgr.EmergencyReturnTag);
	}

	@Override
	public void onNoAdsPurchaseClick() {
		launchBuy(expMgr.NoAdsTag);
	}

	@Override
	public void onRefugesMoreClick() {
		if (isViewEnabled) {
			view.showRefugesMoreDialog();
		}
	}

	@Override
	public void onEmergencyMoreClick() {
		if (isViewEnabled) {
			view.showEmergencyMoreDialog();
		}
	}

	@Override
	public void onNoAdsMoreClick() {
		if (isViewEnabled) {
			view.showNoAdsMoreDialog();
		}
	}

	@Override
	public void onRefreshClick() {
		if (isViewEnabled) {
			view.showLoadingDialog();

			// Only the three WSPro SKUs are queried, with details requested;
			// onQueryInventoryFinished hands the inventory to ExpansionsManager before redrawing.
			List<String> inAppSkus = new ArrayList<String>();
			inAppSkus.add(expMgr.WSProTag + "_trimestral");
			inAppSkus.add(expMgr.WSProTag + "_year");
			inAppSkus.add(expMgr.WSProTag);

			mHelper.queryInventoryAsync(true, inAppSkus, this);

			DaltaTraAPI api = DaltaTraAPI.GetInstance();
			api.ConnectHandler(wsApiHandler);

			expMgr.clear();
			expMgr.refresh(api.Ticket);
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// The activity must forward its results here for flows started in launchBuy with request
		// code 10001 to reach onIabPurchaseFinished; the helper's answer is returned unchanged.
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	// METODOS PRIVADOS
	// /////////////////////////////////////////////////////////////////////
	private void waitForSetup() {
		if (isViewEnabled) {

			view.showLoadingDialog();
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						// Polls every 100 ms for at most 25 attempts, about 2.5 seconds, then
						// posts message 10 whether or not setup finished, so refreshView runs on
						// the handler's thread either way.
						int MAX_ATTEMPTS = 25;
						int i = 0;
						while (!mHelper.isSetupDone() && i < MAX_ATTEMPTS) {
							Thread.sleep(100);
							i++;
						}
						wsApiHandler.sendEmptyMessage(10);
					} catch (Exception e) {
						Log.e("waitForSetupRunnable:", e);
					}
				}
			};

			Thread t = new Thread(null, r, "MagentoBackground");
			t.start();
		}
	}

	private void refreshView() {
		if (isViewEnabled) {
			if (!expMgr.isWSProActive()) {
				// Layout
				view.showWSProPurchaseLayout();
				// Textos
				if (!expMgr.WSProPrice.isEmpty()) {
					// A label changes only once its price is known; an empty price leaves the
					// button text as it was. Example: WSProPrice "X" gives the buy_forever string,
					// a newline, then X.
					view.setWsProButtonText(getContext().getString(
							R.string.buy_forever)
							+ "\n" + expMgr.WSProPrice);
				}
				// Subscription buttons appear only when the helper reports subscription support.
				if (mHelper.subscriptionsSupported()) {
					view.showSubscriptionButtons();
					if (!expMgr.WSProQuarterPrice.isEmpty()) {
						view.setWsProQuarterButtonText(getContext().getString(
								R.string.buy_three_months)
								+ "\n" + expMgr.WSProQuarterPrice);
					}
					if (!expMgr.WSProAnnualPrice.isEmpty()) {
						view.setWsProAnnualButtonText(getContext().getString(
								R.string.buy_annual)
								+ "\n" + expMgr.WSProAnnualPrice);
					}
				} else {
					view.hideSubscriptionButtons();
				}
			} else {
				view.showWSProActivatedLayout();
			}

			if (!expMgr.isRefugesActive()) {
				view.showRefugesPurchaseButton();
			} else {
				view.showRefugesActivatedButton();
			}

			if (!expMgr.isEmergencyReturnActive()) {

				view.showEmergencyPurchaseButton();
			} else {

				view.showEmergencyActivatedButton();
			}

			if (!expMgr.isNoAdsActive()) {
				view.showNoAdsPurchaseButton();
			} else {
				view.showNoAdsActivatedButton();
			}

			view.hideLoadingDialog();
		}
	}

	private void launchBuy(String buyingOrderId) {
		this.buyingOrderId = buyingOrderId;
		if (isViewEnabled) {
			sendGAEvent("launchBuy", this.buyingOrderId);
			try {
				// Subscription tags go through the subscription flow and other tags through the
				// one-off flow; both pass request code 10001 and the API's Ticket.
				if (ExpansionsManager.getInstance(null).isSubscriptionTag(
						buyingOrderId)) {
					mHelper.launchSubscriptionPurchaseFlow(view.getActivity(),
							this.buyingOrderId, 10001, this, DaltaTraAPI
									.GetInstance().Ticket);
				} else {
					mHelper.launchPurchaseFlow(view.getActivity(),
							this.buyingOrderId, 10001, this, DaltaTraAPI
									.GetInstance().Ticket);
				}
			} catch (IllegalStateException e) {
				showError(getContext().getString(
						R.string.expansions_activity_cantbuymsg));
				mHelper.flagEndAsync();
			}
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		if (result.isFailure()) {
			showError(getContext().getString(
					R.string.expansions_activity_connection_error));
			return;
		}
		// The inventory reaches the shared ExpansionsManager first so refreshView reads the new
		// state.
		ExpansionsManager.getInstance(null).setAvaliableExpansions(inventory);
		refreshView();
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		// A failure only shows an error; success for the SKU being bought marks it available
		// without another query, and any other successful SKU leads to a fresh inventory query
		// instead.
		if (result.isFailure()) {
			showError(getContext().getString(
					R.string.expansions_activity_cantbuymsg));
			return;
		} else if (purchase.getSku().equals(buyingOrderId)
				&& result.isSuccess()) {
			ExpansionsManager.getInstance(null).setAvaliable(
					purchase.getSku(), true);
			refreshView();
		} else {
			mHelper.queryInventoryAsync(this);
		}
	}

	private void CloseBillingService() {
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}

	// WebSerices Handler
	// ////////////////////////////////////////////////////////////////////////
	static class WsApiHandler extends Handler {

		private final WeakReference<PurchasePresenterImpl> mThis;

		WsApiHandler(PurchasePresenterImpl thiss) {
			mThis = new WeakReference<PurchasePresenterImpl>(thiss);
		}

		public void handleMessage(Message msg) {
			// The weak reference keeps pending messages from holding the presenter alive; once it
			// is collected, messages are dropped.
			PurchasePresenterImpl m = mThis.get();
			if (m != null) {
				// What 10 is posted by waitForSetup; 101 triggers the same redraw, and any other
				// code is ignored.
				if (msg.what == 10) {
					m.refreshView();
				} else if (msg.what == 101) {
					m.refreshView();
				}
			}
		}
	}
}
