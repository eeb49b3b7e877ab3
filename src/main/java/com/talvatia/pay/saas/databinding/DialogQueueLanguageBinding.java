/*
 * Gives typed access to the views of the dialog_queue_language layout under a LinearLayout root.
 * Its four views are a cancel button, a confirm button, an options container and a search field.
 * Either inflate overload builds the tree and passes it to bind. bind checks the four ids in order
 * and returns a binding or throws for the first missing one. All fields are final and non-null
 * once bind returns.
 */
package com.talvatia.pay.saas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talvatia.pay.saas.R;

public final class DialogQueueLanguageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button queueLanguageCancel;

  @NonNull
  public final Button queueLanguageConfirm;

  /**
   * Only the container itself is required; bind does not look at or check any children inside it.
   */
  @NonNull
  public final LinearLayout queueLanguageOptions;

  @NonNull
  public final EditText queueLanguageSearch;

  private DialogQueueLanguageBinding(@NonNull LinearLayout rootView,
      @NonNull Button queueLanguageCancel, @NonNull Button queueLanguageConfirm,
      @NonNull LinearLayout queueLanguageOptions, @NonNull EditText queueLanguageSearch) {
    this.rootView = rootView;
    this.queueLanguageCancel = queueLanguageCancel;
    this.queueLanguageConfirm = queueLanguageConfirm;
    this.queueLanguageOptions = queueLanguageOptions;
    this.queueLanguageSearch = queueLanguageSearch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogQueueLanguageBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached with no parent layout params; callers place getRoot() themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogQueueLanguageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment happens only through the addView call below, so parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_queue_language, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogQueueLanguageBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in "id".
    int id;
    missingId: {
      // The layout ids here are snake_case while the fields are camelCase, so a missing cancel
      // view is reported as "package:id/queue_language_cancel", not by the field name.
      id = R.id.queue_language_cancel;
      Button queueLanguageCancel = ViewBindings.findChildViewById(rootView, id);
      if (queueLanguageCancel == null) {
        break missingId;
      }

      id = R.id.queue_language_confirm;
      Button queueLanguageConfirm = ViewBindings.findChildViewById(rootView, id);
      if (queueLanguageConfirm == null) {
        break missingId;
      }

      id = R.id.queue_language_options;
      LinearLayout queueLanguageOptions = ViewBindings.findChildViewById(rootView, id);
      if (queueLanguageOptions == null) {
        break missingId;
      }

      id = R.id.queue_language_search;
      EditText queueLanguageSearch = ViewBindings.findChildViewById(rootView, id);
      if (queueLanguageSearch == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root throws
      // ClassCastException.
      return new DialogQueueLanguageBinding((LinearLayout) rootView, queueLanguageCancel,
          queueLanguageConfirm, queueLanguageOptions, queueLanguageSearch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
