/*
 * Wraps one MediaRecorder held by a lazily created singleton; start, stop and getAmplitude are
 * synchronized on it, so a new recording always ends the previous one first, and mRecorder is
 * non-null only while a recording runs.
 */
package com.selvono.im.util;

import android.media.MediaRecorder;

import com.selvono.utils.LogUtil;

import java.io.File;

/**
 * 语音消息录音（AMR 窄带），并给出当前音量供话筒动画使用
 */
public class MediaRecordUtil {

    private static MediaRecordUtil sInstance;
    private MediaRecorder mRecorder;

    public static synchronized MediaRecordUtil getIntance() {
        if (sInstance == null) {
            sInstance = new MediaRecordUtil();
        }
        return sInstance;
    }

    /**
     * 开始录音到 filePath（上级目录不存在时先创建）。正在录的会先停掉。
     */
    public synchronized void start(String filePath) {
        // Stops and releases any running recorder so the microphone is free before a new one is
        // set up.
        stop();
        File parent = new File(filePath).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        MediaRecorder recorder = new MediaRecorder();
        // The setter order (source, output format, encoder, file, prepare, start) is the order
        // MediaRecorder requires; a failure anywhere releases the half-built recorder and leaves
        // mRecorder null.
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(filePath);
            recorder.prepare();
            recorder.start();
            mRecorder = recorder;
        } catch (Exception e) {
            // 没有录音权限或话筒被占用
            LogUtil.exception(e);
            recorder.release();
        }
    }

    /**
     * 停止并释放；没有在录时什么也不做
     */
    public synchronized void stop() {
        if (mRecorder == null) {
            return;
        }
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // 录音时间过短时 stop 会抛出异常，文件无效
            LogUtil.exception(e);
        }
        // Released even when stop threw, so the recorder's resources are always given back.
        mRecorder.release();
        mRecorder = null;
    }

    /**
     * 自上次调用以来的最大振幅，折算到 0..12 左右；没有在录时为 0
     */
    public synchronized double getAmplitude() {
        if (mRecorder == null) {
            return 0;
        }
        // getMaxAmplitude is at most 32767, so the result tops out near 32767 / 2700 = 12.1.
        return mRecorder.getMaxAmplitude() / 2700.0;
    }
}
