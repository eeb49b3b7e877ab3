/*
 * Stands in for: the state and business rules of the cloud SaaS back end the kiosk talks to
 * (merchants, shops, cashiers, terminal binding, QR login sessions, queue records, pushed MQTT
 * messages). Part of the local SaaS stand-in (SaasStandIn); data come from
 * stubs/server/resources/standins/data.json, everything else is kept in memory.
 */
package com.talvatia.pay.standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Data file plus in-memory state; every method is synchronized on this object. */
public final class SaasState {

    /** A failed business rule: becomes the envelope's resultCode/resultMsg. */
    public static final class Failure extends RuntimeException {
        public final String code;

        Failure(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A terminal (kiosk) known to the server, keyed by its appSn. */
    public static final class Device {
        public final String appSn;
        public final String termId;
        public String boundMchntCd = "";
        public String boundShopId = "";
        public String cashierId = "";
        public String loginShopId = "";
        public String heartbeatStatus = "";
        public String modeType = "";
        public String templateId = "";
        /** Screen type and template assigned by a remote mode switch (toObject 09, actionType 10); "" = the shop's. */
        public String assignedScreenType = "";
        public String assignedTemplateId = "";
        public long lastHeartbeat;
        public boolean loggedIn;

        Device(String appSn, String termId) {
            this.appSn = appSn;
            this.termId = termId;
        }
    }

    /** One QR login code shown by a device. */
    public static final class QrSession {
        public final String appSn;
        public final String verifyCode;
        public final long createdAt;
        public final long expiresAt;
        public String state = "00";
        public String scanCashierId = "";
        public String loginCashierId = "";
        public String certificateCode = "";
        public String shopId = "";
        public long scanTime;
        public long operTime;
        public boolean used;

        QrSession(String appSn, String verifyCode, long now, long lifeMillis) {
            this.appSn = appSn;
            this.verifyCode = verifyCode;
            this.createdAt = now;
            this.expiresAt = now + lifeMillis;
        }
    }

    /** One queue ticket. States: 00 waiting, 01 called, 02 seated, 03 passed. */
    public static final class QueueRecord {
        public final long id;
        public final String shopId;
        public final long queueSetId;
        public final String queueSetName;
        public final String queueCd;
        public final int guestsNum;
        public final String phone;
        public final String email;
        public final String channel;
        public final long createdAt;
        public String state = "00";
        public int callNum;
        public long updatedAt;

        QueueRecord(long id, String shopId, long queueSetId, String queueSetName, String queueCd,
                    int guestsNum, String phone, String email, String channel, long now) {
            this.id = id;
            this.shopId = shopId;
            this.queueSetId = queueSetId;
            this.queueSetName = queueSetName;
            this.queueCd = queueCd;
            this.guestsNum = guestsNum;
            this.phone = phone;
            this.email = email;
            this.channel = channel;
            this.createdAt = now;
            this.updatedAt = now;
        }

        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("queueId", id);
            o.addProperty("shopId", shopId);
            o.addProperty("queueSetId", queueSetId);
            o.addProperty("queueSetName", queueSetName);
            o.addProperty("queueCd", queueCd);
            o.addProperty("queueState", state);
            o.addProperty("guestsNum", guestsNum);
            o.addProperty("callNum", callNum);
            o.addProperty("enable", true);
            o.addProperty("queueChannel", channel);
            o.addProperty("phone", phone);
            o.addProperty("email", email);
            o.addProperty("createTime", time(createdAt));
            o.addProperty("updateTime", time(updatedAt));
            return o;
        }
    }

    /** A message pushed to a device, kept until the device acknowledges its mqttId. */
    public static final class Pushed {
        public final String appSn;
        public final String mqttId;
        public final JsonObject message;
        public boolean acknowledged;

        Pushed(String appSn, String mqttId, JsonObject message) {
            this.appSn = appSn;
            this.mqttId = mqttId;
            this.message = message;
        }
    }

