/*
 * Receives encoded audio packets, splits them into codec frames on a ReceiverQueue, and decodes
 * them on its own worker thread before sending raw audio downstream. prepare picks a codec
 * sub-decoder from encodedAudioType and sets the frame sizes and packet duration; receive fills
 * the queue; run drains it through the sub-decoder's decodeFrame; stop interrupts and joins the
 * thread. prepare must run before start or receive, because it creates the queue. AACDecoder and
 * AMRDecoder extend this class, overriding prepare, decodeFrame and release and keeping their
 * native pointer in handle. Unless childManaged is set, the lifecycle calls are forwarded to
 * downstream.
 */
package com.zalmemex.tblock.poa.codec;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.media.core.AbstractReceiver;
import com.zalmemex.tblock.media.core.AudioFrame;
import com.zalmemex.tblock.media.core.ReceiverQueue;
import com.zalmemex.tblock.media.core.Statistics;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.exception.CodecException;

import java.util.Arrays;
import java.util.Map;

public class AudioDecoder extends AbstractReceiver implements Runnable {

    AbstractReceiver downstream = null;

    Thread workerThread = null;
    /**
     * Native decoder pointer used by subclasses; 0 means none.
     */
    protected long handle = 0;
    /**
     * Written by pause and resume from other threads and read by the worker loop, hence volatile.
     */
    protected volatile boolean paused = false;

    /**
     * Packet duration in ms; 0 means each received payload is queued as a single frame without
     * splitting.
     */
    private int ptime = 0;
    /**
     * When true, downstream's prepare, start, stop and release are left to another owner.
     */
    private boolean childManaged = false;

    int frameDuration = 20;
    /**
     * Encoded bytes per frame; it stays -1 after construction unless prepare selects AMR, Speex or
     * G.711.
     */
    int frameSize = -1;
    byte[] silenceBuffer = null;

    private AudioDecoder subDecoder;

    /**
     * Holds decoded bytes between frames in run. It grows with Arrays.copyOf when a frame would
     * overflow it and is emptied by stop.
     */
    byte pendingBuffer[] = new byte[1024 * 40];
    int pendingLength = 0;

    int encodedAudioType;

    public long lastTimestamp;

    int sampleRate = 8000;
    int frameBytes=20;
    int frameStride = 160;
    /**
     * Timestamp step in samples between frames split from one packet; prepare sets it to 20 ms
     * worth, which is 160 at 8000 Hz.
     */
    int samplesPerFrame = 160;


    AudioDecoder() { }
    public AudioDecoder(AbstractReceiver downstream, Controller controller, boolean childManaged) {
        super(controller);

        if(Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()+":: AudioDecoder ");

        this.downstream = downstream;
        this.childManaged = childManaged;

    }
    public void setDownstream(AbstractReceiver receiver){
        this.downstream = receiver;
    }

    public byte[] decodeFrame(AudioFrame encodedAudioData){
        return null;
    }

    @Override
    public Map prepare(Map param) {
        if(Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), "prepare ");

        ptime = 0;

        // A missing encodedAudioType makes this unboxing throw NullPointerException.
        encodedAudioType = (int)param.get("encodedAudioType");
        Logger.debug(getClass().getSimpleName(), "[AudioDecoder] encodedAudioType : " + encodedAudioType);

        if(param.get("audioSampleRate") != null) {
            sampleRate = (int) param.get("audioSampleRate");
        }

        samplesPerFrame = sampleRate/50;

