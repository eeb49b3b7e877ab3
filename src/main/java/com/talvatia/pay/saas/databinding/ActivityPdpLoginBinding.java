/*
 * Holds typed references to the six required views of the activity_pdp_login layout, whose root is
 * a ScrollView. Besides the account and password inputs, login button, message text and remember
 * check box, it binds a serialText view. Both inflate overloads inflate the layout and delegate to
 * bind. bind returns an instance only when every child id resolves, and otherwise throws naming
 * the first one that did not.
 */
package com.talvatia.pay.saas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talvatia.pay.saas.R;

public final class ActivityPdpLoginBinding implements ViewBinding {
  /**
   * Exposed through getRoot; it is the same view passed to bind, cast to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText accountEdit;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final EditText passwordEdit;

  @NonNull
  public final CheckBox rememberCheck;

  @NonNull
  public final TextView serialText;

  private ActivityPdpLoginBinding(@NonNull ScrollView rootView, @NonNull EditText accountEdit,
      @NonNull Button loginButton, @NonNull TextView messageText, @NonNull EditText passwordEdit,
      @NonNull CheckBox rememberCheck, @NonNull TextView serialText) {
    this.rootView = rootView;
    this.accountEdit = accountEdit;
    this.loginButton = loginButton;
    this.messageText = messageText;
    this.passwordEdit = passwordEdit;
    this.rememberCheck = rememberCheck;
    this.serialText = serialText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPdpLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent or attachment, so no parent layout params apply.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPdpLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is never attached during inflation; addView below attaches only when asked and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_pdp_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPdpLoginBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order, each first setting id, so a break reports the earliest missing
    // view; serialText is checked last.
    missingId: {
      id = R.id.accountEdit;
      EditText accountEdit = ViewBindings.findChildViewById(rootView, id);
      if (accountEdit == null) {
        break missingId;
      }

      id = R.id.loginButton;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.passwordEdit;
      EditText passwordEdit = ViewBindings.findChildViewById(rootView, id);
      if (passwordEdit == null) {
        break missingId;
      }

      id = R.id.rememberCheck;
      CheckBox rememberCheck = ViewBindings.findChildViewById(rootView, id);
      if (rememberCheck == null) {
        break missingId;
      }

      id = R.id.serialText;
      TextView serialText = ViewBindings.findChildViewById(rootView, id);
      if (serialText == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded; the root must be a ScrollView for the cast to
      // succeed.
      return new ActivityPdpLoginBinding((ScrollView) rootView, accountEdit, loginButton,
          messageText, passwordEdit, rememberCheck, serialText);
    }
    // Example: if only serialText is missing, id equals R.id.serialText and its resource name is
    // appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
