/*
 * Settings screen whose rows lead to sign-in or sign-out, the invite and about screens, a dial
 * prompt, exit, and a version check. The activity listens both for taps and for the async API
 * manager's callbacks. checkUpdate shows the shared progress dialog and asks the server for its
 * version. onServiceComplete or onServiceError then dismisses the dialog and reports the outcome.
 * initViews rebinds every row each time it runs and switches the sign-in row to a sign-out icon
 * and label when isLogin() returns true.
 */
package com.fenletia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletia.config.PoyyConfig;
import com.fenletia.utils.ApiManagerAsync;
import com.fenletia.utils.Utils;

public class MoreActivity extends BaseActivity implements View.OnClickListener{

	private ImageButton backButton;
	private RelativeLayout signinLayout;
	private ImageView signinImage;
	private TextView signinText;
	private RelativeLayout inviteLayout;
	private RelativeLayout callLayout;
	private RelativeLayout checkupdateLayout;
	private RelativeLayout exitLayout;
	private RelativeLayout aboutLayout;

	/**
	 * Shared by checkUpdate, which shows it, and by both service callbacks, which dismiss it.
	 */
	private ProgressDialog mProgressDialog;
	private ApiManagerAsync managerAsync;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		initViews();
	}

	private void initViews(){
		// 检查更新提示框
		// Made once, so a check still under way keeps the dialog that its answer closes.
		if (mProgressDialog == null) {
			mProgressDialog = Utils.showProgressDialog(this, -1, null, "正在检查软件版本...", true);
		}
		// The listeners are set to this activity, so the server's reply comes back to
		// onServiceComplete or onServiceError.
		managerAsync = new ApiManagerAsync(this);
		managerAsync.setmOnServiceConnectListener(this);
		managerAsync.setmOnServiceCompleteListener(this);
		managerAsync.setmOnServiceErrorListener(this);

		backButton = (ImageButton) findViewById(R.id.btn_topbar_back);
		backButton.setOnClickListener(this);

		signinLayout = (RelativeLayout) findViewById(R.id.more_relative_login);
		signinLayout.setOnClickListener(this);
		signinImage = (ImageView) findViewById(R.id.more_imageview_login);
		signinText = (TextView) findViewById(R.id.more_act_tv_login);
		// Only the signed-in case changes this row; otherwise the icon and text come from the
		// layout.
		if (isLogin()) {
			signinImage.setBackgroundResource(R.drawable.set_icon_exit_21x21);
			signinText.setText(R.string.more_signout);
		}

		inviteLayout = (RelativeLayout) findViewById(R.id.more_relative_invite);
		inviteLayout.setOnClickListener(this);

		callLayout = (RelativeLayout) findViewById(R.id.more_relative_call);
		callLayout.setOnClickListener(this);
		
		checkupdateLayout = (RelativeLayout) findViewById(R.id.more_relative_checkupdate);
		checkupdateLayout.setOnClickListener(this);

		exitLayout = (RelativeLayout) findViewById(R.id.more_relative_exit);
		exitLayout.setOnClickListener(this);

		aboutLayout = (RelativeLayout) findViewById(R.id.more_relative_about);
		aboutLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Ids not matched by any case are ignored.
		switch (v.getId()) {
		case R.id.btn_topbar_back:
			this.finish();
			break;
		case R.id.more_relative_login:
			// The sign-in state is read at tap time, so the action follows the current state
			// rather than the row's label.
			if(isLogin()){
				signOutDialog();
			}else{
				goSignin();
			}
			break;
		case R.id.more_relative_invite:
			intent = new Intent(this,Invite.class);
			this.startActivity(intent);
			break;
		case R.id.more_relative_call:
			callDialog();
			break;
		case R.id.more_relative_checkupdate:
			checkUpdate();
			break;
		case R.id.more_relative_exit:
			// 退出
			gameOver();
			break;
		case R.id.more_relative_about:
			intent = new Intent(this,About.class);
			this.startActivity(intent);
			break;
		}
	}
	
	/**
	 * 确认是否要退出
	 */
	private void signOutDialog()
	{
		// signOut runs only on confirm; the cancel button just closes the dialog.
		new AlertDialog.Builder(this).setMessage("真的要退出当前登录用户？")
		.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
				{
			public void onClick(DialogInterface dialog, int which)
			{
				signOut();
			}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int i)
					{
					}
				}).show();
	}

	/**
	 * 呼叫客服，打电话
	 */
	private void callDialog(){
		new AlertDialog.Builder(this).setMessage(getString(R.string.more_call_msg))
		.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
				{
			public void onClick(DialogInterface dialog, int which)
			{
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call, so the user still has to press call.
				Intent callIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:400-123-4567"));
				startActivity(callIntent);
			}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int i)
					{
					}
				}).show();
	}

	private void checkUpdate(){
		// 连接网络获取软件当前版本号
		mProgressDialog.show();
		// The dialog is shown before the request so it covers the whole wait. The reply arrives in
		// onServiceComplete, whose toString() is read as the version string.
		managerAsync.getDataFromApi(PoyyConfig.API_URL+"?act=getVersion");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate as well, so on first launch initViews runs twice; each run creates a
		// new API manager and reapplies the sign-in label.
		initViews();
		initMenuButton(6);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Left empty, so connect and progress events from the manager do nothing on this screen.
	 */
	@Override
	public void onServiceConnect(ApiManagerAsync manager) {
		
	}

	@Override
	public void onServiceUpdate(ApiManagerAsync manager, Object obj) {
		
	}

	@Override
	public void onServiceComplete(ApiManagerAsync manager, Object result) {
		// Dismissed before any parsing, so the dialog closes on both the success path and the
		// catch path.
		mProgressDialog.dismiss();
		try {
			// Versions are compared number by number, so "1.10" is newer than "1.9" and "1.0.1"
			// newer than "1.0". A null result or a non-numeric part on either side throws and
			// lands in the catch below.
			String newVersion = result.toString();
			String[] curParts = Utils.getAppVersionName(this).split("\\.");
			String[] newParts = newVersion.split("\\.");
			int compare = 0;
			// The loop stops at the first part that differs, and a missing part counts as 0.
			// Current "2.0.3" against server "2.0" gives 0, then 0, then 0 vs 3, so compare = -1
			// and no update is offered.
			for (int i = 0; compare == 0 && i < Math.max(curParts.length, newParts.length); i++) {
				compare = Integer.compare(i < newParts.length ? Integer.parseInt(newParts[i]) : 0,
						i < curParts.length ? Integer.parseInt(curParts[i]) : 0);
			}
			
			//	比较大小，如果有新版本，提示更新
			if(compare > 0){
			
				// Only a strictly newer server version prompts; an equal or older one shows the
				// up-to-date message instead.
				new AlertDialog.Builder(this).setMessage("有新版本 "+newVersion +"， 是否需要更新？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The update opens a download page in whatever app handles the URL;
						// nothing is downloaded inside this activity.
						Uri uri = Uri.parse(PoyyConfig.BASE_URL+"download/android/");
						Intent updateIntent = new Intent(Intent.ACTION_VIEW,uri);
						startActivity(updateIntent);
					}
						}).setNegativeButton("暂不更新", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialogInterface, int i)
							{
							}
						}).show();
			}else{
				Utils.msgShow(this, "当前软件已经是最新版本！", Gravity.CENTER);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Reached when the reply or the local version cannot be parsed, so the user gets a
			// generic retry message instead of a wrong answer.
			Utils.msgShow(this,"发生错误，请稍后重试！", Gravity.CENTER);
		}
	}

	@Override
	public void onServiceError(ApiManagerAsync manager, Exception error) {
		// The network or data error path also closes the dialog, so it is not left on screen after
		// a failed check.
		mProgressDialog.dismiss();
		Utils.msgShow(this, "网络连接错误或返回数据错误，请检查后重试！", Gravity.CENTER);
	}
}
