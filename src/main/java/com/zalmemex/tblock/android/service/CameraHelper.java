/*
 * Camera helpers. One writes a zoom level into three parameter keys. The other picks a supported
 * preview size close to a requested video size.
 */
package com.zalmemex.tblock.android.service;

import android.hardware.Camera;

import com.zalmemex.tblock.android.util.Logger;

import java.util.List;

public class CameraHelper {

	public static void setCameraZoom(float level, Camera camera) {
		Camera.Parameters params = camera.getParameters();

		// The float is written as text, so 2.0f becomes "2.0". All three keys get the same value
		// and are applied in one setParameters call.
		String zoomStr = level + "";
		params.set("zoom", zoomStr);
		params.set("digi-zoom", zoomStr);
		params.set("taking-picture-zoom", zoomStr);

		camera.setParameters(params);
	}
	
	public static int[] getAdjustedVideoSize(Camera.Parameters sCameraParameters, int displayRotation, int videoWidth, int videoHeight) {

		int[] videoSize = new int[2];
		
		// At rotation 90, a taller-than-wide request is swapped, so 480x640 becomes 640x480.
		if ((displayRotation == 90) && (videoHeight > videoWidth)) {
			videoSize[0] = videoHeight;
			videoSize[1] = videoWidth;
		} else {
			videoSize[0] = videoWidth;
			videoSize[1] = videoHeight;
		}

		List<Camera.Size> psl = sCameraParameters.getSupportedPreviewSizes();
		int DiffLimit = 100000;
		boolean match = false;
		int defaultWidth = 0;
		int defaultHeight = 0;

		// An exact width-and-height match keeps the request. Otherwise the size with the closest
		// width wins, and ties go to the earlier entry: a 700 target picks 720 over 640.
		for (Camera.Size s : psl) {
			if (Logger.isDebugEnabled())
				Logger.debug("CameraManager.getAdjustedVideoSize", s.width + ":" + s.height);
			if (s.width == videoSize[0] && s.height == videoSize[1]) {
				match = true;
				break;
			} else {
				if (DiffLimit > Math.abs(videoSize[0] - s.width)) {
					DiffLimit = Math.abs(videoSize[0] - s.width);

					defaultWidth = s.width;
					defaultHeight = s.height;
				}
			}
		}

		// An empty preview-size list leaves the result at 0x0.
		if (!match) {
			videoSize[0] = defaultWidth;
			videoSize[1] = defaultHeight;
		}
		return videoSize;
	}
}
