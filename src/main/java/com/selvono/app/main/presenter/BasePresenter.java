/*
 * Shared logic that turns a workbench function into a screen. Subclasses supply the lookup by key.
 * onClickFunction checks the function and the requested type, and open chooses the target in a
 * fixed order: a web address first, then the three native keys, then the unpacked package page.
 * Package pages get a JavaScript callback name, gotoNewPage for the new-item page and
 * setLoginInfos otherwise. A missing page shows a toast and returns false.
 */
package com.selvono.app.main.presenter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.panda.safe.R;
import com.selvono.app.main.utils.FunctionManager;
import com.selvono.app.other.GaodeMapActivity;
import com.selvono.app.other.LocationActivity;
import com.selvono.app.other.MycalendarActivity;
import com.selvono.app.other.WebViewActivity;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.FilePathUtils;
import com.selvono.utils.ToastUtil;

import java.io.File;

/**
 * 打开工作台功能模块的公共逻辑：
 * 有 url 的在 WebViewActivity 打开；schedule、customerMap、sign_in 打开本地界面；
 * 其余打开解压后的功能包页面 &lt;解压目录&gt;/&lt;zip 中最后一个"_"与"."之间的名字&gt;/index.html。
 */
public abstract class BasePresenter {

	/**
	 * How a function is to be opened; only newf changes the page callback, and other never opens
	 * anything.
	 */
	public enum FUNCTIONTYPE {
		/** 打开模块 */
		main,
		/** 打开模块的新建页 */
		newf,
		/** 只判断模块能否打开 */
		other
	}

	public abstract ModuleFunc getFunction(String key);

	/**
	 * 按 key 找到功能：type 为 other 时只返回页面 &lt;解压目录&gt;/&lt;key&gt;/index.html 是否存在，否则打开它。找不到或页面不存在时提示并返回 false。
	 */
	public boolean onClickFunction(Context ctx, String key, FUNCTIONTYPE type) {
		ModuleFunc func = getFunction(key);
		if (func == null) {
			ToastUtil.showToast(ctx, ctx.getResources().getString(R.string.html_address_is_null2));
			return false;
		}
		if (type == FUNCTIONTYPE.other) {
			// The check for other goes through FunctionManager and does not use this class's
			// page-path rule.
			if (FunctionManager.getInstance().isFunctionExists(key)) {
				return true;
			}
			ToastUtil.showToast(ctx, ctx.getResources().getString(R.string.html_address_is_null2));
			return false;
		}
		return onClickFunction(ctx, func, type);
	}

	public boolean onClickFunction(Context ctx, ModuleFunc func, FUNCTIONTYPE type) {
		// main passes null, which open turns into the default callback setLoginInfos.
		return open(ctx, func, type == FUNCTIONTYPE.newf ? "gotoNewPage" : null);
	}

	/**
	 * 打开功能的新建页：功能包页面，回调 gotoNewPage
	 */
	public void onClickFunctionCreate(Context ctx, ModuleFunc func, FUNCTIONTYPE type) {
		// The type argument is not used; this always opens the new-item page.
		open(ctx, func, "gotoNewPage");
	}

	private boolean open(Context ctx, ModuleFunc func, String sCallback) {
		if (func == null) {
			return false;
		}
		Intent intent;
		if (!TextUtils.isEmpty(func.getUrl())) {
			intent = new Intent(ctx, WebViewActivity.class);
			intent.putExtra("htmlPath", func.getUrl());
		} else if ("schedule".equals(func.getKey())) {
			intent = new Intent(ctx, MycalendarActivity.class);
		} else if ("customerMap".equals(func.getKey())) {
			intent = new Intent(ctx, GaodeMapActivity.class);
		} else if ("sign_in".equals(func.getKey())) {
			intent = new Intent(ctx, LocationActivity.class);
		} else {
			String path = getPagePath(func);
			if (path == null) {
				ToastUtil.showToast(ctx, ctx.getResources().getString(R.string.html_address_is_null2));
				return false;
			}
			intent = new Intent(ctx, WebViewActivity.class);
			intent.putExtra("htmlPath", "file://" + path);
			intent.putExtra("sCallback", sCallback == null ? "setLoginInfos" : sCallback);
		}
		// A non-Activity context, such as the application, needs NEW_TASK to start an activity.
		if (!(ctx instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
		return true;
	}

	/**
	 * 功能包解压后的页面路径，不存在时为 null
	 */
	private String getPagePath(ModuleFunc func) {
		String zip = func.getZip();
		// The zip needs a "." after its last "_". For example, "crm_customer.zip" gives the folder
		// "customer", while "crm.zip_v1" is rejected.
		if (TextUtils.isEmpty(zip) || zip.lastIndexOf(".") <= zip.lastIndexOf("_")) {
			return null;
		}
		String folder = zip.substring(zip.lastIndexOf("_") + 1, zip.lastIndexOf("."));
		String path = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + folder + "/index.html";
		// A path is returned only when index.html already exists on disk, so a package that has
		// not been unpacked counts as missing.
		return new File(path).exists() ? path : null;
	}
}
