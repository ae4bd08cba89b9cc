package kr.cysavik.toytaku.android.camera;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/*!
 * Selective blur filter.
 * Runs the main filters into an offscreen image A. With enableBlur, the blur filters turn A into a
 * blurred image B, and focusFilter draws A inside the focus area and B outside it. Without blur, A
 * is drawn as it is by this filter's own pass-through shader.
 *
 * \note The first pass writes A upside down (texture row 0 is the image top, as in a bitmap
 * texture), so A and B are read with the same coordinates that the two-input filter uses for its
 * second texture, and both texture coordinates of focusFilter run from the top, like the touch view.
 */
public class GPUImageZibitSelectiveBlurFilter extends GPUImageFilter {

	private static final float[] CUBE = { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f };
	private static final float[] CUBE_FLIPPED = { -1.0f, 1.0f, 1.0f, 1.0f, -1.0f, -1.0f, 1.0f, -1.0f };
	private static final float[] TEXTURE_SAME = { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f };
	private static final float[] TEXTURE_FLIPPED = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };

	public boolean enableBlur;
	public GPUImageZibitSelectiveFocusFilter focusFilter;

	private final List<GPUImageFilter> mainFilters;
	private final List<GPUImageFilter> blurFilters;

	// one framebuffer per main or blur pass, in that order
	private int[] frameBuffers;
	private int[] frameBufferTextures;

	private final FloatBuffer cubeBuffer;
	private final FloatBuffer cubeFlippedBuffer;
	private final FloatBuffer textureSameBuffer;
	private final FloatBuffer textureFlippedBuffer;

	public GPUImageZibitSelectiveBlurFilter(List<GPUImageFilter> mainFilters, List<GPUImageFilter> blurFilters) {
		super();
		this.mainFilters = mainFilters;
		this.blurFilters = blurFilters;
		this.focusFilter = new GPUImageZibitSelectiveFocusFilter();
		this.enableBlur = false;

		this.cubeBuffer = toBuffer(CUBE);
		this.cubeFlippedBuffer = toBuffer(CUBE_FLIPPED);
		this.textureSameBuffer = toBuffer(TEXTURE_SAME);
		this.textureFlippedBuffer = toBuffer(TEXTURE_FLIPPED);
	}

	private static FloatBuffer toBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	@Override
	public void onInit() {
		super.onInit();
		for (GPUImageFilter filter : mainFilters) {
			filter.init();
		}
		for (GPUImageFilter filter : blurFilters) {
			filter.init();
		}
		focusFilter.init();
	}

	@Override
	public void onDestroy() {
		destroyFrameBuffers();
		for (GPUImageFilter filter : mainFilters) {
			filter.destroy();
		}
		for (GPUImageFilter filter : blurFilters) {
			filter.destroy();
		}
		focusFilter.destroy();
		super.onDestroy();
	}

	@Override
	public void onOutputSizeChanged(int width, int height) {
		super.onOutputSizeChanged(width, height);
		for (GPUImageFilter filter : mainFilters) {
			filter.onOutputSizeChanged(width, height);
		}
		for (GPUImageFilter filter : blurFilters) {
			filter.onOutputSizeChanged(width, height);
		}
		focusFilter.onOutputSizeChanged(width, height);

		destroyFrameBuffers();
		int count = mainFilters.size() + blurFilters.size();
		frameBuffers = new int[count];
		frameBufferTextures = new int[count];
		GLES20.glGenFramebuffers(count, frameBuffers, 0);
		GLES20.glGenTextures(count, frameBufferTextures, 0);
		for (int i = 0; i < count; i++) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTextures[i]);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, frameBufferTextures[i], 0);
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	private void destroyFrameBuffers() {
		if (frameBuffers != null) {
			GLES20.glDeleteTextures(frameBufferTextures.length, frameBufferTextures, 0);
			GLES20.glDeleteFramebuffers(frameBuffers.length, frameBuffers, 0);
			frameBuffers = null;
			frameBufferTextures = null;
		}
	}

	@Override
	public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
		if (frameBuffers == null) {
			return;
		}
		int mainTexture = drawPasses(mainFilters, 0, textureId, cubeFlippedBuffer, textureBuffer);
		if (enableBlur) {
			int blurTexture = drawPasses(blurFilters, mainFilters.size(), mainTexture, this.cubeBuffer, textureSameBuffer);
			focusFilter.setSourceTexture2(blurTexture);
			focusFilter.onDraw(mainTexture, cubeBuffer, textureFlippedBuffer);
		} else {
			super.onDraw(mainTexture, cubeBuffer, textureFlippedBuffer);
		}
	}

	/**
	 * Draws each filter into its own framebuffer, starting at firstFrameBuffer, each reading the
	 * previous output. The first pass uses the given buffers, later ones copy straight. Returns the
	 * texture of the last output.
	 */
	private int drawPasses(List<GPUImageFilter> filters, int firstFrameBuffer, int texture, FloatBuffer firstCubeBuffer, FloatBuffer firstTextureBuffer) {
		for (int i = 0; i < filters.size(); i++) {
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[firstFrameBuffer + i]);
			GLES20.glClearColor(0, 0, 0, 0);
			if (i == 0) {
				filters.get(i).onDraw(texture, firstCubeBuffer, firstTextureBuffer);
			} else {
				filters.get(i).onDraw(texture, this.cubeBuffer, textureSameBuffer);
			}
			texture = frameBufferTextures[firstFrameBuffer + i];
		}
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		return texture;
	}
}
