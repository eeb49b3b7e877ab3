/*
 * Exercises PdpTakeNumberActivity on a 1280 by 800 landscape screen. Each test runs after
 * freshStart and a login, and starts once the page shows three area cards. It works only through
 * the views: keypad keys are found by label, cards by area name, and the waiting count is read
 * back by matching the card's text against the formatted string resource. Results are checked
 * through the requests the SaaS server recorded, the cashier prints, a network printer's jobs and
 * toasts. After each test the chosen language is forgotten and background work is stopped.
 */
package com.talvatia.pay.pdp;

import static com.talvatia.pay.pdp.PdpTestSupport.requests;
import static com.talvatia.pay.pdp.PdpTestSupport.run;
import static com.talvatia.pay.pdp.PdpTestSupport.texts;
import static com.talvatia.pay.pdp.PdpTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.talvatia.pay.pdp.activity.PdpTakeNumberActivity;
import com.talvatia.pay.pdp.view.QueueAdvertView;
import com.talvatia.pay.pdp.view.QueueLanguageDialog;
import com.talvatia.pay.device.SSDeviceManager;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.saas.setting.model.DeviceConfig;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.talvatia.pay.standins.SaasStandIn;
import com.talvatia.pay.standins.SaasState;
import com.talvatia.pay.standins.StandIns;
import com.talvatia.pay.standins.TicketPrinter;
import com.talvatia.pay.translate.I18nUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/**
 * The take-number page of a logged-in kiosk against the stand-ins: its cards, taking a number and its checks,
 * a call pushed over MQTT, the adverts and the language switch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TakeNumberPageTest {

    /**
     * Kept so a test can stop and restart the same activity; page and cards are reassigned by
     * showing whenever a page is read again.
     */
    private ActivityController<PdpTakeNumberActivity> controller;
    private PdpTakeNumberActivity page;
    private RecyclerView cards;

    @Before
    public void openPage() throws Exception {
        // freshStart must come first: it starts the servers login talks to and resets the login
        // manager.
        PdpTestSupport.freshStart();
        PdpTestSupport.login("demo01", "123456");
        controller = Robolectric.buildActivity(PdpTakeNumberActivity.class).setup();
        showing(controller.get());
    }

    @After
    public void shutDown() throws Exception {
        // Forgetting the chosen language comes before shutDown, so the next test follows the
        // system language.
        PdpTestSupport.followSystemLanguage();
        PdpTestSupport.shutDown();
    }

    private void showing(PdpTakeNumberActivity activity) throws InterruptedException {
        page = activity;
        cards = page.findViewById(R.id.queue_area_list);
        // Waits for both three adapter items and three laid-out children, because card() only
        // searches the children on screen.
        until("area cards", () -> cards.getAdapter().getItemCount() == 3 && cards.getChildCount() == 3);
    }

    @Test
    public void pageShowsShopAndAreaCardsAndRefreshesEveryMinute() throws Exception {
        assertEquals("Harbour Noodle House Pier Road", ((TextView) page.findViewById(R.id.shop_name)).getText().toString());
        ImageView logo = page.findViewById(R.id.shop_logo);
        until("shop logo", () -> logo.getDrawable() != null);
        List<String> small = texts(card("Small table"));
        // Small table's range is 1 to 2 guests; Large table has an open range from 5.
        assertTrue(small.toString(), small.contains(page.getString(R.string.pdp_area_guest_range, 1, 2)));
        assertTrue(texts(card("Large table")).contains(page.getString(R.string.pdp_area_guest_range_open, 5)));
        int waiting = waiting("Small table");
        // The estimate is eight minutes per waiting party: 3 waiting shows 24.
        assertTrue(small.contains(page.getString(R.string.pdp_area_estimate_time, waiting * 8)));

        // Lets the first loads settle so the baseline count excludes them; later(60_000) then
        // moves the clock a minute and a new load must follow.
        run(300);
        int loads = requests("queryQueueDetailList.action").size();
        PdpTestSupport.later(60_000);
        until("refresh after a minute", () -> requests("queryQueueDetailList.action").size() > loads);
    }

    @Test
    public void numberTakenOnTheKeypadIsIssuedAndSentToTheCashierWithNoPrinterReady() throws Exception {
        int waitingBefore = waiting("Medium table");
        int prints = StandIns.cashierPrints().size();
        // Pressing "3" on the keypad sets the guest count the ticket must carry.
        key("3");
        ((EditText) page.findViewById(R.id.phone_input)).setText("13800138000");
        page.findViewById(R.id.take_number_button).performClick();

        // With no printer configured after freshStart, the ticket goes to the cashier print list
        // instead.
        until("cashier print", () -> StandIns.cashierPrints().size() > prints);
        SaasStandIn.Recorded print = StandIns.cashierPrints().get(prints);
        JsonObject ticket = print.content;
        // "B" is the prefix of Medium table's numbers; the ticket's queueNum equals the waiting
        // count read before taking the number.
        assertTrue(ticket.get("queueCd").getAsString().startsWith("B"));
        assertEquals("Medium table", ticket.get("queueSetName").getAsString());
        assertEquals(3, ticket.get("guestsNum").getAsInt());
        assertEquals(String.valueOf(waitingBefore), ticket.get("queueNum").getAsString());
        List<JsonObject> issues = requests("batchInsertQueueInfo.action");
        // The phone is checked on the first queue entry of the latest issue request.
        JsonObject issued = issues.get(issues.size() - 1).getAsJsonArray("queueList").get(0).getAsJsonObject();
        assertEquals("13800138000", issued.get("phone").getAsString());
        assertEquals(page.getString(R.string.pdp_take_number_result_title), ShadowToast.getTextOfLatestToast());
        // A successful number clears the guest input.
        assertEquals("", ((EditText) page.findViewById(R.id.guest_count_input)).getText().toString());
        // The card only shows the higher count after the page reloads its areas.
        until("waiting count after the refresh", () -> waiting("Medium table") == waitingBefore + 1);
    }

    @Test
    public void numberIsPrintedOnTheConfiguredPrinterInsteadOfTheCashier() throws Exception {
        TicketPrinter printer = StandIns.printer();
        printer.clear();
        DeviceConfig config = SSAppConfig.getDeviceConfig();
        // The saved device config and SSDeviceManager's live host are both set, so the page takes
        // the network path.
        config.setTicketDevice(DeviceConnectType.NETWORK.getValue());
        config.setNetTicket("127.0.0.1");
        SSDeviceManager.getInstance().networkTicketPrintHost("127.0.0.1");
        int prints = StandIns.cashierPrints().size();
        key("5");
        page.findViewById(R.id.take_number_button).performClick();

        until("printed ticket", () -> printer.jobs().size() == 1);
        List<SaasState.QueueRecord> records = StandIns.saas().state().records();
        String number = records.get(records.size() - 1).queueCd;
        // The job bytes are decoded as GB2312 and must contain the number the server last
        // recorded; the cashier print count staying put shows nothing went there.
        assertTrue(number, TicketPrinter.text(printer.jobs().get(0), Charset.forName("GB2312")).contains(number));
        assertEquals(prints, StandIns.cashierPrints().size());
    }

    @Test
    public void takingANumberChecksGuestsPhoneAndEmail() throws Exception {
        int issues = requests("batchInsertQueueInfo.action").size();
        Button take = page.findViewById(R.id.take_number_button);
        // With no guests entered the button starts disabled.
        assertTrue(!take.isEnabled());
        key("0");
        take.performClick();
        // A guest count of 0 is refused with a toast.
        assertEquals(page.getString(R.string.pdp_guest_count_required), ShadowToast.getTextOfLatestToast());

        // Clears the 0 before entering 2 guests.
        key(page.getString(R.string.pdp_key_clear));
        key("2");
        EditText phone = page.findViewById(R.id.phone_input);
        // A seven-digit phone is refused.
        phone.setText("1380013");
        take.performClick();
        assertEquals(page.getString(R.string.pdp_phone_invalid), ShadowToast.getTextOfLatestToast());

        // Emptying the phone leaves only the malformed email to be refused.
        phone.setText("");
        ((EditText) page.findViewById(R.id.email_input)).setText("guest@");
        take.performClick();
        assertEquals(page.getString(R.string.pdp_email_invalid), ShadowToast.getTextOfLatestToast());
        // Half a second later still no issue request was sent for any of the three attempts.
        run(500);
        assertEquals(issues, requests("batchInsertQueueInfo.action").size());
    }

    @Test
    public void callPushedOverMqttUpdatesTheCardAndIsAcknowledged() throws Exception {
        // MQTT must be connected before the call is pushed, or the page would miss it.
        until("MQTT connected", () -> MqttManager.getInstance().isConnected());
        key("1");
        page.findViewById(R.id.take_number_button).performClick();
        // The disabled button and emptied guest input together show the ticket was issued and the
        // form reset.
        until("ticket issued", () -> !page.findViewById(R.id.take_number_button).isEnabled()
                && "".equals(((EditText) page.findViewById(R.id.guest_count_input)).getText().toString()));
        int acks = requests("updateReplyState.action").size();

        List<SaasState.QueueRecord> records = StandIns.saas().state().records();
        SaasState.QueueRecord ticket = records.get(records.size() - 1);
        // Area 101 is the Small table card the call should reach.
        assertEquals(101, ticket.queueSetId);
        SaasState.QueueRecord called = StandIns.saas().setQueueState(ticket.id, "01");   // the cashier calls it
        // The card's call-number field shows the called ticket's number.
        until("called number on the card", () -> called.queueCd.equals(
                ((TextView) card("Small table").findViewById(R.id.area_call_number)).getText().toString()));
        until("acknowledged", () -> requests("updateReplyState.action").size() > acks);
        JsonObject ack = requests("updateReplyState.action").get(acks);
        // The acknowledgement lists exactly one message id, the pushed call.
        assertTrue(ack.get("mqttIdList").toString(), ack.getAsJsonArray("mqttIdList").size() == 1);
    }

    @Test
    public void advertsAreDownloadedOnceAndShownInTurn() throws Exception {
        QueueAdvertView adverts = page.findViewById(R.id.advertising_area);
        File cache = new File(page.getCacheDir(), "queue_adverts");
        // The shown advert is identified by its content description.
        until("first advert", () -> "Hand-pulled noodles".contentEquals(String.valueOf(adverts.getContentDescription())));
        File[] files = cache.listFiles();
        // Two adverts give two files in the queue_adverts cache directory.
        assertEquals(2, files.length);
        long[] written = {files[0].lastModified(), files[1].lastModified()};
        // Six seconds on the app's clock moves the view to the second advert.
        PdpTestSupport.later(6_000);
        until("second advert", () -> "Seasonal broth".contentEquals(String.valueOf(adverts.getContentDescription())));

        // Waiting over a second means a rewritten file would get a different lastModified even
        // where file times have one-second resolution.
        Thread.sleep(1_100);
        // Restarting the page must show the adverts again from the cache: the file count and both
        // times stay unchanged, so nothing was downloaded twice.
        controller.stop().start();
        until("adverts again", () -> adverts.getVisibility() == View.VISIBLE
                && "Hand-pulled noodles".contentEquals(String.valueOf(adverts.getContentDescription())));
        assertEquals(2, cache.listFiles().length);
        assertEquals(written[0], files[0].lastModified());
        assertEquals(written[1], files[1].lastModified());
    }

    @Test
    @Config(qualifiers = "zh-rCN-w1280dp-h800dp-land")
    public void languageDialogSwitchesThePageAndTheRequestsToEnglish() throws Exception {
        TextView language = page.findViewById(R.id.language_switch);
        // Under zh-rCN the switch shows the Chinese name.
        assertEquals("简体中文", language.getText().toString());
        language.performClick();
        run(100);
        QueueLanguageDialog dialog = (QueueLanguageDialog) page.getSupportFragmentManager().findFragmentByTag("queue_language");
        assertNotNull(dialog);
        LinearLayout options = dialog.requireView().findViewById(R.id.queue_language_options);
        assertEquals(Arrays.asList("简体中文", "English"), texts(options));
        EditText search = dialog.requireView().findViewById(R.id.queue_language_search);
        // A search with no match leaves only the no-results text.
        search.setText("xyz");
        assertEquals(Arrays.asList(page.getString(R.string.pdp_language_no_results)), texts(options));
        search.setText("eng");
        // "eng" leaves English as the only option, so child 0 is English.
        options.getChildAt(0).performClick();
        dialog.requireView().findViewById(R.id.queue_language_confirm).performClick();
        run(300);

        // The page is read again after the switch and waits for its cards.
        showing(controller.get());
        assertEquals("English", ((TextView) page.findViewById(R.id.language_switch)).getText().toString());
        assertEquals("Get a number", ((Button) page.findViewById(R.id.take_number_button)).getText().toString());
        List<JsonObject> loads = requests("queryQueueDetailList.action");
        // The latest area load after the switch asks for language "en".
        assertEquals("en", loads.get(loads.size() - 1).get("language").getAsString());

        // A restart: the system is still Chinese and the process has forgotten the choice; the start restores it.
        PdpTestSupport.followSystemLanguage();
        // Returning the qualifiers to Chinese and reinitialising I18nUtils puts the app back on
        // the system language before the new page starts.
        RuntimeEnvironment.setQualifiers("zh-rCN-w1280dp-h800dp-land");
        I18nUtils.init(RuntimeEnvironment.getApplication());
        showing(Robolectric.buildActivity(PdpTakeNumberActivity.class).setup().get());
        assertEquals("Get a number", ((Button) page.findViewById(R.id.take_number_button)).getText().toString());
    }

    /**
     * Clicks the first keypad child whose text equals the label; every child must be a Button, and
     * a missing label fails the test.
     */
    private void key(String label) {
        GridLayout keypad = page.findViewById(R.id.number_keyboard);
        for (int i = 0; i < keypad.getChildCount(); i++) {
            Button key = (Button) keypad.getChildAt(i);
            if (label.equals(key.getText().toString())) {
                key.performClick();
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }

    /**
     * Only laid-out children are searched, so a card scrolled off screen is not found.
     */
    private View card(String area) {
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            if (area.equals(((TextView) card.findViewById(R.id.area_name)).getText().toString())) {
                return card;
            }
        }
        throw new AssertionError("no card " + area);
    }

    /** The waiting count the card shows. */
    private int waiting(String area) {
        String shown = ((TextView) card(area).findViewById(R.id.area_waiting)).getText().toString();
        for (int n = 0; n < 1000; n++) {
            if (page.getString(R.string.pdp_area_calling_status, n).equals(shown)) {
                return n;
            }
        }
        throw new AssertionError(shown);
    }
}
