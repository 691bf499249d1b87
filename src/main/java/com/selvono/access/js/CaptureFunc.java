/*
 * Bridges page script to the camera, the gallery picker and the image viewer, returning chosen
 * photos as JSON through named JavaScript callbacks. goPhoto and fromImgLibrary share one flow.
 * They read callback names, size divisors and an optional upload URL, then ask AccessInstance for
 * an image. On a worker thread they build the result JSON and either return it directly or
 * announce an upload and hand it to upload. mWidth and mHeight are instance fields shared by both,
 * so divisors from one call persist into later calls that send unparseable ones.
 */
package com.selvono.access.js;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selvono.access.AccessInstance;
import com.selvono.access.util.BitmapUtil;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.ToastUtil;
import com.panda.safe.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拍照
 */
public class CaptureFunc {
    private Handler mHandler = null;
    private WebView mWebView = null;
    private Context mContext;
    /**
     * Defaults used for the encoded preview until a call supplies parseable wDivisor and hDivisor.
     * mQuality stays at 80 for every call.
     */
    private int mWidth = 150;
    private int mHeight = 150;
    private int mQuality = 80;

    public CaptureFunc(Context context, Handler mHandler, WebView mWebView){
        this.mWebView = mWebView;
        this.mHandler = mHandler;
        this.mContext = context;
    }

