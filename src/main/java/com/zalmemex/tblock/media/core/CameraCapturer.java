/*
 * Takes camera frames from an ImageReader on a dedicated handler thread, converts each frame to
 * NV21, rotates it by the controller's camera rotation and limits it to the send frame rate. Each
 * kept frame goes to the next receiver with a running timestamp. When videoEncodingType is 1,
 * frames may first be compressed to JPEG and are also given to the encoded-data listener. create
 * keeps one instance in a static field. start sets the time scale and attaches the listener, stop
 * detaches it and resets timing, and updateCamera reapplies size and rotation from the controller.
 */
package com.zalmemex.tblock.media.core;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.codec.VideoEncoder;
import com.zalmemex.tblock.poa.core.controller.Controller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

public class CameraCapturer extends AbstractReceiver {

    /**
     * Set by create and returned by getInstance; each call to create replaces it.
     */
    static CameraCapturer instance = null;

    /**
     * Timestamp for the next frame in timeScale ticks, relative to the controller's video starting
     * timestamp.
     */
    public long frameTimestamp = 0;
    long currentTime = 0;
    /**
     * Wall-clock milliseconds of the last forwarded frame; 0 means no frame since start.
     */
    long lastFrameTime = 0;
    private long pausedTime;

    /**
     * When true and videoEncodingType is 1, this class does not prepare, start, stop or release
     * the next receiver.
     */
    boolean preEncoded = false;
    Rect frameRect = null;
    /**
     * Ticks per second for frameTimestamp, set in start: 1000, or 90000 when videoEncodingType is
     * 1 or 3.
     */
    int timeScale = 0;

    private ByteArrayOutputStream jpegStream = null;

    private ImageReader imageReader;
    private int frameWidth, frameHeight;
    private int rotation;
    private HandlerThread handlerThread = null;
    private Handler handler = null;

    public static CameraCapturer getInstance() {
        return instance;
    }

    public static CameraCapturer create(AbstractReceiver r, ImageReader imageReader, Controller controller, boolean preEncoded, int width, int height, int rotation) {
        instance = new CameraCapturer(r, imageReader, controller, preEncoded, width, height, rotation);
        return instance;
    }

    /**
     * For 90 or 270 degrees the stored width and height are swapped. frameRect takes them in the
     * opposite order, so it is width by height in both branches.
     */
    private CameraCapturer(AbstractReceiver nextReceiver, ImageReader imageReader, Controller controller, boolean preEncoded, int width, int height, int rotation) {
        super(controller);
        this.nextReceiver = nextReceiver;
        this.preEncoded = preEncoded;
        this.rotation = rotation;
        if(this.rotation == 90 || this.rotation == 270) {
            frameWidth = height;
            frameHeight = width;
            frameRect = new Rect(0, 0, this.frameHeight, this.frameWidth);
        } else {
            frameWidth = width;
            frameHeight = height;
            frameRect = new Rect(0, 0, this.frameWidth, this.frameHeight);
        }
        this.imageReader = imageReader;
    }

