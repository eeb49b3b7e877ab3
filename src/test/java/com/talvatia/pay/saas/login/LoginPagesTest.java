/*
 * Drives the QR login page and the account login page under Robolectric on a landscape 1280 × 800
 * screen, with StandIns playing the server and the phone. Before each test the app is started
 * fresh, given an unseen serial, and has its URL info reset; after each test
 * PdpTestSupport.shutDown runs. Tests act on views, then poll background work with until. They
 * advance time with run or later, and fetch the next started activity with follow. The phone side
 * scans, confirms or cancels a code for the current serial.
 */
package com.talvatia.pay.saas.login;

import static com.talvatia.pay.pdp.PdpTestSupport.follow;
import static com.talvatia.pay.pdp.PdpTestSupport.later;
import static com.talvatia.pay.pdp.PdpTestSupport.run;
import static com.talvatia.pay.pdp.PdpTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talvatia.pay.pdp.PdpTestSupport;
import com.talvatia.pay.pdp.activity.PdpLoginActivity;
import com.talvatia.pay.pdp.activity.PdpTakeNumberActivity;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.activity.MainActivityRouter;
import com.talvatia.pay.saas.activity.QRLoginActivity;
import com.talvatia.pay.saas.calc.AppCalcManager;
import com.talvatia.pay.saas.dialog.SwitchUrlDialog;
import com.talvatia.pay.standins.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** QR login and account login of a device new to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class LoginPagesTest {

    @Before
    public void newDevice() throws Exception {
        PdpTestSupport.freshStart();
        LMAppConfig.initAppSn("LOGIN" + System.nanoTime());
        // The reset must come after initAppSn, so the URL info is rebuilt for the new serial.
        LMAppConfig.resetUrlInfo();   // as the app does after reading a new serial
    }

    @After
    public void shutDown() {
        PdpTestSupport.shutDown();
    }

    @Test
    public void phoneConfirmingTheQrCodeLogsInAndOpensTheTakeNumberPage() throws Exception {
        QRLoginActivity page = Robolectric.buildActivity(QRLoginActivity.class).setup().get();
        ImageView qr = page.findViewById(R.id.qrCodeView);
        TextView countdown = page.findViewById(R.id.qrTimeTv);
        // The code image is fetched in the background, so the page only has a drawable once that
        // fetch completes.
        until("QR code", () -> qr.getDrawable() != null);
        // Either 180 or 179 is accepted, because one tick may already have passed by the time the
        // text is read.
        assertTrue(countdown.getText().toString().contains("180") || countdown.getText().toString().contains("179"));

        // The phone confirms with the demo01 credentials for this device's serial, which completes
        // the login the page is waiting on.
        StandIns.phoneLogin(LMAppConfig.appSn, "demo01", "123456");
        until("login", () -> LoginCtrl.getInstance().isLogin());
        // Running 200 ms lets the page start its next activity before follow looks for it.
        run(200);
        assertNotNull(follow(PdpTakeNumberActivity.class));
        assertEquals("S100101", LoginCtrl.getInstance().getUserModel().getShopId());
    }

    @Test
    public void cancelledOrExpiredQrCodeIsReplacedByANewOne() throws Exception {
        QRLoginActivity page = Robolectric.buildActivity(QRLoginActivity.class).setup().get();
        ImageView qr = page.findViewById(R.id.qrCodeView);
        until("QR code", () -> qr.getDrawable() != null);
        Drawable first = qr.getDrawable();

        TextView hint = page.findViewById(R.id.qrLoginTv);
        List<String> hints = new CopyOnWriteArrayList<>();
        // Every hint text is recorded, because the cancel message may be replaced before until
        // next checks the view.
        hint.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { hints.add(s.toString()); }
            @Override public void afterTextChanged(Editable s) { }
        });
        StandIns.saas().phoneScan(LMAppConfig.appSn, "demo01", "123456");
        until("scan shown", () -> hint.getText().toString().contains("demo01"));
        StandIns.saas().phoneCancel(LMAppConfig.appSn);
        // A new drawable instance, not just a non-null one, shows that the code was refreshed
        // after the cancel.
        until("code after cancel", () -> qr.getDrawable() != null && qr.getDrawable() != first);
        assertTrue(hints.toString(), hints.contains(page.getString(com.talvatia.translateLib.R.string.er_wei_ma_yi_qu_xiao_dzheng_zai_zi_dong_shua_xin)));
        Drawable second = qr.getDrawable();

        // Moving the clock 181 s passes the 180 s countdown shown on the page.
        later(181_000);
        until("code after expiry", () -> qr.getDrawable() != null && qr.getDrawable() != second);
        // The expired code must not simply be swapped back for the first one.
        assertNotSame(first, qr.getDrawable());
        // Neither the cancel nor the expiry may leave the device logged in.
        assertFalse(LoginCtrl.getInstance().isLogin());
    }

    @Test
    public void accountLoginConfirmsTheShopBindingAndRemembersTheAccount() throws Exception {
        PdpLoginActivity page = Robolectric.buildActivity(PdpLoginActivity.class).setup().get();
        ((EditText) page.findViewById(R.id.accountEdit)).setText("kiosk2");   // a shop the server shows as JHP
        ((EditText) page.findViewById(R.id.passwordEdit)).setText("666666");
        ((CheckBox) page.findViewById(R.id.rememberCheck)).setChecked(true);
        page.findViewById(R.id.loginButton).performClick();

        // This account makes the page ask for confirmation of the shop binding; login only
        // proceeds after the positive button.
        AlertDialog bind = awaitDialog();
        bind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("login after binding", () -> LoginCtrl.getInstance().isLogin());
        run(200);
        assertNotNull(follow(PdpTakeNumberActivity.class));
        until("shop sync", () -> !PdpTestSupport.requests("cashierSyncMerInfo.action").isEmpty());
        // The extra 500 ms lets the shop sync reply be applied before the screen type is read from
        // it.
        run(500);
        assertEquals("PDP", LoginCtrl.getInstance().getScreenType());

        // With the remember box ticked, logging out must bring back a login page with both fields
        // filled in.
        MainActivityRouter.logoutToQrLogin(page);
        PdpLoginActivity again = follow(PdpLoginActivity.class);
        assertEquals("kiosk2", ((EditText) again.findViewById(R.id.accountEdit)).getText().toString());
        assertEquals("666666", ((EditText) again.findViewById(R.id.passwordEdit)).getText().toString());
    }

    @Test
    public void accountLoginRefusesEmptyFieldsAndAnAccountWithoutShop() throws Exception {
        PdpLoginActivity page = Robolectric.buildActivity(PdpLoginActivity.class).setup().get();
        TextView message = page.findViewById(R.id.messageText);
        page.findViewById(R.id.loginButton).performClick();
        // Empty fields are refused at once, with no dialog and no server call before the message
        // appears.
        assertEquals(page.getString(R.string.required_fields), message.getText().toString());

        ((EditText) page.findViewById(R.id.accountEdit)).setText("boss");
        ((EditText) page.findViewById(R.id.passwordEdit)).setText("654321");
        page.findViewById(R.id.loginButton).performClick();
        // This account also gets the binding dialog, but accepting it ends in the refusal message
        // instead of a login.
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("refusal", () -> page.getString(R.string.pdp_shop_account_required).equals(message.getText().toString()));
        assertFalse(LoginCtrl.getInstance().isLogin());
        assertEquals(null, follow(PdpTakeNumberActivity.class));
    }

    @Test
    public void switchDialogSavesTheAmountLogSwitchAndReportsTheEnvironment() {
        PdpLoginActivity page = Robolectric.buildActivity(PdpLoginActivity.class).setup().get();
        List<Integer> reported = new CopyOnWriteArrayList<>();
        // The callback collects each reported environment value. Ticking the amount log box and
        // confirming must enable logging and report 2 exactly once.
        SwitchUrlDialog.show(page, reported::add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.amLogCb)).setChecked(true);
        dialog.findViewById(R.id.confirmBtn).performClick();
        assertTrue(AppCalcManager.getInstance().isEnableLog());
        assertEquals(List.of(2), reported);
    }

    /**
     * Polls until the latest dialog is a showing AlertDialog, then returns it. Both account-login
     * tests use it for the binding confirmation.
     */
    private static AlertDialog awaitDialog() throws InterruptedException {
        until("bind confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
