/*
 * Shows a list of today's schedule rows, held as JSONObjects, and a grid of shortcut functions,
 * and sends user actions on them to a WorkPresenter. onActivityCreated finds the views, builds the
 * presenter and the list, and then asks the presenter for shortcuts and today's schedule. The
 * presenter answers through the IWorkView callbacks (initTabFunction, refreshCalenderSchedule,
 * setCalenderScheduleSelection, refreshCalender). Tapping a row opens a bundled local HTML page in
 * WebViewActivity, chosen by the row's scheduleTypeName. Swiping a row opens an action popup whose
 * buttons delete, postpone through a month-calendar popup, edit, convert or finish the row.
 * EventBus string messages reload the schedule or re-read the shortcuts while the view exists.
 */
package com.selvono.app.main.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.selvono.adapter.CalendarAdapt;
import com.selvono.app.main.presenter.BasePresenter;
import com.selvono.app.main.presenter.WorkPresenter;
import com.selvono.app.other.MycalendarActivity;
import com.selvono.app.other.WebViewActivity;
import com.selvono.entity.ModuleFunc;
import com.selvono.net.FilePathUtils;
import com.selvono.utils.SelectPicPopupWindow;
import com.selvono.utils.ToastUtil;
import com.selvono.utils.Util;
import com.selvono.widget.UseFuctionPopView;
import com.haibuzou.datepicker.calendar.cons.DPMode;
import com.haibuzou.datepicker.calendar.views.MonthView;
import com.panda.safe.R;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Implements IWorkView so the presenter can push results back. It also handles clicks on two
 * header controls and listens for month changes and date picks on the calendar in the postpone
 * popup.
 */
public class WorkFragment extends Fragment
        implements IWorkView, View.OnClickListener, MonthView.OnDatePickedListener, MonthView.OnDateChangeListener {

    /**
     * Built once in initPopView and reused for every show. When event "2" arrives it also supplies
     * the new shortcut list.
     */
    private UseFuctionPopView mAddSuePopupWindow;
    /**
     * Anchor view that the shortcut popup is shown against.
     */
    private View mTopView;
    /**
     * Null until initTabFunction runs. The grid adapter holds this same list, so later changes are
     * made in place and followed by notifyDataSetChanged.
     */
    private List<ModuleFunc> mTabFuncs;
    private GridView mOftenGridView;

    private WorkPresenter mWorkPresenter;
    /**
     * Shared by reference with CalendarAdapt and never reassigned, only cleared, refilled or
     * trimmed. Indexes into it are one less than list view positions because of the header view.
     */
    private List<JSONObject> mCalendarData = new ArrayList<>();
    private SwipeMenuListView mCalendarListView;
    private CalendarAdapt mCalendarAdapter;
    private MainMoreAdapter mMoreAdapter;

    /**
     * Visible only when the schedule is empty. It also serves as the anchor window for both bottom
     * popups.
     */
    private ImageView mNullDataView;

//--------------------------------------popWindow-----------------
    private PopupWindow mPopupWindow_rili;
    /**
     * Captured each time the postpone popup opens, so the calendar starts at the current month.
     */
    private Calendar now;
    /**
     * Title of the postpone calendar, kept as year, a dot and a two-digit month.
     */
    private TextView titleTxt_rili;

    /**
     * Id of the row being postponed. It is set when the postpone button is pressed and read later
     * in onDatePicked.
     */
    private String rili_id ;

//--------------------------------------------------生命周期-------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.activity_tab_work, container, false);
        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Views are looked up through the activity rather than the inflated view, so this has to
        // wait until the fragment's view is in the activity hierarchy. It must also run before
        // initCalenderList, which uses mCalendarListView.
        initView();
        // The presenter is created before the two requests below and before any listener that
        // calls it can fire.
        mWorkPresenter = new WorkPresenter(this);
        initCalenderList();
        mWorkPresenter.getTabFunction();
        mWorkPresenter.getTodaySchedule();
        // Registered last and unregistered in onDestroyView, so events are only delivered while
        // the views used by the handler exist.
        EventBus.getDefault().register(this);
    }
    @Override
    public void onDestroyView(){
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onMessageEvent(String result) {
        if("1".equals(result)) {
            mWorkPresenter.getTodaySchedule();
        }else if("2".equals(result)){
            // Clears and refills instead of reassigning, because MainMoreAdapter keeps a reference
            // to this list.
            mTabFuncs.clear();
            mTabFuncs.addAll(mAddSuePopupWindow.getTabFunctions());
            mMoreAdapter.notifyDataSetChanged();
        }
    }
    @Override
    public Context getContext() {
        // Returns the host activity, which is null while the fragment is detached.
        return getActivity();
    }
//----------------------------------------------VIEW---------------------------------
    private void initView(){
        mTopView = getActivity().findViewById(R.id.work_top_view);
        mNullDataView = (ImageView)getActivity().findViewById(R.id.work_tag_view);
        mOftenGridView = (GridView) getActivity().findViewById(R.id.nihao);
        mCalendarListView = (SwipeMenuListView)getActivity().findViewById(R.id.date_list);
        getActivity().findViewById(R.id.chang_image_layout).setOnClickListener(this);
        getActivity().findViewById(R.id.select_calender_txt).setOnClickListener(this);
        // The popup is created here once and then shown and hidden many times.
        initPopView();

        // post runs after layout, so the grid's left and top are measured values. They are only
        // logged.
        mOftenGridView.post(new Runnable() {
			@Override
			public void run() {
				Log.e("mOftenGridView", mOftenGridView.getLeft()+"--");
				Log.e("mOftenGridView", mOftenGridView.getTop()+"--");
			}
		});
    }

    @SuppressLint("NewApi")
    private void initPopView() {
        mAddSuePopupWindow = new UseFuctionPopView(getActivity());
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.chang_image_layout:
                // Until initTabFunction has run, mTabFuncs is null and a tap here does nothing.
                if(mTabFuncs != null){
                    mAddSuePopupWindow.show(mTopView , mTabFuncs);
                }
                break;
            case R.id.select_calender_txt:
                startActivity(new Intent(getActivity(), MycalendarActivity.class));
                break;
        }
    }
    /**
     * Reports false when the popup has not been created yet.
     */
    public boolean isShowPopView() {return null == mAddSuePopupWindow ? false : mAddSuePopupWindow.isShowing();}
    public void hidePopView() {
        if(null != mAddSuePopupWindow) {
            mAddSuePopupWindow.hide();
        }
    }
