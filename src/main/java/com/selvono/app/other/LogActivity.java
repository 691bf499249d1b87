/*
 * Lists log entries stored by LogDao, filtered by a minimum level and a tag substring that are
 * kept in PreferenceUtils under "log_level" and "log_filter". Both are read in onCreate before the
 * action bar and list are built, and refresh reloads the whole list whenever either changes. A
 * receiver registered in onCreate and unregistered in onDestroy appends ACTION_NEW_LOG broadcasts
 * that pass the same level and tag test. Tapping a row shows its message as formatted JSON in an
 * overlay; Back hides that overlay before it closes the screen. Upload copies the log database and
 * sends it on a background thread, and clear empties both store and list.
 */
package com.selvono.app.other;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.adapter.LogAdapter;
import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.LogDao;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.JsonFormatUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.Util;
import com.selvono.widget.ActionBar;
import com.panda.safe.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogActivity extends BaseActivity{
	
	private ListView lv;
	/**
	 * Backing list shared with the adapter; refresh, clear and the receiver change it in place and
	 * then notify, so it must not be replaced.
	 */
	private List<LogDao.LogItem> datas;
	private LogAdapter adapter;
	
	/**
	 * Minimum Log priority shown; VERBOSE (2) through ERROR (6) rise with severity, so a plain >=
	 * comparison filters.
	 */
	private int level;
	private ActionBar bar;
	
	/**
	 * Tag substring to match; the empty string matches every tag.
	 */
	private String filter;
	/**
	 * Overlay for one full message; whether it is visible decides what Back does.
	 */
	private TextView tv;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
		
		// Defaults of VERBOSE and an empty filter show everything.
		level = PreferenceUtils.getInstance().getInt("log_level", Log.VERBOSE);
		filter = PreferenceUtils.getInstance().getString("log_filter", "");
		
		initActionbar();
		initView();
		
		// Registered after initView so datas and adapter exist before the first broadcast is
		// handled.
		IntentFilter i = new IntentFilter();
		i.addAction(PubConstant.ACTION_NEW_LOG);
		registerReceiver(receiver, i);
		
	}
	
	@SuppressLint("NewApi") private void initActionbar() {
		
		bar = (ActionBar) findViewById(R.id.actionbar);
		bar.setLeftListenner(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		if(!filter.isEmpty()) {
			bar.setTitle("\u65e5\u5fd7("+filter+")");
		}else{
			bar.setTitle("\u65e5\u5fd7");
		}
		
		bar.setRightImage(R.drawable.ic_navbar_side);
		bar.setRightListenner(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLevelDlg();
			}
		});
		
		// Tapping the title edits the filter; confirming trims it, saves it, updates the title and
		// reloads the list.
		findViewById(R.id.actionbar_title).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final EditText edt = new EditText(ct);
				edt.setText(filter);
				
				new AlertDialog.Builder(ct)
				.setTitle("\u8fc7\u6ee4\u5668")
				.setView(edt)
				.setPositiveButton("\u786e\u5b9a",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The keyboard is hidden explicitly, as the dialog's EditText can leave it
						// open after the dialog closes.
						InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(edt.getWindowToken(), 0);
						filter = edt.getText().toString().trim();
						
						if(!filter.isEmpty()) {
							bar.setTitle("\u65e5\u5fd7("+filter+")");
						}else{
							bar.setTitle("\u65e5\u5fd7");
						}
						
						PreferenceUtils.getInstance().putString("log_filter", filter);
						refresh();
					}
				})
				.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(edt.getWindowToken(), 0);
					}
				})
				.show();
				
			}
		});
		
	}

	/**
	 * Maps the current level to a dialog row; a stored value outside the five levels falls back to
	 * row 0.
	 */
	private void showLevelDlg() {
		
		int sel = 0;
		
		switch (level) {
		case Log.VERBOSE:
			sel = 0;
			break;
		case Log.DEBUG:
			sel = 1;
			break;
		case Log.INFO:
			sel = 2;
			break;
		case Log.WARN:
			sel = 3;
			break;
		case Log.ERROR:
			sel = 4;
			break;
		default:
			break;
		}
		
		new AlertDialog.Builder(ct)
		.setTitle("\u9009\u62e9\u65e5\u5fd7\u7ea7\u522b")
		.setSingleChoiceItems(new String[]{"v","d","i","w","e"},
				sel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Row order v, d, i, w, e must match the switch above; choosing row 3 sets WARN,
				// saves it and reloads.
				switch (which) {
				case 0:
					level = Log.VERBOSE;
					break;
				case 1:
					level = Log.DEBUG;
					break;
				case 2:
					level = Log.INFO;
					break;
				case 3:
					level = Log.WARN;
					break;
				case 4:
					level = Log.ERROR;
					break;

				default:
					break;
				}
				
				PreferenceUtils.getInstance().putInt("log_level", level);
				
				refresh();
			}
		}).show();
	}

	private void initView() {
		lv = (ListView) findViewById(R.id.lv_log);
		datas = new ArrayList<LogDao.LogItem>();
		adapter = new LogAdapter(ct, datas);
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				tv.setVisibility(View.VISIBLE);
				// A JSON message is shown indented by JsonFormatUtil; scrollTo(0, 0) clears the
				// scroll position left by the previous message.
				tv.setText(JsonFormatUtil.formatJson(datas.get(position).msg));
				tv.scrollTo(0, 0);
			}
		});
		
	     // Assigned after the item listener is attached but before any click can run, so the
	     // listener sees it.
	     tv = (TextView) findViewById(R.id.tv_log);
	     tv.setMovementMethod(new ScrollingMovementMethod());  
	     
		findViewById(R.id.tv_upload).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ct)
				.setTitle("\u63d0\u793a")
				.setMessage("\u65e5\u5fd7\u5c06\u4e0a\u4f20\u5230\u670d\u52a1\u5668")
				.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						uploadLog();
					}
				})
				.setNegativeButton("\u53d6\u6d88", null)
				.show();
			}
		});
		
		findViewById(R.id.tv_clear).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ct)
				.setTitle("\u63d0\u793a")
				.setMessage("\u65e5\u5fd7\u5c06\u6e05\u7a7a")
				.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clear();
					}
				})
				.setNegativeButton("\u53d6\u6d88", null)
				.show();
				
			}
		});
		
		refresh();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if(PubConstant.ACTION_NEW_LOG.equals(action)) {
				
				// Shadows the field; the threshold is LogActivity.this.level. With threshold DEBUG
				// (3), an INFO (4) entry passes and a VERBOSE (2) one is dropped.
				int level = intent.getIntExtra("level", Log.VERBOSE);
				String tag = intent.getStringExtra("tag");
				
				if(level >= LogActivity.this.level) {
					
					if(tag.contains(filter)) {
						// Falls back to the current time when the broadcast carries no "time".
						long time = intent.getLongExtra("time", new Date().getTime());
						String msg = intent.getStringExtra("msg");
						
						datas.add(new LogDao.LogItem(level, time, tag, msg));
						adapter.notifyDataSetChanged();
					}
				}
				
			}
		}
	}; 
	
	private void refresh() {
		
		datas.clear();
		// Replaces the list with the entries LogDao.load returns for the current level and filter.
		datas.addAll(new LogDao(ct).load(level, filter));
		adapter.notifyDataSetChanged();
		
		// Selecting the last row 100 ms later gives the ListView time to take in the new data, so
		// the newest entries are in view.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				lv.setSelection(adapter.getCount() - 1);
				
			}
		}, 100);
		
	}
	
	/** 复制日志库（copy）后在后台上传，结果以提示显示 */
	private void uploadLog() {
		// The copy runs on the UI thread before the worker starts; a null path skips the upload
		// and reports failure.
		final String file = copy(ct.getDatabasePath("log.db").getPath());
		new Thread() {
			@Override
			public void run() {
				// Any non-null answer from Upload.uploadFile counts as success.
				final String answer = file != null ? com.selvono.utils.Upload.uploadFile(file, "http://upload.example/cloud/client/mobileFileManager") : null;
				com.selvono.utils.ToastUtil.showToast(ct, answer != null ? "\u4e0a\u4f20\u6210\u529f" : "\u4e0a\u4f20\u5931\u8d25");
			}
		}.start();
	}
	
	private void clear() {
		// Empties the stored log and the shown list; broadcasts received afterwards still append.
		new LogDao(ct).clear();
		datas.clear();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Copies the file at path into the default file directory as
	 * "<package>-<save_name>-<devId>.log.db" and returns that path, or null if the copy fails. An older copy with the same
	 * name is deleted first.
	 */
	private String copy(String path) {
		File mSaveFile = new File(path);
		
		if (!mSaveFile.exists()) {
            mSaveFile.mkdirs();
        }

        // With no "save_name" stored, the middle part is empty, giving
        // "<package>--<devId>.log.db".
        String fileName = ct.getPackageName() + "-"
                + PreferenceUtils.getInstance().getString("save_name", "")+"-"+Util.getDevId(ct)+".log.db";
        String local_file = FilePathUtils.getDefaultFilePath() + "/" + fileName;

        File mSaveFile1 = new File(local_file);
        if (mSaveFile1.exists()) {
            mSaveFile1.delete();
        }
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            mSaveFile1.createNewFile();
            in = new FileInputStream(new File(path));
            // Append mode adds nothing old, because the target was deleted and recreated empty
            // just above.
            out = new FileOutputStream(mSaveFile1, true);
            byte buffer[] = new byte[400000];//缓冲区，读写流所用 400k
            int readsize = 0;//每次读取的大小
            // read returns -1 at end of stream and ends the loop; a 1,000,000-byte database is
            // copied in at most 400000-byte chunks, for example 400000, 400000, 200000.
            while ((readsize = in.read(buffer)) > 0) {
                out.write(buffer, 0, readsize);
            }
            // Closed here on success; the finally block closes again, which has no further effect
            // on a closed stream.
            out.close();
            in.close();
        } catch (Exception e) {
            Log.w("Exception", "", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // No need to care.
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // No need to care.
                }
            }
        }
        
        
		return local_file;
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	private void goBack() {
		// The first Back hides the message overlay; only a Back with it hidden finishes.
		if(tv.getVisibility() == View.VISIBLE) {
			tv.setVisibility(View.GONE);
		}else{
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			// Back is consumed so the default handling cannot finish the activity while the
			// overlay is only being hidden.
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
		
	}

}
