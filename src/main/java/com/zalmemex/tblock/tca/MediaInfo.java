/*
 * Mutable record for one media session: its ids, media and service type strings, chat type,
 * announce and request codes, server info and RTC client type. Values come from the constructor or
 * setters and are read through getters. The two flag getters turn the int codes into booleans.
 * Clear resets the record, and printInfo writes it to the debug log.
 */
package com.zalmemex.tblock.tca;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblockrtc2.TBlockRtcPeer;

public class MediaInfo {
    public static final String	MEDIA_TYPE_CCTV	= "cctv";
    public static final String	MEDIA_TYPE_CHAT	= "chat";
    public static final String	SERVICE_TYPE_LIVE	= "live";
    public static final String	SERVICE_TYPE_VOD	= "vod";
    /**
     * Codes for isRequested. Only 0 means still requesting, and getIsRequested treats every other
     * value, not just 1, as requested.
     */
    public static final int	MEDIA_INFO_REQUESTING	= 0;
    public static final int	MEDIA_INFO_REQUESTED	= 1;
    public static final int	CHAT_TYPE_NONE	= 0;
    /**
     * Codes for isAnnounce. getIsAnnounce is true only for exactly 1, so 0 and any other value,
     * such as 2, read as false.
     */
    public static final int	PLAYER	= 0;
    public static final int	ANNOUCE	= 1;

    private int	chatType;
    private int	isAnnounce;
    private int	isRequested;
    private String	mediaId;
    private String	peerId;
    /**
     * The constructor does not set this, so it stays empty until setMediaServerInfo is called.
     * rtcClientType likewise stays null until setRtcClientType is called.
     */
    private String mediaServerInfo	= "";
    private String	mediaType;
    private String	serviceType;
    private TBlockRtcPeer.ClientType rtcClientType;


    public MediaInfo(String mediaId, String mediaType, String serviceType, int  chatType, String peerId, int isAnnounce, int isRequested) {
        this.mediaId	= mediaId;
        this.mediaType	= mediaType;
        this.serviceType	= serviceType;
        this.chatType = chatType;
        this.peerId	= peerId;
        this.isAnnounce	= isAnnounce;
        this.isRequested	= isRequested;
    }

    /**
     * Sets strings to empty rather than null and both codes to 0, so afterwards both flag getters
     * return false. rtcClientType keeps its value.
     */
    public void Clear() {
        this.mediaId	= "";
        this.mediaType	= "";
        this.chatType = 0;
        this.mediaServerInfo	= "";
        this.serviceType	= "";
        this.peerId	= "";
        this.isAnnounce	= 0;
        this.isRequested	= 0;
    }

    public int getChatType() {
        return this.chatType;
    }

    public boolean getIsAnnounce() {
        return this.isAnnounce == ANNOUCE;
    }

    public boolean getIsRequested() {
        return this.isRequested != MEDIA_INFO_REQUESTING;
    }

    public String getMediaID() {
        return this.mediaId;
    }

    public String getMediaServerInfo() {
        return this.mediaServerInfo;
    }

    public String getMediaType() {
        return this.mediaType;
    }

    public String getPeerID() {
        return this.peerId;
    }

    public TBlockRtcPeer.ClientType getRtcClientType() {
        return this.rtcClientType;
    }

    public String getServiceType() {
        return this.serviceType;
    }

    /**
     * Uses the one-argument Logger.debug with an empty tag. Chat type and RTC client type are not
     * printed.
     */
    public void printInfo() {
        Logger.debug("mediaId : " + this.mediaId);
        Logger.debug("mediaType : " + this.mediaType);
        Logger.debug("mediaServerInfo : " + this.mediaServerInfo);
        Logger.debug("serviceType : " + this.serviceType);
        Logger.debug("peerId : " + this.peerId);
        Logger.debug("announce : " + this.isAnnounce);
        Logger.debug("request : " + this.isRequested);
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public void setIsAnnounce(int isAnnounce) {
        this.isAnnounce = isAnnounce;
    }

    public void setIsRequest(int isRequested) {
        this.isRequested = isRequested;
    }

    public void setMediaID(String mediaId) {
        this.mediaId = mediaId;
    }

    public void setMediaServerInfo( String mediaServerInfo ) {
        this.mediaServerInfo = mediaServerInfo;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setPeerID(String peerId) {
        this.peerId = peerId;
    }

    public void setRtcClientType(TBlockRtcPeer.ClientType rtcClientType) {
        this.rtcClientType = rtcClientType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }
}
