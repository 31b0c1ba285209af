/*
 * Shows the purchase screen for the pro upgrade and three add-ons, acting as the passive view of a
 * purchase presenter. onCreate binds the layout's views, creates the presenter with this activity
 * as both of its first two arguments, and hands it to the base class. From then on the presenter
 * drives the screen by calling back into the show/hide, button-text and dialog methods. Button
 * taps go to the presenter unchanged. Activity results go to the presenter first and reach the
 * default handling only when it declines them.
 */
package daltatra.lanmeLio.namespace.mvp.views.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import lanmeLio.namespace.common.util.UITools;

import daltatra.lanmeLio.namespace.R;
import daltatra.lanmeLio.namespace.interfaces.presenters.PurchasePresenter;
import daltatra.lanmeLio.namespace.interfaces.views.PurchaseView;
import daltatra.lanmeLio.namespace.mvp.presenters.PurchasePresenterImpl;

public class PurchaseWsProActivity extends BaseActivity implements PurchaseView, View.OnClickListener {
    /**
     * Each feature has a pair of containers, an "active" one and a "purchase" one; after either
     * show method of a pair runs, exactly one of its two containers is visible.
     */
    @BindView(R.id.linearActiveFull)
    LinearLayout linearActiveFull;
    @BindView(R.id.linearActiveRef)
    LinearLayout linearActiveRef;
    @BindView(R.id.btnViewRefMore)
    Button btnViewRefMore;
    @BindView(R.id.linearPurchaseRef)
    LinearLayout linearPurchaseRef;
    @BindView(R.id.linearActiveER)
    LinearLayout linearActiveER;
    @BindView(R.id.btnViewERMore)
    Button btnViewERMore;
    @BindView(R.id.linearPurchaseER)
    LinearLayout linearPurchaseER;
    @BindView(R.id.linearActiveNoAds)
    LinearLayout linearActiveNoAds;
    @BindView(R.id.btnViewNoAdsMore)
    Button btnViewNoAdsMore;
    @BindView(R.id.linearPurchaseNoAds)
    LinearLayout linearPurchaseNoAds;
    @BindView(R.id.btn3Months)
    Button btn3Months;
    @BindView(R.id.btnAnnual)
    Button btnAnnual;
    @BindView(R.id.btnFull)
    Button btnFull;
    @BindView(R.id.linearPurchaseFull)
    LinearLayout linearPurchaseFull;

    /**
     * Set in onCreate and used by every click and activity-result callback, so onCreate must run
     * before any of them.
     */
    private PurchasePresenter presenter;
    /**
     * Holds only the most recently built loading dialog; hideLoadingDialog and the cancel button
     * dismiss whatever this points to at that moment.
     */
    private ProgressDialog m_ProgressDialog;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The layout, the bindings and the presenter are set up before super.onCreate, so the
        // bound views and the presenter already exist when the base class's onCreate runs.
        setContentView(R.layout.activity_purchase_wspro);
        ButterKnife.bind(this);

        presenter = new PurchasePresenterImpl(this, this, true);
        super.initializePresenter(presenter);

        super.onCreate(savedInstanceState);

