/*
 * Feeds a list of board rows, each a map of strings, to an AdapterView; each row shows the map's
 * "title" and its "count_pics" value with a fixed text suffix. Rows are inflated once and then
 * reused, with their two text views cached in a ViewHolder kept as the view's tag.
 */
package com.fenletia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenletia.R;

import java.util.ArrayList;
import java.util.HashMap;

public class UserBoardsAdapter extends BaseAdapter {
	/**
	 * The caller's list is kept by reference, and positions index straight into it, so a change to
	 * it shows only after the owning view rebinds.
	 */
	private ArrayList<HashMap<String, String>> boards;
	
	private LayoutInflater inflater;
	
	public UserBoardsAdapter(ArrayList<HashMap<String, String>> b, Context context) {
		boards = b;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return boards.size();
	}

	@Override
	public Object getItem(int position) {
		return boards.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
		// Only a fresh row looks up its views; a recycled row takes the cached holder back from
		// its tag.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.user_boards_item, null);
			holder.boardTitle = (TextView) convertView.findViewById(R.id.board_name);
			holder.countPics = (TextView) convertView.findViewById(R.id.board_count_pics);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.position = position;

		holder.boardTitle.setText(boards.get(position).get("title"));
		holder.countPics.setText(boards.get(position).get("count_pics") + "张图片");
		
		return convertView;
	}
	
    static class ViewHolder {
        TextView boardTitle;  
        TextView countPics;
        int position;
    }

}
