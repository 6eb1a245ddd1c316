/*
 * Holds process-wide media settings as static fields: fixed feature switches, socket and latency
 * limits, send buffer sizes and mode codes. Final fields are compile-time constants. Non-final
 * fields can be changed at runtime, as DeviceCharacteristicHandler does when it sets
 * audioCaptureMode to 1400 or 1401.
 */
package com.zalmemex.tblock.media.core;

public class Config {
    
    public static final int[] SUPPORTED_AUDIO_SAMPLE_RATE = {8000, 16000, 32000};

    public static final boolean supportVideoCaptureBeforeDecoding = false;
    public static final boolean supportVideoCaptureAfterDecoding = false;
    public static final boolean supportVideoCaptureAfterEncoding = false;
    
    public static final boolean supportPcmCaptureForAEC = false;
    /**
     * These three switches copy the AEC capture switch, so all of them are false while it is
     * false.
     */
    public static final boolean supportCapturingPcmCapture = supportPcmCaptureForAEC;
    public static final boolean supportPlayingPcmCapture = supportPcmCaptureForAEC;
    public static final boolean supportStatCapture = supportPcmCaptureForAEC;
    
    public static final boolean rtspSocketTcpNoDelay = true;
    public static int rtspSocketSoTimeOutForMinLatency = 10000;
    
    public static int jpegQuality = 40;
    
    public static int minDummyPlayedCountForDel = 10;
    
    public static float networkLatencyToleranceRate = 100.0f;
    public static int networkLatencyAuditDuration = 5000;
    
    public static int maxMemoryUsagePercent = 95;
    public static int maxVideoSendBufferSize = 10;
    public static int maxAudioSendBufferSize = 40;
    
    public static int multiSendCntForAudio = 3;
    
    public static final String poaVersion = "1.10.2";
    public static final int DEFAULT_AUDIO_SAMPLE_RATE = 8000;
    public static boolean supportJPEGPreview = false;
    
    public static int channelLockTimeOut = 5000;
    
    /**
     * All three modes start at 1401. Only audioCaptureMode is rewritten in the shown code.
     */
    public static int playerMode = 1401;
    public static int audioCaptureMode = 1401;
    public static int announcerMode = 1401;
}
