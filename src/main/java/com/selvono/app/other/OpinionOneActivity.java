/*
 * Shows the service phone and email fetched from the server and turns taps on their rows into a
 * dialer or mail-app launch. onCreate binds the views, makes this activity the click handler for
 * the three rows, and then starts the fetch. The click handlers read back whatever text the two
 * views hold at that moment, so before the response arrives they act on the text the views already
 * had.
 */
package com.selvono.app.other;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.RequestConfig;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.ToastUtil;
import com.panda.safe.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OpinionOneActivity extends BaseActivity implements
		View.OnClickListener {
	private RelativeLayout goPhone;// 进入手机服务页面
	private RelativeLayout goOnLine;// 在线服务
	private RelativeLayout goEmail;// 进入邮箱服务
	private TextView servicePhone;//服务电话
	private TextView serviceEmail;//服务邮箱

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opinion_one);
		initViews();
		initListener();
		messageInterface();
	}

	private void initViews() {
		initTopBarLeftAndTitle(R.id.opinion_actionbar,
				getString(R.string.setting_func_title04));
		servicePhone = (TextView) findViewById(R.id.servicePhone);
		serviceEmail = (TextView) findViewById(R.id.serverEmail);
		goPhone = (RelativeLayout) findViewById(R.id.goPhone);
		goOnLine = (RelativeLayout) findViewById(R.id.goOnLine);
		goEmail = (RelativeLayout) findViewById(R.id.goEmail);
	}

	private void initListener() {
		// 点击拨打电话
		goPhone.setOnClickListener(this);
		// 在线聊天
		goOnLine.setOnClickListener(this);

		goEmail.setOnClickListener(this);
	}

	/*
	 * 获取服务电话，邮箱等信息接口
	 */
	private void messageInterface() {
		// The URL comes from the RequestConfig entry, and the session cookie is the only header
		// sent.
		String url = RequestConfig.OpinionSys.url.getValue();
		Map<String, String> hardData = new HashMap<String, String>();
		String session = OkHttpManager.getXWebLonginSession();
		hardData.put("Cookie", session);
		OkHttpManager.request(ct,OkHttpManager.REQUEST_TYPE.get)
				.setUrl(url)
				.setHeaders(hardData)
				.setShowLoading(true)
				.execute(new NetCallbckListenner() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						try{
							// A missing detail object or key throws JSONException, which is caught
							// below and leaves both views unchanged.
							JSONObject detail = jsonObject.getJSONObject("detail");
							String telNum = detail.getString("telNum");
							// Blank values fall back to fixed defaults, so the rows always show
							// text and the click handlers get a non-empty value.
							if("".equals(telNum) || telNum == null){
								telNum = "0000-0000000";
							}
							String email = detail.getString("email");
							if("".equals(email) || email == null){
								email = "service@mail.example";
							}
							servicePhone.setText(telNum);
							serviceEmail.setText(email);

						}catch (JSONException e){
							e.printStackTrace();
						}
					}
					@Override
					public void onError(String errorMessage) {
						// A failure only shows a toast; the views keep their earlier text.
						ToastUtil.showToast(OpinionOneActivity.this,getResources().getString(R.string.net_error));
					}
				});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.goPhone) {//打电话
			String tel = servicePhone.getText().toString().trim();
			// A blank number does nothing. ACTION_DIAL opens the dialer with the number filled in
			// but does not place the call.
			if (!TextUtils.isEmpty(tel)) {
				Intent phoneIntent = new Intent("android.intent.action.DIAL",
						Uri.parse("tel:" + tel));
				startActivity(phoneIntent);
			}
		} else if(v.getId() == R.id.goOnLine){//在线沟通
			allService();
		} else if (v.getId() == R.id.goEmail) {//发邮件
			String email = serviceEmail.getText().toString().trim();
			// A blank address is ignored. SENDTO with a mailto URI targets mail apps; the chooser
			// lets the user pick one, with the subject filled in and an empty body.
			if (!TextUtils.isEmpty(email)) {
				Uri uri = Uri.parse("mailto:" + email);
				Intent emai_Intent = new Intent(Intent.ACTION_SENDTO, uri);
				emai_Intent
						.putExtra(
								Intent.EXTRA_SUBJECT,
								getResources().getString(
										R.string.setting_func_title05));
				emai_Intent.putExtra(Intent.EXTRA_TEXT, "");
				startActivity(Intent.createChooser(emai_Intent,
						getResources().getString(R.string.select_mail_app)));
			}
		}
	}
	
	private void allService(){
	}
}
