// Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage), an OpenGL renderer that is not
// rebuilt here: filters keep their shaders and lifecycle hooks, but no program is built and the
// uniform setters upload nothing.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

import java.nio.FloatBuffer;

public class GPUImageFilter {
	public static final String NO_FILTER_VERTEX_SHADER = "" +
			"attribute vec4 position;\n" +
			"attribute vec4 inputTextureCoordinate;\n" +
			"varying vec2 textureCoordinate;\n" +
			"void main()\n" +
			"{\n" +
			"    gl_Position = position;\n" +
			"    textureCoordinate = inputTextureCoordinate.xy;\n" +
			"}";
	public static final String NO_FILTER_FRAGMENT_SHADER = "" +
			"varying highp vec2 textureCoordinate;\n" +
			"uniform sampler2D inputImageTexture;\n" +
			"void main()\n" +
			"{\n" +
			"    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
			"}";

	protected final String vertexShader;
	protected final String fragmentShader;

	public GPUImageFilter() {
		this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
	}

	public GPUImageFilter(String vertexShader, String fragmentShader) {
		this.vertexShader = vertexShader;
		this.fragmentShader = fragmentShader;
	}

	public final void init() {
		onInit();
		onInitialized();
	}

	public void onInit() {
	}

	public void onInitialized() {
	}

	public final void destroy() {
		onDestroy();
	}

	public void onDestroy() {
	}

	public void onOutputSizeChanged(int width, int height) {
	}

	public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
	}

	/** No program is built: always 0. */
	public int getProgram() {
		return 0;
	}

	protected void setInteger(int location, int intValue) {
	}

	protected void setFloat(int location, float floatValue) {
	}

	protected void setPoint(int location, PointF point) {
	}
}
