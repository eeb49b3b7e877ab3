/*
 * Provides a developer test screen that exercises environment switching, HTTP calls, MQTT, a
 * WebSocket client, decoration-template selection, language switching and receipt printing through
 * built-in, Bluetooth, USB and network printers, writing results into one growing log view.
 * onCreate wires each button to a private test method; these call shared singletons such as
 * SSDeviceManager, LoginCtrl, HttpUtils, WsClient and MqttManager and report through appendLog.
 * The decoration-template list is shared state: testDecoMchntTempList fills it from the server
 * response, the spinner shows it, and saveSelectedTemplate and testDecorationInfo read the current
 * pick, so the list must be fetched before those two can act. MQTT and WebSocket events reach the
 * log only between onStart and onStop, while the activity is registered as their listener.
 */
package com.talvatia.pay.saas.activity.test;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatia.pay.device.SSDeviceManager;
import com.talvatia.pay.device.bean.ColumnLineBean;
import com.talvatia.pay.device.bean.QrcodeBean;
import com.talvatia.pay.device.bean.SimpleLineBean;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.device.constants.TicketAlign;
import com.talvatia.pay.device.constants.TicketTextSize;
import com.talvatia.pay.device.listener.OnPrintListener;
import com.talvatia.pay.device.ticket.AbstractTicketAction;
import com.talvatia.pay.device.ticket.company.BluetoothTicketPrint;
import com.talvatia.pay.device.ticket.company.NetworkTicketPrint;
import com.talvatia.pay.device.ticket.company.USBTicketPrint;
import com.talvatia.pay.device.utils.DeviceUtils;
import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.activity.BaseActivity;
import com.talvatia.pay.saas.activity.LoginActivity;
import com.talvatia.pay.saas.config.AppEnvironment;
import com.talvatia.pay.saas.config.EnvironmentManager;
import com.talvatia.pay.saas.constants.ScreenType;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.UserLoginManager;
import com.talvatia.pay.saas.model.ShopQueuePrintModel;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.talvatia.pay.saas.print.PrintManager;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.saas.util.LocaleManager;
import com.talvatia.pay.saas.ws.WsClient;
import com.talvatia.pay.saas.ws.WsServerScanner;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements both MqttManager.Listener and WsClient.Listener, so the two onMessage overloads below
 * are told apart only by their parameter lists: the two-argument one carries an MQTT topic, the
 * one-argument one a WebSocket message.
 */
public final class TestActivity extends BaseActivity implements MqttManager.Listener, WsClient.Listener {
    /**
     * Holds one entry of the server's template list; both fields default to "" rather than null,
     * so the toString and the empty-id filter never see null.
     */
    private static final class DecorationTemplate {
        String templateName = "";
        String templateId = "";

        /**
         * Reads the two keys through string(), so an entry missing a key, or holding JSON null for
         * it, still yields a template with "" there.
         */
        static DecorationTemplate from(final JsonObject object) {
            final DecorationTemplate template = new DecorationTemplate();
            template.templateName = string(object, "templateName");
            template.templateId = string(object, "templateId");
            return template;
        }

        /**
         * ArrayAdapter renders each row from toString, so this text is what the spinner shows.
         * Name "Spring" with id "T1" gives "Spring（T1）" with full-width brackets; an empty name
         * shows just "T1".
         */
        @Override
        public String toString() {
            return TextUtils.isEmpty(templateName) ? templateId : templateName + "（" + templateId + "）";
        }

        /**
         * Maps both an absent key and an explicit JSON null to "", otherwise returns the element's
         * string form.
         */
        private static String string(final JsonObject object, final String key) {
            final JsonElement element = object.get(key);
            return element == null || element.isJsonNull() ? "" : element.getAsString();
        }
    }

    private EnvironmentManager environments;
    private TextView environmentText;
    private TextView logText;
    private Spinner environmentSpinner;

