// Stand-in for the SlidingMenu library (jfeinstein10, as in the fork the app used): a small working
// replacement, not rebuilt. A left menu and a secondary right menu lie behind the content; showing
// one moves the content aside (no animation) so that only the behind offset of it stays in view.
// A horizontal drag on the content (outside ignored views, unless touch mode is NONE) opens or
// closes the menus; a tap on the content beside an open menu closes it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private static final int SHOWING_CONTENT = 0;
	private static final int SHOWING_MENU = 1;
	private static final int SHOWING_SECONDARY = 2;

	public interface OnStartDragListener {
		void onStartDrag();
	}

	private final FrameLayout menuFrame;
	private final FrameLayout secondaryFrame;
	private final FrameLayout contentFrame;
	private View secondaryMenu;
	private View content;

	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_FULLSCREEN;
	private int behindOffset;
	private int secondaryBehindOffset;
	private int showing = SHOWING_CONTENT;
	private OnStartDragListener onStartDragListener;
	private final List<View> ignoredViews = new ArrayList<View>();

	private final int touchSlop;
	private float downX, downY;
	private boolean downOnContent, dragBlocked, dragging;

	public SlidingMenu(Context context) {
		super(context);
		menuFrame = new FrameLayout(context);
		secondaryFrame = new FrameLayout(context);
		contentFrame = new FrameLayout(context);
		addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(secondaryFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Added last, so the content lies above both menus.
		addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		update();
	}

	public void setContent(View view) {
		contentFrame.removeAllViews();
		contentFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		content = view;
	}

	public View getContent() {
		return content;
	}

	public void setMenu(int res) {
		inflateInto(res, menuFrame);
	}

	public void setSecondaryMenu(int res) {
		secondaryMenu = inflateInto(res, secondaryFrame);
	}

	public View getSecondaryMenu() {
		return secondaryMenu;
	}

	private View inflateInto(int res, FrameLayout frame) {
		View view = LayoutInflater.from(getContext()).inflate(res, frame, false);
		frame.removeAllViews();
		frame.addView(view);
		return view;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		this.touchModeAbove = touchMode;
	}

	/** Width of the content left in view beside the left menu, in pixels. */
	public void setBehindOffsetValue(int offset) {
		behindOffset = offset;
		((LayoutParams) menuFrame.getLayoutParams()).rightMargin = offset;
		menuFrame.requestLayout();
		update();
	}

	public void setSecondaryBehindOffsetRes(int res) {
		secondaryBehindOffset = getResources().getDimensionPixelSize(res);
		((LayoutParams) secondaryFrame.getLayoutParams()).leftMargin = secondaryBehindOffset;
		secondaryFrame.requestLayout();
		update();
	}

	/** The menus never scroll here, so the scale has nothing to act on. */
	public void setBehindScrollScale(float scrollScale) {
	}

	public void setOnStartDragListener(OnStartDragListener listener) {
		this.onStartDragListener = listener;
	}

	public void addIgnoredView(View view) {
		ignoredViews.add(view);
	}

	public void removeIgnoredView(View view) {
		ignoredViews.remove(view);
	}

	/** True while either menu shows. */
	public boolean isMenuShowing() {
		return showing != SHOWING_CONTENT;
	}

	public boolean isSecondaryMenuShowing() {
		return showing == SHOWING_SECONDARY;
	}

	public void showMenu() {
		showing = SHOWING_MENU;
		update();
	}

	public void showSecondaryMenu() {
		showing = SHOWING_SECONDARY;
		update();
	}

	public void showContent() {
		showing = SHOWING_CONTENT;
		update();
	}

	public void showContent(boolean animate) {
		showContent();
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	private void update() {
		int width = getWidth();
		menuFrame.setVisibility(showing == SHOWING_MENU ? VISIBLE : INVISIBLE);
		secondaryFrame.setVisibility(showing == SHOWING_SECONDARY ? VISIBLE : INVISIBLE);
		if (showing == SHOWING_MENU) {
			contentFrame.setTranslationX(Math.max(0, width - behindOffset));
		} else if (showing == SHOWING_SECONDARY) {
			contentFrame.setTranslationX(-Math.max(0, width - secondaryBehindOffset));
		} else {
			contentFrame.setTranslationX(0);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		update();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		return true;
	}

	/** Follows one gesture; returns true once the gesture belongs to the menu. */
	private boolean track(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			float contentLeft = contentFrame.getLeft() + contentFrame.getTranslationX();
			downOnContent = downX >= contentLeft && downX < contentLeft + contentFrame.getWidth();
			dragBlocked = showing == SHOWING_CONTENT && (touchModeAbove == TOUCHMODE_NONE || isInIgnoredView(ev));
			// With a menu open, the strip of content beside it takes the touch to close the menu.
			return showing != SHOWING_CONTENT && downOnContent;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (!dragging && !dragBlocked && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				dragging = true;
				if (onStartDragListener != null) {
					onStartDragListener.onStartDrag();
				}
			}
			return dragging;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				endDrag(ev.getX() - downX);
			} else if (showing != SHOWING_CONTENT && downOnContent) {
				showContent();
			}
			dragging = false;
			return false;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return false;
		}
		return false;
	}

	private void endDrag(float dx) {
		if (dx > 0) {
			if (showing == SHOWING_SECONDARY) {
				showContent();
			} else if (showing == SHOWING_CONTENT && mode != RIGHT) {
				showMenu();
			}
		} else {
			if (showing == SHOWING_MENU) {
				showContent();
			} else if (showing == SHOWING_CONTENT && mode != LEFT) {
				showSecondaryMenu();
			}
		}
	}

	private boolean isInIgnoredView(MotionEvent ev) {
		Rect rect = new Rect();
		for (View view : ignoredViews) {
			if (view.getGlobalVisibleRect(rect) && rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
				return true;
			}
		}
		return false;
	}
}
