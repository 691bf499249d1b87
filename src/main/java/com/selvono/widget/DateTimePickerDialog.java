/*
 * Holds the chosen date and time in a five-slot array indexed year to minute, month 1-based; the
 * constructor fills it and the bounds from strings, limit keeps it in range, and the pickers write
 * into it on each change and are then refreshed from it. The pickers exist only after showOnMain
 * runs, so updatePickers must not be called earlier. Fields missing from the format are neither
 * shown nor compared but still carry values taken from the current time.
 */
package com.selvono.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.panda.safe.R;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间选择框（网页 setKndTime 使用）。
 * format 与各时间都用 '-' 分隔（如 yyyy-MM-dd HH-mm、yyyy-MM、MM-dd、HH-mm、yyyy），只显示格式中有的项；
 * 选择被限制在 minTime..maxTime 之间（为空则不限），分钟按 minuteStep 取整。
 * 可在任意线程创建和 show()，对话框总在主线程显示；确定后回调的 month 从 1 开始。
 */
public class DateTimePickerDialog {

	/**
	 * Index into mValue, mMin, mMax, mShown and mPickers, in the same order as FIELDS and the
	 * layout ids.
	 */
	private static final int YEAR = 0, MONTH = 1, DAY = 2, HOUR = 3, MINUTE = 4;
	private static final String[] FIELDS = {"yyyy", "MM", "dd", "HH", "mm"};

	private final Context mContext;
	private final OnDateTimeSetListener mListener;
	private final boolean[] mShown = new boolean[5];
	private final int mStep;
	private final int[] mValue = new int[5];
	private final int[] mMin;
	private final int[] mMax;
	private final String mFormat;
	private final NumberPicker[] mPickers = new NumberPicker[5];
	private AlertDialog mDialog;

	public DateTimePickerDialog(Context context, String format, String initTime, String maxTime, String minTime,
			int minuteStep, OnDateTimeSetListener listener) {
		mContext = context;
		mListener = listener;
		// Steps outside 2..59 fall back to 1, so every later division by the step has a non-zero
		// divisor.
		mStep = minuteStep > 1 && minuteStep < 60 ? minuteStep : 1;
		boolean any = false;
		for (int i = 0; i < 5; i++) {
			// A substring test: "yyyy-MM" shows year and month only, while a null or token-less
			// format switches to the full default format.
			mShown[i] = format != null && format.contains(FIELDS[i]);
			any |= mShown[i];
		}
		if (!any) {
			format = "yyyy-MM-dd HH-mm";
			for (int i = 0; i < 5; i++) {
				mShown[i] = true;
			}
		}
		// mFormat must be set before the parse calls below, which build their formatter from it.
		mFormat = format;
		Calendar now = Calendar.getInstance();
		mValue[YEAR] = now.get(Calendar.YEAR);
		mValue[MONTH] = now.get(Calendar.MONTH) + 1;
		mValue[DAY] = now.get(Calendar.DAY_OF_MONTH);
		mValue[HOUR] = now.get(Calendar.HOUR_OF_DAY);
		mValue[MINUTE] = now.get(Calendar.MINUTE);
		int[] init = parse(initTime);
		if (init != null) {
			for (int i = 0; i < 5; i++) {
				if (mShown[i]) {
					mValue[i] = init[i];
				}
			}
		}
		mMin = parse(minTime);
		mMax = parse(maxTime);
		// Floors to the step: minute 47 with step 15 becomes 45.
		mValue[MINUTE] = mValue[MINUTE] / mStep * mStep;
		limit();
	}

