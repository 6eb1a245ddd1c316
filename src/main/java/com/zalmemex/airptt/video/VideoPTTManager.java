/*
 * Runs one video push-to-talk session at a time on top of a voice PTT context, using a connection
 * controller and an AV chat controller. Start connects, the connection response triggers auth, the
 * auth response invites a new chat room (announcer) or accepts a known one (player), and the
 * invite or accept response binds the video view and advances the state. Chat-room notices
 * received over the voice channel fill a map keyed by context id, which a later player start
 * reads. Failures and remote endings mostly funnel into stop, which undoes the session and reports
 * the new state to the listener.
 */
package com.zalmemex.airptt.video;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.core.PTTContext;
import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.tca.controller.ResultError;
import com.zalmemex.tblock.tca.controller.TCAAVChatController;
import com.zalmemex.tblock.tca.controller.TCAController;
import com.zalmemex.tblock.tca.controller.listener.AVChatListener;
import com.zalmemex.tblock.tca.controller.listener.RTCEventListener;
import com.zalmemex.tblock.tca.controller.listener.TCAControllerListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.nesic.skytransceiver2.R;

import org.webrtc.SurfaceViewRenderer;

/**
 * Initialize registers this object as the connection, chat and RTC listener, so every callback
 * below lands here; startVideoPTTChat is the session in progress and videoPTTChatMap holds the
 * last known chat per PTT context.
 */
public class VideoPTTManager implements TCAControllerListener, AVChatListener, RTCEventListener {
    public static VideoPTTManager instance = null;

    /**
     * Built on first call and reused after that; the private constructor keeps other code from
     * making a second manager.
     */
    public static VideoPTTManager getInstance() {
        if (instance == null) {
            instance = new VideoPTTManager();
        }
        return instance;
    }

    /**
     * SOURCE retention keeps the annotation only for source-level checks on the int passed to
     * setConnectionState. Start sets connecting, a good connection response sets connected, and
     * binding the video view sets onChatAnnouncer or onChatPlayer.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CONNECTION_STATE {
        int disconnected = 0;
        int connecting = 1;
        int connected = 2;
        int onChatAnnouncer = 3;
        int onChatPlayer = 4;
    }

    /**
     * One chat per PTT context. For an announcer, sendUserId is this user and chatRoomId stays
     * empty until the invite response fills it; for a player, sender and room come from a received
     * start notice.
     */
    public class VideoPTTChat {
        public String ctxId;
        public boolean isAnnouncer;
        public String sendUserId;
        public String sendUserName;
        public String chatRoomId;

        public VideoPTTChat(String ctxId, boolean isAnnouncer, String sendUserId, String sendUserName, String chatRoomId) {
            this.ctxId = ctxId;
            this.isAnnouncer = isAnnouncer;
            this.sendUserId = sendUserId;
            this.sendUserName = sendUserName;
            this.chatRoomId = chatRoomId;
        }

        /**
         * Used in debug logs; fields are joined with commas, and a null field prints as "null".
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append(ctxId).append(",")
                    .append(isAnnouncer).append(",")
                    .append(sendUserId).append(",")
                    .append(sendUserName).append(",")
                    .append(chatRoomId);
            return sb.toString();
        }
    }

    private View parentVideoView = null;
    private SurfaceViewRenderer videoView = null;
    private Context context = null;

    /**
     * Parsed in initialize into serverAddress, serverPort and isTLS; serverPort keeps 26060 when
     * the URL gives no port.
     */
    private String lsmpUrl = null;
    private String serverAddress = "";
    private int serverPort = 26060;
    private boolean isTLS = false;

    // chat type used for invite, accept and leave requests
    private int chatType = 11;
    /**
     * Keyed by PTT context id. A ConcurrentHashMap rejects null keys, so get or put with a null
     * ctxId throws.
     */
    private Map<String, VideoPTTChat> videoPTTChatMap = new ConcurrentHashMap<String, VideoPTTChat>();
    /**
     * Set only by a successful connect in start and cleared in stop; most callbacks ignore events
     * while it is null or names another room.
     */
    private VideoPTTChat startVideoPTTChat = null;

    private String userId = "";
    private String userPwd = "";
    private String userName = "";
    private int connectionState = CONNECTION_STATE.disconnected;

