/*
 * Blends two input textures per fragment to fake selective focus. The first texture supplies the
 * in-focus colour and the second the out-of-focus colour, and smoothstep over a distance chooses
 * the mix. Radial mode measures distance from the centre point, tilt-shift mode measures distance
 * from a line through that centre, and types 0 and 3 output the first texture alone. The
 * constructor only stores parameters, onInit finds the uniform locations once the program exists,
 * and onInitialized pushes the stored values through the setters. Each setter both stores its
 * value and uploads it, so it also works after initialization.
 */
package kr.cysavik.toytaku.android.camera;

import android.graphics.PointF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

/*!
 * Selective focus filter.
 * This filter simulate selective focus effect. Radial focus and tilt shift focus are supported.
 *
 * \note This filter uses two input textures.
 */
public class GPUImageZibitSelectiveFocusFilter extends GPUImageTwoInputFilter {
	
	// shader code for selective focus
	public static final String ZIBIT_SELECTIVE_FOCUS_FRAGMENT_SHADER = 
		"\t\t varying highp vec2 textureCoordinate;\n" +
		"\t\t varying highp vec2 textureCoordinate2;\n" +
		"\t\t \n" +
		"\t\t uniform sampler2D inputImageTexture;\n" +
		"\t\t uniform sampler2D inputImageTexture2; \n" + 
        "\t\t \n" +
		"\t\t // blur filter type\n" +
        "\t\t uniform lowp int focusType;\n" +
        "\t\t \n" +
        "\t\t uniform lowp vec2 centerPoint;\n" +
        "\t\t uniform lowp float focusAreaDistance;\n" +
        "\t\t uniform lowp float nonFocusAreaDistance;\n" + 
        "\t\t \n" +
        "\t\t // only for tilt shift focus\n" +
        "\t\t uniform highp float sinRotationAngle;\n" +
        "\t\t uniform highp float cosRotationAngle; \n" +
		"\t\t \n" +
		"\t\t void main()\n" + 
		"\t\t {\n" +
		"\t\t     // \n" +
		"\t\t     if (focusType == 0)\n" +
		"\t\t     {\n" +
		"\t\t         gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
		"\t\t     }\n" +
		"\t\t     \n" +
		"\t\t     // radial focus\n" +
		"\t\t     if (focusType == 1)\n" +
		"\t\t     {\n" +
		"\t\t         lowp vec4 focusImageColor = texture2D(inputImageTexture, textureCoordinate);\n" +
		"\t\t         lowp vec4 nonFocusImageColor = texture2D(inputImageTexture2, textureCoordinate2);\n" +
		"\t\t         \n" +
		"\t\t         lowp float d = distance(textureCoordinate2, centerPoint);\n" +
		"\t\t         \n" +
		"\t\t         gl_FragColor = mix(focusImageColor, nonFocusImageColor, smoothstep(focusAreaDistance, nonFocusAreaDistance, d));\n" +
		"\t\t     }\n" +
		"\t\t    \n" +
		"\t\t     // tilt shift focus\n" +
		"\t\t     if (focusType == 2)\n" +
		"\t\t     {\n" +
		"\t\t         lowp vec4 focusImageColor = texture2D(inputImageTexture, textureCoordinate);\n" +
		"\t\t         lowp vec4 nonFocusImageColor = texture2D(inputImageTexture2, textureCoordinate2);\n" +
		"\t\t         \n" +
		"\t\t         lowp float d = 0.0;\n" +
		"\t\t         // advised by dorvan\n" +
		"\t\t         d = abs((textureCoordinate.x - centerPoint.x) * sinRotationAngle - (textureCoordinate.y - centerPoint.y) * cosRotationAngle);\n" +
		"\t\t         \n" +
		"\t\t         gl_FragColor = mix(focusImageColor, nonFocusImageColor, smoothstep(focusAreaDistance, nonFocusAreaDistance, d));\n" +
		"\t\t     }\n" +
		"\t\t     \n" +
		"\t\t     // mask focus\n" +
		"\t\t     if (focusType == 3)\n" +
		"\t\t     {\n" +
        "\t\t         gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
		"\t\t     }\n" +
        "\t\t }\n";
	
	// focus type
	public static final int FOCUS_TYPE_NONE = 0;
	/**
	 * These values must match the integer branches in the shader's main, since focusType is
	 * compared against 0 to 3 there.
	 */
	public static final int FOCUS_TYPE_RADIAL = 1;
	public static final int FOCUS_TYPE_TILT_SHIFT = 2;
	public static final int FOCUS_TYPE_MASK = 3;
	
