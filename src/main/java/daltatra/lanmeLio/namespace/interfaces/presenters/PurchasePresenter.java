/*
 * Adds handlers for each purchase and info button on the purchase screen, a refresh action, and
 * forwarding of activity results into the billing flow.
 */
package daltatra.lanmeLio.namespace.interfaces.presenters;

import android.content.Intent;

public interface PurchasePresenter extends BasePresenter {

	void on3MonthSubscriptionClick();

	void on1YearSubscriptionClick();

	void onWSProPurchaseClick();

	void onRefugesPurchaseClick();

	void onEmergencyPurchaseClick();

	void onNoAdsPurchaseClick();

	void onRefugesMoreClick();

	void onEmergencyMoreClick();

	void onNoAdsMoreClick();

	void onRefreshClick();

	public boolean onActivityResult(int requestCode, int resultCode, Intent data);

}
