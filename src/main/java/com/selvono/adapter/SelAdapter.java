/*
 * Lists LoginUser accounts on top of CommonAdapter. Its convert override only writes each user's
 * name into the account-name text view of the holder it is given.
 */
package com.selvono.adapter;

import android.content.Context;

import com.selvono.adapter.base.CommonAdapter;
import com.selvono.adapter.base.ViewHolder;
import com.selvono.app.login.bean.LoginUser;
import com.panda.safe.R;

import java.util.List;

public class SelAdapter extends CommonAdapter<LoginUser> {

	public SelAdapter(Context context, List<LoginUser> mDatas, int itemLayoutId) {
		super(context, mDatas, itemLayoutId);
	}

	@Override
	public void convert(ViewHolder helper, LoginUser item) {
		helper.setText(R.id.item_select_account_name, item.getUserName());
	}
}
