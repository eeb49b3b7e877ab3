/*
 * Measures strings by print width for fixed-width output and uses that to count wrapped lines. Any
 * UTF-16 unit outside 0x00–0xFF counts 2 and the rest count 1. Each half of a surrogate pair is
 * counted on its own, so such a character counts 4.
 */
package com.talvatia.pay.device.utils;

import android.text.TextUtils;

/**
 * 字符串处理工具
 */
public class StringUtils {

    /**
     * 获取字符串长度，中文占两个字节 ,英文一个字节
     */
    public static int getStringLength(String fullName) {
        if (TextUtils.isEmpty(fullName)) return 0;
        int len = 0;
        for (int i = 0; i < fullName.length(); i++) {
            String str = fullName.substring(i, i + 1);
            // Example: "a中" gives 1 + 2 = 3.
            if (str.matches("[^\\x00-\\xff]")) {
                len = len + 2;
            } else {
                len = len + 1;
            }
        }
        return len;
    }

    /**
     * 获取字符串英文数量
     */
    public static int getStringENCount(String fullName) {
        if (TextUtils.isEmpty(fullName)) return 0;
        int len = 0;
        for (int i = 0; i < fullName.length(); i++) {
            String str = fullName.substring(i, i + 1);
            if (!str.matches("[^\\x00-\\xff]")) {
                len++;
            }
        }
        return len;
    }


    /**
     * fullName中含有英文和中文,英文占1个长度,中文占2个长度,
     * 每行最多maxLength个长度,计算打印fullName所需的行数。
     *
     * @param fullName  需要打印内容
     * @param maxLength 一行最多的字节
     * @return 所需行数
     */
    public static int getRowNum(String fullName, int maxLength) {
        // Trace with maxLength 4 and "ab中中": a and b give 2, the first 中 fills the row exactly and
        // starts row 2, the last 中 adds 2, so the result is 2. Null or empty input gives 1.
        int needRow = 1;
        int tempLen = 0;
        if (fullName == null) return needRow;
        for (int index = 0; index < fullName.length(); index++) {
            String tempStr = fullName.substring(index, index + 1);


            int strLen = getStringLength(tempStr);

            boolean isSplit = false;
            if (tempLen < maxLength && (tempLen + strLen) == maxLength) {// 刚好等于整行
                tempLen = 0;
                // When the row is filled exactly by the last character, no extra empty row is
                // counted.
                isSplit = index < fullName.length() - 1;
            } else if (strLen > maxLength) {// 一个字都不够分
                tempLen = 0;
                isSplit = true;
            } else if (tempLen < maxLength && (tempLen + strLen) > maxLength) {// 超过
                tempLen = 0;
                // Moving index back re-processes the character that did not fit, at the start of
                // the new row.
                index--;
                isSplit = true;
            }

            if (isSplit) {
                needRow += 1; // 行数加1
            } else {
                tempLen += strLen;
            }

        }
        return needRow;
    }


}
