/*
 * Checks two rules of the menu board without the full device flow. The first is how
 * EmenuGoodsData.parse treats selling time slots and sold-out goods. The second is which status
 * text CDPMainActivity shows when the saved template id is empty or unusable. The first test
 * builds its time slots from the current hour, so one slot always covers now and another never
 * does. The second test saves screen info through LoginCtrl and then builds a fresh activity for
 * each case.
 */
package com.talvatia.pay.saas.cdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.talvatia.pay.pdp.PdpTestSupport;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.activity.CDPMainActivity;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.model.EmenuGoodsData;
import com.talvatia.pay.saas.test.ScreenSupport;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** The rules the menu board rests on: selling hours and sold-out goods, and a template it cannot show. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MenuRulesTest {

    @Test
    public void goodsOutsideTheirSellingHoursAreLeftOffAndSoldOutOnesStay() {
        // Splitting by half of the day keeps the slots valid whatever the clock says. Before noon,
        // "now" is 00:00-12:00 and "later" is 13:00-14:00; after noon, they are 12:00-23:59 and
        // 01:00-02:00.
        boolean morning = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12;
        String now = morning ? "00:00-12:00" : "12:00-23:59";
        String later = morning ? "13:00-14:00" : "01:00-02:00";
        // a slot that ends earlier than it starts runs past midnight
        String overnight = morning ? "18:00-12:00" : "12:00-06:00";
        // Goods 1 and 4 sell now and goods 2 does not; goods 3 has no slots but is marked sold
        // out. An empty list is passed as the second argument.
        EmenuGoodsData data = EmenuGoodsData.parse(JsonParser.parseString("{\"goodsInfoList\":["
                + "{\"goodsId\":1,\"goodsName\":\"Now\",\"goodsPrice\":100,\"sellTimeList\":[{\"sellTime\":\"" + now + "\"}]},"
                + "{\"goodsId\":2,\"goodsName\":\"Later\",\"goodsPrice\":100,\"sellTimeList\":[{\"sellTime\":\"" + later + "\"}]},"
                + "{\"goodsId\":3,\"goodsName\":\"Gone\",\"goodsPrice\":100,\"isSellOut\":\"1\"},"
                + "{\"goodsId\":4,\"goodsName\":\"Late\",\"goodsPrice\":100,\"sellTimeList\":[{\"sellTime\":\"" + overnight + "\"}]}]}"), Collections.emptyList());
        assertFalse(data.findGoods(1).soldOut);
        // Goods outside every selling slot are left out entirely rather than kept with a flag.
        assertNull(data.findGoods(2));
        assertTrue(data.findGoods(3).soldOut);
        assertFalse(data.findGoods(4).soldOut);
        // The count is 1 with four goods parsed and only goods 2 missing from findGoods.
        assertEquals(1, data.filteredGoodsCount());
    }

    @Test
    public void aMenuWithoutAUsableTemplateSaysWhy() throws Exception {
        // There is no @Before in this class, so only this test starts the app state, logs in and
        // later calls shutDown.
        ScreenSupport.freshStart();
        PdpTestSupport.login("demo01", "123456");
        // Cases are paired by index: the empty id expects decoration_template_id_empty, and T404
        // expects decoration_not_configured_hint.
        String[] templates = {"", "T404"};
        int[] messages = {R.string.decoration_template_id_empty, R.string.decoration_not_configured_hint};
        for (int k = 0; k < 2; k++) {
            LoginCtrl.getInstance().saveScreenInfo("CDP", templates[k]);
            ActivityController<CDPMainActivity> page = Robolectric.buildActivity(CDPMainActivity.class).setup();
            CDPMainActivity menu = page.get();
            TextView status = menu.findViewById(R.id.menuStatusText);
            int expected = messages[k];
            // The loop waits up to 50 rounds of 100 ms and stops as soon as the expected message
            // appears; if it never appears, the assert after it reports both texts.
            for (int i = 0; i < 50 && !status.getText().toString().equals(menu.getString(expected)); i++) idle(100);
            assertEquals(menu.getString(expected), status.getText().toString());
            assertEquals(View.VISIBLE, menu.findViewById(R.id.menuStatusLayout).getVisibility());
            // Each page is taken down before the next case, so two menu pages never run at once.
            page.pause().stop().destroy();
        }
        PdpTestSupport.shutDown();
    }

    /**
     * Sleeps in real time so background threads can progress, then advances the paused main looper
     * by the same time so posted and delayed main-thread work runs.
     */
    private static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
