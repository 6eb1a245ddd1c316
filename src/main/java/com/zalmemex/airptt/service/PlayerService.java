/*
 * Runs the long-lived foreground service behind the push-to-talk client. It owns the ongoing
 * notification and routes audio between speaker, wired headset and Bluetooth SCO. It reacts to
 * phone calls, headset plugging and Bluetooth PTT buttons, and it receives the callbacks that
 * PTTContext players invoke when a channel starts, stops, is locked, unlocked, joined or left, or
 * gets chat and custom packets. onCreate must run first, because it sets the static instance and
 * audioManager, the chat database, the date formats and contentIntent that many other methods
 * read. System events arrive as numbered messages on serviceHandler, which passes them to
 * PTTContextManager, PTTBluetoothManager, PTTAudioManager and, when it exists, the NewWalkieTalkie
 * UI. Settings, login fields and badge counts live in static fields that are mirrored to the
 * WalkieTalkie_DATA shared preferences through the load and save helpers.
 */
package com.zalmemex.airptt.service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.zalmemex.airptt.activity.ActivityUtil;
import com.zalmemex.airptt.activity.IntroActivity;
import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.activity.RootActivityManager;
import com.zalmemex.airptt.audio.PTTAudioManager;
import com.zalmemex.airptt.audio.PTTBeepManager;
import com.zalmemex.airptt.bluetooth.OnPTTBluetoothListener;
import com.zalmemex.airptt.bluetooth.PTTBTHeadsetManager;
import com.zalmemex.airptt.bluetooth.PTTBluetoothManager;
import com.zalmemex.airptt.br.DisplayStateListener;
import com.zalmemex.airptt.br.IdleStateListener;
import com.zalmemex.airptt.br.MediaButtonReceiver;
import com.zalmemex.airptt.br.NetworkEventListner;
import com.zalmemex.airptt.br.SystemEventListner;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.core.PTTContext;
import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.core.PTTKeyEvent;
import com.zalmemex.airptt.core.PTTWakeLockManager;
import com.zalmemex.airptt.db.ChatDBHelper;
import com.zalmemex.airptt.db.PTTDBHelper;
import com.zalmemex.airptt.location.PTTLocationManager;
import com.zalmemex.airptt.member.MemberInfo;
import com.zalmemex.airptt.member.MemberInfoList;
import com.zalmemex.airptt.packet.ProvisionInfoPacket;
import com.zalmemex.airptt.packet.StmChannelConfig;
import com.zalmemex.airptt.popup.BluetoothSetting;
import com.zalmemex.airptt.popup.CommonPopup;
import com.zalmemex.airptt.statistics.IconBadgeManager;
import com.zalmemex.airptt.util.CommonUtil;
import com.zalmemex.airptt.util.DateUtil;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.airptt.util.FileUtil;
import com.zalmemex.airptt.util.LocaleHelper;
import com.zalmemex.airptt.util.PTTUncaughtExceptionHandler;
import com.zalmemex.airptt.util.PermissionUtil;
import com.zalmemex.airptt.util.RegistKyoceraPTT;
import com.zalmemex.airptt.util.SystemInfo;
import com.zalmemex.airptt.video.VideoPTTManager;
import com.zalmemex.tblock.android.util.Logger;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import jp.co.nesic.skytransceiver2.R;

/**
 * Implements OnPTTBluetoothListener so PTTBluetoothManager reports Bluetooth PTT button presses
 * and connection changes here; onCreate registers the service as its own ComponentCallbacks2, and
 * onDestroy removes that registration.
 */
public class PlayerService extends Service implements ComponentCallbacks2, OnPTTBluetoothListener {
    private static final String className = "PlayerService";
    /**
     * Message codes shared with other classes. serviceHandler handles MSG_PLAYER_CALL_FUNCTION,
     * MSG_NOTI_NOTICKER and MSG_UNLOCKED_DELAYED, MSG_NOTI rides on the notification's launch
     * intent, and the MSG_CALL_STATE_* values are what phoneStateListener hands to
     * NewWalkieTalkie.callStateChanged.
     */
    public static final int MSG_PLAYER_START = 9000;
    public static final int MSG_PLAYER_STOP = 9001;
    public static final int MSG_PLAYER_INIT = 9002;
    public static final int MSG_REQUEST_CHANNLE_LOCK = 9003;
    public static final int MSG_REQUEST_CHANNLE_UNLOCK = 9004;
    public static final int MSG_PLAYER_SENDMESSAGE = 9005;
    public static final int MSG_PLAYER_CALL_FUNCTION = 9006;
    public static final int MSG_SET_UIMESSAGE_HANDLER = 9010;
    public static final int MSG_NOTI = 9030;
    public static final int MSG_NOTI_CANCEL = 9031;
    public static final int MSG_NOTI_NOTICKER = 9032;
    public static final int MSG_UNLOCKED_DELAYED = 9050;
    public static final int MSG_RESPONSE_INIT = 9100;
    public static final int MSG_RESPONSE_NOTI_CANCEL = 9101;
    public static final int MSG_RESPONSE_SEND_MESSAGE = 9102;
    public static final int MSG_RESPONSE_RECV_MESSAGE = 9103;
    public static final int MSG_UPDATE_MEMBERLIST = 9110;
    public static final int MSG_CALL_STATE_IDLE = 9040;
    public static final int MSG_CALL_STATE_OFFHOOK = 9041;
    public static final int MSG_CALL_STATE_RINGING = 9402;

    /**
     * Raw audio format constants: 16-bit mono at 8000 Hz, which is 8000 × 2 bytes = 16000 bytes
     * for each second of PCM.
     */
    public static final int BIT_PER_SAMPLE = 16;
    public static final int CHANNEL = 1;
    public static final int SOUND_SAMPLERATE = 8000;

    public static final int WTAUDIOCAPTURE_RAW_DATA_START = 900;
    public static final int WTAUDIOCAPTURE_RAW_DATA = 901;
    public static final int WTAUDIOCAPTURE_RAW_DATA_END = 902;

    /**
     * Schema versions passed to ChatDBHelper.getInstance and PTTDBHelper.getInstance; onCreate and
     * the delete helpers pass these same values.
     */
    public static final int CHAT_DB_VERSION = 6;
    public static final int PTT_DB_VERSION = 7;

    /**
     * Extra key set on the notification's launch intent, with the value MSG_NOTI.
     */
    public static final String INTENT_NOTI = "INTENT_NOTI";

    /**
     * Set in onCreate and null until then; static helpers such as setCurrentPTTContext,
     * clearAllData and the handler cases reach the live service through it.
     */
    public static PlayerService instance;
    PendingIntent contentIntent;
    /**
     * Notification ids passed to startForeground and notify. NOTI_PTT carries channel status and
     * NOTI_BLE carries Bluetooth button status; posting again with the same id replaces the shown
     * notification.
     */
    public static final int NOTI_PTT = 100;
    public static final int NOTI_BLE = 101;
    public static final int NOTI_BADGE = 102;
    /**
     * Read flags stored with each chat row: playerMessage stores NOT_READ_CHAT for messages that
     * raise the badge and READ_CHAT otherwise, and join and leave records are always READ_CHAT.
     */
    public static final int NOT_READ_CHAT = 0;
    public static final int READ_CHAT = 1;
    /**
     * pttBadge is computed from the PTT database in onCreate and zeroed by clearAllData; chatBadge
     * is capped at 99 by playerMessage and persisted under the chatBadge preference key.
     */
    public static int pttBadge;
    public static int chatBadge;
    /**
     * On Android O and later updateNotification picks the badge channel only while this is
     * non-zero.
     */
    public static int osBadgeCount = 0;
    public static String storage_path = "";
    public static String lang = "";
    public static int pttButtonType;
    public static int afterbootFirstExe;

    /**
     * Values for pttButtonType. In TOGGLE mode onButtonPress does nothing and onButtonRelease
     * toggles the lock; in every other mode a press locks and a release unlocks.
     */
    public static final int PTT_BUTTON_LOCK_TYPE_AUTO = 0;
    public static final int PTT_BUTTON_LOCK_TYPE_PRESS_AND_HOLD = 1;
    public static final int PTT_BUTTON_LOCK_TYPE_TOGGLE = 2;

    private Bitmap largeIcon;

    /**
     * Location baseline and throttle used by getCurrentSendLocationInfo: the last sent
     * coordinates, movement thresholds in meters, a 55000 ms minimum interval, and the last send
     * time in milliseconds, where 0 means send at the next chance. The GPS on and off messages,
     * playerStarted and playerStopted reset the baseline and time.
     */
    public double dStartLati = 0.0;
    public double dStartLongi = 0.0;
    public boolean bLocationSwitch = false;
    public int nGPSRange = 500;
    public int nNetworkRange = 500;
    public int nTimerInterval = 55000;
    public long locationSentTime = 0;

    /**
     * Settings flags that onCreate loads from preferences (keys such as autoForeground,
     * GROUP_ENABLE and FRONT_PLAY) and clearAllData returns to defaults; the initial values here
     * only hold until onCreate runs.
     */
    public static boolean isAutoForeground;
    public static boolean isPTTKeySettingOn;
    public static boolean isGroupAutoEnable = true;
    public static boolean isALLPlay = true;
    public static boolean vibratorFlag;
    public static boolean emergencyLockFlag = true;
    public static boolean multiChannelFlag;
    public static boolean isSilentReconnect = true;
    public static boolean isEarPhonePressHold;
    public static boolean bootMode = true;

    /**
     * isScoStoppedByCall is set when a call starts while SCO audio is on, so the delayed hang-up
     * message 11100 knows to restore speaker or SCO routing. isSpeakerOn is the user's speaker
     * preference, loaded from PTTAudioManager in onCreate.
     */
    public static boolean isScoStoppedByCall;
    public static boolean isSpeakerOn = true;
    /**
     * Assigned in onCreate. Static audio helpers such as setCommunicationAudioModeChange
     * dereference it, so they must not run before the service has been created.
     */
    static AudioManager audioManager;

    /**
     * clearAllData calls this after it resets settings; here it only writes a debug line.
     */
    public void loadInitData() {
        Logger.debug(getClass().getSimpleName(), "loadInitData");
    }

    public static long maxStorageVal;
    public static final boolean ONLY_SERVER_MODE_SERVER = true;
    public static boolean appIsDebugMode;
    public static boolean bLocationHighAccuracy;
    public static boolean isGpsOn;
    public static boolean isShowTutorailLockInfo = true;

    /**
     * Login form values. loadRequestLoginInfo fills them from the tmp_* preference keys and
     * saveRequestLoginInfo writes them back; requestUserPwdHashed holds whatever is stored under
     * tmp_userPasswd.
     */
    public static String requestUserDomain = "";
    public static boolean isRequestLogin;
    public static String requestUserId = "";

    public static boolean requestUserIdSaved = true;

    public static String requestUserIp = "";
    public static String requestUserPort = "";
    public static boolean requestUserPwSaved;
    public static boolean requestIsAutoLogin;
    public static String requestUserPwdHashed = "";

    /**
     * Built once when the class loads, from the external storage root and
     * wtConst.ROOT_DIRECT_NAME; clearAllData deletes the title and app logo files under this
     * directory.
     */
    public static final String DIR_UUID = Environment.getExternalStorageDirectory().toString() + "/" + wtConst.ROOT_DIRECT_NAME + "_UUID";

    /**
     * When non-empty, serviceLogout sends this value as the AIRPTTLOGOUT extra of a logout
     * broadcast.
     */
    public static String strLauncherOTP = "";
    public static boolean isMute;
    /**
     * True from ringing or off-hook until the phone goes idle. While it is set, communication
     * audio mode is not applied, setAudioManagerSpeakerChange does not turn the speaker on, and
     * playerStarted mutes the player instead of restoring the volume.
     */
    public static boolean isCalling;
    public static boolean currentChannelChatViewing = true;
    public static boolean channelAlarmMode = false;
    public static String phoneNumber = "";
    public static String networkType = "";
    public static String carrierName = "";
    public static boolean isBleNoti;
    /**
     * Press state of the wired media button. Message 106 toggles it for each event in
     * press-and-hold mode and forces it true otherwise; plugging in a headset clears it.
     */
    public static boolean isMediaButtonPress = false;

    // returns true if at least one of the user's channels is connected
    public static boolean isPTTStarted() {
        // Returns false when the manager singleton is null or when no context in its list has a
        // started player.
        if (PTTContextManager.getInstance() != null) {
            for (PTTContext context : PTTContextManager.getInstance().getPTTContextList()) {
                if (context.playerIsStarted)
                    return true;
            }
        }
        return false;
    }

    public static void setCurrentPTTContext(PTTContext ctx) {
        // Does nothing until onCreate has set instance. clearAllData and serviceLogout call this
        // so the service follows PTTContextManager's current context after contexts are cleared.
        if (PlayerService.instance != null) {
            PlayerService.instance.currentPttContext = ctx;
        }
    }

    /**
     * Sixty seconds, used both as the delay before message 18 sends the UI to the back and as the
     * quiet period for lock beeps from the analog locker.
     */
    final int lockTimeoutMs = 60 * 1000;
    /**
     * Locker id that playerLock treats as the analog relay; playerUnlock compares against the same
     * literal.
     */
    private final String analogLockerId = "*Analog";
    /**
     * Time of the last unlock, or of the first analog lock while still 0; playerLock measures the
     * analog quiet period from it.
     */
    private long lastLockTime = 0;

