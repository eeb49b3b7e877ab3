/*
 * Singleton that picks the built-in ticket printer, cash drawer and customer display for the
 * running hardware by matching the upper-cased manufacturer and model, then registers external
 * USB, Bluetooth and network printers alongside it. All printers go into one insertion-ordered map
 * keyed by connection type, which is handed to a TicketTask that runs print jobs. init must be
 * called first: it stores the context, routes USB attach and detach events, loads the printers,
 * and five seconds later scans USB devices that are already connected and clears the display. USB
 * and Bluetooth reconnects run as delayed messages on a main-thread handler, and the USB one backs
 * off to a ten-minute cap.
 */
package com.talvatia.pay.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.action.FUCashBoxAction;
import com.talvatia.pay.device.action.FULCDAction;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.device.task.TicketTask;
import com.talvatia.pay.device.ticket.AbstractTicketAction;
import com.talvatia.pay.device.ticket.company.BluetoothTicketPrint;
import com.talvatia.pay.device.ticket.company.HechengdongPrint;
import com.talvatia.pay.device.ticket.company.JifangPrint;
import com.talvatia.pay.device.ticket.company.LandiOmniTicketPrint;
import com.talvatia.pay.device.ticket.company.LiandiTicketPrint;
import com.talvatia.pay.device.ticket.company.NeostraTicketPrint;
import com.talvatia.pay.device.ticket.company.NetworkTicketPrint;
import com.talvatia.pay.device.ticket.company.NewLandTicketPrint;
import com.talvatia.pay.device.ticket.company.SunmiTicketPrint;
import com.talvatia.pay.device.ticket.company.SunmiTicketPrintNew;
import com.talvatia.pay.device.ticket.company.TianZhiHeTicketPrint;
import com.talvatia.pay.device.ticket.company.TongLiangTicketPrint;
import com.talvatia.pay.device.ticket.company.USBTicketPrint;
import com.talvatia.pay.device.ticket.company.XinYiPrint;
import com.talvatia.pay.device.usb.OnUsbListener;
import com.talvatia.pay.device.usb.USBController;
import com.talvatia.pay.device.usb.USBSupper;
import com.talvatia.pay.device.utils.DeviceUtils;
import com.talvatia.pay.saas.setting.SSAppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 设备管理类
 *
 */
public class SSDeviceManager {

    /**
     * 设置是否启用商米老打印机
     */
    public static void setEnableSunMiOldPrinter(boolean enableSunMiOldPrinter) {
        // The flag is saved to the device config at once, but the Sunmi printer class is only
        // chosen inside loadTicketPrint, so a printer that is already loaded stays as it is.
        SSAppConfig.getDeviceConfig().setEnableSunMiOldPrinter(enableSunMiOldPrinter);
        SSAppConfig.saveLocal();
    }

    /**
     * 是否启用商米老打印机
     */
    public static boolean isEnableSunMiOldPrinter() {
        return SSAppConfig.getDeviceConfig().isEnableSunMiOldPrinter();
    }

    private static final String TAG = "SSDeviceManager";

    /**
     * These are compared with DEVICE_COMPANY, which is upper-cased, so each constant must be upper
     * case to ever match.
     */
    public static final String COMPANY_HUAWEI = "HUAWEI"; // 华为
    public static final String COMPANY_SUNMI = "SUNMI"; // 商米
    public static final String COMPANY_NEOSTRA = "NEOSTRA";
    public static final String COMPANY_IMIN_TE = "IMIN TECHNOLOGY";
    public static final String COMPANY_JX_YYH = "YYH";
    public static final String COMPANY_JX_WKS = "WKS";

    public static final String COMPANY_HCD_TALVATIA = "MX";
    public static final String COMPANY_HCD = "HCD";
    public static final String COMPANY_ROCKHIP = "ROCKCHIP";
    public static final String COMPANY_ALLWINNER = "ALLWINNER";
    public static final String COMPANY_XIAOMI = "XIAOMI"; // 小米
    public static final String COMPANY_KOZEN = "KOZEN";

