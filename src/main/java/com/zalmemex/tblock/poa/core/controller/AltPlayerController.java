package com.zalmemex.tblock.poa.core.controller;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.media.core.RtspProxyPlayer;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.poa.exception.UnsupportedFeatureException;
import com.zalmemex.tblock.poa.rtp.RtspChannel;

import java.util.Map;

/**
 * Player controller of player mode 1400: the stream is played by the platform MediaPlayer through
 * RtspProxyPlayer, which runs the RTSP session with the server and serves it to the MediaPlayer on
 * a loopback port. RTCP messages from the server reach the RTCP handler as in SwController.
 */
public class AltPlayerController extends PlayerController {

    private RtspProxyPlayer proxyPlayer = null;

    private boolean audioOnly = false;

    private AltPlayerController(SurfaceHolder playSurfaceHolder, Handler uiHandler) {
        super(uiHandler);
        // RtspProxyPlayer takes the controller's session as an RtspChannel.
        this.setRtsp(new RtspChannel("AltPlayerController"));
        this.setUiMessageHandler(uiHandler);
        this.setPlaySurfaceHolder(playSurfaceHolder);
    }

    public static PlayerController create(SurfaceHolder playSurfaceHolder, Handler uiHandler) {
        return new AltPlayerController(playSurfaceHolder, uiHandler);
    }

    @Override
    public synchronized Map prepare(Map initMap) {
        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: prepare : " + state);
        try {
            // Same states as SwController: only 1001 or 1005 may prepare.
            if (state != 1001 && state != 1005) {
                throw new IllegalStateException();
            }
            state = 1014;
            Map map = super.prepare(initMap);
            proxyPlayer = new RtspProxyPlayer(this);
            proxyPlayer.setSurfaceHolder(getPlaySurfaceHolder());
            if (audioOnly) {
                proxyPlayer.setVideoEnabled(false);
            }
            // Host and port are taken from the URI (554 when it names none).
            proxyPlayer.setDataSource(getDataSourceUri(), -1, getDataSourceUri());
            proxyPlayer.setBufferingListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    if (onBufferingUpdatedListener != null) {
                        onBufferingUpdatedListener.onBufferingUpdate(percent);
                    }
                }
            });
            state = 1002;
            return map;
        } catch (PoaException e) {
            onError(e);
        } catch (IllegalStateException e) {
            onError(new PoaException(new ErrorObject("E0015", "Illegal State : " + state), e));
        }
        return null;
    }

    @Override
    public synchronized void start() {
        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: start : " + state);
        try {
            if (state == 1004) {
                resume();
                return;
            }
            if (state != 1002) {
                throw new IllegalStateException();
            }
            // The RTCP handler runs before the proxy connects, so the first RTCP packets are
            // handled.
            super.start();
            state = 1003;
            proxyPlayer.prepare();
            notifyStarted(this.announcerVideoInfo, this.announcerAudioInfo);
        } catch (PoaException e) {
            onError(e);
        } catch (IllegalStateException e) {
            onError(new PoaException(new ErrorObject("E0015", "Illegal State : " + state), e));
        }
    }

    @Override
    public void start(float timestampSec) {
        throw new UnsupportedFeatureException("start at a position is not supported in player mode 1400.");
    }

    @Override
    public void start(String timestamp) {
        throw new UnsupportedFeatureException("start at a position is not supported in player mode 1400.");
    }

    @Override
    public void seekTo(float f) {
        throw new UnsupportedFeatureException("seek is not supported in player mode 1400.");
    }

    @Override
    public void seekTo(String timestamp) {
        throw new UnsupportedFeatureException("seek is not supported in player mode 1400.");
    }

    @Override
    public synchronized void pause() {
        if (state != 1003) {
            return;
        }
        state = 1009;
        proxyPlayer.m_Player.pause();
        state = 1004;
    }

    @Override
    public synchronized void resume() {
        if (state != 1004) {
            return;
        }
        proxyPlayer.m_Player.start();
        state = 1003;
    }

    private synchronized boolean doStop() {
        // Repeated stops return at once, as in SwController.
        if (state == 1000 || state == 1001 || state == 1005) return false;
        state = 1007;
        try {
            if (proxyPlayer != null) {
                proxyPlayer.stop();
                proxyPlayer.release();
            }
            super.stop();
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), getClass().getSimpleName() + "Stop Exception : " + state, e);
        }
        state = 1005;
        return true;
    }

    @Override
    public void stop() {
        doStop();
        if (onStoppedListener != null) {
            try {
                onStoppedListener.onStopped();
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void release() {
        doStop();
        super.release();
        proxyPlayer = null;
        state = 1000;
    }

    @Override
    public void onComplete() {
        // Stopping joins the proxy's threads, so it runs off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                stop();
                if (onCompletedListener != null) {
                    try {
                        onCompletedListener.onCompleted();
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }

    @Override
    public void onError(PoaException e) {
        if (Logger.isDebugEnabled())
            Logger.debug(getClass().getSimpleName(), ":: onError : state=" + state + ":" + e.errorObject.errorMessage);
        // Errors during or after a stop are ignored.
        if (state == 1006 || state == 1008 || state == 1007 || state == 1000 || state == 1001 || state == 1005) {
            return;
        }
        state = 1008;
        doStop();
        // Without an error listener the exception is rethrown after stopping.
        if (onErrorListener == null) {
            throw e;
        }
        try {
            onErrorListener.onError(e.errorObject.errorCode, e.errorObject.errorMessage + "(" + e.getMessage() + ")");
        } catch (Exception ex) {
        }
        if (onStoppedListener != null) {
            try {
                onStoppedListener.onStopped();
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void setAudioOnly(boolean flag) {
        // Takes effect at the next RTSP setup of the proxy.
        audioOnly = flag;
        if (proxyPlayer != null) {
            proxyPlayer.setVideoEnabled(!flag);
        }
    }

    /**
     * A live stream through the proxy has no known end.
     */
    @Override
    public boolean isLastPacket(long timestampSec, boolean isAudio) {
        return false;
    }

    /**
     * The MediaPlayer draws straight onto the surface; no decoded frame is held here.
     */
    @Override
    public Bitmap captureVideo() {
        return null;
    }

    /**
     * The MediaPlayer keeps its own buffers; nothing is queued in this controller.
     */
    @Override
    public void clearQueue() {
    }

    @Override
    public void sendReadyQ(int readyQ) {
        throw new UnsupportedFeatureException("ready-Q is not supported in player mode 1400.");
    }

    // The following are timing hooks that RtspPlaybackHandler calls on SwController; the proxy
    // engine never calls them, since the MediaPlayer keeps its own clock.

    @Override
    public void adjustLastPlayedTimestamp(long timestamp, long offset) {
    }

    @Override
    public void preprocessForSeekToBeforeStart() {
    }

    @Override
    public void adjustCurrentPlaybackSec(float f) {
    }

    @Override
    public void calculateEstimatedLastTimeStamp() {
    }
}
