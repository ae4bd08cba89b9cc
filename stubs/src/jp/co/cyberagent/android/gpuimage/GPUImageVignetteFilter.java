// Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage), an OpenGL renderer that is not
// rebuilt here: the vignette keeps its shader and values; nothing is rendered.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

public class GPUImageVignetteFilter extends GPUImageFilter {
	public static final String VIGNETTING_FRAGMENT_SHADER = "" +
			"varying highp vec2 textureCoordinate;\n" +
			"uniform sampler2D inputImageTexture;\n" +
			"uniform lowp vec2 vignetteCenter;\n" +
			"uniform lowp vec3 vignetteColor;\n" +
			"uniform highp float vignetteStart;\n" +
			"uniform highp float vignetteEnd;\n" +
			"void main()\n" +
			"{\n" +
			"    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
			"    lowp float d = distance(textureCoordinate, vignetteCenter);\n" +
			"    lowp float percent = smoothstep(vignetteStart, vignetteEnd, d);\n" +
			"    gl_FragColor = vec4(mix(color.rgb, vignetteColor, percent), color.a);\n" +
			"}";

	private PointF vignetteCenter;
	private float[] vignetteColor;
	private float vignetteStart;
	private float vignetteEnd;

	public GPUImageVignetteFilter(PointF vignetteCenter, float[] vignetteColor, float vignetteStart, float vignetteEnd) {
		super(NO_FILTER_VERTEX_SHADER, VIGNETTING_FRAGMENT_SHADER);
		this.vignetteCenter = vignetteCenter;
		this.vignetteColor = vignetteColor;
		this.vignetteStart = vignetteStart;
		this.vignetteEnd = vignetteEnd;
	}

	/**
	 * Only stores the value, as do the two setters below; in GPUImage each of these setters also
	 * uploads its value to the matching shader uniform.
	 */
	public void setVignetteCenter(PointF vignetteCenter) {
		this.vignetteCenter = vignetteCenter;
	}

	public void setVignetteStart(float vignetteStart) {
		this.vignetteStart = vignetteStart;
	}

	public void setVignetteEnd(float vignetteEnd) {
		this.vignetteEnd = vignetteEnd;
	}
}
