/*
 * Serves as the shared base for media controllers: it holds capture and send settings, encryption
 * state, listeners and a Camera2 preview pipeline, and it routes outgoing control messages to a
 * message handler. Camera work is asynchronous: openCamera asks CameraManager to open a device,
 * onOpened stores it and calls showCameraPreview, and that session's onConfigured stores the
 * session and starts the repeating request in updatePreview. Send helpers such as sendMessage or
 * sendCameraChanged put their data in a map and pass it to receive, which forwards it to the RTCP
 * handler or the echo handler according to the message type and the enable flags.
 * setAndroidContext must run before the constructor, which reads the static context and also
 * publishes the newest controller through getInstance. prepare resets per-session state and
 * recreates the info objects, and start and stop start and stop whichever message handler is
 * enabled.
 */
package com.zalmemex.tblock.poa.core.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.service.ApplLicenseAuthManager;
import com.zalmemex.tblock.android.util.Crypto;
import com.zalmemex.tblock.android.util.RoundByteBuffer;
import com.zalmemex.tblock.android.util.RoundByteBufferManager;
import com.zalmemex.tblock.android.util.RtspSocketTimeoutSetter;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.rtcp.BaseMediaHandler;
import com.zalmemex.tblock.poa.rtcp.EchoMessageHandler;
import com.zalmemex.tblock.poa.rtp.RtspClient;
import com.zalmemex.tblock.media.core.AbstractReceiver;
import com.zalmemex.tblock.media.core.AudioCapturer;
import com.zalmemex.tblock.media.core.AudioInfo;
import com.zalmemex.tblock.media.core.AudioPlayer;
import com.zalmemex.tblock.media.core.Config;
import com.zalmemex.tblock.media.core.DeviceCharacteristicHandler;
import com.zalmemex.tblock.media.core.EchoCanceller;
import com.zalmemex.tblock.media.core.PGLSurfaceView;
import com.zalmemex.tblock.media.core.PoaConst;
import com.zalmemex.tblock.media.core.Statistics;
import com.zalmemex.tblock.media.core.VideoPlayer;
import com.zalmemex.tblock.media.core.VideoInfo;
import com.zalmemex.tblock.poa.core.listener.OnBufferingUpdatedListener;
import com.zalmemex.tblock.poa.core.listener.OnByeListener;
import com.zalmemex.tblock.poa.core.listener.OnCameraChangedListener;
import com.zalmemex.tblock.poa.core.listener.OnCaptureDataEncodedListener;
import com.zalmemex.tblock.poa.core.listener.OnCaptureDataReceivedListener;
import com.zalmemex.tblock.poa.core.listener.OnCaptureInfoUpdatedListener;
import com.zalmemex.tblock.poa.core.listener.OnChannelJoinedListener;
import com.zalmemex.tblock.poa.core.listener.OnChannelLeavedByDuplicatedLoginListener;
import com.zalmemex.tblock.poa.core.listener.OnChannelLeavedListener;
import com.zalmemex.tblock.poa.core.listener.OnChannelLockedListener;
import com.zalmemex.tblock.poa.core.listener.OnChannelUnlockedListener;
import com.zalmemex.tblock.poa.core.listener.OnCompletedListener;
import com.zalmemex.tblock.poa.core.listener.OnConnectedListener;
import com.zalmemex.tblock.poa.core.listener.OnCustomMessageReceivedListener;
import com.zalmemex.tblock.poa.core.listener.OnDownloadNetworkLatencyChangedListener;
import com.zalmemex.tblock.poa.core.listener.OnErrorListener;
import com.zalmemex.tblock.poa.core.listener.OnGroupListener;
import com.zalmemex.tblock.poa.core.listener.OnGroupLockListener;
import com.zalmemex.tblock.poa.core.listener.OnKeepAliveReceivedListener;
import com.zalmemex.tblock.poa.core.listener.OnMessageReceivedListener;
import com.zalmemex.tblock.poa.core.listener.OnNotifyConfigUpdatedListener;
import com.zalmemex.tblock.poa.core.listener.OnPlaybackTimeUpdatedListener;
import com.zalmemex.tblock.poa.core.listener.OnPlaybackTimestampUpdatedListener;
import com.zalmemex.tblock.poa.core.listener.OnQListener;
import com.zalmemex.tblock.poa.core.listener.OnReadyQListener;
import com.zalmemex.tblock.poa.core.listener.OnRtcpDataReceivedListener;
import com.zalmemex.tblock.poa.core.listener.OnRtcpDataSentListener;
import com.zalmemex.tblock.poa.core.listener.OnSoughtListener;
import com.zalmemex.tblock.poa.core.listener.OnStartedListener;
import com.zalmemex.tblock.poa.core.listener.OnStoppedListener;
import com.zalmemex.tblock.poa.core.listener.OnTrackDataReceivedListener;
import com.zalmemex.tblock.poa.core.listener.OnTrackDataRenderedListener;
import com.zalmemex.tblock.poa.core.listener.OnTrackInfoUpdatedListener;
import com.zalmemex.tblock.poa.core.listener.OnUploadNetworkLatencyChangedListener;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.poa.exception.UnsupportedFeatureException;

import java.io.File;
import java.io.FilenameFilter;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Subclasses supply onError, captureVideo, getAgentHeader and initRtcpMessageHandler; receive,
 * prepare, start, stop and release override the AbstractReceiver versions so that a controller can
 * also act as a receiver in the media chain.
 */
public abstract class Controller extends AbstractReceiver {

	/**
	 * Process-wide context shared by every controller; the constructor, openCamera and prepare
	 * dereference it, so it has to be set through setAndroidContext first.
	 */
	private static Context androidContext;

    /**
     * Last controller whose constructor ran; each new construction replaces it.
     */
    private static Controller instance;

	private DatagramSocket audioSocket;
	private DatagramSocket videoSocket;

	private EchoCanceller echoCanceller;

	protected AudioManager audioManager;

	private SurfaceHolder previewSurfaceHolder;
	/**
	 * Stored and returned as a plain Object; the camera code here draws its preview surface from
	 * previewSurfaceHolder, not from this field.
	 */
	private Object previewSurfaceTexture;
	/**
	 * Assigned in the CameraDevice onOpened callback and cleared by releaseCamera or by the
	 * onError callback.
	 */
	protected CameraDevice cameraDevice = null;
	/**
	 * Created once in openCamera while null and kept across camera switches until
	 * releaseImageReader closes it, so its size comes from the first open after a release.
	 */
	protected ImageReader imageReader = null;
	/**
	 * Assigned in onConfigured of the session created by showCameraPreview; setFlash and
	 * setZoomRate need it to resubmit the repeating request.
	 */
	protected CameraCaptureSession cameraCaptureSession = null;
	/**
	 * Built in showCameraPreview; setFlash and setZoomRate change its keys and build a new
	 * repeating request from it.
	 */
	protected CaptureRequest.Builder captureRequestBuilder = null;
	protected CameraManager cameraManager = null;

	private AudioPlayer audioPlayer = null;
	private SurfaceHolder playSurfaceHolder;
	private SurfaceHolder playSurfaceHolder2;
	private VideoPlayer videoPlayer = null;
	private RtspClient rtsp;
	private RoundByteBufferManager roundByteBufferManager;

	/**
	 * While true, prepare asks ApplLicenseAuthManager to authorize the package with applicationId
	 * and licenseKey.
	 */
	private boolean licenseCheckEnabled = true;

	/**
	 * Last rate given to setDownloadNetworkLatencyRate, stored even when the listener call is
	 * throttled or no listener is set.
	 */
	private int downloadNetworkLatencyRate;
	/**
	 * Largest rate passed to setPeerNetworkLatencyRate since the last upload report;
	 * setUploadNetworkLatencyRate and prepare reset it to 0.
	 */
	protected int peerNetworkLatencyRate;
	protected boolean stopDroppingVideoFrame;
	private boolean audioHighPriority;
	/**
	 * Derived in start from Config.networkLatencyAuditDuration and
	 * Config.networkLatencyToleranceRate.
	 */
	protected int dummyAudioPlayedHistoryLimit;
	CameraCharacteristics cameraCharacteristics;

	/**
	 * The three base timestamps are handed to OnStartedListener.onStarted by notifyStarted.
	 */
	long videoBaseTS;
	long audioBaseTS;
	long metaBaseTS;
	long shiftTsValueForAudio = 0;
	long shiftTsValueForVideo = 0;
	long shiftTsValueForMeta = 0;

	protected String agentHeader;

	/**
	 * Numeric lifecycle code: setDataSourceUri accepts only 1000, 1001 or 1005 and then sets 1001,
	 * while setSendFps and sendCameraChanged test for 1003.
	 */
	protected Integer state = 1000;
	/**
	 * Maps a receiver name to "STARTED" or "STOPPED"; every access in this class synchronizes on
	 * the map itself.
	 */
	protected HashMap receiverStatusMap = new HashMap();

	/**
	 * Raw key bytes decoded from hex by setEncryptionKey, or null when encryption is off; encrypt
	 * and decrypt pass it to Crypto.
	 */
	protected byte[] encryptionKey;
	protected byte[] cryptoIV = null;
	protected String applicationId = null;
	protected String licenseKey = null;

	private Handler uiMessageHandler;

	protected float zoomRate;
	protected Rect cropRect;

	protected RtspSocketTimeoutSetter rtspSocketTimeoutSetter;

	protected BaseMediaHandler rtcpMessageHandler = null;

	protected EchoMessageHandler echoMessageHandler = null;

	protected OnPlaybackTimeUpdatedListener onPlaybackTimeUpdatedListener = null;
	protected OnBufferingUpdatedListener onBufferingUpdatedListener = null;
	private OnConnectedListener onConnectedListener = null;
	protected OnErrorListener onErrorListener = null;
	protected OnCompletedListener onCompletedListener = null;
	protected OnStartedListener onStartedListener = null;
	protected OnStoppedListener onStoppedListener = null;
	private OnChannelLeavedListener onChannelLeavedListener = null;
	private OnChannelJoinedListener onChannelJoinedListener = null;
	private OnChannelLockedListener onChannelLockedListener = null;
	private OnChannelUnlockedListener onChannelUnlockedListener = null;
	private OnCameraChangedListener onCameraChangedListener = null;
	
	private OnDownloadNetworkLatencyChangedListener onDownloadNetworkLatencyChangedListener = null;
	private OnUploadNetworkLatencyChangedListener onUploadNetworkLatencyChangedListener = null;
	private OnMessageReceivedListener onMessageReceivedListener = null;
	private OnQListener onQListener = null;
	private OnReadyQListener onReadyQListener = null;

	private OnTrackDataReceivedListener onTrackDataReceivedListener = null;
	private OnPlaybackTimestampUpdatedListener onPlaybackTimestampUpdatedListener = null;
	private OnSoughtListener onSoughtListener = null;
	private OnTrackDataRenderedListener onTrackDataRenderedListener = null;

	private OnCustomMessageReceivedListener onCustomMessageReceivedListener = null;
	private OnTrackInfoUpdatedListener onTrackInfoUpdatedListener = null;

	private OnCaptureDataEncodedListener onCaptureDataEncodedListener = null;
	private OnCaptureDataReceivedListener onCaptureDataReceivedListener = null;
	private OnCaptureInfoUpdatedListener onCaptureInfoUpdatedListener = null;

