/*
 * Builds an uppercase pinyin key for a name with ICU's Han-Latin transliterator, which is created
 * on the first call and reused under the class lock.
 */
package com.selvono.im.util;

import android.icu.text.Transliterator;

/**
 * 把中文姓名转为全拼（大写），用于通讯录的字母分组和排序
 */
public class FirstNameParser {

    private static Transliterator sHanLatin;

    /**
     * 每个汉字换成它的拼音（不带声调、不加空格），其他字符原样保留，整体转大写。
     * 例如 "张三" 得到 "ZHANGSAN"；null 得到 ""。
     */
    public static synchronized String converFullName(String name) {
        if (name == null) {
            return "";
        }
        if (sHanLatin == null) {
            // Latin-ASCII, applied after Han-Latin, strips the tone marks.
            sHanLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Each Han character is transliterated alone, without its neighbours, and trimmed;
            // other characters such as letters or digits pass through and are uppercased with the
            // rest.
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                sb.append(sHanLatin.transliterate(String.valueOf(c)).trim());
            } else {
                sb.append(c);
            }
        }
        return sb.toString().toUpperCase();
    }
}
