/*
 * Decrypts Base64 text with Triple DES in ECB mode under the fixed key held in this class, and
 * returns the plain bytes or an empty array.
 */
package com.selvono.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * xweb 应答中 data 字段的解码：Base64 解码后 3DES（DESede/ECB/PKCS5Padding）解密。
 * 密钥须与服务器一致。
 */
public class Base64Of3Des {
	/** 3DES 密钥（24 字节），服务器端使用同一密钥 */
	private static final String KEY = "xweb-data-3des-key-0024!";

	/** 解码失败时返回空数组 */
	public static byte[] decode(String data) {
		// Null or empty input gives an empty array without touching the cipher.
		if (data == null || data.length() == 0) {
			return new byte[0];
		}
		try {
			byte[] raw = Base64.decode(data, Base64.DEFAULT);
			DESedeKeySpec spec = new DESedeKeySpec(KEY.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(spec));
			return cipher.doFinal(raw);
		} catch (Exception e) {
			LogUtil.exception(e);
			return new byte[0];
		}
	}
}
