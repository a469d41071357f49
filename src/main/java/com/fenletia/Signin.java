/*
 * Collects account and password and sends them as a signin GET through ApiManagerAsync. On a
 * success status, every field of the JSON answer is copied into the user preferences before the
 * screen finishes. The progress dialog is built hidden, shown when the manager reports it has
 * connected, and dismissed on either completion or error. The saved fields are what
 * BaseActivity.initUser reads as userid and what Utils sends back as the session cookie.
 */
package com.fenletia;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.fenletia.config.PoyyConfig;
import com.fenletia.utils.ApiManagerAsync;
import com.fenletia.utils.Utils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Signs a user in with account and password; the answer's fields, session_id among them, are
 * stored as strings in the cur_user preferences, and the screen that asked comes back.
 */
public class Signin extends BaseActivity implements View.OnClickListener {
	private EditText accountText;
	private EditText passwordText;
	private ProgressDialog mProgressDialog;
	private ApiManagerAsync manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin);
		accountText = (EditText) findViewById(R.id.signin_account);
		passwordText = (EditText) findViewById(R.id.signin_password);
		findViewById(R.id.signin_btn_back).setOnClickListener(this);
		findViewById(R.id.signin_btn_submit).setOnClickListener(this);

		mProgressDialog = Utils.showProgressDialog(this, -1, null, "正在登录，请稍候...", true);
		manager = new ApiManagerAsync(this);
		manager.setmOnServiceConnectListener(this);
		manager.setmOnServiceCompleteListener(this);
		manager.setmOnServiceErrorListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.signin_btn_back:
			finish();
			break;
		case R.id.signin_btn_submit:
			String account = accountText.getText().toString().trim();
			String password = passwordText.getText().toString();
			// The account is trimmed but the password is not, so any spaces typed in a password
			// are sent.
			if (account.equals("") || password.equals("")) {
				Utils.msgShow(this, getString(R.string.msg_signin_form), Gravity.CENTER);
			} else {
				HashMap<String, String> ps = new HashMap<String, String>();
				ps.put("act", "signin");
				// getUrlWithParams puts values into the query unchanged, so both are encoded here.
				ps.put("email", URLEncoder.encode(account));
				ps.put("password", URLEncoder.encode(password));
				manager.getDataFromApi(Utils.getUrlWithParams(ps));
			}
			break;
		}
	}

	@Override
	public void onServiceConnect(ApiManagerAsync manager) {
		mProgressDialog.show();
	}

	@Override
	public void onServiceUpdate(ApiManagerAsync manager, Object result) {
	}

	@Override
	public void onServiceComplete(ApiManagerAsync manager, Object result) {
		mProgressDialog.dismiss();
		try {
			JSONObject user = new JSONObject(result.toString());
			if (user.getString("status").equals("success")) {
				SharedPreferences.Editor editor = Utils.getSharedPreferences(this, PoyyConfig.FLAG_PREFERENCES_USER).edit();
				// Every key is saved as a string, numbers included, because initUser reads the map
				// back as strings.
				Iterator<String> keys = user.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					editor.putString(key, user.getString(key));
				}
				editor.commit();
				Utils.msgShow(this, "登录成功！", Gravity.CENTER);
				// Back on the calling screen, its onResume runs initUser and picks up the new
				// user.
				finish();
			} else {
				Utils.msgShow(this, "账号或密码错误，请重试！", Gravity.CENTER);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.msgShow(this, "登录返回数据错误，请重试！", Gravity.CENTER);
		}
	}

	@Override
	public void onServiceError(ApiManagerAsync manager, Exception e) {
		mProgressDialog.dismiss();
		Utils.msgShow(this, "网络连接错误，请检查后重试！", Gravity.CENTER);
	}
}
