/*
 * Callback that receives the layout id of a loaded fragment.
 */
package com.fenletia.interfaces;

public interface OnFragmentLoadedListener {
	public void onFragmentLoaded(int layoutId);
}
