/*
 * Wraps one shared Gson instance for converting between objects and JSON; parsing turns empty
 * input and any runtime parse error into null.
 */
package com.talvatia.pay.saas.utils;

import com.google.gson.Gson;

/**
 * JSON 与对象互转（Gson，按字段映射，transient 字段不参与）。
 */
public final class ObjectJsonMapper {

    private static final Gson GSON = new Gson();

    private ObjectJsonMapper() {
    }

    /** 解析失败或输入为空时返回 null。 */
    public static <T> T parseJsonObject(String json, Class<T> cls) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, cls);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A null object serializes to the text "null".
     */
    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
