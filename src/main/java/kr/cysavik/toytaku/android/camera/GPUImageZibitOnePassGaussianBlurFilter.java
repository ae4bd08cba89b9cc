package kr.cysavik.toytaku.android.camera;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/*!
 * One direction of a separable 9-tap gaussian blur (sigma 2 taps). Run a horizontal and a vertical
 * instance one after the other for the full blur.
 */
public class GPUImageZibitOnePassGaussianBlurFilter extends GPUImageFilter {

	// The nine sample coordinates are worked out per vertex, so the fragment shader does no
	// dependent texture reads.
	public static final String ZIBIT_ONE_PASS_GAUSSIAN_BLUR_VERTEX_SHADER =
		"attribute vec4 position;\n" +
		"attribute vec4 inputTextureCoordinate;\n" +
		"\n" +
		"uniform float texelWidthOffset;\n" +
		"uniform float texelHeightOffset;\n" +
		"\n" +
		"varying vec2 blurCoordinates[9];\n" +
		"\n" +
		"void main()\n" +
		"{\n" +
		"    gl_Position = position;\n" +
		"    vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n" +
		"    for (int i = 0; i < 9; i++) {\n" +
		"        blurCoordinates[i] = inputTextureCoordinate.xy + singleStepOffset * float(i - 4);\n" +
		"    }\n" +
		"}\n";

	// Weights are exp(-x*x/8) for x = -4..4, normalised to sum to 1.
	public static final String ZIBIT_ONE_PASS_GAUSSIAN_BLUR_FRAGMENT_SHADER =
		"uniform sampler2D inputImageTexture;\n" +
		"\n" +
		"varying highp vec2 blurCoordinates[9];\n" +
		"\n" +
		"void main()\n" +
		"{\n" +
		"    lowp vec4 sum = vec4(0.0);\n" +
		"    sum += texture2D(inputImageTexture, blurCoordinates[0]) * 0.0276;\n" +
		"    sum += texture2D(inputImageTexture, blurCoordinates[1]) * 0.0663;\n" +
		"    sum += texture2D(inputImageTexture, blurCoordinates[2]) * 0.1238;\n" +
		"    sum += texture2D(inputImageTexture, blurCoordinates[3]) * 0.1802;\n" +
		"    sum += texture2D(inputImageTexture, blurCoordinates[4]) * 0.2042;\n" +
		"    sum += texture2D(inputImageTexture, blurCoordinates[5]) * 0.1802;\n" +
		"    sum += texture2D(inputImageTexture, blurCoordinates[6]) * 0.1238;\n" +
		"    sum += texture2D(inputImageTexture, blurCoordinates[7]) * 0.0663;\n" +
		"    sum += texture2D(inputImageTexture, blurCoordinates[8]) * 0.0276;\n" +
		"    gl_FragColor = sum;\n" +
		"}\n";

	private int texelWidthOffsetLocation;
	private int texelHeightOffsetLocation;

	/**
	 * blurSize is the tap spacing in pixels; vertical picks the direction of this pass.
	 */
	private final float blurSize;
	private final boolean vertical;

	public GPUImageZibitOnePassGaussianBlurFilter(float blurSize, boolean vertical) {
		super(ZIBIT_ONE_PASS_GAUSSIAN_BLUR_VERTEX_SHADER, ZIBIT_ONE_PASS_GAUSSIAN_BLUR_FRAGMENT_SHADER);
		this.blurSize = blurSize;
		this.vertical = vertical;
	}

	@Override
	public void onInit() {
		super.onInit();
		this.texelWidthOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidthOffset");
		this.texelHeightOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeightOffset");
	}

	/**
	 * Offsets are in texture coordinates, so they follow the output size: one step is blurSize
	 * pixels along the pass direction and zero across it.
	 */
	@Override
	public void onOutputSizeChanged(int width, int height) {
		super.onOutputSizeChanged(width, height);
		setFloat(this.texelWidthOffsetLocation, vertical ? 0f : blurSize / width);
		setFloat(this.texelHeightOffsetLocation, vertical ? blurSize / height : 0f);
	}
}
