/*
 * Two null-tolerant helpers: one maps null to an empty string, the other treats null and empty
 * alike.
 */
package com.selvono.im.util;

/**
 * 字符串工具
 */
public class StringUtil {

    /**
     * null 转为空串，其余原样返回
     */
    public static String doEmpty(String str) {
        return str == null ? "" : str;
    }

    /**
     * null 或空串时返回 true
     */
    public static boolean empty(String str) {
        return str == null || str.length() == 0;
    }
}
