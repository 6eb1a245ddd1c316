package com.zalmemex.tblock.poa.rtcp;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.rtp.RtcpMessage;
import com.zalmemex.tblock.poa.codec.AudioDecoder;
import com.zalmemex.tblock.poa.codec.VideoDecoder;
import com.zalmemex.tblock.media.core.DeviceCharacteristicHandler;
import com.zalmemex.tblock.media.core.AudioPlayer;
import com.zalmemex.tblock.media.core.AbstractReceiver;
import com.zalmemex.tblock.media.core.VideoPlayer;
import com.zalmemex.tblock.media.core.VideoInfo;
import com.zalmemex.tblock.media.core.MediaFrame;
import com.zalmemex.tblock.media.core.ReceiverQueue;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public abstract class BaseMediaHandler extends AbstractReceiver {

    private int videoCodecType;

    private int audioSampleRate;

    protected LinkedList groupAudioBuffers;

    protected LinkedList audioBuffers;

    protected int audioCodecType;

    private int status = -1;

    private int groupStatus = -1;

    protected AudioPlayer audioPlayer = null;

    protected AbstractReceiver audioDecoder = null;

    protected AudioPlayer groupAudioPlayer = null;

    protected AbstractReceiver audioStream = null;

    protected VideoPlayer audioMixer = null;

    protected AbstractReceiver networkStream = null;

    protected AudioPlayThread audioPlayThread;

    VideoPlayThread channelState;

    protected SecondaryAudioPlayThread controlThread;

    protected int frameCount2;

    ArrayList packetList;

    protected int audioDummyCount;

    protected boolean audioPlaying;

    protected boolean stopped;

    private boolean audioActive;

    ReceiverQueue eventDispatcher;

    private boolean audioEnabled;

    Listener listener;

    Object lock;

    String description;

    boolean videoEnabled;

    protected void startGroupAudioDecoder(AudioPlayer player, HashMap config, boolean pipe) {
        synchronized (this) {
            audioStream = new AudioDecoder(player, controller, pipe);

            if (Logger.isDebugEnabled()) {
                Logger.debug(getClass().getSimpleName(), "startAudioPlayer :encodedAudioType=" + audioCodecType);
            }
            audioStream.prepare(config);
            audioStream.start();
        }
    }

    protected void startGroupAudioPlayer(String sdp) {
        Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: startGroupAudioPlayer :" + sdp
                + " groupAudioPlayer : " + groupAudioPlayer);

        if (sdp.indexOf("audio") < 0) {
            return;
        }
        groupAudioBuffers.clear();
        frameCount2 = 0;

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
                if ((controller.getSosModel() == 200) || (controller.getSosModel() == 210)) {
                    startGroupAudioDecoder(null, config, false);
                    groupAudioPlayer = new AudioPlayer(controller, this);
                    groupAudioPlayer.setChannelGroup(2);
                    groupAudioPlayer.prepare(config);

                    ((AudioDecoder) audioStream).setDownstream(groupAudioPlayer);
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

            if (controlThread == null) {
                controlThread = new SecondaryAudioPlayThread();
                controlThread.setName("GroupAudioPlayThread_Thread");
                controlThread.start();
            }
            audioPlaying = true;
        } else {
            audioPlaying = false;
        }
    }

    protected abstract void deliverGroupFrame(byte[] audio, int offset, int length, long ssrc, int codec, Object attribute);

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
        RtcpMessage message = createMessage(event, map, 0);

        if (event == 117) {
            eventDispatcher.add(new MediaFrame(null, 0, 0, 780, 0L, message));
        } else {
            eventDispatcher.add(new MediaFrame(null, 0, 0, 0, 0L, message));
        }
    }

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

    protected abstract void deliverAudioFrame(byte[] audio, int offset, int length, long ssrc, int codec, Object attribute);

    protected void startVideoPlayer(String sdp) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: startVideoPlayer :" + sdp);
        }

        if (sdp.indexOf("video") < 0) {
            stopped = false;
            return;
        }
        stopped = true;

        if (packetList == null) {
            packetList = new ArrayList();
        } else {
            packetList.clear();
        }

        if (audioMixer == null) {
            audioMixer = new VideoPlayer(null, controller, getSurfaceHolder(), true);
        } else {
            audioMixer.updateSurfaceHolder(getSurfaceHolder());
        }

        if (networkStream == null) {
            networkStream = new VideoDecoder(audioMixer, controller);
        } else {
            ((VideoDecoder) networkStream).setDownstream(audioMixer);
        }
        Map config = parseVideoSdp(sdp);

        if (config != null) {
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
        networkStream.prepare(config);
        networkStream.start();
        if (channelState == null) {
            channelState = new VideoPlayThread();
            channelState.setName("VideoPlayThread_Thread");
            channelState.start();
        }
    }

    public void setTcp(boolean value) {
        audioActive = value;
    }

    protected HashMap parseAudioSdp(String sdp) {
        HashMap chl = new HashMap();
        Integer nn = -1;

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

    protected ByteBuffer createPacket(int length) {
        ByteBuffer b = ByteBuffer.allocate(length);

        b.put((byte) 0);
        b.put((byte) 0);
        b.putShort((short) 0);
        return b;
    }

    protected void startAudioPlayer(String sdp) {
        if (Logger.isDebugEnabled()) {
            Logger.debug(getClass().getSimpleName(), getClass().getSimpleName() + ":: startAudioPlayer :" + "audioPlayer : " + audioPlayer + ", sdp=" + sdp);
        }

        if (sdp.indexOf("audio") < 0) {
            return;
        }
        audioBuffers.clear();
        audioDummyCount = 0;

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

    public void setSdp(String value) {
        description = value;
    }

    // Pads the data with spaces up to a multiple of 8 bytes.
    protected byte[] padBytes(byte[] src) {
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
}
