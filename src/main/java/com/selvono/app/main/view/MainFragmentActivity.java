/*
 * Hosts the app's main screen: a two-tab fragment area, a left sliding menu with the user's
 * profile and badges, and a "more" grid panel that slides in with an animation. It implements
 * IMainView, so the MainPresenter built in onCreate loads data and calls back into initMyInfo,
 * setTaskNum, setAuditNum and setCRMMsg to update the views. onCreate's order matters: views, menu
 * and fragments are set up before the presenter is created, and initMoreData runs after it because
 * it reads the presenter's more list. Menu and panel clicks all go through onClick to small
 * navigation helpers, and the back key closes open layers one at a time before offering logout.
 */
package com.selvono.app.main.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.app.main.presenter.BasePresenter;
import com.selvono.app.main.presenter.MainPresenter;
import com.selvono.app.other.EditpeopleActivity;
import com.selvono.app.other.MycalendarActivity;
import com.selvono.app.other.SettingActivity;
import com.selvono.entity.ModuleFunc;
import com.selvono.im.activity.AddressBookActivity;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.Util;
import com.selvono.widget.CircleImageView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.panda.safe.R;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.litepal.crud.DataSupport;

public class MainFragmentActivity extends BaseSlidingFragmentActivity implements IMainView, View.OnClickListener {

    private MainPresenter mMainPresenter;

    private Context mContext;

    /**
     * Tab the user asked for; currentTab compares it with currentTabIndex to decide whether a
     * fragment transaction is needed.
     */
    private int index = -1;

    /**
     * Tab currently shown, or -1 before the first call to currentTab, which tells currentTab there
     * is nothing to hide or deselect yet.
     */
    private int currentTabIndex = -1;

    /**
     * Screen height in pixels, used as the off-screen y position the more grid slides from and
     * back to.
     */
    private int mScreenHeight;

    /**
     * On-screen y position of the more grid once it is open: 110 dp converted to pixels.
     */
    private int mMoreGridviewTop;

    private WorkFragment mWorkFragment;

    /**
     * Indexed the same way as mTabs and the index values set in onTabClicked: 0 is the work
     * fragment, 1 the application fragment.
     */
    private Fragment[] fragments;

    private Button mMoreBt;

    private Button[] mTabs;

    private CircleImageView mIconImage;

    private TextView mNameTxt;

    private TextView mJobTxt;

    private RelativeLayout mMoreLayout;

    private GridView mTabGridView;

    private MainMoreAdapter mMoreAdapter;

    private ImageView mMsgImage;

    private TextView mNewTxt;

    private TextView mApprovalTxt;

    private TextView mContactsTxt;

    private TextView mCalendarTxt;

