/*
 * Binds the activity_pdp_main layout, whose root is itself a QueueBoardView, so bind needs no
 * child lookups and both fields refer to that one root object.
 */
package com.talvatia.pay.saas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.talvatia.pay.pdp.view.QueueBoardView;
import com.talvatia.pay.saas.R;

public final class ActivityPdpMainBinding implements ViewBinding {
  @NonNull
  private final QueueBoardView rootView;

  @NonNull
  public final QueueBoardView queueBoardView;

  private ActivityPdpMainBinding(@NonNull QueueBoardView rootView,
      @NonNull QueueBoardView queueBoardView) {
    this.rootView = rootView;
    this.queueBoardView = queueBoardView;
  }

  @Override
  @NonNull
  public QueueBoardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPdpMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPdpMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_pdp_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPdpMainBinding bind(@NonNull View rootView) {
    // Casting null succeeds in Java, so this check is what stops a null root from producing a
    // binding that holds nulls.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the given root is not a QueueBoardView.
    QueueBoardView queueBoardView = (QueueBoardView) rootView;
    return new ActivityPdpMainBinding((QueueBoardView) rootView, queueBoardView);
  }
}
