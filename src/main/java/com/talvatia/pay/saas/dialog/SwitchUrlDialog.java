/*
 * Lets the user toggle AppCalcManager logging and, when not logged in, choose one of three URL
 * data types stored in LMAppConfig. init sets the radio group and the checkbox from the current
 * config, and the radio listener keeps currentSelectUrl in step with the checked button. Confirm
 * always saves the log flag but saves the URL type only when the group is visible and a choice
 * exists. Every dismiss, cancel included, reports the URL type then in LMAppConfig.
 */
package com.talvatia.pay.saas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.calc.AppCalcManager;
import com.talvatia.pay.saas.login.LoginCtrl;

public final class SwitchUrlDialog extends Dialog implements View.OnClickListener {

    private RadioGroup urlTypeRg;
    private CheckBox amLogCb;
    /**
     * -1 means no type is chosen yet; confirm then leaves the stored type unchanged.
     */
    private int currentSelectUrl = -1;
    private OnSwitchListener listener;

    public SwitchUrlDialog(Context context) {
        super(context);
    }

    /**
     * Creates the dialog, attaches the listener and shows it in one call.
     */
    public static void show(Context context, OnSwitchListener listener) {
        SwitchUrlDialog dialog = new SwitchUrlDialog(context);
        dialog.setOnSwitchListener(listener);
        dialog.show();
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_switch_url);
        init();
    }

    private void init() {
        final TextView currentUrlTv = findViewById(R.id.currentUrlTv);
        urlTypeRg = findViewById(R.id.urlTypeRg);
        // When logged in, the group is INVISIBLE, which keeps its space but blocks saving a new
        // type on confirm.
        urlTypeRg.setVisibility(LoginCtrl.getInstance().isLogin() ? View.INVISIBLE : View.VISIBLE);
        amLogCb = findViewById(R.id.amLogCb);
        amLogCb.setChecked(AppCalcManager.getInstance().isEnableLog());

        findViewById(R.id.cancelBtn).setOnClickListener(this);
        findViewById(R.id.confirmBtn).setOnClickListener(this);

        final int urlType = LMAppConfig.getUrlDataType();
        currentUrlTv.setText(getContext().getString(R.string.current_environment,
                LMAppConfig.getEnvironmentName()));

        // 0: 测试环境, 1: 灰度环境, 2: 生产环境
        if (urlType == 2) {
            urlTypeRg.check(R.id.proUrlRb);
            currentSelectUrl = 2;
        } else if (urlType == 0) {
            urlTypeRg.check(R.id.testUrlRb);
            currentSelectUrl = 0;
        } else if (urlType == 1) {
            urlTypeRg.check(R.id.grayUrlRb);
            currentSelectUrl = 1;
        } else {
            // For any other stored value, the current-environment text is hidden, no radio button
            // is checked, and currentSelectUrl stays -1 until the user picks one.
            currentUrlTv.setVisibility(View.GONE);
        }

        urlTypeRg.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.testUrlRb) {
                currentSelectUrl = 0;
            } else if (checkedId == R.id.grayUrlRb) {
                currentSelectUrl = 1;
            } else if (checkedId == R.id.proUrlRb) {
                currentSelectUrl = 2;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancelBtn) {
            dismiss();
        } else if (v.getId() == R.id.confirmBtn) {
            AppCalcManager.getInstance().setEnableLog(amLogCb.isChecked());
            // The log flag above is saved even when the URL type is not.
            if (urlTypeRg.getVisibility() == View.VISIBLE && currentSelectUrl != -1) {
                LMAppConfig.setUrlDataType(currentSelectUrl);
                Toast.makeText(getContext(), R.string.switch_success, Toast.LENGTH_SHORT).show();
            }
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null) {
            // Reports the value read back from LMAppConfig, not currentSelectUrl, so a cancel or a
            // skipped save reports the unchanged type.
            listener.onSwitch(LMAppConfig.getUrlDataType());
        }
    }

    public interface OnSwitchListener {
        void onSwitch(int urlDataType);
    }
}
