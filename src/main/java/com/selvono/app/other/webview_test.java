/*
 * Test screen that loads a web page in a WebView and detects the soft keyboard from layout changes
 * of the root view. When the root's bottom edge moves by more than a third of the screen height,
 * it toasts and shows or hides a text view. When the keyboard closes, it also resets the WebView
 * to the height measured after its first layout.
 */
package com.selvono.app.other;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.panda.safe.R;

@SuppressLint("NewApi")
public class webview_test extends Activity implements View.OnLayoutChangeListener {
	private WebView webView_test;
	private TextView text_test;
	private View activityRootView;
	private int screenHeight = 0;
	private int keyHeight = 0;
	private int mWebviewHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_test);
		init();
		activityRootView = findViewById(R.id.root_layout);
		// Display height in pixels, read once; with 1920 the threshold below is 640, so the bottom
		// edge must move by more than 640 px to count.
		screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		// 阀值设置为屏幕高度的1/3
		keyHeight = screenHeight / 3;
		// 根据窗口的softInputMode给出不同提示
		if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
			// Shown once at creation from the window's declared mode, not from any measured
			// keyboard change.
			Toast.makeText(this, "aaaaaaa监听到软键盘弹起...",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "bbbbbbbb监听到软键盘关闭...",
					Toast.LENGTH_SHORT).show();
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 重新接收softInput
		activityRootView
				.addOnLayoutChangeListener(this);
	}
	
	private void init() {
		this.webView_test = (WebView) findViewById(R.id.webView_test);
		// 提前获取mWebviewHeight值便于计算布局回退空间,确定webview_test是加载动态布局之后的值
		this.webView_test.post(new Runnable() {
			public void run() {
				// Runs after the first layout pass, so getHeight returns the measured height
				// rather than 0.
				mWebviewHeight = webView_test.getHeight();
			}
		});
		this.text_test = (TextView) findViewById(R.id.text_test);
		this.webView_test.loadUrl("http://hao123.com");
		// Loading each clicked URL in the same view and returning true keeps navigation inside
		// this WebView instead of handing it to another app.
		this.webView_test.setWebViewClient(new WebViewClient() {  
            @Override  
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {  
              view.loadUrl(url);
              return true;  
            }  
          });  
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right,
			int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// old是改变前的左上右下坐标点值，没有old的是改变后的左上右下坐标点值
		if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyHeight)) {
			Toast.makeText(this, "监听到软键盘弹起...",
					Toast.LENGTH_SHORT).show();
			this.text_test.setVisibility(View.VISIBLE);
		} else if (oldBottom != 0 && bottom != 0
				&& (bottom - oldBottom > keyHeight)) {
			Toast.makeText(this, "监听到软件盘关闭...",
					Toast.LENGTH_SHORT).show();
			this.text_test.setVisibility(View.GONE);
			// 键盘关闭时需要恢复WebView的高度,保证下面的输入框显示在可见处
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT , mWebviewHeight);
			// Weight 1 with the stored height lets the WebView share the LinearLayout's space
			// again; if the height post has not run yet, mWebviewHeight is still 0.
			params.weight = 1.0f;
			webView_test.setLayoutParams(params);
			}
	}
	
}
