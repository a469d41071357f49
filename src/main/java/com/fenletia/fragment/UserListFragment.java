/*
 * Shows a paged list of one user's fans or followed users and lets the follow state of each row be
 * toggled. onCreate reads the user ids and the fans flag from the arguments. onViewCreated resets
 * the paging state and fetches page 1, and loadUsersTask fetches each later page when the list is
 * scrolled to its end. A footer row shows a loading indicator until the last page. Every page is
 * appended to the single users list shown by the adapter, and onDoFollowComplete is the callback
 * given to that adapter.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenletia.R;
import com.fenletia.User;
import com.fenletia.adapter.UserListAdapter;
import com.fenletia.config.PoyyConfig;
import com.fenletia.interfaces.OnDoFollowCompleteListener;
import com.fenletia.interfaces.OnFragmentLoadedListener;
import com.fenletia.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListFragment extends Fragment implements OnDoFollowCompleteListener {
	private Context context;
	private OnFragmentLoadedListener mOnFragmentLoadedListener;
	private ListView userListView;
	private ArrayList<HashMap<String, String>> users = new ArrayList<HashMap<String,String>>();
	private UserListAdapter adapter;
	private LinearLayout loadingLayout;
	private ProgressBar progressBar;
	
	private int userId;
	/**
	 * Used only when building UserListAdapter for page 1.
	 */
	private int curUserId;
	/**
	 * Chooses between fans and follows, both for the request action and for the button id reported
	 * in onResume.
	 */
	private boolean isFans;
	/**
	 * The next page to request; it starts at 1 and is raised only after a successful page.
	 */
	private int curPage = 1;
	private int pageSize = 10; // 每页显示数量
	
	private ProgressDialog mProgressDialog;
	
	/**
	 * Set while a page after the first is being fetched, so scroll events do not start a second
	 * request for it.
	 */
	private boolean isLoading = false;
	/**
	 * Set once a page returns fewer than pageSize entries.
	 */
	private boolean isLastOne = false;
	/**
	 * Lets the "last one" message appear only once per view creation.
	 */
	private boolean showIsLastOne = true;
	
	private ViewGroup.LayoutParams mLayoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

    private ViewGroup.LayoutParams ffLayoutParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT);
	
	/**
	 * Stores the three values that onCreate reads back; absent keys would read as 0 and false.
	 */
	public static UserListFragment getInstance(int userId, int curUserId, boolean isFans) {
		UserListFragment mUserListFragment = new UserListFragment ();
		Bundle args = new Bundle();
		args.putInt("userId", userId);
		args.putInt("curUserId", curUserId);
		args.putBoolean("isFans", isFans);
		mUserListFragment.setArguments(args);

		return mUserListFragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Utils.doLog("xxx onAttach()");
		try {
			mOnFragmentLoadedListener = (OnFragmentLoadedListener) activity;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.doLog("xxx onCreate()");
		context = getActivity();
		
		Bundle bundle = getArguments();
		if (bundle != null) {
			this.userId = bundle.getInt ("userId");
			this.curUserId = bundle.getInt("curUserId");
			this.isFans = bundle.getBoolean("isFans");
			
			if (userId > 0) {
				mProgressDialog = Utils.showProgressDialog(context, ProgressDialog.STYLE_HORIZONTAL, null, null, true);
			} else {
				Utils.msgShow(context, "用户参数错误，请重试！", Gravity.CENTER);
			}
		} else {
			Utils.msgShow(context, "发生错误，请重试！", Gravity.CENTER);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Utils.doLog("xxx onCreateView()");
		View rootView = inflater.inflate(R.layout.user_list, container, false);
		userListView = (ListView) rootView.findViewById(R.id.user_list);
		userListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// The last values reported by onScroll, checked when scrolling stops.
			private int firstVisible;
            private int visibleCount;
            private int totalCount;
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				firstVisible = firstVisibleItem;
				visibleCount = visibleItemCount;
				totalCount = totalItemCount;
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					
					// load the next page once the list has been scrolled to its end
					if ((firstVisible + visibleCount) == totalCount) {
						// totalCount includes the footer. With 10 users plus the footer, a first
						// visible item of 4 and 7 visible items give 11, equal to the total, so
						// page curPage is requested.
						if (!isLastOne && !isLoading) {
							loadUsersTask luTask = new loadUsersTask();
							luTask.execute(curPage);
						} else if (isLastOne && showIsLastOne) {
							Utils.msgShow(context, "已经是最后一个啦！");
							showIsLastOne = false;
						}
						
					}
					
					break;
				}
			}
		});
		userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the loading footer has no user behind it
				if (position >= users.size())
					return;
				Intent i = new Intent (context, User.class);
				i.putExtra("userId", users.get(position).get("user_id"));
				startActivity(i);
			}
		});
		
		// Footer row with a spinner and a loading text; it stays at the bottom of the list until
		// the last page has been read.
		LinearLayout layout = new LinearLayout(context);
		layout.setMinimumHeight(60);
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		progressBar = new ProgressBar(context);
		progressBar.setPadding(0, 0, 15, 0);
        layout.addView(progressBar, mLayoutParams);

        TextView textView = new TextView(context);
        textView.setText("正在加载...");
        textView.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(textView, ffLayoutParams);
        layout.setGravity(Gravity.CENTER);
        loadingLayout = new LinearLayout(context);
        loadingLayout.addView(layout, mLayoutParams);
        loadingLayout.setGravity(Gravity.CENTER);
        userListView.addFooterView(loadingLayout);
        
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Utils.doLog("xxx onViewCreate()");
		
		// A recreated view restarts paging from page 1 with an empty list and all flags reset.
		users.clear();
		curPage = 1;
		isLoading = false;
		isLastOne = false;
		showIsLastOne = true;
		
		// Without a valid user onCreate only showed its message, and there is nothing to load.
		if (userId > 0) {
			loadUsersTask luTask = new loadUsersTask();
			luTask.execute(curPage);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Utils.doLog("xxx onPause()");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Utils.doLog("xxx onResume()");
		// Reports the fans or the follows button id, whichever matches the list shown.
		if (this.isFans) {
			mOnFragmentLoadedListener.onFragmentLoaded(this.getActivity().findViewById(R.id.user_btn_fans).getId());
		} else {			
			mOnFragmentLoadedListener.onFragmentLoaded(this.getActivity().findViewById(R.id.user_btn_follows).getId());
		}
	}
	
	@Override
	public void onDoFollowComplete(int position) {
		// A negative position refers to no row and is ignored.
		if (position >= 0) {
			Utils.doLog("UserListFragment onDoFollowComplete");
			HashMap<String, String> map = users.get(position);
			
			// parseBoolean treats anything but "true" as false, so "true" becomes "false" and any
			// other value, including a missing key, becomes "true".
			map.put("isFollow", Boolean.parseBoolean(map.get("isFollow")) ? "false" : "true");
			users.set(position, map);
			// Rows are bound again, so the follow button sends the request for the new state.
			adapter.notifyDataSetChanged();
		}
	}
	
	private class loadUsersTask extends AsyncTask<Integer, Void, String> {

		@Override
		protected String doInBackground(Integer... params) {
			String res = null;
			
			Utils.doLog("xxx loadUsersTask()");
			
			String act = "";
			if (isFans) {
				act = "getFansByUserId";
			} else {
				act = "getFollowsByUserId";
			}
			// For user 42 showing fans on page 2, this builds API_URL +
			// "?act=getFansByUserId&user_id=42&page=2".
			String url = PoyyConfig.API_URL + "?act=" + act + "&user_id=" + userId + "&page=" + params[0];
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
			
			// Only page 1 uses the progress dialog, matching onPreExecute.
			if (curPage == 1)
				mProgressDialog.dismiss();
			// A failed page may be asked for again on the next scroll to the end.
			isLoading = false;
			
			if (result == null || result.equals("")) {
				Utils.msgShow(context, "读取数据失败， 请重试！");
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// Any other status leaves the list, the flags and the page unchanged, with no
					// message.
					if (jsonObject.has("status") &&
							jsonObject.get("status").toString().equals("success")) {
						JSONArray listArray = jsonObject.getJSONArray("list");
						// With pageSize 10, a page of 7 entries marks the end. A full page of 10
						// does not, so one more request follows, and an empty page then marks the
						// end.
						if (listArray.length() < pageSize)
							isLastOne = true;
						for (int i = 0; i < listArray.length(); i++) {
							HashMap<String, String> item = new HashMap<String, String>();
							
							JSONObject one = listArray.getJSONObject(i);
							// Every key of each entry is copied as a string. Rows therefore carry
							// whatever fields the server sends, including user_id, used by the
							// click handler, and isFollow, flipped by onDoFollowComplete.
							@SuppressWarnings("unchecked")
							Iterator<String> keys = one.keys();
							while (keys.hasNext()) {
								String key = keys.next();
								item.put(key, one.getString(key));
							}
							
							users.add(item);
						}
						// Page 1 creates the adapter with this fragment as its follow callback;
						// later pages pass the grown users list to updateData.
						if (curPage == 1) {
							adapter = new UserListAdapter(users, context, curUserId, UserListFragment.this);
							userListView.setAdapter(adapter);
						} else {
							adapter.updateData(users);
						}
						
						// Once nothing is left to fetch, the loading row is taken out of the list.
						if (isLastOne)
							userListView.removeFooterView(loadingLayout);
						
						// The page number changes only when the status is "success".
						curPage++;
					}
				} catch (JSONException e) {
					// Entries parsed before the error remain in users, and curPage is not raised,
					// so the same page is requested again on the next scroll to the end.
					e.printStackTrace();
					Utils.msgShow(context, "服务器返回数据错误，请重试！");
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// For page 1 the dialog is shown instead; isLoading is set only for later pages.
			if (curPage == 1) {
				mProgressDialog.setMessage("正在从服务器读取数据...");
				mProgressDialog.show();
			} else {
				isLoading = true;
			}
		}
	}
}
