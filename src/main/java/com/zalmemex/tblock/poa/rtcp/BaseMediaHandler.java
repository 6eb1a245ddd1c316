/*
 * Converts RTCP application packets to channel and group-session events and back, and starts or
 * stops the audio and video pipelines those events call for. Outgoing commands enter through
 * receive() or dispatchEvent() and are laid out by packetize(): null-terminated UTF-8 strings and
 * 4-byte ints after a 4-byte header that buildHeaderPacket() fills in. They are then queued on
 * rtcpSendQueue for the thread running rtcpRunnable. Incoming packets arrive as receive() type
 * 255, parsePacket() decodes them into a MessageParams map, and handleReceivedMessage() acts on
 * that map by updating status, groupStatus and the locker fields and by starting or stopping
 * players, recorders and play threads. prepare() must run before start(), because it creates the
 * queues and the sender that start() and the threads use. stop() interrupts and joins the RTCP
 * thread and, through the stop helpers, the play threads, then resets the shared state.
 */
package com.zalmemex.tblock.poa.rtcp;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.media.core.AbstractReceiver;
import com.zalmemex.tblock.media.core.AudioCapturer;
import com.zalmemex.tblock.media.core.AudioFrame;
import com.zalmemex.tblock.media.core.AudioPlayer;
import com.zalmemex.tblock.media.core.AvSynchronizer;
import com.zalmemex.tblock.media.core.CameraCapturer;
import com.zalmemex.tblock.media.core.CaptureFactory;
import com.zalmemex.tblock.media.core.Config;
import com.zalmemex.tblock.media.core.DeviceCharacteristicHandler;
import com.zalmemex.tblock.media.core.EchoCanceller;
import com.zalmemex.tblock.media.core.ReceiverQueue;
import com.zalmemex.tblock.media.core.Statistics;
import com.zalmemex.tblock.media.core.VideoInfo;
import com.zalmemex.tblock.media.core.VideoPlayer;
import com.zalmemex.tblock.poa.codec.AudioDecoder;
import com.zalmemex.tblock.poa.codec.VideoDecoder;
import com.zalmemex.tblock.poa.codec.VideoEncoder;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.poa.rtp.PayloadLengthCoder;
import com.zalmemex.tblock.poa.rtp.RtcpPacket;
import com.zalmemex.tblock.poa.rtp.RtspClient;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base class for the RTCP message handlers. Subclasses supply the surface holder and decide where
 * decoded frames go, through deliverAudioFrame and deliverGroupFrame, which receive() calls for
 * the media frame types.
 */
public abstract class BaseMediaHandler extends RtcpMessageHandler {

    /**
     * Assigned by every constructor call, so getInstance() returns the most recently constructed
     * handler, or null if none has been constructed.
     */
    private static BaseMediaHandler instance;

    private int bitrate;
    /**
     * Running total of the bytes held in packetList for the video frame being assembled. It sizes
     * the joined buffer when the marker fragment arrives and is reset to 0 at that point.
     */
    private int pendingVideoBytes;
    private int octetCount;

    public Handler handler;

    /**
     * Wall-clock times in ms at which AudioPlayThread rendered silence. The list is trimmed once
     * it grows past the controller's history limit, entries are removed as late or skipped frames
     * make up for the silence, and the list is handed to auditDownloadNetworkLatencyRate. It is
     * created in prepare().
     */
    protected LinkedList dummyRenderTimes;

    /**
     * RTSP client taken from the "RTSP" entry in prepare(). Its sendRtp(1, packet) call is the
     * only path by which queued packets leave.
     */
    protected RtspClient rtcpSender;

    protected String lockInfoLockerName;

    /**
     * Counterpart of dummyRenderTimes for SecondaryAudioPlayThread and the group audio player.
     */
    protected LinkedList groupDummyRenderTimes;

    protected int vbrSkipCount;

    /**
     * Stays -1 until prepare() sets it to 1700. A type-18 message sets it to 1702 and a type-23
     * message sets it back to 1700. Incoming channel audio (37, 38) and video (39, 40) are decoded
     * only while it is 1702.
     */
    private int status = -1;
    /**
     * Stays -1 until prepare() sets it to 1705. A type -110 message sets it to 1707, or to 1705
     * when no group session is current. Group audio (type 36) is decoded only while it is 1707.
     */
    private int groupStatus = -1;

    /**
     * Id of the current channel locker, replaced by "" rather than left null. It is compared with
     * controller.getUserId() to tell whether this user holds the lock, and is cleared after the
     * unlocked listener has run.
     */
    protected String lockerId = "";
    protected String groupLockerId = "";
    protected String lockerName;
    protected String groupLockerName = "";

    protected String encodingName = "";

    protected AudioPlayer audioPlayer = null;
    protected AbstractReceiver audioDecoder = null;
    protected AbstractReceiver audioRecorder = null;
    protected AudioPlayer groupAudioPlayer = null;
    protected AbstractReceiver groupAudioDecoder = null;

    protected VideoPlayer videoPlayer = null;
    protected AbstractReceiver videoDecoder = null;
    protected AbstractReceiver videoRecorder = null;

    /**
     * Capacity of each outgoing payload buffer made by createPacket(mtu). A payload larger than
     * this makes ByteBuffer.put throw BufferOverflowException, which is not caught in packetize
     * and reaches receive()'s catch.
     */
    public final int mtu = 1386;

    ArrayList receiveBuffers = null;

    /**
     * audioPlayThread, groupAudioPlayThread and videoPlayThread are read by their threads as run conditions.
     */
    protected AudioPlayThread audioPlayThread = null;
    protected SecondaryAudioPlayThread groupAudioPlayThread = null;
    VideoPlayThread videoPlayThread;

    protected int vbrInterval = 0;

    /**
     * Created in prepare() only when Config.multiSendCntForAudio is above 1 and stays null
     * otherwise, which is why the lock handlers null-check it before clearing it.
     */
    ArrayList audioSendBuffer = null;

    int sequence = 0;

    protected int groupRealFramesSinceDummy = 0;
    /**
     * Number of real frames AudioPlayThread has played since its last silent frame. Together with
     * the thread's dummyCount it decides when a queued frame is skipped to catch up.
     */
    protected int realFramesSinceDummy;

    /**
     * True after startVideoPlayer found "video" in the SDP, and false again after stopVideoPlayer
     * or an SDP without video.
     */
    protected boolean videoPlayerStarted;

    /**
     * Fragments of the video frame being assembled, in arrival order. startVideoPlayer creates or
     * clears the list, so video packets are not collected before a player has been started.
     */
    ArrayList packetList;

    /**
     * Set true when this side packetizes command 22 or -108. On unlock it chooses between stopping
     * only the recorders (this user held the lock) and stopping the players as well.
     */
    protected boolean channelLocked = false;

    protected boolean audioPlaying = false;

    /**
     * True from the first fragment of a video frame until its marker fragment. Audio messages copy
     * it into audioActive, which VideoPlayThread passes to the synchronizer.
     */
    private boolean videoFrameInProgress = false;
    private boolean audioEnabled = false;
    /**
     * Non-null while the RTCP sender thread exists. The runnable loops only while this field is
     * set and not interrupted, and stop() nulls it after join().
     */
    private Thread rtcpThread = null;

    /**
     * Outgoing packets wrapped in AudioFrame.extra, added by dispatchEvent and drained by
     * rtcpRunnable. It is created in prepare() and cleared when the sender thread ends.
     */
    ReceiverQueue rtcpSendQueue = null;

    protected int audioSampleRate = 0;
    /**
     * Set by parseAudioSdp: 1 for MP4A-LATM, 2 for mpa, 3 for payload 113, 4 for "audio 0 RTP/AVP
     * 97", and 5 for port 8008 or speex. When it is 1, incoming audio is passed through
     * PayloadLengthCoder before decoding.
     */
    protected int audioCodecType = 0;
    private int videoCodecType;

    ByteBuffer packetBuffer = null;
    int packetLength = 0;

    private boolean audioActive = false;

    OnRtcpMessageListener listener = null;

    /* Set while this user's lock request is pending. */
    protected boolean requestLocking;
    protected boolean audioPlaying2 = false;

    /**
     * Monitor held by the lock and unlock branches of handleReceivedMessage and by stop(), so
     * starting and stopping media from incoming messages does not interleave with stop() tearing
     * it down.
     */
    Object lock = new Object();

    int audioPort = 0;
    int videoPort = 0;

    /**
     * Peer of the current group session. It is set on an INVITE_RESPONSE with code 200 or a NOTIFY
     * with code 2, and resetState() sets it back to "".
     */
    String groupPeerId = "";

    boolean audioEnabled3 = false;
    protected boolean videoEnabled3 = false;

    boolean videoEnabled;

    private int state;
    private int index = -1;
    private int remoteStatus;

    /**
     * Session id from the last JOINED_CHANNEL message; stop() sets it to 0.
     */
    int joinSessionId;
    /**
     * Group session id from CREATE_GROUP_RESPONSE or a NOTIFY with code 2. While it is 0, a type
     * -110 message only sets groupStatus to 1705. stopAudioRecorder sends it as GroupSessionID.
     */
    int currentGroupSessionId;
    /**
     * When true, lock listeners receive the locker name prefixed with "*vox*". It is cleared on a
     * failed lock and on unlock.
     */
    protected boolean isVoxLocked;
    /**
     * Set when this user wins a group lock (type -110). It makes stopAudioRecorder report command
     * -108 instead of 22, and is cleared on group unlock and by resetState().
     */
    boolean lockRequested;

    protected boolean videoSyncFlag;
    /**
     * Reusable pixel buffer for the codec-1 render callback in VideoPlayThread. bufferOffset holds
     * its byte size, and a new buffer is allocated only when the bitmap's size differs from it.
     */
    ByteBuffer buffer;
    int bufferOffset;

    // Takes queued RTCP packets, updates statistics and sends them until the thread is interrupted.
    Runnable rtcpRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug(this.getClass().getSimpleName(), "rtcpMessageThread start");

