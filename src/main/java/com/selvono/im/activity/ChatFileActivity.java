/*
 * Shows a chat's pictures and files in two tabs, each a fragment kept in the same container and
 * switched by hiding one and showing the other. The action bar's right button doubles as a mode
 * flag, reading select_str before the first tap and cancel_str after it, and any code can read it
 * through the static getActionBarTxt. Chosen items arrive through setSelectedItems, and
 * onBtnClicked then forwards them to a group or a friend, or deletes their files after
 * confirmation. The type field tracks the visible tab and decides which fragment receives refresh
 * calls.
 */
package com.selvono.im.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.selvono.app.other.BaseFragmentActivity;
import com.selvono.im.entity.ChatFileItem;
import com.selvono.im.fragment.ChatFileFragment;
import com.selvono.im.fragment.ChatImgFragment;
import com.selvono.im.widget.ActionBar;
import com.selvono.utils.CommonUtils;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ClearEditText;
import com.selvono.widget.SelectPicDialog;
import com.panda.safe.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @ClassName: ChatFileActivity 
 * @Description: 聊天文件界面----图片界面和文件界面
 */
public class ChatFileActivity extends BaseFragmentActivity implements OnClickListener {
	
	/**
	 * Static so getActionBarTxt can read it without an instance; initView overwrites it, so it
	 * always holds the bar of whichever instance ran initView last.
	 */
	private static ActionBar actionbar;
	
	//图片标题
	private TextView picTv;
	//文件标题
	private TextView fileTv;
	
	//图片下划线
	private TextView picLineTv;
	//文件下划线
	private TextView fileLineTv;
	
	//标识列表索引
	private int index;
	//当前的Tab页索引
	private int curTabIndex;
	//定义Fragment集合
	private Fragment[] fragments;

	//标识显示的类型
	private String type ="";
	
	private String select_str;
	private String cancel_str;
	
