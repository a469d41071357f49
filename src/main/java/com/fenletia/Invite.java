/*
 * Invite page with a back button and two rows that open the device's SMS composer or an email app,
 * each filled in with invitation text from the string resources. A single click handler handles
 * all three views by their ids.
 */
package com.fenletia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.fenletia.utils.ApiManagerAsync;
import com.fenletia.utils.Utils;

/**
 * Registers itself as the click listener for all three views.
 */
public class Invite extends BaseActivity implements View.OnClickListener {
	// Buttons
	private ImageButton backButton;
	private RelativeLayout relativeSMS;
	private RelativeLayout relativeMail;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.invite);

		// get buttons
		backButton = (ImageButton) findViewById(R.id.invite_btn_back);
		backButton.setOnClickListener(this);
		relativeSMS = (RelativeLayout) findViewById(R.id.invite_relative_sms);
		relativeSMS.setOnClickListener(this);
		relativeMail = (RelativeLayout) findViewById(R.id.invite_relative_email);
		relativeMail.setOnClickListener(this);
	}

	// 处理点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.invite_btn_back:
			finish();
			break;
		case R.id.invite_relative_sms:
			try {
				// "smsto:" with no number opens the SMS composer without a recipient, with the
				// body passed in sms_body.
				Intent g_smsIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("smsto:"));
				g_smsIntent.putExtra("sms_body", getResources().getString(
						R.string.invite_sms_body));
				startActivity(g_smsIntent);
			} catch (Exception e) {
				Utils.msgShow(this,
						"您的设备不支持短信发送！",
						Gravity.CENTER);
			}
			break;
		case R.id.invite_relative_email:
			try {
				Intent g_mailIntent = new Intent(Intent.ACTION_SEND);
				// The subject and body come from string resources, so the invitation text can be
				// changed without changing code.
				g_mailIntent.setType("plain/text");
				g_mailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources()
						.getString(R.string.invite_email_subject));
				g_mailIntent.putExtra(Intent.EXTRA_TEXT, getResources()
						.getString(R.string.invite_email_body));
				startActivity(g_mailIntent);
			} catch (Exception e) {
				Utils.msgShow(this,
						"请检查您的邮箱设置",
						Gravity.CENTER);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The service callbacks are left empty because this page makes no API calls.
	 */
	@Override
	public void onServiceConnect(ApiManagerAsync apiManager) {
	}

	@Override
	public void onServiceUpdate(ApiManagerAsync apiManager, Object rs) {
	}

	@Override
	public void onServiceComplete(ApiManagerAsync apiManager, Object rs) {
	}

	@Override
	public void onServiceError(ApiManagerAsync apiManager, Exception e) {
	}
}
