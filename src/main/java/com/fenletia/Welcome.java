/*
 * Splash screen that shows a cached or default background and checks the network. If online it
 * asks the server for version info, then requests the picture list and opens HelloPoyy once that
 * list is saved. The calls run as a chain: checkNetwork, CheckUpdateTask, checkVersion, initData,
 * then the ApiManagerAsync callbacks. After a network or fetch failure, a shake of the phone
 * retries the chain. The flags isNetworkAvailable, isGetDataOk and isRegisterSensorManager are
 * shared by the callbacks, the shake handler and the lifecycle methods, so their meaning must stay
 * in step.
 */
package com.fenletia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.mobclick.android.MobclickAgent;
import com.fenletia.config.PoyyConfig;
import com.fenletia.service.UpdateService;
import com.fenletia.utils.ApiManagerAsync;
import com.fenletia.utils.Base64;
import com.fenletia.utils.BitmapCache;
import com.fenletia.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/**
 * Acts as its own listener for accelerometer events and for the ApiManagerAsync connect, complete
 * and error callbacks.
 */
public class Welcome extends BaseActivity implements SensorEventListener {
	private Context context;
	private ProgressDialog mProgressDialog;
	private ApiManagerAsync manager;
	private SensorManager sensorManager;
	private Vibrator vibrator;

	/**
	 * Starts true. checkNetwork and the shake handler reset it, and initData sends the request
	 * only while it is true.
	 */
	private boolean isNetworkAvailable = true;
	/**
	 * Tracks registration so that register and unregister can be called repeatedly without
	 * double-registering or unregistering twice.
	 */
	private boolean isRegisterSensorManager = false;
	/**
	 * Set false by onServiceError and true by onServiceComplete. Together with isNetworkAvailable
	 * it decides whether onResume arms the shake listener again.
	 */
	private boolean isGetDataOk = true;
	
	private String serverVersionName = "";
	private String localVersionName = "";
	/**
	 * Stays 0 when the version check fails or the reply lacks version_code, so checkVersion shows
	 * no prompt for a local version of 0 or more.
	 */
	private int serverVersion = 0;
	private int localVersion = 0;
	private String upgradeLog = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		MobclickAgent.onError(this);
		
		// 获取当前版本号
		localVersion = Utils.getAppVersion(context);
		localVersionName = Utils.getAppVersionName(context);

