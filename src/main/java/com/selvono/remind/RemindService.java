/*
 * Checks the reminder database about once a minute and posts a notification when an event's alarm
 * time matches the current minute. Each start command schedules a RemindTask on a shared Timer,
 * tagged with the incremented start count. An older task cancels itself the next time it runs, so
 * only the newest task keeps firing. That task posts to a main-thread Handler, which queries
 * RemindUtil and builds the notification. onDestroy cancels the timer and drops pending messages.
 */
package com.selvono.remind;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selvono.msgsynclibrary.R;
import com.selvono.remind.entity.RemindEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({"HandlerLeak","SimpleDateFormat"})
public class RemindService extends Service{

	// When false, tapping a notification opens the app's launch activity; when true, the
	// notification carries an empty intent.
	public static boolean isLogin = false;
	
	private Timer timer;
	private int count = 0;
	private long period = 1 * 60 * 1000;
	// Used as the notification id and incremented after each post, so a new notification does not
	// replace an earlier one.
	private int i = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// 首先调用onCreate()
	@Override
	public void onCreate() {
		Log.i("RemindService", "onCreate");
		super.onCreate();
		
		// A daemon timer (true), created here before any onStartCommand schedules tasks on it.
		timer = new Timer(true);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i("RemindService", "onStart");
		super.onStart(intent, startId);
	}

	// 后调用onStartCommand()（服务启动时才会调用）
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("RemindService", "onStartCommand");
		synchronized (this) {
			// For example, a second start sets count to 2: task 1 cancels itself on its next run,
			// and task 2 starts after 3 seconds, then repeats every 60,000 ms.
			count++;
			Log.e("count", count + "");
			timer.schedule(new RemindTask(count), 3000, period);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Log.i("RemindService", "onDestroy");
		timer.cancel();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	Handler handler = new Handler() {
		@Override
		@SuppressLint("SimpleDateFormat")
		public void handleMessage(Message msg)
		{
			// The lookup is an exact string match, so stored alarmTime values must use this
			// yyyy-MM-dd HH:mm form to be found.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String currrntTime = sdf.format(new Date());
			RemindEvent remind = RemindUtil.getRemindEvent(getContext(),currrntTime);
			if(remind != null && remind.getAlarmTime() != null)
			{
				NotificationManager myNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Intent notifyIntent = new Intent();
				if(!isLogin)
				{
					notifyIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
				}
				PendingIntent appIntent = PendingIntent.getActivity(RemindService.this, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
				// -1 turns on every default flag; the explicit vibrate pattern below then sets the
				// vibration.
				int defaults = -1;
				String title = getContext().getString(R.string.app_name);
				String content = remind.getDescription();

				NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext());
				builder.setContentTitle(title)
					.setContentText(content)
					.setContentIntent(appIntent)
					.setTicker(title + ":" + content)
					.setWhen(System.currentTimeMillis())
					.setPriority(Notification.PRIORITY_DEFAULT)
					.setAutoCancel(true)
					.setOngoing(false)
					.setDefaults(defaults)
					.setVibrate(new long[] { 0, 200, 150, 200 })
					.setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_launcher));

				Notification myNoti = builder.build();
				myNotiManager.notify(i, myNoti);
				i++;
			}
		};
	};

	public Context getContext() {
		return this;
	}
	
	class RemindTask extends TimerTask{
		
        private int remindId;  
		
		public RemindTask(int remindId) {
            this.remindId = remindId;
        }
		
		@Override
		public void run() {
			synchronized (RemindService.this) {
                // This task comes from an earlier start command, so it stops instead of posting.
                if (remindId != count) {       //调用cancel方法取消该任务  
                    this.cancel();
                }else{
                	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                	System.out.println("当前时间："+df.format(new Date()));
                	// The handler runs the query and posts the notification on the main thread
                	// rather than the timer thread.
                	handler.sendEmptyMessage(-1);
                }  
            }  
		}
	}
}
