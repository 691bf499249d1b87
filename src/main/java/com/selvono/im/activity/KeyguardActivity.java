/*
 * Shows the latest chat messages over the lock screen and wakes the display for each one. Every
 * incoming intent, the first through onCreate and later ones through onNewIntent, adds its
 * "immessage.key" message, and the list is trimmed to the newest three. A single tap schedules a
 * "double tap to chat" toast after 500 ms. A second tap within that time cancels the toast and
 * opens ChatMsgNotifyJumperActivity for the tapped message's target, then closes this screen.
 */
package com.selvono.im.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.selvono.im.adapter.KeyguardAdapter;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.Group;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.other.IMBaseActivity;
import com.selvono.im.util.IMPubUtil;
import com.panda.safe.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class KeyguardActivity extends IMBaseActivity {

    /**
     * Set to this activity in onCreate, before the adapter, listener and handler use it.
     */
    private Context ct;

    private ListView lvMsg;

    private List<IMMessage> msgs;
    private KeyguardAdapter adapter;

    @Override
    protected void onNewIntent(Intent intent) {
        refresh(intent);
        super.onNewIntent(intent);
    }

    /**
     * Time of the last single tap. It starts at 0, so the first tap can never count as a double
     * tap.
     */
    private long lastClick;
    private Handler hToast;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ct = this;
        // These flags let the window appear above the keyguard and switch the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.kim_activity_keyguard);

        msgs = new ArrayList<>();
        adapter = new KeyguardAdapter(ct,msgs);

        lvMsg = (ListView)findViewById(R.id.lv_msg);
        lvMsg.setAdapter(adapter);
        lvMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every tap cancels the toast still pending from an earlier tap.
                hToast.removeMessages(0);
                // Example: a tap at 1000 ms and another at 1300 ms are 300 ms apart, which is
                // within 500 ms, so the chat opens.
                if (System.currentTimeMillis() - lastClick <= 500) {//判断为双击事件
                    IMMessage msg = msgs.get(position);
                    JSONObject jsonContent = msg.content;
                    Intent intent = new Intent(ct, ChatMsgNotifyJumperActivity.class);
                    intent.putExtra("keyguard",true);//从锁屏进入
                    intent.putExtra("id", msg.targetId);
                    Group g = GroupManager.getInstance(ct).getGroup(msg.targetId);
                    // "type" is the group's type, or 0 when GroupManager knows no group with this
                    // id. "type_" is the message content's own "type", or an empty string.
                    intent.putExtra("type", g == null ? 0 : g.type);
                    intent.putExtra("type_", jsonContent.optString("type", ""));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    lastClick = System.currentTimeMillis();
                    hToast.sendEmptyMessageDelayed(0,500);
                }
            }
        });

        // dispatchMessage is overridden, so any message sent to this handler shows the hint
        // without checking its what value.
        hToast = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                Toast.makeText(ct,"双击进行聊天",Toast.LENGTH_SHORT).show();
            }
        };

        refresh(getIntent());
    }

    /**
     * 亮屏
     * @param intent
     */
    private void refresh(Intent intent) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // With ACQUIRE_CAUSES_WAKEUP, acquiring turns the screen on; the lock is then released at
        // once, so the device is not held awake.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "louck");
        wakeLock.acquire();
        wakeLock.release();
        IMMessage msg = intent.getParcelableExtra("immessage.key");
        msgs.add(msg);
        // The oldest message sits at index 0, so removing from the front keeps the three most
        // recent.
        while (msgs.size() > 3) {
            msgs.remove(0);
        }
        adapter.notifyDataSetChanged();
        // Sets the ListView's height to fit its rows after the content changes.
        IMPubUtil.setListViewHeightBasedOnChildren(lvMsg);
    }
}
