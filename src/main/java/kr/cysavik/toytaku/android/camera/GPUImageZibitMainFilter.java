package kr.cysavik.toytaku.android.camera;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/*!
 * Main effect filter. One pass applies the effects switched on in filterFlag, in this order:
 * sharpen (8), saturation and gamma (4), sepia tone mixed in by intensity (2), haze by distance
 * (256).
 */
public class GPUImageZibitMainFilter extends GPUImageFilter {

	// GLSL ES 2.0 has no bit operators, so each flag bit is tested with floor and mod.
	public static final String ZIBIT_MAIN_FRAGMENT_SHADER =
		"varying highp vec2 textureCoordinate;\n" +
		"\n" +
		"uniform sampler2D inputImageTexture;\n" +
		"\n" +
		"uniform int filterFlag;\n" +
		"uniform highp float texelWidth;\n" +
		"uniform highp float texelHeight;\n" +
		"uniform highp float sharpness;\n" +
		"uniform lowp float saturation;\n" +
		"uniform lowp float gamma;\n" +
		"uniform lowp float intensity;\n" +
		"uniform lowp float hazeDistance;\n" +
		"\n" +
		"const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
		"const lowp mat3 sepiaMatrix = mat3(0.3588, 0.2990, 0.2392, 0.7044, 0.5870, 0.4696, 0.1368, 0.1140, 0.0912);\n" +
		"\n" +
		"bool hasFlag(float bit)\n" +
		"{\n" +
		"    return mod(floor(float(filterFlag) / bit), 2.0) >= 1.0;\n" +
		"}\n" +
		"\n" +
		"void main()\n" +
		"{\n" +
		"    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
		"    lowp vec3 rgb = color.rgb;\n" +
		"\n" +
		"    // sharpen: centre weighted up, the four neighbours weighted down\n" +
		"    if (hasFlag(8.0))\n" +
		"    {\n" +
		"        mediump vec3 left = texture2D(inputImageTexture, textureCoordinate - vec2(texelWidth, 0.0)).rgb;\n" +
		"        mediump vec3 right = texture2D(inputImageTexture, textureCoordinate + vec2(texelWidth, 0.0)).rgb;\n" +
		"        mediump vec3 top = texture2D(inputImageTexture, textureCoordinate - vec2(0.0, texelHeight)).rgb;\n" +
		"        mediump vec3 bottom = texture2D(inputImageTexture, textureCoordinate + vec2(0.0, texelHeight)).rgb;\n" +
		"        rgb = clamp(rgb * (1.0 + 4.0 * sharpness) - (left + right + top + bottom) * sharpness, 0.0, 1.0);\n" +
		"    }\n" +
		"\n" +
		"    // saturation around the luminance grey, then gamma\n" +
		"    if (hasFlag(4.0))\n" +
		"    {\n" +
		"        lowp float luminance = dot(rgb, luminanceWeighting);\n" +
		"        rgb = clamp(mix(vec3(luminance), rgb, saturation), 0.0, 1.0);\n" +
		"        rgb = pow(rgb, vec3(gamma));\n" +
		"    }\n" +
		"\n" +
		"    // sepia tone, mixed in by intensity\n" +
		"    if (hasFlag(2.0))\n" +
		"    {\n" +
		"        rgb = mix(rgb, min(sepiaMatrix * rgb, vec3(1.0)), intensity);\n" +
		"    }\n" +
		"\n" +
		"    // haze: a negative distance lifts the blacks, a positive one removes haze\n" +
		"    if (hasFlag(256.0))\n" +
		"    {\n" +
		"        rgb = clamp((rgb - vec3(hazeDistance)) / (1.0 - hazeDistance), 0.0, 1.0);\n" +
		"    }\n" +
		"\n" +
		"    gl_FragColor = vec4(rgb, color.a);\n" +
		"}\n";

	// uniform location variables.
	private int filterFlagLocation;
	private int texelWidthLocation;
	private int texelHeightLocation;
	private int sharpnessLocation;
	private int saturationLocation;
	private int gammaLocation;
	private int intensityLocation;
	private int distanceLocation;

	// member variables
	private int filterFlag;
	private float sharpness;
	private float saturation;
	private float gamma;
	private float intensity;
	private float distance;

	public GPUImageZibitMainFilter() {
		super(NO_FILTER_VERTEX_SHADER, ZIBIT_MAIN_FRAGMENT_SHADER);
		setParams(true);
	}

	@Override
	public void onInit() {
		super.onInit();

		this.filterFlagLocation = GLES20.glGetUniformLocation(getProgram(), "filterFlag");
		this.texelWidthLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidth");
		this.texelHeightLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeight");
		this.sharpnessLocation = GLES20.glGetUniformLocation(getProgram(), "sharpness");
		this.saturationLocation = GLES20.glGetUniformLocation(getProgram(), "saturation");
		this.gammaLocation = GLES20.glGetUniformLocation(getProgram(), "gamma");
		this.intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
		this.distanceLocation = GLES20.glGetUniformLocation(getProgram(), "hazeDistance");
	}

	@Override
	public void onInitialized() {
		super.onInitialized();

		// Uniform locations only exist after onInit, so the stored values are sent again here.
		setParams(false);
	}

	@Override
	public void onOutputSizeChanged(int width, int height) {
		super.onOutputSizeChanged(width, height);
		setFloat(this.texelWidthLocation, 1.0f / width);
		setFloat(this.texelHeightLocation, 1.0f / height);
	}

	/**
	 * With reset true every effect goes back to its neutral value and the flag to 0 before the
	 * values are sent; with false the current values are sent again.
	 */
	public void setParams(boolean reset) {
		if (reset) {
			this.filterFlag = 0;
			this.sharpness = 0f;
			this.saturation = 1f;
			this.gamma = 1f;
			this.intensity = 0f;
			this.distance = 0f;
		}
		setFilterFlag(this.filterFlag);
		setSharpness(this.sharpness);
		setSaturation(this.saturation);
		setGamma(this.gamma);
		setIntensity(this.intensity);
		setDistance(this.distance);
	}

	public int getFilterFlag() {
		return this.filterFlag;
	}

	public void setFilterFlag(int filterFlag) {
		this.filterFlag = filterFlag;
		setInteger(this.filterFlagLocation, this.filterFlag);
	}

	/**
	 * 0 leaves the image as it is; callers pass up to 2.0.
	 */
	public void setSharpness(float sharpness) {
		this.sharpness = sharpness;
		setFloat(this.sharpnessLocation, this.sharpness);
	}

	/**
	 * 0 is greyscale, 1 the original colours, above 1 stronger colours.
	 */
	public void setSaturation(float saturation) {
		this.saturation = saturation;
		setFloat(this.saturationLocation, this.saturation);
	}

	/**
	 * Exponent on each channel; above 1 darkens the mid tones.
	 */
	public void setGamma(float gamma) {
		this.gamma = gamma;
		setFloat(this.gammaLocation, this.gamma);
	}

	/**
	 * Share of the sepia tone, 0..1.
	 */
	public void setIntensity(float intensity) {
		this.intensity = intensity;
		setFloat(this.intensityLocation, this.intensity);
	}

	/**
	 * Haze strength, about -0.3..0.3.
	 */
	public void setDistance(float distance) {
		this.distance = distance;
		setFloat(this.distanceLocation, this.distance);
	}
}