    static final long QR_LIFE_MILLIS = 180_000L;

    private final JsonObject data;
    private final String secret;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, QrSession> qrByCode = new LinkedHashMap<>();
    private final List<QueueRecord> records = new ArrayList<>();
    private final List<Pushed> pushed = new ArrayList<>();
    private JsonObject release;
    private long nextRecordId = 5001;
    private long nextMqttId = 1;

    SaasState(JsonObject data) {
        this.data = data;
        this.secret = str(data, "serverSecret");
        this.release = data.has("release") ? data.getAsJsonObject("release").deepCopy() : new JsonObject();
    }

    static SaasState load() {
        try (InputStream in = SaasState.class.getResourceAsStream("/standins/data.json")) {
            if (in == null) throw new IllegalStateException("standins/data.json is not on the class path");
            return new SaasState(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The clock of QR life and queue times (under Robolectric the sandbox's clock, like the app's). */
    long now() {
        return System.currentTimeMillis();
    }

    // ------------------------------------------------------------------ data look-ups

    synchronized JsonObject merchant(String mchntCd) {
        for (JsonElement m : data.getAsJsonArray("merchants")) {
            if (str(m.getAsJsonObject(), "mchntCd").equals(mchntCd)) return m.getAsJsonObject();
        }
        return null;
    }

    synchronized List<String> shopIds() {
        List<String> ids = new ArrayList<>();
        for (JsonElement m : data.getAsJsonArray("merchants")) {
            for (JsonElement s : m.getAsJsonObject().getAsJsonArray("shops")) ids.add(str(s.getAsJsonObject(), "shopId"));
        }
        return ids;
    }

    synchronized JsonObject merchantOfShop(String shopId) {
        for (JsonElement m : data.getAsJsonArray("merchants")) {
            for (JsonElement s : m.getAsJsonObject().getAsJsonArray("shops")) {
                if (str(s.getAsJsonObject(), "shopId").equals(shopId)) return m.getAsJsonObject();
            }
        }
        return null;
    }

    synchronized JsonObject shop(String shopId) {
        JsonObject m = merchantOfShop(shopId);
        if (m == null) return null;
        for (JsonElement s : m.getAsJsonArray("shops")) {
            if (str(s.getAsJsonObject(), "shopId").equals(shopId)) return s.getAsJsonObject();
        }
        return null;
    }

    /** The cashier and its merchant: [merchant, cashier], or null. */
    synchronized JsonObject[] cashier(String cashierId) {
        for (JsonElement m : data.getAsJsonArray("merchants")) {
            for (JsonElement c : m.getAsJsonObject().getAsJsonArray("cashiers")) {
                if (str(c.getAsJsonObject(), "cashierId").equals(cashierId)) {
                    return new JsonObject[]{m.getAsJsonObject(), c.getAsJsonObject()};
                }
            }
        }
        return null;
    }

    /** Checks account and MD5 password; returns [merchant, cashier]. */
    synchronized JsonObject[] authenticate(String cashierId, String md5Pwd) {
        JsonObject[] found = cashierId == null ? null : cashier(cashierId);
        if (found == null || md5Pwd == null || !str(found[1], "pwd").equalsIgnoreCase(md5Pwd)) {
            throw new Failure("SAAS100010", "Wrong account or password");
        }
        return found;
    }

    /** Shop the request is about: must exist and, when given, belong to mchntCd. */
    synchronized JsonObject requireShop(String shopId, String mchntCd) {
        if (shopId == null || shopId.isEmpty()) throw new Failure("SAAS000402", "shopId is required");
        JsonObject shop = shop(shopId);
        if (shop == null) throw new Failure("SAAS000404", "Unknown shop " + shopId);
        if (mchntCd != null && !mchntCd.isEmpty() && !mchntCd.equals(str(merchantOfShop(shopId), "mchntCd"))) {
            throw new Failure("SAAS000403", "Shop " + shopId + " does not belong to merchant " + mchntCd);
        }
        return shop;
    }

    synchronized JsonObject requireMerchant(String mchntCd) {
        JsonObject m = mchntCd == null ? null : merchant(mchntCd);
        if (m == null) throw new Failure("SAAS000402", "mchntCd is required");
        return m;
    }

    // ------------------------------------------------------------------ devices and keys

    synchronized Device device(String appSn) {
        if (appSn == null || appSn.isEmpty()) throw new Failure("SAAS000402", "appSn is required");
        Device d = devices.get(appSn);
        if (d == null) {
            d = new Device(appSn, String.format(Locale.ROOT, "T%08d", devices.size() + 1));
            devices.put(appSn, d);
        }
        return d;
    }

    public synchronized List<Device> devices() {
        return new ArrayList<>(devices.values());
    }

    /** The terminal MAC key: 16 bytes as 32 hex digits, derived from the device so it survives restarts. */
    String macKey(String appSn) {
        return md5Hex(secret + "|mac|" + appSn).toUpperCase(Locale.ROOT);
    }

    // ------------------------------------------------------------------ login and binding

    /**
     * Account or QR login. Unbound devices get SAAS100001 (shop-level account: bind to shop) or
     * SAAS100002 (merchant-level account: bind to merchant) until the matching bind flag is sent.
     */
    synchronized JsonObject login(String appSn, String cashierId, String md5Pwd, String verifyCode,
                                  String certificateCode, boolean bindToShop, boolean bindToMer) {
        Device d = device(appSn);
        JsonObject[] mc;
        String chosenShop = "";
        QrSession qr = null;
        if (verifyCode != null && !verifyCode.isEmpty()) {
            qr = qrByCode.get(verifyCode);
            if (qr == null || !qr.appSn.equals(appSn)) throw new Failure("130023", "Unknown QR code");
            if (!"02".equals(qr.state) || qr.used) throw new Failure("130025", "QR code has not been confirmed or was already used");
            if (!qr.certificateCode.equals(certificateCode)) throw new Failure("130026", "Wrong QR certificate");
            if (cashierId != null && !cashierId.isEmpty() && !cashierId.equals(qr.loginCashierId)) {
                throw new Failure("130026", "QR code was confirmed by another account");
            }
            mc = cashier(qr.loginCashierId);
            chosenShop = qr.shopId;
        } else {
            mc = authenticate(cashierId, md5Pwd);
        }
        JsonObject merchant = mc[0];
        JsonObject cashier = mc[1];
        String mchntCd = str(merchant, "mchntCd");
        String cashierShop = str(cashier, "shopId");
        if (!d.boundMchntCd.isEmpty() && !d.boundMchntCd.equals(mchntCd)) {
            throw new Failure("SAAS100003", "This device belongs to another merchant");
        }
        String targetShop = cashierShop.isEmpty() ? chosenShop : cashierShop;
        if (!cashierShop.isEmpty() && !d.boundShopId.equals(cashierShop)) {
            if (!bindToShop) {
                throw new Failure("SAAS100001", "This device is not bound to shop " + str(shop(cashierShop), "shopName")
                        + ". Bind it to this shop?");
            }
            d.boundMchntCd = mchntCd;
            d.boundShopId = cashierShop;
        } else if (cashierShop.isEmpty() && d.boundMchntCd.isEmpty()) {
            if (!bindToMer) {
                throw new Failure("SAAS100002", "This device is not bound to merchant " + str(merchant, "mchntName")
                        + ". Bind it to this merchant?");
            }
            d.boundMchntCd = mchntCd;
            d.boundShopId = targetShop;
        } else if (cashierShop.isEmpty() && targetShop.isEmpty()) {
            targetShop = d.boundShopId;
        }
        if (qr != null) qr.used = true;
        d.cashierId = str(cashier, "cashierId");
        d.loginShopId = targetShop;
        d.loggedIn = true;
        return user(d, merchant, cashier, targetShop);
    }

    /** The login user object, also the answer of cashierSyncMerInfo. */
    synchronized JsonObject user(Device d, JsonObject merchant, JsonObject cashier, String shopId) {
        JsonObject u = new JsonObject();
        String cashierId = str(cashier, "cashierId");
        u.addProperty("cashierId", cashierId);
        u.addProperty("cashierName", str(cashier, "cashierName"));
        u.addProperty("loginId", cashierId);
        u.addProperty("mchntCd", str(merchant, "mchntCd"));
        u.addProperty("mchntName", str(merchant, "mchntName"));
        u.addProperty("merLogo", str(merchant, "merLogo"));
        u.addProperty("currencyPosition", str(merchant, "currencyPosition"));
        if (merchant.has("currency")) u.add("currency", merchant.get("currency").deepCopy());
        u.addProperty("termId", d.termId);
        u.addProperty("token", md5Hex(secret + "|token|" + d.appSn + "|" + cashierId + "|" + now()));
        u.addProperty("ticket", md5Hex(secret + "|ticket|" + d.appSn + "|" + cashierId));
        u.addProperty("timestamp", String.valueOf(now()));
        JsonObject shop = shopId == null || shopId.isEmpty() ? null : shop(shopId);
        if (shop != null) {
            u.addProperty("shopId", shopId);
            for (String key : new String[]{"shopName", "shopLogo", "eatInOpenTime", "takeOutOpenTime", "screenType", "templateId"}) {
                u.addProperty(key, str(shop, key));
            }
            u.add("holidays", shop.has("holidays") ? shop.get("holidays").deepCopy() : new JsonArray());
            if (shop.has("jhpDecorate")) u.add("jhpDecorate", shop.get("jhpDecorate").deepCopy());
        }
        if (!d.assignedScreenType.isEmpty()) {
            u.addProperty("screenType", d.assignedScreenType);
            u.addProperty("templateId", d.assignedTemplateId);
        }
        return u;
    }

    /** cashierSyncMerInfo: the logged-in user of the device again, with fresh shop data. */
    synchronized JsonObject syncUser(String appSn, String cashierId, String shopId) {
        Device d = device(appSn);
        if (!d.loggedIn || cashierId == null || !cashierId.equals(d.cashierId)) {
            throw new Failure("SAAS100005", "The device is not logged in");
        }
        JsonObject[] mc = cashier(cashierId);
        String shop = shopId == null || shopId.isEmpty() ? d.loginShopId : shopId;
        if (!shop.isEmpty()) requireShop(shop, str(mc[0], "mchntCd"));
        return user(d, mc[0], mc[1], shop);
    }

    synchronized void assignScreen(String appSn, String screenType, String templateId) {
        Device d = device(appSn);
        d.assignedScreenType = screenType == null ? "" : screenType;
        d.assignedTemplateId = templateId == null ? "" : templateId;
    }

    synchronized void heartbeat(String appSn, String status, String modeType, String templateId) {
        Device d = device(appSn);
        d.heartbeatStatus = status == null ? "" : status;
        d.modeType = modeType == null ? "" : modeType;
        d.templateId = templateId == null ? "" : templateId;
        d.lastHeartbeat = now();
        if ("0".equals(status)) d.loggedIn = false;
    }

    // ------------------------------------------------------------------ QR login

    /** The device's poll: a new code without verifyCode, else the state of that code. */
    synchronized QrSession qrQuery(String appSn, String verifyCode) {
        device(appSn);
        if (verifyCode == null || verifyCode.isEmpty()) {
            String code;
            do {
                code = String.format(Locale.ROOT, "%012d", Math.abs(random.nextLong() % 1_000_000_000_000L));
            } while (qrByCode.containsKey(code));
            QrSession s = new QrSession(appSn, code, now(), QR_LIFE_MILLIS);
            qrByCode.put(code, s);
            return s;
        }
        QrSession s = qrByCode.get(verifyCode);
        if (s == null || !s.appSn.equals(appSn)) throw new Failure("130023", "Unknown QR code");
        if (now() >= s.expiresAt && !"02".equals(s.state)) throw new Failure("130024", "QR code expired");
        return s;
    }

    /** Finds the live code a phone scanned: by verifyCode, by QR text containing it, or by appSn. */
    synchronized QrSession qrForPhone(String verifyCode, String qrContent, String appSn) {
        QrSession found = null;
        for (QrSession s : qrByCode.values()) {
            boolean match = (verifyCode != null && verifyCode.equals(s.verifyCode))
                    || (qrContent != null && !qrContent.isEmpty() && qrContent.contains(s.verifyCode))
                    || (verifyCode == null && (qrContent == null || qrContent.isEmpty()) && s.appSn.equals(appSn));
            if (match && (found == null || s.createdAt >= found.createdAt)) found = s;
        }
        if (found == null) throw new Failure("130023", "No QR code matches");
        if (now() >= found.expiresAt) throw new Failure("130024", "QR code expired");
        if (found.used) throw new Failure("130025", "QR code was already used");
        return found;
    }

    synchronized QrSession phoneScan(QrSession s, String cashierId, String md5Pwd) {
        authenticate(cashierId, md5Pwd);
        if (!"00".equals(s.state) && !"01".equals(s.state)) throw new Failure("130027", "QR code is no longer waiting");
        s.state = "01";
        s.scanCashierId = cashierId;
        s.scanTime = now();
        return s;
    }

    /** Confirms the scan: state 02, a certificate, and (bind=true) binds the device to the cashier's shop. */
    synchronized QrSession phoneConfirm(QrSession s, String cashierId, String shopId, boolean bind) {
        if (!"01".equals(s.state)) throw new Failure("130027", "QR code has not been scanned");
        if (cashierId != null && !cashierId.isEmpty() && !cashierId.equals(s.scanCashierId)) {
            throw new Failure("130026", "Only the account that scanned can confirm");
        }
        JsonObject[] mc = cashier(s.scanCashierId);
        String shop = str(mc[1], "shopId");
        if (shop.isEmpty() && shopId != null && !shopId.isEmpty()) shop = str(requireShop(shopId, str(mc[0], "mchntCd")), "shopId");
        if (shop.isEmpty()) {
            JsonArray shops = mc[0].getAsJsonArray("shops");
            if (shops.size() > 0) shop = str(shops.get(0).getAsJsonObject(), "shopId");
        }
        s.state = "02";
        s.loginCashierId = s.scanCashierId;
        s.shopId = shop;
        s.certificateCode = md5Hex(secret + "|cert|" + s.verifyCode + "|" + random.nextLong()).substring(0, 16);
        s.operTime = now();
        if (bind) {
            Device d = device(s.appSn);
            d.boundMchntCd = str(mc[0], "mchntCd");
            d.boundShopId = shop;
        }
        return s;
    }

    synchronized QrSession phoneCancel(QrSession s) {
        if ("02".equals(s.state)) throw new Failure("130027", "QR login was already confirmed");
        s.state = "03";
        s.operTime = now();
        return s;
    }

    synchronized JsonObject qrJson(QrSession s) {
        JsonObject o = new JsonObject();
        o.addProperty("loginState", s.state);
        o.addProperty("verifyCode", s.verifyCode);
        o.addProperty("loginAppSn", s.appSn);
        o.addProperty("expireTime", time(s.expiresAt));
        if (s.operTime > 0) o.addProperty("operTime", time(s.operTime));
        if (!s.scanCashierId.isEmpty()) {
            o.addProperty("scanCashierId", s.scanCashierId);
            o.addProperty("scanAppSn", "PHONE-" + s.scanCashierId);
            o.addProperty("scanTime", time(s.scanTime));
        }
        Device d = devices.get(s.appSn);
        String shopId = "02".equals(s.state) ? s.shopId : d == null ? "" : d.boundShopId;
        JsonObject shop = shopId.isEmpty() ? null : shop(shopId);
        if (d != null && !d.assignedScreenType.isEmpty()) {
            o.addProperty("screenType", d.assignedScreenType);
            o.addProperty("templateId", d.assignedTemplateId);
        } else if (shop != null) {
            o.addProperty("screenType", str(shop, "screenType"));
            o.addProperty("templateId", str(shop, "templateId"));
        }
        if ("02".equals(s.state)) {
            o.addProperty("loginCashierId", s.loginCashierId);
            o.addProperty("certificateCode", s.certificateCode);
        }
        return o;
    }

    // ------------------------------------------------------------------ queue

    synchronized List<JsonObject> queueSets(String shopId) {
        List<JsonObject> list = new ArrayList<>();
        JsonObject shop = shop(shopId);
        if (shop != null && shop.has("queueSets")) {
            for (JsonElement e : shop.getAsJsonArray("queueSets")) list.add(e.getAsJsonObject());
        }
        return list;
    }

    /** Area by id or by prefix ("A"). */
    synchronized JsonObject queueSet(String shopId, String idOrPrefix) {
        for (JsonObject set : queueSets(shopId)) {
            if (str(set, "queueSetId").equals(idOrPrefix) || str(set, "queuePrefix").equalsIgnoreCase(idOrPrefix)) return set;
        }
        return null;
    }

    /** Records of the shop created at or after the business-day start. */
    synchronized List<QueueRecord> records(String shopId, long since) {
        List<QueueRecord> list = new ArrayList<>();
        for (QueueRecord r : records) {
            if (r.shopId.equals(shopId) && r.createdAt >= since) list.add(r);
        }
        return list;
    }

    public synchronized List<QueueRecord> records() {
        return new ArrayList<>(records);
    }

    /** batchInsertQueueInfo: next number of the area with its prefix, counted over the business day. */
    synchronized QueueRecord issue(String shopId, String queueSetId, int guests, String phone, String email, String channel) {
        JsonObject set = queueSet(shopId, queueSetId);
        if (set == null) throw new Failure("SAAS300001", "Unknown queue area " + queueSetId);
        int min = intOf(set, "minNum", 1);
        int max = intOf(set, "maxNum", 0);
        if (guests < min || (max > 0 && guests > max)) {
            throw new Failure("SAAS300002", "Area " + str(set, "queueSetName") + " takes " + min + (max > 0 ? "-" + max : "+") + " guests");
        }
        long setId = Long.parseLong(str(set, "queueSetId"));
        int last = 0;
        for (QueueRecord r : records(shopId, businessDayStart(shopId))) {
            if (r.queueSetId == setId) last = Math.max(last, Integer.parseInt(r.queueCd.substring(str(set, "queuePrefix").length())));
        }
        String number = str(set, "queuePrefix") + String.format(Locale.ROOT, "%03d", last + 1);
        QueueRecord r = new QueueRecord(nextRecordId++, shopId, setId, str(set, "queueSetName"), number,
                guests, phone, email, channel, now());
        records.add(r);
        return r;
    }

    /** Waiting tickets ahead of the record in its area. */
    synchronized int ahead(QueueRecord record) {
        int n = 0;
        for (QueueRecord r : records) {
            if (r.shopId.equals(record.shopId) && r.queueSetId == record.queueSetId && "00".equals(r.state) && r.id < record.id) n++;
        }
        return n;
    }

    /** The cashier calls the next waiting ticket of an area (lowest id); null when nobody waits. */
    synchronized QueueRecord callNext(String shopId, String idOrPrefix) {
        JsonObject set = queueSet(shopId, idOrPrefix);
        if (set == null) throw new Failure("SAAS300001", "Unknown queue area " + idOrPrefix);
        long setId = Long.parseLong(str(set, "queueSetId"));
        for (QueueRecord r : records) {
            if (r.shopId.equals(shopId) && r.queueSetId == setId && "00".equals(r.state)) {
                r.state = "01";
                r.callNum++;
                r.updatedAt = now();
                return r;
            }
        }
        return null;
    }

    /** Sets a ticket's state (01 call again, 02 seated, 03 passed). */
    synchronized QueueRecord setRecordState(long id, String state) {
        for (QueueRecord r : records) {
            if (r.id == id) {
                r.state = state;
                if ("01".equals(state)) r.callNum++;
                r.updatedAt = now();
                return r;
            }
        }
        throw new Failure("SAAS300003", "Unknown queue record " + id);
    }

    synchronized QueueRecord record(long id) {
        for (QueueRecord r : records) if (r.id == id) return r;
        return null;
    }

    /** Start of the shop's business day now, from the earliest start in eatInOpenTime. */
    synchronized long businessDayStart(String shopId) {
        JsonObject shop = shop(shopId);
        String open = shop == null ? "" : str(shop, "eatInOpenTime");
        int minutes = 0;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*(\\d{1,2}):(\\d{2})").matcher(open);
        if (m.find()) minutes = Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(now());
        int nowMinutes = c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE);
        c.set(java.util.Calendar.HOUR_OF_DAY, minutes / 60);
        c.set(java.util.Calendar.MINUTE, minutes % 60);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        if (nowMinutes < minutes) c.add(java.util.Calendar.DAY_OF_MONTH, -1);
        return c.getTimeInMillis();
    }

    /** Devices to notify about a shop: those bound to it or logged into it. */
    synchronized List<String> devicesOfShop(String shopId) {
        List<String> list = new ArrayList<>();
        for (Device d : devices.values()) {
            if (shopId.equals(d.boundShopId) || shopId.equals(d.loginShopId)) list.add(d.appSn);
        }
        return list;
    }

    // ------------------------------------------------------------------ pushed messages

    /** Stamps a message with mqttId and mqttSendTime and keeps it until acknowledged. */
    synchronized Pushed push(String appSn, JsonObject message) {
        JsonObject m = message.deepCopy();
        String id = "m-" + (nextMqttId++);
        m.addProperty("mqttId", id);
        if (!m.has("mqttSendTime")) m.addProperty("mqttSendTime", System.currentTimeMillis());
        Pushed p = new Pushed(appSn, id, m);
        pushed.add(p);
        return p;
    }

    synchronized int acknowledge(String appSn, JsonArray ids) {
        int n = 0;
        for (JsonElement e : ids) {
            for (Pushed p : pushed) {
                if (p.mqttId.equals(e.getAsString()) && p.appSn.equals(appSn) && !p.acknowledged) {
                    p.acknowledged = true;
                    n++;
                }
            }
        }
        return n;
    }

    synchronized List<Pushed> waiting(String appSn) {
        List<Pushed> list = new ArrayList<>();
        for (Pushed p : pushed) if (p.appSn.equals(appSn) && !p.acknowledged) list.add(p);
        return list;
    }

    public synchronized List<Pushed> pushed() {
        return new ArrayList<>(pushed);
    }

    // ------------------------------------------------------------------ release

    synchronized JsonObject release() {
        return release.deepCopy();
    }

    synchronized void setRelease(JsonObject r) {
        release = r.deepCopy();
    }

    // ------------------------------------------------------------------ helpers

    static String str(JsonObject o, String key) {
        if (o == null) return "";
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    static int intOf(JsonObject o, String key, int fallback) {
        try {
            return Integer.parseInt(str(o, key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    static long parseTime(String text, long fallback) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text).getTime();
        } catch (Exception e) {
            return fallback;
        }
    }

    static String md5Hex(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
