/*
 * Drives the menu board end to end: it logs in, waits on the take-number page until MQTT is
 * connected, then sends remote action 10 to switch the mode to CDP with a template, and finally
 * inspects what the board actually paints. Drawn text is read by rendering the board view onto an
 * off-screen canvas and collecting Robolectric's recorded text draws, so the assertions see
 * painted strings rather than view state. Each later push is checked by comparing the StandIns
 * SaaS request log before and after it. All waiting advances the AppRunner in 100 ms steps, so the
 * app's work only progresses inside runner.run.
 */
package com.talvatia.pay.saas.cdp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.talvatia.pay.pdp.PdpTestSupport;
import com.talvatia.pay.pdp.activity.PdpTakeNumberActivity;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.activity.CDPMainActivity;
import com.talvatia.pay.saas.activity.MainActivityRouter;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.talvatia.pay.saas.test.ScreenSupport;
import com.talvatia.pay.standins.StandIns;
import com.talvatia.pay.start.AppRunner;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.BooleanSupplier;

/** Menu board (CDP) reached by an MQTT mode switch from the take-number page, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MenuBoardTest {

    /**
     * The Robolectric application that the runner and the static helpers all work on.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The empty callback means no per-activity hook is needed when the runner starts pages.
     */
    private final AppRunner runner = new AppRunner(app, activity -> { });

    @Before
    public void setUp() throws Exception {
        ScreenSupport.freshStart();
    }

    @After
    public void tearDown() throws Exception {
        ScreenSupport.clearAssignedScreen();
        runner.run(1000);
        runner.finishAll();
        PdpTestSupport.shutDown();
    }

    @Test
    public void modeSwitchOpensTheMenuThatShowsTemplateAndGoodsAndReloadsOnPushes() throws Exception {
        PdpTestSupport.login("demo01", "123456");
        MainActivityRouter.open(app);
        // The mode switch below travels over MQTT, so the test waits for the connection as well as
        // the page, then gives the app another second before sending.
        waitFor(() -> runner.top() instanceof PdpTakeNumberActivity && MqttManager.get(app).isConnected(), 10000);
        runner.run(1000);

        JsonObject mode = new JsonObject();
        mode.addProperty("modeType", "CDP");
        mode.addProperty("templateId", "T9001");
        // Action type 10 carries the mode switch; LoginServicesTest uses the same type to switch
        // to PDP.
        StandIns.sendRemoteAction(LMAppConfig.appSn, 10, mode);
        waitFor(() -> runner.top() instanceof CDPMainActivity, 8000);
        CDPMainActivity menu = (CDPMainActivity) runner.top();
        // The wait is keyed on a price string that only appears once goods are drawn, not just the
        // template; the board is then drawn once more for the remaining checks.
        waitFor(() -> drawn(menu).contains("$12.80(Regular) $15.80(Large)"), 8000);
        String board = drawn(menu);
        // drawn() joins every text draw with '|', so "Dan dan noodles|$10.80" only matches when
        // the name and its price are drawn in consecutive calls.
        assertTrue(board, board.contains("Today's noodles") && board.contains("Dan dan noodles|$10.80"));
        assertTrue(board, board.contains("Wonton soup") && board.contains("已售罄"));
        // Once a template is shown the status layout is GONE, unlike the error cases in
        // MenuRulesTest where it is VISIBLE.
        assertTrue(menu.findViewById(R.id.menuStatusLayout).getVisibility() == View.GONE);

        // Each push carries only a toObject code; every code must make the board fetch goods
        // again, and only "52" must also fetch the template again.
        for (String toObject : new String[]{"03", "06", "52"}) {
            // Both counts are taken before the push, so the wait compares against this round's
            // baseline; for example, with 1 goods request already logged, the wait ends at 2.
            int goods = requests("getEmenuGoodsInfoList.action");
            int templates = requests("queryDecorationInfoByTempId.action");
            JsonObject push = new JsonObject();
            push.addProperty("toObject", toObject);
            StandIns.saas().push(LMAppConfig.appSn, push);
            waitFor(() -> requests("getEmenuGoodsInfoList.action") > goods, 5000);
            // For "03" and "06" the template count must be unchanged; for "52" it must be exactly
            // one higher.
            assertTrue(toObject, requests("queryDecorationInfoByTempId.action") == templates + ("52".equals(toObject) ? 1 : 0));
        }
    }

    /**
     * Renders the board into an ARGB bitmap of its current laid-out size and returns every string
     * drawn, each followed by '|', in draw order; the view must already be laid out, since
     * Bitmap.createBitmap rejects a width or height of 0.
     */
    private static String drawn(CDPMainActivity menu) {
        View board = menu.findViewById(R.id.emenuBoardView);
        Canvas canvas = new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888));
        board.draw(canvas);
        StringBuilder texts = new StringBuilder();
        // The canvas shadow keeps a history of text draw calls, which is read here by index.
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) texts.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('|');
        return texts.toString();
    }

    /**
     * Counts recorded SaaS requests whose "path" equals the given path exactly, rescanning the
     * whole log on every call.
     */
    private static int requests(String path) {
        int n = 0;
        for (JsonObject r : StandIns.saas().requests()) if (path.equals(r.get("path").getAsString())) n++;
        return n;
    }

    /**
     * Checks the condition and steps the app 100 ms between checks, for at most maxMs of app time;
     * for example, 5000 allows up to 50 steps. The final assert checks once more, so a condition
     * that turns true on the last step still passes.
     */
    private void waitFor(BooleanSupplier condition, long maxMs) throws InterruptedException {
        for (long t = 0; t < maxMs && !condition.getAsBoolean(); t += 100) runner.run(100);
        assertTrue("timed out", condition.getAsBoolean());
    }
}