    /**
     * Set only after initialize has registered every listener; start refuses to run while it is
     * false, and isSupportedVideoPTT reports it.
     */
    private boolean isInitialized = false;
    private VideoPTTEventListener eventListener = null;

    public void setVideoPTTEventListener(VideoPTTEventListener l) {
        eventListener = l;
    }

    /**
     * Only stores the value; every caller notifies the listener itself after setting it.
     */
    public void setConnectionState(@CONNECTION_STATE int connectionState) {
        this.connectionState = connectionState;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Stats arrive only after startVideoPTTView asks for them, which it does in debug mode.
     */
    @Override
    public void onStatsUpdated(String stats) {
        if (eventListener != null) {
            eventListener.onStatsUpdatedData(stats);
        }
    }

    /**
     * A server-side disconnect ends the session through stop(), which keeps a player's map entry
     * for a later rejoin.
     */
    @Override
    public void onDisconnected(int code, byte[] cookie, int cookieLen) {
        Logger.debug(getClass().getSimpleName(),
                "onDisconnected reason="+code);
        stop();
    }

    @Override
    public void onError(ResultError error) {
        Logger.debug(getClass().getSimpleName(), "onError error=" + error);
        stop();
    }

    /**
     * Acts only when the cancelled invite is for the room of the session in progress.
     */
    @Override
    public void onChatInviteCancelled(String chatRoomId, String inviterId, String inviteeId,
                                      String inviterName, String inviteeName, int code, byte[] cookie, int cookieLen) {
        Logger.debug(getClass().getSimpleName(),
                "onChatInviteCancelled chatRoomId="+chatRoomId+", startVideoPTTChat="+startVideoPTTChat);
        if ((startVideoPTTChat != null) && startVideoPTTChat.chatRoomId.equals(chatRoomId)) {
            stop();
        }
    }

    @Override
    public void onChatInviteRejected(String chatRoomId, String inviterId, String inviteeId,
                                     String inviterName, String inviteeName, int code, byte[] cookie, int cookieLen) {
        Logger.debug(getClass().getSimpleName(),
                "onChatInviteRejected chatRoomId="+chatRoomId+", startVideoPTTChat="+startVideoPTTChat);
        if (startVideoPTTChat != null) {
            startVideoPTTChat.chatRoomId.equals(chatRoomId);
        }
    }

    /**
     * Only the player side reacts, and only when the user who left is the sender of its chat in
     * that room; for example, if the announcer of room R leaves, a player watching R stops.
     */
    @Override
    public void onChatLeaved(String chatRoomId, String inviterId, String inviteeId,
                             String inviterName, String inviteeName, int code, byte[] cookie, int cookieLen) {
        Logger.debug(getClass().getSimpleName(),
                "onChatLeaved chatRoomId="+chatRoomId+", userId="+inviterId+", startVideoPTTChat="+startVideoPTTChat);
        if (startVideoPTTChat != null) {
            if (!startVideoPTTChat.isAnnouncer) {
                if (startVideoPTTChat.chatRoomId.equals(chatRoomId) && startVideoPTTChat.sendUserId.equals(inviterId)) {
                    stop();
                }
            }
        }
    }

    /**
     * A removed room ends a player session on that room; an announcer's own session ignores this
     * event.
     */
    @Override
    public void onChatRemoved(String chatRoomId, byte[] cookie, int cookieLen) {
        Logger.debug(getClass().getSimpleName(),
                "onChatRemoved chatRoomId="+chatRoomId+", userId="+userId+", startVideoPTTChat="+startVideoPTTChat);
        if (startVideoPTTChat != null) {
            if (!startVideoPTTChat.isAnnouncer) {
                if (startVideoPTTChat.chatRoomId.equals(chatRoomId)) {
                    stop();
                }
            }
        }
    }

    /**
     * Announcer path of the handshake. The server-assigned room id is copied into the chat before
     * startVideoPTTView runs, because the channel start notice sent from there is skipped while
     * the room id is empty. A player session returns without stopping; an error, no session, or a
     * failed view bind all fall through to stop.
     */
    @Override
    public void onInviteChatResponse(ResultError error, String chatRoomId, int streamId, byte[] cookie, int cookieLen) {
        Logger.debug(getClass().getSimpleName(),
                "onInviteChatResponse error=" + error + ", chatRoomId=" + chatRoomId + ", startVideoPTTChat=" + startVideoPTTChat);
        if (error == null) {
            if (startVideoPTTChat != null) {
                if (!startVideoPTTChat.isAnnouncer) {
                    return;
                }
                startVideoPTTChat.chatRoomId = chatRoomId;

                if (startVideoPTTView(startVideoPTTChat.isAnnouncer)) {
                    setConnectionState(CONNECTION_STATE.onChatAnnouncer);
                    if (eventListener != null) {
                        eventListener.onConnectionStateChagned(connectionState);
                    }
                    return;
                }
            }
        }
        stop();
    }

    @Override
    public void onRinged(String chatRoomId, String inviterId, String inviteeId, String inviterName,
                         String inviteeName, byte[] cookie, int cookieLen) {
    }

    /**
     * Second step after connect: success with a pending session sets connected and sends auth. The
     * auth call's boolean is only logged, so a false return does not stop here.
     */
    @Override
    public void onConnectionResponse(ResultError error, String connId, String serverInfo, String serverTime,
                                     byte[] cookie, int cookieLen) {
        Logger.debug(getClass().getSimpleName(), "onConnectionResponse error=" + error);
        if ((error == null) && (startVideoPTTChat != null)) {
            setConnectionState(CONNECTION_STATE.connected);
            if (eventListener != null) {
                eventListener.onConnectionStateChagned(connectionState);
            }

            boolean result = TCAController.getInstance().auth(userId, userPwd, null, 0);
            Logger.debug(getClass().getSimpleName(), "auth result=" + result);
        } else {
            stop();
        }
    }

    /**
     * Third step: an announcer invites with an empty room name and receives the room id in
     * onInviteChatResponse, while a player accepts the room stored from the start notice. If the
     * invite or accept call returns false the session stops; with no error and no session nothing
     * happens.
     */
    @Override
    public void onAuthRespons(ResultError error, String domain, String token,
                              byte[] cookie, int cookieLen) {
        Logger.debug(getClass().getSimpleName(),
                "onAuthRespons error="+error+", startVideoPTTChat="+startVideoPTTChat);
        if (error == null) {
            if (startVideoPTTChat != null) {
                boolean result = false;
                if (startVideoPTTChat.isAnnouncer) {
                    result = TCAAVChatController.getInstance().inviteChat(chatType, "", null, 0);
                    Logger.debug(getClass().getSimpleName(), "inviteChat result="+result);
                } else {
                    result = TCAAVChatController.getInstance().acceptChat(startVideoPTTChat.chatRoomId, chatType, null, 0);
                    Logger.debug(getClass().getSimpleName(), "acceptChat result="+result);
                }
                if (!result) {
                    stop();
                }
            }
        } else {
            stop();
        }
    }

    @Override
    public void onAuthResponse(ResultError resultError, String s, String s2, String s3, String s4, String s5, String s6, String s7, String s8, String s9, String s10, String s11, String s12, String s13, byte[] bytes, int i) {

    }

    /**
     * Player path of the handshake. A response for a different room returns without stopping, so
     * it cannot end the session in progress; success binds the remote view and moves to
     * onChatPlayer.
     */
    @Override
    public void onAcceptChatResponse(ResultError error, String chatroomId, byte[] cookie, int cookieLen) {
        Logger.debug(getClass().getSimpleName(),
                "onAcceptChatResponse error=" + error +
                        ", chatRoomId=" + chatroomId +
                        ", startVideoPTTChat=" + startVideoPTTChat);
        if (error == null) {
            if (startVideoPTTChat == null || !startVideoPTTChat.chatRoomId.equals(chatroomId)) {
                return;
            }
            if (startVideoPTTView(startVideoPTTChat.isAnnouncer)) {
                setConnectionState(CONNECTION_STATE.onChatPlayer);
                if (eventListener != null) {
                    eventListener.onConnectionStateChagned(connectionState);
                }
                return;
            }
        }
        stop();
    }

    @Override
    public void onCancelInvitingChatResponse(ResultError resultError, String s, byte[] bytes, int i) {
        Logger.debug(getClass().getSimpleName(),
                "onCancelInvitingChatResponse error=" + resultError);
    }

    @Override
    public void onRejectChatResponse(ResultError resultError, String s, byte[] bytes, int i) {
        Logger.debug(getClass().getSimpleName(),
                "onRejectChatResponse error=" + resultError + ", chatRoomId=" + s);
    }

    @Override
    public void onLeaveChatResponse(ResultError resultError, String s, byte[] bytes, int i) {
        Logger.debug(getClass().getSimpleName(),
                "onLeaveChatResponse error=" + resultError + ", chatRoomId=" + s);
    }

    @Override
    public void onRingResponse(ResultError resultError, String s, byte[] bytes, int i) {

    }

    @Override
    public void onChatInvited(String chatroomId, int chatMode, String inviterId, String inviterName, String inviteeId, String inviteeName, byte[] cookie, int cookieLen) {
        Logger.debug(getClass().getSimpleName(),
                "onChatInvited chatRoomId=" + chatroomId + ", startVideoPTTChat=" + startVideoPTTChat);

    }

    @Override
    public void onChatInviteAccepted(String chatRoomId, String inviterId, String inviteeId, String inviterName, String inviteeName, byte[] cookie, int cookieLen) {
        Logger.debug(getClass().getSimpleName(),
                "onChatInviteAccepted chatRoomId=" + chatRoomId);
    }

    @Override
    public void onSetPushTokenResponse(ResultError resultError, byte[] bytes, int i) {

    }

    @Override
    public void onKeepAliveReceived(byte[] cookie, int cookieLen) {
    }

    /**
     * A closed connection ends the session whatever the error value is.
     */
    @Override
    public void onConnectionClosed(ResultError resultError) {
        Logger.debug(getClass().getSimpleName(),
                "onConnectionClosed error=" + resultError);
        stop();
    }

    @Override
    public void onRemoteStreamAdded(String chatRoomId, String streamId) {
        Logger.debug(getClass().getSimpleName(),
                "onRemoteStreamAdded startVideoPTTChat="+startVideoPTTChat);
    }

    @Override
    public void onRemoteStreamConnected(String chatRoomId, String streamId) {
        Logger.debug(getClass().getSimpleName(),
                "onRemoteStreamConnected startVideoPTTChat="+startVideoPTTChat);
        // For a player the remote stream being connected ends the progress indicator.
        NewWalkieTalkie.instance.hideProgress();
    }

    @Override
    public void onLocalStreamAdded(String chatRoomId, String streamId) {
        Logger.debug(getClass().getSimpleName(),
                "onLocalStreamAdded startVideoPTTChat="+startVideoPTTChat);
    }

    /**
     * The announcer's local stream being connected ends the progress indicator that start showed.
     */
    @Override
    public void onLocalStreamConnected(String chatRoomId, String streamId) {
        Logger.debug(getClass().getSimpleName(),
                "onLocalStreamConnected startVideoPTTChat="+startVideoPTTChat);
        NewWalkieTalkie.instance.hideProgress();
    }

    private VideoPTTManager() {

    }

    public boolean initialize(Context context, String lsmpUrl, String userId, String userPwd, String userName) {
        Logger.debug(getClass().getSimpleName(), "initialize isInitialized="+isInitialized);
        boolean result = false;
        if (isInitialized) {
            return result;
        }

        this.context = context;
        this.lsmpUrl = lsmpUrl;
        this.userId = userId;
        this.userPwd = userPwd;
        this.userName = userName;
        Logger.debug(getClass().getSimpleName(), "initialize userId="+userId+", userPwd=****"
                +", lsmpUrl="+lsmpUrl);
        if ((lsmpUrl != null) && (lsmpUrl.length() > 0)) {
            try {
                Uri uri = Uri.parse(lsmpUrl);
                // A case-insensitive match, so "LSMPS" also turns TLS on; a URL with no scheme
                // yields null here, and equalsIgnoreCase returns false.
                if ("lsmps".equalsIgnoreCase(uri.getScheme())) {
                    isTLS = true;
                }
                serverAddress = uri.getHost();
                // Uri.getPort returns -1 when the URL has no port, which keeps the current
                // serverPort.
                serverPort = uri.getPort() != -1 ? uri.getPort() : serverPort;
                Logger.debug(getClass().getSimpleName(), "initialize isTLS="+isTLS
                    +", serverAddress="+serverAddress+", serverPort="+serverPort);

                TCAController.getInstance().initialize(context, this, serverAddress, serverPort, isTLS, "YOUR_TCA_AGENT_KEY");
                TCAController.getInstance().setUserPwdEncrypt(true);
                TCAController.getInstance().setLogLevel(Logger.LOG_LEVEL);

                // Chat and RTC events are routed here too, so the invite, accept and stream
                // callbacks above reach this object.
                TCAAVChatController.getInstance().setAVChatListener(this);
                TCAAVChatController.getInstance().setRtcEventListener(this);

                result = true;
                // Set only after every call above succeeded. If one throws, the flag stays false,
                // but context and the user fields are already overwritten.
                isInitialized = true;
            } catch (Exception e) {
                Logger.error(getClass().getSimpleName(), "initialize Exception", e);
            }
        }
        return result;
    }

    /**
     * Returns true only when the manager was initialized and the controller call did not throw; a
     * throw leaves isInitialized true, so a later call tries again.
     */
    public boolean uninitialize() {
        Logger.debug(getClass().getSimpleName(), "uninitialize isInitialized="+isInitialized);
        boolean result = false;
        if (isInitialized) {
            try {
                TCAController.getInstance().uninitialize();
                result = true;
                isInitialized = false;
            } catch (Exception e) {
                Logger.error(getClass().getSimpleName(), "uninitialize Exception", e);
            }
        }
        return result;
    }

    public boolean isSupportedVideoPTT() {
        return isInitialized;
    }

    /**
     * Checks run in order: SDK at least 19, voice player started, manager initialized. An
     * announcer is refused when its context already has a map entry, and a player needs an entry
     * left by receivedVideoPTTStart. Any failed check returns false before touching state;
     * otherwise connect begins the handshake continued by onConnectionResponse.
     */
    public boolean start(PTTContext pttContext, boolean isAnnouncer, View parentVideoView, SurfaceViewRenderer videoView) {
        Logger.debug(getClass().getSimpleName(), "start isAnnouncer="+isAnnouncer+", parentVideoView="+parentVideoView
            +", videoView="+videoView);
        Logger.debug(getClass().getSimpleName(), "start pttContext.playerIsStarted="+pttContext.playerIsStarted+
                ", isInitialized="+isInitialized
            +", videoPTTChatMap="+videoPTTChatMap+", SDK="+Build.VERSION.SDK_INT);

        VideoPTTChat videoPTTChat = null;
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (pttContext.playerIsStarted) {
                if (isInitialized) {
                    Logger.debug(getClass().getSimpleName(),
                            "start videoPTTChatMap="+videoPTTChatMap);
                    if (isAnnouncer) {
                        if (videoPTTChatMap.containsKey(pttContext.ctxId)) {
                            Logger.warn(getClass().getSimpleName(), "start.. already video ptt.");
                            return result;
                        }

                        // The room id starts empty and is filled by onInviteChatResponse.
                        videoPTTChat = new VideoPTTChat(pttContext.ctxId,
                                isAnnouncer, userId, userName, "");
                    } else {
                        videoPTTChat = videoPTTChatMap.get(pttContext.ctxId);
                        if (videoPTTChat == null) {
                            Logger.warn(getClass().getSimpleName(), "start.. not found received chat room id.");
                            return result;
                        }
                    }
                } else {
                    Logger.warn(getClass().getSimpleName(), "start.. not initialized or not supported video ptt.");
                    return result;
                }
            } else {
                Logger.warn(getClass().getSimpleName(), "start.. ptt session not connected.");
                return result;
            }
        } else {
            Logger.warn(getClass().getSimpleName(), "start.. Unsupported Android SDk version. Minimal SDK version 19.");
            return result;
        }

        // The app name and version strings are sent as client information on connect.
        result = TCAController.getInstance().connect(context.getString(R.string.app_name),
                context.getString(R.string.app_version), "", "", null, 0);
        Logger.debug(getClass().getSimpleName(), "connect result="+result);
        if (result) {
            if (videoPTTChat != null) {
                // Adds a new announcer entry to the map; for a player this puts back the same
                // object it read.
                videoPTTChatMap.put(pttContext.ctxId, videoPTTChat);
                startVideoPTTChat = videoPTTChat;
            } else {
                startVideoPTTChat = videoPTTChat;
            }

            Logger.debug(getClass().getSimpleName(), "connect startVideoPTTChat="+startVideoPTTChat);
            this.parentVideoView = parentVideoView;
            this.videoView = videoView;

            // Shows the video container and sets setZOrderMediaOverlay, which puts this surface
            // above other surface views in the window.
            this.videoView.setMirror(false);
            this.parentVideoView.setVisibility(View.VISIBLE);
            this.parentVideoView.setClickable(true);
            this.videoView.setZOrderMediaOverlay(true);

            setConnectionState(CONNECTION_STATE.connecting);
            if (eventListener != null) {
                eventListener.onConnectionStateChagned(connectionState);
            }

        }
        if (result) {
            // The progress indicator is hidden again by a stream-connected callback or by stop.
            NewWalkieTalkie.instance.showProgress();
        }
        return result;
    }

