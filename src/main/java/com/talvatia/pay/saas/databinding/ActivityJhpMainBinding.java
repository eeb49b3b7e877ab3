/*
 * Holds typed references to the fourteen required views of the activity_jhp_main layout, whose
 * root is a FrameLayout. The fields form two parallel groups, one prefixed making and one prefixed
 * pickup, each with a panel, title, grid and empty layout. Besides these there is a status bar
 * with a dot and a text. Both inflate overloads inflate the layout and delegate to bind. bind
 * builds the instance only when every lookup succeeds, and otherwise throws with the resource name
 * of the first id it failed to find.
 */
package com.talvatia.pay.saas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.jhp.view.JhpDecorationBoardView;

public final class ActivityJhpMainBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same view handed to bind, cast to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final JhpDecorationBoardView jhpDecorationBoard;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final LinearLayout makingEmptyLayout;

  @NonNull
  public final GridView makingGrid;

  @NonNull
  public final LinearLayout makingPanel;

  @NonNull
  public final TextView makingTitle;

  @NonNull
  public final LinearLayout pickupEmptyLayout;

  @NonNull
  public final GridView pickupGrid;

  @NonNull
  public final LinearLayout pickupPanel;

  @NonNull
  public final TextView pickupTitle;

  @NonNull
  public final TextView poweredBy;

  @NonNull
  public final LinearLayout statusBar;

  /**
   * Typed as plain View, so any view kind carrying the statusDot id satisfies the lookup.
   */
  @NonNull
  public final View statusDot;

  @NonNull
  public final TextView statusText;

  private ActivityJhpMainBinding(@NonNull FrameLayout rootView,
      @NonNull JhpDecorationBoardView jhpDecorationBoard, @NonNull LinearLayout mainLayout,
      @NonNull LinearLayout makingEmptyLayout, @NonNull GridView makingGrid,
      @NonNull LinearLayout makingPanel, @NonNull TextView makingTitle,
      @NonNull LinearLayout pickupEmptyLayout, @NonNull GridView pickupGrid,
      @NonNull LinearLayout pickupPanel, @NonNull TextView pickupTitle, @NonNull TextView poweredBy,
      @NonNull LinearLayout statusBar, @NonNull View statusDot, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.jhpDecorationBoard = jhpDecorationBoard;
    this.mainLayout = mainLayout;
    this.makingEmptyLayout = makingEmptyLayout;
    this.makingGrid = makingGrid;
    this.makingPanel = makingPanel;
    this.makingTitle = makingTitle;
    this.pickupEmptyLayout = pickupEmptyLayout;
    this.pickupGrid = pickupGrid;
    this.pickupPanel = pickupPanel;
    this.pickupTitle = pickupTitle;
    this.poweredBy = poweredBy;
    this.statusBar = statusBar;
    this.statusDot = statusDot;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityJhpMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root receives no parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityJhpMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attachToRoot false lets the parent supply layout params without
    // attaching. The addView below then attaches only when asked, and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_jhp_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityJhpMainBinding bind(@NonNull View rootView) {
    int id;
    // Each required lookup assigns id before searching, so on a break id identifies the missing
    // view. The checks run in a fixed order, so when several views are absent only the first in
    // this order is reported.
    missingId: {
      id = R.id.jhpDecorationBoard;
      // The search covers only the root's descendants, not the root itself, and returns the first
      // match found child by child.
      JhpDecorationBoardView jhpDecorationBoard = ViewBindings.findChildViewById(rootView, id);
      if (jhpDecorationBoard == null) {
        break missingId;
      }

      id = R.id.mainLayout;
      LinearLayout mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.makingEmptyLayout;
      LinearLayout makingEmptyLayout = ViewBindings.findChildViewById(rootView, id);
      if (makingEmptyLayout == null) {
        break missingId;
      }

      id = R.id.makingGrid;
      GridView makingGrid = ViewBindings.findChildViewById(rootView, id);
      if (makingGrid == null) {
        break missingId;
      }

      id = R.id.makingPanel;
      LinearLayout makingPanel = ViewBindings.findChildViewById(rootView, id);
      if (makingPanel == null) {
        break missingId;
      }

      id = R.id.makingTitle;
      TextView makingTitle = ViewBindings.findChildViewById(rootView, id);
      if (makingTitle == null) {
        break missingId;
      }

      id = R.id.pickupEmptyLayout;
      LinearLayout pickupEmptyLayout = ViewBindings.findChildViewById(rootView, id);
      if (pickupEmptyLayout == null) {
        break missingId;
      }

      id = R.id.pickupGrid;
      GridView pickupGrid = ViewBindings.findChildViewById(rootView, id);
      if (pickupGrid == null) {
        break missingId;
      }

      id = R.id.pickupPanel;
      LinearLayout pickupPanel = ViewBindings.findChildViewById(rootView, id);
      if (pickupPanel == null) {
        break missingId;
      }

      id = R.id.pickupTitle;
      TextView pickupTitle = ViewBindings.findChildViewById(rootView, id);
      if (pickupTitle == null) {
        break missingId;
      }

      id = R.id.powered_by;
      TextView poweredBy = ViewBindings.findChildViewById(rootView, id);
      if (poweredBy == null) {
        break missingId;
      }

      id = R.id.statusBar;
      LinearLayout statusBar = ViewBindings.findChildViewById(rootView, id);
      if (statusBar == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups returned non-null; the cast requires the layout
      // root to be a FrameLayout.
      return new ActivityJhpMainBinding((FrameLayout) rootView, jhpDecorationBoard, mainLayout,
          makingEmptyLayout, makingGrid, makingPanel, makingTitle, pickupEmptyLayout, pickupGrid,
          pickupPanel, pickupTitle, poweredBy, statusBar, statusDot, statusText);
    }
    // Example: with pickupGrid absent, id still equals R.id.pickupGrid, so its full resource name
    // is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
