/*
 * Draws the latest video frame onto a GL surface as one full-screen quad. Producer threads first
 * call setVideoSize, which sizes direct buffers for the planes. They then call splitBuffer or
 * uploadBitmap, which fill those buffers and set frameReady. The GL thread's onDrawFrame reads
 * this state under the same monitor, uploads it as textures and draws. splitBuffer does nothing
 * until setVideoSize has created the Y plane, and onSurfaceCreated must build the program and
 * textures before any draw.
 */
package com.zalmemex.tblock.media.core;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLES2 renderer of decoded video frames. Colour formats: 0 I420 (Y, U, V planes), 1 NV21 (Y plane,
 * then interleaved V/U), 2 RGB bitmap (JPEG mode, uploadBitmap). YUV is converted to RGB in the
 * fragment shader (BT.601). The frame is turned by the video rotation with a Matrix4.
 */
public class GLYuvToRGBRenderer implements GLSurfaceView.Renderer {
	private static final String VERTEX_SHADER =
			"uniform mat4 uMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec2 aTexCoord;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"  gl_Position = uMatrix * aPosition;\n" +
			"  vTexCoord = aTexCoord;\n" +
			"}\n";

	/**
	 * Luma is offset by 0.0625 and scaled by 1.164, and chroma is centred by subtracting 0.5. In
	 * format 1 the luminance-alpha texture holds each V byte in r and the U byte after it in a,
	 * matching NV21's V-first order.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"varying vec2 vTexCoord;\n" +
			"uniform sampler2D sY;\n" +
			"uniform sampler2D sU;\n" +
			"uniform sampler2D sV;\n" +
			"uniform int uFormat;\n" +
			"void main() {\n" +
			"  if (uFormat == 2) { gl_FragColor = texture2D(sY, vTexCoord); return; }\n" +
			"  float y = texture2D(sY, vTexCoord).r - 0.0625;\n" +
			"  float u; float v;\n" +
			"  if (uFormat == 1) {\n" +
			"    vec4 vu = texture2D(sU, vTexCoord);\n" +
			"    v = vu.r - 0.5; u = vu.a - 0.5;\n" +
			"  } else {\n" +
			"    u = texture2D(sU, vTexCoord).r - 0.5;\n" +
			"    v = texture2D(sV, vTexCoord).r - 0.5;\n" +
			"  }\n" +
			"  y = 1.164 * y;\n" +
			"  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n" +
			"}\n";

	/**
	 * Four clip-space corners in triangle-strip order: bottom-left, bottom-right, top-left,
	 * top-right.
	 */
	private static final float[] VERTICES = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
	// Texture rows run top-down, GL's y runs bottom-up.
	private static final float[] TEX_COORDS = { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };

	private final FloatBuffer vertexBuffer = floatBuffer(VERTICES);
	private final FloatBuffer texBuffer = floatBuffer(TEX_COORDS);
	private final Matrix4 matrix = new Matrix4();
	/**
	 * Texture names for units 0, 1 and 2, sampled as sY, sU and sV; bitmap mode uses only unit 0.
	 */
	private final int[] textures = new int[3];

	private int program;
	private int renderMode = 0;
	private int rotation = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	/**
	 * Starts at 2, so until setVideoSize is called frames are treated as bitmaps.
	 */
	private int colorFormat = 2;

	private ByteBuffer yPlane, uPlane, vPlane;
	private Bitmap pendingBitmap;
	private boolean frameReady = false;

	/** encodedType 1 (JPEG) draws bitmaps, any other type draws YUV frames. */
	public void setRenderMode(int encodedType) {
		// Read only in onDrawFrame, where 1 overrides colorFormat.
		renderMode = encodedType;
	}

	/**
	 * width and height are the size as shown, so for rotation 90 or 270 the frame itself is
	 * height wide and width high.
	 */
	public synchronized void setVideoSize(int rotation, int width, int height, int colorFormat) {
		this.rotation = rotation;
		this.colorFormat = colorFormat;
		// Example: shown 640x480 at rotation 90 gives a 480-wide, 640-high frame and ySize 307200,
		// so NV21 gets one 153600-byte chroma buffer and I420 gets two of 76800.
		if (rotation == 90 || rotation == 270) {
			frameWidth = height;
			frameHeight = width;
		} else {
			frameWidth = width;
			frameHeight = height;
		}
		int ySize = frameWidth * frameHeight;
		yPlane = ByteBuffer.allocateDirect(ySize);
		if (colorFormat == 1) {
			uPlane = ByteBuffer.allocateDirect(ySize / 2);
			vPlane = null;
		} else {
			uPlane = ByteBuffer.allocateDirect(ySize / 4);
			vPlane = ByteBuffer.allocateDirect(ySize / 4);
		}
		// Old plane data no longer fits the new size, so nothing is drawn until the next frame
		// arrives.
		frameReady = false;
	}