//-------------------------------------------------日程列表----------------------------------------

    private void initCalenderList(){
        // Header and footer are added before setAdapter. The header makes every list position one
        // higher than the matching index in mCalendarData, which is why the swipe and selection
        // code shift by one.
        View mView = View.inflate(getActivity(), R.layout.listview_footerview, null);
        mCalendarListView.addFooterView(mView);
        View mmView = View.inflate(getActivity(), R.layout.listview_handerview, null);
        mCalendarListView.addHeaderView(mmView);

        // The adapter reads mCalendarData directly, so changes to that list only need
        // notifyDataSetChanged.
        mCalendarAdapter = new CalendarAdapt(mCalendarData, getActivity());
        mCalendarListView.setAdapter(mCalendarAdapter);
//创建SwipeMenuCreator对象用于创建菜单
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "open" item
                SwipeMenuItem openItem = new SwipeMenuItem(getActivity().getApplicationContext());
                // set item background
                openItem.setBackground(new ColorDrawable(Color.rgb(221,221,221)));
                // set item width
                openItem.setWidth(Util.dip2px(getActivity(), 100));
                // set item title
                openItem.setTitle(getActivity().getResources().getString(R.string.edit));
                // set item title fontsize
                openItem.setTitleSize(13);
                // set item title font color
                openItem.setTitleColor(Color.rgb(51,51,51));
                // set a icon
                openItem.setIcon(R.drawable.ic_list_edit);
                // add to menu
                menu.addMenuItem(openItem);
            }
        };

// set creator
        mCalendarListView.setMenuCreator(creator);

// listener item click event
        mCalendarListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            // Taps on the swipe item do nothing. Row actions come from the popup that opens when a
            // swipe starts.
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
            }
        });

// set SwipeListener
        mCalendarListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            // A new action popup is built for the row as soon as a swipe begins, without waiting
            // for the swipe to finish.
            @Override
            public void onSwipeStart(int position) {
            	// the list has a header view, so shift the position by one
            	initPopuWindow(position -1);            	
            }

            @Override
            public void onSwipeEnd(int position) {
            }
        });

