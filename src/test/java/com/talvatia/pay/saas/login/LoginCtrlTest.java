/*
 * Checks LoginCtrl's persisted login. It covers what init restores after a simulated restart, that
 * shop and merchant reach the HTTP sign parameters, what logout clears, and that
 * syncShopInfoOnStartup tolerates an unreachable server. The second test points
 * LOCAL_HOST_PROPERTY at a port nobody listens on and restores the property in finally.
 */
package com.talvatia.pay.saas.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.config.EnvironmentManager;
import com.talvatia.pay.saas.http.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LoginCtrlTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * LoginCtrl is a singleton, so its state outlives a single test; each test saves what it later
     * reads.
     */
    private final LoginCtrl ctrl = LoginCtrl.getInstance();

    @Test
    public void loginSurvivesRestartAndRequestsCarryTheShop() {
        ctrl.saveScreenInfo("CDP", "T9");   // the QR state saves the screen before the login answer
        ctrl.saveUserInfo(JsonParser.parseString("{\"cashierId\":\"c1\",\"mchntCd\":\"M1\",\"shopId\":\"S1\"}"));
        ctrl.setLogin(true);

        // Calling init again stands for a restart: login, screen and user must be rebuilt from
        // what the save calls stored.
        ctrl.init(app);   // restart
        assertTrue(ctrl.isLogin());
        assertEquals("CDP", ctrl.getScreenType());
        assertEquals("T9", ctrl.getTemplateId());
        // Shop and merchant land in the shared HTTP sign parameters, so requests signed after init
        // carry them.
        assertEquals("S1", HttpUtils.getHttpParams().signHashMap.get("shopId"));
        assertEquals("M1", HttpUtils.getHttpParams().signHashMap.get("mchntCd"));

        // Logout must clear both the stored user and LMAppConfig.shopId; after init, the model
        // reports an empty shop id rather than null.
        ctrl.logout();
        ctrl.init(app);
        assertFalse(ctrl.isLogin());
        assertEquals("", ctrl.getUserModel().getShopId());
        assertNull(LMAppConfig.shopId);
    }

    @Test
    public void shopSyncCallsBackOnceAndKeepsTheUserWhenTheServerIsDown() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a port that was just free, so connections
        // to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        String setting = System.getProperty(EnvironmentManager.LOCAL_HOST_PROPERTY);
        System.setProperty(EnvironmentManager.LOCAL_HOST_PROPERTY, "127.0.0.1:" + port);
        try {
            ctrl.saveUserInfo(JsonParser.parseString("{\"cashierId\":\"c1\",\"shopId\":\"S1\",\"shopName\":\"Pier\"}"));
            ctrl.setLogin(true);
            AtomicInteger calls = new AtomicInteger();
            // The callback counter must reach exactly 1 and stay there.
            ctrl.syncShopInfoOnStartup(calls::incrementAndGet);
            // Polls up to 100 times at 50 ms (5 s in all), idling the main looper each time so a
            // callback posted to the main thread gets to run.
            for (int i = 0; i < 100 && calls.get() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The extra 200 ms and idle give a second callback time to arrive, so the assert
            // catches a double call.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, calls.get());
            // A failed sync keeps the login and the saved shop name.
            assertTrue(ctrl.isLogin());
            assertEquals("Pier", ctrl.getUserModel().getShopName());
        } finally {
            if (setting == null) {
                System.clearProperty(EnvironmentManager.LOCAL_HOST_PROPERTY);
            } else {
                System.setProperty(EnvironmentManager.LOCAL_HOST_PROPERTY, setting);
            }
        }
    }
}
