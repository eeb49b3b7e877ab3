/*
 * Gives typed access to the views of the dialog_scan_bluetooth_layout layout under a LinearLayout
 * root. Its six views are cancel and confirm buttons, two text views, a list view and an image
 * view. Both inflate overloads inflate the layout and call bind. bind looks up each id in field
 * order and returns a binding once all six are found. Otherwise it throws, naming the first id not
 * found.
 */
package com.talvatia.pay.saas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talvatia.pay.saas.R;

public final class DialogScanBluetoothLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelBtn;

  /**
   * Bound as a TextView; if the layout element under closeIv were another view class, the typed
   * assignment in bind would throw ClassCastException.
   */
  @NonNull
  public final TextView closeIv;

  @NonNull
  public final Button confirmBtn;

  /**
   * Exposed as a plain ListView; bind checks only that it exists and sets no adapter.
   */
  @NonNull
  public final ListView listView;

  @NonNull
  public final ImageView refreshBtn;

  @NonNull
  public final TextView titleTv;

  private DialogScanBluetoothLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull Button cancelBtn, @NonNull TextView closeIv, @NonNull Button confirmBtn,
      @NonNull ListView listView, @NonNull ImageView refreshBtn, @NonNull TextView titleTv) {
    this.rootView = rootView;
    this.cancelBtn = cancelBtn;
    this.closeIv = closeIv;
    this.confirmBtn = confirmBtn;
    this.listView = listView;
    this.refreshBtn = refreshBtn;
    this.titleTv = titleTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogScanBluetoothLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and no attach leave the inflated root detached and without parent layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogScanBluetoothLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached and then using addView below keeps attachment optional; a null parent
    // with attachToParent true would fail at addView.
    View root = inflater.inflate(R.layout.dialog_scan_bluetooth_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogScanBluetoothLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in "id".
    int id;
    // Worked case: if cancelBtn and confirmBtn are both missing, the first check breaks with id at
    // R.id.cancelBtn, so only cancelBtn is reported and confirmBtn is never looked up.
    missingId: {
      id = R.id.cancelBtn;
      Button cancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelBtn == null) {
        break missingId;
      }

      id = R.id.closeIv;
      TextView closeIv = ViewBindings.findChildViewById(rootView, id);
      if (closeIv == null) {
        break missingId;
      }

      id = R.id.confirmBtn;
      Button confirmBtn = ViewBindings.findChildViewById(rootView, id);
      if (confirmBtn == null) {
        break missingId;
      }

      id = R.id.listView;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.refreshBtn;
      ImageView refreshBtn = ViewBindings.findChildViewById(rootView, id);
      if (refreshBtn == null) {
        break missingId;
      }

      id = R.id.titleTv;
      TextView titleTv = ViewBindings.findChildViewById(rootView, id);
      if (titleTv == null) {
        break missingId;
      }

      // Reached only after all six lookups succeed; the cast requires the layout root to be a
      // LinearLayout.
      return new DialogScanBluetoothLayoutBinding((LinearLayout) rootView, cancelBtn, closeIv,
          confirmBtn, listView, refreshBtn, titleTv);
    }
    // Converts the failing id into its "package:id/name" string so the exception names the exact
    // layout id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
