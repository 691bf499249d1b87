/*
 * Drives the logged-in web screen's JavaScript bridges under Robolectric and checks what each call
 * sends back to the page or shows natively. One stub server serves the whole class, and each test
 * begins with Host.freshProcess. Most tests log in through WebPage.login, call a bridge method by
 * interface and method name, then wait with WebPage.await for the matching javascript: URL the app
 * loads into the WebView. Payment and share calls are expected to end unpaid or failed here, while
 * the UI helpers are checked through dialogs, toasts, the status bar and popups. The last two
 * tests start the keyboard test screen and the text input screen directly by intent.
 */
package com.selvono.app.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.panda.safe.R;
import com.selvono.AppContext;
import com.selvono.Host;
import com.selvono.access.js.QcodeFunc;
import com.selvono.access.js.RecordingFunc;
import com.selvono.access.js.SQLiteFunc;
import com.selvono.access.js.SignPopupWindow;
import com.selvono.access.js.VideoFunc;
import com.selvono.data.DataCache;
import com.selvono.net.FilePathUtils;
import com.selvono.utils.PubConstant;
import com.selvono.xsimple.dms.formal.wxapi.WXPayEntryActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubserver.StubServer;

/** Payments and sharing (unpaid, not shared), the page's UI helpers, the bridges, and the input screens. */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {
	/**
	 * Base of the order request URL and the share link that the bridge calls send.
	 */
	private static final String APP = "https://www.app-host.example";

	/**
	 * The stub server is started before the first test and stopped after the last, so every test
	 * in the class talks to the same running server.
	 */
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void freshProcess() {
		Host.freshProcess();
	}

	/** The order request is refused unpaid, and an Alipay and a WeChat payment end unpaid; the page hears each. */
	@Test
	public void pagePaymentsEndUnpaid() throws Exception {
		WebViewActivity home = WebPage.login();
		// reqInterfaceProxy carries a POST to the order URL with a JSON body given as an escaped
		// string; the request is refused, so the page hears the fCallback name noOrder rather than
		// sCallback.
		WebPage.call(home, "kndfunc", "reqInterfaceProxy", "{\"reqURL\":\"" + APP + "/xweb/api/v2/paymentOrder/orderAlipay\",\"reqType\":\"post\","
				+ "\"body\":\"{\\\"amount\\\":100}\",\"sCallback\":\"order\",\"fCallback\":\"noOrder\"}");
		// Only the opening of the error JSON is pinned, so further fields of the refusal can vary.
		assertTrue(WebPage.await(home, "javascript:noOrder(").startsWith("javascript:noOrder({\"status\":\"error\""));

		// aliPay takes a raw order string, not JSON, and answers through the fixed aliPayFinish
		// function with resultStatus 4000 and a memo saying the payment service is unavailable and
		// nothing was paid.
		WebPage.send(home, "kndfunc", "aliPay", "app_id=2021&biz_content={\"out_trade_no\":\"T1\",\"total_amount\":\"1.00\"}");
		assertEquals("javascript:aliPayFinish({\"result\":\"\",\"resultStatus\":\"4000\",\"memo\":\"支付宝不可用，未支付\"});",
				WebPage.await(home, "javascript:aliPayFinish("));
		// The second wait matches the same aliPayFinish prefix, so a different URL is loaded in
		// between to keep the first answer from meeting it.
		WebPage.webView(home).loadUrl("about:blank");
		// An empty order string gets the other refusal: the same status 4000, with a memo saying
		// the order information is empty.
		WebPage.send(home, "kndfunc", "aliPay", "");
		assertEquals("javascript:aliPayFinish({\"result\":\"\",\"resultStatus\":\"4000\",\"memo\":\"订单信息为空，未支付\"});",
				WebPage.await(home, "javascript:aliPayFinish("));

		// WeChat answers the payment unpaid through the app's pay answer screen, which tells the page
		WebPage.call(home, "kndfunc", "wxPay", "{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"pp1\",\"noncestr\":\"n1\","
				+ "\"timestamp\":\"1700000000\",\"package\":\"Sign=WXPay\",\"sign\":\"s1\"}");
		// wxPay leads to an intent for WXPayEntryActivity; once started it must already be
		// finishing, and only then does wxPayFinish reach the page with -1 in both fields.
		Intent answer = WebPage.next();
		assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
		assertTrue(Host.start(answer).isFinishing());
		assertEquals("javascript:wxPayFinish({\"resultStatus\":-1,\"status\":-1});", WebPage.await(home, "javascript:wxPayFinish("));
	}

	/** Sharing to friends or Moments fails without WeChat, and the page hears the failure. */
	@Test
	public void pageShareIsReportedFailed() throws Exception {
		WebViewActivity home = WebPage.login();
		// With type 0 the share fails: the sCallback receives status "1" as a string, and the
		// share-failed toast is shown.
		WebPage.call(home, "kndfunc", "weChatShare", "{\"type\":0,\"linkTitle\":\"新品\",\"linkDescription\":\"看看\",\"linkURL\":\"" + APP + "/page/crm/index.html\",\"sCallback\":\"shared\"}");
		assertEquals("javascript:shared({\"status\":\"1\"});", WebPage.await(home, "javascript:shared("));
		assertEquals(home.getString(R.string.ssdk_oks_share_failed), ShadowToast.getTextOfLatestToast());
		WebPage.webView(home).loadUrl("about:blank");
		// The second call has no type, description or link, and fails the same way to its own
		// callback.
		WebPage.call(home, "kndfunc", "weChatShare", "{\"linkTitle\":\"新品\",\"sCallback\":\"moments\"}");
		assertEquals("javascript:moments({\"status\":\"1\"});", WebPage.await(home, "javascript:moments("));
	}

	/** The confirm dialog, the badge count, the status bar colour, the keyboard height and the comment inputs. */
	@Test
	public void pageUsesNativeUiHelpers() throws Exception {
		WebViewActivity home = WebPage.login();
		// showAlert builds a dialog from title, content and two button labels; confirm and cancel
		// name the page functions to call for each button.
		WebPage.call(home, "kndfunc", "showAlert", "{\"title\":\"删除\",\"content\":\"确定删除这条日志？\",\"confirmLab\":\"删除\",\"cancelLab\":\"保留\",\"confirm\":\"doDelete\",\"cancel\":\"keep\"}");
		assertTrue(WebPage.dialogText(), WebPage.dialogText().contains("确定删除这条日志？"));
		// The title is also 删除, so clickText's isClickable test is what picks the button over the
		// title text.
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除");
		assertEquals("javascript:doDelete();", WebPage.await(home, "javascript:doDelete"));
		// The second dialog has no title; pressing the cancel label 不 calls keep with no
		// arguments.
		WebPage.call(home, "kndfunc", "showAlert", "{\"content\":\"再看看？\",\"confirmLab\":\"好\",\"cancelLab\":\"不\",\"confirm\":\"doDelete\",\"cancel\":\"keep\"}");
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "不");
		assertEquals("javascript:keep();", WebPage.await(home, "javascript:keep"));

		// countNews stores the count "5" as a string under the shortCode key in DataCache and
		// sends a REFRESH_QIPAO broadcast; only the last broadcast is checked, so earlier ones do
		// not matter.
		WebPage.call(home, "kndfunc", "countNews", "{\"shortCode\":\"crm\",\"news\":\"5\"}");
		assertEquals("5", DataCache.getInstance().get("crm"));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(PubConstant.REFRESH_QIPAO, sent.get(sent.size() - 1).getAction());

		// The colour comes as six hex digits without '#'; 1e90ff becomes the status bar colour,
		// while a non-hex value like blue-ish only leaves the parameter-error toast.
		WebPage.call(home, "kndfunc", "updateTintColor", "{\"color\":\"1e90ff\"}");
		assertEquals(Color.parseColor("#1e90ff"), home.getWindow().getStatusBarColor());
		WebPage.call(home, "kndfunc", "updateTintColor", "{\"color\":\"blue-ish\"}");
		assertEquals(home.getString(R.string.js_parameter_error_txt), ShadowToast.getTextOfLatestToast());

		// The stored keyboard height is set directly, and getKeyBoardHeight must report exactly
		// that field as a number, 420.
		AppContext.jianpan_height = 420;
		WebPage.call(home, "kndfunc", "getKeyBoardHeight", "{\"sCallback\":\"kb\"}");
		assertEquals("javascript:kb({\"height\":420});", WebPage.await(home, "javascript:kb("));

		// openInPutText shows a SignPopupWindow. IME_ACTION_GO with empty input only toasts; text
		// is trimmed, "  同意，按此执行 " becoming 同意，按此执行, before it goes to the callback and the popup
		// closes.
		WebPage.call(home, "kndfunc", "openInPutText", "{\"sCallback\":\"comment\"}");
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup instanceof SignPopupWindow && popup.isShowing());
		EditText input = ((SignPopupWindow) popup).getInputEditText();
		input.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("请填写评论内容！", ShadowToast.getTextOfLatestToast());
		input.setText("  同意，按此执行 ");
		input.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("javascript:comment({\"text\":\"同意，按此执行\"});", WebPage.await(home, "javascript:comment("));
		assertTrue(!popup.isShowing());

		// openInPutText2 shows a plain popup whose input is looked up by tv_search_customer; it
		// trims the same way, " 收到 " becoming 收到.
		WebPage.call(home, "kndfunc", "openInPutText2", "{\"sCallback\":\"reply\"}");
		popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		input = popup.getContentView().findViewById(R.id.tv_search_customer);
		input.setText(" 收到 ");
		input.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("javascript:reply({\"text\":\"收到\"});", WebPage.await(home, "javascript:reply("));
		assertTrue(!popup.isShowing());
	}

	/** The four bridges the page reaches besides the main ones are registered; a recording and a video reach the page. */
	@Test
	public void hostRegistersEveryBridgeAndPageRecordsAndFilms() throws Exception {
		// External storage is marked mounted before login, so the recorder and camera steps see
		// storage available.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		WebViewActivity home = WebPage.login();
		WebView web = WebPage.webView(home);
		assertTrue(shadowOf(web).getJavascriptInterface("recordingfunc") instanceof RecordingFunc);
		assertTrue(shadowOf(web).getJavascriptInterface("videofunc") instanceof VideoFunc);
		assertTrue(shadowOf(web).getJavascriptInterface("qcodefunc") instanceof QcodeFunc);
		assertTrue(shadowOf(web).getJavascriptInterface("sqLitefunc") instanceof SQLiteFunc);

		// the recording dialog: start, then finish; the page gets the file
		WebPage.call(home, "recordingfunc", "goRecord", "{\"sCallback\":\"recorded\"}");
		// The same record button starts and then stops a recording; after the second click the
		// callback's result is a file path ending in .amr.
		View record = ShadowDialog.getLatestDialog().findViewById(R.id.access_record_button);
		record.performClick();
		record.performClick();
		String heard = WebPage.await(home, "javascript:recorded(");
		assertTrue(heard, WebPage.arg(heard).getString("result").endsWith(".amr"));

		// the camera films a clip where it was asked to; the page gets it
		WebPage.call(home, "videofunc", "goVideo", "{\"sCallback\":\"filmed\",\"size\":1048576}");
		// goVideo opens an intermediate screen, and that screen asks the camera for
		// ACTION_VIDEO_CAPTURE with an output Uri.
		Activity camera = Host.start(WebPage.next());
		ShadowActivity.IntentForResult film = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, film.intent.getAction());
		// The expected clip sits in the default file path under the output Uri's last segment,
		// which is the path the page must receive.
		File clip = new File(FilePathUtils.getInstance().getDefaultFilePath(),
				((Uri) film.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
		// A few bytes are written so the clip exists with content before the camera's result
		// arrives.
		Files.write(clip.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		// RESULT_OK comes with no data intent, so the screen has to rely on the output location it
		// chose itself.
		shadowOf(camera).receiveResult(film.intent, Activity.RESULT_OK, null);
		assertEquals(clip.getPath(), WebPage.arg(WebPage.await(home, "javascript:filmed(")).getString("result"));
	}

	/** The keyboard test screen, from its manifest entry, loads its page and tells when the keyboard opens and closes. */
	@Test
	public void keyboardTestScreenNoticesKeyboard() throws Exception {
		// Started by class name; the screen loads a fixed address into its WebView.
		Activity screen = Host.start(new Intent(RuntimeEnvironment.getApplication(), webview_test.class));
		assertEquals("http://hao123.com", shadowOf((WebView) screen.findViewById(R.id.webView_test)).getLastLoadedUrl());
		View root = screen.findViewById(R.id.root_layout);
		// Laying the root out at full height, then at a third minus 10 px (h = 480 gives 150),
		// stands in for the keyboard taking space: the shrink counts as opening and shows
		// text_test, the return to full height counts as closing and hides it. Each change brings
		// its own toast, matched word for word.
		int h = screen.getWindowManager().getDefaultDisplay().getHeight();
		root.layout(0, 0, 320, h);
		root.layout(0, 0, 320, h / 3 - 10);
		assertEquals("监听到软键盘弹起...", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.text_test).getVisibility());
		root.layout(0, 0, 320, h);
		assertEquals("监听到软件盘关闭...", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, screen.findViewById(R.id.text_test).getVisibility());
	}

	/** The text input screen hands the typed text and the page's callback back; empty text is refused. */
	@Test
	public void textInputScreenReturnsText() throws Exception {
		// The sCallback extra is carried unchanged into the result intent.
		Activity screen = Host.start(new Intent(RuntimeEnvironment.getApplication(), InPutTextActivity.class).putExtra("sCallback", "onText"));
		EditText input = screen.findViewById(R.id.tv_search_customer);
		// Text of spaces only is empty once trimmed: the toast shows and the screen stays open.
		input.setText("   ");
		input.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("请填写评论内容！", ShadowToast.getTextOfLatestToast());
		assertTrue(!screen.isFinishing());
		input.setText(" 已电话回访 ");
		input.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertTrue(screen.isFinishing());
		// The screen answers with result code 123456, not RESULT_OK, and with the trimmed text.
		assertEquals(123456, shadowOf(screen).getResultCode());
		assertEquals("已电话回访", shadowOf(screen).getResultIntent().getStringExtra("text"));
		assertEquals("onText", shadowOf(screen).getResultIntent().getStringExtra("sCallback"));
		// tapping outside closes it without an answer
		screen = Host.start(new Intent(RuntimeEnvironment.getApplication(), InPutTextActivity.class).putExtra("sCallback", "onText"));
		// A click on the outer layout main_ll finishes without setting a result, so the code stays
		// RESULT_CANCELED.
		screen.findViewById(R.id.main_ll).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	/**
	 * Depth-first search from v for a clickable TextView, buttons included, whose text equals the
	 * given text. It clicks the first match and returns performClick's result; if that click
	 * returns false, the search goes on with later siblings, and false means nothing was clicked.
	 */
	private static boolean clickText(View v, String text) {
		if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText()) && v.isClickable()) {
			return v.performClick();
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				if (clickText(((android.view.ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
