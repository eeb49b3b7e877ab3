/*
 * Binds the dialog_ws_ip layout, a LinearLayout root with four TextViews and four EditTexts, into
 * final fields so callers read and write those views directly. The inflate overloads create the
 * tree and delegate to bind, which walks the required ids in a fixed order and constructs the
 * binding only if all of them resolve. Any missing view ends bind with a NullPointerException
 * naming the first absent id, so callers never see a binding with unset fields.
 */
package com.talvatia.pay.saas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talvatia.pay.saas.R;

public final class DialogWsIpBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView cancelBtn;

  @NonNull
  public final TextView confirmBtn;

  @NonNull
  public final EditText ipSeg1;

  @NonNull
  public final EditText ipSeg2;

  @NonNull
  public final EditText ipSeg3;

  @NonNull
  public final EditText ipSeg4;

  @NonNull
  public final TextView tipTv;

  @NonNull
  public final TextView titleTv;

  private DialogWsIpBinding(@NonNull LinearLayout rootView, @NonNull TextView cancelBtn,
      @NonNull TextView confirmBtn, @NonNull EditText ipSeg1, @NonNull EditText ipSeg2,
      @NonNull EditText ipSeg3, @NonNull EditText ipSeg4, @NonNull TextView tipTv,
      @NonNull TextView titleTv) {
    this.rootView = rootView;
    this.cancelBtn = cancelBtn;
    this.confirmBtn = confirmBtn;
    this.ipSeg1 = ipSeg1;
    this.ipSeg2 = ipSeg2;
    this.ipSeg3 = ipSeg3;
    this.ipSeg4 = ipSeg4;
    this.tipTv = tipTv;
    this.titleTv = titleTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWsIpBinding inflate(@NonNull LayoutInflater inflater) {
    // A detached root is returned; the caller must add getRoot to a container or dialog itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWsIpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here; attaching is left to addView so
    // that bind always receives the inflated root itself.
    View root = inflater.inflate(R.layout.dialog_ws_ip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWsIpBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id that was not found.
    int id;
    missingId: {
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

      // The four EditTexts are looked up from ipSeg1 to ipSeg4, so if ipSeg2 and ipSeg3 were both
      // absent the exception would name ipSeg2.
      id = R.id.ipSeg1;
      EditText ipSeg1 = ViewBindings.findChildViewById(rootView, id);
      if (ipSeg1 == null) {
        break missingId;
      }

      id = R.id.ipSeg2;
      EditText ipSeg2 = ViewBindings.findChildViewById(rootView, id);
      if (ipSeg2 == null) {
        break missingId;
      }

      id = R.id.ipSeg3;
      EditText ipSeg3 = ViewBindings.findChildViewById(rootView, id);
      if (ipSeg3 == null) {
        break missingId;
      }

      id = R.id.ipSeg4;
      EditText ipSeg4 = ViewBindings.findChildViewById(rootView, id);
      if (ipSeg4 == null) {
        break missingId;
      }

      id = R.id.tipTv;
      TextView tipTv = ViewBindings.findChildViewById(rootView, id);
      if (tipTv == null) {
        break missingId;
      }

      id = R.id.titleTv;
      TextView titleTv = ViewBindings.findChildViewById(rootView, id);
      if (titleTv == null) {
        break missingId;
      }

      // Reaching this line means all eight lookups succeeded; the cast still requires the root to
      // be a LinearLayout and throws ClassCastException otherwise.
      return new DialogWsIpBinding((LinearLayout) rootView, cancelBtn, confirmBtn, ipSeg1, ipSeg2,
          ipSeg3, ipSeg4, tipTv, titleTv);
    }
    // id still holds the value set just before the failed lookup, which getResourceName converts
    // to its readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