	private Context mContext;
	
	
	private ClearEditText mClearEditText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before initView, which sets select_str as the right button's first label and
		// compares the button text against both strings.
		select_str = getResources().getString(R.string.select);
		cancel_str = getResources().getString(R.string.search_cancel);
		setContentView(R.layout.kim_activity_chat_file);
		initView();
		// initFragment runs after initView because it colours the tab labels and underlines that
		// initView looks up.
		initFragment();
	}
	

	private void initView() {
		mContext = ChatFileActivity.this;
		actionbar = (ActionBar) findViewById(R.id.chat_file_actionbar);
		String str = getResources().getString(R.string.chat_file);
		actionbar.setTitle(str);
		// Without a type extra the field stays empty, which initFragment treats as the pictures
		// tab.
		if(getIntent().hasExtra("type")){
			type = getIntent().getStringExtra("type");
		}
		actionbar.setRightTxt(select_str);
		// The state is read back from the button text, so select_str and cancel_str must differ.
		// First tap switches to cancel and refreshes the current fragment; the next tap closes the
		// activity. Any type other than "img" targets the file fragment; initFragment sets "img"
		// whenever the pictures tab opens.
		actionbar.setRightListenner(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(actionbar.getRightTxt().equals(select_str)){
					actionbar.setRightTxt(cancel_str);
					if(type.equals("img")){
						ChatImgFragment chatImgFragment = (ChatImgFragment) fragments[0];
						chatImgFragment.refresh();
					}else{
						ChatFileFragment chatFileFragment = (ChatFileFragment) fragments[1];
						chatFileFragment.refresh();
					}
				}else if(actionbar.getRightTxt().equals(cancel_str)){
					finish();
				}
			}
		});
		
		
		//清除
		mClearEditText = (ClearEditText) findViewById(R.id.chat_file_filter_edit);
		//添加监听
		mClearEditText.addTextChangedListener(mTextWatcher);
		mClearEditText.setOnClickListener(this);

		//图片
		picTv = (TextView) findViewById(R.id.picture_tv);
		//文件
		fileTv = (TextView) findViewById(R.id.chat_file_tv);
		//图片下划线
		picLineTv = (TextView) findViewById(R.id.picture_bottom_line);
		//文件下划线
		fileLineTv = (TextView) findViewById(R.id.file_bottom_line);
		picTv.setOnClickListener(this);
		fileTv.setOnClickListener(this);
	}

	/**
	 * 
	 * @Description: 加载Fragment
	 */
	private void initFragment() {
		//初始化两个Fragment
		ChatImgFragment chatImgFragment = new ChatImgFragment();
		ChatFileFragment chatFileFragment = new ChatFileFragment();
		fragments = new Fragment[]{chatImgFragment,chatFileFragment};
		// After the activity is recreated the fragment manager still holds the tagged fragments,
		// so those replace the fresh pair and no new fragments are added.
		Fragment restoredImg = getSupportFragmentManager().findFragmentByTag("img");
		Fragment restoredFile = getSupportFragmentManager().findFragmentByTag("file");
		boolean restored = restoredImg != null && restoredFile != null;
		if(restored){
			fragments = new Fragment[]{restoredImg,restoredFile};
			// The visible tab is recovered from which fragment is hidden: a hidden file fragment
			// means the pictures tab was showing.
			type = restoredFile.isHidden() ? "img" : "file";
		}
		// For "file" the file fragment is shown and the picture fragment hidden, and curTabIndex
		// becomes 1; any other type, including the empty default, shows pictures with curTabIndex
		// 0.
		if(type.equals("file")){
			if(!restored) getSupportFragmentManager().beginTransaction().add(R.id.fragment_chat_file_container, fragments[0], "img")
			.hide(fragments[0]).add(R.id.fragment_chat_file_container, fragments[1], "file").show(fragments[1]).commit();
			curTabIndex = 1;
			fileTv.setTextColor(Color.RED);
			showTvBottomLine(fileLineTv, Color.RED);
			showTvBottomLine(picLineTv, Color.GRAY);
		}else{
			if(!restored) getSupportFragmentManager().beginTransaction().add(R.id.fragment_chat_file_container, fragments[0], "img")
			.show(fragments[0]).add(R.id.fragment_chat_file_container, fragments[1], "file").hide(fragments[1]).commit();
			curTabIndex =0;
			type = "img";
			picTv.setTextColor(Color.RED);
			showTvBottomLine(picLineTv, Color.RED);
			showTvBottomLine(fileLineTv, Color.GRAY);
		}
	}
	
	
	private void currentTab() {
		// Skips the transaction when the chosen tab is already current; otherwise hides
		// fragments[curTabIndex] and shows fragments[index], e.g. curTabIndex 0 and index 1 hides
		// pictures and shows files.
		if(curTabIndex != index){
			FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
			trx.hide(fragments[curTabIndex]);
			trx.show(fragments[index]).commit();
		}
		curTabIndex = index;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.picture_tv://图片
				picTv.setTextColor(Color.RED);
				fileTv.setTextColor(Color.BLACK);
				showTvBottomLine(picLineTv, Color.RED);
				showTvBottomLine(fileLineTv, Color.GRAY);
				
				index = 0;
				type = "img";
				currentTab();
				// Switching tabs resets the right button to select_str, ending the cancel state of
				// the tab being left.
				actionbar.setRightTxt(select_str);
				break;
			case R.id.chat_file_tv://文件
				fileTv.setTextColor(Color.RED);
				picTv.setTextColor(Color.BLACK);
				showTvBottomLine(picLineTv, Color.GRAY);
				showTvBottomLine(fileLineTv, Color.RED);
				
				index = 1;
				type = "file";
				currentTab();
				actionbar.setRightTxt(select_str);
				break;
			default:
				break;
			}
	}
	
	
	private void showTvBottomLine(View view, int color) {
		view.setBackgroundColor(color);
	}

	List<ChatFileItem> selectItems = new ArrayList<ChatFileItem>();
	
	public void  onBtnClicked(View view){
		//防止连点
		if (CommonUtils.isFastDoubleClick()) {
			return;
		}
		
		// Every action needs at least one selected item; the null check covers a null passed to
		// setSelectedItems.
		if(selectItems==null||selectItems.size()==0){
			ToastUtil.showToast(mContext, getResources().getString(R.string.file_not_selected));
			return;
		}
		switch (view.getId()) {
		case R.id.btn_relay://转发
			// Forwarding allows at most five items: five pass, while six or more are rejected with
			// a toast before the dialog opens.
			if(selectItems.size()>5){
				ToastUtil.showToast(mContext, getResources().getString(R.string.select_up_to_5_photos));
				return;
			}
			forwardChatMsg();
			
			break;
		case R.id.btn_collect://收藏
			ToastUtil.showToast(mContext, getResources().getString(R.string.click_favorites));
			break;
		case R.id.btn_download://下载
			ToastUtil.showToast(mContext, getResources().getString(R.string.click_download));
			break;
		case R.id.btn_delete://删除
			showDeleteDialog();
			break;

		default:
			break;
		}
	}
	
	/**
	 * 
	 * @Description: 获取操作栏的右Txt
	 */
	public static String getActionBarTxt(){
		return  actionbar.getRightTxt();
	}
	
	
	/**
	 * 
	 * @Description: 删除的提示框
	 */
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ct);
		// 设置对话框标题
		builder.setTitle(getResources().getString(R.string.tip)).setMessage(getResources().getString(R.string.delete_the_selected_file))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only entries whose file is set and still present are deleted; the others
						// are skipped.
						for (ChatFileItem item : selectItems) {
							if (item.getFile() != null && item.getFile().exists()) {
								item.getFile().delete();
							}
						}
						ToastUtil.showToast(mContext, getResources().getString(R.string.delete_success));
						actionbar.setRightTxt(getResources().getString(R.string.select));
						// The picture fragment is given the deleted items to drop from its list,
						// while the file fragment simply reloads; selectItems is cleared only
						// afterwards so deleteRefresh still receives them.
						if(type.equals("img")){
							ChatImgFragment chatImgFragment = (ChatImgFragment) fragments[0];
							chatImgFragment.deleteRefresh(selectItems);
						}else{
							ChatFileFragment chatFileFragment = (ChatFileFragment) fragments[1];
							chatFileFragment.refresh();
						}
						selectItems.clear();
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}
	
	
	SelectPicDialog mSelectPicDialog;
	
	/**
	 * Handles the two choices of the forward dialog: both pack the selected files' absolute paths
	 * under "paths", start the target screen with FLAG_ACTIVITY_CLEAR_TOP and finish this
	 * activity.
	 */
	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			Bundle data = new Bundle();
			ArrayList<String> paths = new ArrayList<String>();
			for (ChatFileItem item : selectItems) {
				paths.add(item.getFile().getAbsolutePath());
			}
			data.putStringArrayList("paths",paths);
			switch (v.getId()) {
			case R.id.pop_choose_library_txt://聊天群组
				Intent it = new Intent(ct, DiscussionGroupListActivity.class);
				data.putInt("type", 1);
				it.putExtras(data);
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(it);
				finish();
				break;
			case R.id.pop_choose_carme_txt://好友界面
				Intent intent = new Intent(ct,AddressBookActivity.class);
				intent.putExtras(data);
				intent.putExtra("isFromKIM", true); // a tap on a friend opens the chat, which sends the paths
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				break;
			default:
				break;
			}
			// The dialog is dismissed after the switch, also when an unknown view id falls to
			// default.
			if (mSelectPicDialog != null && mSelectPicDialog.isShowing()) {
				mSelectPicDialog.dismiss();
			}
		}
	};

	//选择对话框的布局
	private void forwardChatMsg(){
		// A new dialog is built on every forward, and its two option labels are replaced to name
		// the friend and group targets handled by listener.
		mSelectPicDialog = new SelectPicDialog(ct, listener);
		((TextView) mSelectPicDialog.findViewById(R.id.pop_choose_carme_txt)).setText("好友");
		((TextView) mSelectPicDialog.findViewById(R.id.pop_choose_library_txt)).setText("聊天组");
		mSelectPicDialog.show();
	}
	
	
	/**
	 * Keeps the given list itself rather than a copy, so changes the caller makes show up here and
	 * the clear() after deletion empties the caller's list too.
	 */
	public void setSelectedItems(List<ChatFileItem> items){
		this.selectItems = items;
	}
	
	//监听输入框的变化
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if("".equals(s.toString())){
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}


	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
}
