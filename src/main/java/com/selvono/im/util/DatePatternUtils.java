/*
 * Formats and compares chat timestamps written as yyyy-MM-dd HH:mm:ss. Each method builds its own
 * SimpleDateFormat, so no formatter instance is shared. Methods using parse(String) catch and log
 * a ParseException and return a fallback value: an empty string, the current time or false.
 */
package com.selvono.im.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.selvono.utils.LogUtil;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间处理工具类
 */
public class DatePatternUtils {

    /**
     * 获取当前日期
     **/
    @SuppressLint("SimpleDateFormat")
    public static String getDate() {

        // yyyy-MM-dd HH:mm:ss
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        Date currentTime = new Date();
        String dateString = formatter.format(currentTime);
        return dateString;
    }

    /**
     * @Title: getFormatTime
     * @Description: 将时间转化成指定的时间格式
     * @return String
     */
    @SuppressLint("SimpleDateFormat")
    public static String getFormatTime(String time) {
        String modifyTime = "";

        if (TextUtils.isEmpty(time)) {
            modifyTime = "";
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            // With a ParsePosition, parse returns null on a mismatch instead of throwing.
            ParsePosition pos = new ParsePosition(0);
            Date trialTime = formatter.parse(time, pos);
            modifyTime = getFormatTime(trialTime);
        }
        return modifyTime;
    }

    /**
     * 产生固定时间格式 根据日期
     **/
    public static String getFormatTime(Date trialTime) {
        String modifyTime;
        // Chooses the label by comparing calendar fields with now. Another year gives yyyy-MM-dd
        // HH:mm and another month gives MM-dd HH:mm. Within the month, a day-of-month gap of 2, 1
        // or 0 gives 前天, 昨天 or 今天 with HH:mm. Because the month test comes first, a time on the
        // last day of the previous month, viewed on the 1st, gets MM-dd HH:mm, not 昨天.
        Calendar trial = Calendar.getInstance();
        trial.setTime(trialTime);
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());

        if (trial.get(Calendar.YEAR) != now.get(Calendar.YEAR)) // 是否去年
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            modifyTime = sdf.format(trialTime).toString();
        } else {
            if (trial.get(Calendar.MONTH) != now.get(Calendar.MONTH)) {// 是否上个月
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
                modifyTime = sdf.format(trialTime).toString();
            } else {
                // A time later in the current month gives a negative gap, which also lands in the
                // 今天 branch. Gaps of 3 or more fall to MM-dd HH:mm.
                if ((now.get(Calendar.DATE) - trial.get(Calendar.DATE)) <= 2) {
                    if ((now.get(Calendar.DATE) - trial.get(Calendar.DATE)) == 2) {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                        modifyTime = "前天 " + sdf.format(trialTime).toString();
                    } else if ((now.get(Calendar.DATE) - trial.get(Calendar.DATE)) == 1) {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                        modifyTime = "昨天 " + sdf.format(trialTime).toString();
                    } else {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                        modifyTime = "今天 " + sdf.format(trialTime).toString();
                    }
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
                    modifyTime = sdf.format(trialTime).toString();
                }
            }
        }
        return modifyTime;
    }


    /**
     * 将yyyy-MM-dd HH:mm:ss格式时间转换成时间对象
     */
    @SuppressLint("SimpleDateFormat")
    public static Date parseDate(String time) {
        // Null, empty or unparseable input yields the current time.
        Date date = new Date(System.currentTimeMillis());
        if (time != null && !"".equals(time)) {
            try {
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
            } catch (ParseException e) {
                LogUtil.exception(e);
            }
        }
        return date;
    }

    /**
     * 将yyyy-MM-dd HH:mm:ss格式时间转换成yyyy-MM-dd日期格式
     */
    @SuppressLint("SimpleDateFormat")
    public static String getFormatTimeForDay(String time) {
        // Returns an empty string when time does not parse.
        String timeResult = "";

        SimpleDateFormat df_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat df_day = new SimpleDateFormat("yyyy-MM-dd");

        Date lastDay;
        try {
            lastDay = df_date.parse(time);
            timeResult = df_day.format(lastDay);
        } catch (ParseException e) {
            LogUtil.exception(e);
        }
        return timeResult;
    }

    /**
     * 将yyyy-MM-dd HH:mm:ss格式时间解析后按同一格式重新格式化
     */
    @SuppressLint("SimpleDateFormat")
    public static String getFormatTimeForAMPM(String time) {
        String timeResult = "";

        // Parsing and then formatting with the same lenient pattern normalizes the text; for
        // example, a time part 9:3:7 comes back as 09:03:07.
        SimpleDateFormat df_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Date date = df_date.parse(time);
            timeResult = df_date.format(date);
        } catch (ParseException e) {
            LogUtil.exception(e);
        }
        return timeResult;
    }

    /**
     * 判断两个时间是否在同一天 true : 同一天 false:不同天
     */
    @SuppressLint("SimpleDateFormat")
    public static boolean JudgeChatTimeInFiveDay(String lastMsgTime,
                                                 String thisMsgTime) {
        // True only when both strings parse and fall on the same calendar day, compared as
        // yyyy-MM-dd strings; a parse failure gives false.
        SimpleDateFormat df_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat df_day = new SimpleDateFormat("yyyy-MM-dd");
        Date lastDay;
        Date nextDay;
        try {
            lastDay = df_date.parse(lastMsgTime);
            nextDay = df_date.parse(thisMsgTime);

            String lastDayStr = df_day.format(lastDay);
            String nextDayStr = df_day.format(nextDay);
            if (lastDayStr.equals(nextDayStr)) {
                return true;
            }

        } catch (ParseException e) {
            LogUtil.exception(e);
        }
        return false;
    }

    /**
     * 判断两个时间间隔是否在一分钟内 true : 是 false:否
     */
    public static boolean JudgeChatTimeInFiveMinutes(String lastMsgTime,
                                                     String thisMsgTime) {
        // True when thisMsgTime is at most 60000 ms after lastMsgTime. On the same day, 10:00:00
        // then 10:01:00 gives true, and 10:00:00 then 10:01:01 gives false. A thisMsgTime earlier
        // than lastMsgTime gives a negative gap and also returns true.
        Date lastTime = new Date();
        Date thisTime = new Date();
        long lastTimeL, thisTimeL;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            lastTimeL = formatter.parse(lastMsgTime).getTime();
            thisTimeL = formatter.parse(thisMsgTime).getTime();

            // The Date objects built above are overwritten here, so their initial current-time
            // values do not reach the result.
            lastTime.setTime(lastTimeL);
            thisTime.setTime(thisTimeL);

            long difference = 60000L;
            if (thisTime.getTime() - lastTime.getTime() <= difference) {
                return true;
            }

        } catch (ParseException e) {
            LogUtil.exception(e);
        }
        return false;
    }
}
