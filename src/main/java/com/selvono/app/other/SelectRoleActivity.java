/*
 * Lets the user pick one of two roles from a list, then opens the web home page with that role
 * recorded. Tapping a row stores its position in selectPos and passes it to the adapter so the
 * list redraws. The login button reads selectPos, writes a role number into AppContext, opens
 * WebViewActivity on the unzipped package's home page and starts a two-second timer that then
 * sends a broadcast. Until a row is tapped, the button only shows a toast.
 */
package com.selvono.app.other;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvono.AppContext;
import com.selvono.adapter.RoleAdapter;
import com.selvono.entity.RoleEntity;
import com.selvono.net.FilePathUtils;
import com.selvono.utils.CommonUtils;
import com.selvono.utils.SetActionBar;
import com.selvono.utils.ToastUtil;
import com.selvono.widget.ActionBar;
import com.panda.safe.R;

import java.util.ArrayList;
import java.util.List;

public class SelectRoleActivity extends BaseActivity implements View.OnClickListener{

    private ActionBar bar;
    private ListView mListView;
    private List<RoleEntity> roleLists;
    private RoleAdapter adapter;

    /**
     * -1 means no row has been tapped yet, and onClick checks for it before opening the web page.
     */
    private int selectPos = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_role);
        initView();
        SetActionBar.setTranslucentStatus(this, Color.parseColor("#FFFFFF"));
    }


    private void initView(){
        initActionBar();
        findViewById(R.id.btn_vistor_login).setOnClickListener(this);
        initListView();
    }

    private void initActionBar(){
        bar = (ActionBar) findViewById(R.id.actionbar);
        bar.setTitle(getString(R.string.select_role));
        bar.setActionBarBgColor(Color.parseColor("#FFFFFF"));
        bar.setLeftIcon(getResources(), R.drawable.ic_back);
        bar.setTitleTextColor(Color.parseColor("#000000"));
    }

    private void initListView(){
        mListView = (ListView) findViewById(R.id.listview);
        roleLists = new ArrayList<>();
        // Rows are added in this order, so position 0 is the order-end entry and position 1 the
        // retail-end entry, and onClick turns that position into the role number.
        RoleEntity entity1 = new RoleEntity();
        entity1.setImgRes(R.drawable.ic_role_dhd);
        entity1.setTitle(getString(R.string.order_end));
        entity1.setContent(getString(R.string.order_end_summary));
        RoleEntity entity2 = new RoleEntity();
        entity2.setImgRes(R.drawable.ic_role_lsd);
        entity2.setTitle(getString(R.string.retail_end));
        entity2.setContent(getString(R.string.retail_end_summary));

        roleLists.add(entity1);
        roleLists.add(entity2);
        adapter = new RoleAdapter(ct, roleLists);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectPos = position;
                // The adapter gets the same position, and notifyDataSetChanged redraws the rows
                // with the new selection.
                adapter.setSelectPos(selectPos);
                adapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public void onClick(View view) {
        // When CommonUtils.isFastDoubleClick() returns true the click is dropped, so a quick
        // second tap does not open the web page twice.
        if(CommonUtils.isFastDoubleClick()){
            return;
        }
        switch (view.getId()){
            case R.id.btn_vistor_login:
                if(selectPos == -1){
                    ToastUtil.showToast(ct, R.string.please_select_role);
                }else{
                    // The role number is the list position plus one, so the first row gives 1 and
                    // the second gives 2.
                    AppContext.getInstance().roleID = selectPos + 1;
                    Log.e("TAG", "open Web-->" + System.currentTimeMillis());
                    Intent intent = new Intent(ct,WebViewActivity.class);
                    String path = "file://"+ FilePathUtils.getInstance().getDefaultUnzipFile() + "/package/home/index.html";
                    intent.putExtra("htmlPath"
                            ,path);
                    startActivity(intent);
                    // The timer starts after startActivity, so its broadcast goes out about two
                    // seconds after the web page is launched.
                    mCountDownTimer.start();
                }
                break;

            default:
                break;
        }

    }
    /**
     * Calls onFinish once after 2000 ms, and its 1000 ms ticks do nothing.
     */
    private CountDownTimer mCountDownTimer = new CountDownTimer(2000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }
        @Override
        public void onFinish() {
            sendBroadcast(new Intent("WebViewActivity_SHOW_UPDATA_SOFT"));
            mCountDownTimer.cancel();
        }
    };
}
