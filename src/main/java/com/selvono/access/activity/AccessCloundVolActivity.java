/*
 * Runs one round of free-form speech recognition with the platform SpeechRecognizer, asking for
 * Chinese and a single result, and reports through the shared AccessInstance callback. onCreate
 * fetches the callback, wires the stop and cancel buttons and starts listening. The listener
 * methods update the status text. onResults, onError, cancel or back press ends the activity.
 */
package com.selvono.access.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.TextView;

import com.panda.safe.R;
import com.selvono.access.AccessInstance;

import java.util.ArrayList;

/**
 * 语音转文字：用系统的语音识别（SpeechRecognizer）听写一段话，结果交给 AccessInstance 的回调
 */
public class AccessCloundVolActivity extends Activity implements RecognitionListener {

	private SpeechRecognizer mRecognizer;
	private AccessInstance.AccessCallBack mCallBack;
	private TextView mStatusTxt;
	/**
	 * Set once a success or error has been reported. Later results or errors are then dropped, so
	 * the callback is called at most once.
	 */
	private boolean mDone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_access_clound_vol);
		mCallBack = AccessInstance.getInstance(this).getAccessCallBack();
		mStatusTxt = (TextView) findViewById(R.id.clound_vol_status);
		findViewById(R.id.clound_vol_stop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stopping only ends audio capture. The recognizer still delivers onResults or
				// onError for the speech heard so far.
				if (mRecognizer != null) {
					mRecognizer.stopListening();
				}
			}
		});
		findViewById(R.id.clound_vol_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithError(getString(R.string.clound_vol_canceled));
			}
		});
		// Without a recognition service, the activity reports an error and returns before
		// mRecognizer is created. This is why onDestroy null-checks it.
		if (!SpeechRecognizer.isRecognitionAvailable(this)) {
			finishWithError(getString(R.string.clound_vol_unavailable));
			return;
		}
		mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
		mRecognizer.setRecognitionListener(this);
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		mRecognizer.startListening(intent);
	}

	private void finishWithError(String msg) {
		if (!mDone) {
			mDone = true;
			if (mCallBack != null) {
				mCallBack.error(msg);
			}
		}
		// finish runs even when mDone is already set, so a second cancel still closes the screen.
		finish();
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		mStatusTxt.setText(R.string.clound_vol_speak);
	}

	@Override
	public void onBeginningOfSpeech() {
		mStatusTxt.setText(R.string.clound_vol_listening);
	}

	@Override
	public void onRmsChanged(float rmsdB) {
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
		mStatusTxt.setText(R.string.clound_vol_recognizing);
	}

	@Override
	public void onError(int error) {
		// The recognizer's error code is appended. For example, code 7 is shown as the message
		// followed by "(7)".
		finishWithError(getString(R.string.discriminate_error) + "(" + error + ")");
	}

	@Override
	public void onResults(Bundle results) {
		if (mDone) {
			return;
		}
		ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		// A result bundle with no text list, or with an empty one, is treated as a failure.
		if (texts == null || texts.isEmpty()) {
			finishWithError(getString(R.string.discriminate_error));
			return;
		}
		mDone = true;
		if (mCallBack != null) {
			mCallBack.success(texts.get(0));
		}
		finish();
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}

	@Override
	public void onBackPressed() {
		finishWithError(getString(R.string.clound_vol_canceled));
	}

	@Override
	protected void onDestroy() {
		if (mRecognizer != null) {
			mRecognizer.destroy();
		}
		super.onDestroy();
	}
}
