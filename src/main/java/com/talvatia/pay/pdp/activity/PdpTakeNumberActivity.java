/*
 * Runs a queue ticket screen where the user enters a party size, and optionally a phone and an
 * email, through an on-screen number pad. The first queue area whose accepts check passes for that
 * party size receives a ticket, which is then printed. onCreate sends a logged-out user to
 * PdpLoginActivity instead of building the screen. onStart first syncs shop info, then binds the
 * header once, subscribes to QueueDisplayStore and starts the data manager, whose area and
 * called-number callbacks keep the local areas list and the adapter current. onStop undoes those
 * steps and bumps a generation counter so late sync callbacks are dropped.
 */
package com.talvatia.pay.pdp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.pdp.model.QueueArea;
import com.talvatia.pay.pdp.queue.QueueDataManager;
import com.talvatia.pay.pdp.queue.QueueDisplayStore;
import com.talvatia.pay.pdp.queue.QueueLogoLoader;
import com.talvatia.pay.pdp.queue.QueueTicketIssuer;
import com.talvatia.pay.pdp.view.QueueAdvertView;
import com.talvatia.pay.pdp.view.QueueAreaAdapter;
import com.talvatia.pay.pdp.view.QueueLanguageDialog;
import com.talvatia.pay.pdp.view.QueueLanguages;
import com.talvatia.pay.saas.ActivityManager;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.activity.BaseMainActivity;
import com.talvatia.pay.saas.activity.MainActivityRouter;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.model.ShopQueuePrintModel;
import com.talvatia.pay.saas.model.UserModel;
import com.talvatia.pay.saas.model.VerifyMenuModel;
import com.talvatia.pay.saas.print.PrintManager;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * PDP 取号页面。
 */
public final class PdpTakeNumberActivity extends BaseMainActivity implements QueueDisplayStore.Listener {

    /**
     * Six ARGB colours handed to the area adapter; how they are assigned to cards is decided
     * inside the adapter.
     */
    private static final int[] AREA_COLORS = {
            0xFF3478F6, 0xFF19B95B, 0xFFF08A00, 0xFF8245EE, 0xFFE83E68, 0xFF0EA5B7
    };

    private final QueueDataManager dataManager = new QueueDataManager();
    private final QueueTicketIssuer ticketIssuer = new QueueTicketIssuer();
    /**
     * Areas from the last onAreas call. findArea scans it in order, and onCalled uses adapter
     * positions as indexes into it, so it must keep the same order as the list given to the
     * adapter.
     */
    private final List<QueueArea> areas = new ArrayList<>();

    private QueueAdvertView advertView;
    private RecyclerView areaList;
    private QueueAreaAdapter areaAdapter;
    private EditText guestInput;
    private EditText phoneInput;
    private EditText emailInput;
    /**
     * Target of the number-pad keys, set by focus changes and selectNumberInput; it is the email
     * field whenever that field holds focus.
     */
    private EditText activeNumberInput;
    private Button takeNumberButton;
    /**
     * True from the start of a ticket request until the issuer calls back. It disables the button
     * and blocks the settings entry and the language switch.
     */
    private boolean submitting;
    /**
     * Makes header binding and login-service start happen only on the first successful sync, not
     * on every onStart.
     */
    private boolean loginDataReady;