    private Spinner decorationTemplateSpinner;
    private ArrayAdapter<DecorationTemplate> decorationTemplateAdapter;
    /**
     * Backing list handed to decorationTemplateAdapter in onCreate; it is mutated in place and
     * followed by notifyDataSetChanged, so the adapter and list must stay the same instance.
     */
    private final List<DecorationTemplate> decorationTemplates = new ArrayList<>();
    private EditText bluetoothAddressInput;
    private EditText networkAddressInput;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        environments = EnvironmentManager.get(this);

        environmentText = findViewById(R.id.environmentText);
        logText = findViewById(R.id.logText);
        environmentSpinner = findViewById(R.id.environmentSpinner);
        findViewById(R.id.backButton).setOnClickListener(view -> finish());

        decorationTemplateSpinner = findViewById(R.id.decorationTemplateSpinner);
        decorationTemplateAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, decorationTemplates);
        decorationTemplateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        decorationTemplateSpinner.setAdapter(decorationTemplateAdapter);

        // Spinner position equals the index into values, which is how the item listener maps
        // position back to an environment. If no value matches the current environment,
        // selectedIndex stays 0.
        final AppEnvironment[] values = AppEnvironment.values();
        final String[] titles = new String[values.length];
        int selectedIndex = 0;
        for (int index = 0; index < values.length; index++) {
            titles[index] = values[index].displayName();
            if (values[index] == environments.current()) {
                selectedIndex = index;
            }
        }
        environmentSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, titles));
        environmentSpinner.setSelection(selectedIndex);
        // Android also calls onItemSelected for the initial selection; in that case target equals
        // the current environment, nothing is switched and only the label is refreshed.
        environmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                final AppEnvironment target = values[position];
                // Only a real change disconnects MQTT and drops the template list, so stale
                // entries from before the switch cannot be saved or queried.
                if (target != environments.current()) {
                    environments.switchTo(target);
                    // 切换环境后断开 MQTT
                    MqttManager.get(TestActivity.this).disconnect();
                    // 清空模版列表，等用户重新拉取
                    decorationTemplates.clear();
                    decorationTemplateAdapter.notifyDataSetChanged();
                }
                updateEnvironment();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        ((TextView) findViewById(R.id.deviceText)).setText(getString(R.string.device_serial, LMAppConfig.appSn));
        findViewById(R.id.loginButton).setOnClickListener(view -> startActivity(new Intent(this, LoginActivity.class)));
        findViewById(R.id.networkButton).setOnClickListener(view -> testNetwork());
        // mqttConfig is called with false and its callback status is logged with code and message;
        // the connection outcome arrives separately through onConnectionChanged.
        findViewById(R.id.mqttButton).setOnClickListener(view ->
            UserLoginManager.getInstance().mqttConfig(false, status -> appendLog("MQTT auth [" + status.code + "] " + status.msg)));
        findViewById(R.id.decoMchntTempListButton).setOnClickListener(view -> testDecoMchntTempList());
        findViewById(R.id.saveDecorationTemplateButton).setOnClickListener(view -> saveSelectedTemplate());
        findViewById(R.id.decorationInfoButton).setOnClickListener(view -> testDecorationInfo());
        findViewById(R.id.chineseButton).setOnClickListener(view -> LocaleManager.switchLanguage("zh-CN"));
        findViewById(R.id.englishButton).setOnClickListener(view -> LocaleManager.switchLanguage("en"));

        findViewById(R.id.wsConnectButton).setOnClickListener(view -> {
            appendLog("WS connect 127.0.0.1:46969");
            WsClient.get(this).connect("127.0.0.1", WsClient.DEFAULT_PORT);
        });
        findViewById(R.id.wsScanButton).setOnClickListener(view -> {
            appendLog("WS scan port=46969 ...");
            // The scan result is logged either way; only a found server triggers a connect, to the
            // ip the scanner reported.
            WsServerScanner.get().scan(WsClient.DEFAULT_PORT, (found, ip) -> {
                appendLog(found ? "WS scan found: " + ip : "WS scan not found");
                if (found) {
                    appendLog("WS connect " + ip + ":46969");
                    WsClient.get(this).connect(ip, WsClient.DEFAULT_PORT);
                }
            });
        });
        findViewById(R.id.wsStopButton).setOnClickListener(view -> {
            appendLog("WS stop");
            WsClient.get(this).stop();
        });

        findViewById(R.id.printTestButton).setOnClickListener(view -> testPrint());

        // 是否可打印
        findViewById(R.id.canPrintButton).setOnClickListener(view ->
            appendLog("是否可打印 canPrint=" + canPrint()));

        // 排队小票：使用 PrintManager.printShopSortTicket，需已登录以取店铺名称
        findViewById(R.id.printQueueButton).setOnClickListener(view -> testPrintQueueTicket());

        // 蓝牙小票：配置 MAC 地址后，构造 buildTestTicket 指定 bltooth 打印
        bluetoothAddressInput = findViewById(R.id.bluetoothAddressInput);
        // Both address inputs start from the saved device config, so the text shown is what was
        // last persisted by the matching save method.
        bluetoothAddressInput.setText(SSAppConfig.getDeviceConfig().getBlTicket());
        findViewById(R.id.saveBluetoothButton).setOnClickListener(view -> saveBluetoothAddress());
        findViewById(R.id.bluetoothPrintButton).setOnClickListener(view -> testBluetoothPrint());

        // USB小票：检测USB打印机后，构造 buildTestTicket 指定 USB 打印
        findViewById(R.id.usbDeviceListButton).setOnClickListener(view -> listUsbDevices());
        findViewById(R.id.usbPrintButton).setOnClickListener(view -> testUsbPrint());

        // 网口小票：配置打印机 IP 后，构造 buildTestTicket 指定网口打印
        networkAddressInput = findViewById(R.id.networkAddressInput);
        networkAddressInput.setText(SSAppConfig.getDeviceConfig().getNetTicket());
        findViewById(R.id.saveNetworkButton).setOnClickListener(view -> saveNetworkAddress());
        findViewById(R.id.networkPrintButton).setOnClickListener(view -> testNetworkPrint());

        findViewById(R.id.openCashBoxButton).setOnClickListener(view ->{
            appendLog("打开钱箱");
            SSDeviceManager.getInstance().openCashBox();
        });
        // Sets the environment label once on creation; afterwards the spinner listener keeps it
        // current.
        updateEnvironment();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here is paired with removal in onStop, so events arriving while the screen
        // is hidden are not appended to this view.
        MqttManager.get(this).addListener(this);
        WsClient.get(this).addListener(this);
    }

    @Override
    protected void onStop() {
        // Listeners are removed before super.onStop, mirroring the add-after-super order in
        // onStart.
        MqttManager.get(this).removeListener(this);
        WsClient.get(this).removeListener(this);
        super.onStop();
    }

    /**
     * A null built-in ticket action means the device has no internal printer; the method logs the
     * company and model and returns before touching the ticket task.
     */
    private void testPrint() {
        final AbstractTicketAction action = SSDeviceManager.getInstance().getInTicketAction();
        if (action == null) {
            appendLog("打印测试：当前设备无内置打印机（" + SSDeviceManager.DEVICE_COMPANY + "/"
                + SSDeviceManager.DEVICE_MODEL + "）");
            return;
        }
        appendLog("打印测试：使用 " + action.getClass().getSimpleName() + " 打印...");
        // The listener is attached to the shared ticket task before printTicket is called, so the
        // status and message reported for this print are logged.
        SSDeviceManager.getInstance().getTicketTask()
            .setOnPrintListener(new OnPrintListener() {
                @Override
                public void onPrintResult(int status, String msg) {
                    appendLog("打印结果 [" + status + "] " + msg);
                }
            });
        // The bean is left without a deviceType here, unlike the Bluetooth, USB and network tests,
        // which each set one before printing.
        SSDeviceManager.getInstance().printTicket(buildTestTicket());
    }

    /** 构造一张测试小票，覆盖标题/分隔/键值/列/商品行/二维码/留白 */
    private TicketPrintBean buildTestTicket() {
        // Assembles the same test page for all four printer tests: a large centered title, device
        // company and model, the current time, a two-column row split 60/40 with left and right
        // alignment, a QR code, a blank line and a closing line.
        final TicketPrintBean bean = new TicketPrintBean();
        bean.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_MAX_BIG, TicketAlign.CENTER, "打印测试"));
        bean.addLineBean(new SimpleLineBean(TicketAlign.CENTER, "MxiScreen 内置打印机自检页"));
        bean.addLineStr();
        bean.addLineBean(new SimpleLineBean(TicketAlign.LEFT, "设备厂家: " + SSDeviceManager.DEVICE_COMPANY));
        bean.addLineBean(new SimpleLineBean(TicketAlign.LEFT, "设备型号: " + SSDeviceManager.DEVICE_MODEL));
        bean.addLineBean(new SimpleLineBean(TicketAlign.LEFT, "打印时间: "
            + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date())));
        bean.addLineStr("明细");
        bean.addLineBean(new ColumnLineBean(TicketTextSize.FONT_SIZE_NORMAL,
            new String[]{"测试商品", "¥0.01"},
            new TicketAlign[]{TicketAlign.LEFT, TicketAlign.RIGHT},
            new int[]{60, 40}));
        bean.addLineStr();
        bean.addLineBean(new QrcodeBean(TicketAlign.CENTER, "https://www.shop.example"));
        bean.addEmptyLine();
        bean.addLineBean(new SimpleLineBean(TicketAlign.CENTER, "*** 测试完成 ***"));
        return bean;
    }

    /** 返回打印任务当前是否可以打印 */
    private boolean canPrint() {
        // Reports the shared ticket task's isCanTask flag without printing anything.
        return SSDeviceManager.getInstance().getTicketTask().isCanTask();
    }

    /** 保存输入框中的蓝牙 MAC 地址到本地设备配置并下发给蓝牙打印机 */
    private void saveBluetoothAddress() {
        // The trimmed text is stored even when empty; an empty address is still persisted and
        // pushed to the device manager, and only the log shows it as "(空)".
        final String address = bluetoothAddressInput.getText().toString().trim();
        SSAppConfig.getDeviceConfig().setBlTicket(address);
        SSAppConfig.saveLocal();
        // Config is updated and saved locally before the address reaches the device manager, so
        // the persisted value and the one in use match.
        SSDeviceManager.getInstance().bluetoothTicketPrintAddress(address);
        appendLog("蓝牙地址已保存: " + (TextUtils.isEmpty(address) ? "(空)" : address));
    }

    /** 蓝牙小票测试：配置 MAC 后用 bltooth 连接并打印测试小票 */
    private void testBluetoothPrint() {
        final BluetoothTicketPrint action = SSDeviceManager.getInstance().getBluetoothTicketAction();
        // A missing action and one that reports it cannot take a task are treated alike and give
        // the same address-not-configured message.
        if (action == null || !action.isCanTask()) {
            appendLog("蓝牙打印测试：蓝牙地址未配置，请先输入并保存 MAC 地址");
            return;
        }
        appendLog("蓝牙打印测试：address=" + action.getBluetoothAddress()
            + " connected=" + action.isConnected());
        SSDeviceManager.getInstance().getTicketTask()
            .setOnPrintListener(new OnPrintListener() {
                @Override
                public void onPrintResult(int status, String msg) {
                    appendLog("打印结果 [" + status + "] " + msg);
                }
            });
        final TicketPrintBean bean = buildTestTicket();
        // deviceType picks the Bluetooth channel for this bean; the ticket content is identical to
        // the built-in test.
        bean.deviceType = DeviceConnectType.BLTTOCH;
        SSDeviceManager.getInstance().printTicket(bean);
    }

    /** 列出当前已连接的 USB 设备，方便定位打印机 vid/pid */
    private void listUsbDevices() {
        // A null list is logged as size 0 and then returns early; each listed device shows name,
        // vendor id, product id and the uuid computed by DeviceUtils, next to the configured
        // usbTicket value.
        final List<UsbDevice> list = SSDeviceManager.getInstance().findUSBDeviceList();
        appendLog("USB设备列表 size=" + (list == null ? 0 : list.size())
            + " 已配置usbTicket=" + SSAppConfig.getDeviceConfig().getUsbTicket());
        if (list == null) {
            return;
        }
        for (UsbDevice dev : list) {
            appendLog("USB设备: " + dev.getDeviceName()
                + " vid=" + dev.getVendorId()
                + " pid=" + dev.getProductId()
                + " uuid=" + DeviceUtils.getDeviceUUID(dev));
        }
    }

    /** USB小票测试：检测USB打印机（checkUsbDevice）后用 USB 通道打印测试小票 */
    private void testUsbPrint() {
        final USBTicketPrint action = SSDeviceManager.getInstance().getUsbTicketAction();
        // When the USB channel is not ready, this only triggers checkUsbDevice and returns;
        // nothing is printed, so the button has to be pressed again once detection has run.
        if (action == null || !action.isCanTask()) {
            appendLog("USB打印测试：USB打印机未连接，触发 checkUsbDevice 自动识别...");
            SSDeviceManager.getInstance().checkUsbDevice();
            return;
        }
        appendLog("USB打印测试：通道已连接，开始打印...");
        SSDeviceManager.getInstance().getTicketTask()
            .setOnPrintListener(new OnPrintListener() {
                @Override
                public void onPrintResult(int status, String msg) {
                    appendLog("打印结果 [" + status + "] " + msg);
                }
            });
        final TicketPrintBean bean = buildTestTicket();
        // USB channel selection, with the same listener pattern and ticket as the other printer
        // tests.
        bean.deviceType = DeviceConnectType.USB;
        SSDeviceManager.getInstance().printTicket(bean);
    }

    /** 保存输入框中的网口 IP 地址到本地设备配置并下发给网口打印机 */
    private void saveNetworkAddress() {
        // Same save order as the Bluetooth address: trim, store in config, save locally, then pass
        // the host to the device manager.
        final String address = networkAddressInput.getText().toString().trim();
        SSAppConfig.getDeviceConfig().setNetTicket(address);
        SSAppConfig.saveLocal();
        SSDeviceManager.getInstance().networkTicketPrintHost(address);
        appendLog("网口地址已保存: " + (TextUtils.isEmpty(address) ? "(空)" : address));
    }

    /** 网口小票测试：配置 IP 后用 NetworkTicketPrint 连接并打印测试小票 */
    private void testNetworkPrint() {
        final NetworkTicketPrint action = SSDeviceManager.getInstance().getNetworkTicketPrint();
        // An unset host and a missing action both give the not-configured message and stop before
        // any listener is attached.
        if (action == null || !action.isCanTask()) {
            appendLog("网口打印测试：网口地址未配置，请先输入并保存 IP 地址");
            return;
        }
        appendLog("网口打印测试：host=" + action.getHost() + "，开始打印...");
        SSDeviceManager.getInstance().getTicketTask()
            .setOnPrintListener(new OnPrintListener() {
                @Override
                public void onPrintResult(int status, String msg) {
                    appendLog("打印结果 [" + status + "] " + msg);
                }
            });
        final TicketPrintBean bean = buildTestTicket();
        // Network channel selection; the log line above shows the host read back from the action,
        // not the input field.
        bean.deviceType = DeviceConnectType.NETWORK;
        SSDeviceManager.getInstance().printTicket(bean);
    }

    /**
     * 排队小票测试：使用 PrintManager.printShopSortTicket 打印排队号，
     * 店铺名称取自当前登录用户，因此测试需在已登录状态下进行。
     */
    private void testPrintQueueTicket() {
        // A null user model stops the test, because the shop name on the queue ticket comes from
        // the logged-in user.
        if (LoginCtrl.getInstance().getUserModel() == null) {
            appendLog("排队小票测试：未登录，取不到店铺名称，请先登录再测试");
            return;
        }
        // Fills the queue model with fixed sample values (set name, queue code, guest count, queue
        // number, QR and code URLs) and logs the return value of printShopSortTicket.
        final ShopQueuePrintModel model = new ShopQueuePrintModel();
        model.setQueueSetName("A桌");
        model.setQueueCd("A2");
        model.setGuestsNum("3");
        model.setQueueNum("0");
        model.setQrCode("https://www.shop.example");
        model.setYdCodeUrl("https://www.shop.example");
        appendLog("排队小票测试 printShopSortTicket=" + PrintManager.getInstance().printShopSortTicket(model));
    }

    /**
     * Sends the heartbeat request and logs the response code and message; the URL logged is the
     * current environment's saasUrl.
     */
    private void testNetwork() {
        appendLog("GET heartbeat via POST: " + environments.saasUrl());
        final HttpParams params = HttpUtils.getHttpParams();
        // Signing is turned off on this request's params only, after getHttpParams has built them.
        params.enableSign = false;
        HttpUtils.asyncWithUri(HttpUri.HEART_BEAT, params, new HttpCallback() {
            @Override
            public void onResponse(final HttpStatus status) {
                appendLog("HTTP [" + status.code + "] " + status.msg);
            }
        });
    }

    /**
     * Returns quietly when nothing is selected, since selectedTemplate has already shown a toast.
     */
    private void testDecorationInfo() {
        final DecorationTemplate selected = selectedTemplate();
        if (selected == null) {
            return;
        }

        final String templateId = selected.templateId;
        appendLog("POST " + HttpUri.DECORATION_INFO_BY_TEMP_ID.value + " templateId=" + templateId);
        final HttpParams params = HttpUtils.getHttpParams();
        // 按当前屏型推出参数
        final String screenType = LoginCtrl.getInstance().getScreenType();
        // decoType and queryDefaultTemp are sent only when the current screen type has decoration
        // templates; templateId is sent in every case.
        if (ScreenType.hasDecorationTemplate(screenType)) {
            params.put("decoType", ScreenType.decorationType(screenType));
            params.put("queryDefaultTemp", Boolean.TRUE);
        }
        params.put("templateId", templateId);
        HttpUtils.asyncWithUri(HttpUri.DECORATION_INFO_BY_TEMP_ID, params, new HttpCallback() {
            @Override
            public void onResponse(final HttpStatus status) {
                final String data = status.rspData == null ? "" : "\ndata=" + status.rspData;
                appendLog("Decoration info [" + status.code + "] " + status.msg + data);
            }
        });
    }

    /**
     * Uses the same screen-type rule as testDecorationInfo, and the log line states which
     * parameters were actually sent.
     */
    private void testDecoMchntTempList() {
        final HttpParams params = HttpUtils.getHttpParams();
        // 按当前屏型推出 decoType，屏型无装修模版时不带参数
        final String screenType = LoginCtrl.getInstance().getScreenType();
        if (ScreenType.hasDecorationTemplate(screenType)) {
            final String decoType = ScreenType.decorationType(screenType);
            params.put("decoType", decoType);
            params.put("queryDefaultTemp", Boolean.TRUE);
            appendLog("POST " + HttpUri.DECO_MCHNT_TEMP_LIST.value
                + " decoType=" + decoType + " queryDefaultTemp=true");
        } else {
            appendLog("POST " + HttpUri.DECO_MCHNT_TEMP_LIST.value);
        }
        HttpUtils.asyncWithUri(HttpUri.DECO_MCHNT_TEMP_LIST, params, new HttpCallback() {
            @Override
            public void onResponse(final HttpStatus status) {
                final String data = status.rspData == null ? "" : "\ndata=" + status.rspData;
                appendLog("Decoration template list [" + status.code + "] " + status.msg + data);
                // The raw response is always logged, but the template list is rebuilt only on
                // success, so a failed call leaves the previous list on screen.
                if (status.success) {
                    updateDecorationTemplates(status.rspData);
                }
            }
        });
    }

    /**
     * Rebuilds the list from the response. For [{"templateId":"a"}, 5, {"templateName":"x"}], 5 is
     * skipped as a non-object and the third entry is dropped for its empty id, leaving one
     * template "a".
     */
    private void updateDecorationTemplates(final JsonElement data) {
        decorationTemplates.clear();
        // Null or non-array data becomes an empty list, but the old entries have already been
        // cleared above.
        final JsonArray list = data == null || !data.isJsonArray() ? null : data.getAsJsonArray();
        if (list != null) {
            for (final JsonElement item : list) {
                if (!item.isJsonObject()) {
                    continue;
                }
                final DecorationTemplate template = DecorationTemplate.from(item.getAsJsonObject());
                if (!TextUtils.isEmpty(template.templateId)) {
                    decorationTemplates.add(template);
                }
            }
        }
        // The adapter is refreshed before any selection, so the index chosen below refers to the
        // new list.
        decorationTemplateAdapter.notifyDataSetChanged();
        // Preselects the entry whose id matches the locally saved template id; with no match the
        // spinner keeps its default position.
        final String currentTemplateId = LoginCtrl.getInstance().getTemplateId();
        for (int index = 0; index < decorationTemplates.size(); index++) {
            if (currentTemplateId.equals(decorationTemplates.get(index).templateId)) {
                decorationTemplateSpinner.setSelection(index);
                break;
            }
        }
        // An empty result also shows a toast, because the empty spinner alone gives no feedback.
        if (decorationTemplates.isEmpty()) {
            Toast.makeText(this, R.string.no_decoration_templates, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the spinner's current DecorationTemplate, or shows the select-first toast and
     * returns null when the list is empty; both callers rely on that null to stop.
     */
    private DecorationTemplate selectedTemplate() {
        final Object item = decorationTemplateSpinner.getSelectedItem();
        if (item instanceof DecorationTemplate) {
            return (DecorationTemplate) item;
        }
        Toast.makeText(this, R.string.select_decoration_template_first, Toast.LENGTH_SHORT).show();
        return null;
    }

    /**
     * Persists only the selected id through LoginCtrl, then confirms with a toast and a log line.
     */
    private void saveSelectedTemplate() {
        final DecorationTemplate selected = selectedTemplate();
        if (selected == null) {
            return;
        }
        LoginCtrl.getInstance().saveTemplateId(selected.templateId);
        Toast.makeText(this, getString(R.string.template_saved, selected.templateId), Toast.LENGTH_SHORT).show();
        appendLog("Saved local templateId=" + selected.templateId);
    }

    private void updateEnvironment() {
        environmentText.setText(getString(R.string.current_environment, environments.current().displayName()));
    }

    /**
     * Appends by rewriting the whole text: the first message is set alone, and later ones are
     * joined with a newline, so the log only grows while the activity lives.
     */
    private void appendLog(final String message) {
        final String old = logText.getText().toString();
        logText.setText(old.isEmpty() ? message : old + "\n" + message);
    }

    /**
     * MQTT connection callback; the state and the manager's message are logged in one line.
     */
    @Override
    public void onConnectionChanged(final boolean connected, final String message) {
        appendLog("MQTT " + (connected ? "connected" : "disconnected") + ": " + message);
    }

    @Override
    public void onMessage(final String topic, final String payload) {
        appendLog("MQTT [" + topic + "] " + payload);
    }

    /**
     * WebSocket state changes are logged using the state's string form plus the client's message.
     */
    @Override
    public void onStateChanged(final WsClient.State state, final String message) {
        appendLog("WS " + state + ": " + message);
    }

    @Override
    public void onMessage(final String message) {
        appendLog("WS msg: " + message);
    }

    /**
     * Always returns true; the layout's back button, wired in onCreate to finish(), is the exit
     * this screen provides.
     */
    @Override
    protected boolean blockBackKey() {
        return true;
    }
}
