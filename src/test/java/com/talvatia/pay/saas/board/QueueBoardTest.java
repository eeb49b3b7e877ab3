/*
 * Drives the queue board, PDPMainActivity opened by an explicit intent, against the SaaS, MQTT and
 * speech servers. The first test logs in, issues two tickets through QueueTicketIssuer and opens
 * the board. It then calls B and then A through StandIns and checks the current-call panel, the
 * sound files played in order, a request to the speech service, and the panel switching between
 * the two called numbers. The second test checks SpeechPlayer refuses a whole batch when one
 * number can't be spoken. waitFor and run advance real time and the main looper together so
 * network answers and timers both happen.
 */
package com.talvatia.pay.saas.board;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.talvatia.pay.pdp.PdpTestSupport;
import com.talvatia.pay.pdp.activity.PDPMainActivity;
import com.talvatia.pay.pdp.model.QueueArea;
import com.talvatia.pay.pdp.queue.QueueTicketIssuer;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.model.ShopQueuePrintModel;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.talvatia.pay.saas.test.ScreenSupport;
import com.talvatia.pay.saas.voice.SpeechItem;
import com.talvatia.pay.saas.voice.SpeechPlayer;
import com.talvatia.pay.standins.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Queue board (PDPMainActivity opened by intent) against the SaaS, MQTT and speech stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class QueueBoardTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void boardShowsClockAreasAndAnnouncesHoldsAndRotatesCalledNumbers() throws Exception {
        ScreenSupport.freshStart();
        // played collects the audio the app plays from these two asset folders, in order.
        List<String> played = ScreenSupport.recordAudio(app, "en_sound", "en_soundComm");
        PdpTestSupport.login("demo01", "123456");
        List<String> issued = new ArrayList<>();
        // Success and failure are both recorded, so the wait below ends either way.
        QueueTicketIssuer.Callback collect = new QueueTicketIssuer.Callback() {
            @Override public void onSuccess(ShopQueuePrintModel ticket) { issued.add(ticket.getQueueCd()); }
            @Override public void onFailure(String message) { issued.add(message); }
        };
        // Area 101 uses prefix A and area 102 prefix B, with 2 and 3 guests.
        new QueueTicketIssuer().issue(new QueueArea("101", "Small table", "A", ""), 2, "", "", collect);
        new QueueTicketIssuer().issue(new QueueArea("102", "Medium table", "B", ""), 3, "", "", collect);
        // Only the number of answers is awaited, not whether the issues succeeded.
        waitFor(() -> issued.size() == 2, 5000);

        ActivityController<PDPMainActivity> controller =
                Robolectric.buildActivity(PDPMainActivity.class, new Intent(app, PDPMainActivity.class)).setup();
        PDPMainActivity page = controller.get();
        // Large table appearing shows the areas have loaded.
        waitFor(() -> texts(page).contains("Large table") && MqttManager.get(app).isConnected(), 10000);
        run(1000);
        // Some text must look like a clock, for example "09:05:30".
        assertTrue(texts(page).toString(), texts(page).stream().anyMatch(t -> t.matches("\\d\\d:\\d\\d:\\d\\d")));

        String b = StandIns.callNext("B").queueCd;
        waitFor(() -> current(page).equals(Arrays.asList(b, "Medium table")), 8000);
        // An entry beginning "online:" shows the spoken part was fetched from the speech service;
        // the assets must have played before it, in the listed order.
        waitFor(() -> played.stream().anyMatch(p -> p.startsWith("online:")), 8000);
        assertEquals(Arrays.asList("en_soundComm/tran_start.mp3", "en_soundComm/b.mp3", "en_sound/tran_0.mp3",
                "en_sound/tran_0.mp3", "en_sound/tran_1.mp3"), played.subList(0, 5));
        assertTrue(StandIns.speech().requests().contains("en-US|" + page.getString(R.string.queue_please_dine)));

        String a = StandIns.callNext("A").queueCd;
        waitFor(() -> current(page).equals(Arrays.asList(a, "Small table")), 8000);
        // Nine seconds after A is shown it is still current; at eleven seconds the panel shows B;
        // ten seconds later it is back to A. The panel therefore alternates between the called
        // numbers.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(Arrays.asList(a, "Small table"), current(page));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList(b, "Medium table"), current(page));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList(a, "Small table"), current(page));
        // The activity is destroyed before shutDown stops MQTT and the other background work.
        controller.pause().stop().destroy();
        PdpTestSupport.shutDown();
    }

    @Test
    public void aNumberThatCannotBeSpokenIsRefusedBeforeAnythingPlays() {
        SpeechPlayer player = new SpeechPlayer(app);
        // The assertion expects enqueue to throw on "A-12" before anything in the batch plays.
        assertThrows(IllegalArgumentException.class, () -> player.enqueue(app,
                Arrays.asList(SpeechItem.asset("soundComm/tran_start.mp3"), SpeechItem.number("A-12"))));
        player.close();
    }

    private static List<String> texts(PDPMainActivity page) {
        return PdpTestSupport.texts(page.findViewById(R.id.queueBoardView));
    }

    /** The called number and its area, as the board's current-call panel shows them. */
    private static List<String> current(PDPMainActivity page) {
        List<String> texts = texts(page);
        // If the label is missing, indexOf gives -1 and the first two texts on the board are
        // returned instead.
        int label = texts.indexOf(page.getString(R.string.queue_current_call));
        return texts.subList(label + 1, label + 3);
    }

    /** Lets the app run until the condition holds, at most maxMs (real time passes too, so answers arrive). */
    private static void waitFor(BooleanSupplier condition, long maxMs) throws InterruptedException {
        // Checks the condition every 100 ms until maxMs, then asserts it once more so a timeout
        // fails the test.
        for (long t = 0; t < maxMs && !condition.getAsBoolean(); t += 100) run(100);
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void run(long ms) throws InterruptedException {
        // Sleeping lets background answers arrive; idling the looper for the same time runs what
        // they posted and any timers due.
        Thread.sleep(ms);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