    // 每次 onStart 递增一次；onStop 再次递增来吊销尚未返回的登录/商户数据同步回调。
    private int startGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When logged out, the activity finishes before setContentView, so every view field stays
        // null; onStart and onStop check for this state.
        if (!LoginCtrl.getInstance().isLogin()) {
            startActivity(new Intent(this, PdpLoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_pdp_take_number);
        bindViews();
        buildNumberKeyboard();
        bindInputs();
        // The button starts disabled because the guest field is empty and no areas have arrived
        // yet.
        updateSubmitState();
    }

    private void bindViews() {
        areaList = findViewById(R.id.queue_area_list);
        advertView = findViewById(R.id.advertising_area);
        // Adverts from the data manager go straight to the advert view; this is registered here,
        // before dataManager.start runs in onStart.
        dataManager.setAdvertListener(advertView::submitAdverts);
        guestInput = findViewById(R.id.guest_count_input);
        phoneInput = findViewById(R.id.phone_input);
        emailInput = findViewById(R.id.email_input);
        takeNumberButton = findViewById(R.id.take_number_button);
        areaList.setVerticalScrollBarEnabled(true);
        areaList.setNestedScrollingEnabled(true);
        areaList.setLayoutManager(new GridLayoutManager(this, 2));
        areaList.addItemDecoration(new QueueAreaAdapter.CardItemDecoration(dp(8)));
        areaAdapter = new QueueAreaAdapter(AREA_COLORS);
        areaList.setAdapter(areaAdapter);

        ((TextView) findViewById(R.id.powered_by))
                .setText(getString(R.string.pdp_powered_by, "1.0.0", LMAppConfig.appSn));
    }


    @Override
    protected void onSettingsEntryClick() {
        if (submitting) {
            return;
        }
        // Settings open only from the password dialog's success callback; a failed or cancelled
        // check does nothing.
        VerifyMenuModel verifyMenuModel = new VerifyMenuModel("", "03", getString(R.string.settings));
        ActivityManager.getInstance().verifyShopPwdDialog(this, verifyMenuModel,
                (success, pwd, menuModel) -> {
                    if (success) {
                        openSettings();
                    }
                });
    }

    private void bindHeader() {
        UserModel user = LoginCtrl.getInstance().getUserModel();
        ((TextView) findViewById(R.id.shop_name)).setText(user.getShopName());
        ImageView shopLogo = findViewById(R.id.shop_logo);
        shopLogo.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The corner radius is a quarter of the shorter side, e.g. a 120 by 80 logo gets
                // 20 px corners.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        Math.min(view.getWidth(), view.getHeight()) / 4f);
            }
        });
        shopLogo.setClipToOutline(true);
        QueueLogoLoader
                .load(this, user.getShopLogo(), user.getMerLogo())
                .into(shopLogo);
        TextView languageSwitch = findViewById(R.id.language_switch);
        languageSwitch.setText(QueueLanguages.currentName(this));
        languageSwitch.setOnClickListener(view -> {
            // The tag lookup stops a second language dialog from stacking on top while one is
            // already showing.
            if (!submitting && getSupportFragmentManager().findFragmentByTag("queue_language") == null) {
                new QueueLanguageDialog().show(getSupportFragmentManager(), "queue_language");
            }
        });
    }

    private void bindInputs() {
        // Guest and phone fields never raise the system keyboard and are filled only by the pad,
        // while the email field keeps the soft keyboard.
        guestInput.setShowSoftInputOnFocus(false);
        phoneInput.setShowSoftInputOnFocus(false);
        View.OnFocusChangeListener focusListener = (view, hasFocus) -> {
            if (hasFocus) {
                activeNumberInput = (EditText) view;
                // 邮箱保留系统键盘；其余输入框一律不弹系统键盘。
                if (view != emailInput) {
                    hideSystemKeyboard(view);
                }
            }
        };
        guestInput.setOnFocusChangeListener(focusListener);
        phoneInput.setOnFocusChangeListener(focusListener);
        emailInput.setOnFocusChangeListener(focusListener);
        guestInput.setOnClickListener(view -> selectNumberInput(guestInput));
        phoneInput.setOnClickListener(view -> selectNumberInput(phoneInput));
        // Only the guest count changes the button state here; phone and email are checked only at
        // submit time.
        guestInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateSubmitState();
            }
        });
        activeNumberInput = guestInput;
        guestInput.requestFocus();
        takeNumberButton.setOnClickListener(view -> submitTicket());
    }

    private void buildNumberKeyboard() {
        GridLayout grid = findViewById(R.id.number_keyboard);
        String[] labels = {"1", "2", "3", "4", "5", "6", "7", "8", "9",
                getString(R.string.pdp_key_delete), "0", getString(R.string.pdp_key_clear)};
        int columns = grid.getColumnCount();
        // Ceiling division: 12 labels in 3 columns gives 4 rows.
        int rows = (labels.length + columns - 1) / columns;
        int gap = dp(8);
        for (int index = 0; index < labels.length; index++) {
            String label = labels[index];
            Button key = new Button(this);
            key.setText(label);
            // Indexes 9 and 11 hold the delete and clear labels and get smaller text; delete also
            // gets its own text colour.
            key.setTextSize(index == 9 || index == 11 ? 13f : 22f);
            key.setTextColor(index == 9 ? 0xFFFF4D4F : 0xFF0F172A);
            key.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            key.getPaint().setFakeBoldText(true);
            key.setAllCaps(false);
            key.setGravity(Gravity.CENTER);
            key.setBackgroundResource(R.drawable.bg_queue_key);
            key.setBackgroundTintList(null);
            key.setStateListAnimator(null);

            int row = index / columns;
            int column = index % columns;
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(row, 1, 1f), GridLayout.spec(column, 1, 1f));
            // Zero size with weight 1 makes every key share the grid's space equally.
            params.width = 0;
            params.height = 0;
            // Margins split the gap so neighbouring keys add up to exactly one gap and the outer
            // edges get none. With a gap of 8 px and 3 columns, the left and right margins are
            // 0/6, 2/3 and 5/0, giving 6+2 and 3+5 between columns.
            params.setMargins(column * gap / columns, row * gap / rows,
                    gap - (column + 1) * gap / columns, gap - (row + 1) * gap / rows);
            grid.addView(key, params);
            // The label is captured per key, and onNumberKey compares it with the same string
            // resources to recognise delete and clear.
            key.setOnClickListener(view -> onNumberKey(label));
        }
    }

    private void onNumberKey(String label) {
        // With no target yet, the guest field becomes the target, so activeNumberInput is set
        // before getText below.
        if (activeNumberInput == null) {
            selectNumberInput(guestInput);
        }
        Editable content = activeNumberInput.getText();
        if (getString(R.string.pdp_key_delete).equals(label)) {
            // Delete removes the character just before the selection end; at position 0 nothing
            // happens.
            int cursor = activeNumberInput.getSelectionEnd();
            if (cursor > 0) {
                content.delete(cursor - 1, cursor);
            }
            return;
        }
        if (getString(R.string.pdp_key_clear).equals(label)) {
            content.clear();
            return;
        }
        if (activeNumberInput != emailInput) {
            // 预计人数最多 2 位、手机号最多 11 位，超出后直接忽略。
            int maxLength = activeNumberInput == guestInput ? 2 : 11;
            if (content.length() >= maxLength) {
                return;
            }
        }
        // getSelectionStart can be -1 when there is no selection; clamping to 0 inserts at the
        // start.
        int start = Math.max(0, activeNumberInput.getSelectionStart());
        content.insert(start, label);
    }

    private void selectNumberInput(EditText input) {
        activeNumberInput = input;
        input.requestFocus();
        // The cursor moves to the end so that the next key appends.
        input.setSelection(input.length());
        hideSystemKeyboard(input);
    }

    private void submitTicket() {
        // Checks run in order (guest count, matching area, phone, email); the first failure shows
        // a toast and nothing is sent.
        int guests = parseGuests();
        // Empty guest text parses to 0 and stops here.
        if (guests <= 0) {
            showToast(R.string.pdp_guest_count_required);
            return;
        }
        QueueArea area = findArea(guests);
        if (area == null) {
            showToast(R.string.pdp_no_matching_area);
            return;
        }
        String phone = phoneInput.getText().toString().trim();
        // An empty phone is allowed; otherwise it must be exactly 11 digits.
        if (!phone.isEmpty() && (phone.length() != 11 || !TextUtils.isDigitsOnly(phone))) {
            showToast(R.string.pdp_phone_invalid);
            return;
        }
        // A hidden email field counts as empty, so its text is neither checked nor sent.
        String email = emailInput.getVisibility() == View.VISIBLE
                ? emailInput.getText().toString().trim() : "";
        if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showToast(R.string.pdp_email_invalid);
            return;
        }
        // Set before issuing so the button is disabled and a second tap cannot start another
        // request.
        setSubmitting(true);
        ticketIssuer.issue(area, guests, phone, email, new QueueTicketIssuer.Callback() {
            @Override
            public void onSuccess(ShopQueuePrintModel ticket) {
                setSubmitting(false);
                guestInput.setText("");
                phoneInput.setText("");
                emailInput.setText("");
                // After success the form resets to the guest field, and the data manager refreshes
                // at once so the area cards show the new queue state before printing.
                selectNumberInput(guestInput);
                dataManager.refreshNow();
                showToast(R.string.pdp_take_number_result_title);
                printTicket(ticket);
            }

            @Override
            public void onFailure(String reason) {
                setSubmitting(false);
                String message = TextUtils.isEmpty(reason) ? getString(R.string.request_failed) : reason;
                Toast.makeText(PdpTakeNumberActivity.this,
                        getString(R.string.pdp_take_number_failed, message), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void printTicket(ShopQueuePrintModel ticket) {
        // The local printer is tried first; only if printShopSortTicket returns false are the
        // ticket fields sent to the cashier print request.
        if (PrintManager.getInstance().printShopSortTicket(ticket)) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("queueCd", ticket.getQueueCd());
        body.addProperty("queueNum", ticket.getQueueNum());
        body.addProperty("queueSetName", ticket.getQueueSetName());
        body.addProperty("guestsNum", Long.parseLong(ticket.getGuestsNum()));
        body.addProperty("qrCode", ticket.getQrCode());
        body.addProperty("ydCodeUrl", ticket.getYdCodeUrl());
        QueueTicketIssuer.requestCashierPrint(body, new HttpCallback() {
            @Override
            public void onResponse(HttpStatus status) {
                if (!status.success) {
                    // A cashier print failure is only logged, since the success toast has already
                    // been shown.
                    XLog.e("PdpTakeNumberActivity 通知收银机打印失败：" + status.msg);
                }
            }
        });
    }

    /**
     * The first area in list order that accepts the count wins, so when more than one accepts,
     * their order decides.
     */
    private QueueArea findArea(int guests) {
        for (QueueArea area : areas) {
            if (area.accepts(guests)) {
                return area;
            }
        }
        return null;
    }

    private int parseGuests() {
        try {
            // Empty or non-numeric text throws NumberFormatException and yields 0, which callers
            // treat as no valid count.
            return Integer.parseInt(guestInput.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void setSubmitting(boolean value) {
        submitting = value;
        // The button label switches to the loading text while a request is pending and back
        // afterwards.
        takeNumberButton.setText(value ? R.string.pdp_take_number_loading : R.string.pdp_take_number);
        updateSubmitState();
    }

    private void updateSubmitState() {
        // The button is enabled only when idle, with a positive count and at least one area;
        // whether an area matches is checked only on submit.
        takeNumberButton.setEnabled(!submitting && parseGuests() > 0 && !areas.isEmpty());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skips setup when onCreate redirected to login, which leaves areaAdapter null, or when
        // the activity is finishing.
        if (isFinishing() || areaAdapter == null) {
            return;
        }

        // The captured value lets the sync callback tell whether onStop or a newer onStart has run
        // since this start.
        int generation = ++startGeneration;
        // 先同步商户信息，再启动依赖它的服务与页面数据。
        LoginCtrl.getInstance().syncShopInfoOnStartup(() -> {
            // A stale or late callback does nothing, so no subscription or data start leaks past
            // onStop.
            if (generation != startGeneration || isFinishing() || isDestroyed() || !LoginCtrl.getInstance().isLogin()) {
                return;
            }
            if (!loginDataReady) {
                loginDataReady = true;
                bindHeader();
                MainActivityRouter.startLoginServices();
            }
            // Subscribing and starting data happen on every valid start and are undone by
            // unsubscribe and stop in onStop.
            QueueDisplayStore.getInstance().subscribe(this);
            dataManager.start(this);
        });
    }

    @Override
    protected void onStop() {
        // 取号请求在离页的第一时间撤销。
        startGeneration++;
        ticketIssuer.cancel();
        // The advertView null check covers the login-redirect case, where bindViews never ran.
        dataManager.stop();
        if (advertView != null) {
            advertView.stop();
        }
        QueueDisplayStore.getInstance().unsubscribe(this);
        super.onStop();
    }

    @Override
    public void onAreas(List<QueueArea> incoming) {
        // The list is replaced as a whole; null counts as empty, which disables the button.
        areas.clear();
        if (incoming != null) {
            areas.addAll(incoming);
        }
        renderAreas();
        updateSubmitState();
    }

    @Override
    public void onCalled(String areaCode, String calledNumber) {
        // Calls for an area code the adapter does not hold are ignored.
        int position = areaAdapter.findPosition(areaCode);
        if (position < 0) {
            return;
        }
        // The updated area replaces the entry in both the local list and the adapter, and only
        // that one item is refreshed.
        QueueArea updated = areas.get(position).withNumber(calledNumber);
        areas.set(position, updated);
        areaAdapter.updateItem(position, updated);
    }

    private void renderAreas() {
        areaAdapter.submitList(areas);
    }

    private void hideSystemKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showToast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private int dp(int value) {
        // Rounds to the nearest pixel, e.g. 8 dp at density 2.75 gives 22 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected boolean blockBackKey() {
        return true;
    }

    /**
     * Empty before and on-change callbacks, so subclasses only implement afterTextChanged.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }
    }

}