	public int getColorFormat() {
		return colorFormat;
	}

	/** Splits one YUV 4:2:0 frame of len bytes into its planes for the next draw. */
	public synchronized void splitBuffer(byte[] data, int len) {
		if (yPlane == null || data == null) {
			return;
		}
		int ySize = yPlane.capacity();
		// Frames shorter than a full 4:2:0 frame (Y plus half again) are ignored and the previous
		// planes stay as they are.
		if (len < ySize + ySize / 2) {
			return;
		}
		yPlane.clear();
		yPlane.put(data, 0, ySize).position(0);
		uPlane.clear();
		// The layout follows whether vPlane exists, which setVideoSize decided from colorFormat.
		// NV21 copies the whole interleaved chroma block, and I420 copies U and then V from the
		// quarter-size offsets.
		if (vPlane == null) {
			uPlane.put(data, ySize, ySize / 2).position(0);
		} else {
			uPlane.put(data, ySize, ySize / 4).position(0);
			vPlane.clear();
			vPlane.put(data, ySize + ySize / 4, ySize / 4).position(0);
		}
		frameReady = true;
	}

	/** Keeps a copy of the bitmap for the next draw, since the caller recycles its own. */
	public synchronized void uploadBitmap(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		if (pendingBitmap != null) {
			pendingBitmap.recycle();
		}
		// The copy is owned here; the previous copy is recycled first, so only one pending bitmap
		// holds memory.
		pendingBitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
		frameReady = true;
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		program = buildProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		// These texture settings (linear filtering, no mipmaps, clamp to edge) are what GLES2
		// needs to sample textures whose sizes aren't powers of two.
		GLES20.glGenTextures(3, textures, 0);
		for (int i = 0; i < 3; i++) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		// Half-width chroma rows, such as 90 bytes for a 180-wide frame, need not be multiples of
		// four bytes, so row alignment is set to one.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		GLES20.glClearColor(0f, 0f, 0f, 1f);
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		// The clear comes before the early returns, so with no frame ready the view shows black.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		int format;
		synchronized (this) {
			if (!frameReady) {
				return;
			}
			// The lock covers the uploads, so splitBuffer or uploadBitmap can't rewrite a buffer
			// while GL reads it. The same data is re-uploaded on every draw until new data
			// arrives.
			format = renderMode == 1 ? 2 : colorFormat;
			if (format == 2) {
				if (pendingBitmap == null) {
					return;
				}
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, pendingBitmap, 0);
			} else {
				upload(0, GLES20.GL_LUMINANCE, frameWidth, frameHeight, yPlane);
				if (format == 1) {
					// NV21 chroma is uploaded as two-byte texels at half size: 240x320 texels
					// times two bytes matches the 153600 bytes of the example above.
					upload(1, GLES20.GL_LUMINANCE_ALPHA, frameWidth / 2, frameHeight / 2, uPlane);
				} else {
					upload(1, GLES20.GL_LUMINANCE, frameWidth / 2, frameHeight / 2, uPlane);
					upload(2, GLES20.GL_LUMINANCE, frameWidth / 2, frameHeight / 2, vPlane);
				}
			}
			// Rebuilt on each draw so a rotation changed by setVideoSize applies to the next
			// frame; the quad is turned about the z axis.
			matrix.loadIdentity();
			matrix.rotate(rotation, 0f, 0f, 1f);
		}

		GLES20.glUseProgram(program);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMatrix"), 1, false, matrix.toFloatBuffer());
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uFormat"), format);
		// Sampler units match the texture units used by upload.
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sY"), 0);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sU"), 1);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sV"), 2);

		int position = GLES20.glGetAttribLocation(program, "aPosition");
		int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glEnableVertexAttribArray(texCoord);
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texBuffer);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(position);
		GLES20.glDisableVertexAttribArray(texCoord);
	}

	/**
	 * The unit number picks both the active texture unit and the texture name in textures.
	 */
	private void upload(int unit, int glFormat, int width, int height, ByteBuffer plane) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, glFormat, width, height, 0, glFormat,
				GLES20.GL_UNSIGNED_BYTE, plane);
	}

	private static int buildProgram(String vertexSource, String fragmentSource) {
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexSource));
		GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
		GLES20.glLinkProgram(program);
		return program;
	}

	private static int compile(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	private static FloatBuffer floatBuffer(float[] values) {
		// Direct buffer in native byte order, four bytes per float, so GL can read it; the
		// position is reset to zero for glVertexAttribPointer.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
