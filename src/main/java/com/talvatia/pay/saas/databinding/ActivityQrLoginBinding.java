/*
 * Holds typed references to the views of the activity_qr_login layout so callers can reach them
 * without repeated lookups. Both inflate overloads build the view tree from that layout and hand
 * its root to bind. bind looks up each required child by id in a fixed order and either returns a
 * fully populated instance or throws, naming the first id it could not find. An instance keeps
 * only these references and changes none of them after construction.
 */
package com.talvatia.pay.saas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talvatia.pay.saas.R;
import com.youth.banner.Banner;

public final class ActivityQrLoginBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot, which returns it typed as ConstraintLayout rather
   * than plain View.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView appIntoTv;

  @NonNull
  public final Banner bannerView;

  @NonNull
  public final TextView buildTypeTv;

  /**
   * A ConstraintLayout positioning helper; bind still requires it to be present, exactly like the
   * visible views.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final ImageView logoIv;

  @NonNull
  public final LinearLayout qrCodeLayout;

  @NonNull
  public final ImageView qrCodeView;

  @NonNull
  public final TextView qrLoginTv;

  @NonNull
  public final TextView qrTimeTv;

  @NonNull
  public final TextView welcomeText;

  /**
   * Private so that instances come only from bind, after every reference has been checked as
   * non-null.
   */
  private ActivityQrLoginBinding(@NonNull ConstraintLayout rootView, @NonNull TextView appIntoTv,
      @NonNull Banner bannerView, @NonNull TextView buildTypeTv, @NonNull Guideline guideline,
      @NonNull ImageView logoIv, @NonNull LinearLayout qrCodeLayout, @NonNull ImageView qrCodeView,
      @NonNull TextView qrLoginTv, @NonNull TextView qrTimeTv, @NonNull TextView welcomeText) {
    this.rootView = rootView;
    this.appIntoTv = appIntoTv;
    this.bannerView = bannerView;
    this.buildTypeTv = buildTypeTv;
    this.guideline = guideline;
    this.logoIv = logoIv;
    this.qrCodeLayout = qrCodeLayout;
    this.qrCodeView = qrCodeView;
    this.qrLoginTv = qrLoginTv;
    this.qrTimeTv = qrTimeTv;
    this.welcomeText = welcomeText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is
   * attached nowhere.
   */
  @NonNull
  public static ActivityQrLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQrLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given to the inflater only so it can supply layout parameters; the layout is
    // always inflated detached, so root is the layout's own root and attaching happens by hand.
    // When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_qr_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout whose descendants carry all ten ids; the cast runs only
   * after every lookup succeeds, so a root of another type fails with ClassCastException instead.
   */
  @NonNull
  public static ActivityQrLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first required view that is missing.
    int id;
    // A null lookup breaks out and skips the constructor. If qrTimeTv and welcomeText are both
    // absent, the block exits with id still R.id.qrTimeTv, so only that one is reported.
    missingId: {
      id = R.id.appIntoTv;
      TextView appIntoTv = ViewBindings.findChildViewById(rootView, id);
      if (appIntoTv == null) {
        break missingId;
      }

      id = R.id.bannerView;
      Banner bannerView = ViewBindings.findChildViewById(rootView, id);
      if (bannerView == null) {
        break missingId;
      }

      id = R.id.buildTypeTv;
      TextView buildTypeTv = ViewBindings.findChildViewById(rootView, id);
      if (buildTypeTv == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.logoIv;
      ImageView logoIv = ViewBindings.findChildViewById(rootView, id);
      if (logoIv == null) {
        break missingId;
      }

      id = R.id.qrCodeLayout;
      LinearLayout qrCodeLayout = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeLayout == null) {
        break missingId;
      }

      id = R.id.qrCodeView;
      ImageView qrCodeView = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeView == null) {
        break missingId;
      }

      id = R.id.qrLoginTv;
      TextView qrLoginTv = ViewBindings.findChildViewById(rootView, id);
      if (qrLoginTv == null) {
        break missingId;
      }

      id = R.id.qrTimeTv;
      TextView qrTimeTv = ViewBindings.findChildViewById(rootView, id);
      if (qrTimeTv == null) {
        break missingId;
      }

      id = R.id.welcomeText;
      TextView welcomeText = ViewBindings.findChildViewById(rootView, id);
      if (welcomeText == null) {
        break missingId;
      }

      return new ActivityQrLoginBinding((ConstraintLayout) rootView, appIntoTv, bannerView,
          buildTypeTv, guideline, logoIv, qrCodeLayout, qrCodeView, qrLoginTv, qrTimeTv,
          welcomeText);
    }
    // Turns the numeric id into its full resource name so the message points at the missing layout
    // entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
