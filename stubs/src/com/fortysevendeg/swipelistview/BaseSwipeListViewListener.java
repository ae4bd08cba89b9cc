// Stand-in for the SwipeListView library's BaseSwipeListViewListener (as in the fork the app used,
// which passes the row's front view): a small working replacement, not rebuilt.
package com.fortysevendeg.swipelistview;

import android.view.View;

public class BaseSwipeListViewListener {
	public void onOpened(View frontView, int position, boolean toRight) {
	}

	public void onStartClose(View frontView, int position, boolean right) {
	}

	public void onClosed(View frontView, int position, boolean fromRight) {
	}
}
