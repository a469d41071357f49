/*
 * Receives the ApiManagerAsync and the exception reported for a failed request.
 */
package com.fenletia.interfaces;

import com.fenletia.utils.ApiManagerAsync;

public interface OnServiceErrorListener {
	public void onServiceError(ApiManagerAsync manager, Exception e);
}
