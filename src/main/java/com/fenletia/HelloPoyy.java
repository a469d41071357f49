/*
 * Shows pictures from a web API in a three-column layout and adds a page of pictures each time the
 * list is scrolled to the bottom. onCreate reads the refresh, searchWord and yyy extras, builds
 * the columns and calls fetchPics. fetchPics either parses a recent cached first page or starts
 * FetchDataAsync, whose result goes to parseData and then AddItemToContainer and AddOneImage.
 * Refresh, search and shake all start a new instance of this activity with an extra and finish
 * this one. Because picFiles and pagePicFiles are static, the page being shown owns them, and each
 * new instance clears them.
 */
package com.fenletia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenletia.config.PoyyConfig;
import com.fenletia.utils.ApiManagerAsync;
import com.fenletia.utils.ImageLoaderTask;
import com.fenletia.utils.MyLazyScrollView;
import com.fenletia.utils.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main picture page; it also listens to the accelerometer so that a shake can load a random set of
 * pictures.
 */
public class HelloPoyy extends BaseActivity implements SensorEventListener {

	// Context
	private Context context;

	// 当前activity的显示data
	private Display display;

	// 搜索关键词
	private boolean isSearch = false;
	/**
	 * The refresh button passes this on only when it is not empty, so a refresh keeps the current
	 * search.
	 */
	private String searchWord = "";

	// 搜索输入框
	private TextView searchTextView;
	// 搜索输入框是否显示
	private boolean isSearchInputShow = false;

	// 是否刷新
	private boolean isRefresh = false;

	// 是否摇一摇
	private boolean isYyy = false;

	// 上一次摇一摇时间
	private long lastUpdate = -1;

	// 顶部菜单
	protected View mainTopMenu;

	// 中部按钮
	private ImageButton refreshButton;
	private ImageButton shakeButton;
	private ImageButton searchButton;

	// 手机摇一摇
	private SensorManager sensorManager;
	// 震动器
	private Vibrator vibrator;

	// 是否正在加载中
	private boolean isLoading = false;

	// 瀑布流
	private MyLazyScrollView waterfall_scroll;
	private LinearLayout waterfall_container;
	private int waterfall_itemWidth;
	private ArrayList<LinearLayout> waterfall_items;

	/**
	 * Fixes the number of columns; each column is the screen width divided by this, e.g. 720 px /
	 * 3 = 240 px.
	 */
	private int waterfall_columnCount = 3;
	/**
	 * Page number to request; it starts at 1 and is raised by one per bottom-reached load, and
	 * lowered again when that load gets no answer.
	 */
	private int curPage = 1;
	// 瀑布流的每一列总高度
	private SparseIntArray columnHeight = new SparseIntArray();

	// 抓取到的内容url信息
	public static ArrayList<String> pagePicFiles = new ArrayList<String>();
	// 抓取到的内容具体信息
	public static ArrayList<HashMap<String, String>> picFiles = new ArrayList<HashMap<String, String>>();

	// 退出时间
	private long mExitTime = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		setContentView(R.layout.main);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// 获取传参
		Intent intent = getIntent();

		// Only the presence of each key matters here, except for searchWord, whose value is also
		// read.
		if (intent.getExtras() != null) {
			if (intent.getExtras().containsKey("refresh")) {
				isRefresh = true;
			}

			if (intent.getExtras().containsKey("searchWord")) {
				isSearch = true;
				searchWord = intent.getStringExtra("searchWord");
			}

			if (intent.getExtras().containsKey("yyy")) {
				// Must run before initViews() and fetchPics() read this flag. onResume registers
				// the listener.
				isYyy = true;
			}
		}

		// set layout
		initViews();
		setListeners();

		// get screen width
		display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		// Integer division, so a width of 1081 also gives 360 and the leftover pixel is unused.
		this.waterfall_itemWidth = screenWidth / waterfall_columnCount;
		doLog("screenWidth / waterfall_itemWidth : "
				+ screenWidth + "/"
				+ waterfall_itemWidth);

		// 初始化抓取数据结构
		picFiles.clear();
		// Both shared lists start empty, so picture indexes for this page count from 0.
		pagePicFiles.clear();
		curPage = 1;

