package com.selvono.im.activity;

import static com.selvono.im.activity.ChatTest.imLogin;
import static com.selvono.im.activity.ChatTest.login;
import static com.selvono.im.activity.ChatTest.openChat;
import static com.selvono.im.activity.ChatTest.received;
import static com.selvono.im.activity.ChatTest.send;
import static com.selvono.im.activity.ChatTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.panda.safe.R;
import com.selvono.Host;
import com.selvono.im.util.MediaRecordUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import stubserver.StubServer;

/** More chat jobs between zhangsan (on the app) and wangwu (the server's own IM API); helpers from ChatTest. */
@RunWith(RobolectricTestRunner.class)
public class ChatMoreTest {
	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void fresh() {
		StubServer.reset();
	}

	@After
	public void endProcess() throws Exception {
		ChatTest.freshProcess();
	}

	@Test
	public void holdToTalkSendsVoiceAndSlidingUpCancels() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity im = login();
		String wangwu = imLogin("wangwu");
		send(wangwu, "1001", "语音说吧");
		waitFor(im, "语音说吧");
		Activity chat = openChat(im, "王五");
		chat.findViewById(R.id.base_chat_ic_mic).performClick(); // to voice input: the probe recording starts
		speak();
		View talk = chat.findViewById(R.id.base_chat_input_amr);
		int bottom = chat.getResources().getDisplayMetrics().heightPixels - 10;
		// slid up: cancelled, the recording's file is dropped
		touch(talk, MotionEvent.ACTION_DOWN, bottom);
		File cancelled = speak();
		hold(1500);
		touch(talk, MotionEvent.ACTION_MOVE, 10);
		assertEquals(chat.getString(R.string.voice_recor_cancel), ((android.widget.Button) talk).getText().toString());
		touch(talk, MotionEvent.ACTION_UP, 10);
		assertFalse(cancelled.exists());
		// held two seconds and released on the button: sent
		touch(talk, MotionEvent.ACTION_DOWN, bottom);
		File kept = speak();
		hold(2300);
		touch(talk, MotionEvent.ACTION_UP, bottom);
		JSONObject voice = received(wangwu, "IM_audio", 1).get(0);
		assertTrue(voice.toString(), voice.getInt("time") >= 2);
		JSONObject info = voice.optJSONObject("fileInfo") != null ? voice.getJSONObject("fileInfo") : new JSONObject(voice.getString("fileInfo"));
		assertEquals(kept.length(), info.getLong("size"));
	}

	/** The phone's microphone: writes a short AMR recording where the running recorder was told to write. */
	static File speak() throws Exception {
		Field f = MediaRecordUtil.class.getDeclaredField("mRecorder");
		f.setAccessible(true);
		File out = new File(shadowOf((MediaRecorder) f.get(MediaRecordUtil.getIntance())).getOutputPath());
		byte[] amr = new byte[6 + 32 * 20];
		System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
		for (int i = 6; i < amr.length; i += 32) {
			amr[i] = 0x3c; // 12.2 kbit/s frame header
		}
		Files.write(out.toPath(), amr);
		return out;
	}

	static void touch(View v, int action, int rawY) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, 50, rawY, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		Host.idle(50);
	}

	/** Keeps the finger down for the given real time (the recording's timer runs on its own thread). */
	static void hold(long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			Host.idle(100);
			Thread.sleep(50);
		}
	}
}