        if(encodedAudioType == 3) { // AMR
            frameDuration = 20;
            frameSize = 32;
            silenceBuffer = new byte[frameSize];

            subDecoder = new AMRDecoder();

            if(param.get("ptime") != null) {
                ptime = (int) param.get("ptime");
            }

            // With ptime 20, each AMR packet holds 20 / 20 = 1 frame of 32 bytes.
            if(ptime == 0) ptime = 20;
        }
        else if(encodedAudioType == 2) { // MP3
            subDecoder = new CFMP3Dec();
            // A ptime of 0 makes receive queue each MP3 payload whole.
            ptime = 0;

        }
        else if( encodedAudioType == 4) { // iLBC
            frameDuration = 20;
            subDecoder = new ILBCDecoder();
        }
        else if( encodedAudioType == 5 ){ // Speex
            // The Speex frame size comes from FrameModes for the sample rate and also sets the
            // length of the silence marker.
            frameBytes = FrameModes.getFrameBits(sampleRate);
            frameStride = FrameModes.getBytesPerFrame(sampleRate)/2;
            frameDuration = 20;
            frameSize = frameBytes;
            silenceBuffer = new byte[frameSize];
            subDecoder = new SpeexDecoder();

            if(param.get("ptime") != null)
                ptime = (int)param.get("ptime");
            // With echo messaging on, ptime is forced to 0 so that payloads are queued unsplit.
            if ( !controller.enableEchoMessaging ) {
                if ( ptime == 0 ) ptime = 20;
            } else {
                ptime = 0;
            }
        }
        else if(encodedAudioType == 6) { // G.711
            frameDuration = 5;
            // Each frame covers 5 ms, so the timestamp step per frame is 5 ms of samples.
            samplesPerFrame = sampleRate * frameDuration / 1000;
            // At 8000 Hz, a ptime of 20 means 20 / 5 = 4 frames of 40 bytes, which is a 160-byte
            // packet with timestamps 40 samples apart.
            frameSize = 40;
            silenceBuffer = new byte[frameSize];
            subDecoder = new G711Decoder();

            if(param.get("ptime")!= null)
                ptime = (int)param.get("ptime");
            else
                ptime = 0;
        }
        else if(encodedAudioType == 1) { // AAC
            frameDuration = 20;
            subDecoder = new AACDecoder();
        }

        // A type outside 1 to 6 leaves subDecoder as it was, which is null after construction or
        // release, and this call then throws NullPointerException.
        subDecoder.prepare(param);

        // A fresh queue is made on every prepare; receive and start rely on it existing.
        queue = new ReceiverQueue();

        if (childManaged == false && downstream != null )
            downstream.prepare(param);

