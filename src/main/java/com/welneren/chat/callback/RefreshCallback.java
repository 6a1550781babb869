/*
 * A single-method callback that a caller invokes to request a refresh.
 */
package com.welneren.chat.callback;

public interface RefreshCallback {
	void onRefresh();
}
