/*
 * Singleton that adds audio, video, camera and view settings to the chat calls it inherits. Each
 * method forwards straight to the TCAClient or TCAController singleton, so this class keeps no
 * call state of its own. The inherited constructor throws unless TCAController is initialized, so
 * getInstance must be called after that. If the constructor throws, instance stays null and a
 * later call tries again.
 */
package com.zalmemex.tblock.tca.controller;

import com.zalmemex.tblock.tca.TCAClient;
import com.zalmemex.tblock.tca.controller.listener.AVChatListener;
import com.zalmemex.tblock.tca.controller.listener.RTCEventListener;

import org.webrtc.SurfaceViewRenderer;

public class TCAAVChatController extends TCAChatController {

    /**
     * Created lazily by getInstance and shared by later calls.
     */
    protected static TCAAVChatController instance = null;

    /**
     * Public, so extra instances can be made; they forward to the same singletons and behave
     * alike.
     */
    public TCAAVChatController() {
        super();
    }

    public static TCAAVChatController getInstance() {
        if (instance == null) {
            instance = new TCAAVChatController();
        }
        return instance;
    }

    public boolean getStats(boolean use) {
        return TCAClient.getInstance().getStats(use);
    }
    
    /**
     * The listener is stored on TCAController, not on this object.
     */
    public void setAVChatListener(AVChatListener avChatListener) {
        TCAController.getInstance().setChatListener(avChatListener);
    }

    public void setAudioCaptureOn(boolean value) {
        TCAClient.getInstance().setAudioCaptureOn(value);
    }

    public void setAudioEnable(boolean value) {
        TCAClient.getInstance().setAudioEnable(value);
    }

    public void setCameraType(int camera) {
        TCAClient.getInstance().setCameraType(camera);
    }

    public void setOrientation(int orientation) {
        TCAClient.getInstance().setOrientation(orientation);
    }

    /**
     * Like the chat listener, this is kept by TCAController.
     */
    public void setRtcEventListener(RTCEventListener rtcListener) {
        TCAController.getInstance().setRtcEventListener(rtcListener);
    }

    public void setVideoCaptureOn(boolean value) {
        TCAClient.getInstance().setVideoCaptureOn(value);
    }

    public void setVideoEnable(boolean value) {
        TCAClient.getInstance().setVideoEnable(value);
    }

    public void setVideoFrameRateMax(int maxFrameRate) {
        TCAClient.getInstance().setVideoFrameRateMax(maxFrameRate);
    }

    public void setVideoFrameRateMin(int minFrameRate) {
        TCAClient.getInstance().setVideoFrameRateMin(minFrameRate);
    }

    public void setVideoHeightMax(int maxHeight) {
        TCAClient.getInstance().setVideoHeightMax(maxHeight);
    }

    public void setVideoHeightMin(int minHeight) {
        TCAClient.getInstance().setVideoHeightMin(minHeight);
    }

    /**
     * Passes on TCAClient's boolean result unchanged.
     */
    public boolean setVideoView(String contentId, SurfaceViewRenderer localView, SurfaceViewRenderer remoteView) {
        return TCAClient.getInstance().setVideoView(contentId, localView, remoteView);
    }

    public void setVideoWidthMax(int maxWidth) {
        TCAClient.getInstance().setVideoWidthMax(maxWidth);
    }

    public void setVideoWidthMin(int minWidth) {
        TCAClient.getInstance().setVideoWidthMin(minWidth);
    }

    public void switchCamera() {
        TCAClient.getInstance().switchCamera();
    }
}
