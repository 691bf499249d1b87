/*
 * Shows the contact list by placing one ContactFragment in the container, with an isFromKIM
 * argument only when the launching intent carried that extra, and then marks its own intent with
 * showLeftBtn on every creation.
 */
package com.selvono.im.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.selvono.app.other.BaseFragmentActivity;
import com.selvono.im.fragment.ContactFragment;
import com.panda.safe.R;

/**
 * 
 * @ClassName: AddressBookActivity 
 * @Description: 通讯录
 */
public class AddressBookActivity extends BaseFragmentActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_contact);
		// A saved state means the fragment manager restores the existing fragment, so adding
		// another here would stack a duplicate.
		if (savedInstanceState == null) {
		FragmentManager manager  = getSupportFragmentManager();
		FragmentTransaction trx = manager.beginTransaction();
		ContactFragment cf = new ContactFragment();
		if(getIntent().hasExtra("isFromKIM")){
			Bundle bundle = new Bundle();
			bundle.putBoolean("isFromKIM", true);
			cf.setArguments(bundle);
		}
		trx.add(R.id.fragment_container,cf);
		trx.show(cf).commit();
		}
		getIntent().putExtra("showLeftBtn", true);
	}
}