	private OnRtcpDataSentListener onRtcpDataSentListener = null;
	private OnRtcpDataReceivedListener onRtcpDataReceivedListener = null;

	private OnKeepAliveReceivedListener onKeepAliveReceivedListener = null;
	private OnChannelLeavedByDuplicatedLoginListener onChannelLeavedByDuplicatedLoginListener = null;

	private OnByeListener onByeListener = null;
	private OnNotifyConfigUpdatedListener onPTTChannelInfoUpdateListener = null;
	private OnGroupListener onGroupListener = null;
	
	private OnGroupLockListener onGroupLockListener = null;

	protected String dataSourceAddress = null;
	protected String dataSourceUri = null;
	protected int dataSourcePort = -1;

	/**
	 * Default 100; start forces audio on for any value above 100, and setSpeakerPhone takes its
	 * special paths only for 200 and 210.
	 */
	protected int sosModel = 100;
	protected boolean audioEnabled = true;
	private boolean echoCancelling = false;
	private boolean vadEnabled = false;
	private boolean cngEnabled = false;
	private boolean vadEnabledSource = false;
	private boolean cngEnabledSource = false;
	private PGLSurfaceView mPlayGLView = null;
	private PGLSurfaceView mPlayGLView2 = null;
	/**
	 * Time of the last upload-latency listener call; calls closer than 500 ms to it are skipped.
	 */
	private long lastUploadLatencyTime = 0;
	private int uploadLatencyCounter = 0;
	/**
	 * Time of the last download-latency listener call, used the same way with a 500 ms gap.
	 */
	private long lastDownloadLatencyTime = 0;
	private int downloadLatencyCounter = 0;

	private String userId = "";
	private String userName = "";
	private int initialLockTimeOut = -1;
	protected String authKey1;
	protected String authKey2;

	protected boolean vbrEnabled = false;
	protected boolean autoVADEnabled = false;
	/**
	 * Send frame rate; updateJpegQuality divides by it, treating 0 as 1, and
	 * isAudioHighPriorityApplicapable compares it with 2.
	 */
	private float sendFps = 10f;
	/**
	 * Snapshot of sendFps taken by start.
	 */
	private float lastSendFps = 10f;
	private boolean muted = false;
	private int rtspSocketConnectTimeOut = 3000;
	private int rtspSocketSoTimeOut = 5000;
	private int rtspSocketWriteTimeOut = 3000;

	/**
	 * Default send resolution; openCamera looks for a camera output size that matches it exactly.
	 */
	protected int videoWidth = 320;
	protected int videoHeight = 240;
	protected int videoIFrameRate = 30;
	/**
	 * Default 512 * 1024 = 524288; setDefaultSendingQuality and setSendVideoBitrate change it and
	 * recompute the JPEG quality.
	 */
	protected int videoBitrate = 512 * 1024;

	/**
	 * Either "Back" or "Face" after openCamera runs, because openCamera rewrites it from the
	 * camera index it picks.
	 */
	public String currentCamera = "Back";

	protected int audioBitRate = 16 * 1024;
	protected int audioCaptureBitPerSample = 16;
	protected int audioCaptureSampleRate = 8000;
	/**
	 * Default 16 is the value of AudioFormat.CHANNEL_IN_MONO, the same value
	 * setSendAudioChannelCount(1) stores.
	 */
	protected int audioCaptureChannelConfig = 16;

	protected int cameraRotation = 0;
	protected int solinger = -1;

	protected long audioStartingTimestamp = 0;
	protected long videoStartingTimestamp = 0;
	/**
	 * Set by refreshCamera before opening and cleared in onOpened, in prepare and when setCamera
	 * catches an exception; while true, refreshCamera does nothing.
	 */
	protected boolean changingCamera = false;
	protected int userRequestedRecvBufferingTime = 0;

	/**
	 * prepare replaces all six info objects with new instances, so values set before prepare,
	 * including those from setCaptureInfoSetting, are discarded.
	 */
	public VideoInfo captureVideoInfo = new VideoInfo();
	public AudioInfo captureAudioInfo = new AudioInfo();
	public VideoInfo announcerVideoInfo = new VideoInfo();
	public AudioInfo announcerAudioInfo = new AudioInfo();
	public VideoInfo playerVideoInfo = new VideoInfo();
	public AudioInfo playerAudioInfo = new AudioInfo();

	protected int modeHwCodec = 0;
	private boolean autoStartEnabled = true;
	public long lastVideoCaptureTimeStamp = 0;
	boolean muteCapturedAudio = false;

	/**
	 * Assigned by the delayed main-looper task posted in the constructor, about 10 ms after
	 * construction; release uses it to unregister the listener.
	 */
	TelephonyManager telephonyManager = null;
	/**
	 * Last state reported by phoneStateListener, read through getCallState.
	 */
	private int callState = TelephonyManager.CALL_STATE_IDLE;
	private boolean muteGroupChannelAudio = false;
	public int videoCaptureSampleRate = 0;
	private boolean enableEchoCanceller = false;
	@SuppressLint("InlinedApi")
	private int audioRecordSourceType = MediaRecorder.AudioSource.DEFAULT;
	private int audioTrackStreamType = AudioManager.STREAM_VOICE_CALL;
	private float audioMicAmplifier = 0.0f;
	private float audioPlayAmplifier = 0.0f;

