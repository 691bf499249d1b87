/*
 * Base screen for a chat. It holds the message list, an input bar that switches between typed text
 * and hold-to-talk voice, a four-page face picker, and a panel that attaches a camera shot,
 * gallery photos or a file. Every outgoing item ends in the abstract sendMessage(type, content)
 * that subclasses implement, with types "IM_txt", "IM_img", "IM_file" and "IM_audio". Flags
 * isTalking, isFaceShow and isShowMore decide which panel is shown and which taps are ignored.
 * mUser is set from the intent in initActionBar, then used to load the saved draft and, in
 * onDestroy, to broadcast a changed one. Voice runs as a test recording when voice mode is chosen,
 * then touch down to start, a one-second timer and amplitude polling, and release to send or
 * delete.
 */
package com.selvono.im.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.im.entity.Group;
import com.selvono.im.entity.Notice;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.NoticeManager;
import com.selvono.im.manager.UserManager;
import com.selvono.im.other.IMBaseActivity;
import com.selvono.im.util.Base64Str;
import com.selvono.im.util.DateUtil;
import com.selvono.im.util.ExpressionUtil;
import com.selvono.im.util.Expressions;
import com.selvono.im.util.FilePathUtils;
import com.selvono.im.util.IMPubConstant;
import com.selvono.im.util.ImageUtil;
import com.selvono.im.util.MediaRecordUtil;
import com.selvono.im.widget.EditTextView;
import com.selvono.im.widget.XListView;
import com.selvono.utils.AsyncTask;
import com.selvono.utils.CommonUtils;
import com.selvono.utils.LogUtil;
import com.selvono.widget.ActionBar;
import com.selvono.widget.MGirdView;
import com.selvono.widget.ProgressDialog;
import com.panda.safe.R;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;
import com.photoselector.util.PhotoCommonUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 聊天的base
 */
public abstract class BaseChatActivity extends IMBaseActivity implements View.OnClickListener, View.OnTouchListener {

	protected static final int SEND_TIMEOUT = 30000;
	protected static final int RECORD_TIMEOUT = 500;

	public ActionBar bar;
	protected RelativeLayout layoutNewMsg;
	private LinearLayout mAddRoomState;//添加到通讯录状态提示
	private ImageView ivMore;
	private LinearLayout layoutInputText;
	private Button btnTalk, btnSend;
	private ImageView ivChange2Talk, ivChange2Text;

	private MGirdView mGridView;
	public EditTextView etInput;
	private ImageView ivAddFace;

	private LinearLayout layoutFace, layoutCamera, layoutPic, layoutFile, layoutLoc, layoutMyloc;
	private XListView listView;

	private ImageView ivFacePage1, ivFacePage2, ivFacePage3, ivFacePage4;
	private ViewPager vpFace;
	private ImageView imageCamera;
	private ImageView imagePic;
	private ImageView imageFile;
	private ImageView imageLoc;
	private ImageView imageMyLoc;
	private LinearLayout moreAccessLl;
	private RelativeLayout layoutBottom;

	/**
	 * Set on touch down once a recording starts and cleared on release; while set, onClick drops
	 * every click and onTouch consumes touches on all views but the talk button.
	 */
	private boolean isTalking = false;

	private LinearLayout layoutMore;
	private Timer mTimer = null;
	private LinearLayout layoutVoice;
	private RelativeLayout layoutVoiceBg;
	private RelativeLayout layoutVoiceMic;
	private TextView voice_text;
	private TextView voice_timer_text;
	/**
	 * Whole seconds recorded so far, raised by one on each tick of mTimer and read by mHandler to
	 * draw the mm:ss label; 75 shows as "01:15".
	 */
	private int timeCount = 0;
	private boolean isFaceShow = false;
	private Bitmap bitmap;
	private int[] expressionImages;
	private String[] expressionImageNames;
	private int[] expressionImages1;
	private String[] expressionImageNames1;

	private int[] expressionImages2;

	private String[] expressionImageNames2;

	private int[] expressionImages3;

	private String[] expressionImageNames3;
	private Editable editable;

	private boolean first = true;

	private ArrayList<GridView> listFaceGridView;
	/**
	 * Height of the release zone at the bottom of the screen, a quarter of the screen height;
	 * releasing inside it sends the voice clip, outside it deletes it.
	 */
	private int mBtnRecordHeight;
	public int count;
	private long mFirstTime;

	private int moved = 0;
	private int newMsgCount = 0;
	private TextView tvNewMsgCount;
	private int keyboardHeight;
	/**
	 * Path of the clip being recorded; set in startRecord and emptied on touch down, so an empty
	 * value means no recording has started yet.
	 */
	public String fileSavePath;

	private int screenHeight;
	private static final int POLL_INTERVAL = 300;
	public User mUser;


	private boolean isShowMore = false;

	private static final int CODE_TAKE_PHOTO = 0;
	private static final int CODE_CHOOSE_PHOTO = 1;
	private static final int CODE_CHOOSE_FILE = 2;
	private static final int CODE_CHOOSEMEMBERS = 11;
	/**
	 * Target file of the camera shot, set by either createImageFile overload and kept across
	 * recreation through onSaveInstanceState so the camera result can still find it.
	 */
	public String mCurrentPhotoPath;
	private CountDownTimer mCountDownTimer = null;
	
	/**
	 * Character limit for one text message; longer input is split by incisionStr, and face tokens
	 * near the limit are kept whole.
	 */
	private static final int MAX_INPUT = 500;
	
	/**
	 * Runs on the thread that built the activity, so timer ticks from a background Timer are
	 * posted here to update views; it redraws the label from the field timeCount rather than from
	 * msg.obj.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			voice_timer_text.setText(String.format("%02d:%02d", timeCount / 60, timeCount % 60));
		}
	};
	Handler bottomHandler = new Handler() {
		@Override
		@SuppressLint("NewApi")
		public void dispatchMessage(Message msg) {
		}
	};
	/**
	 * True while the test recording from checkRecord runs; stopRecordCheck only acts when it is
	 * set and then fills recordChecked.
	 */
	private boolean recordChecking = false;
	private boolean recordChecked = false;
	/**
	 * Set when the timer ends a clip at 60 seconds and has already sent it, so the later ACTION_UP
	 * only resets the UI and skips stopping and sending.
	 */
	private boolean isRecordCancle;

