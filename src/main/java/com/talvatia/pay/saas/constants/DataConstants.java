/*
 * Groups data constants. The substantial part is TmModelType, which maps receipt printer model
 * codes to localized display names and lists the models that need special handling. NAME_IDS pairs
 * the codes with string resource IDs in insertion order. DEVICE_TYPE_MAP is a read-only view over
 * NAME_IDS that resolves each name through I18nUtils at the moment it is read, so names follow the
 * current language without the map being rebuilt. Only entrySet, keySet and get are overridden,
 * and AbstractMap derives values and containsKey from them. put throws
 * UnsupportedOperationException.
 */
package com.talvatia.pay.saas.constants;

import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据常量。
 */
public final class DataConstants {

    private DataConstants() {
    }

    /**
     * 主设备类型（网络小票机等实现此接口）。
     */
    public interface MainDeviceType {
    }

    /**
     * 小票打印机型号：型号代码保存在 DeviceConfig.ticketCompany。
     */
    public static final class TmModelType {

        /** 通用 ESC/POS 打印机 */
        private static final String ESC_POS = "ESC-POS";
        private static final String LAN_XY = "LAN-XY-CD-ZDJ";
        private static final String LAN_HY = "LAN-HY-CD-ZDJ";
        private static final String LAN_XBY = "LAN-XBY-CD-ZDJ";
        private static final String LAN_JB = "LAN-JB-CD-ZDJ";
        private static final String LAN_MHT = "LAN-MHT-CD-ZDJ";
        private static final String LAN_ZX = "LAN-ZX-CD-ZDJ";
        private static final String LAN_SM = "LAN-SM-CD-ZDJ";

        /**
         * LinkedHashMap keeps insertion order, which fixes the iteration order of DEVICE_TYPE_MAP
         * and keeps ESC_POS first.
         */
        private static final Map<String, Integer> NAME_IDS = new LinkedHashMap<>();

        static {
            // 通用型放在第一位：未选择型号时默认使用它
            NAME_IDS.put(ESC_POS, R.string.tong_yong_xing_2);
            NAME_IDS.put(LAN_XY, R.string.xin_ye);
            NAME_IDS.put(LAN_HY, R.string.han_yin);
            NAME_IDS.put(LAN_XBY, R.string.xin_bei_yang);
            NAME_IDS.put(LAN_JB, R.string.jia_bo);
            NAME_IDS.put(LAN_MHT, R.string.mei_heng_tong);
            NAME_IDS.put(LAN_ZX, R.string.zhe_xin);
            NAME_IDS.put(LAN_SM, R.string.shang_mi);
        }

        /** 型号代码 → 显示名称（按当前语言读取），顺序固定。 */
        public static final Map<String, String> DEVICE_TYPE_MAP = new AbstractMap<String, String>() {
            @Override
            public Set<Entry<String, String>> entrySet() {
                return new AbstractSet<Entry<String, String>>() {
                    @Override
                    public Iterator<Entry<String, String>> iterator() {
                        // Each iteration walks a new iterator over NAME_IDS and resolves each name
                        // only when next() is called.
                        Iterator<Map.Entry<String, Integer>> ids = NAME_IDS.entrySet().iterator();
                        return new Iterator<Entry<String, String>>() {
                            @Override
                            public boolean hasNext() {
                                return ids.hasNext();
                            }

                            @Override
                            public Entry<String, String> next() {
                                Map.Entry<String, Integer> id = ids.next();
                                // An immutable entry, so calling setValue through the view throws.
                                return new SimpleImmutableEntry<>(id.getKey(), I18nUtils.getString(id.getValue()));
                            }
                        };
                    }

                    @Override
                    public int size() {
                        // The size comes straight from NAME_IDS, so no string has to be resolved.
                        return NAME_IDS.size();
                    }
                };
            }

            @Override
            public Set<String> keySet() {
                // A read-only view of the codes in the same fixed order.
                return Collections.unmodifiableSet(NAME_IDS.keySet());
            }

            @Override
            public String get(Object key) {
                // Looks the code up directly instead of iterating the entry set; an unknown code
                // returns null.
                Integer id = NAME_IDS.get(key);
                return id == null ? null : I18nUtils.getString(id);
            }
        };

        /** 使用新切纸指令（切纸前重新初始化打印机）的型号。 */
        public static final List<String> CUT_RONGDA_LIST = Collections.unmodifiableList(Arrays.asList(LAN_SM));

        /** 没有 4000 状态端口的网络打印机型号。 */
        public static final List<String> PORT_NOT_4000_LIST = Collections.unmodifiableList(Arrays.asList(LAN_HY, LAN_SM));

        private TmModelType() {
        }
    }
}
