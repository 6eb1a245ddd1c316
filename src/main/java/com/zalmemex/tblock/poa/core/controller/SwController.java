/*
 * Drives software playback of one media session: it builds a receiver engine for the data source
 * (an RTSP handler, an echo receiver or a generic RTP receiver), wires audio and video decoders to
 * their players, and runs a play thread that buffers, paces and renders frames. Control calls such
 * as prepare, start, pause, seekTo, stop and release move an integer state field through fixed
 * codes and send typed command messages to the engine through its receive method. Decoded frames
 * come back through receive, where type 769 goes to playAudio and type 770 to playVideo; audio
 * drives the playback clock when present, video otherwise. Both paths share wrap-around flags,
 * start anchors and a dummy-play history, and prepare must run before start because it creates the
 * locks, history and engine those paths use.
 */
package com.zalmemex.tblock.poa.core.controller;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.RtspSocketTimeoutSetter;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.TimeOutListener;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.rtp.RtspClient;
import com.zalmemex.tblock.poa.rtcp.RtcpMessageHandler;
import com.zalmemex.tblock.poa.codec.AudioDecoder;
import com.zalmemex.tblock.poa.codec.VideoDecoder;
import com.zalmemex.tblock.media.core.AudioInfo;
import com.zalmemex.tblock.media.core.ReceiverQueue;
import com.zalmemex.tblock.media.core.AudioPlayer;
import com.zalmemex.tblock.media.core.AvSynchronizer;
import com.zalmemex.tblock.media.core.StreamReceiver;
import com.zalmemex.tblock.media.core.AbstractPlayer;
import com.zalmemex.tblock.media.core.PGLSurfaceView;
import com.zalmemex.tblock.media.core.AbstractReceiver;
import com.zalmemex.tblock.media.core.Statistics;
import com.zalmemex.tblock.media.core.VideoPlayer;
import com.zalmemex.tblock.media.core.VideoInfo;
import com.zalmemex.tblock.media.core.AudioFrame;
import com.zalmemex.tblock.media.core.EchoReceiver;
import com.zalmemex.tblock.media.core.RtpReceiver;
import com.zalmemex.tblock.media.core.RtspPlaybackHandler;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.tools.TFT;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Runnable whose run method is the body of the play thread started by doStart; the state, queue,
 * players and listener fields it uses throughout come from PlayerController.
 */
public class SwController extends PlayerController implements Runnable {
    /**
     * Instance shared only through createDualSurface; create and createGlView always build a fresh
     * controller and never read or set this field.
     */
    private static SwController swInstance = null;
    private AbstractReceiver mediaEngine = null;
    private AudioDecoder audioDecoder = null;
    /**
     * Set by the prepare*Engine methods or setHasAudio, and read by the play, buffering and
     * end-of-stream paths to decide whether the audio clock or the video clock leads.
     */
    private boolean hasAudio = false;
    private boolean hasVideo = false;

    private int bufferingPercent = 0;
    /**
     * Set when playVideo or playAudio sees a timestamp below its player's last position;
     * adjustQueueForTimeStampWrap clears both once both are set.
     */
    private boolean videoWrapAround = false;
    private boolean audioWrapAround = false;
    AudioFrame currentAudioEntry = null;
    /**
     * Wall-clock milliseconds of dummy plays, appended by playDummyAudio and trimmed by playAudio;
     * it is created in prepare, so neither audio path may run before prepare.
     */
    private LinkedList dummyHistory;
    int consecutiveAudioPlays = 0;
    /**
     * Projected last timestamp in the clock of the leading player, filled by
     * calculateEstimatedLastTimeStamp and compared against frame timestamps by isLastPacket.
     */
    protected long estimatedLastTimeStamp = 0L;
    /**
     * Both locks are created fresh in prepare: videoCompleteLock lets
     * preprocessForSeekToBeforeStart wait for playVideo to finish a frame, and videoSyncLock is
     * handed to the synchronizer and woken before a seek.
     */
    Object videoCompleteLock = null;
    Object videoSyncLock = null;
    /**
     * True while playVideo handles a frame; volatile so another thread preparing a seek sees the
     * change, and it is read again under videoCompleteLock before that thread waits.
     */
    volatile boolean videoPlaying = false;
    /**
     * startSystemTime and startTimeStamp anchor video pacing; -1 means unset, and the next
     * playVideo call stores the wall clock and that frame's timestamp.
     */
    long startSystemTime;
    long startTimeStamp;
    /**
     * Audio timestamp that maps to startPlayBackSec; -1 means the next played audio frame becomes
     * the base, as after doStart or an audio wrap.
     */
    long baseTimeStamp;
    int dummyAudioPlayedCount = 0;
    long lastPlayTimeMillis = 0;
    long previousPlayTimeMillis = 0;
    Calendar playCalendar = null;
    protected float startPlayBackSec = 0.0f;
    int audioPlayedCount = 0;
    /**
     * Pixel buffer reused for bitmaps passed to the rendered-data listener; it is reallocated only
     * when the bitmap byte count changes and dropped by doStop.
     */
    ByteBuffer frameBuffer = null;
    int frameBufferSize = 0;
    /**
     * 视频同步
     */
    private AvSynchronizer frameSynchronizer;

    /**
     * 视频解码
     */
    private VideoDecoder videoDecoder = null;

    /**
     * 播放线程
     */
    protected Thread playThread = null;

    /**
     * The socketWriteTimeOutListener field initializer runs before this constructor body, so the
     * listener is already non-null when handed to the timeout setter. Each controller gets its own
     * RTSP client and controller queue, the queue that handleAudioQueue later takes from.
     */
    private SwController(SurfaceHolder playSurfaceHolder, Handler uiHandler) {
        super(uiHandler);

        this.setRtsp(new RtspClient());
        this.setUiMessageHandler(uiHandler);
        this.setPlaySurfaceHolder(playSurfaceHolder);
        this.queue = new ReceiverQueue();
        rtspSocketTimeoutSetter = new RtspSocketTimeoutSetter(this.getRtspSocketWriteTimeOut(), socketWriteTimeOutListener);
        this.getRtsp().setSocketTimeoutSetter(rtspSocketTimeoutSetter);
    }