	/**
	 * Fills the attachment grid with three fixed items; their order must match the positions
	 * handled in the click switch below.
	 */
	private void initGridView() {
		moreAccessLl = (LinearLayout) this.findViewById(R.id.base_chat_more_access);
		mGridView = (MGirdView) this.findViewById(R.id.base_chat_more_item_grid);

		List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("icon", R.drawable.ic_liaotian_t_zhao);
		map1.put("text", "拍照");
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("icon", R.drawable.ic_liaotian_t_tupian);
		map2.put("text", "相册");
		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("icon", R.drawable.ic_liaotian_t_wenjian);
		map3.put("text", "文件");
		lists.add(map1);
		lists.add(map2);
		lists.add(map3);
		SimpleAdapter adapter = new SimpleAdapter(ct, lists, R.layout.item_base_chat_more, new String[]{"icon", "text"}, new int[]{R.id.base_chat_more_item_icon, R.id.base_chat_more_item_text});

		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each option first calls viewGone so the keyboard and face panel are closed
				// before another screen opens.
				switch (position) {
					case 0:
						viewGone();
						callPhoto();
						break;
					case 1:
						viewGone();
						// Request code 1 equals CODE_CHOOSE_PHOTO, so the result is handled by the
						// photo branch of onActivityResult.
						PhotoCommonUtils.launchActivityForResult(BaseChatActivity.this, PhotoSelectorActivity.class, 1);
						break;
					case 2:
						viewGone();
						// Files are only picked while external storage is mounted; otherwise a
						// toast is shown and nothing opens.
						boolean isSd = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
						if (isSd) {
							chooseFile();
						} else {
							Toast.makeText(ct, ct.getResources().getString(R.string.txt_sdcard_mount), Toast.LENGTH_SHORT).show();
						}
						break;
				}
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Samples the recorder amplitude every POLL_INTERVAL ms and reposts itself until stopRecord
	 * removes it from mHandler.
	 */
	private Runnable mPollTask = new Runnable() {
		public void run() {
			double amp = MediaRecordUtil.getIntance().getAmplitude();
			updateDisplay(amp);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};

	//测试代码 begin
	private boolean runTest = false;
	private int nTest = 0;

	private void startTest() {
		runTest = true;
		testTask = new AsyncTask<Void, Integer, Void>() {
			@Override
			protected void onProgressUpdate(Integer... values) {
				sendMessage("IM_txt", "KIM-" + values[0]);
				super.onProgressUpdate(values);
			}

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		};
		testTask.execute();
	}

	private AsyncTask<Void, Integer, Void> testTask;
	//测试代码 end

	private void stopTest() {
		runTest = false;
		testTask.cancel(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//取消默认的activity切换动画
		overridePendingTransition(R.anim.kim_in_out_static, R.anim.kim_in_out_static);
		// The layout must be set before initView, since every view lookup there depends on it.
		setContentView(R.layout.kim_activity_base_chat);
		initView();
		// Restored after initView; a value saved before the activity was recreated overrides
		// anything set during setup, so a pending camera result keeps its file.
		if (savedInstanceState != null) {
			mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
		}
		initGridView();
	}


	@SuppressLint("NewApi")
	private void initView() {
		// On a 1920 px tall screen the release zone is 480 px, so a finger lifted at raw Y above
		// 1440 counts as outside it.
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		mBtnRecordHeight = screenHeight / 4;
		listView = (XListView) this.findViewById(R.id.single_chat_listview);
		listView.setOnTouchListener(this);

		mAddRoomState = (LinearLayout) findViewById(R.id.base_add_room_state);

		ivMore = (ImageView) findViewById(R.id.base_chat_ic_more);
		layoutInputText = (LinearLayout) findViewById(R.id.base_chat_input_text);
		etInput = (EditTextView) findViewById(R.id.base_chat_et_msg);
		ivAddFace = (ImageView) findViewById(R.id.base_chat_add_face);

		btnTalk = (Button) findViewById(R.id.base_chat_input_amr);
		ivChange2Talk = (ImageView) findViewById(R.id.base_chat_ic_mic);
		ivChange2Text = (ImageView) findViewById(R.id.base_chat_ic_write);
		btnSend = (Button) findViewById(R.id.base_chat_btn_send);


		ivMore.setOnClickListener(this);
		ivAddFace.setOnClickListener(this);

		btnTalk.setOnClickListener(this);
		btnTalk.setOnTouchListener(this);
		ivChange2Talk.setOnClickListener(this);
		ivChange2Text.setOnClickListener(this);

		btnSend.setOnClickListener(this);
		etInput.requestFocus();
		etInput.setOnTouchListener(this);

		// Watches typing both to open the member picker on "@" in group chats and to swap the send
		// button with the mic icon.
		etInput.addTextChangedListener(new TextWatcher() {
			int formatLen;
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
				/*超过MAX_INPUT时，截断位置避开末尾的表情符*/
					formatLen = arg1+arg3;
					if(formatLen > MAX_INPUT){
						String strContent = arg0.toString();
						formatLen = MAX_INPUT;
						int posSub = strContent.indexOf("k_n_d_f", 491);
						if(posSub>0 && posSub<MAX_INPUT){
							if(posSub+10<=strContent.length()){
								if(isFaceImg(strContent.substring(posSub), 10)){
									formatLen = posSub;
								}
							}
						}
					}
				//如果是多人聊天则显示用户列表
				int type = getIntent().getIntExtra("type", 0);
				String id = getIntent().getStringExtra("id");
				// Any nonzero type opens the picker; initActionBar treats 1 and 2 as group chats.
				if (type != 0) {
					// The range is exactly the newly typed text, so only a single inserted "@"
					// matches; pasting "a@" inserts two characters and does not open the picker.
					String a = arg0.subSequence(arg1, arg1 + arg3).toString();
					if ("@".equals(a)) {
						Intent it = new Intent(BaseChatActivity.this.ct, ChooseMembersActivity.class);
						it.putExtra("group_id", id);
						it.putExtra("type", "ChooseLockMembers");
						it.putExtra("isMultipleChoice", false);
						startActivityForResult(it, CODE_CHOOSEMEMBERS);
					}
				}

			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {


			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// The send/mic swap only happens in text mode, so setting text while voice mode is
				// showing leaves the voice buttons as they are.
				if (layoutInputText.getVisibility() == View.VISIBLE) {
					if (arg0.length() > 0) {
						btnSend.setVisibility(View.VISIBLE);
						ivChange2Talk.setVisibility(View.GONE);
					} else {
						btnSend.setVisibility(View.GONE);
						ivChange2Talk.setVisibility(View.VISIBLE);
					}
				}

				// Any edit closes the attachment panel and resets its flag so the next tap on the
				// more icon opens it again.
				moreAccessLl.setVisibility(View.GONE);
				isShowMore = false;
			}
		});

        /*多功能窗口更多*/
		layoutMore = (LinearLayout) findViewById(R.id.more_layout);
		layoutMore.setOnClickListener(this);

		imageCamera = (ImageView) findViewById(R.id.more_window_camera_image);
		layoutCamera = (LinearLayout) findViewById(R.id.more_window_camera);
		layoutCamera.setOnClickListener(this);

		imagePic = (ImageView) findViewById(R.id.more_window_pic_image);
		layoutPic = (LinearLayout) findViewById(R.id.more_window_pic);
		layoutPic.setOnClickListener(this);


		imageFile = (ImageView) findViewById(R.id.more_window_file_image);
		layoutFile = (LinearLayout) findViewById(R.id.more_window_file);
		layoutFile.setOnClickListener(this);

		imageLoc = (ImageView) findViewById(R.id.more_window_loc_image);
		layoutLoc = (LinearLayout) findViewById(R.id.more_window_loc);
		layoutLoc.setOnClickListener(this);

		imageMyLoc = (ImageView) findViewById(R.id.more_window_my_loc_image);
		layoutMyloc = (LinearLayout) findViewById(R.id.more_window_my_loc);
		layoutMyloc.setOnClickListener(this);
			/*多功能窗口更多*/

		initFaceView();

		/*语音信息*/
		initVoiceView();

		layoutBottom = (RelativeLayout) findViewById(R.id.base_chat_bottom);
		layoutNewMsg = (RelativeLayout) findViewById(R.id.layout_new_msg);
		tvNewMsgCount = (TextView) findViewById(R.id.tv_new_msg);
		newMsgCount = 0;
		layoutNewMsg.setOnClickListener(this);

		// Reaching the bottom of the list counts the new messages as seen: the counter resets and
		// the badge and cover hide.
		listView.setOnScrollToBottomLister(new Handler.Callback() {
			public boolean handleMessage(Message paramMessage) {
				newMsgCount = 0;
				layoutNewMsg.setVisibility(View.GONE);
				findViewById(R.id.list_cover).setVisibility(View.GONE);
				return false;
			}

		});

		// Must run before the draft lookup below, since it sets mUser from the intent and the
		// lookup reads mUser.id.
		initActionBar();

		//草稿
		Notice notice = NoticeManager.getInstance(ct).getNotice(mUser.id);
		if (notice != null && notice.draft != null) {
			// Face tokens are ten characters: "k_n_d_f" plus three digits from 000 to 107; the
			// draft text is turned into image spans for each match.
			String zhengze = "k_n_d_f0[0-9]{2}|k_n_d_f10[0-7]";
			SpannableString spannableString;
			try {
				spannableString = ExpressionUtil.getExpressionString(this, notice.draft, zhengze);
				etInput.setText(spannableString);
			} catch (Exception e) {
				LogUtil.exception(e);
			}
			// Puts the cursor after the draft; this uses the raw draft length, which equals the
			// span text length because spans keep the token characters.
			etInput.setSelection(notice.draft.length());
		}
	}

	/**
	 * Each call adds one to the badge; the scroll-to-bottom callback in initView resets it to
	 * zero.
	 */
	protected void showNewMsgIcon() {
		newMsgCount++;
		tvNewMsgCount.setText("" + newMsgCount);
		layoutNewMsg.setVisibility(View.VISIBLE);
	}

	private void initVoiceView() {
		/*底部录音UI*/
		layoutVoice = (LinearLayout) findViewById(R.id.voice_layout);
		layoutVoiceBg = (RelativeLayout) findViewById(R.id.voice_bg);
		layoutVoiceMic = (RelativeLayout) findViewById(R.id.voice_mic);
		voice_text = (TextView) findViewById(R.id.voice_text);
		voice_timer_text = (TextView) findViewById(R.id.voice_timer);
		/*底部录音UI*/
	}

	/**
	 * Builds four face pages from the Expressions tables and shows page one as selected on the
	 * indicator dots.
	 */
	private void initFaceView() {
		/*表情层*/
		layoutFace = (LinearLayout) findViewById(R.id.base_chat_face);
		layoutFace.setVisibility(View.GONE);
		vpFace = (ViewPager) findViewById(R.id.base_chat_face_viewpager);
		ivFacePage1 = (ImageView) findViewById(R.id.page0_select);
		ivFacePage2 = (ImageView) findViewById(R.id.page1_select);
		ivFacePage3 = (ImageView) findViewById(R.id.page2_select);
		ivFacePage4 = (ImageView) findViewById(R.id.page3_select);
		ivFacePage1.setImageDrawable(getResources().getDrawable(R.drawable.page_focused));
		ivFacePage2.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
		ivFacePage3.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
		ivFacePage4.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
		expressionImages = Expressions.expressionImgs;
		expressionImageNames = Expressions.expressionImgNames;
		expressionImages1 = Expressions.expressionImgs1;
		expressionImageNames1 = Expressions.expressionImgNames1;
		expressionImages2 = Expressions.expressionImgs2;
		expressionImageNames2 = Expressions.expressionImgNames2;
		expressionImages3 = Expressions.expressionImgs3;
		expressionImageNames3 = Expressions.expressionImgNames3;
		// Fills listFaceGridView, which pagerFill needs, so this call must come before the adapter
		// is built.
		pottingBrow(expressionImages, expressionImageNames);
		PagerAdapter mPagerAdapter = pagerFill(listFaceGridView);
		vpFace.setAdapter(mPagerAdapter);
		vpFace.setOnPageChangeListener(new GuidePageChangeListener());
			/*表情层*/
	}

	/**
	 * false shows the hint bar and true hides it.
	 */
	protected void setAddState(boolean b) {
		if (!b) {
			mAddRoomState.setVisibility(View.VISIBLE);
		} else {
			mAddRoomState.setVisibility(View.GONE);
		}
	}

	/**
	 * Saves the camera target path so onCreate can restore it if the activity is destroyed while
	 * the camera is open.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
	}

	/**
	 * Routes each request code to its handler; all routes end in sendMessage, or editInsert for
	 * the member list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == CODE_TAKE_PHOTO) {
			// On success the shot is scaled to ImageUtil.MAX_WIDTH by MAX_HEIGHT on a background
			// thread, saved as a new timestamp-named png and sent on the UI thread; on cancel the
			// empty target file is deleted.
			if (resultCode == RESULT_OK){
				new AsyncTask<String, Void, String>() {
	    			ProgressDialog dlg;
	    			@Override
					protected void onPreExecute() {
						dlg = ProgressDialog.createDialog(ct, this, false);
						dlg.show();
					};
	    			@Override
					protected String doInBackground(String... params) {
	    				Bitmap bmp = ImageUtil.getImage(params[0], ImageUtil.MAX_WIDTH, ImageUtil.MAX_HEIGHT);
		    			String newPath = FilePathUtils.getIntance(ct).getDefaultImageFilePath()+"/"+DateUtil.CurTime2Str()+".png";
		    			ImageUtil.saveImage(ct, newPath, bmp);
	    				return newPath;
	    			}
				    @Override
					protected void onPostExecute(String result) {
				    	dlg.dismiss();
				    	sendMessage("IM_img", result);
				    	super.onPostExecute(result);
				    }
	    		}.execute(new String[]{mCurrentPhotoPath});
			} else {
				//用户未拍照,删除拍照文件
				ImageUtil.deleteTempFile(mCurrentPhotoPath);
			}
		} else if (requestCode == CODE_CHOOSE_FILE) {
			if (resultCode == RESULT_OK) {
				// The picked content Uri is turned into a file path, and that path is sent as the
				// "IM_file" content.
				Uri uri = intent.getData();
				String path = "";
				path = FilePathUtils.getPath(this, uri);
				sendMessage("IM_file", path);
			}
		} else if (requestCode == CODE_CHOOSEMEMBERS) {
			if (resultCode == RESULT_OK) {
				// The first name follows the "@" the user already typed; each later name gets its
				// own "@" prefix, so names a and b produce "a @b ".
				ArrayList<String> list = intent.getStringArrayListExtra("masterName");
				for (int i = 0; i < list.size(); i++) {
					if (i == 0) {
						editInsert(list.get(i));
					} else {
						editInsert("@" + list.get(i));
					}
				}

			}
			
		} else if(requestCode == CODE_CHOOSE_PHOTO) {
			// 选择照片之后的处理
			if(resultCode == RESULT_OK && intent!=null && intent.getExtras()!=null) {
				// The photo picker returns its selection as a serializable list under "photos",
				// plus an "isOriginal" flag that picks the send path.
				@SuppressWarnings("unchecked")
				List<PhotoModel> photos = (List<PhotoModel>) intent.getExtras().getSerializable("photos");
				Boolean isOriginal = intent.getExtras().getBoolean("isOriginal");
				if(photos!=null && !photos.isEmpty()) {
					StringBuffer sb = new StringBuffer(); 
					int i=0;
					ArrayList<String> pathList = new ArrayList<>();
					for(PhotoModel photo:photos) {
						sb.append(photo.getOriginalPath() + "\r\n"); 
						String path = photo.getOriginalPath();
						// Originals are copied to a new album file and each one is sent right
						// away; if the copy failed and removed the file, that photo is skipped.
						if(isOriginal){//原图
							File file = null;
							try {
								// The index is part of the name, so several copies made in the
								// same second do not overwrite each other.
								file = createImageFile(i);
								if(file.exists()){
									file.delete();
								}
								file.createNewFile();
								copyFile(file,path);
							} catch (IOException e) {
								e.printStackTrace();
							} 
							if(file != null && file.exists()){
								String finalPath = file.getAbsolutePath();
								sendMessage("IM_img", finalPath);
							}
						}else {
							// Photos that are not originals are collected and compressed together
							// in one background task below.
							pathList.add(path);
						}
						i++;
					}
					if(pathList.size() > 0)SendCompressPicture(pathList);
					Log.e("ss", sb.toString());
				}
            } 
			
		}
	}

	/**
	 * Inserts at the cursor with a trailing space; a name already somewhere in the text is not
	 * inserted again.
	 */
	public void editInsert(String tx) {
		if (!etInput.getText().toString().contains(tx)) {
			//获取当前光标的的位置 
			int index = etInput.getSelectionStart();
			Editable editable = etInput.getText();
			//根据光标的位置添加内容 
			editable.insert(index, tx + " ");
		}

	}
	
	/**
	 * Builds "image_" plus a second-resolution timestamp plus the index; it also overwrites
	 * mCurrentPhotoPath with the new path.
	 */
	private File createImageFile(int i) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "image_"+ timeStamp+i+".jpg";
        File image = new File(ImageUtil.getAlbumDir(),imageFileName);
       
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }
	/**
	 * Copies in 1 KB blocks. On an error both streams are closed and the target is deleted.
	 */
	private void copyFile(File file, String fromPath) {
		FileOutputStream fos = null;
		InputStream inputStream = null;
		try {
			fos = new FileOutputStream(file);
			inputStream = new FileInputStream(fromPath);
			byte[] buffer = new byte[1024];
			int byteRead;
			// read returns -1 at end of file; only byteRead bytes are written because the last
			// block is usually shorter than 1024.
			while (-1 != (byteRead = inputStream.read(buffer))) {
				fos.write(buffer, 0, byteRead);
			}
			inputStream.close();
			fos.close();
		}catch(Exception e){
			e.printStackTrace();
			closeQuietly(inputStream);
			closeQuietly(fos);
			file.delete();
		}
		
	}

	/**
	 * Closes a stream that may be null, logging rather than throwing so cleanup in a catch block
	 * keeps going.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				LogUtil.exception(e);
			}
		}
	}

	/**
	 * The camera writes its full-size image to the file made here; if that file cannot be made,
	 * the camera is not launched.
	 */
	private void callPhoto() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File photoFile = null;
		try {
			photoFile = createImageFile();
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			startActivityForResult(takePictureIntent, CODE_TAKE_PHOTO);
		} catch (IOException ex) {
			// Error occurred while creating the File
			LogUtil.exception(ex);
		}
	}

	/**
	 * The result comes back with CODE_CHOOSE_FILE and is sent as "IM_file".
	 */
	private void chooseFile() {
		startActivityForResult(new Intent(ct, FileChooserActivity.class), CODE_CHOOSE_FILE);
	}

	/**
	 * Single-shot variant without an index, used for the camera; it sets mCurrentPhotoPath, which
	 * the camera result reads.
	 */
	@SuppressLint("SimpleDateFormat")
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "image_" + timeStamp + ".jpg";
		File image = new File(ImageUtil.getAlbumDir(), imageFileName);

		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}

