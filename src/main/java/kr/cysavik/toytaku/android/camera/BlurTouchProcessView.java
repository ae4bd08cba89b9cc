/*
 * Draws a tinted overlay with a transparent blur-mask shape cut into it, and lets the user drag,
 * pinch and twist that shape to choose where a blur effect applies. Touches go through a
 * TouchManager to update position, scale and angle. fitToLimits clamps those values and the view
 * redraws. When a gesture ends, requestToProcess turns the state into view-relative numbers and
 * hands them to the listener. A shared hideRequest counter lets a new touch or request cancel a
 * pending fade-out started by flicker or setShow.
 */
package kr.cysavik.toytaku.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import kr.cysavik.toytaku.android.R;
import kr.cysavik.toytaku.android.utils.BitmapUtil;
import kr.cysavik.toytaku.util.GZLog;

public class BlurTouchProcessView extends View implements View.OnTouchListener {
	public enum BlurMaskType {
		BlurMaskTypeRadial,
		BlurMaskTypeTiltShift,
	}

	interface BlurTouchProcessViewListener {
		void onBlurTouchBegin(BlurTouchProcessView view);

		void onBlurTouchEnd(BlurTouchProcessView view);

		void onBlurRequestToProcess(BlurTouchProcessView view, float x, float y, float focalDistance, float areaDistance, float angle);
	}

	/**
	 * Fraction of areaDistance sent as focalDistance in requestToProcess; with the initial
	 * areaDistance of 0.33 this gives 0.66 * 0.33 ≈ 0.218.
	 */
	private final float focusAreaRatio;//0.66
	/**
	 * Initial half-height of the drawn mask, as a fraction of view height; initPosition turns it
	 * into a scale.
	 */
	private final float initNonFocusAreaDistance;

	//블러 효과가 걸리지 않는 영역의 길이 변화 허용 범위 (view dimension에 비례)
	private final float maxNonFocusAreaDistance;
	private final float minNonFocusAreaDistance;

	/**
	 * Reused on every draw; it is reset before each mask placement, so it carries no state between
	 * frames.
	 */
	private Matrix transform;
	private Vector2D position;
	private float scale;
	private float angle;
	private TouchManager touchManager;
	private boolean isInitialized;
	private Vector2D vca;
	private Vector2D vcb;
	private Vector2D vpa;
	private Vector2D vpb;
	private BlurMaskType maskType;
	private Bitmap maskBitmap;
	private int maskWidth;
	private int maskHeight;

	private final String maskColorStr;
	private boolean show;
	/**
	 * Hide token: each fade-out captures the value it incremented, and only hides the view if
	 * nothing has incremented it since.
	 */
	private int hideRequest;
	
	private BlurTouchProcessViewListener listener;
	
	public void setListener(BlurTouchProcessViewListener l) {
		this.listener = l;
	}
	
	public BlurTouchProcessView(Context context) {
		super(context);
		
		this.focusAreaRatio = 0.66f;
		this.initNonFocusAreaDistance = 0.33f;
		this.maxNonFocusAreaDistance = 1.2f;
		this.minNonFocusAreaDistance = 0.1f;
		this.transform = new Matrix();
		this.position = new Vector2D();
		this.scale = 1.0f;
		this.angle = 0.0f;
		this.touchManager = new TouchManager(2);
		this.isInitialized = false;
		this.vca = null;
		this.vcb = null;
		this.vpa = null;
		this.vpb = null;
		// Parsed on each draw by Color.parseColor, so it must stay a valid color string or onDraw
		// throws.
		this.maskColorStr = "#ddffffff";
		// Loads the mask bitmap and its size here, so that getMaskHeight is nonzero before the
		// first onDraw and fitToLimits divide by it.
		this.setBlurMaskType(BlurMaskType.BlurMaskTypeRadial);
		this.show = true;
		
		this.setOnTouchListener(this);
	}

