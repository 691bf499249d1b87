/*
 * Lets page script open an attachment described by a JSON string, either at a path it supplies or
 * at the path recorded for a file ID in the download table. A non-empty type selects
 * AccessInstance.openFileByType; otherwise openFile is used. JSON that fails to parse shows a
 * parameter-error toast.
 */
package com.selvono.access.js;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selvono.access.AccessInstance;
import com.selvono.data.db.IMFileDao;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.panda.safe.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打开附件
 */
public class AccessoryFunc {

    private Handler mHandler = null;
    private WebView mWebView = null;
    private Context mContext;
    private IMFileDao mIMFileDao;

    public AccessoryFunc(Context context,Handler hander, WebView webview){
        mWebView = webview;
        mHandler = hander;
        mContext = context;
        mIMFileDao = new IMFileDao(mContext);
    }

    /**
     * 打开文件
     * @param data
     */
    @JavascriptInterface
    public void openFile(String data) {
        try {
            JSONObject jsonObj = new JSONObject(data);
            String type = jsonObj.optString("type");
            jsonObj.optString("fileName");
            String fID = jsonObj.optString("fileID");
            String fPath = jsonObj.optString("filePath");
            // A supplied filePath is opened as given, without checking that the file exists. The
            // fileID lookup is used only when no path was sent.
            if(!Util.isNull(fPath)) { // 文件路径存在，先直接打开
                if (Util.isNull(type)) {
                    AccessInstance.getInstance(mContext).openFile(fPath);
                } else {
                    AccessInstance.getInstance(mContext).openFileByType(type, fPath);
                }
            } else { // 文件路径不存在，查找下载表里面是否存在
                fPath = mIMFileDao.getDownloadInfo(fID);
                if(!Util.isNull(fPath)){
                    File file = new File(fPath);
                    // If no download record is found or the recorded file is gone, the method
                    // returns without opening anything and without telling the page.
                    if(file.exists()) { // 能查询到下载文件，并且文件存在
                        if (Util.isNull(type)) {
                            AccessInstance.getInstance(mContext).openFile(fPath);
                        } else {
                            AccessInstance.getInstance(mContext).openFileByType(type, fPath);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showToast(mContext, R.string.js_parameter_error_txt);
        }
    }


}
