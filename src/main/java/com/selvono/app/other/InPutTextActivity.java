/*
 * Shows a single text field and hands its trimmed entry back to the activity that started it.
 * Tapping the background or pressing Back closes the screen without setting a result. Pressing the
 * keyboard's Go action with non-empty text hides the keyboard and returns result code 123456 with
 * "text" and the caller's "sCallback" extra, then finishes. The static setTranslucentStatus makes
 * the status bar translucent, tints the system bars and pads the content view to clear them; it is
 * written so other activities can call it too.
 */
package com.selvono.app.other;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvono.app.main.view.MainFragmentActivity;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.panda.safe.R;

@SuppressLint("NewApi")
public class InPutTextActivity extends Activity {

	private EditText mSearch_customer;
	private LinearLayout main_ll;
	/**
	 * Value supplied by the caller's intent and returned untouched with the result, so the caller
	 * can match the answer to its request; null if the extra was not sent.
	 */
	private String sCallback;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTranslucentStatus(InPutTextActivity.this);
		setContentView(R.layout.activity_in_put_text);
		mSearch_customer = (EditText)findViewById(R.id.tv_search_customer);
		main_ll = (LinearLayout)findViewById(R.id.main_ll);
		// Finishing here without setResult leaves the caller with the default canceled result.
		main_ll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		sCallback = getIntent().getStringExtra("sCallback");
		
		mSearch_customer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean flag = false;
				// Only the Go action is handled; any other action returns false so the framework
				// applies its default handling.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					String text = mSearch_customer.getText().toString().trim();
					// Text that is empty after trimming shows a toast and keeps the screen open,
					// with flag left false.
					if(!Util.isNull(text)){
			            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
			                    Context.INPUT_METHOD_SERVICE);
			            if (imm.isActive()) {
			                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			            }
			            Intent intent = new Intent();
			            intent.putExtra("text", text);
			            intent.putExtra("sCallback", sCallback);
						// The caller must test for this custom code 123456, not RESULT_OK.
						setResult(123456,intent);
						finish();
						flag = true;
					}else{
						ToastUtil.showToast(InPutTextActivity.this, "\u8bf7\u586b\u5199\u8bc4\u8bba\u5185\u5bb9\uff01");
					}
				}
				return flag;
			}
		});
		
	}
	/**
	 * 点击返回
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	/** 设置透明状态栏 创建时调用  */
	@SuppressLint("NewApi")
	public static void setTranslucentStatus(Activity context) {
		Window win = context.getWindow();
		// FLAG_TRANSLUCENT_STATUS exists only from KitKat (API 19) on, so it is applied only
		// there; the tint manager below runs on every version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WindowManager.LayoutParams winParams = win.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			winParams.flags |= bits;
			win.setAttributes(winParams);
		}
		SystemBarTintManager tintManager = new SystemBarTintManager(context);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(0);// 状态栏无颜色
		
		// This call replaces the resource set on the line above, so the status bar ends up with
		// color_d61518.
		tintManager.setStatusBarTintResource(R.color.color_d61518);//设置状态栏背景颜色
		tintManager.setNavigationBarTintResource(R.color.color_d61518);//设置下方虚拟按键背景颜色
		SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
		View conteng = context.findViewById(android.R.id.content);

		// Padding by status-bar height and bottom inset keeps views from sliding under the
		// translucent bars; MainFragmentActivity gets no padding change and WebViewActivity is
		// reset to zero padding.
		if (conteng != null && Build.VERSION.SDK_INT >= 19 && !(context instanceof MainFragmentActivity)) {   
			if(context instanceof WebViewActivity){
				conteng.setPadding(0, 0, 0, 0);
			}else{
				conteng.setPadding(0, config.getStatusBarHeight(), 0, config.getPixelInsetBottom());
			}
		}	
		
	}
	
}
