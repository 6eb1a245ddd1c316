/*
 * Tracks one group call between this user and a single peer, and records the audio that other
 * users send while they hold the channel lock, as a WAV file plus a database row. Four Android
 * handlers carry the flow. inviteHandler runs the create, invite, accept and end handshake;
 * lockHandler reacts to lock, unlock and raw audio messages; innerHandler handles closing the call
 * and releasing the channel; serviceHandler runs delayed work such as the talk-time countdown, the
 * no-data watchdog, the connect timeout, and the start and finish of each recording. The handlers
 * share the session ID, peer ID and name, the connecting flag, the recording flags and recordInfo,
 * and they post to one another with numeric what codes and delays. A recording needs message 101
 * to set it up before raw frames are written, and a WTAUDIOCAPTURE_RAW_DATA_END message to close
 * it.
 */
package com.zalmemex.airptt.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.audio.PTTAudioManager;
import com.zalmemex.airptt.audio.PTTBeepManager;
import com.zalmemex.airptt.client.MediaMuxer;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.db.PTTDBHelper;
import com.zalmemex.airptt.member.MemberInfoList;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.util.CommonUtil;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.tblock.android.util.Logger;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.nesic.skytransceiver2.R;

public class PTTGroupChannel {

    private static final String TAG = "PTTGroupChannel";

    public static final int RES_OK = 200;
    public static final String ACK_COMMAND_INVITE = "Invite";
    /**
     * Passed to player.ack once the peer answers our invite with 200 for the current session.
     */
    public static final String ACK_COMMAND_INVITED = "Invited";
    public static final String ACK_COMMAND_BYE = "Bye";
    public static final String ACK_COMMAND_BYED = "Byed";
    public static final String ACK_COMMAND_CANCEL = "Cancel";
    public static final String ACK_COMMAND_CANCELD = "Canceled";

    /**
     * inviteHandler answers incoming invites with INVITED_OK, INVITED_BUSY or INVITED_REJECT. When
     * our own invite is answered, it treats INVITED_OK as success, waits on past INVITE_TRYING as
     * a provisional answer, and treats any other code as failure.
     */
    public static final int INVITED_OK = 200;
    public static final int INVITED_BUSY = 486;
    public static final int INVITED_CANCEL = 487;
    public static final int INVITED_REJECT = 489;
    public static final int INVITED_AMBIGUOUS = 485;
    public static final int INVITE_TRYING = 100;

    private PTTPlayer player;
    private PTTContext context;
    private Context androidContext;

    /**
     * Zero means no group call, and isGroupChannelConnected is true for any other value, so
     * setting or clearing this field is what connects or disconnects the call as this class sees
     * it.
     */
    private int groupSessionId = 0;// current group sessionID
    /**
     * The peer of the group call. createGroup sets it for an outgoing call and an accepted 12004
     * invite sets it for an incoming one; close and leave messages compare their user ID with it
     * to decide whether they concern this call.
     */
    private String groupChannelUserId = "";
    private String groupChannelUserName = "";
    /**
     * True from createGroup until the invite is answered, acked, cancelled or times out; while it
     * is true, incoming invites get INVITED_BUSY.
     */
    private boolean groupChannelConnecting = false;
    /**
     * Time of the last raw audio frame, or of another user's lock; the 132 watchdog compares now
     * minus this value with peerLockedTimeout.
     */
    private long lastDataTime = 0;

    //for recording
    MediaMuxer muxer = null;
    /**
     * recording gates frame writing and the database insert; recordPending tells the 1104 release
     * that a track was started and still needs finishing; muxerIdle makes the first frame of a
     * track initialize the muxer. Message 101 and finishRecording set or reset all three together.
     */
    boolean recording = false;
    boolean recordPending = false;
    boolean muxerIdle = true;

    /**
     * timestampFormat builds start and end times with milliseconds and zone, and parseFormat reads
     * the day-first lockedTime from a lock message; both are set to GMT+0 right before use.
     */
    private SimpleDateFormat timestampFormat;
    private SimpleDateFormat secondsFormat;
    private SimpleDateFormat parseFormat;
    private PTTDBHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * Describes the track being recorded now. Message 101 fills it, writeAudioFrame adds to
     * dataSize, and the end messages carry this object to finishRecording. The 1104 release swaps
     * in a fresh instance after posting the old one, so a pending finish still sees the old
     * track's data.
     */
    RecordInfo recordInfo = new RecordInfo();
    /**
     * Set to true whenever inviteHandler sees a group call connect or end.
     */
    public boolean bIsNotiShow = false;

    /**
     * Milliseconds without audio after which the watchdog winds the call down. It is at least 6000
     * right after another user locks and 4000 once frames arrive, so the wait before the first
     * frame is longer than the allowed pause between frames.
     */
    private int peerLockedTimeout = 4000;

