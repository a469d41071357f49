/*
 * Broadcast receiver kept as one lazily created instance that passes the integer "count" extra of
 * message-action broadcasts to a single listener set through its setter.
 */
package com.fenletia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenletia.config.PoyyConfig;
import com.fenletia.interfaces.OnServiceMessageCountListener;

/* 接收器;接收从服务发出的消息 */
public class PoyyReceive extends BroadcastReceiver{
	/**
	 * Shared instance; getInstance creates it on the first call and returns the same object on
	 * every later call.
	 */
	private static PoyyReceive receiveHelper;
	private OnServiceMessageCountListener mOnServiceMessageCountListener;

	private PoyyReceive(){}
	public static PoyyReceive getInstance(){
		if(receiveHelper == null){
			receiveHelper = new PoyyReceive();
		}
		return receiveHelper;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Extras are read before the action is checked, so any broadcast delivered here must carry
		// extras.
		int count = intent.getExtras().getInt("count");
		if(intent.getAction().equals(PoyyConfig.POYY_SERVICE_ACTION_MESSAGE) && mOnServiceMessageCountListener != null){
			mOnServiceMessageCountListener.onServiceMessageCount(count);
		}
	}

	public OnServiceMessageCountListener getmOnServiceMessageCountListener() {
		return mOnServiceMessageCountListener;
	}

	public void setmOnServiceMessageCountListener(
			OnServiceMessageCountListener mOnServiceMessageCountListener) {
		this.mOnServiceMessageCountListener = mOnServiceMessageCountListener;
	}
}
