/*
 * Stands in for: the cloud SaaS HTTP API of the kiosk (cloud-config, SaaS, high-SaaS and SP
 * log-upload hosts, all answered here), the merchant's phone app calls that drive QR login, and the
 * plain file host of logos, adverts and update packages. Plain JDK HttpServer on 127.0.0.1; answers
 * are computed from the requests and SaasState, in the {resultCode, resultMsg, data} envelope.
 */
package com.talvatia.pay.standins;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static com.talvatia.pay.standins.SaasState.str;

public final class SaasStandIn {

    /** MD5 secrets the app signs with (placeholders of the source, kept as they are). */
    static final String SIGN_KEY = "YOUR_SIGN_KEY";
    static final String MD5_SIGN_KEY = "YOUR_MD5_SIGN_KEY";
    /** The parameters the app puts into its sign text (HttpParams.putSignParam). */
    private static final List<String> SIGN_FIELDS = Arrays.asList("appSn", "cashierId", "channelType", "mchntCd", "pwd", "randomStr", "shopId");
    static final String TOPIC_PREFIX = "talvatia-scte@";

    /** A cashier-print request (queueCashierPrint) or an uploaded log (file/uploadCashierLogFile). */
    public static final class Recorded {
        public final String appSn;
        public final String shopId;
        public final JsonObject content;
        public final File file;
        public final long time = System.currentTimeMillis();

        Recorded(String appSn, String shopId, JsonObject content, File file) {
            this.appSn = appSn;
            this.shopId = shopId;
            this.content = content;
            this.file = file;
        }
    }

    /** Publishes one MQTT message (the broker stand-in). */
    public interface Publisher {
        void publish(String topic, String payload);
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SaasState state;
    private final File workDir;
    private final List<Recorded> cashierPrints = new CopyOnWriteArrayList<>();
    private final List<Recorded> uploads = new CopyOnWriteArrayList<>();
    private final List<JsonObject> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Function<JsonObject, JsonElement>> adminActions = new ConcurrentHashMap<>();
    private volatile Publisher publisher;
    private volatile String qrSignKey;
    private volatile int mqttPort;
    private HttpServer server;
    private ExecutorService executor;

    public SaasStandIn(File workDir) {
        this.state = SaasState.load();
        this.workDir = workDir;
    }

    // ================================================================== Java API

    public synchronized SaasStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "saas-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base every SaaS address of the cloud configuration points at, e.g. http://127.0.0.1:18080/. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public HttpServer httpServer() {
        return server;
    }

    public SaasState state() {
        return state;
    }

    public void setPublisher(Publisher publisher, int mqttPort) {
        this.publisher = publisher;
        this.mqttPort = mqttPort;
    }

    /** MD5 secret of queryScanLoginInfo (EnvironmentManager.qrSignKey()); null accepts any sign. */
    public void setQrSignKey(String key) {
        this.qrSignKey = key;
    }

    /** Extra admin action reachable as /admin/<name> (used for the LAN cashier and the printer). */
    public void addAdminAction(String name, Function<JsonObject, JsonElement> action) {
        adminActions.put(name, action);
    }

    public List<Recorded> cashierPrints() {
        return new ArrayList<>(cashierPrints);
    }

    public List<Recorded> uploads() {
        return new ArrayList<>(uploads);
    }

    /** Every API request seen: {path, body}; newest last. */
    public List<JsonObject> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The phone app scans the QR code the device shows (found by appSn) with a cashier's account and plain password. */
    public JsonObject phoneScan(String appSn, String cashierId, String password) {
        return state.qrJson(state.phoneScan(state.qrForPhone(null, null, appSn), cashierId, SaasState.md5Hex(password)));
    }

    /** The phone app confirms the login; binds the device to the cashier's shop. */
    public JsonObject phoneConfirm(String appSn) {
        return state.qrJson(state.phoneConfirm(state.qrForPhone(null, null, appSn), null, null, true));
    }

    public JsonObject phoneCancel(String appSn) {
        return state.qrJson(state.phoneCancel(state.qrForPhone(null, null, appSn)));
    }

    /** A cashier calls the next number of an area (id or prefix) of the first shop that has it. */
    public SaasState.QueueRecord callNext(String area) {
        for (String shopId : state.shopIds()) {
            if (state.queueSet(shopId, area) != null) return callNext(shopId, area);
        }
        throw new SaasState.Failure("SAAS300001", "Unknown queue area " + area);
    }

