/*
 * Holds cashier, merchant, shop and terminal strings parsed from a JSON object and writes them
 * back as JSON. from and fromJson never return null: empty, malformed or non-object input gives a
 * model whose string fields are all empty. Parsing maps known keys onto fields through
 * ObjectJsonMapper, keeps a deep copy of the whole object as rawSource, and then normalize
 * replaces null fields with empty strings. Keys without a field can still be read through getValue
 * and getCurrencySign, and toJsonObject lays the fields back over rawSource, so unknown keys
 * survive a write.
 */
package com.talvatia.pay.saas.model;

import android.text.TextUtils;

import com.talvatia.pay.saas.constants.ScreenType;
import com.talvatia.pay.saas.jhp.model.JhpDecorateConfig;
import com.talvatia.pay.saas.utils.ObjectJsonMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class UserModel extends BaseModel {

    /**
     * These two keys are written last in toJsonObject, after the field merge, so they override
     * both the raw and the generated values.
     */
    private static final String KEY_SCREEN_TYPE = "screenType";
    private static final String KEY_TEMPLATE_ID = "templateId";

    private String cashierId = "";
    private String cashierName = "";
    private String mchntCd = "";
    private String mchntName = "";
    private String shopId = "";
    private String shopName = "";
    private String termId = "";
    private String screenType = "";
    private String templateId = "";
    private String shopLogo = "";
    private String merLogo = "";
    private String token = "";
    private String ticket = "";
    private String loginId = "";
    private String timestamp = "";
    private String eatInOpenTime = "";
    private String takeOutOpenTime = "";
    private String currencyPosition = "";
    private JhpDecorateConfig jhpDecorate;
    private List<String> holidays = new ArrayList<>();
    /**
     * The complete source object, including keys with no matching field; transient keeps it out of
     * Java serialization.
     */
    private transient JsonObject rawSource = new JsonObject();

    /**
     * A JSON null, an array or a primitive all give an empty model rather than null or an
     * exception.
     */
    public static UserModel from(JsonElement element) {
        if (element == null || element.isJsonNull() || !element.isJsonObject()) {
            return new UserModel();
        }
        return parse(element.getAsJsonObject());
    }

    public static UserModel fromJson(String userJsonStr) {
        if (TextUtils.isEmpty(userJsonStr)) {
            return new UserModel();
        }
        // Any RuntimeException thrown while parsing or mapping, such as malformed JSON, is
        // swallowed and yields an empty model.
        try {
            JsonElement element = new JsonParser().parse(userJsonStr);
            return from(element);
        } catch (RuntimeException ignored) {
            return new UserModel();
        }
    }

    private static UserModel parse(JsonObject object) {
        UserModel parsed = ObjectJsonMapper.parseJsonObject(object.toString(), UserModel.class);
        // If the mapper gives back null, an empty model is used, so rawSource and normalize are
        // still applied.
        if (parsed == null) {
            parsed = new UserModel();
        }
        // A deep copy, so later changes to the caller's JsonObject do not alter what getValue and
        // toJsonObject see.
        parsed.rawSource = object.deepCopy();
        parsed.normalize();
        return parsed;
    }

    /**
     * A key present with a JSON null, or a mapped null, can leave a field null; this makes every
     * string field "" and holidays and rawSource non-null, which the getters and
     * getBusinessStartTime rely on.
     */
    private void normalize() {
        cashierId = safe(cashierId);
        cashierName = safe(cashierName);
        mchntCd = safe(mchntCd);
        mchntName = safe(mchntName);
        shopId = safe(shopId);
        shopName = safe(shopName);
        termId = safe(termId);
        screenType = safe(screenType);
        templateId = safe(templateId);
        shopLogo = safe(shopLogo);
        merLogo = safe(merLogo);
        token = safe(token);
        ticket = safe(ticket);
        loginId = safe(loginId);
        timestamp = safe(timestamp);
        eatInOpenTime = safe(eatInOpenTime);
        takeOutOpenTime = safe(takeOutOpenTime);
        currencyPosition = safe(currencyPosition);
        if (holidays == null) {
            holidays = new ArrayList<>();
        }
        if (rawSource == null) {
            rawSource = new JsonObject();
        }
    }

    public String getCashierId() {
        return cashierId;
    }

    public String getCashierName() {
        return cashierName;
    }

    public String getMchntCd() {
        return mchntCd;
    }

    public String getMchntName() {
        return mchntName;
    }

    public String getShopId() {
        return shopId;
    }

    public String getShopName() {
        return shopName;
    }

    public String getTermId() {
        return termId;
    }

    public String getScreenType() {
        return screenType;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getShopLogo() {
        return shopLogo;
    }

    public String getMerLogo() {
        return merLogo;
    }

    public String getToken() {
        return token;
    }

    public String getTicket() {
        return ticket;
    }

    public String getLoginId() {
        return loginId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getEatInOpenTime() {
        return eatInOpenTime;
    }

    public String getTakeOutOpenTime() {
        return takeOutOpenTime;
    }

    public String getCurrencyPosition() {
        return currencyPosition;
    }

    /**
     * Reads rawSource.currency.currencySign; gives "" when currency is missing or not an object,
     * or when the sign is missing, null or not a primitive.
     */
    public String getCurrencySign() {
        JsonElement currency = rawSource == null ? null : rawSource.get("currency");
        String sign = "";
        if (currency != null && currency.isJsonObject()) {
            JsonElement signElement = currency.getAsJsonObject().get("currencySign");
            if (signElement != null && !signElement.isJsonNull() && signElement.isJsonPrimitive()) {
                sign = safe(signElement.getAsString());
            }
        }
        return sign;
    }

    public JhpDecorateConfig getJhpDecorate() {
        return jhpDecorate;
    }

    public List<String> getHolidays() {
        // A read-only view, so callers cannot add or remove holidays through it.
        return Collections.unmodifiableList(holidays == null ? Collections.<String>emptyList() : holidays);
    }

    /**
     * Returns today's date at the earliest valid start time in eatInOpenTime, moved to the
     * previous day when now lies in the after-midnight tail of an overnight range. Example:
     * "10:00-14:00,17:00-02:00" at 01:30 gives current 90; the range 1020-120 has end below start
     * and 90 < 120, so crossDay is set; earliest is 600, and since 90 < 600 the result is
     * yesterday 10:00:00. At 12:00 (720) crossDay stays false and the result is today 10:00:00.
     */
    public String getBusinessStartTime(long timeMillis) {
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(timeMillis);
        int currentMinites = current.get(Calendar.HOUR_OF_DAY) * 60 + current.get(Calendar.MINUTE);
        // Full-width commas and em dashes are turned into ASCII so that both separators split the
        // same way.
        String raw = eatInOpenTime.replace('\uff0c', ',').replace('\u2014', '-');
        String[] ranges = raw.split(",");
        int earliest = Integer.MAX_VALUE;
        boolean crossDay = false;
        for (String range : ranges) {
            // The -1 limit keeps a trailing empty part, so "10:00-" has two parts whose end fails
            // to parse, while "10:00-12:00-14:00" has three parts and is skipped.
            String[] split = range.trim().split("-", -1);
            if (split.length != 2) {
                continue;
            }
            int start = parseTimeMinute(split[0]);
            int end = parseTimeMinute(split[1]);
            // A start of 24:00 (1440) is rejected, but an end of 24:00 is accepted.
            if (start < 0 || start >= 1440 || end < 0) {
                continue;
            }
            earliest = Math.min(earliest, start);
            if (end < start && currentMinites < end) {
                crossDay = true;
            }
        }
        // With no valid range, including an empty string, the result is today's midnight.
        int minutes = earliest == Integer.MAX_VALUE ? 0 : earliest;
        current.set(Calendar.HOUR_OF_DAY, minutes / 60);
        current.set(Calendar.MINUTE, minutes % 60);
        current.set(Calendar.SECOND, 0);
        current.set(Calendar.MILLISECOND, 0);
        if (crossDay && currentMinites < minutes) {
            current.add(Calendar.DAY_OF_MONTH, -1);
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(current.getTime());
    }

    /**
     * Accepts H:MM or HH:MM and returns minutes since midnight, e.g. "7:05" gives 425 and "24:00"
     * gives 1440; any other form, an hour over 24, a minute over 59, or 24 with non-zero minutes
     * gives -1.
     */
    private static int parseTimeMinute(String raw) {
        String trimmed = raw.trim();
        if (!trimmed.matches("[0-9]{1,2}:[0-9]{2}")) {
            return -1;
        }
        String[] split = trimmed.split(":");
        int hour = Integer.parseInt(split[0]);
        int minute = Integer.parseInt(split[1]);
        if (hour > 24 || minute > 59 || hour == 24 && minute != 0) {
            return -1;
        }
        return hour * 60 + minute;
    }

    /**
     * The template id is kept only when ScreenType.hasDecorationTemplate returns true for the
     * stored screen type; otherwise it is cleared to "".
     */
    public void setScreenInfo(String screenType, String templateId) {
        this.screenType = safe(screenType);
        this.templateId = ScreenType.hasDecorationTemplate(this.screenType) ? safe(templateId) : "";
    }

    /**
     * Unlike setScreenInfo, this stores the id without checking the screen type.
     */
    public void setTemplateId(String templateId) {
        this.templateId = safe(templateId);
    }

    /**
     * ticket, token, cashierId and termId come from the fields; every other key comes from
     * rawSource, so a screen type or template id set later through the setters is not returned
     * here.
     */
    public String getValue(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        if ("ticket".equals(key)) {
            return ticket;
        }
        if ("token".equals(key)) {
            return token;
        }
        if ("cashierId".equals(key)) {
            return cashierId;
        }
        if ("termId".equals(key)) {
            return termId;
        }
        JsonElement element = rawSource == null ? null : rawSource.get(key);
        // Missing keys, JSON nulls, objects and arrays all give ""; numbers and booleans come back
        // as their string form.
        return element != null && !element.isJsonNull() && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    /**
     * The raw copy is taken first and the generated field values are added over it, so field
     * values win on shared keys while raw-only keys are kept.
     */
    public JsonObject toJsonObject() {
        JsonObject object = rawSource == null ? new JsonObject() : rawSource.deepCopy();
        JsonElement generatedElement = new JsonParser().parse(ObjectJsonMapper.toJson(this));
        if (generatedElement.isJsonObject()) {
            JsonObject generated = generatedElement.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : generated.entrySet()) {
                object.add(entry.getKey(), entry.getValue());
            }
        }
        // An empty template id removes the key, so a template id left in rawSource cannot reappear
        // after setScreenInfo has cleared it.
        if (TextUtils.isEmpty(templateId)) {
            object.remove(KEY_TEMPLATE_ID);
        } else {
            object.addProperty(KEY_TEMPLATE_ID, templateId);
        }
        // screenType is always written, even when it is empty.
        object.addProperty(KEY_SCREEN_TYPE, screenType);
        return object;
    }

    public String toJson() {
        return toJsonObject().toString();
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
