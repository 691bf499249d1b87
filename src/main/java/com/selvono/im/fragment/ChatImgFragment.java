/*
 * Shows a conversation's image files in sections, one per date read from each file name. After the
 * view is created, the fragment collects image messages whose stored file exists and groups them
 * by that date. It then sorts the resulting ChatImgModule sections and hands them to the adapter.
 * mLists is the list the adapter was built with, so loadFileData and deleteRefresh change it in
 * place and then ask the adapter to redraw. Ticks made in the adapter's rows are passed on to the
 * hosting ChatFileActivity.
 */
package com.selvono.im.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selvono.im.activity.ChatFileActivity;
import com.selvono.im.adapter.ChatImgModuleAdapter;
import com.selvono.im.entity.ChatFileItem;
import com.selvono.im.entity.ChatImgModule;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.manager.IMFileManager;
import com.selvono.im.manager.MessageManager;
import com.panda.safe.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 聊天图片
 */
public class ChatImgFragment extends Fragment {
	
	private Context mContext;
	
	//自定义布局的适配器
	private ChatImgModuleAdapter mAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.kim_fragment_chat_img, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
		targetId = getActivity().getIntent().hasExtra("targetId")?getActivity().getIntent().getStringExtra("targetId"):"";
		fileManager = IMFileManager.getInstance(mContext);
		// initListView must run before loadFileData, because it creates mAdapter, which
		// loadFileData refreshes.
		initListView();
		loadFileData();
	}
	
	private String targetId;
	
	private IMFileManager fileManager;

	private List<ChatFileItem> items;
	ChatImgModule module;
	//包含一个list集合的类集合
	private List<ChatImgModule> mLists = new ArrayList<ChatImgModule>();
	private void loadFileData() {
		module = new ChatImgModule();
		items = new ArrayList<ChatFileItem>();
		// 首先获取图片文件的数据源，排除其他的文件
		List<IMMessage> imLists = MessageManager.getInstance(mContext).getMessageListById(targetId);
		for (IMMessage msg : imLists) {
			JSONObject obj = msg.content.optJSONObject("fileInfo");
			String type = msg.content.optString("type", "");
			// Only messages that have a fileInfo object and type IM_img count; every other file
			// message is left to ChatFileFragment's list.
			if (obj != null && type.equals("IM_img")) {
				IMFileManager.FileBean bean = fileManager.getFileBeanById(msg.fileId);
				if (bean != null) {
					File file = new File(bean.path);
					if (file.exists()) {
						ChatFileItem item = new ChatFileItem(file);
						items.add(item);
					}
				}
			}
		}

		// With no images, the adapter is never refreshed and keeps the empty list it was created
		// with.
		if (items.size() != 0){
			mLists.addAll(formatDataByDate(items));
			Collections.sort(mLists);
			mAdapter.refreshList(mLists);
		}

	}
	private ListView mListView;
	private void initListView() {
		mListView = (ListView) getActivity().findViewById(R.id.chat_img_listview);
		//创建自定义的图片适配器
		mAdapter = new ChatImgModuleAdapter(mContext , mLists);
		//item中多选框的监听
		mAdapter.setOnItemSelectCallback(new ChatImgModuleAdapter.OnItemSelectCallback() {

			@Override
			public void onItemSelectCallback(List<ChatFileItem> items) {
				((ChatFileActivity) getActivity()).setSelectedItems(items);
			}
		});
		mListView.setAdapter(mAdapter);
		


	}
	
	public void refresh() {
		mAdapter.refreshList(mLists);
	}
	
	/**
	 * Each deleted item is found by contains, so matching relies on ChatFileItem's equals. A
	 * section left with no items is dropped from mLists, and a null or empty argument leaves the
	 * view unchanged.
	 */
	public void deleteRefresh(List<ChatFileItem> deleteItems) {
		if (deleteItems != null && deleteItems.size() != 0) {
			for (ChatFileItem deleteItem : deleteItems) {
				for (int i = 0 ; i < mLists.size(); i++) {
					ChatImgModule module = mLists.get(i);
					List<ChatFileItem> items = module.getItems();
					if (items.contains(deleteItem)) {
						items.remove(deleteItem);
						if (items.size() == 0) {
							mLists.remove(i);
						} else {
							mLists.get(i).setItems(items);
						}
					}
				}
			}
			mAdapter.refreshList(mLists);
		}
	}

	@SuppressLint("UseSparseArrays")
	private List<ChatImgModule> formatDataByDate(List<ChatFileItem> items) {
		// dateStrs keeps each distinct date once, in the order it is first seen in items.
		List<String> dateStrs = new ArrayList<String>();
		String dateStr ;
		// 从文件名中取出 yyyyMMdd 日期，"Picture" 目录下的文件名日期从第6位开始
		for (ChatFileItem item : items) {
				String fileName = item.getFile().getName();

			// Names under a path containing "Picture" hold the 8-character yyyyMMdd date at
			// indexes 6 to 13, and other names hold it at 0 to 7. Names must therefore be at least
			// 14 or 8 characters long.
			if (item.getFile().getAbsolutePath().contains("Picture")){
				dateStr = fileName.substring(6, 14);
			} else {
				dateStr = fileName.substring(0, 8);

			}
			if (!dateStrs.contains(dateStr)) {
				dateStrs.add(dateStr);
			}
		}

		if (dateStrs == null || dateStrs.size() == 0) return null;
		Map<Integer, List<ChatFileItem>> maps = new HashMap<Integer, List<ChatFileItem>>();
		// Array slot i and map key i both line up with dateStrs index i, which the final loop
		// relies on to pair each date with its items.
		List<ChatFileItem>[] lists = new ArrayList[dateStrs.size()];
		// 按日期分组
		for (int i = 0 ; i < dateStrs.size(); i++){
			lists[i] = new ArrayList<ChatFileItem>();
			// For each date, every item is scanned again and its date is re-extracted the same
			// way, so the work grows with dates times items.
			for (ChatFileItem item : items) {
				File file = item.getFile();
				String fileName = file.getName();
				if (file.getAbsolutePath().contains("Picture")){
					dateStr = fileName.substring(6, 14);
				} else {
					dateStr = fileName.substring(0, 8);
				}
				if (dateStrs.get(i).equals(dateStr)){

					lists[i].add(item);

				}
			}
			maps.put(i, lists[i]);

		}
		List<ChatImgModule> modules = new ArrayList<ChatImgModule>();
		for (int i = 0 ; i < maps.size(); i++) {
			ChatImgModule module = new ChatImgModule();
			String timeStr = dateStrs.get(i);
			// The 8-character date is split 4-2-2 with dashes; for example, "12345678" becomes
			// "1234-56-78".
			timeStr = timeStr.substring(0, 4) + "-" + timeStr.substring(4, 6) + "-" + timeStr.substring(6);
			module.setTime(timeStr);
			module.setItems(maps.get(i));
			modules.add(module);
		}
		return modules;
	}
}