    /**
     * 相机拍照
     * @param data
     */
    @JavascriptInterface
    public void goPhoto(String data) {
        try {
            JSONObject jsonObj = new JSONObject(data);
            // Missing callback names fall back to these defaults here. fromImgLibrary has no
            // defaults and leaves them as empty strings.
            final String sCallback = jsonObj.optString("sCallback","KND.NativeCb.photoFinish");
            String fCallback = jsonObj.optString("fCallback","KND.NativeCb.failed");
            final String backType = jsonObj.optString("backType");
            String wDivisor = jsonObj.optString("wDivisor");
            String hDivisor = jsonObj.optString("hDivisor");
            final String uploadUrl = jsonObj.optString("uploadUrl");
            try {
                // Width is assigned before height is parsed. So "wDivisor":"200" with a missing
                // hDivisor sets width to 200 and keeps the earlier height.
                mWidth = Integer.parseInt(wDivisor);
                mHeight = Integer.parseInt(hDivisor);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            AccessInstance.getInstance(mContext).goPicture(new AccessInstance.AccessCallBack() {
                @Override
                public void success(final String path) {
                    // A null, empty or literal "null" path is treated as a cancelled capture and
                    // answered with {"statusApi":"cancel"}.
                    if (path != null && !"null".equals(path) && !"".equals(path)) {
                        // Reading the file, encoding it and uploading all happen off the thread
                        // that delivered the capture result.
                        new Thread() {
                            public void run() {

                                File file = new File(path);
                                // 其他需要返回的字段
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("imgName", file.getName());
                                    // size and imgData are taken before the file is recompressed
                                    // below, so both describe the original capture.
                                    jsonObject.put("size", file.length());
                                    jsonObject.put("imgPath", path);
                                    // backType "1" or "3" adds the encoded image scaled by mWidth
                                    // and mHeight. Any other value, including an empty one,
                                    // returns only name, size and path.
                                    if("1".equals(backType) || "3".equals(backType)){
                                        jsonObject.put("imgData", BitmapUtil.bitmapToString(path,mWidth,mHeight,mQuality)); // base64 返回数据
                                    }
                                    // 保存压缩后的文件--------start-----------------------
                                    try {
                                        // The compressed bitmap is written back over the original
                                        // path, so imgPath then points to the compressed version.
                                        // A failure here is only logged, and the result is still
                                        // returned.
                                        Bitmap bm = BitmapUtil.compressBySize(path, 320, 480); // 按320x480压缩
                                        BitmapUtil.saveFileImg(bm, path);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // 保存压缩后的文件--------end-----------------------
                                    if(uploadUrl.equals("")){
                                        jsonObject.put("status", true);
                                        // 不上传
                                        callBackHtml(sCallback, jsonObject.toString());
                                    } else {
                                        // With an upload, sCallback fires twice: first with
                                        // {"isUpload":true} at once, then with the full JSON after
                                        // the server replies. A failed upload goes to fCallback
                                        // instead.
                                        JSONObject object = new JSONObject();
                                        object.put("isUpload",true);
                                        callBackHtml(sCallback, object.toString());
                                        upload(uploadUrl, path,jsonObject, sCallback, fCallback);
                                    }


                                } catch (Exception e) {
                                    // Any exception while building the result is only logged, and
                                    // the page gets no callback in that case.
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }else{
                        JSONObject object = new JSONObject();
                        try {
                            object.put("statusApi", "cancel");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callBackHtml(sCallback, object);
                    }
                }

                @Override
                public void error(String error) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("statusApi", "cancel");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callBackHtml(sCallback, object);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    /**
     * Posts the file as a form field named "file". On success it adds the server's fId, code,
     * fileUrl and id (empty strings when absent) to the caller's JSON and returns it through
     * sCallback.
     */
    private void upload(final String url, final String path, final JSONObject json, final String sCallback, final String fCallback) {
        Map<String, File> files = new HashMap<String, File>();
        File file = new File(path);
        files.put("file", file);

        // 直接用 formfile 方式上传
        OkHttpManager.upload(mContext, OkHttpManager.UPLOAD_TYPE.form).setUrl(url).addFormFile("file", new File(path)).execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject result) {
                try {
                    json.put("fId", result.optString("fId"));
                    json.put("code", result.optString("code"));
                    json.put("fileUrl", result.optString("fileUrl"));
                    json.put("id", result.optString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                callBackHtml(sCallback, json.toString());
                Log.e("yanzheng", "照片上传成功     " + json.toString());
            }

            @Override
            public void onError(String error) {
                JSONObject object = new JSONObject();
                try {
                    // Failures reach the page as {"statusApi":"1"} through fCallback; the error
                    // text only goes to the log.
                    object.put("statusApi", "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callBackHtml(fCallback, object);
                Log.e("yanzheng", "照片上传失败   " + error);
            }
        });
    }

    /**
     * 图片查看（内置相册浏览）
     * @param data
     */
    @JavascriptInterface
    public void openPhoto(String data){
        try{
            JSONObject jsonObj = new JSONObject(data);
            String path = jsonObj.optString("imgPath");
            // An absent imgPath is passed on as an empty string.
            AccessInstance.getInstance(mContext).openImage(path);
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    /**
     * 从系统图库获取图片
     */
    @JavascriptInterface
    public void fromImgLibrary(String data){
        try {
            JSONObject jsonObj = new JSONObject(data);
            final String sCallback = jsonObj.optString("sCallback");
            String fCallback = jsonObj.optString("fCallback");
            final String backType = jsonObj.optString("backType");
            String wDivisor = jsonObj.optString("wDivisor");
            String hDivisor = jsonObj.optString("hDivisor");
            String uploadUrl = jsonObj.optString("uploadUrl");
            try {
                // A parse failure is ignored silently here, leaving the previous sizes in place.
                mWidth = Integer.parseInt(wDivisor);
                mHeight = Integer.parseInt(hDivisor);
            } catch (NumberFormatException e) {
            }
            final String url = uploadUrl;
            AccessInstance.getInstance(mContext).startChooseImage(true, new AccessInstance.NativeImgCallBack() {
                @Override
                public void resultImgCall(final List<String> listPath, boolean isCompress) {
                    // Only the first chosen path is used, and the list must hold at least one
                    // entry or get(0) throws.
                    final String path = listPath.get(0);
                    if (path != null && !"null".equals(path) && !"".equals(path)) {
                        // saveMobileMatrixImage runs in doInBackground before the file's size or
                        // data are read, so the result describes the processed image. Unlike
                        // goPhoto, no 320x480 recompression follows.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... arg0) {
                                // 先处理并保存所选图片
                                BitmapUtil.saveMobileMatrixImage(path);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                // onPostExecute runs on the UI thread, so the encoding and upload
                                // are moved to a new thread.
                                new Thread() {
                                    public void run() {
                                        File file = new File(path);
                                        // 其他需要返回的字段
                                        JSONObject jsonObject = new JSONObject();
                                        try {
                                            jsonObject.put("imgName", file.getName());
                                            jsonObject.put("size", file.length());
                                            jsonObject.put("imgPath", path);
                                            if("1".equals(backType) || "3".equals(backType)){
                                                jsonObject.put("imgData", BitmapUtil.bitmapToString(path,mWidth,mHeight,mQuality)); // base64 返回数据
                                            }

                                            if(url.equals("")){
                                                jsonObject.put("status", true);
                                                // 不上传
                                                callBackHtml(sCallback, jsonObject.toString());
                                            } else {
                                                JSONObject object = new JSONObject();
                                                object.put("isUpload",true);
                                                callBackHtml(sCallback, object.toString());
                                                upload(url, path,jsonObject, sCallback, fCallback);
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }.start();
                            }
                        }.execute();
                    }else{
                        JSONObject object = new JSONObject();
                        try {
                            object.put("statusApi", "cancel");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callBackHtml(sCallback, object);
                    }
                }

                @Override
                public void error(String error) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("statusApi", "cancel");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callBackHtml(sCallback, object);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }

    private void callBackHtml(final String callback, final String value) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    // Undoes JSONObject's "\/" escaping, then doubles backslashes and escapes
                    // single quotes so the JSON fits in a single-quoted JavaScript string. For
                    // example, the text {"p":"a\/b'c"} is sent as {"p":"a/b\'c"}. Posting to
                    // mHandler makes loadUrl run on that handler's thread rather than the worker
                    // thread that built the result.
                    String result = value.replaceAll("\\\\/", "/").replace("\\", "\\\\").replace("'", "\\'");
                    mWebView.loadUrl("javascript:" + callback + "('" + result + "')");
                }
            }
        });
    }

    private void callBackHtml(final String callback, final JSONObject value) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    // Inserts the object's text with no escaping. The objects passed here hold
                    // only a fixed statusApi value, which contains no quote or backslash.
                    mWebView.loadUrl("javascript:" + callback + "('" + String.valueOf(value) + "')");
                }
            }
        });
    }
}
