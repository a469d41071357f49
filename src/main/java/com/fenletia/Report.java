/*
 * Shows the values Pet sent. onCreate binds the views and the return listener, then showResult
 * reads the three strings from the Intent extras, posts a status-bar notification, and writes the
 * values joined with fixed text into the TextView. The return button finishes this activity, which
 * goes back to whatever started it.
 */
package com.fenletia;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Report extends Activity {
	private TextView report_tV_result;
	private Button returnButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report);
		findViews();
		setListensers();
		showResult();
	}

	private void findViews() {
		report_tV_result = (TextView) findViewById(R.id.Report_tV_result);
		returnButton = (Button) findViewById(R.id.ReportReturnButton);
	}

	private void setListensers() {
		returnButton.setOnClickListener(backToMain);
	}

	private void showResult() {
		String realname;
		String birthday;
		String gender;
		// getExtras returns null when the Intent carries no extras, so this activity must be
		// started with the bundle Pet builds.
		Bundle bundle = this.getIntent().getExtras();

		realname = bundle.getString("KEY_REALNAME");
		birthday = bundle.getString("KEY_BIRTHDAY");
		gender = bundle.getString("KEY_GENDER");
		
		showNotification();
		// 顯示到TextView
		report_tV_result.setText(realname + " + " + birthday + " + " + gender
				+ "\n= 小花是个大猪头！" + "\n= 嘿嘿，大叔很耐你哦！");
	}
	
	private void showNotification(){
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Notification baMsg = new Notification(R.drawable.icon2, "小花是个大猪头", System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, HelloPoyy.class), PendingIntent.FLAG_UPDATE_CURRENT);
		baMsg.extras.putCharSequence(Notification.EXTRA_TITLE, "幸运宠物测试结果");
		baMsg.extras.putCharSequence(Notification.EXTRA_TEXT, "小花是个大猪头！");
		baMsg.contentIntent = contentIntent;
		// Id 0 is fixed, so each new report replaces the earlier notification. Tapping it opens
		// HelloPoyy, and FLAG_UPDATE_CURRENT reuses any matching PendingIntent with its extras
		// replaced.
		nm.notify(0, baMsg);
	}
	private View.OnClickListener backToMain = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Report.this.finish();
		}
	};

}
