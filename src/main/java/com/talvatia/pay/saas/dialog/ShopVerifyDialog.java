/*
 * Asks for a password on behalf of a VerifyMenuModel action and sends it through
 * ShopVerifyManager. The result goes to an OnVerifyActionListener. The caller sets the action and
 * the listener before the user submits. submit validates the input, switches into the submitting
 * state and keeps the returned Call so dismiss can cancel it. The callback ignores results that
 * arrive after the dialog or its owner activity is gone; otherwise it closes on success or shows
 * the error, and then notifies the listener.
 */
package com.talvatia.pay.saas.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.listener.OnVerifyActionListener;
import com.talvatia.pay.saas.manager.ShopVerifyManager;
import com.talvatia.pay.saas.model.VerifyMenuModel;

import okhttp3.Call;

public final class ShopVerifyDialog extends Dialog {

    private OnVerifyActionListener listener;
    private VerifyMenuModel action;
    private EditText pwdEt;
    private View confirmBtn;
    private View progress;
    private Call request;
    /**
     * True while a request is in flight; it blocks repeat submits and disables the input.
     */
    private boolean submitting;

    public ShopVerifyDialog(Context context) {
        super(context);
    }

    public void setAction(VerifyMenuModel action) {
        this.action = action;
    }

    public void setOnVerifyActionListener(OnVerifyActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_shop_verify_layout);
        final Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The keyboard opens with the dialog so the password can be typed at once.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        pwdEt = findViewById(R.id.pwdEt);
        confirmBtn = findViewById(R.id.confirmBtn);
        progress = findViewById(R.id.verifyProgress);
        pwdEt.setTypeface(Typeface.DEFAULT);
        pwdEt.requestFocus();
        findViewById(R.id.cancelBtn).setOnClickListener(view -> dismiss());
        confirmBtn.setOnClickListener(view -> submit());
        pwdEt.setOnEditorActionListener((view, actionId, event) -> {
            // A hardware Enter delivers both a down and an up event. Both are consumed, but only
            // ACTION_UP submits, so one key press sends one request.
            if (event != null
                    && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                if (event.getAction() == KeyEvent.ACTION_UP) submit();
                return true;
            }
            // The soft keyboard's Done action submits directly.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit();
                return true;
            }
            return false;
        });
    }

    @Override
    public void show() {
        super.show();
        final Window window = getWindow();
        if (window != null) {
            // The width is the smaller of 500 dp and 90% of the screen; for example, at density 2
            // and 1080 px wide, that is min(1000, 972) = 972 px.
            final int maxWidth = (int) (500 * getContext().getResources().getDisplayMetrics().density);
            final int screenWidth = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.9f);
            window.setLayout(Math.min(maxWidth, screenWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void submit() {
        // Ignores taps and Enter presses while a request is already running.
        if (submitting) return;
        if (pwdEt.length() == 0) {
            pwdEt.setError(getContext().getString(R.string.shop_verify_hint));
            return;
        }
        // Without an action there is no menu id to verify, so the generic error is shown instead.
        if (action == null) {
            pwdEt.setError(getContext().getString(R.string.shop_verify_error));
            return;
        }
        setSubmitting(true);
        try {
            request = ShopVerifyManager.getInstance().verifyShopPwd(action.getMenuId(),
                    pwdEt.getText().toString(), status -> {
                        // Cleared first so a later dismiss does not cancel a call that has already
                        // finished.
                        request = null;
                        final Activity activity = getOwnerActivity();
                        // Returning here skips both the UI reset and the listener, so a result
                        // that arrives after dismissal is reported to nobody.
                        if (!isShowing() || activity != null && (activity.isFinishing() || activity.isDestroyed())) {
                            return;
                        }
                        setSubmitting(false);
                        if (status.success) {
                            dismiss();
                        } else {
                            pwdEt.setError(status.msg);
                            pwdEt.requestFocus();
                        }
                        // A local copy is used so the null check and the call see the same
                        // listener.
                        final OnVerifyActionListener actionListener = listener;
                        if (actionListener != null) {
                            actionListener.onVerifyAction(status.success, status.msg, action);
                        }
                    });
        } catch (RuntimeException e) {
            setSubmitting(false);
            final String message = getContext().getString(R.string.shop_verify_error);
            pwdEt.setError(message);
            final OnVerifyActionListener actionListener = listener;
            if (actionListener != null) actionListener.onVerifyAction(false, message, action);
        }
    }

    private void setSubmitting(boolean submitting) {
        this.submitting = submitting;
        pwdEt.setEnabled(!submitting);
        confirmBtn.setEnabled(!submitting);
        // The progress view is visible only while submitting.
        progress.setVisibility(submitting ? View.VISIBLE : View.GONE);
    }

    @Override
    public void dismiss() {
        if (request != null) {
            request.cancel();
        }
        request = null;
        // pwdEt is null if dismiss runs before onCreate, so hiding the keyboard is skipped.
        if (pwdEt != null) {
            final InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(pwdEt.getWindowToken(), 0);
            }
        }
        super.dismiss();
    }
}
