/*
 * Binds SetLocationManualActivity's five annotated view fields to the views with matching ids, and
 * clears them again on unbind. The one-argument constructor searches the window's decor view.
 * unbind can run only once; a second call throws.
 */
package daltatra.lanmeLio.namespace;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SetLocationManualActivity_ViewBinding implements Unbinder {
  private SetLocationManualActivity target;

  @UiThread
  public SetLocationManualActivity_ViewBinding(SetLocationManualActivity target) {
    // Uses the whole window's decor view as the search root.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SetLocationManualActivity_ViewBinding(SetLocationManualActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type; the quoted
    // text names the field in that error.
    target.editTextSetLat = Utils.findRequiredViewAsType(source, R.id.editTextSetLat, "field 'editTextSetLat'", EditText.class);
    target.editTextSetLon = Utils.findRequiredViewAsType(source, R.id.editTextSetLon, "field 'editTextSetLon'", EditText.class);
    target.editTextSetAlt = Utils.findRequiredViewAsType(source, R.id.editTextSetAlt, "field 'editTextSetAlt'", EditText.class);
    target.buttonSetLocationOnError = Utils.findRequiredViewAsType(source, R.id.buttonSetLocationOnError, "field 'buttonSetLocationOnError'", Button.class);
    target.buttonSetLocBack = Utils.findRequiredViewAsType(source, R.id.buttonSetLocBack, "field 'buttonSetLocBack'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SetLocationManualActivity target = this.target;
    // Clearing target marks the binding as used, so a second unbind fails here instead of silently
    // doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editTextSetLat = null;
    target.editTextSetLon = null;
    target.editTextSetAlt = null;
    target.buttonSetLocationOnError = null;
    target.buttonSetLocBack = null;
  }
}
