/*
 * Routes push-to-talk player traffic for one PTTContext through three Android Handlers, which are
 * created as fields and so bind to the Looper of the thread that constructs this object. Requests
 * posted through sendMessagePlayerHandler (init, stop, channel lock and unlock, chat send) run on
 * playerHandler. Player events delivered to walkieEventHandler update the context, PlayerService,
 * audio focus and the group-channel handlers. serviceHandler runs the delayed work: lock and
 * unlock timeouts, the peer-audio watchdog, the talk-time counter, and the start and finish of
 * recordings. When another user holds a recordable channel, their audio frames go through a
 * MediaMuxer into a WAV file described by lockInfo, and finishRecording stores a row for it in the
 * PTT database. Messages from the first two handlers, plus talk-time ticks and recording-end, are
 * then offered to the walkie-talkie screen's handler.
 */
package com.zalmemex.airptt.core;

import android.Manifest;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.audio.PTTAudioManager;
import com.zalmemex.airptt.audio.PTTBeepManager;
import com.zalmemex.airptt.bluetooth.PTTBTHeadsetManager;
import com.zalmemex.airptt.client.MediaMuxer;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.db.ChatDBHelper;
import com.zalmemex.airptt.db.PTTDBHelper;
import com.zalmemex.airptt.location.PTTLocationManager;
import com.zalmemex.airptt.packet.ChannelInfoPacket;
import com.zalmemex.airptt.packet.ServerInfoPacket;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.statistics.IconBadgeManager;
import com.zalmemex.airptt.util.CommonUtil;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.airptt.util.PermissionUtil;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.PlayerController;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.nesic.skytransceiver2.R;

/**
 * Each instance serves the single PTTContext passed to its constructor; the fields below hold the
 * recording and timeout state that the three handlers share.
 */
public class PTTPlayerHandler {

    private static final String TAG = "PTTPlayerHandler";
    private static PTTPlayerHandler instance = null;


    private Context context;
    private PTTContext pttContext;

	/**
	 * Milliseconds of silence from a remote talker after which the 132 watchdog forces a
	 * reconnect. It is raised to at least 6000 when a lock event arrives, and drops back to 4000
	 * on each received audio frame or after the watchdog fires.
	 */
	private int delayPeerLockedTimeout = 4000;
	
	private final String []emptyArray = new String[0];
    private final ArrayList<String> stringList = new ArrayList<>();

    /**
     * Uses the default locale but is switched to GMT+0 before each use here; it stamps database
     * rows and supplies the date folder and time-based file name of each recording.
     */
    private SimpleDateFormat logTimeFormat;	
	/**
	 * Timestamps chat rows, set to GMT+0 before use, without milliseconds.
	 */
	private SimpleDateFormat chatTimeFormat;
	/**
	 * Parses the lockedTime string carried by a lock event, in day/month/year order, before it is
	 * reformatted with logTimeFormat.
	 */
	private SimpleDateFormat lockedTimeFormat;
	private PTTDBHelper pttDbHelper;
	
	private ChatDBHelper chatDbHelper;
	private SQLiteDatabase pttDatabase;
	private SQLiteDatabase chatDatabase;
	/**
	 * Wall-clock time of the last received audio frame, or of the remote lock event if no frame
	 * has come yet; the 132 watchdog measures silence from it.
	 */
	private long lastReceiveTime = 0;
	
	/**
	 * A single muxer is reused for every recording: writeAudioFrame initializes it lazily and
	 * finishRecording uninitializes it.
	 */
	MediaMuxer muxer = null;
	/**
	 * Set by the 101 handler. Frames are written only while this is true, and finishRecording
	 * inserts a database row only while it is true.
	 */
	boolean recording = false;
	/**
	 * True from the 101 handler until finishRecording. On player stop it decides whether a finish
	 * message is queued for the unfinished file.
	 */
	boolean pendingSave = false;
	/**
	 * Makes the first frame of each recording initialize the muxer; set back to true whenever a
	 * recording finishes or is dropped.
	 */
	boolean needsInit = true;
	/**
	 * Describes the recording in progress. Player stop replaces it with a new instance, so a
	 * finish message that is already queued keeps the old object.
	 */
	LockInfo lockInfo = new LockInfo();

    /**
     * Opens both databases writable at once and creates the muxer. The Handler fields are built as
     * part of construction with the no-argument Handler constructor, so the calling thread must
     * have a Looper.
     */
    public PTTPlayerHandler(Context context, PTTContext pttContext) {
        this.context = context;
        this.pttContext = pttContext;

        logTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z", Locale.getDefault());
        chatTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault());
        lockedTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

        pttDbHelper = PTTDBHelper.getInstance(context, PlayerService.PTT_DB_VERSION);
        chatDbHelper = ChatDBHelper.getInstance(context, PlayerService.CHAT_DB_VERSION);
        pttDatabase = pttDbHelper.getWritableDatabase();
        chatDatabase = chatDbHelper.getWritableDatabase();

