/*
 * Lists the non-image files sent in one conversation and lets the user open or pick them. After
 * the view exists, the fragment reads the conversation id, builds the list view and its adapter
 * over one shared list, then fills that list from the conversation's file messages whose stored
 * file still exists. refresh prunes the same list in place and redraws it. The host must be a
 * ChatFileActivity, since ticked files are handed to it through a cast.
 */
package com.selvono.im.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvono.im.activity.ChatFileActivity;
import com.selvono.im.adapter.ChatFileAdapter;
import com.selvono.im.entity.ChatFileItem;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.manager.IMFileManager;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.util.FilePathUtils;
import com.selvono.utils.ToastUtil;
import com.panda.safe.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 聊天文件
 */
public class ChatFileFragment extends Fragment {
	
	private Context mContext;
	
	private ChatFileAdapter mAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.kim_fragment_chat_file, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
		// Without a targetId extra the id is an empty string, and the message lookup still runs
		// with it.
		targetId = getActivity().getIntent().hasExtra("targetId")?getActivity().getIntent().getStringExtra("targetId"):"";
		fileManager = IMFileManager.getInstance(mContext);
		// initListView must run first, because it creates lists and mAdapter, which loadFileData
		// fills and refreshes.
		initListView();
		loadFileData();
	}
	
	private String targetId;
	
	private IMFileManager fileManager;

	private List<ChatFileItem> lists;
	private void loadFileData() {
		List<IMMessage> imLists = MessageManager.getInstance(mContext).getMessageListById(targetId);
		for (IMMessage msg : imLists) {


			JSONObject obj = msg.content.optJSONObject("fileInfo");
			String type = msg.content.optString("type", "");
			// 只收集非图片的文件消息
			if (obj != null && !type.equals("IM_img")) {
				// Messages with no file record, or whose path no longer exists on disk, are
				// skipped.
				IMFileManager.FileBean bean = fileManager.getFileBeanById(msg.fileId);
				if (bean != null) {
					File file = new File(bean.path);
					if (file.exists()) {
						ChatFileItem item = new ChatFileItem(file);
						lists.add(item);

					}
				}
			}
		}
		// Order comes from ChatFileItem's own compareTo, and the list the adapter already holds is
		// sorted in place.
		Collections.sort(lists);
		mAdapter.refreshList(lists);
	}
	
	private ListView mListView;
	private void initListView() {
		
		mListView = (ListView) getActivity().findViewById(R.id.chat_file_listview);

		lists = new ArrayList<ChatFileItem>();
		
		mAdapter = new ChatFileAdapter(mContext , lists);
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Checked state lives in the ListView, so each tap rebuilds the whole ticked set
				// as a fresh list, which replaces the activity's previous selection.
				if (mListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
					// select mode: the tap has ticked or unticked the row; the screen acts on the ticked files
					List<ChatFileItem> selected = new ArrayList<ChatFileItem>();
					for (int i = 0; i < lists.size(); i++) {
						if (mListView.isItemChecked(i)) {
							selected.add(lists.get(i));
						}
					}
					((ChatFileActivity) getActivity()).setSelectedItems(selected);
					return;
				}
				// position indexes lists directly, which holds because the adapter was built over
				// this same list.
				ChatFileItem item = lists.get(position);
				File file = item.getFile();
				if (file != null && file.exists()) {
					FilePathUtils.openFile(mContext, file);
				} else {
					ToastUtil.showToast(mContext, "文件不存在");
				}
			}
		});
		
	}
	
	/**
	 * Redraws the current list without reloading messages, less the files deleted meanwhile; while the
	 * screen's right button reads "取消" (select mode) a tap ticks a file instead of opening it.
	 */
	public void refresh() {
		// Iterator.remove is used because removing through the list inside a for-each loop would
		// throw ConcurrentModificationException.
		for (Iterator<ChatFileItem> it = lists.iterator(); it.hasNext(); ) {
			if (!it.next().getFile().exists()) {
				it.remove();
			}
		}
		mListView.clearChoices();
		// Any action bar text other than the select string counts as select mode. For example,
		// text equal to that string gives CHOICE_MODE_NONE, and taps open files again.
		boolean selecting = !getString(R.string.select).equals(ChatFileActivity.getActionBarTxt());
		mListView.setChoiceMode(selecting ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
		mAdapter.refreshList(lists);
	}
}