    public static final String COMPANY_TIANZHIHE = "TZH";
    public static final String COMPANY_TIANZHIHE_NEW = "FACEPOS";
    public static final String COMPANY_MT = "MTDP";
    public static final String COMPANY_XINYI = "TH";
    public static final String COMPANY_XINYI_2025 = "THINKYI";
    public static final String COMPANY_TONGLIANG = "NORYOX";
    public static final String COMPANY_LIANDI = "LANDI";
    public static final String COMPANY_XDL = "NEWLAND";

    /**
     * checkUsbAction treats a USB device as the built-in printer only when the manufacturer is in
     * this list (or the device name is RK3288) and USBSupper.isInUSBPrint also accepts the device.
     */
    public static final List<String> COMPANY_IN_USB_PRINT_LIST = Arrays.asList(
            COMPANY_HCD,
            COMPANY_ALLWINNER,
            COMPANY_ROCKHIP,
            COMPANY_NEOSTRA,
            COMPANY_HCD_TALVATIA
    );

    public static final String DEVICE_RK3288 = "RK3288";

    /**
     * Compared with the model case-insensitively in the COMPANY_LIANDI branch of loadTicketPrint.
     */
    public static final String DEVICE_LANDI_C20Pro = "C20PRO";

    /**
     * 联迪不支持打印的设备
     */
    public static final String[] LIANDI_NO_TICKET_DEVICES = {"AECR Q5", "AECR C5"};

    /**
     * Read once when the class loads and upper-cased, so every company and model check in this
     * class works on upper-case text.
     */
    public static final String DEVICE_COMPANY = Build.MANUFACTURER.toUpperCase();
    public static final String DEVICE_MODEL = Build.MODEL.toUpperCase();
    public static final String DEVICE_NAME = Build.DEVICE.toUpperCase();

    @SuppressLint("StaticFieldLeak")
    private static SSDeviceManager manager;
    private Context context;
    /**
     * Keyed by connection type, so a second action of the same type replaces the first. Insertion
     * order is built-in, USB, Bluetooth, network, and the map is handed to ticketTask at the end
     * of loadTicketPrint.
     */
    private LinkedHashMap<DeviceConnectType, AbstractTicketAction> ticketActions = new LinkedHashMap<>();
    /**
     * Receives the action map in loadTicketPrint; removeInTicketAction calls refreshUseAction
     * after it changes the map.
     */
    private TicketTask ticketTask = new TicketTask(3);
    /**
     * 钱柜
     */
    private FUCashBoxAction cashBoxAction;
    /**
     * 自带的屏幕显示
     */
    private FULCDAction inLCDAction;

    /**
     * 一共 USB 设备重连失败次数
     */
    private int connectUsbTicketCount;
    /**
     * 蓝牙打印
     */
    private BluetoothTicketPrint bluetoothTicketPrint;
    /**
     * 外接 USB 打印机
     */
    private USBTicketPrint usbTicketPrint;
    /**
     * 网络打印机
     */
    private NetworkTicketPrint networkTicketPrint;

    /**
     * First delay for USB and Bluetooth retries, 3 s; it is also where the USB backoff starts.
     */
    private static final long DELAY_USB_CONNECT_TIME = 3000;
    /**
     * Cap on the USB retry delay: 10 * 60 * 1000 ms = 600000 ms, ten minutes.
     */
    private static final long DELAY_USB_CONNECT_MAX_TIME = 10 * 60 * 1000;
    /**
     * Message codes handled by mainHandler. Each notify method removes a pending message of the
     * same code before posting, so at most one retry of each kind is queued.
     */
    public static final int MSG_DEVICE_RELAY_CONNECT_USB = 10000;

    public static final int MSG_DEVICE_RELAY_CONNECT_BLUETOOTH = 10001;

