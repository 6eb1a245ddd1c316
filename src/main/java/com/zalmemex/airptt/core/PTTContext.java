/*
 * Holds the state of one push-to-talk connection, identified by ctxId. That state is the server,
 * configuration, channel and user packets, stored through PTTContextManager under file names that
 * start with ctxId, plus lock, retry and user settings. After construction, create must run to
 * build the HTTP client, the player and both handlers and to load the saved packets, and most
 * methods rely on those objects. Server discovery and channel-list requests go to PTTHttpClient,
 * while player start, stop, lock and unlock requests are posted as messages to PTTPlayerHandler. A
 * Handler-driven retry loop keeps scheduling reconnection with stepped intervals until one hour
 * has passed since the first retry. Toasts and progress indicators reach NewWalkieTalkie only
 * while this context is the manager's current one.
 */
package com.zalmemex.airptt.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.audio.PTTBeepManager;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.member.MemberInfoList;
import com.zalmemex.airptt.packet.ChannelInfoPacket;
import com.zalmemex.airptt.packet.OTPInfo;
import com.zalmemex.airptt.packet.PTTInfo;
import com.zalmemex.airptt.packet.ServerInfoPacket;
import com.zalmemex.airptt.packet.StmChannelConfig;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.util.CommonUtil;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.tblock.android.util.Logger;

import java.util.HashMap;

import jp.co.nesic.skytransceiver2.R;

public class PTTContext {

    /**
     * Tag that names this class in every FileLogger entry it writes.
     */
    private static final String logTag = PTTContext.class.getSimpleName();

    /**
     * Prefix for every file this context saves and for its SharedPreferences name; with ctxId "A",
     * server info is stored as "A_server_info.file".
     */
    public String ctxId;

    private PTTHttpClient httpClient;
    public PTTHttpHandler httpHandler;
    public PTTPlayer player;
    public PTTPlayerHandler playerHandler;
    private PTTContextManager contextManager;

    /**
     * startChannel reads this to stop a running player before starting again, and
     * saveLastConnectedStatus reads it to decide the saved connected flag.
     */
    public boolean playerIsStarted = false;
    public int playerTotCounting = 0;
    public int groupTotCounting = 0;
    /**
     * getRetrySleepTime hands this delay to the retry timer; each MSG_RETRY replaces it with
     * getSmartRetrySleepTime's result, and retryHandlerStop sets it back to START_RETRY_TIME.
     */
    public long curRetryTime = PTTContext.START_RETRY_TIME; //だんだん増えていく
    /**
     * Zero means no retry is in progress (see isRetry); retryHandlerStart sets it on the first
     * attempt and retryHandlerStop clears it.
     */
    public long retryStartTime = 0L;   //再接続開始時刻を待避(再接続を中止するために必要)(1時間以内ならば有効)

    /**
     * Channel-level lock holder details; the getLocker methods return the group* variants instead
     * while the group channel is connected, and isCallFunctionLocked reads lockerName directly.
     */
    public String lockerId = "";
    public String lockerName = "";
    public String lockerLocation = "";
    public String groupLockerId = "";
    public String groupLockerName = "";
    public String groupLockerLocation = "";

    /**
     * Source of the current lock; the unlock paths release a lock only when the caller passes the
     * same source that is stored in lockType.
     */
    public static final int LOCK_TYPE_FROM_BLUETOOTH = 1;
    public static final int LOCK_TYPE_FROM_KEY = 2;
    public static final int LOCK_TYPE_FROM_TOUCH = 0;
    public static final int LOCK_TYPE_FROM_VOX = 3;

    /**
     * Combined with ctxId to name the SharedPreferences file that clearPTTContextInfo empties.
     */
    public static final String PREF_NAME_PTT_CONTEXT = "PTT_CONTEXT_";

    public static final int START_RETRY_TIME = 1*1000; // 再接続間隔時間(1秒)
    /**
     * Serves as both the length of the whole retry window and the fallback delay in
     * getSmartRetrySleepTime once that window has passed.
     */
    public static final int MAX_RETRY_TIME = 1*1000*60*60; // 最大再試行時間(1時間)

    /**
     * Only setLockType changes this; sendChannelLock forwards its lockType argument to the player
     * handler without storing it here.
     */
    private int lockType = LOCK_TYPE_FROM_TOUCH;
    /**
     * -1 matches none of the media key codes that isChannelLockedFromMediaButton checks, so until
     * a key code is recorded that check is false.
     */
    private int lastLockKeyCode = -1;

    public String joinedChannelId = "";
    public String joinedChannelName = "";
    public String joinedServerName = "";
    public String joinedServerAddress = "";

    /**
     * Makes playDisconnectedSound play its beep once; this class only ever sets it to true.
     */
    public boolean disconnectedSoundPlayed = false;

    private Context context;
    /**
     * The four packets below are written to disk each time their setter runs; the getters return
     * the live objects.
     */
    private ChannelInfoPacket channelInfo;
    private PTTInfo pttInfo;
    private ServerInfoPacket serverInfo;
    private StmChannelConfig stmConfig;

    /**
     * Set to true by the MSG_RETRY handler when an attempt fires; set back to false when
     * retryHandlerStart schedules the next wait or retryHandlerStop cancels.
     */
    private boolean retryTimerRunning = false;

    private PTTGroupChannel groupChannel = null;
    /**
     * Created eagerly, so getMemberInfoList is non-null even before create runs.
     */
    private MemberInfoList memberInfoList = new MemberInfoList();
    public OTPInfo otpInfo;

    /**
     * Time of the last sendChannelLock; sendChannelUnLock compares against it to hold back an
     * unlock that follows a lock too quickly.
     */
    private long lastChannelLockTime = 0L;

    /**
     * Chooses the next retry delay only from the time elapsed since retryStartTime; curSleepTime
     * is used only in the log line. For example, 200,000 ms elapsed falls in the 180,000–600,000
     * band and yields 10,000 ms, while anything past one hour keeps the MAX_RETRY_TIME default.
     */
    private long getSmartRetrySleepTime(long curSleepTime) {

        //再接続開始時からの経過時間
        long elapsedTime = System.currentTimeMillis() - retryStartTime;

        //再接続時のスリープ時間 default : PTTContext.MAX_RETRY_TIME
        long retrySleepTime = PTTContext.MAX_RETRY_TIME;

        //30秒以内なら2秒
        if(30000L >= elapsedTime) {
            retrySleepTime = 2000L;
        }
        else if(30000L < elapsedTime && 180000L >= elapsedTime) {
            //3分以内なら5秒
            retrySleepTime = 5000L;
        }
        else if(180000L < elapsedTime && 600000L >= elapsedTime) {
            //10分以内なら10秒
            retrySleepTime = 10000L;
        }
        else if(600000L < elapsedTime && PTTContext.MAX_RETRY_TIME >= elapsedTime) {
            //1時間以内なら30秒
            retrySleepTime = 30000L;
        }
        Logger.debug(getClass().getSimpleName(), "getSmartRetrySleepTime periodTime=" + elapsedTime);
        Logger.debug(getClass().getSimpleName(), "getSmartRetrySleepTime result=" + retrySleepTime + ", curRetryTime=" + curSleepTime);

        return retrySleepTime;
    }

