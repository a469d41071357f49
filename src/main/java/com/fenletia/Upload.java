/*
 * An Android screen that takes one picture, shows a scaled preview and shares it in two server
 * requests. The picture comes either from another app's SEND intent or from a temp file already on
 * disk. While the user's boards load in the background, the submit button stays hidden. On submit,
 * the picture bytes are uploaded first, and the returned store id is then sent with the category,
 * board and description. Every ApiManagerAsync callback lands in the same three methods, so
 * currentAction records which of the two requests is in flight.
 */
package com.fenletia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.fenletia.config.PoyyConfig;
import com.fenletia.utils.ApiManagerAsync;
import com.fenletia.utils.FormFile;
import com.fenletia.utils.ImageUtils;
import com.fenletia.utils.Utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class Upload extends BaseActivity implements View.OnClickListener {

	private Context context;
	private ProgressDialog mProgressDialog;

	private ImageView uploadPic;
	private EditText picDesc;
	private TextView uploadHelp;
	private Button uploadButton;

	private Bitmap bitmap;
	private String desc;

	/**
	 * Step codes for the upload sequence. onServiceConnect, onServiceComplete and onServiceError
	 * each branch on currentAction to tell whether a callback belongs to the picture upload or to
	 * the share request.
	 */
	private final int ACTION_UPLOAD_PIC = 1;
	private final int ACTION_UPLOAD_DESC = 2;
	private int currentAction = ACTION_UPLOAD_PIC;

	private ApiManagerAsync manager;

	/**
	 * Set only after a successful share. When the user comes back from the User screen, onResume
	 * then finishes this activity instead of showing it again.
	 */
	private boolean isExpired = false;
	
	/**
	 * Both maps go from id to display name. Spinner items are built from values() in insertion
	 * order, so spinner position i matches the i-th key that getKeyByPositon walks to.
	 */
	private LinkedHashMap<String, String> categories = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> boards = new LinkedHashMap<String, String>();

	private int selectedCategoryPosition = 0;
	private int selectedBoardPosition = 0;
	private String categoryId;
	private String boardId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.upload);
		initUser();
		initViews();
	}

	private void initViews() {

		// One dialog is created here and reused for loading, upload progress and error messages
		// throughout the activity.
		mProgressDialog = Utils.showProgressDialog(this, -1, null, null, true);

		manager = new ApiManagerAsync(this);
		manager.setmOnServiceConnectListener(this);
		manager.setmOnServiceCompleteListener(this);
		manager.setmOnServiceErrorListener(this);

		uploadPic = (ImageView) findViewById(R.id.upload_pic);
		picDesc = (EditText) findViewById(R.id.upload_pic_description);
		uploadHelp = (TextView) findViewById(R.id.upload_help);
		uploadButton = (Button) findViewById(R.id.upload_btn_submit);
		uploadButton.setOnClickListener(this);
				
		categories = PoyyConfig.getPicCategories();
		String[] categoryNames = categories.values().toArray(new String[categories.size()]);
		Spinner categorySpinner = (Spinner) findViewById(R.id.upload_category);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.upload_board_item, R.id.upload_board_item, categoryNames);
		categorySpinner.setAdapter(adapter);
		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				selectedCategoryPosition = position;
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				selectedCategoryPosition = 0;
			}
		});
		
		// Starts the background board load. Its onPreExecute hides the submit button, and only a
		// successful load shows it again.
		fetchBoards(curUserId);
		
		/**
		 * 别人利用Share功能，分享了图片信息到程序中
		 */
		Intent intent = getIntent();
		// There are four cases. A SEND with a stream decodes that image and saves it to the temp
		// file. A SEND without a stream reports an error and finishes. Any other intent with
		// extras decodes the existing temp file. No extras at all reports an error and finishes.
		if (intent.getExtras() != null) {
			if (intent.getAction() != null
					&& intent.getAction().equals("android.intent.action.SEND")) {
				Bundle extras = intent.getExtras();
				if (extras.containsKey(Intent.EXTRA_STREAM)) {
					Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
					try {
						bitmap = MediaStore.Images.Media.getBitmap(
								getContentResolver(), uri);
						// The image is written to the temp file because doUpload later builds its
						// FormFile from that path.
						ImageUtils.saveBitmapToFile(getTempFile()
								.getAbsolutePath(), bitmap);
						String picDescription = (String) extras
								.get(Intent.EXTRA_TEXT);
						picDesc.setText(picDescription);
					} catch (IOException e) {
						e.printStackTrace();
						Utils.exceptionShow(context, "读取图片数据失败！");
						finish();
					}
				} else {
					Utils.exceptionShow(context, "错误提示：每日美图只能提供图片内容的分享！");
					finish();
				}
			} else {
				bitmap = BitmapFactory.decodeFile(getTempFile().getAbsolutePath());
			}
		} else {
			Utils.exceptionShow(context, "有错误发生，缺少必要的上传数据！");
			finish();
		}

		// Any failure here, including a bitmap that was never decoded, only produces a message and
		// does not stop the activity.
		try {
			/** 压缩图片大小 **/
			int sHeight = this.getScreenSize()[1];
			// Only the preview view is resized, keeping the aspect ratio. For example, with a
			// screen height of 1280 and a 1000x800 bitmap, 800 > 640, so the view gets height 640
			// and width 1000*640/800 = 800. Multiplying before dividing keeps the integer result
			// exact here.
			if (bitmap.getHeight() > sHeight / 2) {
				ViewGroup.LayoutParams lp = uploadPic.getLayoutParams();
				int toHeight = sHeight / 2,
					toWidth = bitmap.getWidth() * toHeight / bitmap.getHeight();
				lp.height = toHeight;
				lp.width = toWidth;
				uploadPic.setLayoutParams(lp);
			}
			// The returned bitmap replaces the field, so the upload sends this bitmap rather than
			// the decoded one.
			bitmap = ImageUtils.compressBitmap(bitmap, 50);
			uploadPic.setImageBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
			Utils.msgShow(context, "很抱歉，图片处理发生错误，请返回重试！");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onEvent(context, "upload");
		if (isExpired) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Used both for the loading state and for failures. Each call puts the message in the shared
	 * dialog and hides submit, so nothing can be sent without a board list.
	 */
	private void preUploadError(String msg) {
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
		hideUploadButton();
	}
	
	private void hideUploadButton() {
		uploadButton.setVisibility(View.GONE);
	}
	
	private void showUploadButton() {
		uploadButton.setVisibility(View.VISIBLE);
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.upload_btn_back:
			finish();
			break;
		case R.id.upload_btn_submit:
			doUpload();
			break;
		default:
			break;
		}
	}

	/**
	 * An empty description shows a red hint and returns before any request. The category and board
	 * ids are read from the spinner positions now, and the second request uses these fields.
	 */
	private void doUpload() {
		desc = picDesc.getText().toString();
		if (desc != null && !desc.equals("")) {
			uploadHelp.setTextColor(Color.GREEN);
			uploadHelp.setText("√ 输入正确 ");
		} else {
			uploadHelp.setTextColor(Color.RED);
			uploadHelp.setText("啥都木有写，好像不能提交哒！");
			return;
		}

		categoryId = getKeyByPositon(categories, selectedCategoryPosition);
		boardId = getKeyByPositon(boards, selectedBoardPosition);
		
		// The body is the current bitmap's bytes, sent together with the temp file's path.
		byte[] b = ImageUtils.Bitmap2Bytes(bitmap);
		FormFile file = new FormFile(b, getTempFile().getAbsolutePath(), "img", "");

		String upUrl = PoyyConfig.API_URL + "?act=uploadPic";
		// Runs with currentAction at ACTION_UPLOAD_PIC, so the completion is handled by the
		// picture branch of onServiceComplete.
		manager.getDataFromApiWithUpload(upUrl, file);
	}
	
	/**
	 * Walks the keys in insertion order and returns the key at the given position. For keys a, b,
	 * c, position 2 gives "c". An empty map or a position past the end gives null.
	 */
	private String getKeyByPositon(LinkedHashMap<String, String> map, int position) {
		int current = 0;
		Iterator<String> iter = map.keySet().iterator();
		System.out.println(map.keySet());
		while (iter.hasNext()) {
			String tmpKey = iter.next();
			if (current == position) return tmpKey;
			current++;
		}
		return null;
	}
	
	private void fetchBoards(int uid) {
		fetchBoardsAsyncTask fTask = new fetchBoardsAsyncTask();
		fTask.execute(uid);
	}
	
	/**
	 * Loads the user's boards. doInBackground makes the HTTP GET off the UI thread, and the other
	 * callbacks update the dialog, the spinner and the button on the UI thread.
	 */
	private class fetchBoardsAsyncTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {
			int uid = params[0];
			String url = PoyyConfig.API_URL + "?act=fetchUserBoards&user_id=" + uid;
			String jsonString = null;

			try {
				jsonString = Utils.getDataWithHttpGet(context, url);
			} catch (Exception e) {
				e.printStackTrace();
				// The value is ignored. Any progress update shows the failure message, and the
				// null that is returned then shows it again in onPostExecute.
				publishProgress(-1);
			}

			return jsonString;

		}

		@Override
		protected void onPreExecute() {
			preUploadError("正在获取数据，请稍候...");
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			preUploadError("获取必要的数据失败，请按返回键，重新提交分享！");
		}

		@Override
		protected void onPostExecute(String result) {
			Utils.doLog(result);
			
			// A body that is the literal text "null" counts the same as no response.
			if (result != null && !result.equals("null")) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// Expects a body like {"status":"success","list":{"id":"name",...}}. Names go
					// into the array in the same order the ids go into boards, so the spinner
					// positions line up with getKeyByPositon.
					if (jsonObject.has("status") && jsonObject.getString("status").equals("success")) {
						JSONObject listObject = jsonObject.getJSONObject("list");
						Iterator<String> iter = listObject.keys();
						int len = listObject.length(), i = 0;
						String[] boardNames = new String[len];
						// Clearing first keeps a repeated load from leaving stale boards that
						// would shift the positions.
						boards.clear();
						while (iter.hasNext()) {
							String key = iter.next();
							String val = listObject.getString(key);
							boards.put(key, val);
							boardNames[i] = val;
							i++;
						}
						Spinner boardSpinner = (Spinner) findViewById(R.id.upload_board);
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.upload_board_item, R.id.upload_board_item, boardNames);
						boardSpinner.setAdapter(adapter);
						boardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
								selectedBoardPosition = position;
							}

							public void onNothingSelected(AdapterView<?> arg0) {
								selectedBoardPosition = 0;
							}
						});
						// Only this path closes the dialog and makes submitting possible.
						mProgressDialog.dismiss();
						showUploadButton();
					} else {
						preUploadError("读取图集失败，请返回重试！");
					}
				} catch (Exception e) {
					e.printStackTrace();
					preUploadError("读取图集信息失败，请返回重试！");
				}
			} else {
				preUploadError("获取必要的数据失败，请按返回键，重新提交分享！");
			}
		}

	}
	
	/**
	 * Called when a request starts. The message depends on which step is running.
	 */
	public void onServiceConnect(ApiManagerAsync service) {
		switch (currentAction) {
		case ACTION_UPLOAD_PIC:
			mProgressDialog.setMessage("正在上传图片数据...");
			break;

		case ACTION_UPLOAD_DESC:
			mProgressDialog.setMessage("正在提交图片分享信息...");
			break;

		default:
			break;
		}

		mProgressDialog.show();
	}

	public void onServiceUpdate(ApiManagerAsync service, Object result) {
	}

	/**
	 * In the picture step, the response must have status "success" and a positive pic_store_id,
	 * and each failure case is logged with its own event name. On success the share request
	 * follows right away.
	 */
	public void onServiceComplete(ApiManagerAsync pService, Object result) {

		switch (currentAction) {
		case ACTION_UPLOAD_PIC:
			Utils.doLog("upload pic return: " + result.toString());
			if (result != null && !result.equals("")) {
				try {
					JSONObject jsonObject = new JSONObject(result.toString());
					if (jsonObject.has("status") && jsonObject.getString("status").equals("success")) {

						if (jsonObject.has("pic_store_id") && jsonObject.getInt("pic_store_id") > 0) {
							MobclickAgent.onEvent(context, "doUpload Success");
							mProgressDialog.setMessage("图片上传成功，正在提交分享描述...");
							mProgressDialog.show();
							String pic_store_id = jsonObject.getString("pic_store_id");
							// Switched before the second request is issued, so that request's
							// completion lands in the ACTION_UPLOAD_DESC branch.
							currentAction = ACTION_UPLOAD_DESC;
							// The description is URL-encoded with the single-argument
							// URLEncoder.encode, which uses the platform default charset. The
							// category and board ids are inserted as they are.
							String upUrl = PoyyConfig.API_URL + "?act=doShare&pic_store_id=" + pic_store_id + "&category_id=" + categoryId + "&board_id=" + boardId + "&desc=" + URLEncoder.encode(desc);
							pService.getDataFromApi(upUrl);

						} else {
							mProgressDialog.dismiss();
							MobclickAgent.onEvent(context, "doUpload Error #3");
							Utils.msgShow(context, "上传图片保存失败，请重试！");
						}
					} else {
						mProgressDialog.dismiss();
						MobclickAgent.onEvent(context, "doUpload Error #2");
						Utils.msgShow(context, "上传图片返回错误，请重试！");
					}
				} catch (Exception e) {
					e.printStackTrace();
					mProgressDialog.dismiss();
					MobclickAgent.onEvent(context, "doUpload Error #4");
					Utils.msgShow(context, "上传图片发生错误，请重试！");
				}

			} else {
				mProgressDialog.dismiss();
				MobclickAgent.onEvent(context, "doUpload Error #1");
				Utils.msgShow(context, "上传图片操作失败，请重试！");
			}
			break;

		// The share step expects the plain text "success", not JSON. currentAction is reset first,
		// so the next submit starts again with the picture upload.
		case ACTION_UPLOAD_DESC:
			mProgressDialog.dismiss();
			currentAction = ACTION_UPLOAD_PIC;
			String ret = result.toString();
			Utils.doLog("upload pic desc: " + ret);
			if (ret != null && !ret.equals("")) {
				if (ret.equals("success")) {
					Utils.msgShow(context, "图片分享成功！");
					// Marked expired before the User screen opens, so returning here closes this
					// screen.
					isExpired = true;
					startActivity(new Intent(context, User.class));
				} else {
					MobclickAgent.onEvent(context, "doUpload Error #6");
					Utils.msgShow(context, "提交图片分享信息发生错误，请重试！");
				}
			} else {
				MobclickAgent.onEvent(context, "doUpload Error #5");
				Utils.msgShow(context, "提交图片分享信息失败，请重试！");
			}
			break;

		default:
			break;

		}

	}

	/**
	 * A failure in either step closes the dialog and resets to the picture step, so a retry
	 * uploads the image again.
	 */
	public void onServiceError(ApiManagerAsync service, Exception result) {
		mProgressDialog.dismiss();
		switch (currentAction) {
		case ACTION_UPLOAD_PIC:
			MobclickAgent.onEvent(context, "doUpload Error #7");
			Utils.msgShow(context, "上传图片失败，请重试！", Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		case ACTION_UPLOAD_DESC:
			MobclickAgent.onEvent(context, "doUpload Error #8");
			Utils.msgShow(context, "提交图片分享信息失败，请重试！", Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			break;
		default:
			break;
		}
		currentAction = ACTION_UPLOAD_PIC;
	}

}
