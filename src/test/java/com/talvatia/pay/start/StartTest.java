/*
 * Drives the launcher start in two cases and checks which page ends up in front. Each test gets a
 * fresh runner, because JUnit makes a new instance for each test. Each test polls the runner with
 * run(ms): first a fixed wait before checking the top page, then short steps until a slower result
 * appears or a limit is reached. The second test logs in through UserLoginManager before
 * launching, so the same launch takes the logged-in path.
 */
package com.talvatia.pay.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.pdp.PdpTestSupport;
import com.talvatia.pay.pdp.activity.PdpTakeNumberActivity;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.activity.QRLoginActivity;
import com.talvatia.pay.saas.activity.SettingsActivity;
import com.talvatia.pay.saas.activity.WelcomeActivity;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.UserLoginManager;
import com.talvatia.pay.saas.params.UserLoginParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The program's start from its launcher, against the server stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The listener does nothing; the tests read runner.top() instead.
     */
    private final AppRunner runner = new AppRunner(app, activity -> { });

    @Before
    public void newProcess() throws Exception {
        PdpTestSupport.freshStart();   // the stand-ins, and the app's singletons as a new process has them
    }

    @After
    public void closeScreens() {
        runner.finishAll();
    }

    @Test
    public void freshDeviceGoesFromWelcomeToQrLoginWithItsCodeAndSerial() throws Exception {
        assertTrue(runner.launch() instanceof WelcomeActivity);
        runner.run(2500);
        Activity page = runner.top();
        // The failure message names the page actually in front, or null.
        assertTrue(String.valueOf(page), page instanceof QRLoginActivity);
        ImageView qr = page.findViewById(R.id.qrCodeView);
        // Up to 30 steps of 100 ms, so at most 3 s more, ending as soon as the QR image is set.
        for (int i = 0; i < 30 && qr.getDrawable() == null; i++) {
            runner.run(100);
        }
        assertNotNull(qr.getDrawable());
        String info = ((TextView) page.findViewById(R.id.appIntoTv)).getText().toString();
        assertTrue(info, info.contains(LMAppConfig.appSn));
    }

    @Test
    public void loggedInDeviceGoesStraightToTheTakeNumberPage() throws Exception {
        LMAppConfig.resetUrlInfo();   // as the login pages do for a logged-out device
        UserLoginParams params = new UserLoginParams();
        params.loginWithAccount("demo01", HttpParams.md5("123456"));
        params.bindToShop = true;
        // One-element array so the lambda can write to it; "no answer" left in a failure message
        // means the callback never ran.
        String[] answer = {"no answer"};
        UserLoginManager.getInstance().login(true, params, status -> answer[0] = status.code + " " + status.msg);
        // At most 50 × 100 ms = 5 s for the login to take effect.
        for (int i = 0; i < 50 && !LoginCtrl.getInstance().isLogin(); i++) {
            runner.run(100);
        }
        assertTrue(answer[0], LoginCtrl.getInstance().isLogin());

        assertTrue(runner.launch() instanceof WelcomeActivity);
        runner.run(3000);
        assertEquals(PdpTakeNumberActivity.class, runner.top().getClass());

        Activity page = runner.top();   // Back from Settings brings the page back to the front, resumed
        // page is held so that its lifecycle can be read after Settings closes.
        page.startActivity(new Intent(page, SettingsActivity.class));
        runner.run(500);
        // The top page here is Settings, so Back closes it and returns to page.
        runner.top().onBackPressed();
        runner.run(500);
        assertEquals(Lifecycle.State.RESUMED, ((LifecycleOwner) page).getLifecycle().getCurrentState());
    }
}
