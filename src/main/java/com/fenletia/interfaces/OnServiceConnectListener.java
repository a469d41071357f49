/*
 * Receives the ApiManagerAsync whose background request has just started.
 */
package com.fenletia.interfaces;

import com.fenletia.utils.ApiManagerAsync;

public interface OnServiceConnectListener {
	public void onServiceConnect(ApiManagerAsync manager);
}
