/*
 * Receives an ApiManagerAsync and an intermediate result or upload percentage.
 */
package com.fenletia.interfaces;

import com.fenletia.utils.ApiManagerAsync;

public interface OnServiceUpdateListener {
	public void onServiceUpdate(ApiManagerAsync manager, Object result);
}
