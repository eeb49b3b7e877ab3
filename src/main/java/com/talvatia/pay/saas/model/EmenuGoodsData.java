/*
 * Turns a menu JSON response, whose field names vary between several alternative keys, into
 * categories of goods with prices, sell-time rules and attribute groups, then answers lookups over
 * the parsed goods. parse unwraps up to two data envelopes and reads either a nested category list
 * or a flat goods array. Every goods entry goes through parseGoods and the sell-time filter, and
 * goods unavailable at the moment of parsing are only counted. Child goods whose parent is in the
 * same array are folded into the parent's price list, and top-level attribute groups are merged
 * with those found on goods. The lookup methods all read the goodsById map that parsing fills.
 */
package com.talvatia.pay.saas.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The two public lists are filled in place during parse, while goodsById and filteredGoodsCount
 * are private and written by the static parsing helpers below.
 */
public final class EmenuGoodsData {

    public final List<Category> categories = new ArrayList<>();
    public final List<AttributeGroup> attributeGroups = new ArrayList<>();
    /**
     * Holds every goods entry that passed the sell-time filter and has a positive id, including
     * child goods later folded into a parent's prices. A repeated id keeps its first position in
     * iteration order but holds the later object.
     */
    private final Map<Long, Goods> goodsById = new LinkedHashMap<>();
    /**
     * Number of goods entries dropped by isGoodsAvailable across all parsed arrays, exposed
     * through filteredGoodsCount().
     */
    private int filteredGoodsCount;

    @Nullable
    public Goods findGoods(long goodsId) {
        // Ids of zero or below come from missing or unparsable fields, because longValue returns 0
        // for them, so they never identify goods.
        if (goodsId <= 0) return null;
        return goodsById.get(goodsId);
    }

