package com.wxpay;

import com.tencent.mm.sdk.openapi.IWXAPI;

/**
 * 微信相关的全局常量：应用启动时创建的微信接口对象，以及微信授权返回的 code。
 */
public class Constants {

	/** 微信接口，AppContext 启动时创建并注册 */
	public static IWXAPI api;

	/** 微信授权登录返回的 code */
	public static String tokenCode;
}
