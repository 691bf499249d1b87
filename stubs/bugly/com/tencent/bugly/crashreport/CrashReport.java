/*
 * Stand-in for Tencent Bugly's crash reporting SDK (com.tencent.bugly.crashreport.CrashReport),
 * which no registry serves. Plain stand-in: nothing is ever sent anywhere; crashes are kept only in
 * the app's own log (the app's CrashHandler writes them to its log folder).
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

/** Crash report entry point: records that reporting was asked for and sends nothing. */
public class CrashReport {

    private static final String TAG = "CrashReport";

    private CrashReport() {
    }

    /** Notes the app id in the log; no handler is installed and no report leaves the device. */
    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.i(TAG, "crash reports stay in the app's own log (app id " + appId + ", debug " + isDebug + ")");
    }
}