	// uniform location variables.
	private int focusTypeLocation;
	/**
	 * These hold uniform handles from glGetUniformLocation and stay 0 until onInit runs.
	 */
	private int focusAreaDistanceLocation;
	private int nonFocusAreaDistanceLocation;
	private int centerPointLocation;
	private int sinRotationAngleLocation;
	private int cosRotationAngleLocation;
	
	// member variables
	private int focusType;
	/**
	 * Fields keep the last requested values so onInitialized can upload them once the uniform
	 * locations exist.
	 */
	private float focusAreaDistance;
	private float nonFocusAreaDistance;
	private PointF centerPoint;
	private float rotationAngle;

    public GPUImageZibitSelectiveFocusFilter() {
        // Defaults give a radial focus at the image centre, fully sharp within 0.1875 and fully
        // out of focus beyond 0.28125 in texture units.
        this(FOCUS_TYPE_RADIAL, 0.1875f, 0.28125f, new PointF(0.5f, 0.5f), 0.f);
    }
	
	/**
	 * Values are only stored here because the shader program and uniform locations do not exist
	 * yet; the angle is in radians.
	 */
	public GPUImageZibitSelectiveFocusFilter(int focusType, float focusAreaDistance, float nonFocusAreaDistance, PointF centerPoint, float angle) {
		super(ZIBIT_SELECTIVE_FOCUS_FRAGMENT_SHADER);

		this.focusType = focusType;
		this.focusAreaDistance = focusAreaDistance;
		this.nonFocusAreaDistance = nonFocusAreaDistance;
		this.centerPoint = centerPoint;
		this.rotationAngle = angle;
	}
	
	@Override
	public void onInit() {
		super.onInit();

        // Must follow super.onInit, which builds the program that getProgram returns.
        this.focusTypeLocation = GLES20.glGetUniformLocation(getProgram(), "focusType");
        this.focusAreaDistanceLocation = GLES20.glGetUniformLocation(getProgram(), "focusAreaDistance");
		this.nonFocusAreaDistanceLocation = GLES20.glGetUniformLocation(getProgram(), "nonFocusAreaDistance");
		this.centerPointLocation = GLES20.glGetUniformLocation(getProgram(), "centerPoint");
		this.sinRotationAngleLocation = GLES20.glGetUniformLocation(getProgram(), "sinRotationAngle");
		this.cosRotationAngleLocation = GLES20.glGetUniformLocation(getProgram(), "cosRotationAngle");
	}
	
	@Override
	public void onInitialized() {
		super.onInitialized();
		
		 // Replays the constructor values through the setters so that each uniform holds a value
		 // before drawing.
		 setFocusType(this.focusType);
		 setFocusAreaDistance(this.focusAreaDistance);
		 setNonFocusAreaDistance(this.nonFocusAreaDistance);
		 setCenterPoint(this.centerPoint);
		 setRotationAngle(this.rotationAngle);
	}

    public void setSourceTexture2(int inputTexture) {
        // Overwrites the inherited texture id that is sampled as inputImageTexture2, the
        // out-of-focus source.
        filterSourceTexture2 = inputTexture;
    }
	
	public void setFocusType(int focusType) {
		this.focusType = focusType;
		// Example of the blend with the default distances: a radial pixel at (0.5, 0.75) is 0.25
		// from the centre. That gives t = (0.25 - 0.1875) / 0.09375 ≈ 0.667 and smoothstep ≈ 0.74,
		// so the output is about 74% second texture.
		setInteger(this.focusTypeLocation, this.focusType);
	}
	
	public void setFocusAreaDistance(float distance) {
		this.focusAreaDistance = distance;
		setFloat(this.focusAreaDistanceLocation, this.focusAreaDistance);
	}
	
	public void setNonFocusAreaDistance(float distance) {
		this.nonFocusAreaDistance = distance;
		setFloat(this.nonFocusAreaDistanceLocation, this.nonFocusAreaDistance);
	}
	
	public void setCenterPoint(PointF centerPoint) {
		this.centerPoint = centerPoint;
		// The point is uploaded in texture coordinates, where (0.5, 0.5) is the image centre.
		setPoint(this.centerPointLocation, this.centerPoint);
		
	}
	
	/*!
	 * Set rotation angle used by tilt shift focus.
	 * @param angle Rotation angle in radians
	 */
	public void setRotationAngle(float angle) {
		this.rotationAngle = angle;
		// Sine and cosine are computed once here rather than per fragment. At angle 0, sin is 0
		// and cos is 1, so the shader distance becomes |y - centre.y| and the sharp band runs
		// horizontally.
		setFloat(this.sinRotationAngleLocation, (float)Math.sin(this.rotationAngle));
		setFloat(this.cosRotationAngleLocation, (float)Math.cos(this.rotationAngle));
	}

}
