package com.talvatia.pay.saas.dialog;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.params.UserLoginParams;

/**
 * Static helper that turns two bind-state login error codes into a confirm prompt.
 */
public final class LoginBindDialog {

    private LoginBindDialog() {
    }

    /**
     * If {@code status} is a recognized bind-state error, shows the corresponding
     * confirm dialog and returns {@code true}. Returns {@code false} otherwise.
     *
     * @param onConfirm invoked when the user confirms, after the params have been updated.
     */
    public static boolean handle(Activity activity, HttpStatus status, UserLoginParams params,
                                 Runnable onConfirm) {
        // Returns false without showing anything if there is no live activity or no status.
        if (activity == null || activity.isFinishing() || status == null) {
            return false;
        }
        boolean scanBind = false;
        boolean bindSign = false;
        // Exactly one of the two flags is set for a recognized code. Any other code returns false,
        // so the caller handles the error itself.
        if ("SAAS100001".equals(status.code)) {
            scanBind = true;
        } else if ("SAAS100002".equals(status.code)) {
            bindSign = true;
        } else {
            return false;
        }

        final boolean finalScanBind = scanBind;
        final boolean finalBindSign = bindSign;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.tips)
                .setMessage(status.msg)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    dialog.dismiss();
                    // The params are updated before onConfirm runs, so a retry sees the flags.
                    // Cancel leaves the params untouched.
                    params.setParams(finalScanBind, finalBindSign);
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                })
                .show();
        return true;
    }
}