// item click opens the detail page
        mCalendarListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {

                // getItemAtPosition goes through the list's header-aware wrapper, so the raw
                // position is used here. Header and footer were added without data, so taps on
                // them give null and are skipped below.
                JSONObject jsonObject_chose = (JSONObject) parent.getItemAtPosition(position);
                if (jsonObject_chose != null) {
                    // optString returns an empty string when the row has no id.
                    String id = jsonObject_chose.optString("id");

                    // This object holds only the row id, e.g. {"id":"42"}. It goes as "param",
                    // so the page runs goScheduleDetail({"id":"42"}).
                    JSONObject jsonObject_id = new JSONObject();
                    try {
                        jsonObject_id.put("id", id);
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                    // The type name chooses the bundle and route. A type that matches none of the
                    // four names compared below does nothing.
                    String type = jsonObject_chose.optString("scheduleTypeName");

                    // Two type names share the "schedule" bundle. The page opens only when
                    // onClickFunction returns true for that bundle key.
                    if (type.equals("\u751f\u65e5") || type.equals("\u65e5\u7a0b")) {
                        String key = "schedule";
                        boolean success = mWorkPresenter.onClickFunction(getActivity(), key, BasePresenter.FUNCTIONTYPE.other);
                        if (success) {
                            String zipFileName = "schedule";
                            String path = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + zipFileName + "/index.html";
                            Intent intent_rili = new Intent(getActivity(), WebViewActivity.class);
                            if (type.equals("\u65e5\u7a0b")) {
                                // The id goes into the hash route, so id 42 gives
                                // .../schedule/index.html#!/scheduleDetail/42, and the other
                                // schedule type goes to birthdayDetail.
                                path = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + zipFileName + "/index.html#!/scheduleDetail/" + id;
                                intent_rili.putExtra("sCallback", "goScheduleDetail");
                            } else {
                                path = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + zipFileName + "/index.html#!/birthdayDetail/" + id;
                                intent_rili.putExtra("sCallback", "goBirthdayDetail");
                                Log.e("erl", jsonObject_id.toString());
                            }
                            intent_rili.putExtra("htmlPath", "file://" + path);
                            intent_rili.putExtra("param", jsonObject_id.toString());
                            startActivity(intent_rili);
                        }
                    } else if (type.equals("\u4efb\u52a1")) {
                        String key = "taskManage";
                        boolean success = mWorkPresenter.onClickFunction(getActivity(), key, BasePresenter.FUNCTIONTYPE.other);
                        if (success) {
                            String path = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + key + "/index.html#!/nativeDetail/" + id;
                            Intent intent_tastManage = new Intent(getActivity(), WebViewActivity.class);
                            intent_tastManage.putExtra("htmlPath", "file://" + path);
                            intent_tastManage.putExtra("sCallback", "toDetail");
                            intent_tastManage.putExtra("param", jsonObject_id.toString());
                            startActivity(intent_tastManage);
                        }
                    } else if (type.equals("\u6d3b\u52a8")) {
                        String key = "activity";
                        boolean success = mWorkPresenter.onClickFunction(getActivity(), key, BasePresenter.FUNCTIONTYPE.other);
                        if (success) {
                            String path = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + key + "/index.html#!/nativeDetail/" + id;
                            Intent intent_tastManage = new Intent(getActivity(), WebViewActivity.class);
                            intent_tastManage.putExtra("htmlPath", "file://" + path);
                            intent_tastManage.putExtra("sCallback", "toDetail");
                            intent_tastManage.putExtra("param", jsonObject_id.toString());
                            startActivity(intent_tastManage);
                        }
                    }
                }
            }
        });

}
    private int chose_int;
    SelectPicPopupWindow menuWindow;
    /**
     * The data index is kept in chose_int because the popup's buttons are handled later in
     * itemsOnClick. menuWindow is replaced on every swipe.
     */
    private void initPopuWindow(int position){
        chose_int = position;
        JSONObject object= mCalendarData.get(position);
        // The row's type name is passed to the popup along with the shared click listener.
        menuWindow = new SelectPicPopupWindow(getActivity(),itemsOnClick,object.optString("scheduleTypeName"));
        menuWindow.showAtLocation(mNullDataView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
    /**
     * choseobject is the row used by edit and convert. pendingRowObject is the row that
     * refreshCalender will remove.
     */
    private JSONObject choseobject;
    private JSONObject pendingRowObject;
    // 为弹出窗口实现监听类
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {

        // The popup is dismissed first, whichever button was pressed.
        public void onClick(View v) {
            menuWindow.dismiss();

            switch (v.getId()) {
                case R.id.delete_crm:              
                    // The row object is saved before the request is sent, so refreshCalender can
                    // later remove this exact instance.
                    pendingRowObject = mCalendarData.get(chose_int);
                    String id=mCalendarData.get(chose_int).optString("id");
                    // Rows of the type routed to the activity bundle are removed with
                    // removeActivity. Every other type uses removeCalender.
                    if(mCalendarData.get(chose_int).optString("scheduleTypeName").equals("\u6d3b\u52a8")){
                        mWorkPresenter.removeActivity(id);
                    }else {
                        mWorkPresenter.removeCalender(id);   
                    }

                break;
                case R.id.later_crm:
                    // The id and row are saved before the calendar popup opens, because the picked
                    // date arrives later in onDatePicked.
                    rili_id=mCalendarData.get(chose_int).optString("id");
                    pendingRowObject = mCalendarData.get(chose_int);
                    initPopuWindow_rili();
                    break;
                // Edit chooses the bundle and route by type. The task type opens plain
                // taskManage/index.html, the activity type uses nativeEdit/1/<id>, one schedule
                // type uses scheduleEdit/<id>, and any other type falls through to
                // birthdayEdit/<id>.
                case R.id.editing_crm:
                    choseobject=mCalendarData.get(chose_int);
                    String path_edit = null;
                    String zipFileName2 = null;
                    if(choseobject.optString("scheduleTypeName").equals("\u4efb\u52a1")) {
                        zipFileName2 = "taskManage";
                        path_edit = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + zipFileName2 + "/index.html";
                    } else if(choseobject.optString("scheduleTypeName").equals("\u6d3b\u52a8")) {
                        zipFileName2 = "activity";
                        path_edit = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + zipFileName2 + "/index.html#!/nativeEdit/1/" + choseobject.optString("id");
                    } else if(choseobject.optString("scheduleTypeName").equals("\u65e5\u7a0b")) {
                        zipFileName2 = "schedule";
                        path_edit = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + zipFileName2 + "/index.html#!/scheduleEdit/" + choseobject.optString("id");
                    }else {
                        zipFileName2 = "schedule";
                        path_edit = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + zipFileName2 + "/index.html#!/birthdayEdit/" + choseobject.optString("id");
                    }

                    // Existence is checked on the bundle's index.html rather than on path_edit,
                    // because the routed path carries a "#!" fragment and no such file exists.
                    if(new File(FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + zipFileName2 + "/index.html").exists()) {
						Intent intent_edit = new Intent(getActivity(), WebViewActivity.class);
						intent_edit.putExtra("htmlPath", "file://" + path_edit);
						// In the schedule bundle the callback depends on the type. The other
						// bundles always use toEdit.
						if(zipFileName2.equals("schedule")){
                            if(choseobject.optString("scheduleTypeName").equals("\u65e5\u7a0b")) {
								intent_edit.putExtra("sCallback", "toEditSchedule");
							}else{
								intent_edit.putExtra("sCallback", "toEditBirthday");
							}
						}else {
							intent_edit.putExtra("sCallback", "toEdit");
						}
						// The whole row goes as "param", the callback's argument.
						intent_edit.putExtra("param",choseobject.toString());
						getActivity().startActivity(intent_edit);
					}else{
                        ToastUtil.showToast(getActivity(), getActivity().getResources().getString(R.string.html_address_is_null2));
					}

                    break;
                    // Convert always targets the activity bundle's nativeAdd/1/<id> route and
                    // passes the whole row as param.
                    case R.id.turn_activity:
                        choseobject=mCalendarData.get(chose_int);                       
                            String path2 = null;
                            String zipFileName = null;
                            zipFileName = "activity";
                            path2 = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + zipFileName + "/index.html#!/nativeAdd/1/" + choseobject.optString("id");

                           if(new File(FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + zipFileName + "/index.html").exists()) {
                               Intent intent_activity = new Intent(getActivity(), WebViewActivity.class);
                               intent_activity.putExtra("htmlPath", "file://" + path2);
                               intent_activity.putExtra("sCallback", "toAdd");
                               intent_activity.putExtra("param",choseobject.toString());
                               getActivity().startActivity(intent_activity);
                            }else{
                               ToastUtil.showToast(getActivity(), getActivity().getResources().getString(R.string.html_address_is_null2));
                            }
                    break;
                // Same flow for the task bundle. path_tastManage is first the plain file to check,
                // then it is replaced with the routed URL.
                case R.id.set_task:
                    choseobject=mCalendarData.get(chose_int);
                    String zipFileName_tastManage = "taskManage";
                    String path_tastManage = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + zipFileName_tastManage + "/index.html";
                    if(new File(path_tastManage).exists()) {
                        path_tastManage = FilePathUtils.getInstance().getDefaultUnzipFile() + "/" + zipFileName_tastManage + "/index.html#!/nativeAdd/1/" + choseobject.optString("id");
                        Intent intent_tastManage = new Intent(getActivity(), WebViewActivity.class);
                        intent_tastManage.putExtra("htmlPath", "file://" + path_tastManage);
                        intent_tastManage.putExtra("sCallback", "toAdd");
                        intent_tastManage.putExtra("param",choseobject.toString());
                        getActivity().startActivity(intent_tastManage);
                    }else{
                        ToastUtil.showToast(getActivity(),getActivity().getResources().getString(R.string.html_address_is_null2));
                    }
                    break;
                // pendingRowObject is set so the row can be dropped by refreshCalender, and only
                // the id is sent to over_tast.
                case R.id.over:
                    pendingRowObject = mCalendarData.get(chose_int);
                    String chose_txt=mCalendarData.get(chose_int).optString("subject");
                    String tast_id=mCalendarData.get(chose_int).optString("id");
                    mWorkPresenter.over_tast(tast_id);
                    break;
                // Sends only the row id to progress_tast.
                case R.id.progress:
                    String chose_txt_progress=mCalendarData.get(chose_int).optString("subject");
                    String tast_progress_id=mCalendarData.get(chose_int).optString("id");
                    mWorkPresenter.progress_tast(tast_progress_id);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * JSONObject does not override equals, so List.remove matches only this same instance. If
     * refreshCalenderSchedule has refilled the list since, or pendingRowObject is still null,
     * nothing is removed and the list stays as it was.
     */
    @Override
    public void refreshCalender(){
    	// Removes the row whose delete, finish or postpone request was sent last, found by
    	// reference so a later swipe does not change which row is removed.
    	mCalendarData.remove(pendingRowObject);
    	mCalendarAdapter.notifyDataSetChanged();
    }

    private void initPopuWindow_rili() {
        now = Calendar.getInstance();
        View v = getActivity().getLayoutInflater().inflate(R.layout.rili_popwindow, null);
        final MonthView monthView = (MonthView) v
                .findViewById(R.id.month_calendar);
        titleTxt_rili = (TextView) v.findViewById(R.id.rili_title_home);
        // Calendar.MONTH is zero-based, so 1 is added and months below 10 get a leading zero:
        // MONTH 2 gives a title ending ".03", MONTH 9 gives ".10".
        if (now.get(Calendar.MONTH) + 1 < 10) {
            String title = now.get(Calendar.YEAR) + ".0"
                    + (now.get(Calendar.MONTH) + 1);
            titleTxt_rili.setText(title);
        } else {
            titleTxt_rili.setText(now.get(Calendar.YEAR) + "."
                    + (now.get(Calendar.MONTH) + 1));
        }

        // Single-date selection mode. setDate takes the 1-based month computed the same way as the
        // title.
        monthView.setDPMode(DPMode.SINGLE);
        monthView.setDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        monthView.setFestivalDisplay(false);
        monthView.setTodayDisplay(true);
        monthView.setOnDateChangeListener(this);
        monthView.setOnDatePickedListener(this);

        // A translucent black background is set because, on older Android, a PopupWindow needs a
        // background drawable for outside touches to dismiss it.
        ColorDrawable dw = new ColorDrawable(0xB0000000);
        mPopupWindow_rili = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow_rili.setBackgroundDrawable(dw);
        mPopupWindow_rili.setFocusable(true);
        mPopupWindow_rili.setTouchable(true);
        mPopupWindow_rili.setOutsideTouchable(true);
        // a tap above the calendar area closes the popup
        v.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The bottom view's top is measured in the popup root's coordinates. Releasing a
                // touch above it closes the popup, and returning true consumes every touch on the
                // root.
                int height = v.findViewById(R.id.bottom).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        mPopupWindow_rili.dismiss();
                    }
                }
                return true;
            }
        });

        mPopupWindow_rili.showAtLocation(mNullDataView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onDateChange(int year, int month, String chooseDay) {
        // The month arrives 1-based here and is padded the same way as the opening title.
        if (month < 10) {
            titleTxt_rili.setText(year + ".0" + month);
        } else {
            titleTxt_rili.setText(year + "." + month);
        }
    }


    //--------------------------------日历选择日期---------------------
        @Override
    public void onDatePicked(String date) {
                  // Compares midnight of the picked day with the current time. Picking today gives
                  // a midnight earlier than now and is refused, so only later days are accepted.
                  Date d_time = new Date();
                 long at_time_now = d_time.getTime();  
                 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                 long millionSeconds = 0;
                 try {
                          // Dots are replaced with dashes to fit the yyyy-MM-dd pattern. If
                          // parsing fails, millionSeconds stays 0, which is below now, so the
                          // toast is shown.
                          millionSeconds = sdf.parse(date.replace(".","-")).getTime();//毫秒
                  } catch (ParseException e) {
                          e.printStackTrace();
                  }         

            if(millionSeconds>at_time_now){
                 // Sends the saved row id with the picked string unchanged, then closes the
                 // calendar popup. The popup stays open after a refused date.
                 mWorkPresenter.delay(rili_id,date); 
                 mPopupWindow_rili.dismiss();
                  }else{
                   Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.select_today_after), Toast.LENGTH_LONG).show();
            } 
        }


    @Override
    public void refreshCalenderSchedule(List<JSONObject> mCalendar){
        // An empty result shows the placeholder image, and any rows hide it.
        mNullDataView.setVisibility(mCalendar.size() == 0 ? View.VISIBLE : View.GONE);
        // Refilled in place so CalendarAdapt keeps seeing the same list.
        mCalendarData.clear();
        mCalendarData.addAll(mCalendar);
        mCalendarAdapter.notifyDataSetChanged();
    }

    @Override
    public void setCalenderScheduleSelection(int selection){
        // Any exception from setSelection is printed and ignored. The list has a header view,
        // so the data index is shifted by one.
        try {
            mCalendarListView.setSelection(selection + 1);
        }catch (Exception e){e.printStackTrace();}
    }