	/**
	 * Registered for LISTEN_CALL_STATE by the constructor's delayed task and unregistered with
	 * LISTEN_NONE in release.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
	    @Override
	    public void onCallStateChanged(int state, String incomingNumber) {
	              String stateString = "N/A";
	              switch (state) {
	              case TelephonyManager.CALL_STATE_OFFHOOK:
	                  stateString = "TelephonyManager.CALL_STATE_OFFHOOK";
	                  Logger.info("Controller", stateString);
	                  break;
	              case TelephonyManager.CALL_STATE_RINGING:
	                  stateString = "TelephonyManager.CALL_STATE_RINGING";
	                  Logger.info("Controller", stateString);
	                  break;
	              case TelephonyManager.CALL_STATE_IDLE:
	                  stateString = "TelephonyManager.CALL_STATE_IDLE";
	                  Logger.info("Controller", stateString);
	                  break;
	              }
	              // Stores the new state even when it matched none of the logged cases.
	              callState = state;
	          }
	};

    /**
     * Attached only to the repeating request that updatePreview submits; setFlash and setZoomRate
     * submit new repeating requests with a null callback, which replace this one, so these logs
     * stop after either call.
     */
    private CameraCaptureSession.CaptureCallback captureCallback
            = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            Logger.debug("Controller", "onCaptureCompleted");
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            Logger.debug("Controller", "onCaptureFailed");
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            super.onCaptureProgressed(session, request, partialResult);
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            super.onCaptureSequenceAborted(session, sequenceId);
            Logger.debug("Controller", "onCaptureSequenceAborted");
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
            Logger.debug("Controller", "onCaptureSequenceCompleted");
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }
    };

	/**
	 * Kept at 1.0 by this class and only read back through getScale.
	 */
	protected float scale = 1.0F;

	/**
	 * Filled by setSendBufferingTime.
	 */
	public long announceWaitingMSec = 0;
	public boolean enablePlayerBuffering = true;
	public int playSyncMode = 0;
	public boolean enableDataEncryption = false;
	public boolean enableAudioEchoCancellation = true;
	public boolean enableRtcpMessaging = true;
	public boolean enableEchoMessaging = false;
	/**
	 * The receive buffer bounds below are replaced by smaller values when setRecvBufferingTime(0)
	 * is called.
	 */
	public int recvBufferingTime = 0;
	public int maxVideoReceiveBufferSize = 65;
	public int minVideoReceiveBufferSize = 50;
	public int maxAudioReceiveBufferSize = 150;
	public int minAudioReceiveBufferSize = 50;
	/**
	 * Derived by setSendMediaCodec from the codec string; see the mapping there.
	 */
	public int announceAVType = 1603;
	public int audioEncodingType = 3;
	public int videoEncodingType = 2;

	private Crypto crypto = new Crypto();

    /**
     * Requires cameraDevice and previewSurfaceHolder to be set; it is called from onOpened, so the
     * device is always the one just opened.
     */
    private void showCameraPreview() {
        try {
            Surface prviewSurface = (Surface) getPreviewSurfaceHolder().getSurface();
            Surface imageReaderSurface = imageReader != null ? (Surface) imageReader.getSurface() : null;

            // Preview template with automatic control mode and automatic focus; setFlash and
            // setZoomRate later add keys to this same builder.
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            captureRequestBuilder.addTarget(prviewSurface);
            // The reader surface is added as a second target so preview frames also reach the
            // ImageReader.
            if (imageReaderSurface != null) {
                captureRequestBuilder.addTarget(imageReaderSurface);
            }

            // The session is created with both surfaces; a null handler makes the state callbacks
            // run on the calling thread's looper.
            cameraDevice.createCaptureSession(Arrays.asList(prviewSurface, imageReaderSurface), new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    Logger.debug("Controller", "onConfigureFailed cameraCaptureSession : "+cameraCaptureSession);
                }

                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    Logger.debug("Controller", "onConfigured cameraCaptureSession : "+cameraCaptureSession);
                    // The field must be set before updatePreview, which reads it rather than the
                    // callback argument.
                    Controller.this.cameraCaptureSession = cameraCaptureSession;

                    updatePreview();
                }

            }, null);

        } catch (CameraAccessException e) {
            Logger.error("Controller", "showCameraPreview ", e);
        }
    }

    /**
     * Needs both cameraCaptureSession and captureRequestBuilder; it is reached only from
     * onConfigured, after both exist.
     */
    private void updatePreview() {
        try {
            cameraCaptureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, null);
        } catch (CameraAccessException e) {
            Logger.error("cklee", "MMM updatePreview", e);
        }
    }

    /**
     * Estimates a JPEG quality from the bytes available per frame divided by 0.0019 times the
     * pixel count; with the defaults 524288 bps, 10 fps and 320x240 this gives 65536 / 10 = 6553.6
     * bytes, divided by 145.92, about 44.9, stored as 44.
     */
    private void updateJpegQuality() {
        Config.jpegQuality = 0;

        double quality = (videoBitrate / 8.0F / (sendFps == 0 ? 1.0F : sendFps)) / ((double) videoWidth * videoHeight * 0.0019);
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), "setJpegQuality : quality=" + (int) quality + " videoBitrate : " + videoBitrate + " sendFPS: " + sendFps + " videoWidth : " + videoWidth + " videoHeight : " + videoHeight);
        }
        // Clamps the estimate: at 2048 * 1024 bps and 10 fps the raw value is about 179.6 and
        // becomes 99, a negative value becomes 1, and exactly 100 is kept.
        if (100 < quality) {
            quality = 99;
        } else if (quality < 0) {
            quality = 1;
        }
        Config.jpegQuality = (int) quality;
    }

	public static Context getAndroidContext() {
		return androidContext;
	}

	public static Controller getInstance() {
		return instance;
	}

	public static void setAndroidContext(final Context context) {
		androidContext = context;
	}

	/**
	 * The uiMessageHandler argument is not stored here; setUiMessageHandler does that and also
	 * initializes Statistics.
	 */
	public Controller(final Handler uiMessageHandler) {
		if (Logger.isDebugEnabled()) {
			Logger.debug("Controller", "Controller : " + this.getClass().getSimpleName());
		}
		audioManager = (AudioManager) getAndroidContext().getSystemService(Context.AUDIO_SERVICE);
		// TelephonyManager registration is posted to the main looper with a 10 ms delay instead of
		// running inline, so telephonyManager is null until that task runs.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				telephonyManager = (TelephonyManager) getAndroidContext().getSystemService(Context.TELEPHONY_SERVICE);
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		}, 10L);
		
		instance = this;
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "setAudioManager : maxVolume = " + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		}
	}

	/**
	 * Scales 16-bit little-endian PCM and returns a new array, leaving the input untouched;
	 * samples are read in byte pairs, so the length is expected to be even.
	 */
	public byte[] amplifier(final byte[] rawAudioData, final float amplifier) {
		if (Logger.isDebugEnabled()) {
			Logger.error(getClass().getSimpleName(), "amplifier=" + amplifier);
		}
		int size = rawAudioData.length;
		byte[] resultData = new byte[rawAudioData.length];
		int index = 0;
		for (int i = 0; i < size; i += 2) {
			// The low byte is masked to stop sign extension, and the high byte keeps its sign, so
			// bytes 0x10 0x27 give 10000 and 0xFE 0xFF give -2.
			final int data = (rawAudioData[i] & 0x00FF) | (rawAudioData[i + 1] << 8);// little endian
																						// 16bit
			int result = (int) (data * amplifier);
			// Saturates instead of wrapping: 10000 times 4.0 is 40000, which is clamped to 32767
			// and written as 0xFF 0x7F.
			if (result > Short.MAX_VALUE) {
				result = Short.MAX_VALUE;
			} else if (result < Short.MIN_VALUE) {
				result = Short.MIN_VALUE;
			}
			resultData[index++] = (byte) (result & 0x00FF);
			resultData[index++] = (byte) ((result & 0xFF00) >> 8);
		}
		return resultData;
	}

	/**
	 * Returns 0 here whatever the arguments are.
	 */
	public int auditDownloadNetworkLatencyRate(LinkedList latencyList, boolean reset) {
		return 0;
	}

	/**
	 * Returns 0 here whatever the arguments are.
	 */
	public int auditUploadNetworkLatencyRate(long latency, boolean reset) {
		return 0;
	}

	@Override
	public void notifyReceiverStarted(final String receiverName) {
		if (Logger.isDebugEnabled()) {
			Logger.debug("Receiver", "Receiver : notifyReceiverStarted : " + receiverName);
		}
		synchronized (receiverStatusMap) {
			receiverStatusMap.put(receiverName, "STARTED");
		}
	}

	@Override
	public void notifyReceiverStopped(final String receiverName) {
		if (Logger.isDebugEnabled()) {
			Logger.debug("Receiver", "Receiver : notifyReceiverStopped : " + receiverName);
		}
		synchronized (receiverStatusMap) {
			receiverStatusMap.put(receiverName, "STOPPED");
		}
	}

	/**
	 * Returns false as soon as any receiver is "STOPPED"; an empty map or one holding only other
	 * strings gives true.
	 */
	public boolean checkIfReceiverAllStarted() {
		synchronized (receiverStatusMap) {
			if (Logger.isDebugEnabled()) {
				Logger.debug("Receiver", "Receiver : checkIfReceiverAllStarted : ");
			}
			Iterator it = receiverStatusMap.values().iterator();
			while (it.hasNext()) {
				String value = (String) it.next();
				if (value.equals("STOPPED")) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Returns false as soon as any receiver is "STARTED"; an empty map gives true, so both checks
	 * are true before any receiver reports.
	 */
	public boolean checkIfReceiverAllStopped() {
		if (Logger.isDebugEnabled()) {
			Logger.debug("Receiver", "Receiver : checkIfReceiverAllStopped : ");
		}
		synchronized (receiverStatusMap) {
			Iterator it = receiverStatusMap.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				String value = (String) receiverStatusMap.get(key);
				if (Logger.isDebugEnabled()) {
					Logger.debug("Receiver", "Receiver : checkIfReceiverAllStopped : key=" + key + " : value=" + value);
				}
				if (value.equals("STARTED")) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * The isEnableToneHack result is discarded; exceptions thrown by the listener are caught so
	 * that notification cannot stop the caller, and their trace is printed only when warn logging
	 * is on.
	 */
	protected void notifyStarted(VideoInfo vInfo, AudioInfo aInfo) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName() + ":" + Thread.currentThread() + ":: onStarted  ");
		}
        DeviceCharacteristicHandler.isEnableToneHack();
        if (onStartedListener != null) {
			try {
				onStartedListener.onStarted(videoBaseTS, audioBaseTS, metaBaseTS, vInfo, aInfo);
			} catch (Exception e2) {
				if (Logger.isWarnEnabled()) {
					e2.printStackTrace();
				}
			}
		}
	}

	public abstract void onError(final PoaException e);

    /**
     * Works only on API 21 and above; it releases any open device and session first, then picks a
     * camera and output size, creates the ImageReader if needed, and opens the device
     * asynchronously.
     */
    @SuppressLint("MissingPermission")
    protected void openCamera(String currentCamera) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cameraManager = (CameraManager) getAndroidContext().getSystemService(Context.CAMERA_SERVICE);
            releaseCamera();

            try {
                String cameras[] = cameraManager.getCameraIdList();
                int cameraId = 0;
                // Index 1 is used only when there are at least two cameras and "Face" is
                // requested; any other name, or a single camera, falls back to index 0 and "Back".
                if (cameras.length > 1 && currentCamera.equals("Face")) {
                    this.currentCamera = "Face";
                    cameraId = 1;
                } else {
                    this.currentCamera = "Back";
                    cameraId = 0;
                }
                cameraCharacteristics = cameraManager.getCameraCharacteristics(cameras[cameraId]);

                StreamConfigurationMap streamConfigurationMap = (StreamConfigurationMap) cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size outputSize[] = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);
                Size optimalSize = null;

                // Looks for an exact width and height match with videoWidth and videoHeight among
                // the SurfaceTexture output sizes; a later match overwrites an earlier one.
                for (Size size : outputSize) {
                    if (size.getWidth() == this.videoWidth && size.getHeight() == this.videoHeight) {
                        optimalSize = size;
                    }
                }

                // With no exact match the last size in the list is used, for example 640x480
                // requested but absent.
                if (optimalSize == null) {
                    optimalSize = outputSize[outputSize.length - 1];
                }

                // An existing reader is reused, so a new videoWidth or videoHeight only changes
                // the reader after releaseImageReader has nulled it.
                if (imageReader == null) {
                    imageReader = ImageReader.newInstance(optimalSize.getWidth(), optimalSize.getHeight(), ImageFormat.YUV_420_888, 2);
                }


                cameraManager.openCamera(cameras[cameraId], new CameraDevice.StateCallback() {
                    @Override
                    public void onClosed(CameraDevice camera) {
                        super.onClosed(camera);
                        Logger.debug("Controller", "onClosed cameraDevice : "+camera);
                    }

                    @Override
                    public void onDisconnected(CameraDevice camera) {
                        Logger.debug("Controller", "onDisconnected cameraDevice : "+camera);
                        camera.close();
                    }

                    @Override
                    public void onError(CameraDevice camera, int error) {
                        Logger.debug("Controller", "onError cameraDevice "+camera+" errorCode : "+error);
                        camera.close();
                        // Also closes the stored device and clears the field so later calls see no
                        // camera.
                        if (cameraDevice != null) {
                            cameraDevice.close();
                            cameraDevice = null;
                        }
                    }

                    @Override
                    public void onOpened(CameraDevice camera) {
                        Logger.debug("Controller", "onOpened cameraDevice : "+camera);
                        cameraDevice = camera;
                        changingCamera = false;
                        showCameraPreview();
                    }
                }, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Message type 117 passes receive's filter, since 117 lies between 1 and 0xEF, so it goes to
	 * the RTCP handler when RTCP messaging is on, otherwise to the echo handler.
	 */
	protected void sendDownloadLatencyRate(final int downloadNetworkLatencyRate) {
		final Map message = new HashMap();
		message.put("UserID", this.getUserId());
		message.put("UserName", this.getUserName());
		message.put("LatencyRate", downloadNetworkLatencyRate);
		receive(null, 0, 0, 0, 117, message);
	}

	public abstract Bitmap captureVideo();

	public abstract String getAgentHeader();

	/**
	 * Resets per-session state and returns null: it clears the user id and camera flags, runs the
	 * license request, reads the hardware codec mode, recreates the info objects, deletes temp
	 * files and turns echo cancelling off.
	 */
	@Override
	public Map prepare(final Map params) {
		setUserId("");
		changingCamera = false;
		stopDroppingVideoFrame = false;
		if (this.licenseCheckEnabled) {
			final ApplLicenseAuthManager appLicenseAuth = new ApplLicenseAuthManager(getAndroidContext(), this);
			try {
				final String appPackageName = androidContext.getPackageName();
				Logger.debug(getClass().getSimpleName(), "appPackageName : " + appPackageName);
				// Failures from the license request are logged and do not stop prepare.
				appLicenseAuth.requestAuthorization(appPackageName, applicationId, licenseKey);
			} catch (final Exception e) {
				Logger.error(getClass().getSimpleName(), "license check error", e);
			}
		}

		if (params != null) {
			// The key 1402 is boxed to an Integer, so a map keyed by another type does not match;
			// the value is cast to Integer, so another value type throws ClassCastException.
			if (params.get(1402) != null) {
				modeHwCodec = ((Integer) params.get(1402)).intValue();
			}
		}
		Logger.debug(getClass().getSimpleName(), "modeHwCodec : " + modeHwCodec);
		DeviceCharacteristicHandler.init(params, this);
		this.captureVideoInfo = new VideoInfo();
		this.captureAudioInfo = new AudioInfo();
		this.announcerVideoInfo = new VideoInfo();
		this.announcerAudioInfo = new AudioInfo();
		this.playerVideoInfo = new VideoInfo();
		this.playerAudioInfo = new AudioInfo();
		Map returnDeviceMap = null;
		deleteTempFiles();
		setEchoCancelling(false);
		setStopDroppingVideoFrameDueToNetworkLatency(false);
		// Clears any peer rate left from an earlier session so the first upload report starts from
		// the local rate.
		peerNetworkLatencyRate = 0;
		return returnDeviceMap;
	}

	/**
	 * Routes a control message: types above 255 pass unchanged, and lower types are reduced to
	 * their low byte and forwarded only when it is 0xFF or between 1 and 0xEF; the RTCP handler
	 * takes precedence over the echo handler.
	 */
	@Override
	public void receive(final byte[] data, final int offset, final int dataSize, final long timestamp, final int messageType, final Object obj) {
		if (255 < messageType) {
			if (enableRtcpMessaging && getRtcpMessageHandler() != null) {
				getRtcpMessageHandler().receive(data, offset, dataSize, timestamp, messageType, obj);
			} else if (enableEchoMessaging && getEchoMessageHandler() != null) {
				getEchoMessageHandler().receive(data, offset, dataSize, timestamp, messageType, obj);
			}
		} else {
			// Negative types reach this branch: -96 & 0xFF is 160, which lies within 1 to 0xEF, so
			// sendCustomMessage's message is forwarded as type 160.
			final int tmpMessageType = messageType & 0xFF;
			// Low bytes 0 and 0xF0 to 0xFE are dropped without any handler call.
			if (tmpMessageType == 0xff || (tmpMessageType >= 1 && tmpMessageType <= 0xef)) {
				if (enableRtcpMessaging && getRtcpMessageHandler() != null) {
					getRtcpMessageHandler().receive(data, offset, dataSize, timestamp, tmpMessageType, obj);
				} else if (enableEchoMessaging && getEchoMessageHandler() != null) {
					getEchoMessageHandler().receive(data, offset, dataSize, timestamp, tmpMessageType, obj);
				}
			}
		}
	}

	public void refreshCamera() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "refreshCamera : changingCamera=" + changingCamera);
		}
		// prepare(), a failing setCamera and a successful open clear changingCamera, so further
		// calls here are ignored while a camera is being opened.
		if (!changingCamera) {
			// The flag is set before openCamera because the open completes asynchronously in
			// onOpened.
			changingCamera = true;
			openCamera(currentCamera);
		}
	}

	/**
	 * The new holder is the one showCameraPreview uses when the reopened camera reports onOpened.
	 */
	public void refreshCamera(final SurfaceHolder prviewSurfaceHolder) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "refreshCamera with prviewSurfaceHolder changed");
		}
		this.previewSurfaceHolder = prviewSurfaceHolder;
		refreshCamera();
	}

	public void refreshVideoSurfaceOfAnnouncer(final SurfaceHolder surfaceHolder) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "refreshVideoSurfaceOfAnnouncer");
		}
		playSurfaceHolder = surfaceHolder;
		// Requires setVideoPlayer to have been called; otherwise this dereferences null.
		videoPlayer.updateSurfaceHolder(this.playSurfaceHolder);
	}

	public void refreshVideoSurfaceOfPlayer(final SurfaceHolder surfaceHolder2) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "refreshVideoSurfaceOfPlayer");
		}
		playSurfaceHolder2 = surfaceHolder2;
		// Requires an RTCP message handler whose audio mixer receives the second play surface.
		rtcpMessageHandler.getAudioMixer().updateSurfaceHolder(this.playSurfaceHolder2);
	}

	/**
	 * Turns off the torch, closes the camera and session, releases the RTCP handler when enabled,
	 * closes the ImageReader and unregisters the call-state listener; telephonyManager must
	 * already be set by the constructor's delayed task.
	 */
	@Override
	public void release() {
		if (Logger.isDebugEnabled()) {
			Logger.debug("Controller", "this.release : ");
		}
		setFlash(false);
		releaseCamera();

		if (enableRtcpMessaging && getRtcpMessageHandler() != null) {
			getRtcpMessageHandler().release();
		}
		releaseImageReader();

        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		System.gc();
	}

    /**
     * The device is closed before the session; each block rechecks the field inside a lock on the
     * object itself, and the field is nulled even when close throws.
     */
    @SuppressLint("NewApi")
    public void releaseCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (cameraDevice != null) {
                synchronized (cameraDevice) {
                    if (cameraDevice != null) {
                        try {
                            cameraDevice.close();
                            cameraDevice = null;
                        } catch (Exception e) {
                            Logger.error(getClass().getSimpleName(), "releaseCamera mCamera error", e);
                            cameraDevice = null;
                        }
                    }
                }
            }

            if (cameraCaptureSession != null) {
                synchronized (cameraCaptureSession) {
                    if (cameraCaptureSession != null) {
                        try {
                            cameraCaptureSession.close();
                            cameraCaptureSession = null;
                        } catch (Exception e) {
                            Logger.error(getClass().getSimpleName(), "releaseCamera mCameraCaptureSession error", e);
                            cameraCaptureSession = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same pattern as releaseCamera; once the reader is null, the next openCamera creates one
     * sized to the current settings.
     */
    @SuppressLint("NewApi")
    public void releaseImageReader() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (imageReader != null) {
                synchronized (imageReader) {
                    if (imageReader != null) {
                        try {
                            imageReader.close();
                            imageReader = null;
                        } catch (Exception e) {
                            Logger.error(getClass().getSimpleName(), "releaseCamera mImageReader error", e);
                            imageReader = null;
                        }
                    }
                }
            }
        }
    }

	/**
	 * Overwrites the value of every existing key; put on an existing key does not change the map's
	 * structure, so iterating keySet meanwhile does not throw ConcurrentModificationException.
	 * Always returns true.
	 */
	public boolean resetReceiverMapValue(final String value) {
		if (Logger.isDebugEnabled()) {
			Logger.debug("Receiver", "Receiver : resetReceiverMapValue : " + value);
		}
		synchronized (receiverStatusMap) {
			Iterator it = receiverStatusMap.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				receiverStatusMap.put(key, value);
			}
			return true;
		}
	}

	public void resetVideoPlayStartSystemTimeAndTimeStamp() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "resetVideoPlayStartSystemTimeAndTimeStamp");
		}
	}

	/**
	 * Sends only while state is 1003; all values go as strings, and the long timestamp is
	 * truncated to int, so 4294967396 is sent as 100.
	 */
	public void sendCameraChanged(final int degree) {
		if (getState() == 1003) {
			final Map data = new HashMap();
			if (Logger.isDebugEnabled()) {
				Logger.debug("kwonster-debug", "sendCameraRotated degree : " + degree + ", videoWidth : " + videoWidth + ", videoHeight : " + videoHeight + ", timeStamp : " + lastVideoCaptureTimeStamp);
			}
			data.put("Degree", Integer.toString(degree));
			data.put("videoWidth", Integer.toString(videoWidth));
			data.put("videoHeight", Integer.toString(videoHeight));
			data.put("timeStamp", Integer.toString((int) lastVideoCaptureTimeStamp));
			receive(null, 0, 0, 0, 113, data);
		}
	}

	/**
	 * Rejects a null array, an array longer than 1000 or a declared length above 1000; otherwise
	 * the whole array is sent, senderIdByteLength is only range-checked, and true is returned even
	 * if receive finds no handler.
	 */
	public boolean sendCustomMessage(final byte commandCode, final byte[] senderIdByte, final int senderIdByteLength) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "sendCustomMessage");
		}
		// The length check happens before any map is built, so rejected calls send nothing.
		if (senderIdByte == null || senderIdByte.length > 1000 || senderIdByteLength > 1000) {
			return false;
		}
		final Map messageObj = new HashMap();
		messageObj.put("commandCode", commandCode);
		messageObj.put("content", senderIdByte);
		// Type -96 becomes 160 in receive; see the note there.
		receive(null, 0, 0, 0, -96, messageObj);
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "sendCustomMessage true");
		}
		return true;
	}

	/**
	 * The map may carry null values, while the controller's own userId and userName store "" for
	 * null so getChannelLockStatus can compare them.
	 */
	public void sendKeepAliveAck(final String userId, final String userName, final String authToken, final String location) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "sendKeepAliveAck");
		}
		final Map data = new HashMap();
		data.put("UserID", userId);
		data.put("UserName", userName);
		data.put("Location", location);
		data.put("AuthToken", authToken);
		setUserId(userId == null ? "" : userId);
		setUserName(userName == null ? "" : userName);
		receive(null, 0, 0, 0, 2, data);
	}

	/**
	 * Direct message sent as type 34 with MsgType "0".
	 */
	public void sendMessage(final String senderId, final String senderName, final String receiverId, final String receiverName, final String message) {
		final Map data = new HashMap();
		data.put("SenderID", senderId);
		data.put("SenderName", senderName);
		data.put("ReceiverID", receiverId);
		data.put("ReceiverName", receiverName);
		data.put("MsgType", "0");
		data.put("Message", message);
		receive(null, 0, 0, 0, 34, data);
	}

	/**
	 * Broadcast without receiver fields, sent as type 33 with MsgType "0".
	 */
	public void sendMessageToAll(final String senderId, final String senderName, final String message) {
		final Map data = new HashMap();
		data.put("SenderID", senderId);
		data.put("SenderName", senderName);
		data.put("MsgType", "0");
		data.put("Message", message);
		receive(null, 0, 0, 0, 33, data);
	}

	public void setAgentHeader(final String agentHeader) {
		this.agentHeader = agentHeader;
	}

	public void setApplicationId(final String applicationId) {
		this.applicationId = applicationId;
	}

	public void setAudioBaseTS(final long audioBaseTS) {
		this.audioBaseTS = audioBaseTS;
	}

	public void setAudioHighPriority(final boolean audioHighPriority) {
		this.audioHighPriority = audioHighPriority;
	}

	public void setAudioMicAmplifier(float sampleRate) {
		this.audioMicAmplifier = sampleRate;
	}

	public void setAudioPlayAmplifier(float sampleRate) {
		this.audioPlayAmplifier = sampleRate;
	}

	public void setAudioPlayer(final AudioPlayer audioPlayer) {
		this.audioPlayer = audioPlayer;
	}

	public void setAudioRecordSourceType(int sourceType) {
		this.audioRecordSourceType = sourceType;
	}

	public void setAudioSocket(final DatagramSocket audioSocket) {
		this.audioSocket = audioSocket;
	}

	public void setAudioStartingTimestamp(final long audioStartingTimestamp) {
		this.audioStartingTimestamp = audioStartingTimestamp;
	}

	public void setAudioTrackStreamType(int audioTrackStreamType) {
		this.audioTrackStreamType = audioTrackStreamType;
	}

    public void setAuthKey1(String authKey1) {
        this.authKey1 = authKey1;
    }

    public void setAuthKey2(String authKey2) {
        this.authKey2 = authKey2;
    }

	public void setCNGEnabled(final boolean enabled) {
		this.cngEnabled = enabled;
	}

	/**
	 * openCamera may rewrite currentCamera to "Back" when fewer than two cameras exist or the name
	 * is not "Face"; a runtime exception, for example from a null name, is logged and clears
	 * changingCamera.
	 */
	public void setCamera(final String cameraName) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "Contoller setCamera : cameraRotation=" + cameraRotation + ": this.sendFPS=" + sendFps + ":cameraName=" + cameraName + ", mCamera : " + cameraDevice + ", changingCamera : " + changingCamera);
		}
		try {
			this.currentCamera = cameraName;
			openCamera(cameraName);
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "setCamera error", e);
			changingCamera = false;
		}
	}

	/**
	 * Java's remainder keeps the sign, so 450 becomes 90, 720 becomes 0 and -90 stays -90.
	 */
	public void setCameraRotation(final int cameraRotation) {
		this.cameraRotation = cameraRotation;
		this.cameraRotation = this.cameraRotation % 360;
	}

	/**
	 * prepare replaces both objects, so this takes effect only when called after prepare.
	 */
	public void setCaptureInfoSetting(final VideoInfo vInfo, final AudioInfo aInfo) {
		this.captureAudioInfo = aInfo;
		this.captureVideoInfo = vInfo;
	}

	public void setCngEnabledSource(final boolean cngEnabledSource) {
		this.cngEnabledSource = cngEnabledSource;
	}

	public void setCryptoIV(final byte[] cryptoIV) {
		this.cryptoIV = cryptoIV;
	}

	public void setDataSourceAddress(final String dataSourceAddress) {
		this.dataSourceAddress = dataSourceAddress;
	}

	public void setDataSourcePort(final int dataSourcePort) {
		this.dataSourcePort = dataSourcePort;
	}

	/**
	 * Accepts a new URI only in states 1000, 1001 and 1005 and then moves to 1001; in any other
	 * state, for example 1003, the URI and state are left as they were and E0015 is reported
	 * through onError instead of being thrown.
	 */
	public void setDataSourceUri(final String dataSourceUri) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "setDataSourceUri : " + dataSourceUri);
		}
		try {
			if (this.state == 1000 || this.state == 1005 || this.state == 1001) {
				this.dataSourceUri = dataSourceUri;
				this.state = 1001;
			} else {
				throw new IllegalStateException();
			}
		} catch (final IllegalStateException e) {
			this.onError(new PoaException(
					new ErrorObject("E0015", "Illegal State : " + this.state),
					e));
		}
	}

	/**
	 * Changes the static Logger level, which affects every user of Logger, not only this
	 * controller.
	 */
	public void setDebug(final int logLevel) {
		Logger.LOG_LEVEL = logLevel;
	}

	/**
	 * Presets for levels 100, 150, 200, 400 and 500; any other level leaves the current values but
	 * still recomputes the JPEG quality. Level 100 gives 32768 bps at 3 fps, which works out to
	 * quality 9.
	 */
	public void setDefaultSendingQuality(final int qualityLevel) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "setDefaultSendingQuality : " + qualityLevel);
		}
		switch (qualityLevel) {
		case 100:
			this.videoBitrate = 32 * 1024;
			this.sendFps = 3f;
			this.videoIFrameRate = 40;
			this.audioBitRate = 16 * 1024;
			break;
		case 150:
			this.videoBitrate = 32 * 1024 + 16 * 1024;
			this.sendFps = 4f;
			this.videoIFrameRate = 40;
			this.audioBitRate = 16 * 1024;
			break;
		case 200:
			this.videoBitrate = 64 * 1024;
			this.sendFps = 5f;
			this.videoIFrameRate = 40;
			this.audioBitRate = 16 * 1024;
			break;
		case 400:
			this.videoBitrate = 2048 * 1024;
			this.sendFps = 10f;
			this.videoIFrameRate = 30;
			this.audioBitRate = 16 * 1024;
			break;
		case 500:
			this.videoBitrate = 512 * 1024;
			this.sendFps = 15f;
			this.videoIFrameRate = 30;
			this.audioBitRate = 16 * 1024;
			break;
		}
		updateJpegQuality();
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "setDefaultSendingQuality end : videoBitrate=" + this.videoBitrate + " : videoFrameRate=" + this.sendFps + " : videoIFrameRate=" + this.videoIFrameRate + " : audioBitrate=" + this.audioBitRate);
		}
	}

	/**
	 * Notifies at most once per 500 ms, passing rate / 100, so 150 becomes 1.5, and sends the same
	 * rate as message 117; without a listener nothing is sent, but the rate is still stored.
	 */
	public void setDownloadNetworkLatencyRate(final int downloadNetworkLatencyRate) {
		if (onDownloadNetworkLatencyChangedListener != null) {
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastDownloadLatencyTime > 500) {
				onDownloadNetworkLatencyChangedListener.onDownloadNetworkLatencyChanged((float) downloadNetworkLatencyRate / 100F);
				// A fresh clock reading is stored, so time spent in the listener counts toward the
				// next 500 ms gap.
				lastDownloadLatencyTime = System.currentTimeMillis();
				sendDownloadLatencyRate(downloadNetworkLatencyRate);
			}
		}
		this.downloadNetworkLatencyRate = downloadNetworkLatencyRate;
	}

	public void setEchoCanceller(final EchoCanceller _echoCanceller) {
		echoCanceller = _echoCanceller;
	}

	/**
	 * Resets the echo canceller state only when turning cancelling on and a canceller is set.
	 */
	public void setEchoCancelling(final boolean echoCancelling) {
		if (echoCancelling) {
			if (getEchoCanceller() != null) {
				getEchoCanceller().resetEchoState();
			}
		}
		this.echoCancelling = echoCancelling;
	}

	public void setEchoMessageHandler(final EchoMessageHandler echoMessageHandler) {
		this.echoMessageHandler = echoMessageHandler;
	}

	public void setEnableEchoCanceller(boolean enableEchoCanceller) {
		this.enableEchoCanceller = enableEchoCanceller;
	}

	/**
	 * Null, blank or the word "null" in any case, after trimming, turns encryption off and clears
	 * the key; any other string is converted from hex untrimmed, and enableDataEncryption follows
	 * the result.
	 */
	public void setEncryptionKey(final String encryptionKey) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "setEncryptionKey");
		}
		boolean enabled = false;
		if (encryptionKey == null || encryptionKey.trim().equals("") || encryptionKey.trim().equalsIgnoreCase("null")) {
			this.encryptionKey = null;
		} else {
			this.encryptionKey = Util.hexStrToByteArray(encryptionKey);
			enabled = true;
		}
		this.enableDataEncryption = enabled;
	}

	/**
	 * Acts only when a session and builder exist and the back camera is in use; otherwise the call
	 * has no effect, including the one release makes.
	 */
	public void setFlash(final boolean isOn) {
        if (captureRequestBuilder != null && cameraCaptureSession != null && currentCamera.equals("Back")) {
            if (isOn) {
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            } else {
                captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }
            try {
                // The new repeating request carries a null callback, replacing the preview request
                // and its logging callback.
                cameraCaptureSession.setRepeatingRequest(captureRequestBuilder.build(), null, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
	}

	public void setInitialLockTimeOut(int initialLockTimeOut) {
		this.initialLockTimeOut = initialLockTimeOut;
	}
	
	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public void setMetaBaseTS(final long metaBaseTS) {
		this.metaBaseTS = metaBaseTS;
	}

	public void setMuteGroupChannelAudio(boolean muteYn) {
		this.muteGroupChannelAudio = muteYn;
	}

	public void setOnBufferingUpdatedListener(final OnBufferingUpdatedListener bufferingUpdatedListener) {
		this.onBufferingUpdatedListener = bufferingUpdatedListener;
	}

	public void setOnByeListener(final OnByeListener onByeListener) {
		this.onByeListener = onByeListener;

	}

	public void setOnCameraChangedListener(OnCameraChangedListener onCameraChangedListener) {
		this.onCameraChangedListener = onCameraChangedListener;
	}

	public void setOnCaptureDataEncodedListener(OnCaptureDataEncodedListener listener) {
		this.onCaptureDataEncodedListener = listener;
	}

	public void setOnCaptureDataReceivedListener(OnCaptureDataReceivedListener listener) {
		this.onCaptureDataReceivedListener = listener;
	}

	public void setOnCaptureInfoUpdatedListener(OnCaptureInfoUpdatedListener listener) {
		this.onCaptureInfoUpdatedListener = listener;
	}

	public void setOnChannelJoinedListener(OnChannelJoinedListener onChannelJoinedListener) {
		this.onChannelJoinedListener = onChannelJoinedListener;
	}

	public void setOnChannelLeavedListener(final OnChannelLeavedListener onChannelLeavedListener) {
		this.onChannelLeavedListener = onChannelLeavedListener;
	}

	public void setOnChannelLockedListener(OnChannelLockedListener onChannelLockedListener) {
		this.onChannelLockedListener = onChannelLockedListener;
	}

	public void setOnChannelUnlockedListener(OnChannelUnlockedListener onChannelUnlockedListener) {
		this.onChannelUnlockedListener = onChannelUnlockedListener;

	}

	public void setOnCompletedListener(final OnCompletedListener onCompletedListener) {
		this.onCompletedListener = onCompletedListener;
	}

	public void setOnConnectedListener(final OnConnectedListener onConnectedListener) {
		this.onConnectedListener = onConnectedListener;
	}

	public void setOnCustomMessageReceivedListener(final OnCustomMessageReceivedListener onCustomMessageReceivedListener) {
		this.onCustomMessageReceivedListener = onCustomMessageReceivedListener;
	}

	public void setOnDownloadNetworkLatencyChangedListener(OnDownloadNetworkLatencyChangedListener listener) {
		this.onDownloadNetworkLatencyChangedListener = listener;
	}

	public void setOnErrorListener(final OnErrorListener onErrorListener) {
		this.onErrorListener = onErrorListener;
	}

	public void setOnGroupListener(final OnGroupListener onGroupListener) {
		this.onGroupListener = onGroupListener;
	}

    public void setOnGroupLockListener(OnGroupLockListener onGroupLockListener) {
        this.onGroupLockListener = onGroupLockListener;
    }

    public void setOnKeepAliveReceivedListener(OnKeepAliveReceivedListener onKeepAliveReceivedListener) {
        this.onKeepAliveReceivedListener = onKeepAliveReceivedListener;
    }

	public void setOnLeavedByDuplicatedChannelLoginListener(OnChannelLeavedByDuplicatedLoginListener listener) {
		this.onChannelLeavedByDuplicatedLoginListener = listener;
	}

	public void setOnMessageReceivedListener(final OnMessageReceivedListener onMessageReceivedListener) {
		this.onMessageReceivedListener = onMessageReceivedListener;
	}

	public void setOnPlaybackTimeUpdatedListener(final OnPlaybackTimeUpdatedListener onPlaybackTimeUpdatedListener) {
		this.onPlaybackTimeUpdatedListener = onPlaybackTimeUpdatedListener;
	}

	public void setOnPlaybackTimestampUpdatedListener(OnPlaybackTimestampUpdatedListener onPlaybackTimestampUpdatedListener) {
		this.onPlaybackTimestampUpdatedListener = onPlaybackTimestampUpdatedListener;
	}

	public void setOnPttChannelInfoUpdate(OnNotifyConfigUpdatedListener listener) {
		this.onPTTChannelInfoUpdateListener = listener;
	}

	public void setOnQListener(OnQListener onQListener) {
		this.onQListener = onQListener;

	}

	public void setOnReadyQListener(OnReadyQListener onReadyQListener) {
		this.onReadyQListener = onReadyQListener;

	}

	public void setOnRtcpDataReceivedListener(OnRtcpDataReceivedListener listener) {
		this.onRtcpDataReceivedListener = listener;
	}

	public void setOnRtcpDataSentListener(OnRtcpDataSentListener onRtcpDataSentListener) {
		this.onRtcpDataSentListener = onRtcpDataSentListener;
	}

	public void setOnSoughtListener(OnSoughtListener onSoughtListener) {
		this.onSoughtListener = onSoughtListener;
	}

	public void setOnStartedListener(final OnStartedListener onStartedListener) {
		this.onStartedListener = onStartedListener;
	}

	public void setOnStoppedListener(final OnStoppedListener onStoppedListener) {
		this.onStoppedListener = onStoppedListener;
	}

	public void setOnTrackDataReceivedListener(OnTrackDataReceivedListener onTrackDataReceivedListener) {
		this.onTrackDataReceivedListener = onTrackDataReceivedListener;

	}

	public void setOnTrackDataRenderedListener(OnTrackDataRenderedListener onTrackDataRenderedListener) {
		this.onTrackDataRenderedListener = onTrackDataRenderedListener;
	}

	public void setOnTrackInfoUpdatedListener(OnTrackInfoUpdatedListener listener) {
		this.onTrackInfoUpdatedListener = listener;
	}

	public void setOnUploadNetworkLatencyChangedListener(final OnUploadNetworkLatencyChangedListener onUploadNetworkLatencyChangedListener) {
		this.onUploadNetworkLatencyChangedListener = onUploadNetworkLatencyChangedListener;
	}

	/**
	 * Keeps the maximum since the last report, so 30 followed by 20 leaves 30.
	 */
	public void setPeerNetworkLatencyRate(int latencyRate) {
		if (latencyRate > peerNetworkLatencyRate) {
			peerNetworkLatencyRate = latencyRate;
		}
	}

	public void setPlayGLView(PGLSurfaceView mPlayGLView) {
		this.mPlayGLView = mPlayGLView;
	}

	public void setPlayGLView2(PGLSurfaceView mPlayGLView) {
		this.mPlayGLView2 = mPlayGLView;
	}

	public void setPlaySurfaceHolder(final SurfaceHolder surfaceHolder) {
		this.playSurfaceHolder = surfaceHolder;
	}

	public void setPlaySurfaceHolder2(final SurfaceHolder surfaceHolder2) {
		this.playSurfaceHolder2 = surfaceHolder2;
	}

	public void setPlaySyncMode(final int playSyncMode) {
		this.playSyncMode = playSyncMode;
	}

	/**
	 * Clamps to the voice-call stream range, so with a maximum of 5 a request of 9 sets 5 and -3
	 * sets 0, and the system volume UI is shown.
	 */
	public void setPlayVolume(final int volume) {
		int clampedVolume = volume;
		final int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		if (clampedVolume > max) {
			clampedVolume = max;
		} else if (clampedVolume <= 0) {
			clampedVolume = 0;
		}
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, clampedVolume, AudioManager.FLAG_SHOW_UI);
	}

	public void setPreviewSurfaceHolder(final SurfaceHolder prviewSurfaceHolder) {
		this.previewSurfaceHolder = prviewSurfaceHolder;
	}

	public void setPreviewSurfaceTexture(Object previewSurfaceTexture) {
	    this.previewSurfaceTexture = previewSurfaceTexture;
    }

	/**
	 * 0 turns buffering off and shrinks all four buffer bounds, leaving recvBufferingTime and
	 * userRequestedRecvBufferingTime unchanged; a non-zero value turns buffering on and stores it
	 * in both, without restoring bounds shrunk by an earlier 0.
	 */
	public void setRecvBufferingTime(final int recvBufferingTime) {
		if (recvBufferingTime == 0) {
			this.enablePlayerBuffering = false;
			this.minAudioReceiveBufferSize = 4;
			this.maxAudioReceiveBufferSize = 50;
			this.minVideoReceiveBufferSize = 3;
			this.maxVideoReceiveBufferSize = 5;
		} else {
			this.enablePlayerBuffering = true;
			this.recvBufferingTime = recvBufferingTime;
			this.userRequestedRecvBufferingTime = recvBufferingTime;
		}
	}

	public void setRoundByteBufferManager(final RoundByteBufferManager roundByteBufferManager) {
		this.roundByteBufferManager = roundByteBufferManager;
	}

	public void setRtcpMessageHandler(final BaseMediaHandler baseMessageHandler) {
		rtcpMessageHandler = baseMessageHandler;
	}

	public void setRtsp(final RtspClient rtsp) {
		this.rtsp = rtsp;
	}

	public void setRtspSocketConnectTimeOut(final int rtspSocketConnectTimeOut) {
		this.rtspSocketConnectTimeOut = rtspSocketConnectTimeOut;
	}

	public void setRtspSocketSoTimeOut(final int rtspSocketSoTimeOut) {
		this.rtspSocketSoTimeOut = rtspSocketSoTimeOut;
	}

	/**
	 * Only the write timeout is also pushed to rtspSocketTimeoutSetter; the connect and read
	 * timeouts are just stored.
	 */
	public void setRtspSocketWriteTimeOut(final int rtspSocketWriteTimeOut) {
		this.rtspSocketWriteTimeOut = rtspSocketWriteTimeOut;
		if (rtspSocketTimeoutSetter != null) {
			rtspSocketTimeoutSetter.setWriteTimeOut(rtspSocketWriteTimeOut);
		}
	}

	/**
	 * Reads audioEncodingType, so setSendMediaCodec should run first; stereo is refused for codec
	 * types 3, 4 and 5, and counts other than 1 or 2 are refused.
	 */
	public void setSendAudioChannelCount(final int count) {
		int caps = 0;
		if (count == 2) {
			if (audioEncodingType == 3 || audioEncodingType == 4 || audioEncodingType == 5) {
				throw new UnsupportedFeatureException("unsupported audio channel count for chosen codec type.");
			}
			caps = AudioFormat.CHANNEL_IN_STEREO;
		} else if (count == 1) {
			caps = AudioFormat.CHANNEL_IN_MONO;
		} else {
			throw new UnsupportedFeatureException("unsupported audio channel count : " + count);
		}
		this.audioCaptureChannelConfig = caps;
	}

	/**
	 * Only codec types 3, 4 and 5 restrict the rate, to the values in
	 * Config.SUPPORTED_AUDIO_SAMPLE_RATE; any rate is accepted for the others.
	 */
	public void setSendAudioSampleRate(final int sampleRate) {
		if (audioEncodingType == 3 || audioEncodingType == 4 || audioEncodingType == 5) {
			boolean isSupported = false;
			for (final int element : Config.SUPPORTED_AUDIO_SAMPLE_RATE) {
				if (sampleRate == element) {
					isSupported = true;
				}
			}
			if (!isSupported) {
				throw new UnsupportedFeatureException("unsupported audio sample rate for chosen codec type. sampleRate=" + sampleRate);
			}
		}
		this.audioCaptureSampleRate = sampleRate;
	}

	public void setSendBufferingTime(final int sendBufferingTime) {
		this.announceWaitingMSec = sendBufferingTime;
	}

	/**
	 * Ignored entirely while VBR is on and state is 1003; otherwise a rate below 1, such as 0.5,
	 * sets audioHighPriority, and the JPEG quality is not recomputed.
	 */
	public void setSendFps(final float sendFps) {
		if (this.vbrEnabled && getState() == 1003) {
			return;
		} else {
			this.sendFps = sendFps;
		}

		if (sendFps < 1) {
			audioHighPriority = true;
		} else {
			audioHighPriority = false;
		}
	}

	public void setSendIframeInterval(final int iFrameInterval) {
		this.videoIFrameRate = iFrameInterval;
	}

	/**
	 * Expects exactly two digit characters, video first and audio second; with an invalid audio
	 * digit the exception comes after enableRtcpMessaging and videoEncodingType have already
	 * changed.
	 */
	public void setSendMediaCodec(final String codecType) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "setSendMediaCodec ::" + codecType);
		}
		if (codecType == null || codecType.length() != 2) {
			throw new UnsupportedFeatureException("invalid codec value chosen.");
		}
		enableRtcpMessaging = true;
		final char videoCodecType = codecType.charAt(0);
		final char audioCodecType = codecType.charAt(1);
		switch (videoCodecType) {
		case '0':
			videoEncodingType = 0;
			break;
		case '1':
			videoEncodingType = 1;
			break;
		case '2':
			videoEncodingType = 2;
			break;
		case '3':
			videoEncodingType = 3;
			break;
		default:
			throw new UnsupportedFeatureException("unsupported video codec chosen.");
		}
		switch (audioCodecType) {
		case '0':
			audioEncodingType = 0;
			break;
		case '1':
			audioEncodingType = 1;
			break;
		case '2':
			audioEncodingType = 2;
			break;
		case '3':
			audioEncodingType = 3;
			break;
		case '4':
			audioEncodingType = 4;
			break;
		case '5':
			audioEncodingType = 5;
			break;
		case '6':
			audioEncodingType = 6;
			break;
		default:
			throw new UnsupportedFeatureException("unsupported audio codec chosen.");
		}
		// "00" selects 1603 and turns RTCP messaging off; otherwise a leading '0' gives 1600, a
		// trailing '0' gives 1601 and the rest give 1602, so "03" is 1600, "20" is 1601 and "21"
		// is 1602.
		if (codecType.equals("00")) {
			announceAVType = 1603;
			enableRtcpMessaging = false;
		} else {
			announceAVType = codecType.substring(0, 1).equals("0") ? 1600 : codecType.substring(1, 2).equals("0") ? 1601 : 1602;
		}

		Logger.debug(getClass().getSimpleName(), "this.videoEncodingType : " + videoEncodingType + " this.audioEncodingType : " + audioEncodingType);
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "setSendMediaCodec 2:: Config.announceAVType=" + announceAVType);
		}
	}

	/**
	 * Recomputes the JPEG quality from the current size and fps; setSendVideoWidth and
	 * setSendVideoHeight do not, so they should be called before this.
	 */
	public void setSendVideoBitrate(final int videoBitrate) {
		this.videoBitrate = videoBitrate;
		updateJpegQuality();
	}

	public void setSendVideoHeight(final int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public void setSendVideoWidth(final int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public void setShiftTsValueForAudio(final long shiftTsValueForAudio) {
		this.shiftTsValueForAudio = shiftTsValueForAudio;
	}

	public void setShiftTsValueForMeta(final long shiftTsValueForMeta) {
		this.shiftTsValueForMeta = shiftTsValueForMeta;
	}

	public void setShiftTsValueForVideo(final long shiftTsValueForVideo) {
		this.shiftTsValueForVideo = shiftTsValueForVideo;
	}

	public void setSolinger(final int solinger) {
		this.solinger = solinger;
	}

	public void setSosModel(final int sosModel) {
		this.sosModel = sosModel;
	}

	/**
	 * Only sosModel 200 or 210 takes the special paths; the first three return early, while the
	 * tone hack and the plain path fall through to the final setSpeakerphoneOn.
	 */
	public void setSpeakerPhone(boolean on) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "setSpeakerPhone :: speakerOn=" + on + " : this.getState()=" + getState() + ": getMode=" + audioManager.getMode());
		}

		boolean speakerphoneOn = on;
		if (getSosModel() == 200 || getSosModel() == 210) {

			// Restarts the capturer around the switch and unmutes the microphone, but only after
			// state has left 1000 and 1001.
			if (DeviceCharacteristicHandler.isEnableAudioRecorderRecreate() && getState() != 1000 && getState() != 1001) {
				if (Logger.isDebugEnabled()) {
					Logger.debug(getClass().getSimpleName(), "setSpeakerPhone : case 1");
				}
				AudioCapturer audioCapturer = AudioCapturer.getInstance();
				if (audioCapturer != null) {
					audioCapturer.restart(audioManager);
				}
				audioManager.setSpeakerphoneOn(speakerphoneOn);
				audioManager.setMicrophoneMute(false);
				return;
			} else if (DeviceCharacteristicHandler.isEnableAudioTrackPauseAndPlay() && speakerphoneOn && getClass().getSuperclass().getSimpleName().equals("AnnouncerController") && getState() != 1000 && getState() != 1001) {
				if (Logger.isDebugEnabled()) {
					Logger.debug(getClass().getSimpleName(), "setSpeakerPhone : case 2");
				}
				if (getAudioPlayer() != null) {
					getAudioPlayer().releaseResources();
				}
				audioManager.setSpeakerphoneOn(speakerphoneOn);
				if (getAudioPlayer() == null) {
					return;
				}
				getAudioPlayer().prepareDecoder();
				return;
			} else if (DeviceCharacteristicHandler.isEnableAudioTrackPauseAndPlay() && speakerphoneOn && getClass().getSuperclass().getSimpleName().equals("PlayerController")) {
				if (Logger.isDebugEnabled()) {
					Logger.debug(getClass().getSimpleName(), "setSpeakerPhone : case 3");
				}
				if (getRtcpMessageHandler().getGroupAudioSinkHandler() != null) {
					getRtcpMessageHandler().getGroupAudioSinkHandler().releaseResources();
				}
				if (getAudioPlayer() != null) {
					getAudioPlayer().releaseResources();
				}

				audioManager.setSpeakerphoneOn(speakerphoneOn);

				if (getRtcpMessageHandler().getGroupAudioSinkHandler() != null) {
					getRtcpMessageHandler().getGroupAudioSinkHandler().prepareDecoder();
				}
				if (getAudioPlayer() == null) {
					return;
				}
				getAudioPlayer().prepareDecoder();
				return;
			} else if (DeviceCharacteristicHandler.isEnableToneHack() && !speakerphoneOn) {
				if (Logger.isDebugEnabled()) {
					Logger.debug(getClass().getSimpleName(), "setSpeakerPhone : case 4");
				}
				executeToneHack();
			} else {
				if (Logger.isDebugEnabled()) {
					Logger.debug(getClass().getSimpleName(), "setSpeakerPhone : case 5");
				}
			}
		}
		audioManager.setSpeakerphoneOn(speakerphoneOn);
	}

	public synchronized void setState(final int state) {
		this.state = state;
	}

	public void setStopDroppingVideoFrameDueToNetworkLatency(final boolean stopDroppingVideoFrame) {
		this.stopDroppingVideoFrame = stopDroppingVideoFrame;
	}

	/**
	 * Sets the flag without resetting the echo canceller, unlike setEchoCancelling.
	 */
	public void setTestEchoCancelling(final boolean on) {
		this.echoCancelling = on;
	}

	/**
	 * Also initializes the Statistics singleton with this handler and controller.
	 */
	public void setUiMessageHandler(final Handler uiMessageHandler) {
		this.uiMessageHandler = uiMessageHandler;
		final Statistics stat = Statistics.getInstance();
		stat.initialize(uiMessageHandler, this);
	}

	/**
	 * Notifies at most once per 500 ms with the larger of the peer and local rates divided by 100,
	 * so peer 80 and local 50 report 0.8; the peer rate is reset only when a report is made, and
	 * the local rate is not stored.
	 */
	public void setUploadNetworkLatencyRate(final int uploadNetworkLatencyRate) {
		if (onUploadNetworkLatencyChangedListener != null) {
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastUploadLatencyTime > 500) {
				int adjustRate = peerNetworkLatencyRate > uploadNetworkLatencyRate ? peerNetworkLatencyRate : uploadNetworkLatencyRate;
				peerNetworkLatencyRate = 0;
				onUploadNetworkLatencyChangedListener.onUploadNetworkLatencyChanged((float) adjustRate / (float) 100);
				lastUploadLatencyTime = System.currentTimeMillis();
			}
		}
	}

	public void setUserId(final String userId) {
		this.userId = userId;
	}

	public void setUserName(final String userName) {
		this.userName = userName;
	}

	public void setVADEnabled(final boolean enabled) {
		this.vadEnabled = enabled;
	}

	public void setVadEnabledSource(final boolean vadEnabledSource) {
		this.vadEnabledSource = vadEnabledSource;
	}

	public void setVideoBaseTS(final long videoBaseTS) {
		this.videoBaseTS = videoBaseTS;
	}

	public void setVideoPlayer(final VideoPlayer videoPlayer) {
		this.videoPlayer = videoPlayer;
	}

	public void setVideoSocket(final DatagramSocket videoSocket) {
		this.videoSocket = videoSocket;
	}

	public void setVideoStartingTimestamp(final long videoStartingTimestamp) {
		this.videoStartingTimestamp = videoStartingTimestamp;
	}

    /**
     * Requires cameraCharacteristics from openCamera; the crop region is computed and applied to
     * the repeating request, and zoomRate is stored even when no session exists.
     */
    public void setZoomRate(float zoomRate) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The maximum digital zoom is multiplied by 10 before it divides the active array, so
            // an array of 4000x3000 with maximum zoom 4 gives a smallest crop of 100x75.
            float maxZoom = (cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM))*10;
            Rect m = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            int minW = (int) (m.width() / maxZoom);
            int minH = (int) (m.height() / maxZoom);
            int difW = m.width() - minW;
            int difH = m.height() - minH;
            // The remaining width is divided by 210 before scaling by zoomRate*10: 3900 / 210 =
            // 18, and zoomRate 1.5 gives 18 * 15 = 270; the height gives 13 * 15 = 195.
            int cropW = difW/210 * (int)(zoomRate*10F);
            int cropH = difH/210 * (int)(zoomRate*10F);
            // Rounds each inset down to a multiple of 4, so 270 becomes 268 and 195 becomes 192,
            // giving the rectangle 268, 192, 3732, 2808.
            cropW -= cropW & 3;
            cropH -= cropH & 3;
            Rect zoom = new Rect(cropW, cropH, m.width() - cropW, m.height() - cropH);
            if (captureRequestBuilder != null) {
                captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom);
            }
            try {
                cameraCaptureSession.setRepeatingRequest(captureRequestBuilder.build(), null, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
        this.zoomRate = zoomRate;
    }

	/**
	 * start prefers the echo handler over the RTCP handler, the reverse of receive's order, and
	 * requires the chosen handler to be set.
	 */
	@Override
	public void start() {
		lastSendFps = sendFps;
		if (getSosModel() > 100) {
			audioEnabled = true;
		}
		
		Logger.debug(getClass().getSimpleName(), "Controller start - audioEnabled : " + audioEnabled);
		
		// With an audit duration of 3000 and a tolerance of 20 the limit is 3 * 50 * 0.2 = 30.
		dummyAudioPlayedHistoryLimit = new Float((Config.networkLatencyAuditDuration / 1000) * 50 * (Config.networkLatencyToleranceRate / 100F)).intValue();
		if (enableEchoMessaging) {
			getEchoMessageHandler().start();
		} else if (enableRtcpMessaging) {
			getRtcpMessageHandler().start();
		}
	}

	/**
	 * Stops the enabled handler, removes the decoded-video buffer, closes the camera and clears
	 * timestamps and mute flags; the ImageReader stays open until release.
	 */
	@Override
	public void stop() {
		if (enableEchoMessaging) {
			getEchoMessageHandler().stop();
		} else if (enableRtcpMessaging && getRtcpMessageHandler() != null) {
			getRtcpMessageHandler().stop();
		}
		uninitRoundByteBufferForDecodedVideo();
		releaseCamera();
		audioStartingTimestamp = 0;
		videoStartingTimestamp = 0;
		lastVideoCaptureTimeStamp = 0;
		muteCapturedAudio = false;
		muted = false;
	}

	/**
	 * Flips the speakerphone setting and immediately restores it.
	 */
	public void turnSpeakerOnOffForCapturerDeviceBugWorkAround() {
		boolean speakerphoneOn = audioManager.isSpeakerphoneOn();
		audioManager.setSpeakerphoneOn(speakerphoneOn ? false : true);
		audioManager.setSpeakerphoneOn(speakerphoneOn);
	}
	
	/**
	 * Picks the device rate by speakerphone state and truncates it, so 1.8 becomes 1.
	 */
	public int getAmplifyingRate() {
		Float rtn = null;
		if (!audioManager.isSpeakerphoneOn()) {
			rtn = new Float(DeviceCharacteristicHandler.getAmplifyingRateOnSpeakeroffForStreamer());
		} else if (audioManager.isSpeakerphoneOn()) {
			rtn = new Float(DeviceCharacteristicHandler.getAmplifyingRateOnSpeakeronForStreamer());
		} else {
			return 0;
		}
		return rtn.intValue();
	}

	/**
	 * Checks only the direct superclass name, so a deeper subclass returns false.
	 */
	public boolean isAnnouncer() {
		if (this.getClass().getSuperclass().getSimpleName().equals("AnnouncerController")) {
			return true;
		}
		return false;
	}

	/**
	 * True only when audioHighPriority is set and sendFps is below 2.
	 */
	public boolean isAudioHighPriorityApplicapable() {
		return !audioHighPriority ? false : (sendFps < 2f ? true : false);
	}

	/**
	 * Removes the buffer only when it exists.
	 */
	public void uninitRoundByteBufferForDecodedVideo() {
		if (getRoundByteBufferForDecodedVideo() != null) {
			getRoundByteBufferManager().removeBuffer("DECODED_VIDEO");
		}
	}

	protected abstract void initRtcpMessageHandler(Handler uiMessageHandler);

	/**
	 * Deletes entries whose names start with "poa" in PoaConst.FILE_SAVE_PATH; when the directory
	 * is missing, list returns null and the resulting exception is swallowed, as are all others.
	 */
	protected void deleteTempFiles() {
		try {
			File dir = new File(PoaConst.FILE_SAVE_PATH);
			String[] files = dir.list(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String filename) {
					if (filename.startsWith("poa")) {
						return true;
					} else {
						return false;
					}
				}
			});

			if (Logger.isDebugEnabled()) {
				Logger.debug(this.getClass().getSimpleName(), "deleteTempFile : len=" + files.length);
			}
			for (int i = 0, len = files.length; i < len; i++) {
				if (Logger.isDebugEnabled()) {
					Logger.debug(this.getClass().getSimpleName(), "deleteTempFile :" + files[i]);
				}
				File f = new File(PoaConst.FILE_SAVE_PATH + "/" + files[i]);
				f.delete();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Uses the current key and IV, either of which may be null when encryption was not configured.
	 */
	public byte[] decrypt(byte[] data, int offset) {
	    return crypto.decrypt(encryptionKey, cryptoIV, data, 8, offset);
    }

    public byte[] encrypt(byte[] data, int offset) {
        return crypto.encrypt(encryptionKey, cryptoIV, data, 8, offset);
    }

	public void enableAudio(boolean audioEnable) {
		this.audioEnabled = audioEnable;

	}

	public boolean isAudioEnabled() {
		return audioEnabled;
	}

	/**
	 * The same flag also turns auto VAD on or off and makes setSendFps ignore changes while state
	 * is 1003.
	 */
	public void enableVBR(boolean enabled) {
		this.vbrEnabled = enabled;
		this.autoVADEnabled = enabled;
	}

	public void mute(boolean mute) {
		this.muted = mute;
	}

	public int getPlayVolume() {
		int rst = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		return rst;
	}

	public void muteCapturedAudio(boolean muteYn) {
		muteCapturedAudio = muteYn;
	}

	/**
	 * Plays tone 41 on the voice-call stream at volume 0 and stops it immediately, then releases
	 * the generator.
	 */
	public void executeToneHack() {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "executeToneHack");
		}
		ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 0);
		toneGen.startTone(41);
		toneGen.stopTone();
		toneGen.release();
	}

	public int getCallState() {
		return callState;
	}

	public boolean isMuteGroupChannelAudio() {
		return muteGroupChannelAudio;
	}

	public boolean isVADEnabled() {
		return vadEnabled;
	}

	public boolean isCNGEnabled() {
		return cngEnabled;
	}

	public boolean isVadEnabledSource() {
		return vadEnabledSource;
	}

	public boolean isCngEnabledSource() {
		return cngEnabledSource;
	}

	public boolean isEchoCancelling() {
		return echoCancelling;
	}

	public boolean isStopDroppingVideoFrameDueToNetworkLatency() {
		return stopDroppingVideoFrame;
	}

	public boolean isAutoVADEnabled() {
		return autoVADEnabled;
	}

	public boolean isMuted() {
		return muted;
	}

	public OnMessageReceivedListener getOnMessageReceivedListener() {
		return this.onMessageReceivedListener;
	}

	public OnQListener getOnQListener() {
		return this.onQListener;
	}

	public OnReadyQListener getOnReadyQListener() {
		return this.onReadyQListener;
	}

	public int getAudioCaptureBitPerSample() {
		return audioCaptureBitPerSample;
	}

	public int getAudioCaptrueSampleRate() {
		return audioCaptureSampleRate;
	}

	public int getAudioBitRate() {
		return audioBitRate;
	}

	public byte[] getCryptoIV() {
		return cryptoIV;
	}

	public PGLSurfaceView getPlayGLView() {
		return mPlayGLView;
	}

	public PGLSurfaceView getPlayGLView2() {
		return mPlayGLView2;
	}

	public int getAudioCaptureChannelConfig() {
		return audioCaptureChannelConfig;
	}

	public String getVersion() {
		return "1.10.2";
	}

	public float getAudioMicAmplifier() {
		return audioMicAmplifier;
	}

	public float getAudioPlayAmplifier() {
		return audioPlayAmplifier;
	}

	public int getAudioRecordSourceType() {
		return audioRecordSourceType;
	}

	public int getAudioTrackStreamType() {
		return audioTrackStreamType;
	}

	public boolean getEnableEchoCanceller() {
		return enableEchoCanceller;
	}

	public EchoCanceller getEchoCanceller() {
		return echoCanceller;
	}
	
	public int getSendVideoBitrate() {
		return videoBitrate;
	}
	
	public float getSendFps() {
		return sendFps;
	}
	
	public int getCameraRotation() {
		return cameraRotation;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public int getInitialLockTimeOut() {
		return initialLockTimeOut;
	}
	
	/**
	 * Returns -1 without an RTCP handler; status 1702 is reported as 1703 when the locker id
	 * equals this user's id, and any other status is passed through.
	 */
	public int getChannelLockStatus() {
        if (getRtcpMessageHandler() == null) {
            return -1;
        }
        if (getRtcpMessageHandler().getStatus() == 1702 && this.getUserId().equals(getRtcpMessageHandler().getLockerId())) {
            return 1703;
        } else {
            return getRtcpMessageHandler().getStatus();
        }
    }
	
	/**
	 * Same pattern as getChannelLockStatus: 1707 becomes 1708 when the handler's session id equals
	 * this user's id.
	 */
	public int getGroupLockStatus() {
	     if (getRtcpMessageHandler() == null) {
	         return -1;
	     }
	     
	     if (getRtcpMessageHandler().getEndStatus() == 1707 && this.getUserId().equals(getRtcpMessageHandler().getSessionId())) {
	         return 1708;
	     } else {
	         return getRtcpMessageHandler().getEndStatus();
	     }
	}

	public AudioPlayer getAudioPlayer() {
		return audioPlayer;
	}

	public long getAudioStartingTimestamp() {
		return audioStartingTimestamp;
	}

	public int getSosModel() {
		return sosModel;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public int getVideoIFrameRate() {
		return videoIFrameRate;
	}

	public byte[] getEncryptionKey() {
		return encryptionKey;
	}

	public RoundByteBufferManager getRoundByteBufferManager() {
		return roundByteBufferManager;
	}

	/**
	 * Returns null when either the manager or the buffer is missing.
	 */
	public RoundByteBuffer getRoundByteBufferForDecodedVideo() {
		if (getRoundByteBufferManager() != null && getRoundByteBufferManager().getBuffer("DECODED_VIDEO") != null) {
			return getRoundByteBufferManager().getBuffer("DECODED_VIDEO");
		}
		return null;
	}

	public BaseMediaHandler getRtcpMessageHandler() {
		return rtcpMessageHandler;
	}

	public OnBufferingUpdatedListener getOnBufferingUpdatedListener() {
		return onBufferingUpdatedListener;
	}

	/**
	 * Creates the manager on first use; if a buffer named DECODED_VIDEO already exists it is kept
	 * and the size and count arguments are ignored.
	 */
	public void initRoundByteBufferForDecodedVideo(final int bufferSize, final int bufferCount) {
		Logger.debug(getClass().getSimpleName(), "initRoundByteBufferForDecodedVideo : bufferSize=" + bufferSize + " , bufferCount=" + bufferCount + ", getSosModel=" + getSosModel());

		if (getRoundByteBufferManager() == null) {
			setRoundByteBufferManager(new RoundByteBufferManager());
		}
		if (getRoundByteBufferManager().getBuffer("DECODED_VIDEO") != null) {
			return;
		}
		getRoundByteBufferManager().createBuffer("DECODED_VIDEO", bufferSize, bufferCount, false);
	}

	public boolean isAudioHighPriority() {
		return audioHighPriority;
	}

	public EchoMessageHandler getEchoMessageHandler() {
		return echoMessageHandler;
	}

	public OnTrackDataReceivedListener getOnTrackDataReceivedListener() {
		return this.onTrackDataReceivedListener;
	}

	public OnPlaybackTimestampUpdatedListener getOnPlaybackTimestampUpdatedListener() {
		return this.onPlaybackTimestampUpdatedListener;
	}

	public OnSoughtListener getOnSoughtListener() {
		return this.onSoughtListener;
	}

	public OnTrackDataRenderedListener getOnTrackDataRenderedListener() {
		return this.onTrackDataRenderedListener;
	}

	public OnCustomMessageReceivedListener getOnCustomMessageReceivedListener() {
		return this.onCustomMessageReceivedListener;
	}

	public String getDataSourceAddress() {
		return dataSourceAddress;
	}

	public String getDataSourceUri() {
		return dataSourceUri;
	}

	public int getDataSourcePort() {
		return dataSourcePort;
	}

	public OnTrackInfoUpdatedListener getOnTrackInfoUpdatedListener() {
		return this.onTrackInfoUpdatedListener;
	}

	public OnDownloadNetworkLatencyChangedListener getOnDownloadNetworkLatencyChangedListener() {
		return onDownloadNetworkLatencyChangedListener;
	}

	public OnUploadNetworkLatencyChangedListener getOnUploadNetworkLatencyChangedListener() {
		return onUploadNetworkLatencyChangedListener;
	}

	public OnRtcpDataSentListener getOnRtcpDataSentListener() {
		return onRtcpDataSentListener;
	}

	public OnRtcpDataReceivedListener getOnRtcpDataReceivedListener() {
		return this.onRtcpDataReceivedListener;
	}

	public OnKeepAliveReceivedListener getOnKeepAliveReceivedListener() {
		return this.onKeepAliveReceivedListener;
	}

	public OnCameraChangedListener getOnCameraChangedListener() {
		return onCameraChangedListener;
	}

	public boolean isMuteCapturedAudio() {
		return this.muteCapturedAudio;
	}

	public OnChannelLeavedByDuplicatedLoginListener getOnChannelLeavedByDuplicatedLoginListener() {
		return onChannelLeavedByDuplicatedLoginListener;
	}

	public OnByeListener getOnByeListener() {
		return onByeListener;
	}
	public OnNotifyConfigUpdatedListener getOnPTTChannelInfoUpdateListener() {
		return onPTTChannelInfoUpdateListener;
	}

	public OnGroupListener getOnGroupListener() {

		return onGroupListener;
	}

	public OnCaptureDataEncodedListener getOnCaptureDataEncodedListener() {
		return onCaptureDataEncodedListener;
	}

	public OnCaptureDataReceivedListener getOnCaptureDataReceivedListener() {
		return onCaptureDataReceivedListener;
	}

	public OnCaptureInfoUpdatedListener getOnCaptureInfoUpdatedListener() {
		return onCaptureInfoUpdatedListener;
	}

	public VideoPlayer getVideoPlayer() {
		return videoPlayer;
	}

	public int getRecvBufferingTime() {
		return recvBufferingTime;
	}

	public int getUserRequestedRecvBufferingTime() {
		return userRequestedRecvBufferingTime;
	}

	public int getSolinger() {
		return solinger;
	}

	public OnGroupLockListener getOnGroupLockListener() {

		return this.onGroupLockListener;
	}

	public long getAudioBaseTS() {
		return audioBaseTS;
	}

	public DatagramSocket getAudioSocket() {
		return audioSocket;
	}

	public String getAuthKey1() {
		return authKey1;
	}

	public String getAuthKey2() {
		return authKey2;
	}

	public String getCurrentCamera() {
		return currentCamera;
	}

	public int getDownloadNetworkLatencyRate() {
		return downloadNetworkLatencyRate;
	}

	public int getDummyAudioPlayedHistoryLimit() {
		return dummyAudioPlayedHistoryLimit;
	}

	public long getMetaBaseTS() {
		return metaBaseTS;
	}

	public int getModeHwCodec() {
		return modeHwCodec;
	}

	public OnChannelJoinedListener getOnChannelJoinedListener() {
		return onChannelJoinedListener;
	}

	public OnChannelLeavedListener getOnChannelLeavedListener() {
		return onChannelLeavedListener;
	}

	public OnChannelLockedListener getOnChannelLockedListener() {
		return onChannelLockedListener;
	}

	public OnChannelUnlockedListener getOnChannelUnlockedListener() {
		return onChannelUnlockedListener;
	}

	public OnConnectedListener getOnConnectedListener() {
		return onConnectedListener;
	}

	public SurfaceHolder getPlaySurfaceHolder() {
		return playSurfaceHolder;
	}

	public SurfaceHolder getPlaySurfaceHolder2() {
		return playSurfaceHolder2;
	}

	public SurfaceHolder getPreviewSurfaceHolder() {
		return previewSurfaceHolder;
	}

	public Object getPreviewSurfaceTexture() {
		return previewSurfaceTexture;
	}

	public RtspClient getRtsp() {
		return rtsp;
	}

	public int getRtspSocketConnectTimeOut() {
		return rtspSocketConnectTimeOut;
	}

	public int getRtspSocketSoTimeOut() {
		return rtspSocketSoTimeOut;
	}

	public int getRtspSocketWriteTimeOut() {
		return rtspSocketWriteTimeOut;
	}

	public float getScale() {
		return scale;
	}

	public long getShiftTsValueForAudio() {
		return shiftTsValueForAudio;
	}

	public long getShiftTsValueForMeta() {
		return shiftTsValueForMeta;
	}

	public long getShiftTsValueForVideo() {
		return shiftTsValueForVideo;
	}

	public int getState() {
		return state;
	}

	public Handler getUiMessageHandler() {
		return uiMessageHandler;
	}

	public long getVideoBaseTS() {
		return videoBaseTS;
	}

	public int getVideoBitrate() {
		return videoBitrate;
	}

	public int getVideoCaptureSampleRate() {
		return videoCaptureSampleRate;
	}

	public DatagramSocket getVideoSocket() {
		return videoSocket;
	}

	public long getVideoStartingTimestamp() {
		return videoStartingTimestamp;
	}

	public boolean isVBREnabled() {
		return vbrEnabled;
	}
}
