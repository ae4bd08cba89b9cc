// Stand-in for DragSortListView (Bauerca's DSLV): a small working replacement, not rebuilt.
// A long press on an item row starts a drag (the row dims); releasing over another item row reports
// the move to the DropListener as adapter positions, headers not counted. No floating view.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {
	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener dropListener;
	private int dragPosition = INVALID_POSITION;
	private final GestureDetector gestureDetector;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				int position = pointToPosition((int) e.getX(), (int) e.getY());
				if (isItem(position)) {
					dragPosition = position;
					getChildAt(position - getFirstVisiblePosition()).setAlpha(0.5f);
					// The rows and the list's own handling lose this gesture.
					MotionEvent cancel = MotionEvent.obtain(e);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					DragSortListView.super.dispatchTouchEvent(cancel);
					cancel.recycle();
				}
			}
		});
	}

	public void setDropListener(DropListener listener) {
		this.dropListener = listener;
	}

	private boolean isItem(int position) {
		return position != INVALID_POSITION && position >= getHeaderViewsCount()
				&& position < getCount() - getFooterViewsCount();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		if (dragPosition == INVALID_POSITION) {
			return super.dispatchTouchEvent(ev);
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP) {
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (isItem(to) && dropListener != null) {
				dropListener.drop(dragPosition - getHeaderViewsCount(), to - getHeaderViewsCount());
			}
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			dragPosition = INVALID_POSITION;
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).setAlpha(1f);
			}
		}
		return true;
	}
}
