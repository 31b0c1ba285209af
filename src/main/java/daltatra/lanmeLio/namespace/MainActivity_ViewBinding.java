/*
 * Butter Knife binding for MainActivity. Construction looks up twelve views by id under a root
 * view and assigns each, cast to its type, to the matching MainActivity field.
 * findRequiredViewAsType fails with an exception naming the field if a view is missing or of
 * another type, so a layout change must keep every id and type. unbind sets all these fields back
 * to null, and it may be called only once per binding.
 */
package daltatra.lanmeLio.namespace;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the root, so views anywhere in the activity's content can be
    // found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.linearLayoutAd = Utils.findRequiredViewAsType(source, R.id.linearLayoutAd, "field 'linearLayoutAd'", LinearLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.dashboardButtonPlay = Utils.findRequiredViewAsType(source, R.id.dashboard_button_play, "field 'dashboardButtonPlay'", Button.class);
    target.dashboardButtonTrack = Utils.findRequiredViewAsType(source, R.id.dashboard_button_track, "field 'dashboardButtonTrack'", Button.class);
    target.dashboardButtonTrackRecording = Utils.findRequiredViewAsType(source, R.id.dashboard_button_track_recording, "field 'dashboardButtonTrackRecording'", Button.class);
    target.dashboardButtonRoutes = Utils.findRequiredViewAsType(source, R.id.dashboard_button_routes, "field 'dashboardButtonRoutes'", Button.class);
    target.dashboardButtonExpansions = Utils.findRequiredViewAsType(source, R.id.dashboard_button_expansions, "field 'dashboardButtonExpansions'", Button.class);
    target.dashboardButtonFmmservices = Utils.findRequiredViewAsType(source, R.id.dashboard_button_fmmservices, "field 'dashboardButtonFmmservices'", Button.class);
    target.dashboardButtonSuggest = Utils.findRequiredViewAsType(source, R.id.dashboard_button_suggest, "field 'dashboardButtonSuggest'", Button.class);
    target.dashboardButtonSharelocation = Utils.findRequiredViewAsType(source, R.id.dashboard_button_sharelocation, "field 'dashboardButtonSharelocation'", Button.class);
    target.imageButtonHideHeader = Utils.findRequiredViewAsType(source, R.id.imageButtonHideHeader, "field 'imageButtonHideHeader'", ImageButton.class);
    target.headerContainer = Utils.findRequiredViewAsType(source, R.id.headerContainer, "field 'headerContainer'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws; target is cleared before the fields so the binding cannot be used
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to views, so a discarded view hierarchy
    // is not held through them.
    target.linearLayoutAd = null;
    target.toolbar = null;
    target.dashboardButtonPlay = null;
    target.dashboardButtonTrack = null;
    target.dashboardButtonTrackRecording = null;
    target.dashboardButtonRoutes = null;
    target.dashboardButtonExpansions = null;
    target.dashboardButtonFmmservices = null;
    target.dashboardButtonSuggest = null;
    target.dashboardButtonSharelocation = null;
    target.imageButtonHideHeader = null;
    target.headerContainer = null;
  }
}
