/*
 * Opens a native date-time picker for page script and sends the picked value back by calling a
 * named JavaScript function in the WebView. setKndTime normalises the format and bounds, drops
 * bounds that are out of order, and shows DateTimePickerDialog. The dialog's listener builds a
 * string whose shape depends on getDateType and hands it to callBackHtml, which posts the call to
 * mHandler. mTagID is shared state written on each call and read when the picker reports.
 */
package com.selvono.access.js;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selvono.utils.CommonUtils;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.DateTimePickerDialog;
import com.panda.safe.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日历相关
 */
public class CalendarFunc {
    private Handler mHandler = null;
    private WebView mWebView = null;
    private Context mContext;
    /**
     * Held in a field rather than a local, so the listener returns the tag of the most recent
     * setKndTime call. If a second picker was opened before the first one reported, that is not
     * the tag of the first call.
     */
    private String mTagID;

    public CalendarFunc(Context context, WebView mWebView, Handler mHandler){
        this.mContext = context;
        this.mHandler = mHandler;
        this.mWebView = mWebView;
    }

    /**
     * 日期控件
     * @param data
     */
    @JavascriptInterface
    public void setKndTime(String data){
        // Returns with no picker and no callback when CommonUtils.isFastDoubleClick reports a
        // repeat.
        if(CommonUtils.isFastDoubleClick()){
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(data);
            mTagID = jsonObj.optString("tagID");
            final String sCallback = jsonObj.optString("sCallback");
            jsonObj.optString("fCallback");
            // Both ':' and '/' become '-', so "yyyy/MM/dd" arrives as "yyyy-MM-dd" and "HH:mm" as
            // "HH-mm". This is why getDateType accepts both spellings.
            final String format = jsonObj.optString("format").replaceAll(":", "-").replaceAll("/", "-");
            String initDTime = jsonObj.optString("initDTime").replaceAll(":", "-").replaceAll("/", "-");
            String kndMaxTime = jsonObj.optString("kndMaxTime").replaceAll(":", "-").replaceAll("/", "-");
            String kndMinTime = jsonObj.optString("kndMinTime").replaceAll(":", "-").replaceAll("/", "-");
            int minInterval = jsonObj.optInt("minInterval", 0);
            if(!TextUtils.isEmpty(kndMaxTime) && !TextUtils.isEmpty(kndMinTime)) {
                try {
                    // Strips dashes, spaces and colons to compare the bounds as plain numbers, so
                    // "2024-05-01 08-30" becomes 202405010830. Strings with other characters, or
                    // with more digits than a long holds, throw NumberFormatException and are
                    // passed on unchecked.
                    long maxTime = Long.valueOf(kndMaxTime.replaceAll("[-\\s:]", ""));
                    long minTime = Long.valueOf(kndMinTime.replaceAll("[-\\s:]", ""));
                    // Inverted bounds are both cleared to null after the toast, so the picker
                    // opens with no limits.
                    if(maxTime < minTime){
                        ToastUtil.showToast(mContext, mContext.getResources().getString(R.string.format_time_error));
                        kndMaxTime = null;
                        kndMinTime = null;
                    }
                } catch (NumberFormatException e) {
                    // 其他格式（如带 "." 的时间）不在此比较，由日期控件按 format 解析
                    e.printStackTrace();
                }
            }

            DateTimePickerDialog datetimeDialog = new DateTimePickerDialog(mContext, format, initDTime, kndMaxTime, kndMinTime, minInterval, new DateTimePickerDialog.OnDateTimeSetListener() {
                @Override
                public void onDateTimeSet(int year, int month, int date, int hourOfDay, int minute) {
                    String strYear = year + "";
                    // Single digits get a leading zero: month 3 and minute 5 become "03" and "05".
                    String strMonth = month >= 10 ? month + "" : "0" + month;
                    String strDate = date >= 10 ? date + "" : "0" + date;
                    String strHour = hourOfDay >= 10 ? hourOfDay + "" : "0" + hourOfDay;
                    String strMinute = minute >= 10 ? minute + "" : "0" + minute;
                    String scrDTime = "";
                    int type = getDateType(format);
                    // Example: with format "yyyy-MM-dd" the type is 1, so year 2024, month 3, date
                    // 7 gives "2024-03-07". Any format that matches nothing falls to type 0 and
                    // returns the date plus "HH:mm".
                    switch (type) {
                        case 0:
                            scrDTime = strYear + "-" + strMonth + "-" + strDate + " " + strHour + ":" + strMinute;
                            break;
                        case 1:
                            scrDTime = strYear + "-" + strMonth + "-" + strDate;
                            break;
                        case 2:
                            scrDTime = strYear + "-" + strMonth;
                            break;
                        case 3:
                            scrDTime = strMonth + "-" + strDate;
                            break;
                        case 4:
                            scrDTime = strHour + ":" + strMinute;
                            break;
                        case 5:
                            scrDTime = strYear;
                            break;
                    }
                    JSONObject object = new JSONObject();
                    try {
                        object.put("result", scrDTime);
                        object.put("tagID", mTagID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The page receives {"result":..., "tagID":...} as a single string argument.
                    callBackHtml(sCallback, object.toString());
                }
            });
            datetimeDialog.show();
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
                    // JSONObject writes '/' as "\/", and the first replace turns those back into
                    // '/'. Backslashes are then doubled and single quotes escaped, so the text
                    // survives inside the single-quoted JavaScript string literal. Running through
                    // mHandler makes loadUrl happen on that handler's thread, whatever thread the
                    // listener fires on.
                    mWebView.loadUrl("javascript:" + callback + "('" + value.replaceAll("\\\\/", "/").replace("\\", "\\\\").replace("'", "\\'") + "')");
                }
            }
        });
    }

    /***
     * 根据传入的格式，返回相应的类型索引
     * @param formatTime 格式如 yyyy-MM  yyyy-MM-dd
     * @return 找到则返回相应的索引，没有找到返回0（年月日时分）
     */
    private int getDateType(String formatTime) {
        // Matching ignores case, so "YYYY-mm-DD" also gives type 1.
        int dateType = 0;
        if ("yyyy-MM-dd".equalsIgnoreCase(formatTime)) {
            dateType = 1;
        } else if ("yyyy-MM".equalsIgnoreCase(formatTime)) {
            dateType = 2;
        } else if ("MM-dd".equalsIgnoreCase(formatTime)) {
            dateType = 3;
        } else if ("HH:mm".equalsIgnoreCase(formatTime) || "HH-mm".equalsIgnoreCase(formatTime)) {
            // 传入的格式中 ':' 已被替换为 '-'
            dateType = 4;
        } else if ("yyyy".equalsIgnoreCase(formatTime)) {
            dateType = 5;
        }
        return dateType;
    }
}
