/*
 * Hosts a single KimFragment and shows a new-logo marker when an update broadcast arrives.
 * onCreate sets the layout, looks up the marker view, adds the fragment on a fresh start and
 * registers the receiver. onDestroy unregisters that receiver and clears the shared DataCache. The
 * update-dialog helper sends the broadcast that this same receiver answers.
 */
package com.selvono.im.other;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.selvono.app.other.BaseFragmentActivity;
import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.im.fragment.KimFragment;
import com.selvono.im.util.IMPubConstant;
import com.selvono.utils.LogUtil;
import com.selvono.utils.PubConstant;
import com.selvono.utils.Upload;
import com.selvono.utils.Util;
import com.panda.safe.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class IMMainFragmentActivity extends BaseFragmentActivity {

    private Timer checkDwlineTimer;

    /**
     * Set to true in onCreate and not cleared in onDestroy.
     */
    public static boolean exist = false;

    /**
     * True while an UploadThread runs its upload loop; it is reset when the loop ends, including
     * after a caught exception.
     */
    private boolean uploading = false; // 上传日志标记标志位

    private Fragment[] fragments;

    private Context mContext;

    /**
     * Only SHOW_UPDATA_SOFT changes the UI; ACTION_UPDATE_MSG_COUNT is matched but runs nothing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PubConstant.SHOW_UPDATA_SOFT.equals(action)) {
                mNewLogoImage.setVisibility(View.VISIBLE);
            } else if (IMPubConstant.ACTION_UPDATE_MSG_COUNT.equals(action)) {

            }
        }
    };
    private ImageView mNewLogoImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        exist = true;
        setContentView(R.layout.kim_activity_main_fragment);
        initView();
        // Fragments are created only when there is no saved state; otherwise the fragments array
        // stays null.
        if (savedInstanceState == null) {
            initFragment();
        }
        // Registered after initView, so mNewLogoImage is already set when the first broadcast
        // arrives.
        initReceiver();
    }

    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(PubConstant.SHOW_UPDATA_SOFT);
        filter.addAction(IMPubConstant.ACTION_UPDATE_MSG_COUNT);
        registerReceiver(receiver, filter);
    }

    public void initView() {
        mNewLogoImage = (ImageView) findViewById(R.id.im_new_logo);
    }


    private void initFragment() {
        fragments = new Fragment[] { new KimFragment() };
        currentTab();
    }

    /**
     * Adds fragments[0] to fragment_container and shows it in one committed transaction.
     */
    private void currentTab() {
        FragmentManager fmanager = getSupportFragmentManager();
        FragmentTransaction trx = fmanager.beginTransaction();
        trx.add(R.id.fragment_container, fragments[0]);
        trx.show(fragments[0]).commit();
    }

    private void showUpdateDlg() {
        // Clears the isupdateshow preference first, even when no update URL is cached.
        PreferenceUtils.getInstance().putBoolen("isupdateshow", false);
        String newUrl = (String) DataCache.getInstance().get("update_url");// 最新的apk路径
        if (!Util.isNull(newUrl)) {
            // This broadcast reaches the activity's own receiver, which makes the new-logo marker
            // visible.
            sendBroadcast(new Intent(PubConstant.SHOW_UPDATA_SOFT));
            try {
                // Update_vf must be a numeric string. A missing or non-numeric value throws, is
                // logged, and the dialog is not shown.
                int type = Integer.parseInt((String) DataCache.getInstance().get("Update_vf"));
                Util.showUpdateDialog(mContext, newUrl, getString(R.string.soft_update_prompt), getString(R.string.exit_prompt_title), type, false);
            } catch (Exception e) {
                LogUtil.exception(e);
            }
        }
    }

    private void startCheckDwline() {
        // The task first runs after 1000 ms and then every 10000 ms on the timer's background
        // thread.
        checkDwlineTimer = new Timer();
        checkDwlineTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    ApplicationInfo appInfo = ct.getPackageManager().getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
                    // The action comes from the pushmsg.action meta-data entry in the manifest;
                    // setPackage limits delivery to receivers in this app.
                    Intent it = new Intent(appInfo.metaData.getString("pushmsg.action"));
                    it.setPackage(getPackageName());
                    it.putExtra("package", getPackageName());
                    sendBroadcast(it);

                } catch (PackageManager.NameNotFoundException e) {
                    LogUtil.exception(e);
                }
            }
        }, 1000, 10000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        DataCache.getInstance().clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes nothing to outState and does not call super.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }


    /**
     * Uploads each log file whose name lacks today's yyMMdd stamp. A file is deleted only when
     * Upload.uploadFile returns non-null, so the current day's log stays and a failed upload
     * leaves its file for a later run.
     */
    @SuppressLint("SimpleDateFormat")
    class UploadThread extends Thread {
        @Override
        public void run() {
            super.run();
            uploading = true;
            try {
                String path = com.selvono.utils.FilePathUtils.getDefaultLogPath();
                File root = new File(path);
                if (root != null) {
                    File[] files = root.listFiles();
                    // listFiles returns null when the path is not a readable directory, which
                    // skips the loop.
                    if (files != null) {
                        String today = new SimpleDateFormat("yyMMdd").format(new Date());
                        for (File f : files) {
                            String name = f.getName();
                            if (!name.contains(today)) {
                                String filePath = path + "/" + name;
                                String RequestURL = "http://upload.example/cloud/client/mobileFileManager";
                                if (Upload.uploadFile(filePath, RequestURL) != null) {
                                    f.delete();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            uploading = false;
        }
    }

}