	/**
	 * Hides the soft keyboard using the input field's window token.
	 */
	@Override
	public void hindInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Returns to typing: focuses the input, opens the keyboard, closes the face and attachment
	 * panels and scrolls the list to the last message.
	 */
	public void showInput() {
		Message msg = bottomHandler.obtainMessage();
		msg.what = 2;
		msg.arg1 = 1;
		bottomHandler.sendMessage(msg);

		etInput.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(etInput, 0);

		isFaceShow = false;
		layoutFace.setVisibility(View.GONE);
		listView.toBottom();

		isShowMore = false;
		moreAccessLl.setVisibility(View.GONE);

	}

	/*表情pottingBrow*/
	private void pottingBrow(int[] expressionImages, String[] expressionImageNames) {

		// Builds one grid per face table, four in all; each grid's listener gets its own arrays so
		// a clicked position maps to the right image and name.
		LayoutInflater inflater = LayoutInflater.from(this);

		listFaceGridView = new ArrayList<GridView>();
		SimpleAdapter simpleAdapter = new SimpleAdapter(ct, initFaceList(expressionImages), R.layout.kim_item_face, new String[]{"image"}, new int[]{R.id.image});
		// 生成表情的gridview并放入到list
		GridView gridView = (GridView) inflater.inflate(R.layout.kim_item_face_page, null);
		gridView.setAdapter(simpleAdapter);
		gridView.setOnItemClickListener(new mFaceViewItemlistenner(expressionImages, expressionImageNames));
		listFaceGridView.add(gridView);
		SimpleAdapter simpleAdapter1 = new SimpleAdapter(ct, initFaceList(expressionImages1), R.layout.kim_item_face, new String[]{"image"}, new int[]{R.id.image});
		// 生成表情的gridview并放入到list
		GridView gridView1 = (GridView) inflater.inflate(R.layout.kim_item_face_page, null);
		gridView1.setAdapter(simpleAdapter1);
		gridView1.setOnItemClickListener(new mFaceViewItemlistenner(expressionImages1, expressionImageNames1));
		listFaceGridView.add(gridView1);

		SimpleAdapter simpleAdapter2 = new SimpleAdapter(ct, initFaceList(expressionImages2), R.layout.kim_item_face, new String[]{"image"}, new int[]{R.id.image});
		// 生成表情的gridview并放入到list
		GridView gridView2 = (GridView) inflater.inflate(R.layout.kim_item_face_page, null);
		gridView2.setAdapter(simpleAdapter2);
		gridView2.setOnItemClickListener(new mFaceViewItemlistenner(expressionImages2, expressionImageNames2));
		listFaceGridView.add(gridView2);

		SimpleAdapter simpleAdapter3 = new SimpleAdapter(ct, initFaceList(expressionImages3), R.layout.kim_item_face, new String[]{"image"}, new int[]{R.id.image});
		// 生成表情的gridview并放入到list
		GridView gridView3 = (GridView) inflater.inflate(R.layout.kim_item_face_page, null);
		gridView3.setAdapter(simpleAdapter3);
		gridView3.setOnItemClickListener(new mFaceViewItemlistenner(expressionImages3, expressionImageNames3));
		listFaceGridView.add(gridView3);

	}