    private void startHandlerThread() {
        // Image callbacks run on this thread's looper rather than on the caller's thread.
        handlerThread = new HandlerThread("TestBackThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    // Converts a YUV_420_888 image into an NV21 byte array (Y plane followed by interleaved VU).
    private byte[] imageToYuv(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // The full Y plane plus two quarter-size chroma planes: 640x480 gives 307200 + 2 * 76800 =
        // 460800 bytes.
        int destLength = width * height + (width * height / 4) * 2;
        byte[] dest = new byte[destLength];

        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

        int rowStride = image.getPlanes()[0].getRowStride();
        int pos = 0;
        assert (image.getPlanes()[0].getPixelStride() == 1);
        // When rows are tightly packed, the whole Y plane is copied in one call; otherwise width
        // bytes are copied from each line, stepping by rowStride.
        if (rowStride == width) {
            yBuffer.get(dest, 0, width * height);
            pos += width * height;
        } else {
            // Starts one stride early, so the first loop step moves the position to 0.
            int yBufferPos = -rowStride; // not an actual position
            for (; pos<width*height; pos+=width) {
                yBufferPos += rowStride;
                yBuffer.position(yBufferPos);
                yBuffer.get(dest, pos, width);
            }
        }
        rowStride = image.getPlanes()[2].getRowStride();
        int pixelSizeC = image.getPlanes()[2].getPixelStride();

        assert (rowStride == image.getPlanes()[1].getRowStride());
        assert (pixelSizeC == image.getPlanes()[1].getPixelStride());
        // Checks whether the V buffer already holds interleaved NV21 chroma. It writes test values
        // to V's second byte and sees whether U's first byte changes with them, which means the
        // two buffers share memory one byte apart. The saved byte is put back on both paths.
        if (pixelSizeC == 2 && rowStride == width && uBuffer.get(0) == vBuffer.get(1)) {
            byte savePixel = vBuffer.get(1);
            vBuffer.put(1, (byte) 0);
            if (uBuffer.get(0) == 0) {
                vBuffer.put(1, (byte) 255);
                if (uBuffer.get(0) == 255) {
                    vBuffer.put(1, savePixel);
                    vBuffer.get(dest, width*height, width * height / 4);
                    return dest;
                }
            }
            vBuffer.put(1, savePixel);
        }
        // Otherwise each chroma sample is read using the pixel stride and row stride, and written
        // as V then U, giving NV21 order.
        for (int row=0; row<height/2; row++) {
            for (int col=0; col<width/2; col++) {
                int vuPos = col * pixelSizeC + row * rowStride;
                dest[pos++] = vBuffer.get(vuPos);
                dest[pos++] = uBuffer.get(vuPos);
            }
        }
        return dest;
    }

    /**
     * Rotates an NV21 frame by 0, 90, 180 or 270 degrees into a new array of the same length. For
     * 0 the input array itself is returned, and any other angle throws.
     */
    private byte[] rotateYuv(byte[] data, int width, int height, int rotation) {
        if (rotation == 0) return data;
        if (rotation % 90 != 0 || rotation < 0 || rotation > 270) {
            throw new IllegalArgumentException("0 <= rotation < 360, rotation % 90 == 0");
        }

        byte[] output = new byte[data.length];
        final int frameSize = width * height;
        // 90 swaps the axes and flips x, 180 flips both axes, and 270 swaps the axes and flips y.
        final boolean swap = rotation % 180 != 0;
        final boolean flipx = rotation % 270 != 0;
        final boolean flipy = rotation >= 180;

        int nw = swap ? height : width;
        int nh = swap ? width : height;
        for (int j=0; j<height; j++) {
            for (int i=0; i<width; i++) {
                int yIn = j*width + i;
                // Each chroma pair covers a 2x2 pixel block: row j>>1 and the even column i & ~1
                // find the pair's first byte, and the second is at +1. The pair is copied again
                // for each of the block's four pixels.
                int uIn = frameSize + (j>>1) * width + (i & ~1);
                int vIn = uIn + 1;

                int wOut = swap ? j : i;
                int hOut = swap ? i : j;
                if (flipx) wOut = nw -wOut -1;
                if (flipy) hOut = nh -hOut -1;

                int yOut = hOut * nw + wOut;
                // Output chroma rows use the new width nw as their length.
                int uOut = frameSize + (hOut >> 1) * nw + (wOut & ~1);
                int vOut = uOut + 1;

                output[yOut] = (byte)(0xff & data[yIn]);
                output[uOut] = (byte)(0xff & data[uIn]);
                output[vOut] = (byte)(0xff & data[vIn]);
            }
        }

        return output;
    }

    /**
     * quitSafely lets queued callbacks finish first; the fields are cleared only if join completes
     * without an interrupt.
     */
    private void stopHandlerThread() {
        if(handlerThread != null) {
            handlerThread.quitSafely();
            try {
                handlerThread.join();
                handlerThread = null;
                handler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void updateCamera(Camera tmpCam) {
        int preRotation = 0;
        Logger.info(getClass().getSimpleName(), "updateCamera pausedSystemTime : " + pausedTime);
        // The timestamp adjustment runs only while pausedTime is positive. timeScale / 1000 is integer division, giving 90
        // or 1 ticks per ms. A 2000 ms pause at 90000 advances frameTimestamp by 180000.
        if (pausedTime > 0) {
            frameTimestamp += (System.currentTimeMillis() - pausedTime) * (this.timeScale / 1000);
            this.lastFrameTime = System.currentTimeMillis();
        }
        // The encoder is resized to the controller's unrotated video size, while the frame width
        // and height below are swapped for 90 and 270.
        if (this.nextReceiver instanceof VideoEncoder) ((VideoEncoder) this.nextReceiver).updateVideoSize(this.controller.getVideoWidth(), this.controller.getVideoHeight());
        preRotation = this.controller.getCameraRotation();
        if(preRotation == 90 || preRotation == 270) {
            frameHeight = this.controller.getVideoWidth();
            frameWidth = this.controller.getVideoHeight();
            frameRect = new Rect(0, 0, this.frameHeight, this.frameWidth);
        } else {
            frameHeight = this.controller.getVideoHeight();
            frameWidth = this.controller.getVideoWidth();
            frameRect = new Rect(0, 0, this.frameWidth, this.frameHeight);
        }
        rotation = this.controller.getCameraRotation();
    }

    @Override
    public Map prepare(Map parameters) {

        // The next receiver is skipped only when frames arrive pre-encoded and videoEncodingType
        // is 1. In either case, type 1 creates the jpegStream that imageListener reuses and stop
        // closes.
        if (nextReceiver != null && (preEncoded == false || this.controller.videoEncodingType != 1)) {
            nextReceiver.prepare(parameters);
        }

        if (this.controller.videoEncodingType == 1) {
            jpegStream = new ByteArrayOutputStream();
        }

        return parameters;
    }

    @Override
    public void receive(byte[] data, int off, int len, long frameTimestamp, int frameType, Object nonDataArg) {
        if (nextReceiver != null) {
            nextReceiver.receive(data, 0, len, frameTimestamp, frameType, nonDataArg);
        }
    }

    @Override
    public void release() {
        // nextReceiver must be non-null here unless the guard skips it.
        if (preEncoded == false || this.controller.videoEncodingType != 1) {
            nextReceiver.release();
        }
    }

    @Override
    public void start() {
        // Must run before frames arrive: timeScale drives every timestamp step and is also
        // published to the controller.
        timeScale = 1000;
        if (this.controller.videoEncodingType == 1 ||
                this.controller.videoEncodingType == 3) {
            timeScale = 90000;
        }
        this.controller.videoCaptureSampleRate = timeScale;

        if(imageReader != null) {
            startHandlerThread();
            imageReader.setOnImageAvailableListener(imageListener, handler);
        }

        // Timing restarts from zero on each start, so the first frame after it carries only the
        // controller's starting timestamp.
        this.lastFrameTime = 0;
        this.currentTime = 0;
        this.frameTimestamp = 0;
        this.currentTime = 0;
        this.pausedTime = 0;

        if (preEncoded == false || this.controller.videoEncodingType != 1) {
            nextReceiver.start();
        }
    }

    @Override
    public void stop() {
        this.frameTimestamp = 0;
        this.lastFrameTime = 0;
        this.currentTime = 0;
        this.pausedTime = 0;

        if(imageReader != null) {
            stopHandlerThread();
            imageReader.setOnImageAvailableListener(null, null);
        }

        if (preEncoded == false || this.controller.videoEncodingType != 1) {
            nextReceiver.stop();
        }

        if (this.controller.videoEncodingType == 1) {
            try {
                jpegStream.close();
            } catch (IOException e) {
                // Do nothing.
            }
        }
    }

    public ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image img = reader.acquireNextImage();

            byte[] yuvImg = imageToYuv(img);
            // Rotation is read from the controller for each frame, not from the rotation field.
            byte[] rYuvImg = rotateYuv(yuvImg, img.getWidth(), img.getHeight(), controller.getCameraRotation());
            // Closed right after conversion, which hands the image back to the reader before the
            // slower work below.
            img.close();
            if (rYuvImg != null && rYuvImg.length > 0) {
                currentTime = System.currentTimeMillis();

                // A send rate of 0 drops every frame and prevents the division by zero below.
                if (controller.getSendFps() == 0) {
                    return;
                }

                // Drop frames that arrive faster than the configured send rate.
                if (currentTime - lastFrameTime < 1000 / controller.getSendFps() - 20) {
                    return;
                }

                if (Statistics.enabled) {
                    statistics.updateStatistics(1251, null);
                }
                if (controller.getOnCaptureDataReceivedListener() != null) {
                    // The capture listener gets the rotated NV21 frame, before any JPEG
                    // compression, with the starting timestamp added.
                    controller.getOnCaptureDataReceivedListener().onCaptureDataReceived(
                            2,
                            1,
                            rYuvImg,
                            0,
                            rYuvImg.length,
                            frameTimestamp + controller.getVideoStartingTimestamp());

                }
            } else {
                return;
            }

            try {
                if (controller.videoEncodingType == 1) {
                    if (!Config.supportJPEGPreview) {
                        YuvImage im = null;
                        // Both branches compress the same frameRect; they differ only in the width
                        // and height order passed to YuvImage.
                        if(rotation == 90 || rotation == 270){
                            im = new YuvImage(rYuvImg, ImageFormat.NV21, frameHeight, frameWidth, null);
                            jpegStream.reset();
                            im.compressToJpeg(frameRect, Config.jpegQuality, jpegStream);
                        }else {
                            im = new YuvImage(rYuvImg, ImageFormat.NV21, frameWidth, frameHeight, null);
                            jpegStream.reset();
                            im.compressToJpeg(frameRect, Config.jpegQuality, jpegStream);
                        }

                        // From here on rYuvImg holds JPEG bytes, and those are what the encoded
                        // listener and receive get.
                        rYuvImg = jpegStream.toByteArray();
                    }
                    if (controller.getOnCaptureDataEncodedListener() != null) {
                        // Unlike the capture listener and receive, this listener gets the relative
                        // frameTimestamp without the starting timestamp.
                        controller.getOnCaptureDataEncodedListener().onCaptureDataEncoded(
                                2,
                                rYuvImg,
                                0,
                                rYuvImg.length,
                                frameTimestamp);
                    }
                }

                long current = controller.getVideoStartingTimestamp();

                // currentTime, the wall-clock milliseconds of this frame, is passed as the
                // non-data argument.
                receive(rYuvImg, 0, rYuvImg.length, current + frameTimestamp, 776, currentTime);

                // On the first frame the next timestamp is one frame period: at 90000 and 30 fps
                // that is 3000, and rates below 1 count as 1. After that it advances by elapsed
                // milliseconds times ticks per millisecond, so 33 ms at 90000 adds 33 * 90 = 2970.
                if (lastFrameTime == 0) {
                    frameTimestamp = timeScale / (controller.getSendFps() < 1 ? 1 : (int) controller.getSendFps());
                } else {
                    frameTimestamp +=((currentTime - lastFrameTime) * (timeScale / 1000));
                }
                // Stores the absolute timestamp that the next frame will carry.
                controller.lastVideoCaptureTimeStamp = current + frameTimestamp;
                lastFrameTime = currentTime;

            } catch (Exception e) {
                e.printStackTrace();
                if (Logger.isErrorEnabled()) {
                    Logger.error(getClass().getSimpleName(), getClass().getSimpleName(), e);
                }
            }
        }
    };
}
