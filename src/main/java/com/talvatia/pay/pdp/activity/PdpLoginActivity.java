/*
 * Signs the device into an account and then routes to the main screen. If a login already exists,
 * the form is skipped entirely. The password is MD5-hex hashed into the shared UserLoginParams,
 * and UserLoginManager logs in asynchronously. A bind dialog can retry through loginAction with
 * the same raw input. On success the account is stored in private preferences, along with the raw
 * password when the box is checked, and these pre-fill the form next time.
 */
package com.talvatia.pay.pdp.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatia.pay.http.utils.Convert;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.activity.BaseActivity;
import com.talvatia.pay.saas.activity.MainActivityRouter;
import com.talvatia.pay.saas.dialog.LoginBindDialog;
import com.talvatia.pay.saas.dialog.SwitchUrlDialog;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.UserLoginManager;
import com.talvatia.pay.saas.params.UserLoginParams;

import java.util.Locale;

public final class PdpLoginActivity extends BaseActivity {
    /**
     * Holds the "account" and "password" keys that are read in onCreate and written after a
     * successful login.
     */
    private static final String PREFS = "self_queue_login";

    private TextView serialText;
    private EditText acountEditText;
    private EditText password;
    private CheckBox savePassBox;
    private Button loginButton;
    private TextView messageText;
    /**
     * loginWithAccount fills this object and retries reuse it, so a retry sends the same
     * credentials.
     */
    private final UserLoginParams loginParams = new UserLoginParams();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before setContentView, so none of the view fields are assigned on this path.
        if (LoginCtrl.getInstance().isLogin()) {
            MainActivityRouter.open(this);
            return;
        }
        LMAppConfig.resetUrlInfo();
        setContentView(R.layout.activity_pdp_login);

        serialText = findViewById(R.id.serialText);
        updateSerialText();
        acountEditText = findViewById(R.id.accountEdit);
        password = findViewById(R.id.passwordEdit);
        savePassBox = findViewById(R.id.rememberCheck);
        loginButton = findViewById(R.id.loginButton);
        messageText = findViewById(R.id.messageText);

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        acountEditText.setText(prefs.getString("account", ""));
        password.setText(prefs.getString("password", ""));
        // The box starts checked only when a saved password exists, because an unchecked save
        // stores an empty one.
        savePassBox.setChecked(!TextUtils.isEmpty(password.getText()));

        loginButton.setOnClickListener(v -> loginWithAccount());
        // The keyboard Done action logs in the same way the button does. Other actions are left to
        // default handling.
        password.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                loginWithAccount();
                return true;
            }
            return false;
        });
    }

    private void onSwitchUrlClicked(View v) {
        SwitchUrlDialog.show(this, which -> {
            LMAppConfig.resetUrlInfo();
            updateSerialText();
        });
    }

    private void loginWithAccount() {
        // Ignores taps while a request is pending, because loginAction disables the button until
        // its callback runs.
        if (!loginButton.isEnabled()) return;
        String account = acountEditText.getText().toString().trim();
        String inputPwd = password.getText().toString();
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(inputPwd)) {
            messageText.setText(R.string.required_fields);
            return;
        }
        // The hex digest is lowercased with Locale.ROOT so the result does not depend on the
        // device locale. Only the hash goes into loginParams, while the raw text is kept for
        // saving and for retries.
        String pwd = Convert.MD5EncodeToHex(inputPwd).toLowerCase(Locale.ROOT);
        loginParams.loginWithAccount(account, pwd);
        loginAction(inputPwd);
    }

    private void loginAction(String inputPwd) {
        loginButton.setEnabled(false);
        loginButton.setText(R.string.logging_in);
        messageText.setText("");
        UserLoginManager.getInstance().login(true, loginParams, status -> {
            // Drops a result that arrives while the activity is closing, so views that are going
            // away are never touched.
            if (isFinishing() || isDestroyed()) return;
            loginButton.setEnabled(true);
            loginButton.setText(R.string.login);
            if (!status.success) {
                // When the dialog handles the status, it may call loginAction again with the same
                // input, and no error is shown.
                if (LoginBindDialog.handle(this, status, loginParams,
                        () -> loginAction(inputPwd))) return;
                messageText.setText(status.msg);
                Toast.makeText(this, status.msg, Toast.LENGTH_LONG).show();
            } else if (TextUtils.isEmpty(LoginCtrl.getInstance().getUserModel().getShopId())) {
                // A successful login without a shop ID is undone: the login flag is cleared and a
                // message is shown.
                LoginCtrl.getInstance().setLogin(false);
                messageText.setText(R.string.pdp_shop_account_required);
            } else {
                LoginCtrl.getInstance().saveScreenInfo("PDP", "");
                // Preferences are saved before setLogin(true) and routing, and the password is
                // stored only when the box is checked.
                getSharedPreferences(PREFS, MODE_PRIVATE)
                        .edit()
                        .putString("account", loginParams.loginAccount)
                        .putString("password", savePassBox.isChecked() ? inputPwd : "")
                        .apply();
                LoginCtrl.getInstance().setLogin(true);
                MainActivityRouter.open(this);
            }
        });
    }

    private void updateSerialText() {
        // Also called after a URL switch, so the serial line is refreshed once LMAppConfig is
        // reset.
        serialText.setText(getString(R.string.device_serial, LMAppConfig.appSn));
    }

    /**
     * Blocking the back key keeps the login screen from being dismissed.
     */
    @Override protected boolean blockBackKey() { return true; }
}