    /**
     * Static, so it is shared by every instance; back() posts with this activity as the token, and
     * onDestroy removes only that token's runnables.
     */
    private static Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fragment);
        mContext = this;
        initView();
        initLeftMenu();
        initFragment();
        // The presenter is created only after the views exist, because its load calls report back
        // through the IMainView setters that touch those views.
        mMainPresenter = new MainPresenter(this);
        mMainPresenter.loadMyInfo();
        mMainPresenter.uploadLog();
        String checkTitle = getString(R.string.exit_prompt_title);
        String checkMessage = getString(R.string.soft_update_prompt);
        mMainPresenter.checkUpdate(checkTitle, checkMessage);
        mMainPresenter.getTaskNum();
        mMainPresenter.getMessage();
        mMainPresenter.downloadZip();
        mMainPresenter.startCheckDwline();

        initMoreData();
    }

    private void initMoreData() {
        // Must run after mMainPresenter is assigned, since the adapter's data comes from
        // getMoreList().
        mMoreAdapter = new MainMoreAdapter(mContext, mMainPresenter.getMoreList(), R.layout.item_module_func);
        mTabGridView.setAdapter(mMoreAdapter);
        mTabGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The panel is closed before dispatching, so it slides away while the chosen
                // function opens.
                hideMore();
                ModuleFunc moduleFunc = (ModuleFunc) arg0.getItemAtPosition(arg2);
                // Grid items are dispatched with the newf type, unlike the menu and toolbar
                // actions, which use main.
                mMainPresenter.onClickFunctionCreate(mContext, moduleFunc, BasePresenter.FUNCTIONTYPE.newf);
                if ("schedule".equals(moduleFunc.getKey())) {
                    // For the schedule item only, the string "1" is also posted on the default
                    // EventBus for any subscriber listening for it.
                    EventBus.getDefault().post("1");
                }
            }
        });
    }

    private void initView() {
        mTabGridView = (GridView) findViewById(R.id.more_gridview);
        mMoreLayout = (RelativeLayout) findViewById(R.id.main_more_layout);
        mMoreBt = (Button) findViewById(R.id.new_built_button);
        mMoreBt.setOnClickListener(this);
        mMsgImage = (ImageView) findViewById(R.id.message_crm);
        mMsgImage.setOnClickListener(this);
        findViewById(R.id.chieffeed_flip).setOnClickListener(this);
        findViewById(R.id.search_button).setOnClickListener(this);
        findViewById(R.id.main_me_bt).setOnClickListener(this);
        mTabs = new Button[3];
        mTabs[0] = (Button) findViewById(R.id.main_word_bt);
        mTabs[1] = (Button) findViewById(R.id.main_contact_bt);

        // Taken once here; if the screen height changes later, the panel animations still use this
        // value.
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        mMoreGridviewTop = Util.dip2px(mContext, 110);
    }

    private void initFragment() {
        mWorkFragment = new WorkFragment();
        Fragment contactsFragment = new ApplicationFragment();
        fragments = new Fragment[] { mWorkFragment, contactsFragment };
        // 添加显示第一个fragment
        index = 0;
        currentTab();
    }

    public void onTabClicked(View view) {
        // An unrecognised view id leaves index unchanged, so currentTab only reselects the tab
        // already shown.
        if (view.getId() == R.id.main_word_bt) {
            index = 0;
        } else if (view.getId() == R.id.main_contact_bt) {
            index = 1;
        }
        currentTab();
    }

    /**
     * Swaps fragments by hiding and showing rather than replacing them, so each fragment is added
     * once and keeps its state. Example: at start currentTabIndex is -1 and index is 0, so nothing
     * is hidden, WorkFragment is added and shown, and tab 0 is selected. Tapping the contact tab
     * then sets index to 1: fragment 0 is hidden, fragment 1 is added the first time only, and it
     * is shown.
     */
    private void currentTab() {
        if (currentTabIndex != index) {
            FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
            if (currentTabIndex >= 0) {
                trx.hide(fragments[currentTabIndex]);
            }
            if (!fragments[index].isAdded()) {
                trx.add(R.id.fragment_container, fragments[index]);
            }
            trx.show(fragments[index]).commit();
        }
        // Button selection is updated even when the fragment did not change, so tapping the
        // current tab leaves the same button selected.
        if (currentTabIndex >= 0) {
            mTabs[currentTabIndex].setSelected(false);
        }
        mTabs[index].setSelected(true);
        currentTabIndex = index;
    }

    private void initLeftMenu() {
        // Inflates the menu layout first; the findViewById calls below look up the avatar, name,
        // job and badge views inside it.
        setBehindContentView(R.layout.left_fragment);
        SlidingMenu sm = getSlidingMenu();
        sm.setMode(SlidingMenu.LEFT);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);
        mIconImage = (CircleImageView) findViewById(R.id.desktop_top_avatar);
        mNameTxt = (TextView) findViewById(R.id.desktop_top_name);
        mJobTxt = (TextView) findViewById(R.id.desktop_top_job);
        findViewById(R.id.desktop_top_layout).setOnClickListener(this);
        findViewById(R.id.test_layout).setOnClickListener(this);
        mNewTxt = (TextView) findViewById(R.id.leftconut_new);
        findViewById(R.id.calendar_layout).setOnClickListener(this);
        mCalendarTxt = (TextView) findViewById(R.id.leftconut_calendar_new);
        findViewById(R.id.approval_layout).setOnClickListener(this);
        mApprovalTxt = (TextView) findViewById(R.id.leftconut_approval_new);
        findViewById(R.id.contacts_layout).setOnClickListener(this);
        mContactsTxt = (TextView) findViewById(R.id.leftconut_contacts_new);
        findViewById(R.id.exit_linear).setOnClickListener(this);
        // The approval entry is shown only when the local database has at least one ModuleFunc row
        // with key priceApproval whose status is not PUBLICPACKAGE.
        List<ModuleFunc> list = DataSupport.where("key = ? and status != ?", "priceApproval", "PUBLICPACKAGE").order("fsid asc").find(ModuleFunc.class);
        if (list != null && list.size() > 0) {
            findViewById(R.id.approval_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.approval_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.search_button:
            toSearh();
            break;
        case R.id.chieffeed_flip:
            getSlidingMenu().showMenu();
            break;
        case R.id.message_crm:
            toMsg();
            break;
        case R.id.main_me_bt:
            // main_me_bt opens the more panel, while new_built_button (the rotating button) closes
            // it.
            showMore();
            break;
        case R.id.new_built_button:
            hideMore();
            break;
        case R.id.desktop_top_layout:
            toInfo();
            break;
        case R.id.test_layout:
            toTask();
            break;
        case R.id.calendar_layout:
            toCalendar();
            break;
        case R.id.approval_layout:
            toApproval();
            break;
        case R.id.contacts_layout:
            toContact();
            break;
        case R.id.exit_linear:
            toSet();
            break;
        default:
            break;
        }
    }

    private void toSearh() {
        String key = "search";
        mMainPresenter.onClickFunction(mContext, key, BasePresenter.FUNCTIONTYPE.main);
    }

    private void toMsg() {
        String key = "message";
        mMainPresenter.onClickFunction(mContext, key, BasePresenter.FUNCTIONTYPE.main);
    }

    private void toInfo() {
        Intent it = new Intent(mContext, EditpeopleActivity.class);
        it.putExtra("id", MsgSyncCenter.getInstance(mContext).getHttpUser());
        // The request code 1002 must match the one checked in onActivityResult, or the avatar will
        // not be refreshed when the edit screen returns.
        startActivityForResult(it, 1002);
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_right_in);
        // The menu toggle is scheduled 800 ms ahead instead of done at once.
        back();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only when the edit screen both was started by toInfo and finishes with result code
        // 1002.
        if (requestCode == 1002 && resultCode == 1002) {
            String mImageTxt = AppContext.getInstance().getUserIconImage();
            if (!TextUtils.isEmpty(mImageTxt)) {
                String mimgUrl;
                // Absolute URLs are used as they are. A relative path gets the host in front and a
                // "?t=" parameter with the current millisecond time after it, so each refresh asks
                // for a new URL.
                if (mImageTxt.startsWith("http")) {
                    mimgUrl = mImageTxt;
                } else {
                    mimgUrl = AppContext.getInstance().getAppHost() + mImageTxt + "?t=" + String.valueOf(System.currentTimeMillis());
                }
                MemoryCacheUtils.removeFromCache(mimgUrl, ImageLoader.getInstance().getMemoryCache());
                DiskCacheUtils.removeFromCache(mimgUrl, ImageLoader.getInstance().getDiskCache());
                ImageLoader.getInstance().displayImage(mimgUrl, mIconImage, AppContext.getInstance().getOptions(R.drawable.ic_home_left_user_default));
            }
        }
    }

    private void toSet() {
        startClass(new Intent(mContext, SettingActivity.class));
        back();
    }

    private void toContact() {
        startClass(new Intent(mContext, AddressBookActivity.class));
        back();
    }

    private void toApproval() {
        String key = "priceApproval";
        // onClickFunction returns whether it opened the function. If it did not, the menu is
        // toggled straight away; if it did, back() toggles it after the 800 ms delay.
        boolean isToApproval = mMainPresenter.onClickFunction(mContext, key, BasePresenter.FUNCTIONTYPE.main);
        if (isToApproval == false) {
            getSlidingMenu().toggle();
        } else {
            back();
        }
    }

    private void toCalendar() {
        startClass(new Intent(mContext, MycalendarActivity.class));
        back();
    }

    public void toTask() {
        String key = "taskManage";
        boolean isToTask = mMainPresenter.onClickFunction(mContext, key, BasePresenter.FUNCTIONTYPE.main);
        if (isToTask == false) {
            getSlidingMenu().toggle();
        } else {
            back();
        }
    }

    /**
     * Posts the toggle with this activity as the token, for 800 ms of uptime from now, so
     * onDestroy can cancel it with removeCallbacksAndMessages(this) if the activity is destroyed
     * first.
     */
    private void back() {
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                getSlidingMenu().toggle();
            }
        }, MainFragmentActivity.this, SystemClock.uptimeMillis() + 800);
    }

    private void startClass(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.activity_right_in, R.anim.activity_right_in);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void initMyInfo() {
        // Called by the presenter after loadMyInfo; it fills the menu header from the values held
        // in AppContext.
        mNameTxt.setText(AppContext.getInstance().getUserName());
        // When the user has no post, the job line is hidden instead of left blank.
        if (!TextUtils.isEmpty(AppContext.getInstance().getUserCRM_post())) {
            mJobTxt.setText(AppContext.getInstance().getUserCRM_post());
        } else {
            mJobTxt.setVisibility(View.GONE);
        }
        String mImageTxt = AppContext.getInstance().getUserIconImage();
        if (!TextUtils.isEmpty(mImageTxt)) {
            String mimgUrl;
            // Builds the avatar URL the same way as onActivityResult: full http URLs are used
            // directly, relative ones get the host and a time parameter, and the cache entries are
            // dropped before display.
            if (mImageTxt.startsWith("http")) {
                mimgUrl = mImageTxt;
            } else {
                mimgUrl = AppContext.getInstance().getAppHost() + mImageTxt + "?t=" + String.valueOf(System.currentTimeMillis());
            }
            MemoryCacheUtils.removeFromCache(mimgUrl, ImageLoader.getInstance().getMemoryCache());
            DiskCacheUtils.removeFromCache(mimgUrl, ImageLoader.getInstance().getDiskCache());
            ImageLoader.getInstance().displayImage(mimgUrl, mIconImage, AppContext.getInstance().getOptions(R.drawable.ic_home_left_user_default));
        }
    }

    @Override
    public void showMore() {
        startAnimation();
    }

    @Override
    public void hideMore() {
        stopAnimation();
    }

    @SuppressLint("NewApi")
    private void startAnimation() {
        mMoreLayout.setVisibility(View.VISIBLE);
        // Turns the button from 0 to 135 degrees while the grid slides up. Both animations last
        // 800 ms, so they finish together.
        ObjectAnimator anim = ObjectAnimator.ofFloat(mMoreBt, "rotation", 0f, 135f);
        anim.setDuration(800).start();

        // Animates the grid's absolute y from the screen bottom to mMoreGridviewTop; on a 1920 px
        // tall screen it starts at y = 1920.
        ObjectAnimator animGridview = ObjectAnimator.ofFloat(mTabGridView, "y", new float[] { mScreenHeight, mMoreGridviewTop });
        animGridview.setDuration(800).start();
    }

    @SuppressLint("NewApi")
    private void stopAnimation() {
        // Reverses startAnimation: the grid slides back below the screen while the button turns
        // from 135 back to 0 degrees.
        ObjectAnimator animGridview = ObjectAnimator.ofFloat(mTabGridView, "y", new float[] { mMoreGridviewTop, mScreenHeight });
        animGridview.setDuration(800).start();

        ObjectAnimator animator = ObjectAnimator.ofFloat(mMoreBt, "rotation", 135f, 0f);
        animator.setDuration(800).start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The layout is hidden only when the rotation value reaches 0, at the end of the
                // animation, so the panel stays visible while the grid slides out.
                if ((Float) animation.getAnimatedValue() == 0) {
                    mMoreLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void setTaskNum(int num) {
        // Only shows or hides the badge and never displays the count: 3 shows it, while 0 or a
        // negative number hides it.
        if (num > 0) {
            mNewTxt.setVisibility(View.VISIBLE);
        } else {
            mNewTxt.setVisibility(View.GONE);
        }
    }

    @Override
    public void setAuditNum(int num) {
        if (num > 0) {
            mApprovalTxt.setVisibility(View.VISIBLE);
        } else {
            mApprovalTxt.setVisibility(View.GONE);
        }
    }

    @Override
    public void setCRMMsg(int num) {
        if (num > 0) {
            // Picks between two notice icons according to whether any messages are pending.
            mMsgImage.setImageResource(R.drawable.ic_home_notice);
        } else {
            mMsgImage.setImageResource(R.drawable.ic_home_notice01);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the badges every time the activity comes to the front, including the first
        // resume right after onCreate.
        mMainPresenter.getTaskNum();
        mMainPresenter.getMessage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here; other keys go to the superclass.
        boolean res = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Closes one layer for each press in a fixed order: sliding menu, then more panel,
            // then the work fragment's popup. Only when none is open does it show the logout
            // dialog.
            if (getSlidingMenu().isMenuShowing()) {
                getSlidingMenu().toggle();
            } else if (mMoreLayout.getVisibility() == View.VISIBLE) {
                hideMore();
            } else if (mWorkFragment.isShowPopView()) {
                mWorkFragment.hidePopView();
            } else {
                Util.showLogOutDialog(mContext);
            }
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMainPresenter.clearCache();
        // Removes only the runnables posted with this instance as their token, so a pending back()
        // toggle cannot run after the activity is gone.
        mHandler.removeCallbacksAndMessages(this);
    }
}