		// Must run after waterfall_itemWidth is set, because the column layouts are sized from it.
		initWaterFall();
	}

	private void initViews() {
		// 顶部菜单
		mainTopMenu = findViewById(R.id.main_top_menus);
		// 中部按钮
		refreshButton = (ImageButton) findViewById(R.id.main_top_menu_refresh);
		shakeButton = (ImageButton) findViewById(R.id.main_top_menu_yyy);
		// Marks the shake button as active when the page was opened by a shake.
		if (isYyy) {
			shakeButton.setBackgroundResource(R.drawable.ic_shake_over);
		}
		searchButton = (ImageButton) findViewById(R.id.main_top_menu_search);
		searchTextView = (TextView) findViewById(R.id.main_top_text_search);

		showMenu();
	}

	private void showMenu() {
		showTopMenu();
		showBottomMenu();
	}

	private void hideMenu() {
		hideTopMenu();
		hideBottomMenu();
	}

	private void showTopMenu() {
		mainTopMenu.setVisibility(View.VISIBLE);
	}

	private void hideTopMenu() {
		mainTopMenu.setVisibility(View.GONE);
	}

	// 绑定监听事件
	private void setListeners() {
		// Restarts the page with "refresh", so fetchPics skips the cache and parseData stores the
		// new first page.
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.msgShow(context, "正在刷新，请稍等...", Gravity.TOP);
				// 重新打开本页面
				Intent intent = new Intent();
				intent.setClass(context, HelloPoyy.class);
				intent.putExtra("refresh", "1");

				if (!searchWord.equals("")) {
					intent.putExtra("searchWord", searchWord);
				}

				startActivity(intent);
				// The new page takes this one's place and its shared picture lists.
				finish();

				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});

		// registerSensorListener and unregisterSensorListener each flip isYyy themselves, so this
		// toggles the mode.
		shakeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isYyy) {
					shakeButton.setImageResource(R.drawable.selector_btn_yyy);
					unregisterSensorListener();
					Utils.msgShow(context, "摇一摇换图已关闭", Gravity.TOP);
				} else {
					shakeButton.setImageResource(R.drawable.ic_shake_pressed);
					registerSensorListener();
					Utils.msgShow(context, "摇一摇换图已打开，试试摇一摇手机", Gravity.TOP);
				}
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first tap shows the input and the second reads it; an empty word only hides
				// the input and does nothing else.
				if (isSearchInputShow) {
					hiddenSearchText();
					searchWord = searchTextView.getText().toString();

					if (!searchWord.equals("")) {
						Utils.msgShow(context, "正在搜索，请稍等...", Gravity.TOP);
						// 以搜索词重新打开本页面
						Intent intent = new Intent();
						intent.setClass(context, HelloPoyy.class);
						intent.putExtra("searchWord", searchWord);
						startActivity(intent);
						finish();

						overridePendingTransition(R.anim.right_in,
								R.anim.left_out);
					}
				} else {
					showSearchText();
				}
			}
		});
	}

	// 显示搜索输入框
	private void showSearchText() {
		Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);

		searchTextView.setVisibility(View.VISIBLE);
		searchTextView.startAnimation(fadeIn);

		isSearchInputShow = true;
	}

	// 隐藏搜索输入框
	private void hiddenSearchText() {
		Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

		searchTextView.setVisibility(View.GONE);
		searchTextView.startAnimation(fadeOut);

		isSearchInputShow = false;
	}

	// 初始化瀑布流容器
	private void initWaterFall() {
		waterfall_scroll = (MyLazyScrollView) findViewById(R.id.waterfall_scroll);
		waterfall_scroll.getView();
		// The listener is attached before the first fetch so that a bottom-reached event can start
		// paging.
		waterfall_scroll.setOnScrollListener(waterfallOnScrollListener);
		waterfall_container = (LinearLayout) findViewById(R.id.waterfall_container);
		waterfall_items = new ArrayList<LinearLayout>();
		// Builds one vertical LinearLayout per column, each waterfall_itemWidth wide, with its
		// height following its pictures.
		for (int i = 0; i < waterfall_columnCount; i++) {
			LinearLayout itemLayout = new LinearLayout(this);
			LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
					waterfall_itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			itemLayout.setPadding(2, 2, 2, 2);
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			itemLayout.setLayoutParams(itemParam);
			waterfall_items.add(itemLayout);
			waterfall_container.addView(itemLayout, itemParam);
		}

		fetchPics(curPage);
	}

	// 获取要显示的图片信息
	private void fetchPics(final int page) {
		doLogE("fetchPicsInfo #" + page);

		try {
			if (page > 1) {
				Utils.msgShow(context, "正在加载更多图片 ...", Gravity.BOTTOM);
			} else {
				Utils.msgShow(context, "正在加载图片 ...", Gravity.CENTER);
			}

			// 当是第一次加载数据的时候，使用初始化的缓存数据
			String dataStr = "";
			boolean isInitData = false;

			// The cache is used only for the plain first page; refresh, search and shake modes
			// always ask the server.
			if (page == 1 && !isRefresh && !isSearch && !isYyy) {
				SharedPreferences sp = Utils.getSharedPreferences(this,
						"init_data");
				dataStr = sp.getString("newPics", "");
				long upTime = sp.getLong("upTime", 0);
				long curTime = Utils.getUnixTime();
				// The cached string is used when it is not empty and the gap between now and
				// upTime, both from Utils.getUnixTime, is at most 300000.
				if (!dataStr.equals("") && curTime - upTime <= 300000) {
					isInitData = true;
				} else {
					isInitData = false;
				}
			}

			if (!isInitData) {
				// 拼接出最终访问URL
				String apiAction = "";
				// The word is URL-encoded as UTF-8. The random rand value makes each request URL
				// different, and the shake request has no page number.
				if (isSearch) {
					apiAction = PoyyConfig.API_URL + "?act=search&q="
							+ URLEncoder.encode(searchWord, "UTF-8") + "&page="
							+ page + "&rand=" + (Math.random() * 10000);
				} else if (isYyy) {
					apiAction = PoyyConfig.API_URL + "?act=getRandomPics";

				} else {
					apiAction = PoyyConfig.API_URL + "?act=getNewPics&page="
							+ page + "&rand=" + (Math.random() * 10000);
				}

				// The request runs off the UI thread, and its result comes back through
				// onPostExecute to parseData.
				FetchDataAsync infoFetcher = new FetchDataAsync();
				infoFetcher.execute(apiAction);
			} else {
				// Cached data is parsed at once, on the UI thread, like a server reply.
				parseData(dataStr);
			}
		} catch (Exception e) {
			// Any error while reading the cache or building the URL ends this load so that
			// onBottom can try again.
			e.printStackTrace();
			Utils.msgShow(context, "读取数据缓存发生错误，请重试！");
			// 本次加载结束
			isLoading = false;
		}
	}

	/**
	 * 解析数据
	 * 
	 * @param rs
	 *            JSON格式返回结果
	 */
	private void parseData(String rs) {
		try {
			if (rs.equals("") || rs == null) {
				// 本次加载结束
				isLoading = false;
				throw new Exception("读取图片数据失败！");
			}
			// Only the first page of a non-search refresh is stored, together with the time it was
			// stored, for later plain first-page loads.
			if(curPage == 1 && isRefresh && !isSearch){
				// 缓存当前数据
				SharedPreferences sp = Utils.getSharedPreferences(context,
						"init_data");
				SharedPreferences.Editor e = sp.edit();
				e.putString("newPics", rs);
				e.putLong("upTime", Utils.getUnixTime());
				e.commit();
			}
			// The reply must be an object whose "status" is "success" and whose "list" is an array
			// of objects; each field is copied into a map as a string.
			JSONObject jObject = new JSONObject(rs);
			if (jObject.has("status")
					&& jObject.getString("status").equals("success")) {
				List<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();
				JSONArray jsonlist = jObject.getJSONArray("list");
				for (int i = 0; i < jsonlist.length(); i++) {
					JSONObject jsonitem = jsonlist.getJSONObject(i);
					HashMap<String, String> item = new HashMap<String, String>();
					JSONArray jsonNames = jsonitem.names();
					for (int j = 0; j < jsonNames.length(); j++) {
						String jn = jsonNames.getString(j);
						String jv = jsonitem.getString(jn);
						item.put(jn, jv);
					}
					itemList.add(item);
				}

				// pagePicFiles holds only this page's thumbnail URLs, while picFiles keeps growing
				// across pages; AddItemToContainer uses both sizes to find where this page starts.
				pagePicFiles.clear();
				for (HashMap<String, String> item : itemList) {
					// An item without this key adds a null URL.
					String picUrl = item.get("pic_store_nail_192_0");
					pagePicFiles.add(picUrl);
					picFiles.add(item);
				}
				
				AddItemToContainer(curPage);
				
				// 本次加载结束
				isLoading = false;
			} else {
				// The message depends on the mode and the page: a missing first page means no
				// result or a failure, and a missing later page means the end of the list.
				String tipText = "";
				if (isSearch) {
					if (curPage == 1) {
						tipText = "没有找到图片，请换个关键词试试！";
					} else {
						tipText = "没有更多图片了！";
					}
				} else {
					if (curPage == 1) {
						tipText = "读取图片数据失败，请刷新或者重试！";
					} else {
						tipText = "没有更多图片了！";
					}
				}
				Utils.msgShow(this, tipText);
				// 本次加载结束
				isLoading = false;
			}
		} catch (Exception e) {
			doLog(e.getStackTrace().toString());
			e.printStackTrace();
			Utils.msgShow(this, getString(R.string.error_download));
			// 本次加载结束
			isLoading = false;
		}
	}

	// 添加图片到容器中
	private void AddItemToContainer(int page) {
		// 瀑布流
		int size = pagePicFiles.size();
		int totalPicNum = picFiles.size();
		int i = 0, j = 0;
		int pin = size;
		// j cycles 0, 1, 2, 0, … so the pictures on a page are handed out to the columns in turn.
		while (i < pin) {
			if (j >= waterfall_columnCount) {
				j = 0;
			}

			// Position of this picture in picFiles: with 40 pictures in total and 20 on this page,
			// i = 0 to 19 gives p = 20 to 39.
			int p = totalPicNum - size + i;
			AddOneImage(i, p, j);
			i++;
			j++;
		}
	}

	// 添加图片到容器中的一列
	private void AddOneImage(final int i, final int picIndex, final int columnIndex) {
		ImageView imgView = (ImageView) LayoutInflater.from(this).inflate(
				R.layout.waterfallitem, null);
		imgView.setClickable(true);
		imgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 打开图片页面
				Intent intent = new Intent();
				intent.setClass(context, Pic.class);
				Bundle b = new Bundle();
				// Pic receives the picture's position in the shared picFiles list and is told that
				// it was opened from this page.
				b.putInt("picIndex", picIndex);
				b.putInt("callFrom", Pic.CALLFROM_MAIN);
				intent.putExtras(b);
				startActivity(intent);
			}
		});

		// 根据数据调整显示
		HashMap<String, String> picInfo = picFiles.get(picIndex);
		int picWidth = Integer.parseInt(picInfo.get("pic_store_width"));
		int picHeight = Integer.parseInt(picInfo.get("pic_store_height"));
		// Pictures taller than MAX_PIC_HEIGHT are shrunk to that height, with the width scaled by
		// the same factor.
		if (picHeight > PoyyConfig.MAX_PIC_HEIGHT) {
			picWidth = PoyyConfig.MAX_PIC_HEIGHT * picWidth / picHeight;
			picHeight = PoyyConfig.MAX_PIC_HEIGHT;
		}
		// Pictures wider than a column get a height scaled to the column width, e.g. 480x600 in a
		// 240 px column gives 240*600/480 = 300; integer division rounds down.
		if (picWidth > waterfall_itemWidth) {
			picHeight = waterfall_itemWidth * picHeight / picWidth;
		}
		int lp_Height = picHeight;

		// 判断最大高度
		int cur_hh = columnHeight.get(columnIndex);
		boolean isMax = true;
		// The assigned column counts as tallest when no other checked column is taller, ties
		// included.
		for (int ci = 0; ci < columnHeight.size(); ci++) {
			if (ci != columnIndex &&
				columnHeight.get(ci) > cur_hh) {
				isMax = false;
				break;
			}
		}

		// 当前列最高时改放到下一列
		int column_index = columnIndex;
		// Moves a picture off the tallest column to the next one, wrapping after the last. For the
		// first picture all heights are 0, the loop does not run, and the picture goes from column
		// 0 to column 1.
		if(isMax){
			if(columnIndex == waterfall_columnCount - 1){
				column_index = 0;
			} else {
				column_index ++;
			}
		}

		// Tracks each column's total height using the scaled heights, not the measured view
		// heights.
		columnHeight.put(column_index, columnHeight.get(column_index) + lp_Height);

		waterfall_items.get(column_index).addView(imgView);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imgView
				.getLayoutParams();
		// Narrower pictures are centred at their own width; wider ones fill the column width, with
		// the height already scaled above.
		if (picWidth < waterfall_itemWidth) {
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			lp.width = picWidth;
		}
		lp.height = lp_Height;
		lp.setMargins(0, 1, 0, 0);
		imgView.setLayoutParams(lp);

		// Shows the img_load frame animation in the view while ImageLoaderTask fetches the
		// picture.
		imgView.setImageResource(R.anim.img_load);
		// 开始播放动画
		final AnimationDrawable animationDrawable = (AnimationDrawable) imgView
				.getDrawable();
		// Starting the animation is posted to the view's message queue instead of being called
		// right away.
		imgView.post(new Runnable() {
			@Override
			public void run() {
				animationDrawable.start();
			}
		});

		// start thread with AsyncTask
		String url = pagePicFiles.get(i);
		ImageLoaderTask imageLoaderTask = new ImageLoaderTask(imgView);
		imageLoaderTask.execute(url);
	}

	/**
	 * 异步访问API
	 * 
	 */
	private class FetchDataAsync extends AsyncTask<String, Integer, String> {
		/**
		 * On a network error it publishes -1 as an error signal and returns null, which
		 * onPostExecute then also handles.
		 */
		@Override
		protected String doInBackground(String... params) {
			String url = params[0];
			String rs = null;

			try {
				rs = Utils.getDataWithHttpGet(context, url);
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(-1);
			}

			return rs;
		}

		@Override
		protected void onPostExecute(String rs) {
			super.onPostExecute(rs);
			// A page that was replaced leaves the shared picture lists to the page that took its
			// place.
			if (isFinishing()) return;
			// A null or empty reply ends the load and takes curPage back, so the failed page
			// number is used again.
			if (rs != null && !rs.equals("")) {
				parseData(rs);
			} else {
				Utils.msgShow(context, "读取数据失败，请重试！");
				// 本次加载结束
				isLoading = false;
				// The failed page is asked for again on the next bottom-reached load.
				curPage -= 1;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			Utils.msgShow(context, getString(R.string.error_download));
			// 本次加载结束
			isLoading = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		initMenuButton(2);
		// Registers the listener only in shake mode; onPause unregisters it each time.
		if (isYyy) {
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Only the listener is dropped; isYyy keeps the shake mode for onResume.
		sensorManager.unregisterListener(this);
	}

	/**
	 * Shows and hides the menus as the list scrolls, and loads the next page when the list reaches
	 * the bottom.
	 */
	MyLazyScrollView.OnScrollListener waterfallOnScrollListener = new MyLazyScrollView.OnScrollListener() {
		public void onTop() {
			showMenu();
		}

		public void onScroll(int direct) {
			// Direction 1 hides the menus and 2 shows them; any other value changes nothing.
			switch (direct) {
			case 1:
				// 上滑
				hideMenu();
				break;
			case 2:
				// 下滑
				showMenu();
				break;
			}
		}

		public void onBottom() {
			hideMenu();

			// In shake mode there is no paging, because the random-picture request has no page
			// number.
			if (isYyy) {
				Utils.msgShow(context, "请继续摇一摇手机更换图片", Gravity.BOTTOM);
			} else {
				// isLoading stops a second request while one is running; every end of a load in
				// fetchPics, parseData and FetchDataAsync clears it again.
				if (!isLoading) {
					isLoading = true;
					curPage += 1;
					fetchPics(curPage);
				}
			}
		}
	};

	protected void registerSensorListener() {
		// The isYyy check stops the same listener from being registered twice.
		if (!isYyy) {
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
			isYyy = true;
		}
	}

	protected void unregisterSensorListener() {
		if (isYyy) {
			sensorManager.unregisterListener(this);
			isYyy = false;
		}
	}

	/**
	 * Left empty; accuracy changes do not affect shake detection.
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		if (sensorType == Sensor.TYPE_ACCELEROMETER) {

			long curTime = System.currentTimeMillis();
			// Reads the accelerometer at most every 100 ms; because lastUpdate starts at -1, the
			// first event always passes.
			if ((curTime - lastUpdate) > 100) {
				lastUpdate = curTime;

				float[] values = event.values;
				float xSpeed = Math.abs(values[0]);
				float ySpeed = Math.abs(values[1]);
				// 速度判断
				if (xSpeed > 14 || ySpeed > 14) {
					vibrator.vibrate(200);

					// 打开随机图片页面
					Intent intent = new Intent();
					intent.setClass(context, HelloPoyy.class);
					intent.putExtra("yyy", "1");
					startActivity(intent);
					finish();

					overridePendingTransition(R.anim.zoom_enter,
							R.anim.zoom_exit);
				}
			}
		}
	}

	/**
	 * The service callbacks are left empty; this page makes its requests through FetchDataAsync
	 * instead.
	 */
	@Override
	public void onServiceMessageCount(int count) {
	}

	@Override
	public void onServiceError(ApiManagerAsync apiManager, Exception e) {
	}

	@Override
	public void onServiceComplete(ApiManagerAsync apiManager, Object rs) {
	}

	@Override
	public void onServiceUpdate(ApiManagerAsync apiManager, Object rs) {
	}

	@Override
	public void onServiceConnect(ApiManagerAsync apiManager) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back has to be pressed twice within 2000 ms to exit; mExitTime starts at 0, so the first
		// press always shows the hint. The event is consumed in both cases.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			if((System.currentTimeMillis() - mExitTime) > 2000){
				Utils.msgShow(context, "再按一次回退键退出...", Gravity.BOTTOM);
				mExitTime = System.currentTimeMillis();
			}else{
				killMySelf();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