    /** Calls the next waiting number and publishes toObject "51" (actionType 2, state 01) to the shop's devices. */
    public SaasState.QueueRecord callNext(String shopId, String area) {
        SaasState.QueueRecord r = state.callNext(shopId, area);
        if (r != null) notifyQueue(r, 2);
        return r;
    }

    /** Sets a record's state (01 call again, 02 seated, 03 passed) and publishes the change. */
    public SaasState.QueueRecord setQueueState(long id, String queueState) {
        SaasState.QueueRecord r = state.setRecordState(id, queueState);
        notifyQueue(r, 2);
        return r;
    }

    /** toObject "09" remote action: 2 upload log, 3 logout, 6 delete logs, 10 switch mode (extra: modeType, templateId). */
    public JsonObject sendRemoteAction(String appSn, int actionType, JsonObject extra) {
        JsonObject m = extra == null ? new JsonObject() : extra.deepCopy();
        m.addProperty("toObject", "09");
        m.addProperty("actionType", actionType);
        if (!m.has("sendTime")) m.addProperty("sendTime", System.currentTimeMillis());
        if (actionType == 10) state.assignScreen(appSn, str(m, "modeType"), str(m, "templateId"));
        return push(appSn, m);
    }

    /** Pushes any message (toObject "00" orders, "03"/"06"/"52" menu-board reloads, ...) to a device. */
    public JsonObject push(String appSn, JsonObject message) {
        SaasState.Pushed p = state.push(appSn, message);
        Publisher pub = publisher;
        if (pub != null) pub.publish(TOPIC_PREFIX + appSn, p.message.toString());
        return p.message;
    }

    /** Offers a release; getLastVersion answers with it when it is higher than the asking app. */
    public void setRelease(String version, String updateType, String remark) {
        JsonObject r = state.release();
        r.addProperty("version", version);
        r.addProperty("versionName", version.replaceAll("\\s*\\(.*$", ""));
        r.addProperty("versionId", String.valueOf(Math.abs(version.hashCode())));
        r.addProperty("updateType", updateType);
        r.addProperty("remark", remark == null ? "" : remark);
        state.setRelease(r);
    }

    private void notifyQueue(SaasState.QueueRecord r, int actionType) {
        for (String appSn : state.devicesOfShop(r.shopId)) {
            JsonObject m = new JsonObject();
            m.addProperty("toObject", "51");
            m.addProperty("actionType", actionType);
            m.addProperty("id", String.valueOf(r.id));
            m.addProperty("queueCd", r.queueCd);
            m.addProperty("queueState", r.state);
            m.addProperty("queueSetId", String.valueOf(r.queueSetId));
            m.addProperty("callNum", r.callNum);
            push(appSn, m);
        }
    }

