package com.selvono.im.other;

/**
 * 同 {@link com.selvono.net.FilePathUtils}（本包调用者使用的名字）。
 */
public class FilePathUtils extends com.selvono.net.FilePathUtils {
}
