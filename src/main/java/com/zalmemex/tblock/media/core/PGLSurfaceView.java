package com.zalmemex.tblock.media.core;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * GL video view: a GLES2 surface drawn by a GLYuvToRGBRenderer on demand. VideoPlayer takes the
 * renderer from getRenderer and calls requestRender for each frame.
 */
public class PGLSurfaceView extends GLSurfaceView {
	private GLSurfaceView.Renderer renderer;

	public PGLSurfaceView(Context context) {
		this(context, null);
	}

	public PGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLContextClientVersion(2);
		renderer = new GLYuvToRGBRenderer();
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public GLSurfaceView.Renderer getRenderer() {
		return renderer;
	}
}