    /**
     * Builds the ongoing notification that carries a count. On O and later it creates the
     * low-importance badge channel with badges shown and sets the number to osBadgeCount; the
     * older builders show pttBadge instead. createNotificationChannel with an id that already
     * exists does not reset the user's channel settings, so calling it on every update is allowed.
     */
    private Notification createBadgeNotification(String str) {
        Notification noti = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String _id = "noti_channel_badge";
            String _name = "noti_channel_badge";

            NotificationChannel mChannel = new NotificationChannel(_id, _name, NotificationManager.IMPORTANCE_LOW);

            mChannel.setDescription("channel description");
            mChannel.enableLights(true);
            // Vibration is enabled with a one-element pattern of 0 ms, which gives a vibration of
            // zero length.
            mChannel.setVibrationPattern(new long[]{0});
            mChannel.enableVibration(true);
            mChannel.setShowBadge(true);

            // The manager may still be null on first use, so it is fetched before the channel is
            // created.
            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            mNotificationManager.createNotificationChannel(mChannel);

            noti = new NotificationCompat.Builder(this, _id)
                    .setContentTitle(getString(R.string.noti_title))
                    .setContentText(str)
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.airptt_icon_small)
                    .setNumber(osBadgeCount)
                    .setLargeIcon(largeIcon)
                    .setTicker(str)
                    .setChannelId(_id)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setVibrate(new long[]{0})
                    .build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            // Jelly Bean up to Nougat have no channels, so the count comes from pttBadge and
            // build() is available.
            noti = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.noti_title))
                    .setContentText(str)
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.airptt_icon_small)
                    .setNumber(pttBadge)
                    .setLargeIcon(largeIcon)
                    .setTicker(str)
                    .build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // Honeycomb up to Ice Cream Sandwich lack build(), so getNotification() is used and
            // the ticker text is also set directly on the result.
            noti = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.noti_title))
                    .setContentText(str)
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.airptt_icon_small)
                    .setNumber(pttBadge)
                    .setLargeIcon(largeIcon)
                    .setTicker(str)
                    .getNotification();

            noti.tickerText = str;
        }

        // Replaces the flags with FLAG_ONGOING_EVENT, so the notification stays until the app
        // removes it rather than being swiped away.
        noti.flags = Notification.FLAG_ONGOING_EVENT;

        return noti;
    }

    /**
     * Same as createBadgeNotification, except that on O and later it uses a separate channel with
     * badges hidden and sets no number. updateNotification relies on this to clear the launcher
     * badge when osBadgeCount is 0.
     */
    private Notification createGoneBadgeNotification(String str) {
        Notification noti = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String _id = "noti_channel_gone_badge";
            String _name = "noti_channel_gone_badge";

            NotificationChannel mChannel = new NotificationChannel(_id, _name, NotificationManager.IMPORTANCE_LOW);

            mChannel.setDescription("channel description");
            mChannel.enableLights(true);
            mChannel.setVibrationPattern(new long[]{0});
            mChannel.enableVibration(true);
            mChannel.setShowBadge(false);

            // This path is the first to run, from onCreate through startForegroundNotification,
            // when mNotificationManager has not been set yet.
            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            mNotificationManager.createNotificationChannel(mChannel);

            noti = new NotificationCompat.Builder(this, _id)
                    .setContentTitle(getString(R.string.noti_title))
                    .setContentText(str)
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.airptt_icon_small)
                    .setLargeIcon(largeIcon)
                    .setTicker(str)
                    .setChannelId(_id)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setVibrate(new long[]{0})
                    .build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            noti = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.noti_title))
                    .setContentText(str)
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.airptt_icon_small)
                    .setNumber(pttBadge)
                    .setLargeIcon(largeIcon)
                    .setTicker(str)
                    .build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            noti = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.noti_title))
                    .setContentText(str)
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.airptt_icon_small)
                    .setNumber(pttBadge)
                    .setLargeIcon(largeIcon)
                    .setTicker(str)
                    .getNotification();

            noti.tickerText = str;
        }

        noti.flags = Notification.FLAG_ONGOING_EVENT;

        return noti;
    }

    /**
     * Promotes the service to the foreground with a badge-free notification. notiType is both the
     * notification id and the text choice: NOTI_PTT shows the disconnected text, any other id the
     * Bluetooth-not-connected text. onCreate calls this after contentIntent is assigned, so
     * tapping the notification opens NewWalkieTalkie.
     */
    private void startForegroundNotification(int notiType) {
        String contentText = getString(notiType == NOTI_PTT ? R.string.noti_disconnected : R.string.alert_bluetooth_not_connected);

        Notification notification = createGoneBadgeNotification(contentText);
        Logger.debug(getClass().getSimpleName(), "startForeground_notification : " + notification + " NotiType : " + notiType);

        if (notification != null) startForeground(notiType, notification);
    }

    /**
     * Posts or replaces the notification with id notiType. Example: on O with osBadgeCount 0 the
     * gone-badge channel is used; with osBadgeCount 3 the badge channel shows the number 3.
     * Posting again with NOTI_PTT updates the foreground notification in place.
     */
    public void updateNotification(String str, int notiType) {
        Notification notification = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && osBadgeCount == 0) {
            notification = createGoneBadgeNotification(str);
        } else notification = createBadgeNotification(str);

        Logger.debug(getClass().getSimpleName(), "updateNotification_notification : " + notification + " notiType : " + notiType);

        if (notification != null) {
            mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(notiType, notification);
        }
    }

    public void cancelNotification(int notiType) {
        // stopForeground(true) takes the service out of the foreground state and removes its
        // notification; the flag records that this happened.
        notificationCancelled = true;
        stopForeground(true);
    }

    /**
     * Picks the lock beep by who holds the lock. With a group channel connected, the own login id
     * or the group partner's id gives group_locked_song and anyone else gives
     * lock_by_someone_song; without a group channel, only the own login id gives lock_by_me_song.
     * Example: group connected and userId equal to getGroupChannelUserID → group_locked_song.
     * userId must be non-null.
     */
    public PTTBeepManager.BEEP_TYPE getLockSoundID(PTTContext context, String userId) {
        if (context.getGroupChannel().isGroupChannelConnected()) {// 그룹채널에 의한 락인경우

            if (userId.equals(context.getServerInfo().userId) || userId.equals(context.getGroupChannel().getGroupChannelUserID()))// 자기
                return PTTBeepManager.BEEP_TYPE.group_locked_song;
            else
                return PTTBeepManager.BEEP_TYPE.lock_by_someone_song;
        } else {
            if (userId.equals(context.getServerInfo().userId)) {// 자기
                return PTTBeepManager.BEEP_TYPE.lock_by_me_song;
            } else {
                return PTTBeepManager.BEEP_TYPE.lock_by_someone_song;
            }
        }
    }

    /**
     * group_unlocked_song only when a group channel is connected and the unlocker is self or the
     * group partner; every other case, a self unlock outside a group included, plays unlock_song.
     */
    public PTTBeepManager.BEEP_TYPE getUnLockSoundID(PTTContext context, String userId) {
        if (context.getGroupChannel().isGroupChannelConnected()// 그룹채널에 의한 락인경우
                && (userId.equals(context.getServerInfo().userId) || userId.equals(context.getGroupChannel().getGroupChannelUserID()))) {// 자기
            return PTTBeepManager.BEEP_TYPE.group_unlocked_song;
        } else {
            return PTTBeepManager.BEEP_TYPE.unlock_song;
        }
    }

    /**
     * Plays on currentPttContext, so the beep follows whichever context was last set through
     * setCurrentPTTContext, onCreate or onStartCommand; playGroupEnd below does the same.
     */
    public void playGroupStart() {
        PTTBeepManager.getInstance().play(PTTBeepManager.BEEP_TYPE.group_start_song, true, currentPttContext);
    }

    public void playGroupEnd() {
        PTTBeepManager.getInstance().play(PTTBeepManager.BEEP_TYPE.group_end_song, true, currentPttContext);
    }

    /**
     * Created with the no-argument Handler constructor while the service object is constructed, so
     * messages run on that thread's looper, which for a Service is the main thread. Other
     * components post numeric codes to it directly or through sendMessageServiceHandler, and this
     * switch passes each one on. Cases that use currentPttContext without a null check expect
     * onCreate to have set it.
     */
    public Handler serviceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.debug(className, "handleMessage msg=" + msg);

            switch (msg.what) {

                case 18: { // locked while the screen is locked
                    // playerLock queues this code lockTimeoutMs after starting IntroActivity over
                    // the lock screen; when it fires, the walkie-talkie task is sent to the
                    // background if that activity exists.
                    Logger.debug(className, "LOCKED_IN_SCREEN_LOCK");
                    if (NewWalkieTalkie.instance != null) {
                        NewWalkieTalkie.instance.moveTaskToBack(true);
                    }
                    break;
                }

                case 104: { // TOT timeout
                    // The TOT timeout asks the current context to toggle its lock with lock type 1
                    // and code 104; it is ignored while there is no current context.
                    if (currentPttContext == null)
                        break;
                    currentPttContext.sendChannelLockOrUnlock(1, 104);
                    break;
                }

                case 114: {
                    if (currentPttContext == null)
                        break;
                    // arg1 of 0 or 2 re-initialises the beep player for the current context before
                    // the speaker button is refreshed; any other arg1 only refreshes the button.
                    if (2 == msg.arg1 || msg.arg1 == 0)
                        PTTBeepManager.getInstance().initBeep(currentPttContext);
                    if (NewWalkieTalkie.instance != null) {
                        NewWalkieTalkie.instance.setUISpeakerButtonUpdate();
                    }
                    break;
                }

                case 300: { // device shutdown
                    // Leaves every channel through PTTContextManager before the device powers off.
                    FileLogger.write("OS", "DEVICE_SHUTDOWN", "PlayerService device shutdown");
                    PTTContextManager.getInstance().requestLeaveAll();
                    break;
                }

                case MSG_PLAYER_CALL_FUNCTION: {
                    Logger.debug(className, "MSG_PLAYER_CALL_FUNCTION");
                    // msg.obj must be a Bundle holding BUNDLE_FUNCTION_NAME and
                    // BUNDLE_FUNCTION_VALUE. A wrong type, a null current context or a null player
                    // throws inside the try and is only printed, so the call is dropped.
                    try {
                        Bundle data = (Bundle) msg.obj;
                        String functionName = data.getString("BUNDLE_FUNCTION_NAME");
                        String functionValue = data.getString("BUNDLE_FUNCTION_VALUE");
                        currentPttContext.player.sendCallFunction(currentPttContext, functionName, functionValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case MSG_NOTI_NOTICKER: {
                    Logger.debug(className, "MSG_NOTI_NOTICKER");
                    // msg.obj must be a String; it becomes the text of the PTT notification.
                    String contentText = (String) msg.obj;
                    updateNotification(contentText, NOTI_PTT);
                    break;
                }

                case MSG_UNLOCKED_DELAYED: {
                    // When this runs, Bluetooth speaker output is switched off only if no player
                    // channel is locked at that moment, so a lock taken in between keeps the
                    // Bluetooth route.
                    if (!PTTContextManager.getInstance().isPlayerChannelLockedStatus()) {
                        PTTBluetoothManager.getInstance().bluetoothSpeakerOff();
                    }
                    break;
                }

                case 102: { // bluetooth SCO state
                    // The message data carries EXTRA_SCO_AUDIO_STATE. When SCO has just connected
                    // while the user prefers the speaker and SCO is on, the preference is saved
                    // and speakerphone is turned on for the audio manager and for all players. The
                    // UI gets code 102 whatever the state.
                    Logger.debug(className,
                            "BT_DEVICE_SCO_STATE isSpeakerOn : " + isSpeakerOn + " audioManager sco : " + audioManager.isBluetoothScoOn());

                    Bundle extras = msg.getData();
                    if (extras != null) {
                        int audioState = extras.getInt(AudioManager.EXTRA_SCO_AUDIO_STATE);
                        Logger.debug(className, "BT_DEVICE_SCO_STATE audio_state=" + audioState);
                        if (audioState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                            if (isSpeakerOn && audioManager.isBluetoothScoOn()) {
                                PTTAudioManager.getInstance().saveSpeakerState(true);
                                PTTAudioManager.getInstance().setSpeakerphoneOn(true);
                                PTTContextManager.getInstance().setPlayerSpeakerPhoneAll(true);
                            }
                        }
                    }

                    PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(102);
                    break;
                }
                case 108: { // ACL connected
                    // msg.obj must be the BluetoothDevice whose ACL link came up;
                    // PTTBluetoothManager decides what the new link means. Case 109 passes the
                    // disconnect the same way.
                    Logger.debug(className, "ACL_CONNECTED msg.obj=" + msg.obj);
                    PTTBluetoothManager.getInstance().onReceivedBluetoothACLConnected(instance, (BluetoothDevice) msg.obj);
                    break;
                }
                case 109: { // ACL disconnected
                    Logger.debug(className, "ACL_DISCONNECTED msg.obj=" + msg.obj);
                    PTTBluetoothManager.getInstance().onReceivedBluetoothACLDisconnected(instance, (BluetoothDevice) msg.obj);
                    break;
                }
                case 11110: { // connection retry changed

                    // Refreshes the notification and the UI when a context starts or stops
                    // retrying; getChannelNameString shows the connecting text while isRetry() is
                    // true. currentPttContext must be non-null here.
                    Logger.debug(className, "CONNECTION_RETRY_CHANGED pttContext.isRetry()=" + currentPttContext.isRetry() + ", pttContext.isRetryTimerRuning()=" +
                            currentPttContext.isRetryTimerRuning());

                    String contentText = getChannelNameString(instance, currentPttContext);
                    updateNotification(contentText, NOTI_PTT);

                    if (NewWalkieTalkie.instance != null) {
                        NewWalkieTalkie.instance.setUIDisplayAndButton(currentPttContext);
                    }
                    break;
                }
                case 11100: { // call hang up

                    // Queued 3000 ms after the call goes idle. If the call stopped SCO: with the
                    // speaker preferred and no wired headset, speakerphone comes back and SCO is
                    // stopped; otherwise, when no call is active, SCO restarts for a connected
                    // Bluetooth headset. Without the flag only the speaker preference is
                    // reapplied. Clearing the flag first keeps a second hang-up message from
                    // repeating the SCO restore.
                    Logger.debug(className, "CALL_HANGUP isScoStoppedByCall : " + isScoStoppedByCall + ", PlayerService.isSpeakerOn=" + PlayerService.isSpeakerOn
                            + ", audioManager.isWiredHeadsetOn()=" + audioManager.isWiredHeadsetOn());
                    if (isScoStoppedByCall) {// SCO에 의한 스피커 비활성화

                        isScoStoppedByCall = false;

                        if (isSpeakerOn && !audioManager.isWiredHeadsetOn()) {// 스피커 모드 활성화
                            audioManager.setSpeakerphoneOn(true);

                            if (PTTBTHeadsetManager.getInstance().isHeadsetConnected(instance)) {
                                PTTBTHeadsetManager.getInstance().stopBluetoothSCO(audioManager);
                            }
                        } else if (!PTTAudioManager.getInstance().isCalling()) {// Call 이 아닐때
                            if (PTTBTHeadsetManager.getInstance().isHeadsetConnected(instance)) {// 블루투스가 연결되어 있을때
                                PTTBTHeadsetManager.getInstance().startBluetoothSCO(audioManager, instance);
                            }
                        }
                    } else {
                        if (isSpeakerOn && !audioManager.isWiredHeadsetOn()) {
                            audioManager.setSpeakerphoneOn(true);
                        }
                    }

                    PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(11100);
                    break;
                }
                case 201: { // GPS setting on
                    Logger.debug(className, "SETTINGS_GPS_ON");
                    // Zeroing locationSentTime and the baseline makes the next
                    // getCurrentSendLocationInfo call send a fix without waiting for the interval;
                    // the GPS off case below resets them the same way before disconnecting.
                    locationSentTime = 0;
                    dStartLati = 0.0;
                    dStartLongi = 0.0;
                    PTTLocationManager.getInstance().connectLocation();
                    break;
                }
                case 200: { // GPS setting off
                    Logger.debug(className, "SETTINGS_GPS_OFF");
                    locationSentTime = 0;
                    dStartLati = 0.0;
                    dStartLongi = 0.0;
                    PTTLocationManager.getInstance().disconnectLocation();
                    break;
                }
                case 106: { // media button

                    // In press-and-hold mode each event flips isMediaButtonPress, so events
                    // alternate between lock and unlock. Otherwise the flag is forced true and
                    // each event alternates by whether the channel is already locked from the
                    // media button. Example in press-and-hold mode: false → first event makes it
                    // true → lock; second event makes it false → unlock. currentPttContext must be
                    // set.
                    Logger.debug(className, "HEADSET_HOOK");

                    if (isEarPhonePressHold) isMediaButtonPress = !isMediaButtonPress;
                    else isMediaButtonPress = true;

                    // The key event arrives as the EXTRA_KEY_EVENT parcelable inside the message
                    // data.
                    KeyEvent event = msg.getData().getParcelable(Intent.EXTRA_KEY_EVENT);
                    int lockStatus = currentPttContext.getCurrentLockStatus();

                    Logger.debug(wtConst.TAGS, "HEADSET_HOOK" +
                            ", event.getAction - " + event.getAction() +
                            ", event.getKeyCode - " + event.getKeyCode() +
                            ", lockStatus=" + lockStatus +
                            ", isMediaButtonPress=" + isMediaButtonPress);

                    // Only hook, play and pause keys act, and all three lock under
                    // KEYCODE_HEADSETHOOK, which is one of the codes the headset-unplug handler
                    // releases.
                    if (KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode() || KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode() || KeyEvent.KEYCODE_MEDIA_PAUSE == event.getKeyCode()) {
                        if (!currentPttContext.isChannelLockedFromMediaButton() && isMediaButtonPress) {
                            FileLogger.write("ED", "EDWH_MediaBtnPressed");
                            currentPttContext.sendChannelLock(PTTContext.LOCK_TYPE_FROM_KEY, KeyEvent.KEYCODE_HEADSETHOOK);
                        } else {
                            FileLogger.write("ED", "EDWH_MediaBtnReleased");
                            currentPttContext.sendChannelUnLock(PTTContext.LOCK_TYPE_FROM_KEY, KeyEvent.KEYCODE_HEADSETHOOK);
                        }
                    }
                    break;
                }
                case 107: // ringer mode changed
                    // Reads the new ringer mode into PTTAudioManager, then refreshes the volume
                    // bar when the UI exists.
                    PTTAudioManager.getInstance().setRingerModeChanged();

                    if (NewWalkieTalkie.instance != null) {
                        NewWalkieTalkie.instance.setUISeekkBarUpdate();
                    }
                    break;
                case 999: // logout requested by the launcher (LauncherEventListner)
                    // Passes true through serviceLogout to NewWalkieTalkie.goLogout.
                    serviceLogout(true);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Changes the global audio mode only on devices that CommonUtil reports as communication-mode
     * devices. MODE_IN_COMMUNICATION is skipped during a phone call so the call's own mode is not
     * overwritten; any other mode is set whenever it differs from the current one. Example:
     * current mode NORMAL, request IN_COMMUNICATION, not calling → set; calling → left as is.
     */
    public static void setCommunicationAudioModeChange(int changingAudioMode) {
        if (CommonUtil.isAudioModeCommunicationModeDevice()) {

            FileLogger.write("OS", "AudioManager", "begin setCommunicationAudioModeChange"
                    , "isCalling=" + isCalling, "changingAudioMode=" + changingAudioMode, "current mode=" + audioManager.getMode());

            if (changingAudioMode == AudioManager.MODE_IN_COMMUNICATION) {
                if ((!isCalling) && (changingAudioMode != audioManager.getMode())) {
                    audioManager.setMode(changingAudioMode);
                }
            } else {
                if (changingAudioMode != audioManager.getMode()) {
                    audioManager.setMode(changingAudioMode);
                }
            }

            FileLogger.write("OS", "AudioManager", "end setCommunicationAudioModeChange", "current mode=" + audioManager.getMode());
        }
    }

    /**
     * Vibrates for 200 ms when vibration is enabled, then lets the UI show the lock-ready state.
     */
    public void requestRockReady() {
        if (vibratorFlag) vibrator.vibrate(200);

        if (NewWalkieTalkie.instance != null) {
            NewWalkieTalkie.instance.requestLockReadyUI();
        }
    }

    /**
     * Releases the current lock only when it came from a key and that key code is registered with
     * PTTKeyEvent, where getPTTKey returns above -1; locks from Bluetooth or other sources are
     * left alone.
     */
    public void definedRequestUnLock() {

        if (currentPttContext.getLockType() == PTTContext.LOCK_TYPE_FROM_KEY) {
            int lockCode = currentPttContext.getLastLockKeyCode();

            if ((-1 < PTTKeyEvent.getInstance().getPTTKey(lockCode))) {
                currentPttContext.sendChannelUnLock(PTTContext.LOCK_TYPE_FROM_KEY, lockCode);
            }

        }
    }

    /**
     * Posts an empty message with the given code to serviceHandler, so the work runs on the
     * handler's looper instead of the caller's thread.
     */
    public void sendMessageServiceHandler(int message) {
        serviceHandler.sendEmptyMessage(message);
    }

    /**
     * Shows the text only while bIsNotiShow is set and clears the flag after posting, so repeated
     * calls stay silent until something sets it again.
     */
    public void groupChannelNotify(String str) {
        if (currentPttContext.getGroupChannel().bIsNotiShow) {
            updateNotification(str, NOTI_PTT);
            currentPttContext.getGroupChannel().bIsNotiShow = false;
        }
    }

    public void pttChannelInfoUpdate() {
        // Puts the channel-update text into the PTT notification.
        String contentText = getResources().getString(R.string.remove_update_channel);
        updateNotification(contentText, NOTI_PTT);
    }

    public void updateChangeRingerMode() {
    }

    /**
     * True only when provisioning is present, its minAppVersion is higher than this app's version,
     * and upgrade is exactly "must". Example: app 1.2.0 with minAppVersion 1.3.0 and upgrade
     * "must" → true; any other upgrade value → false.
     */
    public boolean isMustAppUpgrade(StmChannelConfig stmChannelConfig) {

        if (stmChannelConfig != null && stmChannelConfig.provisionInfoPacket != null) {
            if (PlayerService.isNeedUpgrade(PlayerService.this, stmChannelConfig.provisionInfoPacket.minAppVersion) && stmChannelConfig.provisionInfoPacket.upgrade.equals("must"))
                return true;
            else return false;
        } else {
            return false;
        }
    }

    /**
     * Reads the app's own version from the app_version string resource and is true when
     * minAppVersion is strictly higher; a malformed version gives false.
     */
    public static boolean isNeedUpgrade(Context ctx, String minAppVersion) {

        String pkgVersion = ctx.getString(R.string.app_version);
        return isVersionHigher(pkgVersion, minAppVersion);
    }

    /**
     * True when the provisioned serverVersion is 1.4.0 or newer; a missing packet or version gives
     * false. Example: 1.4.0 → true, 1.3.9 → false.
     */
    public static boolean isSupportedDuplicateCheckServer(ProvisionInfoPacket provisionInfoPacket) {
        if (null != provisionInfoPacket && null != provisionInfoPacket.serverVersion) {
            return isVersionHigherOrEqual("1.4.0", provisionInfoPacket.serverVersion);
        }
        return false;
    }

    /**
     * Case-insensitive match against wtConst.SUPPORTED_LANGUAGES; a null language never matches,
     * because equalsIgnoreCase(null) is false.
     */
    public static boolean isSupportedLanguage(String language) {
        boolean supported = false;
        for (String supportedLanguage : wtConst.SUPPORTED_LANGUAGES) {
            if (supportedLanguage.equalsIgnoreCase(language)) {
                supported = true;
                break;
            }
        }
        return supported;
    }

    // true if str2 is a higher version than str1
    public static boolean isVersionHigher(String str1, String str2) {
        return isVersionHigherOrEqual(str1, str2, false);
    }

    // true if str2 is a higher or the same version as str1
    public static boolean isVersionHigherOrEqual(String str1, String str2) {
        return isVersionHigherOrEqual(str1, str2, true);
    }

    // compares "major.minor.patch" versions; true if str2 is higher than str1 (or equal, when isEqual)
    public static boolean isVersionHigherOrEqual(String str1, String str2, boolean isEqual) {

        // Compares only the first three dot-separated numbers, left to right. A larger str1 part
        // gives false without looking further. Fewer than three parts, or a part that is not a
        // number, leaves bRet false, and the parse exception is logged. Example: str1 1.4.0 and
        // str2 1.10.0 → majors equal, 4 < 10 → true; str1 2.0.0 and str2 1.9.9 → false.
        boolean bRet = false;

        try {

            String[] verToken = str1.split("\\.");

            if (verToken.length >= 3) {

                int v1_1 = Integer.parseInt(verToken[0]);
                int v1_2 = Integer.parseInt(verToken[1]);
                int v1_3 = Integer.parseInt(verToken[2]);

                verToken = str2.split("\\.");

                if (verToken.length >= 3) {

                    int v2_1 = Integer.parseInt(verToken[0]);
                    int v2_2 = Integer.parseInt(verToken[1]);
                    int v2_3 = Integer.parseInt(verToken[2]);

                    if (v1_1 < v2_1) bRet = true;
                    else if (v1_1 == v2_1) {
                        if (v1_2 < v2_2) bRet = true;
                        else if (v1_2 == v2_2) {
                            // The patch part decides only when major and minor are equal. Example:
                            // 1.4.0 against 1.4.0 is true with isEqual and false without it.
                            if (isEqual) {
                                if (v1_3 <= v2_3) bRet = true;
                            } else {
                                if (v1_3 < v2_3) bRet = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(PlayerService.class.getSimpleName(), "isVersionHigherOrEqual Exception", e);
        } finally {
            Logger.debug(PlayerService.class.getSimpleName(), "isVersionHigherOrEqual srcVersion=" + str1 + ", destVersion=" + str2 + ", result=" + bRet);
        }

        return bRet;
    }

    /**
     * On N and later the locale goes through LocaleHelper and all open activities are recreated to
     * pick it up; older releases change the default locale and update the application resources'
     * configuration in place.
     */
    public static void changeLanguage(String language, Context context) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleHelper.setLocale(language);
            RootActivityManager.allActivityRecreate();

        } else {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            context.getApplicationContext().getResources().updateConfiguration(config,
                    context.getResources().getDisplayMetrics());
        }
    }

    /**
     * Returns the app to its first-run state. Players are stopped and contexts cleared before the
     * current context is read again and pushed to the UI and the service, so both point at the
     * context that exists after the clear. Databases, history and the storage folder are removed
     * only when isRemoveDB is true. An exception is logged and skips the remaining steps, while
     * the end log in finally always runs.
     */
    public static void clearAllData(Context context, boolean isRemoveDB) {
        // 모든 정보를 초기화 해야 할 경우

        FileLogger.write("IT", FileLogger.getClassMethodName(className, Thread.currentThread()), "begin", "isRemoveDB = " + isRemoveDB);
        Logger.debug(PlayerService.class.getSimpleName(), "clearAllData context=" + context + ", isRemoveDB=" + isRemoveDB);
        try {
            PTTContextManager.getInstance().requestPlayerStopAll();
            PTTContextManager.getInstance().clearPTTContextInfoAll();
            PTTContext currentPTTContext = PTTContextManager.getInstance().getCurrentPTTContext();

            FileUtil.deleteFile(DIR_UUID + "/" + wtConst.TITLE_LOGO_NAME);
            FileUtil.deleteFile(DIR_UUID + "/" + wtConst.APP_LOGO_NAME);
            NewWalkieTalkie.setCurrentPTTContext(currentPTTContext);
            PlayerService.setCurrentPTTContext(currentPTTContext);

            // Mode 0 is MODE_PRIVATE. commit writes synchronously, so the cleared file is on disk
            // before the language is written back.
            SharedPreferences spf = context.getSharedPreferences("WalkieTalkie_DATA", 0);
            SharedPreferences.Editor editor = spf.edit();
            editor.clear();
            editor.commit();

            // The language is taken from the static field before the clear, because the preference
            // that held it has just been wiped.
            String priviousLanguge = PlayerService.lang;
            Logger.debug(context.getClass().getSimpleName(), "service languge : " + priviousLanguge);

            // Clear All 하면서 기존 언어를 보관하게 돼서 추가함.
            CommonPopup.saveLanguage(context, priviousLanguge);

            if (isRemoveDB) {
                // Each badge is zeroed together with its table so later badge updates count from
                // zero; chatBadge is also persisted, while pttBadge is recomputed from the
                // database in onCreate.
                deleteChatDB(context);
                chatBadge = 0;
                saveChatBadge(context, chatBadge);

                deletePttDB(context);
                pttBadge = 0;

                CommonUtil.deleteAllHistory(context);
                CommonUtil.deleteFolder(new File(PlayerService.storage_path));
            }

            // Static settings go back to their defaults in memory; the preferences that held them
            // were cleared above.
            isGpsOn = false;

            currentChannelChatViewing = true;

            requestUserIdSaved = true;
            requestUserPwSaved = false;
            requestIsAutoLogin = false;

            isAutoForeground = false;
            isPTTKeySettingOn = false;
            isSilentReconnect = true;
            isGroupAutoEnable = true;
            isALLPlay = true;
            vibratorFlag = true;
            multiChannelFlag = false;
            channelAlarmMode = false;
            isEarPhonePressHold = false;
            bootMode = true;

            NewWalkieTalkie.saveDataForamtVersion(context);

            if (NewWalkieTalkie.instance != null) {
                NewWalkieTalkie.instance.loadInitData();
            }

            // loadInitData runs on the UI and on the service only when each instance exists.
            if (PlayerService.instance != null) {
                PlayerService.instance.loadInitData();
            }

            IconBadgeManager.updateIconBadgeCount(true, instance, "");
        } catch (Exception e) {

            Logger.error(wtConst.TAGS, "clearAllData Exception", e);
        } finally {
            FileLogger.write("IT", FileLogger.getClassMethodName(className, Thread.currentThread()), "end", "isRemoveDB = " + isRemoveDB);
        }
    }

    /**
     * Deletes every row of the chat table, since a null where clause matches all rows; the table
     * and schema stay. deletePttDB below does the same for the ptt table.
     */
    public static void deleteChatDB(Context context) {
        Logger.debug(wtConst.TAGS, "deleteChatDB");
        ChatDBHelper.getInstance(context, CHAT_DB_VERSION).getWritableDatabase().delete("chat", null, null);
    }

    public static void deletePttDB(Context context) {
        Logger.debug(wtConst.TAGS, "deletePttDB");
        PTTDBHelper.getInstance(context, PTT_DB_VERSION).getWritableDatabase().delete("ptt", null, null);
    }

    /**
     * Status text for the notification and UI, checked in order: null context → not connected;
     * started player → channel name in the current language; retrying → connecting; anything else
     * → not connected.
     */
    public static String getChannelNameString(Context context, PTTContext pttContext) {
        String notConnected = context.getString(R.string.not_connected);

        if (pttContext == null) {
            return notConnected;
        }
        if (pttContext.playerIsStarted) {
            return NewWalkieTalkie.changeChannelNameByCurLang(pttContext.getChannelInfo(), context.getString(R.string.not_connected));
        }
        if (pttContext.isRetry()) {
            return context.getString(R.string.connecting_text);
        }
        return context.getString(R.string.not_connected);
    }

    /**
     * Fills the request* statics from preferences. The defaults make a first run remember the user
     * id but not the password or auto-login.
     */
    public static void loadRequestLoginInfo(Context context) {

        SharedPreferences spf = context.getSharedPreferences("WalkieTalkie_DATA", 0);

        isRequestLogin = spf.getBoolean("isRequestLogin", false);

        requestUserId = spf.getString("tmp_userId", "");
        requestUserPwdHashed = spf.getString("tmp_userPasswd", "");
        requestUserIp = spf.getString("tmp_userIP", "");
        requestUserPort = spf.getString("tmp_userPORT", "");
        requestUserIdSaved = spf.getBoolean("tmp_LOAD_LOGIN_SAVE_CHECK", true);
        requestUserPwSaved = spf.getBoolean("tmp_LOAD_LOGIN_PW_SAVE_CHECK", false);
        requestIsAutoLogin = spf.getBoolean("tmp_LOAD_LOGIN_AUTO_CHECK", false);

        Logger.debug(PlayerService.class.getSimpleName(), "loadRequestLoginInfo userId=" + requestUserId + ", userIp=" + requestUserIp + ", userPort=" + requestUserPort +
                ", isUserIdSaved=" + requestUserIdSaved + ", isAutoLogin=" + requestIsAutoLogin);
    }

    /**
     * isRequestLogin is written from the static field, not from a parameter. The id is stored
     * empty when isUserIdSaved is false, so a later load shows a blank id. commit writes
     * synchronously.
     */
    public static void saveRequestLoginInfo(Context context, String userId, String userPwd, String userIp, String userPort, boolean isUserIdSaved, boolean isUserPwSaved, boolean isAutoLogin) {
        Logger.debug(PlayerService.class.getSimpleName(), "saveRequestLoginInfo userId=" + userId + ", userIp=" + userIp + ", userPort=" + userPort +
                ", isUserIdSaved=" + isUserIdSaved + ", isAutoLogin=" + isAutoLogin);

        SharedPreferences spf = context.getSharedPreferences("WalkieTalkie_DATA", 0);
        SharedPreferences.Editor editor = spf.edit();

        editor.putBoolean("isRequestLogin", isRequestLogin);

        editor.putString("tmp_userId", isUserIdSaved ? userId : "");
        editor.putString("tmp_userPasswd", userPwd);
        editor.putString("tmp_userIP", userIp);
        editor.putString("tmp_userPORT", userPort);
        editor.putBoolean("tmp_LOAD_LOGIN_SAVE_CHECK", isUserIdSaved);
        editor.putBoolean("tmp_LOAD_LOGIN_PW_SAVE_CHECK", isUserPwSaved);
        editor.putBoolean("tmp_LOAD_LOGIN_AUTO_CHECK", isAutoLogin);

        editor.commit();

    }

    /**
     * Writes only the auto-login flag from requestIsAutoLogin and leaves the other stored login
     * fields as they are.
     */
    public static void updateAutoLoginFlag(Context context) {

        SharedPreferences spf = context.getSharedPreferences("WalkieTalkie_DATA", 0);
        SharedPreferences.Editor editor = spf.edit();

        editor.putBoolean("tmp_LOAD_LOGIN_AUTO_CHECK", requestIsAutoLogin);
        editor.commit();
    }

    // duplicated channel 처리
    public void duplicatedChannelLogin() {
        // The stored duplicatedChannelLoginTime works as a once-only latch: only while it is 0
        // does this record the current time and run the teardown, so repeated calls do nothing
        // until playerStarted writes 0 again. The teardown beeps, removes the foreground
        // notification, stops the retry handler, finishes activities and logs out; with the app in
        // the foreground and the UI alive it passes true to serviceLogout, otherwise false.
        Logger.debug(getClass().getSimpleName(), "duplicatedChannelLogin");
        try {
            long duplicatedChannelLoginTime = loadDuplicatedChannelLoginTime(PlayerService.this, 0);
            Logger.debug(getClass().getSimpleName(), "duplicatedChannelLogin duplicatedChannelLoginTime=" + duplicatedChannelLoginTime);
            if (0 == duplicatedChannelLoginTime) {
                saveDuplicatedChannelLoginTime(PlayerService.this, System.currentTimeMillis());

                PTTBeepManager.getInstance().play(PTTBeepManager.BEEP_TYPE.stopped_song, true, currentPttContext);

                if (PlayerService.instance != null) {
                    PlayerService.instance.cancelNotification(NOTI_PTT);
                }

                // Activity가 현재 보여지고 있는지 확인함.
                boolean currentForegroundPackage = ActivityUtil.isCurrentAppForegroundPackage(PlayerService.this);

                // Retry Handler Stop 처리함.
                if (currentPttContext != null) {
                    currentPttContext.retryHandlerStop();
                }

                if (currentForegroundPackage && NewWalkieTalkie.instance != null) {
                    RootActivityManager.activityAllFinish(false);
                    serviceLogout(true);
                } else {
                    RootActivityManager.activityAllFinish(true);
                    serviceLogout(false);
                }
            }
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "duplicatedChannelLogin Exception", e);
        }
    }


    /**
     * Tears down the signed-in state in order: Bluetooth and SCO off, video released, players
     * stopped and contexts cleared, context "A" made current for both UI and service, login fields
     * saved with auto-login off, an optional logout broadcast, and finally the UI. Any exception
     * from these calls propagates to the caller.
     */
    public void serviceLogout(boolean bLogout) {
        Logger.debug(getClass().getSimpleName(), "serviceLogout goLoginActivity=" + bLogout);

        // Passing true stops SCO as well, then speakerphone is restored when the user prefers the
        // speaker.
        requestBluetoothOff(true);

        VideoPTTManager.getInstance().uninitialize();

        // player stop 시키고, contextList에서 삭제시킨다.
        PTTContextManager.getInstance().requestPlayerStopAll();
        PTTContextManager.getInstance().clearPTTContextInfoAll();
        PTTContextManager.getInstance().setCurrentPTTContext("A");
        IconBadgeManager.updateIconBadgeCount(true, instance, "");
        PTTContext currentPTTContext = PTTContextManager.getInstance().getCurrentPTTContext();
        NewWalkieTalkie.setCurrentPTTContext(currentPTTContext);
        PlayerService.setCurrentPTTContext(currentPTTContext);
        // Auto-login is stored as false, so the next loadRequestLoginInfo reads it as off.
        PlayerService.saveRequestLoginInfo(PlayerService.this, PlayerService.requestUserId, PlayerService.requestUserPwdHashed, PlayerService.requestUserIp, PlayerService.requestUserPort, PlayerService.requestUserIdSaved, PlayerService.requestUserPwSaved, false);

        if (!strLauncherOTP.equals("")) {
            Intent i_airptt_logoutradio = new Intent("com.zalmemex.airptt.AIRPTTLOGOUT");
            i_airptt_logoutradio.putExtra("AIRPTTLOGOUT", strLauncherOTP);

            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in apps that are in
            // the stopped state; it is added only when CommonUtil.higherVersion3dot1() returns
            // true.
            if (CommonUtil.higherVersion3dot1())
                i_airptt_logoutradio.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

            sendBroadcast(i_airptt_logoutradio);
        }

        if (NewWalkieTalkie.instance != null) {
            NewWalkieTalkie.instance.goLogout(bLogout);
        }
    }

    /**
     * speakerOn false turns speakerphone off unless Bluetooth SCO is on, and tells the UI with
     * 11101. speakerOn true turns speakerphone on only when no call is active, SCO is off and the
     * user prefers the speaker, and tells the UI with 11102 in every case.
     */
    public void setAudioManagerSpeakerChange(boolean speakerOn) {
        Logger.debug(getClass().getSimpleName(), "setAudioManagerSpeakerChange isSpeakerOn=" + speakerOn + ", audioManager.isWiredHeadsetOn()=" + audioManager.isWiredHeadsetOn() + ", audioManager.isSpeakerphoneOn()=" + audioManager.isSpeakerphoneOn());

        if (!speakerOn) {
            if (!PTTAudioManager.getInstance().isBluetoothScoOn()) {

                if (audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(false);
                }
            }
            PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(11101);
        } else {
            if (!isCalling) {
                if (!PTTAudioManager.getInstance().isBluetoothScoOn()) {

                    if (isSpeakerOn) {
                        audioManager.setSpeakerphoneOn(true);
                    }
                }
            }
            PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(11102);
        }
    }

    /**
     * Forces Bluetooth PTT off; SCO is stopped only when bLogout is true. Without a wired headset,
     * the speaker preference is saved and speakerphone turned on when the user prefers the
     * speaker.
     */
    public void requestBluetoothOff(boolean bLogout) {

        Logger.debug(getClass().getSimpleName(), "requestBluetoothOff bLogout=" + bLogout + ", PlayerService.isSpeakerOn : " + isSpeakerOn);
        //블루투스를 끈다. 강제 설정 값으로 셋팅
        PTTBluetoothManager.getInstance().requestBluetoothOff(true);

        if (bLogout) {
            PTTBTHeadsetManager.getInstance().stopBluetoothSCO(audioManager);
        }

        if (!audioManager.isWiredHeadsetOn()) {// 유선헤드셋이 연결되어 있지 않으면
            if (isSpeakerOn) {
                PTTAudioManager.getInstance().saveSpeakerState(true);
                audioManager.setSpeakerphoneOn(true);
            }
        }
    }

    /**
     * Callback for a player that has started on a channel. It sends the start-channel message with
     * the app version, shows the channel name, restores volume and speaker state, asks to join,
     * re-arms location sending, takes the wake lock and sets up video PTT for this context's
     * login.
     */
    public void playerStarted(Bundle bundle, PTTContext context) {

        Logger.debug(getClass().getSimpleName(), "playerStarted bundle=" + bundle + ", pttContext=" + context);

        // Writing 0 re-arms the duplicatedChannelLogin latch now that a channel is running.
        saveDuplicatedChannelLoginTime(this, 0);

        int audio_volume = 0;
        boolean speaker_mode = false;

        context.player.sendStartChannelMessage(context, getString(R.string.app_version));
        String contentText = NewWalkieTalkie.changeChannelNameByCurLang(context.getChannelInfo(), "");
        updateNotification(contentText, NOTI_PTT);

        // During a call the player is muted instead of given the saved volume; the idle branch of
        // phoneStateListener restores the volume once the call ends.
        if (!isCalling) {
            audio_volume = PTTAudioManager.getInstance().loadAudioVolume();
            PTTAudioManager.getInstance().setAudioVolume(audio_volume);
        } else {
            context.setPlayerControllerMute(true);
        }

        speaker_mode = PTTAudioManager.getInstance().loadSpeakerState();
        PTTAudioManager.getInstance().setSpeakerphoneOn(speaker_mode);

        if (context.player != null) {
            context.player.requestChannelJoin();
        }

        // Zero time and baseline make the first location request after the start send at once.
        locationSentTime = 0;
        dStartLati = 0.0;
        dStartLongi = 0.0;
        bLocationSwitch = true;

        PTTWakeLockManager.getInstance().wakeLockStart();

        //Video PTT 관련 초기화 함.
        VideoPTTManager.getInstance().initialize(
                instance,
                context.getStmConfig().provisionInfoPacket.videoPTTUrl,
                context.getServerInfo().userId,
                context.getServerInfo().userPwd,
                context.getPTTInfo().userName);
    }

    /**
     * Callback for a stopped player. It returns audio to MODE_NORMAL, records a leave entry when a
     * join was recorded, resets the notification, member list and location state, releases the
     * wake lock and stops video PTT.
     */
    public void playerStopted(Bundle bundle, PTTContext context) {

        Logger.debug(getClass().getSimpleName(), "playerStopted bundle=" + bundle + ", pttContext=" + context);

        setCommunicationAudioModeChange(AudioManager.MODE_NORMAL);

        String chId = context.joinedChannelId;
        String channelName = context.joinedChannelName;
        String serverName = context.joinedServerName;
        String serverAddress = context.joinedServerAddress;

        Logger.debug(getClass().getSimpleName(), "playerStopted Event Channel STOP channelName=" + channelName + ", channelId=" + chId);

        // A leave record is written only if playerJoined stored a self-join for this context, and
        // the joined fields are cleared afterwards. Example: a first stop writes one type-2
        // READ_CHAT row; a second stop finds the fields empty and writes nothing.
        if (chId.length() > 0 && channelName.length() > 0) {

            // Times are formatted in GMT with the yyyy-MM-dd HH:mm:ss z pattern, so stored chat
            // times share one zone whatever the device setting.
            dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            Date time = new Date();

            String timeString = dateTimeFormat.format(time);
            chatDbHelper.insert(chatDb, context.ctxId, 2, timeString, context.getUserName(),
                    channelName + " " + getString(R.string.channel_leave), serverName,
                    chId, channelName, serverAddress, READ_CHAT);
        }

        context.joinedChannelId = "";
        context.joinedChannelName = "";
        context.joinedServerName = "";
        context.joinedServerAddress = "";

        // The notification text comes from currentPttContext, which can differ from the stopped
        // context when several channels are in use.
        if (context.getServerInfo() != null)
            updateNotification(getChannelNameString(PlayerService.instance, currentPttContext), NOTI_PTT);

        if (context.getMemberInfoList() != null) {
            context.getMemberInfoList().clearMemberInfo();
        }

        locationSentTime = 0;
        dStartLati = 0.0;
        dStartLongi = 0.0;
        bLocationSwitch = false;
        PTTWakeLockManager.getInstance().wakeLockStop();

        // Video PTT 관련 해제 함.
        VideoPTTManager.getInstance().stop(true);

        Logger.debug(getClass().getSimpleName(), "audioManager mode : " + audioManager.getMode());
    }

    @Override
    public void registerComponentCallbacks(ComponentCallbacks callback) {
        // Delegates to the superclass; onCreate and onDestroy register and unregister the service
        // on itself through these overrides.
        super.registerComponentCallbacks(callback);
    }

    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        super.unregisterComponentCallbacks(callback);
    }

    /**
     * Callback for a channel lock by lockID, shown as displayLockID. It sets the call-style audio
     * mode, shows who holds the lock, turns on Bluetooth speaker output and starts SCO for a
     * headset when no call is active, then chooses whether to beep and whether to bring the app
     * forward.
     */
    public void playerLock(Bundle bundle, PTTContext ptt_context, boolean t_play, String lockID, String displayLockID) {
        PTTBeepManager.BEEP_TYPE effect;
        String success;
        Logger.debug(getClass().getSimpleName(), "playerLock bundle=" + bundle + ", pttContext=" + ptt_context);
        Logger.debug(getClass().getSimpleName(), "playerLock android.os.Build.VERSION.SDK_INT=" + android.os.Build.VERSION.SDK_INT);
        Logger.debug(getClass().getSimpleName(), "playerLock android.os.Build.VERSION.RELEASE=" + Build.VERSION.RELEASE);

        // Android 5.0, meaning API 21 with the release string exactly "5.0", switches straight to
        // MODE_IN_CALL while SCO is on; every other build goes through
        // setCommunicationAudioModeChange. playerUnlock reverses the 5.0 case after 300 ms.
        if (Build.VERSION.SDK_INT == 21 && "5.0".equals(Build.VERSION.RELEASE)) {
            if (PTTAudioManager.getInstance().isBluetoothScoOn()) {
                Logger.debug(getClass().getSimpleName(), "playerLock audioManager.getMode=" + audioManager.getMode());
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                Logger.debug(getClass().getSimpleName(), "playerLock audioManager.getMode=" + audioManager.getMode());

            }
        } else {
            PlayerService.setCommunicationAudioModeChange(AudioManager.MODE_IN_COMMUNICATION);
        }

        effect = getLockSoundID(ptt_context, lockID);
        success = bundle.getCharSequence("success") != null ? bundle.getCharSequence("success").toString() : null;
        updateNotification("Locked by " + displayLockID, NOTI_PTT);

        updateChangeRingerMode();
        PTTBluetoothManager.getInstance().bluetoothSpeakerOn();

        if (!PTTAudioManager.getInstance().isCalling()) {
            if (PTTBTHeadsetManager.getInstance().isHeadsetConnected(PlayerService.this)) {
                PTTBTHeadsetManager.getInstance().startBluetoothSCO(PTTAudioManager.getInstance().getAudioManager(), PlayerService.this);
            }
        }

        Logger.debug(getClass().getSimpleName(), "Locked PTTAudioManager.getInstance().isCalling() : " + PTTAudioManager.getInstance().isCalling()
                + " PTTAudioManager.getInstance().isBluetoothScoOn() : " + PTTAudioManager.getInstance().isBluetoothScoOn());

        // A lock by the own login id beeps with false as the second play argument; locks by others
        // may also bring the app forward before beeping.
        if (lockID.equals(ptt_context.getServerInfo().userId)) {// 로그인 아이디와 비교함
            PTTBeepManager.getInstance().play(effect, false, ptt_context);
        } else {

            // Only with auto-foreground enabled and the keyguard showing is the app's own process
            // looked up among the running processes.
            if (isAutoForeground && isLockScreen(instance)) {
                ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

                for (ActivityManager.RunningAppProcessInfo next : activityManager.getRunningAppProcesses()) {

                    if (next.processName.equals(getPackageName())) {
                        Logger.debug(getClass().getSimpleName(), "PlayerService.isAutoForeground app.importance : " + next.importance);
                        Logger.debug(getClass().getSimpleName(), "PlayerService.isAutoForeground app.processName : " + next.processName);

                        // app is not in the foreground (cached, service, perceptible, visible, or foreground service on API 23+)
                        if (next.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                                || next.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
                                || next.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE
                                || next.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                                || (23 <= android.os.Build.VERSION.SDK_INT && next.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE)) {
                            // Starts IntroActivity in a new task, then queues message 18 for
                            // lockTimeoutMs later. removeMessages runs first so only the newest
                            // lock's timer remains, and the loop stops at the first matching
                            // process.
                            Intent i = new Intent(PlayerService.this, IntroActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            serviceHandler.removeMessages(18);
                            serviceHandler.sendEmptyMessageDelayed(18, lockTimeoutMs);
                            break;
                        }
                    }
                }
            }
            // Analog locks beep only after a quiet period since the last unlock. Example: unlock
            // at T, analog lock at T+30 s → 30000 < 60000, no beep; analog lock at T+75 s → beep
            // if t_play. The first analog lock after the service starts sets lastLockTime to now,
            // so it stays silent.
            if (lockID.equals(analogLockerId)) {
                if (lastLockTime == 0) {
                    lastLockTime = System.currentTimeMillis();
                }
                if (((System.currentTimeMillis() - lastLockTime) >= lockTimeoutMs) && t_play) {// 60초 이후 부터 relay
                    PTTBeepManager.getInstance().play(effect, true, ptt_context);
                }
            } else if (t_play) {
                PTTBeepManager.getInstance().play(effect, true, ptt_context);
            }
        }
    }

    /**
     * Callback for a channel unlock. It returns audio to MODE_NORMAL, plays the unlock beep when
     * allowed, shows the channel name again and restarts the analog quiet period.
     */
    public void playerUnlock(Bundle bundle, PTTContext ptt_context, boolean t_play, String lockID) {
        Logger.debug(getClass().getSimpleName(), "playerUnlock bundle=" + bundle + ", pttContext=" + ptt_context);
        Logger.debug(getClass().getSimpleName(), "playerUnlock android.os.Build.VERSION.SDK_INT=" + android.os.Build.VERSION.SDK_INT);
        Logger.debug(getClass().getSimpleName(), "playerUnlock android.os.Build.VERSION.RELEASE=" + Build.VERSION.RELEASE);

        if (Build.VERSION.SDK_INT == 21 && "5.0".equals(Build.VERSION.RELEASE)) {
            // The delayed reset runs on the main looper 300 ms later and reverses the MODE_IN_CALL
            // that playerLock set on 5.0 while SCO is still on.
            Handler delay = new Handler(Looper.getMainLooper());
            delay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (PTTAudioManager.getInstance().isBluetoothScoOn()) {
                        Logger.debug(getClass().getSimpleName(), "playerUnlock audioManager.getMode=" + audioManager.getMode());
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        Logger.debug(getClass().getSimpleName(), "playerUnlock audioManager.getMode=" + audioManager.getMode());
                    }
                }
            }, 300);
        }

        PlayerService.setCommunicationAudioModeChange(AudioManager.MODE_NORMAL);
        PTTBeepManager.BEEP_TYPE effect = getUnLockSoundID(ptt_context, lockID);

        // No beep for a null locker id or the analog locker, and only when t_play allows it.
        if (ptt_context.getLockerID() != null && !ptt_context.getLockerID().equals("*Analog") && t_play) {

            PTTBeepManager.getInstance().play(effect, false, ptt_context);
        }

        String contentText = NewWalkieTalkie.changeChannelNameByCurLang(ptt_context.getChannelInfo(), "");

        updateNotification(contentText, NOTI_PTT);
        // The analog quiet period in playerLock starts over from this unlock.
        lastLockTime = System.currentTimeMillis();
    }

    /**
     * Stores an incoming chat message, read from the senderId, senderName and message bundle keys,
     * with a GMT timestamp under the current server and channel names.
     */
    public void playerMessage(Bundle bundle, PTTContext ptt_context) {

        String m_id = null;
        String m_name = null;
        String m_message = null;
        Logger.debug(getClass().getSimpleName(), "playerMessage bundle=" + bundle + ", pttContext=" + ptt_context);

        m_id = bundle.getString("senderId");
        m_name = bundle.getString("senderName");
        m_message = bundle.getString("message");

        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        Date time = new Date();
        String timeString = dateTimeFormat.format(time);

        // While CommonPopup.popup_type is 6 the message is stored as read with no beep and no
        // badge change. Otherwise the badge grows but is capped: 98 → 99, and 99 stays 99; the
        // value is persisted before the unread row is inserted.
        if (CommonPopup.popup_type != 6) {
            PTTBeepManager.getInstance().play(PTTBeepManager.BEEP_TYPE.message_song, true, ptt_context);

            if (chatBadge < 99) {
                chatBadge++;
            }

            saveChatBadge(this, chatBadge);
            chatDbHelper.insert(chatDb, ptt_context.ctxId, 0, timeString, m_name, m_message,
                    NewWalkieTalkie.changeServerNameByCurLang(ptt_context.getServerInfo(), ""), ptt_context.getChannelInfo().chId, NewWalkieTalkie.changeChannelNameByCurLang(ptt_context.getChannelInfo(), ""),
                    NewWalkieTalkie.getCurrentServerAddress(ptt_context.getServerInfo(), ""), NOT_READ_CHAT);
        } else {
            chatDbHelper.insert(chatDb, ptt_context.ctxId, 0, timeString, m_name, m_message,
                    NewWalkieTalkie.changeServerNameByCurLang(ptt_context.getServerInfo(), ""), ptt_context.getChannelInfo().chId, NewWalkieTalkie.changeChannelNameByCurLang(ptt_context.getChannelInfo(), ""),
                    NewWalkieTalkie.getCurrentServerAddress(ptt_context.getServerInfo(), ""), READ_CHAT);
        }
    }

    /**
     * Adds the joined user to the member list with status 0 and tells video PTT about every join.
     * A self-join also writes a type-2 join row and remembers the channel and server names that
     * playerStopted later uses for the leave row.
     */
    public void playerJoined(Bundle bundle, PTTContext ptt_context) {
        String id = null, name = null;
        int count = 0;
        Logger.debug(getClass().getSimpleName(), "playerJoined bundle=" + bundle + ", pttContext=" + ptt_context);

        id = (String) bundle.getCharSequence("userId");
        name = (String) bundle.getCharSequence("userName");
        count = bundle.getInt("userCount");

        Logger.debug(getClass().getSimpleName(), "playerJoined userId : " + id + " userName : " + name + " userCount : " + count);

        if (ptt_context.getMemberInfoList() != null) {
            ptt_context.getMemberInfoList().addMemberInfo(id, name, 0);
        }

        if (id.equals(ptt_context.getServerInfo().userId)) {
            String channelId = ptt_context.getChannelInfo().chId;
            String channelName = NewWalkieTalkie.changeChannelNameByCurLang(ptt_context.getChannelInfo(), "");
            String serverName = NewWalkieTalkie.changeServerNameByCurLang(ptt_context.getServerInfo(), "");
            String serverAddress = NewWalkieTalkie.getCurrentServerAddress(ptt_context.getServerInfo(), "");

            Logger.debug(getClass().getSimpleName(), "playerJoined Event Channel JOINED channelName=" + channelName + ", channelId=" + channelId);

            dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            Date time = new Date();

            String timeString = dateTimeFormat.format(time);
            chatDbHelper.insert(chatDb, ptt_context.ctxId, 2, timeString, ptt_context.getUserName(),
                    channelName + " " + getString(R.string.channel_join), serverName,
                    channelId, channelName, serverAddress, READ_CHAT);

            ptt_context.joinedChannelId = channelId;
            ptt_context.joinedChannelName = channelName;
            ptt_context.joinedServerName = serverName;
            ptt_context.joinedServerAddress = serverAddress;
        }

        VideoPTTManager.getInstance().receivedJoinedPlayer(ptt_context, id, name);
    }

    /**
     * Removes a departed user from the member list and tells video PTT, which hears about every
     * leave.
     */
    public void playerLeaved(Bundle bundle, PTTContext ptt_context) {
        String id = null, name = null;
        int count = 0;
        Logger.debug(getClass().getSimpleName(), "playerLeaved bundle=" + bundle + ", pttContext=" + ptt_context);

        id = (String) bundle.getCharSequence("userId");
        name = (String) bundle.getCharSequence("userName");
        count = bundle.getInt("userCount");
        Logger.debug(wtConst.TAGS, "userId : " + id + " userName : " + name + " userCount : " + count);

        // The own id is never removed from the member list; when the server info or its userId is
        // missing, the member is removed anyway.
        if (ptt_context.getMemberInfoList() != null && (ptt_context.getServerInfo() == null
                || ptt_context.getServerInfo().userId == null
                || !ptt_context.getServerInfo().userId.equals(id))) {
            ptt_context.getMemberInfoList().deleteMemberInfo(id);
        }

        VideoPTTManager.getInstance().receivedLeavedPlayer(ptt_context, id, name);
    }

    /**
     * Parses a custom packet chosen by commandCode. Each payload is wrapped up to
     * customMessageLength, and strings are null-terminated UTF-8 read by readCString. ByteBuffer
     * reads integers big-endian, and a payload shorter than its fields makes getInt or get throw
     * out of this method.
     */
    public void playerCustomMessage(Bundle bundle, PTTContext ptt_context) {

        Logger.debug(getClass().getSimpleName(), "playerCustomMessage bundle=" + bundle + ", pttContext=" + ptt_context);

        byte commandCode = bundle.getByte("commandCode");

        ByteBuffer customMessageData = null;
        int peopleCount = 0, onCount = 0, fieldCount = 0;
        String userID = "", userName = "";

        // -32 member list: group id string, then three ints (people count, on count, field count),
        // then for each person fieldCount strings.
        if (commandCode == -32) {

            customMessageData = ByteBuffer.wrap(bundle.getByteArray("customMessage"), 0, bundle.getInt("customMessageLength"));
            String groupID = readCString(customMessageData);
            peopleCount = customMessageData.getInt();
            onCount = customMessageData.getInt();
            fieldCount = customMessageData.getInt();

            FileLogger.write("IT", FileLogger.getClassMethodName(className, Thread.currentThread()), "playersInfo", "run", groupID+"", "peopleCount="+peopleCount, "totalPeopleCount="+onCount, "recordFieldCount="+fieldCount);

            // The own user is added first with MEMBER_STATUS_MY.
            ptt_context.getMemberInfoList().addMemberInfo(ptt_context.getServerInfo().userId, ptt_context.getUserName(), MemberInfoList.MEMBER_STATUS_MY);

            for (int i = 0; i < peopleCount; i++) {
                userID = "";
                userName = "";
                // Field 0 of each record is the user id and field 1 the user name.
                for (int j = 0; j < fieldCount; j++) {
                    switch (j) {
                        case 0:
                            userID = readCString(customMessageData);
                            break;
                        case 1:
                            userName = readCString(customMessageData);
                            break;
                        default:
                            break;
                    }
                }
                ptt_context.getMemberInfoList().addMemberInfo(userID, userName, 0);
            }
        } else if (commandCode == -31) {

            customMessageData = ByteBuffer.wrap(bundle.getByteArray("customMessage"), 0, bundle.getInt("customMessageLength"));
            readCString(customMessageData);
            int totalCount = customMessageData.getInt();
            int newRecords = customMessageData.getInt();
            int offset = customMessageData.getInt();
            for (int recordIdx = 0; recordIdx < newRecords; recordIdx++) {
                String recordUserId = readCString(customMessageData);
                String recordUserName = readCString(customMessageData);
                int status = customMessageData.getInt();
                if (recordUserId.equals(ptt_context.getServerInfo().userId))
                    status = MemberInfoList.MEMBER_STATUS_MY;
                ptt_context.getMemberInfoList().addMemberInfo(recordUserId, recordUserName, status);
            }

            // Follow-up work waits for the last page. Example: total 25, a page of 10 at offset 10
            // → 20 ≠ 25, return; a page of 5 at offset 20 → 25, continue.
            if (newRecords + offset != totalCount) {
                return;
            }

            // Code 13000 goes to the popup handler only when one is registered.
            Handler popupHandler = PTTContextManager.getInstance().getPopupHandler();
            if (popupHandler != null) {
                popupHandler.sendEmptyMessage(13000);
            }

            // With a group partner chosen but the group channel not connected, the partner's
            // status in the fresh list decides: status 1 starts connecting and creates the group;
            // any other status, or a partner missing from the list, clears the pending group data.
            if (ptt_context.getGroupChannel()
                    .isGroupChannelConnected() == false
                    && !ptt_context.getGroupChannel()
                    .getGroupChannelUserID().equals("")) {

                MemberInfo modifyMemberInfo = ptt_context.getMemberInfoList()
                        .getMemberInfo(ptt_context.getGroupChannel()
                                .getGroupChannelUserID());

                if (modifyMemberInfo != null) {
                    int userStatus = modifyMemberInfo.userStatus;
                    if (userStatus == 1) {
                        FileLogger.write("IT", FileLogger.getClassMethodName(className, Thread.currentThread()), "PTTGroupChannel.createGroup(): ", "CREATE_GROUP_CHANNEL", "auto create group");

                        ptt_context.getGroupChannel().startGroupChannelConnecting();
                        ptt_context.getGroupChannel().createGroup(ptt_context.getGroupChannel().getGroupChannelUserID(),
                                ptt_context.getGroupChannel().getGroupChannelUserName());
                    } else {
                        FileLogger.write("IT", FileLogger.getClassMethodName(className, Thread.currentThread()), "PTTGroupChannel.clearGroupSessionID(): ", "CMD_PLAYERS_INFO_2", "busy User");
                        ptt_context.getGroupChannel().clearGroupSessionID();
                        ptt_context.getGroupChannel().clearGroupChannelUserID();
                        ptt_context.getGroupChannel().clearGroupChannelUserName();
                    }
                } else {
                    FileLogger.write("IT", FileLogger.getClassMethodName(className, Thread.currentThread()), "PTTGroupChannel.clearGroupSessionID(): ", "CMD_PLAYERS_INFO_2", "not User");
                    ptt_context.getGroupChannel().clearGroupChannelUserID();
                    ptt_context.getGroupChannel().clearGroupSessionID();
                }
            }

            // The people count is refreshed only when this packet's context is the current one.
            if (NewWalkieTalkie.instance != null && currentPttContext.ctxId.equals(ptt_context.ctxId)) {
                NewWalkieTalkie.instance.setUIPeopleCount(ptt_context);
            }
        } else if (commandCode == -96) {

            // -96 carries a one-byte sub-command: 16 starts and 18 stops video PTT, each followed
            // by sender id, sender name and chat room id strings.
            customMessageData = ByteBuffer.wrap(bundle.getByteArray("customMessage"), 0, bundle.getInt("customMessageLength"));

            byte command = customMessageData.get();
            Logger.debug(getClass().getSimpleName(), "customMessage command=" + command);

            if (command == 16) {

                String sendUserId = readCString(customMessageData);
                String sendUserName = readCString(customMessageData);
                String chatRoomId = readCString(customMessageData);

                Logger.debug(getClass().getSimpleName(), "customMessage sendUserId=" + sendUserId);
                Logger.debug(getClass().getSimpleName(), "customMessage sendUserName=" + sendUserName);
                Logger.debug(getClass().getSimpleName(), "customMessage chatRoomId=" + chatRoomId);

                // 원격으로 부터 비디오PTT Start 수신한 경우
                VideoPTTManager.getInstance().receivedVideoPTTStart(ptt_context, sendUserId, sendUserName, chatRoomId);
            } else if (command == 18) {
                String sendUserId = readCString(customMessageData);
                String sendUserName = readCString(customMessageData);
                String chatRoomId = readCString(customMessageData);

                Logger.debug(getClass().getSimpleName(), "customMessage sendUserId=" + sendUserId);
                Logger.debug(getClass().getSimpleName(), "customMessage sendUserName=" + sendUserName);
                Logger.debug(getClass().getSimpleName(), "customMessage chatRoomId=" + chatRoomId);

                // 원격으로 부터 비디오PTT Stop 수신한 경우
                VideoPTTManager.getInstance().receivedVideoPTTStop(ptt_context, sendUserId, sendUserName, chatRoomId);
            }
            FileLogger.write("IT", FileLogger.getClassMethodName(className, Thread.currentThread()), "commandCode : "+commandCode);
        } else if (commandCode == -95) {

            // -95 has the same paged layout and group handling as -31.
            customMessageData = ByteBuffer.wrap(bundle.getByteArray("customMessage"), 0, bundle.getInt("customMessageLength"));
            readCString(customMessageData);
            int totalCount = customMessageData.getInt();
            int newRecords = customMessageData.getInt();
            int offset = customMessageData.getInt();
            for (int recordIdx = 0; recordIdx < newRecords; recordIdx++) {
                String recordUserId = readCString(customMessageData);
                String recordUserName = readCString(customMessageData);
                int status = customMessageData.getInt();
                if (recordUserId.equals(ptt_context.getServerInfo().userId))
                    status = MemberInfoList.MEMBER_STATUS_MY;
                ptt_context.getMemberInfoList().addMemberInfo(recordUserId, recordUserName, status);
            }

            if (newRecords + offset != totalCount) {
                return;
            }

            Handler popupHandler = PTTContextManager.getInstance().getPopupHandler();
            if (popupHandler != null) {
                popupHandler.sendEmptyMessage(13000);
            }

            if (ptt_context.getGroupChannel()
                    .isGroupChannelConnected() == false
                    && !ptt_context.getGroupChannel()
                    .getGroupChannelUserID().equals("")) {

                MemberInfo modifyMemberInfo = ptt_context.getMemberInfoList()
                        .getMemberInfo(ptt_context.getGroupChannel()
                                .getGroupChannelUserID());

                if (modifyMemberInfo != null) {
                    int userStatus = modifyMemberInfo.userStatus;
                    if (userStatus == 1) {
                        FileLogger.write("IT", FileLogger.getClassMethodName(className, Thread.currentThread()), "PTTGroupChannel.createGroup(): ", "CREATE_GROUP_CHANNEL", "auto create group");

                        ptt_context.getGroupChannel().startGroupChannelConnecting();
                        ptt_context.getGroupChannel().createGroup(ptt_context.getGroupChannel().getGroupChannelUserID(),
                                ptt_context.getGroupChannel().getGroupChannelUserName());
                    } else {
                        FileLogger.write("IT", FileLogger.getClassMethodName(className, Thread.currentThread()), "PTTGroupChannel.clearGroupSessionID(): ", "CMD_PLAYERS_INFO_2", "busy User");
                        ptt_context.getGroupChannel().clearGroupSessionID();
                        ptt_context.getGroupChannel().clearGroupChannelUserID();
                        ptt_context.getGroupChannel().clearGroupChannelUserName();
                    }
                } else {
                    FileLogger.write("IT", FileLogger.getClassMethodName(className, Thread.currentThread()), "PTTGroupChannel.clearGroupSessionID(): ", "CMD_PLAYERS_INFO_2", "not User");
                    ptt_context.getGroupChannel().clearGroupChannelUserID();
                    ptt_context.getGroupChannel().clearGroupSessionID();
                }
            }

            // Unlike -31, the UI is refreshed with currentPttContext whichever context the packet
            // belongs to.
            if (NewWalkieTalkie.instance != null) {
                NewWalkieTalkie.instance.setUIPeopleCount(currentPttContext);
            }
        } else if (commandCode == -30) {

            // -30 starts with the receiver id string, then a command byte; only 17 is handled,
            // starting video PTT from sender id, name and chat room id strings.
            customMessageData = ByteBuffer.wrap(bundle.getByteArray("customMessage"), 0, bundle.getInt("customMessageLength"));

            String receiverUserId = readCString(customMessageData);
            byte command = customMessageData.get();
            Logger.debug(getClass().getSimpleName(), "customMessage receiverUserId=" + receiverUserId);
            Logger.debug(getClass().getSimpleName(), "customMessage command=" + command);

            if (command == 17) {
                String sendUserId = readCString(customMessageData);
                String sendUserName = readCString(customMessageData);
                String chatRoomId = readCString(customMessageData);

                Logger.debug(getClass().getSimpleName(), "customMessage sendUserId=" + sendUserId);
                Logger.debug(getClass().getSimpleName(), "customMessage sendUserName=" + sendUserName);
                Logger.debug(getClass().getSimpleName(), "customMessage chatRoomId=" + chatRoomId);

                // 원격으로 부터 비디오PTT Start 수신한 경우
                VideoPTTManager.getInstance().receivedVideoPTTStart(ptt_context, sendUserId, sendUserName, chatRoomId);
            }
            FileLogger.write("IT", FileLogger.getClassMethodName(className, Thread.currentThread()), "commandCode : "+commandCode);
        } else {
            FileLogger.write("IT", FileLogger.getClassMethodName(className, Thread.currentThread()), "commandCode : "+commandCode);
        }
    }

    private double toRadians(double deg) {
        // Degrees to radians, and toDegrees below does the reverse; Distance uses both.
        return deg * Math.PI / 180d;
    }

    private double toDegrees(double rad) {
        return rad * 180d / Math.PI;
    }

    // great-circle distance in meters
    public double Distance(double startLati, double startLongi, double endLati, double endLongi) {
        // The spherical law of cosines gives the central angle between the two points, converted
        // to degrees.
        double theta = toDegrees(Math.acos(Math.sin(toRadians(startLati)) *
                Math.sin(toRadians(endLati)) + Math.cos(toRadians(startLati)) *
                Math.cos(toRadians(endLati)) * Math.cos(toRadians(startLongi - endLongi))));
        // Degrees × 60 nautical miles × 1.1515 statute miles × 1609.344 meters. Example: one
        // degree of latitude → 60 × 1.1515 × 1609.344 ≈ 111190 m.
        double dist = theta * 60d * 1.1515 * 1609.344;
        return dist;
    }

    /**
     * Returns "lat,lon" when a fix should be sent now and "" otherwise. Sending needs GPS on and
     * LocationUpdate parsing as true, which Boolean.valueOf does only for "true" in any case. The
     * provisioned option then chooses between a fixed interval ("ka") and movement-based sending
     * ("auto"). A successful send moves the baseline and the send time; an exception yields "".
     */
    public String getCurrentSendLocationInfo(PTTContext context) {

        Logger.debug(getClass().getSimpleName(), "getCurrentSendLocationInfo pttContext=" + context);

        String location = "";

        try {
            if (PlayerService.isGpsOn && Boolean.valueOf(context.getStmConfig().provisionInfoPacket.LocationUpdate)) {
                long currentTime = System.currentTimeMillis();
                if (Logger.isDebugEnabled()) {
                    Logger.debug(getClass().getSimpleName(), "getCurrentSendLocationInfo currentTime=" + DateUtil.getCurrentDateToString(currentTime));
                    Logger.debug(getClass().getSimpleName(), "getCurrentSendLocationInfo locationSentTime=" + DateUtil.getCurrentDateToString(locationSentTime));
                    Logger.debug(getClass().getSimpleName(), "getCurrentSendLocationInfo nTimerInterval=" + nTimerInterval + ", (currentTime-locationSentTime) - " + (currentTime - locationSentTime));
                }

                // Example: sent at t, asked again at t+30000 → 30000 < 55000, return ""; at
                // t+60000 → check the fix.
                if ((0 == locationSentTime) || ((currentTime - locationSentTime) >= nTimerInterval)) {
                    double[] locationArray = PTTLocationManager.getInstance().getCurrentLocationInArray();
                    Logger.debug(getClass().getSimpleName(), "getCurrentSendLocationInfo locationArray - " + locationArray);
                    if (locationArray != null) {
                        double doubleLati = locationArray[0];
                        double doubleLongi = locationArray[1];

                        String locationOption = context.getStmConfig().provisionInfoPacket.LocationUpdateOption;
                        Logger.debug(getClass().getSimpleName(), "getCurrentSendLocationInfo option=" + locationOption);
                        // "ka" sends every fix that passes the interval check.
                        if ("ka".equals(context.getStmConfig().provisionInfoPacket.LocationUpdateOption)) {    //ka mode

                            dStartLati = doubleLati;
                            dStartLongi = doubleLongi;
                            locationSentTime = System.currentTimeMillis();

                            location = "" + doubleLati + "," + doubleLongi;

                            Logger.debug(getClass().getSimpleName(), "getCurrentSendLocationInfo auto ELSE dStartLati=" + dStartLati + ", dStartLongi=" + dStartLongi);
                        }
                        else if ("auto".equals(context.getStmConfig().provisionInfoPacket.LocationUpdateOption)) { //auto mode
                            // "auto" sends only after moving beyond the range from the last sent
                            // point: nGPSRange when the fix comes from the gps provider,
                            // nNetworkRange otherwise. Without such a move the send time is left
                            // unchanged, so the next call checks again at once instead of waiting
                            // another interval.
                            String providerName = "";
                            Location mLocation = PTTLocationManager.getInstance().getCurrentLocation();
                            if (mLocation != null) {
                                providerName = mLocation.getProvider();
                            }

                            float distance = PTTLocationManager.getInstance().getCurrentDistanceBetween(dStartLati, dStartLongi);

                            Logger.debug(getClass().getSimpleName(), "getCurrentSendLocationInfo providerName=" + providerName);
                            Logger.debug(getClass().getSimpleName(),
                                    "getCurrentSendLocationInfo dStartLati=" + dStartLati + ", dStartLongi=" + dStartLongi + ",distance=" + distance + ", nGPSRange=" + nGPSRange + ", nNetworkRange=" + nNetworkRange);

                            //gps 사용시
                            if (mLocation != null && "gps".equals(mLocation.getProvider())) {                        //GPS

                                if (nGPSRange < distance) {

                                    dStartLati = doubleLati;
                                    dStartLongi = doubleLongi;
                                    locationSentTime = System.currentTimeMillis();
                                    location = "" + doubleLati + "," + doubleLongi;

                                    Logger.debug(getClass().getSimpleName(), "getCurrentSendLocationInfo auto GPS dStartLati=" + dStartLati + ", dStartLongi=" + dStartLongi);

                                }

                            } else {        //Network
                                if (nNetworkRange < distance) {
                                    dStartLati = doubleLati;
                                    dStartLongi = doubleLongi;
                                    locationSentTime = System.currentTimeMillis();
                                    location = "" + doubleLati + "," + doubleLongi;

                                    Logger.debug(getClass().getSimpleName(), "getCurrentSendLocationInfo auto ELSE dStartLati=" + dStartLati + ", dStartLongi=" + dStartLongi);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "getCurrentSendLocationInfo Exception", e);
        }

        Logger.debug(getClass().getSimpleName(), "getCurrentSendLocationInfo result location=" + location);

        return location;
    }

    // reads a null-terminated UTF-8 string and moves past the terminator
    String readCString(ByteBuffer packetBuffer) {
        // Marks the start p and reads up to and including the zero byte, ending at p+n+1 for a
        // string of n bytes. cbData = p+n-1, so after reset the array holds n bytes, and the final
        // step skips the terminator. Example: "ab\0" at 0 → position 3, cbData 1, two bytes read,
        // ends at 3. A missing terminator throws BufferUnderflowException, the buffer goes back to
        // the mark and null is returned.
        String rStr = null;
        try {
            packetBuffer.mark();
            int cbData = 0;
            while ((packetBuffer.get()) != 0)
                ;
            cbData = packetBuffer.position() - 2;
            packetBuffer.reset();
            byte bytes[] = new byte[cbData - packetBuffer.position() + 1];
            packetBuffer.get(bytes);
            rStr = new String(bytes, "UTF-8");
            packetBuffer.position(packetBuffer.position() + 1);
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "parseCOctectString error", e);
            if (packetBuffer != null)
                packetBuffer.reset();
        }
        return rStr;
    }

    /**
     * Persists the chat badge under the chatBadge key with a synchronous commit.
     */
    public static void saveChatBadge(Context ctx, int count) {

        SharedPreferences spf = ctx.getSharedPreferences("WalkieTalkie_DATA", 0);
        SharedPreferences.Editor editor = spf.edit();

        editor.putInt("chatBadge", count);
        editor.commit();
    }

    /**
     * Also stores the loaded value in the static chatBadge; 0 when nothing has been saved.
     */
    public static int loadChatBadge(Context ctx) {

        SharedPreferences spf = ctx.getSharedPreferences("WalkieTalkie_DATA", 0);

        chatBadge = spf.getInt("chatBadge", 0);

        return chatBadge;
    }

    /**
     * The connected server URL is kept under CONNECTED_SERVER_URL; defaultVal is returned when it
     * is absent.
     */
    public static String loadConnectedServerUrl(Context ctx, String defaultVal) {
        SharedPreferences spf = ctx.getSharedPreferences("WalkieTalkie_DATA", 0);
        return spf.getString("CONNECTED_SERVER_URL", defaultVal);
    }

    public static void saveConnectedServerUrl(Context ctx, String serverUrl) {
        SharedPreferences spf = ctx.getSharedPreferences("WalkieTalkie_DATA", 0);
        SharedPreferences.Editor editor = spf.edit();
        editor.putString("CONNECTED_SERVER_URL", serverUrl);
        editor.commit();
    }

    /**
     * Returns defaultVal when the key is absent or reading fails; duplicatedChannelLogin passes 0
     * as the default.
     */
    public static long loadDuplicatedChannelLoginTime(Context ctx, long defaultVal) {
        long duplicatedChannelLoginTime = defaultVal;
        try {
            SharedPreferences spf = ctx.getSharedPreferences("WalkieTalkie_DATA", 0);
            duplicatedChannelLoginTime = spf.getLong("duplicatedChannelLoginTime", defaultVal);
        } catch (Exception e) {
            Logger.error(PlayerService.class.getSimpleName(), "loadDuplicatedChannelLoginTime Exception", e);
        }

        return duplicatedChannelLoginTime;
    }

    /**
     * Failures are logged and swallowed, so callers cannot tell whether the latch value was
     * written.
     */
    public static void saveDuplicatedChannelLoginTime(Context ctx, long time) {
        try {
            SharedPreferences spf = ctx.getSharedPreferences("WalkieTalkie_DATA", 0);
            SharedPreferences.Editor editor = spf.edit();

            editor.putLong("duplicatedChannelLoginTime", time);
            editor.commit();
        } catch (Exception e) {
            Logger.error(PlayerService.class.getSimpleName(), "saveDuplicatedChannelLoginTime Exception", e);
        }
    }

    /**
     * Generic int and string preference access on WalkieTalkie_DATA; saves use commit, which
     * writes synchronously.
     */
    public static int loadIntPreference(Context ctx, String key, int defaultVal) {
        SharedPreferences spf = ctx.getSharedPreferences("WalkieTalkie_DATA", 0);
        return spf.getInt(key, defaultVal);
    }

    public static void saveIntPreference(Context ctx, String key, int value) {
        SharedPreferences spf = ctx.getSharedPreferences("WalkieTalkie_DATA", 0);
        SharedPreferences.Editor editor = spf.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static String loadString(Context ctx, String key, String defaultVal) {
        SharedPreferences spf = ctx.getSharedPreferences("WalkieTalkie_DATA", 0);
        return spf.getString(key, defaultVal);
    }

    public static void saveString(Context ctx, String key, String value) {
        SharedPreferences spf = ctx.getSharedPreferences("WalkieTalkie_DATA", 0);
        SharedPreferences.Editor editor = spf.edit();
        editor.putString(key, value);
        editor.commit();
    }

    // entries are stored as "a,b" pairs joined with "|"
    public static Set<String> loadServerNotiReadMap(Context ctx) {
        // Entries are split on "|" and kept only when they split into exactly two comma parts.
        // Example: "a,b|c|d,e" → {"a,b", "d,e"}. An empty stored string splits into one empty
        // entry, which is dropped, giving an empty set.
        SharedPreferences spf = ctx.getSharedPreferences("WalkieTalkie_DATA", 0);
        String serverNotiRead = spf.getString("SERVER_NOTI_READ", "");
        Logger.debug(PlayerService.class.getSimpleName(), "loadServerNotiReadMap serverNotiRead=[" + serverNotiRead + "]");

        Set<String> serverNotiReadMap = new HashSet<>();
        String[] entries = serverNotiRead.split("\\|");
        if (entries != null && entries.length > 0) {
            for (String entry : entries) {
                String[] values = entry.split(",");
                if (values != null && 2 == values.length) {
                    serverNotiReadMap.add(entry);
                }
            }
        }

        Logger.debug(PlayerService.class.getSimpleName(), "loadServerNotiReadMap serverNotiReadMap=[" + serverNotiReadMap + "]");
        return serverNotiReadMap;
    }

    /**
     * Writes the valid two-part entries joined by "|" after dropping the trailing separator; a
     * null or empty set stores "". Set iteration order decides the order in the string.
     */
    public static void saveServerNotiReadMap(Context ctx, Set<String> serverNotiReadMap) {
        Logger.debug(PlayerService.class.getSimpleName(), "saveServerNotiReadMap serverNotiReadMap=[" + serverNotiReadMap + "]");

        StringBuffer serverNotiRead = new StringBuffer();
        if (serverNotiReadMap != null && serverNotiReadMap.size() > 0) {
            for (String entry : serverNotiReadMap) {
                String[] values = entry.split(",");
                if (values != null && 2 == values.length) {
                    serverNotiRead.append(entry);
                    serverNotiRead.append("|");
                }
            }
            if (serverNotiRead.length() > 0) {
                serverNotiRead.delete(serverNotiRead.length() - 1, serverNotiRead.length());
            }
        }

        Logger.debug(PlayerService.class.getSimpleName(), "saveServerNotiReadMap serverNotiRead=[" + serverNotiRead.toString() + "]");

        SharedPreferences spf = ctx.getSharedPreferences("WalkieTalkie_DATA", 0);
        SharedPreferences.Editor editor = spf.edit();
        editor.putString("SERVER_NOTI_READ", serverNotiRead.toString());
        editor.commit();
    }

    /**
     * Writes the current settings and audio manager state to the file log, only when
     * appIsDebugMode is true; an exception is logged with its message rather than thrown.
     */
    public void fileLogWriteAppSettingInfo() {
        if (appIsDebugMode) {
            try {
                FileLogger.write("EI", "AppSettingInfo", "setting",
                        new StringBuffer().append("isCalling=" + isCalling)
                                .append(",isGpsOn=" + isGpsOn)
                                .append(",bLocationHighAccuracy=" + bLocationHighAccuracy)
                                .append(",pttButtonType=" + pttButtonType)
                                .append(",isPTTKeySettingOn=" + isPTTKeySettingOn)
                                .append(",isSpeakerOn=" + isSpeakerOn)
                                .append(",isGroupAutoEnable=" + isGroupAutoEnable)
                                .append(",isALLPlay=" + isALLPlay)
                                .append(",BluetoothAdapter=" + (BluetoothAdapter.getDefaultAdapter() != null ? "" + BluetoothAdapter.getDefaultAdapter().getState() : "OFF"))
                                .toString());

                FileLogger.write("EI", "AppSettingInfo", "audioManager",
                        new StringBuffer().append("isBluetoothA2dpOn=" + audioManager.isBluetoothA2dpOn())
                                .append(",isBluetoothScoOn=" + audioManager.isBluetoothScoOn())
                                .append(",isMusicActive=" + audioManager.isMusicActive())
                                .append(",isSpeakerphoneOn=" + audioManager.isSpeakerphoneOn())
                                .append(",isWiredHeadsetOn=" + audioManager.isWiredHeadsetOn())
                                .append(",isMicrophoneMute=" + audioManager.isMicrophoneMute())
                                .append(",RingerMode=" + audioManager.getRingerMode())
                                .append(",getMode=" + audioManager.getMode())
                                .append(",getStreamVolume=" + PTTAudioManager.getInstance().getStreamVolume())
                                .toString());

            } catch (Exception e) {
                FileLogger.write("EI", "AppSettingInfo", "file log write exception", e.getMessage());
            }
        }
    }

    public NotificationManager mNotificationManager;
    /**
     * Set by cancelNotification.
     */
    boolean notificationCancelled = false;

    /**
     * Set in onCreate; playerStopted, playerMessage and playerJoined insert rows into chatDb
     * through chatDbHelper.
     */
    ChatDBHelper chatDbHelper;
    SQLiteDatabase chatDb;
    PTTDBHelper pttDbHelper;
    /**
     * Created in onCreate with the default locale; playerStopted, playerMessage and playerJoined
     * set the GMT zone on dateTimeFormat before each use.
     */
    SimpleDateFormat dateTimeFormat;
    SimpleDateFormat dateTimeMillisFormat;
    SimpleDateFormat slashDateTimeFormat;
    /**
     * The context that handlers, button callbacks and playGroupStart act on. It is set in onCreate
     * and onStartCommand from PTTContextManager and replaced through setCurrentPTTContext.
     */
    private PTTContext currentPttContext;
    private Set<String> serverNotiReadSet = new HashSet<>();
    TelephonyManager telephonyManager;
    Vibrator vibrator;

    /**
     * Registered in onCreate for ACTION_HEADSET_PLUG and unregistered in onDestroy.
     */
    HeadsetStateReceiver headsetReceiver;

    public static void setPhoneNumber(Context context) {
    }

    /**
     * Caches and returns the network operator name; "unknown" remains only when context is null.
     */
    public static String loadCarrierName(Context context) {

        carrierName = "unknown";

        if (context != null) {
            carrierName = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        }

        return carrierName;
    }

    /**
     * Caches and returns the active network's type name; "unknown" remains when context is null or
     * there is no active network.
     */
    public static String loadNetworkType(Context context) {

        networkType = "unknown";

        if (context != null) {

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null) {
                networkType = activeNetwork.getTypeName();
            }
        }

        return networkType;
    }

    /**
     * Reroutes audio when a wired headset is plugged in or out, keeping speakerphone, SCO and key
     * locks consistent with the new output.
     */
    class HeadsetStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Bundle data = intent.getExtras();
            // ACTION_HEADSET_PLUG carries the int extra state, 1 when plugged in and 0 when
            // unplugged.
            int state = (int) data.get("state");

            Logger.debug(HeadsetStateReceiver.class.getSimpleName(), "HeadsetStateReceiver action=" + action + ", state=" + state + ", isCalling=" + isCalling);
            Logger.debug(HeadsetStateReceiver.class.getSimpleName(), "HeadsetStateReceiver audioManager.isSpeakerphoneOn() - " + audioManager.isSpeakerphoneOn()
                    + " audioManager.isBluetoothScoOn() - " + audioManager.isBluetoothScoOn() + ", PlayerService.isSpeakerOn=" + isSpeakerOn);

            // Plugging in resets the media button toggle, turns speakerphone off and, when no call
            // is active, stops SCO for a connected Bluetooth headset so audio goes to the wire;
            // the UI gets 11101.
            if (state == 1) {// plugged

                isMediaButtonPress = false;

                audioManager.setSpeakerphoneOn(false);

                if (!PTTAudioManager.getInstance().isCalling()) {// Call 이 아닐때

                    if (PTTBTHeadsetManager.getInstance().isHeadsetConnected(instance)) {// 블루투스가 연결되어 있을때
                        PTTBTHeadsetManager.getInstance().stopBluetoothSCO(audioManager);
                    }
                }

                PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(11101);

            } else if (state == 0) {// unplugged

                // On unplugging, a user without the speaker preference keeps speakerphone off and,
                // when no call is active, gets SCO for a connected Bluetooth headset; otherwise
                // speakerphone goes on. The UI gets 11102.
                if (!isSpeakerOn) {
                    audioManager.setSpeakerphoneOn(false);

                    if (!PTTAudioManager.getInstance().isCalling()) {// Call 이 아닐때

                        if (PTTBTHeadsetManager.getInstance().isHeadsetConnected(instance)) {// 블루투스가 연결되어 있을때

                            PTTBTHeadsetManager.getInstance().startBluetoothSCO(PTTAudioManager.getInstance().getAudioManager(), instance);
                        }
                    }
                } else {

                    audioManager.setSpeakerphoneOn(true);
                }

                PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(11102);

                // A key lock held by volume up, volume down or the headset hook is released,
                // because those keys may have come from the unplugged headset.
                if (currentPttContext.getLockType() == PTTContext.LOCK_TYPE_FROM_KEY) {

                    int lockCode = currentPttContext.getLastLockKeyCode();

                    if (KeyEvent.KEYCODE_VOLUME_UP == lockCode || KeyEvent.KEYCODE_VOLUME_DOWN == lockCode || KeyEvent.KEYCODE_HEADSETHOOK == lockCode) {

                        currentPttContext.sendChannelUnLock(PTTContext.LOCK_TYPE_FROM_KEY, lockCode);
                    }
                }
            }

            // The beep player is re-initialised for the current context after every plug change.
            PTTBeepManager.getInstance().initBeep(currentPttContext);
        }
    }

    /**
     * Forwards what and object to the Bluetooth setting screen's handler only while that screen's
     * instance exists; otherwise the message is dropped.
     */
    public void sendBluetoothSettingPopupMessage(int what, Object object) {

        Logger.debug(getClass().getSimpleName(), "sendBluetoothSettingPopupMessage what=" + what + ", object=" + object);

        if (BluetoothSetting.instance != null) {

            Message message = Message.obtain();
            message.what = what;
            message.obj = object;
            BluetoothSetting.instance.mainUIHandler.sendMessage(message);
        }
    }

    /**
     * In toggle mode a press does nothing and the release decides; in other modes a press locks
     * with LOCK_TYPE_FROM_BLUETOOTH and code 0.
     */
    @Override
    public void onButtonPress(BluetoothDevice device) {
        Logger.debug(getClass().getSimpleName(), "onButtonPress bluetoothDevice=" + device);
        FileLogger.write("ED", "BT PTTBtnPress", "begin", device != null ? device.getName() : "none");

        if (PTT_BUTTON_LOCK_TYPE_TOGGLE != pttButtonType) {
            if (currentPttContext != null) {
                currentPttContext.sendChannelLock(PTTContext.LOCK_TYPE_FROM_BLUETOOTH, 0);
            }
        }

        FileLogger.write("ED", "BT PTTBtnPress", "end");
    }

    /**
     * Acts only while PTTContextManager has a current context. Toggle mode flips the lock on
     * release; the other modes release it.
     */
    @Override
    public void onButtonRelease(BluetoothDevice device) {
        Logger.debug(getClass().getSimpleName(), "onButtonRelease bluetoothDevice=" + device);
        FileLogger.write("ED", "BT PTTBtnRelease", "begin", device != null ? device.getName() : "none");

        if (PTTContextManager.getInstance().getCurrentPTTContext() != null) {
            if (PTT_BUTTON_LOCK_TYPE_TOGGLE == pttButtonType) {
                if (currentPttContext != null) {
                    currentPttContext.sendChannelLockOrUnlock(PTTContext.LOCK_TYPE_FROM_BLUETOOTH, 0);
                }
            } else {
                if (currentPttContext != null) {
                    currentPttContext.sendChannelUnLock(PTTContext.LOCK_TYPE_FROM_BLUETOOTH, 0);
                }
            }
        }

        FileLogger.write("ED", "BT PTTBtnRelease", "end");
    }

    /**
     * Beeps, informs the Bluetooth setting screen and the UI with 110, and when isBleNoti is set
     * posts the device name plus a fixed suffix string under NOTI_BLE.
     */
    @Override
    public void onConnected(BluetoothDevice device) {
        Logger.debug(getClass().getSimpleName(), "onConnected bluetoothDevice=" + device);
        FileLogger.write("IT", FileLogger.getClassMethodName(className, Thread.currentThread()), "BTButtonConnectionEvent",
                "onConnected", "begin", device != null ? device.getName() : "none");

        PTTBeepManager.getInstance().play(PTTBeepManager.BEEP_TYPE.bluetooth_on_song, true, currentPttContext);
        sendBluetoothSettingPopupMessage(BluetoothSetting.HANDLER_MESSAGE_BT_CONNECTED, device);
        PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(110);

        if (isBleNoti) {
            updateNotification((device != null ? device.getName() : "none") + " \uc5f0\uacb0\ub428", NOTI_BLE);
        }

        FileLogger.write("IT", FileLogger.getClassMethodName(className, Thread.currentThread()), "BTButtonConnectionEvent",
                "onConnected", "end");
    }

    /**
     * Informs the setting screen and, when isBleNoti is set, shows the device name with a fixed
     * suffix string under NOTI_BLE.
     */
    @Override
    public void onConnecting(BluetoothDevice device) {
        Logger.debug(getClass().getSimpleName(), "onConnecting bluetoothDevice=" + device);
        FileLogger.write("IT", FileLogger.getClassMethodName(className, Thread.currentThread()), "BTButtonConnectionEvent",
                "onConnecting", device != null ? device.getName() : "none");

        sendBluetoothSettingPopupMessage(BluetoothSetting.HANDLER_MESSAGE_BT_CONNECTING, device);

        if (isBleNoti) {
            updateNotification(device.getName() + " \uc5f0\uacb0\uc911...", NOTI_BLE);
        }
    }

    /**
     * Beeps, informs the setting screen and the UI with 105, and releases a lock that came from
     * the Bluetooth button.
     */
    @Override
    public void onDisconnected(BluetoothDevice device) {
        Logger.debug(getClass().getSimpleName(), "onDisconnected bluetoothDevice=" + device);
        FileLogger.write("IT", FileLogger.getClassMethodName(className, Thread.currentThread()), "BTButtonConnectionEvent",
                "onDisconnected", "begin", device != null ? device.getName() : "none");

        PTTBeepManager.getInstance().play(PTTBeepManager.BEEP_TYPE.bluetooth_off_song, true, currentPttContext);
        sendBluetoothSettingPopupMessage(BluetoothSetting.HANDLER_MESSAGE_BT_DISCONNECTED, device);

        // Speakerphone returns only when there is no wired headset, the user prefers the speaker
        // and SCO is off.
        if (!audioManager.isWiredHeadsetOn() && isSpeakerOn && !PTTAudioManager.getInstance().isBluetoothScoOn()) {
            audioManager.setSpeakerphoneOn(true);
        }

        if (currentPttContext.getLockType() == PTTContext.LOCK_TYPE_FROM_BLUETOOTH) {
            currentPttContext.sendChannelUnLock(PTTContext.LOCK_TYPE_FROM_BLUETOOTH, 0);
        }

        PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(105);

        FileLogger.write("IT", FileLogger.getClassMethodName(className, Thread.currentThread()), "BTButtonConnectionEvent",
                "onDisconnected", "end");
    }

    /**
     * State 0 shows the stored device name with one fixed suffix string and state 2 informs the
     * setting screen and shows another; the notifications appear only when isBleNoti is set, and
     * other states only log.
     */
    @Override
    public void onReConnectionBluetoothScanning(int state) {
        Logger.debug(getClass().getSimpleName(), "onReConnectionBluetoothScanning state=" + state);
        FileLogger.write("IT", FileLogger.getClassMethodName(className, Thread.currentThread()),
                "onReConnectionBluetoothScanning()", "BTButtonConnectionEvent", "onReConnectionBluetoothScanning",
                "state=" + state);

        if (state == 0) {
            if (isBleNoti) {
                updateNotification(PTTBluetoothManager.getInstance().loadConnectedBluetoothDeviceName()
                        + " \uc5f0\uacb0\uc2dc\ub3c4\uc911...", NOTI_BLE);
            }
        } else if (state == 2) {
            sendBluetoothSettingPopupMessage(BluetoothSetting.HANDLER_MESSAGE_BT_DISCONNECTED, null);

            if (isBleNoti) {
                updateNotification(PTTBluetoothManager.getInstance().loadConnectedBluetoothDeviceName()
                        + " \uc5f0\uacb0\uc744 \uc704\ud55c \uc7a5\uce58 \uc2a4\uce94 \uc2e4\ud328", NOTI_BLE);
            }
        }
    }

    /**
     * Wires the service up in order: logging, language, receivers and listeners, the static
     * instance, managers, the uncaught-exception handler, stored settings, telephony and audio,
     * databases and badge, the notification intent, contexts and Bluetooth, and finally the
     * foreground notification.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        // The debug mode and log level are set first, so the logging that follows already uses the
        // right level.
        NewWalkieTalkie.loadAppDebugModeLevel(this);
        PlayerService.setLogLevel(this, true);

        if (Logger.isInfoEnabled()) {
            Logger.info(getClass().getSimpleName(), "onCreate");
        }
        FileLogger.configure(this);
        FileLogger.write("OS", "onCreate", "PlayerService");
        setPhoneNumber(this);
        loadCarrierName(this);
        loadNetworkType(this);

        CommonPopup.loadLanguage(this);

        // CommonPopup.loadLanguage fills lang before it is applied here.
        changeLanguage(lang, this);
        CommonPopup.loadPttButtonType(this);

        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headsetReceiver = new HeadsetStateReceiver();
        registerReceiver(headsetReceiver, headsetFilter);

        IdleStateListener.getInstance().registIdleStateListener(this);
        DisplayStateListener.getInstance().registDisplayStateListener(this);
        SystemEventListner.getInstance().registerSystemEventListener(this);
        NetworkEventListner.getInstance().registerNetworkListener(this);

        registerComponentCallbacks(this);

        // The Companion registration runs only when no earlier instance exists in this process.
        if (instance == null) {
            RegistKyoceraPTT.Companion.RegistKyoceraPTT(PlayerService.this);
        }

        // instance is set before the audio, beep and location managers are created, because they
        // receive it.
        instance = this;

        PTTAudioManager.getInstance().create(instance);
        PTTBeepManager.getInstance().create(instance);

        PTTLocationManager.getInstance().create(instance);

        // Chains to the previous default handler, which is passed into the new one.
        Thread.setDefaultUncaughtExceptionHandler(new PTTUncaughtExceptionHandler(this.getBaseContext(), Thread.getDefaultUncaughtExceptionHandler()));

        // Login fields are loaded here only when the UI has not been created.
        if (NewWalkieTalkie.instance == null) {
            loadRequestLoginInfo(PlayerService.this);
        }

        CommonPopup.loadStoragePath(PlayerService.this);
        CommonPopup.loadMaxStorageSize(PlayerService.this);
        isSpeakerOn = PTTAudioManager.getInstance().loadSpeakerState();

        isSilentReconnect = CommonPopup.loadSilentState(this);

        PlayerService.isAutoForeground = NewWalkieTalkie.loadBoolean(this, "autoForeground", false);
        PlayerService.isPTTKeySettingOn = NewWalkieTalkie.loadBoolean(this, "isPTTKeySettingOn", false);

        PlayerService.isGroupAutoEnable = NewWalkieTalkie.loadBoolean(this, "GROUP_ENABLE", true);
        PlayerService.isALLPlay = NewWalkieTalkie.loadBoolean(this, "FRONT_PLAY", true);
        PlayerService.vibratorFlag = NewWalkieTalkie.loadBoolean(this, "SHAREDPRE_VIBRATOR", true);
        PlayerService.multiChannelFlag = NewWalkieTalkie.loadBoolean(this, "SHARE_DUAL_CHANNEL", false);
        PlayerService.emergencyLockFlag = NewWalkieTalkie.loadBoolean(this, "SHAREDPRE_EMERGENCY_LOCK", true);
        PlayerService.channelAlarmMode = NewWalkieTalkie.loadBoolean(this, "CHANNEL_ALARM_MODE", false);
        PlayerService.isEarPhonePressHold = NewWalkieTalkie.loadBoolean(this, "EARPHONE_PRESS_HOLD", false);
        PlayerService.bootMode = NewWalkieTalkie.loadBoolean(this, "BOOT_MODE", true);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Call state changes go to phoneStateListener until onDestroy stops listening.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // audioManager is assigned here, so helpers that use it must not run before onCreate.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        MediaButtonReceiver.getInstance().registerMediaButtonEvent(PlayerService.this);

        pttDbHelper = PTTDBHelper.getInstance(this, PTT_DB_VERSION);
        chatDbHelper = ChatDBHelper.getInstance(this, CHAT_DB_VERSION);
        chatDb = chatDbHelper.getWritableDatabase();
        // The PTT badge is computed over all channels from the PTT database.
        pttBadge = pttDbHelper.getBadgeCountOnAllChannel(pttDbHelper.getReadableDatabase());
        // The launch intent brings NewWalkieTalkie to the top (new task, clear top, single top)
        // with INTENT_NOTI set, for use as the notification's content intent.
        Intent notificationIntent = new Intent(this, NewWalkieTalkie.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // FLAG_ACTIVITY_NEW_TASK
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // FLAG_ACTIVITY_CLEAR_TOP
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // FLAG_ACTIVITY_SINGLE_TOP
        notificationIntent.putExtra(INTENT_NOTI, MSG_NOTI);

        largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.airptt_icon);

        CommonPopup.loadLocationSettings(PlayerService.this);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        dateTimeMillisFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z", Locale.getDefault());
        dateTimeFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault());
        slashDateTimeFormat = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

        PTTContextManager.getInstance().create(this);
        currentPttContext = PTTContextManager.getInstance().getCurrentPTTContext();
        PTTWakeLockManager.getInstance().create(this);

        // Bluetooth setup is wrapped so a failure is logged without stopping the rest of onCreate.
        try {
            PTTBluetoothManager.getInstance().setApplicationContext(getApplicationContext());
            PTTBluetoothManager.getInstance().setOnPTTBluetoothListener(this);
            PTTBluetoothManager.getInstance().autoConnectBluetoothDeviceAll();
        } catch (Exception e) {

            Logger.error(getClass().getSimpleName(), "PTTBluetoothManager Create Exception", e);
        }

        // contentIntent must exist before startForegroundNotification, because the notification
        // builders read it; FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent.
        contentIntent = PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        startForegroundNotification(NOTI_PTT);
    }

    public void playSoundByAudioTrack(byte samples[], Handler hand) {

    }

    @Override
    public void onLowMemory() {
        FileLogger.write("OS", "onLowMemory()", "PlayerService onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                FileLogger.write("OS", "onTrimMemory()", "TRIM_MEMORY_RUNNING_MODERATE");
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                FileLogger.write("OS", "onTrimMemory()", "TRIM_MEMORY_RUNNING_LOW");
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                FileLogger.write("OS", "onTrimMemory()", "TRIM_MEMORY_RUNNING_CRITICAL");
                break;
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                FileLogger.write("OS", "onTrimMemory()", "TRIM_MEMORY_UI_HIDDEN");
                break;
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                FileLogger.write("OS", "onTrimMemory()", "TRIM_MEMORY_BACKGROUND");
                break;
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                FileLogger.write("OS", "onTrimMemory()", "TRIM_MEMORY_MODERATE");
                break;
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                FileLogger.write("OS", "onTrimMemory()", "TRIM_MEMORY_COMPLETE");
                break;
            default:
                break;
        }
        super.onTrimMemory(level);
    }

    /**
     * Tracks phone calls. Ringing and off-hook mark the call, turn the speaker off, note whether
     * SCO was on and unlock every player. Idle restores volume and clears the call flags, and
     * queues the hang-up restore 3 s later if a call was active. The UI receives the resulting
     * MSG_CALL_STATE_* code.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            Logger.info(getClass().getSimpleName(), "onCallStateChanged state=" + state + " incomingNumber=" + incomingNumber);

            int callState = MSG_CALL_STATE_IDLE;
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Logger.debug(wtConst.TAGS, "TelephonyManager.CALL_STATE_IDLE isBluetoothScoOn=" + PTTAudioManager.getInstance().isBluetoothScoOn());

                    // Message 11100 runs only when a call was active, 3000 ms after idle, so
                    // routing is restored after the call's audio has settled.
                    if (isCalling) {
                        serviceHandler.sendEmptyMessageDelayed(11100, 3000);
                    }
                    int current_audio_volume = PTTAudioManager.getInstance().loadAudioVolume();
                    PTTAudioManager.getInstance().setAudioVolume(current_audio_volume);

                    PTTAudioManager.getInstance().setCalling(false);
                    isCalling = false;

                    PTTAudioManager.getInstance().setRingerModeChanged();

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Logger.debug(wtConst.TAGS, "TelephonyManager.CALL_STATE_OFFHOOK isBluetoothScoOn=" + PTTAudioManager.getInstance().isBluetoothScoOn());

                    callState = MSG_CALL_STATE_OFFHOOK;

                    isCalling = true;
                    PTTAudioManager.getInstance().setCalling(true);
                    setAudioManagerSpeakerChange(false);

                    // Recording that SCO was on lets message 11100 restore it after the call.
                    if (PTTAudioManager.getInstance().isBluetoothScoOn()) {
                        isScoStoppedByCall = true;
                    }

                    PTTAudioManager.getInstance().setRingerModeChanged();

                    // Every player gives up its lock so the channel is not held during the call.
                    PTTContextManager.getInstance().setPlayerRequestUnlockAll();

                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Logger.debug(wtConst.TAGS, "TelephonyManager.CALL_STATE_RINGING isBluetoothScoOn=" + PTTAudioManager.getInstance().isBluetoothScoOn());
                    callState = MSG_CALL_STATE_RINGING;

                    isCalling = true;
                    PTTAudioManager.getInstance().setCalling(true);
                    setAudioManagerSpeakerChange(false);

                    if (PTTAudioManager.getInstance().isBluetoothScoOn()) {
                        isScoStoppedByCall = true;
                    }

                    PTTAudioManager.getInstance().setRingerModeChanged();

                    PTTContextManager.getInstance().setPlayerRequestUnlockAll();
                    break;
            }

            if (NewWalkieTalkie.instance != null) {
                NewWalkieTalkie.instance.callStateChanged(callState);
            }
        }
    };

    /**
     * Returns START_STICKY, so after the process is killed the system restarts the service with a
     * null intent. On such a restart contexts and audio are recreated and, with auto-login or a
     * last connected status, OTP is requested for all contexts. A start with BOOT_COMPLETE marks
     * every context disconnected unless auto-login is on, in which case it requests OTP.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Logger.isInfoEnabled()) {
            Logger.info(getClass().getSimpleName(), "onStartCommand - intent = " + intent + " flags = " + flags + " startId = " + startId);
        }

        FileLogger.write("OS", "onStartCommand()", "intent=" + intent, "flags=" + flags, "startId=" + startId);

        if (null == intent) {

            PTTContextManager.getInstance().create(PlayerService.this);
            currentPttContext = PTTContextManager.getInstance().getCurrentPTTContext();
            PTTAudioManager.getInstance().create(PlayerService.this);

            FileLogger.write("OS", "onStartCommand", "restart", "autologin=" + requestIsAutoLogin);
            boolean lastConnectedStatus = false;
            if (currentPttContext != null)
                lastConnectedStatus = currentPttContext.getPTTInfo().lastConnectedStatus;
            Logger.debug(PlayerService.class.getSimpleName(), "onStartCommand lastConnected : " + lastConnectedStatus);

            if (PlayerService.requestIsAutoLogin || lastConnectedStatus) {
                PTTContextManager.getInstance().firstRequestOTPAll();
            }

            // Checks the phone state, audio, storage and location permissions.
            PermissionUtil.checkPermissions(PlayerService.this,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION).isEmpty();

        } else {
            boolean bootComplete = intent.getBooleanExtra("BOOT_COMPLETE", false);

            if (Logger.isInfoEnabled()) {
                Logger.info(wtConst.TAGS, "isBootComplete = " + bootComplete);
            }

            if (bootComplete) {
                FileLogger.write("OS", "onStartCommand()", "boot", "autologin=" + requestIsAutoLogin);
                if (!requestIsAutoLogin) {
                    PTTContextManager.getInstance().saveConnectedStatusAll(false);
                }

                if (PlayerService.requestIsAutoLogin) {
                    PTTContextManager.getInstance().firstRequestOTPAll();
                }
            }
        }

        return Service.START_STICKY;
    }

    /**
     * Returns a plain Binder, which exposes no methods, so binding clients reach the service
     * through the static instance.
     */
    @Override
    public IBinder onBind(Intent intent) {

        if (Logger.isInfoEnabled()) {
            Logger.info(getClass().getSimpleName(), "onBind");
        }

        return new Binder();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        if (Logger.isInfoEnabled()) {
            Logger.info(getClass().getSimpleName(), "onTaskRemoved - intent = " + rootIntent);
        }

        FileLogger.write("OS", "onTaskRemoved()", "PlayerService Intent= " + rootIntent);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onRebind(Intent intent) {
        if (Logger.isInfoEnabled()) {
            Logger.info(getClass().getSimpleName(), "onRebind - intent = " + intent);
        }

        FileLogger.write("OS", "onRebind()", "PlayerService Intent= " + intent);
        super.onRebind(intent);
    }

    /**
     * Clears the auth token in the channel config and pushes the cleared config to all contexts,
     * then unregisters every receiver and listener that onCreate set up, destroys the managers and
     * leaves the foreground.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (Logger.isInfoEnabled()) {
            Logger.info(getClass().getSimpleName(), "onDestroy");
        }

        FileLogger.write("OS", "onDestroy", "PlayerService");

        if (PTTContextManager.getInstance().getStmChannelConfig() != null) {
            PTTContextManager.getInstance().getStmChannelConfig().authPacket.token = "";
            PTTContextManager.getInstance().setStmConfigInfoAll(PTTContextManager.getInstance().getStmChannelConfig());
        }

        unregisterReceiver(headsetReceiver);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        IdleStateListener.getInstance().unRegistIdleStateListener(this);
        DisplayStateListener.getInstance().unRegistDisplayStateListener(this);
        SystemEventListner.getInstance().unregisterSystemEventListener(this);
        NetworkEventListner.getInstance().unregisterNetworkListener(this);
        unregisterComponentCallbacks(this);

        MediaButtonReceiver.getInstance().unregisterMediaButtonEvent(PlayerService.this);
        PTTLocationManager.getInstance().disconnectLocation();
        PTTContextManager.getInstance().destroy();
        PTTAudioManager.getInstance().destroy();
        PTTBeepManager.getInstance().destroy();
        PTTWakeLockManager.getInstance().destory();

        if (appIsDebugMode) {
            SystemInfo.getInstance(PlayerService.this).stop();
        }

        stopForeground(true);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

        super.onConfigurationChanged(configuration);

        if (Logger.isInfoEnabled()) {
            Logger.info(getClass().getSimpleName(), "onConfigurationChanged");
        }
    }

    /**
     * True while the keyguard restricts input, which is how playerLock detects the lock screen.
     */
    public static boolean isLockScreen(Context ctx) {

        boolean retVal = false;
        KeyguardManager kMgr = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);

        if (kMgr.inKeyguardRestrictedInputMode()) {
            retVal = true;
        } else {
            retVal = false;
        }
        return retVal;
    }

    /**
     * Debuggable builds always log at debug level. Otherwise the level is NONE unless refreshFlag
     * is true and appIsDebugMode is set. Example: release build, refreshFlag true, appIsDebugMode
     * true → DEBUG; release build with appIsDebugMode false → NONE.
     */
    public static void setLogLevel( Context ctx, boolean refreshFlag)
    {
        //앱 자체 디버깅 모드 설정정보 확인함.
        boolean isDebugMode = CommonUtil.getApplicationDebuggable( ctx );
        System.out.println("setLogLevel isDebugMode="+isDebugMode);
        Logger.LOG_LEVEL = !isDebugMode && ( !refreshFlag || !appIsDebugMode  ) ? Logger.LOG_LEVEL_NONE : Logger.LOG_LEVEL_DEBUG;
        System.out.println("setLogLevel Logger.LOG_LEVEL="+Logger.LOG_LEVEL);

    }

}
