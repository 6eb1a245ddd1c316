/*
 * STAND-IN for the WebRTC library (org.webrtc, the old Android API): the common part of the
 * Camera1 and Camera2 capturers. A capturer opens its camera through Android's camera API (as
 * Robolectric shadows it under test), remembers the format it actually got, and closes it again.
 * The stand-in takes no frames from the camera.
 */
package org.webrtc;

abstract class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private final CameraEventsHandler eventsHandler;
    private String deviceName;
    private int[] requested;
    private int[] format;

    CameraCapturer(CameraEnumerator enumerator, String deviceName, CameraEventsHandler eventsHandler) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
        this.eventsHandler = eventsHandler;
    }

    /** Opens the camera and starts it; returns the width, height and frame rate it runs at, or null. */
    abstract int[] open(String deviceName, int width, int height, int framerate);

    abstract void close();

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        requested = new int[]{width, height, framerate};
        if (eventsHandler != null) eventsHandler.onCameraOpening(deviceName);
        format = open(deviceName, width, height, framerate);
        if (format == null && eventsHandler != null) {
            eventsHandler.onCameraError("Failed to open camera " + deviceName);
        }
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        if (format != null) {
            close();
            format = null;
            if (eventsHandler != null) eventsHandler.onCameraClosed();
        }
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        int index = 0;
        while (index < names.length && !names[index].equals(deviceName)) index++;
        deviceName = names[(index + 1) % names.length];
        if (format != null) {
            close();
            format = open(deviceName, requested[0], requested[1], requested[2]);
        }
        if (switchEventsHandler != null) {
            if (format == null && requested != null) {
                switchEventsHandler.onCameraSwitchError("Failed to open camera " + deviceName);
            } else {
                switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
            }
        }
    }

    synchronized int[] captureFormat() {
        return format == null ? null : format.clone();
    }
}
