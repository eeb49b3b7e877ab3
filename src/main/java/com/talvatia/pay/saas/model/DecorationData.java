/*
 * Converts a decoration response into sorted components, each carrying its pictures, icons, sales
 * tags and recommended goods, and works out which goods ids those components need. parse unwraps
 * the top-level array and reads each object through the lenient helpers string, longValue,
 * jsonObject, array and object. These helpers turn missing or malformed values into empty strings,
 * zero or empty objects instead of throwing. parse then sorts the components, and each picture and
 * goods list, by their sort field. goodsIds and goodsIdsWithDiscoveredSpecs read only the parsed
 * goods lists, and Component derives position and size from its style and content objects.
 */
package com.talvatia.pay.saas.model;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public final class DecorationData {

    public static final float DESIGN_WIDTH = 1920f;
    public static final float DESIGN_HEIGHT = 1080f;

    public final List<Component> components = new ArrayList<>();
    /**
     * Stays empty unless a component has componentType "000"; when several do, the last one parsed
     * wins.
     */
    public String canvasBackgroundColor = "";

    public static DecorationData parse(JsonElement data) {
        DecorationData result = new DecorationData();
        JsonArray array = unwrapArray(data);
        if (array == null) return result;

        for (JsonElement element : array) {
            if (!element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            Component component = new Component();
            // The copy is taken before copyMediaUrl may add a key to content, so raw keeps the
            // element as received.
            component.raw = object.deepCopy();
            component.id = longValue(object, "id");
            component.mchntCd = string(object, "mchntCd");
            component.shopId = longValue(object, "shopId");
            component.mainType = string(object, "mainType");
            component.sort = (int) longValue(object, "sort");
            component.componentType = string(object, "componentType");
            component.decoType = string(object, "decoType");
            component.lang = string(object, "lang");
            // jsonData and styleJson may arrive either as objects or as JSON text; both forms end
            // up as objects, empty when unusable.
            component.content = jsonObject(object, "jsonData");
            component.style = jsonObject(object, "styleJson");
            if ("000".equals(component.componentType)) {
                result.canvasBackgroundColor = string(
                        object(component.content, "canvasSize"), "backgroundColor");
            }
            // Sales tags are read from the parsed content, not from the top-level element.
            parseSalesTags(component.content, component.salesTags);
            copyMediaUrl(object, component.content);

            JsonArray pictures = array(object, "picDataList");
            if (pictures != null) parsePictures(pictures, component.pictures);

            JsonArray icons = array(object, "iconDataList");
            if (icons != null) parseIcons(icons, component.icons);

            JsonArray goods = array(object, "recommendDataList");
            if (goods != null) parseGoods(goods, component.goods);

            result.components.add(component);
        }

        // Ascending by sort; Collections.sort is stable, so components with equal sort keep
        // response order, and a missing sort reads as zero.
        Collections.sort(result.components,
                (left, right) -> left.sort - right.sort);
        return result;
    }

    /**
     * Entries whose resolved URL is empty are dropped before sorting, so a picture list never
     * holds an item without a URL.
     */
    private static void parsePictures(JsonArray array,
                                      List<PicData> target) {
        for (JsonElement element : array) {
            if (!element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            PicData item = new PicData();
            item.raw = object.deepCopy();
            item.id = longValue(object, "id");
            item.componentId = longValue(object, "componentId");
            item.sort = (int) longValue(object, "sort");
            item.picUrl = string(object, "picUrl", "url", "src");
            item.linkType = string(object, "linkType");
            item.linkId = longValue(object, "linkId");
            item.linkUrl = string(object, "linkUrl");
            item.divideType = string(object, "divideType");
            item.content = string(object, "content");
            item.data = jsonObject(object, "jsonData");
            item.style = jsonObject(object, "styleJson");
            if (!TextUtils.isEmpty(item.picUrl)) target.add(item);
        }

        Collections.sort(target, (left, right) -> left.sort - right.sort);
    }

    /**
     * Icons keep response order; unlike pictures and goods, they are neither sorted nor filtered.
     */
    private static void parseIcons(JsonArray array,
                                   List<IconData> target) {
        for (JsonElement element : array) {
            if (!element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            IconData item = new IconData();
            item.raw = object.deepCopy();
            item.iconName = string(object, "iconName");
            item.iconType = string(object, "iconType");
            item.iconPic = string(object, "iconPic");
            item.unSelectedPic = string(object, "unSelectedPic");
            target.add(item);
        }
    }

    /**
     * Collects positive goods ids and their price-bound ids across all components, in first-seen
     * order and without duplicates; for goods 5 bound to [7, 5] followed by goods 7, the result is
     * [5, 7].
     */
    public List<Long> goodsIds() {
        LinkedHashSet<Long> ids = new LinkedHashSet<>();
        for (Component component : components) {
            for (RecommendGoods item : component.goods) {
                if (item.goodsId > 0) ids.add(item.goodsId);
                ids.addAll(item.priceBindGoodsIds);
            }
        }
        ids.remove(0L);
        return new ArrayList<>(ids);
    }

    /**
     * Extends goodsIds with the specGoodsIds of each goods that goodsData.findGoods resolves by id
     * and name. Components whose content sets showSpecName to false are skipped, as are goods
     * marked showPartialSpec or carrying price-bound ids. A null goodsData returns just goodsIds.
     */
    public List<Long> goodsIdsWithDiscoveredSpecs(
            EmenuGoodsData goodsData) {
        LinkedHashSet<Long> ids = new LinkedHashSet<>(goodsIds());
        if (goodsData == null) return new ArrayList<>(ids);
        for (Component component : components) {
            if (!bool(component.content, "showSpecName", true)) continue;
            for (RecommendGoods item : component.goods) {
                if (item.showPartialSpec || !item.priceBindGoodsIds.isEmpty()) continue;
                EmenuGoodsData.Goods loaded = goodsData.findGoods(item.goodsId, item.goodsName);
                if (loaded != null) ids.addAll(loaded.specGoodsIds);
            }
        }
        // Spec ids come from goodsData without the positive check applied to bind ids, so a zero
        // id is removed here.
        ids.remove(0L);
        return new ArrayList<>(ids);
    }

    private static void parseGoods(JsonArray array,
                                   List<RecommendGoods> target) {
        for (JsonElement element : array) {
            if (!element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            RecommendGoods item = new RecommendGoods();
            item.raw = object.deepCopy();
            // Falls back to recommendId and price when the first key is absent, empty or not a
            // number; numeric text is rounded, so "12.6" becomes 13.
            item.goodsId = longValue(object, "goodsId", "recommendId");
            item.sort = (int) longValue(object, "sort");
            item.goodsName = string(object, "goodsName");
            item.logoUrl = string(object, "logoUrl", "picUrl");
            item.unitName = string(object, "unitName");
            item.discountPrice = longValue(object, "discountPrice", "price");
            JsonObject card = jsonObject(object, "jsonData");
            // Only the exact string "01" sets showPartialSpec; any other value, including a
            // boolean, leaves it false.
            item.showPartialSpec = "01".equals(string(card, "showPartialSpec"));
            // salesTags inside jsonData is an object holding front and back integer arrays; when
            // it is missing, object returns an empty object and both lists stay empty.
            JsonObject tags = object(card, "salesTags");
            collectIntegers(tags, "front", item.frontSalesTags);
            collectIntegers(tags, "back", item.backSalesTags);
            collectBindIds(object, "priceListBindGoodsList", item.priceBindGoodsIds);
            collectBindIds(object, "priceListBindAttrList", item.attributeIds);
            target.add(item);
        }

        Collections.sort(target, (left, right) -> left.sort - right.sort);
    }

    private static void parseSalesTags(JsonObject content,
                                       List<SalesTag> target) {
        JsonArray array = array(content, "salesTags");
        if (array == null) return;

        for (JsonElement element : array) {
            if (!element.isJsonObject()) continue;
            SalesTag tag = new SalesTag();
            tag.name = string(element.getAsJsonObject(), "name");
            tag.picUrl = string(element.getAsJsonObject(), "picUrl");
            target.add(tag);
        }
    }

    /**
     * Non-primitive entries are skipped, and primitives that Gson cannot read as an int are
     * dropped by the catch instead of aborting the list.
     */
    private static void collectIntegers(JsonObject source,
                                        String key, List<Integer> target) {
        JsonArray array = array(source, key);
        if (array == null) return;

        for (JsonElement element : array) {
            if (!element.isJsonPrimitive()) continue;
            try {
                target.add(element.getAsInt());
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Keeps only positive bindId values, once each, in first-seen order.
     */
    private static void collectBindIds(JsonObject source,
                                       String key, List<Long> target) {
        JsonArray array = array(source, key);
        if (array == null) return;

        for (JsonElement element : array) {
            if (!element.isJsonObject()) continue;
            long id = longValue(element.getAsJsonObject(), "bindId");
            if (id > 0 && !target.contains(id)) target.add(id);
        }
    }

    // Descends through at most two nested "data" wrappers to reach the array.
    private static JsonArray unwrapArray(JsonElement element) {
        JsonElement current = element;
        if (current == null || current.isJsonNull()) return null;
        // Example: {"data":{"data":[...]}} reaches the inner array, and a bare array is returned
        // as is. An object without a usable "data" stops the descent and yields null, and a third
        // nested level is not unwrapped.
        for (int i = 0; i < 2 && current.isJsonObject(); i++) {
            JsonElement nested = current.getAsJsonObject().get("data");
            if (nested == null || nested.isJsonNull()) break;
            current = nested;
        }
        return current.isJsonArray() ? current.getAsJsonArray() : null;
    }

    /**
     * Never returns null. An object value is returned directly, and a primitive is treated as JSON
     * text and parsed: "{\"x\":1}" gives an object with x, while "[1]" or malformed text gives an
     * empty object.
     */
    private static JsonObject jsonObject(JsonObject source,
                                         String key) {
        JsonElement value = source.get(key);
        if (value == null || value.isJsonNull()) return new JsonObject();
        if (value.isJsonObject()) return value.getAsJsonObject();
        if (!value.isJsonPrimitive()) return new JsonObject();
        String raw = value.getAsString();
        if (TextUtils.isEmpty(raw)) return new JsonObject();
        try {
            JsonElement parsed = new JsonParser().parse(raw);
            return parsed.isJsonObject()
                    ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ignored) {
            return new JsonObject();
        }
    }

    /**
     * When target has no non-empty media URL under any of the six keys, copies the first non-empty
     * one found at the source's top level under the same key; at most one key is copied.
     */
    private static void copyMediaUrl(JsonObject source,
                                     JsonObject target) {
        if (hasMediaUrl(target)) return;
        String[] keys = {"url", "src", "picUrl", "imageUrl",
                "videoUrl", "posterUrl"};
        for (String key : keys) {
            String value = string(source, key);
            if (!TextUtils.isEmpty(value)) {
                target.addProperty(key, value);
                return;
            }
        }
    }

    private static boolean hasMediaUrl(JsonObject source) {
        return !TextUtils.isEmpty(string(source,
                "url", "src", "picUrl", "imageUrl",
                "videoUrl", "posterUrl"));
    }

    /**
     * The first key holding a primitive wins even if its text is empty, so later keys are
     * consulted only when earlier ones are absent, null, objects or arrays; source must not be
     * null.
     */
    public static String string(JsonObject source,
                                String... keys) {
        for (String key : keys) {
            JsonElement value = source.get(key);
            if (value != null && !value.isJsonNull()
                    && value.isJsonPrimitive()) {
                return value.getAsString();
            }
        }
        return "";
    }

    /**
     * Missing, null or non-primitive values give fallback; showSpecName uses true, so only an
     * explicit false turns off spec discovery.
     */
    public static boolean bool(JsonObject source,
                               String key, boolean fallback) {
        JsonElement value = source.get(key);
        if (value == null || value.isJsonNull()
                || !value.isJsonPrimitive()) return fallback;
        try {
            return value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Numeric strings such as "12.5" parse too; text that Gson cannot read as a float returns
     * fallback.
     */
    public static float number(JsonObject source, String key,
                               float fallback) {
        JsonElement value = source.get(key);
        if (value == null || value.isJsonNull()
                || !value.isJsonPrimitive()) return fallback;
        try {
            return value.getAsFloat();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Never returns null: a null source, a missing key or a non-object value all give a new empty
     * object. Unlike jsonObject, it does not parse JSON text.
     */
    public static JsonObject object(JsonObject source, String key) {
        if (source == null) return new JsonObject();
        JsonElement value = source.get(key);
        return value == null || !value.isJsonObject()
                ? new JsonObject() : value.getAsJsonObject();
    }

    /**
     * Tries each key in turn, skipping empty or non-numeric text, and rounds through double, so
     * "7" gives 7, "2.5" gives 3, and no usable key gives 0.
     */
    private static long longValue(JsonObject source,
                                  String... keys) {
        for (String key : keys) {
            String text = string(source, key);
            if (TextUtils.isEmpty(text)) continue;
            try {
                return Math.round(Double.parseDouble(text));
            } catch (NumberFormatException ignored) {
            }
        }
        return 0L;
    }

    /**
     * Returns null, not an empty array, when the key is absent or not an array, so callers test
     * the result before iterating.
     */
    private static JsonArray array(JsonObject source,
                                   String key) {
        JsonElement value = source.get(key);
        return value != null && value.isJsonArray()
                ? value.getAsJsonArray() : null;
    }

    /**
     * Position values prefer style.rect, then content, then 0; the size is the base width or
     * height multiplied by the scale in rect.
     */
    public static final class Component {
        public long id;
        public long shopId;
        public int sort;
        public String mchntCd = "";
        public String mainType = "";
        public String componentType = "";
        public String decoType = "";
        public String lang = "";
        public JsonObject raw = new JsonObject();
        public JsonObject content = new JsonObject();
        public JsonObject style = new JsonObject();
        public final List<PicData> pictures = new ArrayList<>();
        public final List<IconData> icons = new ArrayList<>();
        public final List<SalesTag> salesTags = new ArrayList<>();
        public final List<RecommendGoods> goods = new ArrayList<>();

        public JsonObject rect() {
            return DecorationData.object(style, "rect");
        }

        public JsonObject wholeStyle() {
            return DecorationData.object(style, "whole");
        }

        public float x() {
            return DecorationData.number(rect(), "x",
                    DecorationData.number(content, "x", 0f));
        }

        public float y() {
            return DecorationData.number(rect(), "y",
                    DecorationData.number(content, "y", 0f));
        }

        /**
         * Scale defaults to 1 and is clamped at zero, so a negative scale yields zero width and
         * height.
         */
        public float scale() {
            return Math.max(0f, DecorationData.number(rect(), "scale", 1f));
        }

        /**
         * Example: a rect width of 400 with scale 1.5 gives 600; with no rect width, the content
         * width is used, and with neither the result is 0.
         */
        public float width() {
            float base = DecorationData.number(rect(), "width",
                    DecorationData.number(content, "width", 0f));
            return Math.max(0f, base * scale());
        }

        public float height() {
            float base = DecorationData.number(rect(), "height",
                    DecorationData.number(content, "height", 0f));
            return Math.max(0f, base * scale());
        }
    }

    public static final class PicData {
        public long id;
        public long componentId;
        public int sort;
        public long linkId;
        public String picUrl = "";
        public String linkType = "";
        public String linkUrl = "";
        public String divideType = "";
        public String content = "";
        public JsonObject raw = new JsonObject();
        public JsonObject data = new JsonObject();
        public JsonObject style = new JsonObject();
    }

    public static final class IconData {
        public String iconName = "";
        public String iconType = "";
        public String iconPic = "";
        public String unSelectedPic = "";
        public JsonObject raw = new JsonObject();
    }

    public static final class SalesTag {
        public String name = "";
        public String picUrl = "";
    }

    /**
     * discountPrice is read from discountPrice or price and rounded to a whole number;
     * attributeIds and priceBindGoodsIds hold positive bind ids from the two price-list arrays.
     */
    public static final class RecommendGoods {
        public long goodsId;
        public long discountPrice;
        public int sort;
        public boolean showPartialSpec;
        public String goodsName = "";
        public String logoUrl = "";
        public String unitName = "";
        public JsonObject raw = new JsonObject();
        public final List<Long> priceBindGoodsIds = new ArrayList<>();
        public final List<Long> attributeIds = new ArrayList<>();
        public final List<Integer> frontSalesTags = new ArrayList<>();
        public final List<Integer> backSalesTags = new ArrayList<>();
    }
}
