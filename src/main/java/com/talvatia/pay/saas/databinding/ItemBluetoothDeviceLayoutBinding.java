/*
 * Gives typed access to the two TextViews, macTv and nameTv, inside the
 * item_bluetooth_device_layout LinearLayout. inflate creates the view tree and bind looks up both
 * children by id, building the binding only when both exist and otherwise throwing with the
 * missing id's name.
 */
package com.talvatia.pay.saas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talvatia.pay.saas.R;

public final class ItemBluetoothDeviceLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView macTv;

  @NonNull
  public final TextView nameTv;

  private ItemBluetoothDeviceLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView macTv,
      @NonNull TextView nameTv) {
    this.rootView = rootView;
    this.macTv = macTv;
    this.nameTv = nameTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBluetoothDeviceLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBluetoothDeviceLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by addView rather than by the inflater, so a null parent together with
    // attachToParent true throws a NullPointerException.
    View root = inflater.inflate(R.layout.item_bluetooth_device_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBluetoothDeviceLayoutBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id that was not found.
    int id;
    // macTv is checked before nameTv, so when both are missing the exception names macTv.
    missingId: {
      id = R.id.macTv;
      TextView macTv = ViewBindings.findChildViewById(rootView, id);
      if (macTv == null) {
        break missingId;
      }

      id = R.id.nameTv;
      TextView nameTv = ViewBindings.findChildViewById(rootView, id);
      if (nameTv == null) {
        break missingId;
      }

      // The LinearLayout cast throws ClassCastException when bind is given a root of another type.
      return new ItemBluetoothDeviceLayoutBinding((LinearLayout) rootView, macTv, nameTv);
    }
    // Only reached through a break, with id holding the id of the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
