package com.talvatia.pay.saas.setting.model;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 配置基类：配置以 Gson 按字段名保存为 JSON，{@link #setData(JSONObject)} 把保存的值写回本对象的同名字段。
 */
public class BaseConfig {

    /**
     * 用 JSON 中存在的键覆盖同名字段（含父类与私有字段）；缺少的键或类型不符的值保留代码中的默认值。
     */
    public void setData(JSONObject json) {
        if (json == null) {
            return;
        }
        for (Class<?> type = getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || Modifier.isFinal(modifiers)
                        || !json.has(field.getName())) {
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
    }

    private void setField(Field field, JSONObject json, String key) throws Exception {
        Class<?> type = field.getType();
        if (json.isNull(key)) {
            if (!type.isPrimitive()) {
                field.set(this, null);
            }
            return;
        }
        if (type == int.class || type == Integer.class) {
            field.set(this, json.getInt(key));
        } else if (type == long.class || type == Long.class) {
            field.set(this, json.getLong(key));
        } else if (type == boolean.class || type == Boolean.class) {
            field.set(this, json.getBoolean(key));
        } else if (type == double.class || type == Double.class) {
            field.set(this, json.getDouble(key));
        } else if (type == float.class || type == Float.class) {
            field.set(this, (float) json.getDouble(key));
        } else if (type == String.class) {
            field.set(this, json.getString(key));
        }
    }
}
