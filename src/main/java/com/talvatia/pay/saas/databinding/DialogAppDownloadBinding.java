/*
 * Gives typed access to the views of the dialog_app_download layout: a cancel button, three text
 * views and a progress bar under a LinearLayout root. The inflate overloads build the tree and
 * hand it to bind. bind looks up the five ids in declaration order and returns a binding holding
 * all of them, or throws for the first one missing. Every field is final and set once in the
 * private constructor, so a returned binding never holds a null view.
 */
package com.talvatia.pay.saas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talvatia.pay.saas.R;

public final class DialogAppDownloadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button downloadDialogCancelButton;

  @NonNull
  public final TextView downloadDialogDetail;

  @NonNull
  public final TextView downloadDialogPercent;

  @NonNull
  public final ProgressBar downloadDialogProgress;

  @NonNull
  public final TextView downloadDialogVersion;

  private DialogAppDownloadBinding(@NonNull LinearLayout rootView,
      @NonNull Button downloadDialogCancelButton, @NonNull TextView downloadDialogDetail,
      @NonNull TextView downloadDialogPercent, @NonNull ProgressBar downloadDialogProgress,
      @NonNull TextView downloadDialogVersion) {
    this.rootView = rootView;
    this.downloadDialogCancelButton = downloadDialogCancelButton;
    this.downloadDialogDetail = downloadDialogDetail;
    this.downloadDialogPercent = downloadDialogPercent;
    this.downloadDialogProgress = downloadDialogProgress;
    this.downloadDialogVersion = downloadDialogVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAppDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the inflated root gets no parent-derived layout params, and it is not
    // attached anywhere; the caller must place getRoot() itself, for example as dialog content.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAppDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is never attached by the inflater itself; attaching happens only through addView
    // below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_app_download, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAppDownloadBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id left in "id".
    int id;
    // Worked case: if downloadDialogCancelButton is found but downloadDialogDetail is absent, the
    // second break leaves id at R.id.downloadDialogDetail, and the percent, progress and version
    // lookups never run.
    missingId: {
      id = R.id.downloadDialogCancelButton;
      Button downloadDialogCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadDialogCancelButton == null) {
        break missingId;
      }

      id = R.id.downloadDialogDetail;
      TextView downloadDialogDetail = ViewBindings.findChildViewById(rootView, id);
      if (downloadDialogDetail == null) {
        break missingId;
      }

      id = R.id.downloadDialogPercent;
      TextView downloadDialogPercent = ViewBindings.findChildViewById(rootView, id);
      if (downloadDialogPercent == null) {
        break missingId;
      }

      id = R.id.downloadDialogProgress;
      ProgressBar downloadDialogProgress = ViewBindings.findChildViewById(rootView, id);
      if (downloadDialogProgress == null) {
        break missingId;
      }

      id = R.id.downloadDialogVersion;
      TextView downloadDialogVersion = ViewBindings.findChildViewById(rootView, id);
      if (downloadDialogVersion == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed; the cast requires the layout root to be a
      // LinearLayout, otherwise this throws ClassCastException.
      return new DialogAppDownloadBinding((LinearLayout) rootView, downloadDialogCancelButton,
          downloadDialogDetail, downloadDialogPercent, downloadDialogProgress,
          downloadDialogVersion);
    }
    // The id left by the failing check turns into its "package:id/name" string; an id unknown to
    // the resources would make getResourceName throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
