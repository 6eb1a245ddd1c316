/*
 * Abstract player-side controller that turns signalling requests (channel join and leave, calls,
 * invites, channel and group locks) into maps of named fields and passes each to the inherited
 * receive method with its own command code. prepare chooses echo or RTCP messaging from the data
 * source URI and creates the matching message handler, which later steps such as enableVox,
 * requestChannelLock and the audio capturer workarounds use. Codec, sample-rate, port and lock/VOX
 * settings are kept as shared fields. Playback control is left to subclasses. stop releases a held
 * channel lock before the parent shuts down, then resets the VOX and lock fields.
 */
package com.zalmemex.tblock.poa.core.controller;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.NetworkTypeUtil;
import com.zalmemex.tblock.media.core.AudioCapturer;
import com.zalmemex.tblock.media.core.CaptureFactory;
import com.zalmemex.tblock.media.core.Config;
import com.zalmemex.tblock.media.core.ProxyMediaRecorder;
import com.zalmemex.tblock.media.core.AbstractReceiver;
import com.zalmemex.tblock.poa.core.listener.OnByeListener;
import com.zalmemex.tblock.poa.core.listener.OnPausedListener;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.poa.exception.UnsupportedFeatureException;
import com.zalmemex.tblock.poa.rtcp.EchoMessageHandler;
import com.zalmemex.tblock.poa.rtcp.PlayerRtcpMessageHandler;
import com.zalmemex.tblock.poa.rtcp.RtcpMessageHandler;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public abstract class PlayerController extends Controller {
    /**
     * Length of the stream in seconds; it counts only once totalSecondUnknown is false, and until
     * then getTotalSecond reports 0.
     */
    protected int totalSecond = 0;
    protected boolean totalSecondUnknown = true;
    protected float currentPlaybackSec = 0;    
    /**
     * Difference between local and server clocks in milliseconds. -1 means it has not been
     * received, and getEstimatedServerTime refuses to run in that case.
     */
    protected long serverTimeOffset = -1;  
    
    /** 비디오 디코딩방식 */
    private int videoDecodingType;
    /** 오디오 디코딩방식 */
    private int audioDecodingType;
    
    /** 오디오 샘플링 레이트 */
    private int audioSampleRate = 0;
    /** 비디오 샘플링 레이트 */
    private int videoSampleRate = 0;
    /** 메타 샘플링 레이트 */
    private int metaSampleRate = 0;
    /** 재생을 위한 미디어 AV 타입 */
    private int playAVType;
    /** 수신 미디어 코덱 정보 */
    private String recvMediaCodec;
    
    /** 서버로부터 수신한 비디오 코덱 정보 */
    private String recvVideoCodecConf;
    /** 서버로부터 수신한 오디오 코덱 정보 */
    private String recvAudioCodecConf;
    /** 서버로부터 수신한 오디오 샘플링 정보 */
    private int recvAudioSampleRate;
    /** 서버로부터 수신한 비디오 샘플링 정보 */
    private int recvVideoSampleRate;
    /** 서버로부터 수신한 오디오 채널 수 정보 */
    private int recvAudioChannelCount;
    /** 서버로부터 수신한 오디오 샘플당 비트 수 정보 */
    private int recvAudioBitPerSample;
    
    private int audioLocalPort;
    private int videoLocalPort;
    
    /**
     * VOX state, last location, sensitivity and lock time-out are per-session values; stop puts
     * all four back to these initial values.
     */
    private boolean voxEnabled = false;
    private String lastLocation = "";
    /**
     * Stored as a negative number from 0 to -100; see setVoxSensitivityValue.
     */
    private int voxSensitivityValue = 0;
    /**
     * Lock time-out in seconds, sent as the TOT field by requestChannelLock.
     */
    private int lockTOTSec = 0;
    
    /**
     * Both values are placed in the User-Agent string built by getAgentHeader.
     */
    private String appName = "";
    private String appVersion = "";
    
    public PlayerController(Handler uiMessageHandler) {
    	super(uiMessageHandler);
    	// A BYE from the server ends the session the way the end of the stream does.
    	setOnByeListener(new OnByeListener() {
    		@Override
    		public void onBye() {
    			onComplete();
    		}
    	});
    }

    
    /**
     * Sends the seven response fields with command code -121; like every request builder here, it
     * passes a null buffer and zeros, so the map is the only payload.
     */
    public void ack(String ReceiverID, String RequesterID, String RequesterName, int GroupSessionID, String Command, int ResponseCode, String ResponseData) {
    	Map map = new HashMap();
    	map.put("ReceiverID", ReceiverID);
    	map.put("RequesterID", RequesterID);
    	map.put("RequesterName", RequesterName);
    	map.put("GroupSessionID", GroupSessionID);
    	map.put("Command", Command);
    	map.put("ResponseCode", ResponseCode);
    	map.put("ResponseData", ResponseData);
    	receive(null, 0, 0, 0, -121, map);
    }


	/**
	 * [클라이언트 -> 서버] 통화 해제 
	 */
	public void cancel(String calleeID, String callerID, String calleeName,	int groupSessionID) {
    	Map map = new HashMap();
    	map.put("CalleeID", calleeID);
    	map.put("CallerID", callerID);
    	map.put("CallerName", calleeName);
    	map.put("GroupSessionID", groupSessionID);
    	receive(null, 0, 0, 0, -118, map);
    }
	

    /**
     * [클라이언트 -> 클라이언트] 세션 해제
     */
    public void bye(String senderID, String senderName, int GroupSessionID) {
    	Map map = new HashMap();
    	map.put("SenderID", senderID);
    	map.put("SenderName", senderName);
    	map.put("GroupSessionID", GroupSessionID);
    	receive(null, 0, 0, 0, -120, map);
    }


	/**
	 * 채널 접속
	 */
	public void joinChannel(String userID, String userName) {
		if (Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "joinChannel");
    	Map map = new HashMap();
    	map.put("UserID", userID);
    	map.put("UserName", userName);
    	// The map is filled before this replacement, so it keeps null values, while setUserId and
    	// setUserName always get non-null strings.
    	userID   = (userID == null)?"":userID;
    	userName = (userName == null)?"":userName;
		setUserId(userID);
		setUserName(userName);
    	receive(null, 0, 0, 0, 97, map);
	}
	
	
	/**
	 * 채널 접속-확장
	 */
	public void joinChannel2(String userID, String userName, String authToken, String mobileNo, String networkType, String clientIP, String userJobTitle, String userGroupName) {
		if (Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "joinChannel2");
    	Map map = new HashMap();
    	map.put("UserID", userID);
    	map.put("UserName", userName);
    	map.put("AuthToken", authToken);
    	map.put("MobileNo", mobileNo);
    	map.put("NetworkType", networkType);
    	map.put("ClientIP", clientIP);
    	map.put("UserJobTitle", userJobTitle);
    	map.put("UserGroupName", userGroupName);
    	userID   = (userID == null)?"":userID;
    	userName = (userName == null)?"":userName;
		setUserId(userID);
		setUserName(userName);
    	receive(null, 0, 0, 0, 103, map);
	}
	

    /**
     * 채널 종료
     */
    public void leaveChannel(String userID, String userName, int joinSessionID) {
		if (Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "leaveChannel");
    	Map map = new HashMap();
    	map.put("UserID", userID);
    	map.put("UserName", userName);
    	map.put("JoinSessionID", joinSessionID);
    	receive(null, 0, 0, 0, 98, map);
    }
    
    
	/**
	 * 채널 종료-확장
	 */
	public void leaveChannel2(String userID, String userName, int joinSessionID, String authToken) {
		if (Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "leaveChannel2");
    	Map map = new HashMap();
    	map.put("UserID", userID);
    	map.put("UserName", userName);
    	map.put("JoinSessionID", joinSessionID);
    	map.put("AuthToken", authToken);
    	receive(null, 0, 0, 0, 104, map);
	}


    /**
     * [클라이언트 -> 서버] 취소에 대한 응답 
     * @param callerID 요청자ID
     * @param calleeID 응답자ID
     * @param calleeName 응답자명
     * @param groupSessionID 세션번호
     * @param responseCode 응답코드
     * @param responseData 응답데이터
     */
	public void responseToCanceled(String callerID, String calleeID, String calleeName, int groupSessionID, int responseCode, String responseData) {
    	Map map = new HashMap();
    	map.put("CallerID", callerID);
    	map.put("CalleeID", calleeID);
    	map.put("CalleeName", calleeName);
    	map.put("GroupSessionID", groupSessionID);
    	map.put("ResponseCode", responseCode);
    	map.put("ResponseData", responseData);
    	receive(null, 0, 0, 0, -115, map);
	}
	

    /**
     * [클라이언트 -> 서버] 그룹 생성 요청
     * @param userID 요청자ID
     * @param userName 요청자명
     * @param groupType 그룹타입
     */
	public void createGroup(String userID, String userName, String groupType) {
    	// Uses command code -127.
    	Map map = new HashMap();
    	map.put("UserID", userID);
    	map.put("UserName", userName);
    	map.put("GroupType", groupType);
    	receive(null, 0, 0, 0, -127, map);		
	}

	
    /**
     * [클라이언트 -> 클라이언트] 세션 접속
     */
    public void invite(String calleeID, String callerID, String callerName, int groupSessionID, String groupType) {
    	Map map = new HashMap();
    	map.put("CalleeID", calleeID);
    	map.put("CallerID", callerID);
    	map.put("CallerName", callerName);
    	map.put("GroupSessionID", groupSessionID);
    	map.put("GroupType", groupType);
    	receive(null, 0, 0, 0, -125, map);
    }
	
	
	/**
     * [클라이언트 -> 서버] 초대요청에 대한 응답
     */
	public void responseToInvited(String callerID, String calleeID, String calleeName, int groupSessionID, int responseCode, String responseData) {
    	Map map = new HashMap();
    	map.put("CallerID", callerID);
    	map.put("CalleeID", calleeID);
    	map.put("CalleeName", calleeName);
    	map.put("GroupSessionID", groupSessionID);
    	map.put("ResponseCode", responseCode);
    	map.put("ResponseData", responseData);
    	receive(null, 0, 0, 0, -122, map);
	}

    
    public void sendCut() {
    	// Sends command code 53 with no map at all.
    	receive(null, 0, 0, 0, 53, null);    	
    }

    
	/**
	 * Clamps the input to 0..100 and stores it negated: 150 becomes 100 and is stored as -100; -5
	 * becomes 0.
	 */
	public void setVoxSensitivityValue(int val) {
		if (val < 0) val = 0;
		else if (val > 100) {
			val = 100;
		}
		voxSensitivityValue = (val * -1);
	}


	public int getVoxSensitivityValue() {
		return this.voxSensitivityValue;
	}


	/**
	 * Negative values are clamped to 0; there is no upper bound.
	 */
	public void setLockTOTSec(int sec) {
		if (sec < 0) sec = 0;
		this.lockTOTSec = sec;
	}


	public int getLockTOTSec() {
		return this.lockTOTSec;
	}

	
    /**
     * Acts only when the value changes and the SOS model is 400; the flag is updated even when the
     * state checks below do not pass.
     */
    public void enableVox(boolean isCheck) {
        if (isCheck != voxEnabled && getSosModel() == 400) {
        	voxEnabled = isCheck;
        	RtcpMessageHandler m = getRtcpMessageHandler();
        	Logger.debug(this.getClass().getSimpleName(), "enableVox state : " + state + " getChannelLockStatus : " + getChannelLockStatus());
            // Audio is changed only while state is 1003, a handler exists and audio is not already
            // enabled. With lock status 1703, turning VOX on does nothing and turning it off stops
            // the recorder. With any other status, turning it on starts playback and turning it
            // off stops the recorder.
            if (state == 1003 && m != null && m.isAudioEnabled() == false) {
            	if (getChannelLockStatus() == 1703) {
                    if (voxEnabled) return;
                    
            	} else {
            		if (m == null) return;
            		if (voxEnabled) { // 비활성 -> 활성
            			m.startPlayback();
            			return;
            		}
            	}
                m.stopAudioRecorder(); // 활성 -> 비활성
            }
        }
	}
	
	
	public boolean isVoxEnabled() {
		return this.voxEnabled;
	}
	
	
	public void setLastLocation(String currentLocation) {
		this.lastLocation = currentLocation;
	}
	

	public String getLastLocation() {
		return this.lastLocation;
	}


    /**
     * [클라이언트 -> 서버] 채널 Lock을 요청한다. 
     */
	public void requestChannelLock(String senderID, String senderName, String location, String lockPw) {
		if (Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "requestChannelLock");

		// Audio is enabled on the RTCP handler before the lock request is sent, when such a
		// handler exists.
		if (getRtcpMessageHandler() != null) {
			getRtcpMessageHandler().setAudioEnabled(true);
		}
		
		senderID = (senderID == null)?"":senderID;
		senderName = (senderName == null)?"":senderName;
		
		Map map = new HashMap();
		map.put("SenderID", senderID);
		map.put("SenderName", senderName);
		map.put("Location", location);
		map.put("LockPassword", lockPw);
    	// TOT comes from the value set through setLockTOTSec, not from a parameter; lockGroup
    	// takes its TOT as an argument instead.
    	map.put("TOT", this.lockTOTSec);
		// The stored user id is what stop later passes to requestChannelUnlock when this user
		// holds the lock.
		setUserId(senderID);
		receive(null, 0, 0, 0, 17, map);
	}
    
    
	/**
	 * [클라이언트 -> 서버] 획득한 채널 Lock을 해제(LockFree)한다. 
	 */
	public void requestChannelUnlock(String senderID, String senderName) {
		Map map = new HashMap();
		map.put("SenderID", senderID);
		map.put("SenderName", senderName);
		// Uses command code 22; stop calls this with the stored user id and name.
		receive(null, 0, 0, 0, 22, map);
	}
	

	/**
	 * [클라이언트 -> 서버] 긴급 채널 Lock을 요청한다. 
	 */
	public void requestEmergencyLock(String senderID, String senderName, String location, String lockPw) {
		Map map = new HashMap();
		map.put("SenderID", senderID);
		map.put("SenderName", senderName);
		map.put("Location", location);
		map.put("LockPassword", lockPw);
    	// Uses command code 24. Unlike requestChannelLock, it sends no TOT and does not update the
    	// stored user id.
    	receive(null, 0, 0, 0, 24, map);
	}


    /**
     * [클라이언트 -> 서버] 그룹 Lock 정보(상태) 요청
     */
	public void requestGroupLockInfo(String senderID, String senderName, int groupSessionID) {
		Map map = new HashMap();
		map.put("SenderID", senderID);
		map.put("SenderName", senderName);
		map.put("GroupSessionID", groupSessionID);
		// Group lock requests share one group session id field: -106 queries the lock info, -108
		// unlocks and -111 locks.
		receive(null, 0, 0, 0, -106, map);
	}
	

	/**
	 * [클라이언트 -> 서버] 지정된 그룹 Session에 대한 Lock 해제를 요청한다. 
	 */
	public void unlockGroup(String senderID, String senderName, int groupSessionID) {
		Map map = new HashMap();
		map.put("SenderID", senderID);
		map.put("SenderName", senderName);
		map.put("GroupSessionID", groupSessionID);
		receive(null, 0, 0, 0, -108, map);
	}


	/**
	 * [클라이언트 -> 서버] 지정된 그룹 Session에 대한 Lock을 요청한다.
	 */
	public void lockGroup(String senderID, String senderName, String location, String lockPw, int groupSessionID, int TOT) {
		Map map = new HashMap();
		map.put("SenderID", senderID);
		map.put("SenderName", senderName);
		map.put("Location", location);
		map.put("LockPassword", lockPw);
		map.put("GroupSessionID", groupSessionID);
		map.put("TOT", TOT);
		setUserId(senderID);
		receive(null, 0, 0, 0, -111, map);
	}
	
	
	/**
	 * 그룹 채널 오디오 MUTE 설정
	 * @param flag
	 */
	public void muteModel4_1(boolean flag) {
		// Delegates to the inherited setter; there is no other logic.
		setMuteGroupChannelAudio(flag);
	}
	
  
    public void startAudioCapturerBeforehandForDeviceBugWorkAround() {
        // Runs only for announce types 1600 and 1602 and a SOS model other than 400;
        // stopAudioCapturerForDeviceBugWorkAround uses the same test.
        if ((announceAVType == 1600 || announceAVType == 1602) && (getSosModel() != 400)) {
        	// Audio is switched off through enableAudio before the capturer is started.
        	enableAudio(false);
        	
        	if (Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "startAudioCapturerBeforehandForDeviceBugWorkAround");
        	AbstractReceiver c = null;
        	
        	// Capture mode 1400 selects the ProxyMediaRecorder singleton, and any other mode
        	// selects the AudioCapturer singleton; both are AbstractReceiver instances.
        	if (Config.audioCaptureMode == 1400) {
        		c = ProxyMediaRecorder.getInstance(); 

        	} else {
        		c = AudioCapturer.getInstance(); 
        	}
        	
        	if (c != null) {
        		c.start();
        	}
        }    	
    }


    public void prepareAudioCapturerBeforehandForDeviceBugWorkAround() {
        if ((announceAVType == 1600 || announceAVType == 1602) && getSosModel() != 400) {
			AbstractReceiver handler = null;

			// The echo handler takes priority over the RTCP handler. If neither kind of messaging
			// is enabled, no capturer is created.
			if (enableEchoMessaging) {
				handler = getEchoMessageHandler();
			} else if (enableRtcpMessaging) {
				handler = getRtcpMessageHandler();
		        } else {
		             return;
			}

			Map mediaInfo = new HashMap();
        	// The capturer is created with an empty media-info map and the flag set to true, tied
        	// to the chosen handler and to this controller.
        	CaptureFactory.createCapturer(handler, this, true, mediaInfo); 
        }
    }    
    
	public void setAppName(String appName) {
		this.appName = appName;
	}

	
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}


    /**
     * User-Agent 헤더 : POA/{poa version}/{app name}/{app version}({sos type}android/{os version};{network type};{brand}/{model})
     */
    @Override
    public String getAgentHeader() {
        // When no header has been set, the string is rebuilt on each call, because the result is
        // not saved to agentHeader.
        if (agentHeader == null) {
			String type = "";

			String sosType = "";
			// With announce type 1603 the SOS part is empty. Unknown models fall back to "SOS2;".
			if (announceAVType != 1603) {
				switch (sosModel) {
					case 100:
						sosType = "SOS1;";
						break;
					case 200:
						sosType = "SOS2;";
						break;
					case 210:
						sosType = "SOS2-1;";
						break;
					case 300:
						sosType = "SOS3;";
						break;
					case 400:
						sosType = "SOS4;";
						break;
					default:
						sosType = "SOS2;";
						break;
				}
			}

			String netType = "";
			try {
				netType = NetworkTypeUtil.getInstance(getAndroidContext()).getNetworkType();
				if (netType != null) {
					// A network type of "Mobile" is replaced by the mobile sub-type, and null
					// becomes "Unknown". If an exception is thrown, the empty string stays in
					// place.
					if (netType.equalsIgnoreCase("Mobile")) {
						netType = NetworkTypeUtil.getInstance(getAndroidContext()).getMobileNetworkType();
					}
				} else {
					netType = "Unknown";
				}
			} catch (Exception ex) {
				if (Logger.isErrorEnabled()) Logger.error("getAgentHeader_networkType_Exception", ex.getMessage(), ex);
			}

			// With appName "App", appVersion "2.0", SOS model 300 and network type N, the result
			// is "POA/1.10.2/App/2.0(SOS3;android/<release>;N;<brand>/<model>)".
			type = "POA/1.10.2/" + appName + "/" + appVersion + "(" + sosType + "android/" + Build.VERSION.RELEASE + ";" + netType + ";" + Build.BRAND + "/" + Build.MODEL + ")";

			return type;

        } else {
            return agentHeader;
        }
    }


    @Override
    public String getVersion() {
        // Matches the version literal placed in the User-Agent string.
        return "1.10.2";
    }


    @Override
    public Map prepare(Map map) {
        try {
            // The parent runs first and may receive a null map; the null check below protects only
            // this method's own use of the map.
            super.prepare(map);
            if (map == null) {
                map = new HashMap();
            }
            // A URI shorter than 4 characters fails with E0010 before substring could throw.
            if (getDataSourceUri().length() < 4) {
                throw new PoaException(new ErrorObject("E0010", "DataSource uri is wrong. Uri : " + getDataSourceUri()));
            }
            // 데이터소스 URI 앞 4글자에 echo 가 있으면 에코 메시징을 사용한다.
            if (getDataSourceUri().substring(0, 4).toLowerCase().contains("echo")) {
                enableEchoMessaging = true;
                initEchoMessageHandler(getUiMessageHandler());
                getEchoMessageHandler().prepare(map);
            } else {
                enableEchoMessaging = false;
                // On the non-echo path, a handler is created only if RTCP messaging is already
                // enabled, and the RTSP entry is added to the map before the handler's prepare
                // reads it.
                if (enableRtcpMessaging) {
                    map.put("RTSP", getRtsp());
                    initRtcpMessageHandler(getUiMessageHandler());
                    getRtcpMessageHandler().prepare(map);
                }
            }
            return map;
        } catch (PoaException e) {
            throw e;
        } catch (Exception e) {
            throw new PoaException(new ErrorObject("E0001", "prepare fail"), e);
        }
    }


    public void initEchoMessageHandler(Handler handler) {
        setEchoMessageHandler(new EchoMessageHandler(handler, this));
    }


    @Override
    public void initRtcpMessageHandler(Handler handler) {
        setRtcpMessageHandler(new PlayerRtcpMessageHandler(handler, this));
    }


    /**
     * 서버 시간 차이를 반영한 현재 서버 시각(GMT)
     */
    public Calendar getEstimatedServerTime() {
        // A real offset of exactly -1 ms cannot be told apart from the not-received marker.
        if (serverTimeOffset == -1) {
            throw new PoaException(new ErrorObject("E0025", "server time not received yet. please try after prepare"));
        }
        Calendar serverTime = Calendar.getInstance(TimeZone.getTimeZone("GMT-0:00"));
        // The offset is subtracted from the current GMT time: with a local time of 10:00:05.000
        // and an offset of 2000, the result is 10:00:03.000.
        serverTime.setTimeInMillis(serverTime.getTimeInMillis() + serverTimeOffset * -1);
        if (Logger.isDebugEnabled()) {
            Logger.debug("PlayerUI",
                    "estimatedServerTime(gmt0)=" + serverTime.get(Calendar.YEAR) + " " + (serverTime.get(Calendar.MONTH) + 1) + "/" + serverTime.get(Calendar.DAY_OF_MONTH)
                    + " " + serverTime.get(Calendar.HOUR_OF_DAY) + ":" + serverTime.get(Calendar.MINUTE) + ":" + serverTime.get(Calendar.SECOND) + "." + serverTime.get(Calendar.MILLISECOND));
        }
        return serverTime;
    }
	
    
    public abstract boolean isLastPacket(long timestampSec, boolean isAudio);


	/**
	 * Also called from the BYE listener set up in the constructor.
	 */
	public abstract void onComplete();


	public abstract void pause();


	public abstract void resume();


	@Override
	public abstract Bitmap captureVideo();


	@Override
	public abstract void clearQueue();


	public abstract void setAudioOnly(boolean flag);

	
	public abstract void sendReadyQ(int readyQ);


	public abstract void adjustLastPlayedTimestamp(long timestamp, long offset);


	/**
	 * Two forms exist: a start position in seconds, or as a timestamp string; seekTo offers the
	 * same pair.
	 */
	public abstract void start(float timestampSec);


	public abstract void start(String timestamp);


	public abstract void preprocessForSeekToBeforeStart();


	public abstract void adjustCurrentPlaybackSec(float f);


	public abstract void calculateEstimatedLastTimeStamp();


	public abstract void seekTo(float f);


	public abstract void seekTo(String timestamp);
	
	
	/**
	 * 되감기 : 배속을 바꾸고 재생 중이면 현재 위치로 다시 이동한다.
	 * @param scale 배속(0은 허용하지 않음)
	 */
	public void rewind(float scale) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), "rewind : scale=" + scale);
		}
		
		// Only zero is rejected, with E0021; negative values are accepted and stored.
		if (scale == 0) {
			throw new PoaException(new ErrorObject("E0021", "invalid scale value : " + scale));
		}
		this.scale = scale;
		
		// In states 1003 and 1004 the player seeks back to currentPlaybackSec, so playback
		// continues from the same position; in other states only the stored scale changes.
		if (getState() == 1003 || getState() == 1004) {
			seekTo(currentPlaybackSec);
		}
	}
	
	
	/**
	 * 빨리감기 : 배속을 바꾸고 재생 중이면 현재 위치로 다시 이동한다.
	 * @param scale 배속(0은 허용하지 않음)
	 */
	public void forward(float scale) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), "forward : scale=" + scale);
		}
		
		if (scale == 0) {
			throw new PoaException(new ErrorObject("E0021", "invalid scale value : " + scale));
		}		
		this.scale = scale;
		
		if (getState() == 1003 || getState() == 1004) {
			seekTo(currentPlaybackSec);
		}
	}
	
	
	/**
	 * Always returns 0 and ignores the stored scale.
	 */
	public int getSpeed() {
		return 0;
	}


	public void setAudioDecodingType(int audioDecodingType) {
		this.audioDecodingType = audioDecodingType;
	}

	
	public void setVideoDecodingType(int videoDecodingType) {
		this.videoDecodingType = videoDecodingType;
	}

	
	public int getAudioDecodingType() {
		return this.audioDecodingType;
	}

	
	public int getVideoDecodingType() {
		return this.videoDecodingType;
	}


	public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
	}


	public void setVideoSampleRate(int videoSampleRate) {
        this.videoSampleRate = videoSampleRate;
	}


	public void setMetaSampleRate(int metaSampleRate) {
        this.metaSampleRate = metaSampleRate;
	}


	public int getAudioSampleRate() {
	    return this.audioSampleRate;
	}


	public int getVideoSampleRate() {
	    return this.videoSampleRate;
	}


	public int getMetaSampleRate() {
	    return this.metaSampleRate;
	}

	
	/**
	 * Stream type 1 maps to audio, 2 to video and 9 to meta; any other type returns -1.
	 */
	public int getTrackSampleRate(int trackStreamType) {
    	int sampleRate = -1;
		switch (trackStreamType) {
			case 1: // 오디오
				sampleRate = this.audioSampleRate;
				break;

			case 2: // 비디오
				sampleRate = this.videoSampleRate;
				break;

			case 9: // 메타
				sampleRate = this.metaSampleRate;
				break;
		}
		
		return sampleRate;
	}
	

	public void setPlayAVType(int playAVType) {
		this.playAVType = playAVType;
	}


	public int getPlayAVType() {
		return this.playAVType;
	}


	public void setRecvMediaCodec(String codecType) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(this.getClass().getSimpleName(), "setRecvMediaCodec ::" + codecType);
		}
		
		// The code must be exactly two characters: the first is the video digit and the second the
		// audio digit.
		if (codecType == null || codecType.length() != 2) {
			throw new UnsupportedFeatureException("invalid codec value chosen.");
			
		} else {
        	String videoCodecType = String.valueOf(codecType.charAt(0));
        	// Video digits 1 to 3 set the decoding type, and '0' leaves the earlier value as it
        	// is. Anything else throws after no field has changed.
        	switch (videoCodecType.charAt(0)) {
	    		case '0': // 비디오 없음
	    			break;
	    			
	    		case '1':
	    			this.videoDecodingType = 1;
	    			break;
	    			
	    		case '2':
	    			this.videoDecodingType = 2;
	    			break;
	    			
	    		case '3':
	    			this.videoDecodingType = 3;
	    			break;
        	
	    		default:
	    			throw new UnsupportedFeatureException("unsupported video codec chosen.");
			}
        	
        	String audioCodecType = String.valueOf(codecType.charAt(1));
        	// Audio accepts 1, 3, 4 and 5, and '2' is rejected. Because the video type is set
        	// first, "12" changes videoDecodingType to 1 and then throws, leaving playAVType and
        	// recvMediaCodec unchanged.
        	switch (audioCodecType.charAt(0)) {
        		case '0': // 오디오 없음
        			break;

        		case '1':
        			this.audioDecodingType = 1;
        			break;

        		case '3':
        			this.audioDecodingType = 3;
        			break;

        		case '4':
        			this.audioDecodingType = 4;
        			break;

        		case '5':
        			this.audioDecodingType = 5;
        			break;
        			
        		default:
	    			throw new UnsupportedFeatureException("unsupported audio codec chosen.");
        	}        	
	        
			// Examples: "00" gives 1603, "01" gives 1600, "30" gives 1601 and "21" gives 1602.
			if (codecType.equals("00")) { // 비디오/오디오 없음
				this.playAVType = 1603;
			} else if (codecType.substring(0, 1).equals("0")) { // 비디오 X - 오디오만 있음
				this.playAVType = 1600;
			} else if (codecType.substring(1, 2).equals("0")) { // 비디오만 있음 - 오디오 X
				this.playAVType = 1601;
			} else { // 비디오/오디오 있음
				this.playAVType = 1602;
			}
			this.recvMediaCodec = codecType;
    		
    		if (Logger.isDebugEnabled()) {
    			Logger.debug(this.getClass().getSimpleName(), "setRecvMediaCodec 2:: playAVType=" + this.playAVType);    			
    		}
		}
	}

	
	public String getRecvMediaCodec() {
		return this.recvMediaCodec;
	}
	

	public void setRecvVideoCodecConf(String recvVideoCodecConf) {
		this.recvVideoCodecConf = recvVideoCodecConf;
	}


	public void setRecvAudioCodecConf(String recvAudioCodecConf) {
		this.recvAudioCodecConf = recvAudioCodecConf;
	}


	public void setRecvAudioSampleRate(int recvAudioSampleRate) {
		this.recvAudioSampleRate = recvAudioSampleRate;
	}
	

	public void setRecvVideoSampleRate(int recvVideoSampleRate) {
		this.recvVideoSampleRate = recvVideoSampleRate;
	}


	public void setRecvAudioChannelCount(int recvAudioChannelCount) {
		this.recvAudioChannelCount = recvAudioChannelCount;
	}
	

	public void setRecvAudioBitPerSample(int recvAudioBitPerSample) {
		this.recvAudioBitPerSample = recvAudioBitPerSample;
	}
	
	
	public String getRecvAudioCodecConf() {
		return this.recvAudioCodecConf;
	}


	public String getRecvVideoCodecConf() {
		return this.recvVideoCodecConf;
	}


	public int getRecvAudioSampleRate() {
		return this.recvAudioSampleRate;
	}


	public int getRecvVideoSampleRate() {
		return this.recvVideoSampleRate;
	}


	public int getRecvAudioChannelCount() {
		return this.recvAudioChannelCount;
	}


	public int getRecvAudioBitPerSample() {
		return this.recvAudioBitPerSample;
	}


	public int getTotalSecond() {
		// While the length is unknown this returns 0, whatever totalSecond holds.
		return this.totalSecondUnknown ? 0 : this.totalSecond;
	}
	
	
	@Override
	public int getSosModel() {
		return this.sosModel;
	}

	
    public int getAudioLocalPort() {
        return audioLocalPort;
    }

    
    public void setAudioLocalPort(int audioLocalPort) {
        this.audioLocalPort = audioLocalPort;
    }

    
    public int getVideoLocalPort() {
        return videoLocalPort;
    }

    
    public void setVideoLocalPort(int videoLocalPort) {
        this.videoLocalPort = videoLocalPort;
    }


	@Override
	public void setCamera(String strCamera) {
		if (Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "PlayerController setCamera : cameraRotation=" + cameraRotation +":camNum=" +  Camera.getNumberOfCameras()+":cameraName="+strCamera);
		// A request made while a change is in progress is ignored. currentCamera is recorded
		// before openCamera runs, so it holds the new name even if opening fails.
		if (!changingCamera) {
			changingCamera = true;
			
			try {
				currentCamera = strCamera;
				openCamera(strCamera);				

			} catch (Exception e) {
				Logger.error(getClass().getSimpleName(), "setCamera error", e);
				
				// The flag is cleared only on failure; after a successful open it stays set in
				// this method.
				changingCamera = false;
			}
		}
	}
	

	@Override
	public void stop() {
		// If lock status is 1703, this user holds the lock, so an unlock request in this user's
		// name is sent before the parent stop ends the RTCP thread and resets the status.
        final RtcpMessageHandler m = getRtcpMessageHandler();
		if (m != null && getChannelLockStatus() == 1703) {
			requestChannelUnlock(getUserId(), getUserName());
		}
		super.stop();
		
		// These run after the parent stop, so the next session starts with VOX off, an empty
		// location, zero sensitivity and no lock time-out.
		this.voxEnabled = false;
		this.lastLocation = "";
		this.voxSensitivityValue = 0;
		this.lockTOTSec = 0;
	}

	
	/**
	 * Stored here for subclasses to use; this class never calls it.
	 */
	protected OnPausedListener onPausedListener = null;

	public void setOnPausedListener(OnPausedListener l) {
		this.onPausedListener = l;
	}


	public void stopAudioCapturerForDeviceBugWorkAround() {
        Logger.debug(getClass().getSimpleName(), "stopAudioCapturerForDeviceBugWorkAround start");
        // Uses the same announce-type and SOS-model test as the start workaround and picks the
        // same singleton by capture mode, then stops and releases it.
        if ((announceAVType == 1600 || announceAVType == 1602) && (getSosModel() != 400)) {
        	AbstractReceiver c = null;
        	if (Config.audioCaptureMode == 1400) {
        		c = ProxyMediaRecorder.getInstance(); 
        	} else {
        		c = AudioCapturer.getInstance(); 
        	}
        	
        	if (c != null) {
        		c.stop();
        		c.release();
        	}
        }
        Logger.debug(getClass().getSimpleName(), "stopAudioCapturerForDeviceBugWorkAround end");
    }
}
