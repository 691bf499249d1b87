package com.selvono.msgsync;

import android.util.Base64;

/**
 * Decides whether a reply body of the app host or the IM (mchl) host comes encoded and turns it
 * back into text. The server announces it through its version value "EM" (GET /server/info):
 * empty, "0" or "NONE" means plain bodies, which pass through unchanged; any other value means
 * its bodies travel as Base64 of the UTF-8 text. Bodies of other hosts always pass through.
 */
public class EncryptCenter {

	private static EncryptCenter mInstance;

	private String appHost;
	private String mchlHost;
	private String serverVersion = "";

	public static synchronized EncryptCenter getInstance() {
		if (mInstance == null) {
			mInstance = new EncryptCenter();
		}
		return mInstance;
	}

	public void setAppHost(String host) {
		appHost = host;
	}

	public void setMchlHost(String host) {
		mchlHost = host;
	}

	/**
	 * 服务端版本标识（EM）
	 */
	public void setCurrentServerVersionn(String em) {
		serverVersion = em == null ? "" : em.trim();
	}

	/**
	 * 解码服务端返回的报文；无需解码时原样返回
	 */
	public String decryptXsimple(String url, String text) {
		if (text == null || url == null || !isEncrypted()) {
			return text;
		}
		if (!startsWith(url, appHost) && !startsWith(url, mchlHost)) {
			return text;
		}
		String t = text.trim();
		// 明文 JSON（如错误信息）不再解码
		if (t.startsWith("{") || t.startsWith("[") || t.length() == 0) {
			return text;
		}
		try {
			return new String(Base64.decode(t, Base64.DEFAULT), "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	private boolean isEncrypted() {
		return serverVersion.length() > 0 && !"0".equals(serverVersion)
				&& !"NONE".equalsIgnoreCase(serverVersion);
	}

	private static boolean startsWith(String url, String host) {
		return host != null && host.length() > 0 && url.startsWith(host);
	}
}
