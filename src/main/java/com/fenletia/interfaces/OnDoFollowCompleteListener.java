/*
 * Callback run after a follow request succeeds, given the item's list position.
 */
package com.fenletia.interfaces;

public interface OnDoFollowCompleteListener {
	public void onDoFollowComplete(int position);
}
