// Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage), an OpenGL renderer that is not
// rebuilt here: the curves are kept, no curve texture is built and nothing is rendered.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

public class GPUImageToneCurveFilter extends GPUImageFilter {
	public static final String TONE_CURVE_FRAGMENT_SHADER = "" +
			"varying highp vec2 textureCoordinate;\n" +
			"uniform sampler2D inputImageTexture;\n" +
			"uniform sampler2D toneCurveTexture;\n" +
			"void main()\n" +
			"{\n" +
			"    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
			"    lowp float r = texture2D(toneCurveTexture, vec2(color.r, 0.0)).r;\n" +
			"    lowp float g = texture2D(toneCurveTexture, vec2(color.g, 0.0)).g;\n" +
			"    lowp float b = texture2D(toneCurveTexture, vec2(color.b, 0.0)).b;\n" +
			"    gl_FragColor = vec4(r, g, b, color.a);\n" +
			"}";

	private PointF[] rgbCompositeControlPoints;
	private PointF[] redControlPoints;
	private PointF[] greenControlPoints;
	private PointF[] blueControlPoints;

	public GPUImageToneCurveFilter() {
		super(NO_FILTER_VERTEX_SHADER, TONE_CURVE_FRAGMENT_SHADER);
	}

	/**
	 * Only stores the points, and all four arrays stay null until set; GPUImage's own setters
	 * compute a spline curve from the points and rebuild the curve texture.
	 */
	public void setRgbCompositeControlPoints(PointF[] points) {
		rgbCompositeControlPoints = points;
	}

	public void setRedControlPoints(PointF[] points) {
		redControlPoints = points;
	}

	public void setGreenControlPoints(PointF[] points) {
		greenControlPoints = points;
	}

	public void setBlueControlPoints(PointF[] points) {
		blueControlPoints = points;
	}
}