	/**
	 * Wraps each drawable id in a map under "image", the key the face adapters bind to R.id.image.
	 */
	@SuppressWarnings("deprecation")
	private List<Map<String, Object>> initFaceList(int[] expressionImages) {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		int len = expressionImages.length;
		for (int i = 0; i < len; i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("image", expressionImages[i]);
			listItems.add(listItem);
		}
		return listItems;
	}

	/**
	 * Checks whether the last ten characters of the first start characters form a face token; with
	 * "hik_n_d_f012" and start 12 the tail "k_n_d_f012" matches, and with fewer than ten
	 * characters the empty tail never matches.
	 */
	public static boolean isFaceImg(String mobiles,int start) {
		String string = mobiles.substring(0, start);
		String endStr = "";
		if(string.length()>9){
			endStr = string.substring(string.length()-10, string.length());
		}
		Pattern p = Pattern.compile("k_n_d_f0[0-9]{2}|k_n_d_f10[0-7]");
		Matcher m = p.matcher(endStr);
		return m.matches();
	}

	/**
	 * 表情pagerFill
	 */
	@SuppressWarnings("unused")
	private PagerAdapter pagerFill(final List<GridView> gridViews) {
		// Serves the prebuilt grids as pages; each page object is the grid view itself.
		PagerAdapter mPagerAdapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// Identity comparison works because instantiateItem returns the added view.
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return gridViews.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(gridViews.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(gridViews.get(position));
				return gridViews.get(position);
			}
		};
		return mPagerAdapter;
	}

	/**
	 * Closes the face and attachment layouts and the keyboard and restores the face icon, leaving
	 * the list full height.
	 */
	public void viewGone() {
		isFaceShow = false;
		layoutFace.setVisibility(View.GONE);
		layoutMore.setVisibility(View.GONE);

		hindInput();
		isFaceShow = false;
		ivAddFace.setImageResource(R.drawable.ic_bottom_face);
		Message msg = bottomHandler.obtainMessage();
		msg.what = 2;
		msg.arg1 = 0;
		bottomHandler.sendMessage(msg);

	}

	/**
	 * Handles the bottom bar buttons; all clicks are dropped while a voice clip is recording.
	 */
	@Override
	public void onClick(View v) {
		if (isTalking) {
			return;
		}
		// 判断是否有sd卡
		boolean isSd = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		// The first tap opens the attachment panel and switches the bar to text mode; the next tap
		// closes it and returns to the keyboard.
		if (R.id.base_chat_ic_more == v.getId()) {
			if (!isShowMore) {//打开多功能窗口
				viewGone();
				hindInput();
				moreAccessLl.setVisibility(View.VISIBLE);
				isShowMore = isShowMore ? false : true;
				ivAddFace.setVisibility(View.VISIBLE);
				change2Text();
			}
			else {//关闭多功能窗口
				moreAccessLl.setVisibility(View.GONE);
				showInput();
			}
		} else if (R.id.base_chat_add_face == v.getId()) {// 表情
			// Toggles between the face panel and the keyboard, swapping the icon to match, and
			// closes the attachment panel if it is open.
			if (isFaceShow) {
				showInput();
				ivAddFace.setImageResource(R.drawable.ic_bottom_face);
			} else {
				hindInput();
				ivAddFace.setImageResource(R.drawable.ic_bottom_write_small);
				isFaceShow = true;
				layoutFace.setVisibility(View.VISIBLE);
				Message msg = bottomHandler.obtainMessage();
				msg.what = 2;
				msg.arg1 = 1;
				bottomHandler.sendMessage(msg);

				listView.toBottom();
				if (isShowMore) {
					moreAccessLl.setVisibility(View.GONE);
					isShowMore = isShowMore ? false : true;
				}
			}

		} else if (R.id.base_chat_ic_mic == v.getId()) {// 切换到语音输入
			startTest();
			// Starts the one-time test recording used to detect recording permission; it is
			// checked on the next touch down on the talk button.
			checkRecord();
			change2Talk();
			viewGone();
			isFaceShow = false;
			layoutFace.setVisibility(View.GONE);
			// 多功能
			if (isShowMore) {
				moreAccessLl.setVisibility(View.GONE);
				isShowMore = false;
			}
		} else if (R.id.base_chat_ic_write == v.getId()) {// 切换到发文字
			stopTest();
			// Stops a running test recording so its result is known before text mode is shown.
			stopRecordCheck();
			change2Text();
			showInput();
		} else if (R.id.base_chat_btn_send == v.getId()) {// 发送文字
			// The input is cleared after any send attempt, including when sendMessage refuses an
			// empty or fast repeated tap.
			sendMessage();
			setInputClear();
		} else if (R.id.layout_new_msg == v.getId()) {
			// Tapping the new-message badge scrolls to the end, which also fires the
			// scroll-to-bottom callback that clears the badge.
			listView.toBottom();
		} else if (R.id.base_chat_input_amr == v.getId()) {
			noTimeCancelRecord();
			deleteRecordFile();
		}

	}


	/**
	 * Shows camera, photo and file items one after another at 0, 150 and 300 ms, each sliding up
	 * half the screen while fading in.
	 */
	private void startAnimation() {//飞出来
		layoutCamera.setVisibility(View.INVISIBLE);
		layoutPic.setVisibility(View.INVISIBLE);
		layoutFile.setVisibility(View.INVISIBLE);
		layoutLoc.setVisibility(View.INVISIBLE);
		layoutMyloc.setVisibility(View.INVISIBLE);
		layoutMore.setEnabled(false);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				layoutCamera.setVisibility(View.VISIBLE);
				TranslateAnimation translateAnimaJust = new TranslateAnimation(0.0F, 0.0F, screenHeight / 2, 0.0F);
				AlphaAnimation alphaAnimaJust = new AlphaAnimation(0.1f, 1.0f);
				Animation rotateAnimaJust = AnimationUtils.loadAnimation(ct,
						R.anim.one_rotate_tip);
				translateAnimaJust.setDuration(300);
				alphaAnimaJust.setDuration(300);
				rotateAnimaJust.setDuration(300);
				AnimationSet animSetCamera = new AnimationSet(true);
				animSetCamera.addAnimation(translateAnimaJust);
				animSetCamera.addAnimation(alphaAnimaJust);
				layoutCamera.startAnimation(animSetCamera);
				imageCamera.startAnimation(rotateAnimaJust);

			}
		}, 0);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				layoutPic.setVisibility(View.VISIBLE);
				layoutMore.setEnabled(true);
				TranslateAnimation translateAnimaJust = new TranslateAnimation(0.0F, 0.0F, screenHeight / 2, 0.0F);
				AlphaAnimation alphaAnimaJust = new AlphaAnimation(0.1f, 1.0f);
				Animation rotateAnimaJust = AnimationUtils.loadAnimation(ct,
						R.anim.one_rotate_tip);
				translateAnimaJust.setDuration(300);
				alphaAnimaJust.setDuration(300);
				rotateAnimaJust.setDuration(300);
				AnimationSet animSetCamera = new AnimationSet(true);
				animSetCamera.addAnimation(translateAnimaJust);
				animSetCamera.addAnimation(alphaAnimaJust);
				layoutPic.startAnimation(animSetCamera);
				imagePic.startAnimation(rotateAnimaJust);
			}
		}, 150);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				layoutFile.setVisibility(View.VISIBLE);
				layoutMore.setEnabled(true);
				TranslateAnimation translateAnimaJust = new TranslateAnimation(0.0F, 0.0F, screenHeight / 2, 0.0F);
				AlphaAnimation alphaAnimaJust = new AlphaAnimation(0.1f, 1.0f);
				Animation rotateAnimaJust = AnimationUtils.loadAnimation(ct,
						R.anim.one_rotate_tip);
				translateAnimaJust.setDuration(300);
				alphaAnimaJust.setDuration(300);
				rotateAnimaJust.setDuration(300);
				AnimationSet animSetCamera = new AnimationSet(true);
				animSetCamera.addAnimation(translateAnimaJust);
				animSetCamera.addAnimation(alphaAnimaJust);
				layoutFile.startAnimation(animSetCamera);
				imageFile.startAnimation(rotateAnimaJust);
			}
		}, 300);
	}

	/**
	 * Plays the reverse of the item animations, file at 300 ms, photo at 450 ms and camera last at
	 * 600 ms; only the camera's end closes the panel.
	 */
	private void cancelAnimation() {
		//多功能窗口
		layoutMore.setEnabled(false);
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				TranslateAnimation translateAnimaAga = new TranslateAnimation(0.0F, 0.0F, 0.0f, screenHeight / 2);
				AlphaAnimation alphaAnimaAga = new AlphaAnimation(1.0f, 0.1f);
				Animation rotateAnimaAga = AnimationUtils.loadAnimation(ct,
						R.anim.one_rotate_tip);
				translateAnimaAga.setDuration(300);
				alphaAnimaAga.setDuration(300);
				rotateAnimaAga.setDuration(300);
				AnimationSet animSetCamera = new AnimationSet(true);
				animSetCamera.addAnimation(translateAnimaAga);
				animSetCamera.addAnimation(alphaAnimaAga);
				layoutCamera.startAnimation(animSetCamera);
				imageCamera.startAnimation(rotateAnimaAga);
				animSetCamera.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation arg0) {

					}

					@Override
					public void onAnimationRepeat(Animation arg0) {

					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						layoutMore.setEnabled(true);
						layoutCamera.setVisibility(View.INVISIBLE);
						// Runs when the last item has finished leaving, so the layout is hidden
						// only after all three animations.
						viewGone();

					}
				});

			}
		}, 600);
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				TranslateAnimation translateAnimaAga = new TranslateAnimation(0.0F, 0.0F, 0.0f, screenHeight / 2);
				AlphaAnimation alphaAnimaAga = new AlphaAnimation(1.0f, 0.1f);
				Animation rotateAnimaAga = AnimationUtils.loadAnimation(ct,
						R.anim.one_rotate_tip);
				translateAnimaAga.setDuration(300);
				alphaAnimaAga.setDuration(300);
				rotateAnimaAga.setDuration(300);
				AnimationSet animSetCamera = new AnimationSet(true);
				animSetCamera.addAnimation(translateAnimaAga);
				animSetCamera.addAnimation(alphaAnimaAga);
				layoutPic.startAnimation(animSetCamera);
				imagePic.startAnimation(rotateAnimaAga);
				animSetCamera.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation arg0) {

					}

					@Override
					public void onAnimationRepeat(Animation arg0) {

					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						layoutPic.setVisibility(View.INVISIBLE);

					}
				});

			}
		}, 450);
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				TranslateAnimation translateAnimaAga = new TranslateAnimation(0.0F, 0.0F, 0.0f, screenHeight / 2);
				AlphaAnimation alphaAnimaAga = new AlphaAnimation(1.0f, 0.1f);
				Animation rotateAnimaAga = AnimationUtils.loadAnimation(ct,
						R.anim.one_rotate_tip);
				translateAnimaAga.setDuration(300);
				alphaAnimaAga.setDuration(300);
				rotateAnimaAga.setDuration(300);
				AnimationSet animSetCamera = new AnimationSet(true);
				animSetCamera.addAnimation(translateAnimaAga);
				animSetCamera.addAnimation(alphaAnimaAga);
				layoutFile.startAnimation(animSetCamera);
				imageFile.startAnimation(rotateAnimaAga);
				animSetCamera.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation arg0) {

					}

					@Override
					public void onAnimationRepeat(Animation arg0) {

					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						layoutFile.setVisibility(View.INVISIBLE);
					}
				});

			}
		}, 300);

	}


	/**
	 * Shows the text field; send or mic depends on whether text is already typed, as in
	 * afterTextChanged.
	 */
	private void change2Text() {
		layoutInputText.setVisibility(View.VISIBLE);
		btnTalk.setVisibility(View.GONE);
		ivChange2Text.setVisibility(View.GONE);
		if (etInput.getText().length() > 0) {
			btnSend.setVisibility(View.VISIBLE);
			ivChange2Talk.setVisibility(View.GONE);
		} else {
			btnSend.setVisibility(View.GONE);
			ivChange2Talk.setVisibility(View.VISIBLE);
		}
		ivAddFace.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the hold-to-talk button and the icon that returns to text mode.
	 */
	private void change2Talk() {
		layoutInputText.setVisibility(View.GONE);
		btnTalk.setVisibility(View.VISIBLE);
		btnSend.setVisibility(View.GONE);
		ivChange2Text.setVisibility(View.VISIBLE);
		ivChange2Talk.setVisibility(View.GONE);
		ivAddFace.setVisibility(View.VISIBLE);
	}

	/**
	 * Picks mUser and the bar from the intent "type": 0 loads a single user, 1 or 2 builds a group
	 * user, and any other type hides the right button and the input bar.
	 */
	protected void initActionBar() {
		bar = (ActionBar) findViewById(R.id.im_actionbar);
		String id = getIntent().getStringExtra("id");
		int type = getIntent().getIntExtra("type", 0);
		if (type == 0) {
			mUser = UserManager.getInstance(this).getUserById(id);
			bar.setRightImage(R.drawable.ic_navbar_onechat);
		} else if (1 == type || 2 == type) {//群聊
			Group g = GroupManager.getInstance(ct).getGroup(id);
			// A missing group still gets a user named "unknown", so the title and draft code
			// always have a user.
			mUser = new User(id, g != null ? g.name : "unknown", type, "");
			bar.setRightImage(R.drawable.ic_navbar_gourdchat);
		} else {
			bar.setRightGongOrVisibility(View.GONE);
			mUser = UserManager.getInstance(this).getUserById(id);
			layoutBottom.setVisibility(View.GONE);
		}
		// mUser must be set by one of the branches above; the title and the right-button target
		// both read it.
		bar.setTitle(mUser.getName());
		bar.setRightListenner(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(ct, GroupInfoActivity.class);
				it.putExtra("id", mUser.id);
				it.putExtra("type", mUser.type);
				startActivity(it);
			}
		});

	}

	/**
	 * Normal recording look, used on start and while the finger stays in the release zone.
	 */
	private void recordIng() {
		voice_text.setText(getResources().getString(R.string.voice_recor));
		layoutVoiceBg.setBackgroundResource(R.drawable.bg_con_talking);
		btnTalk.setText(getResources().getString(R.string.txt_up_stop));
	}

	/**
	 * Cancel look, shown while the finger is above the release zone.
	 */
	private void recordCancel() {
		voice_text.setText(getResources().getString(R.string.voice_recor_cancel));
		layoutVoiceBg.setBackgroundResource(R.drawable.bg_con_talking_delete);
		layoutVoiceMic.setBackgroundResource(R.drawable.ic_con_talking_delete01);
		btnTalk.setText(getResources().getString(R.string.voice_recor_cancel));
	}

	/**
	 * Error look with the given text; the 60-second auto send passes an empty text.
	 */
	private void recordNullity(String recordTypeStr) {
		layoutVoiceBg.setBackgroundResource(R.drawable.bg_con_talking_delete);
		layoutVoiceMic.setBackgroundResource(R.drawable.voice_to_short);
		voice_text.setText(recordTypeStr);
	}

	/**
	 * Drives hold-to-talk on the talk button and closes panels when the list or input field is
	 * touched.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// During a recording, touches on any other view are consumed so nothing else reacts.
		if (isTalking) {
			if (v.getId() != R.id.base_chat_input_amr) {
				return true;
			}
		}
		// Returns false so the field still handles the tap and places its cursor after the
		// keyboard is shown.
		if (v.getId() == R.id.base_chat_et_msg) {
			ivAddFace.setImageResource(R.drawable.ic_bottom_face);
			showInput();
			return false;
		} else if (v.getId() == R.id.single_chat_listview) {
			// Switching the transcript mode to normal stops the list forcing itself to the bottom
			// while the user scrolls it.
			listView.setTranscriptMode(XListView.TRANSCRIPT_MODE_NORMAL);
			viewGone();
		} else if (v.getId() == R.id.base_chat_input_amr) {
			boolean isSd = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
			float y = event.getRawY();

			// Touch down starts a clip only if storage is mounted and the test recording proved
			// recording works.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (!isSd) {
					Toast.makeText(this, getResources().getString(R.string.txt_sdcard_mount), Toast.LENGTH_SHORT).show();
					return true;
				} else {
					// Stops the test recording first, since it and the real clip share the same
					// MediaRecordUtil instance.
					stopRecordCheck();
					if (recordChecked) {
						fileSavePath = "";
						isTalking = true;
						// Start time for the one-second minimum checked on release.
						mFirstTime = System.currentTimeMillis();
						startRecord(System.currentTimeMillis() + ".amr");
						voice_timer_text.setText(String.format("%02d:%02d", 0, 0));
						btnTalk.setBackgroundResource(R.drawable.btn_bottom_talking);
						layoutVoice.setVisibility(View.VISIBLE);
						recordIng();
					} else {
						Toast.makeText(ct, "请允许录音操作", Toast.LENGTH_SHORT).show();
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (!isSd) {
					return true;
				}
				if (!isTalking) {
					return false;
				}
				if (fileSavePath == null || "".equals(fileSavePath)) {
					return false;
				}
				// With 1920 px and a 480 px zone, a finger at raw Y 1600 is 320 px from the bottom
				// and shows recording; at 1200 it is 720 px away and shows cancel.
				if (screenHeight - y < mBtnRecordHeight) {
					recordIng();
				} else {
					recordCancel();
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (!isSd) {
					return true;
				}
				if (!isTalking) {
					return true;
				}
				// The tick timer is stopped before anything else so timeCount no longer changes.
				if (mTimer != null) {
					mTimer.cancel();
				}
				isTalking = false;
				btnTalk.setBackgroundResource(R.drawable.btn_bottom_talk);
				btnTalk.setText(getResources().getString(R.string.down_record));
				layoutVoice.setVisibility(View.GONE);

				// The 60-second limit already stopped and sent this clip, so release only clears
				// the flag.
				if (isRecordCancle) {
					isRecordCancle = false;
					return true;
				}

				stopRecord();

				// Both rules hold since ticks start after 1000 ms: a 0.8 s hold fails on time, and
				// a hold ending before the first tick has timeCount 0.
				if (System.currentTimeMillis() - mFirstTime < 1000 || timeCount < 1) {
					noTimeCancelRecord();
					deleteRecordFile();
					return true;
				}
				// Released inside the zone, the clip is sent as seconds and path joined by "#",
				// e.g. "3#" plus the path; outside it the file is deleted.
				if (screenHeight - y < mBtnRecordHeight) {
					try {
						bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_playvoice_me);
						FileInputStream inputStream = new FileInputStream(new File(fileSavePath));
						byte[] buffer;
						try {
							buffer = Base64Str.input2byte(inputStream);
						} finally {
							inputStream.close();
						}
						buffer = Base64Str.encode(buffer);
						String sBase64Str = new String(buffer);
						sendMessage("IM_audio", timeCount + "#" + fileSavePath);
					} catch (Exception e) {
						LogUtil.exception(e);
					}
				} else {
					deleteRecordFile();
				}
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Shows the error look and a zero timer for 500 ms, then restores the button and hides the
	 * voice overlay.
	 */
	private void noTimeCancelRecord() {
		btnTalk.setBackgroundResource(R.drawable.btn_bottom_talking);
		voice_timer_text.setText(String.format("%02d:%02d", 0, 0));
		recordNullity(getResources().getString(R.string.voice_recor_error));
		layoutVoice.setVisibility(View.VISIBLE);
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				btnTalk.setBackgroundResource(R.drawable.btn_bottom_talk);
				layoutVoice.setVisibility(View.GONE);

			}
		}, 500);
	}

	/**
	 * Deletes the current clip if a path is set; errors are logged and not thrown.
	 */
	private void deleteRecordFile() {
		try {
			if (fileSavePath != null && !"".equals(fileSavePath)) {
				File file = new File(fileSavePath);
				if (file.exists()) {
					file.delete();
				}
			}
		} catch (Exception e) {
			LogUtil.exception(e);
		}
	}

	/**
	 * Maps the amplitude to five mic images: 0 to 1, 2 to 4, 5 to 7, 8 to 10, and every other
	 * value to the fifth.
	 */
	private void updateDisplay(double signalEMA) {
		switch ((int) signalEMA) {
			case 0:
			case 1:
				layoutVoiceMic.setBackgroundResource(R.drawable.ic_con_talking01);
				break;
			case 2:
			case 3:
			case 4:
				layoutVoiceMic.setBackgroundResource(R.drawable.ic_con_talking02);
				break;
			case 5:
			case 6:
			case 7:
				layoutVoiceMic.setBackgroundResource(R.drawable.ic_con_talking03);
				break;
			case 8:
			case 9:
			case 10:
				layoutVoiceMic.setBackgroundResource(R.drawable.ic_con_talking04);
				break;
			default:
				layoutVoiceMic.setBackgroundResource(R.drawable.ic_con_talking05);
				break;
		}
	}

	/**
	 * Resets the voice UI, removes both pending runnables from mHandler and stops the shared
	 * recorder.
	 */
	private void stopRecord() {
		btnTalk.setBackgroundResource(R.drawable.btn_bottom_talk);
		btnTalk.setText(getResources().getString(R.string.down_record));
		layoutVoice.setVisibility(View.GONE);
		layoutVoiceMic.setBackgroundResource(R.drawable.ic_con_talking01);
		mHandler.removeCallbacks(mSleepTask);
		mHandler.removeCallbacks(mPollTask);
		MediaRecordUtil.getIntance().stop();
	}

	/**
	 * Runnable that ends a recording through stopRecord; stopRecord removes it from mHandler if it
	 * is pending.
	 */
	private Runnable mSleepTask = new Runnable() {
		@Override
		public void run() {
			stopRecord();
		}
	};
	/**
	 * Runs only until one check passes: it records to test.amr in the record folder and marks the
	 * check as running.
	 */
	private void checkRecord() {
		if (!recordChecked) {
			MediaRecordUtil.getIntance().start(FilePathUtils.getIntance(this).getDefaultRecordPath() + "/test.amr");
			recordChecking = true;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
				}
			}, 1000);
		}

	}

	/**
	 * Stops the test recording and counts the check as passed if test.amr can be opened; if
	 * opening fails the check stays failed and runs again next time.
	 */
	private void stopRecordCheck() {
		if (recordChecking) {
			MediaRecordUtil.getIntance().stop();
			recordChecking = false;
			recordChecked = true;
			//检测文件
			try {
				// Opening the file is the whole test; the stream is closed at once and its content
				// is not read.
				FileInputStream inputStream = new FileInputStream(new File(FilePathUtils.getIntance(this).getDefaultRecordPath() + "/test.amr"));
				inputStream.close();
			} catch (Exception e) {
				recordChecked = false;
				LogUtil.exception(e);
			}
		}
	}

	/**
	 * Starts the clip, polls amplitude every POLL_INTERVAL ms and ticks timeCount once per second,
	 * starting after one second.
	 */
	private void startRecord(String fileName) {
		fileSavePath = FilePathUtils.getIntance(this).getDefaultRecordPath() + "/" + fileName;

		MediaRecordUtil.getIntance().start(fileSavePath);
		layoutVoiceMic.setBackgroundResource(R.drawable.ic_con_talking01);
		mHandler.postDelayed(mPollTask, POLL_INTERVAL);

		timeCount = 0;
		if (mTimer != null) {
			mTimer.cancel();
		}
		// Any earlier timer is cancelled above so only one timer ever raises timeCount.
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {

				// Checked before the increment, so this fires on the sixtieth tick, about 60 s in;
				// the UI work is posted to mHandler because Timer runs on its own thread.
				if (timeCount == 59) {
					isRecordCancle = true;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							recordNullity("");
							stopRecord();
							btnTalk.setBackgroundResource(R.drawable.btn_bottom_talk);
							layoutVoice.setVisibility(View.GONE);

							try {
								FileInputStream inputStream = new FileInputStream(new File(fileSavePath));
								byte[] buffer;
								try {
									buffer = Base64Str.input2byte(inputStream);
								} finally {
									inputStream.close();
								}
								buffer = Base64Str.encode(buffer);
								String sBase64Str = new String(buffer);
								// The duration is fixed at 60 here; the flag set above keeps the
								// later release from sending the clip again.
								sendMessage("IM_audio", (60) + "#" + fileSavePath);
							} catch (Exception e) {
								LogUtil.exception(e);
							}
							mTimer.cancel();
						}
					});
				}

				// Each tick raises timeCount and asks mHandler to redraw the mm:ss label.
				Message msg = mHandler.obtainMessage();
				timeCount = timeCount + 1;
				msg.obj = timeCount;
				mHandler.sendMessage(msg);
			}
		}, 1000, 1000);
	}

	/**
	 * Subclasses deliver each item; content is text, a file path, or for audio the seconds and
	 * path joined by "#".
	 */
	public abstract void sendMessage(String type, String content);

	/**
	 * 发送
	 */
	private void sendMessage() {
		// Repeated taps within the isFastDoubleClick window are ignored; empty text gets a toast,
		// and text over MAX_INPUT is split and sent in pieces.
		if (!CommonUtils.isFastDoubleClick()) {
			String content = etInput.getText().toString();

			if (TextUtils.isEmpty(content)) {
				Toast.makeText(ct, getResources().getString(R.string.txt_not_send_empty_msg), Toast.LENGTH_LONG).show();
			} else if(content.length() > MAX_INPUT){
				Toast.makeText(this, getResources().getString(R.string.message_too_long), Toast.LENGTH_LONG).show();
				incisionStr(content);
			} else {
				sendMessage("IM_txt", content);
			}
		}

	}

	/**
	 * Sends the text in pieces of at most MAX_INPUT, in order; a piece ends before a face token
	 * that would cross the limit. Example: 1200 characters go as 500, 500 and 200.
	 */
	private void incisionStr(String content) {
		if(content.length()>MAX_INPUT){
			int cut = MAX_INPUT;
			// The search starts at 491 because a ten-character token there would end at index 500,
			// the first character past the limit; one at 490 still fits.
			int posSub = content.indexOf("k_n_d_f", MAX_INPUT - 9);
			if(posSub>0 && posSub<MAX_INPUT && posSub+10<=content.length() && isFaceImg(content.substring(posSub), 10)){
				cut = posSub;
			}
			String msg = content.substring(0, cut);
			sendMessage("IM_txt", msg);
			// The rest is handled the same way, so each piece is at most MAX_INPUT characters; a
			// token found at 495 makes a 495-character piece and the next begins with that token.
			incisionStr(content.substring(cut, content.length()));
		}else{
			sendMessage("IM_txt", content);
		}
		
		
	}

	/**
	 * Empty text fires afterTextChanged, which swaps the send button back to the mic in text mode.
	 */
	public void setInputClear() {
		etInput.setText("");
	}

	/**
	 * Back first closes an open face panel or plays the attachment panel's closing animation; in
	 * both cases the press returns without reaching super.onKeyDown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (layoutFace.getVisibility() == View.VISIBLE) {
				viewGone();
				return false;
			}
			// 多功能
			if (layoutMore.getVisibility() == View.VISIBLE) {
				cancelAnimation();
				return false;
			}
		}

		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Stops any test recording, hides the keyboard and broadcasts the input as a draft when it
	 * differs from the one saved for mUser.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopRecordCheck();
		hindInput();
		String text = etInput.getText().toString();
		Notice notice = NoticeManager.getInstance(ct).getNotice(mUser.id);
		// Broadcast when no draft exists and text is typed, or when the text differs from the
		// saved draft; a saved draft with emptied input also triggers it, with an empty draft.
		if ((notice == null && text.length() > 0) || (notice != null && ((notice.draft == null && text.length() > 0) || (!text.equals(notice.draft))))) {
			Intent it = new Intent(IMPubConstant.ACTION_SAVE_DRAFT);
			it.putExtra("id", mUser.id);
			it.putExtra("draft", text);
			it.putExtra("type", mUser.type);
			it.putExtra("name", mUser.getName());
			sendBroadcast(it);
		}

	}

	/**
	 * Moves the focused dot to the selected face page; positions outside 0 to 3 change nothing.
	 */
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@SuppressWarnings("deprecation")
		@Override
		public void onPageSelected(int arg0) {
			switch (arg0) {
				case 0:
					ivFacePage1.setImageDrawable(getResources().getDrawable(R.drawable.page_focused));
					ivFacePage2.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
					ivFacePage3.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
					ivFacePage4.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
					break;
				case 1:
					ivFacePage1.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
					ivFacePage2.setImageDrawable(getResources().getDrawable(R.drawable.page_focused));
					ivFacePage3.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
					ivFacePage4.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
					break;
				case 2:
					ivFacePage1.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
					ivFacePage2.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
					ivFacePage3.setImageDrawable(getResources().getDrawable(R.drawable.page_focused));
					ivFacePage4.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
					break;
				case 3:
					ivFacePage1.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
					ivFacePage2.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
					ivFacePage3.setImageDrawable(getResources().getDrawable(R.drawable.page_unfocused));
					ivFacePage4.setImageDrawable(getResources().getDrawable(R.drawable.page_focused));
					break;
				default:
					break;
			}
		}

	}

	/**
	 * Click handler for one face page; the last cell deletes and every other cell inserts its
	 * face.
	 */
	class mFaceViewItemlistenner implements AdapterView.OnItemClickListener {
		private int[] mImages;
		private String[] mImageNames;

		public mFaceViewItemlistenner(int[] expressionImages, String[] expressionImageNames) {
			this.mImages = expressionImages;
			this.mImageNames = expressionImageNames;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// The cursor position decides both where a face goes and what the delete cell removes.
			int start = etInput.getSelectionStart();
			editable = etInput.getText();
			// The delete cell removes the whole ten-character token before the cursor when there
			// is one, else a single character; at cursor 0 it does nothing.
			if (arg2 == mImages.length - 1 && start > 0) {
				
				
				if (isFaceImg(editable.toString() , start)) {
					editable.delete(start - 10, start);
				} else {
					editable.delete(start - 1, start);
				}

			} else if (arg2 != mImages.length - 1) {
				// The image is decoded from the clicked cell's drawable and wrapped in an
				// ImageSpan.
				bitmap = BitmapFactory.decodeResource(getResources(), mImages[arg2 % mImages.length]);
				ImageSpan imageSpan = new ImageSpan(ct, bitmap);
				// The stored name loses its first and last character; the span covers exactly the
				// remaining text, so a 12-character name gives a 10-character span.
				SpannableString spannableString = new SpannableString(mImageNames[arg2].substring(1, mImageNames[arg2].length() - 1));
				spannableString.setSpan(imageSpan, 0, mImageNames[arg2].length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Inserts at the cursor when it is inside the text; a cursor at the end or unset
				// makes the face get appended.
				if (start >= 0 && start < editable.length()) {
					editable.insert(start, spannableString);
				} else {
					editable.append(spannableString);
				}
			}
		}
	}
	
	/**
	 * Scales each photo to ImageUtil.MAX_WIDTH by MAX_HEIGHT on a background thread, saves a
	 * compressed png named by the current time, then sends the paths in order on the UI thread.
	 */
	private void SendCompressPicture(final ArrayList<String> pathList){
		new AsyncTask<ArrayList<String>, Void, ArrayList<String>>() {
			ProgressDialog dlg;
			@Override
			protected void onPreExecute() {
				dlg = ProgressDialog.createDialog(ct, this, false);
				dlg.show();
			};
			@Override
			protected ArrayList<String> doInBackground(ArrayList<String>... params) {
				ArrayList<String> newlist = new ArrayList<>();
				for(String path:params[0]){
					Bitmap bmp = ImageUtil.getImage(path, ImageUtil.MAX_WIDTH, ImageUtil.MAX_HEIGHT);
					String newPath = FilePathUtils.getIntance(ct).getDefaultImageFilePath()+"/"+DateUtil.CurTime2Str()+".png";
					ImageUtil.saveImageCompress(ct, newPath, bmp);
					// Each path is listed once, so two photos that get the same time-based name
					// yield one message.
					if(!newlist.contains(newPath)){
						newlist.add(newPath);						
					}
				}
				return newlist;
			}
			@Override
			protected void onPostExecute(ArrayList<String> result) {
				dlg.dismiss();
				// Runs after the dialog is dismissed; each saved file is sent as a separate
				// "IM_img" message.
				for(String path:result){
					sendMessage("IM_img", path);
				}
				super.onPostExecute(result);
			}
		}.execute(pathList);
		
	}
}
