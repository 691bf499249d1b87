/*
 * A dialog that either records a new AMR clip from the microphone or plays an existing audio file,
 * depending on whether an audio path was given. In record mode, the action button starts recording
 * when no recorder exists and stops it otherwise. Stopping reports the file path or an error to
 * the AccessInstance callback and then dismisses the dialog. In play mode the button toggles pause
 * and resume. onStop releases both media objects.
 */
package com.selvono.access.activity;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.panda.safe.R;
import com.selvono.access.AccessInstance;
import com.selvono.net.FilePathUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 录音对话框：不带音频路径时录音（AMR），结束后把文件路径交给 AccessInstance 的回调；
 * 带音频路径时播放该音频（amr、wav、mp3）。
 */
public class AccessRecordDialog extends Dialog implements View.OnClickListener {

	/**
	 * When non-null, the dialog is in play mode for its whole life.
	 */
	private String mAudioPath;
	private MediaRecorder mRecorder;
	private MediaPlayer mPlayer;
	private File mRecordFile;
	private TextView mStatusTxt;
	private Button mActionBt;

	public AccessRecordDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	public AccessRecordDialog(Context context, int themeResId, String audioPath) {
		super(context, themeResId);
		this.mAudioPath = audioPath;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_access_record);
		mStatusTxt = (TextView) findViewById(R.id.access_record_status);
		mActionBt = (Button) findViewById(R.id.access_record_button);
		mActionBt.setOnClickListener(this);
		findViewById(R.id.access_record_cancel).setOnClickListener(this);
		if (mAudioPath != null) {
			mStatusTxt.setText(new File(mAudioPath).getName());
			play();
		} else {
			mStatusTxt.setText(R.string.record_ready);
			mActionBt.setText(R.string.record_start);
		}
	}

	private void play() {
		try {
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(mAudioPath);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// When playback ends, the label returns to play. Pressing it calls start
					// again, which replays from the beginning.
					mActionBt.setText(R.string.record_play);
				}
			});
			mPlayer.prepare();
			mPlayer.start();
			mActionBt.setText(R.string.record_stop);
		} catch (Exception e) {
			e.printStackTrace();
			// If the file cannot be opened or prepared, the error text replaces the file name.
			mStatusTxt.setText(R.string.record_play_failed);
		}
	}

	private void startRecord() {
		try {
			File dir = new File(FilePathUtils.getInstance().getDefaultFilePath());
			dir.mkdirs();
			// Recordings go to the default file directory and are named by local time, down to the
			// second, with an .amr extension.
			mRecordFile = new File(dir, new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".amr");
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// MediaRecorder requires the output format and encoder to be set after the audio
			// source and before setOutputFile and prepare.
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mRecordFile.getAbsolutePath());
			mRecorder.prepare();
			mRecorder.start();
			mStatusTxt.setText(R.string.record_recording);
			mActionBt.setText(R.string.record_finish);
		} catch (Exception e) {
			e.printStackTrace();
			// Releasing sets mRecorder back to null, so the next click tries to start recording
			// again rather than stopping.
			releaseRecorder();
			mStatusTxt.setText(R.string.record_failed);
		}
	}

	private void releaseRecorder() {
		if (mRecorder != null) {
			try {
				mRecorder.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mRecorder = null;
		}
	}

	private void stopRecord() {
		boolean ok = true;
		try {
			// stop throws when no valid audio was captured, for example when stopped right after
			// starting. That case is reported as a record failure.
			mRecorder.stop();
		} catch (Exception e) {
			ok = false;
		}
		releaseRecorder();
		AccessInstance.AccessCallBack callBack = AccessInstance.getInstance(getContext()).getAccessCallBack();
		if (callBack != null) {
			if (ok) {
				callBack.success(mRecordFile.getAbsolutePath());
			} else {
				callBack.error(getContext().getString(R.string.record_failed));
			}
		}
		dismiss();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.access_record_cancel) {
			dismiss();
		} else if (mAudioPath != null) {
			if (mPlayer != null && mPlayer.isPlaying()) {
				mPlayer.pause();
				mActionBt.setText(R.string.record_play);
			} else if (mPlayer != null) {
				mPlayer.start();
				mActionBt.setText(R.string.record_stop);
			}
		} else if (mRecorder == null) {
			startRecord();
		} else {
			stopRecord();
		}
	}

	@Override
	protected void onStop() {
		// A recorder still present here means recording was never finished. The partial file is
		// deleted and nothing is reported.
		if (mRecorder != null) {
			releaseRecorder();
			if (mRecordFile != null) {
				mRecordFile.delete();
			}
		}
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		super.onStop();
	}
}
