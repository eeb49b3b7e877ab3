/*
 * Holds the pickup-screen template settings as public mutable fields with defaults, grouped into
 * nested holder classes under one number-component config. Nothing here validates values: colours
 * are kept as "#RRGGBB" strings and sizes as plain ints, so whatever reads the config must
 * interpret them. The only logic chooses the effective order-type list, which falls back to the
 * dine-in and take-out codes when none are set. Localized section titles are read once, when a
 * NumberComponentConfig is created.
 */
package com.talvatia.pay.saas.jhp.model;

import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 取餐屏模板配置
 */
public class JhpDecorateConfig {
    
    // 基础模板配置
    public String aspectRatio = "16:9";                // 比例
    public String backgroundColor = "#F5F2ED";         // 默认背景色
    public String backgroundImage;                     // 背景图片URL
    
    // 取餐号码组件配置
    public NumberComponentConfig numberComponent = new NumberComponentConfig();
    
    /**
     * 取餐号码组件配置
     */
    public static class NumberComponentConfig {
        // 分组：制作中 / 请取餐
        public SectionConfig makingSection = new SectionConfig(
            I18nUtils.getString(R.string.zhi_zuo_zhong), "#8C867D");
        /**
         * Both section titles come from I18nUtils when this object is constructed, so an existing
         * config keeps the strings of the language active at that moment.
         */
        public SectionConfig pickupSection = new SectionConfig(
            I18nUtils.getString(R.string.qing_qu_can), "#3E9A2D");
        
        // 订单类型配置
        public List<String> orderTypes;                   // 订单类型列表
        public List<String> defaultOrderTypes;            // 默认订单类型
        {
            // The initializer block runs with the field initializers, before the constructor body,
            // so every instance starts with its own list holding "01" and "02", the codes
            // OrderType uses for DINE_IN and TAKE_OUT.
            defaultOrderTypes = new ArrayList<>();
            defaultOrderTypes.add("01");    //堂食
            defaultOrderTypes.add("02");    //外卖
        }
        
        // 网格配置
        public GridConfig gridConfig = new GridConfig();
        
        // 号码样式配置
        public NumberStyleConfig numberStyle = new NumberStyleConfig();
        
        // 图标配置
        public IconConfig iconConfig = new IconConfig();
        
        // 背景配置
        public BackgroundConfig background = new BackgroundConfig();
        
        // 间距配置
        public MarginConfig margin = new MarginConfig();
        
        public NumberComponentConfig() {
        }

        /**
         * Returns orderTypes only when it has at least one entry; null or an empty list yields
         * defaultOrderTypes. The list itself is returned, so a caller that changes it changes this
         * config.
         */
        public List<String> getEffectiveOrderTypes() {
            // 未配置订单类型时使用默认列表
            return orderTypes != null && !orderTypes.isEmpty() ? orderTypes : defaultOrderTypes;
        }
    }
    
    /**
     * 分组配置
     */
    public static class SectionConfig {
        public String title;                            // 分组标题
        public String backgroundColor;                  // 背景色
        public int fontSize = 24;                      // 字体大小
        public String color = "#FFFFFF";               // 字体颜色
        public boolean bold = true;                    // 是否加粗
        public boolean showTitle = true;               // 是否显示标题
        public boolean showCount = true;               // 是否显示数量统计
        
        /**
         * Leaves title and backgroundColor null; only the two-argument constructor sets them.
         */
        public SectionConfig() {}
        
        public SectionConfig(String title, String backgroundColor) {
            this.title = title;
            this.backgroundColor = backgroundColor;
        }
    }
    
    /**
     * 网格配置
     */
    public static class GridConfig {
        public int rows = 6;                           // 每列行数
        public int columns = 2;                        // 列数 
        public int rowSpacing = 28;                    // 行间距
        public int columnSpacing = 8;                  // 列间距
        /**
         * These limits are plain values; nothing in this class compares rows or columns against
         * them.
         */
        public int maxRows = 20;                       // 最大显示行数
        public int maxColumns = 10;                    // 最大显示列数
    }
    
    /**
     * 数字样式配置
     */
    public static class NumberStyleConfig {
        public int fontSize = 24;                      // 字体大小
        public String color = "#333333";              // 字体颜色
        public boolean bold = true;                    // 是否加粗
    }
    
    /**
     * 图标配置
     */
    public static class IconConfig {
        public int size = 24;                         // 图标尺寸
        public Map<String, String> customIcons;       // 自定义图标映射
    }
    
    /**
     * 背景配置
     */
    public static class BackgroundConfig {
        /**
         * Null by default, unlike the top-level backgroundColor, which starts as a fixed colour.
         */
        public String color;                          // 背景颜色
        public String imageUrl;                       // 背景图片URL（可选）
    }
    
    /**
     * 通用间距配置
     */
    public static class MarginConfig {
        /**
         * All margins and the corner radius start at zero.
         */
        public int top;                              // 上边距
        public int right;                            // 右边距  
        public int bottom;                           // 下边距
        public int left;                             // 左边距
        public int cornerRadius;                     // 圆角半径
    }
}