        muxer = new MediaMuxer();
    }
	
	/**
	 * Appends one raw frame. The first frame after needsInit opens the muxer on lockInfo's folder
	 * and file paths, so the 101 handler must already have filled them. byteCount then grows by
	 * the frame length; for example, three 320-byte frames give 960.
	 */
	private void writeAudioFrame(byte[] data) {        
        if (needsInit) {		    
        	needsInit = false;        	
            muxer.initialize(lockInfo.folderPath, lockInfo.filePath, true);
        }
        muxer.writeFrame(data, data.length);        
        lockInfo.byteCount += data.length;        
	}
	
	/**
	 * Closes out a recording: it makes room under the storage cap, writes the WAV header, copies
	 * the frames and inserts a log row, storing recordType as the caller chose it (0 or 2). A null
	 * lockInfo leaves everything untouched, including the three flags.
	 */
	private void finishRecording(int recordType, LockInfo lockInfo) {
		Logger.debug(getClass().getSimpleName(), "RawDataProcessEnd lockInfo=" + lockInfo);
	    
	    if (null != lockInfo) {	        
            // log DB insert
	        int sampleRate = muxer.getAudioSampleRate();
	        // Bytes per second for 16-bit mono, which is sampleRate * 2; for example, 16000 at
	        // 8000 Hz.
	        int byteRate = sampleRate * 16 * 1/8;
	    	int seconds = 0;
			// Reopened here because every finish that reaches the end of this method closes it.
			pttDatabase = pttDbHelper.getWritableDatabase();	    		

            // Current size of the storage folder in bytes. maxStorageVal is in megabytes, so a
            // setting of 100 becomes 104857600 bytes.
            long storedBytes = CommonUtil.folderMemoryCheck(PlayerService.storage_path);
            long maxStorageVal = PlayerService.maxStorageVal * 1024L * 1024L;
            // recorded bytes plus the 44 byte WAV header
            long recordingBytes = lockInfo.byteCount + 44;

            if(storedBytes + recordingBytes >= maxStorageVal)		{
                // 용량 부족
                if (maxStorageVal <= recordingBytes) {
                    pttContext.showToast(R.string.need_more_storage_size);
                    // This return happens when the file alone is as large as the cap. The muxer
                    // is uninitialized without a header and the flags are reset.
                    muxer.uninitialize();
                    needsInit = true;
                    pendingSave = false;
                    recording = false;
                    return;
                } else {
                    // Example with a 100 MB cap: 104000000 stored plus 1000044 for this file gives
                    // 105000044, so need is 105000044 - 104857600 = 142444 bytes, which is passed
                    // to deleteList.
                    long need = (storedBytes + recordingBytes) - maxStorageVal;								
                    // Each path returned is deleted from disk only if it still exists as a regular
                    // file; other paths are skipped without an error.
                    for(String removePath : pttDbHelper.deleteList(pttDatabase, need)) {
                        File removeFile = new File(removePath);
                        if(removeFile.exists() && removeFile.isFile()) {
                            removeFile.delete();
                        }
                    }							
                }
            }		    		    
            
	        // Header values for 16-bit mono PCM at the rate set from the lock event. The header is
	        // written at position 0, then the frames are copied and the muxer is closed.
	        Map<String, Integer> header = new HashMap<String, Integer>();
	        header.put("HEADER_KEY_BIT_PER_SAMPLE", 16);
	        header.put("HEADER_KEY_SAMPLERATE", sampleRate);
	        header.put("HEADER_KEY_CHANNELS", 1);
	        header.put("HEADER_KEY_BYTE_RATE", byteRate);
	        muxer.writeHeader(0, header);	    	
	        muxer.copyFrames();
	        muxer.uninitialize();	        	        	        	        
	        
	        // Duration is byteCount / byte rate. At 8000 Hz, 160000 bytes give 160000 /
	        // 16000 = 10 seconds.
	        seconds = lockInfo.byteCount / (sampleRate * 16 * 1 / 8);			

	        // The result stays 00:00:00 only when no bytes were written. At 8000 Hz, 8000 bytes
	        // give 0 seconds, which shows as 00:00:01. 1240000 bytes give 77 seconds, so hh is 0,
	        // mm is 1 and ss is 17, which shows as 00:01:17.
	        String totDuration = "00:00:00";
	        if(lockInfo.byteCount != 0)		{
	            int hh = (int)(seconds / 3600);
	            int remainder = seconds % 3600;
	            int mm = (int)(remainder / 60);
	            // a zero remainder is shown as one second
	            int ss = (remainder == 0 ? 1 : remainder) % 60;
	            totDuration = String.format("%02d:%02d:%02d", hh, mm, ss);
	        } 	        
	
	        // The row time is the moment of finishing, in GMT+0. It is kept separate from
	        // lockedTime, which marks when the talker took the channel.
	        this.logTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
	        Date date = new Date();
	        String str = this.logTimeFormat.format(date);
	        
	        // Channel and server names come from the snapshot taken when the recording started,
	        // not from the current context.
	        String calculateChannelName = NewWalkieTalkie.changeChannelNameByCurLang(lockInfo.channelInfo, lockInfo.channelInfo.chName);
	        String calculateServerName = NewWalkieTalkie.changeServerNameByCurLang(lockInfo.serverInfo, lockInfo.serverInfo.serverName);
	        
	        // Only a recording started by the 101 handler gets a row. Otherwise the file is still
	        // finalized above but is not logged.
	        if(this.recording)		{
	            this.pttDbHelper.insert(this.pttDatabase, recordType, lockInfo.lockedTime, calculateChannelName,
	                                    lockInfo.lockerName, totDuration, lockInfo.folderPath, lockInfo.filePath,
	                                    calculateServerName, lockInfo.channelInfo.chId, lockInfo.location,
	                                    lockInfo.byteCount, str, NewWalkieTalkie.getCurrentServerAddress(lockInfo.serverInfo, ""), lockInfo.serverInfo.serverId, 0);	            
	        }		
	        
	        // Resetting needsInit makes the next recording reinitialize the muxer on its first
	        // frame; clearing pendingSave keeps player stop from queuing a second finish.
	        this.pttDatabase.close();	            
	        needsInit = true;
	        pendingSave = false;
	        recording = false;
	    }
	}
	
	/**
	 * Queues a copy of msg on playerHandler, so the caller keeps ownership of its Message and may
	 * reuse it. A delay of zero or less sends the copy at once.
	 */
	public void sendMessagePlayerHandler(Message msg, int delay) {
		Logger.debug(getClass().getSimpleName(), "sendMessagePlayerHandler msg=" + msg);
	    
		Message newMsg = Message.obtain(msg);
		if (0 < delay) {
			playerHandler.sendMessageDelayed(newMsg, delay);
		} else {
			playerHandler.sendMessage(newMsg);
		}
	}
	
	/**
	 * Forwards a copy to the screen's handler only when the screen exists and either forceSend is
	 * true or this context is the current one. Lock (1122), unlock (1123) and talk-time (16)
	 * messages are held back while the group channel is connected, and forceSend does not override
	 * that.
	 */
	public void sendMessageWalkieTalkieHander(Message msg, boolean forceSend) {
		if (null != NewWalkieTalkie.instance) {
			if ((forceSend || PTTContextManager.getInstance().isCurrentPTTContext(pttContext)) &&
				!(pttContext.getGroupChannel().isGroupChannelConnected() && (1122 == msg.what || 1123 == msg.what || 16 == msg.what))) {
				Message newMsg = Message.obtain(msg);
				NewWalkieTalkie.instance.handler.sendMessage(newMsg);
			}
		}
	}
	
	/**
	 * Runs the requests posted through sendMessagePlayerHandler. After the switch, every message,
	 * handled or not, is offered to the screen's handler with forceSend false.
	 */
	Handler playerHandler = new Handler() {
		public void handleMessage(Message msg) {
			Logger.debug(PTTPlayerHandler.class.getSimpleName(), "requestPlayerHandler handleMessage msg=" + msg);
			switch (msg.what) {
			// Start is only logged here; the player reports the actual start later as event 1105.
			case PlayerService.MSG_PLAYER_START:
				Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MSG_PLAYER_START");
				
			    break;
			case PlayerService.MSG_PLAYER_STOP:
				Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MSG_PLAYER_STOP");
				try {
					// A pending recording start (101) is dropped before the player stops, so no
					// file is opened for a session that is ending.
					serviceHandler.removeMessages(101);	
					
					if (null != pttContext.player) {
				    	pttContext.player.stop();
				    }
				} catch (Exception e) {
					Logger.error(PTTPlayerHandler.class.getSimpleName(), "MSG_PLAYER_STOP Exception", e);
				}
			    			    		    
			    break;
			case PlayerService.MSG_PLAYER_INIT: {	
				Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MSG_PLAYER_INIT");
				
				try {
				    if (null != pttContext.player) {
				        // The progress indicator is shown only on a first attempt; retries run
				        // without it.
				        if (!pttContext.isRetry()) {
				        	pttContext.showProgress();
				        }

				        NewWalkieTalkie.PlayerInitInfo info = new NewWalkieTalkie.PlayerInitInfo();
				        info.context = PTTPlayerHandler.this.context;
				        info.curServer = pttContext.getServerInfo();
				        info.curChannel =pttContext.getChannelInfo();
				        info.provision = pttContext.getStmConfig().provisionInfoPacket;
				        info.authPacket = pttContext.getStmConfig().authPacket;
				        info.chPassword = pttContext.getChannelInfo().passwd;
				        		
				        // Events from the player come back on walkieEventHandler, which drives the
				        // rest of this class.
				        pttContext.player.initAndStart(info, walkieEventHandler);
				    }
				} catch (Exception e) {
					Logger.error(PTTHttpHandler.class.getSimpleName(), "httpMessageHandler - RESPONSE_OTP Exception", e);
				}
				
				break;
		    }
			case PlayerService.MSG_REQUEST_CHANNLE_LOCK:
				Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MSG_REQUEST_CHANNLE_LOCK calling=" + PlayerService.isCalling);	    
				
		    	// Permissions are checked by the screen when it exists. Otherwise the microphone
		    	// permission, plus both location permissions when GPS is on, are checked directly,
		    	// and all of them must be granted, meaning an empty list of missing ones.
		    	boolean hasAllPermission = false;
		    	if (null != NewWalkieTalkie.instance) {
		    		hasAllPermission = NewWalkieTalkie.instance.checkLockPermissions();
		    	} else {
		    		ArrayList<String> permissions = new ArrayList<String>();
		        	permissions.add(Manifest.permission.RECORD_AUDIO);
		        	if (null != PlayerService.instance && PlayerService.isGpsOn) {
		        		permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
	    		        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
	    			}
		        			    	
		        	String []permissionArray = permissions.toArray(new String[permissions.size()]);			    	
	    	    	hasAllPermission = PermissionUtil.checkPermissions(context, permissionArray).isEmpty();
		    	}
		    	
			    try {	
				    // A lock is requested only with all permissions, no phone call in progress and
				    // a started player. Otherwise nothing is sent, but the message is still
				    // forwarded to the screen.
				    if (hasAllPermission == true && PlayerService.isCalling == false && pttContext.playerIsStarted) 			    	
				    {
			    	    // Bluetooth SCO is started only when the audio manager reports no call and
			    	    // a headset is connected.
			    	    if(!PTTAudioManager.getInstance().isCalling()) {			    	
			    	        if(PTTBTHeadsetManager.getInstance().isHeadsetConnected(context)) {
                                PTTBTHeadsetManager.getInstance().startBluetoothSCO(PTTAudioManager.getInstance().getAudioManager(), context);			    	        
			    	        }
			    	    }
				        
				        // The current location goes with the lock request, with its parts joined
				        // by '|'.
				        String location = PTTLocationManager.getInstance().getCurrentLocationString("|");
				        
			            boolean requestResult = false; 
			    	    // A context whose group channel is connected locks through the group
			    	    // channel instead of the plain channel.
			    	    if (pttContext.getGroupChannel().isGroupChannelConnected()) {
			            	requestResult = pttContext.requestGroupChannelLock(location);
			            } else {
			            	requestResult = pttContext.requestChannelLock(location);
			            }

			            // When the request was sent, arg1 and arg2 are kept as the lock type and
			            // key code, and 130 is re-armed for 3 seconds. A lock event (1122 success
			            // or 1127), or player start or stop, cancels it; otherwise serviceHandler
			            // forces a reconnect.
			            if (requestResult) {
		    	            pttContext.setLockType(msg.arg1);
		    	            pttContext.setLastLockKeyCode(msg.arg2);
			    	    		
			    	        serviceHandler.removeMessages(130);
		    	            serviceHandler.sendEmptyMessageDelayed(130, 3000);				    	        
			            }			            
				    }
			    } catch (Exception e) {
					Logger.error(PTTHttpHandler.class.getSimpleName(), "httpMessageHandler - MSG_REQUEST_CHANNLE_LOCK Exception", e);
				}
			    		    
				break;			
			case PlayerService.MSG_REQUEST_CHANNLE_UNLOCK:
			    Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MSG_REQUEST_CHANNLE_UNLOCK");			
                
			    Bundle unlockData = (Bundle)msg.obj;

				try {											    
					// Unlock is requested only for statuses 1703, 1701, 1708 or 1706; any other
					// status ignores the request.
					int lockStatus = pttContext.getCurrentLockStatus();
				    if (lockStatus == 1703 
					    || lockStatus == 1701
					    || lockStatus == 1708
					    || lockStatus == 1706) 
					{							
						// For 1701 and 1706 the handler thread spins without sleeping until the
						// controller leaves 1701, the player stops, or 1000 ms pass, and only then
						// asks to unlock.
						if (lockStatus == 1701 || lockStatus == 1706) {
							long startTime = System.currentTimeMillis();
							long endTime = System.currentTimeMillis();
							
							// 채널 설정 시간을 1000로 무한정 기다지게 되는 것을 막기 위해.
							while (pttContext.playerIsStarted && pttContext.player != null && pttContext.player.getController() != null &&
								1701 == pttContext.player.getController().getChannelLockStatus() && 1000 >= (endTime - startTime)) {																
								endTime =  System.currentTimeMillis();
							}
						}
						
						boolean requestResult = false;
						if (pttContext.getGroupChannel().isGroupChannelConnected()) {
		            		requestResult = pttContext.requestGroupChannelUnlock();
		            	} else {
		            		requestResult = pttContext.requestChannelUnlock();
		            	}

		            	// Mirrors the lock path: on success it records arg1 and arg2 and arms the
		            	// 3-second unlock timeout 131, which the unlock event for this user
		            	// cancels.
		            	if (requestResult) {
		    	            pttContext.setLockType(msg.arg1);
		    	            pttContext.setLastLockKeyCode(msg.arg2);
			    	    		
			    	        serviceHandler.removeMessages(131);
		    	            serviceHandler.sendEmptyMessageDelayed(131, 3000);		            	    		    				    	        
		            	} 			            
					}
				} catch (Exception e) {
					Logger.error(PTTHttpHandler.class.getSimpleName(), "httpMessageHandler - MSG_REQUEST_CHANNLE_UNLOCK Exception", e);
				}				    
				
				break;
			case PlayerService.MSG_PLAYER_SENDMESSAGE: {
				if (Logger.isDebugEnabled()) {
					Logger.debug(wtConst.TAGS, "MSG_PLAYER_SENDMESSAGE");
				}
				
                // msg.obj must be a Bundle holding senderId, senderName and message. Channel and
                // server names fall back to an empty string.
                Bundle messageData = (Bundle)msg.obj;
                
                String userId= messageData.getString("senderId");
                String userName = messageData.getString("senderName");
                String message = messageData.getString("message");
                String chId = pttContext.getChannelInfo().chId;
                String chName = NewWalkieTalkie.changeChannelNameByCurLang(pttContext.getChannelInfo(), "");
                String serverName = NewWalkieTalkie.changeServerNameByCurLang(pttContext.getServerInfo(),  "");
                String serverAddress = NewWalkieTalkie.getCurrentServerAddress(pttContext.getServerInfo(),  "");
                                
                Logger.debug(wtConst.TAGS, "senderId = " + userId);
                Logger.debug(wtConst.TAGS, "senderName = " + userName);
                Logger.debug(wtConst.TAGS, "message = " + message);
                
                // Sending requires a controller in state 1003. The message is first stored in the
                // chat database with type 1 and a GMT+0 time, then sent. The id and name lose CR,
                // LF and surrounding spaces, while the text is sent unchanged. In any other state
                // a failure toast is shown instead.
                PlayerController controller = (null != pttContext.player) ? pttContext.player.getController() : null;          
                if (null != controller && 1003 == controller.getState()){
	                chatTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
	                Date date = new Date();
	                String strTime = chatTimeFormat.format(date);			
		
	                chatDbHelper.insert(chatDatabase, pttContext.ctxId, 1, strTime, userName, message, serverName, chId, chName, serverAddress, PlayerService.READ_CHAT);
		
	                controller.sendMessageToAll(userId.replace("\r", "").replace("\n", "").trim(), userName.replace("\r", "").replace("\n", "").trim(), message);
                } else {
                	pttContext.showToast(R.string.fail_to_send_message);
                }
                
				break;
			}
			default:
				break;
			}   
			
			// Runs for every request, including unknown codes.
			sendMessageWalkieTalkieHander(msg, false);
		}
	};
		
	/**
	 * Receives the player events registered through initAndStart. forceCheck is set only for
	 * incoming chat (1121), so the screen receives it even when this context is not current; every
	 * event is then offered to the screen's handler.
	 */
	private Handler walkieEventHandler = new Handler() {
		public void handleMessage(Message msg) {	
			boolean forceCheck = false;
			switch(msg.what) {
			case 60000:			    
			    Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_PLAYER_KEEPALIVE_RECEIVED");
                try											    
                {
					// Missing data leaves the id and name empty in the file log. The ack carries
					// the service's location string, or an empty one when the service is gone.
					Bundle data = msg.getData();
					String userId = "";
					String userName = "";
					if (null != data) {
						userId = data.getString("userId");
						userName = data.getString("userName");
					}

					FileLogger.write("IT",
						FileLogger.getClassMethodName(TAG, Thread.currentThread()),
						"KEEPALIVE_RECEIVED", userId, userName);
																
                    if(null != pttContext.player) {
                    	String location = "";
                    	if (null != PlayerService.instance) {
                    		location = PlayerService.instance.getCurrentSendLocationInfo(pttContext);
                    	}
                    	pttContext.player.sendKeepAliveAck(pttContext, location);
                    }
                } 
                catch (Exception e)
                {
                	Logger.error(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_PLAYER_KEEPALIVE_RECEIVED Exception", e);
                }
				
				break;    
			case 1115:
			    Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_TRACK_RECEIVED");
			    try {
					FileLogger.write("IT",
						FileLogger.getClassMethodName(TAG, Thread.currentThread()),
						 "MESSAGE_TRACK_RECEIVED");
					
			    	// An update is sent only when the service exists and returns a non-empty
			    	// location.
			    	if (null != PlayerService.instance) {
			    		String location = PlayerService.instance.getCurrentSendLocationInfo(pttContext);
			    		if (null != location) {		    			
			    		    if (location.length() > 0) {
			    		    	pttContext.player.sendUpdateChannelMessage(pttContext, location);
			    		    }
			    		}
			    	}
			    } catch (Exception e) {
			    	Logger.error(PTTPlayerHandler.class.getSimpleName(), "WTAUDIOCAPTURE_RAW_DATA Exception", e);
				}
			    
			    break;
			case 60001:
			    Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_PLAYER_LEAVED_DUPLICATED_LOGIN");
			    try {
			    	Bundle data = msg.getData();
					String userId = "";
					String userName = "";
					if (null != data) {
						userId = data.getString("userId");
						userName = data.getString("userName");
					}

					FileLogger.write("IT",
						FileLogger.getClassMethodName(TAG, Thread.currentThread()),
						"DUPLICATED_LOGIN", userId, userName);
				
					// The service decides how to react to the same account logging in elsewhere;
					// with no service the event is only logged.
					if (null != PlayerService.instance) {
						PlayerService.instance.duplicatedChannelLogin();
					}
			    } catch (Exception e) {
			    	Logger.error(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_PLAYER_LEAVED_DUPLICATED_LOGIN Exception", e);
			    }
			    
			    break;
			case 1122: {
				Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_LOCKED");				
				
				try { 
					if (null != NewWalkieTalkie.instance) {
						NewWalkieTalkie.instance.checkLockedPermission();
					}
					
					FileLogger.write("IT",
						FileLogger.getClassMethodName(TAG, Thread.currentThread()),
						"MESSAGE ON MODEL2 CHANNEL_LOCKED", "begin");

					// Each string field stays null when it is absent from the event, and a missing
					// audioSampleRate defaults to 8000 Hz.
					Bundle data = msg.getData();
					String success = null;					
					if(data.getCharSequence("success") != null) 
					{
						success = data.getCharSequence("success").toString();
					}
		            	            
		            String lockerId = null;
		            if(data.getCharSequence("lockerId") != null) 
					{
						lockerId = data.getCharSequence("lockerId").toString();
					}
		            
		            String lockerName = null;
		            if(data.getCharSequence("userName") != null)
					{
						lockerName = data.getCharSequence("userName").toString();	
					}
		            
		            String lockedTime = null;
		            if(data.getCharSequence("lockedTime") != null)
					{
						lockedTime = data.getCharSequence("lockedTime").toString();
					}
					            
		            String location = null;
		            if(data.getCharSequence("location") != null)
					{
						location = data.getCharSequence("location").toString();
					}
		            
		            int audioSampleRate = data.getInt("audioSampleRate", 8000);
		            
		            // The allowance for first silence comes from the event but is never below 6000
		            // ms; for example, 3000 becomes 6000 and 9000 stays 9000.
		            delayPeerLockedTimeout = data.getInt("initialLockTimeout", 6000);
		            if(delayPeerLockedTimeout < 6000)
		            	delayPeerLockedTimeout = 6000;
		            
					Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_LOCKED success=" + success + ", lockerId=" + lockerId + ", lockerName=" + lockerName + ", location=" + location);	
					
		            // Only a successful lock changes state; the begin and end file-log lines are
		            // written either way.
		            if("true".equals(success)) {
		            	pttContext.lockerId = lockerId;
		            	pttContext.lockerName = lockerName;
		            	pttContext.lockerLocation = location;
		            	// allZoneLock is true unless a group channel is connected while isALLPlay
		            	// is off.
		            	boolean allZoneLock = !pttContext.getGroupChannel().isGroupChannelConnected() || PlayerService.isALLPlay; 
		            	PlayerService.instance.playerLock(data, pttContext, allZoneLock, lockerId, lockerName);
		            	// The lock has arrived, so the lock-request timeout (130) and any older
		            	// watchdog (132) are cancelled.
		            	serviceHandler.removeMessages(130);
		            	serviceHandler.removeMessages(132);
		            	
		            	// Recording and the silence watchdog apply only when another user holds
		            	// the channel. On a recordable channel the muxer rate is set and recording
		            	// starts through 101 after 500 ms. The watchdog 132 first checks after
		            	// 1000 ms, measuring from the time stored now.
		            	if(!lockerId.equals(pttContext.getServerInfo().userId))		            			            	
		            	{		            		
		            		if(pttContext.getChannelInfo().isRecordable)
		            		{
		                		muxer.setAudioSampleRate(audioSampleRate); // for wave file header
					        	Message recMsg = null;
				                Bundle recData = new Bundle();
				                
				                recData.putString("lockerId", lockerId);
				                recData.putString("lockerName", lockerName);
				                recData.putString("lockedTime", lockedTime);
				                recData.putString("location", location);
				            		            	       
				            	recMsg = Message.obtain();
				            	recMsg.what = 101;
				            	recMsg.setData(recData);
				
				            	serviceHandler.sendMessageDelayed(recMsg, 500);
		            		}		            		
		            		serviceHandler.sendEmptyMessageDelayed(132, 1000);
		            		lastReceiveTime = System.currentTimeMillis();
		            	}
		            	
		            	// Audio focus is requested for any successful lock, own or remote, and is
		            	// given up on unlock or stop.
		            	PTTAudioManager.getInstance().requestAudioFocus();
		    	    	
		    	    	// Talk-time counting starts 1 s later, and only when the channel's tot is
		    	    	// positive. The locker id travels in obj so the counter can tell whether
		    	    	// this user holds the lock.
		    	    	int tot = pttContext.getChannelInfo().tot;
		            	if (tot > 0) {
		            		Message message = Message.obtain();
		            		message.what = 16;
		            		message.obj = lockerId;
		            		serviceHandler.sendMessageDelayed(message, 1000);
		            	}
		            	
		            	// A context whose group channel is connected leaves the lock display to
		            	// the group channel.
		            	if (!pttContext.getGroupChannel().isGroupChannelConnected()) {
		            		if (null != NewWalkieTalkie.instance) {
		                		NewWalkieTalkie.instance.setUILockChannel(pttContext, msg.what, lockerId, lockerName, location);
                            }
		            	}
		            }
		            
		            FileLogger.write("IT",
						FileLogger.getClassMethodName(TAG, Thread.currentThread()),
						"MESSAGE ON MODEL2 CHANNEL_LOCKED", "end");
				} catch (Exception e) {
					Logger.error(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_LOCKED Exception", e);
				}
				
				break;
		    }
			case 1123: {
				Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_UNLOCKED");			
				
				try { 
					FileLogger.write("IT",
						FileLogger.getClassMethodName(TAG, Thread.currentThread()),
						"MESSAGE ON MODEL2 CHANNEL_UNLOCKED", "begin");
					
					// The locker fields take the event's values, so after an unlock they name who
					// released the channel; the location is cleared.
					String lockerId = null;
		            if(msg.getData().getCharSequence("lockerId") != null) 
					{
		            	lockerId = msg.getData().getCharSequence("lockerId").toString();
					}
		            
		            String lockerName = null;
		            if(msg.getData().getCharSequence("userName") != null)
					{
		                lockerName = msg.getData().getCharSequence("userName").toString();	
					}
		            
					Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_UNLOCKED lockerId=" + lockerId + ", lockerName=" + lockerName);													            
		            
		            pttContext.lockerId = lockerId;
	            	pttContext.lockerName = lockerName;		            
	            	pttContext.lockerLocation = "";
	            	
	            	boolean allZoneLock = !pttContext.getGroupChannel().isGroupChannelConnected() || PlayerService.isALLPlay; 
	            	PlayerService.instance.playerUnlock(msg.getData(), pttContext, allZoneLock, lockerId);
	            	
	            	// Remote audio is no longer expected, so the watchdog stops. The unlock
	            	// timeout 131 is cancelled only when this user was the locker.
	            	serviceHandler.removeMessages(132);
	            	
	            	if((null != pttContext.getServerInfo()) && (lockerId.equals(pttContext.getServerInfo().userId))){
	            		serviceHandler.removeMessages(131);
	            	}
	            	
	            	// A remote talker's recording on a recordable channel is finished 500 ms
	            	// later, with the current lockInfo object passed along in obj.
	            	if(null != pttContext.getChannelInfo() && pttContext.getChannelInfo().isRecordable && !lockerId.equals(pttContext.getServerInfo().userId)) {  		            	  	            		
		            	Message recMsg = null;
		            	recMsg = Message.obtain();
		            	recMsg.what = PlayerService.WTAUDIOCAPTURE_RAW_DATA_END;
		            	recMsg.obj = lockInfo;
		           	
		            	serviceHandler.sendMessageDelayed(recMsg, 500);
	            	}
	            	
	            	// Focus is released and talk-time counting is stopped and reset on every
	            	// unlock.
	            	PTTAudioManager.getInstance().abandonAudioFocus();
	            	serviceHandler.removeMessages(16); // tot count end
	            	pttContext.playerTotCounting = 0;
	            	
	            	if(!pttContext.getGroupChannel().isGroupChannelConnected()) {
	            		if (null != NewWalkieTalkie.instance) {
		                    NewWalkieTalkie.instance.setUILockChannel(pttContext, msg.what, lockerId, lockerName, "");                	
                        }	            		
	            	}
	            	
	            	FileLogger.write("IT",
						FileLogger.getClassMethodName(TAG, Thread.currentThread()),
						"MESSAGE ON MODEL2 CHANNEL_UNLOCKED", "end");
				} catch (Exception e) {
					Logger.error(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_UNLOCKED Exception", e);
				}
				
				break;
		    }
			case 1121: {
				Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_MESSAGE");
				
				try {
					PlayerService.instance.playerMessage(msg.getData(), pttContext);

					msg.getData().getString("senderId");
					String senderName = msg.getData().getString("senderName");
					String message = msg.getData().getString("message");
					
					// The badge text is "name : message", and forceCheck makes the screen receive
					// the chat whether or not this context is current.
					IconBadgeManager.updateIconBadgeCount(false, context, senderName + " : " + message);
					forceCheck = true;
				} catch (Exception e) {
					Logger.error(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_MESSAGE Exception", e);
				}
				
				break;
		    }
		    // Timeouts 130 and 132 are cancelled on any response, even a failed one. Only a
		    // success on a connected group channel is passed on, as a copy, to the group lock
		    // handler.
		    case 1127:	{			            
					Bundle data = msg.getData();
					
					String success = null;
					if(data.getCharSequence("success") != null) 
					{
						success = data.getCharSequence("success").toString();		            		
					}		            	
		            
		            // 타임아웃 처리 중지
	            	serviceHandler.removeMessages(130);
	            	serviceHandler.removeMessages(132);          	
					
					Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL4_1_CHANNEL_LOCKED success=" + success + ", groupConnect : " + pttContext.getGroupChannel().isGroupChannelConnected());				
					
		            // GRANT 에 대한 처리를 GC 핸들러로 넘김
		            if ("true".equals(success) && pttContext.getGroupChannel().isGroupChannelConnected()) {	            	
		            	Message recMsg = Message.obtain(msg);
		            	pttContext.getGroupChannel().getLockHandler().sendMessage(recMsg);
		            }
		            
		            break;
		    }
			case 1128: {
		    	String lockerId = null;
				if(msg.getData().getCharSequence("lockerId") != null) 
				{
					lockerId = msg.getData().getCharSequence("lockerId").toString();
				}
				
				String lockerName = null;
				if(msg.getData().getCharSequence("userName") != null)
				{
					lockerName = msg.getData().getCharSequence("userName").toString();	
				}
				
				Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL4_1_CHANNEL_UNLOCKED lockerId=" + lockerId + ", lockerName=" + lockerName);
				Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL4_1_CHANNEL_UNLOCKED userID=" + pttContext.getServerInfo().userId);
				
				// MSG : UNLOCK REQ에 대한 응답을 받으면 타임아웃 처리 중지
				if (null != pttContext.getServerInfo() && lockerId.equals(pttContext.getServerInfo().userId)) {
					serviceHandler.removeMessages(130);
            	    serviceHandler.removeMessages(131);
				}
				
				// GC 핸들러로 넘김
            	Message recMsg = Message.obtain(msg);
            	pttContext.getGroupChannel().getLockHandler().sendMessage(recMsg);
			    			    
			    break;
			}			    
			case 1124: {
				Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_JOINED");
				
				try {
					FileLogger.write("IT",
						FileLogger.getClassMethodName(TAG, Thread.currentThread()),
						"PlayerService.playerJoined(): ", "CHANNEL_JOINED", "begin");
					
					// The service applies the join to the context's member state, logged before
					// and after in the file log.
					PlayerService.instance.playerJoined(msg.getData(), pttContext);

					FileLogger.write("IT",
						FileLogger.getClassMethodName(TAG, Thread.currentThread()),
						"PlayerService.playerJoined(): ", "CHANNEL_JOINED", "end");
				} catch (Exception e) {
					Logger.error(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_JOINED Exception", e);
				}
				
				break;
		    }			    
			case 1125: {
				Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_LEAVED");
				
				try {
					FileLogger.write("IT",
						FileLogger.getClassMethodName(TAG, Thread.currentThread()),
						"PlayerService.playerLeaved(): ", "CHANNEL_LEAVED", "begin");

					PlayerService.instance.playerLeaved(msg.getData(), pttContext);

					FileLogger.write("IT",
						FileLogger.getClassMethodName(TAG, Thread.currentThread()),
						"Playerservice.playerLeaved(): ", "CHANNEL_LEAVED", "end");
					
					// In a group, the leave is also passed to the group channel's inner handler,
					// re-coded as 100.
					if (pttContext.getGroupChannel().isGroupChannelConnected()) {
						Message newMsg = Message.obtain(msg);
						newMsg.what = 100;
						pttContext.getGroupChannel().getInnerHandler().sendMessage(newMsg);
					}
				} catch (Exception e) {
					Logger.error(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_LEAVED Exception", e);
				}
				
				break;
			}
			case 1199: {
				Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CUSTOM_MESSAGE");
				
				try {
					PlayerService.instance.playerCustomMessage(msg.getData(), pttContext);
				} catch (Exception e) {
					Logger.error(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ON_MODEL2_CUSTOM_MESSAGE Exception", e);
				}
			    
			    break;
			}
			case 1105:
				Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_START");
				
				try {         	
					FileLogger.write("IT",
						FileLogger.getClassMethodName(TAG, Thread.currentThread()),
						"MESSAGE_START", "begin");

					// Start clears all locker fields, ends progress and retry, marks the player
					// started and saves that status, and cancels every timeout before the service
					// and the screen are told.
					if (null == lockInfo) {
						lockInfo = new LockInfo();
					}				                				
					pttContext.disconnectedSoundPlayed = false;					
                	pttContext.lockerId = "";
                	pttContext.lockerName = "";
                	pttContext.lockerLocation = "";
                	pttContext.groupLockerId = "";
                	pttContext.groupLockerName = "";
                	pttContext.groupLockerLocation = "";
                	pttContext.hideProgress();
                	pttContext.retryHandlerStop();
                	pttContext.playerIsStarted = true;
                    pttContext.saveLastConnectedStatus();
                    serviceHandler.removeMessages(130);
                    serviceHandler.removeMessages(131);
                    serviceHandler.removeMessages(132);					                    
                    PlayerService.instance.playerStarted(msg.getData(), pttContext);
                    if (null != NewWalkieTalkie.instance) {
                    	NewWalkieTalkie.instance.setUILockChannel(pttContext, msg.what, "", "", "");
                    }
					
					FileLogger.write("IT",
						FileLogger.getClassMethodName(TAG, Thread.currentThread()),
						"MESSAGE_START", "end");
				} catch (Exception e) {
					Logger.error(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_START Exception", e);
				}
				    
				break;
			case 1104:
				Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_STOP");
				
				try {         	
					FileLogger.write("IT",
						FileLogger.getClassMethodName(TAG, Thread.currentThread()),
						"MESSAGE_STOP", "begin");
					                	
					// Stop clears the locker, marks the player stopped, and cancels the timeouts
					// and any recording start (101) that has not run yet.
					pttContext.lockerId = "";
					pttContext.lockerName = "";
					pttContext.lockerLocation = "";
                	pttContext.playerIsStarted = false;
                    pttContext.saveLastConnectedStatus();
                    serviceHandler.removeMessages(130);					                    
                    serviceHandler.removeMessages(131);					                    
                    serviceHandler.removeMessages(132);
                    PlayerService.instance.playerStopted(msg.getData(), pttContext);
                    
                    serviceHandler.removeMessages(101);
				                    
                    // A recording that is still open is finished 500 ms later. The message keeps
                    // the current lockInfo, which is replaced below without affecting it.
                    if(pendingSave) {
                    	Message recMsg = Message.obtain();
		            	recMsg.what = PlayerService.WTAUDIOCAPTURE_RAW_DATA_END;
		            	recMsg.obj = lockInfo;
		           	
		            	serviceHandler.sendMessageDelayed(recMsg, 500);
                    }
                    
                    PTTAudioManager.getInstance().abandonAudioFocus();
	    	    	serviceHandler.removeMessages(16); // tot count end
	    	    	pttContext.playerTotCounting = 0;
	    	    	
	    	    	// A fresh LockInfo is installed for the next session. When lockInfo is null it
	    	    	// stays null here, and 1105 creates one.
	    	    	if(null != lockInfo) {
	    	    		lockInfo = null;
	    	    		lockInfo = new LockInfo();
	    	    	}	    	    		    	    		    	    		    	    		    	    	
	    	    	
	    	    	if (null != NewWalkieTalkie.instance) {
	    	    		NewWalkieTalkie.instance.setUILockChannel(pttContext, msg.what, "", "", "");
	    	    	}
                    
                    FileLogger.write("IT",
						FileLogger.getClassMethodName(TAG, Thread.currentThread()),
						"MESSAGE_STOP", "end");
					
					// The group's inner handler is told only when the group's main handler exists.
					if (pttContext.getGroupChannel().getHandler() != null) {
						pttContext.getGroupChannel().getInnerHandler().sendEmptyMessage(1104);
					}
				} catch (Exception e) {
					Logger.error(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_STOP Exception", e);
				}
				    
				break;
			case 1100:
				Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ERROR");
				try
				{		
					pttContext.hideProgress();
					
					String errCode = msg.getData().getString("errorCode");
					
					FileLogger.write("IT",
						FileLogger.getClassMethodName(TAG, Thread.currentThread()),
						"MESSAGE_ERROR", "begin", errCode);

					Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ERROR - errCode = " + errCode);
					// E0040: show a toast, stop the player with the true flag, then retry.
					if (errCode.equals("E0040"))
					{
						pttContext.showToast(R.string.audio_record_init_error);
						if (null != pttContext.player) {
				    		pttContext.player.stop(true);
				    	}
						pttContext.retryHandlerStart();
					}
					else if (errCode.equals("E0029"))
					{
						// E0029 clears the saved channel password before the retry check below.
						pttContext.setChannelPassword("");
						// a private channel without a password is not retried
						if (!(pttContext.getChannelInfo() != null && pttContext.getChannelInfo().isPrivate && (pttContext.getChannelInfo().passwd == null || pttContext.getChannelInfo().passwd.length() <= 0))) {
							pttContext.retryHandlerStart();
						}
					}
					else if (errCode.equals("E0032"))
					{
					    // E0032 sets a retry wait of 3600000 ms before retrying; every other code
					    // retries with the current wait.
					    pttContext.setCurRetryTime(3600000); // 1시간
					    pttContext.retryHandlerStart();
					}
					else 
					{
						pttContext.retryHandlerStart();
					}			
					
					FileLogger.write("IT",
						FileLogger.getClassMethodName(TAG, Thread.currentThread()),
						"MESSAGE_ERROR", "end", errCode);
				}
				catch (Exception e)
				{
					Logger.error(PTTPlayerHandler.class.getSimpleName(), "MESSAGE_ERROR Exception", e);
				}
				break;
			case PlayerService.WTAUDIOCAPTURE_RAW_DATA: {
				try {
					// Every frame refreshes lastReceiveTime and resets the silence limit to 4000
					// ms, even when nothing is being recorded. So after the first frame the
					// watchdog tolerates 4 s of silence rather than the lock's 6 s or more.
					lastReceiveTime = System.currentTimeMillis();
					delayPeerLockedTimeout = 4000;
					
					// Frames are written only after the 101 handler has set recording, and only
					// while the channel is recordable.
					if (recording) {
            			if (pttContext.getChannelInfo().isRecordable) {
            				writeAudioFrame((byte[])msg.obj);
            			}
            		}
            	} catch (Exception e) {
					Logger.error(PTTPlayerHandler.class.getSimpleName(), "WTAUDIOCAPTURE_RAW_DATA Exception", e);
				}
		        
				break;
			}
			default:
				break;
			}
			
			// Every event reaches this forward, with forceCheck true only for chat.
			sendMessageWalkieTalkieHander(msg, forceCheck);
		}
		
	};

	/**
	 * Runs the timers and recording steps posted from the other two handlers. Only the talk-time
	 * tick (16) and recording end forward to the screen.
	 */
	public Handler serviceHandler = new Handler() {
		public void handleMessage(Message msg) {
			Logger.debug(PTTPlayerHandler.class.getSimpleName(), "serviceHandler handleMessage msg=" + msg);
			switch (msg.what) {		
			// Ticks once per second. With tot 30, ticks 1 to 30 re-post themselves and tick 31
			// reaches tot + 1 and stops. If this user is the locker, a beep plays and an unlock is
			// requested.
			case 16:
				try {
					pttContext.playerTotCounting++;
					String lockerId = (String)msg.obj;
					
					if (pttContext.playerTotCounting >= pttContext.getChannelInfo().tot + 1) {
						this.removeMessages(16); // 이전꺼 리무브
						if(lockerId != null && lockerId.equals(pttContext.getServerInfo().userId)) 
						{
							PTTBeepManager.getInstance().play(PTTBeepManager.BEEP_TYPE.tot_end_song, true, null);

							// The unlock is requested on a background thread after 100 ms, and a
							// request that is sent re-arms the 3-second unlock timeout.
							new Thread(new Runnable() {
								public void run() {
									android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

									try {
										Thread.sleep(100);
										
										if (pttContext.requestChannelUnlock()) {
											serviceHandler.removeMessages(131);
											serviceHandler.sendEmptyMessageDelayed(131, 3000);
										}
										
									} catch (Exception e) {
										Logger.error(wtConst.TAGS, "BluetoothGattManager Exception", e);
									}
								}
							}).start();								
													
						} 
					} else if (pttContext.playerTotCounting < pttContext.getChannelInfo().tot + 1) { // 타이머 다시 설정
					    sendMessageDelayed(Message.obtain(msg), 1000);
					}
					
					// Every tick is forwarded so the screen can show the count.
					sendMessageWalkieTalkieHander(msg, false);
				} catch (Exception e) {
					Logger.error(PTTPlayerHandler.class.getSimpleName(), "TOT_COUNTING Exception", e);
				}
			    
			    break;
			// Fires when no lock answer came within 3 s. Only a started player is stopped, with a
			// long toast, and retry is restarted from a stopped state.
			case 130:
				Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MSG_REQUEST_LOCK_TIMEOUT pttContext.playerIsStarted=" + pttContext.playerIsStarted);
				try {       	
					FileLogger.write("IT",
						FileLogger.getClassMethodName(TAG, Thread.currentThread()),
						"requestLockTimeout", "begin");

					if (pttContext.playerIsStarted) {
				    	pttContext.showToast(R.string.alert_reconnect, Toast.LENGTH_LONG);
				    	pttContext.requestPlayerStop();
				        pttContext.retryHandlerStop();
				        pttContext.retryHandlerStart();		        
				    }
					
					FileLogger.write("IT",
						FileLogger.getClassMethodName(TAG, Thread.currentThread()),
						"requestLockTimeout", "end");
				} catch (Exception e) {
					Logger.error(PTTPlayerHandler.class.getSimpleName(), "MSG_REQUEST_LOCK_TIMEOUT Exception", e);
				}
				    
				break;
			// Same as 130, but for a missing unlock answer.
			case 131:
				Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MSG_REQUEST_UNLOCK_TIMEOUT pttContext.playerIsStarted=" + pttContext.playerIsStarted);
				try {
					FileLogger.write("IT",
						FileLogger.getClassMethodName(TAG, Thread.currentThread()),
						"requestUnLockTimeout", "begin");

				    if (pttContext.playerIsStarted) {
				    	pttContext.showToast(R.string.alert_reconnect, Toast.LENGTH_LONG);
				    	pttContext.requestPlayerStop();
				        pttContext.retryHandlerStop();
				        pttContext.retryHandlerStart();
				    }	
					
					FileLogger.write("IT",
						FileLogger.getClassMethodName(TAG, Thread.currentThread()),
						"requestUnLockTimeout", "end");
				} catch (Exception e) {
					Logger.error(PTTPlayerHandler.class.getSimpleName(), "MSG_REQUEST_LOCK_TIMEOUT Exception", e);
				}
				
				break;
			// Watchdog: while the player is started it reconnects once silence reaches
			// delayPeerLockedTimeout, and otherwise checks again in 1 s. With 6000 and no frames,
			// the check near 6000 ms triggers. A frame at 2500 ms moves the limit to 4000 from
			// 2500, so the first check at or after 6500, about 7000, triggers.
			case 132:
				Logger.debug(PTTPlayerHandler.class.getSimpleName(), "MSG_PEER_LOCKED_RECEIVE_DATA_TIMEOUT pttContext.playerIsStarted=" + pttContext.playerIsStarted + ", timeout=" + (System.currentTimeMillis() - lastReceiveTime) + ", delayTime : " + delayPeerLockedTimeout);
				try {
					FileLogger.write("IT",
						FileLogger.getClassMethodName(TAG, Thread.currentThread()),
						"receiveDataTimeout", "begin", "started=" + pttContext.playerIsStarted, "timeout=" + (System.currentTimeMillis() - lastReceiveTime) + ", delayPeerLockedTimeout : " + delayPeerLockedTimeout);

					if (pttContext.playerIsStarted) {						
						if (delayPeerLockedTimeout <= (System.currentTimeMillis() - lastReceiveTime)) {						
							serviceHandler.removeMessages(132);
							delayPeerLockedTimeout = 4000;
							pttContext.showToast(R.string.alert_reconnect, Toast.LENGTH_LONG);					
							pttContext.requestPlayerStop();
							pttContext.retryHandlerStop();
							pttContext.retryHandlerStart();
						} else {
							serviceHandler.sendEmptyMessageDelayed(132, 1000);
						}
					}					
					
					FileLogger.write("IT",
						FileLogger.getClassMethodName(TAG, Thread.currentThread()),
						"receiveDataTimeout", "end");
				} catch (Exception e) {
					Logger.error(PTTPlayerHandler.class.getSimpleName(), "MSG_PEER_LOCKED_RECEIVE_DATA_TIMEOUT Exception", e);
				}
				    
				break;
			// Starts a recording: it sets both flags, derives the file path from the current GMT+0
			// time, and snapshots the server and channel info into lockInfo.
			case 101:
			    Logger.debug(PTTPlayerHandler.class.getSimpleName(), "CAN_WRITE_TRACK");
				
			    try {
			    	Bundle data = msg.getData();
			            				
					String lockerId = data.getString("lockerId");
					String lockerName = data.getString("lockerName");
					String lockedTime = data.getString("lockedTime");
					String location = data.getString("location");
	            	
	            	recording = true;
	            	
                    pendingSave = true;                   	
                    
                    logTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));  
                    Date date = new Date();
                    String fileTime =logTimeFormat.format(date);	                    
                    // Splitting the log time on spaces gives the date, time and zone. The date
                    // names a dot-prefixed folder, and the time, with ':' turned into '_', names
                    // the file; for example, time 13:05:09.250 gives 13_05_09.250.wav.
                    String path = "/." + fileTime.split(" ")[0];	            
                    String title = fileTime.split(" ")[1];
                    title = title.replaceAll(":", "_");
                    String folderName = PlayerService.storage_path + path;
                    String fileName = folderName + "/" + title + ".wav";			
                
                    // byteCount restarts at zero for each file; a failed clone leaves the previous
                    // snapshot in place.
                    lockInfo.byteCount = 0;
                    try {
						lockInfo.serverInfo = pttContext.getServerInfo().clone();
					} catch (CloneNotSupportedException e) {						
						e.printStackTrace();
					}
                    try {
						lockInfo.channelInfo = pttContext.getChannelInfo().clone();
					} catch (CloneNotSupportedException e) {						
						e.printStackTrace();
					}
					lockInfo.filePath = fileName;
					lockInfo.folderPath = folderName;
                    lockInfo.location = location;
                    lockInfo.lockerName = lockerName;
                    lockInfo.lockerId = lockerId;
	            	
		            // A missing or empty lockedTime falls back to the file time. Otherwise it is
		            // parsed as day/month/year in GMT+0 and reformatted to the log layout, using
		            // the current time if parsing fails.
		            if(lockedTime == null || lockedTime.length() == 0) 
		            {
		            	lockInfo.lockedTime = fileTime;		            	
		            }
		            else {
		            	
		                lockedTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		                Date sourceTime = null;
		                try 
		                {
		                	sourceTime = lockedTimeFormat.parse(lockedTime);
		                } 		            
		                catch (ParseException e) 
		                {
		                	e.printStackTrace();
		                	sourceTime = new Date();
		                }		            	
		            	lockInfo.lockedTime = logTimeFormat.format(sourceTime);
		            }		                   
			    } catch (Exception e) {
			    	Logger.error(PTTPlayerHandler.class.getSimpleName(), "CAN_WRITE_TRACK Exception", e);
				}
			            
			    break;
			// obj carries the LockInfo chosen when the message was queued, which may no longer be
			// the current field.
			case PlayerService.WTAUDIOCAPTURE_RAW_DATA_END: {
				Logger.debug(PTTPlayerHandler.class.getSimpleName(), "WTAUDIOCAPTURE_RAW_DATA_END");				
				
				try {
		            LockInfo lockInfo = (LockInfo) msg.obj;
		            
		            int value = PTTAudioManager.getInstance().loadAudioVolume();
		    		boolean ringerModeNormal = PTTAudioManager.getInstance().isRingerModeNormal();
		    		
		    		// Type 0 when the volume is non-zero, the ringer mode is normal and the
		    		// controller is not muted; every other case stores type 2, after which the
		    		// unread badge count is recomputed across all channels.
		    		int recordType = (value != 0 && ringerModeNormal && !pttContext.player.getController().isMuted()) ? 0 : 2;
				    finishRecording(recordType, lockInfo);
				    
				    if (recordType == 2) {
				        PlayerService.pttBadge = pttDbHelper.getBadgeCountOnAllChannel(pttDbHelper.getReadableDatabase());
				    }
				    
				    IconBadgeManager.updateIconBadgeCount(false, context, "");
	            	
				    sendMessageWalkieTalkieHander(msg, true); // 백그라운드에서도 UI에는 들어오게.			    
				} catch (Exception e) {
					Logger.error(PTTPlayerHandler.class.getSimpleName(), "WTAUDIOCAPTURE_RAW_DATA_END Exception", e);
				}
			}
			    
			    break;
			default:
				break;
			}   
		}
		
	};
	
	/**
	 * Record of one recording; its fields feed the muxer paths and the database row in
	 * finishRecording. The default objects give finishRecording server and channel objects to read
	 * even if 101 never filled this instance.
	 */
	class LockInfo {
		public ServerInfoPacket serverInfo = new ServerInfoPacket();
		public ChannelInfoPacket channelInfo = new ChannelInfoPacket();
		public String lockerId = "";
		public String lockerName = "";
		public String lockedTime = "";
		public String folderPath = "";
		public String filePath = "";	
		public String location = "";	
		/**
		 * Raw audio bytes of the current file, summed by writeAudioFrame and set to zero by the
		 * 101 handler.
		 */
		public int byteCount = 0;		
	}
}
