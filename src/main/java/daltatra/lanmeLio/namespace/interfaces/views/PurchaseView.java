/*
 * Operations the purchase presenter calls on its screen: the hosting activity for billing flows, a
 * loading dialog, error messages, price labels for the WSPro buttons, and paired show methods that
 * switch each expansion between its purchase and activated state.
 */
package daltatra.lanmeLio.namespace.interfaces.views;

import android.app.Activity;

public interface PurchaseView extends IBaseActivity {

	public Activity getActivity();

	public void showLoadingDialog();

	public void hideLoadingDialog();

	public void showError(String msg);

	public void setWsProButtonText(String txt);

	public void setWsProQuarterButtonText(String txt);

	public void setWsProAnnualButtonText(String txt);

	public void showWSProPurchaseLayout();

	public void showWSProActivatedLayout();

	public void showSubscriptionButtons();

	public void hideSubscriptionButtons();

	public void showEmergencyPurchaseButton();

	public void showEmergencyActivatedButton();

	public void showRefugesPurchaseButton();

	public void showRefugesActivatedButton();

	public void showNoAdsPurchaseButton();

	public void showNoAdsActivatedButton();

	public void showRefugesMoreDialog();

	public void showEmergencyMoreDialog();

	public void showNoAdsMoreDialog();

}
