/*
 * Reads a stream fully into memory, and Base64-encodes bytes with Android's Base64 in NO_WRAP
 * mode.
 */
package com.selvono.im.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 流读取与 Base64 编码
 */
public class Base64Str {

    /**
     * 读完整个流并返回其字节，流不在此关闭
     */
    public static byte[] input2byte(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Reads in 4 KB chunks until read returns -1; an empty stream gives an empty array.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Base64 编码（不换行）
     */
    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
