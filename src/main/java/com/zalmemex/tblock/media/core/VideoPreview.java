/*
 * Ties a camera preview to the lifecycle of a display surface. The constructor registers this
 * object with the holder, and the holder then drives the callbacks: surfaceCreated attaches the
 * camera's preview display, and surfaceChanged starts the preview. When the controller is in state
 * 1003, surfaceChanged also passes the camera to the CameraCapturer singleton. On
 * surfaceDestroyed, the controller is asked to release the camera and the image reader.
 */
package com.zalmemex.tblock.media.core;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.Controller;

public class VideoPreview implements SurfaceHolder.Callback {
	Camera camera;
	SurfaceHolder surfaceHolder;
	Controller controller;
	public VideoPreview(Controller controller, Camera camera,
			SurfaceHolder holder) {

		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "VideoPreview Constructor");
		}
		this.camera = camera;
		surfaceHolder = holder;
		this.controller = controller;
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.addCallback(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format,
			int width, int height) {
		if (Logger.isDebugEnabled()) {
			Logger.debug("VideoPreview", "surfaceChanged");
		}
		// startPreview sits outside the try, so its exceptions reach the caller; only updateCamera
		// failures are caught and logged.
		camera.startPreview();
		try {
			if (controller.getState() == 1003) {
				CameraCapturer.getInstance().updateCamera(camera);
			}
		} catch (Exception e) {
			Logger.error("VideoPreview", "startCameraPreview error", e);
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder sh) {
		if (Logger.isDebugEnabled()) {
			Logger.debug("VideoPreview", "surfaceCreated");
		}
		try {
			// On failure the preview display stays unset, and the error is logged only when error
			// logging is enabled.
			camera.setPreviewDisplay(surfaceHolder);
		} catch (Exception e) {

			if (Logger.isErrorEnabled()) {
				Logger.error("VideoPreview", e.getMessage(), e);
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder sh) {
		if (Logger.isDebugEnabled()) {
			Logger.debug("VideoPreview", "surfaceDestroyed");
		}

		// surfaceDestroyed release camera
		controller.releaseCamera();
		// releaseImageReader
		controller.releaseImageReader();
	}
}