        // One listener serves all six buttons, and onClick tells them apart by view id.
        this.btn3Months.setOnClickListener(this);
        this.btnAnnual.setOnClickListener(this);
        this.btnFull.setOnClickListener(this);
        this.btnViewRefMore.setOnClickListener(this);
        this.btnViewERMore.setOnClickListener(this);
        this.btnViewNoAdsMore.setOnClickListener(this);
    }

    @Override
    public void showWSProPurchaseLayout() {
        // GONE rather than INVISIBLE, so the hidden container takes no space and the other one
        // takes its place.
        this.linearActiveFull.setVisibility(View.GONE);
        this.linearPurchaseFull.setVisibility(View.VISIBLE);
    }

    @Override
    public void showWSProActivatedLayout() {
        this.linearPurchaseFull.setVisibility(View.GONE);
        this.linearActiveFull.setVisibility(View.VISIBLE);
    }

    @Override
    public void setWsProQuarterButtonText(String value) {
        // The presenter supplies the complete label, and the text is set as given with no
        // formatting here.
        this.btn3Months.setText(value);
    }

    @Override
    public void setWsProAnnualButtonText(String value) {
        this.btnAnnual.setText(value);
    }

    @Override
    public void setWsProButtonText(String value) {
        this.btnFull.setText(value);
    }

    @Override
    public void showRefugesPurchaseButton() {
        this.linearActiveRef.setVisibility(View.GONE);
        this.linearPurchaseRef.setVisibility(View.VISIBLE);
    }

    @Override
    public void showRefugesActivatedButton() {
        this.linearPurchaseRef.setVisibility(View.GONE);
        this.linearActiveRef.setVisibility(View.VISIBLE);
    }

    @Override
    public void showEmergencyPurchaseButton() {
        this.linearActiveER.setVisibility(View.GONE);
        this.linearPurchaseER.setVisibility(View.VISIBLE);
    }

    @Override
    public void showEmergencyActivatedButton() {
        this.linearPurchaseER.setVisibility(View.GONE);
        this.linearActiveER.setVisibility(View.VISIBLE);
    }

    @Override
    public void showNoAdsPurchaseButton() {
        this.linearActiveNoAds.setVisibility(View.GONE);
        this.linearPurchaseNoAds.setVisibility(View.VISIBLE);
    }

    @Override
    public void showNoAdsActivatedButton() {
        this.linearPurchaseNoAds.setVisibility(View.GONE);
        this.linearActiveNoAds.setVisibility(View.VISIBLE);
    }

    @Override
    public void showSubscriptionButtons() {
        // Only the two subscription buttons are toggled; btnFull keeps whatever visibility it
        // already has.
        this.btn3Months.setVisibility(View.VISIBLE);
        this.btnAnnual.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSubscriptionButtons() {
        this.btn3Months.setVisibility(View.GONE);
        this.btnAnnual.setVisibility(View.GONE);
    }

    @Override
    public void showLoadingDialog() {
        // A new dialog is built on every call and replaces the field's reference.
        this.m_ProgressDialog = new ProgressDialog(this);
        // Neither a back press nor an outside touch closes it, so the cancel button is the user's
        // only way out.
        this.m_ProgressDialog.setCancelable(false);
        this.m_ProgressDialog.setCanceledOnTouchOutside(false);
        this.m_ProgressDialog.setTitle(getString(R.string.expansions_activity_gettinginfo));
        this.m_ProgressDialog.setMessage(getString(R.string.expansions_activity_pleasewait));
        // The null listener only makes the neutral button exist; its real behaviour is attached
        // after show().
        this.m_ProgressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        this.m_ProgressDialog.show();

        // getButton returns the button only once the dialog has been shown, so the listener must
        // be set after show(). Attaching the listener directly to the button replaces the dialog's
        // usual click handling, and a cancel then both closes the dialog and finishes the activity
        // instead of returning to the screen.
        final PurchaseWsProActivity instance = this;
        this.m_ProgressDialog.getButton(ProgressDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
            UITools.DismissDialog(instance.m_ProgressDialog);
            instance.finish();
        });
    }

    @Override
    public void hideLoadingDialog() {
        UITools.DismissDialog(this.m_ProgressDialog);
    }

    @Override
    public void showError(final String error) {
        // The error text is shown exactly as the presenter passes it, and OK only dismisses the
        // dialog; it neither retries nor finishes the activity.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(getString(R.string.expansions_activity_errortitle))
                .setMessage(error)
                .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public void showRefugesMoreDialog() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.proicon)
                .setTitle(getString(R.string.expansions_activity_refuges_name))
                .setMessage(getString(R.string.expansions_activity_refuges_desc))
                .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public void showEmergencyMoreDialog() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.rollbackicon)
                .setTitle(getString(R.string.routenavigatoractivity_title))
                .setMessage(getString(R.string.routenavigatoractivity_selldesc))
                .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public void showNoAdsMoreDialog() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(getString(R.string.expansions_activity_noads_name))
                .setMessage(getString(R.string.expansions_activity_noads_desc))
                .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public void onClick(View view) {
        // Ids not listed below fall through with no action.
        switch (view.getId()) {

            case R.id.btn3Months:
                this.presenter.on3MonthSubscriptionClick();
                break;
            case R.id.btnAnnual:
                this.presenter.on1YearSubscriptionClick();
                break;
            case R.id.btnFull:
                this.presenter.onWSProPurchaseClick();
                break;
            case R.id.btnViewRefMore:
                this.presenter.onRefugesMoreClick();
                break;
            case R.id.btnViewERMore:
                this.presenter.onEmergencyMoreClick();
                break;
            case R.id.btnViewNoAdsMore:
                this.presenter.onNoAdsMoreClick();
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The presenter reports whether it consumed the result. Only a false return lets the
        // superclass handle it, so a result the presenter handled is not passed on as well.
        if (!this.presenter.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

}
