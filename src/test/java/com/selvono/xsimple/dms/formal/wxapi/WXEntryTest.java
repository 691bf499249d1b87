/*
 * Covers the activity that receives WeChat requests. Started from a bare intent, it must finish
 * without launching anything. Fed a message whose extension carries text, the show handler toasts
 * that text and the get handler opens WelcomeActivity. A null message opens nothing.
 */
package com.selvono.xsimple.dms.formal.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selvono.Host;
import com.selvono.app.other.WelcomeActivity;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The entry WeChat starts: with WeChat absent (its stand-in) it closes; a message from WeChat is shown or opens the app. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryTest {
	@Test
	public void wechatEntryClosesWithoutWechatAndHandlesItsMessages() throws Exception {
		Host.freshProcess();
		Intent fromWechat = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
		WXEntryActivity entry = (WXEntryActivity) Host.start(fromWechat);
		assertTrue(entry.isFinishing());
		// getNextStartedActivity removes the intent it returns, so null here means nothing was
		// started before the activity finished.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		WXMediaMessage msg = new WXMediaMessage();
		WXAppExtendObject ext = new WXAppExtendObject();
		ext.extInfo = "来自微信的消息";
		msg.mediaObject = ext;
		// The toast text is taken from the extension object's extInfo.
		entry.onShowMessageFromWXReq(msg);
		assertEquals("来自微信的消息", ShadowToast.getTextOfLatestToast());
		entry.onGetMessageFromWXReq(msg);
		// Reading the launched intent here also clears it, so the null check after the next call
		// sees only what that call started.
		Intent launcher = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), launcher.getComponent().getClassName());
		// A null message must not start any activity.
		entry.onGetMessageFromWXReq(null);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