//------------------------------------------------快捷功能------------------------------------------------


    @Override
    public void initTabFunction(List<ModuleFunc> funcs) {
        // A new list is made on every call, and the adapter created below wraps that new list.
        mTabFuncs = new ArrayList<>();
        mTabFuncs.addAll(funcs);

        // fill up to four shortcuts from the stored functions
        int len = mTabFuncs.size();
        // Example: with 1 function and 6 stored, 3 stored ones are added. With 1 function and 2
        // stored, both are added. Stored rows with status PUBLICPACKAGE and functions already shown
        // are left out, and the rest are taken in fsid order.
        if(len < 4) {
            // Queried from the local LitePal store on each call, excluding PUBLICPACKAGE rows and
            // ordered by fsid.
            List<ModuleFunc> drags = DataSupport.where("status != ?", "PUBLICPACKAGE").order("fsid asc").find(ModuleFunc.class);
            for(int i=0; i<drags.size() && mTabFuncs.size() < 4; i++){
                boolean shown = false;
                for(ModuleFunc func : mTabFuncs){
                    // Functions are matched by key, so a stored row is skipped if any shortcut
                    // already shown has the same key.
                    shown = shown || func.getKey().equals(drags.get(i).getKey());
                }
                if(!shown){
                    mTabFuncs.add(drags.get(i));
                }
            }
        }

        // The adapter and the item click listener are replaced on every call.
        mMoreAdapter = new MainMoreAdapter(getActivity(), mTabFuncs, R.layout.item_module_func);
        mOftenGridView.setAdapter(mMoreAdapter);
        mOftenGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                            long arg3) {
                        ModuleFunc func = (ModuleFunc) arg0.getItemAtPosition(arg2);
                        // Shortcut taps pass the whole ModuleFunc with type main, while row taps
                        // pass a bundle key string with type other.
                        mWorkPresenter.onClickFunction(getActivity(), func, BasePresenter.FUNCTIONTYPE.main);

                     }
                });
    }





}
