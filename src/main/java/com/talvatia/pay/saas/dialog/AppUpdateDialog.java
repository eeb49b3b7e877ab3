/*
 * Shows an update prompt that the back key and outside touches cannot close, with a title,
 * version, message, a primary button and an optional secondary button. All content is fixed at
 * construction. onCreate binds it to the layout, and onStart sizes the window. Either button
 * dismisses the dialog first and then runs its callback, if one was given.
 */
package com.talvatia.pay.saas.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.talvatia.pay.saas.R;

public final class AppUpdateDialog extends Dialog {

    private final CharSequence title;
    private final CharSequence version;
    private final CharSequence message;
    /**
     * A string resource id for the secondary button's label; 0 means the dialog has no secondary
     * button.
     */
    private final int secondaryTextRes;
    private final Runnable primaryAction;
    private final Runnable secondaryAction;

    public AppUpdateDialog(Activity activity, CharSequence title, CharSequence version,
                           CharSequence message, int secondaryTextRes, Runnable primaryAction,
                           Runnable secondaryAction) {
        super(activity);
        this.title = title;
        this.version = version;
        this.message = message;
        this.secondaryTextRes = secondaryTextRes;
        this.primaryAction = primaryAction;
        this.secondaryAction = secondaryAction;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, because window features cannot be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_app_update);

        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own background and shape show,
            // while the dim flag darkens the activity behind by 58%.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.58f;
            window.setAttributes(params);
        }

        TextView titleView = findViewById(R.id.updateDialogTitle);
        titleView.setText(title);
        TextView versionView = findViewById(R.id.updateDialogVersion);
        versionView.setText(version);
        TextView messageView = findViewById(R.id.updateDialogMessage);
        messageView.setText(message);

        Button primaryButton = findViewById(R.id.updateDialogPrimaryButton);
        primaryButton.setOnClickListener(v -> {
            // Dismissing before running the callback lets the callback show another dialog or
            // finish the activity without this one still on screen.
            dismiss();
            if (primaryAction != null) {
                primaryAction.run();
            }
        });

        Button secondaryButton = findViewById(R.id.updateDialogSecondaryButton);
        // When secondaryTextRes is 0, setText is never called with it, and the secondary callback
        // is never wired.
        if (secondaryTextRes == 0) {
            secondaryButton.setVisibility(View.GONE);
            // The spacer between the buttons is hidden too, so the primary button is not left with
            // an empty gap beside it.
            findViewById(R.id.updateDialogButtonSpace).setVisibility(View.GONE);
        } else {
            secondaryButton.setText(secondaryTextRes);
            secondaryButton.setOnClickListener(v -> {
                dismiss();
                if (secondaryAction != null) {
                    secondaryAction.run();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window == null) {
            return;
        }
        float density = getContext().getResources().getDisplayMetrics().density;
        // Width is the smaller of 460dp and the screen width minus 40dp, e.g. at density 3 on a
        // 1080px screen: min(1380, 960) = 960px.
        int maxWidth = (int) (460 * density);
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels - (int) (40 * density);
        window.setLayout(Math.min(maxWidth, screenWidth), WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
