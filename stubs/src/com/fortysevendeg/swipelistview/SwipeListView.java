// Stand-in for the SwipeListView library (47 Degrees, as in the fork the app used): a small working
// replacement, not rebuilt. In a row, the view with id "swipelist_frontview" slides left to uncover
// the view with id "swipelist_backview" (by the back view's width, or by its own width when the row
// has no back view); rows without a front view do not swipe. Rows open and close by the methods
// below or by a horizontal swipe (left opens, right closes), without animation.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class SwipeListView extends ListView {
	private final int frontViewId;
	private final int backViewId;
	private final int touchSlop;
	private final SparseBooleanArray opened = new SparseBooleanArray();
	private BaseSwipeListViewListener listener;

	private float downX, downY;
	private int downPosition = INVALID_POSITION;
	private boolean swiping;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		frontViewId = getResources().getIdentifier("swipelist_frontview", "id", context.getPackageName());
		backViewId = getResources().getIdentifier("swipelist_backview", "id", context.getPackageName());
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
		this.listener = listener;
	}

	public boolean isOpened(int position) {
		return opened.get(position);
	}

	public void openRightAnimate(int position) {
		if (isOpened(position)) {
			return;
		}
		opened.put(position, true);
		View front = frontViewAt(position);
		if (front != null) {
			place(front, true);
			if (listener != null) {
				listener.onOpened(front, position, false);
			}
		}
	}

	public void closeAnimate(int position) {
		if (!isOpened(position)) {
			return;
		}
		View front = frontViewAt(position);
		if (front != null && listener != null) {
			listener.onStartClose(front, position, true);
		}
		opened.delete(position);
		if (front != null) {
			place(front, false);
			if (listener != null) {
				listener.onClosed(front, position, true);
			}
		}
	}

	public void closeOpenedItems() {
		for (int i = opened.size() - 1; i >= 0; i--) {
			closeAnimate(opened.keyAt(i));
		}
	}

	private View frontViewAt(int position) {
		View row = getChildAt(position - getFirstVisiblePosition());
		return row == null || frontViewId == 0 ? null : row.findViewById(frontViewId);
	}

	private void place(View front, boolean open) {
		if (!open) {
			front.setTranslationX(0);
			return;
		}
		View back = backViewId == 0 ? null : ((View) front.getParent()).findViewById(backViewId);
		front.setTranslationX(-(back != null ? back.getWidth() : front.getWidth()));
	}

	/** Recycled rows take the open state of the position they now show. */
	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		for (int i = 0; i < getChildCount(); i++) {
			View front = frontViewId == 0 ? null : getChildAt(i).findViewById(frontViewId);
			if (front != null) {
				place(front, isOpened(getFirstVisiblePosition() + i));
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			downPosition = pointToPosition((int) downX, (int) downY);
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startsSwipe(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (swiping || startsSwipe(ev)) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (swiping) {
				swiping = false;
				if (ev.getX() < downX) {
					openRightAnimate(downPosition);
				} else {
					closeAnimate(downPosition);
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (swiping) {
				swiping = false;
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * On the first horizontal move over a row that can swipe, the gesture becomes a swipe and the
	 * list's own press and scroll handling is cancelled.
	 */
	private boolean startsSwipe(MotionEvent ev) {
		if (swiping || downPosition == INVALID_POSITION || frontViewAt(downPosition) == null) {
			return false;
		}
		float dx = Math.abs(ev.getX() - downX);
		if (dx <= touchSlop || dx <= Math.abs(ev.getY() - downY)) {
			return false;
		}
		swiping = true;
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		return true;
	}
}
