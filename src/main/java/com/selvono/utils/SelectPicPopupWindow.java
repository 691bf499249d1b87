/*
 * A bottom popup menu that fills the screen width and holds seven buttons. Which buttons show
 * depends on the Type string, and every button reports to the single click listener passed in. A
 * release above the top of the pop_layout view dismisses the popup.
 */
package com.selvono.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.panda.safe.R;

/*
 * 自定义一个仿ios底部分享菜单
 */
public class SelectPicPopupWindow extends PopupWindow {
	
	/**
	 * Every button gets the same listener, so the listener has to tell them apart by view id.
	 */
	private Button btn_turn_activity, btn_set_task, btn_delete_crm,
	btn_later_crm, btn_editing_crm,btn_over_crm,btn_progress_crm;
	private View mMenuView;	
	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick,String Type) {
		super(context);
		
		//获取一个inflater，用来加载布局
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the root's layout size is ignored; the width and height
		// are set on the window below.
		mMenuView = inflater.inflate(R.layout.popwindow, null);
		// 找到控制组件学对象
		btn_turn_activity = (Button) mMenuView
				.findViewById(R.id.turn_activity);
		btn_set_task = (Button) mMenuView
				.findViewById(R.id.set_task);
		btn_delete_crm   = (Button) mMenuView
				.findViewById(R.id.delete_crm);
		btn_later_crm = (Button) mMenuView
				.findViewById(R.id.later_crm);
		btn_editing_crm  = (Button) mMenuView
				.findViewById(R.id.editing_crm);
		btn_over_crm = (Button)mMenuView.findViewById(R.id.over);
		btn_progress_crm = (Button)mMenuView.findViewById(R.id.progress);
		// Type must not be null. "任务" leaves only over and progress. "活动" and "生日" leave delete
		// and editing. "日程" hides over and progress, leaving five. Any other value shows all
		// seven.
		if(Type.equals("任务")){
			btn_turn_activity.setVisibility(View.GONE);
			btn_later_crm.setVisibility(View.GONE);
			btn_set_task.setVisibility(View.GONE);
			btn_delete_crm.setVisibility(View.GONE);
			btn_editing_crm.setVisibility(View.GONE);
		}else if(Type.equals("活动")||Type.equals("生日")){
			btn_turn_activity.setVisibility(View.GONE);
			btn_later_crm.setVisibility(View.GONE);
			btn_set_task.setVisibility(View.GONE);
			btn_over_crm.setVisibility(View.GONE);
			btn_progress_crm.setVisibility(View.GONE);
		}else if(Type.equals("日程")){
			btn_over_crm.setVisibility(View.GONE);
			btn_progress_crm.setVisibility(View.GONE);	
		}

		// Hidden buttons still get the listener, but GONE views receive no clicks.
		btn_progress_crm.setOnClickListener(itemsOnClick);
		// 设置按钮监听
		btn_turn_activity.setOnClickListener(itemsOnClick);
		btn_set_task.setOnClickListener(itemsOnClick);
		btn_delete_crm.setOnClickListener(itemsOnClick);
		btn_later_crm.setOnClickListener(itemsOnClick);
		btn_editing_crm.setOnClickListener(itemsOnClick);
		btn_over_crm.setOnClickListener(itemsOnClick);
	
		// 设置SelectPicPopupWindow的View
		this.setContentView(mMenuView);
		// 设置SelectPicPopupWindow弹出窗体的宽
		this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		// 设置SelectPicPopupWindow弹出窗体的高
		this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		// 设置SelectPicPopupWindow弹出窗体可点击
		this.setFocusable(true);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置SelectPicPopupWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			// pop_layout's top and the event's y are both in mMenuView coordinates. With top 600,
			// a release at y=300 dismisses and one at y=700 does not. Returning true consumes
			// every touch on the root.
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});

	}
}