    /**
     * Current USB retry delay. usbDeviceReconnect adds two minutes after each failed retry, and
     * the public notifyDelayConnectUSB resets it to 3 s.
     */
    private long delayUsbTime = DELAY_USB_CONNECT_TIME;
    /**
     * Bound to the main looper, so reconnect work and runUI runnables run on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DEVICE_RELAY_CONNECT_USB:
                    usbDeviceReconnect();
                    break;
                case MSG_DEVICE_RELAY_CONNECT_BLUETOOTH:
                    bluetoothDeviceReconnect();
                    break;
                default:
                    break;
            }
            // Returning false lets Handler fall through to its own handleMessage, which is not
            // overridden here.
            return false;
        }
    });

    public static final String SUNMI_T1_MINI = "T1MINI";
    public static final String SUNMI_D2 = "D2";
    public static final String SUNMI_D2_d = "D2_D";
    public static final String SUNMI_T2 = "T2";
    public static final String SUNMI_D2S = "D2S";
    public static final String SUNMI_D2_MINI = "D2MINI";
    public static final String SUNMI_T2_MINI_S = "T2MINI_S";

    public static final String SUNMI_V3_MIX = "V3_MIX_STD";

    /**
     * 支持商米内置打印的设备
     */
    public static final String[] SUNMI_TICKET_DEVICES = {
            SUNMI_T2,
            "T1",
            "S2",
            SUNMI_D2S,
            SUNMI_D2_MINI,
            "QC8937-ALIC",
            "L1531_d",
    };

    /**
     * 合成洞打印机列表
     */
    public static final List<String> HCD_DEVICES = Arrays.asList(
            "F1MINI",
            "F1-1",
            "F1-2"
    );

    /**
     * YM 设备列表
     */
    public static final List<String> YM_DEVICES = Arrays.asList(
            "FUPOS S1",
            "FUPOS T2-1",
            "FUPOS T2-2"
    );

    /**
     * 极方的设备
     */
    public static final List<String> GF_DEVICE_LIST = Arrays.asList(
            "GI-3568-C",
            "G-3566-01",
            "GS-3566-A",
            "GI-3568-C"
    );

    /**
     * 屏幕
     */
    public static final List<String> LCD_ERROR_LIST = new ArrayList<String>() {{
        // Double-brace initialisation builds an ArrayList that copies GF_DEVICE_LIST when the
        // class loads, so later edits to this list do not reach GF_DEVICE_LIST.
        addAll(GF_DEVICE_LIST);
    }};


    /**
     * YM 小屏幕设备
     */
    public static final List<String> YM_SMALL_LCD_LIST = Arrays.asList(
            "TF1-11",
            "FALCON 1",
            "D1"
    );


    /**
     * Creates the single instance on first use only; no printer exists until init has run on it.
     */
    public static SSDeviceManager getInstance() {
        if (manager == null) {
            synchronized (SSDeviceManager.class) {
                if (manager == null) {
                    manager = new SSDeviceManager();
                }
            }
        }
        return manager;
    }

    private SSDeviceManager() {

    }

