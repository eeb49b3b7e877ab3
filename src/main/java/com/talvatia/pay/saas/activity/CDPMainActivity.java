/*
 * Menu screen: once a decoration template loads it is handed to DecorationBoardView, then goods
 * for the template's goods IDs are fetched through EmenuGoodsManager and layered on the board.
 * Goods refresh from a five-minute self-reposting Runnable that runs between onStart and onStop
 * and from MQTT product-count and product-sync messages; an MQTT template refresh reloads the
 * decoration silently. Only one goods request runs at a time: a refresh arriving meanwhile sets
 * pendingRefresh and is replayed once when finishGoodsRequest completes. goodsGeneration discards
 * stale goods callbacks the same way the base class guards decoration loads, and the loading or
 * error overlay is shown only while no decoration is displayed.
 */
package com.talvatia.pay.saas.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.EmenuGoodsManager;
import com.talvatia.pay.saas.model.DecorationData;
import com.talvatia.pay.saas.model.EmenuGoodsData;
import com.talvatia.pay.saas.mqtt.MqttDefaultHandler;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.talvatia.pay.saas.view.DecorationBoardView;
import com.talvatia.pay.translate.I18nUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * 菜单屏：通过 {@code DecorationBoardView} 渲染装修模板并叠加菜单商品数据，
 * 定时以及收到 MQTT 消息时刷新商品。
 */
public final class CDPMainActivity extends BaseDecorationActivity implements MqttDefaultHandler.Listener {

    /**
     * 5 × 60 × 1000 = 300000 ms between periodic refreshes.
     */
    private static final long REFRESH_INTERVAL_MS = 5L * 60L * 1000L;

    /**
     * Bound to the main looper, so the periodic refresh runs on the UI thread alongside the view
     * updates.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EmenuGoodsManager goodsManager = new EmenuGoodsManager();
    private DecorationBoardView boardView;
    private View statusLayout;
    private TextView statusTitle;
    private TextView statusText;
    private TextView statusPath;

    private DecorationData decorationData;
    /** 商品请求进行中时收到的刷新，待本次请求结束后重放 */
    private boolean pendingRefresh;
    /**
     * True from the start of a goods load until finishGoodsRequest runs for the current
     * generation, or until clearDecorationData resets it.
     */
    private boolean goodsRequesting;
    /**
     * Captured by each goods load; any bump makes that load's callbacks return without touching
     * state.
     */
    private int goodsGeneration;

    private final Runnable periodicRefresh = new Runnable() {
        @Override
        public void run() {
            // This refresh reposts itself, so it repeats until removed in onStop or onDestroy.
            // With no decoration yet it retries the template; otherwise it is silent.
            requestGoods(true);
            handler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cdp_main);

        boardView = findViewById(R.id.emenuBoardView);
        statusLayout = findViewById(R.id.menuStatusLayout);
        statusTitle = findViewById(R.id.menuStatusTitle);
        statusText = findViewById(R.id.menuStatusText);
        statusPath = findViewById(R.id.menuStatusPath);

        // 货币符号及其显示位置
        boardView.setCurrencyConfig(LoginCtrl.getInstance().getUserModel().getCurrencySign(),
                LoginCtrl.getInstance().getUserModel().getCurrencyPosition());

        setPoweredBy();

        requestDecoration(true);
        MainActivityRouter.startLoginServices();
    }

    private void setPoweredBy() {
        TextView powered_by = findViewById(R.id.powered_by);
        powered_by.setText(getString(R.string.pdp_powered_by, "1.0.0", LMAppConfig.appSn));
    }

    @Override
    protected void onStart() {
        super.onStart();
        boardView.startVideos();
        MqttManager.get(this).getDefaultHandler().addListener(this);
        // Removing before posting keeps a repeated onStart from running two refresh loops at once.
        handler.removeCallbacks(periodicRefresh);
        handler.postDelayed(periodicRefresh, REFRESH_INTERVAL_MS);
    }

