/*
 * Shows a modal for download progress of a given version that the back key and outside touches
 * cannot close. The caller creates and shows it, then calls updateProgress repeatedly. onCreate
 * binds the views that updateProgress writes, and onStart sizes the window each time the dialog
 * starts. The cancel button only runs the supplied callback, so closing the dialog is left to that
 * callback or other caller code.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvatia.pay.saas.R;

public final class AppDownloadDialog extends Dialog {

    private final CharSequence version;
    /**
     * May be null, in which case the cancel button does nothing.
     */
    private final Runnable cancelAction;

    /**
     * Stays null until onCreate runs, which is what updateProgress checks before touching any
     * view.
     */
    private ProgressBar progressBar;
    private TextView percentText;
    private TextView detailText;

    public AppDownloadDialog(Activity activity, CharSequence version, Runnable cancelAction) {
        super(activity);
        this.version = version;
        this.cancelAction = cancelAction;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_app_download);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.58f;
            window.setAttributes(params);
        }

        TextView versionView = findViewById(R.id.downloadDialogVersion);
        versionView.setText(version);
        progressBar = findViewById(R.id.downloadDialogProgress);
        percentText = findViewById(R.id.downloadDialogPercent);
        detailText = findViewById(R.id.downloadDialogDetail);
        Button cancelButton = findViewById(R.id.downloadDialogCancelButton);
        // The listener does not dismiss the dialog itself.
        cancelButton.setOnClickListener(v -> {
            if (cancelAction != null) {
                cancelAction.run();
            }
        });
    }

    public void updateProgress(int percent, boolean indeterminate, CharSequence detail) {
        // Progress updates sent before the dialog is first shown are dropped rather than failing
        // on unbound views.
        if (progressBar == null) {
            return;
        }
        progressBar.setIndeterminate(indeterminate);
        // INVISIBLE rather than GONE keeps the percent label's space, so the layout does not shift
        // when switching modes.
        percentText.setVisibility(indeterminate ? View.INVISIBLE : View.VISIBLE);
        if (!indeterminate) {
            progressBar.setProgress(percent);
            percentText.setText(percent + "%");
        }
        detailText.setText(detail);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window == null) {
            return;
        }
        float density = getContext().getResources().getDisplayMetrics().density;
        // Width is 460dp capped at screen width minus 40dp, e.g. at density 2 on a 1080px screen:
        // min(920, 1000) = 920px.
        int maxWidth = (int) (460 * density);
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels - (int) (40 * density);
        window.setLayout(Math.min(maxWidth, screenWidth), WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
