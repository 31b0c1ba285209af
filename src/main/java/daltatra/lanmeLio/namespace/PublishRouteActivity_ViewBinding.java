/*
 * Binds the views of a PublishRouteActivity layout to its fields through the ButterKnife Unbinder
 * contract. The constructor looks up each view by id and assigns it to the activity, and unbind
 * clears those same fields again. Unbind works once: a second call throws.
 */
package daltatra.lanmeLio.namespace;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class PublishRouteActivity_ViewBinding implements Unbinder {
  private PublishRouteActivity target;

  @UiThread
  public PublishRouteActivity_ViewBinding(PublishRouteActivity target) {
    // With only an activity given, the window's decor view is the root searched for every view id.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PublishRouteActivity_ViewBinding(PublishRouteActivity target, View source) {
    this.target = target;

    // Each lookup is required: a missing id or a view of another class makes the helper throw, so
    // the constructor fails instead of leaving a field null.
    target.buttonShowPhotos = Utils.findRequiredViewAsType(source, R.id.buttonShowPhotos, "field 'buttonShowPhotos'", Button.class);
    target.buttonRestore = Utils.findRequiredViewAsType(source, R.id.buttonRestore, "field 'buttonRestore'", Button.class);
    target.editTextName = Utils.findRequiredViewAsType(source, R.id.editTextName, "field 'editTextName'", EditText.class);
    target.spinnerDificulty = Utils.findRequiredViewAsType(source, R.id.spinnerDificulty, "field 'spinnerDificulty'", Spinner.class);
    target.editTextDescription = Utils.findRequiredViewAsType(source, R.id.EditTextDescription, "field 'editTextDescription'", EditText.class);
    target.buttonPublish = Utils.findRequiredViewAsType(source, R.id.buttonPublish, "field 'buttonPublish'", Button.class);
    // The info text field is filled from the view with id textView2, not from an id matching the
    // field name.
    target.textViewInfo = Utils.findRequiredViewAsType(source, R.id.textView2, "field 'textViewInfo'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PublishRouteActivity target = this.target;
    // Clearing target first makes a repeated unbind fail here instead of nulling fields of an
    // activity that was already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.buttonShowPhotos = null;
    target.buttonRestore = null;
    target.editTextName = null;
    target.spinnerDificulty = null;
    target.editTextDescription = null;
    target.buttonPublish = null;
    target.textViewInfo = null;
  }
}
