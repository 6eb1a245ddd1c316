/*
 * Wraps a messaging client (LSMPClient) and a WebRTC controller (TBlockRtcController) behind one
 * lazily created singleton, and acts as the callback target of both. Most public methods pass
 * their arguments to LSMPClient with an offset of 0, and most callbacks are relayed to the
 * registered TCAEventListener without the dispName and offset arguments. A live session is held in
 * one MediaInfo. inviteChat, acceptChat or loadContent create it, server responses fill in its
 * media server info, peer id and request flag, and setVideoView then builds, initializes and
 * connects the RTC controller. SDP and ICE signaling travel as custom messages of type
 * "initialt.av" that carry JSON built and parsed by TCAJson. Reject, cancel, leave, remove, stop
 * and RTC error paths clear the MediaInfo and call rtcDisconnect, which also resets the camera,
 * orientation and enable settings. Callers are expected to go through initialize, then auth or
 * connect, and only then the chat and media calls.
 */
package com.zalmemex.tblock.tca;

import com.zalmemex.tblock.android.util.Logger;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.os.Bundle;

import com.zalmemex.lookietalkie.lsmp.client.InitializationObject;
import com.zalmemex.lookietalkie.lsmp.client.LSMPClient;
import com.zalmemex.lookietalkie.lsmp.client.LSMPClientEvent;
import com.zalmemex.tblockrtc2.TBlockRtcController;
import com.zalmemex.tblockrtc2.TBlockRtcMediaConfiguration;
import com.zalmemex.tblockrtc2.TBlockRtcPeer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

/**
 * Serves as LSMPClientEvent for the messaging client and as Observer for the RTC controller, so
 * every server event and every local RTC event arrives in this one object.
 */
public class TCAClient implements LSMPClientEvent, TBlockRtcController.Observer {

    /**
     * Created on the first getInstance call and kept after uninitialize, so a later initialize
     * reuses the same object and the same LSMPClient reference.
     */
    private static TCAClient instance  = null;

    /**
     * Taken from LSMPClient.getInstance in the constructor; each forwarding method still checks it
     * for null before use.
     */
    private LSMPClient lsmpClient      = null;
    /**
     * Created lazily by setVideoView and set back to null by rtcDisconnect (only when
     * rtcInitialized) and by uninitialize, so each media session after a teardown gets a fresh
     * controller.
     */
    private TBlockRtcController rtcController = null;

    /**
     * Filled by setIceServerList from the session's media server info and handed to the controller
     * in initialize, or in setIceServers when connectRtc finds it empty.
     */
    private LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();

    /**
     * The single current live session; null means none. inviteChat, acceptChat and loadContent
     * create one only while this is null, so a second request during a session sends nothing and
     * returns false (or "fail" from loadContent).
     */
    MediaInfo mediaInfo = null;

    private Context context                       = null;
    /**
     * Set to null by uninitialize, after which every relayed callback is dropped by the null
     * checks.
     */
    private TCAEventListener eventListener        = null;
    private boolean initialized                   = false;

    /**
     * The six video limits below are read only when setVideoView builds its VideoFormat, so
     * changing them affects the next session, not a running one.
     */
    private int videoFrameRateMax = 30;
    private int videoFrameRateMin = 10;
    private int videoWidthMax = 1280;
    private int videoWidthMin = 320;
    private int videoHeightMax = 720;
    private int videoHeightMin = 180;

    /**
     * setVideoView maps 0 to the back camera and any other value to the front camera; switchCamera
     * toggles it and rtcDisconnect resets it to 1.
     */
    private int cameraType = 1;
    /**
     * Sent in the rotate and SDP JSON messages; rtcDisconnect resets it to 1.
     */
    private int orientation = 1;

    /**
     * Incremented after each outgoing ICE and SDP message; switchCamera sends the current value
     * without incrementing it.
     */
    private int sequenceNumber = 0;

    /**
     * Maps the request id returned by loadContent to its MediaInfo so that play, pause, seek and
     * stop can build their JSON after the current session field is cleared.
     */
    private HashMap<String, MediaInfo> mediaInfoMap = new HashMap<>();
    /**
     * Turned into the request id string by loadContent.
     */
    private int requestCounter = 0;

    private String logTag = "TCAClient";

    /**
     * Becomes the value of pendingUserId when an auth response arrives, and is then used as the
     * RTC connect id and as the recipient of content messages.
     */
    private String userId = null;
    /**
     * Holds the id passed to auth or authOnly until the matching response callback promotes it to
     * userId.
     */
    private String pendingUserId = null;

    /**
     * Applied to the controller just before initialize in setVideoView; rtcDisconnect sets both
     * back to true, so a choice made before one call does not carry into the next.
     */
    private boolean videoEnabled = true;
    private boolean audioEnabled = true;
    /**
     * localView is given to the controller in initialize; remoteView is attached only when
     * onRemoteStreamAdded reports a stream.
     */
    private SurfaceViewRenderer localView = null;
    private SurfaceViewRenderer remoteView = null;

    /**
     * Both parts come from the decoded appKey in initialize and are passed to the controller's
     * initialize; uninitialize sets both to "".
     */
    private String appId = null;
    private String licenseKey = null;

    private CountDownLatch latch  = null;

    /**
     * rtcInitialized is set once the controller is initialized and gates the pending-candidate
     * flush. rtcConnected is set once connect is called and decides whether an incoming candidate
     * is applied at once or queued. rtcDisconnect clears both.
     */
    private boolean rtcInitialized = false;
    private boolean rtcConnected   = false;

    /**
     * Keeps a remote candidate together with its sender id so that connectRtc can replay
     * addRemoteIceCandidate with the same peer.
     */
    class PendingIceCandidate {
        public IceCandidate candidate;
        public String peerId;

    }
    // ready 이전 수신한 iceCandidate 들
    private ConcurrentLinkedQueue<PendingIceCandidate> pendingIceCandidates = new ConcurrentLinkedQueue<>();

    /**
     * Private so that instances are obtained only through getInstance.
     */
    private TCAClient() {
        this.lsmpClient = LSMPClient.getInstance();
    }

    /**
     * Applies a remote SDP taken from an "sdp" response. With an empty error code, only the type
     * "answer" goes to the controller, using the response's userId as the connection id, while
     * "offer" and any other type are ignored. A non-empty error code becomes ERTC01 in
     * handleError, which tears the session down.
     */
    private void receiveRemoteDescription(TCAResponseJson json) {

        Logger.debug(logTag, "receiveRemoteDescription");

        if(json.getErrorCode().equals("")) {
            String type = json.getDataValue("sdpType");

            if(!type.equals("offer")) {
                if(type.equals("answer")) {
                    String sdpString = json.getDataValue("sdp");
                    String connectionID = json.getDataValue("userId");

                    // The controller may not exist yet if setVideoView has not been called; the
                    // answer is then dropped rather than queued.
                    if(rtcController != null) {
                        rtcController.setRemoteSessionDescription(type, sdpString, connectionID);
                    }
                }
            }
        } else {
            handleError("ERTC01", json.getErrorMessage(), null);
        }
    }

    /**
     * Parses the media server info into ICE servers. Entries are separated by commas, and each is
     * a URL optionally followed by "/" and "user|password". For example, an entry "X/u|p" adds
     * IceServer(X, "u", "p") and an entry "Y" adds IceServer(Y, "", "").
     */
    private void setIceServerList(String mediaServerInfo) {

        Logger.debug("ttt", "setIceServerList uri : " + mediaServerInfo);

        // Cleared first so that the list reflects only the latest info; null or empty input
        // therefore leaves it empty.
        iceServers.clear();

        if(mediaServerInfo == null || mediaServerInfo.length() <= 0) {
            return;
        }

        String[] params = mediaServerInfo.split(",");

        for(String info : params) {
            String[] uriInfo = info.split("/");

            String urlString = uriInfo[0];
            String credentialInfo = "";

            if(1 < uriInfo.length) {
                credentialInfo = uriInfo[1];
            }

            // An empty segment, such as the one between two adjacent commas, gives an empty URL
            // and is skipped.
            if(urlString == null || urlString.length() <= 0) {
                continue;
            }

            if(credentialInfo != null && credentialInfo.length() > 0) {
                // With a limit of 2, only the first "|" separates user from password, so any
                // further "|" stays in the password.
                String[] cred = credentialInfo.split("\\|", 2);
                PeerConnection.IceServer temp = new PeerConnection.IceServer(urlString, cred[0], cred[1]);
                iceServers.add(temp);
            } else {
                iceServers.add(new PeerConnection.IceServer(urlString, "", ""));
            }
        }
    }

