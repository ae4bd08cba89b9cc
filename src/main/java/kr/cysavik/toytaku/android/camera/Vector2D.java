package kr.cysavik.toytaku.android.camera;

/**
 * Mutable 2-D vector in view pixels for the touch views. set and add change this vector; the
 * static helpers return new ones.
 */
public class Vector2D {
	private float x;
	private float y;

	public Vector2D() {
	}

	public Vector2D(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public Vector2D set(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public Vector2D add(Vector2D v) {
		this.x += v.x;
		this.y += v.y;
		return this;
	}

	public float getLength() {
		return (float) Math.sqrt(x * x + y * y);
	}

	public static Vector2D subtract(Vector2D a, Vector2D b) {
		return new Vector2D(a.x - b.x, a.y - b.y);
	}

	public static Vector2D midPoint(Vector2D a, Vector2D b) {
		return new Vector2D((a.x + b.x) * 0.5f, (a.y + b.y) * 0.5f);
	}

	/**
	 * Angle in radians that turns a onto b, in (-PI, PI]. With y pointing down, a positive value is
	 * a clockwise turn on screen.
	 */
	public static float getSignedAngleBetween(Vector2D a, Vector2D b) {
		float cross = a.x * b.y - a.y * b.x;
		float dot = a.x * b.x + a.y * b.y;
		return (float) Math.atan2(cross, dot);
	}
}
