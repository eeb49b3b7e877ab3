/*
 * Holds typed references to the six required views of the activity_cdp_main layout, whose root is
 * a FrameLayout. Both inflate overloads inflate that layout and pass the result to bind. bind can
 * also be called directly on a view tree inflated elsewhere. It succeeds only when every required
 * child id is found, and otherwise throws naming the first one that was not.
 */
package com.talvatia.pay.saas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.view.DecorationBoardView;

public final class ActivityCdpMainBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; it is the same view passed to bind, cast to
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final DecorationBoardView emenuBoardView;

  @NonNull
  public final LinearLayout menuStatusLayout;

  @NonNull
  public final TextView menuStatusPath;

  @NonNull
  public final TextView menuStatusText;

  @NonNull
  public final TextView menuStatusTitle;

  @NonNull
  public final TextView poweredBy;

  private ActivityCdpMainBinding(@NonNull FrameLayout rootView,
      @NonNull DecorationBoardView emenuBoardView, @NonNull LinearLayout menuStatusLayout,
      @NonNull TextView menuStatusPath, @NonNull TextView menuStatusText,
      @NonNull TextView menuStatusTitle, @NonNull TextView poweredBy) {
    this.rootView = rootView;
    this.emenuBoardView = emenuBoardView;
    this.menuStatusLayout = menuStatusLayout;
    this.menuStatusPath = menuStatusPath;
    this.menuStatusText = menuStatusText;
    this.menuStatusTitle = menuStatusTitle;
    this.poweredBy = poweredBy;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCdpMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing no parent and no attachment, so the inflated root gets no layout params from
    // a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCdpMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToRoot false and attached by hand afterwards, so root is
    // always the layout itself rather than the parent; attachToParent true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_cdp_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCdpMainBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup first records its id, so breaking out of this labeled block leaves id naming
    // the view that was not found.
    missingId: {
      id = R.id.emenuBoardView;
      DecorationBoardView emenuBoardView = ViewBindings.findChildViewById(rootView, id);
      if (emenuBoardView == null) {
        break missingId;
      }

      id = R.id.menuStatusLayout;
      LinearLayout menuStatusLayout = ViewBindings.findChildViewById(rootView, id);
      if (menuStatusLayout == null) {
        break missingId;
      }

      id = R.id.menuStatusPath;
      TextView menuStatusPath = ViewBindings.findChildViewById(rootView, id);
      if (menuStatusPath == null) {
        break missingId;
      }

      id = R.id.menuStatusText;
      TextView menuStatusText = ViewBindings.findChildViewById(rootView, id);
      if (menuStatusText == null) {
        break missingId;
      }

      id = R.id.menuStatusTitle;
      TextView menuStatusTitle = ViewBindings.findChildViewById(rootView, id);
      if (menuStatusTitle == null) {
        break missingId;
      }

      id = R.id.powered_by;
      TextView poweredBy = ViewBindings.findChildViewById(rootView, id);
      if (poweredBy == null) {
        break missingId;
      }

      return new ActivityCdpMainBinding((FrameLayout) rootView, emenuBoardView, menuStatusLayout,
          menuStatusPath, menuStatusText, menuStatusTitle, poweredBy);
    }
    // Example: if menuStatusPath is absent, id still holds R.id.menuStatusPath and the message
    // ends with that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
