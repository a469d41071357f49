/*
 * Shows pictures from a server in a scrolling three-column waterfall grid and loads them one page
 * at a time. The callFrom argument picks the source: newest, a user's pictures or likes, a board,
 * a search or random. onCreateView builds one vertical column layout per column, onViewCreated
 * resets the shared static lists and requests page 1, and reaching the bottom of the scroll view
 * requests the next page. LoadPicsTask fetches JSON in the background, appends each item to the
 * static picFiles list and the page's thumbnail URLs to pagePicFiles. AddOneImage then places each
 * picture into a column and starts loading its image.
 */
package com.fenletia.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenletia.Pic;
import com.fenletia.R;
import com.fenletia.config.PoyyConfig;
import com.fenletia.interfaces.OnFragmentLoadedListener;
import com.fenletia.utils.ImageLoaderTask;
import com.fenletia.utils.MyLazyScrollView;
import com.fenletia.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class WaterFallFragment extends Fragment {

    /**
     * Source selectors: each one picks the query LoadPicsTask builds, and CALLFROM_PICS and
     * CALLFROM_LIKES also pick the button id that onResume reports to the host.
     */
    public static int CALLFROM_MAIN = 1;
    public static int CALLFROM_PICS = 2;
    public static int CALLFROM_LIKES = 3;
    public static int CALLFROM_SEARCH = 4;
    public static int CALLFROM_RANDOM = 5;
    public static int CALLFROM_BOARD = 6;

    private Context context;
    private Display display;
    /**
     * Static and rebuilt for every page, so index i here is the i-th item of the latest page only,
     * not a position in picFiles.
     */
    public static List<String> pagePicFiles = new ArrayList<String>(); // 每一页图片的URL地址
    /**
     * Static list that collects every page's items in order; a clicked image passes only its index
     * in this list to Pic.
     */
    public static ArrayList<HashMap<String, String>> picFiles = new ArrayList<HashMap<String, String>>(); // 全部的图片信息

    private int waterfall_itemWidth; // 定义每列的宽度
    private int waterfall_columnCount = 3; // 定义瀑布流的列数
    private ArrayList<LinearLayout> waterfall_items; // 定义添加每个列的容器
    private LinearLayout waterfall_container;
    private MyLazyScrollView waterfall_scroll;
    
    private ProgressDialog mProgressDialog;

    private int objId;
    /**
     * Next page to request; it starts at 1 and goes up only after a "success" response.
     */
    private int curPage = 1;
    /**
     * Blocks onBottom from starting a second request while one is running.
     */
    private boolean isLoading = false;
    /**
     * Set once the server answers "empty", which stops all further page requests.
     */
    private boolean isLastOne = false;
    private boolean showIsLastOne = true;

    private int callFrom;
    // 搜索关键词，只有搜索调用时才有
    private String searchWord;
    
    private OnFragmentLoadedListener mOnFragmentLoadedListener;

    /**
     * Running total of the scaled image heights in each column, keyed 0 to columnCount-1, which
     * AddOneImage uses to pick a column.
     */
    private SparseIntArray columnHeight = new SparseIntArray();

    /**
     * The arguments are stored in a Bundle so that onCreate can read them back through
     * getArguments.
     */
    public static WaterFallFragment getInstance(int objId, int callFrom) {
        WaterFallFragment instance = new WaterFallFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("objId", objId);
        bundle.putInt("callFrom", callFrom);
        instance.setArguments(bundle);
        return instance;
    }
    
    /**
     * Same as the two-argument form, plus the keyword that LoadPicsTask uses only for
     * CALLFROM_SEARCH.
     */
    public static WaterFallFragment getInstance(int objId, int callFrom, String searchWord) {
        WaterFallFragment instance = new WaterFallFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("objId", objId);
        bundle.putInt("callFrom", callFrom);
        bundle.putString("searchWord", searchWord);
        instance.setArguments(bundle);
        return instance;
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

        context = this.getActivity();

        Bundle bundle = getArguments();
        if (bundle != null) {
            objId = bundle.getInt("objId");
            callFrom = bundle.getInt("callFrom");
            // Defaults to an empty string when the two-argument getInstance was used.
            searchWord = bundle.getString("searchWord", "");

            // The progress dialog is created only for a positive objId.
            if (objId > 0) {
                mProgressDialog = Utils.showProgressDialog(context, ProgressDialog.STYLE_HORIZONTAL, null, null, true);
            } else {
                Utils.msgShow(context, "参数错误，请重试！", Gravity.CENTER);
            }
        } else {
            Utils.msgShow(context, "发生错误，请重试！", Gravity.CENTER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.waterfall, container, false);

        // 得到屏幕尺寸
        display = this.getActivity().getWindowManager().getDefaultDisplay();

        // 每列图片的宽度为屏幕宽度除以3
        waterfall_itemWidth = display.getWidth() / waterfall_columnCount;

        // 获得滚动条对象，绑定事件
        waterfall_scroll = (MyLazyScrollView) view.findViewById(R.id.waterfall_scroll);
        waterfall_scroll.getView();
        waterfall_scroll.setOnScrollListener(new MyLazyScrollView.OnScrollListener() {
            @Override
            public void onTop() {
            }

            @Override
            public void onScroll(int direct) {
            }

            @Override
            public void onBottom() {
                // Ignores the bottom event while a page is still loading or after the server has
                // reported no more data.
                if (!isLoading && !isLastOne) {
                    AddItemToContainer(curPage);
                }
            }
        });

        // 获得容器对象
        waterfall_container = (LinearLayout) view.findViewById(R.id.waterfall_container);
        // 为每一列做一个线性布局容器
        waterfall_items = new ArrayList<LinearLayout>();
        for (int i = 0; i < waterfall_columnCount; i++) {
            LinearLayout itemLayout = new LinearLayout(context);
            // Each column has a fixed width and grows with its content.
            LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(waterfall_itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemLayout.setPadding(1, 1, 1, 1);
            itemLayout.setOrientation(LinearLayout.VERTICAL);
            itemLayout.setLayoutParams(itemParam);
            // 添加到相应列
            waterfall_items.add(itemLayout);
            // 添加到容器
            waterfall_container.addView(itemLayout, itemParam);

            // Every column starts at height 0, so the first comparisons in AddOneImage all tie.
            columnHeight.put(i, 0);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 添加下一页图片
        picFiles.clear();
        pagePicFiles.clear();
        curPage = 1;
        isLoading = false;
        isLastOne = false;
        showIsLastOne = true;
        // Without a valid id onCreate only showed its message, and there is nothing to load.
        if (objId > 0) {
            AddItemToContainer(curPage);
        }
    }

    /**
     * 将获取的图片按下标添加到容器里
     * 
     * @param page
     */
    private void AddItemToContainer(int page) {
        // 请求服务器图片列表网址
        LoadPicsTask lpTask = new LoadPicsTask();
        // execute runs onPreExecute and onPostExecute on the UI thread and doInBackground on a
        // worker thread.
        lpTask.execute(page);
    }

    /**
     * 将每一张图片添加到容器里
     * 
     * @param pageIndex
     * @param picIndex
     * @param columnIndex
     */
    private void AddOneImage(int pageIndex, final int picIndex, int columnIndex) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so it gets its layout params only from addView below; that is
        // why getLayoutParams is read after addView.
        ImageView item = (ImageView) inflater.inflate(R.layout.waterfallitem, null);
        item.setClickable(true);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens Pic and passes only the index into picFiles.
                Intent intent = new Intent();
                intent.setClass(context, Pic.class);

                Bundle bundle = new Bundle();
                bundle.putInt("callFrom", Pic.CALLFROM_FRAGMENT);
                bundle.putInt("picIndex", picIndex);
                intent.putExtras(bundle);

                startActivity(intent);
            }
        });

        HashMap<String, String> item_HashMap = picFiles.get(picIndex);

        // 重新计算图片大小
        int lpWidth = Integer.parseInt(item_HashMap.get("pic_store_width"));
        int lpHeight = Integer.parseInt(item_HashMap.get("pic_store_height"));

        // Caps the height first and scales the width by the same ratio, then fits the width to the
        // column; for example, with 360-pixel columns a 720x540 picture under the cap becomes
        // 360x270, and integer math truncates both values.
        if (lpHeight > PoyyConfig.MAX_PIC_HEIGHT) {
            lpWidth = PoyyConfig.MAX_PIC_HEIGHT * lpWidth / lpHeight;
            lpHeight = PoyyConfig.MAX_PIC_HEIGHT;
        }
        if (lpWidth > waterfall_itemWidth) {
            lpHeight = waterfall_itemWidth * lpHeight / lpWidth;
            lpWidth = waterfall_itemWidth;
        }

        // The image moves to the next column, wrapping from the last column to 0, when the
        // suggested column is at least as tall as every other one; otherwise it stays. For
        // example, heights {300,200,100} with column 0 suggested put the image in column 1, and
        // the first image of the first page, with all heights 0, also goes to column 1.
        int currentTotalHeight = columnHeight.get(columnIndex);
        boolean isHeighest = true;
        for (int k = 0; k < columnHeight.size(); k++) {
            if (k == columnIndex)
                continue;

            if (columnHeight.get(k) > currentTotalHeight) {
                isHeighest = false;
                break;
            }
        }

        int moveIndex = columnIndex;
        if (isHeighest) {
            if (columnIndex == waterfall_columnCount - 1) {
                moveIndex = 0;
            } else {
                moveIndex++;
            }
        }
        // The height is recorded at once, before any bitmap loads, so later placements on the same
        // page see it.
        columnHeight.put(moveIndex, columnHeight.get(moveIndex) + lpHeight);
        LinearLayout parent = waterfall_items.get(moveIndex);
        parent.addView(item);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) item.getLayoutParams();
        // Narrower images are centred at their own width; full-width images keep the width from
        // the parent's default params.
        if(lpWidth < waterfall_itemWidth) {
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.width = lpWidth;
        }
        lp.height = lpHeight;
        lp.setMargins(0, 1, 0, 0);
        item.setLayoutParams(lp);
        // Shows the loading animation as a placeholder, started through post so it runs on a later
        // pass of the UI message queue rather than during setup.
        item.setImageResource(R.anim.img_load);
        
        final AnimationDrawable animationDrawable = (AnimationDrawable) item.getDrawable();
        item.post(new Runnable() {
            public void run() {
                animationDrawable.start();
            }
        });
        
        // pageIndex indexes the current page's thumbnail URLs, while picIndex indexes the
        // cumulative picFiles list.
        String picUrl = pagePicFiles.get(pageIndex);
        ImageLoaderTask task = new ImageLoaderTask(item);
        task.execute(picUrl);
    }

    /**
     * Takes the page number and returns the raw response text, or null when the request threw.
     */
    private class LoadPicsTask extends AsyncTask<Integer, Void, String> {

        @Override
        protected String doInBackground(Integer... params) {
            String api = "";

            if (callFrom == CALLFROM_MAIN) {
                // Only this branch uses the parameter; the others read curPage directly, which
                // holds the same value because every call passes curPage. Random has no page, and
                // an unmatched callFrom leaves api as an empty string.
                api = PoyyConfig.API_URL + "?act=getNewPics&page=" + params[0];
            } else if (callFrom == CALLFROM_PICS) {
                api = PoyyConfig.API_URL + "?act=getPicsByUserId&user_id=" + objId + "&page=" + curPage;
            } else if (callFrom == CALLFROM_LIKES) {
                api = PoyyConfig.API_URL + "?act=getLikesByUserId&user_id=" + objId + "&page=" + curPage;
            } else if (callFrom == CALLFROM_BOARD) {
                api = PoyyConfig.API_URL + "?act=getPicsByBoardId&board_id=" + objId + "&page=" + curPage;
            } else if (callFrom == CALLFROM_SEARCH) {
                api = PoyyConfig.API_URL + "?act=search&q=" + Uri.encode(searchWord) + "&page=" + curPage;
            } else if (callFrom == CALLFROM_RANDOM) {
                api = PoyyConfig.API_URL + "?act=getRandomPics";
            }

            String result = null;
            try {
                // Any exception is printed and leaves result null, which onPostExecute reports as
                // a load failure.
                result = Utils.getDataWithHttpGet(context, api);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            isLoading = true;
            
            // The first page shows the dialog, and later pages only show a short message.
            if (curPage == 1) {
                mProgressDialog.setMessage("正在从服务器读取数据...");
                mProgressDialog.show();
            } else {
                Utils.msgShow(context, "正在加载更多图片...", Gravity.BOTTOM);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            isLoading = false;
            
            if (curPage == 1) {
                mProgressDialog.dismiss();
            }

            // Expects an object with "status": "empty" ends paging, and "success" comes with a
            // "list" array of objects.
            if (result != null && !result.equals("")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    if (jsonObject.has("status")) {
                        String status = jsonObject.get("status").toString();
                        if (status.equals("empty")) {
                            if (showIsLastOne) {
                                Utils.msgShow(context, "已经没有了！", Gravity.BOTTOM);
                                showIsLastOne = false;
                                isLastOne = true;
                            }
                        } else if (status.equals("success")) {
                            // 解析JSON格式数据，并添加到picFiles中
                            List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                            JSONArray jsonArray = jsonObject.getJSONArray("list");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject picObj = jsonArray.getJSONObject(i);
                                HashMap<String, String> item = new HashMap<String, String>();
                                JSONArray names = picObj.names();
                                for (int j = 0; j < names.length(); j++) {
                                    String key = names.getString(j);
                                    // Every field is stored as a string, including the width and
                                    // height that AddOneImage parses and pic_store_nail_192_0,
                                    // used as the thumbnail URL.
                                    item.put(key, picObj.getString(key));
                                }
                                list.add(item);
                            }

                            // 将以上结果添加到变量中
                            pagePicFiles.clear();
                            for (HashMap<String, String> item : list) {
                                String nailFileUrl = item.get("pic_store_nail_192_0");
                                pagePicFiles.add(nailFileUrl);
                                picFiles.add(item);
                            }

                            // 添加单页面内容到瀑布流
                            int pageSize = pagePicFiles.size();
                            int totalSize = picFiles.size();
                            // st cycles 0,1,2,0 as the suggested column; picIndex maps the page
                            // position into picFiles, so with 30 earlier items and a page of 10,
                            // totalSize is 40 and i=0 gives 30.
                            for (int i = 0, st = 0; i < pageSize; i++, st++) {
                                if(st >= waterfall_columnCount) {
                                    st = 0;
                                }
                                int picIndex = totalSize - pageSize + i;
                                AddOneImage(i, picIndex, st);
                            }

                            // 页数+1
                            curPage++;
                        } else {
                            Utils.msgShow(context, "读取数据失败，请重试！");
                        }
                    } else {
                        Utils.msgShow(context, "服务器返回数据错误，请重试！");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.msgShow(context, "服务器返回数据错误，请重试！");
                }
            } else {
                Utils.msgShow(context, "读取图片数据失败， 请重试！");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Reports to the host activity which button matches this list, or 0 for the other sources.
        if (callFrom == CALLFROM_PICS) {
            mOnFragmentLoadedListener.onFragmentLoaded(this.getActivity().findViewById(R.id.user_btn_pics).getId());
        } else if (callFrom == CALLFROM_LIKES) {
            mOnFragmentLoadedListener.onFragmentLoaded(this.getActivity().findViewById(R.id.user_btn_likes).getId());
        } else {
            mOnFragmentLoadedListener.onFragmentLoaded(0);
        }
    }
}
