/*
 * Launcher of the local stand-ins of the app's outside servers, all on 127.0.0.1:
 *   SaaS HTTP API + phone-app calls + admin + files + online speech (SaasStandIn, SpeechStandIn) :18080
 *   MQTT broker (served package Moquette, MqttBroker)                                           :1883
 *   network ticket printer (TicketPrinter)                                                       :9100 (+ status :4000)
 *   LAN main cashier for the pickup board, TCP and WebSocket (LanCashier)                        :46969
 * The app reaches them through the one setting EnvironmentManager.LOCAL_HOST_PROPERTY
 * ("talvatia.localHost" = host:httpPort:mqttPort), which start() sets; when that property is already
 * given, its ports are used. 9100 and 46969 are fixed by the app. Used by the start command (AppStart
 * calls start()), by tests, and by a person: main() runs until killed.
 */
package com.talvatia.pay.standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

public final class StandIns {

    public static final String LOCAL_HOST_PROPERTY = "talvatia.localHost";
    public static final int HTTP_PORT = 18080;
    public static final int MQTT_PORT = 1883;
    public static final int PRINTER_PORT = 9100;
    public static final int PRINTER_STATUS_PORT = 4000;
    public static final int LAN_CASHIER_PORT = 46969;
    /** MD5 secret the app signs the QR poll with (EnvironmentManager.qrSignKey()). */
    static final String QR_SIGN_KEY = "YOUR_QR_SIGN_KEY";

    private static SaasStandIn saas;
    private static SpeechStandIn speech;
    private static MqttBroker broker;
    private static TicketPrinter printer;
    private static LanCashier lanCashier;
    private static String setting;

    private StandIns() {
    }

    /**
     * Starts every stand-in once (later calls return at once) and returns the local-host setting it
     * set. When the setting is already given and stand-ins answer there (StandIns.main in another
     * process), those are used and this class's Java API stays empty. Otherwise HTTP and MQTT take
     * the given or default ports, or free ones when those are taken (the setting says which); the
     * printer and the LAN cashier need the app's fixed ports and are left out, with a warning, when
     * those are taken.
     */
    public static synchronized String start() {
        if (setting != null) return setting;
        String given = System.getProperty(LOCAL_HOST_PROPERTY, "").trim();
        String[] parts = given.split(":");
        int httpPort = parts.length >= 2 ? Integer.parseInt(parts[1]) : HTTP_PORT;
        int mqttPort = parts.length >= 3 ? Integer.parseInt(parts[2]) : MQTT_PORT;
        if (!given.isEmpty() && runningElsewhere(httpPort)) return given;
        File dir = new File(System.getProperty("standins.dir", "target/stand-ins"));
        try {
            try {
                saas = new SaasStandIn(dir).start(httpPort);
            } catch (java.net.BindException taken) {
                saas = new SaasStandIn(dir).start(0);
            }
            saas.setQrSignKey(QR_SIGN_KEY);
            speech = new SpeechStandIn();
            saas.httpServer().createContext("/tts", speech);
            if (!free(mqttPort)) mqttPort = freePort();
            broker = new MqttBroker().start(mqttPort);
            saas.setPublisher(broker, mqttPort);
        } catch (Exception e) {
            stopAll();
            throw new IllegalStateException("Stand-ins could not start", e);
        }
        try {
            printer = new TicketPrinter(dir).start(PRINTER_PORT, PRINTER_STATUS_PORT);
        } catch (java.io.IOException e) {
            System.err.println("[stand-ins] ticket printer not started, port " + PRINTER_PORT + "/" + PRINTER_STATUS_PORT + " taken: " + e);
        }
        try {
            lanCashier = new LanCashier().start(LAN_CASHIER_PORT);
        } catch (java.io.IOException e) {
            System.err.println("[stand-ins] LAN cashier not started, port " + LAN_CASHIER_PORT + " taken: " + e);
        }
        addAdminActions();
        setting = "127.0.0.1:" + saas.port() + ":" + mqttPort;
        System.setProperty(LOCAL_HOST_PROPERTY, setting);
        return setting;
    }