        if(Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), "prepare :encodedAudioType="+encodedAudioType+": ptime="+ptime);

        return null;
    }

    @Override
    public void receive(byte[] data, int offset, int length, long timestamp, int dataType, Object obj) {

        // report the current decoder queue size
        if (Statistics.enabled)
            statistics.updateStatistics(1204, queue.size());

        // Defaults to 1 and is replaced by an Integer obj; it is passed only to PlayerController
        // listeners.
        int streamType = 1;

        if(obj != null && obj instanceof Integer){
            streamType = (int)obj;
        }

        if (ptime != 0) {
            // For example, AMR with ptime 60 expects 60 / 20 = 3 frames, 96 bytes in all. The size
            // is measured from offset to the end of data, not from length.
            int rawFrameCount = ptime / frameDuration;
            int amountToRead = rawFrameCount * (frameSize);

            // payload size does not match the expected frames: split it frame by frame, 2 zero bytes mark silence
            while ((data.length - offset) != amountToRead) {

                // The loop body ends in return, so this runs at most once per packet. For example,
                // AMR with ptime 40 and 34 bytes gives a 2-byte silence frame, then a 32-byte
                // frame at timestamp + 160. A frame that does not fit stops the split.
                for (int f = 0; f < rawFrameCount; ++f) {
                    if (data.length - offset < 2) {
                        break;
                    }
                    if (data[offset] == 0 && data[offset + 1] == 0) {
                        queue.add(new AudioFrame(null, 0, 2, 779, timestamp + samplesPerFrame*f, null));
                        offset += 2;
                    } else {
                        if (data.length - offset < frameSize) {
                            break;
                        }
                        if(controller.getOnTrackDataReceivedListener() != null) {

                            // PlayerController listeners get the stream type as an extra argument.
                            if(controller instanceof PlayerController) {
                                controller.getOnTrackDataReceivedListener().onTrackDataReceived(1, data, offset, frameSize, timestamp+(samplesPerFrame*f), streamType);
                            } else {
                                controller.getOnTrackDataReceivedListener().onTrackDataReceived(1, data, offset, frameSize, timestamp + (samplesPerFrame * f));
                            }
                        }
                        queue.add(new AudioFrame(data, offset, frameSize, dataType, timestamp + samplesPerFrame*f, null));
                        offset += frameSize;
                    }
                }
                return;
            }

            // On an exact size, frame f starts at offset + f * frameSize and its timestamp moves
            // by samplesPerFrame for each frame.
            for (int f = 0; f < rawFrameCount; ++f) {
                if(controller.getOnTrackDataReceivedListener() != null) {
                    if(controller instanceof PlayerController) {
                        controller.getOnTrackDataReceivedListener().onTrackDataReceived(1, data, offset + (f * frameSize), frameSize, timestamp+(samplesPerFrame*f), streamType);
                    }else{
                        controller.getOnTrackDataReceivedListener().onTrackDataReceived(1, data, offset + (f * frameSize), frameSize, timestamp+(samplesPerFrame*f));
                    }
                }
                queue.add(new AudioFrame(data, offset + (f * frameSize), frameSize, dataType, timestamp + (samplesPerFrame*f), null));
            }

        }
        else {
            // For a VAD source, a payload that is not exactly one frame is replaced by one silence
            // frame with no data.
            if(controller.isVadEnabledSource() && ( frameSize != (data.length - offset) )) {
                queue.add(new AudioFrame(null, 0, silenceBuffer.length, 779, timestamp, null));
            }
            else
            {
                if(controller.getOnTrackDataReceivedListener() != null) {
                    if(controller instanceof PlayerController) {
                        controller.getOnTrackDataReceivedListener().onTrackDataReceived(1, data, offset, length, timestamp, streamType);
                    } else {
                        controller.getOnTrackDataReceivedListener().onTrackDataReceived(1, data, offset, length, timestamp);
                    }
                }
                // Otherwise the whole payload, sized by the length parameter, becomes one frame.
                queue.add(new AudioFrame(data, offset, length, dataType, timestamp, null));
            }
        }
    }

    @Override
    public void release() {

        if(Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()+":: release");

        if(downstream != null && childManaged == false) {
            downstream.release();
        }
        // Frees the sub-decoder's native resources; a worker that is still running interrupts
        // itself at its next frame that needs decoding.
        if(subDecoder != null){
            subDecoder.release();
            subDecoder = null;
        }
        downstream = null;
    }

    @Override
    public void run() {
        if(Logger.isDebugEnabled())
            Logger.debug("AudioDecoder", "AudioDecoder :: run ");
        if (controller != null)
            notifyReceiverStarted(this.getClass().getName());
        try {

            // The loop ends on an interrupt from stop, on a null queue entry, or once subDecoder
            // has been released.
            while (Thread.currentThread().isInterrupted() == false) {

                AudioFrame encodedAudioData = queue.take();

                if (encodedAudioData != null) {

                    long startTime = System.currentTimeMillis();

                    byte[] rawData = null;

                    // An empty frame is forwarded as type 775 without decoding, even while paused,
                    // and does not update lastTimestamp.
                    if (encodedAudioData.length == 0) {
                        downstream.receive(encodedAudioData.data, 0, encodedAudioData.length, encodedAudioData.timeStamp, 775, null);
                        continue;
                    } else {
                        lastTimestamp = encodedAudioData.timeStamp;
                    }

                    // silence frames are passed on without decoding
                    if (encodedAudioData.dataType == 779) {
                        if (paused == false) {
                            if(downstream != null) downstream.receive(null, 0, encodedAudioData.length, encodedAudioData.timeStamp, encodedAudioData.dataType, null);
                        }
                        continue;
                    }

                    // The field is read once into a local, so a release on another thread between
                    // the check and the call cannot null it.
                    AudioDecoder decoder = subDecoder;
                    if(decoder != null) {
                        rawData = decoder.decodeFrame(encodedAudioData);
                    }
                    else
                    {
                        Thread.currentThread().interrupt();
                    }

                    // While paused, decoded output is dropped rather than buffered, though the
                    // queue keeps draining.
                    if (rawData != null && rawData.length > 0 && !paused) {
                        if (pendingLength + rawData.length > pendingBuffer.length) {
                            pendingBuffer = Arrays.copyOf(pendingBuffer, pendingLength + rawData.length);
                        }
                        System.arraycopy(rawData, 0, pendingBuffer, pendingLength, rawData.length);
                        pendingLength += rawData.length;

                        // Whole chunks of the current frame's size are sent. For example, 100
                        // leftover bytes plus a 320-byte frame give 420 / 320 = 1 chunk, with 100
                        // bytes kept. Each chunk carries this frame's timestamp.
                        int nCount = pendingLength / rawData.length;

                        for (int i = 0; i < nCount; i++) {
                            byte[] raw = new byte[rawData.length];
                            System.arraycopy(pendingBuffer, 0 + (rawData.length * i), raw, 0, rawData.length);

                            if(downstream != null) downstream.receive(raw, 0, rawData.length, encodedAudioData.timeStamp, encodedAudioData.dataType, null);

                            // report the decode time
                            if (Statistics.enabled)
                                statistics.updateStatistics(1202, (int)(System.currentTimeMillis() - startTime));
                        }

                        // The remainder is moved to the front so that the next frame appends after
                        // it.
                        int left = pendingLength - (rawData.length * nCount);

                        if(left > 0) {
                            System.arraycopy(pendingBuffer, 0 + (rawData.length*nCount), pendingBuffer, 0, left);
                        }

                        pendingLength = left;
                    }
                } else {
                    Thread.currentThread().interrupt();
                }
            }

        } catch (Exception ex) {
            if(Logger.isErrorEnabled())
                Logger.error(getClass().getSimpleName(), getClass().getSimpleName()+":: interrupted??? :"+ ex.getMessage(), ex);
            // InterruptedException ends the thread quietly; any other exception, including one
            // from decodeFrame or downstream, is reported to the controller as E0023.
            if (ex instanceof InterruptedException == false) {
                try {
                    if (controller != null)
                        controller.onError(new CodecException(new ErrorObject("E0023", "Audio Decoder thread died"), ex));
                } catch (Exception ex2) {

                    if(Logger.isErrorEnabled())
                        Logger.error(getClass().getSimpleName(), Thread.currentThread().getName()+" : "+getClass().getSimpleName()+":: "+ex2.getMessage(), ex2);

                }
            }
        }
        if (controller != null)
            notifyReceiverStopped(this.getClass().getName());

        if(Logger.isDebugEnabled())
            Logger.debug("AudioDecoder", "AudioDecoder :: run end");
    }

    @Override
    public void start() {
        if(Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()+":: start");

        // Drops frames queued while the decoder was stopped.
        queue.clear();

        // Downstream is started before the worker thread that feeds it.
        if(downstream != null && childManaged == false) {
            downstream.start();
        }

        // Each start creates a new thread, since a finished Thread cannot be started again.
        workerThread = new Thread(this, getClass().getSimpleName()+"_Thread");
        workerThread.start();
    }

    @Override
    public void stop() {
        if(Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()+":: stop");

        if( workerThread != null && true == workerThread.isAlive() ) {

            workerThread.interrupt();
            try {
                // Waiting for the worker to exit keeps it away from the queue and pendingBuffer
                // while they are reset below. If this wait is itself interrupted, stop carries on
                // anyway.
                workerThread.join();
            } catch ( InterruptedException e ) {
                if( Logger.isWarnEnabled() ) {
                    e.printStackTrace();
                }
            }
            if(Logger.isDebugEnabled())
                Logger.debug(getClass().getSimpleName(), "interrupt called :" + workerThread.isInterrupted() + " : "
                    + workerThread.getState());
        }

        if( queue != null )
            queue.clear();

        if(subDecoder != null)
            subDecoder.stop();

        if(downstream !=  null && childManaged == false ) {
            downstream.stop();
        }

        // Leftover decoded bytes are discarded so that a restart begins with an empty buffer.
        pendingLength = 0;
        workerThread = null;
    }

    public void resume() {
        paused = false;
    }

    /**
     * While paused, decoded audio and silence frames are dropped but the queue is still drained.
     */
    public void pause() {
        paused = true;
    }

    public int getFrameDuration() {
        return frameDuration;
    }

}
