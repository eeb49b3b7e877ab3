/*
 * Restores saved settings by reflection. setData walks the fields of the concrete subclass and
 * copies matching JSON values into its int, boolean and String fields, leaving every other field
 * as initialized.
 */
package com.talvatia.pay.saas.setting.model;

import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * 配置基类：配置以 Gson 按字段名保存为 JSON，{@link #setData(JSONObject)} 把保存的值写回本对象的同名字段。
 */
public class BaseConfig {

    /**
     * 用 JSON 中存在的键覆盖同名字段（含私有字段）；缺少的键或类型不符的值保留代码中的默认值。
     * 配置的字段只有 int、boolean 与 String 三种。
     */
    public void setData(JSONObject json) {
        // getDeclaredFields lists only the runtime class's own fields, so fields of an
        // intermediate parent class are not restored.
        for (Field field : getClass().getDeclaredFields()) {
            if (!json.has(field.getName())) {
                continue;
            }
            try {
                field.setAccessible(true);
                setField(field, json, field.getName());
            } catch (Exception ignored) {
                // 类型不符的值保留默认值
            }
        }
    }

    /**
     * Fields of any other type fall through all branches and are left unchanged without an error.
     */
    private void setField(Field field, JSONObject json, String key) throws Exception {
        Class<?> type = field.getType();
        if (type == int.class) {
            field.set(this, json.getInt(key));
        } else if (type == boolean.class) {
            field.set(this, json.getBoolean(key));
        } else if (type == String.class) {
            field.set(this, json.getString(key));
        }
    }
}
