/*
 * Gives typed access to the views of the dialog_select_list_layout layout under a LinearLayout
 * root. Its five views are a close image, a search container, a search input, a title and a list
 * view. The inflate overloads build the tree and pass its root to bind. bind checks each id in
 * turn and stops at the first missing view with an exception naming it. Otherwise it builds a
 * binding whose final fields are all non-null.
 */
package com.talvatia.pay.saas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talvatia.pay.saas.R;

public final class DialogSelectListLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView closeSelectListButton;

  /**
   * bind looks up the search container and the search input each from rootView on its own and does
   * not check how they are nested.
   */
  @NonNull
  public final FrameLayout selectListSearchContainer;

  @NonNull
  public final EditText selectListSearchInput;

  @NonNull
  public final TextView selectListTitle;

  @NonNull
  public final ListView selectListView;

  private DialogSelectListLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView closeSelectListButton,
      @NonNull FrameLayout selectListSearchContainer, @NonNull EditText selectListSearchInput,
      @NonNull TextView selectListTitle, @NonNull ListView selectListView) {
    this.rootView = rootView;
    this.closeSelectListButton = closeSelectListButton;
    this.selectListSearchContainer = selectListSearchContainer;
    this.selectListSearchInput = selectListSearchInput;
    this.selectListTitle = selectListTitle;
    this.selectListView = selectListView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSelectListLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attach, the root is detached and gets no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSelectListLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach; addView below does when asked, so parent must be non-null if
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_select_list_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSelectListLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in "id".
    int id;
    // Worked case: if only selectListView is missing, the first four lookups succeed, id ends at
    // R.id.selectListView, and the throw names that id.
    missingId: {
      id = R.id.closeSelectListButton;
      ImageView closeSelectListButton = ViewBindings.findChildViewById(rootView, id);
      if (closeSelectListButton == null) {
        break missingId;
      }

      id = R.id.selectListSearchContainer;
      FrameLayout selectListSearchContainer = ViewBindings.findChildViewById(rootView, id);
      if (selectListSearchContainer == null) {
        break missingId;
      }

      id = R.id.selectListSearchInput;
      EditText selectListSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (selectListSearchInput == null) {
        break missingId;
      }

      id = R.id.selectListTitle;
      TextView selectListTitle = ViewBindings.findChildViewById(rootView, id);
      if (selectListTitle == null) {
        break missingId;
      }

      id = R.id.selectListView;
      ListView selectListView = ViewBindings.findChildViewById(rootView, id);
      if (selectListView == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; otherwise ClassCastException is
      // thrown here, after every lookup has passed.
      return new DialogSelectListLayoutBinding((LinearLayout) rootView, closeSelectListButton,
          selectListSearchContainer, selectListSearchInput, selectListTitle, selectListView);
    }
    // Builds the message from the resource name of the failing id, in "package:id/name" form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
