/*
 * Hosts a dialog described by intent extras and closes itself once the dialog is answered. The
 * branches are checked in order: goMsgCenter equal to "true" wins over any uri, the upgrade uris
 * open an update dialog, the uris dwline, clearClient and clearDevice show a dialog whose OK exits
 * the app, an empty title and message closes at once, and anything else gets a plain OK dialog.
 */
package com.selvono.app.other;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.selvono.data.PreferenceUtils;
import com.selvono.data.db.DbOpenHelper;
import com.selvono.utils.AppManager;
import com.selvono.utils.FilePathUtils;
import com.selvono.utils.PubConstant;
import com.selvono.utils.Util;
import com.selvono.widget.DialogTips;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class AlertDialogActivity extends BaseActivity{
	private String uri, title, message, goMsgCenter; // 获取传入参数
	private boolean isLogout, isMqttLogout; 
	private Context mContext;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		uri = getIntent().getStringExtra("uri");
		title = getIntent().getStringExtra("title");
		message = getIntent().getStringExtra("message");
		goMsgCenter = getIntent().getStringExtra("goMsgCenter");
		isMqttLogout = getIntent().getBooleanExtra("mqtt_logout", false);
		isLogout = getIntent().getBooleanExtra("isLogout", false);
		if ("true".equals(goMsgCenter)) {
			Util.showDialog(mContext, title, message, 1, new DialogTips.onDialogOkListenner() {
				@Override
				public void onClick() {
					finish();
				}
			}, null);
		} else if("upgrade_0".equals(uri)){
			Util.showUpdateDialog(mContext, getIntent().getStringExtra("value"), message, title, 0, true);
		} else if("upgrade_1".equals(uri)){
			Util.showUpdateDialog(mContext, getIntent().getStringExtra("value"), message, title, 1, true);
		} else if("dwline".equals(uri) ||"clearClient".equals(uri) || "clearDevice".equals(uri)){
			DialogTips dialog=new DialogTips(this);
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setOkListenner(new DialogTips.onDialogOkListenner() {
				@Override
				public void onClick() {
					finish();
					if ("clearDevice".equals(uri)){
						//关闭数据库并清除缓存
						new Thread(){
							@Override
							public void run() {
								DbOpenHelper.getInstance(mContext).closeDB();
								FilePathUtils.deleteAllCacel();
							}
						}.start();
					}
					// When mqtt_logout is set, the isLogout extra is ignored and false is passed.
					if (isMqttLogout){
						AppManager.getAppManager().AppExit(mContext, false, false);

					}else {
						AppManager.getAppManager().AppExit(mContext, false, isLogout);
					}
				}
			});
			dialog.setCancelable(false);
			dialog.show();
			// Posted as soon as the dialog is shown, before OK is pressed, carrying the
			// CLEAR_LOGIN_PWD action and the user name saved under save_name.
			try {
				EventBus.getDefault().post(new JSONObject().put("action", PubConstant.CLEAR_LOGIN_PWD)
						.put("userName", PreferenceUtils.getInstance().getString("save_name", "")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message)) {
			finish();
		} else {
			DialogTips diolog = new DialogTips(this);
			diolog.setTitle(title);
			diolog.setMessage(message);
			diolog.setOkListenner(getString(android.R.string.ok),
					new DialogTips.onDialogOkListenner() {
						@Override
						public void onClick() {
							finish();
						}
					});
			diolog.setCanceledOnTouchOutside(false);
			diolog.setCancelable(false);
			diolog.show();
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
        }
        // Returning true consumes every key, not only Back, so no other key reaches the default
        // handling.
        return true;
    }
}
