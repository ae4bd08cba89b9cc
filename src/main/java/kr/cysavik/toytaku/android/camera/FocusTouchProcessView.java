/*
 * Draws a focus box around the last single-finger touch point and reports each release to a
 * listener. onTouch feeds every event to a TouchManager, records the point while exactly one
 * pointer is down, shows the box on press, and on release starts hide() and passes the point and
 * view size to the listener. calcFocusRect clamps the box inside the view, and onDraw strokes it.
 * hideRequest is shared by onTouch and hide()'s animation callbacks, so a new press keeps a
 * pending hide from clearing the box.
 */
package kr.cysavik.toytaku.android.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import kr.cysavik.toytaku.util.GZLog;

public class FocusTouchProcessView extends View implements View.OnTouchListener {
	/**
	 * Receives the release point in view pixels together with the view's current width and height.
	 */
	interface FocusTouchProcessViewListener {
		public void onFocusTouchRequestToProcess(FocusTouchProcessView view, float x, float y, float width, float height);
	} // interface FocusTouchProcessViewListener
	public void setListener(FocusTouchProcessViewListener listener) {
		this.listener = listener;
	}
	
	/**
	 * While null, releases are drawn but not reported.
	 */
	private FocusTouchProcessViewListener listener;
	
	private final int strokeWidth = 4;
	private final int strokeInnerWidth = 2;
	
	private TouchManager touchManager = new TouchManager(1);
	
	/**
	 * Replaced only while exactly one pointer is pressed, so a release reports the last
	 * single-touch point.
	 */
	private Vector2D position = new Vector2D();
	private Rect focusRect;
	/**
	 * Fixed on the first calcFocusRect call and not recomputed if the view is later resized.
	 */
	private int focusRectWidth, focusRectHeight;
	
	private boolean show;
	/**
	 * Works as a token: each press or hide() bumps it, and a hide's final callback acts only if no
	 * bump happened since.
	 */
	private int hideRequest;
	
	/**
	 * When false, both drawing and listener reporting are suppressed, though touches are still
	 * consumed.
	 */
	public boolean enabled = true;
	
	public FocusTouchProcessView(Context context) {
		super(context);
		
		setOnTouchListener(this);
		
		// Setup paints
		blackPaint = new Paint();
		blackPaint.setColor(0xFFCCCCCC);
		blackPaint.setStyle(Paint.Style.STROKE);
		blackPaint.setStrokeWidth(strokeWidth);
		
		whitePaint = new Paint();
		whitePaint.setColor(Color.WHITE);
		whitePaint.setStyle(Paint.Style.STROKE);
		whitePaint.setStrokeWidth(strokeInnerWidth);
		
		greenPaint = new Paint();
		greenPaint.setColor(Color.GREEN);
		greenPaint.setStyle(Paint.Style.STROKE);
		greenPaint.setStrokeWidth(strokeInnerWidth);
		
		redPaint = new Paint();
		redPaint.setColor(Color.RED);
		redPaint.setStyle(Paint.Style.STROKE);
		redPaint.setStrokeWidth(strokeInnerWidth);
	} // FocusTouchProcessView()

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Append event to touch manager
		try {
			touchManager.update(event);
			
			if (touchManager.getPressCount() == 1) {
				position = touchManager.getPoint(0);
				GZLog.i(String.format("1touch position = %f, %f", position.getX(), position.getY()));
			}
		} catch (Throwable t) {
			// A failing update leaves the event unconsumed and skips the show, hide and redraw
			// steps below.
			return false;
		}
		
		// Show on press, hide and request focus on release
		GZLog.i(String.format("touch event = %d", event.getAction()));
		// Masking strips the pointer index bits so that ACTION_POINTER_UP matches its case.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			show = true;
			// Bumping the counter invalidates the hide started by the previous release.
			hideRequest++;
			break;
			
		case MotionEvent.ACTION_POINTER_UP:
		// A secondary pointer lifting also ends the gesture and reports the stored single-touch
		// point.
		case MotionEvent.ACTION_UP:
			hide();
			
			if (listener != null && enabled) {
				int width = getWidth();
				int height = getHeight();
				
				// Get touch position
				float x = position.getX();
				float y = position.getY();

				listener.onFocusTouchRequestToProcess(this, x, y, width, height);
			}
			
			break;
		} // switch action
		
		// Update drawings
		calcFocusRect();

		invalidate();		
		return true;
	}
	
	public void hide() {
		// Pre-increment captures this call's token for the nested callbacks to compare against.
		final int request = ++hideRequest;
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.3f);
		animation.setDuration(300);
		// With reverse mode this blinks 1 to 0.3, back to 1, then to 0.3, 900 ms in total.
		animation.setRepeatCount(2);
		animation.setRepeatMode(AlphaAnimation.REVERSE);
		animation.setStartOffset(0);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				GZLog.d("Animating end");
				
				// Setup final animation
				AlphaAnimation aniFinal = new AlphaAnimation(1.0f, 1.0f);
				aniFinal.setDuration(600);
				aniFinal.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						GZLog.d("Animating2 end");
						// The box is hidden only after both animations end, and only if no newer touch began.
						if (request != hideRequest) return;
						show = false;
						
						invalidate();
					}
				});
				
				startAnimation(aniFinal);
			}
		});
		
		startAnimation(animation);
	}
	
	public void calcFocusRect() {
		// Get control details
		int width = getWidth();
		int height = getHeight();
		
		if (focusRect == null) {
			// Initialize
			focusRect = new Rect();
			
			// For example, a 1080 x 1920 view gives a 216 x 384 box.
			focusRectWidth = width / 5;
			focusRectHeight = height / 5;
		}
		
		// Half the box plus a 2 px margin; with width 216, xoffset is 110, so a touch at x = 50
		// clamps to 110 and the rect spans 2 to 218.
		float xoffset = focusRectWidth / 2 + 2;
		float yoffset = focusRectHeight / 2 + 2;
		
		float x = position.getX();
		float y = position.getY();
		
		if (x < xoffset) x = xoffset;
		else if (x > width - xoffset) x = width - xoffset;
		
		if (y < yoffset) y = yoffset;
		else if (y > height - yoffset) y = height - yoffset;
		
		// Calculate rect position
		focusRect.left = (int)(x - focusRectWidth / 2);
		focusRect.right = (int)(x + focusRectWidth / 2);
		focusRect.top = (int)(y - focusRectHeight / 2);
		focusRect.bottom = (int)(y + focusRectHeight / 2);
	}
	
	private Paint blackPaint;
	private Paint whitePaint;
	private Paint greenPaint;
	private Paint redPaint;
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Draw focus rectangle
		if (focusRect != null && show && enabled) {
			// The 4 px grey stroke goes first so the 2 px white stroke on top leaves a grey border
			// around it.
			canvas.drawRect(focusRect, blackPaint);
			canvas.drawRect(focusRect, whitePaint);
		}
	} // onDraw
} // class FocusTouchProcessView
