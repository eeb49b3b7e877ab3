/*
 * Checks the background work of a logged-in kiosk against the StandIns server. That work is a
 * heartbeat when the take-number page opens and every three minutes after, the fetch and
 * acknowledgement of an MQTT message pushed before the page connected, and each remote action type
 * sent over MQTT. Each test starts with a new serial, a reset URL config and a demo01 login.
 * Progress is read from the server's request log and from the acknowledged flag it keeps for each
 * pushed message.
 */
package com.talvatia.pay.saas.login;

import static com.talvatia.pay.pdp.PdpTestSupport.follow;
import static com.talvatia.pay.pdp.PdpTestSupport.later;
import static com.talvatia.pay.pdp.PdpTestSupport.requests;
import static com.talvatia.pay.pdp.PdpTestSupport.run;
import static com.talvatia.pay.pdp.PdpTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.talvatia.pay.baselibrary.FULog;
import com.talvatia.pay.pdp.PdpTestSupport;
import com.talvatia.pay.pdp.activity.PdpLoginActivity;
import com.talvatia.pay.pdp.activity.PdpTakeNumberActivity;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.talvatia.pay.standins.SaasState;
import com.talvatia.pay.standins.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/** What runs while the kiosk is logged in: the heartbeat, MQTT make-up polling and the remote actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class LoginServicesTest {

    @Before
    public void loggedInNewDevice() throws Exception {
        PdpTestSupport.freshStart();
        LMAppConfig.initAppSn("SERVICES" + System.nanoTime());
        LMAppConfig.resetUrlInfo();   // as the app does after reading a new serial
        PdpTestSupport.login("demo01", "123456");
    }

    @After
    public void shutDown() {
        PdpTestSupport.shutDown();
    }

    @Test
    public void heartbeatEveryThreeMinutesAndMissedMessagesFetchedAndAcknowledged() throws Exception {
        JsonObject missed = new JsonObject();
        missed.addProperty("toObject", "51");
        missed.addProperty("actionType", 1);
        missed.addProperty("id", "1");
        // This message is pushed before any page exists; the test expects it to arrive through the
        // queryWaitReplyList poll, and the returned mqttId identifies it later.
        String mqttId = StandIns.saas().push(LMAppConfig.appSn, missed).get("mqttId").getAsString();

        Robolectric.buildActivity(PdpTakeNumberActivity.class).setup();
        until("first heartbeat", () -> requests("termHeartbeat.action").size() == 1);
        // The first heartbeat reports status "1" and mode "PDP"; after the remote logout, the last
        // one reports "0".
        assertEquals("1", requests("termHeartbeat.action").get(0).get("status").getAsString());
        assertEquals("PDP", requests("termHeartbeat.action").get(0).get("modeType").getAsString());
        // Advancing 5 s gives the make-up poll time to run.
        later(5_000);
        until("missed message fetched and acknowledged", () -> acknowledged(mqttId));
        assertTrue(requests("queryWaitReplyList.action").size() >= 1);

        // Another 180 s, the three minutes in the test name, must bring exactly one more
        // heartbeat.
        later(180_000);
        until("next heartbeat", () -> requests("termHeartbeat.action").size() == 2);
    }

    @Test
    public void remoteActionsOverMqtt() throws Exception {
        ActivityController<PdpTakeNumberActivity> page = Robolectric.buildActivity(PdpTakeNumberActivity.class).setup();
        until("MQTT connected", () -> MqttManager.getInstance().isConnected());

        JsonObject stale = new JsonObject();
        // Two logout actions (type 3) carry old timestamps: 7 minutes old by mqttSendTime and 61 s
        // old by sendTime. Both must be acknowledged while the kiosk stays logged in.
        stale.addProperty("mqttSendTime", System.currentTimeMillis() - 7 * 60_000L);
        String staleId = remote(3, stale);
        JsonObject late = new JsonObject();
        late.addProperty("sendTime", System.currentTimeMillis() - 61_000L);
        String lateId = remote(3, late);
        until("both acknowledged", () -> acknowledged(staleId) && acknowledged(lateId));
        assertTrue(LoginCtrl.getInstance().isLogin());

        // Type 2 must upload a log; the count before is kept so any new upload satisfies the wait.
        int uploads = StandIns.uploads().size();
        remote(2, null);
        until("log uploaded", () -> StandIns.uploads().size() > uploads);

        // Type 6 must clear the log directory, and the removal of an empty marker file there shows
        // that it did.
        File marker = new File(FULog.getLogDirectoryPath(), "marker.log");
        assertTrue(marker.createNewFile());
        remote(6, null);
        until("logs deleted", () -> !marker.exists());

        // Type 10 with mode PDP names the mode already shown, so the take-number page must still
        // be the one followed.
        JsonObject mode = new JsonObject();
        mode.addProperty("modeType", "PDP");
        String modeId = remote(10, mode);
        until("mode switched", () -> acknowledged(modeId));
        run(200);
        assertNotNull(follow(PdpTakeNumberActivity.class));

        // Type 3 without an old timestamp must log out and open the login page.
        remote(3, null);
        until("remote logout", () -> !LoginCtrl.getInstance().isLogin());
        run(200);
        assertNotNull(follow(PdpLoginActivity.class));
        page.pause().stop().destroy();   // the login page was started with CLEAR_TASK
        List<JsonObject> beats = requests("termHeartbeat.action");
        assertEquals("0", beats.get(beats.size() - 1).get("status").getAsString());
    }

    /**
     * Sends a remote action of the given type with optional extra fields and returns the mqttId
     * the server assigned.
     */
    private static String remote(int actionType, JsonObject extra) {
        return StandIns.sendRemoteAction(LMAppConfig.appSn, actionType, extra).get("mqttId").getAsString();
    }

    /**
     * Looks up the pushed message by mqttId; an id that was never pushed or is not yet
     * acknowledged gives false.
     */
    private static boolean acknowledged(String mqttId) {
        for (SaasState.Pushed pushed : StandIns.saas().state().pushed()) {
            if (pushed.mqttId.equals(mqttId)) {
                return pushed.acknowledged;
            }
        }
        return false;
    }
}
