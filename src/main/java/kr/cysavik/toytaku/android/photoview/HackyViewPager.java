package kr.cysavik.toytaku.android.photoview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import kr.cysavik.toytaku.util.GZLog;

/**
 * ViewPager that ignores the "pointer index out of range" IllegalArgumentException a zoomed
 * PhotoView can cause on multi-touch.
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			GZLog.e("HackyViewPager " + e);
			return false;
		}
	}
}
