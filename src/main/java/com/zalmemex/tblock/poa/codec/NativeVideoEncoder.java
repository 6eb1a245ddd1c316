/*
 * Encodes raw camera frames to H.264 or MPEG-4 video with the Android MediaCodec encoder and
 * passes the compressed output to a receiver and to the controller's encoded-data listener.
 * prepare must run first: it picks the MIME type from the controller's encoding type, configures
 * the codec (falling back from semi-planar to planar input with a color converter), starts it and
 * allocates the buffers that processFrame, acquireInputIndex and getExtraConfig share. Callers get
 * an input index from acquireInputIndex and hand it to processFrame, which queues one frame and
 * polls once for output. The SPS and PPS are captured either by getExtraConfig or from the first
 * output seen in processFrame, and release tears everything down.
 */
package com.zalmemex.tblock.poa.codec;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.media.core.AbstractReceiver;
import com.zalmemex.tblock.media.core.AudioFrame;
import com.zalmemex.tblock.media.core.DeviceCharacteristicHandler;
import com.zalmemex.tblock.media.core.Statistics;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.CodecException;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.tools.TFT;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class NativeVideoEncoder extends VideoEncoder {
    /**
     * Created once in prepare and reused by later prepare calls while non-null; release sets it
     * back to null.
     */
    MediaCodec codec = null;

    public String mimeType = "";
    public static String avcMimeType = "video/avc";
    final int invalidIndex = -1;

    /**
     * Buffer arrays from getInputBuffers and getOutputBuffers, indexed by the indices the codec
     * hands out; refreshed when the codec reports changed buffers or a changed format.
     */
    ByteBuffer[] inputBuffers = null;
    ByteBuffer[] outputBuffers = null;
    /**
     * scratchBuffer receives the color-converted frame and convertedBuffer holds the raw copy fed
     * to the converter; both are sized to the first input buffer's capacity.
     */
    ByteBuffer scratchBuffer = null;
    ByteBuffer convertedBuffer = null;
    MediaCodec.BufferInfo bufferInfo = null;

    /**
     * Both stay null until the codec's configuration output is parsed; while either is null,
     * processFrame treats the next output as configuration rather than a frame.
     */
    byte[] spsData = null;
    byte[] ppsData = null;


    FileOutputStream outputStream = null;
    PrintWriter logWriter = null;
    boolean started = false;
    int unusedCounter = 1;

    /**
     * Reused copy target for encoded output, sized to the first output buffer's capacity.
     */
    byte[] outputData = null;

    /**
     * Non-null only when frames must be converted from the camera's NV21 layout before encoding.
     */
    TFT colorConverter2 = null;

    /**
     * Number of encoded frames to drop once SPS and PPS are known; starting at 1 drops the first
     * frame.
     */
    int skipFrames = 1;

    public static String threeGppMimeType = "video/3gpp";

    public static String vp8MimeType = "video/x-vnd.on2.vp8";
    public static String mp4vMimeType = "video/mp4v-es";

    public NativeVideoEncoder(Controller controller) {
        this.controller = controller;
    }


    /**
     * Treats the value as a key-frame interval in frames at 30 fps and converts it to whole
     * seconds, never below 1: 60 gives 2, 45 gives 1, and 15 gives 0, which is raised to 1.
     */
    private int calcIFrameIntervalSec(int videoIFrameRate) {
        int changeIFrameIntervalToSec = videoIFrameRate / 30;

        if (changeIFrameIntervalToSec <= 0) {
            changeIFrameIntervalToSec = 1;
        }

        Logger.debug(getClass().getSimpleName(), "changeIFrameIntervalToSec : " + changeIFrameIntervalToSec);

        return changeIFrameIntervalToSec;
    }


    /**
     * Queues one raw frame and then polls once, without waiting, for encoded output. It returns
     * the output index or a negative MediaCodec status such as INFO_TRY_AGAIN_LATER, so one call
     * may emit nothing, or output from an earlier frame.
     */
    @Override
    protected int processFrame(int inputBufferIndex, AudioFrame pcmAudioFrame, AbstractReceiver receiver) {

        long start = System.currentTimeMillis();

        // A negative index or missing data skips queuing, but output is still polled so pending
        // output keeps draining.
        if (inputBufferIndex >= 0 && pcmAudioFrame.data != null) {
            int size = pcmAudioFrame.data.length;
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.position(0);

            // The frame is copied into a direct buffer, converted into scratchBuffer, then copied
            // into the input slot; the size is unchanged because both YUV420 layouts use the same
            // number of bytes.
            if (colorConverter2 != null) {

                convertedBuffer.clear();
                convertedBuffer.position(0);

                convertedBuffer.put(pcmAudioFrame.data, 0, size);


                    colorConverter2.transformByteBuffers(convertedBuffer, size,
                            scratchBuffer, size);


                    inputBuffer.put(scratchBuffer.array(), 0, size);

            } else {
                    inputBuffer.put(pcmAudioFrame.data, 0, size);

            }
            // The timestamp is multiplied by 10 to form the presentation time, and the output side
            // divides by 10, so a frame stamped 1234 goes in as 12340 and comes back as 1234.
            codec.queueInputBuffer(inputBufferIndex, 0, size, pcmAudioFrame.timeStamp * 10L, 0);
        }


        // A timeout of 0 makes this return at once instead of waiting for output.
        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);

        if (outputBufferIndex >= 0) {

            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

            outputBuffer.get(outputData, 0, bufferInfo.size);

            if (this.spsData != null && this.ppsData != null) {
                // configData is sent once, before the first frame, without its first 4 bytes (the
                // leading start code), stamped with the controller's starting video timestamp.
                if (!configSent) {
                    configSent = true;
                    if (receiver != null && configData != null)
                        receiver.receive(configData, 0 + 4, configData.length - 4,
                                0 + controller.getVideoStartingTimestamp(), pcmAudioFrame.dataType, pcmAudioFrame.extra);
                }
                long time = bufferInfo.presentationTimeUs;
                time = time / 10;
                // An output time of 0 is replaced by the starting timestamp, so the first frame is
                // not stamped zero.
                if (time == 0) {
                    time += controller.getVideoStartingTimestamp();
                }

                int videoOffset = 0;
                // For H.264 (type 3) the receiver gets each frame without its 4-byte start code,
                // while the listener still gets the full buffer.
                if (controller.videoEncodingType == 3) {
                    videoOffset = 4;
                }

                if (skipFrames > 0) {
                    skipFrames--;
                } else {

                    if (receiver != null) {
                        receiver.receive(outputData, 0 + videoOffset, bufferInfo.size - videoOffset,
                                time, pcmAudioFrame.dataType, pcmAudioFrame.extra);
                    }
                    if (controller.getOnCaptureDataEncodedListener() != null) {
                        controller.getOnCaptureDataEncodedListener().onCaptureDataEncoded(2, outputData, 0, bufferInfo.size, time);
                    }
                }

            } else {
                // This output is codec configuration laid out as start code, SPS, start code, PPS.
                // getInt skips the first start code and the loop reads until the next 00 00 00 01,
                // leaving the position just past it. Example: size 30 with the second start code
                // at 16..19 gives offset1 20, spsData bytes 4..15 (20 - 8 = 12) and ppsData bytes
                // 20..29.
                ByteBuffer buffer = ByteBuffer.wrap(outputData, 0, bufferInfo.size);
                buffer.getInt();
                // skip to the next 00 00 00 01 start code
                while (buffer.get() != 0 || buffer.get() != 0 || buffer.get() != 0
                        || buffer.get() != 1) {

                }
                int offset1 = buffer.position();
                this.spsData = new byte[offset1 - 8];
                System.arraycopy(outputData, 4, this.spsData, 0, this.spsData.length);
                this.ppsData = new byte[bufferInfo.size - offset1];
                System.arraycopy(outputData, offset1, this.ppsData, 0, this.ppsData.length);
                // The configuration buffer goes out whole, with the codec's raw presentation time,
                // not divided by 10.
                long time = bufferInfo.presentationTimeUs;
                if (receiver != null)
                    receiver.receive(buffer.array(), 0, bufferInfo.size, time, pcmAudioFrame.dataType, pcmAudioFrame.extra);
                if (controller.getOnCaptureDataEncodedListener() != null) {
                    controller.getOnCaptureDataEncodedListener().onCaptureDataEncoded(2, buffer.array(), 0, bufferInfo.size, time);
                }
            }

            // Releasing the index returns the buffer to the codec; without it the codec runs out
            // of output buffers.
            outputBuffer.clear();
            outputBuffer.position(0);
            codec.releaseOutputBuffer(outputBufferIndex, false);

        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Logger.error(getClass().getSimpleName(), "encoder outputBufferIndex - INFO_OUTPUT_BUFFERS_CHANGED");
            // Indices now refer to the new array, so the old one must not be used.
            outputBuffers = codec.getOutputBuffers();
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat outputFormat = codec.getOutputFormat();
            Logger.error(getClass().getSimpleName(), "encoder outputBufferIndex - INFO_OUTPUT_FORMAT_CHANGED format : "
                    + outputFormat);
            // After a format change both arrays are fetched again before any further index is
            // used.
            inputBuffers = codec.getInputBuffers();

            outputBuffers = codec.getOutputBuffers();
        }
        // Elapsed milliseconds for this call are recorded only when statistics are enabled.
        if(Statistics.enabled)
            statistics.updateStatistics(1253, (int)(System.currentTimeMillis() - start));

        return outputBufferIndex;
    }


    /**
     * Configures and starts the encoder from controller settings; param is not read and the result
     * is always null.
     */
    @Override
    public Map prepare(Map param) {

        try {

            // Type 3 selects H.264 and type 2 MPEG-4; any other type is thrown before a codec is
            // created.
            if (controller.videoEncodingType == 3) {
                this.mimeType = avcMimeType;
            } else if (controller.videoEncodingType == 2) {
                this.mimeType = mp4vMimeType;
            } else {
                CodecException error = new CodecException(new ErrorObject(
                        "E0016", "VideoEncoder prepare fail unsupported codec."));
                throw error;

            }

            try {
                // A codec kept from an earlier prepare is reconfigured rather than recreated.
                if (codec == null) {
                    codec = MediaCodec.createEncoderByType(this.mimeType);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new PoaException(new ErrorObject("E0030", e.toString()));
            }

            int width = controller.getVideoWidth();
            int height = controller.getVideoHeight();
            MediaFormat format = MediaFormat.createVideoFormat(mimeType, width,
                    height);
            format.setInteger(MediaFormat.KEY_BIT_RATE, controller.getVideoBitrate());
            // The send rate is cast to int, and anything below 1 (for example 0.5, which becomes
            // 0) is sent as 1.
            format.setInteger(MediaFormat.KEY_FRAME_RATE, (int) controller.getSendFps() <= 0 ? 1 : (int) controller.getSendFps());
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, calcIFrameIntervalSec(controller.getVideoIFrameRate()));

            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            try {
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // The converter is set up only for an NV21 camera preview, turning its VU chroma
                // order into NV12's UV order; other preview formats are queued unchanged.
                if (DeviceCharacteristicHandler
                        .getPreviewFormat() == ImageFormat.NV21) {
                    this.colorConverter2 = new TFT(TFT.MODE_VIDEO);

                    Map converterParams = new HashMap();
                    converterParams.put("videoWidth",
                            width + "");
                    converterParams.put("videoHeight",
                            height + "");
                    converterParams.put("inColorSpace",
                            TFT.COLOR_SPACE_NV21);
                    converterParams.put("outColorSpace", TFT.COLOR_SPACE_NV12);
                    this.colorConverter2.prepare(converterParams);

                }
            } catch (Exception e) {
                // In the planar fallback a converter from NV21 to I420 is always created, whatever
                // the preview format.
                e.printStackTrace();
                try {
                    // fall back to planar YUV420 when semi-planar is rejected
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                    this.colorConverter2 = new TFT(TFT.MODE_VIDEO);

                    Map converterParams = new HashMap();
                    converterParams.put("videoWidth",
                            width + "");
                    converterParams.put("videoHeight",
                            height + "");
                    converterParams.put("inColorSpace",
                            TFT.COLOR_SPACE_NV21);
                    converterParams.put("outColorSpace",
                            TFT.COLOR_SPACE_I420);
                    this.colorConverter2.prepare(converterParams);

                } catch (Exception e1) {
                    e1.printStackTrace();
                    throw new PoaException(new ErrorObject("E0030", e1.toString()));
                }

            }
            Logger.debug(getClass().getSimpleName(), "NativeEncoder format : "
                    + format + " Config.cameraRotation : "
                    + controller.getCameraRotation());
            // Buffers can only be fetched after start, so start comes before the allocations
            // below.
            codec.start();
            // The null checks keep arrays from an earlier prepare; release clears them so the next
            // prepare allocates fresh ones.
            if (inputBuffers == null)
                inputBuffers = codec.getInputBuffers();

            if (outputBuffers == null)
                outputBuffers = codec.getOutputBuffers();

            if (scratchBuffer == null)
                scratchBuffer = ByteBuffer.allocateDirect(inputBuffers[0].capacity());
            if (convertedBuffer == null)
                convertedBuffer = ByteBuffer.allocateDirect(inputBuffers[0].capacity());

            if (bufferInfo == null)
                bufferInfo = new MediaCodec.BufferInfo();

            if (outputData == null)
                outputData = new byte[outputBuffers[0].capacity()];

        } catch (Exception e) {
            e.printStackTrace();
            // A failed prepare reaches the caller; anything other than a PoaException is E0030.
            throw e instanceof PoaException ? (PoaException) e : new CodecException(new ErrorObject("E0030", "VideoEncoder prepare failed : " + e), e);
        }

        return null;
    }

    /**
     * Stops and frees the codec and drops the buffers and converter so a later prepare builds new
     * ones; a second call finds the codec null and skips it.
     */
    @Override
    public void release() {
        Logger.debug(this.getClass().getSimpleName(), "nativeEncoder release");
        if (codec != null) {

            try {
                // On one device model, matched by Build.MODEL, stop is skipped and only release is
                // called. An exception here is swallowed, printed only when warn logging is on,
                // and leaves codec non-null.
                if (!Build.MODEL.equals("LM-V500N")) {
                    codec.stop();
                }
                codec.release();
                codec = null;
            } catch (Exception e) {
                if (Logger.isWarnEnabled()) {
                    e.printStackTrace();
                }
            }

        }

        outputBuffers = null;
        inputBuffers = null;
        bufferInfo = null;
        outputData = null;
        scratchBuffer = null;

        if (colorConverter2 != null) {
            colorConverter2.release();
            colorConverter2 = null;
        }
    }

    /**
     * A timeout of -1 blocks until an input slot frees up; with no codec it returns -1, which
     * processFrame treats as nothing to queue.
     */
    @Override
    protected int acquireInputIndex() {
        if (codec != null) {
            return codec.dequeueInputBuffer(-1);
        }

        return -1;
    }

    /**
     * Return a value to provide the video decoder with configuration data.
     * <p>
     * This implementation provides SPS, PPS.
     */
    @Override
    public String getExtraConfig() {
        Logger.debug(getClass().getSimpleName(), "getVideoDecoderConfiguration");

        // One YUV420 frame is width * height * 3/2 bytes: 640x480 gives 460800 zero bytes.
        int decodeInputLegth = controller.getVideoWidth() * controller.getVideoHeight() * 3/2;
        byte[] dummy = new byte[decodeInputLegth];

        // Each pass queues a blank frame and polls once; the loop ends only when the codec emits
        // output, whose first buffer is taken as the configuration.
        while (true) {
            int inputBufferIndex = acquireInputIndex();
            if (inputBufferIndex >= 0) {

                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];

                inputBuffer.clear();
                convertedBuffer.clear();
                convertedBuffer.position(0);
                convertedBuffer.put(dummy, 0, decodeInputLegth);

                codec.queueInputBuffer(inputBufferIndex, 0, decodeInputLegth, 0, 0);

            }
            int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (outputBufferIndex >= 0) {

                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

                outputBuffer.get(outputData, 0, bufferInfo.size);
                // configData keeps the whole first output; processFrame later sends it without its
                // first 4 bytes.
                configData = new byte[bufferInfo.size];
                System.arraycopy(outputData, 0, configData, 0, bufferInfo.size);

                ByteBuffer buffer = ByteBuffer.wrap(outputData, 0, bufferInfo.size);
                buffer.getInt();
                // skip to the next 00 00 00 01 start code
                while (buffer.get() != 0 || buffer.get() != 0 || buffer.get() != 0 || buffer.get() != 1) {

                }
                // Here spsData starts at byte 0 and so keeps the leading start code: with the
                // second start code at 16..19, offset1 is 20 and spsData holds bytes 0..15.
                int offset1 = buffer.position();
                spsData = new byte[offset1 - 4];
                System.arraycopy(outputData, 0, spsData, 0, spsData.length);

                ppsData = new byte[bufferInfo.size - offset1];
                System.arraycopy(outputData, offset1, ppsData, 0, ppsData.length);

                outputBuffer.clear();
                outputBuffer.position(0);

                codec.releaseOutputBuffer(outputBufferIndex, false);

                // Setting spsData and ppsData here also makes processFrame treat every later
                // output as a frame.
                if (spsData != null && ppsData != null) {

                    // The result has the form base64(SPS),base64(PPS).
                    String s = Util.encodeToBase64(spsData);
                    s += ",";
                    s += Util.encodeToBase64(ppsData);

                    return s;
                } else {
                    Logger.error(getClass().getSimpleName(), "sps or pps is null");
                    return "";
                }
            }
        }
    }

}