    /**
     * Builds the formatters, opens a writable database through the PTTDBHelper singleton and
     * creates the muxer that every recording reuses; the muxer is initialized later, by the first
     * frame of a track.
     */
    public PTTGroupChannel(PTTPlayer player, PTTContext context, Context androidContext) {
        this.context = context;
        this.player = player;
        this.androidContext = androidContext;
        this.timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z", Locale.getDefault());
        this.secondsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault());
        this.parseFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());
        this.dbHelper = PTTDBHelper.getInstance(this.androidContext, PlayerService.PTT_DB_VERSION);
        this.database = dbHelper.getWritableDatabase();
        this.muxer = new MediaMuxer();
    }

    /**
     * Metadata for one recorded track, copied into the database row by finishRecording; the string
     * fields start empty and dataSize counts the PCM bytes written so far.
     */
    class RecordInfo {
        public String lockerId = "";
        public String lockerName = "";
        public String lockedTime = "";
        public String folderPath = "";
        public String filePath = "";
        public String location = "";
        public String channelName = "";
        public String channelId = "";
        public String serverName = "";
        public String serverAddress = "";
        public String serverId = "";
        public int dataSize = 0;
    }

    /**
     * Closes a track: checks the storage budget, writes the WAV header and frames, and stores a
     * row with playStatus while recording is still true. A null lockInfo does nothing and leaves
     * all flags as they were.
     */
    private void finishRecording(int playStatus, RecordInfo lockInfo) {
        Logger.debug(this.getClass().getSimpleName(), "RawDataProcessEnd lockInfo=" + lockInfo);

        if (lockInfo != null) {

            // The header describes 16-bit mono PCM, so byteRate is sampleRate * 2; at the default
            // 8000 Hz that is 16000 bytes per second.
            int sampleRate = muxer.getAudioSampleRate();
            int byteRate = sampleRate * 16 * 1 /8;
            // The field is reopened here because this method closes it at the end.
            database = dbHelper.getWritableDatabase();

            // memoryCheck is what the storage folder already holds, the limit is maxStorageVal
            // megabytes converted to bytes, and recordSize adds the 44 bytes of a canonical PCM
            // WAV header to the sample bytes.
            long memoryCheck = CommonUtil.folderMemoryCheck(PlayerService.storage_path);
            long folderThresholdLimit = PlayerService.maxStorageVal * 1024L * 1024L;
            long recordSize = lockInfo.dataSize + 44;

            long sizeCheck = memoryCheck + recordSize;
            // If adding this track would reach the limit and the track alone fills the budget, it
            // is dropped with a toast and the flags are reset. The method then returns before
            // writing the header, inserting a row or closing the database. Otherwise older files
            // are deleted to make room.
            if(sizeCheck >= folderThresholdLimit){

                if(recordSize >= folderThresholdLimit){
                    context.showToast(R.string.need_more_storage_size);
                    muxer.uninitialize();
                    muxerIdle = true;
                    recordPending = false;
                    recording = false;
                    return;
                }else{
                    // needMemory is how far the total would exceed the limit. With a 100 MB limit
                    // of 104857600 bytes, memoryCheck 104000000 and recordSize 1000044, sizeCheck
                    // is 105000044 and needMemory is 142444. deleteList takes that amount, and
                    // each path it returns is deleted if it exists as a regular file.
                    long needMemory = (folderThresholdLimit - sizeCheck) * -1L;
                    for(String eFileName : dbHelper.deleteList(database, needMemory)){
                        File eFile = new File(eFileName);
                        if (eFile.exists()) {
                            if (eFile.isFile()) {
                                eFile.delete();
                            }
                        }
                    }
                }
            }

            // writeHeader at offset 0, copyFrames and uninitialize are called in that order on the
            // same muxer that writeAudioFrame fed. The header uses the same format values as
            // byteRate.
            Map<String, Object> headerParams = new HashMap<String, Object>();
            headerParams.put("HEADER_KEY_BIT_PER_SAMPLE", 16);
            headerParams.put("HEADER_KEY_SAMPLERATE", sampleRate);
            headerParams.put("HEADER_KEY_CHANNELS", 1);
            headerParams.put("HEADER_KEY_BYTE_RATE", byteRate);
            muxer.writeHeader(0, headerParams);
            muxer.copyFrames();
            muxer.uninitialize();

            // Bytes per second of 16-bit mono audio, equal to byteRate.
            int averageBytesPerSec = sampleRate*2;
            // This is whole seconds, truncated by integer division. For example, at 8000 Hz, a
            // dataSize of 160000 gives 160000/16000 = 10 s.
            int playtime = lockInfo.dataSize/averageBytesPerSec;

            String playTimeText;
            // Turns whole seconds into HH:MM:SS. For example, 3725 s gives hours 1, remainder 125,
            // minutes 2 and seconds 5, so "01:02:05". A remainder of 0 after the hours is set to 1
            // before the seconds step, so a non-empty track shorter than a second, such as 8000
            // bytes at 8000 Hz, shows "00:00:01".
            if(lockInfo.dataSize!=0) {
                // 초단위로 환산된 시간 얻기
                int tempTime = playtime;
                // 시 = 전체초 / 3600;
                int hours = tempTime / 3600;
                // 3600 으로 나눈 나머지는 분으로 계산
                tempTime = tempTime % 3600;
                int minutes = tempTime / 60;
                // 분으로 나눈 나머지는 초로 계산
                tempTime = tempTime == 0 ? 1 : tempTime;
                int seconds = tempTime % 60;

                playTimeText = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            } else {
                // An empty track is stored with zero length.
                playTimeText = "00:00:00";
            }

            // The end time is taken now in GMT+0, after the file has been written.
            timestampFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            Date date = new Date();
            String endTime = timestampFormat.format(date);

            // The insert is skipped when recording has been cleared, even though the file was
            // already written above.
            if(recording)
                dbHelper.insert(database, playStatus, lockInfo.lockedTime, lockInfo.channelName, lockInfo.lockerName,
                    playTimeText, lockInfo.folderPath, lockInfo.filePath, lockInfo.serverName, lockInfo.channelId,
                        lockInfo.location, lockInfo.dataSize, endTime, lockInfo.serverAddress, lockInfo.serverId, 1);

            // Closes the database and resets all three flags, so the next lock starts a fresh
            // track with a newly initialized muxer.
            database.close();
            muxerIdle = true;
            recordPending = false;
            recording = false;
        }
    }

    /**
     * Appends one frame of PCM bytes to the current track. The first frame while muxerIdle is set
     * opens the muxer on recordInfo's folder and file paths. Every frame adds its length to
     * dataSize, which later drives the storage check and the play time.
     */
    private void writeAudioFrame(byte[] data) {

        if(muxerIdle) {
            muxerIdle = false;
            muxer.initialize(recordInfo.folderPath, recordInfo.filePath, true);
        }

        muxer.writeFrame(data, data.length);
        recordInfo.dataSize = recordInfo.dataSize + data.length;
    }

    /**
     * Receives lock, unlock and raw audio messages. After the switch, every message, whatever its
     * what code, is also forwarded to the walkie-talkie UI handler when this context is the
     * current one.
     */
    Handler lockHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            int what = msg.what;
            switch (what) {
                case PlayerService.WTAUDIOCAPTURE_RAW_DATA: // raw audio data from the peer
                    try {
                        // Each frame resets the watchdog: the clock restarts and the allowed
                        // silence drops from the lock's value to 4000 ms.
                        lastDataTime = System.currentTimeMillis();
                        peerLockedTimeout = 4000;

                        // Frames are kept only after message 101 has set recording, and that
                        // message is posted 500 ms after the lock, so frames that arrive earlier
                        // are not written. The channel must also still be recordable.
                        if(recording) {
                            if (context.getChannelInfo().isRecordable)
                               writeAudioFrame((byte[]) msg.obj);
                        }

                    } catch (Exception e) {
                        Logger.error(PTTGroupChannel.class.getSimpleName(), "WTAUDIOCAPTURE_RAW_DATA Exception", e);
                    }
                    break;

                case 1127: // group channel locked
                    Logger.debug(PTTGroupChannel.class.getSimpleName(), "MESSAGE_ON_MODEL4_1_CHANNEL_LOCKED");

                    try {
                        FileLogger.write("IT",
                                FileLogger.getClassMethodName(TAG, Thread.currentThread()),
                                "GROUP_LOCKED", "begin");

                        // Each value is read only when the bundle has it and stays null otherwise.
                        String success = null;
                        String lockerId = null;
                        String lockerName = null;
                        String location = null;
                        String lockedTime = null;

                        Bundle bundle = msg.getData();
                        if (bundle.getCharSequence("success") != null) {
                            success = bundle.getCharSequence("success").toString();
                        }
                        if (bundle.getCharSequence("lockerId") != null) {
                            lockerId = bundle.getCharSequence("lockerId").toString();
                        }
                        if (bundle.getCharSequence("userName") != null) {
                            lockerName = bundle.getCharSequence("userName").toString();
                        }
                        if (bundle.getCharSequence("lockedTime") != null) {
                            lockedTime = bundle.getCharSequence("lockedTime").toString();
                        }
                        if (bundle.getCharSequence("location") != null) {
                            location = bundle.getCharSequence("location").toString();
                        }
                        // The sample rate defaults to 8000 Hz and is handed to the muxer before
                        // the track starts, so the header matches the data.
                        int audioSampleRate = bundle.getInt("audioSampleRate", 8000);

                        // The lock's timeout is clamped to at least 6000 ms: a bundle value of
                        // 3000 becomes 6000, and a missing key also gives 6000.
                        peerLockedTimeout = bundle.getInt("initialLockTimeout", 6000);
                        if (peerLockedTimeout < 6000) {
                            peerLockedTimeout = 6000;
                        }

                        Logger.debug(PTTGroupChannel.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_LOCKED success="
                                + success + ", lockerId=" + lockerId + ", lockerName=" + lockerName + ", location="
                                + location);

                        // Only the success string "true" changes state; any other value, including
                        // none, only logs.
                        if ("true".equals(success)) {
                            context.groupLockerId = lockerId;
                            context.groupLockerName = lockerName;
                            context.groupLockerLocation = location;

                            // Locker details are stored on the context before the player is told
                            // of the lock.
                            PlayerService.instance.playerLock(bundle, context, true, lockerId, lockerName);

                            // Any earlier watchdog chain is removed, so at most one is rescheduled
                            // below.
                            serviceHandler.removeMessages(132);

                            // Recording and the watchdog are set up only when another user holds
                            // the lock, not for our own talk.
                            if (!lockerId.equals(context.getServerInfo().userId)) {
                                if (context.getChannelInfo().isRecordable) {
                                    muxer.setAudioSampleRate(audioSampleRate);
                                    // The locker details travel in the bundle of message 101,
                                    // which serviceHandler turns into recordInfo 500 ms later.
                                    Bundle data = new Bundle();
                                    data.putString("lockerId", lockerId);
                                    data.putString("lockerName", lockerName);
                                    data.putString("lockedTime", lockedTime);
                                    data.putString("location", location);
                                    android.os.Message msgTrack = android.os.Message.obtain();
                                    msgTrack.what = 101;
                                    msgTrack.setData(data);
                                    serviceHandler.sendMessageDelayed(msgTrack, 500);
                                }

                                // The watchdog starts 1 s after the lock. With lastDataTime set
                                // now and peerLockedTimeout at least 6000, it acts roughly 6 s
                                // after the lock if no frame arrives.
                                serviceHandler.sendEmptyMessageDelayed(132, 1000);
                                lastDataTime = System.currentTimeMillis();
                            }
                            PTTAudioManager.getInstance().requestAudioFocus();
                            // The talk-time limit is enforced only when tot is positive. The first
                            // tick comes 1 s after the lock and carries the locker ID in obj.
                            if (context.getChannelInfo().tot > 0) {
                                android.os.Message tot = android.os.Message.obtain();
                                tot.what = 16;
                                tot.obj = lockerId;
                                serviceHandler.sendMessageDelayed(tot, 1000);
                            }

                            // The UI lock state is updated only while a group session ID is set.
                            if (NewWalkieTalkie.instance != null && isGroupChannelConnected()) {
                                NewWalkieTalkie.instance.setUILockChannel(context, what, lockerId, lockerName, location);
                            }
                        }
                        FileLogger.write("IT",
                                FileLogger.getClassMethodName(TAG, Thread.currentThread()),
                                "GROUP_LOCKED", "end");
                    } catch (Exception e) {
                        Logger.error(PTTGroupChannel.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_LOCKED Exception", e);
                    }
                    break;

                case 1128: // group channel unlocked
                    Logger.debug(PTTGroupChannel.class.getSimpleName(), "MESSAGE_ON_MODEL4_1_CHANNEL_UNLOCKED + groupConnected : " + isGroupChannelConnected());

                    try {
                        FileLogger.write("IT",
                                FileLogger.getClassMethodName(TAG, Thread.currentThread()),
                                "GROUP_UNLOCKED", "begin");

                        String lockerId = null;
                        String lockerName = null;
                        if (msg.getData().getCharSequence("lockerId") != null) {
                            lockerId = msg.getData().getCharSequence("lockerId").toString();
                        }
                        if (msg.getData().getCharSequence("userName") != null) {
                            lockerName = msg.getData().getCharSequence("userName").toString();
                        }

                        Logger.debug(PTTGroupChannel.class.getSimpleName(), "MESSAGE_ON_MODEL4_1_CHANNEL_UNLOCKED lockerId="
                                + lockerId + ", lockerName=" + lockerName);

                        // The context keeps the unlocking user's ID and name and clears the
                        // location.
                        context.groupLockerId = lockerId;
                        context.groupLockerName = lockerName;
                        context.groupLockerLocation = "";
                        PlayerService.instance.playerUnlock(msg.getData(), context, true, lockerId);
                        // An unlock stops the watchdog.
                        serviceHandler.removeMessages(132);

                        // A track is finished only when another user unlocks on a recordable
                        // channel; the finish is posted 500 ms later with the current recordInfo,
                        // the same delay every end path uses.
                        if(context.getChannelInfo() != null && context.getChannelInfo().isRecordable
                                && !lockerId.equals(context.getServerInfo().userId)) {
                            android.os.Message msgTrack = android.os.Message.obtain();
                            msgTrack.what = PlayerService.WTAUDIOCAPTURE_RAW_DATA_END;
                            msgTrack.obj = recordInfo;
                            serviceHandler.sendMessageDelayed(msgTrack, 500);
                        }

                        // Releases audio focus, stops the talk-time countdown and resets its
                        // counter for the next lock.
                        PTTAudioManager.getInstance().abandonAudioFocus();
                        serviceHandler.removeMessages(16);
                        context.groupTotCounting = 0;

                        // The UI is updated with an empty location.
                        if (NewWalkieTalkie.instance != null && isGroupChannelConnected()) {
                            NewWalkieTalkie.instance.setUILockChannel(context, what, lockerId, lockerName, "");
                        }

                        FileLogger.write("IT",
                                FileLogger.getClassMethodName(TAG, Thread.currentThread()),
                                "MESSAGE_ON_MODEL4_1_CHANNEL_UNLOCKED", "end");
                    } catch (Exception e) {
                        Logger.error(PTTGroupChannel.class.getSimpleName(), "MESSAGE_ON_MODEL4_1_CHANNEL_UNLOCKED Exception", e);
                    }
                    break;
            }
            // Runs after every case, raw audio frames included, with isCurrent false, so only the
            // current context reaches the UI.
            sendMessageWalkieTalkieHander(msg, false);
        };
    };

    /**
     * Handles closing the call with a given user (100) and the release of the group channel
     * (1104); both cancel the watchdog and the talk-time countdown.
     */
    public Handler innerHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 100: // closes the group call with the given user
                    // A missing userId becomes empty, which can match only when the peer ID is
                    // empty.
                    String userId = msg.getData().getString("userId");
                    if (userId == null)
                        userId = "";

                    if (userId.equals(getGroupChannelUserID())) {
                        serviceHandler.removeMessages(132);
                        int lockStatus = context.getCurrentLockStatus();

                        // If the channel is recordable and someone else holds the lock, their
                        // track is finished; otherwise the group lock is released, but only when
                        // the lock status is 1708 or 1706.
                        if(context.getChannelInfo() != null && context.getChannelInfo().isRecordable && !context.groupLockerId.equals(context.getServerInfo().userId)) {
                            android.os.Message msgTrack = android.os.Message.obtain();
                            msgTrack.what = PlayerService.WTAUDIOCAPTURE_RAW_DATA_END;
                            msgTrack.obj = recordInfo;
                            serviceHandler.sendMessageDelayed(msgTrack, 500);

                        } else{
                            switch (lockStatus) {
                                case 1708:
                                case 1706:
                                    context.player.unlockGroup(context.getServerInfo().userId, context.getUserName());
                                    break;

                                default:
                                    break;
                            }
                        }

                        PTTAudioManager.getInstance().abandonAudioFocus();
                        serviceHandler.removeMessages(16);
                        context.groupTotCounting = 0;

                        // Leaving the call marks the peer as waiting and sends bye, and only while
                        // a session ID is set.
                        if (context.getGroupChannel().isGroupChannelConnected()) {
                            context.getMemberInfoList().updateMemberStatus(userId, MemberInfoList.MEMBER_STATUS_WATING);
                            player.bye(context.getServerInfo().userId, context.getUserName());
                        }
                    }
                    break;

                case 1104: // group channel released
                    // Clears all locker details on the context.
                    context.groupLockerId = "";
                    context.groupLockerName = "";
                    context.groupLockerLocation = "";

                    serviceHandler.removeMessages(132);
                    // Removing 101 drops a track start that is still waiting out its 500 ms.
                    serviceHandler.removeMessages(101);

                    // A started track is finished with the current recordInfo, which is replaced
                    // below, so the pending message keeps its own object.
                    if(recordPending) {
                        android.os.Message msgTrack = android.os.Message.obtain();
                        msgTrack.what = PlayerService.WTAUDIOCAPTURE_RAW_DATA_END;
                        msgTrack.obj = recordInfo;
                        serviceHandler.sendMessageDelayed(msgTrack, 500);
                    }

                    serviceHandler.removeMessages(16);
                    context.groupTotCounting = 0;

                    if(recordInfo != null) {
                        recordInfo = null;
                        recordInfo = new RecordInfo();
                    }

                    if (context != null) {
                        // Only the session ID is cleared here; the peer ID and name stay set.
                        if (context.getGroupChannel().isGroupChannelConnected()) {
                            context.getGroupChannel().clearGroupSessionID();
                        }
                    }

                    // The UI lock state is cleared whether or not a group call was active.
                    if (NewWalkieTalkie.instance != null) {
                        NewWalkieTalkie.instance.setUILockChannel(context, msg.what, "", "", "");
                    }
                    break;
            }
        }
    };

    /**
     * Runs the delayed work that the other handlers post; cases 16 and 132 re-arm themselves until
     * their end condition.
     */
    public Handler serviceHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {

            Logger.debug(PTTGroupChannel.class.getSimpleName(), "serviceHandler handleMessage msg="+msg);
            switch (msg.what) {

                case 16: // TOT counting, once per second
                    try {
                        // Counts ticks since the lock. The counter lives on the context, so the
                        // unlock and close paths can reset it.
                        context.groupTotCounting++;
                        String lockerId = (String)msg.obj;
                        Logger.debug(PTTGroupChannel.class.getSimpleName(), "pttContext.getChannelInfo().tot : "+ context.getChannelInfo().tot);

                        // With tot 30, ticks run 1 s apart starting 1 s after the lock, so the
                        // count reaches 31 about 31 s after the lock and the ticking stops. The
                        // end beep and the unlock follow only if the locker is this user.
                        if(context.groupTotCounting >= context.getChannelInfo().tot+1) {
                            removeMessages(16);
                           if(lockerId != null && lockerId.equals(context.getServerInfo().userId)) {

                                PTTBeepManager.getInstance().play(PTTBeepManager.BEEP_TYPE.tot_end_song, true, null);
                                // The unlock is requested from a new background thread after a 100
                                // ms pause, leaving this handler's thread free.
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {

                                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                                        try {
                                            Thread.sleep(100);
                                            context.requestGroupChannelUnlock();
                                        }  catch (Exception e) {
                                            Logger.error(wtConst.TAGS, "BluetoothGattManager Exception", e);
                                        }
                                    }
                                }).start();
                            }
                        }
                        else if(context.groupTotCounting < context.getChannelInfo().tot+1) {
                            // A copy is posted because the Looper recycles the delivered message
                            // after handleMessage returns; the copy keeps the locker ID in obj.
                            android.os.Message msgTOT = android.os.Message.obtain(msg);
                            sendMessageDelayed(msgTOT, 1000);
                        }

                        // Each tick is also forwarded to the UI when this context is current.
                        sendMessageWalkieTalkieHander(msg, false);
                    } catch (Exception e) {
                        Logger.error(PTTPlayerHandler.class.getSimpleName(), "TOT_COUNTING Exception", e);
                    }
                    break;
                case 132: // peer locked, no data received check

                    Logger.debug(PTTGroupChannel.class.getSimpleName(), "MESSAGE_PEER_LOCKED_RECEIVE_DATA_TIMEOUT pttContext.playerIsStarted="
                            + context.playerIsStarted + ", timeout=" + (System.currentTimeMillis() - lastDataTime));

                    try {

                        FileLogger.write("IT",
                                FileLogger.getClassMethodName(TAG, Thread.currentThread()),
                                "serviceHandler", "receiveDataTimeout", "begin",
                                "started="+context.playerIsStarted, "timeout=" + (System.currentTimeMillis() - lastDataTime) + ", delayPeerLockedTimeout : " + peerLockedTimeout);

                        // The check runs only while the player is started; otherwise the chain
                        // stops without re-arming.
                        if (context.playerIsStarted) {

                            // Acts once the silence reaches peerLockedTimeout. With 4000 ms and
                            // the last frame 4200 ms ago, the call is wound down; at 3000 ms the
                            // check is retried in 1 s.
                            if (peerLockedTimeout <= System.currentTimeMillis() - lastDataTime) {
                                serviceHandler.removeMessages(132);
                                peerLockedTimeout = 4000;

                                // Unlike the unlock path, this path finishes the track without
                                // checking who holds the lock.
                                if(context.getChannelInfo() != null && context.getChannelInfo().isRecordable) {
                                    android.os.Message msgTrack = android.os.Message.obtain();
                                    msgTrack.what = PlayerService.WTAUDIOCAPTURE_RAW_DATA_END;
                                    msgTrack.obj = recordInfo;
                                    serviceHandler.sendMessageDelayed(msgTrack, 500);
                                }

                                PTTAudioManager.getInstance().abandonAudioFocus();
                                serviceHandler.removeMessages(16);
                                context.groupTotCounting = 0;

                                if (context.getGroupChannel().isGroupChannelConnected()) {
                                    context.getMemberInfoList().updateMemberStatus(getGroupChannelUserID(), MemberInfoList.MEMBER_STATUS_WATING);
                                    player.bye(context.getServerInfo().userId, context.getUserName());
                                }
                            } else {
                                serviceHandler.sendEmptyMessageDelayed(132, 1000);
                            }
                        }

                        FileLogger.write("IT",
                                FileLogger.getClassMethodName(TAG, Thread.currentThread()),
                                "receiveDataTimeout", "end");
                    } catch (Exception e) {
                        Logger.error(PTTGroupChannel.class.getSimpleName(), "MESSAGE_PEER_LOCKED_RECEIVE_DATA_TIMEOUT Exception", e);
                    }
                    break;

                case 133: { // group connect timeout
                    FileLogger.write("IT", FileLogger.getClassMethodName(TAG, Thread.currentThread()),
                            "MSG_GROUP_CONNECT_TIMEOUT", "invite timeOut");
                    // Runs 5 s after createGroup if no answer cancelled it. It stops connecting,
                    // shows a popup with the peer's name and sends bye; the session, peer ID and
                    // name are not cleared here.
                    if (getGroupChannelConnecting()) {
                        endGroupChannelConnecting();
                    }

                    Handler handler = PTTContextManager.getInstance().getPopupHandler();
                    if (handler != null) {
                        Message msgToMB = new Message();
                        Bundle udata = new Bundle();
                        msgToMB.what = 134;
                        udata.putString("userName", getGroupChannelUserName());
                        msgToMB.setData(udata);
                        handler.sendMessage(msgToMB);
                    }

                    bye();
                    break;
                }

                case 101: // start writing the record track
                    Logger.debug(PTTGroupChannel.class.getSimpleName(), "CAN_WRITE_TRACK");

                    try {
                        Bundle bundle = msg.getData();
                        String lockerId = bundle.getString("lockerId");
                        String lockerName = bundle.getString("lockerName");
                        String lockedTime =  bundle.getString("lockedTime");
                        String location =  bundle.getString("location");

                        recording = true;
                        recordPending = true;
                        timestampFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                        Date date = new Date();
                        String startTime = timestampFormat.format(date);

                        // Names the file from the current GMT time. The "yyyy-MM-dd" part names a
                        // dot-prefixed day folder under storage_path, and the time part, with
                        // colons turned into underscores as "HH_mm_ss.SSS", plus ".wav" names the
                        // file.
                        String dayFolder = "/." + startTime.split(" ")[0];
                        String pushToTalkLogStartTime = startTime.split(" ")[1];
                        pushToTalkLogStartTime = pushToTalkLogStartTime.replaceAll(":", "_");
                        String folderPath = PlayerService.storage_path + dayFolder;
                        String timeStampName = folderPath + "/" + pushToTalkLogStartTime + ".wav";

                        // dataSize restarts at zero, so the storage check and the play time count
                        // only this track.
                        recordInfo.dataSize = 0;
                        recordInfo.serverName = context.getServerInfo().serverName;
                        recordInfo.serverId = context.getServerInfo().serverId;
                        recordInfo.serverAddress = NewWalkieTalkie.getCurrentServerAddress(context.getServerInfo(), "");
                        recordInfo.channelName = context.getChannelInfo().chName;
                        recordInfo.channelId = context.getChannelInfo().chId;
                        recordInfo.filePath = timeStampName;
                        recordInfo.folderPath = folderPath;
                        recordInfo.location = location;
                        recordInfo.lockerName = lockerName;
                        recordInfo.lockerId = lockerId;

                        // A missing or empty lockedTime becomes the start time. Otherwise it is
                        // parsed as "dd/MM/yyyy HH:mm:ss.SSS" in GMT+0 and reformatted like the
                        // start time, and an unparsable value falls back to now.
                        if (lockedTime == null || lockedTime.length() == 0) {
                            recordInfo.lockedTime = startTime;
                        } else {
                            parseFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                            Date dateLockTime = null;
                            try {
                                dateLockTime = parseFormat.parse(lockedTime);
                            }catch (ParseException e) {
                                e.printStackTrace();
                                dateLockTime = new Date();
                            }

                            lockedTime = timestampFormat.format(dateLockTime);
                            recordInfo.lockedTime = lockedTime;
                        }

                    }catch (Exception e) {

                        Logger.error(PTTGroupChannel.class.getSimpleName(), "CAN_WRITE_TRACK Exception", e);
                    }
                    break;

                case PlayerService.WTAUDIOCAPTURE_RAW_DATA_END: // finish the record track
                    Logger.debug(PTTGroupChannel.class.getSimpleName(), "WTAUDIOCAPTURE_RAW_DATA_END");

                    try {

                        RecordInfo lockInfo = (RecordInfo)msg.obj;
                        // playStatus is 2 when the volume is zero, the ringer mode is not normal,
                        // or group channel audio is muted, and 0 otherwise. For 2, the badge count
                        // is recomputed from the database after the row is stored.
                        int volume = PTTAudioManager.getInstance().loadAudioVolume();
                        boolean isRingerMode = PTTAudioManager.getInstance().isRingerModeNormal();

                        int playStatus = 0;
                        if(volume == 0 || !isRingerMode || context.player.getController().isMuteGroupChannelAudio()) {
                            playStatus = 2;
                        }

                        finishRecording(playStatus, lockInfo);

                        if (playStatus == 2)
                            PlayerService.pttBadge = dbHelper.getBadgeCountOnAllChannel(dbHelper.getReadableDatabase());

                        // Forwarded with isCurrent true, so the UI gets it even when this context
                        // is not current.
                        sendMessageWalkieTalkieHander(msg, true);
                    } catch (Exception e) {

                        Logger.error(PTTGroupChannel.class.getSimpleName(), "WTAUDIOCAPTURE_RAW_DATA_END Exception", e);
                    }
                    break;

                default:
            }
        }
    };

    /**
     * Resets the connecting flag, the session ID and the peer ID; the peer name is kept.
     */
    public void cancel() {
        endGroupChannelConnecting();
        clearGroupSessionID();
        clearGroupChannelUserID();
    }


    /**
     * Sends bye with our user ID and name, and does nothing without a player or server info.
     */
    public void bye() {
        if (player != null && context.getServerInfo() != null) {
            player.bye(context.getServerInfo().userId, context.getUserName());
        }
    }

    public void clearGroupChannelUserID() {
        groupChannelUserId = "";
    }

    public void clearGroupChannelUserName() {
        groupChannelUserName = "";
    }

    public void clearGroupSessionID() {
        groupSessionId = 0;
    }

    /**
     * Answers callerID's invite for the given session with code, and is skipped without a player
     * or server info.
     */
    public void responseInvite(String callerID, int responseGroupSessionID,
                               int code) {
        if (player != null && context.getServerInfo() != null) {
            FileLogger.write("IT", FileLogger.getClassMethodName(TAG, Thread.currentThread()),
                    "PTTPlayer.responseToInvited(): ", "INVITED", "ResponseCode : " + code);
            player.responseToInvited(callerID, context.getServerInfo().userId, context.getUserName(),
                    code, responseGroupSessionID, "");
        }
    }

    /**
     * Starts an outgoing call: stores the peer, marks the call as connecting, asks the player to
     * create a group and arms the 5 s connect timeout. The invite itself goes out only when 12000
     * returns the session ID.
     */
    public void createGroup(String userID, String userName) {
        if (player != null && context.getServerInfo() != null) {
            FileLogger.write("IT", FileLogger.getClassMethodName(TAG, Thread.currentThread()),
                    "PTTPlayer.createGroup()", "CREATE_GROUP_CHANNEL", "inviteID : " + userID + ", inviteName : "
                            + userName);
            setGroupChannelUserName(userName);
            setGroupChannelUserID(userID);
            startGroupChannelConnecting();
            player.createGroup(context.getServerInfo().userId, context.getUserName());
            FileLogger.write("IT", FileLogger.getClassMethodName(TAG, Thread.currentThread()),
                    "PTTPlayer.createGroup()", "CREATE_GROUP_CHANNEL", "create group");


            scheduleConnectTimeout();
        }
    }

    /**
     * Replaces any armed timeout, so only one 133 is queued, firing 5000 ms after the latest call.
     */
    private void scheduleConnectTimeout() {
        serviceHandler.removeMessages(133);
        serviceHandler.sendEmptyMessageDelayed(133, 5000);
    }

    private void cancelConnectTimeout() {
        serviceHandler.removeMessages(133);
    }

    public void endGroupChannelConnecting() {
        groupChannelConnecting = false;
    }

    public boolean getGroupChannelConnecting() {
        return groupChannelConnecting;
    }

    /**
     * Builds the title from the group_title string with the peer name.
     */
    public String getGroupChannelName() {
        return androidContext.getString(R.string.group_title, getGroupChannelUserName());
    }

    public String getGroupChannelUserID() {
        return groupChannelUserId;
    }

    public String getGroupChannelUserName() {
        return groupChannelUserName;
    }

    public int getGroupSessionID() {
        return groupSessionId;
    }

    /**
     * getHandler exposes inviteHandler, the handshake handler.
     */
    public Handler getHandler() {
        return inviteHandler;
    }

    public Handler getInnerHandler() {
        return innerHandler;
    }

    public Handler getLockHandler() {
        return lockHandler;
    }

    /**
     * Drives the call handshake: creating the group, inviting, answering invites, and the connect
     * and end notices.
     */
    Handler inviteHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {

            String dispStr = "";
            int what = msg.what;
            switch (what) {
                case 12000: { // group channel created
                    FileLogger.write("IT", FileLogger.getClassMethodName(TAG, Thread.currentThread()),
                            "CREATE_GROUP_CHANNEL", "response create group");

                    // The session ID comes from the create reply; once it is non-zero,
                    // isGroupChannelConnected is already true before the peer answers.
                    int groupSessionID = msg.getData().getInt("GroupSessionID", 0);
                    setGroupSessionID(groupSessionID);
                    FileLogger.write("IT", FileLogger.getClassMethodName(TAG, Thread.currentThread()),
                            "PTTPlayer.invite(): ", "INVITE_USER", "response create group");
                    player.invite(groupChannelUserId, context.getServerInfo().userId, context.getUserName());

                    break;
                }
                case 12001: { // response to our invite
                    // The bundle's CalleeID goes into inviteCalleeID and its CallerID into
                    // inviteCallerID; ack takes them in that order.
                    String inviteCalleeID = msg.getData().getString("CalleeID");
                    if (inviteCalleeID == null)
                        inviteCalleeID = "";
                    String inviteCallerID = msg.getData().getString("CallerID");
                    if (inviteCallerID == null)
                        inviteCallerID = "";
                    int inviteGroupSessionID = msg.getData().getInt("groupID", 0);
                    int inviteResponseCode = msg.getData().getInt("ResponseCode", 0);
                    String inviteResponseData = msg.getData().getString("ResponseData");
                    if (inviteResponseData == null)
                        inviteResponseData = "";

                    FileLogger.write("IT", FileLogger.getClassMethodName(TAG, Thread.currentThread()),
                            "INVITE_USER", "response invite" + inviteResponseCode);

                    // Success needs code 200 and a session ID matching ours. A 200 for another
                    // session matches neither branch and is ignored.
                    if (inviteResponseCode == PTTGroupChannel.INVITED_OK
                            && inviteGroupSessionID == context.getGroupChannel().getGroupSessionID()) {//그룹콜 수립.
                        bIsNotiShow = true;
                        FileLogger.write("IT", FileLogger.getClassMethodName(TAG, Thread.currentThread()),
                                "PTTPlayer.ack(): ", "INVITE_USER", "invite complete");
                        // The 5 s timeout is stopped before the ack goes out.
                        cancelConnectTimeout();

                        player.ack(inviteCalleeID, inviteCallerID, context.getUserName(),
                                PTTGroupChannel.ACK_COMMAND_INVITED, inviteResponseCode, inviteResponseData);
                        endGroupChannelConnecting();
                        // The peer is marked as calling, and the popup and UI handlers each get
                        // 13001.
                        context.getMemberInfoList().updateMemberStatus(inviteCalleeID, MemberInfoList.MEMBER_STATUS_CALLING);

                        Handler handler = PTTContextManager.getInstance().getPopupHandler();
                        if (handler != null)
                            handler.sendEmptyMessage(13001);

                        if (NewWalkieTalkie.instance != null)
                            NewWalkieTalkie.instance.handler.sendEmptyMessage(13001);

                        PlayerService.instance.groupChannelNotify(androidContext.getString(R.string.group_connected, getGroupChannelUserName()));
                        PlayerService.instance.playGroupStart();

                        // The channel mode change happens only when isALLPlay is false.
                        if(!PlayerService.isALLPlay)
                            PTTAudioManager.getInstance().setChannelModeChange(true);

                        //timer 초기화
                        serviceHandler.removeMessages(16);
                        context.groupTotCounting = 0;
                    } else if (inviteResponseCode != PTTGroupChannel.INVITE_TRYING
                            && inviteResponseCode != PTTGroupChannel.INVITED_OK) {//BUSY등
                        // Any other final code ends the attempt: the UI gets 12002, the popup gets
                        // 13005 with the peer's name, and the session, peer and connecting state
                        // are cleared. Code 100 changes nothing, so only the timeout or a later
                        // answer ends the wait.
                        FileLogger.write("IT", FileLogger.getClassMethodName(TAG, Thread.currentThread()),
                                "INVITE_USER", "invite fail");
                        if (NewWalkieTalkie.instance != null)
                            NewWalkieTalkie.instance.handler.sendEmptyMessage(12002);

                        //group call 연결 실패시 팝업메세지 출력.
                        Handler handler = PTTContextManager.getInstance().getPopupHandler();
                        if (handler != null) {
                            Message msgToMB = new Message();
                            msgToMB.what = 13005;
                            Bundle udata = new Bundle();
                            udata.putString("userName", getGroupChannelUserName());
                            msgToMB.setData(udata);
                            handler.sendMessage(msgToMB);
                        }

                        endGroupChannelConnecting();//그룹콜 연결 상태 해제
                        cancelConnectTimeout();
                        clearGroupSessionID();
                        clearGroupChannelUserID();
                        clearGroupChannelUserName();
                    }
                    break;
                }
                case 12002: { // group channel ended
                    int endGroupSID = msg.getData().getInt("GroupID", 0);
                    // Acts when no session is set or the ended session is ours; the end of another
                    // session is ignored.
                    if (getGroupSessionID() == 0
                            || getGroupSessionID() == endGroupSID) {

                        bIsNotiShow = true;
                        Handler handler = PTTContextManager.getInstance().getPopupHandler();
                        if (handler != null)
                            handler.sendEmptyMessage(13003);

                        // The UI gets a copy of this message itself.
                        if (NewWalkieTalkie.instance != null) {
                            Message msgTemp = Message.obtain(msg);
                            NewWalkieTalkie.instance.handler.sendMessage(msgTemp);
                        }

                        dispStr = androidContext.getString(R.string.group_disconnected,
                                getGroupChannelUserName());

                        PlayerService.instance.groupChannelNotify(dispStr);
                        // Only the name is cleared in this case; the session ID and peer ID are
                        // left as they are.
                        clearGroupChannelUserName();

                        PlayerService.instance.playGroupEnd();

                        PTTAudioManager.getInstance().setChannelModeChange(false);
                    }
                    break;
                }
                case 12003: { // answer to our cancel: the call attempt is over
                    cancelConnectTimeout();
                    cancel();
                    break;
                }
                case 12006: { // ack from the peer: the invite handshake is complete
                    cancelConnectTimeout();
                    endGroupChannelConnecting();
                    break;
                }
                case 12004: { // invited to a group call

                    Bundle bundle = msg.getData();
                    int groupSessionID = bundle.getInt("GroupSessionID", 0);
                    String callerID = bundle.getString("CallerID");
                    String callerName = bundle.getString("CallerName", "");
                    // isStopping defaults to false when the bundle lacks it.
                    boolean isStopping = bundle.getBoolean("IsStopping", false);

                    if (callerID == null)
                        callerID = "";
                    int lockStatus = context.getCurrentLockStatus();

                    // These locals snapshot the state only for the log line.
                    boolean groupChannelConnecting = getGroupChannelConnecting();
                    boolean groupChannelConnected = isGroupChannelConnected();
                    boolean isGroupEnable = PlayerService.isGroupAutoEnable;
                    boolean playerIsStarted = context.playerIsStarted;

                    FileLogger.write("IT", FileLogger.getClassMethodName(TAG, Thread.currentThread()), "INVITED",
                            "GroupChannelConnecting : " + groupChannelConnecting +
                            ", GroupChannelConnected : " + groupChannelConnected + ", isGroupAutoEnable : " + isGroupEnable + ", lockStatus : " + lockStatus
                            + ", started : " + playerIsStarted + ", isStopping : " + isStopping);

                    int inviteres = PTTGroupChannel.INVITED_OK;

                    // Busy when an outgoing attempt is pending or a session is set; the handler
                    // returns without changing any state.
                    if (getGroupChannelConnecting() == true
                            || isGroupChannelConnected() == true) {//이미 연결된 경우 busy응답
                        inviteres = PTTGroupChannel.INVITED_BUSY;
                        responseInvite(callerID, groupSessionID, inviteres);
                        return;
                    }

                    // 자동 수신이 불가한 상태이면 Reject 응답
                    if (PlayerService.isGroupAutoEnable == false || lockStatus == 1701
                            || lockStatus == 1703 || context.playerIsStarted == false
                            || isStopping == true || context.isEnableGroupCall() == false) {

                        // Rejects when auto-accept is off, the lock status is 1701 or 1703, the
                        // player is not started, the caller is stopping, or group calls are
                        // disabled.
                        inviteres = PTTGroupChannel.INVITED_REJECT;
                        responseInvite(callerID, groupSessionID, inviteres);
                        return;
                    }

                    // The peer and session are stored before answering 200, so
                    // isGroupChannelConnected is true as soon as we accept; the connect sound and
                    // notice come with a 12007 with code 2.
                    setGroupChannelUserID(callerID);//user id
                    setGroupChannelUserName(callerName);//user name
                    setGroupSessionID(groupSessionID);//session id

                    responseInvite(callerID, groupSessionID, inviteres);

                    break;
                }
                case 12007: { // group call notification

                    Bundle bundle = msg.getData();
                    String userId = bundle.getString("UserID");
                    if (userId == null)
                        userId = "";
                    String userName = bundle.getString("UserName");
                    if (userName == null)
                        userName = "";
                    int notifiedCode = bundle.getInt("NotifiedCode", 0);
                    int groupSessionId = bundle.getInt("GroupSessionID", 0);

                    Handler handler = PTTContextManager.getInstance().getPopupHandler();

                    // Code 2 does not change the peer or session ID; it marks the user as calling,
                    // notifies the popup and UI with 13002, and resets the countdown.
                    if (notifiedCode == 2) {//연결 성공
                        bIsNotiShow = true;
                        FileLogger.write("IT", FileLogger.getClassMethodName(TAG, Thread.currentThread()), "INVITED",
                                "invited end");
                        context.getMemberInfoList().updateMemberStatus(userId, MemberInfoList.MEMBER_STATUS_CALLING);

                        if (handler != null)
                            handler.sendEmptyMessage(13002);

                        if (NewWalkieTalkie.instance != null)
                            NewWalkieTalkie.instance.handler.sendEmptyMessage(13002);

                        dispStr = androidContext.getString(R.string.group_connected, userName);
                        PlayerService.instance.playGroupStart();
                        if ( !PlayerService.isALLPlay )
                            PTTAudioManager.getInstance().setChannelModeChange(true);

                        //timer 초기화
                        serviceHandler.removeMessages(16);
                        context.groupTotCounting = 0;

                    } else if (notifiedCode == 3 && getGroupSessionID() == groupSessionId) {//연결 해제

                        // For code 3 on our session, a user who is our peer has their track
                        // finished and releases focus and the countdown. Any user ID is marked as
                        // waiting.
                        bIsNotiShow = true;

                        if (userId.equals(getGroupChannelUserID())) {
                            serviceHandler.removeMessages(132);

                            if(context.getChannelInfo() != null && context.getChannelInfo().isRecordable && !context.groupLockerId.equals(context.getServerInfo().userId)) {
                                android.os.Message msgTrack = android.os.Message.obtain();
                                msgTrack.what = PlayerService.WTAUDIOCAPTURE_RAW_DATA_END;
                                msgTrack.obj = recordInfo;
                                serviceHandler.sendMessageDelayed(msgTrack, 500);
                            }

                            PTTAudioManager.getInstance().abandonAudioFocus();
                            serviceHandler.removeMessages(16);
                            context.groupTotCounting = 0;
                        }

                        context.getMemberInfoList().updateMemberStatus(userId, MemberInfoList.MEMBER_STATUS_WATING);

                        if (handler != null)
                            handler.sendEmptyMessage(13004);

                        // Only while connected: the group lock is released for status 1708 or
                        // 1706, then the peer, name and session are cleared and the end sound
                        // plays; the notice uses the name from the bundle.
                        if (context.getGroupChannel().isGroupChannelConnected()) {
                            int lockStatus = context.getCurrentLockStatus();
                            Logger.debug(this.getClass().getSimpleName(), "noti - lockStatus : " + lockStatus + ", groupID : " + groupSessionId);

                            switch (lockStatus) {
                                case 1708:
                                case 1706:
                                    context.player.unlockGroup(context.getServerInfo().userId, context.getUserName());
                                    break;

                                default:
                                    break;
                            }

                            clearGroupChannelUserID();
                            clearGroupChannelUserName();
                            clearGroupSessionID();

                            dispStr = androidContext.getString(R.string.group_disconnected,
                                    userName);

                            PlayerService.instance.playGroupEnd();
                            PTTAudioManager.getInstance().setChannelModeChange(false);
                        }

                        if (NewWalkieTalkie.instance != null)
                            NewWalkieTalkie.instance.handler
                                    .sendEmptyMessage(12002);
                    }

                    // Runs for every 12007 message. For a code other than 2 or 3, code 3 for
                    // another session, or code 3 while not connected, dispStr is still empty when
                    // it is passed.
                    PlayerService.instance.groupChannelNotify(dispStr);

                    break;
                }
            }
        };
    };

    /**
     * Connected means a non-zero session ID; the connecting flag plays no part.
     */
    public boolean isGroupChannelConnected() {
        boolean connected = false;
        if(groupSessionId != 0)
            connected = true;
        return connected;
    }

    /**
     * Posts a copy of msg to the UI handler when the UI exists and either isCurrent is true or
     * this context is the current one. A copy is needed because the original is recycled once its
     * own handler returns.
     */
    public void sendMessageWalkieTalkieHander(android.os.Message msg,
                                              boolean isCurrent) {

        if(NewWalkieTalkie.instance != null) {
            if (isCurrent || PTTContextManager.getInstance().isCurrentPTTContext(context)) {
                Message msgTemp = android.os.Message.obtain(msg);
                NewWalkieTalkie.instance.handler.sendMessage(msgTemp);
            }
        }
    }

    public void setGroupChannelUserID(String userID) {
        groupChannelUserId = userID;
    }

    public void setGroupChannelUserName(String userName) {
        groupChannelUserName = userName;
    }

    /**
     * Any non-zero value makes isGroupChannelConnected true.
     */
    public void setGroupSessionID(int sessionID) {
        groupSessionId = sessionID;
    }

    /**
     * Raises the flag that makes incoming invites busy; endGroupChannelConnecting lowers it.
     */
    public void startGroupChannelConnecting() {
        groupChannelConnecting = true;
    }
}