    @Override
    protected void onStop() {
        // Stops the loop while not visible; the next onStart waits a full interval before the
        // first refresh rather than refreshing at once.
        handler.removeCallbacks(periodicRefresh);
        boardView.pauseVideos();
        MqttManager.get(this).getDefaultHandler().removeListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Bumped so pending goods callbacks are ignored; super.onDestroy then handles the
        // decoration generation and cancel.
        goodsGeneration++;
        goodsManager.cancel();
        // A null token clears every pending callback and message on this handler, including the
        // periodic refresh.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected String decorationScreenName() {
        return "菜单屏";
    }

    @Override
    protected void onDecorationLoaded(@NonNull DecorationData decorationData) {
        this.decorationData = decorationData;
        boardView.setDecoration(decorationData);
        statusLayout.setVisibility(View.GONE);
        // Goods are fetched without a loading overlay because the board now shows the decoration.
        requestGoods(false);
    }

    @Override
    protected void onDecorationLoading() {
        showLoadingStatus(R.string.decoration_loading);
    }

    @Override
    protected void onDecorationTemplateIdEmpty() {
        // Clears the old template and goods from the board before showing the error, so stale
        // content is not left behind it.
        clearDecorationData();
        showErrorStatus(getString(R.string.decoration_template_id_empty));
    }

    @Override
    protected void onDecorationNotConfigured() {
        clearDecorationData();
        showDecorationNotConfigured();
    }

    @Override
    protected void onDecorationLoadFailed(String errorDetail, boolean hadDecoration) {
        // With a decoration already shown, a failed reload leaves the board untouched and only the
        // base class logs the error.
        if (!hadDecoration) {
            showErrorStatus(getString(R.string.decoration_load_failed,
                    TextUtils.isEmpty(errorDetail)
                            ? I18nUtils.getString(com.talvatia.translateLib.R.string.wei_zhi_cuo_wu)
                            : errorDetail));
        }
    }

    // ---------------- 菜单商品刷新 ----------------

    private void requestGoods(boolean showLoading) {
        // Without a decoration, only callers asking for loading (the periodic refresh) retry the
        // template; MQTT refreshes and replays just return.
        if (decorationData == null) {
            if (showLoading) {
                requestDecoration(true);
            }
            return;
        }
        if (goodsRequesting) {
            // Several refreshes during one request collapse into a single replay when it finishes.
            pendingRefresh = true;
            return;
        }
        goodsRequesting = true;
        if (showLoading && !hasDecoration()) {
            showLoadingStatus(R.string.emenu_loading);
        }

        int generation = ++goodsGeneration;
        // Both queries and the spec discovery use the decoration captured at request time, even if
        // decorationData is replaced before the callbacks run.
        final DecorationData requestDecoration = decorationData;
        // 若返回数据中发现了模板未下发的规格子商品，则按扩充后的 ID 列表再查询一次
        final java.util.List<Long> requestGoodsIds = requestDecoration.goodsIds();
        goodsManager.load(requestGoodsIds, (success, error, response) -> {
            if (generation != goodsGeneration) {
                return;
            }
            if (!success || response == null) {
                finishGoodsRequest(generation, false, error, null);
                return;
            }

            List<Long> discoveredGoodsIds = requestDecoration.goodsIdsWithDiscoveredSpecs(response);
            // Only a strictly longer list triggers a second query; for example 10 template IDs
            // expanding to 12 queries again for all 12 and logs 2.
            if (discoveredGoodsIds.size() <= requestGoodsIds.size()) {
                finishGoodsRequest(generation, true, error, response);
                return;
            }

            XLog.d("菜单屏发现模板未下发的规格子商品，补充查询数量="
                    + (discoveredGoodsIds.size() - requestGoodsIds.size()));
            goodsManager.load(discoveredGoodsIds, (discoverySuccess, discoveryError, discoveredResponse) -> {
                if (generation != goodsGeneration) {
                    return;
                }
                if (!discoverySuccess || discoveredResponse == null) {
                    XLog.e("菜单屏规格子商品补充查询失败：" + discoveryError);
                    // If the second query fails, the first response is still delivered as a
                    // success, so the board gets partial goods instead of an error.
                    finishGoodsRequest(generation, true, error, response);
                } else {
                    finishGoodsRequest(generation, true, discoveryError, discoveredResponse);
                }
            });
        });
    }

