/*
 * Shows a list of people loaded page by page from the API, each row with an avatar, six pictures,
 * counts, an intro and a follow toggle. initViews loads the first page on the UI thread into
 * peopleList, sometimes from a stored copy in SharedPreferences, and then binds ListViewAdapter.
 * When scrolling stops at the bottom, asyncGetPeopleList fetches the next page in the background
 * and appends it, with curPage and isloading shared between the scroll listener and the task.
 * Every touch first passes through a GestureDetector, whose vertical flings call hideBottomMenu or
 * showBottomMenu. Row images load through ImageLoaderTask, and follow taps go through
 * asyncDoFollow, which flips the stored isFollow flag on success.
 */
package com.fenletia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenletia.config.PoyyConfig;
import com.fenletia.utils.ApiManagerAsync;
import com.fenletia.utils.BitmapCache;
import com.fenletia.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class People extends BaseActivity {
    private ListView mListView;
    private ProgressBar progressBar;
    private ImageButton backButton;
    /**
     * Number of the next page to request. getPeopleList raises it only after a page is fully
     * parsed, so a page that fails is requested again on the next stop at the bottom.
     */
    private int curPage = 1;
    /**
     * Set when the page limit is reached, so the end-of-list message is shown once rather than on
     * every stop at the bottom.
     */
    private boolean isLastOne = false;
    /**
     * Starts at 1 and grows by one per row added. initViews only checks that it is still 1 before
     * loading the first page.
     */
    private int startIndex = 1;
    /**
     * True from a page task's onPreExecute until its onPostExecute. The scroll listener will not
     * start a second load while it is set.
     */
    private boolean isloading;
    /**
     * One map per person, holding the JSON fields as strings. Adapter positions index straight
     * into this list, so its order is the display order.
     */
    private List<HashMap<String, String>> peopleList = Collections.synchronizedList(new ArrayList<HashMap<String, String>>());
    private ListViewAdapter adapter;
    private LinearLayout loadingLayout;
    /**
     * Wrap-content parameters for the spinner and the inner row of the loading footer.
     */
    private LayoutParams mLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    /**
     * Fill-parent parameters, so the loading text takes the rest of the footer row.
     */
    private LayoutParams ffLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    private GestureDetector mGestureDetector;
    /**
     * onScroll only records the latest window. The decision to load is made in
     * onScrollStateChanged, once scrolling has settled.
     */
    private OnScrollListener listScrollListener = new OnScrollListener() {
        int firstVisible, visibleCount, totalCount;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            this.firstVisible = firstVisibleItem;
            this.visibleCount = visibleItemCount;
            this.totalCount = totalItemCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // True when the last item is on screen. For example, firstVisible 10 and
                    // visibleCount 5 with totalCount 15 gives 15 == 15.
                    if (firstVisible + visibleCount == totalCount) {
                        // Paging stops at a limit. After page 19 loads, curPage becomes 20, and
                        // the next stop at the bottom shows the end message instead of loading.
                        if (curPage < 20) {
                            if (!isloading) {
                                asyncGetPeopleList task = new asyncGetPeopleList();
                                task.execute();
                            }
                        } else if (isLastOne == false) {
                            Utils.msgShow(People.this, "已经是最后一个啦！");
                            isLastOne = true;
                        }
                    }
                    break;
            }
        }
    };
    
    /**
     * Only onFling does anything. Each boolean callback returns false, so the fling handling
     * itself does not claim the touch.
     */
    private OnGestureListener listGestureListener = new OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent arg0) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float y1 = e1.getY();
            float y2 = e2.getY();
            // y1 - y2 is how far the finger moved up. Starting at 400 and ending at 350 gives 50 >
            // 30, so the menu hides. Starting at 300 and ending at 450 gives -150 < -120, so it
            // shows. Anything from -120 to 30 does nothing.
            if (y1 - y2 > 30) {
                hideBottomMenu();
            } else if (y1 - y2 < -120) {
                showBottomMenu();
            }            
            return false;
        }
        
        @Override
        public void onLongPress(MotionEvent arg0) {
        }
        
        @Override
        public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent arg0) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent arg0) {
            return false;
        }
    };
    
    /**
     * Not set on any view. dispatchTouchEvent calls it directly, so the detector sees every touch
     * on the activity, including touches inside the list.
     */
    private android.view.View.OnTouchListener listOnTouchListener = new android.view.View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return mGestureDetector.onTouchEvent(event);
        }
    };
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.people);
        // Must exist before the first touch, because dispatchTouchEvent reaches it through
        // listOnTouchListener.
        mGestureDetector = new GestureDetector(listGestureListener);
        initViews();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        initMenuButton(3);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.people_btn_back);
        backButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();               
            }
        });
        // The first page is read on the UI thread. If that fails, a message is shown and the
        // method returns before the list, adapter and listeners are set up, so no later page load
        // can start.
        if (startIndex == 1) {
            try {
                getPeopleList(peopleList);
            } catch (Exception e) {
                Utils.msgShow(this, "读取网络数据失败，请检查网络设置后重试！");
                return;
            }
        }
        // 判断数据是否为空
        if (peopleList.isEmpty()) {
            // Reached when the request succeeded but the list came back with no people.
            Utils.msgShow(this, "数据加载失败，请重试！");
        } else {
            // 加载LIST数据，刷新列表
            // 为ListView添加更多数据项
            LinearLayout layout = new LinearLayout(this);
            // Builds the loading footer: a spinner and a loading text, centred, in a row at least
            // 60 pixels tall.
            layout.setMinimumHeight(60);
            layout.setGravity(Gravity.CENTER);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            progressBar = new ProgressBar(this);
            progressBar.setPadding(0, 0, 15, 0);
            layout.addView(progressBar, mLayoutParams);
            TextView textView = new TextView(this);
            textView.setText("正在加载...");
            textView.setGravity(Gravity.CENTER_VERTICAL);
            layout.addView(textView, ffLayoutParams);
            layout.setGravity(Gravity.CENTER);
            // This outer layout is the view added and removed as the footer, both here and in
            // asyncGetPeopleList.
            loadingLayout = new LinearLayout(this);
            loadingLayout.addView(layout, mLayoutParams);
            loadingLayout.setGravity(Gravity.CENTER);
            mListView = (ListView) findViewById(R.id.people_list);
            // The footer is attached before setAdapter, so the list wraps the adapter to show it,
            // and is taken off again at once. Later loads add and remove this same footer.
            mListView.addFooterView(loadingLayout);
            adapter = new ListViewAdapter();
            mListView.setAdapter(adapter);
            mListView.removeFooterView(loadingLayout);
            // Paging is attached only once the first page is showing.
            mListView.setOnScrollListener(listScrollListener);
            
            mListView.setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                    // The loading footer's position is past the last person.
                    if (pos < peopleList.size()) goUser(peopleList.get(pos).get("user_id"));
                }
            });
        }
    }
    
    /**
     * Appends one page of people to the given list. Page 1 may come from the stored copy; any
     * other page comes from the API.
     */
    private void getPeopleList(List<HashMap<String, String>> list) throws Exception {
        boolean useInitData = false;
        String content = "";
        // 如果读取第一页，使用初始化数据
        if (curPage == 1) {
            // Page 1 may come from the JSON text stored under "hotPeoples", with its save time
            // under "upTimeHP". An empty string means nothing is stored.
            SharedPreferences sharedPreferences = Utils.getSharedPreferences(this, "init_data");
            content = sharedPreferences.getString("hotPeoples", "");
            long upTime = sharedPreferences.getLong("upTimeHP", 0);
            // The stored copy is used while curTime - upTime is at most 1000*60*5 = 300000 units
            // of Utils.getUnixTime. Otherwise page 1 is downloaded again.
            long curTime = Utils.getUnixTime();
            // 初始化数据存在并且未过期，则使用初始化数据
            if (!content.equals("") && curTime - upTime <= 1000 * 60 * 5) {
                useInitData = true;
            } else {
                useInitData = false;
            }
        }
        if (useInitData == false) {
            // For curPage 3 the request is API_URL followed by "?act=getPeoples&page=3".
            String url = new StringBuilder(PoyyConfig.API_URL).append("?act=getPeoples&page=").append(curPage).toString();
            content = Utils.getDataWithHttpGet(this, url);
        }
        
        // Download failures and malformed JSON throw from here and propagate to the caller. A
        // usable reply needs status "success" and a "list" array.
        JSONObject object = new JSONObject(content);
        if (object.has("status") && object.get("status").toString().equals("success")) {
            // 如果是第一次读取，将数据写入SP数据库
            if (curPage == 1 && useInitData == false) {
                SharedPreferences sharedPreferences = Utils.getSharedPreferences(this, "init_data");
                Editor editor = sharedPreferences.edit();
                editor.putString("hotPeoples", content);
                editor.putLong("upTimeHP", Utils.getUnixTime());
                editor.commit();
            }
            JSONArray jsonArr = object.getJSONArray("list");
            // getString turns every value into text. The adapter later parses user_id and isFollow
            // back out of these strings.
            for (int i = 0; i < jsonArr.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject picSet = jsonArr.getJSONObject(i);
                Iterator<String> it = picSet.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = picSet.getString(key);
                    map.put(key, value);
                }
                list.add(map);
                startIndex++;
            }
            // Runs only after every row has parsed. If an exception happens partway, curPage stays
            // the same, but rows already added to list remain there.
            curPage++;
            System.gc();
        } else {
            // A reply whose status is not "success" counts as a failure, just like a network
            // error.
            throw new Exception("读取数据失败！");
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (listOnTouchListener != null && listOnTouchListener.onTouch(mListView, ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
    
    /**
     * These overrides leave the ApiManagerAsync callbacks empty. This screen does its network work
     * in its own AsyncTasks.
     */
    @Override
    public void onServiceConnect(ApiManagerAsync arg0) {
        
    }

    @Override
    public void onServiceUpdate(ApiManagerAsync arg0, Object arg1) {
        
    }

    @Override
    public void onServiceComplete(ApiManagerAsync arg0, Object arg1) {
        
    }

    @Override
    public void onServiceError(ApiManagerAsync arg0, Exception arg1) {
        
    }

    /**
     * Loads one page. onPreExecute shows the footer and sets isloading, doInBackground fetches,
     * and onPostExecute appends the rows and clears the flag.
     */
    private class asyncGetPeopleList extends AsyncTask<String, Integer, List<HashMap<String, String>>> {
        
        @Override
        protected List<HashMap<String, String>> doInBackground(String... params) {
            // This runs off the UI thread and fills a page of its own. The adapter's list only
            // grows on the UI thread, in onPostExecute.
            List<HashMap<String, String>> page = new ArrayList<HashMap<String, String>>();
            try {
                getPeopleList(page);
            } catch (Exception e) {
                e.printStackTrace();
                // The value -1 is never read. Any progress update from this task means failure.
                // onPostExecute still runs afterwards with whatever rows the page holds.
                publishProgress(-1);
            }
            return page;
        }
        
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the spinner shows at the list's end
            // for the whole fetch.
            mListView.addFooterView(loadingLayout);
            isloading = true;
            super.onPreExecute();
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            Utils.msgShow(People.this, "发生网络错误或数据加载失败，请滑动屏幕重试！", Gravity.CENTER);
            // Hides the footer as soon as the error is known. onPostExecute removes it again
            // later.
            mListView.removeFooterView(loadingLayout);
            super.onProgressUpdate(values);
        }
        
        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {
            mListView.removeFooterView(loadingLayout);
            // Cleared after both success and failure, so the next stop at the bottom can retry.
            isloading = false;
            // Rows fetched in the background are added and shown together.
            peopleList.addAll(result);
            adapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }
    
    /**
     * Kept as the row's tag and reused when a row is recycled. position is rewritten on every bind
     * so image tasks can tell whether the row still shows their person.
     */
    static class ViewHolder {
        ImageView avatarView;
        TextView nicknameView;
        TextView boardCountView;
        TextView picCountView;
        TextView introView;
        ToggleButton followButton;
        ImageView pic1View;
        ImageView pic2View;
        ImageView pic3View;
        ImageView pic4View;
        ImageView pic5View;
        ImageView pic6View;
        /**
         * Parsed from user_id and compared with curUserId to hide the follow button on the user's
         * own row.
         */
        int userId;
        int position;
    }

    /**
     * Loads one bitmap into one slot of a row. whichView 0 is the avatar and 1 to 6 are the
     * pictures.
     */
    private class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {
        private int position;
        private ViewHolder holder;
        private int whichView;
        public ImageLoaderTask(int position, ViewHolder holder, int whichView) {
            this.position = position;
            this.holder = holder;
            this.whichView = whichView;
        }
        
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap drawable = null;
            try {
                // Any exception is logged and treated as no bitmap, so the slot keeps what it
                // already shows.
                drawable = BitmapCache.getInstance().getBitmap(params[0]);
            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), "fetchDrawable failed", e);
                drawable = null;
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }
            // Drops results for rows that were recycled. A task started for position 4 whose
            // holder now shows position 12 sees 12 != 4 and sets nothing. A null bitmap also sets
            // nothing, so the avatar keeps its loading animation.
            if (holder.position == position && bitmap != null) {
                switch (whichView) {
                    case 0:
                        holder.avatarView.setImageBitmap(bitmap);
                        break;
                    case 1:
                        holder.pic1View.setImageBitmap(bitmap);
                        break;
                    case 2:
                        holder.pic2View.setImageBitmap(bitmap);
                        break;
                    case 3:
                        holder.pic3View.setImageBitmap(bitmap);
                        break;
                    case 4:
                        holder.pic4View.setImageBitmap(bitmap);
                        break;
                    case 5:
                        holder.pic5View.setImageBitmap(bitmap);
                        break;
                    case 6:
                        holder.pic6View.setImageBitmap(bitmap);
                        break;
                }
            }
        }
    }
    
    /**
     * Counts only peopleList. Any attached footer is counted by the ListView's own wrapper, not
     * here.
     */
    class ListViewAdapter extends BaseAdapter {
        
        @Override
        public int getCount() {
            return peopleList.size();
        }
        
        @Override
        public Object getItem(int position) {
            return peopleList.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The new holder is only used for a fresh row. A recycled row swaps it for the holder
            // stored in its tag.
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.people_item, null);
                holder.avatarView = (ImageView) convertView.findViewById(R.id.people_avatar);
                holder.nicknameView = (TextView) convertView.findViewById(R.id.people_nickname);
                holder.boardCountView = (TextView) convertView.findViewById(R.id.people_board_count);
                holder.picCountView = (TextView) convertView.findViewById(R.id.people_pic_count);
                holder.introView = (TextView) convertView.findViewById(R.id.people_intro);
                holder.pic1View = (ImageView) convertView.findViewById(R.id.people_pic1);
                holder.pic2View = (ImageView) convertView.findViewById(R.id.people_pic2);
                holder.pic3View = (ImageView) convertView.findViewById(R.id.people_pic3);
                holder.pic4View = (ImageView) convertView.findViewById(R.id.people_pic4);
                holder.pic5View = (ImageView) convertView.findViewById(R.id.people_pic5);
                holder.pic6View = (ImageView) convertView.findViewById(R.id.people_pic6);
                holder.followButton = (ToggleButton) convertView.findViewById(R.id.people_btn_follow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            holder.position = position;
            // user_id must be numeric text, or parseInt throws while the row is being built.
            holder.userId = Integer.parseInt(peopleList.get(position).get("user_id"));
            // A recycled row drops the pictures of the person it showed before.
            holder.pic1View.setImageDrawable(null);
            holder.pic2View.setImageDrawable(null);
            holder.pic3View.setImageDrawable(null);
            holder.pic4View.setImageDrawable(null);
            holder.pic5View.setImageDrawable(null);
            holder.pic6View.setImageDrawable(null);
            // 头像
            holder.avatarView.setImageResource(R.anim.img_load);    
            // The cast needs R.anim.img_load to be an animation list. The start is posted so it
            // runs on a later pass of the UI thread rather than inside getView.
            final AnimationDrawable animationDrawable = (AnimationDrawable) holder.avatarView.getDrawable();
            holder.avatarView.post(new Runnable() {
                @Override
                public void run() {
                    animationDrawable.start();
                }
            });
            // Seven tasks start on every bind, one per slot. This happens again each time a row
            // scrolls back into view.
            ImageLoaderTask t = new ImageLoaderTask(position, holder, 0);
            t.execute(peopleList.get(position).get("avatar"));
            // 预加载图片
            ImageLoaderTask t1 = new ImageLoaderTask(position, holder, 1);
            t1.execute(peopleList.get(position).get("pic1"));
            ImageLoaderTask t2 = new ImageLoaderTask(position, holder, 2);
            t2.execute(peopleList.get(position).get("pic2"));
            ImageLoaderTask t3 = new ImageLoaderTask(position, holder, 3);
            t3.execute(peopleList.get(position).get("pic3"));
            ImageLoaderTask t4 = new ImageLoaderTask(position, holder, 4);
            t4.execute(peopleList.get(position).get("pic4"));
            ImageLoaderTask t5 = new ImageLoaderTask(position, holder, 5);
            t5.execute(peopleList.get(position).get("pic5"));
            ImageLoaderTask t6 = new ImageLoaderTask(position, holder, 6);
            t6.execute(peopleList.get(position).get("pic6"));
            holder.nicknameView.setText(peopleList.get(position).get("nickname"));
            holder.boardCountView.setText(new StringBuilder("图集 ").append(peopleList.get(position).get("boardCount")).toString());
            holder.picCountView.setText(new StringBuilder("图片 ").append(peopleList.get(position).get("picCount")).toString());
            String intro = peopleList.get(position).get("intro");
            // intro must be present in the map, or equals is called on null and throws.
            if (intro.equals("")) {
                holder.introView.setText("该用户很懒，啥介绍都还木有写！");
            } else {
                holder.introView.setText(intro);
            }
            // Tapping any of the six pictures opens User, passing user_id as the "userId" extra.
            // position is the final parameter captured at bind time.
            android.view.View.OnClickListener picOnClickListener = new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(People.this, User.class);
                    intent.putExtra("userId", peopleList.get(position).get("user_id"));
                    startActivity(intent);
                }
            };
            holder.pic1View.setOnClickListener(picOnClickListener);
            holder.pic2View.setOnClickListener(picOnClickListener);
            holder.pic3View.setOnClickListener(picOnClickListener);
            holder.pic4View.setOnClickListener(picOnClickListener);
            holder.pic5View.setOnClickListener(picOnClickListener);
            holder.pic6View.setOnClickListener(picOnClickListener);
            // 关注按钮
            final boolean isFollow = Boolean.parseBoolean(peopleList.get(position).get("isFollow"));
            final ToggleButton followButton = holder.followButton;
            // On the user's own row the button is hidden and keeps no click listener.
            if (curUserId == holder.userId) {
                holder.followButton.setVisibility(View.GONE);
            } else {
                holder.followButton.setVisibility(View.VISIBLE);
                holder.followButton.setChecked(isFollow);
                holder.followButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A ToggleButton flips itself on click, so this puts it back to the state
                        // read at bind time. Only a successful asyncDoFollow changes the checked
                        // state.
                        followButton.setChecked(isFollow);
                        if (!isLogin()) {
                            goSignin();
                        } else {
                            asyncDoFollow doFollowTask = new asyncDoFollow(followButton);
                            doFollowTask.execute(position);
                        }
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Sends the same act=doFollow request whether or not the person is already followed. The
     * stored flag and the button flip only when the reply is exactly "success".
     */
    private class asyncDoFollow extends AsyncTask<Integer, Integer, Void> {
        private int position;
        private ToggleButton button;
        
        public asyncDoFollow(ToggleButton button) {
            this.button = button;
        }
        
        @Override
        protected Void doInBackground(Integer... position) {
            // Kept in a field because onProgressUpdate runs later on the UI thread and needs the
            // row.
            this.position = position[0];
            String userId = peopleList.get(position[0]).get("user_id");
            String url = new StringBuilder(PoyyConfig.API_URL).append("?act=doFollow&user_id=").append(userId).toString();
            try {
                String result = Utils.getDataWithHttpGet(People.this, url);
                // modify the image's state        
                if (result.equals("success")) {
                    // 1 means success and 0 means failure. The whole reply body must equal
                    // "success", unlike the status field used for page JSON.
                    publishProgress(1);
                } else {
                    publishProgress(0);
                }
            } catch (Exception e) {
                publishProgress(0);
                e.printStackTrace();
            }
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Reads the flag at update time. If the stored value is "true" and the request
            // succeeds, the button is unchecked, the flag becomes "false" and the unfollow message
            // is shown.
            boolean isFollow = Boolean.parseBoolean(peopleList.get(position).get("isFollow"));
            if (values[0] == 1) {
                button.setChecked(!isFollow);
                HashMap<String, String> map = peopleList.get(position);
                map.put("isFollow", isFollow ? "false" : "true");
                // put already changed this same map in place. set stores the same object back at
                // its position.
                peopleList.set(position, map);
                Utils.msgShow(People.this, isFollow ? "取消关注成功！" : "关注成功！", Gravity.CENTER);
            } else {
                Utils.msgShow(People.this, "网络连接错误或者返回数据不正确，操作失败，请重试！", Gravity.CENTER);
            }
        }
    }
}