    /**
     * Builds the collaborators in dependency order: both handlers first, because httpClient.init
     * receives httpHandler, then the player, because PTTGroupChannel takes it. After that it loads
     * the saved packets.
     */
    public void create(PTTContextManager contextManager, Context context) {

        this.contextManager = contextManager;
        this.context = context;

        httpHandler = new PTTHttpHandler(this.context, this);
        playerHandler = new PTTPlayerHandler(this.context, this);

        httpClient = new PTTHttpClient();
        httpClient.init(this.context, this, httpHandler);

        player = new PTTPlayer(this.context, this);
        groupChannel = new PTTGroupChannel(player, this, this.context);

        // With no saved PTTInfo, a fresh record gets a random user id and name and is saved at
        // once, so later loads find the same identity.
        pttInfo = loadPTTInfo();
        if(pttInfo == null) {

            pttInfo = new PTTInfo();
            pttInfo.userName = "";
            pttInfo.userIdRandom = CommonUtil.generateRandomUUID();
            pttInfo.userNameRandom = CommonUtil.generateRandomUserName();
            pttInfo.lastConnectedStatus = false;
            pttInfo.isVoxOn = false;
            savePTTInfo();
        }

        // Each of these stays null when nothing has been saved yet; most readers below check for
        // null before use.
        serverInfo = loadServerInfo();
        stmConfig = loadStmConfig();
        channelInfo = loadChannelInfo();
    }

    public void destroy() {


    }

    /**
     * Only records the id. The retryHandler field is also created here, so construction must
     * happen on a thread with a Looper, and create must follow before other methods are used.
     */
    public PTTContext(String ctxId) {
        this.ctxId = ctxId;
    }

    /**
     * Needs server info, config and its auth packet, and sends an OTP request with the saved
     * credentials and the current channel id. requestPlayerUrl calls it only when channelInfo is
     * set, and true only means the request was issued.
     */
    private boolean requestOtpForAuth(Context otpContext) {
        boolean result = false;

        if (serverInfo != null && stmConfig != null && stmConfig.authPacket != null) {
            showProgress(otpContext);
            httpClient.requestOTP(stmConfig.authPacket.otp_url, serverInfo.userId, serverInfo.userPwd, channelInfo.chId);
            result = true;
        }
        return result;
    }

    /**
     * Token-carrying variant of the OTP request. requestPlayerUrl reaches it only after confirming
     * that stmConfig, its auth packet and a non-empty token exist.
     */
    private boolean requestOtpUrlForAuth(Context otpContext) {
        boolean result = false;
        if (serverInfo != null) {
            showProgress(otpContext);
            httpClient.requestOTPURL(stmConfig.authPacket.otp_url, serverInfo.userId, serverInfo.userPwd, channelInfo.chId, stmConfig.authPacket.token);
            result = true;
        }
        return result;
    }

    /**
     * Each save writes one packet under ctxId plus a fixed suffix and returns whatever the
     * manager's saveObject reports.
     */
    private boolean saveServerInfo() {
        return contextManager.saveObject(ctxId+"_server_info.file", serverInfo);
    }

    public boolean savePTTInfo() {
        return contextManager.saveObject(ctxId+"_ptt_info.file", pttInfo);
    }

    private boolean saveStmConfig() {
        return contextManager.saveObject(ctxId+"_stmconfig_info.file", stmConfig);
    }

    private boolean saveChannelInfo() {
        return contextManager.saveObject(ctxId+"_channel_info.file", channelInfo);
    }

    /**
     * Each load returns null when the manager has nothing stored for the name, and otherwise casts
     * the stored object to the packet type.
     */
    private ServerInfoPacket loadServerInfo() {
        ServerInfoPacket result = null;
        Object obj = contextManager.loadObject(ctxId+"_server_info.file");
        if(obj != null) {
            result = (ServerInfoPacket) obj;
        }
        return result;
    }

    private StmChannelConfig loadStmConfig() {
        StmChannelConfig result = null;
        Object obj = contextManager.loadObject(ctxId+"_stmconfig_info.file");
        if (obj != null) {
            result = (StmChannelConfig)obj;
        }
        return result;
    }

    private ChannelInfoPacket loadChannelInfo() {
        ChannelInfoPacket result = null;
        Object obj = contextManager.loadObject(ctxId+"_channel_info.file");
        if (obj != null) {
            result = (ChannelInfoPacket)obj;
        }
        return result;
    }

    private PTTInfo loadPTTInfo() {
        PTTInfo result = null;
        Object obj = contextManager.loadObject(ctxId+"_ptt_info.file");
        if (obj != null) {
            result = (PTTInfo)obj;
        }
        return result;
    }

