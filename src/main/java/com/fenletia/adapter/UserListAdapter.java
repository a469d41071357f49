/*
 * Binds a list of user maps to rows that show an avatar, nickname, board and picture counts, an
 * intro, up to six pictures and a follow toggle. getView reuses rows through a tagged ViewHolder
 * and starts one ImageLoaderTask per image. Each task fetches through BitmapCache off the UI
 * thread and draws only if the holder still shows the position it was started for. Tapping a
 * picture opens the User screen for that row. A follow tap hands the change to DoFollowTask, with
 * the constructor's listener attached, or opens Signin when curUserId is not positive.
 */
package com.fenletia.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenletia.R;
import com.fenletia.Signin;
import com.fenletia.User;
import com.fenletia.interfaces.OnDoFollowCompleteListener;
import com.fenletia.utils.BitmapCache;
import com.fenletia.utils.DoFollowTask;

import java.util.ArrayList;
import java.util.HashMap;

public class UserListAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, String>> users;
	
	private LayoutInflater inflater;
	/**
	 * Id of the viewing user: a row with the same id hides its follow toggle, and a value of zero
	 * or below sends follow taps to Signin instead.
	 */
	private int curUserId;
	private Context context;
	
	/**
	 * Passed on to each DoFollowTask started from a row; this class never calls it directly.
	 */
	private OnDoFollowCompleteListener mOnDoFollowCompleteListener;
	
	public UserListAdapter(ArrayList<HashMap<String, String>> d, Context context, int curUserId, OnDoFollowCompleteListener mListener) {
		users = d;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.curUserId = curUserId;
		this.mOnDoFollowCompleteListener = mListener;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
        ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.user_list_item, null);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.user_avatar);
			holder.nicknameView = (TextView) convertView.findViewById(R.id.user_nickname);
			holder.boardCountView = (TextView) convertView.findViewById(R.id.user_board_count);
			holder.picCountView = (TextView) convertView.findViewById(R.id.user_pic_count);
			holder.introView = (TextView) convertView.findViewById(R.id.user_intro);

			holder.pic1View = (ImageView) convertView.findViewById(R.id.user_pic1);
			holder.pic2View = (ImageView) convertView.findViewById(R.id.user_pic2);
			holder.pic3View = (ImageView) convertView.findViewById(R.id.user_pic3);
			holder.pic4View = (ImageView) convertView.findViewById(R.id.user_pic4);
			holder.pic5View = (ImageView) convertView.findViewById(R.id.user_pic5);
			holder.pic6View = (ImageView) convertView.findViewById(R.id.user_pic6);
			holder.followButton = (ToggleButton) convertView.findViewById(R.id.user_btn_follow);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Marks which row this possibly recycled holder now shows, and ImageLoaderTask compares it
		// with its own position before drawing. Example: a task started for row 3 finishes after
		// the view was rebound to row 10, finds 10, and drops its bitmap.
		holder.position = position;
		// user_id must be a decimal integer string, or Integer.parseInt throws
		// NumberFormatException and the row fails to bind.
		holder.userId = Integer.parseInt(users.get(position).get("user_id"));
		// A recycled row drops the pictures of the user it showed before.
		holder.pic1View.setImageDrawable(null);
		holder.pic2View.setImageDrawable(null);
		holder.pic3View.setImageDrawable(null);
		holder.pic4View.setImageDrawable(null);
		holder.pic5View.setImageDrawable(null);
		holder.pic6View.setImageDrawable(null);

		// The avatar shows the img_load animation until its bitmap arrives; the cast on the next
		// line assumes that resource yields an AnimationDrawable.
		holder.avatarView.setImageResource(R.anim.img_load);
		final AnimationDrawable animationDrawable = (AnimationDrawable) holder.avatarView.getDrawable();  
		// The start is deferred with post, so it runs on the UI thread after this binding has
		// returned rather than during it.
		holder.avatarView.post(new Runnable() {  
		    @Override  
		    public void run() {  
		         animationDrawable.start();
	         }  
		});

		// whichView 0 targets the avatar and 1 to 6 the picture slots, matching the switch in
		// onPostExecute.
		ImageLoaderTask t = new ImageLoaderTask(position, holder, 0);
		t.execute(users.get(position).get("avatar"));

		// A missing picN key hides that slot with GONE so it takes no space; a present key shows
		// the slot and passes its value to BitmapCache through a task. The same pattern repeats
		// for pic2 to pic6.
		if (users.get(position).containsKey("pic1")) {
			holder.pic1View.setVisibility(View.VISIBLE);
			ImageLoaderTask t1 = new ImageLoaderTask(position, holder, 1);
			t1.execute(users.get(position).get("pic1"));
		} else {
			holder.pic1View.setVisibility(View.GONE);
		}

		if (users.get(position).containsKey("pic2")) {
			holder.pic2View.setVisibility(View.VISIBLE);
			ImageLoaderTask t2 = new ImageLoaderTask(position, holder, 2);
			t2.execute(users.get(position).get("pic2"));
		} else {
			holder.pic2View.setVisibility(View.GONE);
		}

		if (users.get(position).containsKey("pic3")) {
			holder.pic3View.setVisibility(View.VISIBLE);
			ImageLoaderTask t3 = new ImageLoaderTask(position, holder, 3);
			t3.execute(users.get(position).get("pic3"));
		} else {
			holder.pic3View.setVisibility(View.GONE);
		}

		if (users.get(position).containsKey("pic4")) {
			holder.pic4View.setVisibility(View.VISIBLE);
			ImageLoaderTask t4 = new ImageLoaderTask(position, holder, 4);
			t4.execute(users.get(position).get("pic4"));
		} else {
			holder.pic4View.setVisibility(View.GONE);
		}

		if (users.get(position).containsKey("pic5")) {
			holder.pic5View.setVisibility(View.VISIBLE);
			ImageLoaderTask t5 = new ImageLoaderTask(position, holder, 5);
			t5.execute(users.get(position).get("pic5"));
		} else {
			holder.pic5View.setVisibility(View.GONE);
		}

		if (users.get(position).containsKey("pic6")) {
			holder.pic6View.setVisibility(View.VISIBLE);
			ImageLoaderTask t6 = new ImageLoaderTask(position, holder, 6);
			t6.execute(users.get(position).get("pic6"));
		} else {
			holder.pic6View.setVisibility(View.GONE);
		}

		holder.nicknameView.setText(users.get(position).get("nickname"));
		holder.boardCountView.setText("图集 " + users.get(position).get("boardCount"));
		holder.picCountView.setText("图片 " + users.get(position).get("picCount"));
		
		// The map must hold an "intro" entry, since equals is called on it; an empty value is
		// replaced by a placeholder line.
		String intro = users.get(position).get("intro");
		if (intro.equals("")) {
			holder.introView.setText("该用户很懒，啥介绍都还木有写！");
		} else {
			holder.introView.setText(intro);
		}

		// One listener serves all six slots; it reads the user id from the list at click time,
		// using the captured position.
		View.OnClickListener picOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, User.class);
				intent.putExtra("userId", users.get(position).get("user_id"));
				context.startActivity(intent);
			}
		};
		holder.pic1View.setOnClickListener(picOnClickListener);
		holder.pic2View.setOnClickListener(picOnClickListener);
		holder.pic3View.setOnClickListener(picOnClickListener);
		holder.pic4View.setOnClickListener(picOnClickListener);
		holder.pic5View.setOnClickListener(picOnClickListener);
		holder.pic6View.setOnClickListener(picOnClickListener);

		// Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
		// other isFollow value counts as not followed; the value is fixed for this binding.
		final boolean isFollowed = Boolean.parseBoolean(users.get(position).get("isFollow"));
		final ToggleButton followButton = holder.followButton;
		final int userId = Integer.parseInt(users.get(position).get("user_id"));
		if (this.curUserId == holder.userId) {
			holder.followButton.setVisibility(View.GONE);
		} else {
			holder.followButton.setVisibility(View.VISIBLE);
			holder.followButton.setChecked(isFollowed);
			holder.followButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A ToggleButton flips its own checked state before the click listener runs,
					// so this undoes that flip and keeps the stored state, isFollowed, shown. The
					// button and that value are then handed to DoFollowTask.
					followButton.setChecked(isFollowed);
					if (curUserId > 0) {
						DoFollowTask dfTask = new DoFollowTask(context, followButton, userId, position, isFollowed);
						dfTask.setOnDoFollowCompleteListener(mOnDoFollowCompleteListener);
						dfTask.execute();
					} else {
						context.startActivity(new Intent(context, Signin.class));
					}
				}
			});
		}

		return convertView;
	}
	
	/**
	 * Swaps in a new list and asks attached views to rebind; until then, rows bound earlier keep
	 * their captured isFollowed and position.
	 */
	public void updateData(ArrayList<HashMap<String, String>> d) {
		users = d;
		notifyDataSetChanged();
	}

    static class ViewHolder {
        ImageView avatarView;
        TextView nicknameView;
        TextView boardCountView;
        TextView picCountView;
        TextView introView;
        ImageView pic1View;
        ImageView pic2View;
        ImageView pic3View;
        ImageView pic4View;
        ImageView pic5View;
        ImageView pic6View;
        int position;
        int userId;
        ToggleButton followButton;
    }
    
    /**
     * Loads one bitmap for one slot of one holder. The holder belongs to a row that may be
     * recycled before the load ends, which is why onPostExecute checks the position.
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
            Bitmap bitmap = null;
            try {
            	// Runs on a background thread; any exception is logged and yields null, which
            	// onPostExecute ignores, so the slot stays cleared or the avatar keeps animating.
            	bitmap = BitmapCache.getInstance().getBitmap(params[0]);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "fetchDrawable failed", e);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task draws nothing.
            if (isCancelled()) {
            	bitmap = null;
            }
            
            // Draws only if the holder still shows the row this task was started for and a bitmap
            // was obtained.
            if (holder.position == this.position && null != bitmap) {
	            switch (this.whichView) {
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
    
    
}
