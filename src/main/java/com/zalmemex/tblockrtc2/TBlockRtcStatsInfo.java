package com.zalmemex.tblockrtc2;

/**
 * One direction of a peer connection's statistics, as TBlockRtcJson reports them: the video frame
 * size and rate, the bandwidth in kbps measured between two stats reports, and the bandwidth the
 * connection's estimate says is available (0 when it gives none).
 */
public class TBlockRtcStatsInfo {
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int frameRate = 0;
    private long bandWidth = 0;
    private long avliableBandwidth = 0;

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public long getBandWidth() {
        return bandWidth;
    }

    public void setBandWidth(long bandWidth) {
        this.bandWidth = bandWidth;
    }

    public long getAvliableBandwidth() {
        return avliableBandwidth;
    }

    public void setAvliableBandwidth(long avliableBandwidth) {
        this.avliableBandwidth = avliableBandwidth;
    }
}
