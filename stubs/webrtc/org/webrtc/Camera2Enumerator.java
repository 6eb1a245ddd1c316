/*
 * STAND-IN for the WebRTC library (org.webrtc, the old Android API): the cameras that
 * android.hardware.camera2's CameraManager reports (Robolectric's ShadowCameraManager under test).
 * Its capturer opens the camera device and closes it again; it builds no capture session, since
 * the stand-in takes no frames.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

/**
 * Names the cameras that CameraManager reports by their camera ids. Each capturer picks the
 * SurfaceTexture output size nearest the requested pixel count and keeps the requested frame rate
 * unchanged. It then asks for the device to open on the main looper and returns that format at
 * once, before the device has opened.
 */
public class Camera2Enumerator implements CameraEnumerator {
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /** True when there are camera2 devices and none of them is a LEGACY one. */
    public static boolean isSupported(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) return false;
            for (String id : ids) {
                Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) return false;
            }
            return true;
        } catch (CameraAccessException | RuntimeException e) {
            return false;
        }
    }

    @Override
    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return facing(deviceName) == CameraCharacteristics.LENS_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return facing(deviceName) == CameraCharacteristics.LENS_FACING_BACK;
    }

    private CameraCharacteristics characteristics(String deviceName) {
        try {
            return cameraManager.getCameraCharacteristics(deviceName);
        } catch (CameraAccessException e) {
            throw new IllegalArgumentException("No such camera: " + deviceName, e);
        }
    }

    private int facing(String deviceName) {
        Integer facing = characteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
        return facing == null ? -1 : facing;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, final CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(this, deviceName, eventsHandler) {
            private volatile CameraDevice device;
            private volatile boolean closed;

            @Override
            int[] open(String name, int width, int height, int framerate) {
                int[] format = {width, height, framerate};
                StreamConfigurationMap map = characteristics(name).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
                if (sizes != null && sizes.length > 0) {
                    Size best = sizes[0];
                    for (Size size : sizes) {
                        if (Math.abs(size.getWidth() * size.getHeight() - width * height)
                                < Math.abs(best.getWidth() * best.getHeight() - width * height)) best = size;
                    }
                    format = new int[]{best.getWidth(), best.getHeight(), framerate};
                }
                closed = false;
                try {
                    cameraManager.openCamera(name, new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(CameraDevice camera) {
                            if (closed) camera.close(); else device = camera;
                        }

                        @Override
                        public void onDisconnected(CameraDevice camera) {
                            camera.close();
                        }

                        @Override
                        public void onError(CameraDevice camera, int error) {
                            camera.close();
                            if (eventsHandler != null) eventsHandler.onCameraError("Camera device error " + error);
                        }
                    }, new Handler(Looper.getMainLooper()));
                    return format;
                } catch (CameraAccessException | SecurityException e) {
                    return null;
                }
            }

            @Override
            void close() {
                closed = true;
                if (device != null) {
                    device.close();
                    device = null;
                }
            }
        };
    }
}
