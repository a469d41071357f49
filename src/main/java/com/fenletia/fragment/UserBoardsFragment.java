/*
 * Shows one user's boards in a list. getInstance puts the user id in the arguments, and onCreate
 * reads it and prepares a progress dialog. onViewCreated then starts loadBoardsTask, which fetches
 * JSON in the background and, on the main thread, fills the boards list and sets its adapter.
 * Tapping a board that has pictures opens the Board activity, and onResume reports the boards
 * button's view id to the host activity.
 */
package com.fenletia.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenletia.Board;
import com.fenletia.R;
import com.fenletia.adapter.UserBoardsAdapter;
import com.fenletia.config.PoyyConfig;
import com.fenletia.interfaces.OnFragmentLoadedListener;
import com.fenletia.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBoardsFragment extends Fragment {
	private Context context;
	private OnFragmentLoadedListener mOnFragmentLoadedListener;
	private ListView boardsListView;
	private ArrayList<HashMap<String, String>> boards = new ArrayList<HashMap<String,String>>();
	private UserBoardsAdapter adapter;
	
	private int userId;
	private ProgressDialog mProgressDialog;
	
	/**
	 * The user id travels in the arguments bundle under the key "userId", which onCreate reads
	 * back.
	 */
	public static UserBoardsFragment getInstance(int userId) {
		UserBoardsFragment mUserBoardsFragment = new UserBoardsFragment ();
		Bundle args = new Bundle();
		args.putInt("userId", userId);
		mUserBoardsFragment.setArguments(args);

		return mUserBoardsFragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnFragmentLoadedListener; if the cast fails, the
			// exception is only printed and the listener stays null.
			mOnFragmentLoadedListener = (OnFragmentLoadedListener) activity;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getActivity();
		
		Bundle bundle = getArguments();
		if (bundle != null) {
			// getInt returns 0 when the key is absent, and the check below treats 0 as an invalid
			// user.
			this.userId = bundle.getInt ("userId");
			
			if (userId > 0) {
				// The dialog is created only for a positive user id, the same condition under
				// which onViewCreated starts the task that shows and dismisses it.
				mProgressDialog = Utils.showProgressDialog(context, ProgressDialog.STYLE_HORIZONTAL, null, null, true);
			} else {
				Utils.msgShow(context, "用户参数错误，请点击图集按钮重试！", Gravity.CENTER);
			}
		} else {
			Utils.msgShow(context, "发生错误，请点击图集按钮重试！", Gravity.CENTER);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.user_boards, container, false);
		boardsListView = (ListView) rootView.findViewById(R.id.boards_list);
		boardsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Counts are stored as strings from the JSON, so each click parses them; a board
				// with 0 pictures only shows a message instead of opening.
				int countPics = Integer.parseInt(boards.get(position).get("count_pics"));
				if (countPics > 0) {
					Intent i = new Intent(context, Board.class);
					i.putExtra("boardId", boards.get(position).get("id"));
					i.putExtra("boardName", boards.get(position).get("title"));
					startActivity(i);
				} else {
					Utils.msgShow(context, "该图集目前还木有图片！", Gravity.CENTER);
				}
			}
		});
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Clearing first keeps a recreated view from adding the fetched boards a second time to
		// the list held in the field.
		boards.clear();
		
		// Without a valid user onCreate only showed its message, and there is nothing to load.
		if (userId > 0) {
			loadBoardsTask lbTask = new loadBoardsTask();
			lbTask.execute();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Passes the host activity the id of its boards button view, looked up in the activity's
		// own layout.
		mOnFragmentLoadedListener.onFragmentLoaded(
				this.getActivity().findViewById(R.id.user_btn_boards).getId());
	}
	
	private class loadBoardsTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			// For user id 42 this requests API_URL + "?act=getBoardsByUserId&user_id=42".
			String url = PoyyConfig.API_URL + "?act=getBoardsByUserId&user_id=" + userId;
			String res = null;
			try {
				// Any exception is printed and leaves res null, which onPostExecute reports as a
				// failed read.
				res = Utils.getDataWithHttpGet(context, url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return res;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			mProgressDialog.dismiss();
			
			if (result == null || result.equals("")) {
				Utils.msgShow(context, "读取图集数据失败， 请重试！");
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// Only a "status" of "success" is read. Each entry of its "list" array becomes
					// one map with the id, title and count_pics keys that the click handler reads.
					if (jsonObject.has("status") &&
							jsonObject.get("status").toString().equals("success")) {
						JSONArray jsonArray = jsonObject.getJSONArray("list");
						for (int i = 0; i < jsonArray.length(); i++) {
							HashMap<String, String> item = new HashMap<String, String>();
							
							JSONObject obj = jsonArray.getJSONObject(i);
							item.put("id", obj.getString("id"));
							item.put("title", obj.getString("title"));
							item.put("count_pics", obj.getString("count_pics"));
							boards.add(item);
						}
						adapter = new UserBoardsAdapter(boards, context);
						boardsListView.setAdapter(adapter);
					} else {
						Utils.msgShow(context, "没有获取到图集数据!");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.msgShow(context, "服务器返回数据错误，请重试！");
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			mProgressDialog.setMessage("正在读取图集数据...");
			mProgressDialog.show();
		}
	}
}
