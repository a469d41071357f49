/*
 * Receives a message count delivered to it by a broadcast receiver.
 */
package com.fenletia.interfaces;

public interface OnServiceMessageCountListener {
	public void onServiceMessageCount(int count);
}
