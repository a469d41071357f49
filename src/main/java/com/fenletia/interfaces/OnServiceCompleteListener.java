/*
 * Receives an ApiManagerAsync and the final result of its request.
 */
package com.fenletia.interfaces;

import com.fenletia.utils.ApiManagerAsync;

public interface OnServiceCompleteListener {
	public void onServiceComplete(ApiManagerAsync manager, Object result);
}
