/*
 * Fetches the update package on a background task while a custom-view notification shows its
 * percentage. When done, it swaps that notification for a final one under the same id and stops
 * the service. onStartCommand must build the progress notification before starting the task,
 * because showProgress and the task callbacks reuse the mNotification and mNotificationManager
 * fields. On success, tapping the final notification opens an installer view intent for the saved
 * file; on failure the intent is empty and the text asks for a retry.
 */
package com.fenletia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.fenletia.R;
import com.fenletia.config.PoyyConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new package from PoyyConfig.APK_URL to APK_SAVE_PATH with a progress notification,
 * then leaves a notification whose tap opens the package installer; stops itself after.
 */
public class UpdateService extends Service {
	/**
	 * Shared by the progress and final notifications, so the final one replaces the progress one.
	 */
	private static final int NOTIFICATION_ID = 1001;
	private NotificationManager mNotificationManager;
	private Notification mNotification;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotification = new Notification(R.drawable.icon2, "开始下载新版本", System.currentTimeMillis());
		mNotification.contentView = new RemoteViews(getPackageName(), R.layout.notification_item);
		mNotification.contentView.setTextViewText(R.id.notificationTitle, "正在下载新版本");
		mNotification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
		showProgress(0);
		new DownloadTask().execute();
		// If the process is killed mid-download, the system doesn't restart the service and the
		// download isn't resumed.
		return START_NOT_STICKY;
	}

	private void showProgress(int percent) {
		mNotification.contentView.setTextViewText(R.id.notificationPercent, percent + "%");
		mNotification.contentView.setProgressBar(R.id.notificationProgress, 100, percent, false);
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}

	private class DownloadTask extends AsyncTask<Void, Integer, File> {

		@Override
		protected File doInBackground(Void... params) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(PoyyConfig.APK_URL).openConnection();
				conn.setConnectTimeout(6000);
				// Is -1 when the server sends no length; then total > 0 fails and the bar stays at
				// 0%.
				int total = conn.getContentLength();
				InputStream is = conn.getInputStream();
				File file = new File(PoyyConfig.APK_SAVE_PATH);
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int len, done = 0, shown = 0;
				while ((len = is.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					done += len;
					// The notification is redrawn only when the percentage moves by 5 or more.
					if (total > 0 && done * 100L / total >= shown + 5) {
						// Example: with total 2,000,000, the first update comes when done reaches
						// 100,000 (5%). The long product keeps done * 100 from overflowing int
						// once done passes about 21 MB.
						shown = (int) (done * 100L / total);
						publishProgress(shown);
					}
				}
				out.close();
				is.close();
				conn.disconnect();
				return file;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			showProgress(values[0]);
		}

		@Override
		protected void onPostExecute(File file) {
			Notification done = new Notification(R.drawable.icon2, null, System.currentTimeMillis());
			// Tapping the final notification also removes it.
			done.flags |= Notification.FLAG_AUTO_CANCEL;
			Intent intent = new Intent();
			if (file != null) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				done.extras.putCharSequence(Notification.EXTRA_TITLE, "新版本下载完成");
				done.extras.putCharSequence(Notification.EXTRA_TEXT, "点击安装");
			} else {
				done.extras.putCharSequence(Notification.EXTRA_TITLE, "新版本下载失败");
				done.extras.putCharSequence(Notification.EXTRA_TEXT, "请检查网络后重试");
			}
			// FLAG_UPDATE_CURRENT makes the pending intent carry this intent even if one with
			// request code 0 already exists.
			done.contentIntent = PendingIntent.getActivity(UpdateService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mNotificationManager.notify(NOTIFICATION_ID, done);
			stopSelf();
		}
	}
}
