/*
 * Binds the item_queue_area layout, a ConstraintLayout root holding five TextViews, into final
 * fields for direct access. inflate creates the view tree, optionally adds it to a parent, and
 * passes it to bind, which resolves the five children in a fixed order. The private constructor
 * runs only after every lookup has succeeded, so a binding either has all fields set or bind
 * throws naming the first missing id.
 */
package com.talvatia.pay.saas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talvatia.pay.saas.R;

public final class ItemQueueAreaBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView areaCallNumber;

  @NonNull
  public final TextView areaEstimateTime;

  @NonNull
  public final TextView areaGuestRange;

  @NonNull
  public final TextView areaName;

  @NonNull
  public final TextView areaWaiting;

  private ItemQueueAreaBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView areaCallNumber, @NonNull TextView areaEstimateTime,
      @NonNull TextView areaGuestRange, @NonNull TextView areaName, @NonNull TextView areaWaiting) {
    this.rootView = rootView;
    this.areaCallNumber = areaCallNumber;
    this.areaEstimateTime = areaEstimateTime;
    this.areaGuestRange = areaGuestRange;
    this.areaName = areaName;
    this.areaWaiting = areaWaiting;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQueueAreaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQueueAreaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is always passed to the inflater, with parent used only for layout params; the attach
    // is done by addView below, which throws NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.item_queue_area, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQueueAreaBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id that was not found.
    int id;
    missingId: {
      // Resource ids use the underscore names from the layout while the fields are camelCase; an
      // error message shows the underscore form, such as area_call_number, because it comes from
      // getResourceName.
      id = R.id.area_call_number;
      TextView areaCallNumber = ViewBindings.findChildViewById(rootView, id);
      if (areaCallNumber == null) {
        break missingId;
      }

      id = R.id.area_estimate_time;
      TextView areaEstimateTime = ViewBindings.findChildViewById(rootView, id);
      if (areaEstimateTime == null) {
        break missingId;
      }

      id = R.id.area_guest_range;
      TextView areaGuestRange = ViewBindings.findChildViewById(rootView, id);
      if (areaGuestRange == null) {
        break missingId;
      }

      id = R.id.area_name;
      TextView areaName = ViewBindings.findChildViewById(rootView, id);
      if (areaName == null) {
        break missingId;
      }

      id = R.id.area_waiting;
      TextView areaWaiting = ViewBindings.findChildViewById(rootView, id);
      if (areaWaiting == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, not a LinearLayout like the dialog bindings; any
      // other root type throws ClassCastException here.
      return new ItemQueueAreaBinding((ConstraintLayout) rootView, areaCallNumber,
          areaEstimateTime, areaGuestRange, areaName, areaWaiting);
    }
    // id holds whichever of the five ids failed first, and getResourceName turns it into a
    // readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
