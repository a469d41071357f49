/*
 * Background service that refreshes a local image cache over Wi-Fi and sometimes posts a
 * notification. onCreate records the Wi-Fi state and schedules a daemon Timer; each tick calls
 * checkUpdate, which uses the time since the app last ran to decide whether to call
 * updateImageCache and then showNotification. onStartCommand refreshes the Wi-Fi flag when
 * PoyyReceiver reports a connectivity change. The timer thread reads isWifiOn and context, which
 * the main thread sets, and onDestroy cancels both the timer and the notification.
 */
package com.fenletia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;

import com.fenletia.R;
import com.fenletia.Welcome;
import com.fenletia.config.PoyyConfig;
import com.fenletia.utils.BitmapCache;
import com.fenletia.utils.Utils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoyyService extends Service {
	private Context context;
	private int count = 0;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	
	HashMap<String, String> msgCount = new HashMap<String, String>();
	
	private TimerTask mTimerTask;
	/**
	 * Daemon timer (true), so its thread does not keep the process alive; once cancelled in
	 * onDestroy it cannot be scheduled again.
	 */
	private Timer mTimer = new Timer(true);
	
	//wifi 状态，是否可用；如果不可用，不执行任何操作
	private boolean isWifiOn = false;
	/**
	 * Scratch slot reused for each bitmap in updateImageCache; set back to null after a downloaded
	 * bitmap is cached and recycled.
	 */
	private Bitmap bitmap = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void doLog(String msg){
		if(PoyyConfig.doLog){
			Log.d("poyy", msg);
		}
	}
	
	@Override
	public void onCreate() {
		doLog("PoyyService onCreate");
		try {
			// Set first because checkUpdate, run later on the timer thread, passes context to
			// Utils.
			context = this;
			mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

			if(Utils.isWifi(context)){
				isWifiOn =true;
			}else{
				isWifiOn =false;
			}
			
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					doLog("PoyyService runing ... ");
					checkUpdate();
				}
			};
			// First check 10 000 ms after creation, then one every 120 000 ms (1000*60*2, two
			// minutes).
			mTimer.schedule(mTimerTask,10000,1000 * 60 * 2);

		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		doLog("PoyyService onStartCommand");
		try {
			// Only the tagged starts from PoyyReceiver refresh the flag; a null intent leaves it
			// unchanged.
			if (intent != null && intent.hasExtra("CONNECTIVITY_CHANGE")) {
				if(Utils.isWifi(context)){
					isWifiOn =true;
				}else{
					isWifiOn =false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void checkUpdate(){
		doLog("PoyyService checkUpdate");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		doLog("PoyyService last run time: " + df.format(Utils.getLastRunTime(context)));
		doLog("PoyyService  current time: " + df.format(System.currentTimeMillis()));
		
		long timeOffset = System.currentTimeMillis() - Utils.getLastRunTime(context);
		long updateCacheTimeOffset = 1000 * 60 * 10;
		// The L suffix makes this a long product: 2 592 000 000 ms (30 days) exceeds
		// Integer.MAX_VALUE (2 147 483 647) and would overflow as an int.
		long showNotificationTimeOffset = 1000L * 60 * 60 * 24 * 30;
		doLog("PoyyService timeOffset: " + timeOffset + "/" + updateCacheTimeOffset + "/" + showNotificationTimeOffset);

		//距上次运行超过30天，弹出通知
		if(isWifiOn && timeOffset > updateCacheTimeOffset){
			updateImageCache();
			if(timeOffset > showNotificationTimeOffset){
				showNotification();
			}
		}
	}

	/**
	 * Posts under tag "poyy" and id 9999, so a repeat post replaces the earlier notification
	 * instead of adding another; FLAG_AUTO_CANCEL removes it once it is tapped, and the tap opens
	 * Welcome.
	 */
	private void showNotification(){
		doLog("PoyyService showNotification");
		mNotification = new Notification();
		mNotification.icon = R.drawable.status_icon;
		mNotification.tickerText = "每日美图有新图片更新了，点击查看！";
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(context, Welcome.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		mNotification.extras.putCharSequence(Notification.EXTRA_TITLE, "新图片通知");
		mNotification.extras.putCharSequence(Notification.EXTRA_TEXT, "每日美图有新图片更新，点击查看！");
		mNotification.contentIntent = contentIntent;
		mNotificationManager.notify("poyy", 9999, mNotification);
	}
	
	/**
	 * Throttled by the "upTime" stored in the "init_data" preferences: while Utils.getUnixTime
	 * minus that value is under 300000, nothing is fetched. Otherwise it loads the first page of
	 * new pictures, saves the raw JSON and a new upTime only when status is "success", and then
	 * makes sure the URLs under "pic_store_nail_192_0" and "pic_store_nail_600_0" of each entry
	 * are in the disk and memory caches.
	 */
	private void updateImageCache(){
		doLog("PoyyService updateImageCache");
		SharedPreferences preferences = Utils.getSharedPreferences(context, "init_data");
		long upTime = preferences.getLong("upTime", 0);
		long curTime = Utils.getUnixTime();
		if (curTime - upTime < 300000L) {
			doLog("PoyyService updateImageCache time not match");
		} else {
			// The rand parameter gives each request a different URL.
			String urlString = PoyyConfig.API_URL + "?act=getNewPics&page=1&rand=" + (Math.random()*10000);
			try {
				String jsonString = Utils.getDataWithHttpGet(context, urlString);
				// Invalid JSON throws here before anything is saved; a missing "list" or URL key
				// throws only after the preferences are committed and ends the loop early.
				JSONObject jsonObject = new JSONObject(jsonString);
				if (jsonObject.has("status") && jsonObject.getString("status").equals("success")) {
					SharedPreferences.Editor edit = preferences.edit();
					edit.putString("newPics", jsonString);
					edit.putLong("upTime", Utils.getUnixTime());
					edit.commit();
					JSONArray jsonArray = jsonObject.getJSONArray("list");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject cacheArr = jsonArray.getJSONObject(i);
						
						String nailPicUrl = cacheArr.getString("pic_store_nail_192_0");
						bitmap = BitmapCache.getInstance().getBitmapFormCache(nailPicUrl);
						// Only URLs missing from the cache are downloaded; a failed download
						// (null) is skipped and tried again on a later run.
						if (bitmap == null) {
							bitmap = BitmapCache.getInstance().getBitmapFromUrl(nailPicUrl);
							if (bitmap != null && !bitmap.isRecycled()) {
								BitmapCache.getInstance().addBitmapToHd(nailPicUrl, bitmap);
								BitmapCache.getInstance().addBitmapToMem(nailPicUrl, bitmap);
								bitmap.recycle();
								bitmap = null;
							}
						}

						String bigPicUrl = cacheArr.getString("pic_store_nail_600_0");
						bitmap = BitmapCache.getInstance().getBitmapFormCache(bigPicUrl);
						if (bitmap == null) {
							bitmap = BitmapCache.getInstance().getBitmapFromUrl(bigPicUrl);
							if (bitmap != null && !bitmap.isRecycled()) {
								BitmapCache.getInstance().addBitmapToHd(bigPicUrl, bitmap);
								BitmapCache.getInstance().addBitmapToMem(bigPicUrl, bitmap);
								bitmap.recycle();
								bitmap = null;
							}
						}
					}
					System.gc();
				} else {
					doLog("PoyyService updateImageCache fetch data failed");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the polling; a later start creates a new service with its own timer.
		mTimer.cancel();
		// Removes the notification that showNotification posts; this tag and id must stay in step
		// with the pair used there.
		mNotificationManager.cancel("poyy",9999);
	}

	@Override
	protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
		super.dump(fd, writer, args);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

}