    // ================================================================== HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            byte[] raw = readAll(ex.getRequestBody());
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            List<Part> parts = contentType.startsWith("multipart/") ? multipart(raw, contentType) : Collections.emptyList();
            JsonObject body = body(ex, raw, contentType, parts);
            if (path.startsWith("/phone/")) {
                reply(ex, 200, envelope(() -> phone(path.substring(7), body)));
            } else if (path.startsWith("/admin")) {
                reply(ex, 200, envelope(() -> admin(path.length() > 7 ? path.substring(7) : "", body)));
            } else if (path.startsWith("/q/") || path.startsWith("/yd/")) {
                page(ex, path);
            } else {
                String name = path.substring(1);
                JsonObject logged = new JsonObject();
                logged.addProperty("path", name);
                logged.add("body", body);
                requests.add(logged);
                if (requests.size() > 1000) requests.remove(0);
                reply(ex, 200, api(name, body, parts));
            }
        } catch (SaasState.Failure f) {
            reply(ex, 200, envelope(() -> {
                throw f;
            }));
        } catch (NotFound e) {
            reply(ex, 404, "{\"resultCode\":\"404\",\"resultMsg\":\"Not found: " + path + "\"}");
        } catch (RuntimeException e) {
            reply(ex, 500, "{\"resultCode\":\"500\",\"resultMsg\":" + new JsonPrimitive(String.valueOf(e)) + "}");
        }
    }

    private static final class NotFound extends RuntimeException {
    }

    private interface Answer {
        JsonElement get();
    }

    /** Runs the endpoint: a Failure becomes its code and message, anything else success "000000". */
    private String envelope(Answer answer) {
        JsonObject env = new JsonObject();
        try {
            JsonElement data = answer.get();
            env.addProperty("resultCode", "000000");
            env.addProperty("resultMsg", "success");
            if (data instanceof JsonObject && ((JsonObject) data).has("__envelope")) {
                JsonObject extra = ((JsonObject) data).getAsJsonObject("__envelope");
                for (Map.Entry<String, JsonElement> e : extra.entrySet()) env.add(e.getKey(), e.getValue());
            } else if (data != null) {
                env.add("data", data);
            }
        } catch (SaasState.Failure f) {
            env = new JsonObject();
            env.addProperty("resultCode", f.code);
            env.addProperty("resultMsg", f.getMessage());
        }
        return gson.toJson(env);
    }

    /** An answer with top-level fields besides data (paging, resultData). */
    private static JsonObject withEnvelope(JsonElement data, JsonObject topLevel) {
        JsonObject holder = new JsonObject();
        topLevel.add("data", data);
        holder.add("__envelope", topLevel);
        return holder;
    }

    private void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.replace("{base}", baseUrl()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, status, bytes);
    }

    static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** JSON body, form fields of a multipart body, and query parameters merged into one object. */
    private static JsonObject body(HttpExchange ex, byte[] raw, String contentType, List<Part> parts) {
        JsonObject body = new JsonObject();
        if (!parts.isEmpty()) {
            for (Part p : parts) if (p.fileName == null) body.addProperty(p.name, new String(p.data, StandardCharsets.UTF_8));
        } else if (raw.length > 0) {
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                try {
                    body = JsonParser.parseString(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new SaasState.Failure("SAAS000400", "Body is not JSON");
                }
            } else {
                form(text, body);
            }
        }
        form(ex.getRequestURI().getRawQuery(), body);
        return body;
    }

    private static void form(String query, JsonObject into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (!into.has(k)) into.addProperty(k, v);
        }
    }

    // ================================================================== multipart/form-data

    private static final class Part {
        String name;
        String fileName;
        byte[] data;
    }

    private static List<Part> multipart(byte[] raw, String contentType) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) throw new SaasState.Failure("SAAS000400", "multipart without boundary");
        String boundary = contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(raw, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') break;
            start += 2;
            int headerEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(raw, delim, start);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(raw, start, headerEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition")) {
                    p.name = attr(line, "name");
                    p.fileName = attr(line, "filename");
                }
            }
            p.data = Arrays.copyOfRange(raw, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            if (p.name != null) parts.add(p);
            pos = next;
        }
        return parts;
    }

    private static String attr(String header, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|[;\\s])" + name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ================================================================== signing

    private static String signText(JsonObject body) {
        TreeMap<String, String> sorted = new TreeMap<>();
        for (String key : SIGN_FIELDS) {
            JsonElement e = body.get(key);
            if (e != null && !e.isJsonNull() && e.isJsonPrimitive()) sorted.put(key, e.getAsString());
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    private static void checkMd5(JsonObject body, String secret) {
        if (secret == null) return;
        if (!SaasState.md5Hex(signText(body) + secret).equalsIgnoreCase(str(body, "sign"))) {
            throw new SaasState.Failure("SAAS000401", "Signature check failed");
        }
    }

    private void checkMac(JsonObject body) {
        String sign = str(body, "sign");
        if (sign.isEmpty() || !mac(state.macKey(str(body, "appSn")), signText(body)).equalsIgnoreCase(sign)) {
            throw new SaasState.Failure("SAAS000401", "Signature check failed");
        }
    }

    /** The terminal MAC: XOR of the zero-padded 8-byte blocks, then 3DES over its hex halves. */
    static String mac(String keyHex, String text) {
        try {
            byte[] key = new byte[keyHex.length() / 2];
            for (int i = 0; i < key.length; i++) key[i] = (byte) Integer.parseInt(keyHex.substring(2 * i, 2 * i + 2), 16);
            byte[] k24 = new byte[24];
            System.arraycopy(key, 0, k24, 0, Math.min(24, key.length));
            if (key.length == 16) System.arraycopy(key, 0, k24, 16, 8);
            Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
            byte[] src = text.getBytes(StandardCharsets.UTF_8);
            byte[] x = new byte[8];
            for (int i = 0; i < src.length; i++) x[i % 8] ^= src[i];
            byte[] hex = hex(x).getBytes(StandardCharsets.US_ASCII);
            byte[] left = des.doFinal(Arrays.copyOfRange(hex, 0, 8));
            for (int i = 0; i < 8; i++) left[i] ^= hex[8 + i];
            return hex(des.doFinal(left));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02X", b & 0xff));
        return sb.toString();
    }

    // ================================================================== the API

    private String api(String path, JsonObject body, List<Part> parts) {
        String name = path.contains("/") && !path.endsWith("file/uploadCashierLogFile.action")
                ? path.substring(path.lastIndexOf('/') + 1) : path;
        if (name.endsWith("file/uploadCashierLogFile.action")) name = "file/uploadCashierLogFile.action";
        final String endpoint = name;
        return envelope(() -> endpoint(endpoint, body, parts));
    }

    private JsonElement endpoint(String name, JsonObject body, List<Part> parts) {
        String appSn = str(body, "appSn");
        switch (name) {
            case "getSaasConfig.action": {
                checkMd5(body, SIGN_KEY);
                return saasConfig();
            }
            case "getTermKey.action": {
                checkMd5(body, SIGN_KEY);
                state.device(appSn);
                JsonObject d = new JsonObject();
                d.addProperty("macKey", state.macKey(appSn));
                d.addProperty("termId", state.device(appSn).termId);
                return d;
            }
            case "queryScanLoginInfo.action": {
                checkMd5(body, qrSignKey);
                return state.qrJson(state.qrQuery(appSn, str(body, "verifyCode")));
            }
            case "getLastVersion.action": {
                checkMd5(body, MD5_SIGN_KEY);
                return lastVersion(body);
            }
            case "file/uploadCashierLogFile.action":
                return upload(body, parts);
            case "heartbeat": {
                if (body.has("sign")) checkMac(body);
                JsonObject d = new JsonObject();
                d.addProperty("serverTime", SaasState.time(state.now()));
                return d;
            }
            default:
                break;
        }
        checkMac(body);
        String shopId = str(body, "shopId");
        String mchntCd = str(body, "mchntCd");
        switch (name) {
            case "cashierLoginParam.action":
                return state.login(appSn, str(body, "cashierId"), str(body, "pwd"), str(body, "verifyCode"),
                        str(body, "certificateCode"), bool(body, "bindToShop"), bool(body, "bindToMer"));
            case "cashierSyncMerInfo.action":
                return state.syncUser(appSn, str(body, "cashierId"), shopId);
            case "getMqttAuthParams.action": {
                JsonObject d = new JsonObject();
                // The app decrypts deviceCredential with a placeholder key that cannot work, so it
                // falls back to EnvironmentManager.mqttUrl(); the plain fields say the same broker.
                d.addProperty("mqttType", "");
                d.addProperty("deviceCredential", "");
                d.addProperty("host", "127.0.0.1");
                d.addProperty("port", mqttPort);
                d.addProperty("clientId", "talvatia-scte-n@" + appSn);
                d.addProperty("topicName", TOPIC_PREFIX + appSn);
                return d;
            }
            case "termHeartbeat.action": {
                state.heartbeat(appSn, str(body, "status"), str(body, "modeType"), str(body, "templateId"));
                JsonObject d = new JsonObject();
                d.addProperty("serverTime", SaasState.time(state.now()));
                return d;
            }
            case "verifyMenuInfo.action": {
                JsonObject shop = state.requireShop(shopId, mchntCd);
                if (!str(shop, "shopPwd").equals(str(body, "shopPwd"))) {
                    throw new SaasState.Failure("SAAS200001", "Wrong shop password");
                }
                return null;
            }
            case "queryQueueDetailList.action":
                return queueDetail(state.requireShop(shopId, mchntCd));
            case "queryQueueInfoList.action":
                return queueInfo(state.requireShop(shopId, mchntCd), body);
            case "batchInsertQueueInfo.action":
                return batchInsert(state.requireShop(shopId, mchntCd), body);
            case "queueCashierPrint.action": {
                state.requireShop(shopId, mchntCd);
                JsonObject printed;
                try {
                    printed = JsonParser.parseString(str(body, "data")).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new SaasState.Failure("SAAS300004", "data must be a JSON object text");
                }
                if (str(printed, "queueCd").isEmpty()) throw new SaasState.Failure("SAAS300004", "queueCd is required");
                cashierPrints.add(new Recorded(appSn, shopId, printed, null));
                return null;
            }
            case "queryTabletAdvertList.action":
                return adverts(state.requireShop(shopId, mchntCd), body);
            case "updateReplyState.action": {
                JsonElement ids = body.get("mqttIdList");
                JsonObject d = new JsonObject();
                d.addProperty("updated", ids != null && ids.isJsonArray() ? state.acknowledge(appSn, ids.getAsJsonArray()) : 0);
                return d;
            }
            case "queryWaitReplyList.action": {
                JsonArray list = new JsonArray();
                for (SaasState.Pushed p : state.waiting(appSn)) list.add(p.message);
                JsonObject top = new JsonObject();
                JsonObject resultData = new JsonObject();
                resultData.addProperty("sysCurrentTimestamp", System.currentTimeMillis());
                resultData.addProperty("mqttType", "");
                top.add("resultData", resultData);
                return withEnvelope(list, top);
            }
            case "queryDecoMchntTempList.action":
                return templates(state.requireMerchant(mchntCd), str(body, "decoType"));
            case "queryDecorationInfoByTempId.action":
                return decoration(state.requireMerchant(mchntCd), str(body, "templateId"), shopId, str(body, "decoType"));
            case "getEmenuGoodsInfoList.action":
                return goods(state.requireMerchant(mchntCd), body.get("goodsIdList"));
            default:
                throw new NotFound();
        }
    }

    private JsonObject saasConfig() {
        JsonObject d = new JsonObject();
        d.addProperty("deccaPayUrl", "{base}");
        d.addProperty("offlinePayUrl", "{base}");
        JsonArray details = new JsonArray();
        for (String type : new String[]{"01", "02", "03", "05", "06", "07", "08", "10"}) {
            JsonObject detail = new JsonObject();
            detail.addProperty("detailType", type);
            detail.addProperty("remark1", "{base}");
            detail.addProperty("remark2", "{base}");
            details.add(detail);
        }
        JsonObject group = new JsonObject();
        group.addProperty("configType", "01");
        group.add("configDetailList", details);
        JsonArray groups = new JsonArray();
        groups.add(group);
        d.add("configGroupList", groups);
        return d;
    }

    private JsonObject lastVersion(JsonObject body) {
        JsonObject r = state.release();
        JsonObject d = new JsonObject();
        String offered = str(r, "version");
        String asking = str(body, "version");
        if (!"com.talvatia.pay.selfqueue".equals(str(body, "applicationId")) || !higher(offered, asking)
                || !("01".equals(str(r, "updateType")) || "02".equals(str(r, "updateType")))) {
            d.addProperty("updateType", "00");
            d.addProperty("version", asking);
            return d;
        }
        byte[] apk = releaseApk(offered);
        for (String key : new String[]{"updateType", "version", "versionName", "versionId", "remark"}) d.addProperty(key, str(r, key));
        d.addProperty("checkCode", SaasState.md5Hex(new String(apk, StandardCharsets.ISO_8859_1)).substring(0, 16));
        d.addProperty("versionUrl", "{base}files/release/" + str(r, "versionId") + ".apk");
        return d;
    }

    /** "1.0.1" > "1.0.0"; a build number in brackets on the offered side with an equal name counts as higher (the app has its own build). */
    static boolean higher(String offered, String asking) {
        String[] a = offered.replaceAll("\\s*\\(.*$", "").trim().split("\\.");
        String[] b = asking.replaceAll("\\s*\\(.*$", "").trim().split("\\.");
        try {
            for (int i = 0; i < Math.max(a.length, b.length); i++) {
                long x = i < a.length ? Long.parseLong(a[i]) : 0;
                long y = i < b.length ? Long.parseLong(b[i]) : 0;
                if (x != y) return x > y;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return offered.contains("(") && !asking.contains("(");
    }

    private JsonObject upload(JsonObject body, List<Part> parts) {
        Part file = null;
        for (Part p : parts) if (p.fileName != null) file = p;
        if (file == null || file.data.length == 0) throw new SaasState.Failure("SAAS400001", "No file uploaded");
        String appSn = str(body, "tmSerialNo");
        if (appSn.isEmpty()) throw new SaasState.Failure("SAAS000402", "tmSerialNo is required");
        File dir = new File(workDir, "uploads/" + appSn.replaceAll("[^A-Za-z0-9_.-]", "_"));
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("cannot create " + dir);
        File target = new File(dir, String.format(Locale.ROOT, "%03d-%s", uploads.size() + 1, new File(file.fileName).getName()));
        try {
            Files.write(target.toPath(), file.data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        uploads.add(new Recorded(appSn, str(body, "shopId"), body.deepCopy(), target));
        JsonObject d = new JsonObject();
        d.addProperty("fileName", file.fileName);
        d.addProperty("size", file.data.length);
        return d;
    }

    private JsonObject queueDetail(JsonObject shop) {
        String shopId = str(shop, "shopId");
        List<SaasState.QueueRecord> today = state.records(shopId, state.businessDayStart(shopId));
        JsonArray sets = new JsonArray();
        for (JsonObject set : state.queueSets(shopId)) {
            JsonObject o = set.deepCopy();
            JsonArray list = new JsonArray();
            int waiting = 0;
            for (SaasState.QueueRecord r : today) {
                if (!str(set, "queueSetId").equals(String.valueOf(r.queueSetId))) continue;
                if ("00".equals(r.state)) waiting++;
                if ("00".equals(r.state) || "01".equals(r.state)) list.add(r.toJson());
            }
            o.addProperty("waitNum", waiting);
            o.add("queueInfoList", list);
            sets.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("queueSetList", sets);
        return d;
    }

    private JsonObject queueInfo(JsonObject shop, JsonObject body) {
        String shopId = str(shop, "shopId");
        long since = SaasState.parseTime(str(body, "createTime"), state.businessDayStart(shopId));
        String wanted = str(body, "queueState");
        long afterId = SaasState.intOf(body, "id", 0);
        int pageSize = Math.max(1, SaasState.intOf(body, "pageSize", 20));
        int pageNum = Math.max(1, SaasState.intOf(body, "pageNum", 1));
        List<SaasState.QueueRecord> matching = new ArrayList<>();
        for (SaasState.QueueRecord r : state.records(shopId, since)) {
            if ((wanted.isEmpty() || wanted.equals(r.state)) && r.id > afterId) matching.add(r);
        }
        JsonArray page = new JsonArray();
        for (int i = (pageNum - 1) * pageSize; i < Math.min(matching.size(), pageNum * pageSize); i++) page.add(matching.get(i).toJson());
        JsonObject data = new JsonObject();
        data.add("queueInfoList", page);
        JsonObject top = new JsonObject();
        top.addProperty("pageNum", pageNum);
        top.addProperty("pageSize", pageSize);
        top.addProperty("totalCount", matching.size());
        top.addProperty("totalPages", Math.max(1, (matching.size() + pageSize - 1) / pageSize));
        return withEnvelope(data, top);
    }

    private JsonArray batchInsert(JsonObject shop, JsonObject body) {
        String shopId = str(shop, "shopId");
        JsonElement list = body.get("queueList");
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().size() == 0) {
            throw new SaasState.Failure("SAAS300005", "queueList is required");
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject q = e.getAsJsonObject();
            SaasState.QueueRecord r = state.issue(shopId, str(q, "queueSetId"), SaasState.intOf(q, "guestsNum", 0),
                    str(q, "phone"), str(q, "email"), str(q, "queueChannel"));
            JsonObject t = r.toJson();
            t.addProperty("waitNum", state.ahead(r));
            t.addProperty("qrCodeUrl", "{base}q/" + r.id);
            t.addProperty("ydCodeUrl", "{base}yd/" + shopId);
            out.add(t);
            notifyQueue(r, 1);
        }
        return out;
    }

    private JsonObject adverts(JsonObject shop, JsonObject body) {
        JsonArray list = new JsonArray();
        if (shop.has("adverts")) {
            for (JsonElement e : shop.getAsJsonArray("adverts")) {
                JsonObject a = e.getAsJsonObject();
                if (!str(body, "deviceType").isEmpty() && !str(body, "deviceType").equals(str(a, "deviceType"))) continue;
                if (!str(body, "advertType").isEmpty() && !str(body, "advertType").equals(str(a, "advertType"))) continue;
                list.add(a.deepCopy());
            }
        }
        JsonObject config = new JsonObject();
        config.addProperty("carouselInterval", str(shop, "carouselInterval"));
        JsonArray configs = new JsonArray();
        configs.add(config);
        JsonObject d = new JsonObject();
        d.add("tabletAdvertList", list);
        d.add("tabletConfigList", configs);
        return d;
    }

    private static boolean decoTypeMatches(JsonObject template, String decoType) {
        return decoType.isEmpty() || str(template, "decoType").isEmpty() || decoType.equals(str(template, "decoType"));
    }

    private JsonArray templates(JsonObject merchant, String decoType) {
        JsonArray list = new JsonArray();
        for (JsonElement e : merchant.getAsJsonArray("templates")) {
            if (decoTypeMatches(e.getAsJsonObject(), decoType)) list.add(e.getAsJsonObject().deepCopy());
        }
        return list;
    }

    /** Components of a template (CDP) or of a shop id (JHP); an unknown id gives an empty list. */
    private JsonArray decoration(JsonObject merchant, String templateId, String shopId, String decoType) {
        if (templateId.isEmpty()) throw new SaasState.Failure("SAAS000402", "templateId is required");
        JsonObject decorations = merchant.getAsJsonObject("decorations");
        JsonArray out = new JsonArray();
        if (decorations == null || !decorations.has(templateId)) return out;
        for (JsonElement t : merchant.getAsJsonArray("templates")) {
            if (str(t.getAsJsonObject(), "templateId").equals(templateId) && !decoTypeMatches(t.getAsJsonObject(), decoType)) return out;
        }
        int n = 1;
        for (JsonElement e : decorations.getAsJsonArray(templateId)) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("id", templateId + "-" + n++);
            c.addProperty("mchntCd", str(merchant, "mchntCd"));
            c.addProperty("shopId", shopId);
            c.addProperty("mainType", "01");
            c.addProperty("decoType", decoType);
            c.addProperty("lang", "");
            for (String key : new String[]{"jsonData", "styleJson"}) if (!c.has(key)) c.add(key, new JsonObject());
            for (String key : new String[]{"picDataList", "iconDataList", "recommendDataList"}) if (!c.has(key)) c.add(key, new JsonArray());
            out.add(c);
        }
        return out;
    }

    private JsonObject goods(JsonObject merchant, JsonElement idList) {
        List<Long> wanted = new ArrayList<>();
        if (idList != null && idList.isJsonArray()) for (JsonElement e : idList.getAsJsonArray()) wanted.add(e.getAsLong());
        JsonArray categories = new JsonArray();
        for (JsonElement c : merchant.getAsJsonObject("goods").getAsJsonArray("categoryList")) {
            JsonObject category = c.getAsJsonObject().deepCopy();
            JsonArray kept = new JsonArray();
            for (JsonElement g : category.getAsJsonArray("goodsInfoList")) {
                long id = g.getAsJsonObject().get("goodsId").getAsLong();
                if (idList == null || wanted.contains(id)) kept.add(g);
            }
            category.add("goodsInfoList", kept);
            if (kept.size() > 0) categories.add(category);
        }
        JsonObject d = new JsonObject();
        d.add("categoryList", categories);
        return d;
    }

    private static boolean bool(JsonObject o, String key) {
        return "true".equalsIgnoreCase(str(o, key));
    }

    // ================================================================== phone app and admin

    private JsonElement phone(String action, JsonObject body) {
        SaasState.QrSession s = state.qrForPhone(body.has("verifyCode") ? str(body, "verifyCode") : null,
                str(body, "qrContent"), str(body, "appSn"));
        switch (action) {
            case "scan": {
                String pwd = body.has("password") ? SaasState.md5Hex(str(body, "password")) : str(body, "pwd");
                return state.qrJson(state.phoneScan(s, str(body, "cashierId"), pwd));
            }
            case "confirm":
                return state.qrJson(state.phoneConfirm(s, str(body, "cashierId"), str(body, "shopId"), !"false".equals(str(body, "bind"))));
            case "cancel":
                return state.qrJson(state.phoneCancel(s));
            default:
                throw new NotFound();
        }
    }

    private JsonElement admin(String action, JsonObject body) {
        switch (action) {
            case "":
            case "help": {
                JsonArray help = new JsonArray();
                for (String line : new String[]{
                        "GET  /admin/state",
                        "POST /admin/queue/call?shopId=S100101&area=A   (area = queueSetId or prefix)",
                        "POST /admin/queue/state?id=5001&queueState=02  (01 call again, 02 seated, 03 passed)",
                        "POST /admin/remote?appSn=..&actionType=3       (2 upload log, 3 logout, 6 delete logs, 10 switch: modeType, templateId)",
                        "POST /admin/push?appSn=..&toObject=52          (any JSON body is pushed; toObject 00/03/06/52 ...)",
                        "POST /admin/release?version=1.0.1&updateType=01&remark=..",
                        "POST /phone/scan|confirm|cancel  (appSn or verifyCode or qrContent; scan: cashierId + password or pwd (md5))"}) {
                    help.add(line);
                }
                for (String name : adminActions.keySet()) help.add("POST /admin/" + name);
                return help;
            }
            case "state":
                return stateJson();
            case "queue/call": {
                SaasState.QueueRecord r = str(body, "shopId").isEmpty() ? callNext(str(body, "area")) : callNext(str(body, "shopId"), str(body, "area"));
                return r == null ? JsonParser.parseString("{\"called\":null}") : r.toJson();
            }
            case "queue/state":
                return setQueueState(Long.parseLong(str(body, "id")), str(body, "queueState")).toJson();
            case "remote": {
                JsonObject extra = body.deepCopy();
                extra.remove("appSn");
                extra.remove("actionType");
                return sendRemoteAction(str(body, "appSn"), SaasState.intOf(body, "actionType", -1), extra);
            }
            case "push": {
                JsonObject m = body.deepCopy();
                m.remove("appSn");
                return push(str(body, "appSn"), m);
            }
            case "release":
                setRelease(str(body, "version"), str(body, "updateType").isEmpty() ? "01" : str(body, "updateType"), str(body, "remark"));
                return state.release();
            default:
                Function<JsonObject, JsonElement> extra = adminActions.get(action);
                if (extra == null) throw new NotFound();
                return extra.apply(body);
        }
    }

    private JsonObject stateJson() {
        JsonObject o = new JsonObject();
        o.add("devices", gson.toJsonTree(state.devices()));
        JsonArray records = new JsonArray();
        for (SaasState.QueueRecord r : state.records()) records.add(r.toJson());
        o.add("queueRecords", records);
        JsonArray pushed = new JsonArray();
        for (SaasState.Pushed p : state.pushed()) {
            JsonObject x = new JsonObject();
            x.addProperty("appSn", p.appSn);
            x.addProperty("acknowledged", p.acknowledged);
            x.add("message", p.message);
            pushed.add(x);
        }
        o.add("pushed", pushed);
        JsonArray prints = new JsonArray();
        for (Recorded r : cashierPrints) prints.add(r.content);
        o.add("cashierPrints", prints);
        JsonArray ups = new JsonArray();
        for (Recorded r : uploads) ups.add(r.file.getPath());
        o.add("uploads", ups);
        o.add("release", state.release());
        return o;
    }

    /** The pages behind a ticket's QR codes: the ticket's state and the shop's current numbers. */
    private void page(HttpExchange ex, String path) throws IOException {
        StringBuilder html = new StringBuilder("<html><body>");
        if (path.startsWith("/q/")) {
            SaasState.QueueRecord r = state.record(Long.parseLong(path.substring(3).replaceAll("\\D", "0")));
            if (r == null) throw new NotFound();
            String[] names = {"waiting", "called", "seated", "passed"};
            html.append("<h1>").append(r.queueCd).append("</h1><p>").append(r.queueSetName).append(", ")
                    .append(names[Integer.parseInt(r.state)]).append(", ").append(state.ahead(r)).append(" ahead</p>");
        } else {
            String shopId = path.substring(4);
            JsonObject shop = state.shop(shopId);
            if (shop == null) throw new NotFound();
            html.append("<h1>").append(str(shop, "shopName")).append("</h1>");
            for (JsonElement set : queueDetail(shop).getAsJsonArray("queueSetList")) {
                html.append("<p>").append(str(set.getAsJsonObject(), "queueSetName")).append(": ")
                        .append(str(set.getAsJsonObject(), "waitNum")).append(" waiting</p>");
            }
        }
        html.append("</body></html>");
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        send(ex, 200, html.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ================================================================== files

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] bytes;
        String type;
        if (name.startsWith("release/") && name.endsWith(".apk")) {
            bytes = releaseApk(str(state.release(), "version"));
            type = "application/vnd.android.package-archive";
        } else {
            if (name.contains("..")) throw new NotFound();
            try (InputStream in = SaasStandIn.class.getResourceAsStream("/standins/files/" + name)) {
                if (in == null) throw new NotFound();
                bytes = readAll(in);
            }
            type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(200, -1);
            ex.close();
            return;
        }
        send(ex, 200, bytes);
    }

    private final Map<String, byte[]> apks = new ConcurrentHashMap<>();

    /**
     * The package behind versionUrl: built with aapt (a manifest-only APK of the app's package at
     * the offered version) when aapt and the framework are installed, else the placeholder file.
     */
    byte[] releaseApk(String version) {
        return apks.computeIfAbsent(version, v -> {
            try {
                File dir = new File(workDir, "apk-" + Integer.toHexString(v.hashCode()));
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
                File manifest = new File(dir, "AndroidManifest.xml");
                Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " package=\"com.talvatia.pay.selfqueue\" android:versionName=\"" + v.replaceAll("[^0-9A-Za-z. ()]", "")
                        + "\" android:versionCode=\"1\"><application/></manifest>").getBytes(StandardCharsets.UTF_8));
                File apk = new File(dir, "update.apk");
                Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                        "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                        .redirectErrorStream(true).start();
                readAll(p.getInputStream());
                if (p.waitFor() == 0 && apk.isFile()) return Files.readAllBytes(apk.toPath());
            } catch (Exception ignored) {
                // no aapt here: the placeholder below
            }
            try (InputStream in = SaasStandIn.class.getResourceAsStream("/standins/" + str(state.release(), "apkFile"))) {
                return in == null ? new byte[0] : readAll(in);
            } catch (IOException e) {
                return new byte[0];
            }
        });
    }

}
