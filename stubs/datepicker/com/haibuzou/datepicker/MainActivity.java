/*
 * Stand-in for the haibuzou date picker's screen (com.haibuzou.datepicker.MainActivity), which no
 * registry serves. Small working replacement: a month view with the month's title and arrows to
 * the months before and after, over a list of the chosen day's entries (filled by subclasses).
 */
package com.haibuzou.datepicker;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.haibuzou.datepicker.calendar.cons.DPMode;
import com.haibuzou.datepicker.calendar.views.MonthView;
import com.panda.safe.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * The calendar screen. Its layout holds back_calendar, calendar_add, the month view, the list
 * data_calendar and the empty-list view data_calendar_img; a chosen day goes to onDatePicked.
 */
public class MainActivity extends Activity implements MonthView.OnDatePickedListener,
        MonthView.OnDateChangeListener {

    private TextView mMonthTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dp_activity_calendar);
        mMonthTitle = (TextView) findViewById(R.id.dp_month_title);
        final MonthView monthView = (MonthView) findViewById(R.id.dp_month_view);
        Calendar now = Calendar.getInstance();
        monthView.setDPMode(DPMode.SINGLE);
        monthView.setDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        monthView.setTodayDisplay(true);
        monthView.setOnDatePickedListener(this);
        monthView.setOnDateChangeListener(this);
        onDateChange(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, "");
        findViewById(R.id.dp_prev_month).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthView.showPreviousMonth();
            }
        });
        findViewById(R.id.dp_next_month).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthView.showNextMonth();
            }
        });
    }

    @Override
    public void onDateChange(int year, int month, String chooseDay) {
        mMonthTitle.setText(String.format(Locale.US, "%04d.%02d", year, month));
    }

    /** A day was chosen, as "yyyy.MM.dd"; subclasses load its entries. */
    @Override
    public void onDatePicked(String date) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
