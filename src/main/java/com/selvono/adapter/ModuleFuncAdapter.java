/*
 * Binds ModuleFunc entries to grid cells, each with a title, an unread-count badge, an icon and,
 * when the entry has a zip resource package, a download overlay with a progress bar. getView reads
 * badge counts from DataCache and starts a download when the unzipped folder is missing or
 * PreferenceUtils still holds the zip path. downloadZip marks the fid in DataCache so repeated
 * binds start one download. Its callbacks find the progress bar and overlay in the GridView by
 * tags built from the zip path, because the cell that started the download may have been recycled
 * since.
 */
package com.selvono.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.FileCallbackListenner;
import com.selvono.net.FilePathUtils;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.widget.ShakeRelativeLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.panda.safe.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ModuleFuncAdapter extends BaseAdapter {
	/**
	 * 模块功能集合
	 */
	private List<ModuleFunc> moduleFuncList = new ArrayList<ModuleFunc>();
	private Context c;
	private Point mPoint = new Point(120, 120);

	/**
	 * mGridViewType is unboxed into the primitive mTypeShake, so passing null throws here.
	 */
	public ModuleFuncAdapter(List<ModuleFunc> moduleFuncList, Context c,
			GridView mGridView, Boolean mGridViewType) {
		this.moduleFuncList = moduleFuncList;
		this.c = c;
		this.mGridView = mGridView;
		mTypeShake = mGridViewType;
	}

	@Override
	public int getCount() {
		return moduleFuncList != null ? moduleFuncList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return moduleFuncList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHoler viewHoler = null;
		if (convertView == null) {
			viewHoler = new ViewHoler();
			convertView = View.inflate(c, R.layout.item_module_func, null);
			viewHoler.grid_all = (ShakeRelativeLayout) convertView
					.findViewById(R.id.module_func_area);
			viewHoler.icon = (ImageView) convertView.findViewById(R.id.icon);

			viewHoler.newimg = (TextView) convertView
					.findViewById(R.id.newimage);
			viewHoler.bubbleText = (TextView) convertView
					.findViewById(R.id.text);
			viewHoler.progressBar = (ProgressBar) convertView
					.findViewById(R.id.func_item_progressbar);
			viewHoler.relativeLayout = (RelativeLayout) convertView
					.findViewById(R.id.fun_item_progress_rlayout);

			// The shake state is applied only when a cell is inflated, not when a recycled cell is
			// rebound.
			if (mTypeShake) {
				viewHoler.grid_all.startAnimation();
			} else {
				viewHoler.grid_all.stopAnimation();
			}

			convertView.setTag(viewHoler);
		} else {
			viewHoler = (ViewHoler) convertView.getTag();
		}
		int newmsg = 0;
		final ModuleFunc mFunc = moduleFuncList.get(position);
		viewHoler.bubbleText.setText(mFunc.getTitle());
		// The badge count is a String cached under the function's key. If Util.isNull reports it
		// empty the count stays 0; otherwise it must parse as an int, e.g. "3" shows a badge
		// reading 3 and "0" hides it.
		final String msg = (String) DataCache.getInstance()
				.get(mFunc.getKey());
		if (!Util.isNull(msg)) {
			newmsg = Integer.parseInt(msg);
		}
		if (newmsg > 0) {
			try {
				viewHoler.newimg.setText(String.valueOf(newmsg));
				viewHoler.newimg.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			viewHoler.newimg.setVisibility(View.GONE);
		}
		// A negative count makes the badge visible without setting its text, so it keeps whatever
		// text it last had.
		if (newmsg < 0) {
			try {
				viewHoler.newimg.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String icon = mFunc.getIcon();
		if (Util.isNull(icon)) {
			viewHoler.icon.setImageResource(R.drawable.ic_app_load);
		} else {
			String iconUrl = AppContext.getInstance().getAppHost() + icon;
			ImageLoader.getInstance().displayImage(iconUrl, viewHoler.icon,
					AppContext.getInstance().getOptions());
		}
		String zip = mFunc.getZip();
		if (!Util.isNull(zip)) {
			// The download callbacks use these tags to find this cell's views. They are reset on
			// every bind, so a recycled cell points at its current entry's zip.
			viewHoler.progressBar.setTag("progressBar" + zip);
			viewHoler.relativeLayout.setTag("relativeLayout" + zip);
			// The folder name is the part between the last underscore and the last dot, e.g.
			// "res/mod_news.zip" gives "news". With no underscore the name starts at index 0, and
			// a path with no dot makes substring throw.
			String fileName = zip.substring(zip.lastIndexOf("_") + 1,
					zip.lastIndexOf("."));
			File unZipFile = new File(FilePathUtils.getInstance()
					.getDefaultUnzipFile(), fileName);
			if (!unZipFile.exists()) { // 文件不存在,就需要下载
				viewHoler.relativeLayout.setVisibility(View.VISIBLE);
				downloadZip(mFunc.getFid(), zip);
			} else { // 如果文件存在，就要判断是否需要更新。
				// An existing folder is fetched again only while PreferenceUtils holds the zip
				// path; onResponse removes that path after a successful unzip.
				if (PreferenceUtils.getInstance().isContains(mFunc.getZip())) {
					viewHoler.relativeLayout.setVisibility(View.VISIBLE);
					downloadZip(mFunc.getFid(), zip);
				}
			}
		} else {
			viewHoler.relativeLayout.setVisibility(View.GONE);
		}
		// Tapping the overlay clears the fid mark first, because downloadZip skips any fid still
		// present in DataCache.
		viewHoler.relativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { // 清除下载标记后重新下载
				DataCache.getInstance().remove(mFunc.getFid());
				downloadZip(mFunc.getFid(), mFunc.getZip());
			}
		});
		return convertView;
	}

	/**
	 * 下载资源包
	 * 
	 * @param fid
	 * @param zip
	 */
	private void downloadZip(String fid, final String zip) {
		// The fid entry is a guard that only onError removes. After a completed download, later
		// binds start nothing until the overlay click clears it.
		if (DataCache.getInstance().get(fid) == null) {
			DataCache.getInstance().put(fid, true);
			String downUrl = AppContext.getInstance().getAppHost() + zip;
			OkHttpManager.download(c).setUrl(downUrl)
					.execute(new FileCallbackListenner() {
						@Override
						public void onError(Exception e) {
							e.printStackTrace();
							DataCache.getInstance().remove(fid);
							ToastUtil.showToast(c, c.getResources().getString(R.string.zip_download_again));
						}

						@Override
						public void onResponse(File saveFile) {
							try {
								// Only when extraction reports success is the archive deleted, the
								// update mark cleared and the overlay hidden; otherwise the
								// overlay stays visible for a retry tap.
								boolean unZipResourcePackage = Util
										.unZipResourcePackage(
												saveFile,
												FilePathUtils.getInstance()
														.getDefaultUnzipFile()
														+ "/");
								if (unZipResourcePackage) {
									if (saveFile.exists()) {
										saveFile.delete();
									}
									// Stripping the host from the URL recovers the zip path, which
									// is both the preference key and the suffix of the view tags
									// set in getView.
									String tag = downUrl.replace(AppContext
											.getInstance().getAppHost(), "");
									PreferenceUtils.getInstance()
											.remove(tag);
									if (mGridView != null) {
										RelativeLayout relativeLayout = (RelativeLayout) mGridView
												.findViewWithTag("relativeLayout"
														+ tag);
										if (relativeLayout != null) {
											relativeLayout
													.setVisibility(View.GONE);
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onBefore() {
							String tag = downUrl.replace(AppContext
									.getInstance().getAppHost(), "");
							if (mGridView != null) {
								ProgressBar progressBar = (ProgressBar) mGridView
										.findViewWithTag("progressBar" + tag);
								if (progressBar != null) {
									// inProgress writes the raw progress value, cast to int,
									// against this maximum of 1000.
									progressBar.setMax(1000);
								}
							}
						}

						@Override
						public void inProgress(long progress, long total) {
							if (mGridView != null) {
								String tag = downUrl.replace(AppContext
										.getInstance().getAppHost(), "");
								ProgressBar progressBar = (ProgressBar) mGridView
										.findViewWithTag("progressBar" + tag);
								if (progressBar != null) {
									progressBar.setProgress((int) progress);
								}
							}
						}
					});
		}
	}

	private boolean mTypeShake;
	/**
	 * When null, the download callbacks skip all progress and overlay updates.
	 */
	private GridView mGridView;

	private static class ViewHoler {
		ImageView icon = null;// 图标
		TextView newimg = null;// 新消息显示
		TextView bubbleText = null; // 功能标题
		ProgressBar progressBar = null;
		RelativeLayout relativeLayout = null;
		ShakeRelativeLayout grid_all = null;
	}

}
