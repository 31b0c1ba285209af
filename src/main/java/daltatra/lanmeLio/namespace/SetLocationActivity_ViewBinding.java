/*
 * Binds the three dashboard buttons of SetLocationActivity by id and releases them again. The
 * one-argument constructor looks the views up in the window's decor view. unbind nulls the fields
 * and the target, so a second unbind throws IllegalStateException.
 */
package daltatra.lanmeLio.namespace;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SetLocationActivity_ViewBinding implements Unbinder {
  private SetLocationActivity target;

  @UiThread
  public SetLocationActivity_ViewBinding(SetLocationActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SetLocationActivity_ViewBinding(SetLocationActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or has the wrong type, and the quoted
    // text names the field in that error.
    target.dashboardButtonGps = Utils.findRequiredViewAsType(source, R.id.dashboard_button_gps, "field 'dashboardButtonGps'", Button.class);
    target.dashboardButtonMaps = Utils.findRequiredViewAsType(source, R.id.dashboard_button_maps, "field 'dashboardButtonMaps'", Button.class);
    target.dashboardButtonManual = Utils.findRequiredViewAsType(source, R.id.dashboard_button_manual, "field 'dashboardButtonManual'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SetLocationActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dashboardButtonGps = null;
    target.dashboardButtonMaps = null;
    target.dashboardButtonManual = null;
  }
}
