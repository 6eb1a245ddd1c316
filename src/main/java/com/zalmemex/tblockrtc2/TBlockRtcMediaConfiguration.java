package com.zalmemex.tblockrtc2;

/**
 * This class represents parameters of local RTC streams
 *
 */
public class TBlockRtcMediaConfiguration {

    /**
     * The name field is separate from Enum.name() and starts null. Enum constants are shared, so
     * setName changes the value for every holder of that constant.
     */
    public enum CameraType {
        BACK,
        FRONT;

        String name;
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Helper class of video format/resolution.
     * Please&nbsp;see<br><a href='https://developer.android.com/reference/android/graphics/ImageFormat.html' target='_blank'>
     * https://developer.android.com/reference/android/graphics/ImageFormat.html</a>.
     */
    public static class VideoFormat {
        public int widthMax;          // Max width
        public int heightMax;         // Max height
        public int widthMin;          // Min width
        public int heightMin;         // Min height
        public int imageFormat;       // Image format
        public double frameRateMax;   // Max framerate (e.g. 30.0)
        public double frameRateMin;   // Min framerate (e.g. 10.0)

        /**
         * Arguments are stored as given. The constructor does not compare minimum with maximum.
         */
        public VideoFormat(int max_width, int max_height,
                           int min_width, int min_height,
                           int imageFormat,
                           double frameRate_max, double frameRate_min) {
            this.widthMax = max_width;
            this.heightMax = max_height;
            this.widthMin = min_width;
            this.heightMin = min_height;
            this.imageFormat = imageFormat;
            this.frameRateMax = frameRate_max;
            this.frameRateMin = frameRate_min;
        }
    }

    public enum RendererType {
        NATIVE,

        OPENGLES
    }

    /**
     * Video codecs
     */
    public enum VideoCodec {
        VP8,
        VP9,
        H264
    }


    /**
     * Audio codecs
     */
    public enum AudioCodec {
        OPUS,

        ISAC,
        PCMU
    }

    private AudioCodec audioCodec;  // OPUS, ISAC or PCMU (default OPUS)
    private VideoCodec videoCodec;   // VP8, VP9 or H264 (default H264)
    private CameraType cameraType;   // BACK or FRONT (default FRONT)
    private RendererType rendererType; // OPENGLES or NATIVE (default OPENGLES)

    private int videoBelowMinBitrate; // (default: 30)
    private VideoFormat receiverVideoFormat; // (default: {1280, 768, 1280, 768, 35, 30, 15})

    private int audioBandwidth;    // (default: 0)
    private int audioSamplerate;   // (default: 0)
    private int audioChannels;     // (default: 0)

    private int videoBandwidth;    // (default: 0)
/**
 * Each instance gets its own VideoFormat, so setReceiverVideoFormat on one configuration never
 * affects another built this way.
 */
public TBlockRtcMediaConfiguration() {
    /**
     * set the Default value,
     * renderType = RendererType.OPENGLES
     * audioCodec = AudioCodec.OPUS
     * audioBandwidth = 0
     * audioSamplerate = 0
     * audioChannels = 0
     * videoCodec = VideoCodec.H264
     * videoBandwidth = 0
     * videoBelowMinBitrate = 30
     * VideoFormat max_1280_768_min_1280_768_35_30_15
     * cameraType = CameraType.FRONT
     */
    this.rendererType = RendererType.OPENGLES;
    this.audioCodec = AudioCodec.OPUS;
    this.audioBandwidth = 0;
    this.audioSamplerate = 0;
    this.audioChannels = 0;
    this.videoCodec = VideoCodec.H264;
    this.videoBandwidth = 0;
    this.videoBelowMinBitrate = 30;

    // {max_width, max_height, min_width, min_height, imageFormat, frameRate_max, frameRate_min}
    this.receiverVideoFormat = new VideoFormat(1280, 768, 1280, 768, 35, 30, 15);

    this.cameraType = CameraType.FRONT;
}

    /**
     * Every argument is stored as given, including null. The default notes list the values the
     * no-arg constructor uses, not fallbacks applied here.
     */
    public TBlockRtcMediaConfiguration(RendererType renderType, AudioCodec audioCodec,
                                       int audioBandwidth, int audioSamplerate, int audioChannels,
                                       VideoCodec videoCodec, int videoBandwidth, int videoBelowMinBitrate, VideoFormat videoFormat, CameraType cameraType) {

        this.rendererType = renderType;  //default is RendererType.OPENGLES
        this.audioCodec = audioCodec; //default is AudioCodec.OPUS
        this.audioBandwidth = audioBandwidth;  //default is 0
        this.audioSamplerate = audioSamplerate; //default is 0
        this.audioChannels = audioChannels; //default is 0
        this.videoCodec = videoCodec; //default is VideoCodec.H264
        this.videoBandwidth = videoBandwidth; //default is 0
        this.videoBelowMinBitrate = videoBelowMinBitrate; //default is 30
        // The VideoFormat is kept by reference, so setReceiverVideoFormat later changes the
        // caller's object too. A null format makes setReceiverVideoFormat throw.
        this.receiverVideoFormat = videoFormat; //default is {1280, 768, 1280, 768, 35, 30, 15}
        this.cameraType = cameraType; //default is CameraType.FRONT
    }

    public int getAudioBandwidth() {
        return audioBandwidth;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public AudioCodec getAudioCodec() {
        return audioCodec;
    }

    public int getAudioSamplerate() {
        return audioSamplerate;
    }

    /**
     * initialize() reads this once, and switchCamera compares the live camera against that value.
     */
    public CameraType getCameraType() {
        return cameraType;
    }

    public VideoFormat getReceiverVideoFormat() {
        return receiverVideoFormat;
    }

    public RendererType getRendererType() {
        return rendererType;
    }

    public int getVideoBandwidth() {
        return videoBandwidth;
    }

    public int getVideoBelowMinBitrate() {
        return videoBelowMinBitrate;
    }

    public VideoCodec getVideoCodec() {
        return this.videoCodec;
    }

    /**
     * Update the receiver video format in place.
     *
     */
    public void setReceiverVideoFormat(int width_max, int height_max,
                                       int width_min, int height_min,
                                       int imageFormat,
                                       double frameRate_max, double frameRate_min) {
        // Fields are updated in place rather than the object being replaced, so any reference
        // obtained from getReceiverVideoFormat() sees the change.
        this.receiverVideoFormat.widthMax = width_max;
        this.receiverVideoFormat.heightMax = height_max;
        this.receiverVideoFormat.widthMin = width_min;
        this.receiverVideoFormat.heightMin = height_min;
        this.receiverVideoFormat.imageFormat = imageFormat; // Please&nbsp;see<br><a href='https://developer.android.com/reference/android/graphics/ImageFormat.html' target='_blank'>https://developer.android.com/reference/android/graphics/ImageFormat.html</a>
        this.receiverVideoFormat.frameRateMax = frameRate_max;
        this.receiverVideoFormat.frameRateMin = frameRate_min;
    }
}