    /**
     * Finds goods by id, falling back to an exact name match.
     */
    @Nullable
    public Goods findGoods(long goodsId, @Nullable String goodsName) {
        Goods goods = findGoods(goodsId);
        if (goods != null) return goods;
        if (TextUtils.isEmpty(goodsName)) return null;
        // The name fallback scans in parse order and returns the first exact, case-sensitive
        // match, so with duplicate names the earliest parsed goods wins.
        for (Goods item : goodsById.values()) {
            if (goodsName.equals(item.name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Finds goods whose name is the base name followed by a bracketed suffix.
     */
    @NonNull
    public List<Goods> findVariantGoods(@Nullable String baseGoodsName) {
        List<Goods> variants = new ArrayList<>();
        if (TextUtils.isEmpty(baseGoodsName)) return variants;
        for (Goods item : goodsById.values()) {
            if (isVariantName(baseGoodsName, item.name)) {
                variants.add(item);
            }
        }
        return variants;
    }

    private boolean isVariantName(String baseGoodsName, @Nullable String name) {
        // At least two characters must follow the base name, leaving room for an opening and a
        // closing bracket. For base "Tea", "Tea[L]" passes while "Tea L" and "Tea]" fail, and
        // "Tea()" still counts as a variant.
        if (TextUtils.isEmpty(name) || !name.startsWith(baseGoodsName) || name.length() <= baseGoodsName.length() + 1) {
            return false;
        }
        // The character right after the base must open, and the last character must close, the
        // same one of four bracket pairs; nothing in between is checked.
        char start = name.charAt(baseGoodsName.length());
        char end = name.charAt(name.length() - 1);
        return (start == '[' && end == ']')
                || (start == '(' && end == ')')
                || (start == '\u3010' && end == '\u3011')
                || (start == '\uFF08' && end == '\uFF09');
    }

    public int goodsCount() {
        // Counts distinct ids, so it can exceed the number of goods listed in categories because
        // folded child goods stay in the map.
        return goodsById.size();
    }

    public int filteredGoodsCount() {
        return filteredGoodsCount;
    }

    @NonNull
    public String findAttributeValue(long attributeValueId) {
        if (attributeValueId <= 0) {
            return "";
        }
        // Scans goods in parse order and returns the first non-empty value stored under this id by
        // collectGoodsAttributes, or an empty string rather than null when nothing matches.
        for (Goods goods : goodsById.values()) {
            String value = goods.attributeValues.get(attributeValueId);
            if (!TextUtils.isEmpty(value)) return value;
        }
        return "";
    }

    public static EmenuGoodsData parse(@Nullable JsonElement root) {
        // With an empty holiday list, sell times whose availableHoliday is "2" never match, and
        // those with "0" always pass the holiday check.
        return parse(root, Collections.emptyList());
    }

    public static EmenuGoodsData parse(@Nullable JsonElement root, List<String> holidayList) {
        EmenuGoodsData data = new EmenuGoodsData();
        // A null or JSON-null root yields an empty result rather than an exception.
        if (root == null || root.isJsonNull()) return data;

        // One timestamp is captured for the whole parse, so every goods entry is checked against
        // the same instant.
        long nowMillis = System.currentTimeMillis();
        root = unwrap(root);
        Map<String, String> typeNameMap = new LinkedHashMap<>();
        JsonArray flatGoodsArray = null;

        if (root.isJsonObject()) {
            JsonObject object = root.getAsJsonObject();
            // The type list only supplies names for flat goods, mapping type id to type name;
            // missing keys are stored as empty strings.
            JsonArray typeArray = array(object, "productTypeList", "goodsTypeList", "typeList");
            if (typeArray != null) {
                for (JsonElement element : typeArray) {
                    if (!element.isJsonObject()) continue;
                    JsonObject typeObject = element.getAsJsonObject();
                    typeNameMap.put(
                            string(typeObject, "typeId", "goodsTypeId", "id"),
                            string(typeObject, "typeName", "goodsTypeName", "name")
                    );
                }
            }

            // The same keys can hold either categories with nested goods or goods directly, so
            // looksLikeCategoryList decides the shape.
            JsonArray categoryArray = array(object, "categoryList", "menuList", "emenuCategoryList", "emenuGoodsInfoList");
            if (categoryArray != null && looksLikeCategoryList(categoryArray)) {
                parseCategories(categoryArray, data, holidayList, nowMillis);
            } else {
                flatGoodsArray = categoryArray;
            }
            // flatGoodsArray is still null here when the category keys held a category-shaped
            // array or nothing at all, so a top-level goods list is looked up as the fallback used
            // if no category survives.
            if (flatGoodsArray == null) {
                flatGoodsArray = array(object, "goodsInfoList", "goodsList", "productList", "emenuGoodsList", "list", "records");
            }
            collectAttributeGroups(object, data);
        } else if (root.isJsonArray()) {
            // A bare array root is taken to be a list of goods.
            flatGoodsArray = root.getAsJsonArray();
        }

        // Flat parsing runs only when no category survived, so goods from both shapes are never
        // mixed.
        if (data.categories.isEmpty() && flatGoodsArray != null) {
            parseFlatGoods(flatGoodsArray, typeNameMap, data, holidayList, nowMillis);
        }
        // Runs last because it needs the final categories, and it replaces attributeGroups with
        // the merged list.
        mergeAttributeGroupsFromGoods(data);
        return data;
    }

    // Unwraps up to two nested "data" envelopes.
    private static JsonElement unwrap(JsonElement root) {
        JsonElement current = root;
        // Stops at the first level without a non-null data field or when the current element is
        // not an object, so {data:{data:[...]}} ends at the inner array.
        for (int i = 0; i < 2 && current.isJsonObject(); i++) {
            JsonElement data = current.getAsJsonObject().get("data");
            if (data == null || data.isJsonNull()) break;
            current = data;
        }
        return current;
    }

    private static boolean looksLikeCategoryList(JsonArray array) {
        // Only the first element is inspected, so a mixed array is classified by it alone.
        if (array.size() == 0 || !array.get(0).isJsonObject()) return false;
        JsonObject first = array.get(0).getAsJsonObject();
        return array(first, "goodsInfoList", "goodsList", "productList", "emenuGoodsList", "list") != null;
    }

    private static void parseCategories(JsonArray categoryArray, EmenuGoodsData data, List<String> holidayList, long nowMillis) {
        for (JsonElement element : categoryArray) {
            if (!element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            Category category = new Category();
            category.id = string(object, "typeId", "goodsTypeId", "categoryId", "id");
            category.name = string(object, "typeName", "goodsTypeName", "categoryName", "name");
            JsonArray goodsArray = array(object, "goodsInfoList", "goodsList", "productList", "emenuGoodsList", "list");
            if (goodsArray != null) {
                category.goods.addAll(parseGoodsWithChildren(goodsArray, data, holidayList, nowMillis));
            }
            // Categories left with no goods, for example because every item was filtered by sell
            // time, are dropped entirely.
            if (!category.goods.isEmpty()) {
                if (TextUtils.isEmpty(category.name)) {
                    // Falls back to the type name of the first goods, which may itself be empty.
                    category.name = category.goods.get(0).typeName;
                }
                data.categories.add(category);
            }
        }
    }

    private static void parseFlatGoods(JsonArray goodsArray, Map<String, String> typeNameMap, EmenuGoodsData data, List<String> holidayList, long nowMillis) {
        List<Goods> allGoods = parseGoodsWithChildren(goodsArray, data, holidayList, nowMillis);
        Map<String, Category> map = new LinkedHashMap<>();
        for (Goods goods : allGoods) {
            // Goods without a type id are grouped under the key "default"; LinkedHashMap keeps
            // categories in order of first appearance.
            String typeId = TextUtils.isEmpty(goods.typeId) ? "default" : goods.typeId;
            Category category = map.get(typeId);
            if (category == null) {
                category = new Category();
                category.id = typeId;
                // Name priority is the first goods' own type name, then the name from the
                // top-level type list, then a localized string resource.
                category.name = !TextUtils.isEmpty(goods.typeName) ? goods.typeName : typeNameMap.get(typeId);
                if (TextUtils.isEmpty(category.name)) category.name = I18nUtils.getString(R.string.shang_pin_cai_dan);
                map.put(typeId, category);
            }
            category.goods.add(goods);
        }
        data.categories.addAll(map.values());
    }

    /**
     * Two passes are needed: the first collects available goods and records parent candidates, so
     * the second can fold a child into a parent that appears later in the array.
     */
    private static List<Goods> parseGoodsWithChildren(JsonArray array, EmenuGoodsData data, List<String> holidayList, long nowMillis) {
        List<Goods> parsedGoods = new ArrayList<>();
        Map<Long, Goods> parentMap = new LinkedHashMap<>();

        for (JsonElement element : array) {
            if (!element.isJsonObject()) continue;
            Goods goods = parseGoods(element.getAsJsonObject());
            // Filtered goods are neither returned nor put in goodsById, so a child whose parent
            // was filtered stays top-level, and a filtered child adds no price.
            if (!isGoodsAvailable(goods.sellTimeList, holidayList, nowMillis)) {
                data.filteredGoodsCount++;
                continue;
            }
            parsedGoods.add(goods);
            if (goods.goodsId > 0) data.goodsById.put(goods.goodsId, goods);
            // Only goods without a parent and with a positive id can receive children, so nesting
            // is one level deep.
            if (goods.parentGoodsId == 0 && goods.goodsId > 0) {
                parentMap.put(goods.goodsId, goods);
            }
        }

        List<Goods> result = new ArrayList<>();
        for (Goods goods : parsedGoods) {
            // Children whose parent is missing from this array, including a parent in another
            // category, are kept as ordinary goods.
            if (goods.parentGoodsId > 0 && parentMap.containsKey(goods.parentGoodsId)) {
                Goods parent = parentMap.get(goods.parentGoodsId);
                Price price = new Price();
                // The spec name prefers the child's own first price spec name; otherwise it is
                // derived from the names, so parent "Tea" and child "Tea(Large)" give "Large".
                price.specName = firstNonEmpty(goodsPriceSpecName(goods), childSpecName(parent.name, goods.name));
                price.amount = goods.prices.isEmpty() ? 0 : goods.prices.get(0).amount;
                // Sold-out comes from the child as a whole, not from its first price.
                price.soldOut = goods.soldOut;
                parent.prices.add(price);
            } else {
                result.add(goods);
            }
        }
        return result;
    }

    private static Goods parseGoods(JsonObject object) {
        Goods goods = new Goods();
        // Each field tries its alternative keys in order, and the first key with a primitive value
        // wins; missing ids become 0.
        goods.goodsId = longValue(object, "goodsId", "productId", "id");
        goods.parentGoodsId = longValue(object, "parentGoodsId", "parentProductId");
        goods.name = string(object, "goodsName", "productName", "name");
        // Picture keys are tried from generic to size-specific, so the small picture is used
        // before the middle and big ones.
        goods.logoUrl = string(object, "logoUrl", "picUrl", "goodsPicUrl", "imageUrl", "goodsPicTiny", "goodsPicMiddle", "goodsPicBig");
        goods.typeId = string(object, "typeId", "goodsTypeId", "categoryId");
        goods.typeName = string(object, "typeName", "goodsTypeName", "categoryName");
        goods.soldOut = soldOut(object);
        parseSellTimeList(object, goods);

        JsonArray specGoodsList = array(object, "specGoodsList");
        if (specGoodsList != null) {
            for (JsonElement element : specGoodsList) {
                if (!element.isJsonObject()) continue;
                long specGoodsId = longValue(element.getAsJsonObject(), "specGoodsId", "goodsId", "id");
                // Spec goods ids are collected without duplicates, and non-positive ids are
                // ignored.
                if (specGoodsId > 0 && !goods.specGoodsIds.contains(specGoodsId)) {
                    goods.specGoodsIds.add(specGoodsId);
                }
            }
        }

        JsonArray skuList = array(object, "skuList", "goodsSpecList", "priceList");
        if (skuList != null) {
            for (JsonElement element : skuList) {
                if (!element.isJsonObject()) continue;
                JsonObject skuObject = element.getAsJsonObject();
                // Entries without any price key are skipped instead of becoming zero-priced rows;
                // hasAmount must check the same keys as amount.
                if (!hasAmount(skuObject)) continue;
                Price price = new Price();
                price.specName = string(skuObject, "specName", "goodsSpecName", "specGoodsName", "skuName", "name");
                price.amount = amount(skuObject);
                price.soldOut = soldOut(skuObject);
                goods.prices.add(price);
            }
        }

        // Without usable SKU rows the goods object itself supplies one price, so every parsed
        // goods has at least one price.
        if (goods.prices.isEmpty()) {
            Price price = new Price();
            price.specName = string(object, "specName", "goodsSpecName", "skuName");
            price.amount = amount(object);
            price.soldOut = goods.soldOut;
            goods.prices.add(price);
        }
        collectGoodsAttributes(object, goods);
        return goods;
    }

    /**
     * Missing fields stay as empty strings, and availableHoliday keeps its default of "1" unless a
     * non-empty value is present.
     */
    private static void parseSellTimeList(JsonObject object, Goods goods) {
        JsonArray sellTimeArray = array(object, "sellTimeList");
        if (sellTimeArray == null) return;
        for (JsonElement element : sellTimeArray) {
            if (!element.isJsonObject()) continue;
            JsonObject sellObject = element.getAsJsonObject();
            SellTime sellTime = new SellTime();
            sellTime.startTime = string(sellObject, "startTime");
            sellTime.endTime = string(sellObject, "endTime");
            sellTime.sellTime = string(sellObject, "sellTime");
            sellTime.dayOfWeek = string(sellObject, "dayOfWeek");
            sellTime.startHours = string(sellObject, "startHours");
            sellTime.endHours = string(sellObject, "endHours");
            String availableHoliday = string(sellObject, "availableHoliday");
            if (!TextUtils.isEmpty(availableHoliday)) sellTime.availableHoliday = availableHoliday;
            goods.sellTimeList.add(sellTime);
        }
    }

    static boolean isGoodsAvailable(List<SellTime> list, List<String> holidayList, long nowMillis) {
        // An empty or missing list means no restriction. Otherwise the goods is available if any
        // one entry passes all four checks (date range, weekday, time of day and holiday rule),
        // and null entries are ignored.
        if (list == null || list.isEmpty()) return true;
        // Calendar.getInstance uses the device default time zone, so all checks compare local date
        // and time.
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(nowMillis);
        for (SellTime sellTime : list) {
            if (sellTime == null) continue;
            if (!isDateBetween(sellTime.startTime, sellTime.endTime, now)) continue;
            if (!isWeekDay(sellTime.dayOfWeek, now.get(Calendar.DAY_OF_WEEK))) continue;
            if (!isTimeBetween(sellTime, now)) continue;
            if (!isHolidayAvailable(sellTime.availableHoliday, holidayList, now)) continue;
            return true;
        }
        return false;
    }

    private static boolean isDateBetween(String startTime, String endTime, Calendar now) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String nowDate = format.format(now.getTime());
        // Dates are compared as zero-padded yyyy-MM-dd strings, whose lexicographic order equals
        // date order. An empty bound is open, while a malformed non-empty bound makes this entry
        // fail instead of being ignored.
        if (!TextUtils.isEmpty(startTime) && (!isValidDate(startTime) || nowDate.compareTo(startTime) < 0)) return false;
        // The end date is inclusive, so the whole end day still counts.
        return TextUtils.isEmpty(endTime) || (isValidDate(endTime) && nowDate.compareTo(endTime) <= 0);
    }

    private static boolean isValidDate(String date) {
        // The regex forces the exact width needed for string comparison, and the non-lenient parse
        // then rejects values such as month 13 or day 32 that the regex allows.
        if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) return false;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setLenient(false);
            return format.parse(date) != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Values are matched against Calendar.DAY_OF_WEEK, where Sunday is 1 and Saturday is 7, so
     * "[1, 7]" matches weekends once brackets and spaces are removed.
     */
    private static boolean isWeekDay(String dayOfWeek, int nowDayOfWeek) {
        if (TextUtils.isEmpty(dayOfWeek)) return true;
        String clean = dayOfWeek.replace("[", "").replace("]", "").replace(" ", "");
        // Input made only of brackets, such as "[]", is treated as no restriction.
        if (TextUtils.isEmpty(clean)) return true;
        for (String part : clean.split(",")) {
            try {
                // Non-numeric parts are skipped rather than failing the whole entry.
                if (Integer.parseInt(part) == nowDayOfWeek) return true;
            } catch (NumberFormatException ignored) {
            }
        }
        return false;
    }

    private static boolean isTimeBetween(SellTime sellTime, Calendar now) {
        // A non-empty sellTime string overrides startHours and endHours; it holds comma-separated
        // ranges, and any one of them may match.
        if (!TextUtils.isEmpty(sellTime.sellTime)) {
            // Fullwidth commas and long dashes are turned into ASCII first so one split handles
            // both.
            String normalized = sellTime.sellTime.replace('，', ',').replace('—', '-');
            for (String item : normalized.split(",")) {
                // Limit -1 keeps a trailing empty part, so "08:00-" gives two parts with an open
                // end, while an item with more than one dash is skipped.
                String[] range = item.trim().split("-", -1);
                if (range.length == 2 && isTimeBetween(range[0], range[1], now)) return true;
            }
            return false;
        }
        return isTimeBetween(sellTime.startHours, sellTime.endHours, now);
    }

    private static boolean isTimeBetween(String startHours, String endHours, Calendar now) {
        int start = parseTime(startHours, true);
        int end = parseTime(endHours, false);
        // parseTime returns -1 for an empty value, meaning no bound, and Integer.MIN_VALUE for a
        // malformed one, which fails the range.
        if (start == Integer.MIN_VALUE || end == Integer.MIN_VALUE) return false;
        // Compares minutes since midnight, ignoring seconds.
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // An end earlier than the start wraps past midnight, such as "22:00-02:00" or "18:00-00:00".
        if (start > 0 && end >= 0 && end < start) return minutes >= start || minutes <= end;
        boolean ok = true;
        // A start of 00:00 adds no lower bound and an end of 23:59 (1439) adds no upper bound, so
        // "00:00-23:59" matches all day; an end of 24:00 parses to 1440 and also admits every
        // minute.
        if (start >= 0 && start != 0) ok = minutes >= start;
        if (end >= 0 && end != 1440 - 1) ok = ok && minutes <= end;
        return ok;
    }

    private static int parseTime(String value, boolean isStart) {
        if (TextUtils.isEmpty(value)) return -1;
        String normalized = value.trim().replace(":", "");
        // Colons are removed and exactly four digits are required, so "08:30" and "0830" both give
        // 510, while "8:30" is rejected.
        if (!normalized.matches("\\d{4}")) return Integer.MIN_VALUE;
        int hours = Integer.parseInt(normalized.substring(0, 2));
        int minutes = Integer.parseInt(normalized.substring(2, 4));
        // Hour 24 is accepted only as an end time of exactly 24:00.
        if (minutes > 59 || hours > 24 || (hours == 24 && (minutes != 0 || isStart))) {
            return Integer.MIN_VALUE;
        }
        return hours * 60 + minutes;
    }

    private static boolean isHolidayAvailable(String availableHoliday, List<String> holidayList, Calendar now) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String clean = format.format(now.getTime());
        boolean holiday = false;
        if (holidayList != null) {
            for (String item : holidayList) {
                // Holiday entries may be written with or without dashes; both are reduced to
                // yyyyMMdd and compared with today's date.
                if (item != null && clean.equals(item.replace("-", "").trim())) {
                    holiday = true;
                    break;
                }
            }
        }
        // "2" limits the entry to holidays and "0" to non-holidays, while any other value,
        // including the default "1", ignores holidays.
        if ("2".equals(availableHoliday)) return holiday;
        if ("0".equals(availableHoliday)) return !holiday;
        return true;
    }

    private static String goodsPriceSpecName(Goods goods) {
        // Reads the first price, which parseGoods always creates.
        return goods.prices.isEmpty() ? "" : goods.prices.get(0).specName;
    }

    /**
     * Strips the parent name prefix and surrounding brackets from a child goods name.
     */
    private static String childSpecName(@Nullable String parentName, @NonNull String childName) {
        String spec = childName;
        // The parent prefix is removed only when the child name starts with it, and the brackets
        // only when the remainder opens and closes with a matching pair. Parent "Tea" and child
        // "Tea[L]" give "L", while "Hot Tea" stays whole.
        if (!TextUtils.isEmpty(parentName) && spec.startsWith(parentName)) {
            spec = spec.substring(parentName.length());
        }
        if (spec.length() >= 2) {
            char start = spec.charAt(0);
            char end = spec.charAt(spec.length() - 1);
            if ((start == '[' && end == ']') || (start == '(' && end == ')') || (start == '\u3010' && end == '\u3011') || (start == '\uFF08' && end == '\uFF09')) {
                spec = spec.substring(1, spec.length() - 1);
            }
        }
        return spec;
    }

    private static void collectGoodsAttributes(JsonObject goodsObject, Goods goods) {
        // Each attribute entry becomes one string "name：v1/v2" using a fullwidth colon, which
        // mergeAttributeGroupsFromGoods later splits on that colon and on "/".
        JsonArray attrArray = array(goodsObject, "goodsSpecRelates", "specList", "productSpecList", "attributeList", "attrList");
        if (attrArray == null) return;
        for (JsonElement element : attrArray) {
            if (!element.isJsonObject()) continue;
            JsonObject attrObject = element.getAsJsonObject();
            String name = string(attrObject, "specName", "attrName", "name");
            JsonArray values = array(attrObject, "goodsSpecList", "specItemList", "itemList", "detailList", "values");
            if (values == null) continue;
            List<String> valueList = new ArrayList<>();
            for (JsonElement valueElement : values) {
                String value;
                if (valueElement.isJsonObject()) {
                    JsonObject valueObject = valueElement.getAsJsonObject();
                    value = string(valueObject, "detailDesc", "itemName", "value", "name");
                    long tempId = longValue(valueObject, "detailTempId", "attrId", "id");
                    // Values with a positive id are also indexed by that id for
                    // findAttributeValue; a later value with the same id overwrites the earlier
                    // one.
                    if (tempId > 0 && !TextUtils.isEmpty(value)) {
                        goods.attributeValues.put(tempId, value);
                    }
                } else {
                    value = primitiveString(valueElement);
                }
                // Empty and duplicate values are dropped while first-seen order is kept.
                if (!TextUtils.isEmpty(value) && !valueList.contains(value)) valueList.add(value);
            }
            // An attribute is recorded even when its name is empty; such entries are skipped at
            // merge time because the colon then sits at index 0.
            if (!valueList.isEmpty()) {
                goods.attributes.add(name + "：" + join(valueList, "/"));
            }
        }
    }

    private static void collectAttributeGroups(JsonObject object, EmenuGoodsData data) {
        // Top-level groups are read before goods are merged in, so their values come first in each
        // group.
        JsonArray attrs = array(object, "specList", "productSpecList", "attributeList", "attrList");
        if (attrs == null) return;
        for (JsonElement element : attrs) {
            if (!element.isJsonObject()) continue;
            addAttributeGroup(element.getAsJsonObject(), data);
        }
    }

    private static void mergeAttributeGroupsFromGoods(EmenuGoodsData data) {
        Map<String, AttributeGroup> map = new LinkedHashMap<>();
        // Groups are keyed by name, so a later top-level group with the same name replaces an
        // earlier one.
        for (AttributeGroup group : data.attributeGroups) {
            map.put(group.name, group);
        }
        for (Category category : data.categories) {
            for (Goods goods : category.goods) {
                for (String attr : goods.attributes) {
                    int separator = attr.indexOf('：');
                    // Skips strings that lack the fullwidth colon or whose name part is empty.
                    if (separator <= 0) continue;
                    String name = attr.substring(0, separator);
                    AttributeGroup group = map.get(name);
                    if (group == null) {
                        group = new AttributeGroup();
                        group.name = name;
                        map.put(name, group);
                    }
                    String[] values = attr.substring(separator + 1).split("/");
                    for (String value : values) {
                        // Values new to the group are appended, and existing ones keep their
                        // position.
                        if (!group.values.contains(value)) group.values.add(value);
                    }
                }
            }
        }
        // Clearing and refilling keeps the same public list instance.
        data.attributeGroups.clear();
        data.attributeGroups.addAll(map.values());
    }

    private static void addAttributeGroup(JsonObject object, EmenuGoodsData data) {
        String name = string(object, "specName", "attrName", "name");
        // Groups without a name or without any non-empty value are not added.
        if (TextUtils.isEmpty(name)) return;
        AttributeGroup group = new AttributeGroup();
        group.name = name;
        JsonArray items = array(object, "specItemList", "itemList", "detailList", "values");
        if (items != null) {
            for (JsonElement element : items) {
                String value;
                if (element.isJsonObject()) {
                    value = string(element.getAsJsonObject(), "detailDesc", "itemName", "value", "name");
                } else {
                    value = primitiveString(element);
                }
                if (!TextUtils.isEmpty(value) && !group.values.contains(value)) group.values.add(value);
            }
        }
        if (!group.values.isEmpty()) data.attributeGroups.add(group);
    }

    private static long amount(JsonObject object) {
        // Keys are tried in order, so a discount price takes precedence over the sale price and
        // the rest; fractional values are rounded by longValue.
        return longValue(object, "discountPrice", "salePrice", "goodsPrice", "retailPrice", "amount", "price");
    }

    private static boolean hasAmount(JsonObject object) {
        // Checks presence only: a price key holding an unparsable string still counts, and amount
        // then yields 0.
        String[] keys = {"discountPrice", "salePrice", "goodsPrice", "retailPrice", "amount", "price"};
        for (String key : keys) {
            JsonElement element = object.get(key);
            if (element != null && !element.isJsonNull()) return true;
        }
        return false;
    }

    private static boolean soldOut(JsonObject object) {
        String isSellOut = string(object, "isSellOut", "sellOutState", "soldOut");
        String sellState = string(object, "sellState", "saleState");
        // Either field can mark goods sold out. isSellOut-style keys count only for "1", "01" or
        // "true", while a non-empty sellState-style value counts for anything else, such as "0" or
        // "02".
        boolean sellStateOut = !TextUtils.isEmpty(sellState) && !"01".equals(sellState) && !"1".equals(sellState) && !"true".equalsIgnoreCase(sellState);
        return "1".equals(isSellOut) || "01".equals(isSellOut) || "true".equalsIgnoreCase(isSellOut) || sellStateOut;
    }

    private static JsonArray array(JsonObject object, String... keys) {
        // Returns the array under the first key that holds one; a key with another type is passed
        // over rather than ending the search.
        for (String key : keys) {
            JsonElement element = object.get(key);
            if (element != null && element.isJsonArray()) return element.getAsJsonArray();
        }
        return null;
    }

    /**
     * Numbers and booleans come back in string form, objects and arrays are skipped, and the
     * result is "" instead of null.
     */
    private static String string(JsonObject object, String... keys) {
        for (String key : keys) {
            JsonElement element = object.get(key);
            if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) continue;
            return element.getAsString();
        }
        return "";
    }

    private static long longValue(JsonObject object, String... keys) {
        String value = string(object, keys);
        if (TextUtils.isEmpty(value)) return 0;
        try {
            // Parses through double, so "12.5" gives 13 and "3" gives 3; empty or unparsable
            // values give 0.
            return Math.round(Double.parseDouble(value));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static String primitiveString(JsonElement element) {
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) return "";
        return element.getAsString();
    }

    private static String firstNonEmpty(@Nullable String first, String fallback) {
        return TextUtils.isEmpty(first) ? fallback : first;
    }

    private static String join(List<String> values, String separator) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) builder.append(separator);
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * Fields default to empty strings and empty collections, so consumers can read them without
     * null checks.
     */
    public static final class Goods {
        public long goodsId;
        public long parentGoodsId;
        public String name = "";
        public String logoUrl = "";
        public String typeId = "";
        public String typeName = "";
        public boolean soldOut;
        public final List<Price> prices = new ArrayList<>();
        public final List<Long> specGoodsIds = new ArrayList<>();
        /**
         * Each entry has the form "name：v1/v2" built by collectGoodsAttributes.
         */
        public final List<String> attributes = new ArrayList<>();
        public final List<SellTime> sellTimeList = new ArrayList<>();
        /**
         * Maps an attribute value id to its text for findAttributeValue.
         */
        public final Map<Long, String> attributeValues = new LinkedHashMap<>();
    }

    public static final class Category {
        public String id = "";
        public String name = "";
        public final List<Goods> goods = new ArrayList<>();
    }

    public static final class Price {
        public String specName = "";
        public long amount;
        public boolean soldOut;
    }

    public static final class SellTime {
        public String startTime = "";
        public String endTime = "";
        public String sellTime = "";
        public String dayOfWeek = "";
        public String startHours = "";
        public String endHours = "";
        /**
         * The default "1" makes isHolidayAvailable ignore holidays for this entry.
         */
        public String availableHoliday = "1";
    }

    public static final class AttributeGroup {
        public String name = "";
        public final List<String> values = new ArrayList<>();
    }
}
