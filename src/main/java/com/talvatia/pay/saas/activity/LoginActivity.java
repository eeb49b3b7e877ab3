/*
 * Shows an account and password form, and restores the last account and any remembered password
 * from private SharedPreferences. It logs in through UserLoginManager, sending the password as a
 * lowercase MD5 hex string. On success it stores the account, stores the typed password only when
 * the remember box is checked, marks LoginCtrl as logged in and opens the main screen. On failure
 * LoginBindDialog may take over and retry; otherwise the message is shown inline and in a toast.
 */
package com.talvatia.pay.saas.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatia.pay.http.utils.Convert;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.dialog.LoginBindDialog;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.UserLoginManager;
import com.talvatia.pay.saas.params.UserLoginParams;

import java.util.Locale;

public final class LoginActivity extends BaseActivity {

    private static final String PREFS = "mxi_login";

    /**
     * One params object is reused for every attempt; loginWithAccount overwrites it before each
     * call, and the bind-dialog retry reuses it unchanged.
     */
    private final UserLoginParams loginParams = new UserLoginParams();
    private EditText acountEditText;
    private EditText password;
    private CheckBox savePassBox;
    private Button loginButton;
    private TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        acountEditText = findViewById(R.id.accountEdit);
        password = findViewById(R.id.passwordEdit);
        savePassBox = findViewById(R.id.rememberCheck);
        loginButton = findViewById(R.id.loginButton);
        messageText = findViewById(R.id.messageText);

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        acountEditText.setText(prefs.getString("account", ""));
        password.setText(prefs.getString("password", ""));
        // The box is restored from whether a password was stored, since an unchecked login stores
        // an empty one.
        savePassBox.setChecked(!TextUtils.isEmpty(password.getText()));

        loginButton.setOnClickListener(v -> loginWithAccount());
        password.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                loginWithAccount();
                return true;
            }
            return false;
        });
    }

    private void loginWithAccount() {
        String account = acountEditText.getText().toString().trim();
        String pwd = password.getText().toString();
        // Only the account is trimmed; the password is hashed exactly as typed.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(pwd)) {
            messageText.setText(R.string.required_fields);
            return;
        }
        // 登录密码使用小写 MD5 十六进制串。
        String md5Pwd = Convert.MD5EncodeToHex(pwd).toLowerCase(Locale.ROOT);
        loginParams.loginWithAccount(account, md5Pwd);
        // The typed password is passed along only so it can be stored on success.
        loginAction(pwd);
    }

    private void loginAction(String pwd) {
        // The button stays disabled until the callback runs, so a second tap cannot start another
        // login.
        loginButton.setEnabled(false);
        loginButton.setText(R.string.logging_in);
        messageText.setText("");
        UserLoginManager.getInstance().login(true, loginParams, result -> {
            loginButton.setEnabled(true);
            loginButton.setText(R.string.login);
            if (result.success) {
                getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                        .putString("account", loginParams.loginAccount)
                        .putString("password", savePassBox.isChecked() ? pwd : "")
                        .apply();
                LoginCtrl.getInstance().setLogin(true);
                MainActivityRouter.open(this);
                return;
            }
            // A true result means the dialog has taken over; its retry reruns loginAction with the
            // same params and password.
            if (LoginBindDialog.handle(this, result, loginParams,
                    () -> loginAction(pwd))) {
                return;
            }
            messageText.setText(result.msg);
            Toast.makeText(this, result.msg, Toast.LENGTH_LONG).show();
        });
    }
}