    private void finishGoodsRequest(int generation, boolean success, String error, @Nullable EmenuGoodsData data) {
        // A stale finish leaves goodsRequesting alone, since the newer request or
        // clearDecorationData now owns it.
        if (generation != goodsGeneration) {
            return;
        }
        // Cleared before the finishing check so the flag stays consistent even when the UI is no
        // longer updated.
        goodsRequesting = false;
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (success && data != null) {
            boardView.setGoodsData(data);
            statusLayout.setVisibility(View.GONE);
        } else {
            XLog.e("菜单屏商品加载失败：" + error);
            // The error overlay appears only without a decoration; otherwise the board keeps its
            // previous goods.
            if (!hasDecoration()) {
                showErrorStatus(getString(R.string.emenu_load_failed,
                        TextUtils.isEmpty(error)
                                ? I18nUtils.getString(com.talvatia.translateLib.R.string.wei_zhi_cuo_wu)
                                : error));
            }
        }
        if (pendingRefresh) {
            pendingRefresh = false;
            // Replayed once without loading; a further refresh during the replay sets the flag
            // again.
            requestGoods(false);
        }
    }

    private void clearDecorationData() {
        decorationData = null;
        pendingRefresh = false;
        goodsRequesting = false;
        // Bumping and cancelling keeps a late goods callback from repopulating the cleared board,
        // and resetting the flags lets the next request start immediately.
        goodsGeneration++;
        goodsManager.cancel();
        boardView.setDecoration(null);
        boardView.setGoodsData(null);
    }

    // ---------------- 状态展示 ----------------

    private void showDecorationNotConfigured() {
        statusTitle.setText(R.string.decoration_not_configured_title);
        statusTitle.setTextColor(getColor(R.color.text_primary));
        statusTitle.setVisibility(View.VISIBLE);
        statusText.setText(R.string.decoration_not_configured_hint);
        statusText.setTextColor(getColor(R.color.text_secondary));
        statusPath.setText(R.string.decoration_not_configured_path);
        statusPath.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.VISIBLE);
    }

    private void showLoadingStatus(int resId) {
        statusTitle.setVisibility(View.GONE);
        statusText.setText(resId);
        statusText.setTextColor(getColor(R.color.text_secondary));
        statusPath.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
    }

    private void showErrorStatus(CharSequence message) {
        statusTitle.setText(R.string.menu_status_error_title);
        statusTitle.setTextColor(getColor(R.color.danger));
        statusTitle.setVisibility(View.VISIBLE);
        statusText.setText(message);
        statusText.setTextColor(getColor(R.color.text_secondary));
        statusPath.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
    }

    // ---------------- MQTT 刷新 ----------------

    @Override
    public void onProductCount(String topic, JSONObject payload) {
        XLog.d("收到库存变动MQTT消息，刷新菜单商品");
        // Goes through the same single-flight path: coalesced if a request is running, ignored
        // when no decoration is loaded.
        requestGoods(false);
    }

    @Override
    public void onSyncProduct(String topic, JSONObject payload) {
        XLog.d("收到同步商品MQTT消息，刷新菜单商品");
        requestGoods(false);
    }

    @Override
    public void onMenuTemplateRefresh(String topic, JSONObject payload) {
        XLog.i("收到菜单屏模板刷新MQTT消息，重新获取模板详情 templateId=" + LoginCtrl.getInstance().getTemplateId());
        // Silent reload: no loading overlay while a board is shown, and an ordinary failure keeps
        // the current board.
        requestDecoration(false);
    }

    @Override
    protected boolean blockBackKey() {
        // The back key is always blocked on this screen, through both onKeyDown and onBackPressed
        // in the base class.
        return true;
    }
}
