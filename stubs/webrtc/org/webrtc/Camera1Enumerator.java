/*
 * STAND-IN for the WebRTC library (org.webrtc, the old Android API): the cameras that
 * android.hardware.Camera reports (Robolectric's ShadowCamera under test), named as the real
 * enumerator names them.
 */
package org.webrtc;

import android.hardware.Camera;

/**
 * Lists the cameras that android.hardware.Camera reports and gives each one a capturer. The
 * capturer opens the camera, picks the preview size whose pixel count is nearest the request and
 * the fps range whose top is nearest the requested rate, then starts a preview. Unlike the WebRTC
 * library's capturer, which passes camera frames on to its observer, this one passes on no frames.
 */
public class Camera1Enumerator implements CameraEnumerator {

    public Camera1Enumerator(boolean captureToTexture) {
        // the stand-in takes no frames, so where they would go makes no difference
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            names[i] = "Camera " + i + ", Facing "
                    + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
                    + ", Orientation " + info.orientation;
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(this, deviceName, eventsHandler) {
            private Camera camera;

            @Override
            int[] open(String name, int width, int height, int framerate) {
                try {
                    camera = Camera.open(index(name));
                    Camera.Parameters parameters = camera.getParameters();
                    Camera.Size best = null;
                    for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                        if (best == null || Math.abs(size.width * size.height - width * height)
                                < Math.abs(best.width * best.height - width * height)) best = size;
                    }
                    if (best != null) parameters.setPreviewSize(best.width, best.height);
                    int[] bestRange = null;
                    for (int[] range : parameters.getSupportedPreviewFpsRange()) {
                        if (bestRange == null || Math.abs(range[1] - framerate * 1000) < Math.abs(bestRange[1] - framerate * 1000)) bestRange = range;
                    }
                    if (bestRange != null) parameters.setPreviewFpsRange(bestRange[0], bestRange[1]);
                    camera.setParameters(parameters);
                    camera.startPreview();
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    return new int[]{size.width, size.height, bestRange != null ? bestRange[1] / 1000 : framerate};
                } catch (RuntimeException e) {
                    close();
                    return null;
                }
            }

            @Override
            void close() {
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            }
        };
    }

    private static int index(String deviceName) {
        String[] parts = deviceName.split("[ ,]+");
        if (parts.length < 2 || !parts[0].equals("Camera")) throw new IllegalArgumentException("No such camera: " + deviceName);
        return Integer.parseInt(parts[1]);
    }

    private int facing(String deviceName) {
        int index = index(deviceName);
        if (index >= Camera.getNumberOfCameras()) throw new IllegalArgumentException("No such camera: " + deviceName);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info.facing;
    }
}