	/** 按 format 解析，得到 {年, 月(1..12), 日, 时, 分}；空串或格式不符时返回 null */
	private int[] parse(String time) {
		if (TextUtils.isEmpty(time)) {
			return null;
		}
		// Non-lenient parsing with a ParsePosition returns null instead of throwing on bad input;
		// fields absent from the format take the epoch's values, which compare ignores.
		SimpleDateFormat sdf = new SimpleDateFormat(mFormat);
		sdf.setLenient(false);
		Date date = sdf.parse(time.trim(), new ParsePosition(0));
		if (date == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
	}

	/** 只比较格式中显示的项 */
	private int compare(int[] a, int[] b) {
		for (int i = 0; i < 5; i++) {
			if (mShown[i] && a[i] != b[i]) {
				// Compares field by field from year down, so with format HH-mm, 09:30 is before
				// 10:00 at the hour.
				return a[i] < b[i] ? -1 : 1;
			}
		}
		return 0;
	}

	private void copyShown(int[] from) {
		for (int i = 0; i < 5; i++) {
			if (mShown[i]) {
				mValue[i] = from[i];
			}
		}
	}

	private int daysInMonth() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(mValue[YEAR], mValue[MONTH] - 1, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/** 把当前值修正到合法日期、min..max 之间和分钟步长上 */
	private void limit() {
		// Clamps the day first, so the 31st moved into February becomes the 28th or 29th before
		// the bounds are checked.
		mValue[DAY] = Math.min(mValue[DAY], daysInMonth());
		if (mMin != null && compare(mValue, mMin) < 0) {
			copyShown(mMin);
		}
		if (mMax != null && compare(mValue, mMax) > 0) {
			copyShown(mMax);
		}
		if (mValue[MINUTE] % mStep != 0) {
			int floor = mValue[MINUTE] / mStep * mStep;
			mValue[MINUTE] = floor;
			// If flooring drops below the minimum, rounds up instead when that stays within the
			// hour: step 15 and minimum 10:20 give 10:15, then 10:30.
			if (mMin != null && compare(mValue, mMin) < 0 && floor + mStep <= 59) {
				mValue[MINUTE] = floor + mStep;
			}
		}
	}

	/** 显示对话框；不在主线程时转到主线程 */
	public void show() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			showOnMain();
		} else {
			// A Handler on the main looper queues the work, so the dialog is built and shown on
			// the main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					showOnMain();
				}
			});
		}
	}

	private void showOnMain() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.common_b_datetime_picker, null);
		int[] ids = {R.id.dtp_year, R.id.dtp_month, R.id.dtp_day, R.id.dtp_hour, R.id.dtp_minute};
		NumberPicker.OnValueChangeListener onChange = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				for (int i = 0; i < 5; i++) {
					if (mShown[i]) {
						// Reads every shown picker, not just the one that moved, so the array
						// matches the screen before limit corrects it; the minute picker holds a
						// step index, not a minute.
						mValue[i] = i == MINUTE ? mPickers[i].getValue() * mStep : mPickers[i].getValue();
					}
				}
				limit();
				updatePickers();
			}
		};
		for (int i = 0; i < 5; i++) {
			mPickers[i] = (NumberPicker) view.findViewById(ids[i]);
			mPickers[i].setVisibility(mShown[i] ? View.VISIBLE : View.GONE);
			// Keeps each picker's own text field from taking focus, so values change by scrolling
			// only.
			mPickers[i].setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			mPickers[i].setOnValueChangedListener(onChange);
		}
		Calendar now = Calendar.getInstance();
		// Without a shown bound the range is 100 years either side of the earlier or later of the
		// value and now: value 2030 and now 2025 give 1925..2130.
		mPickers[YEAR].setMinValue(mMin != null && mShown[YEAR] ? mMin[YEAR] : Math.min(mValue[YEAR], now.get(Calendar.YEAR)) - 100);
		mPickers[YEAR].setMaxValue(mMax != null && mShown[YEAR] ? mMax[YEAR] : Math.max(mValue[YEAR], now.get(Calendar.YEAR)) + 100);
		mPickers[MONTH].setMinValue(1);
		mPickers[MONTH].setMaxValue(12);
		mPickers[DAY].setMinValue(1);
		mPickers[HOUR].setMinValue(0);
		mPickers[HOUR].setMaxValue(23);
		// One entry per step within the hour: step 15 gives 00, 15, 30, 45, and index i stands for
		// minute i times the step.
		String[] minutes = new String[(59 / mStep) + 1];
		for (int i = 0; i < minutes.length; i++) {
			minutes[i] = String.format("%02d", i * mStep);
		}
		mPickers[MINUTE].setMinValue(0);
		mPickers[MINUTE].setMaxValue(minutes.length - 1);
		mPickers[MINUTE].setDisplayedValues(minutes);
		updatePickers();
		mDialog = new AlertDialog.Builder(mContext)
				.setTitle(text())
				.setView(view)
				.setPositiveButton(R.string.common_b_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mListener != null) {
							// Reports the array as it stands, including the values of hidden
							// fields.
							mListener.onDateTimeSet(mValue[YEAR], mValue[MONTH], mValue[DAY], mValue[HOUR], mValue[MINUTE]);
						}
					}
				})
				.setNegativeButton(R.string.common_b_cancel, null)
				.create();
		mDialog.show();
	}

	private void updatePickers() {
		// Sets the day maximum before the values so the day lies in range for the current month.
		mPickers[DAY].setMaxValue(daysInMonth());
		for (int i = 0; i < 5; i++) {
			mPickers[i].setValue(i == MINUTE ? mValue[i] / mStep : mValue[i]);
		}
		// Still null during the first call from showOnMain, when the builder takes the title from
		// text() instead.
		if (mDialog != null) {
			mDialog.setTitle(text());
		}
	}

	/** 当前选择按 format 显示（'-' 分隔的时分显示为 ':'） */
	private String text() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(mValue[YEAR], mValue[MONTH] - 1, mValue[DAY], mValue[HOUR], mValue[MINUTE]);
		// Swaps "HH-mm" for "HH:mm" for display only; parsing still expects the dash form.
		return new SimpleDateFormat(mFormat.replace("HH-mm", "HH:mm")).format(c.getTime());
	}

	public interface OnDateTimeSetListener {
		void onDateTimeSet(int year, int month, int day, int hourOfDay, int minute);
	}
}
