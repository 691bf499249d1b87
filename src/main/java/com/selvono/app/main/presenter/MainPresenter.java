/*
 * Presenter for the main screen, reporting back through IMainView. It loads the user's employee
 * profile into AppContext, checks for a new app version, reads badge counts that pages store in
 * DataCache, downloads function packages that are flagged or not yet unpacked, and lists the
 * functions for the "More" panel. Function lookup by key goes through FunctionManager's cache,
 * which LoginModel reloads after a workbench update. Every request is asynchronous and reports
 * only through the view.
 */
package com.selvono.app.main.presenter;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.app.main.utils.FunctionManager;
import com.selvono.app.main.view.IMainView;
import com.selvono.app.other.BaseActivity;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.FileCallbackListenner;
import com.selvono.net.FilePathUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.Util;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主界面逻辑：个人信息、版本检查、角标数、功能包下载、“更多”功能列表
 */
public class MainPresenter extends BasePresenter {

	private IMainView mMainView;

	public MainPresenter(IMainView view) {
		this.mMainView = view;
	}

	@Override
	public ModuleFunc getFunction(String key) {
		return FunctionManager.getInstance().getFunction(key);
	}

	/**
	 * 读取自己的员工信息（职务、部门、上级），保存后刷新界面
	 */
	public void loadMyInfo() {
		Map<String, String> header = new HashMap<String, String>();
		// The request is authenticated with the stored web-login session cookie.
		header.put("Cookie", OkHttpManager.getXWebLonginSession());
		OkHttpManager.request(mMainView.getContext(), OkHttpManager.REQUEST_TYPE.get)
				.setUrl(RequestConfig.LoadEmpInfo2.url.getValue() + AppContext.getInstance().getUserId_2())
				.setHeaders(header).execute(new NetCallbckListenner() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						JSONObject data = jsonObject.optJSONObject("data");
						if (data != null) {
							AppContext app = AppContext.getInstance();
							app.setUserCRM_id(data.optString("id"));
							app.setUserCRM_post(data.optString("title"));
							app.setUserCRM_superior(data.optString("superName"));
							app.setUserCRM_superName(data.optString("superName"));
							app.setUserCRM_dept(data.optString("orgName"));
							app.setUserCRM_head(data.optString("imageAddress"));
						}
						// The view is refreshed on success and on error, so it always leaves its
						// loading state.
						mMainView.initMyInfo();
					}

					@Override
					public void onError(String errorMessage) {
						mMainView.initMyInfo();
					}
				});
	}

	/**
	 * 日志只保存在本机（日志界面查看），应用没有上传日志的接口
	 */
	public void uploadLog() {
	}

	/**
	 * 检查新版本，有新版本时提示更新
	 */
	public void checkUpdate(final String title, final String message) {
		Map<String, String> postData = new HashMap<String, String>();
		postData.put(RequestConfig.CheckUpdate.key.toString(), RequestConfig.CheckUpdate.key.getValue());
		postData.put(RequestConfig.CheckUpdate.plat.toString(), RequestConfig.CheckUpdate.plat.getValue());
		postData.put(RequestConfig.CheckUpdate.ver.toString(), RequestConfig.CheckUpdate.ver.getValue());
		postData.put(RequestConfig.CheckUpdate.vtype.toString(), RequestConfig.CheckUpdate.vtype.getValue());
		OkHttpManager.request(mMainView.getContext(), OkHttpManager.REQUEST_TYPE.post)
				.setUrl(RequestConfig.CheckUpdate.url.getValue()).setParams(postData)
				.execute(new NetCallbckListenner() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						// A missing or empty url means there is no update, and nothing happens.
						String url = jsonObject.optString("url");
						if (!Util.isNull(url)) {
							try {
								// A vf value that is not a number throws; the error is logged and
								// no dialog is shown.
								int type = Integer.parseInt(jsonObject.optString("vf"));
								// The update address and type are kept in DataCache for later
								// readers.
								DataCache.getInstance().put("update_url", url);
								DataCache.getInstance().put("Update_vf", type + "");
								Util.showUpdateDialog(mMainView.getContext(), url, message, title, type, false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onError(String errorMessage) {
					}
				});
	}

	/**
	 * 任务和审批角标：页面通过 countNews 存入的数量
	 */
	public void getTaskNum() {
		mMainView.setTaskNum(getCount("taskManage"));
		mMainView.setAuditNum(getCount("priceApproval"));
	}

	/**
	 * 消息角标：页面通过 countNews 存入的数量
	 */
	public void getMessage() {
		mMainView.setCRMMsg(getCount("message"));
	}

	private int getCount(String key) {
		Object value = DataCache.getInstance().get(key);
		try {
			// Stored counts are read as text and trimmed: " 3 " gives 3, while null or "abc" gives
			// 0.
			return value == null ? 0 : Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 下载需要更新或尚未解压的功能包
	 */
	public void downloadZip() {
		// The home-page public package is handled by LoginModel and is left out here.
		List<ModuleFunc> funcs = DataSupport.where("status != ?", "PUBLICPACKAGE").find(ModuleFunc.class);
		for (final ModuleFunc func : funcs) {
			final String zip = func.getZip();
			// Uses the same folder rule as BasePresenter.getPagePath, so a zip that getPagePath
			// cannot map is never downloaded.
			if (TextUtils.isEmpty(zip) || zip.lastIndexOf(".") <= zip.lastIndexOf("_")) {
				continue;
			}
			String folder = zip.substring(zip.lastIndexOf("_") + 1, zip.lastIndexOf("."));
			final String unzipDir = FilePathUtils.getInstance().getDefaultUnzipFile();
			// A package is fetched only when it is flagged for update or its page is not yet
			// unpacked.
			if (!"true".equals(func.getIsUpdate()) && new File(unzipDir + "/" + folder + "/index.html").exists()) {
				continue;
			}
			// A separate download starts for each package in the loop; results arrive one by one
			// in the callbacks.
			OkHttpManager.download(mMainView.getContext()).setUrl(AppContext.getInstance().getAppHost() + zip)
					.execute(new FileCallbackListenner() {
						@Override
						public void onBefore() {
						}

						@Override
						public void inProgress(long progress, long total) {
						}

						@Override
						public void onResponse(File saveFile) {
							try {
								// Only a successful unzip clears the isUpdate column and the
								// preference flag. After a failure both stay set, and the next
								// call tries again.
								if (Util.unZipResourcePackage(saveFile, unzipDir + "/")) {
									saveFile.delete();
									ContentValues values = new ContentValues();
									values.put("isUpdate", "");
									DataSupport.updateAll(ModuleFunc.class, values, "fid = ?", func.getFid());
									PreferenceUtils.getInstance().remove(zip);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onError(Exception e) {
						}
					});
		}
	}

	/**
	 * 检查本设备和账号是否仍可使用
	 */
	public void startCheckDwline() {
		BaseActivity.getDeviceStatus();
	}

	/**
	 * “更多”面板里的功能（首页公共包除外），按 fsid 排序
	 */
	public List<ModuleFunc> getMoreList() {
		// Uses the same exclusion as downloadZip, so the public package never appears in the
		// panel.
		return DataSupport.where("status != ?", "PUBLICPACKAGE").order("fsid asc").find(ModuleFunc.class);
	}

	/**
	 * 退出主界面时清掉图片内存缓存
	 */
	public void clearCache() {
		ImageLoader.getInstance().clearMemoryCache();
	}
}
