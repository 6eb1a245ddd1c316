package com.zalmemex.tblock.poa.rtcp;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.media.core.AbstractReceiver;
import com.zalmemex.tblock.media.core.AudioFrame;
import com.zalmemex.tblock.media.core.AudioPlayer;
import com.zalmemex.tblock.media.core.ReceiverQueue;
import com.zalmemex.tblock.media.core.Statistics;
import com.zalmemex.tblock.media.core.VideoPlayer;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.rtp.RtcpPacket;
import com.zalmemex.tblock.poa.rtp.RtspClient;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

public abstract class BaseMediaHandler extends AbstractReceiver {

    public interface Callback{
        int NONE = 0;

        void onFormatChanged(int format, Map size);

    }

    private static BaseMediaHandler instance;

    private int bitrate;
    private int packetCount;
    private int octetCount;

    public Handler handler;

    protected LinkedList audioBuffers;

    protected RtspClient rtcpSender;

    protected String localAddress;

    protected LinkedList groupAudioBuffers;

    protected int remotePort;

    private int status = -1;
    private int groupStatus = -1;

    protected String lockerId = "";
    protected String groupLockerId = "";

    protected String encodingName = "";

    protected AudioPlayer audioPlayer = null;
    protected AbstractReceiver audioDecoder = null;
    protected AbstractReceiver audioRecorder = null;
    protected AudioPlayer groupAudioPlayer = null;
    protected AbstractReceiver audioStream = null;

    protected VideoPlayer audioMixer = null;
    protected AbstractReceiver networkStream = null;
    protected AbstractReceiver controlStream = null;

    public final int mtu = 1386;

    ArrayList receiveBuffers = null;

    protected AudioPlayThread audioPlayThread = null;
    AudioSendThread audioSendThread = null;
    protected SecondaryAudioPlayThread controlThread = null;

    protected int frameCount = 0;

    ArrayList audioSendBuffer = null;

    int sequence = 0;

    protected int frameCount2 = 0;

    protected boolean channelLocked = false;

    protected boolean audioPlaying = false;

    private boolean running = false;
    private boolean audioEnabled = false;
    private Thread rtcpThread = null;

    ReceiverQueue eventDispatcher = null;

    protected int audioSampleRate = 0;
    protected int audioCodecType = 0;

    ByteBuffer packetBuffer = null;
    int packetLength = 0;

    private boolean audioActive = false;

    Callback listener = null;

    protected boolean audioEnabled2 = false;
    protected boolean audioPlaying2 = false;

    Object lock = new Object();

    int audioPort = 0;
    int videoPort = 0;

    String description = "";

    boolean audioEnabled3 = false;
    protected boolean videoEnabled3 = false;

    // Takes queued RTCP packets, updates statistics and sends them until the thread is interrupted.
    Runnable rtcpRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug(this.getClass().getSimpleName(), "rtcpMessageThread start");

            // Runs until rtcpThread is set to null or interrupted. Every failure is caught so the
            // loop keeps going, and the stack trace is printed only when warn logging is on.
            while (BaseMediaHandler.this.rtcpThread != null && !BaseMediaHandler.this.rtcpThread.isInterrupted()) {
                try {
                    AudioFrame frame = BaseMediaHandler.this.eventDispatcher.take();
                    if (frame != null) {
                        RtcpPacket packet = (RtcpPacket) frame.extra;
                        if ((rtcpSender != null) && packet != null) {
                            if (frame.dataType == 775 || frame.dataType == 779) {
                                if (Statistics.enabled) {
                                    // Reads the SSRC as a big-endian value from bytes 16 to 19 and
                                    // masks it to an unsigned long. For example, bytes FF 00 00 01
                                    // give 4278190081 rather than a negative int.
                                    long ssrc = ((((packet.buffer[16] & 0xff) << 24) & 0xffffffFF)
                                            | (((packet.buffer[17] & 0xff) << 16) & 0x00ff0000)
                                            | (((packet.buffer[18] & 0xff) << 8) & 0x0000ff00)
                                            | (((packet.buffer[19] & 0xff)) & 0x000000ff)) & 0xffffffffL;
                                    statistics.updateStatistics(1256, ssrc);
                                }
                            } else if (frame.dataType == 776) {
                                // A 776 frame counts toward statistic 1257 only when byte 13
                                // equals 1.
                                if (packet.buffer[13] == 1) {
                                    if (Statistics.enabled) {
                                        statistics.updateStatistics(1257, 0);
                                    }
                                }
                            }
                            // Every packet is sent whatever its type or the statistics setting,
                            // and the listener receives the send result with the raw buffer.
                            boolean result = rtcpSender.sendRtp(1, packet);

                            if (controller.getOnRtcpDataSentListener() != null) {
                                controller.getOnRtcpDataSentListener().onRtcpDataSent(result, packet.buffer);
                            }
                        }
                    } else {
                        BaseMediaHandler.this.rtcpThread.interrupt();
                    }
                } catch (Exception ex) {
                    if (Logger.isWarnEnabled()) {
                        ex.printStackTrace();
                    }
                }
            }
            // Packets still queued when the loop ends are dropped, not sent.
            BaseMediaHandler.this.eventDispatcher.clear();
            Logger.debug(this.getClass().getSimpleName(), "rtcpMessageThread end");
        }
    };

    public BaseMediaHandler(Handler handler, Controller controller) {

        setHandler(handler);
        this.controller = controller;
        // The most recently constructed handler replaces the shared instance.
        BaseMediaHandler.instance = this;

    }

    private int bitmapByteSize(Bitmap bitmap) {
        // getByteCount exists from API 12. Older versions compute rowBytes times height, so a
        // 400-byte row with a height of 50 gives 20000.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
            return bitmap.getByteCount();
        }else{
            return bitmap.getRowBytes()*bitmap.getHeight();
        }
    }

    /**
     * Reads the number after the first "/" of the first "a=rtpmap" line, which must end in CRLF.
     * "a=rtpmap:96 opus/48000/2" gives 48000. A missing line or CRLF, a missing "/", a non-numeric
     * value or a null sdp makes the parse fail, and defVal is returned.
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
     * Returns null until a handler has been constructed.
     */
    public static BaseMediaHandler getInstance() {
        return instance;
    }

}