    private static boolean free(int port) {
        try (java.net.ServerSocket s = new java.net.ServerSocket()) {
            s.bind(new java.net.InetSocketAddress("127.0.0.1", port));
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    private static int freePort() throws java.io.IOException {
        try (java.net.ServerSocket s = new java.net.ServerSocket()) {
            s.bind(new java.net.InetSocketAddress("127.0.0.1", 0));
            return s.getLocalPort();
        }
    }

    private static boolean runningElsewhere(int httpPort) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                    new java.net.URL("http://127.0.0.1:" + httpPort + "/admin/help").openConnection();
            c.setConnectTimeout(1000);
            c.setReadTimeout(1000);
            return c.getResponseCode() == 200 && new String(SaasStandIn.readAll(c.getInputStream()),
                    java.nio.charset.StandardCharsets.UTF_8).contains("/admin/state");
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** Same as start(). */
    public static String startAll() {
        return start();
    }

    public static synchronized void stopAll() {
        if (lanCashier != null) lanCashier.stop();
        if (printer != null) printer.stop();
        if (broker != null) broker.stop();
        if (saas != null) saas.stop();
        lanCashier = null;
        printer = null;
        broker = null;
        saas = null;
        speech = null;
        setting = null;
    }

    public static SaasStandIn saas() {
        return saas;
    }

    public static SpeechStandIn speech() {
        return speech;
    }

    public static MqttBroker broker() {
        return broker;
    }

    public static TicketPrinter printer() {
        return printer;
    }

    public static LanCashier lanCashier() {
        return lanCashier;
    }

    /** Port of the SaaS HTTP stand-in. */
    public static int port() {
        return saas.port();
    }

    /** A cashier calls the next number of an area (queueSetId or prefix such as "A"); null when nobody waits. */
    public static SaasState.QueueRecord callNext(String area) {
        return saas.callNext(area);
    }

    /** toObject "09" to a device: 2 upload log, 3 logout, 6 delete logs, 10 switch mode (extra: modeType, templateId). */
    public static JsonObject sendRemoteAction(String appSn, int actionType, JsonObject extra) {
        return saas.sendRemoteAction(appSn, actionType, extra);
    }

    /** The merchant's phone app scans the QR the device shows and confirms the login (binds the device). */
    public static JsonObject phoneLogin(String appSn, String cashierId, String password) {
        saas.phoneScan(appSn, cashierId, password);
        return saas.phoneConfirm(appSn);
    }

    /** Pushes the LAN cashier's current order board to a device over MQTT (toObject "00"), as the cloud would. */
    public static JsonObject pushBoardByMqtt(String appSn) {
        JsonObject board = com.google.gson.JsonParser.parseString(lanCashier.board(null)).getAsJsonObject();
        board.addProperty("toObject", "00");
        return saas.push(appSn, board);
    }

    public static List<SaasStandIn.Recorded> cashierPrints() {
        return saas.cashierPrints();
    }

    public static List<SaasStandIn.Recorded> uploads() {
        return saas.uploads();
    }

    private static void addAdminActions() {
        LanCashier lan = lanCashier;
        TicketPrinter p = printer;
        SpeechStandIn s = speech;
        saas.addAdminAction("speech", body -> {
            JsonArray list = new JsonArray();
            for (String r : s.requests()) list.add(r);
            return list;
        });
        if (lan != null) {
            saas.addAdminAction("orders", body -> new JsonPrimitive(lan.board(null)));
            saas.addAdminAction("orders/add", body -> lan.addOrder(SaasState.str(body, "mealCode"), SaasState.str(body, "channelType")));
            saas.addAdminAction("orders/ready", body -> lan.orderReady(SaasState.str(body, "mealCode")));
            saas.addAdminAction("orders/pickup", body -> lan.orderPickedUp(SaasState.str(body, "mealCode")));
            saas.addAdminAction("orders/mqtt", body -> pushBoardByMqtt(SaasState.str(body, "appSn")));
        }
        if (p != null) {
            saas.addAdminAction("printer", body -> {
                JsonArray jobs = new JsonArray();
                String charset = SaasState.str(body, "charset").isEmpty() ? "GB2312" : SaasState.str(body, "charset");
                for (byte[] job : p.jobs()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("bytes", job.length);
                    o.addProperty("text", TicketPrinter.text(job, Charset.forName(charset)));
                    jobs.add(o);
                }
                return jobs;
            });
        }
    }

    public static void main(String[] args) throws InterruptedException {
        String value = start();
        System.out.println("Stand-ins running on 127.0.0.1. App setting: -D" + LOCAL_HOST_PROPERTY + "=" + value);
        System.out.println("  SaaS/cloud/files/speech  " + saas.baseUrl() + "  (admin: " + saas.baseUrl() + "admin)");
        System.out.println("  MQTT broker              " + broker.url());
        if (printer != null) System.out.println("  ticket printer           127.0.0.1:" + PRINTER_PORT + " (status " + PRINTER_STATUS_PORT + ")");
        if (lanCashier != null) System.out.println("  LAN cashier (TCP + WS)   127.0.0.1:" + LAN_CASHIER_PORT);
        Runtime.getRuntime().addShutdownHook(new Thread(StandIns::stopAll));
        Thread.currentThread().join();
    }
}