    /**
     * Resets this context to a first-run state: its preferences, retry timer, counters, members
     * and all four packets. A new random identity is generated and saved.
     */
    public void clearPTTContextInfo() {

        SharedPreferences pref = context.getSharedPreferences(PREF_NAME_PTT_CONTEXT+ctxId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();

        // Cancelling the retry first keeps a pending MSG_RETRY from firing while the packets below
        // are being replaced.
        retryHandlerStop();

        playerIsStarted = false;
        playerTotCounting = 0;
        groupTotCounting = 0;

        if (pttInfo != null) {
            pttInfo = null;
        }
        pttInfo = new PTTInfo();
        pttInfo.userName = "";
        pttInfo.userIdRandom = CommonUtil.generateRandomUUID();
        pttInfo.userNameRandom = CommonUtil.generateRandomUserName();
        pttInfo.lastConnectedStatus = false;
        pttInfo.isVoxOn = false;
        savePTTInfo();

        memberInfoList.clearMemberInfo();

        // Passing null through the setters also runs each one's save, so the stored files no
        // longer hold the previous server, config and channel.
        setServerInfo(null);
        setStmConfig(null);
        setChannelInfo(null);
    }

    public void showToast(String str) {
        showToast(str, Toast.LENGTH_SHORT);
    }

    /**
     * A toast is dropped without notice when the activity instance is missing or when another
     * context is current.
     */
    public void showToast(String str, int duration) {
        if(NewWalkieTalkie.instance != null && PTTContextManager.getInstance().isCurrentPTTContext(this)) {
            NewWalkieTalkie.instance.showToast(str, duration);
        }
    }

    public void showToast(int id) {
        showToast(id, Toast.LENGTH_SHORT);
    }

    public void showToast(int id, int duration) {
        if(NewWalkieTalkie.instance != null && PTTContextManager.getInstance().isCurrentPTTContext(this)) {
            NewWalkieTalkie.instance.showToast(id, duration);
        }
    }

    /**
     * Plays the stopped beep once per context. If the service handler exists, it also posts
     * MSG_UNLOCKED_DELAYED 500 ms later; PlayerService.instance is expected to exist here.
     */
    private void playDisconnectedSound() {
        if(!disconnectedSoundPlayed) {
            disconnectedSoundPlayed = true;
            PTTBeepManager.getInstance().play(PTTBeepManager.BEEP_TYPE.stopped_song, true, null);
            if(PlayerService.instance.serviceHandler != null) {
                PlayerService.instance.serviceHandler.sendEmptyMessageDelayed(PlayerService.MSG_UNLOCKED_DELAYED, 500L);
            }
        }
    }

    public void showProgress() {


        if (NewWalkieTalkie.instance != null && PTTContextManager.getInstance().isCurrentPTTContext(this)) {
            NewWalkieTalkie.instance.showProgress();
        }
    }

    /**
     * Besides the current-context check, this needs a non-null context, so callers that pass null,
     * such as requestPlayerUrl's OTP path, show no progress.
     */
    public void showProgress(Context context) {

        if (NewWalkieTalkie.instance != null && PTTContextManager.getInstance().isCurrentPTTContext(this)) {
            if (context != null) {
                NewWalkieTalkie.instance.showProgress(context);
            }
        }
    }

    public void hideProgress() {

        if (NewWalkieTalkie.instance != null && PTTContextManager.getInstance().isCurrentPTTContext(this)) {
            NewWalkieTalkie.instance.hideProgress();
        }
    }

    // HttpClient
    public ServerInfoPacket getServerInfo() {
        return serverInfo;
    }

    /**
     * Changes made to the object from getServerInfo reach disk only when a save runs, for example
     * through this setter or setServerUrlAndSave.
     */
    public void setServerInfo(ServerInfoPacket serverInfoPacket) {
        this.serverInfo = serverInfoPacket;
        saveServerInfo();
    }

    /**
     * Requires serverInfo to already exist; only the URL field is replaced before saving.
     */
    public void setServerUrlAndSave(String serverUrl) {
        this.serverInfo.server_url = serverUrl;
        saveServerInfo();
    }

    //stm
    public StmChannelConfig getStmConfig() {
        return stmConfig;
    }

    public void setStmConfig(StmChannelConfig stmConfig) {
        this.stmConfig = stmConfig;
        saveStmConfig();
    }

    public ChannelInfoPacket getChannelInfo() {
        return channelInfo;
    }

    public void setChannelInfo(ChannelInfoPacket channelInfo) {
        this.channelInfo = channelInfo;
        saveChannelInfo();
    }

    public PTTInfo getPTTInfo() {
        return pttInfo;
    }

    public void setPTTInfo(PTTInfo pttInfo) {
        this.pttInfo = pttInfo;
        savePTTInfo();
    }

    public int getLockType() {
        return lockType;
    }

    /**
     * Only stores the value; the unlock paths compare against it to decide whether a release
     * request applies.
     */
    public void setLockType(int lockType) {
        this.lockType = lockType;
    }

    public MemberInfoList getMemberInfoList() {
        return memberInfoList;
    }

    /**
     * The four discovery methods show progress and then hand off to the HTTP client; the domain
     * and IP variants read pttInfo.domain and pttInfo.ipAddress, so those must be set beforehand.
     */
    public void startServerFind() {

        showProgress();

        httpClient.startServerFind();
    }

    public void findServerUsingName(String serverName) {

        showProgress();

        httpClient.findServerUsingName(serverName);
    }

    public void findServerUsingDomain(int retryCount) {

        showProgress();

        httpClient.findServerUsingDomain(pttInfo.domain, retryCount);
    }

    public void findServerUsingIP(int retryCount) {

        showProgress();

        httpClient.findServerUsingIP(pttInfo.ipAddress, retryCount);
    }

    /**
     * Under wtConst.AUTH_TYPE_9 a request is sent only when the saved user id and password are
     * both non-empty. The returned flag reflects only whether serverInfo exists, and authType must
     * be non-null.
     */
    public boolean requestChannelInfo(boolean isProgress) {
        Logger.debug(getClass().getSimpleName(), "requestChannelInfo");
        boolean result = false;
        if (serverInfo != null) {
            if (serverInfo.authType.equals(wtConst.AUTH_TYPE_9)) {
                if (serverInfo.userId != null && serverInfo.userId.length() > 0 && serverInfo.userPwd != null && serverInfo.userPwd.length() > 0) {

                    if (isProgress) {
                        showProgress();
                    }

                    httpClient.requestChannelInfoNeedAuth(serverInfo.server_url, serverInfo.userId, serverInfo.userPwd);
                }
            }
            else {

                if (isProgress) {
                    showProgress();
                }

                httpClient.requestChannelInfo(serverInfo.server_url);
            }
            result = true;
        }
        return result;
    }

    /**
     * Shows the progress indicator by default.
     */
    public boolean requestChannelInfo() {
        return requestChannelInfo(true);
    }

    /**
     * Sends nothing and returns false when there is no server info or when the map is null or
     * empty.
     */
    public boolean requestFile(HashMap<String, String> fileNameUrlMap) {

        boolean result = false;
        if (serverInfo != null) {
            if (fileNameUrlMap != null && !fileNameUrlMap.isEmpty()) {
                httpClient.requestFile(serverInfo.server_url, fileNameUrlMap);
                result = true;
            }
        }
        return result;
    }

    // PlayerContorller and group
    public PTTGroupChannel getGroupChannel() {
        return groupChannel;
    }

    /**
     * -1 when there is no player or controller; -1 is in neither the locked nor the unlocked code
     * set, so both predicates treat it as neither.
     */
    public int getPlayerLockStatus() {
        if(player != null && player.getController() != null) {
            return player.getController().getChannelLockStatus();
        }
        return -1;
    }

    public int getPlayerGroupLockStatus() {
        if(player != null && player.getController() != null) {
            return player.getController().getGroupLockStatus();
        }
        return -1;
    }

    /**
     * Reads the live controller setting; getPTTInfoVoxOn reads the saved preference.
     * setPlayerVoxOn and setPTTInfoVoxOn each change only one of the two, so callers must keep
     * them in step.
     */
    public boolean isPlayerVoxOn() {
        if(player != null && player.getController() != null) {
            return player.getController().isVoxEnabled();
        }
        return false;
    }

    public void setPlayerVoxOn(boolean isVoxOn) {

        Logger.debug(getClass().getSimpleName(), "setPlayerVoxOn isVoxOn="+isVoxOn);

        if(player != null && player.getController() != null) {
            player.getController().enableVox(isVoxOn);
        }
    }

    public boolean getPTTInfoVoxOn() {
        return pttInfo.isVoxOn;
    }
    public void setPTTInfoVoxOn(boolean isVoxOn) {

        Logger.debug(getClass().getSimpleName(), "setPTTInfoVoxOn isVoxOn="+isVoxOn);

        pttInfo.isVoxOn = isVoxOn;
        savePTTInfo();
    }

    public void setPlayerVoxSensitivity(int value) {
        if(player != null && player.getController() != null) {
            player.getController().setVoxSensitivityValue(value);
        }
    }

    public boolean isPlayerControllerMute() {
        if(player != null && player.getController() != null) {
            return player.getController().isMuted();
        }
        return false;
    }

    /**
     * While the group channel is connected, the same mute flag is also applied through
     * muteModel4_1; create must have run because getGroupChannel is used here.
     */
    public void setPlayerControllerMute(boolean isMute) {
        if(player != null && player.getController() != null) {
            player.getController().mute(isMute);
            if(getGroupChannel().isGroupChannelConnected()) {
                player.getController().muteModel4_1(isMute);
            }
        }
    }

    public void playerCaptureAudioEnable(boolean enobled) {
        if(player != null && player.getController() != null) {
            player.getController().enableAudio(enobled);
        }
    }

    // channel
    public ChannelInfoPacket findChannelFromChUrl(String url) {

        if (stmConfig != null) {
            for (ChannelInfoPacket _channelInfo : stmConfig.channelInfoList) {
                if (_channelInfo.chUrl.equals(url)) {
                    return _channelInfo;
                }
            }
        }
        return null;
    }

    /**
     * Gives the list position that setNextChannelInfoPacket moves from. Unlike
     * findChannelFromChUrl, this does not check stmConfig, so the caller must ensure it is set.
     */
    public int findChannelIndexFromChUrl(String url) {

        for (int i=0; i < stmConfig.channelInfoList.size(); i++) {
            if (stmConfig.channelInfoList.get(i).chUrl.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Like the index lookup, this iterates stmConfig's list without a null check.
     */
    public ChannelInfoPacket findChannelFromChID(String chID) {

        for (ChannelInfoPacket _channelInfo : stmConfig.channelInfoList) {
            if (_channelInfo.chId.equals(chID)) {
                return _channelInfo;
            }
        }
        return null;
    }

    /**
     * Entries that have a chNo are compared on chNo; entries without one fall back to chId. An
     * entry with chNo "" and chId "5" therefore matches the argument "5".
     */
    public ChannelInfoPacket findChannelFromChNo(String chNo) {

        Logger.debug(getClass().getSimpleName(), "findChannelFromChNo chNo="+chNo);

        if(stmConfig != null) {
            for (ChannelInfoPacket _channelInfo : stmConfig.channelInfoList) {
                Logger.debug(getClass().getSimpleName(), "findChannelFromChNo packet.chNo="+chNo + ", chNo=" + chNo);

                if(_channelInfo.chNo != null && !_channelInfo.chNo.isEmpty()) {
                    if (_channelInfo.chNo.equals(chNo)) {
                        return _channelInfo;
                    }
                } else {
                    if (_channelInfo.chId.equals(chNo)) {
                        return _channelInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The two property readers return the caller's default when no config or company packet is
     * loaded.
     */
    public boolean getCompanyPropertyBoolean(String name, boolean defaultValue) {
        boolean result = defaultValue;
        if (stmConfig != null && stmConfig.companyInfoPacket != null) {
            result = stmConfig.companyInfoPacket.getPropertyBoolean(name, defaultValue);
        }
        return result;
    }

    public String getCompanyPropertyString(String name, String defaultValue) {
        String result = defaultValue;
        if (stmConfig != null && stmConfig.companyInfoPacket != null) {
            result = stmConfig.companyInfoPacket.getPropertyString(name, defaultValue);
        }
        return result;
    }

    /**
     * The company-level flag, which defaults to true, can turn chat off for every channel;
     * otherwise the selected channel's option decides, with a default of false. With the company
     * flag unset and the channel option unset, the result is false.
     */
    public boolean isChatEnable() {

        if (!getCompanyPropertyBoolean("option.ptt.textChat.enable", true)) {
            return false;
        }

        // support chatEnable property
        if (getChannelInfo() != null) {
            return getChannelInfo().getOptionListBoolean("option.ptt.textChat.enable", false);
        }
        else {
            return false;
        }
    }

    /**
     * Only the exact, case-sensitive value "on" enables group calls; a missing config, packet or
     * value gives false.
     */
    public boolean isEnableGroupCall() {

        if(stmConfig != null && stmConfig.provisionInfoPacket != null && stmConfig.provisionInfoPacket.groupCall != null)
            return stmConfig.provisionInfoPacket.groupCall.equals("on");
        else
            return false;
    }

    /**
     * Returns false whatever the configuration says.
     */
    public boolean isEnableUserSearch() {
        return false;
    }

    public boolean isProfileUserName() {

        if(stmConfig != null && stmConfig.profileInfoPacket != null && stmConfig.profileInfoPacket.userName != null && stmConfig.profileInfoPacket.userName.length() > 0)
            return true;
        else
            return false;
    }

    /**
     * Prefers the saved name. When that is empty, the profile's name is copied into pttInfo and
     * saved so later calls use it directly, and the result is never null.
     */
    public String getUserName() {

        String userName = "";

        if (pttInfo != null) {
            userName = pttInfo.userName;
        }

        if((userName == null || userName.length() <= 0) && stmConfig != null && stmConfig.profileInfoPacket != null && stmConfig.profileInfoPacket.userName != null && stmConfig.profileInfoPacket.userName.length() > 0) {

            //プロファイルのユーザ名をコピーして保存する
            userName = stmConfig.profileInfoPacket.userName;

            if(pttInfo != null) {

                pttInfo.userName = userName;
                savePTTInfo();
            }
        }

        if (userName == null) {
            userName = "";
        }

        return userName;
    }

    public void setUserName(String userName) {
        pttInfo.userName = userName;
        savePTTInfo();
    }

    // Value Access
    public boolean isChannelLockedFromTouch() {

        boolean result = false;

        if(getLockType() == LOCK_TYPE_FROM_TOUCH && isChannelLockingOrLocked()) {
            result = true;
        }
        Logger.debug(getClass().getSimpleName(), "isChannelLockedFromTouch result="+result);

        return result;
    }

    /**
     * A key-originated lock counts here only if the last key was headset hook, media play or media
     * pause, and the status is still locked.
     */
    public boolean isChannelLockedFromMediaButton() {

        boolean result = false;

        if(getLockType() == LOCK_TYPE_FROM_KEY &&
                (getLastLockKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK || getLastLockKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY || getLastLockKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) && isChannelLockingOrLocked() ) {
            result = true;
        }

        Logger.debug(getClass().getSimpleName(), "isChannelLockedFromMediaButton result="+result);

        return result;
    }

    public int getLastLockKeyCode() {
        return lastLockKeyCode;
    }

    public void setLastLockKeyCode(int lastLockKeyCode) {
        this.lastLockKeyCode = lastLockKeyCode;
    }

    /**
     * The group status wins while the group channel is connected; without a player controller the
     * result is -1.
     */
    public int getCurrentLockStatus() {
        int status = -1;

        if (getGroupChannel().isGroupChannelConnected())
            status  = getPlayerGroupLockStatus();
        else
            status = getPlayerLockStatus();

        return status;
    }

    public boolean isChannelLockingOrLocked() {
        return isChannelLockingOrLocked(getCurrentLockStatus());
    }
    // 1701/1703: チャンネルのロック状態, 1706/1708: グループのロック状態
    public boolean isChannelLockingOrLocked(int status) {
        // Both channel codes and group codes count, so callers get the same answer whichever
        // status getCurrentLockStatus chose.
        return (status == 1703
                || status == 1701
                || status == 1708
                || status == 1706
        );
    }

    public boolean isChannelUnLockingOrUnLocked() {
        return isChannelUnLockingOrUnLocked(getCurrentLockStatus());
    }

    // 1700: チャンネルのアンロック状態, 1705: グループのアンロック状態
    public boolean isChannelUnLockingOrUnLocked(int status) {
        // Codes outside both sets, such as -1 or 1702, satisfy neither this nor the locked
        // predicate.
        return (status == 1700
                || status == 1705
        );
    }

    /**
     * The three getLocker methods pick the group holder fields while the group channel is
     * connected and the channel fields otherwise.
     */
    public String getLockerID() {
        if (getGroupChannel().isGroupChannelConnected()) {
            return groupLockerId;
        }
        else {
            return lockerId;
        }
    }

    public String getLockerName() {
        if (getGroupChannel().isGroupChannelConnected()) {
            return groupLockerName;
        }
        else {
            return lockerName;
        }
    }

    public String getLockerLocation() {
        if (getGroupChannel().isGroupChannelConnected()) {
            return groupLockerLocation;
        }
        else {
            return lockerLocation;
        }
    }

    /**
     * True when the selected channel has a non-empty chFunction.
     */
    public boolean isCallFunctionSupproted() {

        if(getChannelInfo() != null && getChannelInfo().chFunction != null && getChannelInfo().chFunction.length() > 0)
            return true;
        else
            return false;

    }

    /**
     * Treats a lockerName that starts with '*' and is longer than one character as a function
     * lock, taking the text after the last '*'. For example, "*12" and "*a*12" both yield "12",
     * which locks only if chFunction is "12".
     */
    public boolean isCallFunctionLocked() {

        if(isCallFunctionSupproted()) {

            //機能ロック
            if(lockerName.length() > 1 && lockerName.charAt(0) == '*') {

                String str = lockerName.substring(lockerName.lastIndexOf('*')+1);

                if(str.equals(getChannelInfo().chFunction))
                    return true;
            }
        }

        return false;
    }

    /**
     * Records the lock time, then posts MSG_REQUEST_CHANNLE_LOCK with the lock source in arg1, the
     * key code in arg2 and no delay.
     */
    public void sendChannelLock(int lockType, int lockKeyCode) {

        Logger.debug(getClass().getSimpleName(), "sendChannelLock currentLockType="+ getLockType() +", lockType="+lockType+", lockKeyCode="+lockKeyCode);

        lastChannelLockTime = System.currentTimeMillis();

        sendMessagePlayerHandler(PlayerService.MSG_REQUEST_CHANNLE_LOCK, lockType, lockKeyCode, null, 0);
    }

    /**
     * Acts as a toggle. It locks from an unlocked status, or from status 1702 when
     * PlayerService.emergencyLockFlag is set and the channel's leader field is "yes", and it
     * unlocks from a locked status. Any other status sends nothing.
     */
    public void sendChannelLockOrUnlock(int lockType, int lockKeyCode) {

        int status = getCurrentLockStatus();

        Logger.debug(getClass().getSimpleName(), "sendChannelLockOrUnlock lockStatus="+status);

        //禁止中・解除中ならロックする
        //緊急発信中で通話者、リーダを含むならロックする
        if(isChannelUnLockingOrUnLocked() || (status == 1702 &&
                PlayerService.emergencyLockFlag && channelInfo != null && channelInfo.leader.equals("yes"))) {

            sendChannelLock(lockType, lockKeyCode);

        }
        //ロック中・ロック済なら解除する
        //緊急発信中でリーダなしならもちろん強制解除だけど解除メッセージ送信
        else if(isChannelLockingOrLocked(status)) {

            sendChannelUnLock(lockType, lockKeyCode);
        }
    }

    /**
     * Unlocks only when the caller's source matches the stored lock source and the status is still
     * locked, so a touch-started lock is not released by a key-sourced unlock.
     */
    private void sendChannelUnLockDelay(int lockType, int lockKeyCode, int delay) {

        Logger.debug(getClass().getSimpleName(), "sendChannelUnLockDelay currentLockType="+ getLockType() +", lockType="+lockType+", lockKeyCode="+lockKeyCode+", sendDelayTime="+delay);

        //unlockしようしてるlockTypeと現在のロックがlockTypeが同じなら
        if(getLockType() == lockType && isChannelLockingOrLocked()) {

            sendMessagePlayerHandler(PlayerService.MSG_REQUEST_CHANNLE_UNLOCK, lockType, lockKeyCode, null, delay);
        }
    }

    /**
     * An unlock within 500 ms of the last lock is retried after 500 ms on the main looper and then
     * sent with no delay; a later unlock is queued with a 300 ms delay. For example, an unlock 200
     * ms after the lock is checked again at about 700 ms, and nothing is sent if the lock state
     * changed meanwhile.
     */
    public void sendChannelUnLock(final int lockType, final  int lockKeyCode) {

        long currentTime = System.currentTimeMillis();

        long sendUnLockFromLockTime = currentTime - lastChannelLockTime;

        Logger.debug(getClass().getSimpleName(), "sendChannelUnLock sendUnLockFromLockTime="+sendUnLockFromLockTime);

        //もしロックして500ミリ秒するまではsendで500ミリ秒後に送信, 500ミリ秒以上ロックしたなら300ミリ秒後にアンロックするようにHandlerに仕込む
        if(500 >= sendUnLockFromLockTime) {

            Handler handler = new Handler(Looper.getMainLooper());

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendChannelUnLockDelay(lockType, lockKeyCode, 0);
                }
            }, 500);
        }
        else {
            sendChannelUnLockDelay(lockType, lockKeyCode, 300);
        }
    }

    /**
     * A retry is in progress exactly when retryStartTime is non-zero.
     */
    public boolean isRetry() {
        if(0 < retryStartTime) return true;
        else return false;
    }

    /**
     * Returns curRetryTime while the elapsed time is within MAX_RETRY_TIME and -1 after it, which
     * retryHandlerStart treats as giving up. With 3,700,000 ms elapsed, the result is -1.
     */
    public long getRetrySleepTime() {
        //返す経過時間
        long sleepTime = -1;

        //再接続開始時からの経過時間
        long elapsedTime = System.currentTimeMillis() - retryStartTime;

        //タイムアウト時間を過ぎて無いなら
        if(MAX_RETRY_TIME >= elapsedTime) sleepTime = curRetryTime;

        Logger.debug(getClass().getSimpleName(), "getRetrySleepTime sleepTime="+sleepTime + ", periodTime="+elapsedTime);

        return sleepTime;
    }

    public String getUpdateChannelId() {
        return updateChannelId;
    }

    /**
     * Only stored and returned by this class.
     */
    private String updateChannelId = "";

    public void setUpdateChannelId(String id) {
        this.updateChannelId = id;
    }

    /**
     * True only for a timestamp strictly newer than the saved provision timestamp; stmConfig and
     * its provision packet must be loaded.
     */
    public boolean isUpdateChannel(long updateTimeStamp) {

        if(updateTimeStamp > stmConfig.provisionInfoPacket.updateTimeStamp)
            return true;
        else
            return false;
    }

    public boolean isRetryTimerRuning() {

        return retryTimerRunning;
    }

    /**
     * Boolean.valueOf accepts "true" in any letter case, so any other non-empty text reads as
     * false.
     */
    public boolean isLocationUpdatedChannel() {

        if(stmConfig != null && stmConfig.provisionInfoPacket != null) {

            if(stmConfig.provisionInfoPacket.LocationUpdate != null && stmConfig.provisionInfoPacket.LocationUpdate.length() > 0 && Boolean.valueOf(stmConfig.provisionInfoPacket.LocationUpdate))
                return true;
        }
        return false;
    }

    /**
     * Returns the first listed channel when auto-connect is on, so stmConfig must be loaded and
     * its list non-empty in that case.
     */
    public ChannelInfoPacket getAutoConnectChannelInfoPacket() {
        Logger.debug(getClass().getSimpleName(), "getAutoConnectChannelInfoPacket");
        ChannelInfoPacket result = null;
        if ( stmConfig.isAutoConnect ) {
            result = stmConfig.channelInfoList.get(0);
        }
        return result;
    }

    /**
     * An out-of-range index returns false and leaves the selected channel unchanged; a valid one
     * selects and saves that entry.
     */
    public boolean setChannelInfoPacket(int index) {
        Logger.debug(getClass().getSimpleName(), "setChannelInfoPacket index="+index);

        boolean result = false;

        if(stmConfig != null && index >= 0 && stmConfig.channelInfoList.size() > index) {
            setChannelInfo(stmConfig.channelInfoList.get(index));
            result = true;
        }
        return result;
    }

    /**
     * Adds the offset to the current channel's list position without wrapping: from position 0
     * with -1 the target is -1, which is rejected and returns false. The current channel must also
     * be found by its chUrl.
     */
    public boolean setNextChannelInfoPacket(int directionValue) {
        Logger.debug(getClass().getSimpleName(), "setNextChannelInfoPacket index="+directionValue);

        boolean result = false;

        int findIndex = -1;

        if (channelInfo != null) {
            findIndex = findChannelIndexFromChUrl(channelInfo.chUrl);
            if (findIndex >= 0) {
                result = setChannelInfoPacket(findIndex + directionValue);
            }
        }
        return result;
    }

    /**
     * Saves only when a channel is selected; otherwise the password is dropped.
     */
    public void setChannelPassword(String channelPassword) {

        if(channelInfo != null) {
            channelInfo.passwd = channelPassword;
            saveChannelInfo();
        }
    }

    /**
     * The int argument widens into the long field.
     */
    public void setCurRetryTime(int curRetryTime) {
        this.curRetryTime = curRetryTime;
    }

    /**
     * Only changes the in-memory record; it reaches disk with the next savePTTInfo.
     */
    public void setLastConnectedStatus(boolean lastConnectedStatus) {

        Logger.debug(getClass().getSimpleName(), "setLastConnectedStatus lastConnectedStatus="+lastConnectedStatus);

        pttInfo.lastConnectedStatus = lastConnectedStatus;
    }

    /**
     * Refreshes the UI, stops a running player, then starts the selected channel or, with none
     * selected, offers the channel list or fetches it. Any exception is logged and reported as
     * false.
     */
    public boolean startChannel() {
        Logger.debug(getClass().getSimpleName(), "startChannel");

        boolean result = false;

        try {
            Logger.debug(getClass().getSimpleName(), "startChannel serverInfoPacket=" + serverInfo);
            Logger.debug(getClass().getSimpleName(), "startChannel stmChannelConfig=" + stmConfig);
            Logger.debug(getClass().getSimpleName(), "startChannel channelInfoPacket=" + channelInfo);

            if (PTTContextManager.getInstance().isCurrentPTTContext(this) && NewWalkieTalkie.instance != null) {
                NewWalkieTalkie.instance.setUIAllRefresh(serverInfo, stmConfig, channelInfo);
            }

            // Stopping first keeps two player sessions from running when startChannel is called
            // again.
            if (playerIsStarted) {
                requestPlayerStop();
            }

            // With no channel selected, a loaded list with entries is shown to the user, but only
            // for the current context; with no list, channel info is requested if a server is
            // known.
            if (channelInfo == null) {
                if (stmConfig != null && stmConfig.channelInfoList.size() > 0) {
                    if (PTTContextManager.getInstance().isCurrentPTTContext(this)) {
                        NewWalkieTalkie.popupChannelList();
                    }
                } else {
                    if (serverInfo != null) {
                        requestChannelInfo();
                    }
                }
            } else {

                // When the manager reports this channel URL as already connected, only a toast is
                // shown and the result stays false.
                if (!PTTContextManager.getInstance().isConnectedChannel(channelInfo.chUrl, ctxId)) {

                    boolean needChannelPassword = false;

                    if (channelInfo.isPrivate) {
                        // channelPasswordがない場合、パスワード入力を促し、一旦処理を抜ける
                        if (channelInfo.passwd.length() == 0) {
                            if (PTTContextManager.getInstance().isCurrentPTTContext(this)) {
                                needChannelPassword = true;
                                NewWalkieTalkie.popupPrivateChannel();
                            }
                        }
                    } else {
                        // A public channel always connects with an empty password.
                        channelInfo.passwd = "";
                    }

                    if (!needChannelPassword && serverInfo != null) {
                        if (serverInfo.authType.equals(wtConst.AUTH_TYPE_9)) {
                            if (serverInfo.userId != null && serverInfo.userId.length() > 0 && serverInfo.userPwd != null && serverInfo.userPwd.length() > 0) {
                                result = requestPlayerUrl();
                                // Once a connect request is issued, the pending retry timer is
                                // cancelled so it does not start a second attempt.
                                if (result && isRetry()) {
                                    retryHandlerStop();
                                }
                            }
                        } else {
                            result = requestPlayerUrl();
                            if (result && isRetry()) {
                                retryHandlerStop();
                            }
                        }
                    }
                } else {
                    showToast(context.getString(R.string.is_already_connected_channel));
                }
            }
        }
        catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "startChannel Exception", e);
        }
        return result;
    }

    /**
     * A required app upgrade shows its popup and returns false. Otherwise channel authType "1"
     * goes through OTP, using the token variant when a token exists, and any other auth type
     * starts the player directly.
     */
    public boolean requestPlayerUrl() {
        boolean result = false;

        if (PlayerService.instance.isMustAppUpgrade(stmConfig)) {
            NewWalkieTalkie.instance.updatePopupCreate();
         }
        else if (channelInfo != null) {
            if ("1".equals(channelInfo.authType)){
                if( stmConfig != null && stmConfig.authPacket != null && stmConfig.authPacket.token.length() > 0 )
                    result = requestOtpUrlForAuth(null);
                else
                    result = requestOtpForAuth(null);
            }
            else {
                result = requestPlayerStart();
            }
        }

        return result;
    }

    /**
     * STOP is posted before INIT so any running session ends before the new one starts; both
     * messages are queued with no delay.
     */
    public boolean requestPlayerStart() {

        Logger.debug(getClass().getSimpleName(), "requestPlayerStart");

        boolean result = false;

        try {
            sendMessagePlayerHandler(PlayerService.MSG_PLAYER_STOP, null);
            sendMessagePlayerHandler(PlayerService.MSG_PLAYER_INIT, null);
            result = true;
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "requestPlayerStart Exception", e);
        }

        return result;
    }

    /**
     * Returns true once the stop message is handed to sendMessagePlayerHandler, before the player
     * has actually stopped.
     */
    public boolean requestPlayerStop() {
        Logger.debug(getClass().getSimpleName(), "requestPlayerStop");

        boolean result = false;

        try {
            sendMessagePlayerHandler(PlayerService.MSG_PLAYER_STOP, null);
            result = true;
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "requestPlayerStop Exception", e);
        }

        return result;
    }

    /**
     * Clears any pending MSG_RETRY first so only one timer exists. Then, if the manager accepts
     * this context for retrying, it schedules the next attempt or, past the hour limit, stops the
     * player and the retry loop.
     */
    public void retryHandlerStart() {

        Logger.debug(getClass().getSimpleName(), "retryHandlerStart curRetryTime="+curRetryTime + ", retryStartTime="+retryStartTime +", pttInfo.lastConnectedStatus="+pttInfo.lastConnectedStatus+", playerIsStarted="+playerIsStarted);

        retryHandler.removeMessages(MSG_RETRY);

        if(PTTContextManager.getInstance().isValidRetryChannel(this)) {

            //初回再接続
            if (0 == retryStartTime) {
                //現在時刻を待避
                retryStartTime = System.currentTimeMillis();
            }

            //再接続するかしないかのタイムアウト時間を取得
            long sleepTime = getRetrySleepTime();
            FileLogger.write("IT", FileLogger.getClassMethodName(logTag, Thread.currentThread()), "retryStart", "begin", "sleepTime="+sleepTime);

            //再接続するなら
            if (sleepTime != -1) {

                retryTimerRunning = false;
                //再接続中を表示(処理中)
                sendConnectionRetryMessage();

                //タイマー開始
                retryHandler.sendEmptyMessageDelayed(MSG_RETRY, sleepTime);

                //スイレントか
                if (!PlayerService.isSilentReconnect || 4000L < System.currentTimeMillis() - retryStartTime) {
                    playDisconnectedSound();
                }
            } else {
                // チャンネル終了
                if (player != null) {
                    player.stop(true);
                }

                // Past the window, retryHandlerStop resets the delay and start time, so a later
                // retryHandlerStart opens a fresh hour.
                retryHandlerStop();
                playDisconnectedSound();
            }
            FileLogger.write("IT", FileLogger.getClassMethodName(logTag, Thread.currentThread()), "retryStart", "end", "sleepTime="+sleepTime);
        }
    }

    private  static final int MSG_RETRY = 0;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this PTTContext,
     * so the object must be created on a thread with a Looper. All retry timers share the single
     * message code MSG_RETRY.
     */
    public Handler retryHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {


                // Computes the delay that the next retryHandlerStart will use, then reconnects if
                // a channel is selected. This handler posts no further MSG_RETRY; only
                // retryHandlerStart schedules one. For example, 45 s into the series sets
                // curRetryTime to 5000.
                case MSG_RETRY:
                    Logger.debug(PTTContext.class.getSimpleName(), "retryHandler curRetryTime="+curRetryTime + ", retryStartTime="+retryStartTime + ", currentTime=" + System.currentTimeMillis());

                    //SmartRetrySleepTimeを再設定
                    curRetryTime = getSmartRetrySleepTime(curRetryTime);

                    FileLogger.write("IT", FileLogger.getClassMethodName(logTag, Thread.currentThread()), "retryRun", "start", ""+curRetryTime);

                    //配信処理なら
                    if(channelInfo != null) {
                        retryTimerRunning = true;
                        sendConnectionRetryMessage();

                        requestPlayerStop();

                        // retryStartTime is set at this point, so the saved connected flag is true
                        // before the reconnect request.
                        saveLastConnectedStatus();

                        requestPlayerUrl();
                    }

                    FileLogger.write("IT", FileLogger.getClassMethodName(logTag, Thread.currentThread()), "retryRun", "end", ""+curRetryTime);
                    break;
            }
        }
    };

