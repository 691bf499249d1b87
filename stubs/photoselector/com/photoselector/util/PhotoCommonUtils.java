/*
 * Stand-in for the photoselector library (com.photoselector), which no registry serves. Small
 * working replacement: a screen that lists the images on storage (MediaStore), lets the user pick
 * up to a given count and returns them.
 */
package com.photoselector.util;

import android.app.Activity;
import android.content.Intent;

/** Helpers for starting the selector. */
public class PhotoCommonUtils {

    private PhotoCommonUtils() {
    }

    /** Starts the screen of the given class for a result with the request code. */
    public static void launchActivityForResult(Activity activity, Class<?> activityClass, int requestCode) {
        activity.startActivityForResult(new Intent(activity, activityClass), requestCode);
    }
}
