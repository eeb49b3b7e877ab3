/*
 * Binds the item_select_list layout, whose root is itself a single TextView, so there are no child
 * fields and getRoot is the only view exposed; inflate builds that view and bind wraps it after a
 * null check.
 */
package com.talvatia.pay.saas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.talvatia.pay.saas.R;

public final class ItemSelectListBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemSelectListBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSelectListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSelectListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_select_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSelectListBinding bind(@NonNull View rootView) {
    // With no children to look up, the only check left is on rootView itself, so a null argument
    // fails here with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException when the given view is not a TextView.
    return new ItemSelectListBinding((TextView) rootView);
  }
}
