/*
 * Stand-in for ShareSDK (cn.sharesdk), which no registry serves. Share and sign-in service, plain
 * stand-in: WeChat is not installed, so a share never succeeds; it ends in onError.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/** A share target. Its client app is missing, so each share is reported to the listener as an error. */
public abstract class Platform {

    /** Share type: a web page link. */
    public static final int SHARE_WEBPAGE = 4;

    /** Action code passed to the listener for a share. */
    private static final int ACTION_SHARE = 9;

    private PlatformActionListener mListener;

    protected Platform(Context context) {
    }

    public abstract String getName();

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    /** Tries to share; the listener hears, on the main thread, why it could not be done. */
    public void share(ShareParams params) {
        final PlatformActionListener listener = mListener;
        if (listener == null) {
            return;
        }
        final Throwable why;
        if (params == null || params.getUrl() == null || params.getUrl().length() == 0) {
            why = new IllegalArgumentException("nothing to share: no link given");
        } else {
            why = new IllegalStateException(getName() + " client is not installed");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(Platform.this, ACTION_SHARE, why);
            }
        });
    }

    /** What to share. */
    public static class ShareParams {

        private int shareType;
        private String title;
        private String text;
        private String url;
        private Bitmap imageData;

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public void setImageData(Bitmap imageData) {
            this.imageData = imageData;
        }
    }
}
