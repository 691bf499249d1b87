/*
 * Stand-in for the haibuzou date picker (com.haibuzou.datepicker), which no registry serves. Small
 * working replacement: a month view that lays out the days of a month, moves between months and
 * reports the chosen day.
 */
package com.haibuzou.datepicker.calendar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.haibuzou.datepicker.calendar.cons.DPMode;

import java.util.Calendar;
import java.util.Locale;

/**
 * One month as a grid: a row of weekday names (Sunday first), then up to six weeks of days. A
 * tap on a day chooses it; a fling to the left shows the next month, to the right the previous
 * one. Only the day numbers are drawn (no festival names).
 */
public class MonthView extends View {

    /** Hears the month change: year, month (1 to 12) and the chosen day in it ("" if none). */
    public interface OnDateChangeListener {
        void onDateChange(int year, int month, String chooseDay);
    }

    /** Hears a day chosen, as "yyyy.MM.dd". */
    public interface OnDatePickedListener {
        void onDatePicked(String date);
    }

    private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };
    private static final int COLOR_TEXT = Color.rgb(51, 51, 51);
    private static final int COLOR_WEEKEND = Color.rgb(153, 153, 153);
    private static final int COLOR_CHOSEN = Color.rgb(214, 21, 24);

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestures;

    private DPMode mMode = DPMode.SINGLE;
    private int mYear;
    private int mMonth;
    private String mChosen;
    private boolean mFestivalDisplay = true;
    private boolean mTodayDisplay = true;
    private OnDateChangeListener mDateChangeListener;
    private OnDatePickedListener mDatePickedListener;

    public MonthView(Context context) {
        this(context, null);
    }

    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Calendar now = Calendar.getInstance();
        mYear = now.get(Calendar.YEAR);
        mMonth = now.get(Calendar.MONTH) + 1;
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                pickAt(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (Math.abs(vx) > Math.abs(vy)) {
                    if (vx < 0) {
                        showNextMonth();
                    } else {
                        showPreviousMonth();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    public void setDPMode(DPMode mode) {
        mMode = mode;
    }

    /** Shows the month (1 to 12) of the year. */
    public void setDate(int year, int month) {
        mYear = year;
        mMonth = month;
        invalidate();
    }

    /** Festival names are not drawn by this replacement; the flag is kept. */
    public void setFestivalDisplay(boolean display) {
        mFestivalDisplay = display;
    }

    /** Whether today is marked with a ring. */
    public void setTodayDisplay(boolean display) {
        mTodayDisplay = display;
        invalidate();
    }

    public void setOnDateChangeListener(OnDateChangeListener listener) {
        mDateChangeListener = listener;
    }

    public void setOnDatePickedListener(OnDatePickedListener listener) {
        mDatePickedListener = listener;
    }

    public void showNextMonth() {
        moveMonths(1);
    }

    public void showPreviousMonth() {
        moveMonths(-1);
    }

    private void moveMonths(int by) {
        int m = mYear * 12 + (mMonth - 1) + by;
        mYear = m / 12;
        mMonth = m % 12 + 1;
        invalidate();
        if (mDateChangeListener != null) {
            String prefix = String.format(Locale.US, "%04d.%02d.", mYear, mMonth);
            mDateChangeListener.onDateChange(mYear, mMonth,
                    mChosen != null && mChosen.startsWith(prefix) ? mChosen : "");
        }
    }

    /** Weekday column (0 = Sunday) of the month's first day. */
    private int firstColumn() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(mYear, mMonth - 1, 1);
        return c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    private int daysInMonth() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(mYear, mMonth - 1, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private String format(int day) {
        return String.format(Locale.US, "%04d.%02d.%02d", mYear, mMonth, day);
    }

    private float cellWidth() {
        return getWidth() / 7f;
    }

    private float cellHeight() {
        return getHeight() / 7f;
    }

    private void pickAt(float x, float y) {
        int row = (int) (y / cellHeight()) - 1;
        int col = (int) (x / cellWidth());
        if (row < 0 || col < 0 || col > 6) {
            return;
        }
        int day = row * 7 + col - firstColumn() + 1;
        if (day < 1 || day > daysInMonth()) {
            return;
        }
        if (mMode == DPMode.SINGLE) {
            mChosen = format(day);
            invalidate();
            if (mDatePickedListener != null) {
                mDatePickedListener.onDatePicked(mChosen);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getResources().getDisplayMetrics().widthPixels : MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : w * 6 / 7;
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cw = cellWidth();
        float ch = cellHeight();
        mTextPaint.setTextSize(Math.min(cw, ch) * 0.4f);
        float baseline = (ch - mTextPaint.ascent() - mTextPaint.descent()) / 2f;
        for (int i = 0; i < 7; i++) {
            mTextPaint.setColor(i == 0 || i == 6 ? COLOR_WEEKEND : COLOR_TEXT);
            canvas.drawText(WEEK[i], cw * i + cw / 2f, baseline, mTextPaint);
        }
        Calendar now = Calendar.getInstance();
        String today = String.format(Locale.US, "%04d.%02d.%02d", now.get(Calendar.YEAR),
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        int first = firstColumn();
        int days = daysInMonth();
        float radius = Math.min(cw, ch) * 0.42f;
        for (int day = 1; day <= days; day++) {
            int cell = first + day - 1;
            float cx = cw * (cell % 7) + cw / 2f;
            float top = ch * (cell / 7 + 1);
            String date = format(day);
            boolean chosen = date.equals(mChosen);
            if (chosen) {
                mMarkPaint.setStyle(Paint.Style.FILL);
                mMarkPaint.setColor(COLOR_CHOSEN);
                canvas.drawCircle(cx, top + ch / 2f, radius, mMarkPaint);
            } else if (mTodayDisplay && date.equals(today)) {
                mMarkPaint.setStyle(Paint.Style.STROKE);
                mMarkPaint.setStrokeWidth(Math.max(1f, radius / 12f));
                mMarkPaint.setColor(COLOR_CHOSEN);
                canvas.drawCircle(cx, top + ch / 2f, radius, mMarkPaint);
            }
            int col = cell % 7;
            mTextPaint.setColor(chosen ? Color.WHITE : (col == 0 || col == 6 ? COLOR_WEEKEND : COLOR_TEXT));
            canvas.drawText(String.valueOf(day), cx, top + baseline, mTextPaint);
        }
    }
}