    /**
     * Both attach and detach go to checkUsbAction, which decides whether the device is the
     * built-in USB printer or the saved external one.
     */
    public void init(Context context) {
        this.context = context;
        USBController.getInstance().init(context);
        USBController.getInstance().setOnUsbListener(new OnUsbListener() {
            @Override
            public void onUsbAttached(UsbDevice usbDevice) {
                checkUsbAction(true, usbDevice);
            }

            @Override
            public void onUsbDetached(UsbDevice usbDevice) {
                checkUsbAction(false, usbDevice);
            }
        });
        // Builds every printer, drawer and display action and gives the action map to ticketTask.
        loadTicketPrint();

        // Runs on the main thread five seconds after init. The 50 ms sleep blocks that thread,
        // then every USB printer already present is handled as if just attached, and the display
        // is cleared.
        this.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                checkUsbDevice();

                clearLCD();

            }
        }, 5 * 1000);
    }

    /**
     * Returns the USB printers reported by USBController. It feeds the startup scan, the USB
     * retries and the TianZhiHeTicketPrint constructor.
     */
    public List<UsbDevice> findUSBDeviceList() {
        return USBController.getInstance().findAllUsbPrinter();
    }

    /**
     * Chooses the built-in ticket printer, cash drawer and LCD from the manufacturer. One object
     * often fills several roles; for example, COMPANY_NEOSTRA or COMPANY_IMIN_TE gets a single
     * NeostraTicketPrint as printer, drawer and display. COMPANY_XINYI and COMPANY_HCD get only a
     * drawer, so no built-in printer is registered for them.
     */
    private void loadTicketPrint() {
        String company = DEVICE_COMPANY;
        String model = DEVICE_MODEL;

        XLog.i(TAG + " 设备厂家 DEVICE_COMPANY=" + company + " DEVICE_MODEL=" + model + " DEVICE_NAME=" + DEVICE_NAME);
        AbstractTicketAction inTicketAction = null;

        // The String switch needs an exact match on the upper-cased manufacturer. Unmatched makers
        // reach default with no built-in printer, drawer or display, except for the GF model
        // fallback below.
        switch (company) {
            case COMPANY_TIANZHIHE:
                TianZhiHeTicketPrint tianZhiHeTicketPrint = new TianZhiHeTicketPrint(context, findUSBDeviceList());
                inTicketAction = tianZhiHeTicketPrint;
                cashBoxAction = tianZhiHeTicketPrint;
                break;
            case COMPANY_SUNMI:
                boolean isNewVersion = DeviceUtils.isNewSunmiPrintVersion(context);
                XLog.d(TAG + " 商米内置打印机 isNewVersion: " + isNewVersion);
                // SunmiTicketPrintNew is used only when DeviceUtils reports the new print service
                // and the old-printer switch is off; in every other case SunmiTicketPrint is used.
                if (isNewVersion && !isEnableSunMiOldPrinter()) {
                    SunmiTicketPrintNew sunmiPrintNew = new SunmiTicketPrintNew(context);
                    inTicketAction = sunmiPrintNew;
                    cashBoxAction = sunmiPrintNew;
                    inLCDAction = sunmiPrintNew;
                } else {
                    SunmiTicketPrint sunmiTicketPrint = new SunmiTicketPrint(context);
                    inTicketAction = sunmiTicketPrint;
                    cashBoxAction = sunmiTicketPrint;
                    inLCDAction = sunmiTicketPrint;
                }
                break;
            case COMPANY_XINYI:
            case COMPANY_XINYI_2025:
                cashBoxAction = new XinYiPrint();
                break;
            case COMPANY_HCD:
                cashBoxAction = new HechengdongPrint();
                break;
            case COMPANY_NEOSTRA:
            case COMPANY_IMIN_TE:
                NeostraTicketPrint neostraTicketPrint = new NeostraTicketPrint(context);
                inTicketAction = neostraTicketPrint;
                cashBoxAction = neostraTicketPrint;
                inLCDAction = neostraTicketPrint;
                break;
            case COMPANY_HCD_TALVATIA:
                // Checks run in the order HCD, YM, TL, and the first match wins. The YM branch
                // sets a drawer and display but no built-in printer, and a model that matches none
                // of the three gets nothing.
                if (DeviceUtils.isHCDModel()) {
                    cashBoxAction = new HechengdongPrint();
                } else if (DeviceUtils.isYmModel()) {
                    NeostraTicketPrint ticketPrint = new NeostraTicketPrint(context);
                    cashBoxAction = ticketPrint;
                    inLCDAction = ticketPrint;
                } else if (DeviceUtils.isTLModel()) {
                    TongLiangTicketPrint ticketPrint = new TongLiangTicketPrint(context);
                    inTicketAction = ticketPrint;
                    cashBoxAction = ticketPrint;
                    inLCDAction = ticketPrint;
                }
                break;

            case COMPANY_TONGLIANG:
                TongLiangTicketPrint ticketPrint = new TongLiangTicketPrint(context);
                inTicketAction = ticketPrint;
                cashBoxAction = ticketPrint;
                inLCDAction = ticketPrint;
                break;
            case COMPANY_XDL: //新大陆
                inTicketAction = new NewLandTicketPrint(context);
                // Assigning an AbstractTicketAction to cashBoxAction compiles only because
                // AbstractTicketAction is a FUCashBoxAction, so every ticket action can also open
                // a drawer.
                cashBoxAction = inTicketAction;
                break;

            case COMPANY_LIANDI:
                // Only the C20PRO model uses LandiOmniTicketPrint. Any other model gets a
                // LiandiTicketPrint that always serves as the drawer but is registered as a
                // printer only when ticket printing is supported.
                if (DEVICE_LANDI_C20Pro.equalsIgnoreCase(model)) {
                    inTicketAction = new LandiOmniTicketPrint(context);
                    cashBoxAction = inTicketAction;
                } else {
                    boolean isPrint = true;
                    for (String lianDiNoTicketDevice : LIANDI_NO_TICKET_DEVICES) {
                        // This is a prefix test, so a model such as "AECR C5X" also counts as
                        // non-printing, keeping its drawer but not its printer.
                        if (DEVICE_MODEL.startsWith(lianDiNoTicketDevice)) {
                            isPrint = false;
                            break;
                        }
                    }

                    LiandiTicketPrint liandiTicketPrint = new LiandiTicketPrint(context);
                    liandiTicketPrint.setSupportTicket(isPrint);
                    cashBoxAction = liandiTicketPrint;
                    if (isPrint) {
                        inTicketAction = liandiTicketPrint;
                    }
                }


                break;

            default:
                XLog.d(TAG + " 未匹配到内置打印机厂家：DEVICE_COMPANY=" + company + " DEVICE_MODEL=" + model);
                break;
        }
        changeTicketConfig();
        /* 设置内置打印机，否则不打印 */
        if (inTicketAction != null) {
            // The printer is opened before it is registered under its own connection type.
            // getInTicketAction and removeInTicketAction look it up under IN_DEVICE.
            inTicketAction.open();
            addTicketAction(inTicketAction);
        }
        // A fallback drawer for GF models, used only when no manufacturer branch set one; the
        // model must match a list entry exactly.
        if (cashBoxAction == null && GF_DEVICE_LIST.contains(DEVICE_MODEL)) {// 极方出单打机
            cashBoxAction = new JifangPrint();
        }

        // The USB printer object is always created but not opened here. It opens later when
        // checkUsbAction or usbDeviceReconnect finds its device.
        usbTicketPrint = new USBTicketPrint(context);
        addTicketAction(usbTicketPrint);

        // 蓝牙连接
        bluetoothTicketPrint = new BluetoothTicketPrint(context);
        String blTicket = SSAppConfig.getDeviceConfig().getBlTicket();
        // The printer is opened only when a Bluetooth address was saved. Otherwise it is
        // registered closed and waits for an address and a reconnect.
        if (!TextUtils.isEmpty(blTicket)) {
            bluetoothTicketPrint.setBluetoothAddress(blTicket);
            bluetoothTicketPrint.open();
        }
        addTicketAction(bluetoothTicketPrint);

        // 网络连接
        networkTicketPrint = new NetworkTicketPrint();
        String netTicket = SSAppConfig.getDeviceConfig().getNetTicket();
        // The host is set from config even when nothing was saved, and the network printer is
        // registered either way.
        networkTicketPrint.setHost(netTicket);
        networkTicketPrint.setTicket(true);
        networkTicketPrint.setPrintKey("_ticket");
        addTicketAction(networkTicketPrint);

        // Called last so the task receives all four kinds of action at once.
        ticketTask.setActions(ticketActions);

    }

    public void exit() {
        // Only the USB receiver and the context are released; the singleton, its printer actions
        // and any pending handler messages remain.
        USBController.getInstance().unbindUSBReceiver();
        context = null;
    }

    private void addTicketAction(AbstractTicketAction ticketAction) {
        // A put on a key that already exists replaces the value but keeps the key's original place
        // in the LinkedHashMap order.
        this.ticketActions.put(ticketAction.getDeviceConnectType(), ticketAction);
    }

    public void removeInTicketAction() {
        // Drops the built-in printer; refreshUseAction is then called so the task can notice the
        // change.
        this.ticketActions.remove(DeviceConnectType.IN_DEVICE);
        this.ticketTask.refreshUseAction();
    }

    public void changeTicketConfig() {
    }

    public LinkedHashMap<DeviceConnectType, AbstractTicketAction> getTicketActions() {
        return ticketActions;
    }

    public AbstractTicketAction getInTicketAction() {
        // Null when no built-in printer was registered or after removeInTicketAction.
        return getTicketActions().get(DeviceConnectType.IN_DEVICE);
    }

    public BluetoothTicketPrint getBluetoothTicketAction() {
        return bluetoothTicketPrint;
    }

    /**
     * 设置蓝牙打印机
     *
     * @param blTicketAddress 蓝牙地址
     */
    public void bluetoothTicketPrintAddress(String blTicketAddress) {
        // Sets the address only: it neither opens nor saves the printer. bluetoothDeviceReconnect
        // later overwrites it with the address stored in config.
        if (bluetoothTicketPrint == null) {
            return;
        }

        bluetoothTicketPrint.setBluetoothAddress(blTicketAddress);
    }

    /**
     * 延迟重新连接蓝牙
     */
    public void notifyDelayConnectBluetooth() {
        // Repeated calls collapse into one retry 3 s after the last call. Bluetooth retries always
        // use this fixed delay and have no backoff.
        mainHandler.removeMessages(MSG_DEVICE_RELAY_CONNECT_BLUETOOTH);
        mainHandler.sendEmptyMessageDelayed(MSG_DEVICE_RELAY_CONNECT_BLUETOOTH, DELAY_USB_CONNECT_TIME);
    }

    /**
     * Makes a single attempt: it reopens only if the printer cannot take tasks and an address is
     * saved, and it never schedules another retry.
     */
    private void bluetoothDeviceReconnect() {
        if (bluetoothTicketPrint == null) {
            return;
        }
        String blTicket = SSAppConfig.getDeviceConfig().getBlTicket();
        boolean isTicketCanTask = bluetoothTicketPrint.isCanTask();
        if (!isTicketCanTask && !TextUtils.isEmpty(blTicket)) {
            bluetoothTicketPrint.setBluetoothAddress(blTicket);
            bluetoothTicketPrint.open();
        }
    }

    public USBTicketPrint getUsbTicketAction() {
        return usbTicketPrint;
    }

    public NetworkTicketPrint getNetworkTicketPrint() {
        return networkTicketPrint;
    }

    /**
     * 设置网络打印机
     *
     * @param host 网络地址
     */
    public void networkTicketPrintHost(String host) {
        // Changes the host in memory only; the value in config is left as it is.
        if (networkTicketPrint == null) {
            return;
        }

        networkTicketPrint.setHost(host);
    }

    public void notifyDelayConnectUSB() {
        // The public entry resets the backoff to 3 s, so the growing delay starts over.
        notifyDelayConnectUSB(DELAY_USB_CONNECT_TIME);
    }

    /**
     * 通知定时器再次连接USB
     */
    private void notifyDelayConnectUSB(long delayUSBTime) {
        // The chosen delay is stored so that usbDeviceReconnect grows it from its current value.
        this.delayUsbTime = delayUSBTime;
        mainHandler.removeMessages(MSG_DEVICE_RELAY_CONNECT_USB); // 先移除老的
        mainHandler.sendEmptyMessageDelayed(MSG_DEVICE_RELAY_CONNECT_USB, delayUSBTime);
    }

    /**
     * 定时USB重连接获取
     */
    private void usbDeviceReconnect() {
        XLog.d(TAG + " USB设备定时重连");
        if (usbTicketPrint == null) {
            return;
        }

        // The device list is fetched before the connection check, even when the printer is already
        // usable.
        List<UsbDevice> usbDeviceList = findUSBDeviceList();

        String usbTicket = SSAppConfig.getDeviceConfig().getUsbTicket();

        boolean isTicketCanTask = usbTicketPrint.isCanTask();
        if (!isTicketCanTask) {
            if (!TextUtils.isEmpty(usbTicket)) {
                // Only a saved USB printer UUID is searched for, matched against
                // DeviceUtils.getDeviceUUID of each attached device.
                UsbDevice usbDevice = findUSBDeviceByUuid(usbDeviceList, usbTicket);
                if (usbDevice != null) {
                    usbTicketPrint.setUsbDevice(usbDevice);
                    usbTicketPrint.open();
                }

                isTicketCanTask = usbTicketPrint.isCanTask();
                if (!isTicketCanTask) {
                    // Counts consecutive failed retries; the count is only written to the log and
                    // is cleared by any success or by a missing UUID.
                    connectUsbTicketCount++;
                } else {
                    connectUsbTicketCount = 0; // 重连成功，完成任务重置
                }
            } else {
                connectUsbTicketCount = 0; // 未配置USB打印机
            }
        } else {
            connectUsbTicketCount = 0; // 连接成功
        }

        // Backoff while the printer stays unusable: 3 s, then 123 s, 243 s, 363 s, 483 s and 603
        // s. Once the delay reaches 600000 ms or more, it is set to 600 s and stays there.
        if (!usbTicketPrint.isCanTask()) {
            if (delayUsbTime >= DELAY_USB_CONNECT_MAX_TIME) {
                this.delayUsbTime = DELAY_USB_CONNECT_MAX_TIME;
            } else {
                this.delayUsbTime += 2 * 60 * 1000;
            }
            notifyDelayConnectUSB(delayUsbTime);
        }
        XLog.d(TAG + " 重连结果：" + "connectUsbTicketCount=" + connectUsbTicketCount);
    }

    /**
     * 根据UUID查找USB设备
     */
    public UsbDevice findUSBDeviceByUuid(List<UsbDevice> deviceList, String uuid) {
        // Returns the first device whose UUID equals uuid. It returns null for a null or empty
        // list, a null or empty uuid, or no match.
        UsbDevice finded = null;
        if (deviceList == null || deviceList.size() < 1 || uuid == null || uuid.length() < 1) {
            return finded;
        }

        for (UsbDevice usbDevice : deviceList) {
            if (uuid.equals(DeviceUtils.getDeviceUUID(usbDevice))) {
                finded = usbDevice;
                break;
            }
        }

        return finded;
    }


    /**
     * 查看当前的USB设备
     */
    public void checkUsbDevice() {
        // Handles each present USB printer as just attached, 50 ms apart, on the calling thread,
        // which the sleeps block.
        List<UsbDevice> list = findUSBDeviceList();
        if (list.size() > 0) {
            for (final UsbDevice usbDevice : list) {
                checkUsbAction(true, usbDevice);
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean isDeviceUUid(String uuid, String currentUUid) {
        // A null saved UUID never matches, even when the current UUID is also null.
        return uuid != null && uuid.equals(currentUUid);
    }

    public void checkUsbAction(boolean attached, UsbDevice usbDevice) {
        // 在这里检测连接状态与USB
        if (attached) {
            // Default device setup happens only on attach, before the UUID is read.
            DeviceUtils.initDefaultDevice(usbDevice);
        }
        String currentUUid = DeviceUtils.getDeviceUUID(usbDevice);
        String usbTicketUUid = SSAppConfig.getDeviceConfig().getUsbTicket();

        XLog.i(TAG + " 监测到USB=[" + usbDevice + "] add=" + attached + " newUUid=[" + currentUUid + "] usbTicketUUID=[" + usbTicketUUid + "]");


        // RK3288 is compared with DEVICE_NAME (Build.DEVICE), not with the model.
        boolean isInUSBPrint = (DEVICE_RK3288.equals(DEVICE_NAME) || COMPANY_IN_USB_PRINT_LIST.contains(DEVICE_COMPANY)) && USBSupper.isInUSBPrint(usbDevice);
        if (isInUSBPrint) {
            XLog.i(TAG + " add=" + attached + " 内置USB 打印机 ：" + usbDevice);
            if (attached) {
                usbTicketPrint.setUsbDevice(usbDevice);
                usbTicketPrint.open();
                // 刷新设备
                SSAppConfig.getDeviceConfig().setUsbTicket(currentUUid);
                SSAppConfig.saveLocal();
            } else {
                usbTicketPrint.close();
            }

        } else if (usbTicketUUid != null && isDeviceUUid(usbTicketUUid, currentUUid)) {
            // An external device is opened or closed only when its UUID equals the saved one;
            // every other USB device is ignored.
            if (attached) {
                usbTicketPrint.setUsbDevice(usbDevice);
                usbTicketPrint.open();
            } else {
                usbTicketPrint.close();
            }
        }
    }

    public FUCashBoxAction getCashBoxAction() {
        return cashBoxAction;
    }

    public void setCashBoxAction(FUCashBoxAction action) {
        // Replaces the drawer chosen in loadTicketPrint; openCashBox uses whichever drawer is set
        // when it runs.
        this.cashBoxAction = action;
    }

    public FULCDAction getInLCDAction() {
        return inLCDAction;
    }

    /**
     * 打印小票
     */
    public void printTicket(TicketPrintBean bean) {
        // Passes the bean to ticketTask, which holds every registered printer action.
        ticketTask.execute(bean);
    }

    public TicketTask getTicketTask() {
        return ticketTask;
    }

    /**
     * 停止所有打印
     */
    public void clearTicketTask() {
        this.ticketTask.clearTasks();
    }

    public void runUI(Runnable runnable) {
        // Posts to the main-thread handler, so the runnable runs on the UI thread later, even when
        // called from that thread.
        mainHandler.post(runnable);
    }

    public void openCashBox() {
        // The built-in or injected drawer opens first; without one, two drawer broadcasts carrying
        // cashbox_open=true are sent. Connected USB and network printers then open their drawers
        // too, so one call can open several drawers. Any exception is printed and never reaches
        // the caller.
        try {
            if (cashBoxAction != null) {
                cashBoxAction.openCashBox();
            } else {
                Intent intent = new Intent("android.intent.action.CASHBOX");
                intent.putExtra("cashbox_open", true);
                context.sendBroadcast(intent);

                Intent yIntent = new Intent("com.ynh.open_cashbox");
                yIntent.putExtra("cashbox_open", true);
                context.sendBroadcast(yIntent);
            }

            if (usbTicketPrint != null && usbTicketPrint.isCanTask()) {
                usbTicketPrint.openCashBox();
            }
            if (networkTicketPrint != null && networkTicketPrint.isCanTask()) {
                networkTicketPrint.openCashBox();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 清理一下屏幕
     */
    public void clearLCD() {
        if (inLCDAction != null) {
            inLCDAction.clearLCD();
        }
    }

    public void showLCDText(final String text) {
        String result = text;
        // A missing decimal point gets ".00", so "12" becomes "12.00" while "12.5" is left as it
        // is. text must not be null, because contains runs before the display check.
        if (!text.contains(".")) {
            result = result + ".00";
        }

        if (inLCDAction != null) {
            inLCDAction.showLCDText(result);
        }

    }

    public boolean hasLCDImage() {
        // True only when a display action exists and it reports having an LCD.
        return this.inLCDAction != null && inLCDAction.hasLCD();
    }

    public void showLCDImg(final Bitmap bitmap) {
        // Without a display action the bitmap is ignored.
        if (inLCDAction == null) {
            return;
        }

        inLCDAction.showLCDImg(bitmap);
    }
}