            // The outer field is read on every pass. stop() interrupts this thread and waits for
            // it before nulling the field, so the interrupt flag is what ends the loop in that
            // case.
            while (BaseMediaHandler.this.rtcpThread != null && !BaseMediaHandler.this.rtcpThread.isInterrupted()) {
                try {
                    AudioFrame frame = BaseMediaHandler.this.rtcpSendQueue.take();
                    if (frame != null) {
                        // The packet travels in the frame's extra field. dispatchEvent still
                        // queues frames whose packet is null (packetize returned null), and the
                        // packet != null check below skips them.
                        RtcpPacket packet = (RtcpPacket) frame.extra;
                        if ((rtcpSender != null) && packet != null) {
                            if (frame.dataType == 775 || frame.dataType == 779) {
                                if (Statistics.enabled) {
                                    // The SSRC is taken from bytes 16 to 19 of the packet buffer,
                                    // most significant byte first, and masked to an unsigned long.
                                    // For example, bytes 01 02 03 04 give 0x01020304 = 16909060.
                                    long ssrc = ((((packet.buffer[16] & 0xff) << 24) & 0xffffffFF)
                                            | (((packet.buffer[17] & 0xff) << 16) & 0x00ff0000)
                                            | (((packet.buffer[18] & 0xff) << 8) & 0x0000ff00)
                                            | (((packet.buffer[19] & 0xff)) & 0x000000ff)) & 0xffffffffL;
                                    statistics.updateStatistics(1256, ssrc);
                                }
                            } else if (frame.dataType == 776) {
                                // Byte 13 is the second header byte (offset 12 + 1).
                                // buildHeaderPacket fills it from its last argument and
                                // parsePacket reads it as flags. Only packets where it equals 1
                                // are counted under statistic 1257.
                                if (packet.buffer[13] == 1) {
                                    if (Statistics.enabled) {
                                        statistics.updateStatistics(1257, 0);
                                    }
                                }
                            }
                            // The packet is sent on channel 1 of the RTSP client. The boolean
                            // result goes only to the data-sent listener and is not used to retry.
                            boolean result = rtcpSender.sendRtp(1, packet);

                            if (controller.getOnRtcpDataSentListener() != null) {
                                controller.getOnRtcpDataSentListener().onRtcpDataSent(result, packet.buffer);
                            }
                        }
                    } else {
                        // A null frame from take() makes the thread interrupt itself, so the loop
                        // condition ends it on the next check.
                        BaseMediaHandler.this.rtcpThread.interrupt();
                    }
                } catch (Exception ex) {
                    // An exception while handling one frame is printed (when warn logging is on)
                    // and the loop moves on to the next frame.
                    if (Logger.isWarnEnabled()) {
                        ex.printStackTrace();
                    }
                }
            }
            // Packets still queued when the thread ends are dropped, so commands queued before
            // stop() are not sent after a later start().
            BaseMediaHandler.this.rtcpSendQueue.clear();
            Logger.debug(this.getClass().getSimpleName(), "rtcpMessageThread end");
        }
    };

    /**
     * Registers this handler as the static instance. The queues, the sender and the initial
     * statuses are created only later, in prepare().
     */
    public BaseMediaHandler(Handler handler, Controller controller) {

        setHandler(handler);
        this.controller = controller;
        BaseMediaHandler.instance = this;

    }

    /**
     * getByteCount() needs API 12 or later. On older devices the size is computed as row stride
     * times height, e.g. a 640 x 480 ARGB_8888 bitmap gives 2560 * 480 = 1228800 bytes.
     */
    private int bitmapByteSize(Bitmap bitmap) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
            return bitmap.getByteCount();
        }else{
            return bitmap.getRowBytes()*bitmap.getHeight();
        }
    }

    /**
     * Takes the first "a=rtpmap" line up to its CRLF and parses the field after the first slash,
     * so "a=rtpmap:113 AMR/8000" gives 8000. A missing line, a missing CRLF or a non-numeric field
     * throws inside the try, and defVal is returned.
     */
    private int parseSampleRate(String sdp, int defVal) {
        int samplerate = defVal;
        try {

            int idx1 = sdp.indexOf("a=rtpmap");
            int idx2 = sdp.indexOf("\r\n", idx1);
            String strRtpMap = sdp.substring(idx1, idx2);
            String[] split = strRtpMap.split("/");
            samplerate = Integer.parseInt(split[1]);
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "parseAudioSdpToSampleRate Exception sdp=" + sdp, e);
        }

        return samplerate;
    }

    /**
     * Returns the most recently constructed handler, or null before any construction.
     */
    public static BaseMediaHandler getInstance() {
        return instance;
    }

    /**
     * Builds the body for commandCode from packetInfo after the zeroed 4-byte header, then wraps
     * it with buildHeaderPacket, using targetType as the second header byte. Strings are written
     * as UTF-8 followed by a 0 byte, and ints through Util.intToByteArray. It returns null for
     * codes without a branch, for code 81, and for code 113 from a player handler that is not the
     * locker. A missing required key throws NullPointerException or NumberFormatException, which
     * only callers catch.
     */
    protected RtcpPacket packetize(byte commandCode, Map packetInfo, int targetType) {
        // user command codes (160..239) are compared as unsigned values
        int codeValue = commandCode & 0xFF;

        try {
            ByteBuffer buffer = null;
            String userId, userName;
            int groupSessionId;

            // The switch is on the signed byte, so codes above 127 appear as negative cases; for
            // example -122 is 0x86, i.e. 134.
            switch (commandCode) {
            // Registration body: UserID, UserName, Location and AuthToken as four terminated
            // strings, each defaulting to "". With a null packetInfo only the 4-byte header is
            // sent.
            case 2:
                buffer = createPacket(mtu);

                if (packetInfo != null) {
                    userId = packetInfo.get("UserID") != null ? (String)packetInfo.get("UserID"): "";
                    userName = packetInfo.get("UserName") != null ? (String)packetInfo.get("UserName"): "";
                    String location = packetInfo.get("Location") != null ? (String)packetInfo.get("Location"): "";
                    String registerToken = packetInfo.get("AuthToken") != null ? (String)packetInfo.get("AuthToken"): "";

                    buffer.put(userId.getBytes("UTF-8"));
                    buffer.put((byte)0);
                    buffer.put(userName.getBytes("UTF-8"));
                    buffer.put((byte)0);
                    buffer.put(location.getBytes("UTF-8"));
                    buffer.put((byte)0);
                    buffer.put(registerToken.getBytes("UTF-8"));
                    buffer.put((byte)0);
                }
                break;
            case 33:
            case 34:
                buffer = createPacket(mtu);

                // Code 34 addresses a single receiver, so ReceiverID and ReceiverName come first.
                // Code 33 starts directly with the sender. parsePacket reads both layouts in this
                // order.
                if (commandCode == 34) {
                    buffer.put(((String)packetInfo.get("ReceiverID")).getBytes("UTF-8"));
                    buffer.put((byte)0);
                    buffer.put(((String)packetInfo.get("ReceiverName")).getBytes("UTF-8"));
                    buffer.put((byte)0);
                }
                userId = packetInfo.get("SenderID") != null ? (String)packetInfo.get("SenderID"): "";
                userName = packetInfo.get("SenderName") != null ? (String)packetInfo.get("SenderName"): "";
                // MsgType arrives as a decimal string and is written as a 4-byte int; parsePacket
                // turns it back into a string.
                int msgType = new Integer((String)packetInfo.get("MsgType")).intValue();
                String message = (String)packetInfo.get("Message");
                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(Util.intToByteArray(msgType));
                // With a crypto IV set, the message is space-padded to a multiple of 8 and
                // encrypted in 8-byte blocks, and the 0 terminator follows the ciphertext. The
                // receiver then reads the field with parseCOctetString instead of parseCString.
                if (controller.getCryptoIV() != null) {
                    buffer.put(encrypt(padBytes(message.getBytes("UTF-8"))));
                } else {
                    buffer.put(message.getBytes("UTF-8"));
                }
                buffer.put((byte)0);
                break;
            // QDelaySec and AudioTimeStamp are decimal strings written as two ints. Type-49
            // parsing reads them back in the same order and stores them as Integers.
            case 49:
                int queueDelay = new Integer((String)packetInfo.get("QDelaySec")).intValue();
                buffer = createPacket(mtu);
                buffer.put(Util.intToByteArray(queueDelay));
                buffer.put(Util.intToByteArray(new Integer((String)packetInfo.get("AudioTimeStamp")).intValue()));
                break;
            case 98:
                userId = packetInfo.get("UserID") != null ? (String)packetInfo.get("UserID"): "";
                userName = packetInfo.get("UserName") != null ? (String)packetInfo.get("UserName"): "";
                buffer = createPacket(mtu);
                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                // JoinSessionID must already be an Integer in the map, unlike the string-valued
                // numeric fields of codes 33, 49 and 113.
                buffer.put(Util.intToByteArray(((Integer)packetInfo.get("JoinSessionID")).intValue()));
                break;
            case 99:
            case 100:
                userId = packetInfo.get("UserID") != null ? (String)packetInfo.get("UserID"): "";
                userName = packetInfo.get("UserName") != null ? (String)packetInfo.get("UserName"): "";
                buffer = createPacket(mtu);
                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(Util.intToByteArray(((Integer)packetInfo.get("UserCount")).intValue()));
                buffer.put(Util.intToByteArray(((Integer)packetInfo.get("JoinSessionID")).intValue()));
                break;
            case 104:
                userId = packetInfo.get("UserID") != null ? (String)packetInfo.get("UserID"): "";
                userName = packetInfo.get("UserName") != null ? (String)packetInfo.get("UserName"): "";
                int joinSessionId = ((Integer)packetInfo.get("JoinSessionID")).intValue();
                String joinToken = packetInfo.get("AuthToken") != null ? (String)packetInfo.get("AuthToken"): "";
                buffer = createPacket(mtu);
                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(Util.intToByteArray(joinSessionId));
                buffer.put(joinToken.getBytes("UTF-8"));
                buffer.put((byte)0);
                break;
            case 117:
                userId = packetInfo.get("UserID") != null ? (String)packetInfo.get("UserID"): "";
                userName = packetInfo.get("UserName") != null ? (String)packetInfo.get("UserName"): "";
                buffer = createPacket(mtu);

                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                int latencyRate = ((Integer)packetInfo.get("LatencyRate")).intValue();
                buffer.put(Util.intToByteArray(latencyRate));
                break;
            // A player handler announces a camera change only while it is the channel locker.
            // Otherwise null is returned and no packet is sent.
            case 113:
                if (this instanceof PlayerRtcpMessageHandler && !controller.getUserId().equals(lockerId) )
                {
                    Logger.debug(getClass().getSimpleName(), "RTCP_COMMAND_CAMERA_CHANGED not send");
                    return null;
                }
                buffer = createPacket(mtu);
                // The first body byte is ASCII '1' from an announcing handler and '0' from a
                // player handler. On receipt, '1' routes the change to the announcer-side video
                // player.
                if (this instanceof PlayerRtcpMessageHandler)
                    buffer.put("0".getBytes());
                else
                    buffer.put("1".getBytes());
                int degree = new Integer((String)packetInfo.get("Degree")).intValue();
                int width = new Integer((String)packetInfo.get("videoWidth")).intValue();
                int height = new Integer((String)packetInfo.get("videoHeight")).intValue();
                int videoTimestamp = new Integer((String)packetInfo.get("timeStamp")).intValue();
                buffer.put(Util.intToByteArray(degree));
                // At 90 or 270 degrees the two values are swapped: width 640 and height 480 at 90
                // degrees are written as 480 and then 640.
                if (degree == 90 || degree== 270)
                {
                    buffer.put(Util.intToByteArray(height));
                    buffer.put(Util.intToByteArray(width));
                } else {
                    buffer.put(Util.intToByteArray(width));
                    buffer.put(Util.intToByteArray(height));
                }

                buffer.put(Util.intToByteArray(videoTimestamp));

                // probeVideoEncoder prepares and releases an encoder only so it fills the map. Its
                // "videoDecoderConfiguration" string becomes the sprop-parameter-sets value, or
                // stays "" for JPEG or when no video is announced.
                Map codecInfo = probeVideoEncoder();
                String sdp = "";

                if (codecInfo != null)
                {
                    if (codecInfo.get("videoDecoderConfiguration") != null)
                    {
                        sdp = (String)codecInfo.get("videoDecoderConfiguration");
                        Logger.debug(getClass().getSimpleName(), "packetizeMessage videoDecoderConfiguration : "+ sdp);
                    }
                }
                // The SDP built from the current controller settings follows the timestamp as a
                // terminated string, and the receiver reads it back as "sdp".
                sdp = this.buildSdp(sdp,degree);
                buffer.put(sdp.getBytes());
                buffer.put((byte)0);
                Logger.debug(getClass().getSimpleName(), "packetize RTCP_COMMAND_CAMERA_CHANGED degree : "+ degree + " videoWidth : "+ width + " videoHeight : "+ height + " timeStamp : "+ videoTimestamp + " sdp : "+ sdp);
                break;

            // Only logs. buffer stays null, so packetize returns null and dispatchEvent queues a
            // frame that the sender thread skips.
            case 81:
                if (Logger.isDebugEnabled())
                    Logger.debug(getClass().getSimpleName(), "packetizeMessage : RTCP_COMMAND_ANNOUNCE_STOPPED");
                break;

            // Body: CallerID, CalleeID and CalleeName as strings, then GroupSessionID and
            // ResponseCode as ints, then ResponseData. Code -115 below uses the same layout.
            case -122: {
                String callerId = packetInfo.get("CallerID") != null ? (String)packetInfo.get("CallerID"): "";
                String calleeId = packetInfo.get("CalleeID") != null ? (String)packetInfo.get("CalleeID"): "";
                String calleeName = packetInfo.get("CalleeName") != null ? (String)packetInfo.get("CalleeName"): "";
                groupSessionId = ((Integer)packetInfo.get("GroupSessionID")).intValue();
                int responseCode = ((Integer)packetInfo.get("ResponseCode")).intValue();
                String responseData = packetInfo.get("ResponseData") != null ? (String)packetInfo.get("ResponseData"): "";
                buffer = createPacket(mtu);

                buffer.put(callerId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(calleeId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(calleeName.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(Util.intToByteArray(groupSessionId));
                buffer.put(Util.intToByteArray(responseCode));
                buffer.put(responseData.getBytes("UTF-8"));
                buffer.put((byte)0);
                break;
            }
            case -115: {
                String callerId = packetInfo.get("CallerID") != null ? (String)packetInfo.get("CallerID"): "";
                String calleeId = packetInfo.get("CalleeID") != null ? (String)packetInfo.get("CalleeID"): "";
                String calleeName = packetInfo.get("CalleeName") != null ? (String)packetInfo.get("CalleeName"): "";
                groupSessionId = ((Integer)packetInfo.get("GroupSessionID")).intValue();
                int responseCode = ((Integer)packetInfo.get("ResponseCode")).intValue();
                String responseData = packetInfo.get("ResponseData") != null ? (String)packetInfo.get("ResponseData"): "";
                buffer = createPacket(mtu);

                buffer.put(callerId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(calleeId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(calleeName.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(Util.intToByteArray(groupSessionId));
                buffer.put(Util.intToByteArray(responseCode));
                buffer.put(responseData.getBytes("UTF-8"));
                buffer.put((byte)0);
                break;
            }
            case -121: {
                String receiverId = packetInfo.get("ReceiverID") != null ? (String)packetInfo.get("ReceiverID"): "";
                String requesterId = packetInfo.get("RequesterID") != null ? (String)packetInfo.get("RequesterID"): "";
                String requesterName = packetInfo.get("RequesterName") != null ? (String)packetInfo.get("RequesterName"): "";
                groupSessionId = ((Integer)packetInfo.get("GroupSessionID")).intValue();
                String command = packetInfo.get("Command") != null ? (String)packetInfo.get("Command"): "";
                int responseCode = ((Integer)packetInfo.get("ResponseCode")).intValue();
                String responseData = packetInfo.get("ResponseData") != null ? (String)packetInfo.get("ResponseData"): "";
                buffer = createPacket(mtu);

                buffer.put(receiverId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(requesterId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(requesterName.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(Util.intToByteArray(groupSessionId));
                buffer.put(command.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(Util.intToByteArray(responseCode));
                buffer.put(responseData.getBytes("UTF-8"));
                buffer.put((byte)0);
                break;
            }
            case -120:
                buffer = createPacket(mtu);
                userId = packetInfo.get("SenderID") != null ? (String)packetInfo.get("SenderID"): "";
                userName = packetInfo.get("SenderName") != null ? (String)packetInfo.get("SenderName"): "";

                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                groupSessionId = ((Integer)packetInfo.get("GroupSessionID")).intValue();
                buffer.put(Util.intToByteArray(groupSessionId));
                break;
            // Besides building the packet, this sets groupStatus to 1709 and channelLocked to
            // true. stopAudioRecorder reaches this case when this user held the group lock.
            case -108:
                userId = packetInfo.get("SenderID") != null ? (String)packetInfo.get("SenderID"): "";
                userName = packetInfo.get("SenderName") != null ? (String)packetInfo.get("SenderName"): "";
                groupSessionId = ((Integer)packetInfo.get("GroupSessionID")).intValue();
                this.setGroupStatus(1709);

                this.channelLocked = true;
                buffer = createPacket(mtu);
                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(Util.intToByteArray(groupSessionId));
                break;
            case -118:
                buffer = createPacket(mtu);
                userId = packetInfo.get("CallerID") != null ? (String)packetInfo.get("CallerID"): "";
                userName = packetInfo.get("CallerName") != null ? (String)packetInfo.get("CallerName"): "";
                groupSessionId = ((Integer)packetInfo.get("GroupSessionID")).intValue();
                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(Util.intToByteArray(groupSessionId));
                break;
            case -106:
                buffer = createPacket(mtu);

                userId = packetInfo.get("SenderID") != null ? (String)packetInfo.get("SenderID"): "";
                userName = packetInfo.get("SenderName") != null ? (String)packetInfo.get("SenderName"): "";
                groupSessionId = ((Integer)packetInfo.get("GroupSessionID")).intValue();
                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(Util.intToByteArray(groupSessionId));

                break;
            // Sets status to 1704 and channelLocked before the packet is queued. stopAudioRecorder
            // reaches this case through receive(), with the local user as sender.
            case 22:
                setStatus(1704);

                userId = (String)packetInfo.get("SenderID");
                userName = (String)packetInfo.get("SenderName");
                if (userId == null)
                    userId = "";
                if (userName == null)
                    userName = "";
                buffer = createPacket(mtu);
                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                channelLocked = true;
                Logger.debug(getClass().getSimpleName(),"RtcpMessageHandler packetizeMessage RTCP_COMMAND_UNLOCK_CHANNEL senderId : "+ userId);

                break;
            // Body: CalleeID, CallerID and CallerName, then the group session id as an int, then
            // the "GroupType" value as a terminated string. Each string defaults to "".
            case -125:
                String calleeId = (String)packetInfo.get("CalleeID");
                String callerId = (String)packetInfo.get("CallerID");
                String callerName = (String)packetInfo.get("CallerName");
                int groupSID = ((Integer)packetInfo.get("GroupSessionID")).intValue();
                String action  = (String)packetInfo.get("GroupType");
                if (calleeId == null)
                    calleeId = "";
                if (callerId == null)
                    callerId = "";
                if (callerName== null)
                    callerName = "";
                if (action == null)
                    action = "";
                buffer = createPacket(mtu);
                buffer.put(calleeId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(callerId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(callerName.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(Util.intToByteArray(groupSID));
                buffer.put(action.getBytes("UTF-8"));
                buffer.put((byte)0);
                break;
            case -127:
                userId = packetInfo.get("UserID") != null ? (String)packetInfo.get("UserID"): "";
                userName = packetInfo.get("UserName") != null ? (String)packetInfo.get("UserName"): "";
                String groupType = packetInfo.get("GroupType") != null ? (String)packetInfo.get("GroupType"): "";
                buffer = createPacket(mtu);
                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(groupType.getBytes("UTF-8"));
                buffer.put((byte)0);
                break;
            // Only UserID, UserName and AuthToken default to "". MobileNo, NetworkType, ClientIP,
            // UserJobTitle and UserGroupName must be present, or getBytes throws
            // NullPointerException.
            case 103:
                String userId2 = (String)packetInfo.get("UserID");
                String userName2 = (String)packetInfo.get("UserName");
                String authToken = (String)packetInfo.get("AuthToken");
                String mobileNo = (String)packetInfo.get("MobileNo");
                String networkType2= (String)packetInfo.get("NetworkType");
                String clientIP = (String)packetInfo.get("ClientIP");
                String userJobTitle = (String)packetInfo.get("UserJobTitle");
                String userGroupName= (String)packetInfo.get("UserGroupName");
                if (userId2 == null)
                    userId2 = "";
                if (userName2 == null)
                    userName2 = "";
                if (authToken == null)
                    authToken = "";
                buffer = createPacket(mtu);
                buffer.put(userId2.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName2.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(authToken.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(mobileNo.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(networkType2.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(clientIP.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userJobTitle.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userGroupName.getBytes("UTF-8"));
                buffer.put((byte)0);
                break;
            case 97:
                userId = packetInfo.get("UserID") != null ? (String)packetInfo.get("UserID"): "";
                userName = packetInfo.get("UserName") != null ? (String)packetInfo.get("UserName"): "";
                buffer = createPacket(mtu);

                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                break;
            default:
                // Custom codes 160 to 239 take the real code from the map's "commandCode" Byte and
                // copy the raw "content" bytes unchanged after the header.
                if (codeValue >= 160 && codeValue <= 239) {
                    commandCode = ((Byte)packetInfo.get("commandCode")).byteValue();
                    byte[] content = (byte[])packetInfo.get("content");

                    buffer = createPacket(mtu);
                    buffer.put(content);
                } else {
                    return null;
                }
                break;
            };

            RtcpPacket packet = null;

            // buffer can only be null here for code 81, because every other path either creates it
            // or returns first.
            if (buffer != null)
            {
                packet = buildHeaderPacket(buffer, commandCode, mtu, targetType);
            }

            return packet;

        } catch (UnsupportedEncodingException ex) {
            // Every Java platform is required to support UTF-8, so this branch is reached only if
            // the charset lookup itself fails.
            Logger.error(getClass().getSimpleName(), "", ex);
        }
        return null;
    }

	/**
	 * Copies every map entry into a Bundle as a CharSequence and posts it to the handler, with
	 * what as the message code. Values must be Strings or the cast throws ClassCastException, and
	 * a null handler makes sendMessage throw.
	 */
	@SuppressWarnings("rawtypes")
	protected void sendToUI(byte what, Map param) {

		Message message = Message.obtain();

		message.what = what;

		Bundle bundle = new Bundle();

		for (Iterator iterator = param.keySet().iterator(); iterator.hasNext();) {
			String k = (String) iterator.next();
			String v = (String) param.get(k);
			bundle.putCharSequence(k, v);

			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "sendMessageToUI : " + k + "=" + v);
			}
		}

		message.setData(bundle);
		getHandler().sendMessage(message);
	}

	/**
	 * Finishes a body built on createPacket(). The buffer's position is taken as the payload
	 * length, the four reserved bytes are overwritten with type, extra1 and a 16-bit length that
	 * excludes those four bytes, and the bytes are copied to offset 12 of a new APP packet. For
	 * example, header plus "ab" plus a 0 byte leaves position 7, so the length field is 3.
	 */
	@SuppressWarnings("rawtypes")
	protected RtcpPacket buildHeaderPacket(ByteBuffer bbuff, byte payloadType, int payloadLength, int extra1) {

		// The capacity is the full body buffer size plus 12, so any body up to mtu bytes fits
		// after the 12 bytes that precede offset.
		RtcpPacket buffer = new RtcpPacket(payloadLength + 12);
		buffer.setPacketType(RtcpPacket.TYPE_APP);
		buffer.offset = 12;
		// The length must be read before position(0) below, which rewinds the buffer so the header
		// can be written in place.
		buffer.payloadLength = bbuff.position();
		bbuff.position(0);
		bbuff.put(payloadType);
		bbuff.put((byte) extra1);
		bbuff.put(Util.shortToByteArray((short) (buffer.payloadLength - 4)));
		System.arraycopy(bbuff.array(), 0, buffer.buffer, buffer.offset, buffer.payloadLength);

		return buffer;
	}

	/**
	 * Copies the packet into a 2386-byte buffer, reads the 4-byte header at rtcpPacket.offset, and
	 * fills a MessageParams map whose keys match what handleReceivedMessage reads. It returns null
	 * for a negative or oversized length, for type 35, for unknown types, and when a media length
	 * runs past the data. A packet buffer longer than 2386 bytes makes put throw
	 * BufferOverflowException, which receive() catches.
	 */
	@SuppressWarnings("rawtypes")
	protected MessageParams parsePacket(RtcpPacket rtcpPacket) {
		PacketHeader header = new PacketHeader();
		ByteBuffer bbuff = ByteBuffer.allocate(2386);
		bbuff.put(rtcpPacket.buffer);

		bbuff.position(rtcpPacket.offset);

		// type is a signed byte, so commands 128 to 255 are tested below as -128 to -1.
		header.type = (byte) (bbuff.get() & 0xFF);
		header.flags = bbuff.get();
		header.length = bbuff.getShort();

		// length counts the body bytes after the 4-byte header. remaining() counts to the end of
		// the 2386-byte copy, so the check keeps reads inside that copy.
		if (header.length < 0 || header.length > bbuff.remaining()) {
			return null;
		}

		MessageParams params = null;

		if (header.type == 33) {

			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "parsePacket 3 : " + header.type);
			}

			params = new MessageParams(header);
			params.params.put("SenderID", parseCString(bbuff));
			params.params.put("SenderName", parseCString(bbuff));

			// The int is turned back into a decimal string, matching the string value packetize
			// expects under MsgType.
			String msgType = new Integer(bbuff.getInt()).toString();
			params.params.put("MsgType", msgType);

			String msg;
			// Both sides choose the string reader by whether an IV is set. With an IV the message
			// is read by parseCOctetString, which decrypts 8-byte blocks before decoding.
			if (controller.getCryptoIV() == null) {
				msg = parseCString(bbuff);
			} else {
				msg = parseCOctetString(bbuff);
			}
			params.params.put("Message", msg);

		} else if (header.type == 34) {

			params = new MessageParams(header);
			params.params.put("ReceiverID", parseCString(bbuff));
			params.params.put("ReceiverName", parseCString(bbuff));
			params.params.put("SenderID", parseCString(bbuff));
			params.params.put("SenderName", parseCString(bbuff));

			String msgType = new Integer(bbuff.getInt()).toString();
			params.params.put("MsgType", msgType);

			String msg;
			if (controller.getCryptoIV() == null) {
				msg = parseCString(bbuff);
			} else {
				msg = parseCOctetString(bbuff);
			}

			params.params.put("Message", msg);

		} else if (header.type == 37) {
			/**
			 * 음성 패킷 수신
			 */
			params = new MessageParams(header);
			int Timestamp = bbuff.getInt();
			params.params.put("TS", Timestamp);
			// The body is a 4-byte timestamp followed by the voice bytes, so the voice length is
			// header.length - 4.
			byte[] vcpkt = readBytes(bbuff, header.length - 4);
			if (vcpkt == null) {
				return null;
			}
			params.params.put("VoicePacket", vcpkt);

		} else if (header.type == 39) {
			/**
			 * 영상 패킷 수신
			 */
			params = new MessageParams(header);
			int Timestamp = bbuff.getInt();
			params.params.put("TS", Timestamp);
			byte[] vcpkt = readBytes(bbuff, header.length - 4);
			if (vcpkt == null) {
				return null;
			}
			params.params.put("VideoPacket", vcpkt);
			// Marker is the header's flags byte. handleReceivedMessage treats 1 as the last
			// fragment of a frame.
			params.params.put("Marker", header.flags);

		} else if (header.type == 41) {
			/**
			 * 영상 데이터 packet 수신
			 */
			params = new MessageParams(header);

			params.params.put("SenderID", parseCString(bbuff));
			params.params.put("GroupSessionID", bbuff.getInt());

			int Timestamp = bbuff.getInt();
			params.params.put("TS", Timestamp);
			// Subtracts the body bytes already consumed (position minus offset minus the 4 header
			// bytes). For example, a sender id "u1\0" (3 bytes), group id (4) and timestamp (4)
			// leave header.length - 11 video bytes.
			byte[] vcpkt = readBytes(bbuff, header.length - (bbuff.position() - rtcpPacket.offset - 4));
			if (vcpkt == null) {
				return null;
			}
			params.params.put("VideoPacket", vcpkt);
			params.params.put("Marker", header.flags);

		} else if (header.type == 40) {
			/**
			 * 영상 데이터 packet 수신
			 */
			params = new MessageParams(header);

			params.params.put("ReceiverID", parseCString(bbuff));
			params.params.put("SenderID", parseCString(bbuff));
			params.params.put("GroupSessionID", bbuff.getInt());

			int Timestamp = bbuff.getInt();
			params.params.put("TS", Timestamp);
			byte[] vcpkt = readBytes(bbuff, header.length - (bbuff.position() - rtcpPacket.offset - 4));
			if (vcpkt == null) {
				return null;
			}
			params.params.put("VideoPacket", vcpkt);
			params.params.put("Marker", header.flags);

		} else if (header.type == 35) {
			// Type 35 is recognised but produces no message, so handleReceivedMessage ignores it.
			return null;

		} else if (header.type == 36) {
			/**
			 * 음성 패킷 수신 (여러 음성 프레임)
			 */

			int oneSecondSize;
			// The per-frame timestamp step is the sample rate divided by 50, i.e. one 20 ms frame.
			// The rate comes from the group player if present, else from the controller's capture
			// rate, else 8000, so 16000 Hz gives a step of 320.
			if (groupAudioPlayer != null) {
				oneSecondSize = groupAudioPlayer.getSampleRate();
			} else if (controller != null) {
				oneSecondSize = controller.getAudioCaptrueSampleRate();
			} else {
				oneSecondSize = 0;
			}
			if (oneSecondSize == 0) {
				oneSecondSize = 8000;
			}
			// 20ms 프레임 당 샘플 수
			oneSecondSize /= 50;

			params = new MessageParams(header);
			params.params.put("ReceiverID", parseCString(bbuff));
			params.params.put("SenderID", parseCString(bbuff));
			params.params.put("GroupSessionID", bbuff.getInt());

			// After the ids and group id, the body holds the first timestamp, then a list of
			// 16-bit frame lengths ending with a value of 0 or less, then the frames back to back.
			// Each later frame's timestamp adds the step: TS_1 = 1000 with step 320 gives TS_2 =
			// 1320 and TS_3 = 1640.
			int ts = bbuff.getInt();
			params.params.put("TS_1", ts);
			short payloadLength = bbuff.getShort();
			params.params.put("PL_1", payloadLength);

			payloadLength = bbuff.getShort();

			int count = 1;
			while (payloadLength > 0) {
				count++;
				ts += oneSecondSize;
				params.params.put("TS_" + count, ts);
				params.params.put("PL_" + count, payloadLength);
				payloadLength = bbuff.getShort();
			}

			params.params.put("Count", count);

			// Reads Count frames using the PL_i lengths in order. If any length exceeds the
			// remaining bytes, the whole message becomes null.
			for (int i = 1; count > 0; i++, count--) {
				byte[] vcpkt = readBytes(bbuff, (Short) params.params.get("PL_" + i));
				if (vcpkt == null) {
					return null;
				}
				params.params.put("VoicePacket_" + i, vcpkt);
			}

		} else if (header.type == 38) {
			/**
			 * 음성 패킷 수신 (여러 음성 프레임)
			 */
			int oneSecondSize;
			// Same multi-frame layout as type 36 but without ids or group id. The step comes from
			// the channel audio player's rate when a player exists.
			if (audioPlayer != null) {
				oneSecondSize = audioPlayer.getSampleRate();
			} else if (controller != null) {
				oneSecondSize = controller.getAudioCaptrueSampleRate();
			} else {
				oneSecondSize = 0;
			}
			if (oneSecondSize == 0) {
				oneSecondSize = 8000;
			}
			// 20ms 프레임 당 샘플 수
			oneSecondSize /= 50;

			params = new MessageParams(header);
			int ts = bbuff.getInt();
			params.params.put("TS_1", ts);
			short payloadLength = bbuff.getShort();
			params.params.put("PL_1", payloadLength);

			payloadLength = bbuff.getShort();

			int count = 1;
			while (payloadLength > 0) {
				count++;
				ts += oneSecondSize;
				params.params.put("TS_" + count, ts);
				params.params.put("PL_" + count, payloadLength);
				payloadLength = bbuff.getShort();
			}

			params.params.put("Count", count);

			for (int i = 1; count > 0; i++, count--) {
				byte[] vcpkt = readBytes(bbuff, (Short) params.params.get("PL_" + i));
				if (vcpkt == null) {
					return null;
				}
				params.params.put("VoicePacket_" + i, vcpkt);
			}

		} else if (header.type == 49) {
			/**
			 * 지연 계산에 필요한 오디오 시간 수신
			 */
			params = new MessageParams(header);

			// Both ints are stored as Integers; handleReceivedMessage compares the timestamp with
			// the local playback position.
			int QDelaySec = bbuff.getInt();
			params.params.put("QDelaySec", new Integer(QDelaySec));

			int timestamp = bbuff.getInt();
			params.params.put("AudioTimeStamp", new Integer(timestamp));

		} else if (header.type == 51) {
			params = new MessageParams(header);
		} else if (header.type == 18) {
			// Lock-granted body: locker id, name, SDP, location and locked time as strings, then
			// JoinSessionID and LockType ints, LockID, and InitialLockTimeOut.
			params = new MessageParams(header);

			params.params.put("LockerID", parseCString(bbuff));
			params.params.put("LockerName", parseCString(bbuff));
			params.params.put("SDP", parseCString(bbuff));
			params.params.put("Location", parseCString(bbuff));
			params.params.put("LockedTime", parseCString(bbuff));
			params.params.put("JoinSessionID", new Integer(bbuff.getInt()));
			params.params.put("LockType", new Integer(bbuff.getInt()));
			params.params.put("LockID", parseCString(bbuff));
			params.params.put("InitialLockTimeOut", new Integer(bbuff.getInt()));

		} else if (header.type == 19) {
			params = new MessageParams(header);

			params.params.put("LockerID", parseCString(bbuff));
			params.params.put("LockerName", parseCString(bbuff));
			params.params.put("JoinSessionID", new Integer(bbuff.getInt()));
		} else if (header.type == 23) {
			params = new MessageParams(header);

			params.params.put("LockerID", parseCString(bbuff));
			params.params.put("LockerName", parseCString(bbuff));
			params.params.put("JoinSessionID", new Integer(bbuff.getInt()));
		} else if (header.type == 97) {
			params = new MessageParams(header);

			params.params.put("UserID", parseCString(bbuff));
			params.params.put("UserName", parseCString(bbuff));

		} else if (header.type == 99) {
			params = new MessageParams(header);

			params.params.put("UserID", parseCString(bbuff));
			params.params.put("UserName", parseCString(bbuff));
			params.params.put("UserCount", new Integer(bbuff.getInt()));
			params.params.put("JoinSessionID", new Integer(bbuff.getInt()));

		} else if (header.type == 98) {
			params = new MessageParams(header);

			params.params.put("UserID", parseCString(bbuff));
			params.params.put("UserName", parseCString(bbuff));
			params.params.put("JoinSessionID", new Integer(bbuff.getInt()));

		} else if (header.type == 100) {
			params = new MessageParams(header);

			params.params.put("UserID", parseCString(bbuff));
			params.params.put("UserName", parseCString(bbuff));

			params.params.put("UserCount", new Integer(bbuff.getInt()));
			params.params.put("JoinSessionID", new Integer(bbuff.getInt()));

		} else if (header.type == 101) {
			params = new MessageParams(header);
			// Each user id takes at least its terminator byte, so a count larger than the
			// remaining bytes cannot be valid and is rejected before the loop.
			int userCount = new Integer(bbuff.getInt());
			if (userCount < 0 || userCount > bbuff.remaining()) {
				return null;
			}
			params.params.put("UserCount", userCount);

			List<String> userList = new ArrayList<String>();
			for (int i = 0; i < userCount; i++) {

				userList.add(parseCString(bbuff));
			}
			params.params.put("UserInfo", userList);

		} else if (header.type == 105) {
			params = new MessageParams(header);
			params.params.put("ChannelId", parseCString(bbuff));
			params.params.put("Scope", parseCString(bbuff));
			params.params.put("Timestamp", parseCString(bbuff));

		} else if (header.type == 106) {
			params = new MessageParams(header);
			params.params.put("UserID", parseCString(bbuff));
			params.params.put("Scope", parseCString(bbuff));
			params.params.put("ChannelId", parseCString(bbuff));
			params.params.put("Timestamp", parseCString(bbuff));

		} else if (header.type == 113) {
			params = new MessageParams(header);

			// The raw byte is cast to a char. handleReceivedMessage compares it with '1' to pick
			// the announcer-side player.
			char fromAnnouncer = (char) bbuff.get();
			params.params.put("FromAnnouncer", fromAnnouncer);

			int degree = bbuff.getInt();
			int videoWidth = bbuff.getInt();
			int videoHeight = bbuff.getInt();
			int timeStamp = bbuff.getInt();
			String sdp = parseCString(bbuff);

			params.params.put("Degree", degree);
			params.params.put("videoWidth", videoWidth);
			params.params.put("videoHeight", videoHeight);
			params.params.put("timeStamp", timeStamp);
			params.params.put("sdp", sdp);

			Logger.debug(getClass().getSimpleName(), "parse RTCP_COMMAND_CAMERA_CHANGED - " + "fromAnnouncer : " + fromAnnouncer + " degree" + degree
					+ " videoWidth :" + videoWidth + " videoHeight : " + videoHeight + " timeStamp : " + timeStamp + " sdp : " + sdp);

		} else if (header.type == 117) {
			params = new MessageParams(header);
			params.params.put("UserID", parseCString(bbuff));
			params.params.put("UserName", parseCString(bbuff));
			params.params.put("LatencyRate", new Integer(bbuff.getInt()));
		} else if (header.type == -126) {
			/* Type -126 response Message */
			params = new MessageParams(header);
			// 본문 전체를 읽어 길이를 확인한 뒤 본문 처음으로 되돌린다.
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			bbuff.position(rtcpPacket.offset + 4);
			params.params.put("UserID", parseCString(bbuff));
			params.params.put("UserName", parseCString(bbuff));
			params.params.put("GroupSessionID", new Integer(bbuff.getInt()));
			params.params.put("ResponseCode", new Integer(bbuff.getInt()));

			params.params.put("ResponseData", parseCString(bbuff));
		} else if (header.type == -124) {
			params = new MessageParams(header);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			// length was already checked against remaining(), so the bulk read above succeeds. The
			// position is then moved back to just after the header to parse the fields.
			bbuff.position(rtcpPacket.offset + 4);
			params.params.put("CallerID", parseCString(bbuff));
			params.params.put("CalleeID", parseCString(bbuff));
			params.params.put("GroupSessionID", new Integer(bbuff.getInt()));
			params.params.put("ResponseCode", new Integer(bbuff.getInt()));

			params.params.put("ResponseData", parseCString(bbuff));
		} else if (header.type == -123) {
			params = new MessageParams(header);

			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			bbuff.position(rtcpPacket.offset + 4);
			params.params.put("CalleeID", parseCString(bbuff));
			params.params.put("CallerID", parseCString(bbuff));
			params.params.put("CallerName", parseCString(bbuff));
			params.params.put("GroupSessionID", new Integer(bbuff.getInt()));

			params.params.put("GroupSessionType", parseCString(bbuff));
		} else if (header.type == -121) {
			params = new MessageParams(header);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			bbuff.position(rtcpPacket.offset + 4);

			params.params.put("ReceiverID", parseCString(bbuff));
			params.params.put("RequesterID", parseCString(bbuff));
			params.params.put("RequesterName", parseCString(bbuff));
			params.params.put("GroupSessionID", new Integer(bbuff.getInt()));
			params.params.put("Command", parseCString(bbuff));
			params.params.put("ResponseCode", new Integer(bbuff.getInt()));
			params.params.put("ResponseData", parseCString(bbuff));
		} else if (header.type == -117) {

			params = new MessageParams(header);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			bbuff.position(rtcpPacket.offset + 4);

			params.params.put("CallerID", parseCString(bbuff));
			params.params.put("CalleeID", parseCString(bbuff));
			params.params.put("GroupSessionID", new Integer(bbuff.getInt()));
			params.params.put("ResponseCode", new Integer(bbuff.getInt()));
			params.params.put("ResponseData", parseCString(bbuff));
		} else if (header.type == -119) {
			params = new MessageParams(header);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			bbuff.position(rtcpPacket.offset + 4);

			params.params.put("SenderID", parseCString(bbuff));
			params.params.put("SenderName", parseCString(bbuff));
			params.params.put("GroupSessionID", new Integer(bbuff.getInt()));
		} else if (header.type == -114) {
			params = new MessageParams(header);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);
			bbuff.position(rtcpPacket.offset + 4);

			params.params.put("ReceiverID", parseCString(bbuff));
			params.params.put("GroupSessionID", new Integer(bbuff.getInt()));
			params.params.put("NotifiedCode", new Integer(bbuff.getInt()));
			params.params.put("UserID", parseCString(bbuff));
			params.params.put("UserName", parseCString(bbuff));
		} else if (header.type == -115) {
			params = new MessageParams(header);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			// Type -115 keeps the raw body under "data", which handleReceivedMessage passes to the
			// custom-message listener.
			params.params.put("data", vcpkt);

			bbuff.position(rtcpPacket.offset + 4);

			params.params.put("CallerID", parseCString(bbuff));
			params.params.put("CallerName", parseCString(bbuff));
			params.params.put("GroupSessionID", new Integer(bbuff.getInt()));
			params.params.put("ResponseCode", new Integer(bbuff.getInt()));
			params.params.put("ResponseData", parseCString(bbuff));
		} else if (header.type == -116) {
			params = new MessageParams(header);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			bbuff.position(rtcpPacket.offset + 4);

			params.params.put("CalleeID", parseCString(bbuff));
			params.params.put("CallerID", parseCString(bbuff));
			params.params.put("CallerName", parseCString(bbuff));
			params.params.put("GroupSessionID", new Integer(bbuff.getInt()));
		} else if (header.type == -110) {
			params = new MessageParams(header);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			bbuff.position(rtcpPacket.offset + 4);

			params.params.put("ReceiverID", parseCString(bbuff));
			params.params.put("LockerID", parseCString(bbuff));
			params.params.put("LockerName", parseCString(bbuff));
			params.params.put("SDP", parseCString(bbuff));
			params.params.put("Location", parseCString(bbuff));
			params.params.put("LockedTime", parseCString(bbuff));
			params.params.put("GroupSessionID", new Integer(bbuff.getInt()));
			params.params.put("InitialLockTimeOut", new Integer(bbuff.getInt()));

		} else if (header.type == -109 || header.type == -107) {
			// Types -109 and -107 share one layout: receiver, locker id, locker name, then the
			// group session id.
			params = new MessageParams(header);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			bbuff.position(rtcpPacket.offset + 4);

			params.params.put("ReceiverID", parseCString(bbuff));
			params.params.put("LockerID", parseCString(bbuff));
			params.params.put("LockerName", parseCString(bbuff));
			params.params.put("GroupSessionID", new Integer(bbuff.getInt()));

		} else if (header.type == 1) {
			// The raw keep-alive body is kept under "data" alongside the parsed user id and name.
			params = new MessageParams(header);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			params.params.put("data", vcpkt);

			bbuff.position(rtcpPacket.offset + 4);

			params.params.put("UserID", parseCString(bbuff));
			params.params.put("UserName", parseCString(bbuff));

		} else if (header.type == 102) {
			params = new MessageParams(header);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);

			params.params.put("data", vcpkt);

			bbuff.position(rtcpPacket.offset + 4);

			params.params.put("UserID", parseCString(bbuff));
			params.params.put("UserName", parseCString(bbuff));

		} else if (header.type >= -96 && header.type <= -17) {
			// Signed -96 to -17 is 160 to 239 unsigned, the same custom range that packetize's
			// default branch sends. The body is passed on as raw bytes.
			params = new MessageParams(header);
			params.params.put("CommandCode", header.type);
			byte[] vcpkt = new byte[header.length];
			bbuff.get(vcpkt, 0, header.length);
			params.params.put("CustomMessage", vcpkt);
		} else {
			return null;
		}

		return params;
	}

	/**
	 * Returns null instead of throwing when length is negative or larger than what is left, so
	 * callers can drop a truncated message. Otherwise the position advances by length.
	 */
	private static byte[] readBytes(ByteBuffer bbuff, int length) {
		if (length < 0 || length > bbuff.remaining()) {
			return null;
		}
		byte[] bytes = new byte[length];
		bbuff.get(bytes);
		return bytes;
	}

	// 0 으로 끝나는 UTF-8 문자열을 읽는다.
	@SuppressWarnings("rawtypes")
	protected String parseCString(ByteBuffer buffer) {
		String v = null;
		try {
			buffer.mark();
			while (buffer.get() != 0) {

			}
			// After the scan the position is one past the 0 byte. For "ab\0" starting at p, the
			// scan ends at p + 3 and lastCharIndex is p + 1, so 2 bytes are read and the final
			// position skip steps over the terminator.
			int lastCharIndex = buffer.position() - 2;
			buffer.reset();
			byte[] tmp = new byte[lastCharIndex - buffer.position() + 1];
			buffer.get(tmp);
			v = new String(tmp, "UTF-8");
			buffer.position(buffer.position() + 1);
		} catch (Exception e) {
			// With no terminator, get() runs past the limit and throws. The position goes back to
			// the mark and null is returned, so the next field starts where this one began.
			Logger.error(getClass().getSimpleName(), "parseCOctectString error", e);
			if (buffer != null) {
				buffer.reset();
			}
		}
		return v;
	}

	@SuppressWarnings("rawtypes")
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setOnRtcpMessageListener(OnRtcpMessageListener listener) {
		this.listener = listener;
	}

	/**
	 * Acts on a parsed message by header type. Lock and unlock messages update status and the
	 * locker fields and start or stop media, media types feed the decoders, and the remaining
	 * types go to controller listeners. A null message (an unparsed packet) is ignored. This runs
	 * on the thread calling receive(), and the unlock branches may sleep while holding lock.
	 */
	protected void handleReceivedMessage(MessageParams message) {
		if (message == null) {
			return;
		}

		if (message.header.type == 18) { // LOCKED_CHANNEL
			if (audioSendBuffer != null) {
				audioSendBuffer.clear();
			}
			lockerId = (String) message.params.get("LockerID");
			lockerName = (String) message.params.get("LockerName");

			if (lockerId == null) {
				lockerId = "";
			}
			if (lockerName == null) {
				lockerName = "";
			}

			String location = "";
			if (message.params.get("Location") != null) {
				location = (String) message.params.get("Location");
			}

			String lockedTime = "";
			if (message.params.get("LockedTime") != null) {
				lockedTime = (String) message.params.get("LockedTime");
			}

			int joinSessionID = (Integer) message.params.get("JoinSessionID");
			int lockType = (Integer) message.params.get("LockType");
			String lockID = (String) message.params.get("LockID");
			if (lockID == null) {
				lockID = "";
			}
			int initialLockTimeOut = (Integer) message.params.get("InitialLockTimeOut");
			
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : LOCKED CHANNEL :lockerId="+lockerId+", joinSession : "+joinSessionID+", lockType : "+lockType+", lockID : "+lockID+", initialLockTimeOut : "+initialLockTimeOut);
			}
			
			// status becomes 1702 whichever user holds the lock. Incoming channel audio and video
			// are decoded only at this value.
			setStatus(1702);
			synchronized (lock) {
				// Only a pending request by this same user counts as our own lock. In that case
				// capture starts: audio unless a player has vox on, and video. Otherwise the
				// locker's SDP starts the audio and video players, and listeners receive the
				// player track info with the own-lock flag false.
				if (requestLocking == true && controller.getUserId().equals(lockerId)) {
					requestLocking = false;
					if (statistics != null) {
						statistics.setProcessingDownloadLatencyEnabled(false);
					}

					if (controller.getOnChannelLockedListener() != null) {
						if(isVoxLocked){
							lockerName = "*vox*"+lockerName;
						}
						controller.getOnChannelLockedListener().onChannelLocked(lockerId, lockerName, location, lockedTime, true, controller.captureVideoInfo, controller.captureAudioInfo, joinSessionID, lockType, lockID, true, initialLockTimeOut);
					}
					if(!(controller instanceof PlayerController) || (controller instanceof PlayerController && !((PlayerController)controller).isVoxEnabled())) {
						startPlayback();
					}
					startVideoRecorder();
				} else {
					// The SDP carried by the lock message describes the locker's media, and both
					// players are configured from it.
					String sdp = (String) message.params.get("SDP");

					startAudioPlayer(sdp);
					startVideoPlayer(sdp);

					if (controller.getOnChannelLockedListener() != null) {
						if(isVoxLocked) {
							lockerName = "*vox*"+lockerName;
						}
						controller.getOnChannelLockedListener().onChannelLocked(lockerId, lockerName, location, lockedTime, true, controller.playerVideoInfo, controller.playerAudioInfo, joinSessionID, lockType, lockID, false, initialLockTimeOut);
					}
				}
			}
		} else if (message.header.type == 19) { // FAILED_LOCK_CHANNEL
			// A status of 1701 falls back to 1700 on failure; any other value is left unchanged.
			if (getStatus() == 1701) {
				setStatus(1700);
			}

			int joinSessionID;
			if (message.params.get("JoinSessionID") != null) {
				lockerId = (String) message.params.get("LockerID");
				lockerName = (String) message.params.get("LockerName");
				joinSessionID = (Integer) message.params.get("JoinSessionID");
			} else {
				joinSessionID = 0;
			}

			if (lockerId == null) {
				lockerId = "";
			}
			if (lockerName == null) {
				lockerName = "";
			}
			isVoxLocked = false;
			Logger.error(getClass().getSimpleName(), "RTCP_COMMAND_FAILED_LOCK_CHANNEL lockerId : " + lockerId + " lockerName : " + lockerName+ " getStatus : " + getStatus() + " isRequestLocking : " + requestLocking + " controller.getUserId() : " + controller.getUserId());
			// Only a failed request of our own, with another user holding the lock, is reported,
			// with lock result false, empty location and time, and timeout -1.
			if (requestLocking == true && !controller.getUserId().equals(lockerId)) {
				requestLocking = false;
				if (controller.getOnChannelLockedListener() != null) {
					if(isVoxLocked) {
						lockerName = "*vox*"+lockerName;
					}
					controller.getOnChannelLockedListener().onChannelLocked(lockerId, lockerName, "", "", false, controller.playerVideoInfo, controller.playerAudioInfo, joinSessionID, 0, "", false, -1);
				}
			}
		} else if (message.header.type == 23) { // UNLOCKED_CHANNEL
			long sleepTime;
			int delayTime;
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : UNLOCKED CHANNEL :lockerId="+lockerId+" : controller.getUserId()="+controller.getUserId());
			}
			synchronized (lock) {
				// Wait until the queued audio has been played out.
				if (controller.getSosModel() == 400 && audioDecoder != null && audioPlayer != null) {
					if (!audioPlayer.isSosMode()) {
						// Waits only for sos model 400 with both decoder and player present. Each
						// queued frame counts as 20 ms, plus the track buffer measured in frames
						// plus one. A 3200-byte buffer of 320-byte frames with 3 player and 2
						// decoder frames queued gives (10 + 1) * 20 + 100 = 320 ms of sleep.
						delayTime = (audioPlayer.queue.size() + audioDecoder.queue.size()) * 20;
						sleepTime = (audioPlayer.getAudioTrackBufferSize() / audioPlayer.getAudioByteSize() + 1) * 20 + delayTime;

						Logger.debug(getClass().getSimpleName(), "RTCP_COMMAND_UNLOCKED_CHANNEL sleepTime : " + sleepTime + " delayTime : " + delayTime + "audioPlayer.queue : " + audioPlayer.queue.size());
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							if (Logger.isWarnEnabled()) {
								e.printStackTrace();
							}
						}
					} else {
						// In sos mode the player's mixer value takes the place of its queue length
						// in the same formula.
						int audioPlayerQueueSize = audioPlayer.getMixerValue();
						int audioDecoderQueueSize = audioDecoder.queue.size();
						int queueSize = audioPlayerQueueSize + audioDecoderQueueSize;
						delayTime = queueSize * 20;
						sleepTime = (audioPlayer.getAudioTrackBufferSize() / audioPlayer.getAudioByteSize() + 1) * 20 + delayTime;

						Logger.debug(getClass().getSimpleName(), "RTCP_COMMAND_UNLOCKED_CHANNEL mix sleepTime : " + sleepTime + " delayTime : " + delayTime + "queueSize : " + queueSize);
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							if (Logger.isWarnEnabled()) {
								e.printStackTrace();
							}
						}
					}
				}
				// If this user held the lock, only the recorders stop; audio capture stops unless
				// a player has vox enabled.
				if (channelLocked == true && lockerId != null && lockerId.equals(controller.getUserId())) {
					channelLocked = false;
					if(!(controller instanceof PlayerController) || (controller instanceof PlayerController && !((PlayerController)controller).isVoxEnabled())) {
						stopAudioRecorder();
					}
					stopVideoRecorder();
				} else {
					// Otherwise the players stop, and audio capture stops only while groupStatus
					// is 1705 (and, for a player, vox is off).
					boolean isUnLockSuccess = false;
					if(controller instanceof PlayerController) {
						isUnLockSuccess = !((PlayerController) controller).isVoxEnabled() && this.groupStatus == 1705;
					} else {
						isUnLockSuccess = this.groupStatus == 1705;
					}
					if(isUnLockSuccess) {
						stopAudioRecorder();
					}
					stopVideoRecorder();
					stopAudioPlayer();
					stopVideoPlayer();
				}
			}
			// Explicit collection request after the media objects are released; the JVM may ignore
			// it.
			System.gc();

			if (isAudioEnabled())
			setAudioEnabled(false);

			setStatus(1700);

			if (controller.getOnChannelUnlockedListener() != null) {
				controller.getOnChannelUnlockedListener().onChannelUnlocked(lockerId, lockerName);
			}
			// The locker fields are cleared only after the unlocked listener has received them.
			lockerId = ""; lockerName = "";
			isVoxLocked = false;
		} else if (message.header.type == 33) { // SEND_TEXT_ALL
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : RTCP_COMMAND_SEND_TEXT_ALL");
			}
			String senderId = (String) message.params.get("SenderID");
			String senderName = (String) message.params.get("SenderName");

			if (senderId == null) {
				senderId = "";
			}
			if (senderName == null) {
				senderName = "";
			}

			String txtMessage = (String) message.params.get("Message");

			if (controller.getOnMessageReceivedListener() != null) {
				controller.getOnMessageReceivedListener().onMessageReceived(senderId, senderName, txtMessage);
			}
		} else if (message.header.type == 34) { // SEND_TEXT
			String myId = controller.getUserId();
			String receiverId = (String) message.params.get("ReceiverID");
			// Direct text addressed to another receiver is dropped. controller.getUserId() must
			// not be null here.
			if (!myId.equals(receiverId)) {
				return;
			}

			String senderId = (String) message.params.get("SenderID");
			String senderName = (String) message.params.get("SenderName");

			if (senderId == null) {
				senderId = "";
			}
			if (senderName == null) {
				senderName = "";
			}
			String txtMessage = (String) message.params.get("Message");

			if (controller.getOnMessageReceivedListener() != null) {
				controller.getOnMessageReceivedListener().onMessageReceived(senderId, senderName, txtMessage);
			}
		} else if (message.header.type == 51) {
			try {
				if (controller.getOnQListener() != null) {
					controller.getOnQListener().onQ();
				}
			} catch (Exception ee) {
				return;
			}
		} else if (message.header.type == 97) { // JOIN_CHANNEL
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : RTCP_COMMAND_JOIN_CHANNEL");
			}
			String userId = (String) message.params.get("UserID");
			String userName = (String) message.params.get("UserName");
		} else if (message.header.type == 99) { // JOINED_CHANNEL
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : RTCP_COMMAND_JOINED_CHANNEL");
			}
			String userId = (String) message.params.get("UserID");
			String userName = (String) message.params.get("UserName");

			if (userId == null) {
				userId = "";
			}
			if (userName == null) {
				userName = "";
			}

			int userCount = (Integer) message.params.get("UserCount");
			joinSessionId = (Integer) message.params.get("JoinSessionID");
			if (controller.getOnChannelJoinedListener() != null) {
				controller.getOnChannelJoinedListener().onChannelJoined(userId, userName, userCount, joinSessionId);
			}
		} else if (message.header.type == 98) { // LEAVE_CHANNEL
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : RTCP_COMMAND_LEAVE_CHANNEL");
			}

			String userId = (String) message.params.get("UserID");
			String userName = (String) message.params.get("UserName");
		} else if (message.header.type == 100) { // LEAVED_CHANNEL
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : RTCP_COMMAND_LEAVED_CHANNEL");
			}
			String userId = (String) message.params.get("UserID");
			String userName = (String) message.params.get("UserName");

			if (userId == null) {
				userId = "";
			}
			if (userName == null) {
				userName = "";
			}

			int userCount = (Integer) message.params.get("UserCount");
			int joinSessionID = (Integer) message.params.get("JoinSessionID");
			if (controller.getOnChannelLeavedListener() != null) {
				controller.getOnChannelLeavedListener().onChannelLeaved(userId, userName, userCount, joinSessionID);
			}
			return;
		} else if (message.header.type == 101) { // LEAVED_CHANNEL_BY_FORCE
			int userCount = (Integer) message.params.get("UserCount");
			List userInfo = (List) message.params.get("UserInfo");

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_LEAVED_CHANNEL_BY_FORCE userCount : " + userCount + " userInfo : " + userInfo.toString());

			// The controller is stopped only when this user's id is in the forced list, which
			// holds the strings parsed by parsePacket.
			if (userInfo.contains(controller.getUserId()) == false)
				return;

			Logger.info(getClass().getSimpleName(), "stop by RTCP_COMMAND_LEAVED_CHANNEL_BY_FORCE");
			controller.stop();
			return;
		} else if (message.header.type == 102) { // LEAVED_CHANNEL_BY_DUPLICATED_LOGIN
			String userId = (String) message.params.get("UserID");
			String userName = (String) message.params.get("UserName");

			if (userId == null) {
				userId = "";
			}
			if (userName == null) {
				userName = "";
			}

			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "handleReceivedMessage : RTCP_COMMAND_LEAVED_CHANNEL_BY_DUPLICATED_LOGIN userId="+userId+" userName="+userName);
			}

			if (controller.getOnChannelLeavedByDuplicatedLoginListener() != null) {
				controller.getOnChannelLeavedByDuplicatedLoginListener().onChannelLeaved(userId, userName);
			}

			Logger.info(getClass().getSimpleName(), "stop by RTCP_COMMAND_LEAVED_CHANNEL_BY_DUPLICATED_LOGIN");
			controller.stop();
			return;
		} else if (message.header.type == 37) { // AUDIO
			// audioActive records whether a video frame was being assembled when this audio
			// arrived.
			if (videoFrameInProgress) {
				setAudioActive(true);
			} else {
				setAudioActive(false);
			}

			// Before a lock is known (status is not 1702), a player asks for lock info by issuing
			// command 65 through receive(), which routes it to dispatchEvent. An announcer simply
			// drops the audio.
			if (status != 1702) {
				if (controller instanceof PlayerController) {
					if (Logger.isDebugEnabled()) {
						Logger.debug(getClass().getSimpleName(), "audio received. so requesting lock info ");
					}
					Map params = new HashMap<>();
					params.put("SenderID", controller.getUserId());
					params.put("SenderName", controller.getUserName());
					receive(null, 0, 0, 0L, 65, params);
				} else {
					return;
				}
			} else {
				try {
					// getGroupAudioSinkHandler() returns audioPlayer, the channel player, not
					// groupAudioPlayer.
					getGroupAudioSinkHandler().setPaused(false);

					int timestamp = (Integer) message.params.get("TS");
					byte[] audioData = (byte[]) message.params.get("VoicePacket");
					// Decryption needs both the IV and the key. With only one of them set, the
					// data is passed on as received.
					if (controller.getCryptoIV() != null && controller.getEncryptionKey() != null) {
						audioData = controller.decrypt(audioData, 0);
					}

					// For codec type 1 the payload starts with an encoded length, and the decoder
					// receives the bytes from coder.end with coder.length.
					if (audioCodecType == 1) {
						PayloadLengthCoder coder = new PayloadLengthCoder(audioData, 0);

						coder.decodeLength();
						int length = coder.length;
						audioDecoder.receive(coder.data, coder.end, length, timestamp, 775, false);
					} else {
						audioDecoder.receive(audioData, 0, audioData.length, timestamp, 775, false);
					}

					if (Statistics.enabled) {
						statistics.updateStatistics(1200, (long) timestamp);
					}
				} catch (Exception e12) {
					Logger.error(getClass().getSimpleName(), "handleReceivedMessage : audio all error", e12);
				}
			}
		} else if (message.header.type == 39 || message.header.type == 40) { // VIDEO

			// This player check compares the controller's direct superclass name with
			// "PlayerController", whereas the audio branches use instanceof.
			if (status != 1702) {
				if (controller.getClass().getSuperclass().getSimpleName().equals("PlayerController")) {
					if (Logger.isDebugEnabled()) {
						Logger.debug(getClass().getSimpleName(), "video received. so requesting lock info ");
					}
					Map params = new HashMap<>();
					params.put("SenderID", controller.getUserId());
					params.put("SenderName", controller.getUserName());
					receive(null, 0, 0, 0L, 65, params);
				} else {
					return;
				}
			} else {
				try {
					int marker = 0;
					if (videoPlayer != null)
					videoPlayer.setPaused(false);

					int timestamp = (Integer) message.params.get("TS");
					marker = ((Byte) message.params.get("Marker")).intValue();

					byte[] inImg = null;
					byte[] videoData = null;
					if (message.params.get("VideoPacket") != null) {
						inImg = (byte[]) message.params.get("VideoPacket");
					}

					// Fragments are collected until marker 1 arrives. They are then joined in
					// arrival order into one frame, and the list and byte count are reset.
					if (packetList != null && inImg != null) {
						packetList.add(inImg);
						pendingVideoBytes += inImg.length;
						if (marker == 1) {
							videoFrameInProgress = false;
							Iterator it = packetList.iterator();
							ByteBuffer key = null;
							// H.264 frames get an Annex-B start code in front.
							if (controller.playerVideoInfo != null &&
									controller.playerVideoInfo.codec == 3) {
								// For example, fragments of 1000 and 400 bytes with codec 3
								// produce a 1404-byte frame that starts 00 00 00 01.
								key = ByteBuffer.allocate(pendingVideoBytes + 4);
								key.put((byte)0);
								key.put((byte)0);
								key.put((byte)0);
								key.put((byte)1);
							} else {
								key = ByteBuffer.allocate(pendingVideoBytes);
							}
							while (it.hasNext()) {
								byte[] value = (byte[]) it.next();
								key.put((byte[]) value);
							}
							videoData = key.array();
							pendingVideoBytes = 0;
							packetList.clear();

							// Decryption runs on the whole joined frame, start code included.
							if (controller.getCryptoIV() != null && controller.getEncryptionKey() != null) {
								videoData = controller.decrypt(videoData, 0);
							}

							if (Statistics.enabled) {
								statistics.updateStatistics(1201, 0);
							}

							videoDecoder.receive(videoData, 0, videoData.length, timestamp, 776, null);

							if (controller.getOnTrackDataReceivedListener() != null) {
								// A controller whose superclass is PlayerController gets the
								// variant with the extra track argument 1.
								if (controller.getClass().getSuperclass().getSimpleName().equals("PlayerController")) {
									controller.getOnTrackDataReceivedListener().onTrackDataReceived(2, videoData, 0, videoData.length, (long) timestamp, 1);
								} else {
									controller.getOnTrackDataReceivedListener().onTrackDataReceived(2, videoData, 0, videoData.length, (long) timestamp);
								}
							}
						} else {
							// A non-marker fragment marks a frame as in progress, which the next
							// audio message copies into audioActive.
							videoFrameInProgress = true;
						}
					}
				} catch (Exception e12) {
					Logger.error(getClass().getSimpleName(), "handleReceivedMessage : video all error", e12);
				}
			}
		} else if (message.header.type == 36) { // group audio
			String receiverId = (String) message.params.get("ReceiverID");
			String senderId = (String) message.params.get("SenderID");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");

			// Group audio is decoded only at groupStatus 1707 and goes to groupAudioDecoder.
			// getAudioSink() returns groupAudioPlayer.
			if (groupStatus != 1707) {
				return;
			}
			try {
				if (getAudioSink() != null) {
					getAudioSink().setPaused(false);
				}

				int count = (Integer) message.params.get("Count");
				for (int i = 1; count >= i; i++) {
					int timestamp = (Integer) message.params.get("TS_" + i);
					byte[] audioData = (byte[]) message.params.get("VoicePacket_" + i);

					// Only the first frame of the batch goes through decrypt; later frames reach
					// the decoder as received.
					if (i == 1 && controller.getCryptoIV() != null && controller.getEncryptionKey() != null) {
						audioData = controller.decrypt(audioData, 0);
					}

					if (audioCodecType == 1) {
						PayloadLengthCoder coder = new PayloadLengthCoder(audioData, 0);

						coder.decodeLength();
						int length = coder.length;
						if (groupAudioDecoder != null) {
							// The last argument is 2 for group audio and 1 for channel audio (type
							// 38).
							groupAudioDecoder.receive(coder.data, coder.end, length, timestamp, 775, 2);
						}
					} else {
						if (groupAudioDecoder != null && audioData != null) {
							groupAudioDecoder.receive(audioData, 0, audioData.length, timestamp, 775, 2);
						}
					}
				}
			} catch (Exception e12) {
				Logger.error(getClass().getSimpleName(), "handleReceivedMessage : audio all error", e12);
			}

			if (Statistics.enabled) {
				statistics.updateStatistics(1200, 0L);
			}
		} else if (message.header.type == 38) { // channel audio
			// Same flow as type 37, but for a batch of frames with timestamps already spaced by
			// parsePacket.
			if (videoFrameInProgress) {
				setAudioActive(true);
			} else {
				setAudioActive(false);
			}

			if (status != 1702) {
				if (controller instanceof PlayerController) {
					if (Logger.isDebugEnabled()) {
						Logger.debug(getClass().getSimpleName(), "audio received. so requesting lock info ");
					}
					Map params = new HashMap<>();
					params.put("SenderID", controller.getUserId());
					params.put("SenderName", controller.getUserName());
					receive(null, 0, 0, 0L, 65, params);
				} else {
					return;
				}
			} else {
				try {
					if (getGroupAudioSinkHandler() != null) {
						getGroupAudioSinkHandler().setPaused(false);
					}

					int count = (Integer) message.params.get("Count");
					for (int i = 1; count >= i; i++) {
						int timestamp = (Integer) message.params.get("TS_" + i);
						byte[] audioData = (byte[]) message.params.get("VoicePacket_" + i);
						if (i == 1 && controller.getCryptoIV() != null && controller.getEncryptionKey() != null) {
							audioData = controller.decrypt(audioData, 0);
						}

						if (audioCodecType == 1) {
							PayloadLengthCoder coder = new PayloadLengthCoder(audioData, 0);

							coder.decodeLength();
							int length = coder.length;
							if (audioDecoder != null) {
								audioDecoder.receive(coder.data, coder.end, length, timestamp, 775, 1);
							}
						} else {
							if (audioDecoder != null && audioData != null) {
								audioDecoder.receive(audioData, 0, audioData.length, timestamp, 775, 1);
							}
						}
					}
				} catch (Exception e12) {
					Logger.error(getClass().getSimpleName(), "handleReceivedMessage : audio all error", e12);
				}

				if (Statistics.enabled) {
					statistics.updateStatistics(1200, 0L);
				}
			}
		} else if (message.header.type == 49) { // quality notify
			int delay = (Integer) message.params.get("QDelaySec");
			int audioTimestamp = (Integer) message.params.get("AudioTimeStamp");
			int delta = -1;
			try {
				// delta is the play position minus the sent audio timestamp, both converted to ms
				// by the sample rate. Position 16000 and timestamp 8000 at 8000 Hz give 2000 -
				// 1000 = 1000 ms. Any exception, such as a missing player, ends handling without a
				// callback.
				delta = (int) (((double) controller.getAudioPlayer().playbackPosition / controller.getAudioPlayer().getSampleRate() * 1000) - ((double) audioTimestamp / controller.getAudioPlayer().getSampleRate() * 1000));
			} catch (Exception ee) {
				return;
			}
			try {
				if (controller.getOnReadyQListener() != null)
					controller.getOnReadyQListener().onReadyQ(delta);
			} catch (Exception ee) {
				return;
			}

		} else if (message.header.type == 105) {
			String channelId = (String) message.params.get("ChannelId");
			String configType = (String) message.params.get("Scope");
			String updatetime_Str = (String) message.params.get("Timestamp");

			// An empty timestamp string skips the listener; a non-empty one must parse as a long.
			if (controller.getOnPTTChannelInfoUpdateListener() != null && !updatetime_Str.equals("")) {
				long updatetime_ms = Long.parseLong(updatetime_Str);
				controller.getOnPTTChannelInfoUpdateListener().onNotifyConfigUpdated(channelId, configType, updatetime_ms);
			}
			return;
		} else if (message.header.type == 106) {
			String userId = (String) message.params.get("UserID");
			String configType = (String) message.params.get("Scope");
			String channelId = (String) message.params.get("ChannelId");
			String updatetime_Str = (String) message.params.get("Timestamp");

			if (controller.getOnPTTChannelInfoUpdateListener() != null && !updatetime_Str.equals("")) {
				long updatetime_ms = Long.parseLong(updatetime_Str);
				controller.getOnPTTChannelInfoUpdateListener().onNotifyConfigUpdatedToUser(userId, configType, channelId, updatetime_ms);
			}
			return;
		} else if (message.header.type == 113) { // CAMERA_CHANGED
			Character fromAnnouncer = (Character) (message.params.get("FromAnnouncer"));
			int degree = (Integer) (message.params.get("Degree"));
			int vWidth = (Integer) (message.params.get("videoWidth"));
			int vHeight = (Integer) (message.params.get("videoHeight"));
			long ts = (Integer) (message.params.get("timeStamp"));
			String infoStr = (String) (message.params.get("sdp"));

			// '1' means the change concerns the announcer side, using the controller's video
			// player and announcerVideoInfo. Any other value uses this handler's videoPlayer and
			// playerVideoInfo.
			boolean isCCTV = fromAnnouncer.equals('1');
			if( !isCCTV ) {
				if(videoPlayer == null )	{
					return;
				}
			} else {
				if(controller.getVideoPlayer() == null)	{
					return;
				}
			}

			boolean isNeedVideoChanged = false;
			String codecInfo = "";

			// The codec info is the sprop-parameter-sets value of the carried SDP, or "" when no
			// SDP was sent.
			if( infoStr.length() > 0 ) {
				Map info = parseVideoSdp(infoStr);
				codecInfo = (String) info.get("spropParameterSets");
			} else {
				codecInfo = "";
			}

			if(isCCTV){
				// The size counts as changed when it differs from the stored info once the
				// rotation swap is undone. At 90 degrees, a stored 640x480 matches a message with
				// width 480 and height 640.
				if(degree == 90 || degree == 270){
					if(controller.announcerVideoInfo.width != vHeight || controller.announcerVideoInfo.height != vWidth){
						isNeedVideoChanged = true;
					}
				}else{
					if(controller.announcerVideoInfo.width != vWidth || controller.announcerVideoInfo.height != vHeight){
						isNeedVideoChanged = true;
					}
				}
			}else{
				if(degree == 90 || degree == 270){
					if(controller.playerVideoInfo.width != vHeight || controller.playerVideoInfo.height != vWidth){
						isNeedVideoChanged = true;
					}
				}else{
					if(controller.playerVideoInfo.width != vWidth || controller.playerVideoInfo.height != vHeight){
						isNeedVideoChanged = true;
					}
				}
			}

			//Display Updating.
			if(isCCTV){
				Logger.debug(getClass().getSimpleName(), "isNeedVideoChanged : "+isNeedVideoChanged);

				// Announcer timestamps are shifted by the controller's video shift value before
				// they reach the listener and the player.
				long shiftedTs = ts - controller.getShiftTsValueForVideo();
				if (isNeedVideoChanged) {
					Map formatInfo = new HashMap<>();
					formatInfo.put("width", vWidth);
					formatInfo.put("height", vHeight);
					formatInfo.put("ts", shiftedTs);
					formatInfo.put("vCodecInfo", codecInfo);
					// listener must be set when an announcer-side size change arrives. It receives
					// the new size, the shifted timestamp and the codec info under event 0.
					listener.onRtcpMessage(0, formatInfo);
				}
				Logger.debug(getClass().getSimpleName(), "RTCP_COMMAND_CAMERA_CHANGED ts : " + shiftedTs + " timeStamp : " + ts
						+ " controller.getVideoBaseTS() : " + controller.getVideoBaseTS()
						+ " controller.getShiftTsValueForVideo() : " + controller.getShiftTsValueForVideo());

				final String finalCodecInfo = codecInfo;
				// Runs when the player reports the size in effect. Only while the channel lock
				// status is 1702 or 1703 does it store that size (swapped back for 90 and 270),
				// convert the codec info into announcerVideoInfo, and notify the track listener
				// with track 0.
				VideoPlayer.VideoSizeListener sizeListener = new VideoPlayer.VideoSizeListener() {
					@Override
					public void onSizeChanged(int vWidth, int vHeight) {
						if((controller.getChannelLockStatus() == 1702) || (controller.getChannelLockStatus() == 1703)){
							Logger.debug(getClass().getSimpleName(), "controller.announcerVideoInfo.width : "+controller.announcerVideoInfo.width
									+" controller.announcerVideoInfo.height : "+controller.announcerVideoInfo.height);
							Logger.debug(getClass().getSimpleName(), "vWidth : "+vWidth+" vHeight : "+vHeight);
							if(controller.announcerVideoInfo.width != vWidth || controller.announcerVideoInfo.height != vHeight){
								if(degree == 90 || degree == 270){
									controller.announcerVideoInfo.width = vHeight;
									controller.announcerVideoInfo.height = vWidth;
								}else{
									controller.announcerVideoInfo.width = vWidth;
									controller.announcerVideoInfo.height = vHeight;
								}
								controller.announcerVideoInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(finalCodecInfo);
								if (controller.getOnTrackInfoUpdatedListener() != null) {
									controller.getOnTrackInfoUpdatedListener().onTrackInfoUpdated(controller.announcerVideoInfo, controller.announcerAudioInfo, 0);
								}
							}
						}
					}
				};
				controller.getVideoPlayer().updateVideoInfo(degree, shiftedTs, vWidth, vHeight, controller.getVideoPlayer().getColorFormat() , sizeListener);
			}else{
				//Update Decoder param, if needed.
				if( isNeedVideoChanged)	{
					// The decoder is reconfigured only when the size changed. The player is
					// updated in either case below.
					if(videoDecoder != null) {
						((VideoDecoder) videoDecoder).updateVideoInfo(vWidth, vHeight, ts, codecInfo);
					}
				}

				final boolean isPlayerHandler = this instanceof PlayerRtcpMessageHandler;
				final String finalCodecInfo = codecInfo;
				VideoPlayer.VideoSizeListener sizeListener = new VideoPlayer.VideoSizeListener() {
					@Override
					public void onSizeChanged(int vWidth, int vHeight) {
						// Non-player handlers always update playerVideoInfo. Player handlers do so
						// only at lock status 1702 or 1703 and report with track 1.
						if(!isPlayerHandler || (controller.getChannelLockStatus() == 1702) || (controller.getChannelLockStatus() == 1703)){
							Logger.debug(getClass().getSimpleName(), "controller.announcerVideoInfo.width : "+controller.announcerVideoInfo.width
									+" controller.announcerVideoInfo.height : "+controller.announcerVideoInfo.height);
							Logger.debug(getClass().getSimpleName(), "vWidth : "+vWidth+" vHeight : "+vHeight);
							if(controller.playerVideoInfo.width != vWidth || controller.playerVideoInfo.height != vHeight){
								if(degree == 90 || degree == 270){
									controller.playerVideoInfo.width = vHeight;
									controller.playerVideoInfo.height = vWidth;
								}else{
									controller.playerVideoInfo.width = vWidth;
									controller.playerVideoInfo.height = vHeight;
								}
								controller.playerVideoInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(finalCodecInfo);
								if (controller.getOnTrackInfoUpdatedListener() != null) {
									if(!isPlayerHandler) {
										controller.getOnTrackInfoUpdatedListener().onTrackInfoUpdated(controller.playerVideoInfo, controller.playerAudioInfo);
									} else {
										controller.getOnTrackInfoUpdatedListener().onTrackInfoUpdated(controller.playerVideoInfo, controller.playerAudioInfo, 1);
									}
								}
							}
						}
					}
				};
				videoPlayer.updateVideoInfo(degree, ts, vWidth, vHeight, videoPlayer.getColorFormat(), sizeListener);
			}

		} else if (message.header.type == 117) { // LATENCY
			// A player ignores peer latency until status is 1702; other controllers always store
			// it.
			if (status != 1702 && controller instanceof PlayerController)
				return;

			String userID = (String) message.params.get("UserID");
			String userName = (String) message.params.get("UserName");
			int latencyRate = (Integer) message.params.get("LatencyRate");
			controller.setPeerNetworkLatencyRate(latencyRate);
			return;
		} else if (message.header.type == 1) { // KEEP_ALIVE
			String userId = (String) message.params.get("UserID");
			String userName = (String) message.params.get("UserName");
			if (userId == null) {
				userId = "";
			}
			if (userName == null) {
				userName = "";
			}

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_KEEP_ALIVE userId : " + userId + " userName : " + userName);
			if (controller.getOnKeepAliveReceivedListener() != null) {
				controller.getOnKeepAliveReceivedListener().onKeepAliveReceived(userId, userName);
			}
		} else if ((message.header.type >= -96) && (message.header.type <= -17)) { // custom messages
			if (controller.getOnCustomMessageReceivedListener() != null) {
				byte commandCode = 0;
				byte[] customMessage = null;

				// The Byte is the signed header type, e.g. -96 for code 160.
				if (message.params.get("CommandCode") != null) {
					commandCode = (Byte) message.params.get("CommandCode");
				}
				if (message.params.get("CustomMessage") != null) {
					customMessage = (byte[]) message.params.get("CustomMessage");
				}
				controller.getOnCustomMessageReceivedListener().onCustomMessageReceived(commandCode, customMessage, customMessage.length);
			}
		}

		else if (message.header.type == -126) { // CREATE_GROUP_RESPONSE
			String userId = (String) message.params.get("UserID");
			String userName = (String) message.params.get("UserName");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");
			int responseCode = (Integer) message.params.get("ResponseCode");
			String responseData = (String) message.params.get("ResponseData");

			// The current group session and status 1705 are set whatever the response code is.
			currentGroupSessionId = groupSessionId;
			setGroupStatus(1705);

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_CREATE_GROUP_RESPONSE userId : " + userId + " userName : " + userName + " groupSessionId : " + groupSessionId + " responseCode : " + responseCode + " ResponseData : " + responseData);
			if (controller.getOnGroupListener() != null) {
				controller.getOnGroupListener().OnResponseCreateGroup(userId, userName, groupSessionId, responseCode, responseData);
			}

			return;
		} else if (message.header.type == -124) { // INVITE_RESPONSE
			String callerId = (String) message.params.get("CallerID");
			String calleeId = (String) message.params.get("CalleeID");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");
			int responseCode = (Integer) message.params.get("ResponseCode");
			String responseData = (String) message.params.get("ResponseData");

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_INVITE_RESPONSE callerId : " + callerId + ", calleeId : " + calleeId + ", groupSessionId : " + groupSessionId + ", responseCode : " + responseCode + ", ResponseData : " + responseData);
			if (controller.getOnGroupListener() != null) {
				controller.getOnGroupListener().OnResponseInvite(callerId, calleeId, groupSessionId, responseCode, responseData);
			}
			// Only a 200 response records the callee as the group peer.
			if (responseCode == 200) {
				setGroupPeerId(calleeId);
			}
			return;
		} else if (message.header.type == -123) { // INVITED
			String calleeId = (String) message.params.get("CalleeID");
			String callerId = (String) message.params.get("CallerID");
			String callerName = (String) message.params.get("CallerName");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");
			String groupSessionType = (String) message.params.get("GroupSessionType");

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_INVITED calleeId : " + calleeId + ", callerId : " + callerId + ", callerName : " + callerName + ", groupSessionId : " + groupSessionId + ", groupSessionType : " + groupSessionType);
			if (controller.getOnGroupListener() != null) {
				controller.getOnGroupListener().OnInvited(calleeId, callerId, callerName, groupSessionId, groupSessionType);
			}
			return;
		} else if (message.header.type == -121) { // ACK
			String receiverId = (String) message.params.get("ReceiverID");
			String requesterId = (String) message.params.get("RequesterID");
			String requesterName = (String) message.params.get("RequesterName");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");
			String command = (String) message.params.get("Command");
			int responseCode = (Integer) message.params.get("ResponseCode");
			String responsedata = (String) message.params.get("ResponseData");

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_ACK receiverId : " + receiverId + " requesterId : " + requesterId + " groupSessionId : " + groupSessionId + " responseCode : " + responseCode + " ResponseData : " + responsedata);
			if (controller.getOnGroupListener() != null) {
				controller.getOnGroupListener().OnAck(receiverId, requesterId, requesterName, groupSessionId, command, responseCode, responsedata);
			}
			return;
		} else if (message.header.type == -114) { // NOTIFY
			String receiverId = (String) message.params.get("ReceiverID");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");
			int notifiedCode = (Integer) message.params.get("NotifiedCode");
			String userId = (String) message.params.get("UserID");
			String userName = (String) message.params.get("UserName");

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_NOTIFY receiverId : " + receiverId + ", groupSessionId : " + groupSessionId + ", notifiedCode : " + notifiedCode + ", userId : " + userId + ", userName : " + userName);
			if (controller.getOnGroupListener() != null) {
				controller.getOnGroupListener().OnNotify(receiverId, groupSessionId, notifiedCode, userId, userName);
			}

			// Code 2 records the notified user as peer and joins this session. Code 3 clears the
			// peer and lock request through resetState().
			if (notifiedCode == 2) {
				setGroupPeerId(userId);
				currentGroupSessionId = groupSessionId;
				setGroupStatus(1705);
			} else if (notifiedCode == 3) {
				resetState();
			}
			return;
		} else if (message.header.type == -119) { // BYE_RESPONSE
			String senderId = (String) message.params.get("SenderID");
			String senderName = (String) message.params.get("SenderName");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_BYE_RESPONSE senderId : " + senderId + " senderName : " + senderName + " groupSessionId : " + groupSessionId);

			// Without a group listener the message is dropped before resetState(), so the peer and
			// lockRequested stay set.
			if (controller.getOnGroupListener() == null) {
				return;
			}

			controller.getOnGroupListener().OnResponseBye(senderId, senderName, groupSessionId);
			resetState();
			return;
		} else if (message.header.type == -117) { // CANCEL_RESPONSE
			String callerId = (String) message.params.get("CallerID");
			String calleeId = (String) message.params.get("CalleeID");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");
			int responseCode = (Integer) message.params.get("ResponseCode");
			String responseData = (String) message.params.get("ResponseData");

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_CANCEL_RESPONSE callerId : " + callerId + " calleeId : " + calleeId + " groupSessionId : " + groupSessionId + " responseCode : " + responseCode + " ResponseData : " + responseData);
			if (controller.getOnGroupListener() != null) {
				controller.getOnGroupListener().OnReponseCancel(callerId, calleeId, groupSessionId, responseCode, responseData);
			}
			return;
		} else if (message.header.type == -116) { // CANCELED
			String calleeId = (String) message.params.get("CalleeID");
			String callerId = (String) message.params.get("CallerID");
			String callerName = (String) message.params.get("CallerName");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_CANCELED calleeId : " + calleeId + " callerId : " + callerId + " callerName : " + callerName + " groupSessionId : " + groupSessionId);
			if (controller.getOnGroupListener() != null) {
				controller.getOnGroupListener().OnCanceled(calleeId, callerId, callerName, groupSessionId);
			}
			return;
		} else if (message.header.type == -115) { // CANCELED_RESPONSE
			String callerId = (String) message.params.get("CallerID");
			String callerName = (String) message.params.get("CallerName");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");
			int responseCode = (Integer) message.params.get("ResponseCode");
			String responseData = (String) message.params.get("ResponseData");

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_CANCELED_RESPONSE callerId : " + callerId + " callerName : " + callerName + " groupSessionId : " + groupSessionId + " responseCode : " + responseCode + " ResponseData : " + responseData);
			if (controller.getOnCustomMessageReceivedListener() != null) {
				byte[] data = (byte[]) message.params.get("data");
				// Forwarded as custom message -115 with the raw body that parsePacket stored under
				// "data".
				controller.getOnCustomMessageReceivedListener().onCustomMessageReceived((byte) -115, data, data.length);
			}
			return;
		} else if (message.header.type == -110) { // LOCK_CALL_SESSION_RESPONSE
			if (audioSendBuffer != null) {
				audioSendBuffer.clear();
			}
			String receiverId = (String) message.params.get("ReceiverID");
			groupLockerId = (String) message.params.get("LockerID");
			groupLockerName = (String) message.params.get("LockerName");

			String location = "";
			if (message.params.get("Location") != null) {
				location = (String) message.params.get("Location");
			}

			String lockedTime = "";
			if (message.params.get("LockedTime") != null) {
				lockedTime = (String) message.params.get("LockedTime");
			}

			String sdp = (String) message.params.get("SDP");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");

			if (groupLockerId == null) {
				groupLockerId = "";
			}
			if (groupLockerName == null) {
				groupLockerName = "";
			}

			int initialLockTimeOut = (Integer) message.params.get("InitialLockTimeOut");

			// A group lock arriving with no current group session only returns groupStatus to
			// 1705; no media starts.
			if (currentGroupSessionId == 0) {
				setGroupStatus(1705);
				return;
			}

			setGroupStatus(1707);
			synchronized (lock) {
				// Our own group lock also enables video, marks lockRequested for
				// stopAudioRecorder, and starts capture as for a channel lock.
				if (requestLocking == true && controller.getUserId().equals(groupLockerId)) {
					setVideoEnabled(true);
					requestLocking = false;
					lockRequested = true;
					if (statistics != null) {
						statistics.setProcessingDownloadLatencyEnabled(false);
					}
					if (controller.getOnGroupLockListener() != null) {
						controller.getOnGroupLockListener().OnLockedGroup(receiverId, groupLockerId, groupLockerName, sdp, location, lockedTime, groupSessionId, initialLockTimeOut);
					}
					if(!(controller instanceof PlayerController) || (controller instanceof PlayerController && !((PlayerController)controller).isVoxEnabled())) {
						startPlayback();
					}
					startVideoRecorder();
				} else {
					String mySdp = (String) message.params.get("SDP");
					// Another user's group lock plays through the group audio player and the
					// shared video player.
					startGroupAudioPlayer(mySdp);
					startVideoPlayer(mySdp);

					if (controller.getOnGroupLockListener() != null) {
						controller.getOnGroupLockListener().OnLockedGroup(receiverId, groupLockerId, groupLockerName, sdp, location, lockedTime, groupSessionId, initialLockTimeOut);
					}
				}
			}
			return;
		} else if (message.header.type == -109) { // FAILED_LOCK_CALL_SESSION
			String receiverId = (String) message.params.get("ReceiverID");
			String senderId = (String) message.params.get("LockerID");
			String senderName = (String) message.params.get("LockerName");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_FAILED_LOCK_CALL_SESSION receiverId : " + receiverId + " lockerId : " + senderId + " lockerName : " + senderName + " groupSessionId : " + groupSessionId);
			setVideoEnabled(false);
			if (controller.getOnGroupLockListener() != null) {
				controller.getOnGroupLockListener().OnFailLockGroup(receiverId, senderId, senderName, groupSessionId);
			}
			return;
		} else if (message.header.type == -107) { // UNLOCKED_CALL_SESSION
			String receiverId = (String) message.params.get("ReceiverID");
			// These locals shadow the lockerId and lockerName fields, so the comparison below uses
			// the message's locker and the channel locker fields are not changed.
			String lockerId = (String) message.params.get("LockerID");
			String lockerName = (String) message.params.get("LockerName");
			int groupSessionId = (Integer) message.params.get("GroupSessionID");

			Logger.debug(getClass().getSimpleName(), "handleRecievedMessage RTCP_COMMAND_UNLOCKED_CALL_SESSION receiverId : " + receiverId + " lockerId : " + lockerId + " lockerName : " + lockerName + " groupSessionId : " + groupSessionId);

			long sleepTime;
			int delayTime;
			synchronized (lock) {
				// Wait until the queued audio has been played out.
				if (controller.getSosModel() == 400 && audioDecoder != null && audioPlayer != null) {

					if (!audioPlayer.isSosMode()) {
						delayTime = (audioPlayer.queue.size() + audioDecoder.queue.size()) * 20;
						sleepTime = (audioPlayer.getAudioTrackBufferSize() / audioPlayer.getAudioByteSize() + 1) * 20 + delayTime;

						Logger.debug(getClass().getSimpleName(), "RTCP_COMMAND_UNLOCKED_GROUP sleepTime : " + sleepTime + " delayTime : " + delayTime + "audioPlayer.queue : " + audioPlayer.queue.size());
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							if (Logger.isWarnEnabled()) {
								e.printStackTrace();
							}
						}
					} else {
						int audioPlayerQueueSize = audioPlayer.getMixerValue();
						int audioDecoderQueueSize = audioDecoder.queue.size();
						int queueSize = audioPlayerQueueSize + audioDecoderQueueSize;
						delayTime = queueSize * 20;
						sleepTime = (audioPlayer.getAudioTrackBufferSize() / audioPlayer.getAudioByteSize() + 1) * 20 + delayTime;

						Logger.debug(getClass().getSimpleName(), "RTCP_COMMAND_UNLOCKED_GROUP mix sleepTime : " + sleepTime + " delayTime : " + delayTime + "queueSize : " + queueSize);
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							if (Logger.isWarnEnabled()) {
								e.printStackTrace();
							}
						}
					}
				}
				if (channelLocked == true && lockerId != null && lockerId.equals(controller.getUserId())) {
					channelLocked = false;
					if(!(controller instanceof PlayerController) || (controller instanceof PlayerController && !((PlayerController)controller).isVoxEnabled())) {
						stopAudioRecorder();
					}
					stopVideoRecorder();
				} else {
					boolean isUnLockSuccess = false;
					if(controller instanceof PlayerController) {
						// Here audio capture stops when the channel lock status is 1700 (and vox
						// is off for a player), and only the group audio player stops.
						isUnLockSuccess = !((PlayerController) controller).isVoxEnabled() && controller.getChannelLockStatus() == 1700;
					} else {
						isUnLockSuccess = controller.getChannelLockStatus() == 1700;
					}
					if(isUnLockSuccess) {
						stopAudioRecorder();
					}
					stopGroupAudioPlayer();
				}
			}
			System.gc();

			if (isAudioEnabled()) {
				setAudioEnabled(false);
			}

			// groupStatus returns to 1705 before the listener runs, and the group locker fields
			// and lockRequested are cleared after it.
			setGroupStatus(1705);

			if (controller.getOnGroupLockListener() != null) {
				controller.getOnGroupLockListener().OnUnlockedGroup(receiverId, lockerId, lockerName, groupSessionId);
			}
			setVideoEnabled(false);
			groupLockerId = "";
			groupLockerName = "";
			lockRequested = false;

			return;
		}
	}
    /**
     * Replaces groupAudioDecoder with a new decoder that feeds player, then prepares and starts
     * it. player may be null when the downstream is set afterwards. The method is synchronized on
     * this handler so two starts do not interleave.
     */
    protected void startGroupAudioDecoder(AudioPlayer player, HashMap config, boolean pipe) {
        synchronized (this) {
            groupAudioDecoder = new AudioDecoder(player, controller, pipe);

            if (Logger.isDebugEnabled()) {
                Logger.debug(getClass().getSimpleName(), "startAudioPlayer :encodedAudioType=" + audioCodecType);
            }
            groupAudioDecoder.prepare(config);
            groupAudioDecoder.start();
        }
    }

    /**
     * Does nothing when the SDP lacks "audio". Otherwise it resets the group silence history,
     * fills playerAudioInfo from parseAudioSdp, and wires the decoder, the player and the play
     * thread. An unrecognised audio SDP starts nothing and leaves audioPlaying false.
     */
    protected void startGroupAudioPlayer(String sdp) {
        Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: startGroupAudioPlayer :" + sdp
                + " groupAudioPlayer : " + groupAudioPlayer);

        if (sdp.indexOf("audio") < 0) {
            return;
        }
        groupDummyRenderTimes.clear();
        groupRealFramesSinceDummy = 0;

        HashMap config = parseAudioSdp(sdp);

        if (config != null) {
            if (config.get("encodedAudioType") != null) {
                controller.playerAudioInfo.codec = (Integer) config.get("encodedAudioType");
                controller.playerAudioInfo.bitPerSample = 16;
            }

            if (config.get("audioSampleRate") != null) {
                controller.playerAudioInfo.sampleRate = (Integer) config.get("audioSampleRate");
            }

            if (config.get("channelConfig") != null) {
                int channelConfig = (Integer) config.get("channelConfig");

                // channelConfig values map to channel counts: 12 to 2, 4 to 1, 252 to 5, 1020 to
                // 7. Other values leave channels unchanged.
                if (channelConfig == 12) {
                    controller.playerAudioInfo.channels = 2;
                } else if (channelConfig == 4) {
                    controller.playerAudioInfo.channels = 1;
                } else if (channelConfig == 252) {
                    controller.playerAudioInfo.channels = 5;
                } else if (channelConfig == 1020) {
                    controller.playerAudioInfo.channels = 7;
                }
            }
            if (DeviceCharacteristicHandler.isEnableAudioTrackMixing()) {
                // With track mixing and sos model 200 or 210, the decoder is created first without
                // a player. A new player is then prepared and set as its downstream, and the
                // controller's player receives this handler as track listener. The other cases
                // reuse an existing group player.
                if ((controller.getSosModel() == 200) || (controller.getSosModel() == 210)) {
                    startGroupAudioDecoder(null, config, false);
                    groupAudioPlayer = new AudioPlayer(controller, this);
                    groupAudioPlayer.setChannelGroup(2);
                    groupAudioPlayer.prepare(config);

                    ((AudioDecoder) groupAudioDecoder).setDownstream(groupAudioPlayer);
                    if ((controller != null) && (controller.getAudioPlayer() != null)) {
                        controller.getAudioPlayer().setTrackListener(this);
                    }
                } else {
                    if (groupAudioPlayer == null) {
                        groupAudioPlayer = new AudioPlayer(controller, this);
                        groupAudioPlayer.setChannelGroup(2);
                    }
                    startGroupAudioDecoder(groupAudioPlayer, config, false);
                }
            } else {
                if (groupAudioPlayer == null) {
                    groupAudioPlayer = new AudioPlayer(controller, this);
                    groupAudioPlayer.setChannelGroup(2);
                }
                startGroupAudioDecoder(groupAudioPlayer, config, false);
            }

            // The play thread is started once and kept across restarts until stopGroupAudioPlayer
            // joins it.
            if (groupAudioPlayThread == null) {
                groupAudioPlayThread = new SecondaryAudioPlayThread();
                groupAudioPlayThread.setName("GroupAudioPlayThread_Thread");
                groupAudioPlayThread.start();
            }
            audioPlaying = true;
        } else {
            audioPlaying = false;
        }
    }

    /**
     * receive() passes types 775 and 779 here with the arguments unchanged.
     */
    protected abstract void deliverGroupFrame(byte[] audio, int offset, int length, long ssrc, int codec, Object attribute);

    /**
     * Works like parseCString, but decrypts the bytes 8 at a time through controller.decrypt
     * before UTF-8 decoding. The space padding added by padBytes on the sending side stays in the
     * result. On a missing terminator the position is reset and null is returned.
     */
    protected String parseCOctetString(ByteBuffer rBuffer) {
        String rtn = null;
        ByteBuffer b = rBuffer;

        try {
            b.mark();
            while (b.get() != 0) {
            }
            int len = b.position() - 2;

            b.reset();
            len = len - b.position() + 1;
            byte temp[] = new byte[len];
            b.get(temp);
            for (int i = 0; len > i; i += 8) {
                temp = controller.decrypt(temp, i);
            }
            rtn = new String(temp, "UTF-8");

            b.position(b.position() + 1);
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "parseCOctectString error", e);
            if (b != null) {
                b.reset();
            }
        }
        return rtn;
    }

    /**
     * Builds a config from the SDP. Rotation comes from "rotated:" (default "0"). "H264" after
     * index 0 selects codec 3 and adds sprop-parameter-sets; anything else selects codec 1. Width
     * and height come from "framesize:W-H" and are swapped at 90 or 270, so "framesize:640-480"
     * with rotation 90 gives width "480" and height "640". The sizes stay strings, and
     * videoCodecType is updated as well.
     */
    protected Map parseVideoSdp(String sdp) {
        Map config = new HashMap();
        String rotated = null;

        rotated = Util.parseSDP(sdp, "rotated:", "\r\n");
        if (rotated == null) {
            rotated = "0";
        }
        config.put("videoRotation", rotated);
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + "::videoRotation :" + rotated);
        }

        if (sdp.indexOf("video") > 0) {
            if (sdp.indexOf("H264") > 0) {
                videoCodecType = 3;

                String clockRate = Util.parseSDP(sdp, "H264", "\r\n");
                if (clockRate != null) {
                    String[] t = clockRate.split("/");
                    if ((t.length == 2) && ((clockRate = t[(t.length - 1)]) != null)) {
                        config.put("videoSampleRate", Integer.parseInt(clockRate));
                    } else {
                        config.put("videoSampleRate", 90000);
                    }
                } else {
                    config.put("videoSampleRate", 90000);
                }

                String temp = Util.parseSDP(sdp, "sprop-parameter-sets=", "\r\n");

                config.put("spropParameterSets", temp);

                String[] size = Util.parseSDP(sdp, "framesize:", "\r").split("-");

                config.put("videoSampleRate", 90000);

                if (rotated.equals("90") || rotated.equals("270")) {
                    config.put("videoHeight", size[0]);
                    config.put("videoWidth", size[1]);
                } else {
                    config.put("videoWidth", size[0]);
                    config.put("videoHeight", size[1]);
                }
            } else {
                videoCodecType = 1;

                String clockRate = Util.parseSDP(sdp, "JPEG", "\r\n");
                if (clockRate != null) {
                    String[] t = clockRate.split("/");
                    if ((t.length == 2) && ((clockRate = t[(t.length - 1)]) != null)) {
                        config.put("videoSampleRate", Integer.parseInt(clockRate));
                    } else {
                        config.put("videoSampleRate", 90000);
                    }
                } else {
                    config.put("videoSampleRate", 90000);
                }

                String[] size = Util.parseSDP(sdp, "framesize:", "\r").split("-");

                config.put("videoSampleRate", 90000);

                if (rotated.equals("90") || rotated.equals("270")) {
                    config.put("videoHeight", size[0]);
                    config.put("videoWidth", size[1]);
                } else {
                    config.put("videoWidth", size[0]);
                    config.put("videoHeight", size[1]);
                }
            }
        }
        config.put("encodedVideoType", videoCodecType);

        return config;
    }

    // Wraps the event in a frame and queues it for dispatch.
    protected void dispatchEvent(byte event, Map map) {
        RtcpPacket message = packetize(event, map, 0);

        // Code 117 frames get dataType 780 and all others 0. A null packet from packetize is still
        // queued, and the sender thread skips it.
        if (event == 117) {
            rtcpSendQueue.add(new AudioFrame(null, 0, 0, 780, 0L, message));
        } else {
            rtcpSendQueue.add(new AudioFrame(null, 0, 0, 0, 0L, message));
        }
    }

    /**
     * Channel counterpart of startGroupAudioDecoder: replaces audioDecoder with a new decoder
     * feeding player, then prepares and starts it.
     */
    protected void startAudioDecoder(AudioPlayer player, HashMap config, boolean pipe) {
        synchronized (this) {
            audioDecoder = new AudioDecoder(player, controller, pipe);

            if (Logger.isDebugEnabled()) {
                Logger.debug(getClass().getSimpleName(), "startAudioPlayer :encodedAudioType=" + audioCodecType);
            }
            audioDecoder.prepare(config);
            audioDecoder.start();
        }
    }

    /**
     * receive() passes type 776 here with the arguments unchanged.
     */
    protected abstract void deliverAudioFrame(byte[] audio, int offset, int length, long ssrc, int codec, Object attribute);

    /**
     * Requires "video" in the SDP; otherwise it only clears videoPlayerStarted. The player and
     * decoder are reused across locks: the surface and the decoder's downstream are re-pointed,
     * playerVideoInfo is filled from parseVideoSdp, and then the decoder is prepared and started
     * and the play thread is started once.
     */
    protected void startVideoPlayer(String sdp) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: startVideoPlayer :" + sdp);
        }

        if (sdp.indexOf("video") < 0) {
            videoPlayerStarted = false;
            return;
        }
        videoPlayerStarted = true;

        // Clearing the list drops any half-assembled frame from the previous stream.
        if (packetList == null) {
            packetList = new ArrayList();
        } else {
            packetList.clear();
        }

        if (videoPlayer == null) {
            videoPlayer = new VideoPlayer(null, controller, getSurfaceHolder(), true);
        } else {
            videoPlayer.updateSurfaceHolder(getSurfaceHolder());
        }

        if (videoDecoder == null) {
            videoDecoder = new VideoDecoder(videoPlayer, controller);
        } else {
            ((VideoDecoder) videoDecoder).setDownstream(videoPlayer);
        }
        Map config = parseVideoSdp(sdp);

        if (config != null) {
            // Player controllers render to the second surface holder or GL view, other controllers
            // to the first.
            if (controller instanceof PlayerController) {
                Logger.debug(getClass().getSimpleName(), "startVideoPlayer PlayerController");
                if (controller.getPlaySurfaceHolder2() != null) {
                    config.put("surfaceHolder", controller.getPlaySurfaceHolder2());
                }
                if (controller.getPlayGLView2() != null) {
                    config.put("isGlSurfaceView", true);
                    config.put("glView", controller.getPlayGLView2());
                }
            } else {
                Logger.debug(getClass().getSimpleName(), "startVideoPlayer AnnouncerController");
                if (controller.getPlaySurfaceHolder() != null) {
                    config.put("surfaceHolder", controller.getPlaySurfaceHolder());
                }
                if (controller.getPlayGLView() != null) {
                    config.put("isGlSurfaceView", true);
                    config.put("glView", controller.getPlayGLView());
                }
            }

            if (config.get("encodedVideoType") != null) {
                controller.playerVideoInfo.codec = ((Integer) config.get("encodedVideoType"));
            }

            if (config.get("videoSampleRate") != null) {
                controller.playerVideoInfo.clockRate = ((Integer) config.get("videoSampleRate"));
            }

            // The codec info is converted with VideoInfo.changeSDPCodecInfoToCCFTCodecInfo and its
            // length is stored next to it.
            if (controller.playerVideoInfo.codec == 3) {
                String codecInfo = (String) config.get("spropParameterSets");
                if (codecInfo != null) {
                    controller.playerVideoInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(codecInfo);
                    controller.playerVideoInfo.codecInfoLen = controller.playerVideoInfo.codecInfo.length;
                }
            } else if (controller.playerVideoInfo.codec == 2) {
                String codecInfo = (String) config.get("videoConfig");
                if (codecInfo != null) {
                    controller.playerVideoInfo.codecInfo = VideoInfo.changeSDPCodecInfoToCCFTCodecInfo(codecInfo);
                    controller.playerVideoInfo.codecInfoLen = controller.playerVideoInfo.codecInfo.length;
                }
            }

            if (config.get("videoWidth") != null) {
                String temp = (String) config.get("videoWidth");
                if (temp != null) {
                    controller.playerVideoInfo.width = Integer.parseInt(temp);
                }
            }

            if (config.get("videoHeight") != null) {
                String temp = (String) config.get("videoHeight");
                if (temp != null) {
                    controller.playerVideoInfo.height = Integer.parseInt(temp);
                }
            }

        }
        // 1402: hardware codec mode
        config.put(1402, controller.getModeHwCodec());
        videoDecoder.prepare(config);
        videoDecoder.start();
        if (videoPlayThread == null) {
            videoPlayThread = new VideoPlayThread();
            videoPlayThread.setName("VideoPlayThread_Thread");
            videoPlayThread.start();
        }
    }

    public void setAudioActive(boolean value) {
        audioActive = value;
    }

    /**
     * Tests the SDP against fixed audio lines in order, and the first match wins. The sample rate
     * and codec type go into fields as well as into the returned map. For "MP4A-LATM/44100/2", the
     * rate is 44100 and the single digit after the next slash, 2, gives channelConfig 12; only 1
     * gives 4. Payloads 113 and 97 read the rate from the first a=rtpmap line (default 8000) and
     * are mono. Anything else returns null and leaves the fields unchanged.
     */
    protected HashMap parseAudioSdp(String sdp) {
        HashMap chl = new HashMap();
        Integer nn = -1;

        // indexOf(...) > 0 requires the match to lie past index 0. "audio 0 RTP/AVP 97" is tested
        // before the port-8008 line, so port 0 with payload 97 gives type 4 even if "speex"
        // appears.
        if (sdp.indexOf("audio 0 RTP/AVP 110") > 0) {
            int m = sdp.indexOf("MP4A-LATM/") + "MP4A-LATM/".length();
            int n = sdp.indexOf("/", m);

            audioSampleRate = new Integer(sdp.substring(m, n)).intValue();
            nn = new Integer(sdp.substring(n + 1, n + 2));
            int channels = 12;

            if (nn.intValue() == 1) {
                channels = 4;
            }

            chl.put("audioSampleRate", audioSampleRate);
            chl.put("channelConfig", channels);

            audioCodecType = 1;
        } else if (sdp.indexOf("audio 0 RTP/AVP 113") > 0) {
            audioSampleRate = parseSampleRate(sdp, 8000);

            chl.put("audioSampleRate", audioSampleRate);
            chl.put("channelConfig", 4);

            audioCodecType = 3;
        } else if (sdp.indexOf("audio 0 RTP/AVP 97") > 0) {
            audioSampleRate = parseSampleRate(sdp, 8000);
            chl.put("audioSampleRate", audioSampleRate);
            chl.put("channelConfig", 4);

            audioCodecType = 4;
        } else if ((sdp.indexOf("audio 8008 RTP/AVP 97") > 0) || (sdp.indexOf("speex") > 0)) {
            audioSampleRate = parseSampleRate(sdp, 8000);
            chl.put("audioSampleRate", audioSampleRate);
            chl.put("channelConfig", 4);

            audioCodecType = 5;
        } else if ((sdp.indexOf("audio 0 RTP/AVP 14") > 0) || (sdp.indexOf("mpa") > 0) || (sdp.indexOf("MPA") > 0)) {
            int m = sdp.indexOf("mpa/") + "mpa/".length();
            int n = sdp.indexOf("/", m);

            audioSampleRate = new Integer(sdp.substring(m, n)).intValue();
            nn = new Integer(sdp.substring(n + 1, n + 2));
            int channels = 12;

            if (nn.intValue() == 1) {
                channels = 4;
            }
            chl.put("audioSampleRate", audioSampleRate);
            chl.put("channelConfig", channels);

            audioCodecType = 2;
        } else {
            return null;
        }
        chl.put("encodedAudioType", audioCodecType);

        return chl;
    }

    public void setVideoEnabled(boolean value) {
        videoEnabled = value;
    }

    /**
     * Reserves the 4 header bytes as zeros and leaves the position at 4 for the body.
     * buildHeaderPacket later fills them in from the final position.
     */
    protected ByteBuffer createPacket(int length) {
        ByteBuffer b = ByteBuffer.allocate(length);

        b.put((byte) 0);
        b.put((byte) 0);
        b.putShort((short) 0);
        return b;
    }

    /**
     * Channel counterpart of startGroupAudioPlayer. It clears dummyRenderTimes and
     * realFramesSinceDummy before the new stream, uses channel group 1, and starts
     * AudioPlayThread.
     */
    protected void startAudioPlayer(String sdp) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: startAudioPlayer :" + "audioPlayer : " + audioPlayer + ", sdp=" + sdp);
        }

        if (sdp.indexOf("audio") < 0) {
            return;
        }
        dummyRenderTimes.clear();
        realFramesSinceDummy = 0;

        HashMap config = parseAudioSdp(sdp);
        Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: parseAudioSdp param:" + config);

        if (config != null) {
            if (config.get("encodedAudioType") != null) {
                controller.playerAudioInfo.codec = (int) config.get("encodedAudioType");
                controller.playerAudioInfo.bitPerSample = 16;
            }

            if (config.get("audioSampleRate") != null) {
                controller.playerAudioInfo.sampleRate = (Integer) config.get("audioSampleRate");
            }

            if (config.get("channelConfig") != null) {
                int channelConfig = (Integer) config.get("channelConfig");

                if (channelConfig == 12) {
                    controller.playerAudioInfo.channels = 2;
                } else if (channelConfig == 4) {
                    controller.playerAudioInfo.channels = 1;
                } else if (channelConfig == 252) {
                    controller.playerAudioInfo.channels = 5;
                } else if (channelConfig == 1020) {
                    controller.playerAudioInfo.channels = 7;
                }
            }
            // setup audio playing for Android
            if (DeviceCharacteristicHandler.isEnableAudioTrackMixing()) {
                // With mixing and sos model 200 or 210, a new player is always created and set
                // downstream of a decoder built without one. Other cases reuse audioPlayer.
                if ((controller.getSosModel() == 200)
                        || (controller.getSosModel() == 210)) {
                    startAudioDecoder(null, config, false);
                    audioPlayer = new AudioPlayer(controller, this);
                    audioPlayer.setChannelGroup(1);
                    audioPlayer.prepare(config);

                    ((AudioDecoder) audioDecoder).setDownstream(audioPlayer);
                    if ((controller != null) && (controller.getAudioPlayer() != null)) {
                        controller.getAudioPlayer().setTrackListener(this);
                    }
                } else {
                    if (audioPlayer == null) {
                        audioPlayer = new AudioPlayer(controller, this);
                        audioPlayer.setChannelGroup(1);
                    }
                    startAudioDecoder(audioPlayer, config, false);
                }
            } else {
                if (audioPlayer == null) {
                    audioPlayer = new AudioPlayer(controller, this);
                    audioPlayer.setChannelGroup(1);
                }
                startAudioDecoder(audioPlayer, config, false);
            }

            if (audioPlayThread == null) {
                audioPlayThread = new AudioPlayThread();
                audioPlayThread.setName("AudioPlayThread_Thread");
                audioPlayThread.start();
            }
            audioPlaying = true;
        } else {
            audioPlaying = false;
        }
    }

    public void setAudioEnabled(boolean value) {
        audioEnabled = value;
    }

    // Encrypts the data block by block, 8 bytes at a time.
    protected byte[] encrypt(byte[] data) {
        // Each controller.encrypt call works on the 8 bytes at i and returns the array used for
        // the next block. packetize pads the input with padBytes first.
        for (int i = 0; data.length > i; i += 8) {
            data = controller.encrypt(data, i);
        }
        return data;
    }

    public void setStatus(int value) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), "setStatus : " + value);
        }
        status = value;
    }

    public void setGroupPeerId(String value) {
        groupPeerId = value;
    }

    // Pads the data with spaces up to a multiple of 8 bytes.
    protected byte[] padBytes(byte[] src) {
        // For example, 13 bytes give mod 5, so 3 spaces are added to reach 16. An input that is
        // already a multiple of 8, including an empty one, is returned unchanged.
        int mod = src.length % 8;

        if (mod != 0) {
            byte[] temp = new byte[src.length + (8 - mod)];

            for (int i = 0; i < src.length; i++) {
                temp[i] = src[i];
            }

            for (int i = src.length; i < src.length + (8 - mod); i++) {
                temp[i] = (byte) (' ');
            }
            src = temp;
        }
        return src;
    }

    public void setGroupStatus(int value) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), "setGroupStatus : " + value);
        }
        groupStatus = value;
    }
	/**
	 * Builds the SDP announced for this side's media from controller settings. It adds a video
	 * section when announceAVType is 1601 or 1602 and an audio section when it is 1600 or 1602,
	 * each chosen by encoding type; unknown types add nothing. Camera rotation 90 or 270 swaps the
	 * a=fmtp framesize while a=framesize keeps the raw order, so 640x480 gives "480-640" and
	 * "640-480". Only H264 uses sprop, and a=rotated is added for a non-zero rotation.
	 */
	String buildSdp(String sprop, int rotation) {

		StringBuffer sdp = new StringBuffer();
		if (controller.announceAVType == 1601
				|| controller.announceAVType == 1602) {
			if (controller.videoEncodingType == 1) {
				sdp.append("m=video 0 RTP/AVP " + 26);
				sdp.append("\r\n");
				sdp.append("a=rtpmap:" + 26 + " JPEG/" + 90000);
				sdp.append("\r\n");
				if (controller.getCameraRotation() == 90 || controller.getCameraRotation() == 270) {
					sdp.append("a=fmtp:" + 26 + " framesize:" + controller.getVideoHeight() + "-"
							+ controller.getVideoWidth());
				} else {
					sdp.append("a=fmtp:" + 26 + " framesize:" + controller.getVideoWidth() + "-"
							+ controller.getVideoHeight());
				}
				sdp.append("\r\n");
				sdp.append("a=framesize:" + 26 + " " + controller.getVideoWidth() + "-"
						+ controller.getVideoHeight() + "\r\n");
			} else if (controller.videoEncodingType == 3) {
				sdp.append("m=video 0 RTP/AVP " + 96);
				sdp.append("\r\n");
				sdp.append("a=rtpmap:" + 96 + " H264/" + 90000);
				sdp.append("\r\n");
				if (controller.getCameraRotation() == 90 || controller.getCameraRotation() == 270) {
					sdp.append("a=fmtp:" + 96 + " framesize:"
							+ controller.getVideoHeight() + "-" + controller.getVideoWidth());
				} else {
					sdp.append("a=fmtp:" + 96 + " framesize:"
							+ controller.getVideoWidth() + "-" + controller.getVideoHeight());
				}
				sdp.append("\r\n");
				sdp.append("a=fmtp:"
						+ 96
						+ " packetization-mode=1;profile-level-id=428028;sprop-parameter-sets="
						+ sprop);
				sdp.append("\r\n");
				sdp.append("a=framesize:"
						+ 96 + " " + controller.getVideoWidth() + "-"
						+ controller.getVideoHeight() + "\r\n");
			} else if (controller.videoEncodingType == 2) {
				sdp.append("m=video 0 RTP/AVP "
						+ 97);
				sdp.append("\r\n");
				sdp.append("a=rtpmap:"
						+ 97
						+ " MP4V-ES/" + 1000
						+ "\r\n");
				if (controller.getCameraRotation() == 90 || controller.getCameraRotation() == 270) {
					sdp.append("a=fmtp:"
							+ 97
							+ " framesize:"
							+ controller.getVideoHeight()
							+ "-"
							+ controller.getVideoWidth());
				} else {
					sdp.append("a=fmtp:"
							+ 97
							+ " framesize:"
							+ controller.getVideoWidth()
							+ "-"
							+ controller.getVideoHeight());
				}
				sdp.append("\r\n");
				sdp.append("a=framesize:"
						+ 97 + " "
						+ controller.getVideoWidth() + "-"
						+ controller.getVideoHeight() + "\r\n");
				// b=AS is the video bitrate divided by 1024 with integer division, e.g. 512000
				// gives 500.
				sdp.append("b=AS:"+controller.getVideoBitrate()/1024);
				sdp.append("\r\n");
			}
			if (rotation != 0)
			{
				sdp.append("a=rotated:" + rotation);
				sdp.append("\r\n");
			}
		}


		if (controller.announceAVType == 1600
				|| controller.announceAVType == 1602) {
			if (controller.audioEncodingType == 3) {
				sdp.append("m=audio 0 RTP/AVP "
						+ 113);
				sdp.append("\r\n");
				sdp.append("a=rtpmap:"
						+ 113
						+ " AMR/" + controller.getAudioCaptrueSampleRate());
				sdp.append("\r\n");
				sdp.append("a=fmtp:"
						+ 113
						+ " octet-align=1");
				sdp.append("\r\n");
				sdp.append("a=maxptime: 20");
				sdp.append("\r\n");
			} else if (controller.audioEncodingType == 4) {
				sdp.append("m=audio 0 RTP/AVP "
						+ 97);
				sdp.append("\r\n");
				sdp.append("a=rtpmap:"
						+ 97 + " iLBC/");
				sdp.append(controller.getAudioCaptrueSampleRate());
				sdp.append("\r\n");
				sdp.append("a=fmtp:"
						+ 97 + " mode="
						+ 20);
				sdp.append("\r\n");
			} else if (controller.audioEncodingType == 5) {
				sdp.append("m=audio 8008 RTP/AVP "
						+ 97);
				sdp.append("\r\n");
				sdp.append("a=rtpmap:"
						+ 97 + " speex/");
				sdp.append(controller.getAudioCaptrueSampleRate());
				sdp.append("\r\n");
				sdp.append("a=fmtp:"
						+ 97 + " mode=3");
				sdp.append("\r\n");
				// ptime is 20 ms times the multi-send count, e.g. a count of 3 gives 60, and the
				// line is added only for counts above 1.
				if (Config.multiSendCntForAudio > 1) {
					sdp.append("a=ptime:"
							+ Config.multiSendCntForAudio
							* 20);
					sdp.append("\r\n");
				}
			}
			else if (controller.audioEncodingType == 2)
			{
				sdp.append("m=audio 0 RTP/AVP " + 14);
				sdp.append("\r\n");
				sdp.append("a=rtpmap:" + 14 + " mpa/" + controller.getAudioCaptrueSampleRate() + "/1");
				sdp.append("\r\n");
			}
		}
		return sdp.toString();
	}

	/**
	 * Must run before start(). It creates the silence histories, the optional audio send buffer
	 * and both queues, and takes the RTSP client from the "RTSP" entry. It sets status to 1700 and
	 * groupStatus to 1705 and always returns null.
	 */
	@Override
	public Map prepare(Map params) {

		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "super prepare :"
					+ controller);
		dummyRenderTimes = new LinkedList();
		groupDummyRenderTimes = new LinkedList();
		if (Config.multiSendCntForAudio > 1) {
			audioSendBuffer = new ArrayList();
		}

		rtcpSender = (RtspClient) params.get("RTSP");
		rtcpSendQueue = new ReceiverQueue();
		// queue carries the tick frames that receive() adds for type 769; both audio play threads
		// take from it.
		queue = new ReceiverQueue();

		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "super prepare 2 : "
					+ rtcpSender.interleavedChannel);
		status = 1700;
		groupStatus = 1705;
		return null;
	}

	/**
	 * Entry point for both network and local events. Type 255 parses and handles an incoming
	 * packet, 769 queues a tick for the play threads, 770 is ignored, 775/779 and 776 go to the
	 * subclass delivery methods, and any other type is an outgoing command with a HashMap of
	 * fields. Exceptions are logged and swallowed, so one bad packet does not reach the caller.
	 */
	@Override
	public void receive(byte[] data, int dummy, int length, long timestamp,
			int type, Object packet) {

		try {
			switch (type) {
			case 255:
				RtcpPacket rtcpPacket = (RtcpPacket) packet;
				if(null!=rtcpPacket && null!=controller.getOnRtcpDataReceivedListener())
					controller.getOnRtcpDataReceivedListener().onRtcpDataReceived(rtcpPacket.buffer);
				MessageParams request = parsePacket((RtcpPacket) packet);
				handleReceivedMessage(request);
				break;
			case 769:
				if (queue != null)
					queue.add(new AudioFrame(null, dummy, 0, type, 0L, null));
				break;
			case 770:
				break;
			case 775:
			case 779:
				deliverGroupFrame(data, dummy, length, timestamp, type, packet);
				break;
			case 776:
				deliverAudioFrame(data, dummy, length, timestamp, type, packet);
				break;
			default:
				// Only the low 8 bits survive the cast; -108 and 22 from stopAudioRecorder and 65
				// from the media branches pass through as they are.
				dispatchEvent((byte) type, (HashMap) packet);
				break;
			}
		} catch (Exception e) {
			if (Logger.isErrorEnabled())
				Logger.error(getClass().getSimpleName(),
						" error :" + e.getMessage(), e);
		}
	}

	@Override
	public void release() {
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "release : ");
	}

	/**
	 * Sets status to 1700 and starts the RTCP sender thread if it is not running. A player with
	 * sos model 400 and vox enabled starts audio capture immediately.
	 */
	@Override
	public void start() {
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(),
					"super start : rtcpMessageThread : " + rtcpThread);
		setStatus(1700);
		if (rtcpThread == null) {
			rtcpThread = new Thread(rtcpRunnable, getClass()
					.getSimpleName() + "_Thread");
			rtcpThread.start();
		}

		if (controller instanceof PlayerController) {
			PlayerController controller = (PlayerController) this.controller;
			if (controller.getSosModel() == 400) {
				if (controller.isVoxEnabled())
					startPlayback();
			}
		}
	}

	/**
	 * After the sender thread has been joined, all media stops under lock. The counters and lock
	 * state are then reset, the statuses return to 1700 and 1705, and the echo canceller is
	 * released.
	 */
	@Override
	public void stop() {

		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(),
					"stop RtcpMessageHandler: ");
		if (rtcpThread != null) {
			rtcpThread.interrupt();
			try {
				rtcpThread.join();
			} catch (InterruptedException e) {
				if (Logger.isWarnEnabled())
					e.printStackTrace();
			}
			rtcpThread = null;
		}
		Logger.debug(getClass().getSimpleName(),
				"RtcpMessageHandler stop lock state : " + getStatus());
		synchronized (lock) {
			stopAudioRecorder();
			stopAudioPlayer();
			stopVideoRecorder();
			stopVideoPlayer();
			stopGroupAudioPlayer();
		}
		if (queue != null) {
			queue.clear();
		}
		vbrSkipCount = 0;
		vbrInterval = 0;
		requestLocking = false;
		channelLocked = false;
		joinSessionId = 0;
		currentGroupSessionId = 0;

		this.setStatus(1700);
		this.setGroupStatus(1705);
		resetState();

		stopEchoCanceller();
		Logger.debug(getClass().getSimpleName(),
				"stop RtcpMessageHandler end ");

	}

	/**
	 * Returns groupStatus, the value the group lock and unlock messages set.
	 */
	public int getEndStatus() {
		return groupStatus;
	}

	/**
	 * Tears down in reverse order of start: the play thread is interrupted and joined, then the
	 * decoder and then the player are each stopped, released and nulled. With mixing on, the
	 * controller player's track listener is removed. A repeated call finds null fields and only
	 * clears the listener and audioPlaying.
	 */
	protected void stopGroupAudioPlayer() {
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), getClass()
					.getSimpleName() + ":: stopGroupAudioPlayer ");

		if (groupAudioPlayThread != null) {
			groupAudioPlayThread.interrupt();
			try {
				groupAudioPlayThread.join();
			} catch (InterruptedException e) {
				if (Logger.isWarnEnabled())
					e.printStackTrace();
			}
			groupAudioPlayThread = null;
		}
		if (groupAudioDecoder != null) {
			groupAudioDecoder.stop();
			groupAudioDecoder.release();
			groupAudioDecoder = null;
		}

		if (groupAudioPlayer != null) {
			groupAudioPlayer.stop();
			groupAudioPlayer.release();
			groupAudioPlayer = null;
		}

		if (DeviceCharacteristicHandler.isEnableAudioTrackMixing()
				&& controller.getAudioPlayer() != null) {
			controller.getAudioPlayer().setTrackListener(null);
		}
		audioPlaying = false;
		Logger.debug(getClass().getSimpleName(), getClass()
				.getSimpleName() + ":: stopGroupAudioPlayer end");
	}

	/**
	 * Returns groupLockerId, the locker of the current group session, or "" after group unlock.
	 */
	public String getSessionId() {
		return groupLockerId;
	}

	protected abstract SurfaceHolder getSurfaceHolder();

	public boolean isAudioActive() {
		return audioActive;
	}

	public boolean isAudioEnabled() {
		return audioEnabled;
	}

	/**
	 * Stops, releases and detaches the controller's echo canceller only when echo cancellation is
	 * enabled and one exists.
	 */
	protected void stopEchoCanceller() {

		Logger.debug(
				getClass().getSimpleName(),
				"RtcpMessageHandler - stopEchoCanceller controller.enableAudioEchoCancellation : "
						+ controller.enableAudioEchoCancellation);

		if (controller.enableAudioEchoCancellation
				&& controller.getEchoCanceller() != null) {
			controller.getEchoCanceller().stop();
			controller.getEchoCanceller().release();
			controller.setEchoCanceller(null);
			
		}

		Logger.debug(getClass().getSimpleName(),
				"RtcpMessageHandler - stopEchoCanceller end");

	}

	/**
	 * Stops and releases the capturer and the echo canceller; with no capturer it does nothing.
	 */
	public void stopAudioRecorder() {

		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(),getClass().getSimpleName()+ 
					":: stopAudioRecorder :Config.announceAVType="+ controller.announceAVType+":audioRecorder="+audioRecorder);
		if(audioRecorder != null)
		{
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), "stopAudioRecorder and releaseRecorder");
			audioRecorder.stop();
			audioRecorder.release();
			audioRecorder = null;
			
			stopEchoCanceller();
			
			// With the channel lock status at 1703, the end of recording is reported as a local
			// event through receive(), with the local user as sender. -108 is sent while this user
			// holds the group lock, 22 otherwise.
			if (controller.getChannelLockStatus() == 1703
					&& !isAudioEnabled()) {
				HashMap receivedParams = new HashMap();
				receivedParams.put("SenderID", controller.getUserId());
				receivedParams.put("SenderName", controller.getUserName());
				receivedParams.put("GroupSessionID", currentGroupSessionId);
				if (lockRequested) {
					receive(null, 0, 0, 0,
							-108,
							receivedParams);
				} else {
					receive(null, 0, 0, 0,
							22,
							receivedParams);
				}
			}
		}
	}

	/**
	 * Runs only for announce types 1601 and 1602. Type 1 captures straight into this handler,
	 * while types 2 and 3 capture into a VideoEncoder that feeds this handler. The map passed to
	 * prepare carries the hardware-codec mode under 1402 and is returned.
	 */
	protected Map startVideoRecorder() {

		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(),
					"startVideoRecorder : videoEncodingType="
							+ controller.videoEncodingType
							+ ", audioEncodingType : "
							+ controller.audioEncodingType+" : Config.announceAVType="+controller.announceAVType+" :status"+getStatus());

		if (!(controller.announceAVType == 1601
				|| controller.announceAVType == 1602))
			return null;
		CameraCapturer videoRecorder;
		HashMap map = new HashMap();
		if (controller.videoEncodingType == 1) {
			videoRecorder = CameraCapturer.create(this, null, controller, true,
					controller.getVideoWidth(), controller.getVideoHeight(),
					controller.getCameraRotation());
			this.videoRecorder = videoRecorder;
		} else if (controller.videoEncodingType == 2) {
			VideoEncoder encoder = new VideoEncoder(this, controller, true);
			videoRecorder = CameraCapturer.create(encoder, null, controller,
					true, controller.getVideoWidth(),
					controller.getVideoHeight(), controller.getCameraRotation());
			this.videoRecorder = videoRecorder;
		} else if (controller.videoEncodingType == 3) {
			VideoEncoder encoder = new VideoEncoder(this, controller, true);
			videoRecorder = CameraCapturer.create(encoder, null, controller,
					true, controller.getVideoWidth(),
					controller.getVideoHeight(), controller.getCameraRotation());
			this.videoRecorder = videoRecorder;
		}

		map.put(1402,
				controller.getModeHwCodec());
		this.videoRecorder.prepare(map);
		this.videoRecorder.start();
		return map;
	}

	/**
	 * Besides the recorder, releases the controller's camera and image reader.
	 * lastVideoCaptureTimeStamp is reset even when no recorder was running.
	 */
	protected void stopVideoRecorder() {

		Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()+ ":: stopVideoRecorder videoRecorder : " + videoRecorder);
		if (videoRecorder != null) {
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(),"stopVideoRecorder");
			videoRecorder.stop();
			videoRecorder.release();
			videoRecorder = null;
			controller.releaseCamera();
			controller.releaseImageReader();
		}
		controller.lastVideoCaptureTimeStamp = 0;
	}

	/**
	 * Returns audioPlayer, the channel-audio player; the channel play thread writes through it.
	 */
	public AudioPlayer getGroupAudioSinkHandler() {
		return audioPlayer;
	}

	/**
	 * Prepares a temporary VideoEncoder only so it fills the map, which packetize reads for
	 * "videoDecoderConfiguration", and then releases it. Returns null for JPEG or when no video is
	 * announced.
	 */
	protected Map probeVideoEncoder() {

		if (!(controller.announceAVType == 1601
				|| controller.announceAVType == 1602))
			return null;

		HashMap map = new HashMap();

		if (controller.videoEncodingType == 1) {
			return null;
		} else {
			VideoEncoder encoder = new VideoEncoder(this, controller, true);
			encoder.prepare(map);
			encoder.release();
		}

		return map;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Returns videoPlayer; VideoPlayThread reads the last rendered bitmap through it.
	 */
	public VideoPlayer getAudioMixer() {

		return videoPlayer;
	}

	/**
	 * Same teardown order as stopGroupAudioPlayer, for the channel play thread, audioDecoder and
	 * audioPlayer.
	 */
	protected void stopAudioPlayer() {

		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), getClass()
					.getSimpleName() + ":: stopAudioPlayer ");

		if (audioPlayThread != null) {
			audioPlayThread.interrupt();
			try {
				audioPlayThread.join();
			} catch (InterruptedException e) {
				if (Logger.isWarnEnabled())
					e.printStackTrace();
			}
			audioPlayThread = null;
		}

		if (audioDecoder != null) {
			audioDecoder.stop();
			audioDecoder.release();
			audioDecoder = null;
		}

		if (audioPlayer != null) {
			audioPlayer.stop();
			audioPlayer.release();
			audioPlayer = null;

		}
		if (DeviceCharacteristicHandler.isEnableAudioTrackMixing()
				&& controller.getAudioPlayer() != null) {
			controller.getAudioPlayer().setTrackListener(null);
		}
		audioPlaying = false;
		Logger.debug(getClass().getSimpleName(), getClass()
				.getSimpleName() + ":: stopAudioPlayer end");
	}

	/**
	 * Returns groupAudioPlayer, the player the group play thread writes to.
	 */
	public AudioPlayer getAudioSink() {
		return this.groupAudioPlayer;
	}

	public int getStatus() {
		return status;
	}

	public String getLockerId() {
		return lockerId;
	}

	/**
	 * Only the play thread and the decoder are released; videoPlayer is kept for reuse by
	 * startVideoPlayer.
	 */
	protected void stopVideoPlayer() {
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), getClass()
					.getSimpleName() + ":: stopVideoPlayer ");

		if (videoPlayThread != null) {
			videoPlayThread.interrupt();
			try {
				videoPlayThread.join();
			} catch (InterruptedException e) {
				if (Logger.isWarnEnabled())
					e.printStackTrace();
			}
			videoPlayThread = null;
		}

		if (videoDecoder != null) {
			videoDecoder.stop();
			videoDecoder.release();
			videoDecoder = null;
		}

		videoPlayerStarted = false;
		Logger.debug(getClass().getSimpleName(), getClass()
				.getSimpleName() + ":: stopVideoPlayer end");
	}

	/**
	 * Returns lockInfoLockerName, which is a different field from the lockerName that lock
	 * messages set.
	 */
	public String getLockerName() {

		return this.lockInfoLockerName;
	}

	/**
	 * Clears the group peer and the group lock request. Called on group end and by stop().
	 */
	public void resetState() {
		groupPeerId = "";
		lockRequested = false;
	}
	
	/**
	 * Replaces any existing canceller with a new one sized by the capturer's encoder sample count.
	 * audioRecorder must already be an AudioCapturer, which startPlayback ensures by calling this
	 * right after creating it.
	 */
	protected void startEchoCanceller(){

		Logger.debug(getClass().getSimpleName(),"RtcpMessageHandler - startEchoCanceller controller.enableAudioEchoCancellation : "+controller.enableAudioEchoCancellation);

		if(controller.enableAudioEchoCancellation){
			if (controller.getEchoCanceller() != null) {
				controller.getEchoCanceller().stop();
				controller.getEchoCanceller().release();
				controller.setEchoCanceller(null);
			}
			
			controller.setEchoCanceller(new EchoCanceller(null,controller));
			Map params = new HashMap();
			params.put("captureBufferSizeRequiredByEncoder", ((AudioCapturer) this.audioRecorder).getEncoderSamples());
			controller.getEchoCanceller().prepare(params);
			controller.getEchoCanceller().start();
		}

	}
	/**
	 * Starts audio capture for announce types 1600 and 1602: it creates the capturer through
	 * CaptureFactory, then the echo canceller, then starts capture. A PoaException with code
	 * "E0040" stops and releases the capturer and reports the error to the controller. Other
	 * failures are only printed.
	 */
	public void startPlayback() {
		if (Logger.isDebugEnabled())
			Logger.debug(getClass().getSimpleName(), "startAudioRecorder : audioEncodingType=" +controller.audioEncodingType);
		if (controller.announceAVType == 1600 ||
				controller.announceAVType == 1602) {

			HashMap params = new HashMap();
			audioRecorder = CaptureFactory.createCapturer(this, controller, true, params);

			startEchoCanceller();
			
			try {
				this.audioRecorder.start();
			} catch (PoaException e) {
				if ("E0040".equals(e.errorObject.errorCode)) {
					audioRecorder.stop();
					audioRecorder.release();
					controller.onError(e);
				}
			} catch (Exception e) {
				if (Logger.isWarnEnabled())
					e.printStackTrace();
			}
			
		}
		
	}

	public String getEncodingName() {
		return encodingName;
	}

	// Plays the frames queued for the first audio sink; renders silence when none is queued.
	public class AudioPlayThread extends Thread {
		/**
		 * stopRequested is set by requestStop() together with interrupt(). dummyCount counts
		 * silent frames and is reduced when late or skipped frames make up for them.
		 */
		boolean stopRequested = false;
		int silenceCount = 0;
		int dummyCount = 0;
		AudioFrame lastDummyFrame = null;
		/**
		 * Called when a tick finds no queued frame. Except in sos model 400, it records the time
		 * in dummyRenderTimes (dropping the oldest past the controller's limit), increments
		 * dummyCount and resets the real-frame run. It then stops playback and reports the
		 * player's own buffer as rendered on track 1.
		 */
		private void renderDummyFrame() {
			if (controller.getSosModel() != 400) {
				if (dummyRenderTimes.size() > controller.getDummyAudioPlayedHistoryLimit()) {
					dummyRenderTimes.poll();
				}
				dummyRenderTimes.add(System.currentTimeMillis());
				
				dummyCount++;
	    		 realFramesSinceDummy = 0;
			}
    		 
			getGroupAudioSinkHandler().stopPlayback();
			
			if (Statistics.enabled && !(controller instanceof PlayerController))
					statistics.updateStatistics(1208, null);

			if(controller.getOnTrackDataRenderedListener() !=null){
				controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, getGroupAudioSinkHandler().getAudioBuffer(),0, getGroupAudioSinkHandler().getAudioBuffer().length,getGroupAudioSinkHandler().playbackPosition,1);
			}
		}

		public void requestStop() {
			interrupt();
			stopRequested = true;
		}

		/**
		 * Each tick taken from queue (fed by receive type 769) plays at most one frame from the
		 * channel player's queue. The loop ends on interrupt, when the field is nulled, or on
		 * requestStop().
		 */
		@Override
		public void run() {
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "audioPlayThread start audioPlayThread : "+audioPlayThread+" audioPlayThread interrupt : "+audioPlayThread.isInterrupted());
	    	}

			try {
				while (audioPlayThread != null && !audioPlayThread.isInterrupted() && !stopRequested) {
					// A null tick is handled like an interrupt and ends the thread.
					Object obj = queue.take();

					if (obj == null) 
						throw new InterruptedException();

					AudioFrame buffer = getGroupAudioSinkHandler().queue.poll();
					if (buffer != null) {
						long last = getGroupAudioSinkHandler().playbackPosition;

						if (controller.getSosModel() != 400) {
							// After many dummy frames, skip a queued frame to catch up on latency.
							if (dummyCount > 0 && realFramesSinceDummy > 0 && getGroupAudioSinkHandler().queue.size() > 0) {
								boolean isNeedRound = false;

								// The more silence so far, the shorter the real run needed before
								// a frame is skipped. dummyCount 25 needs more than 5 real frames,
								// 120 needs more than 1, and above 150 any run of at least one
								// suffices.
								if (dummyCount > 150)
									isNeedRound = true;
								else if (dummyCount > 100)
									isNeedRound = realFramesSinceDummy > 1;
								else if (dummyCount > 50)
									isNeedRound = realFramesSinceDummy > 2;
								else if (dummyCount > 30)
									isNeedRound = realFramesSinceDummy > 3;
								else if (dummyCount > 20)
									isNeedRound = realFramesSinceDummy > 5;
								else if (dummyCount > 15)
									isNeedRound = realFramesSinceDummy > 6;
								else if (dummyCount > 10)
									isNeedRound = realFramesSinceDummy > 7;
								else
									isNeedRound = realFramesSinceDummy > 8;

								// Skipping plays the next queued frame in place of the current
								// one, subtracts one from dummyCount, and removes as many old
								// silence times as there were real frames in the run.
								if (isNeedRound) {
									AudioFrame frame = getGroupAudioSinkHandler().queue.poll();
									if (frame != null) {
						    			dummyCount--;

						    			for (int i = 0; i < realFramesSinceDummy; i++) {
						    				dummyRenderTimes.poll();
						    			}
						    			realFramesSinceDummy = 0;

									    lastDummyFrame = frame;
										buffer = frame;
									}
			    				}
								controller.auditDownloadNetworkLatencyRate(dummyRenderTimes, (getStatus() == 1702));
							}

							// Together these two checks leave playbackPosition equal to the
							// frame's timestamp, whether the frame is older or newer.
							if (last > buffer.timeStamp) {
								getGroupAudioSinkHandler().playbackPosition = buffer.timeStamp;
							}

							if (buffer.timeStamp > getGroupAudioSinkHandler().playbackPosition)
								getGroupAudioSinkHandler().playbackPosition = buffer.timeStamp;

							// A jump larger than one frame counts as that many missed frames. With
							// a frame size of 160 and a gap of 480, rounds is 3, so dummyCount
							// drops by 3 and three silence times are removed before the audit.
							if (buffer.timeStamp - last > getGroupAudioSinkHandler().getAudioFrameSize()) {
								int rounds = (int)((buffer.timeStamp - last) / getGroupAudioSinkHandler().getAudioFrameSize());
								dummyCount -= rounds;

				    			for (int i = 0; i < rounds; i++) {
				    				dummyRenderTimes.poll();
				    			}
								controller.auditDownloadNetworkLatencyRate(dummyRenderTimes, (getStatus() == 1702));
							}

							realFramesSinceDummy++;
						}

						int[] ret = {0};
						// With mixing and sos model 200 or 210, a player controller pushes the
						// frame into the controller's own audio player, and every other case
						// writes it to the channel player. A result of 0 reports the frame as
						// rendered. -2 reports the frame when the controller is muted or in a
						// call, and otherwise the player's own buffer.
						if (DeviceCharacteristicHandler.isEnableAudioTrackMixing()) {
							if(controller.getSosModel() == 200 || controller.getSosModel() == 210 ) {
								if (controller instanceof PlayerController) {
									if (controller != null && controller.getAudioPlayer() != null) {
										ret[0] = controller.getAudioPlayer().pushFrame(buffer);
									}
								}else{
									ret[0] = getGroupAudioSinkHandler().writeData(buffer.data, buffer.offset, buffer.length, buffer.timeStamp);
								}

							} else {
								ret[0] =  getGroupAudioSinkHandler().writeData(buffer.data, buffer.offset, buffer.length, buffer.timeStamp);
							}
						}else{
							ret[0] = getGroupAudioSinkHandler().writeData(buffer.data, buffer.offset, buffer.length, buffer.timeStamp);
						}

						// Player controllers add track id 1 to the render callback; other
						// controllers use the six-argument form.
						if (controller instanceof PlayerController) {

							if (ret[0] == 0) {
								if(controller.getOnTrackDataRenderedListener() !=null){
									controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, buffer.data,buffer.offset,buffer.length,buffer.timeStamp,1);
								}
							} else if (ret[0] == -2 ) {
								if (controller.isMuted() || controller.getCallState() != 0) {
									if(controller.getOnTrackDataRenderedListener() !=null){
										controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, buffer.data,buffer.offset,buffer.length,buffer.timeStamp,1);
									}
								} else {
									if(controller.getOnTrackDataRenderedListener() !=null){
										controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, getGroupAudioSinkHandler().getAudioBuffer(),0, getGroupAudioSinkHandler().getAudioBuffer().length,buffer.timeStamp,1);
									}
								}
							}

						}else{
							if (ret[0] == 0) {
								if(controller.getOnTrackDataRenderedListener() !=null){
									controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, buffer.data,buffer.offset,buffer.length,buffer.timeStamp);
								}
							} else if (ret[0] == -2 ) {
								if (controller.isMuted() || controller.getCallState() != 0) {
									if(controller.getOnTrackDataRenderedListener() !=null){
										controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, buffer.data,buffer.offset,buffer.length,buffer.timeStamp);
									}
								} else {
									if(controller.getOnTrackDataRenderedListener() !=null){
										controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, getGroupAudioSinkHandler().getAudioBuffer(),0, getGroupAudioSinkHandler().getAudioBuffer().length,buffer.timeStamp);
									}
								}
							}
						}

						if (Statistics.enabled && !(controller instanceof PlayerController))
							statistics.updateStatistics(1206, null);
					} else {
						renderDummyFrame();
					}			


				}
			} catch (InterruptedException e) {
				if (Logger.isDebugEnabled())
	    			Logger.debug(getClass().getSimpleName(), "audioPlayThread interrupted ");
			} catch (Exception e) {
				if (Logger.isErrorEnabled())
	    			Logger.error(getClass().getSimpleName(), "exception in audioPlayThread " + e.getMessage(), e);
			}
			// When the thread ends, the download latency is reported as 0.
			if (controller.getOnDownloadNetworkLatencyChangedListener() != null) {
				controller.getOnDownloadNetworkLatencyChangedListener().onDownloadNetworkLatencyChanged(0F);
			}
			
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), "audioPlayThread end");	    	
		}

		
	}

	// Plays audio through the second audio sink; renders silence when no frame is queued.
	public class SecondaryAudioPlayThread extends Thread {
		boolean stopRequested = false;
		int silenceCount = 0;
		int dummyCount = 0;
		AudioFrame lastDummyFrame = null;
		/**
		 * Same as AudioPlayThread's renderDummyFrame, but on groupDummyRenderTimes and
		 * groupAudioPlayer, and reporting track 2.
		 */
		private void renderDummyFrame() {
			if (controller.getSosModel() != 400) {
				if (groupDummyRenderTimes.size() > controller.getDummyAudioPlayedHistoryLimit()) {
					groupDummyRenderTimes.poll();
				}
				groupDummyRenderTimes.add(System.currentTimeMillis());
				
				dummyCount++;
	    		 groupRealFramesSinceDummy= 0;
			}

			getAudioSink().stopPlayback();

			if (Statistics.enabled && !(controller instanceof PlayerController))
					statistics.updateStatistics(1208, null);


			if(controller.getOnTrackDataRenderedListener() !=null){
				controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, getAudioSink().getAudioBuffer(),0, getAudioSink().getAudioBuffer().length,getAudioSink().playbackPosition,2);
			}
		}

		public void requestStop() {
			interrupt();
			stopRequested = true;
		}

		@Override
		public void run() {
			if (Logger.isDebugEnabled()) {
				Logger.debug(getClass().getSimpleName(), "audioPlayThread start audioPlayThread : "+groupAudioPlayThread+" audioPlayThread interrupt : "+groupAudioPlayThread.isInterrupted());
	    	}

			try {
				// Same scheme as AudioPlayThread, with groupRealFramesSinceDummy as the run counter,
				// groupDummyRenderTimes as the history and status 1707 for the audit.
				while (groupAudioPlayThread != null && !groupAudioPlayThread.isInterrupted() && !stopRequested) {
					Object obj = queue.take();

					if (obj == null) 
						throw new InterruptedException();

					// Frames come from the group player's queue, while ticks come from the same
					// queue the channel play thread takes from.
					AudioFrame buffer = getAudioSink().queue.poll();
					if (buffer != null) {
						long last = getAudioSink().playbackPosition;

						if (controller.getSosModel() != 400) {
							// After many dummy frames, skip a queued frame to catch up on latency.
							if (dummyCount > 0 && groupRealFramesSinceDummy > 0 && getAudioSink().queue.size() > 0) {
								boolean isNeedRound = false;

								if (dummyCount > 150)
									isNeedRound = true;
								else if (dummyCount > 100)
									isNeedRound = groupRealFramesSinceDummy > 1;
								else if (dummyCount > 50)
									isNeedRound = groupRealFramesSinceDummy > 2;
								else if (dummyCount > 30)
									isNeedRound = groupRealFramesSinceDummy > 3;
								else if (dummyCount > 20)
									isNeedRound = groupRealFramesSinceDummy > 5;
								else if (dummyCount > 15)
									isNeedRound = groupRealFramesSinceDummy > 6;
								else if (dummyCount > 10)
									isNeedRound = groupRealFramesSinceDummy > 7;
								else
									isNeedRound = groupRealFramesSinceDummy > 8;

								if (isNeedRound) {
									AudioFrame frame = getAudioSink().queue.poll();
									if (frame != null) {
						    			dummyCount--;

						    			for (int i = 0; i < groupRealFramesSinceDummy; i++) {
						    				groupDummyRenderTimes.poll();
						    			}
						    			groupRealFramesSinceDummy= 0;

									    lastDummyFrame = frame;
										buffer = frame;
									}
			    				}
								controller.auditDownloadNetworkLatencyRate(groupDummyRenderTimes, (getEndStatus() == 1707));
							}

							if (last > buffer.timeStamp) {
								getAudioSink().playbackPosition = buffer.timeStamp;
							}

							if (buffer.timeStamp > getAudioSink().playbackPosition)
								getAudioSink().playbackPosition = buffer.timeStamp;

							if (buffer.timeStamp - last > getAudioSink().getAudioFrameSize()) {
								int rounds = (int)((buffer.timeStamp - last) / getAudioSink().getAudioFrameSize());
								dummyCount -= rounds;

				    			for (int i = 0; i < rounds; i++) {
				    				groupDummyRenderTimes.poll();
				    			}
								controller.auditDownloadNetworkLatencyRate(groupDummyRenderTimes, (getEndStatus() == 1707));
							}

							groupRealFramesSinceDummy++;
						}

						int[] ret = {0};
						if (DeviceCharacteristicHandler.isEnableAudioTrackMixing()) {
							if(controller.getSosModel() == 200 || controller.getSosModel() == 210 ) {
								if (controller instanceof PlayerController) {
									if (controller != null && controller.getAudioPlayer() != null) {
										ret[0] = controller.getAudioPlayer().pushFrame(buffer);
									}
								}else{
									ret[0] = getAudioSink().writeData(buffer.data, buffer.offset, buffer.length,buffer.timeStamp);
								}

							} else {
								ret[0] = getAudioSink().writeData(buffer.data, buffer.offset, buffer.length,buffer.timeStamp);
							}
						}else{
							ret[0] = getAudioSink().writeData(buffer.data, buffer.offset, buffer.length,buffer.timeStamp);
						}


						if (controller instanceof PlayerController) {
							if (ret[0] == 0) {
								if (controller.getOnTrackDataRenderedListener() != null) {
									controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, buffer.data, buffer.offset, buffer.length, buffer.timeStamp, 2);
								}
							} else if (ret[0] == -2) {
								if (controller.isMuted() || controller.getCallState() != 0) {
									if (controller.getOnTrackDataRenderedListener() != null) {
										controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, buffer.data, buffer.offset, buffer.length, buffer.timeStamp, 2);
									}
								} else {
									if (controller.getOnTrackDataRenderedListener() != null) {
										controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, getAudioSink().getAudioBuffer(), 0, getAudioSink().getAudioBuffer().length, buffer.timeStamp, 2);
									}
								}
							}

						}else{
							if (ret[0] == 0) {
								if (controller.getOnTrackDataRenderedListener() != null) {
									controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, buffer.data, buffer.offset, buffer.length, buffer.timeStamp);
								}
							} else if (ret[0] == -2) {
								if (controller.isMuted() || controller.getCallState() != 0) {
									if (controller.getOnTrackDataRenderedListener() != null) {
										controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, buffer.data, buffer.offset, buffer.length, buffer.timeStamp);
									}
								} else {
									if (controller.getOnTrackDataRenderedListener() != null) {
										controller.getOnTrackDataRenderedListener().onTrackDataRendered(1, 0, getAudioSink().getAudioBuffer(), 0, getAudioSink().getAudioBuffer().length, buffer.timeStamp);
									}
								}
							}
						}

						if (Statistics.enabled && !(controller instanceof PlayerController))
							statistics.updateStatistics(1206, null);
					} else {
						renderDummyFrame();
					}			


				}
			} catch (InterruptedException e) {
				if (Logger.isDebugEnabled())
	    			Logger.debug(getClass().getSimpleName(), "audioPlayThread interrupted ");
			} catch (Exception e) {
				if (Logger.isErrorEnabled())
	    			Logger.error(getClass().getSimpleName(), "exception in audioPlayThread " + e.getMessage(), e);
			}
			if (controller.getOnDownloadNetworkLatencyChangedListener() != null) {
				controller.getOnDownloadNetworkLatencyChangedListener().onDownloadNetworkLatencyChanged(0F);
			}
			
			if (Logger.isDebugEnabled())
				Logger.debug(getClass().getSimpleName(), "audioPlayThread end");	    	
		}


	}

	/**
	 * Polls the video player's queue without waiting, times each frame against audio through
	 * AvSynchronizer, and writes it to the player. For codec 1 it also reports the pixels of the
	 * last rendered bitmap to the track listener.
	 */
	public class VideoPlayThread extends Thread {

		private boolean stopRequested = false;
		/**
		 * Both are set from the first frame only, as wall-clock ms and that frame's timestamp;
		 * they are the reference points passed to syncPlayback.
		 */
		long lastFrameTime = -1;
		long firstFrameTime = -1;
		AvSynchronizer frameRenderer = new AvSynchronizer();
		Object frameLock = new Object();
        
		public void reset2() {

		}

		public void requestStop() {
			interrupt();
			stopRequested = true;
		}

		@Override
		public void run() {
			Logger.debug(getClass().getSimpleName(), "VideoPlayThread start");

			try {
				while (videoPlayThread != null && !videoPlayThread.isInterrupted() && !stopRequested) {
					AudioFrame buffer = videoPlayer.queue.poll();
					if (buffer != null) {
						if (lastFrameTime == -1) {
							lastFrameTime = System.currentTimeMillis();
							firstFrameTime = buffer.timeStamp;
						}

						// Timing uses the channel audioPlayer, the sample rate parsed from the
						// audio SDP, and audioActive, which the audio branches copy from
						// videoFrameInProgress.
						frameRenderer.syncPlayback(buffer
								, videoSyncFlag
								, videoPlayer
								, audioPlayer
								, bitrate
								, audioSampleRate
								, lastFrameTime
								, firstFrameTime
								, frameLock
								, isAudioActive()
								, controller.playSyncMode);


						videoPlayer.writeData(buffer.data, buffer.offset, buffer.length, buffer.timeStamp);

						if (controller.getOnTrackDataRenderedListener()!= null){
							if( controller.playerVideoInfo.codec == 1 ){

								Bitmap bitmap = getAudioMixer().getLastBitmap();
								if(bitmap !=null){
									int byteSize =  bitmapByteSize(bitmap);
									// The pixel buffer is reallocated only when the byte size
									// changes, and bufferOffset records that size.
									if(BaseMediaHandler.this.buffer ==null || bufferOffset != byteSize){
										BaseMediaHandler.this.buffer = ByteBuffer.allocate(byteSize);
										bufferOffset = byteSize;
									}
									// copyPixelsToBuffer advances the buffer's position, so the
									// position is reset to 0 for the next copy. array() returns
									// the whole backing array.
									bitmap.copyPixelsToBuffer(BaseMediaHandler.this.buffer);
									((Buffer) BaseMediaHandler.this.buffer).position(0);
									byte[] data = BaseMediaHandler.this.buffer.array();
									if(controller.getClass().getSuperclass().getSimpleName().equals("PlayerController"))
										controller.getOnTrackDataRenderedListener().onTrackDataRendered(2, 25,data,0,data.length,buffer.timeStamp,1);
									else
										controller.getOnTrackDataRenderedListener().onTrackDataRendered(2, 25,data,0,data.length,buffer.timeStamp);

								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception ends the thread after it is logged, and then the latency is
				// reported as 0.
				if (Logger.isErrorEnabled())
	    			Logger.error(getClass().getSimpleName(), "exception in videoPlayThread " + e.getMessage(), e);
			}
			if (controller.getOnDownloadNetworkLatencyChangedListener() != null) {
				controller.getOnDownloadNetworkLatencyChangedListener().onDownloadNetworkLatencyChanged(0F);
			}

			Logger.debug(getClass().getSimpleName(), "VideoPlayThread end");

		}
	}
}
