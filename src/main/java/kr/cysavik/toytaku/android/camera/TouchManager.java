package kr.cysavik.toytaku.android.camera;

import android.view.MotionEvent;

/**
 * Keeps the current and previous position of up to maxNumberOfTouchPoints fingers. Slot i is the
 * i-th finger still down; its previous position is that same finger's position at the last event,
 * so a finger lifting or landing makes no jump in the deltas.
 */
public class TouchManager {
	private final int maxNumberOfTouchPoints;
	private Vector2D[] points;
	private Vector2D[] previousPoints;
	private int[] pointerIds;
	private int pressCount;

	public TouchManager(int maxNumberOfTouchPoints) {
		this.maxNumberOfTouchPoints = maxNumberOfTouchPoints;
		this.points = new Vector2D[maxNumberOfTouchPoints];
		this.previousPoints = new Vector2D[maxNumberOfTouchPoints];
		this.pointerIds = new int[maxNumberOfTouchPoints];
	}

	public void update(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// The finger that goes up in this event is no longer counted.
		int upIndex = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : -1;
		boolean cancel = action == MotionEvent.ACTION_CANCEL;

		Vector2D[] newPoints = new Vector2D[maxNumberOfTouchPoints];
		Vector2D[] newPreviousPoints = new Vector2D[maxNumberOfTouchPoints];
		int[] newPointerIds = new int[maxNumberOfTouchPoints];
		int count = 0;
		for (int i = 0; i < event.getPointerCount() && count < maxNumberOfTouchPoints && !cancel; i++) {
			if (i == upIndex) {
				continue;
			}
			int id = event.getPointerId(i);
			Vector2D point = new Vector2D(event.getX(i), event.getY(i));
			Vector2D previous = point;
			for (int k = 0; k < pressCount; k++) {
				if (pointerIds[k] == id) {
					previous = points[k];
				}
			}
			newPoints[count] = point;
			newPreviousPoints[count] = previous;
			newPointerIds[count] = id;
			count++;
		}
		points = newPoints;
		previousPoints = newPreviousPoints;
		pointerIds = newPointerIds;
		pressCount = count;
	}

	public int getPressCount() {
		return pressCount;
	}

	public Vector2D getPoint(int index) {
		return points[index];
	}

	public Vector2D getPreviousPoint(int index) {
		return previousPoints[index];
	}

	public Vector2D moveDelta(int index) {
		return Vector2D.subtract(points[index], previousPoints[index]);
	}

	/**
	 * How far the midpoint between the first two fingers moved.
	 */
	public Vector2D moveDeltaOfTwoTouch() {
		return Vector2D.subtract(Vector2D.midPoint(points[0], points[1]), Vector2D.midPoint(previousPoints[0], previousPoints[1]));
	}

	/**
	 * From finger a to finger b.
	 */
	public Vector2D getVector(int a, int b) {
		return Vector2D.subtract(points[b], points[a]);
	}

	public Vector2D getPreviousVector(int a, int b) {
		return Vector2D.subtract(previousPoints[b], previousPoints[a]);
	}
}