    /**
     * Central error handler for LSMP errors, for RTC errors mapped by onError, and for a failed
     * remote SDP. It may drop an unrequested session for commandId 49 or 51, tears down the
     * session and RTC for the four listed codes, and then relays the error to the listener when
     * one is set.
     */
    private void handleError(String errorCode, String errorMessage, Bundle bundle) {
        Logger.error("TCAClient","errorCode : " + errorCode + ", errorMsg : " + errorMessage + ", bundle : " + bundle);

        // For a bundle whose commandId is 49 or 51, a session whose request flag is not yet set is
        // discarded; a session already marked requested survives.
        if(bundle != null && mediaInfo != null) {
            if (bundle.getInt("commandId", 0) == 49) {
                if(!mediaInfo.getIsRequested()) {
                    clearMediaInfo();
                }
            } else if (bundle.getInt("commandId", 0) == 51) {
                if(!mediaInfo.getIsRequested()) {
                    clearMediaInfo();
                }
            }
        }

        // These four codes cover the two produced by onError(String, String) from RTC errors and
        // the one passed by receiveRemoteDescription.
        if (errorCode.equals("ERTC01") || errorCode.equals("ERTC02") ||
                errorCode.equals("E90001") || errorCode.equals("E90002")) {    // webrtc error
            if (mediaInfo != null) {
                // A live chat that already has a media id and was marked requested (by
                // onChatInviteAccepted) is left through leaveChat, which also sends the leave to
                // the server before the teardown below.
                if (mediaInfo.getServiceType().equals("live") && mediaInfo.getMediaType().equals("chat")) {
                    if (!mediaInfo.getMediaID().equals("") && mediaInfo.getIsRequested()) {     // accept, invite 성공
                        Logger.debug("ttt", "lib leave 2");
                        leaveChat(mediaInfo.getMediaID(), mediaInfo.getChatType(), null, 0);
                    }
                } else {
                    // Other sessions are ended by sending a stop for the registered request ids
                    // when the session was marked requested by a successful load response.
                    for (String requestID : mediaInfoMap.keySet()) {
                        if (mediaInfo.getIsRequested()) {   //accept, invite 성공
                            stop(requestID);
                        }
                    }
                }
            }

            // Runs even when no session exists, so the pending candidate queue is emptied and the
            // media settings are reset on every one of these errors.
            clearMediaInfo();

            rtcDisconnect();
        }

        if(eventListener != null) {
            // The listener receives the bundle but no custom data, with a length of 0.
            eventListener.onError(errorCode, errorMessage, bundle, null, 0);
        }
    }

    /**
     * Routes a remote ICE candidate from an "iceCandidate" event. Once connectRtc has run it goes
     * straight to the controller; before that it is queued with its sender id. Any exception is
     * logged and swallowed so that the message dispatch goes on.
     */
    private void receiveIceCandidate(JSONObject jsonObject, String senderId) {
        try {
            Logger.debug("receiveIceCandidate rtcInitialized=" + rtcInitialized + ", rtcConnect=" + rtcConnected + ", receivedRtcIceCandidateList.size=" + pendingIceCandidates.size() + ", jsonObj=" + jsonObject);
            if(rtcConnected) {
                if(rtcController != null) {
                    // On the direct path a null conversion result is skipped, while the queued
                    // path below stores whatever the conversion returns.
                    IceCandidate candidate = TCAJson.jsonToCandidate(jsonObject);

                    if(candidate != null) {
                        rtcController.addRemoteIceCandidate(candidate, senderId);
                    }
                }
            } else {
                // ready 전에 온 iceCandiate는 저장함.
                IceCandidate candidate = TCAJson.jsonToCandidate(jsonObject);
                PendingIceCandidate ice = new PendingIceCandidate();
                ice.candidate = candidate;
                ice.peerId = senderId;
                pendingIceCandidates.add(ice);
            }
        }
        catch (Exception e) {
            Logger.error(this.getClass().getSimpleName(), "receiveIceCandidate exception", e);
        }

    }

    /**
     * Connects the initialized controller using userId, marks the connection and then replays
     * queued remote candidates. It returns true when a controller exists and no exception was
     * thrown; otherwise it returns false with the error logged.
     */
    private boolean connectRtc() {
        Logger.debug(logTag, "connectRTC");
        boolean result = false;
        try {
            if (rtcController != null) {
                // The list is empty here when setVideoView found empty media server info, so it is
                // rebuilt from the session and pushed to the controller before connecting.
                if(iceServers.isEmpty()) {
                    // ice_server 정보 update.
                    if(mediaInfo != null) {
                        setIceServerList(mediaInfo.getMediaServerInfo());
                        rtcController.setIceServers(iceServers);
                    }
                }
                rtcController.connect(userId);
                // Set before the flush, so any candidate that arrives from now on takes the direct
                // path in receiveIceCandidate instead of entering the queue being drained.
                rtcConnected = true;
                Logger.debug("connectRTC receivedRtcIceCandidateList.size=" + pendingIceCandidates.size() + ", isEmpty=" + pendingIceCandidates.isEmpty() );
                if (pendingIceCandidates.size() > 0 && !pendingIceCandidates.isEmpty()) {
                    PendingIceCandidate ice;
                    do {
                        ice = pendingIceCandidates.poll();
                        if (ice != null) {
                            // If the controller was closed meanwhile, the flush stops at the first
                            // candidate; the remaining entries wait until the next rtcDisconnect
                            // clears them.
                            if (rtcController != null && rtcInitialized) {
                                rtcController.addRemoteIceCandidate(ice.candidate, ice.peerId);
                            } else {
                                Logger.debug("connectRTC addRemoteIceCandidate while tblockRtc closed");
                                break;
                            }
                        } else {
                            break;
                        }
                    } while (!pendingIceCandidates.isEmpty());
                }
                result = true;
            }
        }
        catch (Exception e){
            Logger.error(this.getClass().getSimpleName(), "connectRTC exception", e);
        }

        return result;
    }

    /**
     * Ends RTC for the session and returns true in every case. It always empties the candidate
     * queue and resets the camera, orientation and enable settings, but it closes and drops the
     * controller only when rtcInitialized is set.
     */
    private boolean rtcDisconnect() {
        Logger.debug(logTag, "rtcDisconnect rtcInitialized=" + rtcInitialized + ", tblockRtc=" + rtcController + ", size=" + pendingIceCandidates.size());
        // pending ice clear
        pendingIceCandidates.clear();

        // tblockClient dispose 시작
        if(rtcInitialized) {
            // Flags are cleared before the close, so a candidate arriving during teardown is
            // queued (and later discarded) rather than given to a closing controller.
            rtcInitialized = false;
            rtcConnected = false;

            if (rtcController != null) {
                Logger.debug(logTag, "rtcDisconnect");
                if(rtcController.isInitialized()) {
                    Logger.debug(logTag, "rtcDisconnect close1");
                    rtcController.close();
                    Logger.debug(logTag, "rtcDisconnect close2");
                }
                // Dropping the reference makes the next setVideoView build a new controller
                // instead of reusing a closed one.
                rtcController = null;
            }
        }

        // These defaults match the field initializers, so every new session starts with the front
        // camera, orientation 1, and audio and video enabled unless set again beforehand.
        cameraType = 1;
        orientation = 1;
        videoEnabled = true;
        audioEnabled = true;

        return true;
    }

    /**
     * Returns true only for the thirteen listed codes; onError(String, String) turns any of them
     * into ERTC01 so that handleError treats it as an RTC failure.
     */
    private boolean isImErrorCode(String code) {
        boolean result = false;
        if(code.equals("ERTIM0204") || code.equals("ERTIM0301") || code.equals("ERTIM0205") || code.equals("ERTIM0201") ||
                code.equals("ERTIM0208") || code.equals("ERTIM0103") || code.equals("ERTIM0001") || code.equals("ERTIM0102") ||
                code.equals("ERTIM0101") || code.equals("ERTIM0206") || code.equals("ERTIM0202") || code.equals("ERTIM0203") ||
                code.equals("ERTIM0207")) {
            result = true;
        }

        return result;
    }

    /**
     * Calls MediaInfo.Clear before dropping the reference; when no session exists it does nothing.
     */
    private void clearMediaInfo() {
        if(mediaInfo != null) {
            mediaInfo.Clear();
            mediaInfo = null;
        }
    }

