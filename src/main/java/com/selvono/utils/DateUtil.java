package com.selvono.utils;

/**
 * 同 {@link com.selvono.im.util.DateUtil}（本包调用者使用的名字）。
 */
public class DateUtil extends com.selvono.im.util.DateUtil {
}
