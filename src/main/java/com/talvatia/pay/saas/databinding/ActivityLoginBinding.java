/*
 * Holds typed references to the five required views of the activity_login layout, whose root is a
 * ScrollView: two text inputs, a button, a message text and a check box. Both inflate overloads
 * inflate the layout and delegate to bind. bind returns an instance only if every child id
 * resolves, and otherwise throws naming the first id that did not.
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

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Exposed through getRoot as a ScrollView; it is the view passed to bind.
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

  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull EditText accountEdit,
      @NonNull Button loginButton, @NonNull TextView messageText, @NonNull EditText passwordEdit,
      @NonNull CheckBox rememberCheck) {
    this.rootView = rootView;
    this.accountEdit = accountEdit;
    this.loginButton = loginButton;
    this.messageText = messageText;
    this.passwordEdit = passwordEdit;
    this.rememberCheck = rememberCheck;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment, so the root gets no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly; addView below does so only on request, and then requires
    // parent to be non-null.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it pointing at the view that was not found.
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

      // The cast requires the layout root to be a ScrollView.
      return new ActivityLoginBinding((ScrollView) rootView, accountEdit, loginButton, messageText,
          passwordEdit, rememberCheck);
    }
    // Example: without rememberCheck, id holds R.id.rememberCheck and its resource name ends the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