	private static float getDegreesFromRadians(float angle) {
		return (float)(angle*180.0/Math.PI);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
        // Width and height are only known after layout, so the first draw is where the initial
        // centre and scale can be computed.
        if (!isInitialized) {
        	this.initPosition();
        	isInitialized = true;
        }
        
        int colorToFill = Color.parseColor(this.maskColorStr);
        
        // Clears the canvas to fully transparent first, so that when show is false nothing is left
        // visible.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        
        if (this.show) {
        	// Fills the whole view with the mask color; the DST_IN draw below then keeps this fill
        	// only where the mask bitmap has alpha, scaled by that alpha.
        	canvas.drawColor(colorToFill);
        	
	   		    Paint currentFilterPaint = new Paint();
	   		    currentFilterPaint.setFilterBitmap(false);
				currentFilterPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

				// Order matters: move the bitmap centre to the origin, scale, rotate, then move to
				// position, so scaling and rotation happen about the mask centre rather than its
				// corner.
				transform.reset();
				transform.postTranslate(-maskWidth/2f, -maskHeight/2f);
				//tilt shift type일 경우 특수 효과를 위해 가로 scale을 추가 변형해주어야 함
				if(maskType == BlurMaskType.BlurMaskTypeTiltShift)
					transform.postScale(scale * 100f, scale);
				else
					transform.postScale(scale, scale);
				transform.postRotate(getDegreesFromRadians(angle));
				transform.postTranslate(position.getX(), position.getY());

				canvas.drawBitmap(this.maskBitmap, transform, currentFilterPaint);
				
				currentFilterPaint.setXfermode(null);
        }
		
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Cleared on every event, so these only describe the current event and keep nothing from
		// earlier events.
		this.vca = null;
		this.vcb = null;
		this.vpa = null;
		this.vpb = null;
				
		try {
			this.touchManager.update(event);
			
			if (touchManager.getPressCount() == 1) {
				vca = this.touchManager.getPoint(0);
				vpa = this.touchManager.getPreviousPoint(0);
				// One finger only translates the mask by that finger's movement since the previous
				// event.
				this.position.add(this.touchManager.moveDelta(0));

				GZLog.i(String.format("1touch position = %f, %f", this.position.getX(), this.position.getY()));
			} else if (touchManager.getPressCount() == 2) {
				vca = this.touchManager.getPoint(0);
				vpa = this.touchManager.getPreviousPoint(0);
				vcb = this.touchManager.getPoint(1);
				vpb = this.touchManager.getPreviousPoint(1);
				
				this.position.add(this.touchManager.moveDeltaOfTwoTouch());
				
				Vector2D v0 = this.touchManager.getVector(0, 1);
				Vector2D v1 = this.touchManager.getPreviousVector(0, 1);

				float l = v0.getLength();
				float pl = v1.getLength();
				// Pinch ratio, e.g. fingers 200 px apart before and 220 px now gives 1.1, so scale
				// grows by 10%; a previous length of 0 gives 1 and avoids dividing by zero.
				float scaleAdded =  (pl != 0.0f) ? l/pl : 1.0f;
				this.scale *= scaleAdded;

				// Subtracts the signed angle between the current and previous finger vectors, so
				// the mask turns with the twist on each move event.
				this.angle -= Vector2D.getSignedAngleBetween(v0, v1);

				GZLog.i(String.format("2touch position = %f, %f, angle = %f, scale = %f", this.position.getX(), this.position.getY(), this.angle, this.scale));
			}
			
			// Clamps after every move, so a gesture can never leave the mask off-view or outside
			// the size range, even for one frame.
			this.fitToLimits();

			invalidate();
		} catch (Throwable e) {
		}

		GZLog.i(String.format("touch event = %d", event.getAction()));
    	int action = event.getAction() &MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
        	// A new touch increments the hide token, cancelling any fade-out still running from
        	// flicker or setShow.
        	hideRequest++;
        	
        	if (this.listener != null)
	        	this.listener.onBlurTouchBegin(this);

        } else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP) {
            // Reports when a finger lifts, not on each move, so the listener processes once per
            // release.
            requestToProcess();
        	
        	if (this.listener != null)
	        	this.listener.onBlurTouchEnd(this);

        }

		// Always consumes the event, so the view keeps receiving the move and up events of the
		// gesture.
		return true;
	}
	
	/**
	 * Keeps position inside the view rectangle and keeps scale so that half the drawn mask height
	 * stays between 0.1 and 1.2 of the view height.
	 */
	public void fitToLimits() {
		float x = position.getX();
		float y = position.getY();
		
		if (x < 0) {
			x = 0;
		} else if (x > this.getWidth()) {
			x = this.getWidth();				
		}

		if (y < 0) { 
			y = 0;
		} else if (y > this.getHeight()){
			y = this.getHeight();
		}
		
		position.set(x, y);

		float h = this.getHeight();
		float maH = this.getMaskHeight();
		
		// E.g. view height 1080 and mask height 540: minScale = 1080*0.1/540*2 = 0.4, so the drawn
		// mask is 216 px high, its half 108 px = 0.1 of the view.
		float minScale = (h*this.minNonFocusAreaDistance)/maH*2;
		float maxScale = (h*this.maxNonFocusAreaDistance)/maH*2;				
		
		if (scale < minScale) {
			scale = minScale;
		} else if (scale > maxScale) {
			scale = maxScale;
		}

	}	
	
	/**
	 * Sends centre as 0..1 fractions of width and height, angle in radians, and distances as half
	 * the drawn mask height over the view height. E.g. mask 540, view 1080, scale 1.32:
	 * areaDistance = 540/1080*1.32*0.5 = 0.33.
	 */
	public void requestToProcess() {
		if (this.listener != null) {
			float width = this.getWidth();
			float height = this.getHeight();			
			float x = position.getX()/width;
			float y = position.getY()/height;
			float maH = this.getMaskHeight();
			float fdRatio = this.focusAreaRatio;
			float focalDistance = fdRatio*maH/height*scale*0.5f;
			float areaDistance = maH/height*scale*0.5f;

			this.listener.onBlurRequestToProcess(this, x, y, focalDistance, areaDistance, this.angle);
		}
	}
	
	/**
	 * Centres the mask and sets scale so that half its drawn height is 0.33 of the view height,
	 * then notifies the listener and redraws.
	 */
	public void initPosition() {
        float w = this.getWidth(); 
        float h = this.getHeight();
        
		float maH = this.getMaskHeight();
		// E.g. h 1080 and mask height 540 give 1080*0.33/540*2 = 1.32.
		float initialScale = h*initNonFocusAreaDistance/maH*2;
        
        
        this.angle = 0.0f;
        this.scale = initialScale;
        position.set(w*0.5f, h*0.5f);
        
        this.requestToProcess();
        
        this.invalidate();
	}
	
	public float getMaskWidth() {
		return this.maskWidth;
	}
	
	public float getMaskHeight() {
		return this.maskHeight;
	}
		
	/**
	 * Swaps the mask bitmap and its cached size; an unhandled type keeps the previous bitmap while
	 * maskType still changes.
	 */
	public void setBlurMaskType(BlurMaskType type) {
		this.maskType = type;
		
		switch (type) {
		case BlurMaskTypeRadial:
			
			this.maskBitmap = BitmapUtil.decodeBitmapResourceWithoutOom(this.getResources(), R.drawable.zcam_filter_r_blur04);
			maskWidth = maskBitmap.getWidth();
			maskHeight = maskBitmap.getHeight();
			break;
		case BlurMaskTypeTiltShift:
			
			this.maskBitmap = BitmapUtil.decodeBitmapResourceWithoutOom(this.getResources(), R.drawable.zcam_filter_g_blur01);
			maskWidth = maskBitmap.getWidth();
			maskHeight = maskBitmap.getHeight();
			break;
		default:
			break;
		}
		
		this.invalidate();
	}
		
	/**
	 * Shows the overlay and fades it in over 300 ms and out over 300 ms, then hides it. A touch or
	 * request in between increments hideRequest and keeps it visible.
	 */
	public void flicker(boolean setup) {
		if (setup) this.initPosition();
		this.setShow(true, false);
		final int request = ++hideRequest;
		
		AlphaAnimation a = new AlphaAnimation(0, 1);
		a.setDuration(300);
		a.setStartOffset(0);
		a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				AlphaAnimation a = new AlphaAnimation(1, 0);
				a.setDuration(300);
				a.setStartOffset(0);
				a.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// Hidden only if no newer touch began.
						if (request != hideRequest) return;
						setShow(false, false);
					}
				});
				
				startAnimation(a);
			}
		});
		
		this.startAnimation(a);
		
	}
	
	/**
	 * With animated false, the flag changes and the view redraws at once. With animated true, a
	 * 300 ms fade runs first and the flag is set when it ends. A fade-out is dropped if a newer
	 * hide token was taken meanwhile.
	 */
	public void setShow(boolean show, boolean animated) {
		
		if (animated) {
			if (show) {
				
				AlphaAnimation a = new AlphaAnimation(0, 1);
				a.setDuration(300);
				a.setStartOffset(0);
				
				a.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// animated is true on this branch, so this recursion runs the non-animated
						// branch once and stops.
						setShow(show, !animated);
					}
				});
				
				this.startAnimation(a);
				
			} else {
				final int request = ++hideRequest;
				AlphaAnimation a = new AlphaAnimation(1, 0);
				a.setDuration(300);
				a.setStartOffset(0);
				
				a.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						if (request != hideRequest) return;
						setShow(show, !animated);
					}
				});
				
				this.startAnimation(a);
			}
		} else {
			this.show = show;
			
			invalidate();
		}
		
	}
	
	
	

}
