/*
 * Draws the crop frame over the image: a translucent black fill on the four strips around a
 * rectangle and a translucent blue 4 px outline just inside its edges. Call setFullViewSize before
 * setViewSize, because the dark strips are laid out only once the full size is non-zero. setMoveBy
 * shifts just the outline.
 */
package kr.cysavik.toytaku.android.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ImageCropperHighlightView extends View {

	private int fullViewWidth,fullViewHeight,cropRectWidth,cropRectHeight;
	private RectF upperRect = new RectF();
	private RectF leftRect = new RectF();
	private RectF rightRect = new RectF();
	private RectF bottomRect = new RectF();
	private RectF centerCropRect = new RectF();
	
	private Paint nonCropAreaPaint = new Paint();
	private Paint centerCropRectPaint = new Paint();
	
	private static final int strokeWidth = 4;
	
	public ImageCropperHighlightView(Context context) {
		super(context);
		init();
	}
	
	public ImageCropperHighlightView(Context context, AttributeSet attrs) {
		super(context,attrs);
		init();
	}

	private void init(){
		initPaint();
	}
	
	private void initPaint(){
		centerCropRectPaint.setAntiAlias(true);
		centerCropRectPaint.setStrokeWidth(strokeWidth);
		centerCropRectPaint.setStyle(Paint.Style.STROKE);
		centerCropRectPaint.setColor(Color.argb(128, 6, 140, 201));
		
		nonCropAreaPaint.setStyle(Paint.Style.FILL);
		nonCropAreaPaint.setColor(Color.argb(128, 0, 0, 0));
	}
	
	public void setFullViewSize(float w, float h) {
		this.fullViewWidth = (int)w;
		this.fullViewHeight= (int)h;
	}

	public void setViewSize(float left,float top,float right,float bottom){
		cropRectWidth = (int)(right-left);
		cropRectHeight = (int)(bottom-top);
		// The stroke is centered on the rectangle's edge, so insetting by half its width (2 px)
		// keeps the 4 px outline inside the crop area and clear of the dark strips. A
		// (0,348,1080,1428) frame becomes (2,350,1078,1426).
		centerCropRect.set(left+strokeWidth/2, top+strokeWidth/2, right-strokeWidth/2, bottom-strokeWidth/2);
		
		// Without a full size, the four strips keep their previous bounds, which are empty if
		// setFullViewSize has never been called.
		if(fullViewWidth !=0 && fullViewHeight != 0) {
			upperRect.set(0, 0, fullViewWidth, top);
			bottomRect.set(0, bottom,fullViewWidth, fullViewHeight);
			leftRect.set(0, top, left, bottom);
			rightRect.set(right, top, fullViewWidth, bottom);
		}
	}
	
	public void setMoveBy(float stX,float stY){
		// The outline is placed at its full size with no half-stroke inset; the dark strips stay
		// where setViewSize put them.
		centerCropRect.set(stX, stY, cropRectWidth+stX, cropRectHeight+stY);
	}
	
	public float getLeftSize(){
		return centerCropRect.left;
	}
	public float getTopSize(){
		return centerCropRect.top;
	}
	public float getRightSize(){
		return centerCropRect.right;
	}
	public float getBottomSize(){
		return centerCropRect.bottom;
	}
	public RectF getRectSize(){
		// Returns the live RectF, so a caller that changes it changes what onDraw paints.
		return centerCropRect;
	}
	
	public int getViewWidth(){
		return cropRectWidth;
	}
	
	public int getViewHeight(){
		return cropRectHeight;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(centerCropRect, centerCropRectPaint);
		canvas.drawRect(leftRect, nonCropAreaPaint);
		canvas.drawRect(upperRect, nonCropAreaPaint);
		canvas.drawRect(rightRect, nonCropAreaPaint);
		canvas.drawRect(bottomRect, nonCropAreaPaint);
	}
}
