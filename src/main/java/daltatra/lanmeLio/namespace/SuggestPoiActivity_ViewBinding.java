/*
 * Connects each of SuggestPoiActivity's nine annotated view fields to its view by id, and clears
 * them again on unbind.
 */
package daltatra.lanmeLio.namespace;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SuggestPoiActivity_ViewBinding implements Unbinder {
  private SuggestPoiActivity target;

  @UiThread
  public SuggestPoiActivity_ViewBinding(SuggestPoiActivity target) {
    // The decor view is the search root, so the activity's content view must be set before this
    // runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SuggestPoiActivity_ViewBinding(SuggestPoiActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from the layout or the view has another
    // type.
    target.buttonAddPhoto = Utils.findRequiredViewAsType(source, R.id.buttonAddPhoto, "field 'buttonAddPhoto'", Button.class);
    target.buttonShowPhotos = Utils.findRequiredViewAsType(source, R.id.buttonShowPhotos, "field 'buttonShowPhotos'", Button.class);
    target.imageType = Utils.findRequiredViewAsType(source, R.id.imageType, "field 'imageType'", ImageView.class);
    target.spinnerType = Utils.findRequiredViewAsType(source, R.id.spinnerType, "field 'spinnerType'", Spinner.class);
    target.poiname = Utils.findRequiredViewAsType(source, R.id.poiname, "field 'poiname'", EditText.class);
    target.poialtitude = Utils.findRequiredViewAsType(source, R.id.poialtitude, "field 'poialtitude'", EditText.class);
    target.radioVisibility = Utils.findRequiredViewAsType(source, R.id.radioVisibility, "field 'radioVisibility'", RadioGroup.class);
    target.buttonSuggestPoi = Utils.findRequiredViewAsType(source, R.id.buttonSuggestPoi, "field 'buttonSuggestPoi'", Button.class);
    target.textViewVisibility = Utils.findRequiredViewAsType(source, R.id.textViewVisibility, "field 'textViewVisibility'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SuggestPoiActivity target = this.target;
    // A second unbind throws, since target is cleared after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to the views.
    target.buttonAddPhoto = null;
    target.buttonShowPhotos = null;
    target.imageType = null;
    target.spinnerType = null;
    target.poiname = null;
    target.poialtitude = null;
    target.radioVisibility = null;
    target.buttonSuggestPoi = null;
    target.textViewVisibility = null;
  }
}
