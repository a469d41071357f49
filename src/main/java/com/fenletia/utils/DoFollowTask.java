/*
 * Calls the follow endpoint for one user on a background thread and reports the outcome on the UI
 * thread: a body equal to "success" publishes 1, and any other body or an exception publishes 0.
 * For 1, onProgressUpdate sets the toggle to the opposite of isFollowed, passes the position to
 * the listener and shows a toast chosen by the old state.
 */
package com.fenletia.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.ToggleButton;

import com.fenletia.config.PoyyConfig;
import com.fenletia.interfaces.OnDoFollowCompleteListener;

public class DoFollowTask extends AsyncTask<Integer, Integer, Void>{
	private Context context;
	private ToggleButton button;
	private boolean isFollowed;
	private int userId,position;
	private OnDoFollowCompleteListener mListener;
	
	public DoFollowTask(Context context,ToggleButton button,int userId,int position,boolean isFollowed) {
		this.context = context;
		this.button = button;
		this.userId = userId;
		this.position =position;
		this.isFollowed = isFollowed;
	}
	
	@Override
	protected Void doInBackground(Integer... params) {
		String url = PoyyConfig.API_URL+"?act=doFollow&user_id="+userId;
		try {
			if(Utils.getDataWithHttpGet(context, url).equals("success")){
				publishProgress(1);
			}else{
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
		if(values[0] == 1){
			button.setChecked(!isFollowed);
			// The listener is called without a null check, so it must be set before execute.
			mListener.onDoFollowComplete(position);
			Utils.msgShow(context,isFollowed? "取消关注成功！" : "关注成功！", Gravity.CENTER);
		}else{
			Utils.msgShow(context,"网络连接错误或者返回数据不正确，操作失败，请重试！", Gravity.CENTER);
		}
	}
	
	public void setOnDoFollowCompleteListener(OnDoFollowCompleteListener listener){
		this.mListener = listener;
	}
}
