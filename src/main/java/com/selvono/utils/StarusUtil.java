/*
 * Gives an activity's window a translucent status bar and navigation bar on KitKat and later, and
 * tints the status bar through SystemBarTintManager. It then makes the first child of the content
 * frame fit system windows. That pads the child's content out from under the bars. The Context
 * passed in must be an Activity because it is cast.
 */
package com.selvono.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * 沉浸式状态栏设置
 *
 */

public class StarusUtil {


    public static void setStatusBarLayoutStyle(Context context ,boolean isChange) {
        // Below KitKat nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            SystemBarTintManager tintManager = new SystemBarTintManager((Activity) context);
            tintManager.setStatusBarTintEnabled(true);
            // With isChange true, tinting is enabled but no color is set here.
            if(!isChange ){
                tintManager.setStatusBarTintResource(android.R.color.white);
            }
            Window window = ((Activity) context).getWindow();
            ((Activity) context).getWindow();
            final ViewGroup mContentView = (ViewGroup) window.findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = mContentView.getChildAt(0);
            // Null when called before setContentView, in which case fitting is skipped.
            if (mChildView != null) {
                mChildView.setFitsSystemWindows(true);
            }
        }
    }

}
