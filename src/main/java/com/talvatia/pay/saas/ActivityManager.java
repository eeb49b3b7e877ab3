/*
 * Eagerly created singleton that opens the shop password verification dialog for an activity. It
 * reports failure to the listener with a false result and the shop_verify_error text when the
 * activity is finishing or destroyed, the action is null, or building or showing the dialog
 * throws.
 */
package com.talvatia.pay.saas;

import android.app.Activity;

import com.talvatia.pay.saas.dialog.ShopVerifyDialog;
import com.talvatia.pay.saas.listener.OnVerifyActionListener;
import com.talvatia.pay.saas.model.VerifyMenuModel;

import java.util.Objects;

/**
 * Shows the shop password verification dialog.
 */
public final class ActivityManager {

    private static final ActivityManager INSTANCE = new ActivityManager();

    private ActivityManager() {
    }

    public static ActivityManager getInstance() {
        return INSTANCE;
    }

    public void verifyShopPwdDialog(Activity activity,
                                    VerifyMenuModel action,
                                    OnVerifyActionListener listener) {
        // A null activity throws here instead of reaching the listener, since the error text is
        // read from the activity.
        Objects.requireNonNull(activity, "activity");
        if (activity.isFinishing() || activity.isDestroyed() || action == null) {
            if (listener != null) {
                listener.onVerifyAction(false,
                        activity.getString(R.string.shop_verify_error),
                        action);
            }
            return;
        }
        try {
            ShopVerifyDialog dialog = new ShopVerifyDialog(activity);
            dialog.setOwnerActivity(activity);
            dialog.setAction(action);
            dialog.setOnVerifyActionListener(listener);
            dialog.show();
        } catch (RuntimeException ignored) {
            if (listener != null) {
                listener.onVerifyAction(false,
                        activity.getString(R.string.shop_verify_error),
                        action);
            }
        }
    }
}
