/*
 * Shows one user's profile screen. It reads the signed-in user from preferences, takes the profile
 * to show from the launching intent, fetches that profile's details from the API in a background
 * task, and fills in the header, the counts and the follow toggle. Only after a matching profile
 * arrives does it put the boards list into the fragment container. Each tab or count button then
 * swaps in a boards, pictures, likes, fans or follows fragment and highlights its tab. The follow
 * toggle runs a follow task when someone is signed in and opens sign-in otherwise.
 */
package com.fenletia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mobclick.android.MobclickAgent;
import com.fenletia.config.PoyyConfig;
import com.fenletia.fragment.UserBoardsFragment;
import com.fenletia.fragment.UserListFragment;
import com.fenletia.fragment.WaterFallFragment;
import com.fenletia.interfaces.OnDoFollowCompleteListener;
import com.fenletia.interfaces.OnFragmentLoadedListener;
import com.fenletia.utils.DoFollowTask;
import com.fenletia.utils.ImageLoaderTask;
import com.fenletia.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class User extends FragmentActivity implements View.OnClickListener, OnDoFollowCompleteListener, OnFragmentLoadedListener {

	/**
	 * Id of the profile being shown. It is set once in initData and used by every request and
	 * fragment.
	 */
	private int userId;
	/**
	 * Id of the signed-in user, or 0 when no one is signed in. onClick treats any value above 0 as
	 * signed in.
	 */
	private int curUserId;
	/**
	 * Every entry of the user preferences file, refreshed by initUser whenever a user id is
	 * stored.
	 */
	private HashMap<String, String> curUserInfo = new HashMap<String, String>();
	private Context context;
	/**
	 * Set to true only after a response whose id matches userId has been shown.
	 */
	private boolean isLoadUserDetail = false;
	/**
	 * Last known follow state of the shown profile. It starts from the server's isFollow value and
	 * flips after each completed follow task.
	 */
	private boolean isFollowed = false;
	private ProgressDialog mProgressDialog;

	private ImageButton backButton;
	private ImageView userAvatar;
	private TextView userNickname;
	private Button userFansButton;
	private Button userFollowsButton;
	private TextView userCity;
	private TextView userIntro;
	private ToggleButton followButton;

	private Button tabBoardsButton;
	private Button tabPicsButton;
	private Button tabLikesButton;
	private Button tabFansButton;
	private Button tabFollowsButton;

	@Override
	protected void onResume() {
		super.onResume();
		// A sign-in made from this profile (follow -> Signin) counts once it comes back.
		this.initUser();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// context must be assigned before initUser, because initUser reads preferences through it.
		context = this; 
		this.initUser();
		setContentView(R.layout.user);

		// initViews must run before initData, because the load task's onPreExecute shows
		// mProgressDialog, which initViews creates.
		this.initViews();   
		this.initData();
	}

	/**
	 * An empty stored "userid" means signed out and resets curUserId to 0. A stored value that is
	 * not a number makes parseInt throw. onResume also calls this after onCreate, so on first
	 * start it runs twice.
	 */
	private void initUser() {
		String userId = Utils.getItemFromPreferences(context, PoyyConfig.FLAG_PREFERENCES_USER, "userid");
		if(userId.equals("")) {
			curUserId = 0;
		} else {
			this.curUserId = Integer.parseInt(userId);
			SharedPreferences preferences = Utils.getSharedPreferences(context, PoyyConfig.FLAG_PREFERENCES_USER);
			curUserInfo = (HashMap<String, String>) preferences.getAll();
		}
	}    

	protected void goSignin() {
		Intent intent = new Intent(context, Signin.class);
		startActivity(intent);
	}  

	private void initViews() {
		mProgressDialog = Utils.showProgressDialog(context, -1, null, null, true); 

		backButton = (ImageButton) findViewById(R.id.user_btn_back);
		userAvatar = (ImageView) findViewById(R.id.user_avatar);
		userAvatar.setImageResource(R.anim.img_load);
		// The start call is posted so that it runs once the view is attached to its window. The
		// loading animation stays until ImageLoaderTask sets the real avatar.
		final AnimationDrawable animationDrawable = (AnimationDrawable) userAvatar.getDrawable();  
		userAvatar.post(new Runnable() {  

			@Override  
			public void run() {  
				animationDrawable.start();  
			}  
		});  
		userNickname = (TextView) findViewById(R.id.user_nickname);
		userFansButton = (Button) findViewById(R.id.user_count_fans);
		userFollowsButton = (Button) findViewById(R.id.user_count_follows);
		userCity = (TextView) findViewById(R.id.user_city);
		userIntro = (TextView) findViewById(R.id.user_intro);

		followButton = (ToggleButton) findViewById(R.id.user_btn_follow);

		tabBoardsButton = (Button) findViewById(R.id.user_btn_boards);
		// The boards tab starts highlighted because the boards fragment is the first one loaded.
		tabBoardsButton.setBackgroundResource(R.drawable.tab3_left_pressed);
		tabPicsButton = (Button) findViewById(R.id.user_btn_pics);
		tabLikesButton = (Button) findViewById(R.id.user_btn_likes);
		tabFansButton = (Button) findViewById(R.id.user_btn_fans);
		tabFollowsButton = (Button) findViewById(R.id.user_btn_follows);

		backButton.setOnClickListener(this);
		userFansButton.setOnClickListener(this);
		userFollowsButton.setOnClickListener(this);
		followButton.setOnClickListener(this);
		tabBoardsButton.setOnClickListener(this);
		tabPicsButton.setOnClickListener(this);
		tabLikesButton.setOnClickListener(this);
		tabFansButton.setOnClickListener(this);
		tabFollowsButton.setOnClickListener(this);
	}  
	
	private void initData() {   
		Intent intent = getIntent();
		
		// If the intent has no extras or no "userId" key, the signed-in user's own profile is
		// shown; when nobody is signed in, that id is 0. The extra is read as a String and parsed
		// to an int.
		if(intent.getExtras()!=null){
			if(intent.getExtras().containsKey("userId")){
				this.userId = Integer.parseInt(getIntent().getStringExtra("userId"));
			}else{
				this.userId = curUserId;
			}
		}else{
			this.userId = curUserId;
		}

		loadUserDetailsTask luTask = new loadUserDetailsTask();
		luTask.execute();
	}

	/**
	 * doInBackground returns the raw response, or null when the request throws; onPostExecute
	 * treats null and an empty string alike as a failed load.
	 */
	private class loadUserDetailsTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// For example, userId 42 gives API_URL + "?act=getUserInfo&user_id=42".
			String url = PoyyConfig.API_URL + "?act=getUserInfo&user_id=" + userId;
			String resultStr = null;
			try {
				resultStr = Utils.getDataWithHttpGet(User.this, url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resultStr;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgressDialog.setMessage("正在加载用户资料...");  
			mProgressDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed before any branch, so it closes on success and on every
			// failure path.
			mProgressDialog.dismiss();

			if(result==null||result.equals("")){
				Utils.msgShow(context, "读取用户资料失败，请返回重试！", Gravity.CENTER);
				isLoadUserDetail = false;
			}else{
				try {
					JSONObject userObject = new JSONObject(result);
					// The response is used only if its id equals the requested userId; otherwise a
					// message is shown and no fragment is loaded. A missing key or a wrong type
					// makes getInt or getString throw, which the catch below handles.
					if(userObject.has("id")&&userObject.getInt("id")==userId){
						ImageLoaderTask iTask = new ImageLoaderTask(userAvatar);
						iTask.execute(userObject.getString("avatar_100"));
						userNickname.setText(userObject.getString("nickname"));
						userFansButton.setText(userObject.getInt("count_fans") + " 粉丝");
						userFollowsButton.setText(userObject.getInt("count_follows") + " 关注");

						// An empty city or intro is replaced with placeholder text instead of
						// showing a blank.
						userCity.setText("来自" + (userObject.getString("city").equals("")?"未知星球":userObject.getString("city")));
						userIntro.setText((userObject.getString("intro").equals("")?"该用户很懒，啥介绍都木有写！":userObject.getString("intro")));

						// On the user's own profile the follow toggle is hidden, so isFollowed
						// keeps its default of false.
						if(userId==curUserId){
							followButton.setVisibility(View.GONE);
						}else{
							// Boolean.parseBoolean returns true only for "true", ignoring case;
							// any other value, such as "1", counts as not followed.
							isFollowed = Boolean.parseBoolean(userObject.getString("isFollow"));
							followButton.setChecked(isFollowed);
						}

						tabBoardsButton.setText(userObject.getInt("count_boards") + " 图集");
						tabPicsButton.setText(userObject.getInt("count_pics") + " 图片");
						tabLikesButton.setText(userObject.getInt("count_likes") + " 喜欢");
						tabFansButton.setText(userObject.getInt("count_fans") + " 粉丝");
						tabFollowsButton.setText(userObject.getInt("count_follows") + " 关注");

						isLoadUserDetail = true;
						if (isLoadUserDetail) {
							// This first boards fragment is committed without addToBackStack, so
							// it forms the base of the container. Going back from later tabs
							// returns to it instead of to an empty container.
							FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
							UserBoardsFragment userBoardsFragment = UserBoardsFragment.getInstance(userId);
							fragmentTransaction.replace(R.id.user_fg_container, userBoardsFragment);
							fragmentTransaction.commit();
						}
					}else{
						Utils.msgShow(context, "读取用户资料不正确，请返回重试！", Gravity.CENTER);
						isLoadUserDetail = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Utils.msgShow(context, "读取用户资料发生错误，请返回重试！", Gravity.CENTER);
					isLoadUserDetail = false;
				}
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_btn_back:
			finish();
			break;

			//处理用户界面统计按钮点击
		case R.id.user_count_fans://跳转粉丝列表
		// A header count button and its tab button share one case, and setTabBackground maps both
		// ids to the same tab.
		case R.id.user_btn_fans:
			setTabBackground(v.getId());
			FragmentTransaction fansFragmentTransaction = getSupportFragmentManager().beginTransaction();
			UserListFragment userFansFragment = UserListFragment.getInstance(userId, curUserId, true);
			fansFragmentTransaction.replace(R.id.user_fg_container, userFansFragment);
			// Each tab switch is added to the back stack, so Back steps through the tabs shown
			// earlier before the activity finishes.
			fansFragmentTransaction.addToBackStack(null);
			fansFragmentTransaction.commit();
			break;
		case R.id.user_count_follows://跳转关注列表
		case R.id.user_btn_follows:
			setTabBackground(v.getId());
			FragmentTransaction followsFragmentTransaction = getSupportFragmentManager().beginTransaction();
			UserListFragment userFollowsFragment = UserListFragment.getInstance(userId, curUserId, false);
			followsFragmentTransaction.replace(R.id.user_fg_container, userFollowsFragment);
			followsFragmentTransaction.addToBackStack(null);
			followsFragmentTransaction.commit();
			break;

		case R.id.user_btn_follow://执行关注/取消关注
			// A ToggleButton flips its own checked state on click. The follow task is given
			// isFollowed, which is the state from before this click.
			if(curUserId>0){
				DoFollowTask dfTask = new DoFollowTask(context, followButton, userId, 0, isFollowed);
				dfTask.setOnDoFollowCompleteListener(User.this);
				dfTask.execute();
			}else{
				// When signed out, the flip caused by this click is undone and sign-in opens;
				// onResume re-reads the stored user when this screen comes back.
				followButton.setChecked(false);
				this.goSignin();
			}
			break;


			//tab切换
		case R.id.user_btn_boards://用户板
			setTabBackground(v.getId());
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			UserBoardsFragment userBoardsFragment = UserBoardsFragment.getInstance(userId);
			fragmentTransaction.replace(R.id.user_fg_container, userBoardsFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			break;
		case R.id.user_btn_pics://用户图
			setTabBackground(v.getId());
			FragmentTransaction picsFragmentTransaction = getSupportFragmentManager().beginTransaction();
			WaterFallFragment userPicsFragment = WaterFallFragment.getInstance(userId, WaterFallFragment.CALLFROM_PICS);
			picsFragmentTransaction.replace(R.id.user_fg_container, userPicsFragment);
			picsFragmentTransaction.addToBackStack(null);
			picsFragmentTransaction.commit();
			break;
		case R.id.user_btn_likes://喜欢的图
			setTabBackground(v.getId());
			FragmentTransaction likesFragmentTransaction = getSupportFragmentManager().beginTransaction();
			WaterFallFragment userLikesFragment = WaterFallFragment.getInstance(userId, WaterFallFragment.CALLFROM_LIKES);
			likesFragmentTransaction.replace(R.id.user_fg_container, userLikesFragment);
			likesFragmentTransaction.addToBackStack(null);
			likesFragmentTransaction.commit();
			break;
		default:
			break;
		}
	}

	/**
	 * Gives exactly one of the five tabs its pressed drawable and resets the others by position:
	 * left for boards, right for follows, center for the rest. An id not listed here leaves all
	 * backgrounds unchanged.
	 */
	private void setTabBackground(int viewId) {
		switch (viewId) {
		case R.id.user_btn_boards:
			tabBoardsButton.setBackgroundResource(R.drawable.tab3_left_pressed);
			tabPicsButton.setBackgroundResource(R.drawable.tab3_center);
			tabLikesButton.setBackgroundResource(R.drawable.tab3_center);
			tabFansButton.setBackgroundResource(R.drawable.tab3_center);
			tabFollowsButton.setBackgroundResource(R.drawable.tab3_right);
			break;
		case R.id.user_btn_pics:
			tabBoardsButton.setBackgroundResource(R.drawable.tab3_left);
			tabPicsButton.setBackgroundResource(R.drawable.tab3_center_pressed);
			tabLikesButton.setBackgroundResource(R.drawable.tab3_center);
			tabFansButton.setBackgroundResource(R.drawable.tab3_center);
			tabFollowsButton.setBackgroundResource(R.drawable.tab3_right);
			break;
		case R.id.user_btn_likes:
			tabBoardsButton.setBackgroundResource(R.drawable.tab3_left);
			tabPicsButton.setBackgroundResource(R.drawable.tab3_center);
			tabLikesButton.setBackgroundResource(R.drawable.tab3_center_pressed);
			tabFansButton.setBackgroundResource(R.drawable.tab3_center);
			tabFollowsButton.setBackgroundResource(R.drawable.tab3_right);
			break;
		case R.id.user_btn_fans:
		case R.id.user_count_fans:
			tabBoardsButton.setBackgroundResource(R.drawable.tab3_left);
			tabPicsButton.setBackgroundResource(R.drawable.tab3_center);
			tabLikesButton.setBackgroundResource(R.drawable.tab3_center);
			tabFansButton.setBackgroundResource(R.drawable.tab3_center_pressed);
			tabFollowsButton.setBackgroundResource(R.drawable.tab3_right);
			break;
		case R.id.user_btn_follows:
		case R.id.user_count_follows:
			tabBoardsButton.setBackgroundResource(R.drawable.tab3_left);
			tabPicsButton.setBackgroundResource(R.drawable.tab3_center);
			tabLikesButton.setBackgroundResource(R.drawable.tab3_center);
			tabFansButton.setBackgroundResource(R.drawable.tab3_center);
			tabFollowsButton.setBackgroundResource(R.drawable.tab3_right_pressed);
			break;

		default:
			break;
		}
	}

	@Override
	public void onDoFollowComplete(int position) {
		MobclickAgent.onEvent(context, "doFollow");
		isFollowed = !isFollowed;
		Utils.doLog("onDoFollowComplete");
	}

	@Override
	public void onFragmentLoaded(int viewId) {
		setTabBackground(viewId);
	}

}