    public void saveLastConnectedStatus(boolean isConnected) {

        pttInfo.lastConnectedStatus = true;
        savePTTInfo();
    }

    /**
     * Saves true when the player is running or a retry series is in progress, and false otherwise.
     */
    public void saveLastConnectedStatus() {

        Logger.debug(getClass().getSimpleName(), "saveLastConnectedStatus playerIsStarted="+playerIsStarted + ", curRetryTime="+curRetryTime);

        pttInfo.lastConnectedStatus = (playerIsStarted || isRetry() ? true : false);
        savePTTInfo();
    }

    /**
     * Cancels the pending attempt and restores the starting delay and a zero start time, which
     * isRetry reads as not retrying.
     */
    public void retryHandlerStop() {
        Logger.debug(getClass().getSimpleName(), "retryHandlerStop curRetryTime="+curRetryTime + ", retryStartTime="+retryStartTime);

        retryHandler.removeMessages(MSG_RETRY);

        curRetryTime = START_RETRY_TIME;
        retryStartTime = 0;
        retryTimerRunning = false;

        sendConnectionRetryMessage();
    }

    /**
     * Fills a pooled Message with the code, both ints and the object, then hands it to the player
     * handler with the given delay. Before create sets playerHandler, nothing is sent.
     */
    public void sendMessagePlayerHandler(int what, int arg1, int arg2, Object obj, int delayMilliSec) {
        Logger.debug(getClass().getSimpleName(), "sendPlayerHandlerMessage playerHandler="+playerHandler);

        if(playerHandler != null) {

            Message msg = Message.obtain();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;
            playerHandler.sendMessagePlayerHandler(msg, delayMilliSec);
        }
    }

