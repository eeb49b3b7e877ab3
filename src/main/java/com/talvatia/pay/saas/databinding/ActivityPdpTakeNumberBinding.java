/*
 * Holds typed references to the views of the activity_pdp_take_number layout, whose root is a
 * ConstraintLayout. Twelve views are required and are looked up in a fixed order. Two others,
 * leftColumnTop and rightColumnGuideline, are fetched without a check and may be null. Both
 * inflate overloads inflate the layout and delegate to bind. bind throws naming the first missing
 * required id, and otherwise returns an instance holding whatever the two optional lookups found.
 */
package com.talvatia.pay.saas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talvatia.pay.pdp.view.QueueAdvertView;
import com.talvatia.pay.saas.R;

public final class ActivityPdpTakeNumberBinding implements ViewBinding {
  /**
   * Exposed through getRoot; it is the view passed to bind, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final QueueAdvertView advertisingArea;

  @NonNull
  public final EditText emailInput;

  @NonNull
  public final EditText guestCountInput;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final TextView languageSwitch;

  /**
   * Null whenever the layout in use lacks this id, so callers must check before touching it.
   */
  @Nullable
  public final View leftColumnTop;

  @NonNull
  public final GridLayout numberKeyboard;

  @NonNull
  public final EditText phoneInput;

  @NonNull
  public final TextView poweredBy;

  /**
   * Typed as plain View, so the required check accepts any view kind carrying this id.
   */
  @NonNull
  public final View queueAreaList;

  /**
   * May be null like leftColumnTop, since bind stores the lookup result without checking it.
   */
  @Nullable
  public final Guideline rightColumnGuideline;

  @NonNull
  public final ImageView shopLogo;

  @NonNull
  public final TextView shopName;

  @NonNull
  public final Button takeNumberButton;

  private ActivityPdpTakeNumberBinding(@NonNull ConstraintLayout rootView,
      @NonNull QueueAdvertView advertisingArea, @NonNull EditText emailInput,
      @NonNull EditText guestCountInput, @NonNull LinearLayout header,
      @NonNull TextView languageSwitch, @Nullable View leftColumnTop,
      @NonNull GridLayout numberKeyboard, @NonNull EditText phoneInput, @NonNull TextView poweredBy,
      @NonNull View queueAreaList, @Nullable Guideline rightColumnGuideline,
      @NonNull ImageView shopLogo, @NonNull TextView shopName, @NonNull Button takeNumberButton) {
    this.rootView = rootView;
    this.advertisingArea = advertisingArea;
    this.emailInput = emailInput;
    this.guestCountInput = guestCountInput;
    this.header = header;
    this.languageSwitch = languageSwitch;
    this.leftColumnTop = leftColumnTop;
    this.numberKeyboard = numberKeyboard;
    this.phoneInput = phoneInput;
    this.poweredBy = poweredBy;
    this.queueAreaList = queueAreaList;
    this.rightColumnGuideline = rightColumnGuideline;
    this.shopLogo = shopLogo;
    this.shopName = shopName;
    this.takeNumberButton = takeNumberButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPdpTakeNumberBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment, so the root gets no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPdpTakeNumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; addView below does so only when asked, and then requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_pdp_take_number, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPdpTakeNumberBinding bind(@NonNull View rootView) {
    int id;
    // Only required lookups assign id first; a break then leaves id naming the view that was
    // missing.
    missingId: {
      id = R.id.advertising_area;
      QueueAdvertView advertisingArea = ViewBindings.findChildViewById(rootView, id);
      if (advertisingArea == null) {
        break missingId;
      }

      id = R.id.email_input;
      EditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.guest_count_input;
      EditText guestCountInput = ViewBindings.findChildViewById(rootView, id);
      if (guestCountInput == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.language_switch;
      TextView languageSwitch = ViewBindings.findChildViewById(rootView, id);
      if (languageSwitch == null) {
        break missingId;
      }

      // Optional: only present in some layout configurations
      View leftColumnTop = ViewBindings.findChildViewById(rootView, R.id.left_column_top);

      // id still holds R.id.language_switch from the previous step. That is harmless because the
      // optional lookup above cannot break, and id is reassigned here before the next check.
      id = R.id.number_keyboard;
      GridLayout numberKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (numberKeyboard == null) {
        break missingId;
      }

      id = R.id.phone_input;
      EditText phoneInput = ViewBindings.findChildViewById(rootView, id);
      if (phoneInput == null) {
        break missingId;
      }

      id = R.id.powered_by;
      TextView poweredBy = ViewBindings.findChildViewById(rootView, id);
      if (poweredBy == null) {
        break missingId;
      }

      id = R.id.queue_area_list;
      View queueAreaList = ViewBindings.findChildViewById(rootView, id);
      if (queueAreaList == null) {
        break missingId;
      }

      // Optional: only present in some layout configurations
      Guideline rightColumnGuideline = ViewBindings.findChildViewById(rootView, R.id.right_column_guideline);

      // Same pattern as before: after the unchecked guideline lookup, id is only reassigned for
      // the required shop_logo lookup.
      id = R.id.shop_logo;
      ImageView shopLogo = ViewBindings.findChildViewById(rootView, id);
      if (shopLogo == null) {
        break missingId;
      }

      id = R.id.shop_name;
      TextView shopName = ViewBindings.findChildViewById(rootView, id);
      if (shopName == null) {
        break missingId;
      }

      id = R.id.take_number_button;
      Button takeNumberButton = ViewBindings.findChildViewById(rootView, id);
      if (takeNumberButton == null) {
        break missingId;
      }

      // Reached only after all twelve required lookups succeeded; the root must be a
      // ConstraintLayout for the cast.
      return new ActivityPdpTakeNumberBinding((ConstraintLayout) rootView, advertisingArea,
          emailInput, guestCountInput, header, languageSwitch, leftColumnTop, numberKeyboard,
          phoneInput, poweredBy, queueAreaList, rightColumnGuideline, shopLogo, shopName,
          takeNumberButton);
    }
    // Example: if take_number_button is absent, id equals R.id.take_number_button and that
    // resource name is appended to the message; a missing left_column_top never reaches here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
