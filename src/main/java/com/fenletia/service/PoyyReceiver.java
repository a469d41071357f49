/*
 * Starts PoyyService when the device finishes booting and again on each connectivity change,
 * tagging the second kind of start so the service re-reads its Wi-Fi state.
 */
package com.fenletia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenletia.utils.Utils;

public class PoyyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		Utils.doLog("PoyyReceiver onReceiver");
		Utils.doLog(intent.getAction());
        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){
        	//开机启动...
        	Intent mIntent = new Intent(context, PoyyService.class);
        	context.startService(mIntent);
        }else if(intent.getAction().equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)){
        	//网络状态改变...
			Intent mIntent = new Intent(context, PoyyService.class);
			// PoyyService.onStartCommand checks only that this key exists, not its value, before
			// refreshing isWifiOn.
			mIntent.putExtra("CONNECTIVITY_CHANGE", 1);
        	context.startService(mIntent);
        }
	}
}