    /**
     * Both two-argument forms send with a delay of 0 and zero int arguments.
     */
    public void sendMessagePlayerHandler(int what, Object obj) {
        sendMessagePlayerHandler(what, 0, 0, obj, 0);
    }

    public void sendMessagePlayerHandlerNoDelay(int what, Object obj) {
        sendMessagePlayerHandler(what, 0, 0, obj, 0);
    }

    /**
     * Reads only the channel status, not the group one. From 1700 it sends a normal lock; from
     * 1702 with the emergency flag and leader "yes" it sends an emergency lock; any other status
     * returns false. requestRockReady runs first when the service exists.
     */
    public boolean requestChannelLock(String location) {

        boolean result = false;
        int playerLockStatus = 0;

        if(player != null && player.playerController != null && serverInfo != null) {

            playerLockStatus = player.playerController.getChannelLockStatus();

            Logger.debug(getClass().getSimpleName(), "requestChannelLock lockStatus="+playerLockStatus + ", serverInfoPacket="+serverInfo);
            FileLogger.write("IT", FileLogger.getClassMethodName(logTag, Thread.currentThread()), "PTTPlayer.getChannelLockStatus() lockStatus="+playerLockStatus + ", serverInfoPacket="+serverInfo);

            //停止中ならロックする
            if(1700 == playerLockStatus) {

                if(PlayerService.instance != null) PlayerService.instance.requestRockReady();
                result = player.requestChannelLock(serverInfo.userId, getUserName(), location, "");

            }
            //緊急発信中で通話者、リーダを含むならロックする
            else if(1702 == playerLockStatus && PlayerService.emergencyLockFlag && channelInfo != null && channelInfo.leader.equals("yes")) {

                if(PlayerService.instance != null) PlayerService.instance.requestRockReady();
                result = player.requestEmergencyLock(serverInfo.userId, getUserName(), location, "");
            }
        }

        FileLogger.write("IT", FileLogger.getClassMethodName(logTag, Thread.currentThread()), "PTTPlayer.requestEmergencyLock() result= "+String.valueOf(result));

        return result;
    }

