/*
 * Exposes the views of the dialog_switch_url layout as final fields: a CheckBox, four TextViews,
 * three RadioButtons and a RadioGroup under a LinearLayout root. Callers go through inflate or
 * bind; inflate builds the view tree and passes it to bind, which looks up all nine children by id
 * before calling the private constructor. A binding never holds a partial set of views: either
 * every field is set or bind throws, naming the first id it could not find.
 */
package com.talvatia.pay.saas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talvatia.pay.saas.R;

public final class DialogSwitchUrlBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox amLogCb;

  @NonNull
  public final TextView cancelBtn;

  @NonNull
  public final TextView confirmBtn;

  @NonNull
  public final TextView currentUrlTv;

  @NonNull
  public final RadioButton grayUrlRb;

  @NonNull
  public final RadioButton proUrlRb;

  @NonNull
  public final RadioButton testUrlRb;

  @NonNull
  public final TextView titleTv;

  @NonNull
  public final RadioGroup urlTypeRg;

  private DialogSwitchUrlBinding(@NonNull LinearLayout rootView, @NonNull CheckBox amLogCb,
      @NonNull TextView cancelBtn, @NonNull TextView confirmBtn, @NonNull TextView currentUrlTv,
      @NonNull RadioButton grayUrlRb, @NonNull RadioButton proUrlRb,
      @NonNull RadioButton testUrlRb, @NonNull TextView titleTv, @NonNull RadioGroup urlTypeRg) {
    this.rootView = rootView;
    this.amLogCb = amLogCb;
    this.cancelBtn = cancelBtn;
    this.confirmBtn = confirmBtn;
    this.currentUrlTv = currentUrlTv;
    this.grayUrlRb = grayUrlRb;
    this.proUrlRb = proUrlRb;
    this.testUrlRb = testUrlRb;
    this.titleTv = titleTv;
    this.urlTypeRg = urlTypeRg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSwitchUrlBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root carries no parent layout params until it is added
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSwitchUrlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed to the inflater even when attaching, so the parent only shapes layout params
    // and addView below does the attach; a null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.dialog_switch_url, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSwitchUrlBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id that was not found.
    int id;
    // The labeled block lets every failed lookup jump straight to the shared error path after it,
    // with id left holding the id that failed.
    missingId: {
      id = R.id.amLogCb;
      CheckBox amLogCb = ViewBindings.findChildViewById(rootView, id);
      if (amLogCb == null) {
        break missingId;
      }

      id = R.id.cancelBtn;
      TextView cancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelBtn == null) {
        break missingId;
      }

      id = R.id.confirmBtn;
      TextView confirmBtn = ViewBindings.findChildViewById(rootView, id);
      if (confirmBtn == null) {
        break missingId;
      }

      id = R.id.currentUrlTv;
      TextView currentUrlTv = ViewBindings.findChildViewById(rootView, id);
      if (currentUrlTv == null) {
        break missingId;
      }

      // The three RadioButtons and urlTypeRg are each found independently under rootView; bind
      // does not check that the buttons sit inside urlTypeRg, only that every id resolves below
      // the root.
      id = R.id.grayUrlRb;
      RadioButton grayUrlRb = ViewBindings.findChildViewById(rootView, id);
      if (grayUrlRb == null) {
        break missingId;
      }

      id = R.id.proUrlRb;
      RadioButton proUrlRb = ViewBindings.findChildViewById(rootView, id);
      if (proUrlRb == null) {
        break missingId;
      }

      id = R.id.testUrlRb;
      RadioButton testUrlRb = ViewBindings.findChildViewById(rootView, id);
      if (testUrlRb == null) {
        break missingId;
      }

      id = R.id.titleTv;
      TextView titleTv = ViewBindings.findChildViewById(rootView, id);
      if (titleTv == null) {
        break missingId;
      }

      id = R.id.urlTypeRg;
      RadioGroup urlTypeRg = ViewBindings.findChildViewById(rootView, id);
      if (urlTypeRg == null) {
        break missingId;
      }

      // The LinearLayout cast throws ClassCastException if a view with some other root type is
      // bound.
      return new DialogSwitchUrlBinding((LinearLayout) rootView, amLogCb, cancelBtn, confirmBtn,
          currentUrlTv, grayUrlRb, proUrlRb, testUrlRb, titleTv, urlTypeRg);
    }
    // Reached only through a break; if amLogCb and titleTv were both missing, the message would
    // name amLogCb because it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
