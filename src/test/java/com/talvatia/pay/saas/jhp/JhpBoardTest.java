package com.talvatia.pay.saas.jhp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.pdp.PdpTestSupport;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.activity.JHPMainActivity;
import com.talvatia.pay.saas.activity.MainActivityRouter;
import com.talvatia.pay.saas.dialog.WsIpDialog;
import com.talvatia.pay.saas.jhp.adapter.OrderGridAdapter;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.UserLoginManager;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.talvatia.pay.saas.params.UserLoginParams;
import com.talvatia.pay.saas.tcp.JhpTcpClient;
import com.talvatia.pay.saas.test.ScreenSupport;
import com.talvatia.pay.standins.LanCashier;
import com.talvatia.pay.standins.StandIns;
import com.talvatia.pay.start.AppRunner;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Order pickup board (JHP) from a login of the pickup counter, against the LAN cashier, MQTT and SaaS stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class JhpBoardTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppRunner runner = new AppRunner(app, activity -> { });
    /**
     * The cashier shared through StandIns; tests add, ready and pick up orders on it.
     */
    private LanCashier lan;
    /**
     * Set while a test has the cashier stopped, so tearDown starts it again even when the test
     * fails midway.
     */
    private boolean lanStopped;

    @Before
    public void setUp() throws Exception {
        ScreenSupport.freshStart();
        lan = StandIns.lanCashier();
        ScreenSupport.deviceAddress(app, "127.0.0.1");
    }

    @After
    public void tearDown() throws Exception {
        JhpTcpClient.get().stop();
        runner.finishAll();
        if (lanStopped) lan.start(StandIns.LAN_CASHIER_PORT);
        // Every code any test adds is marked picked up; a code that is already gone throws
        // IllegalArgumentException, which is ignored.
        for (String code : new String[]{"A101", "B202", "D404"}) {
            try {
                lan.orderPickedUp(code);
            } catch (IllegalArgumentException notOnTheBoard) {
                // already gone
            }
        }
        PdpTestSupport.shutDown();
    }

    @Test
    public void qrLoginOfThePickupCounterShowsLanAndMqttOrdersAndCallsTheReadyOne() throws Exception {
        // Recording starts before launch so the first call is captured; entries come out as
        // folder/file paths, as the expected list shows.
        List<String> played = ScreenSupport.recordAudio(app, "sound", "soundComm");
        // The cashier IP is saved before launch, so the board has an address to connect to once
        // logged in.
        WsIpDialog.saveIp(app, "127.0.0.1");
        runner.launch();
        runner.run(2500);
        // The phone confirms the QR login as kiosk2, whose shop the server shows as JHP, and the
        // test then waits for JHPMainActivity.
        StandIns.phoneLogin(LMAppConfig.appSn, "kiosk2", "666666");
        waitFor(() -> runner.top() instanceof JHPMainActivity, 15000);
        JHPMainActivity board = (JHPMainActivity) runner.top();
        waitFor(() -> board.findViewById(R.id.jhpDecorationBoard).getVisibility() == View.VISIBLE, 5000);

        // B202 is added with status "03" and A101 with "00"; only A101 is made ready and pushed,
        // so A101 must land in the pickup grid and B202 stay in making.
        lan.addOrder("B202", "03");
        lan.addOrder("A101", "00");
        JsonObject ready = lan.orderReady("A101");
        // The ready message is kept so the identical board can be pushed again later to test a
        // repeat call.
        lan.push(lan.board(ready));
        waitFor(() -> codes(board, R.id.pickupGrid).equals(Collections.singletonList("A101")), 5000);
        assertEquals(Collections.singletonList("B202"), codes(board, R.id.makingGrid));
        waitFor(() -> played.contains("sound/tran_number_get_goods_0.mp3"), 20000);
        runner.run(1000);
        // The call is seven clips: the start chime, sound/paytype_diannei.mp3, the letter a, one
        // clip per digit of 101 (1, 0, 1) and the pickup phrase.
        assertEquals(Arrays.asList("soundComm/tran_start.mp3", "sound/paytype_diannei.mp3", "soundComm/a.mp3",
                "sound/tran_1.mp3", "sound/tran_0.mp3", "sound/tran_1.mp3", "sound/tran_number_get_goods_0.mp3"), played);
        // After a 3 s gap the same ready board is pushed again, and the list must reach 14, which
        // is the same seven clips played twice.
        runner.run(3000);
        lan.push(lan.board(ready));
        waitFor(() -> played.size() == 14, 20000);

        waitFor(() -> MqttManager.get(app).isConnected(), 10000);
        runner.run(1000);
        // board(null) gives a board message with no ready order; C303 is added to its workList
        // with status "03" and pushed from SaaS with toObject "00", and the making grid must then
        // hold C303 alone.
        JsonObject cloud = JsonParser.parseString(lan.board(null)).getAsJsonObject();
        cloud.add("workList", JsonParser.parseString("[{\"orderNo\":\"M1\",\"mealCode\":\"C303\",\"status\":\"03\",\"channelType\":\"16\"}]"));
        cloud.addProperty("toObject", "00");
        StandIns.saas().push(LMAppConfig.appSn, cloud);
        waitFor(() -> codes(board, R.id.makingGrid).equals(Collections.singletonList("C303")), 20000);

        // Switching to CDP and then back to JHP by remote action 10 must end on a page whose class
        // name starts with the mode, and that page must again show A101 for pickup.
        for (String mode : new String[]{"CDP", "JHP"}) {
            JsonObject extra = new JsonObject();
            extra.addProperty("modeType", mode);
            extra.addProperty("templateId", "T9001");
            StandIns.sendRemoteAction(LMAppConfig.appSn, 10, extra);
            waitFor(() -> runner.top() != null && runner.top().getClass().getSimpleName().startsWith(mode), 8000);
        }
        waitFor(() -> codes(runner.top(), R.id.pickupGrid).equals(Collections.singletonList("A101")), 5000);
    }

    @Test
    public void whenTheSavedCashierIsGoneTheBoardScansThenAsksForTheIp() throws Exception {
        // Logs in through UserLoginManager instead of the QR page, so the router can open the JHP
        // board directly.
        logIn("kiosk2", "666666");
        WsIpDialog.saveIp(app, "127.0.0.1");
        // The saved IP now points at a stopped cashier; lanStopped is set straight after so
        // tearDown restarts it even if an assert fails.
        lan.stop();
        lanStopped = true;
        MainActivityRouter.open(app);
        runner.run(500);
        assertTrue(runner.top() instanceof JHPMainActivity);
        // The board must fall back from the unreachable saved address to WsIpDialog, and up to 45
        // s of app time is allowed for the scan in between.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof WsIpDialog, 45000);

        // The cashier is back with order D404 before the IP is entered, so D404 must appear in the
        // making grid once the board connects through the dialog.
        lan.start(StandIns.LAN_CASHIER_PORT);
        lanStopped = false;
        lan.addOrder("D404", "00");
        WsIpDialog dialog = (WsIpDialog) ShadowDialog.getLatestDialog();
        String[] parts = {"127", "0", "0", "1"};
        int[] ids = {R.id.ipSeg1, R.id.ipSeg2, R.id.ipSeg3, R.id.ipSeg4};
        for (int i = 0; i < 4; i++) ((EditText) dialog.findViewById(ids[i])).setText(parts[i]);
        dialog.findViewById(R.id.confirmBtn).performClick();
        waitFor(() -> codes(runner.top(), R.id.makingGrid).contains("D404"), 20000);
    }

    @Test
    public void lanClientReadsMinaFramesAndBareJsonFromTheCashier() throws Exception {
        // CopyOnWriteArrayList lets the listener add messages while waitFor reads them, in case
        // the client calls back from its own thread.
        List<String> received = new CopyOnWriteArrayList<>();
        JhpTcpClient.get().addListener(new JhpTcpClient.Listener() {
            @Override public void onStateChanged(JhpTcpClient.State state, String reason) { }
            @Override public void onMessage(String json) { received.add(json); }
        });
        // The same exchange runs once with MINA frames and once with bare JSON; setRawJson
        // switches the cashier's output format.
        for (boolean raw : new boolean[]{false, true}) {
            lan.setRawJson(raw);
            received.clear();
            JhpTcpClient.get().connect("127.0.0.1", StandIns.LAN_CASHIER_PORT);
            // The first message after connecting is the initial board; the second must be the one
            // carrying B202.
            waitFor(() -> received.size() == 1, 5000);
            lan.addOrder("B202", "00");
            waitFor(() -> received.size() == 2 && received.get(1).contains("B202"), 5000);
            // B202 is removed and the client stopped, so the next round starts from an empty board
            // and a new connection.
            lan.orderPickedUp("B202");
            JhpTcpClient.get().stop();
        }
        // Leaves the shared cashier in framed mode for later tests.
        lan.setRawJson(false);
    }

    /**
     * Sends the MD5 of the password with bindToShop set, ignores the status callback and waits on
     * LoginCtrl instead.
     */
    private void logIn(String account, String password) throws Exception {
        UserLoginParams params = new UserLoginParams();
        params.loginWithAccount(account, HttpParams.md5(password));
        params.bindToShop = true;
        UserLoginManager.getInstance().login(true, params, status -> { });
        waitFor(() -> LoginCtrl.getInstance().isLogin(), 5000);
    }

    /**
     * Returns display codes in adapter order from the grid with that id; the cast fails unless the
     * grid's adapter is an OrderGridAdapter.
     */
    private static List<String> codes(android.app.Activity page, int gridId) {
        OrderGridAdapter adapter = (OrderGridAdapter) ((GridView) page.findViewById(gridId)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) out.add(adapter.getItem(i).getDisplayCode());
        return out;
    }

    /**
     * Same polling as in MenuBoardTest: 100 ms app steps up to maxMs, then a final check.
     */
    private void waitFor(BooleanSupplier condition, long maxMs) throws InterruptedException {
        for (long t = 0; t < maxMs && !condition.getAsBoolean(); t += 100) runner.run(100);
        assertTrue("timed out", condition.getAsBoolean());
    }
}