    /**
     * Sends an unlock only from the channel locked codes 1703 or 1701; any other status, or a
     * missing player, controller or server info, returns false.
     */
    public boolean requestChannelUnlock() {

        boolean result = false;
        int playerLockStatus = 0;

        if(player != null && player.playerController != null && serverInfo != null) {

            playerLockStatus = player.playerController.getChannelLockStatus();

            Logger.debug(getClass().getSimpleName(), "requestChannelUnlock lockStatus=" + playerLockStatus + ", serverInfoPacket=" + serverInfo);
            FileLogger.write("IT", FileLogger.getClassMethodName(logTag, Thread.currentThread()), "PTTPlayer.getChannelLockStatus()", "lockStatus=" + playerLockStatus + ", serverInfoPacket=" + serverInfo);

            //ロック中はアンロックする
            if(1703 == playerLockStatus || 1701 == playerLockStatus) {

                result = player.requestChannelUnlock(serverInfo.userId, getUserName());
            }
        }

        FileLogger.write("IT", FileLogger.getClassMethodName(logTag, Thread.currentThread()), "PTTPlayer.requestChannelUnlock()", "result="+String.valueOf(result));

        return result;
    }

    /**
     * Locks the group only from the group unlocked code 1705, after requestRockReady when the
     * service exists.
     */
    public boolean requestGroupChannelLock(String location) {

        boolean result = false;
        int playerGroupLockStatus = 0;

        if(player != null && player.playerController != null && serverInfo != null) {

            playerGroupLockStatus = player.playerController.getGroupLockStatus();

            Logger.debug(getClass().getSimpleName(), "requestGroupChannelLock lockStatus=" + playerGroupLockStatus + ", serverInfoPacket=" + serverInfo);

            //停止中ならロックする
            if(1705 == playerGroupLockStatus) {

                if(PlayerService.instance != null) PlayerService.instance.requestRockReady();
                result =  player.lockGroup(serverInfo.userId, getUserName(), location, "", 0);

            }
        }

        FileLogger.write("IT", FileLogger.getClassMethodName(logTag, Thread.currentThread()), "PTTPlayer.lockGroup()", "result="+result);

        return result;
    }

    /**
     * Unlocks the group only from the group locked codes 1708 or 1706.
     */
    public boolean requestGroupChannelUnlock() {

        boolean result = false;
        int playerGroupLockStatus = 0;

        if(player != null && player.playerController != null && serverInfo != null) {

            playerGroupLockStatus = player.playerController.getGroupLockStatus();

            Logger.debug(getClass().getSimpleName(), "requestGroupChannelUnlock lockStatus=" + playerGroupLockStatus + ", serverInfoPacket=" + serverInfo);

            //ロック中ならアンロックする
            if(1708 == playerGroupLockStatus || 1706 == playerGroupLockStatus) {

                result = player.unlockGroup(serverInfo.userId, getUserName());

            }
        }

        FileLogger.write("IT", FileLogger.getClassMethodName(logTag, Thread.currentThread()), "PPTPlayer.unlockGroup(): ", "result="+result);

        return result;
    }

    /**
     * Called when a retry series starts, when it stops and when each MSG_RETRY fires, so anything
     * added here runs at each of those points.
     */
    public void sendConnectionRetryMessage() {
        // ここでは何もしない
    }
}
