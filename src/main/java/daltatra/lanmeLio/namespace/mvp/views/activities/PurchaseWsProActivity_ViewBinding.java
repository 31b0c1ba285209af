/*
 * Connects PurchaseWsProActivity's fourteen annotated fields to views in its layout when
 * ButterKnife.bind is called on the activity, and clears them again on unbind. The constructor
 * looks up each view by id under a root view and assigns it directly to the activity's
 * package-visible fields, which is why those fields cannot be private. After unbind the instance
 * is spent, and a second unbind throws.
 */
package daltatra.lanmeLio.namespace.mvp.views.activities;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import daltatra.lanmeLio.namespace.R;

public class PurchaseWsProActivity_ViewBinding implements Unbinder {
  private PurchaseWsProActivity target;

  @UiThread
  public PurchaseWsProActivity_ViewBinding(PurchaseWsProActivity target) {
    // With no explicit root, the window's decor view is searched, which covers all content set by
    // setContentView; this is why the activity binds only after calling setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PurchaseWsProActivity_ViewBinding(PurchaseWsProActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing from the layout or the view is not of the stated
    // class, and the quoted field name only labels that error message. A layout change that drops
    // or retypes one of these ids therefore fails at bind time rather than at first use.
    target.linearActiveFull = Utils.findRequiredViewAsType(source, R.id.linearActiveFull, "field 'linearActiveFull'", LinearLayout.class);
    target.linearActiveRef = Utils.findRequiredViewAsType(source, R.id.linearActiveRef, "field 'linearActiveRef'", LinearLayout.class);
    target.btnViewRefMore = Utils.findRequiredViewAsType(source, R.id.btnViewRefMore, "field 'btnViewRefMore'", Button.class);
    target.linearPurchaseRef = Utils.findRequiredViewAsType(source, R.id.linearPurchaseRef, "field 'linearPurchaseRef'", LinearLayout.class);
    target.linearActiveER = Utils.findRequiredViewAsType(source, R.id.linearActiveER, "field 'linearActiveER'", LinearLayout.class);
    target.btnViewERMore = Utils.findRequiredViewAsType(source, R.id.btnViewERMore, "field 'btnViewERMore'", Button.class);
    target.linearPurchaseER = Utils.findRequiredViewAsType(source, R.id.linearPurchaseER, "field 'linearPurchaseER'", LinearLayout.class);
    target.linearActiveNoAds = Utils.findRequiredViewAsType(source, R.id.linearActiveNoAds, "field 'linearActiveNoAds'", LinearLayout.class);
    target.btnViewNoAdsMore = Utils.findRequiredViewAsType(source, R.id.btnViewNoAdsMore, "field 'btnViewNoAdsMore'", Button.class);
    target.linearPurchaseNoAds = Utils.findRequiredViewAsType(source, R.id.linearPurchaseNoAds, "field 'linearPurchaseNoAds'", LinearLayout.class);
    target.btn3Months = Utils.findRequiredViewAsType(source, R.id.btn3Months, "field 'btn3Months'", Button.class);
    target.btnAnnual = Utils.findRequiredViewAsType(source, R.id.btnAnnual, "field 'btnAnnual'", Button.class);
    target.btnFull = Utils.findRequiredViewAsType(source, R.id.btnFull, "field 'btnFull'", Button.class);
    target.linearPurchaseFull = Utils.findRequiredViewAsType(source, R.id.linearPurchaseFull, "field 'linearPurchaseFull'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PurchaseWsProActivity target = this.target;
    // target also serves as the bound flag: null means unbind has already run, so a second call
    // fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the reference first means this binding no longer holds the activity.
    this.target = null;

    // Nulling the fields releases the views, and any activity code that reads them after unbind
    // gets null.
    target.linearActiveFull = null;
    target.linearActiveRef = null;
    target.btnViewRefMore = null;
    target.linearPurchaseRef = null;
    target.linearActiveER = null;
    target.btnViewERMore = null;
    target.linearPurchaseER = null;
    target.linearActiveNoAds = null;
    target.btnViewNoAdsMore = null;
    target.linearPurchaseNoAds = null;
    target.btn3Months = null;
    target.btnAnnual = null;
    target.btnFull = null;
    target.linearPurchaseFull = null;
  }
}
