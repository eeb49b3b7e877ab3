/*
 * Gives typed access to the views of the dialog_app_update layout: a title, version and message
 * text, two buttons and a spacer, all under a LinearLayout root. Either inflate overload inflates
 * the layout and passes the root to bind. bind resolves the six ids one by one, stops at the first
 * absent view and throws naming it. When all six are found, it builds an immutable binding with
 * them. Only bind calls the private constructor, so every field is non-null.
 */
package com.talvatia.pay.saas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talvatia.pay.saas.R;

public final class DialogAppUpdateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The Space is a required view like the rest: deleting it from the layout makes bind throw even
   * though it draws nothing.
   */
  @NonNull
  public final Space updateDialogButtonSpace;

  @NonNull
  public final TextView updateDialogMessage;

  @NonNull
  public final Button updateDialogPrimaryButton;

  @NonNull
  public final Button updateDialogSecondaryButton;

  @NonNull
  public final TextView updateDialogTitle;

  @NonNull
  public final TextView updateDialogVersion;

  private DialogAppUpdateBinding(@NonNull LinearLayout rootView,
      @NonNull Space updateDialogButtonSpace, @NonNull TextView updateDialogMessage,
      @NonNull Button updateDialogPrimaryButton, @NonNull Button updateDialogSecondaryButton,
      @NonNull TextView updateDialogTitle, @NonNull TextView updateDialogVersion) {
    this.rootView = rootView;
    this.updateDialogButtonSpace = updateDialogButtonSpace;
    this.updateDialogMessage = updateDialogMessage;
    this.updateDialogPrimaryButton = updateDialogPrimaryButton;
    this.updateDialogSecondaryButton = updateDialogSecondaryButton;
    this.updateDialogTitle = updateDialogTitle;
    this.updateDialogVersion = updateDialogVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAppUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attach, the root is left detached and without parent layout
    // params; callers place getRoot() themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAppUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and adding the view afterwards keeps attachment under
    // this method's control; parent must not be null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_app_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAppUpdateBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in "id".
    int id;
    // Checks run in field order: button space, message, primary button, secondary button, title,
    // version. If both the title and the version views are missing, only updateDialogTitle is
    // reported, because its break comes first.
    missingId: {
      id = R.id.updateDialogButtonSpace;
      Space updateDialogButtonSpace = ViewBindings.findChildViewById(rootView, id);
      if (updateDialogButtonSpace == null) {
        break missingId;
      }

      id = R.id.updateDialogMessage;
      TextView updateDialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (updateDialogMessage == null) {
        break missingId;
      }

      id = R.id.updateDialogPrimaryButton;
      Button updateDialogPrimaryButton = ViewBindings.findChildViewById(rootView, id);
      if (updateDialogPrimaryButton == null) {
        break missingId;
      }

      id = R.id.updateDialogSecondaryButton;
      Button updateDialogSecondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (updateDialogSecondaryButton == null) {
        break missingId;
      }

      id = R.id.updateDialogTitle;
      TextView updateDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (updateDialogTitle == null) {
        break missingId;
      }

      id = R.id.updateDialogVersion;
      TextView updateDialogVersion = ViewBindings.findChildViewById(rootView, id);
      if (updateDialogVersion == null) {
        break missingId;
      }

      // The LinearLayout cast ties this binding to a layout whose root is a LinearLayout; a
      // different root type throws ClassCastException here.
      return new DialogAppUpdateBinding((LinearLayout) rootView, updateDialogButtonSpace,
          updateDialogMessage, updateDialogPrimaryButton, updateDialogSecondaryButton,
          updateDialogTitle, updateDialogVersion);
    }
    // Resolves the failing id to its "package:id/name" string so the thrown message identifies the
    // exact layout id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
