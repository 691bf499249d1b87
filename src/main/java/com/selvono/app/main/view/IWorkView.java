/*
 * Workbench-page operations that WorkPresenter calls: calendar refresh, schedule list and
 * selection, and the tab's function shortcuts.
 */
package com.selvono.app.main.view;

import android.content.Context;

import com.selvono.entity.ModuleFunc;

import org.json.JSONObject;

import java.util.List;

/**
 * 工作台页：WorkPresenter 回调的视图操作
 */
public interface IWorkView {

    Context getContext();

    void refreshCalender();

    void refreshCalenderSchedule(List<JSONObject> list);

    void setCalenderScheduleSelection(int position);

    void initTabFunction(List<ModuleFunc> funcs);
}
