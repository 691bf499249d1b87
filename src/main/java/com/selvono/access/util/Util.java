package com.selvono.access.util;

/**
 * 同 {@link com.selvono.utils.Util}（access 调用者使用的名字）。
 */
public class Util extends com.selvono.utils.Util {
}