    /**
     * Same setup as the single-surface constructor plus a second play surface and a preview
     * surface; the preview holder is switched to push-buffer type only when one is given.
     */
    private SwController(SurfaceHolder playSurfaceHolder, SurfaceHolder playSurfaceHolder2, SurfaceHolder previewSurfaceHolder, Handler uiHandler) {
        super(uiHandler);

        this.setRtsp(new RtspClient());
        this.setUiMessageHandler(uiHandler);
        this.setPlaySurfaceHolder(playSurfaceHolder);
        this.setPlaySurfaceHolder2(playSurfaceHolder2);
        this.setPreviewSurfaceHolder(previewSurfaceHolder);
        if (this.getPreviewSurfaceHolder() != null) {
            this.getPreviewSurfaceHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        this.queue = new ReceiverQueue();
        rtspSocketTimeoutSetter = new RtspSocketTimeoutSetter(getRtspSocketWriteTimeOut(), socketWriteTimeOutListener);
        getRtsp().setSocketTimeoutSetter(rtspSocketTimeoutSetter);
    }

    /**
     * Always returns a new controller, independent of the instance kept by createDualSurface.
     */
    public static SwController create(SurfaceHolder playSurfaceHolder, Handler uiHandler) {
        return new SwController(playSurfaceHolder, uiHandler);
    }

    /**
     * Lazily creates the shared instance; later calls rebind the UI handler and all three surfaces
     * on it rather than building a new one, so those callers share one RTSP client and queue.
     */
    public static SwController createDualSurface(SurfaceHolder playSurfaceHolder, SurfaceHolder playSurfaceHolder2, SurfaceHolder previewSurfaceHolder, Handler uiHandler) {
        if (swInstance == null) {
            swInstance = new SwController(playSurfaceHolder, playSurfaceHolder2, previewSurfaceHolder, uiHandler);
        } else {
            swInstance.setUiMessageHandler(uiHandler);
            swInstance.setPlaySurfaceHolder(playSurfaceHolder);
            swInstance.setPlaySurfaceHolder2(playSurfaceHolder2);
            swInstance.setPreviewSurfaceHolder(previewSurfaceHolder);
            if (swInstance.getPreviewSurfaceHolder() != null) {
                swInstance.getPreviewSurfaceHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
        }
        return swInstance;
    }

    /**
     * Plays on the GL view's own holder; prepare later sees the GL view and gives its holder to
     * the video player.
     */
    public static SwController createGlView(PGLSurfaceView playGL, Handler uiHandler) {
        SwController swController = new SwController(playGL.getHolder(), uiHandler);
        swController.setPlayGLView(playGL);
        return swController;
    }
    /**
     * Reports a socket write timeout as error E0034 on a new thread, so the timer callback returns
     * at once while onError runs doStop and the listeners separately.
     */
    public TimeOutListener socketWriteTimeOutListener = new TimeOutListener() {
        @Override
        public void onTimeOut() {
            if (Logger.isDebugEnabled())
                Logger.debug(getClass().getSimpleName(), "OnSocketWritingTimeOutListener.onTimeOut ");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onError(new PoaException(new ErrorObject("E0034", "socket write time out due to network latency : " + state)));
                }
            }).start();
        }
    };

    /**
     * RTSP 会话建立超时监听器
     */
    public TimeOutListener rtspSessionTimeOutListener = new TimeOutListener() {
        @Override
        public void onTimeOut() {
            if (Logger.isDebugEnabled())
                Logger.debug(getClass().getSimpleName(), "onRtspCreatingSessionTimeOutListener.onTimeOut ");

            // Like the write-timeout listener, raises E0043 on its own thread; the message carries
            // the state as read when that thread runs, not when the timeout fired.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onError(new PoaException(new ErrorObject("E0043", "RTSP creating session time out due to network latency : " + state)));
                }
            }).start();
        }
    };

    /**
     * RTCP 消息监听器，收到视频信息时更新视频解码器
     */
    public RtcpMessageHandler.OnRtcpMessageListener rtcpListener = new RtcpMessageHandler.OnRtcpMessageListener() {
        // Only RTCP message type 0 is acted on; other types are ignored, and the update is skipped
        // until prepare has created a video decoder.
        @Override
        public void onRtcpMessage(int type, Map map) {
            if (type == 0) {
                int width = (Integer) map.get("width");
                int height = (Integer) map.get("height");
                long ts = (Long) map.get("ts");
                String codecInfo = (String) map.get("vCodecInfo");
                if (videoDecoder != null) {
                    videoDecoder.updateVideoInfo(width, height, ts, codecInfo);
                }
            }
        }
    };

    /**
     * Teardown shared by stop and onError. It returns at once in states 1000, 1001 and 1005, marks
     * 1007, clears counters, queues and the pixel buffer, stops the base controller and the
     * engine, interrupts the play thread and polls for the receivers to stop before setting 1005.
     * Being synchronized, it cannot interleave with prepare, start, pause or either seekTo.
     */
    private synchronized void doStop() {
        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), ":: doStop : state=" + state + ":" + Thread.currentThread().getName());
        if (state == 1000 || state == 1001 || state == 1005) return;

        state = 1007;

        if (Statistics.enabled) {
            statistics.stopStatistics();
        }
        currentAudioEntry = null;
        dummyAudioPlayedCount = 0;
        currentPlaybackSec = 0.0f;
        frameBufferSize = 0;
        frameBuffer = null;
        clearQueue();
        try {
            super.stop();
            queue.clear();
            if (mediaEngine != null) {
                mediaEngine.stop();
            }
            stopAudioCapturerForDeviceBugWorkAround();
            Logger.error(getClass().getSimpleName(), ":: doStop : thread.interrupt() start");
            // Interrupting the play thread ends its while loop or its current sleep, so run
            // reaches notifyReceiverStopped, which the poll below waits for.
            if (playThread != null && playThread.isAlive()) {
                playThread.interrupt();
                if (Logger.isDebugEnabled())
                    Logger.debug(getClass().getSimpleName(), "interrupt called :" + playThread.isInterrupted() + " : " + playThread.getState());
            }
            Logger.error(getClass().getSimpleName(), ":: doStop : thread.interrupt() end");
            if (state == 1007) {
                // Waits at most ten 100 ms sleeps for checkIfReceiverAllStopped. Example: if the
                // check first passes on the third try, i went 10, 9, 8 and the log shows
                // maxWaitCnt=8; if it never passes, i ends at -1 after about one second.
                int i = 10;
                while (true) {
                    if (checkIfReceiverAllStopped()) break;
                    if (i-- > 0) {
                        Thread.currentThread().sleep(100);
                    } else {
                        break;
                    }
                }
                if (Logger.isDebugEnabled())
                    Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + " : Receiver All Stopped : maxWaitCnt=" + i);
            }
            if (Logger.isDebugEnabled())
                Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + " : Receiver All Stopped 2 ");

            // Reached only without an exception; after any exception the state stays 1007 and only
            // the finally block runs.
            state = 1005;
        } catch (PoaException e) {
            Logger.error(getClass().getSimpleName(), getClass().getSimpleName() + "Stop Exception : doStop error 1 : " + state, e);
        } catch (IllegalStateException e) {
            Logger.error(getClass().getSimpleName(), getClass().getSimpleName() + "Stop Exception : doStop error 2 : " + state, e);
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), getClass().getSimpleName() + "Stop Exception : doStop error 3 : " + state, e);
        } finally {
            // Runs after an exception too, so the receiver map is marked STOPPED and the RTSP
            // socket timeout is cancelled on every path out of the try.
            resetReceiverMapValue("STOPPED");
            if (rtspSocketTimeoutSetter != null) {
                rtspSocketTimeoutSetter.cancel();
            }
        }
    }

    /**
     * Queues copies of the audio player's buffer into the player as type 775 to cover
     * bufferingMSec: cnt = bufferingMSec * 1000 / frame duration in integers, e.g. 200 with a
     * duration of 20000 gives 10 copies. Nothing is queued when the player has no buffer.
     */
    private void doAudioDummyBuffering(int bufferingMSec) {
        byte[] silentAudio = getAudioPlayer().getAudioBuffer();
        if (silentAudio != null) {
            int cnt = bufferingMSec * 1000 / audioDecoder.getFrameDuration();
            Logger.debug(getClass().getSimpleName(), "doAudioDummyBuffering cnt : " + cnt + " silentAudio.length : " + silentAudio.length);
            while (cnt-- > 0) {
                getAudioPlayer().receive(silentAudio, 0, silentAudio.length, 0, 775, null);
            }
        }
    }

    /**
     * 时间戳重置
     */
    private synchronized void adjustQueueForTimeStampWrap(AbstractPlayer abstractPlayer) {
        // If both sides have already flagged a wrap, both flags are cleared and the other player's
        // queue is left untouched.
        if (videoWrapAround && audioWrapAround) {
            videoWrapAround = false;
            audioWrapAround = false;
            return;
        }
        AudioFrame e;
        int i = 0;
        // Drops head frames whose timestamp is still above the player's position, stopping at the
        // first frame at or below it or at an empty queue. Example: position 90000 and queue
        // 95000, 99000, 200 remove the first two and keep 200; the position then resets to 0 so
        // later frames count as moving forward.
        do {
            Logger.debug(getClass().getSimpleName(), "adjustQueueForTimeStampWrapAround : delete queue : i=" + (i++));
            e = abstractPlayer.queue.peek();
            if (e == null) break;
            if (abstractPlayer.playbackPosition >= e.timeStamp) break;
            abstractPlayer.queue.remove(e);
        } while (true);
        abstractPlayer.playbackPosition = 0;
    }

    /**
     * Builds an RtpReceiver from the receive-side settings: one channel maps to mono and any other
     * count to stereo, 16 bits to 16-bit PCM and any other depth to 8-bit, and the video codec
     * config is stored under both spropParameterSets and videoConfig.
     */
    private void prepareGenericEngine(Map map) {
        map.put("encodedAudioType", getAudioDecodingType());
        map.put("audioSampleRate", getRecvAudioSampleRate());
        map.put("channelConfig", getRecvAudioChannelCount() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);
        map.put("encodingPcmBitConfig", getRecvAudioBitPerSample() == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT);
        map.put("videoSampleRate", getRecvVideoSampleRate());
        map.put("encodedVideoType", getVideoDecodingType());
        map.put("spropParameterSets", getRecvVideoCodecConf());
        map.put("videoConfig", getRecvVideoCodecConf());
        // Play type 1600 or 1602 prepares the audio decoder and sets hasAudio; 1601 or 1602
        // prepares the video decoder and sets hasVideo; any other type leaves both false but still
        // builds and prepares the receiver.
        hasAudio = false;
        hasVideo = false;
        if (getPlayAVType() == 1602 || getPlayAVType() == 1600) {
            audioDecoder.prepare(map);
            hasAudio = true;
        }
        if (getPlayAVType() == 1602 || getPlayAVType() == 1601) {
            videoDecoder.prepare(map);
            hasVideo = true;
        }

        mediaEngine = new RtpReceiver(audioDecoder, videoDecoder, this);
        mediaEngine.prepare(map);
    }

    /**
     * Common body of the three start overloads. It resets the queue, counters and video anchors,
     * and from state 1002 starts the base controller and a new play thread running run; from 1010
     * it moves to 1012 and from 1004 to 1013. It then tells the engine where to begin and starts
     * it, sending any failure to onError instead of the caller.
     */
    private void doStart(boolean metaDataStart, String absoluteTime) {
        boolean isDebugEnabled = Logger.isDebugEnabled();
        queue.clear();
        dummyAudioPlayedCount = 0;
        videoPlaying = false;
        resetVideoPlayStartSystemTimeAndTimeStamp();
        baseTimeStamp = -1;
        audioPlayedCount = 0;
        try {
            // Any state other than 1002, 1004 or 1010 throws IllegalStateException, which the
            // catch below turns into error E0015 carrying the current state.
            if (state != 1002 && state != 1004 && state != 1010) {
                if (isDebugEnabled)
                    Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + " : start error : " + state);
                throw new IllegalStateException();
            }

            if (state == 1002) {
                if (Statistics.enabled) {
                    statistics.startStatistics();
                }
                super.start();
                playThread = new Thread(this, getClass().getSimpleName() + "_Thread");
                playThread.start();
            } else {
                if (state == 1010) {
                    state = 1012;
                } else if (state == 1004) {
                    state = 1013;
                } else {
                    state = 1011;
                }
            }
            startAudioCapturerBeforehandForDeviceBugWorkAround();
            // Type 778 carries an absolute time string; otherwise type 768 carries the playback
            // second, where 0 is sent as -1.0f.
            if (metaDataStart)
                mediaEngine.receive(null, 0, 0, 0, 778, absoluteTime);
            else
                mediaEngine.receive(null, 0, 0, 0, 768, currentPlaybackSec == 0.f ? -1.0f : currentPlaybackSec);

            mediaEngine.start();
        } catch (PoaException e) {
            onError(e);
        } catch (IllegalStateException e) {
            onError(new PoaException(new ErrorObject("E0015", "Illegal State : " + state), e));
        } catch (Exception e) {
            onError(new PoaException(new ErrorObject("E0002", "start fail"), e));
        }
        // Created even after a failure above; playAudio writes to this calendar for every played
        // frame, so audio must not play before the first doStart.
        playCalendar = Calendar.getInstance();
        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), "doStart end : " + state);
    }

    /**
     * One pass of the play loop when audio is present: takes the next item from the controller
     * queue and plays audio only for items of type 769. A null item sets the interrupt flag on the
     * current thread, which ends the while loop in run at its next check.
     */
    private void handleAudioQueue() {

        AudioFrame f = queue.take();
        if (f != null) {
            if (f.dataType == 769) {
                playAudio();
            }
            return;
        }
        Thread.currentThread().interrupt();
    }

    /**
     * Sets min and max receive buffer sizes for each present stream. A fixed value sets both to
     * it; -1 derives them from what buffering gathered: min is the queue size and max adds half in
     * integers, so 10 queued frames give 10 and 15, and 7 give 7 and 10.
     */
    private void setBufferSizes(int bufferingTimeMSec) {

        if (hasAudio) {
            if (bufferingTimeMSec == -1) {

                minAudioReceiveBufferSize = getAudioPlayer().queue.size();
                maxAudioReceiveBufferSize = minAudioReceiveBufferSize + minAudioReceiveBufferSize / 2;

            } else {

                minAudioReceiveBufferSize = maxAudioReceiveBufferSize = bufferingTimeMSec;

            }
        }
        if (hasVideo) {
            if (bufferingTimeMSec == -1) {

                minVideoReceiveBufferSize = getVideoPlayer().queue.size();
                maxVideoReceiveBufferSize = minVideoReceiveBufferSize + minVideoReceiveBufferSize / 2;

                // For video the decoded-frame ring buffer is initialised with width * height * 2
                // and twice the max count, and the synchronizer's max sleep becomes the buffering
                // time split over the queued frames, e.g. 2000 over 40 frames gives 50; the size
                // check avoids dividing by zero.
                initRoundByteBufferForDecodedVideo(getVideoPlayer().getVideoWidth() * getVideoPlayer().getVideoHeight() * 2, 2 * maxVideoReceiveBufferSize);
                if (getVideoPlayer().queue.size() != 0)
                    frameSynchronizer.setMaxSleep(getRecvBufferingTime() / getVideoPlayer().queue.size());
            } else {

                minVideoReceiveBufferSize = maxVideoReceiveBufferSize = bufferingTimeMSec;

            }
        }

        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), "buffer size: min=" + minVideoReceiveBufferSize + " : max=" + maxVideoReceiveBufferSize);
    }

    /**
     * 回显发送模式
     */
    private void prepareEchoEngine(Map map) {
        // Builds an EchoReceiver from the capture-side settings instead of the receive-side ones;
        // it is stored in mediaEngine here so prepare can hand it to the echo message handler
        // right after.
        mediaEngine = new EchoReceiver(audioDecoder, videoDecoder, this);

        Logger.debug(getClass().getSimpleName(), "audioEncodingType : " + audioEncodingType + " audioCapturingSampleRate : " + audioCaptureSampleRate

                + " audioCapturingChannelConfig() : " + audioCaptureChannelConfig);

        map.put("encodedAudioType", audioEncodingType);
        map.put("audioSampleRate", audioCaptureSampleRate);
        // Capture channel masks are translated to the matching output masks; any other capture
        // config leaves channelConfig unset in the map. Samples are always declared as 16-bit PCM
        // here.
        if (audioCaptureChannelConfig == AudioFormat.CHANNEL_IN_MONO) map.put("channelConfig", AudioFormat.CHANNEL_OUT_MONO);
        else if (audioCaptureChannelConfig == AudioFormat.CHANNEL_IN_STEREO) map.put("channelConfig", AudioFormat.CHANNEL_OUT_STEREO);
        map.put("encodingPcmBitConfig", AudioFormat.ENCODING_PCM_16BIT);
        map.put("ptime", 0);
        mediaEngine.prepare(map);

        // Only audio is marked present; hasVideo keeps whatever value it had.
        hasAudio = true;
        doAudioDummyBuffering(0);
    }

    /**
     * Plays one decoded audio frame and keeps the audio clock. The head frame and last position
     * are read together under the player's lock; an empty queue or state 1004 plays a dummy
     * instead. It may then swap in a later frame to cut built-up latency, detects a timestamp
     * wrap, advances playback time, writes off dummies for gaps, writes the frame and reports it
     * to the listener.
     */
    private void playAudio() {
        getAudioPlayer().lock.lock();
        AudioFrame e = getAudioPlayer().queue.poll();
        long lastTimeStamp = getAudioPlayer().playbackPosition;
        getAudioPlayer().lock.unlock();
        boolean isDebugEnabled = Logger.isDebugEnabled();
        if (e == null || state == 1004) {

            playDummyAudio();

            return;

        }

        currentAudioEntry = e;

        // The latency trim applies only after at least one dummy play and at least one counted
        // real play, with more audio still queued, and never for announceAVType 1603 or
        // getSosModel() 400.
        if ((announceAVType != 1603) && (getSosModel() != 400) && (dummyAudioPlayedCount > 0) && (audioPlayedCount > 0) && (getAudioPlayer().queue.size() > 0)) {

            // The more dummies played, the fewer counted real plays are needed: above 150 dummies
            // it always trims, above 100 it needs more than 1, above 50 more than 2, and so on
            // down to more than 8 with 10 or fewer. Example: with 25 dummies the above-20 branch
            // needs audioPlayedCount above 4, so the trim happens on the call after the fifth real
            // play.
            boolean shouldDeleteInqueue = dummyAudioPlayedCount > 150
                    || (dummyAudioPlayedCount > 100 ? audioPlayedCount > 1
                            : (dummyAudioPlayedCount > 50 ? audioPlayedCount > 2
                                    : (dummyAudioPlayedCount > 30 ? audioPlayedCount > 3
                                            : (dummyAudioPlayedCount > 20 ? audioPlayedCount > 4
                                                    : (dummyAudioPlayedCount > 15 ? audioPlayedCount > 5
                                                            : (dummyAudioPlayedCount > 10 ? audioPlayedCount > 6 : audioPlayedCount > 8))))));

            if (shouldDeleteInqueue) {

                // The frame polled here replaces the one fetched above, which is discarded; one
                // dummy is written off, as many history entries as counted plays are removed, and
                // the play count restarts.
                AudioFrame deleteE = getAudioPlayer().queue.poll();
                if (deleteE != null) {

                    dummyAudioPlayedCount--;
                    dummyHistory.size();
                    for (int i1 = 0; i1 < audioPlayedCount; i1++) {
                        dummyHistory.poll();
                    }

                    audioPlayedCount = 0;
                    currentAudioEntry = e = deleteE;
                } else {
                    if (isDebugEnabled)
                        Logger.debug(getClass().getSimpleName(), "fail to delete from dummy history : dummyHistorySize=" + dummyHistory.size() + " , audio player queue size=" + getAudioPlayer().queue.size() + " , dummyAudioPlayedCount=" + dummyAudioPlayedCount + " , audioPlayedCount=" + audioPlayedCount);
                }
            }

            auditDownloadNetworkLatencyRate(dummyHistory, true);
        }
        // Reaching the estimated last timestamp on an audio frame starts completion, which stops
        // playback on a separate thread; this frame is still processed below.
        if (isLastPacket(e.timeStamp, false)) {
            onComplete();
        }

        // A timestamp below the last position means the audio clock wrapped: the video queue is
        // trimmed, the position jumps to this frame, the elapsed seconds become the new start and
        // the base is cleared so this frame becomes the new base.
        if (lastTimeStamp > e.timeStamp) {
            audioWrapAround = true;
            Logger.debug(getClass().getSimpleName(), "playAudio : audioWrapArounded : : e.timeStamp=" + e.timeStamp + " : getAudioPlayer().lastTimeStamp=" + getAudioPlayer().playbackPosition);
            if (hasVideo) adjustQueueForTimeStampWrap(getVideoPlayer());
            getAudioPlayer().playbackPosition = e.timeStamp;
            startPlayBackSec = currentPlaybackSec;
            baseTimeStamp = -1;
        }
        if (baseTimeStamp == -1) baseTimeStamp = e.timeStamp;
        updatePlaybackTime(e.timeStamp, baseTimeStamp, getAudioSampleRate());
        if (e.timeStamp > getAudioPlayer().playbackPosition) {
            getAudioPlayer().playbackPosition = e.timeStamp;
        }

        // Each whole audio frame size in the gap since the last position removes one dummy count
        // and one history entry, e.g. a frame size of 160 and a gap of 800 remove 5; this is
        // skipped for getSosModel() 400.
        if (getSosModel() != 400 && e.timeStamp - lastTimeStamp > getAudioPlayer().getAudioFrameSize()) {
            int deletedDummyCount = (int) ((e.timeStamp - lastTimeStamp) / getAudioPlayer().getAudioFrameSize());
            dummyAudioPlayedCount -= deletedDummyCount;
            for (int i = 0; i < deletedDummyCount; i++) {
                dummyHistory.poll();
            }

            auditDownloadNetworkLatencyRate(dummyHistory, true);
        }

        lastPlayTimeMillis = System.currentTimeMillis();

        playCalendar.setTimeInMillis(lastPlayTimeMillis);

        int result = getAudioPlayer().writeData(e.data, e.offset, e.length, e.timeStamp);

        // Result 0 reports the frame data with flag 0; result 0xFFFFFFFE reports the player's own
        // buffer with flag 1 when unmuted and call state is 0, otherwise the frame data with flag
        // 0. Other results report nothing, but the counters below still advance.
        if (result == 0) {

            if (getOnTrackDataRenderedListener() != null) {
                getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, e.data, e.offset, e.length, e.timeStamp, 0);
            }
            if (Statistics.enabled) {
                statistics.updateStatistics(1206, null);
            }
        } else if (result == 0xFFFFFFFE) {

            if (!isMuted() && getCallState() == 0) {

                if (getOnTrackDataRenderedListener() != null) {
                    getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, getAudioPlayer().getAudioBuffer(), 0, getAudioPlayer().getAudioBuffer().length, e.timeStamp, 1);
                }

            } else {

                if (getOnTrackDataRenderedListener() != null) {
                    getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, e.data, e.offset, e.length, e.timeStamp, 0);
                }

            }

            if (Statistics.enabled) {
                statistics.updateStatistics(1206, null);
            }
        }

        // A played frame counts toward the trim thresholds and resets the consecutive counter;
        // playDummyAudio is what resets audioPlayedCount.
        audioPlayedCount++;
        consecutiveAudioPlays = 0;
        previousPlayTimeMillis = lastPlayTimeMillis;

    }

    /**
     * Builds an RtspPlaybackHandler, passes it the play surface and GL view, and copies what its
     * prepare returns into the announcer audio and video info and the controller's own fields.
     * Keys absent from the returned map leave earlier values untouched.
     */
    private void prepareRtspEngine(Map playEngineInitParams) {
        mediaEngine = new RtspPlaybackHandler(audioDecoder, videoDecoder, this, false);

        Logger.debug(getClass().getSimpleName(), "getPlaySurfaceHolder2() : " + getPlaySurfaceHolder2() + " getPlaySurfaceHolder() : " + getPlaySurfaceHolder());

        if (getPlaySurfaceHolder() != null) {
            playEngineInitParams.put("surfaceHolder", getPlaySurfaceHolder());
            if (getPlayGLView() != null) {
                playEngineInitParams.put("isGlSurfaceView", true);
                playEngineInitParams.put("glView", getPlayGLView());
            }
        }
        Map engineMap = mediaEngine.prepare(playEngineInitParams);

        if (engineMap.get("encodedVideoType") != null) {
            announcerVideoInfo.codec = (Integer) engineMap.get("encodedVideoType");
        }
        if (engineMap.get("videoSampleRate") != null) {
            announcerVideoInfo.clockRate = (Integer) engineMap.get("videoSampleRate");
        }
        /**
         * 视频解码配置
         */
        if (announcerVideoInfo.codec == 3) {

            // Codec 3 takes its config from spropParameterSets and codec 2 from videoConfig;
            // either string is converted by VideoInfo and the byte length stored beside it.
            String codecInfo = (String) engineMap.get("spropParameterSets");
            announcerVideoInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(codecInfo);
            announcerVideoInfo.codecInfoLen = announcerVideoInfo.codecInfo.length;

        } else if (announcerVideoInfo.codec == 2) {

            String codecInfo = (String) engineMap.get("videoConfig");
            announcerVideoInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(codecInfo);
            announcerVideoInfo.codecInfoLen = announcerVideoInfo.codecInfo.length;

        }
        if (engineMap.get("videoWidth") != null) {

            // Width and height arrive as strings and are parsed with Integer.parseInt.
            String videoWidthStr = (String) engineMap.get("videoWidth");
            if (videoWidthStr != null) announcerVideoInfo.width = Integer.parseInt(videoWidthStr);

        }
        if (engineMap.get("videoHeight") != null) {

            String videoHeightStr = (String) engineMap.get("videoHeight");
            if (videoHeightStr != null) announcerVideoInfo.height = Integer.parseInt(videoHeightStr);

        }

        if (engineMap.get("encodedAudioType") != null) {

            announcerAudioInfo.codec = (Integer) engineMap.get("encodedAudioType");

        }

        if (engineMap.get("audioSampleRate") != null) {

            announcerAudioInfo.sampleRate = (Integer) engineMap.get("audioSampleRate");

        }

        if (engineMap.get("channelConfig") != null) {

            // Channel masks map to counts: stereo 2, mono 1, 5.1 gives 6 and 7.1 gives 8; any
            // other mask keeps the previous count.
            int channel = (Integer) engineMap.get("channelConfig");
            if (channel == AudioFormat.CHANNEL_OUT_STEREO) {
                announcerAudioInfo.channels = 2;
            } else if (channel == AudioFormat.CHANNEL_OUT_MONO) {
                announcerAudioInfo.channels = 1;
            } else if (channel == AudioFormat.CHANNEL_OUT_5POINT1) {
                announcerAudioInfo.channels = 6;
            } else if (channel == AudioFormat.CHANNEL_OUT_7POINT1) {
                announcerAudioInfo.channels = 8;
            }

        }

        if (engineMap.get("encodingPcmBitConfig") != null) {
            // Only 16-bit PCM records 16; any other value present is recorded as 8 bits.
            if ((Integer) engineMap.get("encodingPcmBitConfig") == AudioFormat.ENCODING_PCM_16BIT) {
                announcerAudioInfo.bitPerSample = 16;
            } else {
                announcerAudioInfo.bitPerSample = 8;
            }
        }

        /**
         * 音频解码配置
         */
        if (engineMap.get("audioConfig") != null) {

            String codecInfo = (String) engineMap.get("audioConfig");
            announcerAudioInfo.codecInfo = AudioInfo.changeSDPCodecInfoToCCFTCodecInfo(codecInfo);
            announcerAudioInfo.codecInfoLen = announcerAudioInfo.codecInfo.length;

        }

        // A positive total length marks the stream as having a known end, which enables
        // checkEndOfPlayback and isLastPacket; zero or absent leaves both the total and the flag
        // as they were.
        if (engineMap.get("totalPlayBackSec") != null && (Integer) engineMap.get("totalPlayBackSec") > 0) {

            totalSecond = (Integer) engineMap.get("totalPlayBackSec");

            totalSecondUnknown = false;
        }

        // hasVideo and hasAudio are true only for the string Y, and each present stream's sample
        // rate is copied too; the locals shadow the fields, hence the explicit this.
        Object hasVideo = engineMap.get("hasVideo");
        this.hasVideo = hasVideo == null ? false : ((String) hasVideo).equals("Y");
        if (this.hasVideo) {
            setVideoSampleRate((Integer) engineMap.get("videoSampleRate"));
        }
        Object hasAudio = engineMap.get("hasAudio");
        this.hasAudio = hasAudio == null ? false : ((String) hasAudio).equals("Y");
        if (this.hasAudio) {
            setAudioSampleRate((Integer) engineMap.get("audioSampleRate"));
        }
        // hasMeta Y copies the metadata sample rate; msecDiffWithServer, when present, becomes
        // serverTimeOffset.
        Object hasMeta = engineMap.get("hasMeta");
        if (hasMeta != null && ((String) hasMeta).equals("Y")) {
            setMetaSampleRate((Integer) engineMap.get("metaSampleRate"));
        }
        Object msecDiffWithServer = engineMap.get("msecDiffWithServer");
        if (msecDiffWithServer != null) {
            serverTimeOffset = (Long) msecDiffWithServer;
        }
    }

    /**
     * Runs when no audio frame is ready or the state is 1004. Outside announceAVType 1603 and
     * getSosModel() 400 it logs the time in dummyHistory, which holds at most
     * dummyAudioPlayedHistoryLimit plus one entries because it trims before appending, counts the
     * dummy and resets the real-play count. It then stops the player's playback and reports the
     * player's buffer at the current position with flag 0.
     */
    private void playDummyAudio() {
        if ((this.announceAVType != 1603) && getSosModel() != 400) {
            if (dummyHistory.size() > dummyAudioPlayedHistoryLimit) dummyHistory.poll();
            dummyHistory.add(System.currentTimeMillis());
            dummyAudioPlayedCount++;
            audioPlayedCount = 0;
        }
        getAudioPlayer().stopPlayback();

        if (Statistics.enabled) {
            statistics.updateStatistics(1208, null);
        }
        if (getOnTrackDataRenderedListener() != null) {
            getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, getAudioPlayer().getAudioBuffer(), 0, getAudioPlayer().getAudioBuffer().length, getAudioPlayer().playbackPosition, 0);
        }

    }

    /**
     * Plays one decoded video frame on the calling thread, reached from receive with type 770. It
     * takes the head frame under the video player's lock, copies it into the player's output
     * buffer when the ring buffer is active, checks for end and wrap, lets the synchronizer pace
     * it using the anchors and, with audio, the audio player, writes it unless the state is 1004,
     * and finally clears videoPlaying and notifies.
     */
    private void playVideo() {
        videoPlaying = true;
        long videoLastPlayTimeStamp = 0L;
        AudioFrame e;
        try {
            // Any failure while taking the frame, including a null frame, is rethrown as E0003,
            // and the lock is released in finally either way.
            getVideoPlayer().lock.lock();
            e = getVideoPlayer().queue.take();

            if (e == null) {
                throw new PoaException(new ErrorObject("E0003", "data which is polled from video player queue is null"));
            }
            // With the ring buffer active the frame bytes move into the player's output array, the
            // queued frame is pointed at that array, and the ring advances.
            if (getRoundByteBufferForDecodedVideo() != null) {
                byte[] outputBuffer = getVideoPlayer().getOutputBuffer();
                if (e.length > 0) System.arraycopy(e.data, e.offset, outputBuffer, 0, e.length);
                e.data = outputBuffer;
                getRoundByteBufferForDecodedVideo().advance();
            }
            videoLastPlayTimeStamp = getVideoPlayer().playbackPosition;

            getVideoPlayer().frameDropped = false;

        } catch (Exception e1) {

            if (Logger.isWarnEnabled()) e1.printStackTrace();
            throw new PoaException(new ErrorObject("E0003", "data which is polled from video player queue is null"));

        } finally {
            getVideoPlayer().lock.unlock();
        }
        if (isLastPacket(e.timeStamp, true)) {
            onComplete();
        }

        // A timestamp below the last video position means the video clock wrapped: the audio queue
        // is trimmed and the anchors cleared so the next lines re-anchor on this frame.
        if (videoLastPlayTimeStamp > e.timeStamp) {
            videoWrapAround = true;

            Logger.debug(getClass().getSimpleName(), "playVideo : videoWrapArounded : e.timeStamp=" + e.timeStamp + " : getAudioPlayer().lastTimeStamp=" + getAudioPlayer().playbackPosition + " : getVideoPlayer().lastTimeStamp=" + videoLastPlayTimeStamp);

            if (hasAudio) adjustQueueForTimeStampWrap(getAudioPlayer());

            resetVideoPlayStartSystemTimeAndTimeStamp();
        }
        if (startSystemTime == -1) {
            startSystemTime = System.currentTimeMillis();
            startTimeStamp = e.timeStamp;
            if (!hasAudio) {
                startPlayBackSec = currentPlaybackSec;
            }
        }
        frameSynchronizer.syncPlayback(e, hasAudio, getVideoPlayer(), getAudioPlayer(), getVideoSampleRate(), getAudioSampleRate(), startSystemTime, startTimeStamp, videoSyncLock, isStopDroppingVideoFrameDueToNetworkLatency(), playSyncMode);

        if (e.timeStamp > getVideoPlayer().playbackPosition) {
            getVideoPlayer().playbackPosition = e.timeStamp;
        }

        // Video-only streams advance playback time from the video anchor. Example: anchor 0, frame
        // 180000 at 90000 Hz, scale 1 and startPlayBackSec 5 give currentPlaybackSec 7 when no
        // RTSP seek point is set.
        if (!hasAudio) {
            updatePlaybackTime(e.timeStamp, startTimeStamp, getVideoSampleRate());
        }

        // State 1004 skips the write and both listeners, although the frame was already taken from
        // the queue and paced.
        if (e != null && state != 1004) {
            
            getVideoPlayer().writeData(e.data, e.offset, e.length, e.timeStamp);
            
            /*捕捉视频画面和视频流*/
            if (getOnTrackDataRenderedListener() != null && announcerVideoInfo.codec == 1) {
                // Rendered pixels go to the listener only for video codec 1: the last bitmap is
                // copied into frameBuffer, sized by getByteCount from API level 12 and by row
                // bytes times height before that, and the position rewinds because the copy
                // advances it.
                Bitmap bitmap = getVideoPlayer().getLastBitmap();
                if (bitmap != null) {
                    int bitmapByteCount;
                    if (Build.VERSION.SDK_INT >= 12) {
                        bitmapByteCount = bitmap.getByteCount();
                    } else {
                        bitmapByteCount = bitmap.getRowBytes() * bitmap.getHeight();
                    }
                    if (frameBuffer == null || frameBufferSize != bitmapByteCount) {
                        frameBuffer = ByteBuffer.allocate(bitmapByteCount);
                        frameBufferSize = bitmapByteCount;
                    }
                    bitmap.copyPixelsToBuffer(frameBuffer);
                    frameBuffer.position(0);
                    
                    byte[] videoData = frameBuffer.array();
                    getOnTrackDataRenderedListener().onTrackDataRendered(2, 25, videoData, 0, videoData.length, e.timeStamp, 0);
                }
            }

            // The timestamp listener gets the frame timestamp plus getShiftTsValueForVideo, not
            // the raw value.
            if (getOnPlaybackTimestampUpdatedListener() != null) {
                getOnPlaybackTimestampUpdatedListener().onPlaybackTimestampUpdated(2, e.timeStamp + getShiftTsValueForVideo());
            }
        }
        // Clearing the flag and notifying under the lock wakes preprocessForSeekToBeforeStart if
        // it is waiting for this frame to finish.
        synchronized (videoCompleteLock) {

            videoPlaying = false;
            videoCompleteLock.notify();
        }
    }

    /**
     * Pre-roll for audio-only streams, run on the play thread. It sleeps in 50 ms steps until a
     * poll of the audio queue yields a frame or the thread is interrupted, returning false if a
     * sleep throws. It then loops every 50 ms, reporting the percent of recvBufferingTime covered
     * by the queued timestamp span until it reaches 100 or the last packet, and sizes the buffers
     * from what was gathered.
     */
    private boolean bufferAudio() {
        while (getAudioPlayer().queue.poll() == null && !playThread.isInterrupted()) {
            try {
                Thread.currentThread().sleep(50);
            } catch (Exception e1) {
                Logger.error(getClass().getSimpleName(), "audio buffering : ", e1);
                return false;
            }
        }
        boolean isDebugEnabled = Logger.isDebugEnabled();
        int percentBeforeWrapAround = 0, maxPercent = 100;
        int bufferingPercent = 0;

        for (; ; ) {

            if (playThread.isInterrupted()) {
                break;
            }
            if (isDebugEnabled)
                Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: audio buffering :" + "last bufferingPercent=" + bufferingPercent + " : thread.isInterrupted()=" + playThread.isInterrupted());

            checkEndOfPlayback();

            AudioFrame firstE = getAudioPlayer().queue.peek();

            AudioFrame lastE = getAudioPlayer().queue.peekLast();

            if (firstE != null && lastE != null) {
                if (isDebugEnabled)
                    Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: lastE.timeStamp : =" + lastE.timeStamp + " : firstE.timeStamp=" + firstE.timeStamp);
                // A newest timestamp below the oldest means a wrap inside the queue: the percent
                // reached so far is kept, the remaining range shrinks to what is left of 100, and
                // all queues are cleared to gather the span after the wrap; e.g. 40 reached leaves
                // 60 to gain.
                if (lastE.timeStamp - firstE.timeStamp < 0) {
                    percentBeforeWrapAround = bufferingPercent;
                    maxPercent = 100 - bufferingPercent;
                    clearQueue();
                    continue;
                } else {
                    // Percent = span in ticks / (sample rate / 1000) * maxPercent /
                    // recvBufferingTime. Example: a 16000 tick span at 8000 Hz is 2000 ms, times
                    // 100 and over a buffering time of 2000 gives 100. The rate is divided first
                    // in integers, so 44100 Hz counts as 44 ticks per ms; with zero buffering time
                    // the percent is not updated.
                    if (recvBufferingTime != 0)
                        bufferingPercent = (int) ((lastE.timeStamp - firstE.timeStamp) / (getAudioSampleRate() / 1000) * maxPercent) / recvBufferingTime;

                }

                int totalPercent = percentBeforeWrapAround + bufferingPercent;
                if (totalPercent >= 100 || isLastPacket(lastE.timeStamp, false)) {

                    if (getOnBufferingUpdatedListener() != null)
                        getOnBufferingUpdatedListener().onBufferingUpdate(100);
                    break;
                }

                if (getOnBufferingUpdatedListener() != null)
                    getOnBufferingUpdatedListener().onBufferingUpdate(totalPercent);
            }
            try {
                Thread.currentThread().sleep(50);

            } catch (InterruptedException e) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again here for the check at the top of the loop.
                playThread.interrupt();
            }
        }
        // Also reached when the thread was interrupted, so the sizes then reflect whatever was
        // queued at that moment.
        setBufferSizes(-1);
        return true;
    }

    /**
     * 视频缓冲状态
     */
    private boolean bufferVideo() {
        // Video pre-roll, used whenever video is present. It follows bufferAudio but measures the
        // video queue with the video sample rate, e.g. a 180000 tick span at 90000 Hz is 2000 ms,
        // which at a buffering time of 2000 reaches 100 percent.
        while (getVideoPlayer().queue.poll() == null && !playThread.isInterrupted()) {
            try {
                Thread.currentThread().sleep(50);
            } catch (Exception e1) {
                Logger.error(getClass().getSimpleName(), "video buffering : ", e1);
                return false;
            }
        }
        /**
         * 缓存视频帧
         */
        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), "video buffering : getVideoPlayer().queue=" + getVideoPlayer().queue);
        int percentBeforeWrapAround = 0, maxPercent = 100;
        int bufferingPercent = 0;
        for (; ; ) {

            if (playThread.isInterrupted()) {
                break;
            }
            checkEndOfPlayback();

            AudioFrame firstE = getVideoPlayer().queue.peek();
            AudioFrame lastE = getVideoPlayer().queue.peekLast();
            if (firstE != null && lastE != null) {
                if (Logger.isDebugEnabled())
                    Logger.debug(getClass().getSimpleName(), "doVideoBuffering : lastE.timeStamp=" + lastE.timeStamp + " : firstE.timeStamp=" + firstE.timeStamp);
                if (lastE.timeStamp - firstE.timeStamp < 0) {
                    // wrap around
                    if (Logger.isDebugEnabled())
                        Logger.debug(getClass().getSimpleName(), "wrap arounded ");
                    percentBeforeWrapAround = bufferingPercent;
                    maxPercent = 100 - bufferingPercent;

                    // On a wrap clearQueue empties the audio player and both decoder queues as
                    // well, not just the video queue.
                    clearQueue();
                    continue;
                } else {
                    if (recvBufferingTime != 0)
                        bufferingPercent = (int) ((lastE.timeStamp - firstE.timeStamp) / (getVideoSampleRate() / 1000) * maxPercent) / recvBufferingTime;
                }
                int totalPercent = percentBeforeWrapAround + bufferingPercent;
                // With audio present the end is judged on the audio clock, from the newest queued
                // audio frame.
                AudioFrame lastA = hasAudio && getAudioPlayer() != null ? getAudioPlayer().queue.peekLast() : null;
                if (totalPercent >= 100 || isLastPacket(lastE.timeStamp, true) || (lastA != null && isLastPacket(lastA.timeStamp, false))) {
                    if (getOnBufferingUpdatedListener() != null)
                        getOnBufferingUpdatedListener().onBufferingUpdate(100);

                    if (Logger.isDebugEnabled())
                        Logger.debug(getClass().getSimpleName(), "percentBeforeWrapAround =" + percentBeforeWrapAround + " : bufferingPercent=" + bufferingPercent + " : estimatedLastTimeStamp=" + estimatedLastTimeStamp);
                    break;
                }
                if (getOnBufferingUpdatedListener() != null)
                    getOnBufferingUpdatedListener().onBufferingUpdate(totalPercent);
            }
            try {
                Thread.currentThread().sleep(50);

            } catch (InterruptedException e) {
                playThread.interrupt();
            }
        } // buffering end
        setBufferSizes(-1);
        return true;
    }

    /**
     * 缓冲状态
     */
    private boolean bufferPlayback() {
        // Enters buffering: clears the video anchors so the next video frame re-anchors, doubles
        // the requested buffering time at any scale other than 1 (1000 ms becomes 2000 at scale 2
        // or -1), and sets both buffer sizes to 500 until buffering measures them. Players stay
        // paused during buffering and are unpaused only when it succeeds.
        resetVideoPlayStartSystemTimeAndTimeStamp();
        recvBufferingTime = scale != 1.0f ? (2 * userRequestedRecvBufferingTime) : userRequestedRecvBufferingTime;
        bufferingPercent = 0;
        setBufferSizes(500);
        boolean result = false;
        if (hasAudio) {
            getAudioPlayer().setPaused(true);
        }
        if (hasVideo) {
            getVideoPlayer().setPaused(true);
        }
        if (getOnBufferingUpdatedListener() != null) {
            getOnBufferingUpdatedListener().onBufferingUpdate(0);
        }
        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: buffering  start");
        // Video, when present, decides when buffering ends; the audio queue is measured only for
        // audio-only streams.
        if (hasVideo)
            result = bufferVideo();
        else
            result = bufferAudio();

        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: buffering  end: success=" + result);

        if (!result) return false;

        if (hasAudio) getAudioPlayer().setPaused(false);
        if (hasVideo) getVideoPlayer().setPaused(false);
        return true;
    }

    /**
     * 播放器检测结束
     */
    private void checkEndOfPlayback() {
        // Only a known, non-zero length ends playback here. Forward play ends once the elapsed
        // seconds reach the total; reverse play ends once they truncate to 0, so 0.7 seconds at a
        // negative scale already ends.
        if (totalSecond != 0 && totalSecondUnknown == false) {

            if ((scale > 0 && totalSecond <= currentPlaybackSec) || (scale < 0 && (int) currentPlaybackSec <= 0)) {

                onComplete();
            }
        }
    }

    /**
     * 更新播放时间轴
     */
    protected void updatePlaybackTime(long currentTimeStamp, long baseTimeStamp, int sampleRate) {

        // Maps a timestamp to seconds: start + (timestamp - base) / sampleRate * scale, where
        // start is the RTSP seek point when positive and startPlayBackSec otherwise. Example:
        // start 10, a difference of 80000 ticks at 8000 Hz and scale 2 give 30. A base of -1
        // leaves the value unchanged, yet the listener is still told, and its exceptions are
        // swallowed so they cannot stop playback.
        if (baseTimeStamp != -1) {

            if (getRtsp().seekNpt > 0) {
                currentPlaybackSec = (float) (getRtsp().seekNpt + (((float) currentTimeStamp - baseTimeStamp) / sampleRate) * getScale());
            } else {
                currentPlaybackSec = (float) (startPlayBackSec + (((float) currentTimeStamp - baseTimeStamp) / sampleRate) * getScale());
            }
        }
        if (this.onPlaybackTimeUpdatedListener != null) {
            try {
                onPlaybackTimeUpdatedListener.onPlaybackTimeUpdated(currentPlaybackSec);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Overrides the value set by prepare; the play, buffering and end checks read it on their next
     * pass.
     */
    public void setHasAudio(boolean b) {
        this.hasAudio = b;
    }

    @Override
    protected void openCamera(String url) {
        super.openCamera(url);
        // After the base class opens the camera, in state 1003 the capture info takes the current
        // videoWidth and videoHeight, and the listener is told only when either one changed.
        if (getState() == 1003) {
            if (captureVideoInfo.width != videoWidth || captureVideoInfo.height != videoHeight) {
                captureVideoInfo.width = videoWidth;
                captureVideoInfo.height = videoHeight;
                if (getOnCaptureInfoUpdatedListener() != null) {
                    getOnCaptureInfoUpdatedListener().onCaptureInfoUpdated(captureVideoInfo, captureAudioInfo);
                }
            }
        }

    }

    /**
     * 播放状态同步
     */
    @Override
    public void adjustCurrentPlaybackSec(float seekToSec) {
        // Sets only the elapsed seconds; startPlayBackSec and the timestamp bases stay, so the
        // next played frame recomputes the value from them.
        this.currentPlaybackSec = seekToSec;
    }

    @Override
    public void adjustLastPlayedTimestamp(long videoPlaybackLastTimestamp, long audioPlaybackLastTimestamp) {
        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), "adjustLastPlayedTimestamp :  : videoTimestamp=" + videoPlaybackLastTimestamp + " : audioTimestamp=" + audioPlaybackLastTimestamp);

        // Setting the positions and clearing the video anchors makes the next frames be checked
        // for wrap against these timestamps and lets video re-anchor on its next frame.
        if (getVideoPlayer() != null) {
            getVideoPlayer().playbackPosition = videoPlaybackLastTimestamp;
        }
        if (getAudioPlayer() != null) {
            getAudioPlayer().playbackPosition = audioPlaybackLastTimestamp;
        }

        resetVideoPlayStartSystemTimeAndTimeStamp();
    }

    /**
     * 预计结束时间戳
     */
    @Override
    public void calculateEstimatedLastTimeStamp() {
        // Projects the last timestamp from the leading player's position and the remaining seconds
        // at the current speed: forward adds (total - elapsed) * rate / scale, reverse adds
        // elapsed * rate / |scale|. Example: position 1000, total 60, elapsed 50, 8000 Hz and
        // scale 2 give 1000 + 10 * 8000 / 2 = 41000. Video leads only for video-only streams.
        if (hasVideo && getVideoPlayer() != null && !hasAudio) {
            if (scale > 0) {
                estimatedLastTimeStamp = getVideoPlayer().playbackPosition + (long) (((float) totalSecond - currentPlaybackSec) * getVideoSampleRate() * (1 / scale));
            } else {
                estimatedLastTimeStamp = getVideoPlayer().playbackPosition + (long) (currentPlaybackSec * getVideoSampleRate() * ((1 / (scale * -1))));
            }
        } else if (hasAudio && getAudioPlayer() != null) {
            if (scale > 0) {
                estimatedLastTimeStamp = getAudioPlayer().playbackPosition + (long) (((float) totalSecond - currentPlaybackSec) * getAudioSampleRate() * (1 / scale));
            } else {
                estimatedLastTimeStamp = getAudioPlayer().playbackPosition + (long) (currentPlaybackSec * getAudioSampleRate() * ((1 / (scale * -1))));
            }
        }
        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), "calculateEstimatedLastTimeStamp  : getVideoPlayer().lastPlayedTimeStamp=" + getVideoPlayer().playbackPosition + " : totalPlayBackSec=" + totalSecond + " : currentPlayBackSec=" + currentPlaybackSec + " : estimatedLastTimeStamp=" + estimatedLastTimeStamp);
    }

    /**
     * 视频捕捉
     */
    @Override
    public Bitmap captureVideo() {
        if (getVideoPlayer() != null) {
            // Without a GL view the player's last bitmap is returned directly. With one, the last
            // raw frame is converted from I420 to RGB565 by a one-shot TFT converter into width *
            // height * 2 bytes, e.g. 614400 for 640x480, and copied into a new bitmap; null is
            // returned when there is no frame or no video player.
            if (getPlayGLView() == null) {
                return getVideoPlayer().getLastBitmap();
            } else {
                int width = getVideoPlayer().getVideoWidth();
                int height = getVideoPlayer().getVideoHeight();

                Logger.debug(getClass().getSimpleName(), "width : " + width + " height : " + height);
                byte[] rgbBytes = getVideoPlayer().getLastFrame();
                if (rgbBytes == null) return null;
                byte[] outputBytes = new byte[width * height * 2];
                TFT converter = new TFT(TFT.MODE_VIDEO);
                Map initMap = new HashMap();
                initMap.put("videoWidth", width + "");
                initMap.put("videoHeight", height + "");
                initMap.put("inColorSpace", TFT.COLOR_SPACE_I420);
                initMap.put("outColorSpace", TFT.COLOR_SPACE_RGB565);
                converter.prepare(initMap);
                converter.transformBytes(rgbBytes, rgbBytes.length, outputBytes, outputBytes.length);
                converter.release();
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(outputBytes));
                return bitmap;
            }
        } else {
            return null;
        }

    }

    /**
     * 清除播放数据缓存区
     */
    @Override
    public void clearQueue() {
        // Empties the queues of both players and both decoders, each only if present, then drops
        // the decoded-video ring buffer, which setBufferSizes(-1) or run builds again.
        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), "clearQueue");

        if (getAudioPlayer() != null && getAudioPlayer().queue != null)
            getAudioPlayer().queue.clear();
        if (getVideoPlayer() != null && getVideoPlayer().queue != null)
            getVideoPlayer().queue.clear();
        if (audioDecoder != null && audioDecoder.queue != null)
            audioDecoder.queue.clear();
        if (videoDecoder != null && videoDecoder.queue != null)
            videoDecoder.queue.clear();

        uninitRoundByteBufferForDecodedVideo();
    }

    /**
     * 快进播放流
     */
    @Override
    public void forward(float scale) {
        // Zero is rejected with E0021, since scale is a divisor in
        // calculateEstimatedLastTimeStamp. In states 1003 and 1004 the new speed is followed by a
        // seek to the current second; otherwise it is only stored for the next start.
        if (scale == 0) {
            throw new PoaException(new ErrorObject("E0021", "invalid scale value : " + scale));
        }

        this.scale = scale;
        if (getState() == 1003 || getState() == 1004) {
            seekTo(currentPlaybackSec);
        }
    }

    /**
     * 是否为最后一帧
     */
    @Override
    public boolean isLastPacket(long timeStamp, boolean isVideoPlayer) {
        // Video-only streams end only on video frames. With audio present, only audio frames are
        // checked against the estimate. A live stream (unknown total) never ends here.
        if (hasVideo && getVideoPlayer() != null && !hasAudio) {
            // Example: an estimate of 41000 and a video frame at 41200 in a video-only stream
            // return true; the same timestamp passed as an audio frame returns false.
            return (!totalSecondUnknown && estimatedLastTimeStamp <= timeStamp) && isVideoPlayer;
        } else {
            if (hasAudio && getAudioPlayer() != null) {

                return (!totalSecondUnknown && estimatedLastTimeStamp <= timeStamp) && !isVideoPlayer;

            } else {

                return false;
            }
        }
    }

    /**
     * Ignored in states 1006 and 1008. Otherwise stop runs on a new thread, since onComplete is
     * reached from the play thread, which doStop interrupts and then waits on; running stop
     * separately lets that thread leave its loop and report itself stopped. The completed listener
     * is told after stop, and its exceptions are swallowed.
     */
    @Override
    public void onComplete() {
        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":" + Thread.currentThread() + ":: onComplete  ");

        if (state == 1006) {
            return;
        }

        if (state == 1008) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (Logger.isDebugEnabled())
                        Logger.debug(getClass().getSimpleName(), "################### onComplete STOP BEGIN");
                    stop();

                    if (onCompletedListener != null) {
                        try {
                            onCompletedListener.onCompleted();
                        } catch (Exception e) {
                        }
                    }
                    if (Logger.isDebugEnabled())
                        Logger.debug(getClass().getSimpleName(), "################### onComplete STOP END");
                } catch (PoaException e) {
                    if (Logger.isErrorEnabled())
                        Logger.error(getClass().getSimpleName(), getClass().getSimpleName() + ":: stop :" + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Central error path. It marks receivers STOPPED, ignores errors in states 1000, 1001 and 1005
     * to 1008, calls decodeStep on the engine as a StreamReceiver while prepare runs (1014), moves
     * to 1008 and runs doStop. The error listener gets the code and a message of error text plus
     * exception message, with the stack trace appended when debug logging is on, then the stopped
     * listener runs; with no error listener the exception is rethrown after teardown.
     */
    @Override
    public void onError(PoaException e) {

        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), Thread.currentThread() + ":: onError  : state=" + state + ":" + e.errorObject.errorMessage);
        resetReceiverMapValue("STOPPED");

        if (state == 1006 || state == 1008 || state == 1007 || state == 1000 || state == 1001 || state == 1005) {
            return;
        }
        if (getState() == 1014) {
            state = 1008;
            if (mediaEngine != null) {
                ((StreamReceiver) mediaEngine).decodeStep();
            }
        }
        state = 1008;
        try {
            doStop();
        } catch (Exception e2) {
            Logger.error(getClass().getSimpleName(), getClass().getSimpleName() + "onError : doStop Exception : " + e2);
        }
        if (onErrorListener != null || e == null) {
            String message;
            String errorCode = e.errorObject.errorCode;

            message = "" + e.errorObject.errorMessage + "(" + e.getMessage() + ")";

            if (Logger.isDebugEnabled())
                message += Util.newLineCharacter + Util.getExceptionTrace(e);

            if (onErrorListener != null) {
                try {
                    onErrorListener.onError(errorCode, message);
                } catch (Exception ex) {
                }
            }
            if (onStoppedListener != null) {
                try {
                    onStoppedListener.onStopped();
                } catch (Exception ex) {
                }
            }
        } else {
            throw e;
        }
    }

    /**
     * Only state 1003 can pause; any other state returns silently. Pausing moves to 1009, releases
     * both players' resources and sends type 771 to the engine; an IllegalStateException becomes
     * E0015 through onError.
     */
    @Override
    public synchronized void pause() {

        boolean isDebugEnabled = Logger.isDebugEnabled();

        if (isDebugEnabled)
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: pause : state=" + state);

        if (state != 1003) {

            return;

        }

        try {
            state = 1009;
            if (getAudioPlayer() != null) {
                getAudioPlayer().releaseResources();
            }
            if (getVideoPlayer() != null) {
                getVideoPlayer().releaseResources();
            }
            mediaEngine.receive(null, 0, 0, 0, 771, null);
        } catch (IllegalStateException e) {
            onError(new PoaException(new ErrorObject("E0015", "Illegal State : " + state), e));
        }
    }

    /**
     * Allowed only in states 1001 and 1005 and marked 1014 while it runs. It creates the locks and
     * dummy history used by the play paths, reuses or creates the audio player and decoder,
     * creates a video player only when a play surface exists (taking the GL holder when there is a
     * GL view), chains the video decoder, picks the engine from the URI and ends in 1002. Failures
     * go to onError, and the method always returns null.
     */
    @Override
    public synchronized Map prepare(Map initMap) {
        boolean isDebugEnabled = Logger.isDebugEnabled();
        if (isDebugEnabled)
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare : " + state);
        try {
            if (state != 1001 && state != 1005) {
                if (isDebugEnabled)
                    Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + " : prepare error : " + state);
                throw new IllegalStateException();
            }
            state = 1014;
            videoCompleteLock = new Object();
            videoSyncLock = new Object();

            dummyHistory = new LinkedList();

            // The base prepare supplies the map that the engine preparation below fills and passes
            // on.
            Map map = super.prepare(initMap);

            prepareAudioCapturerBeforehandForDeviceBugWorkAround(); // Device bug work around

            if (getAudioPlayer() == null) {
                setAudioPlayer(new AudioPlayer(this, this));
            }
            if (this.audioDecoder == null) {
                this.audioDecoder = new AudioDecoder(getAudioPlayer(), this, false);
            } else {
                audioDecoder.setDownstream(getAudioPlayer());
            }

            if (getVideoPlayer() == null) {
                if (getPlaySurfaceHolder() != null) {
                    if (getPlayGLView() != null) {
                        setVideoPlayer(new VideoPlayer(null, this, getPlayGLView().getHolder(), false));
                    } else {
                        setVideoPlayer(new VideoPlayer(null, this, getPlaySurfaceHolder(), false));
                    }
                }
            } else {
                // An existing video player is kept and pointed at the current surface, so a
                // controller reused through createDualSurface renders to the newly bound holder.
                if (getPlayGLView() != null) {
                    getVideoPlayer().updateSurfaceHolder(getPlayGLView().getHolder());
                    setVideoPlayer(getVideoPlayer());
                } else {
                    getVideoPlayer().updateSurfaceHolder(getPlaySurfaceHolder());
                    setVideoPlayer(getVideoPlayer());
                }
            }
            if (this.videoDecoder == null) {
                this.videoDecoder = new VideoDecoder(getVideoPlayer(), this);
            } else {
                videoDecoder.setDownstream(getVideoPlayer());
            }

            if (getDataSourceUri().length() < 4)

                throw new PoaException(new ErrorObject("E0010", "DataSource uri is wrong. Uri : " + getDataSourceUri()));

            String uri = getDataSourceUri().substring(0, 4).toLowerCase();
            if (uri.contains("rtsp")) {

                prepareRtspEngine(map);

            } else if (uri.contains("echo")) {

                prepareEchoEngine(map);
                // The echo message handler receives the EchoReceiver that prepareEchoEngine has
                // just stored in mediaEngine.
                getEchoMessageHandler().setEchoReceiver(mediaEngine);

            } else {

                prepareGenericEngine(map);

            }

            // The synchronizer is created once and kept across later prepares.
            if (frameSynchronizer == null) {
                frameSynchronizer = new AvSynchronizer();
            }

            // receive rtcp packet
            if (this.getRtcpMessageHandler() != null) {
                this.getRtcpMessageHandler().setOnRtcpMessageListener(rtcpListener);
            }

            state = 1002;

        } catch (PoaException e) {
            onError(e);
        } catch (IllegalStateException e) {
            onError(new PoaException(new ErrorObject("E0015", "Illegal State : " + state), e));
        } finally {
            // The socket read timeout is applied whether prepare succeeded or not.
            if (getRtsp() != null) {
                getRtsp().setSoTimeout(getRtspSocketSoTimeOut());
            }
        }
        if (isDebugEnabled)
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare end : state=" + state + " : hasAudio=" + hasAudio + " : hasVideo=" + hasVideo);

        return null;
    }

    @Override
    public void preprocessForSeekToBeforeStart() {
        // Readies a seek: clears all queues, wakes every thread waiting on videoSyncLock, the lock
        // handed to the synchronizer, then, if playVideo is mid-frame, waits on videoCompleteLock
        // until it clears videoPlaying. Checking the flag while holding the lock keeps the notify
        // at the end of playVideo from slipping between the check and the wait.
        clearQueue();
        synchronized (videoSyncLock) {
            if (Logger.isDebugEnabled())
                Logger.debug(getClass().getSimpleName(), " preprocessForSeekToBeforeStart ::videoPlaySyncWaitLock.notifyAll()");

            videoSyncLock.notifyAll();
        }
        synchronized (videoCompleteLock) {
            if (videoPlaying) { // video thread is busy on handling play on surface
                // view
                try {

                    if (Logger.isDebugEnabled())
                        Logger.debug(getClass().getSimpleName(), " preprocessForSeekToBeforeStart ::videoPlayCompleteCheckLock.wait();");

                    videoCompleteLock.wait();
                } catch (InterruptedException e) {

                    if (Logger.isErrorEnabled()) Logger.error(this.getClass().getSimpleName(), "error occured while preprocessForSeekToBeforeStart ", e);
                }

            }
        }
    }

    @Override
    public void receive(byte[] data, int offset, int length, long timeStamp, int type, Object additional) {
        // The base class handles each message first; the two decoded-frame types are then played
        // on the calling thread, 769 as audio and 770 as video.
        super.receive(data, offset, length, timeStamp, type, additional);
        if (type == 769)
            playAudio();
        else if (type == 770)
            playVideo();
    }

    @Override
    public void release() {
        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: release : state=" + state);

        // Releases the base controller and the engine and sets state 1000, after which doStop and
        // onError return at once and prepare is refused as an illegal state.
        super.release();
        if (mediaEngine != null) {
            mediaEngine.release();
        }

        state = 1000;
    }

    @Override
    public void resetVideoPlayStartSystemTimeAndTimeStamp() {
        // -1 marks both anchors unset; playVideo re-anchors on the next frame.
        startSystemTime = -1;
        startTimeStamp = -1;
    }

    @Override
    public void resume() {
        // Re-prepares both players' decoders and resumes both decoders, each only if it exists;
        // the state field is not changed here.
        if (getAudioPlayer() != null) {
            getAudioPlayer().prepareDecoder();
        }
        if (getVideoPlayer() != null) {
            getVideoPlayer().prepareDecoder();
        }
        if (audioDecoder != null) {
            audioDecoder.resume();
        }
        if (videoDecoder != null) {
            videoDecoder.resume();
        }
    }

    /**
     * 快退播放流
     */
    @Override
    public void rewind(float scale) {
        if (scale == 0) {
            throw new PoaException(new ErrorObject("E0021", "invalid scale value : " + scale));
        }

        this.scale = scale;
        if (getState() == 1003 || getState() == 1004) {
            seekTo(currentPlaybackSec);
        }
    }

    @Override
    public void run() {
        // Play thread body. It registers as a receiver, pre-buffers or waits for start conditions,
        // reports start, then loops: in state 1003 it checks for the end, re-buffers when the
        // leading queue runs dry and otherwise plays audio from the controller queue or sleeps 50
        // ms; states 1007 and 1005 end the loop and other states idle in 50 ms sleeps.
        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: run ");
        notifyReceiverStarted(this.getClass().getName());
        try {
            if (enablePlayerBuffering) {

                if (bufferPlayback() == false) return;

            } else {
                synchronized (this) {
                    // Without buffering, video in SOS model 0 waits only 10 ms, then initialises
                    // the ring buffer with width * height * 2 and maxVideoReceiveBufferSize and
                    // caps synchronizer sleep at 100; other cases wait in 10 ms steps until the
                    // state becomes 1003. Wait failures are rethrown as InterruptedException so
                    // the catch below ends quietly without onError.
                    if (getVideoPlayer() != null && hasVideo && getSosModel() == 0) {

                        try {

                            this.wait(10);

                        } catch (Exception e) {

                            throw new InterruptedException();
                        }
                        initRoundByteBufferForDecodedVideo(getVideoPlayer().getVideoWidth() * getVideoPlayer().getVideoHeight() * 2, maxVideoReceiveBufferSize);
                        frameSynchronizer.setMaxSleep(100);
                    } else {
                        while (state != 1003) {
                            try {
                                this.wait(10);
                            } catch (Exception e) {
                                throw new InterruptedException();
                            }
                        }
                    }
                }
                if (Logger.isDebugEnabled())
                    Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: run 2");
                // With getSosModel() 400 both players stay paused here.
                if (hasAudio && getSosModel() != 400) {
                    getAudioPlayer().setPaused(false);
                }
                if (getVideoPlayer() != null && hasVideo && getSosModel() != 400) {
                    getVideoPlayer().setPaused(false);
                } else {
                    Logger.debug(getClass().getSimpleName(), "########## getVideoPlayer() is null");
                }
            }
            notifyStarted(this.announcerVideoInfo, this.announcerAudioInfo);

            if (Logger.isDebugEnabled())
                Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: run 3 : state=" + state);
            while (playThread != null && !playThread.isInterrupted()) {
                if (state == 1003) {

                    checkEndOfPlayback();

                    // Re-buffering is triggered by the queue of the stream that decides buffering:
                    // audio for audio-only streams, video whenever video is present.
                    if (enablePlayerBuffering && ((hasAudio && !hasVideo && getAudioPlayer().queue.size() <= 0) || (!hasAudio && hasVideo && getVideoPlayer().queue.size() <= 0) || (hasAudio && hasVideo && getVideoPlayer().queue.size() <= 0))) {

                        bufferPlayback();

                    } else {

                        // With audio the loop is paced by handleAudioQueue; video-only streams
                        // just sleep here, since their frames are played through receive.
                        if (hasAudio) {
                            handleAudioQueue();
                        } else {

                            Thread.currentThread().sleep(50);
                        }
                    }
                } else if (state == 1007 || state == 1005) {
                    break;
                } else {
                    Logger.debug(getClass().getSimpleName(), "SWController Thread.currentThread().sleep ");
                    Thread.currentThread().sleep(50);
                }
            } // while end

        } catch (Exception e) {
            if (Logger.isErrorEnabled())
                Logger.error(getClass().getSimpleName(), Thread.currentThread().getName() + " : " + getClass().getSimpleName() + ":: " + e.getMessage(), e);
            // InterruptedException is the normal way out after doStop interrupts the thread, so
            // only other exceptions are reported, as E0003.
            if (!(e instanceof InterruptedException)) {
                try {
                    onError(new PoaException(new ErrorObject("E0003", "Controller thread died "), e));
                } catch (Exception e2) {
                    if (Logger.isErrorEnabled())
                        Logger.error(getClass().getSimpleName(), Thread.currentThread().getName() + " : " + getClass().getSimpleName() + ":: " + e2.getMessage(), e2);
                }
            }
        }
        // This stop report is what the poll in doStop waits for.
        notifyReceiverStopped(this.getClass().getName());
        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: run end");
    }

    @Override
    public synchronized void seekTo(float timePosition) {
        boolean isDebugEnabled = Logger.isDebugEnabled();
        if (isDebugEnabled) {
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: seekTo : " + state + " : isLive=" + totalSecondUnknown + " : sec=" + timePosition);
        }
        try {

            // In state 1003 it moves to 1010, clamps negative seconds to 0, releases the players,
            // pauses both decoders, clears queues and sends type 772 with the target; in 1004 it
            // clears queues and calls start, which moves from 1010 to 1012. Other states ignore
            // the call.
            if (state == 1003) {

                state = 1010;

                if (timePosition < 0) {

                    timePosition = 0;
                }

                if (getAudioPlayer() != null) {

                    getAudioPlayer().releaseResources();

                }

                if (getVideoPlayer() != null) {

                    getVideoPlayer().releaseResources();

                }

                if (audioDecoder != null) {
                    audioDecoder.pause();
                }
                if (videoDecoder != null) {
                    videoDecoder.pause();
                }
                clearQueue();
                mediaEngine.receive(null, 0, 0, 0, 772, timePosition);
            } else if (state == 1004) {

                state = 1010;
                if (timePosition < 0) {
                    timePosition = 0;
                }

                clearQueue();
                start(timePosition);

            }

        } catch (PoaException e) {

            onError(e);

        } catch (IllegalStateException e) {

            onError(new PoaException(new ErrorObject("E0015", "Illegal State : " + state), e));

        }
    }

    @Override
    public synchronized void seekTo(String absoluteTime) {
        boolean isDebugEnabled = Logger.isDebugEnabled();
        if (isDebugEnabled)
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: seekTo : " + state + " : isLive=" + totalSecondUnknown + " : absoluteTime=" + absoluteTime);
        try {

            // Absolute-time counterpart of the seconds seek: type 777 from state 1003,
            // start(String) from 1004; the string is passed on unchecked.
            if (state == 1003) {

                state = 1010;

                if (getAudioPlayer() != null) {

                    getAudioPlayer().releaseResources();

                }

                if (getVideoPlayer() != null) {

                    getVideoPlayer().releaseResources();

                }

                if (audioDecoder != null) {
                    audioDecoder.pause();
                }
                if (videoDecoder != null) {
                    videoDecoder.pause();
                }
                clearQueue();

                mediaEngine.receive(null, 0, 0, 0, 777, absoluteTime);
            } else if (state == 1004) {

                state = 1010;

                clearQueue();

                start(absoluteTime);
            }

        } catch (PoaException e) {

            onError(e);
        } catch (IllegalStateException e) {

            onError(new PoaException(new ErrorObject("E0015", "Illegal State : " + state), e));
        }

    }

    @Override
    public void sendReadyQ(int Q_MSEC) {
        Map params = new HashMap();
        // Both values go as decimal strings, as packetize reads them. Type 49 reaches
        // super.receive only.
        params.put("QDelaySec", String.valueOf(Q_MSEC));
        // The player position is cast to int before formatting, so only its low 32 bits, read as
        // signed, are sent.
        params.put("AudioTimeStamp", String.valueOf((int) getAudioPlayer().playbackPosition));
        receive(null, 0, 0, 0, 49, params);
    }

    @Override
    public void setAudioOnly(boolean audioOnly) {
        // Type 773 is sent for true and 774 for false; a PoaException from the engine is logged,
        // not passed on.
        int type = audioOnly ? 773 : 774;
        try {
            mediaEngine.receive(null, 0, 0, 0, type, null);
        } catch (PoaException e) {
            if (Logger.isErrorEnabled())
                Logger.error(getClass().getSimpleName(), getClass().getSimpleName() + ": setAudioOnly" + audioOnly, e);
        }
    }

    /**
     * 主线程开始播放视频
     */
    @Override
    public synchronized void start() {
        boolean isDebugEnabled = Logger.isDebugEnabled();
        if (isDebugEnabled)
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: start : " + state + " : currentPlayBackSec=" + currentPlaybackSec + " : startPlayBackSec=" + startPlayBackSec);
        // Resuming from state 1004 keeps the elapsed seconds as the new start; any other state
        // starts from 0.
        if (state == 1004) {

            startPlayBackSec = currentPlaybackSec;

        } else {

            currentPlaybackSec = startPlayBackSec = 0.0f;
        }
        doStart(false, null);
    }

    @Override
    public synchronized void start(float timePosition) {
        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: start2 : " + state + " : sec=" + timePosition);
        // Both the elapsed and the start seconds take the requested position, which doStart then
        // sends to the engine, with 0 sent as -1.
        this.currentPlaybackSec = timePosition;
        startPlayBackSec = timePosition;
        doStart(false, null);
    }

    @Override
    public synchronized void start(String absoluteTime) {
        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: start2 : " + state + " : absoluteTime=" + absoluteTime);
        // Seconds reset to 0 and the engine receives the absolute time as type 778.
        currentPlaybackSec = startPlayBackSec = 0.0f;
        doStart(true, absoluteTime);
    }

    @Override
    public void stop() {
        try {
            // While prepare runs (1014), decodeStep is called on the engine first; doStop then
            // tears down. Errors are only logged, and the stopped listener is told every time,
            // even when doStop returned early.
            if (getState() == 1014 && mediaEngine != null) {
                ((StreamReceiver) mediaEngine).decodeStep();
            }
            doStop();
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), getClass().getSimpleName() + "Stop Exception : stop error 1 : " + state, e);
        } finally {
            if (onStoppedListener != null) {
                try {
                    onStoppedListener.onStopped();
                } catch (Exception ex) {
                }
            }

        }

    }

    public boolean isAudioEnabled2() {

        // Reports the hasAudio flag as last set by prepare, prepareEchoEngine or setHasAudio.
        return hasAudio;
    }
}
