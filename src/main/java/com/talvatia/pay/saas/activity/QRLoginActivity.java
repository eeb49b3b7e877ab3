/*
 * Shows a QR-code login screen. The code shown is built from the device serial and a verify code,
 * and UserLoginManager polls the scan state and reports back through this activity as its
 * OnQrLoginListener. When a scan is confirmed, the activity logs in and hands off to
 * MainActivityRouter. Most startup work waits for startupContinued, which becomes true on the
 * first onResume, so clicks and onStart do nothing before then. A banner rotates two bundled
 * images, and five taps on the logo re-read the device serial.
 */
package com.talvatia.pay.saas.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatia.pay.device.ext.ReadDeviceInfoAction;
import com.talvatia.pay.saas.BuildConfig;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.dialog.LoginBindDialog;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.UserLoginManager;
import com.talvatia.pay.saas.model.UserQrStateModel;
import com.talvatia.pay.saas.params.UserLoginParams;
import com.talvatia.pay.saas.util.QrCodeUtil;
import com.talvatia.pay.translate.I18nUtils;
import com.youth.banner.Banner;
import com.youth.banner.loader.ImageLoader;

import java.util.Arrays;

public final class QRLoginActivity extends BaseActivity implements UserLoginManager.OnQrLoginListener {

    private ImageView qrCodeView;
    private TextView qrLoginTv;
    private TextView qrTimeTv;
    private TextView buildTypeTv;
    private TextView appIntoTv;
    private Banner bannerView;
    /**
     * One params object is reused for every attempt; it is refilled from the confirmed scan state
     * before each login.
     */
    private final UserLoginParams loginParams = new UserLoginParams();
    private int logoClickCount;
    /**
     * False until continueStartup first runs from onResume; once set, it stays true for the life
     * of the activity.
     */
    private boolean startupContinued;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_login);
        // 未登录时重置 URL 配置
        if (!LoginCtrl.getInstance().isLogin()) {
            LMAppConfig.resetUrlInfo();
        }
        qrCodeView = findViewById(R.id.qrCodeView);
        qrLoginTv = findViewById(R.id.qrLoginTv);
        qrTimeTv = findViewById(R.id.qrTimeTv);
        buildTypeTv = findViewById(R.id.buildTypeTv);
        buildTypeTv.setVisibility(View.GONE);
        appIntoTv = findViewById(R.id.appIntoTv);
        bannerView = findViewById(R.id.bannerView);
        findViewById(R.id.qrCodeLayout).setOnClickListener(v -> {
            // A tap requests a fresh code only after startup, while logged out and while the
            // activity is alive.
            if (!startupContinued || LoginCtrl.getInstance().isLogin() || isFinishing() || isDestroyed()) {
                return;
            }
            updateLoginType();
        });
        // 连续点击 Logo 五次重新读取设备序列号
        findViewById(R.id.logoIv).setOnClickListener(v -> {
            if (!startupContinued) {
                return;
            }
            // Only API 29 and above count taps. Taps one to four just increment the count; the
            // fifth reaches 5, resets the count to 0 and re-reads the serial.
            if (Build.VERSION.SDK_INT > 28) {
                if (++logoClickCount == 5) {
                    logoClickCount = 0;
                    refreshDeviceSerial();
                }
            }
        });
        // Disabled until continueStartup runs.
        appIntoTv.setEnabled(false);
        appIntoTv.setOnClickListener(this::onAppIntoClick);
        updateBanner();
        updateTestInfo();
        showDeviceInfo();
        UserLoginManager.getInstance().setOnQrLoginListener(this);
    }

    private void refreshAll(int id) {
        updateTestInfo();
        showDeviceInfo();
        updateLoginType();
    }

    @Override protected void onStart() {
        super.onStart();
        // On first launch onStart runs before onResume, so startupContinued is still false and
        // nothing happens here. Only when the activity comes back to the foreground later does it
        // resume the banner and sync the query state.
        if (!startupContinued || LoginCtrl.getInstance().isLogin() || isFinishing()) {
            return;
        }
        bannerView.startAutoPlay();
        UserLoginManager.getInstance().syncQrQueryState();
    }

    @Override protected void onResume() {
        super.onResume();
        // If a login finished while the screen was in the background, the main page opens instead
        // of the QR flow.
        if (startupContinued && LoginCtrl.getInstance().isLogin()) {
            MainActivityRouter.open(this);
            return;
        }
        // continueStartup guards itself, so later resumes fall through without repeating startup.
        continueStartup();
    }

    @Override protected void onStop() {
        if (bannerView != null) {
            bannerView.stopAutoPlay();
        }
        super.onStop();
    }

    @Override protected void onDestroy() {
        UserLoginManager.getInstance().release();
        super.onDestroy();
    }

    @Override protected boolean blockBackKey() {
        return true;
    }

    private void continueStartup() {
        if (startupContinued || isFinishing() || isDestroyed()) {
            return;
        }
        startupContinued = true;
        appIntoTv.setEnabled(true);
        // An existing login skips the QR flow, and the banner and query are never started.
        if (LoginCtrl.getInstance().isLogin()) {
            MainActivityRouter.open(this);
            return;
        }
        bannerView.startAutoPlay();
        updateLoginType();
    }

    private void onAppIntoClick(View view) {
    }

    private void updateLoginType() {
        // The old code and countdown are cleared first, so an expired code is not left on screen
        // while a new one is requested.
        qrCodeView.setImageDrawable(null);
        qrLoginTv.setText(R.string.qr_login_hint);
        qrTimeTv.setText("");
        // The activity registers itself again before each query so that results come back to it.
        UserLoginManager.getInstance().setOnQrLoginListener(this);
        UserLoginManager.getInstance().startQrQuery();
    }

    @Override
    public void onQrLoginResult(boolean isWaitUserConfirm, CharSequence charSequence, UserQrStateModel userQrStateModel) {
        // A null status text keeps the previous text, and a null state model ends handling after
        // that text update.
        if (charSequence != null) {
            qrLoginTv.setText(charSequence);
        }
        if (userQrStateModel == null) return;
        // A newly created code is rendered as a 500-pixel bitmap of the login content built from
        // appSn and the verify code.
        if(userQrStateModel.isQrCreate){
            String qrValue = QrCodeUtil.loginContent(LMAppConfig.appSn, userQrStateModel.getVerifyCode());
            int qrSize = 500;
            qrCodeView.setImageBitmap(QrCodeUtil.bitmap(qrValue, qrSize));
        }
        // The verify code, certificate code and cashier id from the confirmed scan become the
        // login credentials.
        if (userQrStateModel.isLoginSuc()){
            loginParams.loginWithQr(userQrStateModel.getVerifyCode(), userQrStateModel.getCertificateCode());
            loginParams.loginAccount = userQrStateModel.getLoginCashierId();
            loginAction(userQrStateModel.getLoginCashierId());
        }
    }

    @Override
    public void onQrTimeChange(boolean isExpire, CharSequence charSequence) {
        // On expiry the code image and countdown are cleared and a waiting hint is shown. No new
        // code is requested here; updateLoginType requests one, for example when the QR area is
        // tapped.
        if (!isExpire) {
            qrTimeTv.setText(charSequence);
        } else {
            qrCodeView.setImageDrawable(null);
            qrLoginTv.setText(R.string.qr_waiting);
            qrTimeTv.setText("");
        }
    }

    private void loginAction(String cashierId) {
        qrLoginTv.setText(R.string.logging_in);
        // Failures go to LoginBindDialog first. If it handles one, it gets a retry that calls
        // loginAction again with the same cashier id. Otherwise a toast shows the message and a
        // new QR query starts. Success sets the login flag and opens the main page.
        UserLoginManager.getInstance().login(true, loginParams, status -> {
            if (!status.success) {
                if (LoginBindDialog.handle(this, status, loginParams, () -> loginAction(cashierId))) return;
                Toast.makeText(QRLoginActivity.this, status.msg, Toast.LENGTH_LONG)
                        .show();
                updateLoginType();
            } else {
                LoginCtrl.getInstance().setLogin(true);
                MainActivityRouter.open(this);
            }
        });
    }

    private void updateBanner() {
        bannerView.setBannerStyle(1);
        bannerView.setDelayTime(4000);
        // The banner images are drawable resource ids, so the loader casts each path to Integer.
        bannerView.setImageLoader(new ImageLoader() {
            @Override public void displayImage(Context context, Object path, ImageView imageView) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageResource(((Integer) path).intValue());
            }
        });
        bannerView.setImages(Arrays.asList(R.drawable.login_adv_01, R.drawable.login_adv_02));
        bannerView.start();
    }

    private void updateTestInfo() {
        // The environment name and an MQTT label are followed by three translated strings in a
        // fixed order.
        buildTypeTv.setText(LMAppConfig.getEnvironmentName()
                + "　MQTT："
                + I18nUtils.getString(com.talvatia.translateLib.R.string.yi_qi_yong)
                + I18nUtils.getString(com.talvatia.translateLib.R.string.urlpei_zhi_b)
                + I18nUtils.getString(com.talvatia.translateLib.R.string.jie_kou));
    }

    private void showDeviceInfo() {
        // Shows serial, version name, version code and manufacturer with model.
        appIntoTv.setText(getString(R.string.version_device_info, LMAppConfig.appSn,
                BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE,
                Build.MANUFACTURER + " " + Build.MODEL));
    }

    private void refreshDeviceSerial() {
        ReadDeviceInfoAction action = new ReadDeviceInfoAction();
        action.setOnReadDeviceListener((success, device) -> {
            if (!success) {
                return;
            }
            // The QR content embeds appSn, so after a new serial the URL info is reset, the shown
            // info refreshed and a new code requested.
            LMAppConfig.initAppSn(device.getAppSn());
            LMAppConfig.resetUrlInfo();
            showDeviceInfo();
            updateLoginType();
        });
        action.init(this,true);
    }

}
