/*
 * Shows one picture at full screen out of a shared list of picture records, and lets the user step
 * through the list by horizontal swipes or by shaking the phone. Each picture comes from the
 * bitmap cache or is downloaded with a progress dialog, and its record then fills the title, user,
 * count and like views. A tap toggles animated top and bottom bars; while they are shown, shake
 * navigation is off. A comment bar pages comments from the API into a list, and background tasks
 * post new comments and toggle likes. Successful changes are written back into the shared list.
 */
package com.fenletia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.mobclick.android.MobclickAgent;
import com.fenletia.config.PoyyConfig;
import com.fenletia.fragment.WaterFallFragment;
import com.fenletia.utils.ApiManagerAsync;
import com.fenletia.utils.BitmapCache;
import com.fenletia.utils.ImageLoaderTask;
import com.fenletia.utils.ImageUtils;
import com.fenletia.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pic extends BaseActivity implements OnTouchListener,
		OnGestureListener, SensorEventListener, OnClickListener,
		OnLongClickListener {
	/**
	 * A horizontal fling must travel more than 120 px at more than 200 px/s to change the picture.
	 */
	private static final int FLING_MIN_DISTANCE = 120;
	private static final int FLING_MIN_VELOCITY = 200;

	private Context context;

	private LinearLayout topBar;
	private LinearLayout bottomBar;
	private RelativeLayout descBar;
	private ImageView imageView;
	private TextView boardName;
	private TextView nickname;
	private TextView countComments;
	private TextView countLikes;
	private TextView description;

	private RelativeLayout commentBar;

	private ToggleButton likeButton;

	private LayoutParams layoutParams;

	private SensorManager sensorManager;
	/**
	 * Tracks whether the accelerometer listener is registered, so register and unregister calls
	 * can be repeated without effect.
	 */
	private boolean isRegisterSensorManager = false;
	private Vibrator vibrator;

	private Bitmap bitmap;

	/**
	 * Starts at -1 so the first accelerometer event always passes the 100 ms throttle.
	 */
	private long lastUpdate = -1L;
	/**
	 * 屏幕控件是否显示
	 */
	private boolean isBarShow = false;

	/**
	 * 标识是否手势离，手势离后不响应Touch和Longclick
	 */
	private boolean isFling = false;
	/**
	 * 标识是否单击长按，单击长按后不响应fling事件
	 */
	private boolean isLongClick = false;

	private Button addCommentButton;
	private EditText commentText;

	private Animation headIn;
	private Animation headOut;
	private Animation bottomIn;
	private Animation bottomOut;

	private Animation fadeIn;
	private Animation fadeOut;

	private Animation leftIn;
	private Animation leftOut;

	private ImageButton backButton;
	private ImageButton fromButton;
	private ImageButton commentButton;

	private ImageButton shareButton;
	private ImageButton wallpaperButton;
	private ImageButton saveButton;

	/**
	 * Cache key and download address of the current picture, taken from its "pic_store_nail_600_0"
	 * field.
	 */
	private String url;
	/**
	 * Dialog with a horizontal progress bar for picture downloads, created again on each cache
	 * miss.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Spinner dialog created once in onCreate and reused with a new message when a comment is
	 * submitted.
	 */
	private ProgressDialog mProgressDialog;
	private ImageButton closeCommentButton;

	private ListView mListView;
	private ListViewAdapter listAdapter;

	/**
	 * Selects which static picture list getPicFiles reads: CALLFROM_MAIN picks the main list, any
	 * other value the fragment list.
	 */
	private int callFrom;
	public static int CALLFROM_MAIN = 1;
	public static int CALLFROM_FRAGMENT = 2;
	private LinearLayout emptyLayout;
	private ViewGroup.LayoutParams mLayoutParams = new LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	private ViewGroup.LayoutParams mEmptyParams = new LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

	/**
	 * Position of the shown picture in the list from getPicFiles; the navigation methods keep it
	 * between 0 and size - 1.
	 */
	private int picIndex;

	/**
	 * Show state of the comment bar and of its text input; the show and hide methods check these
	 * flags, so repeated calls do nothing.
	 */
	private boolean isCommentBarShow = false;
	private boolean isCommentInputShow = false;
	/**
	 * Next comment page to request; reset to 1 whenever the list is cleared, and advanced after
	 * each page that loads.
	 */
	private int curPage = 1;
	/**
	 * Set once no more comment pages should be fetched, either because a page came back short or
	 * empty or because the page cap was reached.
	 */
	private boolean isLastOne = false;
	/**
	 * Comment records as string maps, read by the list adapter; cleared each time the comment bar
	 * opens.
	 */
	private List<HashMap<String, String>> commentList = Collections
			.synchronizedList(new ArrayList<HashMap<String, String>>());
	private ProgressBar progressBar;
	private LinearLayout loadingLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化常用参数
		context = this;

		setContentView(R.layout.pic);
		// 获取索引值
		callFrom = getIntent().getExtras().getInt("callFrom");

		picIndex = getIntent().getExtras().getInt("picIndex");
		// An index outside the list falls back to the first picture, e.g. index 7 with 5 pictures
		// becomes 0.
		if (picIndex < 0 || picIndex >= getPicFiles().size()) {
			picIndex = 0;
		}

		// Views must exist before loadImage, which resizes imageView through the layoutParams
		// captured here.
		initViews();

		// 获取传感器和震动相关
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		mProgressDialog = Utils.showProgressDialog(this, -1, null, null, true);
		// 初始化界面后启动异步，先显示加载框，后显示写入图片
		// 加载图片
		loadImage(picIndex);
	}

	/**
	 * 根据来源不同获取图片信息集
	 * 
	 * @return
	 */
	private ArrayList<HashMap<String, String>> getPicFiles() {
		// The lists are static and shared with the screen that opened this one, so set() calls
		// made here also change what that screen holds.
		ArrayList<HashMap<String, String>> picFiles = (callFrom == CALLFROM_MAIN) ? HelloPoyy.picFiles
				: WaterFallFragment.picFiles;
		return picFiles;
	}

	/**
	 * 初始化控件和常用参数
	 */
	private void initViews() {
		imageView = (ImageView) findViewById(R.id.pic_show);
		imageView.setOnTouchListener(this);
		// Long presses on the picture open the save/wallpaper menu through onLongClick.
		imageView.setLongClickable(true);
		// 获取imageView的布局对象
		layoutParams = imageView.getLayoutParams();
		// 设置点击和长按事件监听为本Activity
		imageView.setOnClickListener(this);
		imageView.setOnLongClickListener(this);

		topBar = (LinearLayout) findViewById(R.id.pic_topdbar);
		topBar.setVisibility(View.GONE);

		bottomBar = (LinearLayout) findViewById(R.id.pic_bottombar);
		bottomBar.setVisibility(View.GONE);

		descBar = (RelativeLayout) findViewById(R.id.pic_descbar);
		descBar.setVisibility(View.GONE);

		backButton = (ImageButton) findViewById(R.id.pic_btn_back);
		backButton.setOnClickListener(this);
		fromButton = (ImageButton) findViewById(R.id.pic_btn_from);
		fromButton.setOnClickListener(this);

		commentButton = (ImageButton) findViewById(R.id.pic_btn_comment);
		commentButton.setOnClickListener(this);
		shareButton = (ImageButton) findViewById(R.id.pic_btn_share);
		shareButton.setOnClickListener(this);
		wallpaperButton = (ImageButton) findViewById(R.id.pic_btn_setwallpaper);
		wallpaperButton.setOnClickListener(this);
		saveButton = (ImageButton) findViewById(R.id.pic_btn_save);
		saveButton.setOnClickListener(this);
		likeButton = (ToggleButton) findViewById(R.id.pic_btn_like);
		likeButton.setOnClickListener(this);
		
		boardName = (TextView) findViewById(R.id.pic_boardname);
		boardName.setOnClickListener(this);
		nickname = (TextView) findViewById(R.id.pic_user_nickname);
		nickname.setOnClickListener(this);
		countComments = (TextView) findViewById(R.id.pic_count_comments);
		countLikes = (TextView) findViewById(R.id.pic_count_likes);
		description = (TextView) findViewById(R.id.pic_desc);

		commentBar = (RelativeLayout) findViewById(R.id.pic_add_comment);
		commentBar.setVisibility(View.GONE);
		commentText = (EditText) findViewById(R.id.pic_comment_text);
		commentText.setVisibility(View.GONE);

		closeCommentButton = (ImageButton) findViewById(R.id.pic_btn_colse_comment);
		closeCommentButton.setOnClickListener(this);

		addCommentButton = (Button) findViewById(R.id.pic_btn_add_comment);
		addCommentButton.setOnClickListener(this);

		LinearLayout layout = new LinearLayout(this);
		layout.setMinimumHeight(30);
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		progressBar = new ProgressBar(this);
		layout.addView(progressBar, mLayoutParams);

		loadingLayout = new LinearLayout(this);
		loadingLayout.addView(layout, mLayoutParams);
		loadingLayout.setGravity(Gravity.CENTER);

		emptyLayout = new LinearLayout(this);
		emptyLayout.setMinimumHeight(30);
		emptyLayout.setGravity(Gravity.CENTER);

		TextView emptyTv = new TextView(this);
		emptyTv.setText("该图片目前木有评论！");
		emptyTv.setTextSize(14f);

		emptyLayout.addView(emptyTv, mEmptyParams);

		mListView = (ListView) findViewById(R.id.pic_comment_list);

		// 初始化动画
		headIn = AnimationUtils.loadAnimation(this, R.anim.head_in);
		headOut = AnimationUtils.loadAnimation(this, R.anim.head_out);
		bottomIn = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
		bottomOut = AnimationUtils.loadAnimation(this, R.anim.bottom_out);

		fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

		leftIn = AnimationUtils.loadAnimation(this, R.anim.left_in);
		leftOut = AnimationUtils.loadAnimation(this, R.anim.left_out);

		// The description bar stays hidden until the bottom bar has finished sliding in, then
		// fades in.
		bottomIn.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// 底栏动画结束后再显示其他操作按钮，加强效果...
				descBar.setVisibility(View.VISIBLE);
				descBar.startAnimation(fadeIn);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

	}

	// 获取手势对象
	GestureDetector mygesture = new GestureDetector(this);

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch on the picture goes through the detector first, which is how swipes reach
		// onFling.
		return mygesture.onTouchEvent(event);
	}

	/**
	 * 点击操作
	 */
	@Override
	public void onClick(View v) {
		// One handler serves the picture, all bar buttons and the two tappable text labels, told
		// apart by view id.
		switch (v.getId()) {
		case R.id.pic_show:
			// 点击图片，显示/隐藏底栏
			showHideBar();
			break;
		case R.id.pic_btn_back:
			// 返回键，这里需要finish返回上一Activity而不是退出程序
			finish();
			break;
		case R.id.pic_boardname:
			Intent intent = new Intent(this, Board.class);
			intent.putExtra("boardId", pic.get("board_id"));
			intent.putExtra("boardName", pic.get("board_title"));
			startActivity(intent);
			break;
		case R.id.pic_btn_from:
			// 跳转到图片来源
			goUrl(pic.get("site_url"));
			break;
		case R.id.pic_btn_like:
			// The toggle flips itself on tap; it is flipped back here so it only shows the new
			// state after the server confirms, in doLikeAsyncTask.
			boolean isLike = likeButton.isChecked();
			// 按钮类需要反向设置，滑稽
			likeButton.setChecked(!isLike);
			// 不能对自己的图片执行此操作
			if (curUserId == Integer.parseInt(pic.get("user_id"))) {
				Utils.msgShow(this, "该图片是您自己分享的，不能进行此操作！");
			} else if (!isLogin()) {
				Utils.msgShow(this, "添加喜欢操作需要您先登录！");
				goSignin();
			} else {
				// 添加喜欢
				doLikeAsyncTask likeTask = new doLikeAsyncTask();
				likeTask.execute();
			}
			break;
		case R.id.pic_btn_comment:
			// The comment button and the close button both toggle the comment bar the same way.
			if (isCommentBarShow) {
				hideCommentBar();
			} else {
				showCommentBar();
			}
			break;
		case R.id.pic_btn_share:
			try {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("image/png");
				String subject = "分享一张在每日美图手机客户端上看到的美图";
				String content = "分享一张在每日美图手机客户端上看到的美图！图片详情：http://picshare.example/p/"
						+ pic.get("id") + "/ （关注每日美图官方微博: http://weibo.com/example_picshare）";

				sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				sendIntent.putExtra(Intent.EXTRA_TEXT, content);
				// The share attaches the cached file stored under the same key used to load the
				// picture, together with a text link built from the picture id.
				File f = BitmapCache.getInstance().getCacheFile(
						pic.get("pic_store_nail_600_0"));
				Uri u = Uri.fromFile(f);
				sendIntent.putExtra(Intent.EXTRA_STREAM, u);
				sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(sendIntent, "分享图片"));
			} catch (Exception e) {
				Utils.msgShow(context, "发生错误，请重试！");
			}
			break;
		case R.id.pic_btn_setwallpaper:
			hideCommentBar();
			setWallpaper();
			break;
		case R.id.pic_btn_save:
			hideCommentBar();
			savePic();
			break;
		case R.id.pic_user_nickname:
			goUser(pic.get("user_id"));
			break;
		case R.id.pic_btn_add_comment:
			// The add button works in steps: not logged in leads to sign-in, the first tap opens
			// the input, and the next tap submits the text.
			if (!isLogin) {
				Utils.msgShow(this, "添加评论需要您先登录！");
				goSignin();
			} else if (!isCommentInputShow) {
				showCommentInput();
			} else {
				String comm = commentText.getText().toString();
				// Blank or whitespace-only text is refused, and so is text over 1024 characters;
				// only then is the spinner shown and the task started.
				if (comm.equals("") || comm.trim().equals("")) {
					Utils.msgShow(this, "啥都木有说，这是不行哒！");
				} else if (comm.length() > 1024) {
					Utils.msgShow(this, "好像有点啰嗦了，不用写这么长啦！");
				} else {
					mProgressDialog.setMessage("正在提交评论，请稍候...");
					mProgressDialog.show();
					// 提交评论
					doCommentAsyncTask commentTask = new doCommentAsyncTask();
					commentTask.execute(comm);
				}
			}
			break;
		case R.id.pic_btn_colse_comment:
			if (isCommentBarShow) {
				hideCommentBar();
			} else {
				showCommentBar();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 长按事件
	 */
	@Override
	public boolean onLongClick(View view) {
		// A long press right after a swipe is ignored. Otherwise it sets isLongClick so the fling
		// that may follow is dropped, and returning false lets the click still be delivered.
		if (!isFling) {
			isLongClick = true;
			switch (view.getId()) {
			case R.id.pic_show:
				// 显示菜单
				showPicMenu();
				break;
			default:
				break;

			}
		}
		return false;
	}

	/**
	 * 显示/隐藏顶栏和地步
	 */
	private void showHideBar() {
		// A tap that arrives while isFling is set only clears the flag, so the swipe that set it
		// does not also toggle the bars.
		if (isFling) {
			isFling = false;
		} else if (isBarShow) {
			hideBar();
		} else {
			showBar();
		}
	}

	private void showBar() {
		// While the bars are visible the shake listener is off, so a shake cannot change the
		// picture under the open bars.
		if (!isBarShow) {
			topBar.setVisibility(View.VISIBLE);
			topBar.startAnimation(headIn);
			bottomBar.setVisibility(View.VISIBLE);
			bottomBar.startAnimation(bottomIn);
			isBarShow = true;
			// 取消变更图片的传感器监听
			unregisterSensorListener();
		}
	}

	private void hideBar() {
		if (isBarShow) {
			// Hiding the bars turns shake navigation back on and also closes the comment bar and
			// its input.
			topBar.startAnimation(headOut);
			topBar.setVisibility(View.GONE);
			bottomBar.startAnimation(bottomOut);
			bottomBar.setVisibility(View.GONE);
			descBar.startAnimation(fadeOut);
			descBar.setVisibility(View.GONE);
			isBarShow = false;
			// 注册变更图片的传感器监听
			registerSensorListener();
			// 隐藏评论栏
			hideCommentBar();
		}
	}

	/**
	 * 显示评论栏
	 */
	private void showCommentBar() {
		// Opening always clears the previous list first; comments are fetched only when the
		// picture's count is above zero, otherwise the button text invites the first comment.
		if (!isCommentBarShow) {
			// 载入评论列表
			hideCommentList();
			int cm = Integer.parseInt(pic.get("count_comments"));
			if (cm > 0) {
				fetchFirstPageCommentAsyncTask fcTask = new fetchFirstPageCommentAsyncTask();
				fcTask.execute();
			} else {
				addCommentButton.setText("还木有评论，点我添加一条吧");
			}
			isCommentBarShow = true;
			commentBar.setVisibility(View.VISIBLE);
			commentBar.startAnimation(fadeIn);
		}
	}

	private void hideCommentBar() {
		if (isCommentBarShow) {
			isCommentBarShow = false;
			hideCommentInput();
			commentBar.startAnimation(fadeOut);
			commentBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Opening the input pushes the add button down to 60 dp to make room for the text field;
	 * hiding it restores 3 dp.
	 */
	private void showCommentInput() {
		if (!isCommentInputShow) {
			isCommentInputShow = true;
			ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) addCommentButton
					.getLayoutParams();
			lp.topMargin = Utils.dip2px(this, 60F);
			addCommentButton.setLayoutParams(lp);
			commentText.setVisibility(View.VISIBLE);
			commentText.startAnimation(leftIn);
			addCommentButton.setText("提交评论");
		}
	}

	private void hideCommentInput() {
		if (isCommentInputShow) {
			isCommentInputShow = false;
			ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) addCommentButton
					.getLayoutParams();
			lp.topMargin = Utils.dip2px(this, 3F);
			addCommentButton.setLayoutParams(lp);
			commentText.startAnimation(leftOut);
			commentText.setVisibility(View.GONE);
			addCommentButton.setText("添加评论");
		}
	}

	/**
	 * 显示评论列表
	 */
	private void showCommentList() {
		// The list shows at most three 60 px rows: 2 comments give 120 px, and 5 or more give 180
		// px and scroll.
		ViewGroup.LayoutParams lp = mListView.getLayoutParams();
		int cm = commentList.size();
		if (cm < 3) { // 如果评论数小于3，则将整个列表的高度设置为每个子项的高度*评论数目
			lp.height = 60 * cm;
		} else {
			lp.height = 60 * 3; // 否则将高度设置为一个子项的高度*3
		}
		// A first page with fewer than 20 comments is treated as the only page, so scrolling to
		// the bottom fetches nothing more.
		if (cm < 20) {
			isLastOne = true;
		}
		mListView.setLayoutParams(lp); // 重新设置列表组建的布局尺寸

		// A fresh adapter is set each time, which also resets the list to its first row.
		listAdapter = new ListViewAdapter();
		mListView.setAdapter(listAdapter);
		mListView.setOnScrollListener(listScrollListener);
	}

	/**
	 * 隐藏评论列表
	 */
	private void hideCommentList() {
		// Resets all paging state together, so the next opening of the bar starts again from page
		// 1.
		commentList.clear(); // 清空原列表项目集
		curPage = 1;
		isLastOne = false;
		isloading = false;
		ViewGroup.LayoutParams lp = mListView.getLayoutParams();
		// A height of 1 px rather than 0 keeps the list in the layout while it looks empty.
		lp.height = 1;
		mListView.setLayoutParams(lp); // 重新设置列表组建的布局尺寸
	}

	/**
	 * 手势滑动事件
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// The first fling after a long press is dropped, and the flag is cleared so later flings
		// work.
		if (isLongClick) {
			// 由于存在长按监听，存在长按后执行fling的bug，屏蔽之
			isLongClick = false;
		} else {
			// Right-to-left swipe: e.g. from x 400 to x 250 is 150 px (> 120), and at 300 px/s (>
			// 200) it shows the next picture.
			if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				isFling = true;
				// 由于是滑动事件，需要隐藏可能会出现的底栏
				hideBar();
				showNextImage();
			}

			// Left-to-right swipe by the same limits shows the previous picture.
			if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				isFling = true;
				// 由于是滑动事件，需要隐藏可能会出现的底栏
				hideBar();
				showLastImage();
			}
		}
		return false;
	}

	/**
	 * 显示下一张图片
	 */
	public void showNextImage() {
		// Past the end, a toast is shown and the index is set back to the last entry without
		// reloading.
		picIndex++;
		if (picIndex >= getPicFiles().size()) {
			Toast.makeText(Pic.this, "已到最后一张图片", Toast.LENGTH_SHORT).show();
			// The index is clamped at the last picture without reloading, so the current picture
			// stays shown.
			picIndex = getPicFiles().size() - 1;
		} else {
			// 加载图片
			loadImage(picIndex);
		}
	}

	/**
	 * 显示上一张图片
	 */
	public void showLastImage() {
		// Before the start, a toast is shown and the index returns to 0; the shown picture stays.
		picIndex--;
		if (picIndex < 0) {
			Toast.makeText(Pic.this, "已到第一张图片", Toast.LENGTH_SHORT).show();
			picIndex = 0;
		} else {
			// 加载图片
			loadImage(picIndex);
		}
	}

	/**
	 * The other gesture callbacks take no action.
	 */
	public void onLongPress(MotionEvent e) {

	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	// 图片信息hashmap
	HashMap<String, String> pic = new HashMap<String, String>();

	/**
	 * 根据索引值加载图片
	 */
	private void loadImage(int index) {
		// Shake is turned off during a load so it cannot start another load; it is turned back on
		// only once a bitmap is shown.
		unregisterSensorListener();
		// 获取图片信息
		// 防止获取hashmap为空，捕获异常，异常后关闭当前界面
		try {
			// A list that is empty or has shrunk makes get() throw, and the screen then closes
			// with a message.
			pic = getPicFiles().get(picIndex);
		} catch (Exception e) {
			e.printStackTrace();
			Utils.exceptionShow(this, "数据错误或已过期，将进行图片数据重新加载！");
			finish();
			return;
		}
		url = pic.get("pic_store_nail_600_0");

		// 先从缓存中获取图片
		bitmap = BitmapCache.getInstance().getBitmapFormCache(url);
		if (bitmap != null) {
			layoutParams.height = LayoutParams.FILL_PARENT;
			layoutParams.width = LayoutParams.FILL_PARENT;
			imageView.setLayoutParams(layoutParams);
			// 设置图片
			imageView.setImageBitmap(bitmap);
			// 图片加载完毕后设置一些其他的功能
			// 加载图片信息
			loadImageDetails();
			// 注册变更图片的传感器监听
			registerSensorListener();
		} else {
			// 调整图片显示比例
			layoutParams.height = LayoutParams.FILL_PARENT;
			layoutParams.width = LayoutParams.WRAP_CONTENT;
			imageView.setLayoutParams(layoutParams);
			// 初始加载一个图片加载效果动画
			imageView.setImageResource(R.anim.img_load);
			// 获取图像加载效果动画类
			final AnimationDrawable animationDrawable = (AnimationDrawable) imageView
					.getDrawable();
			// 开始播放动画
			imageView.post(new Runnable() {
				public void run() {
					animationDrawable.start();
				}
			});
			// 异步重新加载
			try {
				progressDialog = Utils
						.showProgressDialogWithBar(this, -1, null, "正在加载图片",
								true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			loadImageAsync imageTask = new loadImageAsync();
			imageTask.execute(url);
			// 图片加载完毕后自动进行后续操作
		}
	}

	/**
	 * 加载图片相关信息
	 */
	private void loadImageDetails() {
		// 加载图片地址图标
		if (pic.get("site_url").equals("")) {
			fromButton.setVisibility(View.GONE);
		} else {
			fromButton.setVisibility(View.VISIBLE);
		}

		// 读取图片其他信息
		boardName.setText(Html.fromHtml("<u>图集： " + pic.get("board_title")
				+ "</u>"));
		nickname.setText(Html.fromHtml("<u>" + pic.get("user_nickname") + "</u>"));
		countComments.setText(pic.get("count_comments") + "评论");
		countLikes.setText(pic.get("count_likes") + "喜欢");
		description.setText(Html.fromHtml(pic.get("description")));

		// Any value other than "true" (in any letter case) leaves the like button unchecked.
		boolean hasLiked = Boolean.parseBoolean(pic.get("has_liked"));
		likeButton.setChecked(hasLiked);

	}

	@Override
	protected void onPause() {
		// The accelerometer is released while the screen is paused and registered again on resume.
		super.onPause();
		unregisterSensorListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerSensorListener();

	}

	protected static final int MENU_SETWALLPAPER = 0x0001;
	protected static final int MENU_SAVEPIC = 0x0002;

	/**
	 * Instead of a menu, the menu key toggles the bars; returning false keeps any options menu
	 * from showing.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		showHideBar();
		return false;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SETWALLPAPER:
			setWallpaper();
			break;
		case MENU_SAVEPIC:
			savePic();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 显示图片操作菜单
	 */
	private void showPicMenu() {
		// Choosing item 0 sets the wallpaper at once, without the confirm dialog that setWallpaper
		// shows.
		final CharSequence[] items = { "设置图片为桌面背景", "保存图片到手机SD卡" };
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("图片操作")
				.setIcon(android.R.drawable.ic_menu_gallery)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							doSetWallpaper();
						} else {
							savePic();
						}
					}

				}).create();
		alertDialog.show();
	}

	/**
	 * 设置壁纸
	 */
	private void setWallpaper() {
		// Asks for confirmation first; only the positive button calls doSetWallpaper.
		new AlertDialog.Builder(this)
				.setMessage("将当前图片设置为手机桌面？")
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
				.setPositiveButton(R.string.sure,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								doSetWallpaper();
							}
						}).show();
	}

	/**
	 * 执行设置
	 */
	private void doSetWallpaper() {
		try {
			WallpaperManager wallpaperManager = WallpaperManager
					.getInstance(this);
			// Uses the bitmap field, which holds the last picture that was shown.
			wallpaperManager.setBitmap(bitmap);
			Utils.msgShow(Pic.this, "设置壁纸成功！");
		} catch (Exception e) {
			e.printStackTrace();
			Utils.msgShow(Pic.this, "发生错误，设置壁纸失败，请稍候重试！");
		}
	}

	/**
	 * 保存图片到SD卡
	 */
	private void savePic() {
		try {
			// Names the file by the current Unix time under the configured folder, e.g. the folder
			// plus the time plus ".jpg".
			String saveFilename = PoyyConfig.PIC_SAVE_PATH
					+ Utils.getUnixTime() + ".jpg";
			ImageUtils.saveBitmapToFile(saveFilename, bitmap);
			Utils.msgShow(Pic.this, "图片已保存至 " + saveFilename);
		} catch (Exception e) {
			e.printStackTrace();
			Utils.msgShow(Pic.this, "图片保存失败！");
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			long curTime = System.currentTimeMillis();
			// 每100毫秒检测一次
			if ((curTime - lastUpdate) > 100) {
				lastUpdate = curTime;
				float[] values = event.values;
				float x = values[0];
				float y = values[1];
				// A shake counts when x or y goes beyond 14 in magnitude: x = -15 shows the next
				// picture and y = 16 the previous one; x = -15 with y = 15 runs both, one after
				// the other.
				if (Math.abs(x) > 14.0 || Math.abs(y) > 14.0) {
					hideBar();
					if (x < -14.0 || y < -14.0) {
						// 震动提醒
						vibrator.vibrate(200);
						showNextImage();
					}
					if (x > 14.0 || y > 14.0) {
						vibrator.vibrate(200);
						showLastImage();
					}
				}
			}
		}
	}

	protected void registerSensorListener() {
		// Registers at normal delay with the default accelerometer only when not already
		// registered.
		if (!isRegisterSensorManager) {
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
			isRegisterSensorManager = true;
		}
	}

	protected void unregisterSensorListener() {
		if (isRegisterSensorManager) {
			sensorManager.unregisterListener(this);
			isRegisterSensorManager = false;
		}
	}

	/**
	 * Reads commentList directly, so notifyDataSetChanged is enough after the list grows.
	 */
	class ListViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return commentList.size();
		}

		@Override
		public Object getItem(int position) {
			return commentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new holder is made each call, but on reuse it is replaced by the one stored in the
			// view's tag.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.pic_comment_item, null); // 取得评论项目界面
				holder.avatarView = (ImageView) convertView
						.findViewById(R.id.comment_item_avatar);
				holder.commentView = (TextView) convertView
						.findViewById(R.id.comment_item_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.position = position;
			holder.userId = Integer.parseInt(commentList.get(position).get(
					"user_id"));
			// 加载头像
			holder.avatarView.setImageResource(R.anim.loader);
			final AnimationDrawable animationDrawable = (AnimationDrawable) holder.avatarView
					.getDrawable();
			// 开始播放动画
			holder.avatarView.post(new Runnable() {
				public void run() {
					animationDrawable.start();
				}
			});
			ImageLoaderTask t = new ImageLoaderTask(holder.avatarView);
			t.execute(commentList.get(position).get("avatar"));

			holder.commentView.setText(commentList.get(position).get("text"));
			// The listener keeps this row's position and opens the commenter's profile with that
			// row's user id.
			class AvatarOnClickListener implements OnClickListener {
				public void onClick(View view) {
					Intent intent = new Intent(Pic.this, User.class);
					intent.putExtra("userId",
							commentList.get(position).get("user_id"));
					startActivity(intent);
				}
			}
			holder.avatarView.setOnClickListener(new AvatarOnClickListener());

			return convertView;
		}
	}

	static class ViewHolder {
		ImageView avatarView;
		TextView commentView;
		int position;
		int userId;
	}

	/**
	 * onScroll only stores the latest counts; the bottom test runs when scrolling stops.
	 */
	private OnScrollListener listScrollListener = new OnScrollListener() {
		private int firstVisibleItem;
		private int visibleItemCount;
		private int totalItemCount;

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			this.firstVisibleItem = firstVisibleItem;
			this.visibleItemCount = visibleItemCount;
			this.totalItemCount = totalItemCount;
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				// 判断是否滚动到底部并
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					// At most 10 pages are loaded; reaching the cap marks the end and shows the
					// end message once.
					if (curPage >= 10 || isLastOne) {
						if (!isLastOne) {
							isLastOne = true;
							Utils.msgShow(Pic.this, "已经是最后一条评论啦！");
						}
					} else if (!isloading) {
						fetchCommentAsyncTask task = new fetchCommentAsyncTask();
						task.execute();
					}
				}
				break;
			}
		}
	};

	/**
	 * Set while a page request is running, so a second bottom-of-list stop does not start a
	 * duplicate fetch.
	 */
	private boolean isloading;

	/**
	 * The service callbacks required by the base activity take no action here.
	 */
	@Override
	public void onServiceConnect(ApiManagerAsync apiManagerAsync) {

	}

	@Override
	public void onServiceUpdate(ApiManagerAsync apiManagerAsync,
			Object currNotes) {

	}

	@Override
	public void onServiceComplete(ApiManagerAsync apiManagerAsync, Object reto) {

	}

	@Override
	public void onServiceError(ApiManagerAsync apiManagerAsync, Exception e) {

	}

	/**
	 * 加载单张图片Asynctask
	 */
	private class loadImageAsync extends AsyncTask<String, Integer, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			// getting image url
			String param = params[0];
			// fileSize starts at 1 and is replaced by the reported content length; a value below 1
			// counts as a failed connection.
			int fileSize = 1, curSize, times = 0;
			HttpURLConnection conn;
			Bitmap bitmap;
			try {
				// 设置连接相关参数
				conn = (HttpURLConnection) new URL(param).openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				fileSize = conn.getContentLength();
				// 发生网络异常时重新连接2次
				while ((fileSize < 1 || is == null) && times < 2) {
					conn.disconnect();
					conn = (HttpURLConnection) new URL(param).openConnection();
					conn.setDoInput(true);
					conn.connect();
					is = conn.getInputStream();
					fileSize = conn.getContentLength();
					times++;
				}
				// -1 is passed to onProgressUpdate as a code for a connection error.
				if (fileSize < 1 || is == null) {// 如果文件小于1（即连接错误）
					publishProgress(-1, -1);
					return null;
				}
				// 初始化文件输出流
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// 设置缓存区大小为1kb
				byte[] bytes = new byte[1024];
				int len;
				// 初始化当前文件大小为0
				curSize = 0;
				// 如果没有读取完整个文件（即len不为-1）就一直读取
				while ((len = is.read(bytes)) != -1) {
					// 将数据从缓存输出到文件输出流
					bos.write(bytes, 0, len);
					bos.flush();// 输出缓存
					curSize += len;
					// Each 1 KB read reports (total, so far), e.g. (50000, 3072) after three full
					// reads, to drive the progress bar.
					publishProgress(fileSize, curSize);
				}
				// 关闭输入流
				is.close();
				// 关闭连接
				conn.disconnect();
				// 将输出流里的数据解码成Bitmap
				bitmap = ImageUtils.decodeSampledBitmapFromByteArray(bos
						.toByteArray());
				// 添加到缓存
				BitmapCache.getInstance().addBitmapToMem(param, bitmap);
				BitmapCache.getInstance().addBitmapToHd(param, bitmap);

			} catch (Exception e) {
				// Any exception during the download is reported with the code -2.
				publishProgress(-2, -2);
				bitmap = null;
			}
			return bitmap;
		}

		protected void onProgressUpdate(Integer... values) {
			int fileSize = values[0];
			int curSize = values[1];
			// Negative codes replace the progress with an error message; any other value sets the
			// bar's maximum and position.
			if (fileSize == -1) {
				progressDialog.setMessage("网络连接错误，请返回点击图片重试!");
				progressDialog.show();
			} else if (fileSize == -2) {
				progressDialog.setMessage("图片下载失败，请返回点击图片重试！");
				progressDialog.show();
			} else {
				progressDialog.setMax(fileSize);
				progressDialog.setProgress(curSize);
			}
		}

		protected void onPostExecute(Bitmap result) {
			// A failed download leaves its error message up, and sets no picture or details.
			if (isCancelled() || result == null) {
				progressDialog.setMessage(getString(R.string.error_loadpic));
				progressDialog.show();
			} else {
				// 设置图片大小
				layoutParams.height = LayoutParams.FILL_PARENT;
				layoutParams.width = LayoutParams.FILL_PARENT;
				imageView.setLayoutParams(layoutParams);

				// 设置图片
				imageView.setImageBitmap(result);
				progressDialog.dismiss();

				// The bitmap field changes only on success, so save and wallpaper act on the
				// picture on screen.
				bitmap = result;
				// 加载图片信息
				loadImageDetails();
				// 注册变更图片的传感器监听
				registerSensorListener();
			}
			// 重置滑动标识
			if (isFling) {
				isFling = false;
			}
		}
	}

	/**
	 * 异步加载评论
	 * 
	 */
	private class fetchCommentAsyncTask extends AsyncTask<Void, Integer, Void> {
		// This page's comments, fetched in the background; commentList only grows on the UI thread.
		private List<HashMap<String, String>> page = new ArrayList<HashMap<String, String>>();

		protected void onPreExecute() {
			// Marked loading on the UI thread before the request, and cleared again when the
			// result is published.
			isloading = true;
		}

		protected Void doInBackground(Void... args) {
			// Requests the page in curPage, which is advanced in the background only after a page
			// parses.
			String url = PoyyConfig.API_URL + "?act=getPicComments&picId="
					+ pic.get("id") + "&page=" + curPage;
			int status;
			try {
				String jsonString = Utils.getDataWithHttpGet(Pic.this, url);
				JSONObject jsonObject = new JSONObject(jsonString);
				if (jsonObject.has("status")
						&& jsonObject.get("status").toString()
								.equals("success")) {
					JSONArray listArray = jsonObject.getJSONArray("list");
					for (int i = 0; i < listArray.length(); i++) {
						HashMap<String, String> item = new HashMap<String, String>(); // 创建评论子项
						JSONObject one = listArray.getJSONObject(i); // 取得子项
						Iterator<String> keys = one.keys(); // 取得子项的属性集
						while (keys.hasNext()) { // 遍历子项的属性集
							String key = keys.next(); // 取得属性名称
							item.put(key, one.getString(key)); // 将取得的属性名称以及属性数据一并添加到子项中
						}
						// The page reaches commentList, and the adapter is told, together on the
						// UI thread, in onProgressUpdate.
						page.add(item); // 将子项添加到本页评论中
					}
					curPage++;
					status = 1;
					publishProgress(status);
				} else if (jsonObject.has("status")
						&& jsonObject.get("status").toString().equals("empty")) {
					// An "empty" status means no more pages; any other status, or an exception,
					// counts as a failure.
					status = 0;
					publishProgress(status);
				} else {
					status = -1;
					publishProgress(status);
				}
			} catch (Exception e) {
				e.printStackTrace();
				status = -2;
				publishProgress(status);
			}
			return null;
		}

		protected void onProgressUpdate(Integer... values) {
			// Every outcome clears the loading flag, so after a failure the user can scroll to the
			// bottom again to retry.
			isloading = false;
			int flag = values[0];
			if (flag == 1) {
				commentList.addAll(page);
				listAdapter.notifyDataSetChanged(); // 通知列表绑定的适配器数据发生更新
			} else if (flag == 0) {
				isLastOne = true;
				Utils.msgShow(Pic.this, "已经是最后一条评论了！", Gravity.CENTER);
			} else {
				Utils.msgShow(Pic.this, "数据加载失败，请滑动评论重试！", Gravity.CENTER);
			}
		}
	}

	/**
	 * Loads page 1 when the comment bar opens, adding items straight into commentList and then
	 * sizing the list on the UI thread; on failure nothing is shown.
	 */
	private class fetchFirstPageCommentAsyncTask extends
			AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... args) {
			String url = PoyyConfig.API_URL + "?act=getPicComments&picId="
					+ pic.get("id") + "&page=1";
			int status;
			try {
				String jsonString = Utils.getDataWithHttpGet(Pic.this, url);
				JSONObject jsonObject = new JSONObject(jsonString);
				if (jsonObject.has("status")
						&& jsonObject.get("status").toString()
								.equals("success")) {
					JSONArray listArray = jsonObject.getJSONArray("list");
					for (int i = 0; i < listArray.length(); i++) {
						HashMap<String, String> item = new HashMap<String, String>(); // 创建评论子项
						JSONObject one = listArray.getJSONObject(i); // 取得子项
						Iterator<String> keys = one.keys(); // 取得子项的属性集
						while (keys.hasNext()) { // 遍历子项的属性集
							String key = keys.next(); // 取得属性名称
							item.put(key, one.getString(key)); // 将取得的属性名称以及属性数据一并添加到子项中
						}
						commentList.add(item); // 将子项添加到评论列表中
					}
					// After page 1 this makes curPage 2, so the scroll loader goes on from the
					// second page.
					curPage++;
					status = 1;
					publishProgress(status);
				} else {
					status = -1;
					publishProgress(status);
				}
			} catch (Exception e) {
				status = -2;
				publishProgress(status);
			}
			return null;
		}

		protected void onProgressUpdate(Integer... values) {
			if (values[0] == 1) {
				showCommentList();
			}
		}
	}

	private class doCommentAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				// Records an analytics event, then sends the comment as an encoded query value.
				MobclickAgent.onEvent(Pic.this, "doComment");
				String picId = pic.get("id");
				HashMap<String, String> ps = new HashMap<String, String>();
				ps.put("act", "doComment");
				ps.put("picId", picId);
				ps.put("content", URLEncoder.encode(params[0]));
				String url = Utils.getUrlWithParams(ps);
				// The raw response is returned; null means the request threw.
				result = Utils.getDataWithHttpGet(Pic.this, url);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The submit spinner is closed first, whatever the result.
			mProgressDialog.dismiss();
			try {
				if (result != null && !result.equals("")) {
					if (result.equals("success")) {
						Utils.msgShow(Pic.this, "评论添加成功！", Gravity.CENTER);
						// 设置评论数量增加
						int num = Integer.parseInt(pic.get("count_comments"));
						num++;
						countComments.setText(num + "评论");
						pic.put("count_comments", num + "");
						getPicFiles().set(picIndex, pic);
						// 在列表头部添加新的评论
						HashMap<String, String> item = new HashMap<String, String>(); // 创建评论子项
						// The new comment is built from the current user's id, avatar and the
						// input text, and added at the top of the list.
						item.put("user_id", curUserId + "");
						item.put("avatar", curUserInfo.get("avatar_36"));
						item.put("text", commentText.getText().toString());
						commentList.add(0, item);

						// Up to three comments the list height changes, so it is rebuilt: e.g. 2
						// comments give 120 px; with more, a notify is enough.
						if (commentList.size() > 3) {
							listAdapter.notifyDataSetChanged();
						} else {
							showCommentList();
						}
						// 清空输入框并隐藏
						commentText.setText("");
						hideCommentInput();

					} else {
						Utils.msgShow(Pic.this, "评论失败，请点击添加按钮重试！",
								Gravity.CENTER);
					}
				} else {
					Utils.msgShow(Pic.this, "评论失败，可能是网络错误，请重试！",
							Gravity.CENTER);
				}
			} catch (Exception e) {
				Utils.msgShow(Pic.this, "发生错误，评论失败，请重试！", Gravity.CENTER);
			}

		}

	}

	/**
	 * 执行喜欢相关操作请求的异步任务
	 * 
	 */
	private class doLikeAsyncTask extends AsyncTask<Void, Void, String> {
		protected void onPreExecute() {
			super.onPreExecute();
			// Off Wi-Fi, a short notice is shown because the request may be slow.
			if (!Utils.isWifi(context)) {
				Utils.msgShow(context, "正在处理...");
			}
		}

		protected String doInBackground(Void... params) {
			String res = null;
			String picId = pic.get("id");
			// The same request both adds and removes a like; the server toggles it and the result
			// decides which.
			String url = PoyyConfig.API_URL + "?act=doLike&picId=" + picId;
			try {
				res = Utils.getDataWithHttpGet(Pic.this, url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}

		protected void onPostExecute(String result) {
			if (result != null && !result.equals("")) {
				if (result.equals("success")) {
					// On success the button, count and flag all flip: has_liked "true" with count
					// 10 becomes "false" with 9 and a checked-off button.
					boolean isLike = Boolean
							.parseBoolean(pic.get("has_liked"));
					// 按钮类需要反向设置，滑稽
					likeButton.setChecked(!isLike);
					// 设置喜欢数量改变
					int num = Integer.parseInt(pic.get("count_likes"));
					if (isLike) {
						num--;
					} else {
						num++;
					}
					countLikes.setText(num + "喜欢");
					pic.put("count_likes", num + "");
					pic.put("has_liked", isLike ? "false" : "true");
					// Writes the record back so the opening screen sees the new like state.
					getPicFiles().set(picIndex, pic);
					Utils.msgShow(Pic.this, isLike ? "取消喜欢成功！"
							: "添加喜欢成功！");
				} else {
					Utils.msgShow(Pic.this, "操作失败，请重试！");
				}
			} else {
				Utils.msgShow(Pic.this, "操作失败，可能是网络错误，请重试！");
			}
		}
	}

}