		// Any extras at all skip the setup branch; only an "exit" key also finishes the activity.
		// The sensor and vibrator fields are assigned only in the else branch.
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("exit"))
				finish();
		} else {
			setContentView(R.layout.welcome);
			
			// 创建桌面快捷方式
			createDesktopShortcut();
			
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			initView();
		}

	}

	/**
	 * Sends the shortcut broadcast once. The "createShortcut" flag defaults to true and is written
	 * as false after the broadcast, so later launches skip it unless the "runInfo" preferences are
	 * cleared.
	 */
	private void createDesktopShortcut() {
		SharedPreferences mPrefs = getSharedPreferences("runInfo", MODE_PRIVATE);
		boolean isInstall = mPrefs.getBoolean("createShortcut", true);
		if (isInstall) {
			Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			// 不允许重复创建
			shortcut.putExtra("duplicate", false);
			// 需要现实的名称
		    shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));

			// 快捷图片
		    Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.icon2);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

		    // The shortcut relaunches this activity with no extras, so onCreate takes the full
		    // setup branch.
		    Intent mIntent = new Intent(getApplicationContext(), Welcome.class);
		    mIntent.setAction(Intent.ACTION_MAIN);
		    mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// 点击快捷图片，运行的主程序
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, mIntent);
			// 发送广播
			sendBroadcast(shortcut);
			
			SharedPreferences.Editor editor = mPrefs.edit();
			// 放入boolean变量，创建快捷方式完毕
			editor.putBoolean("createShortcut", false);
			editor.commit();

		}
	}

	private void initView(){
		manager = new ApiManagerAsync(context);
		manager.setmOnServiceConnectListener(this);
		manager.setmOnServiceCompleteListener(this);
		manager.setmOnServiceErrorListener(this);

		// This one dialog is reused for the whole startup. Later steps change its title, icon and
		// message instead of creating new dialogs.
		mProgressDialog = Utils.showProgressDialog(context, -1, getString(R.string.msg_welcome), getString(R.string.msg_loadpic), true);
		mProgressDialog.show();
		
		// An empty string means UpdateBackgroundTask has not yet saved an image, so the packaged
		// drawable is used. If decoding fails, the error is only logged.
		String imageBase64 = Utils.getSharedPreferences(context,"init_data").getString("default_bg", "");
		if (imageBase64.equals("")) ((ImageView) findViewById(R.id.welcome)).setBackgroundResource(R.drawable.default_bg);
		else{
			try {
				byte[] bytes = Base64.decode(imageBase64);
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				ImageView img = (ImageView) findViewById(R.id.welcome);
				img.setBackgroundDrawable(Drawable.createFromStream(bais,"default_bg"));
				bais.close();
			} catch (Exception e) {
				e.printStackTrace();
				Utils.doLog("背景图更新失败！");
			}
		}
		
		
		checkNetwork();
	}
	
	/**
	 * On failure the progress dialog becomes a prompt and the shake listener is armed; on success
	 * the version check starts.
	 */
	private void checkNetwork() {
		isNetworkAvailable = Utils.checkNetwork(context);
		if (!isNetworkAvailable) {
			mProgressDialog.setIcon(R.drawable.ic_yyy);
			mProgressDialog.setTitle("没有可用的网络连接");
			mProgressDialog.setMessage("请检查网络设置后重新运行，或摇一摇手机重试！");
			mProgressDialog.show();
			registerSensorListener(); // 启动检测摇晃状态
		}else{
			checkUpdate();//在Welcome中检测软件升级
		}
	}
	
	private void checkUpdate(){
		CheckUpdateTask ckTask = new CheckUpdateTask();
		ckTask.execute();
	}
	
	/**
	 * Runs on the UI thread from CheckUpdateTask. Example: local 5 and server 6 show the
	 * non-cancelable dialog, while local 6 and server 6 go straight to initData. Both dialog
	 * buttons also end in initData, so loading continues whichever is chosen.
	 */
	public void checkVersion(){
		Utils.doLog("Local: " + localVersionName + "/Server: " + serverVersionName);
		if (localVersion < serverVersion){
			mProgressDialog.dismiss();
			vibrator.vibrate(500); // 命令震动
			final AlertDialog.Builder alert = new AlertDialog.Builder(context);
			//屏蔽搜索键
			alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
					// Returning true consumes the search key. Other keys fall through, and the
					// back key cannot cancel because of setCancelable(false).
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {  
		                return true;
		            }else{  
		                return false;
		            }
				}
			});
			
			alert.setCancelable(false); 
			alert.setTitle("发现新版 " + serverVersionName)
			.setMessage("您当前使用软件版本为 " + localVersionName + "，请立即更新，否则可能不能继续使用！ \n新版包含如下更新内容：\n" + upgradeLog)
	        .setPositiveButton("更新",new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) {
	        		Intent updateIntent = new Intent(context, UpdateService.class);
	        		startService(updateIntent);
	        		Utils.msgShow(context, "下载完成后在顶部消息栏点击安装！", Gravity.TOP);
	        		initData();
	        	}
	        })
	        .setNegativeButton("取消",new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) {
	        		dialog.dismiss();
	        		initData();
	        	}
	        });
			alert.create().show();
		}else{
			initData();
		}
	}
	
	private void initData(){
		if (isNetworkAvailable){
			// Math.random()*10000 appends a double such as 1234.56, so repeated requests carry a
			// different query string.
			manager.getDataFromApi(PoyyConfig.API_URL + "?act=getNewPics&page=1&rand=" + Math.random()*10000);
		}
	}

	@Override
	public void onServiceConnect(ApiManagerAsync manager) {
		mProgressDialog.setTitle("网络连接成功");
		mProgressDialog.setMessage(getString(R.string.msg_downloading));
		mProgressDialog.show();
	}

	@Override
	public void onServiceUpdate(ApiManagerAsync manager, Object obj) {
	}

	@Override
	public void onServiceError(ApiManagerAsync manager, Exception error) {
		// Sets isGetDataOk false, so if the user leaves and returns, onResume re-arms the shake
		// listener.
		mProgressDialog.setIcon(R.drawable.ic_yyy);
		mProgressDialog.setTitle("错误提示");
		mProgressDialog.setMessage("从网络读取图片数据失败，请检查网络设置或摇一摇手机重试！");
		mProgressDialog.show();
		registerSensorListener(); // 启动检测摇晃状态
		isGetDataOk = false;
	}

	@Override
	public void onServiceComplete(ApiManagerAsync manager, Object result) {
		// The data came, so onResume no longer waits for a shake to retry.
		isGetDataOk = true;
		try {
			mProgressDialog.setMessage(getString(R.string.msg_initok));
			mProgressDialog.show();
			String jsonString = result.toString();
			// Keeps the raw JSON together with a timestamp in the same "init_data" preferences
			// that hold the cached background.
			SharedPreferences.Editor editor = Utils.getSharedPreferences(this,"init_data").edit();
			editor.putString("newPics", jsonString);
			editor.putLong("upTime", Utils.getUnixTime());
			editor.commit();
			
			Utils.doLog("AsyncTask of API: " + Build.VERSION.SDK_INT);
			// These tasks keep running after HelloPoyy starts. They sleep 70 s and 20 s before
			// doing any network work.
			UpdateBackgroundTask ubTask = new UpdateBackgroundTask();
			ubTask.execute();
			
			InitPeopleTask ipTask = new InitPeopleTask();
			ipTask.execute();
				
			Intent intent = new Intent(context, HelloPoyy.class);
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		} catch (Exception e) {
			Utils.exceptionShow(context, e.getMessage());
		} finally {
			// Runs on both success and exception, so the dialog never stays up over the next
			// screen.
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss(); // 清除进度对话框
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// 获取触发event的传感器类型
		int sensorType = event.sensor.getType();
		float[] values = event.values;

		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			// The threshold is 12 m/s² on any one axis. A phone at rest reads about 9.8 from
			// gravity, so it does not trigger; a reading of (3, 13, 2) does.
			if ((Math.abs(values[0]) > 12 || Math.abs(values[1]) > 12 || Math.abs(values[2]) > 12)) {
				// 摇晃摇晃手机的代码
				vibrator.vibrate(500); // 命令震动
				// 检测网络状态
				if (isNetworkAvailable){
					mProgressDialog.setMessage("正在重新尝试加载图片数据，请稍候！");
					mProgressDialog.show();
					// Unregistering before the retry stops further shakes from starting duplicate
					// requests. A new failure registers the listener again through checkNetwork or
					// onServiceError.
					unregisterSensorListener();
					checkNetwork();
				}else{
					if (Utils.checkNetwork(context)) {
						isNetworkAvailable = true;
						mProgressDialog.setTitle("网络连接成功");
						mProgressDialog.setMessage("正在为您加载图片数据，请稍候！");
						mProgressDialog.show();
						unregisterSensorListener();
						checkUpdate();
					} else {
						isNetworkAvailable = false;
						mProgressDialog.setTitle("网络连接不可用");
						mProgressDialog.setMessage("请检查网络设置，或继续摇一摇手机重试！");
						mProgressDialog.show();
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Listening stops while the activity is paused. onResume registers again only while a
		// failure flag is still set.
		unregisterSensorListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isNetworkAvailable || !isGetDataOk) registerSensorListener();//获取数据或网络失败后开启摇一摇监控
	}

	protected void registerSensorListener() {
		if (!isRegisterSensorManager) {
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
			isRegisterSensorManager = true;
		}
	}
	protected void unregisterSensorListener() {
		if (isRegisterSensorManager) {
			sensorManager.unregisterListener(this);
			isRegisterSensorManager = false;
		}
	}
	
	private class InitPeopleTask extends AsyncTask<String, Void, Void> {    
		@Override    
		protected Void doInBackground(String... params) {    
			try {
				// The result is stored only when it contains "user_id"; otherwise any earlier
				// "hotPeoples" value is kept.
				Thread.sleep(20000);
				Utils.doLog("InitPeopleTask running ...");
				String url = PoyyConfig.API_URL + "?act=getPeoples&page=1";
				String result = Utils.getDataWithHttpGet(context,url);
				if (result.contains("user_id")){
					SharedPreferences.Editor uEdit = Utils.getSharedPreferences(context,"init_data").edit();
					uEdit.putString("hotPeoples", result);
					uEdit.putLong("upTimeHP", Utils.getUnixTime());
					uEdit.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	private class UpdateBackgroundTask extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			try {
				// Crops from the top-left to at most the screen size. Example: a 480x800 screen
				// and a 640x600 bitmap give w 480 and h 600. The crop is saved as Base64 PNG under
				// "default_bg", which initView reads on the next launch.
				int[] wh = getScreenSize();
				int w = wh[0];
				int h = wh[1];
				if (w > bitmap.getWidth()) w = bitmap.getWidth();
				if (h > bitmap.getHeight()) h = bitmap.getHeight();
				Bitmap saveBit = Bitmap.createBitmap(bitmap, 0, 0, w, h);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				saveBit.compress(Bitmap.CompressFormat.PNG, 100, baos);  
				bitmap.recycle();
				saveBit.recycle();
				String imageBase64 = new String(Base64.encode(baos.toByteArray()));
				SharedPreferences.Editor editor = Utils.getSharedPreferences(context,"init_data").edit();
				editor.putString("default_bg", imageBase64);
				editor.commit();
				baos.close();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				Thread.sleep(70000);
				Utils.doLog("UpdateBackgroundTask running ...");
				// The body of this reply is used as the image URL passed to BitmapCache. Any
				// exception or a null bitmap makes the task return null.
				String url = Utils.getDataWithHttpGet(context,PoyyConfig.API_URL + "?act=updateBackground");
				Bitmap bitmap = BitmapCache.getInstance().getBitmap(url);
				if (bitmap != null) return bitmap;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	private class CheckUpdateTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			String res = null;
			try {
				Utils.doLog("CheckUpdateTask running ... ");
				String url = PoyyConfig.API_URL + "?act=checkVersion";
				res = Utils.getDataWithHttpGet(context,url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null or empty reply skips parsing, but checkVersion still runs, so startup
			// continues with the server version unchanged.
			if (result != null && !result.equals("")){
				try{
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.has("version_code")){
						// version_code is read as a string and parsed. A non-numeric value throws,
						// is caught, and leaves the other fields unset.
						serverVersion = Integer.parseInt(jsonObject.getString("version_code"));
						serverVersionName = jsonObject.getString("version_name");
						upgradeLog = jsonObject.getString("changelog");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			checkVersion();
		}
	}
}
