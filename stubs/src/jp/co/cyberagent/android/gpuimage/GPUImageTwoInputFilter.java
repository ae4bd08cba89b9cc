// Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage), an OpenGL renderer that is not
// rebuilt here: a filter whose shader reads a second texture; nothing is rendered.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageTwoInputFilter extends GPUImageFilter {
	public static final String VERTEX_SHADER = "" +
			"attribute vec4 position;\n" +
			"attribute vec4 inputTextureCoordinate;\n" +
			"attribute vec4 inputTextureCoordinate2;\n" +
			"varying vec2 textureCoordinate;\n" +
			"varying vec2 textureCoordinate2;\n" +
			"void main()\n" +
			"{\n" +
			"    gl_Position = position;\n" +
			"    textureCoordinate = inputTextureCoordinate.xy;\n" +
			"    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
			"}";

	/** GL name of the second input texture; -1 means none. */
	public int filterSourceTexture2 = -1;

	public GPUImageTwoInputFilter(String fragmentShader) {
		super(VERTEX_SHADER, fragmentShader);
	}
}
