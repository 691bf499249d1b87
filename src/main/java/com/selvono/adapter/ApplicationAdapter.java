/*
 * Binds each module to a row showing its title and a nested grid of its functions, and sends a tap
 * on any grid cell to the presenter as a main-type function click. setScrollState decides whether
 * binding builds a fresh grid adapter.
 */
package com.selvono.adapter;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.selvono.adapter.base.CommonAdapter;
import com.selvono.adapter.base.ViewHolder;
import com.selvono.app.main.presenter.BasePresenter;
import com.selvono.app.main.presenter.MainPresenter;
import com.selvono.app.main.view.MainMoreAdapter;
import com.selvono.entity.ModuleFunc;
import com.panda.safe.R;

import java.util.List;

/**
 * @类名 ApplicationAdapter
 * @功能 更多模块——第一级
 */
public class ApplicationAdapter extends CommonAdapter<com.selvono.entity.Module>{

	/**
	 * When false, convert leaves the grid's current adapter in place, so a reused row keeps the
	 * functions it showed before.
	 */
	private boolean scrollState = true;
	private MainPresenter mMainPresenter;
	
	public ApplicationAdapter(Context context, List<com.selvono.entity.Module> mDatas, int itemLayoutId){
		super(context, mDatas, itemLayoutId);
		// One presenter, created with a null argument, serves the click listeners of every row.
		mMainPresenter = new MainPresenter(null);
	}
	
	public void setScrollState(boolean scrollState){
		this.scrollState = scrollState;
	}
	
	@Override
	public void convert(ViewHolder helper, com.selvono.entity.Module item) {
		//设置模块名称
		helper.setText(R.id.item_module_title, item.getMtitle());
		GridView gridView = (GridView) helper.getView(R.id.item_module_grid);
		
		if(scrollState){
			MainMoreAdapter adapter = new MainMoreAdapter(mContext, item.getFuncs(), R.layout.item_module_func);
			gridView.setAdapter(adapter);
		}
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The item comes from the grid's own adapter, so this cast assumes that adapter
				// holds ModuleFunc objects.
				ModuleFunc func = (ModuleFunc)arg0.getItemAtPosition(arg2);
				mMainPresenter.onClickFunction(mContext, func, BasePresenter.FUNCTIONTYPE.main);
			}
		});
	}
}