    /**
     * True only when a session exists and its media id equals the argument; the teardown callbacks
     * use it so that events for another media id leave the current session alone.
     */
    private boolean isCurrentMediaId(String mediaId) {
        boolean result = false;

        if(mediaInfo != null) {
            if (mediaInfo.getMediaID().equals(mediaId)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Builds the instance on the first call and returns the same one afterwards.
     */
    public static TCAClient getInstance() {
        if(instance == null) {
            instance = new TCAClient();
        }

        return instance;
    }

    /**
     * Returns a fixed string that does not depend on any state.
     */
    public String getVersion() {
        return "3.0.7";
    }

    public String getName() {
        return ("TBlock COMM Lib");
    }

    /**
     * Returns null when no LSMP client is held; otherwise it returns whatever session id the
     * client currently reports.
     */
    public String getSessionID() {
        if(this.lsmpClient != null) {
            return lsmpClient.getSessionId();
        }
        return null;
    }

    /**
     * Stores the context and listener, registers this object as the LSMP client event and
     * initializes the LSMP connection settings, then takes appId and licenseKey from the
     * Base64-decoded appKey split on "|". Any exception returns false, even one from key decoding
     * after the LSMP client was already initialized and the flag set.
     */
    public boolean initialize(Context ctx, TCAEventListener listener, String ip, int port, boolean useTls, String appKey) {
        boolean result = false;
        try {
            this.context = ctx;
            this.eventListener = listener;

            InitializationObject initializationObject = new InitializationObject();

            initializationObject.setClientEvent(this);
            initializationObject.setContext(ctx);
            initializationObject.setLsmpServerAddress(ip);
            initializationObject.setLsmpServerPort(port);
            initializationObject.setSocketSecurity(useTls);

            this.lsmpClient.initialize(initializationObject);

            this.initialized = true;

            String[] keyArr = StringUtil.decodeBase64(appKey).split("\\|");

            // A decoded key with fewer than two "|"-separated parts leaves appId and licenseKey as
            // they were.
            if(keyArr.length > 1) {
                this.appId = keyArr[0];
                this.licenseKey = keyArr[1];
            }

            // license key 값은 로그에 남기지 않음
            Logger.debug("TCAClient", "appID : " + this.appId + ", licenseKey : " + (this.licenseKey != null ? "****" : null));

            result = true;
        } catch (Exception e) {
            Logger.error("TCAClient", "initialize Error : " + e.toString());
        }

        return result;
    }

    /**
     * Sends a full authentication after recording userId as pending; onAuthResponse makes it the
     * active userId. Null optional strings become "", while userId, password and customData are
     * passed through as given, with an offset of 0.
     */
    public boolean auth(String userId, String password, String userNickName, String userEmail, String userGroupId, String authCode, String authKey, String extraData, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            this.pendingUserId = userId;
            String _userNickName = userNickName == null ? "" : userNickName;
            String _userEmail = userEmail == null ? "" : userEmail;
            String _userGroupId = userGroupId == null ? "" : userGroupId;
            String _authCode = authCode == null ? "" : authCode;
            String _authKey = authKey == null ? "" : authKey;
            String _extraData = extraData == null ? "" : extraData;

            result = this.lsmpClient.auth(userId, password, _userNickName, _userEmail, _userGroupId, _authCode, _authKey, _extraData, customData, 0, customDataLength);
        }

        return result;
    }

    /**
     * Same pending-id handling as auth, but with only an auth key; onAuthOnlyResponse completes
     * it.
     */
    public boolean authOnly(String userId, String authKey, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            this.pendingUserId = userId;
            result = this.lsmpClient.authOnly(userId, authKey, customData, 0, customDataLength);
        }

        return result;
    }

    /**
     * Runs the LSMP connect on a new thread and returns true at once; the real outcome arrives
     * through onConnectResponse. Null strings become "" and the connection mode is fixed at "1".
     */
    public boolean connect(final String secondaryServerIp, final String secondaryServerPort, final String appId, final String authKey, final byte[] customData, final int customDataLength) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if(lsmpClient != null) {
                    String _secondaryServerIp = secondaryServerIp == null ? "" : secondaryServerIp;
                    String _secondaryServerPort = secondaryServerPort == null ? "" : secondaryServerPort;
                    String _connectionMode = "1";
                    String _appId = appId == null ? "" : appId;
                    String _authKey = authKey == null ? "" : authKey;

                    lsmpClient.connect(_secondaryServerIp, _secondaryServerPort, _connectionMode, _appId, _authKey, customData, 0, customDataLength);
                }
            }
        });

        thread.start();

        return true;
    }


    /**
     * Forwards to LSMP and returns its result; session and RTC state are not touched here.
     */
    public boolean disconnect(byte[] customData, int customDataLength) {
        boolean result = false;
        if(this.lsmpClient != null) {
            result = this.lsmpClient.disconnect(customData, 0, customDataLength);
        }

        return result;
    }


    public String makeEncryptionPassWord(String password) {
        String result = null;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.makeEncryptionPassWord(password);
        }

        return result;
    }

    public void setUserPwdEncrypt(boolean flag) {
        if(this.lsmpClient != null) {
            this.lsmpClient.setUserPwdEncrypt(flag);
        }
    }

    /**
     * Type 1 is forwarded as is. Any other type first needs no current session, then creates one
     * with an empty media id (filled in later by onInviteChatResponse) and toId as peer. Types 10
     * and 20 use a send-and-receive RTC peer, 11 uses send-only, and other types keep MediaInfo's
     * default.
     */
    public boolean inviteChat(int conversationType, String toId, boolean announce, String chatName, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            if(conversationType == 1)   {
                result = this.lsmpClient.inviteChat(conversationType, toId, announce, chatName, customData, 0, customDataLength);
            } else {
                // While a session exists the invite is not sent and the method returns false.
                if (mediaInfo == null) {

                    Logger.debug(this.logTag, "inviteChat create MediaInfo");

                    mediaInfo = new MediaInfo("", "chat", "live", conversationType, toId, 1, 0);

                    if (conversationType == 10 || conversationType == 20) {
                        mediaInfo.setRtcClientType(TBlockRtcPeer.ClientType.SEND_RECV);
                    } else if (conversationType == 11) {
                        mediaInfo.setRtcClientType(TBlockRtcPeer.ClientType.SEND_ONLY);
                    }

                    result = this.lsmpClient.inviteChat(conversationType, toId, announce, chatName, customData, 0, customDataLength);
                }
            }
        }

        return result;
    }

    public boolean inviteAdd(String mediaId, int conversationType, String toIds, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.inviteAdd(mediaId, conversationType, toIds, customData, 0, customDataLength);
        }

        return result;
    }

    public boolean ring(String mediaId, int conversationType, String toId, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.ring(mediaId, conversationType, toId, customData, 0, customDataLength);
        }

        return result;
    }

    /**
     * Types of 10 and above create a session with the given media id before accepting. Type 11
     * uses a receive-only peer, matching the send-only side created by inviteChat. If a session
     * already exists or the media id is empty, nothing is sent and false is returned. Types below
     * 10 are forwarded directly.
     */
    public boolean acceptChat(String mediaId, int conversationType, byte[] customData, int customDataLength) {
        boolean result = false;

        if(conversationType >= 10) {
            if (mediaInfo == null && !mediaId.equals("")) {

                Logger.debug(logTag, "acceptChat createMediaInfo");

                mediaInfo = new MediaInfo(mediaId, "chat", "live", conversationType, "", 0, 0);

                if (conversationType == 10 || conversationType == 20) {
                    mediaInfo.setRtcClientType(TBlockRtcPeer.ClientType.SEND_RECV);
                } else if (conversationType == 11) {
                    mediaInfo.setRtcClientType(TBlockRtcPeer.ClientType.RECV_ONLY);
                }

                if(this.lsmpClient != null) {
                    result = this.lsmpClient.acceptChat(mediaId, conversationType, customData, 0, customDataLength);
                }
            }
        } else {
            if(this.lsmpClient != null) {
                result = this.lsmpClient.acceptChat(mediaId, conversationType, customData, 0, customDataLength);
            }
        }

        return result;
    }

    /**
     * Tears down the local session first when it belongs to this media id, then forwards the
     * reject to the server.
     */
    public boolean rejectChat(String mediaId, int conversationType, int rejectCode, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {

            if(isCurrentMediaId(mediaId)) {
                clearMediaInfo();

                rtcDisconnect();
            }

            result = this.lsmpClient.rejectChat(mediaId, conversationType, rejectCode, customData, 0, customDataLength);
        }

        return result;
    }

    /**
     * The chat, contact, profile and message methods below pass their arguments to LSMP with an
     * offset of 0 and return its result, or false when no client is held; results arrive later
     * through the matching callbacks.
     */
    public boolean setPushToken(String pushToken, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.setPushToken(pushToken, customData, 0, customDataLength);
        }

        return result;
    }

    public boolean sendChatMessage(String mediaId, int conversationType, String sessionId, String content, int imageOrigin, String contentType, String imageUrl, String thumbnailUrl, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.sendChatMessage(mediaId, conversationType, sessionId, content, imageOrigin, contentType, imageUrl, thumbnailUrl, customData, 0, customDataLength);
        }

        return result;
    }

    /**
     * Local teardown happens before the leave is sent and does not depend on the LSMP client being
     * present. handleError and onChatLeaved also call this method to end a live chat.
     */
    public boolean leaveChat(String mediaId, int conversationType, byte[] customData, int customDataLength) {
        boolean result = false;

        if(isCurrentMediaId(mediaId)) {
            clearMediaInfo();

            rtcDisconnect();
        }

        if(this.lsmpClient != null) {
            result = this.lsmpClient.leaveChat(mediaId, conversationType, customData, 0, customDataLength);
        }

        return result;
    }

    /**
     * Only forwards the request; the session is torn down when onCancelInvitingChatResponse
     * arrives for the current media id.
     */
    public boolean cancelInvitingChat(String mediaId, int conversationType, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.cancelInvitingChat(mediaId, conversationType, customData, 0, customDataLength);
        }

        return result;
    }

    public boolean sendCustomMessage(String toId, String requestTypeName, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.sendCustomMessage(toId, requestTypeName, customData, 0, customDataLength);
        }

        return result;
    }

    public boolean sendC2SCustomMessage(String toId, String requestTypeName, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.sendC2SCustomMessage(toId, requestTypeName, customData, 0, customDataLength);
        }

        return result;
    }

    public boolean sendNotificationMessage(String toId, int conversationType, String dataType, String content, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.sendNotificationMessage(toId, conversationType, dataType, content, customData, 0, customDataLength);
        }

        return result;
    }

    public boolean ackNotificationMessage(String messageId, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.ackNotificationMessage(messageId, customData, 0, customDataLength);
        }

        return result;
    }

    public boolean ackChatMessageReceived(String mediaId, String sessionId, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.ackChatMessageReceived(mediaId, sessionId, customData, 0, customDataLength);
        }

        return result;
    }

    public boolean getUserProfile(String userIds, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.getUserProfile(userIds, customData, 0, customDataLength);
        }

        return result;
    }

    public boolean updateUserProfile(String userProfile, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.updateUserProfile(userProfile, customData, 0, customDataLength);
        }

        return result;
    }

    /**
     * LSMP receives latitude first and then longitude, the reverse of this method's parameter
     * order.
     */
    public boolean setGeoLocation(double longitude, double latitude) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.setGeoLocation(latitude, longitude);
        }

        return result;
    }

    public boolean expireAuthKey(byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.expireAuthKey(customData, 0, customDataLength);
        }

        return result;
    }

    public boolean getChatMemberList(String mediaId, int conversationType, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.getChatMemberList(mediaId, conversationType, customData, 0, customDataLength);
        }

        return result;
    }

    public boolean getChatRoomList(byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.getChatRoomList(customData, 0, customDataLength);
        }

        return result;
    }

    public boolean enterChatRoom(String roomId, String roomPwd, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.enterChatRoom(roomId, roomPwd, customData, 0, customDataLength);
        }

        return result;
    }

    public boolean getContactList(byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.getContactList(customData, 0, customDataLength);
        }

        return result;
    }

    public boolean getContactGroupList(byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.getContactGroupList(customData, 0, customDataLength);
        }

        return result;
    }

    /**
     * A null nickname is sent as ""; the other arguments are passed through unchanged.
     */
    public boolean addContact(String buddyId, String nickName, String groupId, byte[] customData, int customDataLength) {
        boolean result = false;

        String _nickName = nickName == null ? "" : nickName;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.addContact(buddyId, _nickName, groupId, customData, 0, customDataLength);
        }

        return result;
    }

    /**
     * Same null-nickname rule as addContact.
     */
    public boolean updateContact(String buddyId, String nickName, int type, String groupId, byte[] customData, int customDataLength) {
        boolean result = false;

        String _nickName = nickName == null ? "" : nickName;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.updateContact(buddyId, _nickName, type, groupId, customData, 0, customDataLength);
        }

        return result;
    }

    public boolean deleteContact(String buddyId, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.deleteContact(buddyId, customData, 0, customDataLength);
        }

        return result;
    }

    public boolean userProperties(String userId, String userProperties, String userPassword, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.userProperties(userId, userProperties, userPassword, customData, 0, customDataLength);
        }

        return result;
    }

    public boolean messageReadComplete(String mediaId, String sessionId, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.messageReadComplete(mediaId, sessionId, customData, 0, customDataLength);
        }

        return result;
    }

    public boolean addContactGroup(String groupName, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.addContactGroup(groupName, customData, 0, customDataLength);
        }

        return result;
    }

    public boolean updateContactGroupName(String groupId, String groupName, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.updateContactGroupName(groupId, groupName, customData, 0, customDataLength);
        }

        return result;
    }

    public boolean delContactGroup(String groupId, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.delContactGroup(groupId, customData, 0, customDataLength);
        }

        return result;
    }

    public boolean updatePresence(int presence, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.updatePresence(presence, customData, 0, customDataLength);
        }

        return result;
    }

    public boolean searchUser(int type, String searchWord, byte[] customData, int customDataLength) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.searchUser(type, searchWord, customData, 0, customDataLength);
        }

        return result;
    }

    /**
     * The file methods take customData as a String with a type name rather than a byte array with
     * a length, and pass them to LSMP unchanged; progress and completion arrive through the
     * onUploadFile and onDownloadFile callbacks.
     */
    public boolean uploadFile(int fileType, String fileId, String file, String userList, String customDataType, String customData) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.uploadFile(fileType, fileId, file, userList, customDataType, customData);
        }

        return result;
    }

    public boolean deleteFile(int fileType, String userId, String fileId, String customDataType, String customData) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.deleteFile(fileType, userId, fileId, customDataType, customData);
        }

        return result;
    }

    public boolean downloadFile(int fileType, String userId, String fileId, String file, String customDataType, String customData) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.downloadFile(fileType, userId, fileId, file, customDataType, customData);
        }

        return result;
    }

    public boolean abortUploading(String fileId) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.abortUploading(fileId);
        }

        return result;
    }

    public boolean abortDownloading(String fileId) {
        boolean result = false;

        if(this.lsmpClient != null) {
            result = this.lsmpClient.abortDownloading(fileId);
        }

        return result;
    }

    /**
     * Starts RTC media for the current session. It creates the controller if needed, builds the
     * video and media configuration from the stored limits and camera choice, initializes the
     * controller with localView, and then connects through connectRtc. Without a session it
     * returns false, although a controller has already been created. mediaSessionId is only
     * logged.
     */
    public boolean setVideoView(String mediaSessionId, SurfaceViewRenderer sLocalView, SurfaceViewRenderer sRemoteView) {
        Logger.debug("TCAClient", "setVideoView mediaSessionId=" + mediaSessionId + ", userId=" + userId);

        if(this.rtcController == null) {
            this.rtcController = new TBlockRtcController(this);
        }

        // The controller's log level follows Logger's current level each time a view is set.
        rtcController.setLoggerLevel(Logger.getLoggerLevel());

        boolean result = false;

        if(mediaInfo != null) {
            localView = sLocalView;
            remoteView = sRemoteView;

            // Media server info comes from onChatInviteAccepted or a successful load response; if
            // it is still empty here, connectRtc tries again from the session before connecting.
            if(!mediaInfo.getMediaServerInfo().equals("")) {
                setIceServerList(mediaInfo.getMediaServerInfo());
            }

            TBlockRtcMediaConfiguration.VideoFormat videoFormat = new TBlockRtcMediaConfiguration.VideoFormat(this.videoWidthMax, this.videoHeightMax, this.videoWidthMin, this.videoHeightMin, ImageFormat.NV21, this.videoFrameRateMax, this.videoFrameRateMin);

            // cameraType 0 selects the back camera and any other value the front camera, so the
            // default of 1 starts on the front camera.
            TBlockRtcMediaConfiguration.CameraType rtcCamType = TBlockRtcMediaConfiguration.CameraType.FRONT;
            if(cameraType == 0) {
                rtcCamType = TBlockRtcMediaConfiguration.CameraType.BACK;
            }

            TBlockRtcMediaConfiguration webRtcMediaConfiguration = new TBlockRtcMediaConfiguration(TBlockRtcMediaConfiguration.RendererType.OPENGLES, TBlockRtcMediaConfiguration.AudioCodec.OPUS, 0, 0, -1, TBlockRtcMediaConfiguration.VideoCodec.H264, 0, 30, videoFormat, rtcCamType);

            // The enable flags must be set before initialize for the controller to start with
            // them; changing them later only affects the next setVideoView.
            rtcController.setVideoEnable(this.videoEnabled);
            rtcController.setAudioEnable(this.audioEnabled);

            rtcController.initialize(mediaInfo.getRtcClientType(), webRtcMediaConfiguration, iceServers, this.context, userId, localView, this.appId, this.licenseKey);

            // Set before connectRtc because the pending-candidate flush there proceeds only while
            // this flag is true.
            rtcInitialized = true;

            result = connectRtc();
        }

        return result;
    }



    /**
     * Drops the listener first so that the teardown that follows produces no callbacks, then
     * clears the session, ends RTC, releases the controller even when it was never initialized,
     * shuts down LSMP and blanks the key values.
     */
    public void uninitialize() {
        if(this.eventListener != null) {
            this.eventListener = null;
        }

        clearMediaInfo();

        rtcDisconnect();

        if(rtcController != null) {
            rtcController = null;
        }

        if(lsmpClient != null) {
            lsmpClient.uninitialize();
        }

        appId = "";
        licenseKey = "";
    }

    /**
     * Requests content playback when no session exists. It creates a receive-only session with
     * userId as peer, registers it under the request id and sends a "load" JSON to userId as an
     * "initialt.av" custom message, then returns the request id. It returns "fail" while a session
     * exists, and the outcome arrives in onSendCustomMessageResponse.
     */
    public String loadContent(String serviceType, String mediaType, String mediaId) {

        if(mediaInfo == null) {

            Logger.debug(logTag, "loadContent createMediaInfo");

            String requestId = String.valueOf(requestCounter);
            mediaInfo = new MediaInfo(mediaId, mediaType, serviceType, 0, userId, 0, 0);

            mediaInfo.setRtcClientType(TBlockRtcPeer.ClientType.RECV_ONLY);

            mediaInfoMap.put(requestId, mediaInfo);

            // put message data
            String jsonString = TCAJson.makeContentJson(requestId, "load", mediaInfo.getMediaID(), mediaInfo.getServiceType(), mediaInfo.getMediaType(), userId);
            byte[] customData = jsonString.getBytes();
            Logger.debug(logTag, "loadContent customData : " + StringUtil.customData(customData));

            // The send result is ignored; the request id is returned even if the message was not
            // sent.
            sendCustomMessage(userId, "initialt.av", customData, customData.length);

            return requestId;
        }
        return "fail";
    }

    /**
     * Looks up the request's own MediaInfo, which shadows the session field, and sends a "play"
     * JSON with its media id and type; an unknown request id returns false.
     */
    public boolean play(String requestId) {
        boolean result = false;

        MediaInfo mediaInfo = mediaInfoMap.get(requestId);

        if(mediaInfo != null) {
            // put message data
            String jsonString = TCAJson.makeContentJson(requestId, "play", mediaInfo.getMediaID(), mediaInfo.getMediaType());
            byte[] customData = jsonString.getBytes();
            Logger.debug(logTag, "play customData : " + StringUtil.customData(customData));

            result = sendCustomMessage(userId, "initialt.av", customData, customData.length);
        }

        return result;
    }

    /**
     * Removes the request from the map and tears down the current session (whichever one it is)
     * before sending the "stop" JSON. The JSON is built from the request's MediaInfo first, so it
     * remains complete after the field is cleared.
     */
    public boolean stop(String requestId) {
        boolean result = false;

        MediaInfo mediaInfo = mediaInfoMap.get(requestId);

        if(mediaInfo != null) {
            // put message data
            String jsonString = TCAJson.makeContentJson(requestId, "stop", mediaInfo.getMediaID(), mediaInfo.getServiceType(), mediaInfo.getMediaType(), userId);
            byte[] customData = jsonString.getBytes();
            Logger.debug(logTag, "stop customData : " + StringUtil.customData(customData));

            mediaInfoMap.remove(requestId);

            if(this.mediaInfo != null) {
                clearMediaInfo();

                rtcDisconnect();
            }

            result = sendCustomMessage(userId, "initialt.av", customData, customData.length);
        }

        return result;
    }

    /**
     * Same flow as play, with a "pause" JSON and no change to local state.
     */
    public boolean pause(String requestId) {
        boolean result = false;

        MediaInfo mediaInfo = mediaInfoMap.get(requestId);

        if(mediaInfo != null) {
            // put message data
            String jsonString = TCAJson.makeContentJson(requestId, "pause", mediaInfo.getMediaID(), mediaInfo.getMediaType());
            byte[] customData = jsonString.getBytes();
            Logger.debug(logTag, "pause customData : " + StringUtil.customData(customData));

            result = sendCustomMessage(userId, "initialt.av", customData, customData.length);
        }

        return result;
    }

    /**
     * Same flow as play, with the time value added to a "seek" JSON.
     */
    public boolean seek(String requestId, long time) {
        boolean result = false;

        MediaInfo mediaInfo = mediaInfoMap.get(requestId);

        if(mediaInfo != null) {
            // put message data
            String jsonString = TCAJson.makeContentJson(requestId, "seek", mediaInfo.getMediaID(), mediaInfo.getMediaType(), time);
            byte[] customData = jsonString.getBytes();
            Logger.debug(logTag, "seek customData : " + StringUtil.customData(customData));

            result = sendCustomMessage(userId, "initialt.av", customData, customData.length);
        }

        return result;
    }

    /**
     * Applies the level to both the shared Logger and the LSMP client; the RTC controller picks it
     * up the next time setVideoView runs.
     */
    public void setLogLevel(int logLevel) {
        Logger.setLogLevel(logLevel);

        if(lsmpClient != null) {
            this.lsmpClient.setLoglevel(logLevel);
        }
    }

    /**
     * Passes the flag to the controller's setStats and returns its result; reports then arrive
     * through onStatUpdated. Without a controller it returns false.
     */
    public boolean getStats(boolean isStats) {

        if (this.rtcController != null) {
            return this.rtcController.setStats(isStats);
        }

        return false;
    }

    //RTC

    public void captureScreenShot(String userId, String path) {
        // The capture is asynchronous; the bitmap comes back through onScreenShotCaptured with the
        // same path.
        if(rtcController != null) {
            rtcController.captureScreenShot(path);
        }
    }

    public int getOrientation() {
        return this.orientation;
    }

    /**
     * Stores the value only; it is sent with the next SDP or camera-switch message and reset to 1
     * by rtcDisconnect.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getCameraType() {
        return this.cameraType;
    }

    /**
     * Stores the value only; a running camera is not switched, so it takes effect at the next
     * setVideoView.
     */
    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    /**
     * Switches the running camera, toggles cameraType (1 becomes 0, and any other value becomes 1)
     * and, when a session exists, tells the server by sending a rotate JSON to userId. Without a
     * controller nothing changes.
     */
    public void switchCamera() {

        if(rtcController != null) {
            rtcController.switchCamera();

            if (this.cameraType == 1) {
                this.cameraType = 0;
            } else {
                this.cameraType = 1;
            }

            byte[] customData = null;

            if (mediaInfo != null) {
                String jsonString = TCAJson.makeRotateJson(sequenceNumber, mediaInfo.getMediaType(), mediaInfo.getMediaID(), this.orientation, this.cameraType, userId);
                customData = jsonString.getBytes();
            }

            if (customData != null) {
                Logger.debug(logTag, "switchCamera customData : " + StringUtil.customData(customData));
                sendCustomMessage(userId, "initialt.av", customData, customData.length);
            }
        }
    }

    public int getVideoFrameRateMax() {
        return videoFrameRateMax;
    }

    /**
     * Like the other five video setters, this only stores the value that setVideoView reads when
     * it builds the VideoFormat.
     */
    public void setVideoFrameRateMax(int videoFrameRateMax) {
        this.videoFrameRateMax = videoFrameRateMax;
    }

    public int getVideoFrameRateMin() {
        return videoFrameRateMin;
    }

    public void setVideoFrameRateMin(int videoFrameRateMin) {
        this.videoFrameRateMin = videoFrameRateMin;
    }

    public int getVideoWidthMax() {
        return videoWidthMax;
    }

    public void setVideoWidthMax(int videoWidthMax) {
        this.videoWidthMax = videoWidthMax;
    }

    public int getVideoWidthMin() {
        return videoWidthMin;
    }

    public void setVideoWidthMin(int videoWidthMin) {
        this.videoWidthMin = videoWidthMin;
    }

    public int getVideoHeightMax() {
        return videoHeightMax;
    }

    public void setVideoHeightMax(int videoHeightMax) {
        this.videoHeightMax = videoHeightMax;
    }

    public int getVideoHeightMin() {
        return videoHeightMin;
    }

    public void setVideoHeightMin(int videoHeightMin) {
        this.videoHeightMin = videoHeightMin;
    }

    //socket tls
    public void setServerInfo(String ip, int port, boolean tlsFlag) {
        // Passes new server address and TLS settings straight to the LSMP client.
        if(lsmpClient != null) {
            lsmpClient.setServerInfo(ip, port, tlsFlag);
        }
    }

    //socket time out

    public void setConnectTimeOut(int milliSecond) {
        // Both timeouts are in milliseconds and are handed to the LSMP socket settings.
        if(lsmpClient != null) {
            lsmpClient.setSocketConnectionTimeout(milliSecond);
        }
    }

    public void setSoTimeOut(int milliSecond) {
        if(lsmpClient != null) {
            lsmpClient.setSocketSoTimeout(milliSecond);
        }
    }

    /**
     * Promotes the pending id to userId whatever the error code is and blanks the pending id. The
     * listener gets the server-reported userId parameter, which shadows the field, so it may
     * differ from the id stored here.
     */
    @Override
    public void onAuthResponse(String sessionId, String userId, String userNickName, String userEmail, String userGroupId, String authCode, String userProfileImageUrl, String authKey, String authProfile, String userProfile, String userProfileMimeType, String initUserProfileUrl, String errorCode, String errorMessage, byte[] customData, int offset, int length) {
        this.userId = this.pendingUserId;
        this.pendingUserId = "";

        if(this.eventListener != null) {
            this.eventListener.onAuthResponse(userId, userNickName, userEmail, userGroupId, authCode, userProfileImageUrl, authKey, authProfile, userProfile, userProfileMimeType, initUserProfileUrl, errorCode, errorMessage, customData, length);
        }
    }

    /**
     * Completes authOnly in the same way as onAuthResponse; the display name is not passed on.
     */
    @Override
    public void onAuthOnlyResponse(String dispName, String errorCode, String errorMessage, byte[] customData, int offset, int length) {
        this.userId = this.pendingUserId;
        this.pendingUserId = "";

        if(this.eventListener != null) {
            this.eventListener.onAuthOnlyResponse(errorCode, errorMessage, customData, length);
        }
    }

    /**
     * This and most callbacks below only relay to the listener when one is set, dropping dispName
     * and the offset and passing customData with its length.
     */
    @Override
    public void onConnectResponse(String dispName, String authKey, String errorCode, String errorMessage, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onConnectResponse(authKey, errorCode, errorMessage, customData, length);
        }
    }

    @Override
    public void onDisconnectResponse(String errorMessage, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onDisconnectResponse(customData, length);
        }
    }

    @Override
    public void onKeepAliveReceived(byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onKeepAliveReceived(customData, length);
        }
    }

    /**
     * For any type other than 1, the media id assigned by the server is stored in the pending
     * session, which inviteChat created with an empty id; isCurrentMediaId only matches the
     * session after this.
     */
    @Override
    public void onInviteChatResponse(String dispName, String mediaId, int conversationType, byte[] customData, int offset, int length) {
        if (conversationType != 1) {
            if (mediaInfo != null) {
                mediaInfo.setMediaID(mediaId);
            }
        }

        if(this.eventListener != null) {
            this.eventListener.onInviteChatResponse(mediaId, conversationType, customData, length);
        }
    }

    @Override
    public void onInviteAddChatResponse(String dispName, String mediaId, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onInviteAddChatResponse(customData, length);
        }
    }

    @Override
    public void onRingResponse(String dispName, String mediaId, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onRingResponse(mediaId, customData, length);
        }
    }

    /**
     * Accepting changes no local state; the session was already created in acceptChat.
     */
    @Override
    public void onAcceptChatResponse(String dispName, String mediaId, byte[] customData, int offset, int length) {

        if(this.eventListener != null) {
            this.eventListener.onAcceptChatResponse(mediaId, customData, length);
        }
    }

    @Override
    public void onSetPushTokenResponse(String errorCode, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onSetPushTokenResponse(customData, length);
        }
    }

    @Override
    public void onRejectChatResponse(String dispName, String mediaId, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onRejectChatResponse(mediaId, customData, length);
        }
    }

    @Override
    public void onSendChatMessageResponse(String dispName, String sessionId, String orderKey, String deliveryReportURL, String deliveryMessageURL, String errorCode, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onSendChatMessageResponse(sessionId, orderKey, deliveryReportURL, deliveryMessageURL, errorCode, customData, length);
        }
    }

    @Override
    public void onLeaveChatResponse(String dispName, String mediaId, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onLeaveChatResponse(mediaId, customData, length);
        }
    }

    /**
     * The server confirmed the cancel, so a matching current session is torn down before the
     * listener hears of it.
     */
    @Override
    public void onCancelInvitingChatResponse(String dispName, String mediaId, byte[] customData, int offset, int length) {
        if(isCurrentMediaId(mediaId)) {
            clearMediaInfo();

            rtcDisconnect();
        }

        if(this.eventListener != null) {
            this.eventListener.onCancelInvitingChatResponse(mediaId, customData, length);
        }
    }

    @Override
    public void onUpdatePresenceResponse(String errorCode, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onUpdatePresenceResponse(customData, length);
        }
    }

    @Override
    public void onPresenceReceived(String dispName, String userId, int presence, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onPresenceReceived(userId, presence, customData, length);
        }
    }

    @Override
    public void onSearchedUserListResponse(String dispName, String userList, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onSearchedUserListResponse(userList, customData, length);
        }
    }

    /**
     * The RTC stream callbacks pass a constant "0" as the first listener argument along with the
     * connection id.
     */
    @Override
    public void onLocalStreamConnected(String connectionID) {
        if(this.eventListener != null) {
            this.eventListener.onLocalStreamConnected("0", connectionID);
        }
    }

    @Override
    public void onRemoteStreamConnected(String connectionID) {

        if(this.eventListener != null) {
            this.eventListener.onRemoteStreamConnected("0", connectionID);
        }
    }

    @Override
    public void onLocalStreamAdded(MediaStream stream, String connectionID) {
        if(this.eventListener != null) {
            this.eventListener.onLocalStreamAdded("0", connectionID);
        }
    }

    /**
     * Attaches the remote stream only when a controller, a connection id and a remote view all
     * exist; the listener is told only when the view was actually attached.
     */
    @Override
    public void onRemoteStreamAdded(MediaStream stream, String connectionID) {
        Logger.debug(logTag, "onRemoteStreamAdded connectionID : " + connectionID);
        if(rtcController != null && connectionID != null) {
            if(this.remoteView != null) {
                rtcController.initRemoteView(remoteView);
                rtcController.attachRendererToStream(remoteView, stream, connectionID);

                if(this.eventListener != null) {
                    eventListener.onRemoteStreamAdded("0", connectionID);
                }
            }
        }
    }

    @Override
    public void onLocalStreamRemoved(MediaStream stream, String connectionID) {

    }

    @Override
    public void onRemoteStreamRemoved(MediaStream stream, String connectionID) {

    }

    @Override
    public void onIceCandidateRemoved(LinkedList<IceCandidate> candidates, String connectionID) {

    }

    /**
     * For the current session, the peer id is set only when the session is an announce session or
     * of type 11. The server info is Base64-decoded for later ICE setup, and the session is marked
     * requested, which handleError checks before leaving the chat on RTC errors.
     */
    @Override
    public void onChatInviteAccepted(String dispName, String mediaID, String fromID, String fromName, String mediaURL, String mediaSessionURI, String chatName, String announce, int conversationType, String mediaServerInfo, int audioEnabled, byte[] customData, int offset, int length) {

        if (isCurrentMediaId(mediaID)) {

            if (mediaInfo.getIsAnnounce() || mediaInfo.getChatType() == 11) {
                mediaInfo.setPeerID(fromID);
            }

            mediaInfo.setMediaServerInfo(StringUtil.decodeBase64(mediaServerInfo));

            mediaInfo.setIsRequest(1);
        }

        if(this.eventListener != null) {
            this.eventListener.onChatInviteAccepted(mediaID, fromID, fromName, mediaURL, mediaSessionURI, customData, length);
        }
    }

    /**
     * Only a current session of media type "video_one2one" is torn down on rejection; other
     * sessions stay until left or cancelled.
     */
    @Override
    public void onChatInviteRejected(String dispName, String mediaID, String fromID, String fromName, String mediaURL, String mediaSessionURI, int conversationType, byte[] customData, int offset, int length) {

        if (isCurrentMediaId(mediaID)) {

            if (mediaInfo.getMediaType().equals("video_one2one")) {
                clearMediaInfo();

                rtcDisconnect();
            }
        }

        if(this.eventListener != null) {
            this.eventListener.onChatInviteRejected(mediaID, fromID, fromName, mediaURL, mediaSessionURI, conversationType, customData, length);
        }
    }

    /**
     * A matching current session is torn down before the listener is notified.
     */
    @Override
    public void onChatInviteCancelled(String dispName, String mediaID, String fromID, String fromName, String mediaURL, String mediaSessionURI, int conversationType, byte[] customData, int offset, int length) {

        if (isCurrentMediaId(mediaID)) {
            clearMediaInfo();

            rtcDisconnect();
        }

        if(this.eventListener != null) {
            this.eventListener.onChatInviteCancelled(mediaID, fromID, fromName, mediaURL, mediaSessionURI, conversationType, customData, length);
        }
    }

    @Override
    public void onChatInvited(String dispName, String mediaID, int conversationType, String fromID, String announce, String mediaURL, String inviteMessage, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onChatInvited(mediaID, conversationType, fromID, announce, mediaURL, inviteMessage, customData, length);
        }
    }

    /**
     * When the other side leaves a current session of type 10 or 20, this client leaves too, which
     * tears down locally and sends its own leave; other types keep the session.
     */
    @Override
    public void onChatLeaved(String dispName, String mediaID, String fromID, String fromName, String mediaURL, String mediaSessionURI, int conversationType, byte[] customData, int offset, int length) {

        if (isCurrentMediaId(mediaID)) {
            if (mediaInfo.getChatType() == 10 || mediaInfo.getChatType() == 20) {
                Logger.debug("ttt", "lib leave 1");
                leaveChat(mediaInfo.getMediaID(), mediaInfo.getChatType(), null, 0);
            }
        }

        if(this.eventListener != null) {
            this.eventListener.onChatLeaved(mediaID, fromID, fromName, mediaURL, mediaSessionURI, conversationType, customData, length);
        }
    }

    /**
     * A matching current session is torn down before the listener is notified.
     */
    @Override
    public void onChatRemoved(String fromID, String mediaID, byte[] customData, int offset, int length) {

        if (isCurrentMediaId(mediaID)) {
            clearMediaInfo();

            rtcDisconnect();
        }

        if(this.eventListener != null) {
            this.eventListener.onChatRemoved(mediaID, customData, length);
        }
    }

    @Override
    public void onRinged(String dispName, String mediaID, String fromID, String fromName, String mediaURL, String mediaSessionURI, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onRinged(mediaID, fromID, fromName, mediaURL, mediaSessionURI, customData, length);
        }
    }

    @Override
    public void onChatMessageReceived(String dispName, String fromID, String fromName, String mediaID, String mediaURL, String mediaSessionURI, int conversationType, String origin, String media, String contentType, String contentURL, String thumbnailURL, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onChatMessageReceived(fromID, fromName, mediaID, mediaURL, mediaSessionURI, conversationType, origin, media, contentType, contentURL, thumbnailURL, customData, length);
        }
    }

    @Override
    public void onChatMessageAckReceived(String fromID, String mediaID, String sessionID) {
        if(this.eventListener != null) {
            this.eventListener.onChatMessageAckReceived(mediaID, sessionID);
        }
    }

    @Override
    public void onAckChatMessageReceivedResponse(String dispName, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onAckChatMessageReceivedResponse(customData, length);
        }
    }

    @Override
    public void onAckNotificationMessageResponse(String dispName, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onAckNotificationMessageResponse(customData, length);
        }
    }

    @Override
    public void onNotifcationMessageReceived(String dataType, String data, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onNotifcationMessageReceived(data, customData, length);
        }
    }

    @Override
    public void onMessageReadCompleteResponse(String dispName, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onMessageReadCompleteResponse(customData, length);
        }
    }

    @Override
    public void onMessageReadCompleted(String dispName, String mediaId, String sessionId, String fromId, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onMessageReadCompleted(mediaId, sessionId, fromId, customData, length);
        }
    }

    /**
     * "initialt.av" messages are parsed as event JSON and handled here by apiName instead of being
     * relayed. Candidates go to receiveIceCandidate with the sender id, while contentInfo,
     * playPosition and playEnd become typed listener calls; unknown names are ignored. Messages of
     * any other type go to the listener unchanged.
     */
    @Override
    public void onCustomMessageReceived(String dispName, String fromID, String requestTypeName, byte[] customData, int offset, int length) {
        Logger.debug("onCustomMessageReceived", "requestTypeID : " + requestTypeName + ", customData : " + StringUtil.customData(customData) + ", senderID : " + fromID);
        if(requestTypeName.equals("initialt.av")) {
            EventJson eventJson = TCAJson.parseEventJson(StringUtil.customData(customData));

            try {
                if(eventJson.getApiName().equals("iceCandidate")) {
                    receiveIceCandidate(new JSONObject(eventJson.getData("candidate")), fromID);
                } else if (eventJson.getApiName().equals("contentInfo")) {
                    // Only the exact string "true" makes the content seekable; any other value
                    // gives false.
                    boolean isSeekable = eventJson.getData("isSeekable").equals("true");
                    if(this.eventListener != null) {
                        eventListener.onContentInfo("0", isSeekable, Long.parseLong(eventJson.getData("seekableInit")), Long.parseLong(eventJson.getData("seekableEnd")), Long.parseLong(eventJson.getData("duration")));
                    }
                } else if (eventJson.getApiName().equals("playPosition")) {
                    if(this.eventListener != null) {
                        eventListener.onPlayPositionUpdated("0", Long.parseLong(eventJson.getData("position")));
                    }
                } else if (eventJson.getApiName().equals("playEnd")) {
                    if(this.eventListener != null) {
                        eventListener.onPlayEnd("0", eventJson.getData("reason"), eventJson.getData("reasonDesc"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            if(this.eventListener != null) {
                this.eventListener.onCustomMessageReceived(fromID, requestTypeName, customData, length);
            }
        }
    }

    @Override
    public void onUserPropertiesResponse(String dispName, String userProperties, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onUserPropertiesResponse(userProperties, customData, length);
        }
    }

    @Override
    public void onResponseCustomStringData(String s, String s1, String s2, String s3, byte[] bytes, int i, int i1) {

    }

    /**
     * Responses to "initialt.av" messages are handled by apiName. An "sdp" response goes to
     * receiveRemoteDescription. A successful "load" stores the decoded media server URI and marks
     * the session requested, while a failed one tears it down, and both tell the listener with the
     * request id. Responses to other request types go to the listener unchanged.
     */
    @Override
    public void onSendCustomMessageResponse(String dispName, String requestTypeId, byte[] customData, int offset, int length) {
        Logger.debug(logTag, "onSendCustomMessageResponse requestTypeId : " + requestTypeId + ", customData : " + StringUtil.customData(customData));
        if (requestTypeId.equals("initialt.av")) {
            TCAResponseJson responseJson = TCAJson.parseResponseJson(StringUtil.customData(customData));

            if (responseJson.getApiName().equals("sdp")) {
                receiveRemoteDescription(responseJson);
            } else if (responseJson.getApiName().equals("load")) {
                if (responseJson.getErrorCode().equals("")) {
                    if (mediaInfo != null) {
                        mediaInfo.setMediaServerInfo(StringUtil.decodeBase64(responseJson.getDataValue("mediaServerUri")));
                        mediaInfo.setIsRequest(1);
                    }
                } else {

                    clearMediaInfo();

                    rtcDisconnect();
                }

                if(this.eventListener != null) {
                    eventListener.onResponseLoadContent(responseJson.getRequestID(), responseJson.getErrorCode(), responseJson.getErrorMessage());
                }
            } else if (responseJson.getApiName().equals("play")) {
                if(this.eventListener != null) {
                    eventListener.onResponsePlay(responseJson.getRequestID(), responseJson.getErrorCode(), responseJson.getErrorMessage());
                }
            } else if (responseJson.getApiName().equals("stop")) {
                if(this.eventListener != null) {
                    eventListener.onResponseStop(responseJson.getRequestID(), responseJson.getErrorCode(), responseJson.getErrorMessage());
                }
                // Runs after the listener is told; stop() already cleared the session, so this
                // only empties the candidate queue and resets flags if RTC is still initialized.
                rtcDisconnect();
            } else if (responseJson.getApiName().equals("seek")) {
                if(this.eventListener != null) {
                    eventListener.onResponseSeek(responseJson.getRequestID(), responseJson.getErrorCode(), responseJson.getErrorMessage());
                }
            } else if (responseJson.getApiName().equals("pause")) {
                if(this.eventListener != null) {
                    eventListener.onResponsePause(responseJson.getRequestID(), responseJson.getErrorCode(), responseJson.getErrorMessage());
                }
            }
        } else {
            if (this.eventListener != null) {
                this.eventListener.onSendCustomMessageResponse(requestTypeId, customData, length);
            }
        }
    }

    @Override
    public void onSendNotificationMessageResponse(String dispName, String messageId, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onSendNotificationMessageResponse(messageId, customData, length);
        }
    }

    @Override
    public void onC2SSendCustomMessageResponse(String dispName, String errorCode, String errorMessage, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onC2SSendCustomMessageResponse(errorCode, errorMessage, customData, length);
        }
    }

    @Override
    public void onC2SCustomMessageReceived(String fromID, String userName, String errorCode, String errorMessage, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onC2SCustomMessageReceived(userName, errorCode, errorMessage, customData, length);
        }
    }

    /**
     * LSMP errors go to handleError with the bundle, which may hold a commandId used there.
     */
    @Override
    public void onError(String dispName, String errorCode, String errorMessage, Bundle dataObj, byte[] customData, int offset, int length) {
        handleError(errorCode, errorMessage, dataObj);
    }

    /**
     * Errors from the RTC controller arrive here. The thirteen IM codes become ERTC01 and
     * ERTIM0401 becomes ERTC02, so handleError tears down the session; other codes pass through
     * unchanged.
     */
    @Override
    public void onError(String errorCode, String errorMessage) {
        if (isImErrorCode(errorCode)) {
            errorCode = "ERTC01";
        } else if (errorCode.equals("ERTIM0401")) {
            errorCode = "ERTC02";
        }
        Logger.debug("rtcError", "errorCode : " + errorCode + ", errorMsg : " + errorMessage);
        handleError(errorCode, errorMessage, null);
    }


    /**
     * Only relays the disconnect; the current session and RTC state are left as they are.
     */
    @Override
    public void onDisconnected(String errorMessage, int errorCode, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onDisconnected(errorCode, customData, length);
        }
    }

    @Override
    public void onGetChatMemberListResponse(String dispName, String memberList, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onGetChatMemberListResponse(memberList, customData, length);
        }
    }

    @Override
    public void onGetChatRoomListResponse(String dispName, String roomList, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onGetChatRoomListResponse(roomList, customData, length);
        }
    }

    @Override
    public void onEnterChatRoomResponse(String dispName, String roomId, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onEnterChatRoomResponse(roomId, customData, length);
        }
    }

    @Override
    public void onGetContactListResponse(String dispName, String contactList, String xmlData, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onGetContactListResponse(contactList, xmlData, customData, length);
        }
    }

    @Override
    public void onGetContactGroupListResponse(String dispName, String groupList, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onGetContactGroupListResponse(groupList, customData, length);
        }
    }

    @Override
    public void onAddContactResponse(String errorCode, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onAddContactResponse(customData, length);
        }
    }

    @Override
    public void onUpdateContactResponse(String errorCode, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onUpdateContactResponse(customData, length);
        }
    }

    @Override
    public void onDeleteContactResponse(String errorCode, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onDeleteContactResponse(customData, length);
        }
    }

    @Override
    public void onAddContactGroupResponse(String dispName, String groupId, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onAddContactGroupResponse(groupId, customData, length);
        }
    }

    @Override
    public void onUpdateContactGroupNameResponse(String dispName, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onUpdateContactGroupNameResponse(customData, length);
        }
    }

    @Override
    public void onDeleteContactGroupResponse(String dispName, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onDeleteContactGroupResponse(customData, length);
        }
    }

    @Override
    public void onExpireAuthKeyResponse(String errorCode, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onExpireAuthKeyResponse(customData, length);
        }
    }

    @Override
    public void onGetUserProfileResponse(String dispName, String userProfile, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onGetUserProfileResponse(userProfile, customData, length);
        }
    }

    @Override
    public void onUpdateUserProfileResponse(String errorCode, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onUpdateUserProfileResponse(customData, length);
        }
    }

    @Override
    public void onUserProfileUpdatedReceived(String dispName, String userProfile, byte[] customData, int offset, int length) {
        if(this.eventListener != null) {
            this.eventListener.onUserProfileUpdatedReceived(userProfile, customData, length);
        }
    }

    @Override
    public void onUploadFileCompleted(String userId, int position, String uploadUrl, String downloadUrl, int totalSize, String fileId, String fileName, String userList, String errorCode) {
        if(this.eventListener != null) {
            this.eventListener.onUploadFileCompleted(position, uploadUrl, downloadUrl, totalSize, fileId, fileName, userList, errorCode);
        }
    }

    @Override
    public void onUploadFileResponse(String errorCode, String errorMessage) {
        if(this.eventListener != null) {
            this.eventListener.onUploadFileResponse(errorMessage);
        }
    }

    @Override
    public void onUploadFileStatusUpdated(String errorCode, String errorMessage, int totalSize) {
        if(this.eventListener != null) {
            this.eventListener.onUploadFileStatusUpdated(errorMessage, totalSize);
        }
    }

    @Override
    public void onAbortFileUploadingResponse(String errorCode, String errorMessage) {
        if(this.eventListener != null) {
            this.eventListener.onAbortFileUploadingResponse(errorMessage);
        }
    }

    @Override
    public void onDeleteFileCompleted(String userId, int position, String uploadUrl, String downloadUrl, String fileId, String errorCode) {
        if(this.eventListener != null) {
            this.eventListener.onDeleteFileCompleted(position, uploadUrl, downloadUrl, fileId, errorCode);
        }
    }

    @Override
    public void onDownloadFileCompleted(String userId, int position, String downloadUrl, String fileId, String fileName, String errorCode) {
        if(this.eventListener != null) {
            this.eventListener.onDownloadFileCompleted(position, downloadUrl, fileId, fileName, errorCode);
        }
    }

    @Override
    public void onDownloadFileResponse(String errorCode, String errorMessage) {
        if(this.eventListener != null) {
            this.eventListener.onDownloadFileResponse(errorMessage);
        }
    }

    @Override
    public void onDownloadFileStatusUpdated(String errorCode, String errorMessage, int fileSize) {
        if(this.eventListener != null) {
            this.eventListener.onDownloadFileStatusUpdated(errorMessage, fileSize);
        }
    }

    @Override
    public void onAbortFileDownloadingResponse(String errorCode, String errorMessage) {
        if(this.eventListener != null) {
            this.eventListener.onAbortFileDownloadingResponse(errorMessage);
        }
    }

    /**
     * Returns false and does nothing; the remote view is supplied through setVideoView and
     * attached in onRemoteStreamAdded.
     */
    public boolean attachRemoteView(int viewIndex, SurfaceViewRenderer remoteRender, String connectionId) {
        return false;
    }

    @Override
    public void onScreenShotCaptured(Bitmap bitmap, String path) {

        if(this.eventListener != null) {
            this.eventListener.onScreenShotCaptured(bitmap, path);
        }
    }

    /**
     * Sends each local ICE candidate to the session's peer id as an "initialt.av" JSON with the
     * next sequence number, encoded as UTF-8. Without a session the candidate is dropped, and
     * exceptions are logged so that the controller's callback thread is not disturbed.
     */
    @Override
    public void onIceCandidate(IceCandidate candidate, String connectionId) {
        Logger.debug(logTag, "onIceCandidate connectionID : " + connectionId);
        try {

            if(mediaInfo != null) {

                String iceString = TCAJson.makeClientIceCandidateJson(sequenceNumber++, mediaInfo.getServiceType(), mediaInfo.getMediaType(), mediaInfo.getMediaID(), candidate, userId);

                byte[] customData = iceString.getBytes("UTF-8");

                Logger.debug(logTag, "iceString : " + StringUtil.customData(customData));

                lsmpClient.sendCustomMessage(mediaInfo.getPeerID(), "initialt.av", customData, 0, customData.length);
            }

        }catch (Exception e){
            Logger.error(this.getClass().getSimpleName(),"sendCustoeMessageCreate_Exception",e);
        }
    }

    /**
     * Sends the local SDP as an "initialt.av" JSON with the next sequence number, the current
     * orientation and camera type. Unlike onIceCandidate, the recipient argument is an empty
     * string rather than the peer id. Nothing is sent without a session, and exceptions are
     * logged.
     */
    @Override
    public void onLocalDescription(String type, String sessionDescription, String connectionId) {
        Logger.debug(logTag, "onLocalDescription type : " + type + ", connectionID : " + connectionId);
        try {
            if (this.mediaInfo != null) {

                String sessionDesString = TCAJson.makeClientSDPJson(sequenceNumber++, mediaInfo.getServiceType(), mediaInfo.getMediaType(), mediaInfo.getMediaID(), type, sessionDescription, orientation, cameraType, userId);

                byte[] customData = sessionDesString.getBytes();

                String sessionString = new String(customData);
                Logger.info(logTag, "onLocalDescription\nsessionDescription : " + sessionString);
                lsmpClient.sendCustomMessage("", "initialt.av", customData, 0, customData.length);
            }
        } catch (Exception e) {
            Logger.error(this.getClass().getSimpleName(), "onLocalDescription_JSON_Error : ", e);
        }
    }

    /**
     * Relays the stats reports turned on through getStats.
     */
    @Override
    public void onStatUpdated(String message) {

        if(this.eventListener != null) {
            this.eventListener.onStatsUpdated(message);
        }
    }

    /**
     * Acts on the running controller at once, unlike setVideoEnable, which only stores a flag for
     * the next setVideoView; without a controller the call has no effect.
     */
    public void setVideoCaptureOn(boolean on) {

        if(this.rtcController != null) {
            this.rtcController.setVideoCaptureOn(on);
        }
    }

    /**
     * Same immediate behaviour as setVideoCaptureOn, for audio capture.
     */
    public void setAudioCaptureOn(boolean on) {

        if(this.rtcController != null) {
            this.rtcController.setAudioCaptureOn(on);
        }
    }

    /**
     * The stored flag is applied only at the next setVideoView and is reset to true by
     * rtcDisconnect.
     */
    public void setVideoEnable(boolean on) {
        this.videoEnabled = on;
    }

    /**
     * The stored flag is applied only at the next setVideoView and is reset to true by
     * rtcDisconnect.
     */
    public void setAudioEnable(boolean on) {
        this.audioEnabled = on;
    }

}