    /**
     * Sets orientation, camera and audio off on the chat controller, then binds videoView to
     * stream "0": as the local view for an announcer, as the remote view for a player. The
     * announcer sends its start notice only after the bind succeeds, so players learn of the room
     * once a local view exists.
     */
    private boolean startVideoPTTView(boolean isAnnouncer) {
        boolean result = false;

        TCAAVChatController.getInstance().setOrientation(1);
        TCAAVChatController.getInstance().setCameraType(1);
        TCAAVChatController.getInstance().setAudioEnable(false);

        if (isAnnouncer) {
            result = TCAAVChatController.getInstance().setVideoView("0", videoView, null);
            if (result) {
                sendVideoPTTStartToChannel();
            }
        } else {
            result = TCAAVChatController.getInstance().setVideoView("0", null, videoView);
        }

        if (result) {
            if (PlayerService.appIsDebugMode) {
                // Asks for stats, which come back through onStatsUpdated.
                TCAAVChatController.getInstance().getStats(true);
            }
        }
        Logger.debug(getClass().getSimpleName(),
                "startVideoPTTView result="+result);
        return result;
    }

    /**
     * Same as stop(false): a player's map entry stays, so a later start can rejoin that room.
     */
    public void stop() {
        stop(false);
    }

    /**
     * Has three branches: a session in progress is fully undone; with no session, a closed PTT
     * session only drops the current context's entry; otherwise only the state is reset. Each
     * branch ends at disconnected and notifies the listener.
     */
    public void stop(boolean pttSessionClosed) {
        Logger.debug(getClass().getSimpleName(),
                "stop pttSessionClosed="+pttSessionClosed+", connectionState="+connectionState
                +", parentVideoView="+parentVideoView+", startVideoPTTChat="+startVideoPTTChat);

        if (startVideoPTTChat != null) {
            NewWalkieTalkie.instance.hideProgress();
            // Must run before startVideoPTTChat is cleared below, because the notice is built from
            // its announcer flag and room id.
            sendVideoPTTStopToChannel();
            // A room has been joined only in the two chat states, so in connecting or connected
            // there is nothing to leave.
            if (CONNECTION_STATE.onChatAnnouncer == connectionState ||
                    CONNECTION_STATE.onChatPlayer == connectionState) {
                if ((startVideoPTTChat.chatRoomId != null) &&
                        (startVideoPTTChat.chatRoomId.length() > 0)) {
                    boolean result = TCAAVChatController.getInstance().leaveChat(startVideoPTTChat.chatRoomId, chatType, null, 0);
                    Logger.debug(getClass().getSimpleName(),
                            "leaveChat result="+result);
                }
            }

            if (CONNECTION_STATE.disconnected != connectionState) {
                TCAController.getInstance().disconnect();
            }

            setConnectionState(CONNECTION_STATE.disconnected);

            if (eventListener != null) {
                eventListener.onConnectionStateChagned(connectionState);
            }

            // An announcer entry is always removed so the next announcer start passes its
            // containsKey check; a player entry goes only when the PTT session closed. For
            // example, onChatRemoved keeps it, and receivedVideoPTTStop removes it.
            if (startVideoPTTChat.isAnnouncer || pttSessionClosed) {
                videoPTTChatMap.remove(startVideoPTTChat.ctxId);
            }

            startVideoPTTChat = null;

            if (videoView != null) {
                videoView.release();
            }

            if (parentVideoView != null) {
                // Stop is reached from controller callbacks, so the visibility change is posted to
                // the main looper; the runnable reads the field again when it runs.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (parentVideoView != null) {
                            parentVideoView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        } else if (pttSessionClosed) {
            // No session is running, but the voice session closed, so the current context's stored
            // chat is dropped.
            PTTContext pttContext = PTTContextManager.getInstance().getCurrentPTTContext();
            videoPTTChatMap.remove(pttContext.ctxId);
            setConnectionState(CONNECTION_STATE.disconnected);
            if (eventListener != null) {
                eventListener.onConnectionStateChagned(connectionState);
            }
        } else {
            setConnectionState(CONNECTION_STATE.disconnected);
            if (eventListener != null) {
                eventListener.onConnectionStateChagned(connectionState);
            }
        }
    }

    /**
     * May return a player entry kept after stop(), meaning a known room rather than a live
     * session.
     */
    public VideoPTTChat getActiveVideoPTTChat(PTTContext pttContext) {
        return videoPTTChatMap.get(pttContext.ctxId);
    }

    /**
     * Called only from startVideoPTTView after an announcer bind. It tells the current voice
     * channel the room id, and is skipped while the room is still empty or the voice player is not
     * started.
     */
    private void sendVideoPTTStartToChannel() {
        PTTContext pttContext = PTTContextManager.getInstance().getCurrentPTTContext();
        Logger.debug(getClass().getSimpleName(), "sendVideoPTTStartToChannel currentPTTContext=" + pttContext);
        if ((pttContext != null) &&
                (pttContext.player != null) && pttContext.playerIsStarted) {
            Logger.debug(getClass().getSimpleName(), "sendVideoPTTStartToChannel startVideoPTTChat=" + startVideoPTTChat);
            if ((startVideoPTTChat != null) && (startVideoPTTChat.isAnnouncer)) {
                if ((startVideoPTTChat.chatRoomId != null) &&
                        (startVideoPTTChat.chatRoomId.length() > 0)) {
                    pttContext.player.sendVideoPTTStartToChannel(pttContext, startVideoPTTChat.chatRoomId);
                }
            }
        }
    }

    /**
     * Mirrors the start notice; only an announcer with a known room sends it, so a player's stop
     * sends nothing.
     */
    private void sendVideoPTTStopToChannel() {
        PTTContext pttContext = PTTContextManager.getInstance().getCurrentPTTContext();
        Logger.debug(getClass().getSimpleName(), "sendVideoPTTStopToChannel currentPTTContext=" + pttContext);
        if ((pttContext != null) &&
                (pttContext.player != null) && pttContext.playerIsStarted) {
            Logger.debug(getClass().getSimpleName(), "sendVideoPTTStopToChannel currentVideoPTTChat=" + startVideoPTTChat);
            if ((startVideoPTTChat != null) && (startVideoPTTChat.isAnnouncer)) {
                if ((startVideoPTTChat.chatRoomId != null) &&
                        (startVideoPTTChat.chatRoomId.length() > 0)) {
                    pttContext.player.sendVideoPTTStopToChannel(pttContext, startVideoPTTChat.chatRoomId);
                }
            }
        }
    }

    /**
     * Sends the room id to one user; receivedJoinedPlayer uses this so a user who joins while the
     * announcer is live still learns the room.
     */
    private void sendVideoPTTStartToUser(String userId) {
        PTTContext pttContext = PTTContextManager.getInstance().getCurrentPTTContext();
        if ((pttContext != null) &&
                (pttContext.player != null) && pttContext.playerIsStarted) {
            Logger.debug(getClass().getSimpleName(), "sendVideoPTTStartToUser currentVideoPTTChat=" + startVideoPTTChat);
            if ((startVideoPTTChat != null) && (startVideoPTTChat.isAnnouncer)) {
                if ((startVideoPTTChat.chatRoomId != null) &&
                        (startVideoPTTChat.chatRoomId.length() > 0)) {
                    pttContext.player.sendVideoPTTStartToUser(pttContext, userId, startVideoPTTChat.chatRoomId);
                }
            }
        }
    }

    public void receivedVideoPTTStart(PTTContext pttContext, String sendUserId
            , String sendUserName, String chatRoomId) {
        Logger.debug(getClass().getSimpleName(),
                "receivedVideoPTTStart pttContext="+pttContext
                        +", sendUserId="+sendUserId+", sendUserName="+sendUserName
                        +", chatRoomId="+chatRoomId);
        Logger.debug(getClass().getSimpleName(),
                "receivedVideoPTTStart connectionState="+connectionState
                        +", videoPTTChatMap="+videoPTTChatMap);
        // Three cases: if this device announces on the context, its session stops and the entry
        // becomes a player entry; an existing player entry is updated in place; with no entry, a
        // new player entry is added. The video starts by itself only while disconnected, so during
        // a session the updated entry is kept for a later start.
        VideoPTTChat videoPTTChat = videoPTTChatMap.get(pttContext.ctxId);
        Logger.debug(getClass().getSimpleName(),
                "receivedVideoPTTStart videoPTTChat="+videoPTTChat);
        if (videoPTTChat != null) {
            if (videoPTTChat.isAnnouncer) {
                stop();
                videoPTTChatMap.put(pttContext.ctxId, new VideoPTTChat(pttContext.ctxId, false,
                        sendUserId, sendUserName, chatRoomId));
            } else {
                videoPTTChat.isAnnouncer = false;
                videoPTTChat.sendUserId = sendUserId;
                videoPTTChat.sendUserName = sendUserName;
                videoPTTChat.chatRoomId = chatRoomId;
            }
        } else {
            videoPTTChatMap.put(pttContext.ctxId, new VideoPTTChat(pttContext.ctxId, false,
                    sendUserId, sendUserName, chatRoomId));
        }

        // The notice is what starts the player: the video shows over the main screen.
        if (connectionState == CONNECTION_STATE.disconnected && NewWalkieTalkie.instance != null) {
            NewWalkieTalkie.instance.startVideoPTT(pttContext, false);
        }
    }

    /**
     * Only a player entry whose room matches the notice ends it, so a stop for an older room is
     * ignored. stop(true) ends the session in progress and removes its entry, or with none running
     * removes the current context's entry.
     */
    public void receivedVideoPTTStop(PTTContext pttContext, String sendUserId
            , String sendUserName, String chatRoomId) {
        Logger.debug(getClass().getSimpleName(),
                "receivedVideoPTTStop pttContext="+pttContext
                        +", sendUserId="+sendUserId+", sendUserName="+sendUserName
                        +", chatRoomId="+chatRoomId);
        Logger.debug(getClass().getSimpleName(),
                "receivedVideoPTTStop connectionState="+connectionState
                +", videoPTTChatMap="+videoPTTChatMap);
        VideoPTTChat videoPTTChat = videoPTTChatMap.get(pttContext.ctxId);
        if (videoPTTChat != null) {
            if (!videoPTTChat.isAnnouncer) {
                if (videoPTTChat.chatRoomId.equals(chatRoomId)) {
                    stop(true);
                }
            }
        }
    }

    /**
     * Only an announcer with a live chat answers a join, by sending its room to the new user
     * alone.
     */
    public void receivedJoinedPlayer(PTTContext pttContext, String userId, String userName) {
        Logger.debug(getClass().getSimpleName(),
                "receivedJoinedPlayer pttContext="+pttContext+", userId="+userId+", userName="+userName
                        +", connectionState="+connectionState);
        VideoPTTChat videoPTTChat = videoPTTChatMap.get(pttContext.ctxId);
        Logger.debug(getClass().getSimpleName(),
                "receivedJoinedPlayer videoPTTChat="+videoPTTChat);
        if ((videoPTTChat != null) && videoPTTChat.isAnnouncer) {
            if (CONNECTION_STATE.onChatAnnouncer == connectionState) {
                sendVideoPTTStartToUser(userId);
            }
        }
    }

    /**
     * A player stops when the user who left is the sender it is watching; stop(true) also drops
     * the entry, since that sender's room is gone.
     */
    public void receivedLeavedPlayer(PTTContext pttContext, String userId, String userName) {
        Logger.debug(getClass().getSimpleName(),
                "receivedLeavedPlayer pttContext="+pttContext+", userId="+userId+", userName="+userName
                        +", connectionState="+connectionState);
        VideoPTTChat videoPTTChat = videoPTTChatMap.get(pttContext.ctxId);
        Logger.debug(getClass().getSimpleName(),
                "receivedLeavedPlayer videoPTTChat="+videoPTTChat);
        if ((videoPTTChat != null) && !videoPTTChat.isAnnouncer) {
            if (videoPTTChat.sendUserId.equals(userId)) {
                stop(true);
            }
        }
    }

    /**
     * Delegates to the chat controller; it takes effect on the camera of the local stream.
     */
    public void swtichCamera() {
        TCAAVChatController.getInstance().switchCamera();
    }
}
