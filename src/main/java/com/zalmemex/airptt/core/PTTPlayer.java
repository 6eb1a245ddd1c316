/*
 * Wraps a media PlayerController for a push-to-talk channel. initAndStart configures and connects
 * it on a background thread, and stop tears it down on another. Controller callbacks become
 * android.os.Message objects, each with a numeric what code and a Bundle, and are posted to the
 * Handler given to initAndStart or to the group channel's handlers on PTTContext. Most request
 * methods trim ids and names and forward join, leave, lock, unlock, group call and custom-message
 * requests to the same controller, and their results come back through the listeners. Lock state,
 * the join session id and the starting and stopping flags are shared by the request methods, the
 * listeners and both worker threads.
 */
package com.zalmemex.airptt.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.audio.PTTBeepManager;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.location.PTTLocationManager;
import com.zalmemex.airptt.packet.AuthPacket;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.util.CommonUtil;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.airptt.util.FileUtil;
import com.zalmemex.airptt.util.ssl.PTTSSLProtocolSocketFactory;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.media.core.AudioInfo;
import com.zalmemex.tblock.media.core.PlayerControllerFactory;
import com.zalmemex.tblock.media.core.Statistics;
import com.zalmemex.tblock.media.core.VideoInfo;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.core.listener.OnChannelJoinedListener;
import com.zalmemex.tblock.poa.core.listener.OnChannelLeavedByDuplicatedLoginListener;
import com.zalmemex.tblock.poa.core.listener.OnChannelLeavedListener;
import com.zalmemex.tblock.poa.core.listener.OnChannelLockedListener;
import com.zalmemex.tblock.poa.core.listener.OnChannelUnlockedListener;
import com.zalmemex.tblock.poa.core.listener.OnCustomMessageReceivedListener;
import com.zalmemex.tblock.poa.core.listener.OnErrorListener;
import com.zalmemex.tblock.poa.core.listener.OnGroupListener;
import com.zalmemex.tblock.poa.core.listener.OnGroupLockListener;
import com.zalmemex.tblock.poa.core.listener.OnKeepAliveReceivedListener;
import com.zalmemex.tblock.poa.core.listener.OnMessageReceivedListener;
import com.zalmemex.tblock.poa.core.listener.OnStartedListener;
import com.zalmemex.tblock.poa.core.listener.OnStoppedListener;
import com.zalmemex.tblock.poa.core.listener.OnTrackDataReceivedListener;
import com.zalmemex.tblock.poa.core.listener.OnTrackDataRenderedListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.net.ssl.SSLContext;

import jp.co.nesic.skytransceiver2.R;

public class PTTPlayer {
	/**
	 * Source of server, channel, user and group channel data. checkPttInfo needs this reference
	 * and its server info, channel info and stream config to be non-null before most callbacks are
	 * forwarded.
	 */
	PTTContext pttContext;
	/**
	 * Target for most callback messages. It is set by initAndStart and stays null until then, and
	 * while it is null the listeners build their messages but drop them.
	 */
	Handler messageHandler = null;
	/**
	 * Created lazily by getOrCreateController and kept across restarts unless stop runs with true.
	 * Every request method does nothing while this is null.
	 */
	PlayerController playerController = null;
	/**
	 * Set by initAndStart. Read for the URL, audio and keep-alive settings and for the auth token,
	 * and compared against the joining user id to tell this device's own join from other users'
	 * joins.
	 */
	NewWalkieTalkie.PlayerInitInfo playerInitInfo = null;
	private static final String LOG_TAG = "PTTPlayer";
	
	/**
	 * Command codes that the send methods below pass as the first argument of sendCustomMessage.
	 * They can be compared with the commandCode byte that message 1199 delivers for incoming
	 * custom messages.
	 */
	public static final byte CMD_PLAYERS_INFO = (byte)0xE0;
	public static final byte CMD_PLAYERS_INFO_2 = (byte)0xE1;  						//オプション用プレイヤー情報通知
	public static final byte CMD_REQ_PLAYERS_INFO_2 = (byte)0xC4;  					//プレイヤー情報要求
	public static final byte CMD_PLAYERS_INFO_UPDATE = (byte)0xA1;						//オプション用プレイヤー情報
	public static final byte CMD_START_CHANNEL = (byte)0xC0;
	public static final byte CMD_UPDATE_CHANNEL = (byte)0xC1;
	public static final byte CMD_CUSTOM_MESSAGE_CHANNEL_IN_ALL_USER = (byte)0xA0;
	public static final byte CMD_CUSTOM_MESSAGE_CHANNEL_IN_USER = (byte)0xE2;
	
    public static final byte CMD_CALL_FUNCTION = (byte)0xC2;
	
	/**
	 * Bundle key under which both the channel lock message 1122 and the group lock message 1127
	 * carry the lock timeout reported with the lock.
	 */
	public static final String BUNDLE_KEY_INITIAL_LOCK_TIMEOUT = "initialLockTimeout";

	/**
	 * Name of the current lock holder. The lock callbacks set it and the unlock callbacks empty
	 * it. The stop callback leaves it unchanged.
	 */
	String lockerName = "";
	/**
	 * Backing value for isLocked. It is set to true on a channel lock or on a group lock,
	 * including a failed group lock. It is set to false on either unlock callback and on the stop
	 * callback.
	 */
	boolean locked = false;
	/**
	 * Session id the server reported for this user's own join, with zero meaning none. It is reset
	 * to zero on start, on stop, on each join request and after each leave request.
	 */
	int joinSessionId = 0;
	/**
	 * Set to true by requestChannelLock and requestEmergencyLock. It is cleared by the lock
	 * callbacks, by requestChannelUnlock and by each start path. While it is true, onChannelLocked
	 * does not release a lock that is reported as this user's own.
	 */
	boolean lockPending = false;
    /**
     * Untrimmed sender id and name from the last lock request. onChannelLocked reuses them when it
     * releases a lock that was not requested.
     */
    String lastSenderId = "";
    String lastSenderName = "";
    /**
     * These flags are set only inside the worker threads of initAndStart and stop. The stop worker
     * skips teardown while either flag is true, and OnInvited passes stopping to the group channel
     * handler.
     */
    boolean starting = false;
    boolean stopping = false;
    Context context;
    
    /**
     * コンストラクタ
     */
    public PTTPlayer(Context context, PTTContext pttContext) {
    	this.context = context;
        this.pttContext = pttContext;
    }

    /**
     * 不要な取り込み物を除去
     *
     * @param value 対象文字列
     * @return 不要物を除いた文字列
     */
    private String trimLine(String value) {
        // Removes every CR and LF anywhere in the value, not only at the ends, and then trims. For
        // example "a\r\nb " becomes "ab". A null value throws NullPointerException.
        String ret = value.replace("\r", "");
        ret = ret.replace("\n", "");
        ret = ret.trim();
        return ret;
    }

    /**
     * メッセージ受信リスナー
     */
    private OnMessageReceivedListener messageReceivedListener = new OnMessageReceivedListener() {
        @Override
        public void onMessageReceived(String senderId, String senderName,
                                      String message) {

            if (Logger.isDebugEnabled()) {
                Logger.debug(wtConst.TAGS, "onMessageReceivedListener");
            }

            // Posts code 1121 with the sender id, sender name and message text. The message is
            // dropped if no handler has been set yet.
            Message msg = Message.obtain();
            msg.what = 1121;
            Bundle bundle = new Bundle();
            bundle.putString("senderId", senderId);
            bundle.putString("senderName", senderName);
            bundle.putString("message", message);
            msg.setData(bundle);
            if (messageHandler != null) {
                messageHandler.sendMessage(msg);
            }
        }
    };
    /**
     * トラックデータレンダリングリスナー
     */
    private OnTrackDataRenderedListener trackDataRenderedListener = new OnTrackDataRenderedListener() {
        @Override
        public void onTrackDataRendered(int trackType, int trackIndex, byte[] data,
                                        int offset, int dataLength, long timestamp) {
            // This shorter overload ignores its data. Only the overload that carries originType
            // forwards rendered frames.
            return;
        }

        @Override
        public void onTrackDataRendered(int trackType,
                                        int trackIndex,
                                        byte[] data,
                                        int offset,
                                        int dataLength,
                                        long timestamp,
                                        int originType) {

            // The message is built first and then routed by originType. A value of 1 goes to
            // messageHandler, 2 goes to the group channel's lock handler, and any other value is
            // dropped, so each frame reaches at most one handler.
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            msg.what = PlayerService.WTAUDIOCAPTURE_RAW_DATA;
            bundle.putInt("trackType", trackType);
            bundle.putInt("offset", offset);
            bundle.putInt("dataLength", dataLength);
            bundle.putLong("timeStamp", timestamp);
            bundle.putInt("originType", originType);
            msg.setData(bundle);
            // データ本体はBundleではなくobjで渡す
            msg.obj = data;

            if (originType == 1) {
                if (messageHandler == null) {
                    return;
                }
                messageHandler.sendMessage(msg);
            } else if (originType == 2) {
                // Each link in the chain is checked in turn, so a missing context, group channel
                // or lock handler drops the frame instead of throwing.
                if (pttContext != null) {
                	if(pttContext.getGroupChannel() != null) {
                		if(pttContext.getGroupChannel().getLockHandler() != null) {
                			pttContext.getGroupChannel().getLockHandler().sendMessage(msg);
                		}
                		
                	}
                }
            }
        }
    };
    /**
     * 停止リスナー
     */
    private OnStoppedListener stoppedListener = new OnStoppedListener() {
        @Override
        public void onStopped() {
            if (Logger.isDebugEnabled()) {
                Logger.debug(PTTPlayer.class.getSimpleName(), "onStopped");
            }
            // Clears the lock flag and the join session id before posting 1104, so the next start
            // begins with no lock and no session. lockerName is left unchanged.
            Message msg = Message.obtain();
            msg.what = 1104;
            locked = false;
            FileLogger.write("PL", "OnStoppedListener", playerController.getDataSourceUri());
            joinSessionId = 0;
            if (messageHandler != null) {
                messageHandler.sendMessage(msg);
            }
        }
    };

    /**
     * エラーリスナー
     */
    private OnErrorListener errorListener = new OnErrorListener() {
        @Override
        public void onError(final String errorCode, final String message) {
            if (Logger.isDebugEnabled()) {
                String tagString = PTTPlayer.class.getSimpleName();
                StringBuffer strb = new StringBuffer();
                strb.append("OnErrorListener errorCode=");
                strb.append(errorCode);
                strb.append(" : message=");
                strb.append(message);
                Logger.debug(tagString, strb.toString());
            }

            // Posts 1100 with the error code and message. Unlike most callbacks, this one does not
            // check checkPttInfo and does not stop the player.
            Message msg = Message.obtain();
            msg.what = 1100;
            Bundle bundle = new Bundle();
            bundle.putString("errorCode", errorCode);
            bundle.putString("message", message);
            msg.setData(bundle);
            FileLogger.write("PL", "OnErrorListener", playerController.getDataSourceUri(), errorCode);

            if (messageHandler != null) {
                messageHandler.sendMessage(msg);
            }
        }
    };

    /**
     * チャンネルオプションのチェック
     * @return boolean
     */
    private boolean checkPttInfo() {
    	// Returns true only when pttContext, its server info, its channel info and its stream
    	// config are all present. The callbacks that use this check call stop() when it returns
    	// false.
    	if (pttContext != null &&
                pttContext.getServerInfo() != null &&
                pttContext.getChannelInfo() != null &&
                pttContext.getStmConfig() != null) {
    		return true;
    	} else {
    		return false;
    	}
    }

    /**
     * {@link PlayerController}開始リスナー
     */
    private OnStartedListener startedListener = new OnStartedListener() {
        @Override
        public void onStarted(long startTime, long baseTime, long duration, VideoInfo videoInfo,
                              AudioInfo audioInfo) {
            if (Logger.isDebugEnabled()) {
                Logger.debug(PTTPlayer.class.getSimpleName(), "onStarted");
            }

            // When the context is valid, posts 1105 and resets joinSessionId so that the next own
            // join records a fresh id. Otherwise the player is stopped and no message is posted.
            boolean isValid = checkPttInfo();
            if (isValid) {
                Message msg = Message.obtain();
                msg.what = 1105;

                FileLogger.write("PL", "OnStartedListener", playerController.getDataSourceUri());
                joinSessionId = 0;

                if (messageHandler != null) {
                    messageHandler.sendMessage(msg);
                }
            } else {
            	FileLogger.write("PL", "OnStartedListener","checkPTTInfo= false", playerController.getDataSourceUri());
            	stop();
            }
        }
    };


    /**
     * チャンネル参加リスナー
     */
    private OnChannelJoinedListener channelJoinedListener = new OnChannelJoinedListener() {

        @Override
        public void onChannelJoined(String userId, String userName, int curJoinedClientNum, int joinSessionID) {
            Logger.debug(PTTPlayer.class.getSimpleName(),
	             "onChannelJoined, userId : " + userId
	                     + ", userName : " + userName
	                     + ", userCount : " + curJoinedClientNum
	                     + ", joinSessionId : " + joinSessionID);
            
            // With a valid context every join posts 1124 with the user id, user name and current
            // user count, including joins by other users. The block below runs only when the
            // joining id equals this device's server user id.
            boolean isValid = checkPttInfo();
            if (isValid) {
            	Message msg = Message.obtain();
            	msg.what = 1124;
            	Bundle bundle = new Bundle();
            	bundle.putCharSequence("userId", userId);
            	bundle.putCharSequence("userName", userName);
            	bundle.putInt("userCount", curJoinedClientNum);
            	msg.setData(bundle);

            	// Keeps the first session id seen after a reset. Later own joins leave it
            	// unchanged until start, stop, a join request or a leave request sets it back to
            	// zero.
            	if(playerInitInfo.curServer.userId.equals(userId)) {
            		if (joinSessionId == 0) {
            			joinSessionId = joinSessionID;
            		}

            		//update自動ログイン
            		if (PlayerService.instance != null) {
            			PlayerService.updateAutoLoginFlag(context);
            		}
            		FileLogger.write("PL", "OnChannelJoined()", "JoinedChannel", "getGroupChannelUserID : " + pttContext.getGroupChannel().getGroupChannelUserID());
            		// Announces this player to the channel right after its own join, using the
            		// payload built by sendPlayerInfo2.
            		sendPlayerInfo2(pttContext);
            		// Custom sounds are stored under external storage when it is mounted, and
            		// otherwise under the app's files directory. Each channel id has its own
            		// folder below the root and custom-sound folder names.
            		File basePath = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                                Environment.getExternalStorageDirectory(): PTTPlayer.this.context.getFilesDir();
            		String customSoundPath = basePath.toString()
                            + "/" + wtConst.ROOT_DIRECT_NAME
                            + "/" + wtConst.DEFAULT_CUSTOM_SOUND_FOLDER_NAME
                            + "/"  + pttContext.getChannelInfo().chId;

            		// With the custom-sound option on, a missing folder causes every entry in the
            		// channel's sound map to be requested. An existing folder is compared file by
            		// file against the map's hashes.
            		if (pttContext != null && pttContext.getCompanyPropertyBoolean("option.ptt.custom.sound.enable", false)) {
            			boolean existCustomSoundPath = FileUtil.isExist(customSoundPath);
            			if (!existCustomSoundPath) {
            				pttContext.requestFile(pttContext.getChannelInfo().getOptionCustomSoundMap());
            			} else {
            				if (!pttContext.getChannelInfo().getOptionCustomSoundMap().isEmpty()) {
            					ArrayList<String> list = FileUtil.getList(customSoundPath);
            					HashMap<String, String> updateList  = pttContext.getChannelInfo().getOptionCustomSoundMap();
                    			for (String name : list) {
                                    // File names are read as prefix_hash.ext. For
                                    // "ptt-locked_ab12.wav" the prefix is "ptt-locked" and the
                                    // hash is "ab12". Names without an underscore are skipped.
                                    String[] strArray = name.split("_");
                                    if (strArray.length > 1) {
                                    	String[] secondHashCode = strArray[1].split("\\.");
                                    	String hashCode = secondHashCode[0];
                                    	// The same rule applies to each of the three sound kinds.
                                    	// A server hash that differs from the local one keeps the
                                    	// entry queued and deletes the local file. A matching or
                                    	// absent server hash removes the entry from the queue.
                                    	if (strArray[0].equals("ptt-locked")) {
                                    		String serverHashCode = pttContext.getChannelInfo().getOptionCustomSoundMap().get("FT_CustomPttNotiSound-Locked");
                                    		if (serverHashCode != null && !serverHashCode.equals(hashCode)) {
                                    			updateList.put("FT_CustomPttNotiSound-Locked", serverHashCode);
                                    			String deleteFilePath = customSoundPath +"/"+ name;
                                    			FileUtil.deleteFile(deleteFilePath);
                                                FileLogger.write("PL", "OnChannelJoined()", "onChannelJoined", "deleteFilePath : "+deleteFilePath);
                                    		} else {
                                    			updateList.remove("FT_CustomPttNotiSound-Locked");
                                    		}
                                    	}  else if (strArray[0].equals("ptt-unlocked")) {
                                    		String serverHashCode = pttContext.getChannelInfo().getOptionCustomSoundMap().get("FT_CustomPttNotiSound-Unlocked");
                                    		if (serverHashCode != null && !serverHashCode.equals(hashCode)) {
                                    			updateList.put("FT_CustomPttNotiSound-Unlocked", serverHashCode);
                                    			String deleteFilePath =customSoundPath +"/"+ name;
                                    			FileUtil.deleteFile(deleteFilePath);
                                                FileLogger.write("PL", "OnChannelJoined()", "onChannelJoined", "deleteFilePath : "+deleteFilePath);
                                    		} else {
                                    			updateList.remove("FT_CustomPttNotiSound-Unlocked");
                                    		}
                                    	}  else if (strArray[0].equals("ptt-lockedbyother")) {
                                    		String serverHashCode = pttContext.getChannelInfo().getOptionCustomSoundMap().get("FT_CustomPttNotiSound-LockedByOther");
                                    		if (serverHashCode != null && !serverHashCode.equals(hashCode)) {
                                    			updateList.put("FT_CustomPttNotiSound-LockedByOther", serverHashCode);
                                    			String deleteFilePath = customSoundPath +"/"+ name;
                                    			FileUtil.deleteFile(deleteFilePath);
                                                FileLogger.write("PL", "OnChannelJoined()", "onChannelJoined", "deleteFilePath : "+deleteFilePath);
                                    		} else {
                                    			updateList.remove("FT_CustomPttNotiSound-LockedByOther");
                                    		}
                                    	}
                                    }
                    			}
                    			// An empty queue means every local file matched, so initLockBeep
                    			// loads from them. Otherwise only the entries still queued are
                    			// requested through requestFile.
                    			if (updateList.isEmpty()) {
                    				if (PTTBeepManager.getInstance() != null) {
                    					PTTBeepManager.getInstance().initLockBeep(pttContext);
                    				}
	        					} else {
	        						pttContext.requestFile(updateList);
	        					}
            				} else {
	            				// An empty server map means the channel has no custom sounds, so
	            				// any existing folder is emptied and initBeep is used instead of
	            				// initLockBeep.
	            				boolean existPath = FileUtil.isExist(customSoundPath);
		                		if (existPath) {
		                			FileUtil.deleteAllFile(customSoundPath);
		                		}
            					if (PTTBeepManager.getInstance() != null) {
            					PTTBeepManager.getInstance().initBeep(pttContext);
            					}
            				}
            			}
            		} else {
            			// With the option off, leftover custom sounds are deleted and initBeep is
            			// called, whether or not the folder existed.
            			boolean existCustomSoundPath = FileUtil.isExist(customSoundPath);
                		if (existCustomSoundPath) {
                			FileUtil.deleteAllFile(customSoundPath);
                		}
            			if (PTTBeepManager.getInstance() != null) {
            				PTTBeepManager.getInstance().initBeep(pttContext);
            			}
            		}
            	}
            	FileLogger.write("PL", "OnChannelJoined()", "joined", playerController.getDataSourceUri(), userId, curJoinedClientNum + "");
            	if (messageHandler != null) {
            		messageHandler.sendMessage(msg);
            	}
            } else {
            	// An invalid context stops the player and posts nothing, for own joins and other
            	// users' joins alike.
            	FileLogger.write("PL", "OnChannelJoined()", "joined ", "checkPTTInfo false");
            	stop();
            }
        }
    };

    /**
     * チャンネル退出リスナー
     */
    private OnChannelLeavedListener channelLeavedListener = new OnChannelLeavedListener() {
        @Override
        public void onChannelLeaved(String userId, String userName, int curJoinedClientNum, int joinSessionID) {
            Logger.debug(PTTPlayer.class.getSimpleName(),
                         "onChannelLeaved, userId : " + userId
                                 + ", userName : " + userName
                                 + ", userCount : " + curJoinedClientNum
                                 + ", joinSessionID : " + joinSessionID);

            // Posts 1125 with the leaving user and the remaining user count. Unlike joins, leaves
            // get no per-user handling here.
            boolean isValid = checkPttInfo();
            if (isValid) {
                Message msg = Message.obtain();
                msg.what = 1125;
                Bundle bundle = new Bundle();
                bundle.putCharSequence("userId", userId);
                bundle.putCharSequence("userName", userName);
                bundle.putInt("userCount", curJoinedClientNum);
                msg.setData(bundle);

                FileLogger.write("PL", "OnChannelLeaved()", "leaved", playerController.getDataSourceUri(), userId, curJoinedClientNum + "");
                if (messageHandler != null) {
                    messageHandler.sendMessage(msg);
                }
            } else {
            	FileLogger.write("PL", "OnChannelLeaved()", "leaved", "checkPTTInfo false");
            	stop();
            }
        }
    };
    
    /**
     * ロックリスナー
     */
    private OnChannelLockedListener channelLockedListener = new OnChannelLockedListener() {

        // This overload does nothing. All channel lock handling is in the overload that also
        // receives initialLockTimeout.
        @Override
        public void onChannelLocked(String lockerId, String userName, String location, String lockedTime, boolean success, VideoInfo videoInfo, AudioInfo audioInfo) {
        }

        @Override
        public void onChannelLocked(String lockeId, String lockedUserName, String lockInfo, String lockTime, boolean isMine, VideoInfo videoInfo, AudioInfo audioInfo, int iFrameTOTSec, int serverType, String sdp, boolean dirctGroup, int initialLockTimeout) {
            if (Logger.isDebugEnabled()) {
                Logger.debug(PTTPlayer.class.getSimpleName(), "onChannelLocked");
            }
            
            boolean isValid = checkPttInfo();
            if (isValid) {
            	// A lock reported as this user's own (isMine set and the id matching the
            	// controller's user id) while no request is pending is released at once, using the
            	// last sender's id and name. Locker names that start with '*' are exempt.
            	if(isMine && !lockPending && lockeId.equals(playerController.getUserId()) && lockedUserName.charAt(0) != '*') {
            		FileLogger.write("PL", "onChannelLocked()", "unlock", "duplicate", playerController.getDataSourceUri(), "userId=" + lockeId, "lastSenderId=" + lastSenderId);
            		playerController.requestChannelUnlock(lastSenderId, lastSenderName);
            	}
            	Message msg = Message.obtain();
            	msg.what = 1122;
            	Bundle bundle = new Bundle();
            	// The success value carries isMine as the text "true" or "false", not as a
            	// boolean. audioInfo is dereferenced directly for its sample rate.
            	bundle.putCharSequence("success", isMine ? "true" : "false");
            	bundle.putCharSequence("lockerId", lockeId);
            	bundle.putCharSequence("userName", lockedUserName);
            	bundle.putCharSequence("location", lockInfo);
            	bundle.putCharSequence("lockedTime", lockTime);
            	bundle.putInt("audioSampleRate", audioInfo.sampleRate);
            	bundle.putInt(BUNDLE_KEY_INITIAL_LOCK_TIMEOUT, initialLockTimeout);
            	msg.setData(bundle);
            	
            	// The fields are updated before the message is posted, so a handler that reads
            	// isLocked or getLockerName sees the new lock holder.
            	lockPending = false;
            	lockerName = lockedUserName;
                locked = true;
                
            	FileLogger.write("PL", "onChannelLocked()", "locked", playerController.getDataSourceUri(), lockeId, lockInfo);
            	if (messageHandler != null) {
            		messageHandler.sendMessage(msg);
            	}
            } else {
            	FileLogger.write("PL", "onChannelLocked()", "locked", "checkPTTInfo false");
            	stop();
            }
        }
    };

    /**
     * アンロックリスナー
     */
    private OnChannelUnlockedListener channelUnlockedListener = new OnChannelUnlockedListener() {

        @Override
        public void onChannelUnlocked(String lockerId, String userName) {
            if (Logger.isDebugEnabled()) {
                Logger.debug(PTTPlayer.class.getSimpleName(), "onChannelUnlocked");
            }

            boolean isValid = checkPttInfo();
            if (isValid) {

                // Posts 1123 after emptying lockerName and clearing locked. lockPending is not
                // touched here.
                Message msg = Message.obtain();
                msg.what = 1123;
                Bundle bundle = new Bundle();
                bundle.putCharSequence("lockerId", lockerId);
                bundle.putCharSequence("userName", userName);
                msg.setData(bundle);
                
                lockerName = "";
                locked = false;

                FileLogger.write("PL", "onChannelUnlocked()", "unlocked", playerController.getDataSourceUri(), lockerId);
                if (messageHandler != null) {
                    messageHandler.sendMessage(msg);
                }
            } else {
                FileLogger.write("PL", "onChannelUnlocked()", "unlocked", "checkPTTInfo false");
                stop();
            }

        }
    };

    /**
     * カスタムメッセージリスナー
     */
    private OnCustomMessageReceivedListener customMessageReceivedListener = new OnCustomMessageReceivedListener() {
        @Override
        public void onCustomMessageReceived(byte commandCode, byte[] data, int length) {
            if (Logger.isDebugEnabled()) {
                Logger.debug(PTTPlayer.class.getSimpleName(), "onCustomMessageReceived");
            }

            // Posts 1199 with the raw command byte, the payload and its length. Nothing in the
            // payload is parsed here.
            Message msg = Message.obtain();
            msg.what = 1199;
            Bundle bundle = new Bundle();
            bundle.putByte("commandCode", commandCode);
            bundle.putByteArray("customMessage", data);
            bundle.putInt("customMessageLength", length);
            msg.setData(bundle);
            if (messageHandler != null) {
                messageHandler.sendMessage(msg);
            }
        }

    };

    /**
     * トラックデータ受信リスナー
     */
    private OnTrackDataReceivedListener trackDataReceivedListener = new OnTrackDataReceivedListener() {
        // This overload is ignored. Only the overload that receives subTrackId forwards data.
        @Override
        public void onTrackDataReceived(int trackId, byte[] data,
                                        int sequenceNumber, int trackType, long timestamp) {

        }

        @Override
        public void onTrackDataReceived(
                int trackId, byte[] data, int sequenceNumber, int trackType,
                long timestamp, int subTrackId) {
            // Forwards only track type 6, and only when the provision is for a server without
            // duplicate-check support. It posts 1115 with the six arguments under the keys arg0 to
            // arg5.
            if ((trackType == 6)
                    && (!PlayerService.isSupportedDuplicateCheckServer(playerInitInfo.provision))) {
            	Message msg = Message.obtain();
                msg.what = 1115;
                Bundle bundle = new Bundle();
                bundle.putInt("arg0", trackId);
                bundle.putByteArray("arg1", data);
                bundle.putInt("arg2", sequenceNumber);
                bundle.putInt("arg3", trackType);
                bundle.putLong("arg4", timestamp);
                bundle.putInt("arg5", subTrackId);
                msg.setData(bundle);
                if (messageHandler != null) {
                    messageHandler.sendMessage(msg);
                }
            }
        }

    };

    /**
     * キープアライブiscs受信リスナー
     */
    private OnKeepAliveReceivedListener keepAliveReceivedListener = new OnKeepAliveReceivedListener() {
        @Override
        public void onKeepAliveReceived(String userId, String locationInfo) {
            // With a valid context, posts 60000 with the location string stored under the key
            // userName. Otherwise the player is stopped.
            boolean isValid = checkPttInfo();
            if (isValid) {
            	Message msg = Message.obtain();
            	msg.what = 60000;
            	Bundle bundle = new Bundle();
            	bundle.putString("userId", userId);
            	bundle.putString("userName", locationInfo);
            	msg.setData(bundle);
            	
            	if (messageHandler != null) {
            		messageHandler.sendMessage(msg);
            	}
            } else {
            	FileLogger.write("PL", "onKeepAliveReceived()", "keepAliveReceived", "checkPTTInfo false");
                stop();
            }
        }
    };

    /**
     * ログイン時複数ログインオーバーエラーリスナー
     */
    private OnChannelLeavedByDuplicatedLoginListener duplicatedLoginLeavedListener = new OnChannelLeavedByDuplicatedLoginListener() {
        @Override
        public void onChannelLeaved(String userId, String userName) {
        	// Posts 60001 with the user id and user name. It does not check checkPttInfo and does
        	// not stop the player.
        	Message msg = Message.obtain();
        	msg.what = 60001;
        	Bundle bundle = new Bundle();
        	bundle.putString("userId", userId);
        	bundle.putString("userName", userName);
        	msg.setData(bundle);
        	
        	if (messageHandler != null) {
        		messageHandler.sendMessage(msg);
        	}
        }
    };
    
    /**
     * Each group call event is logged. Every event except OnCanceled is then sent to the group
     * channel's own handler, with codes in the 12000 to 12007 range, not to messageHandler.
     */
    private OnGroupListener groupListener = new OnGroupListener() {
        @Override
        public void OnAck(String 	recerverID, 
                               String 	requestID, 
                               String 	requesterName, 
                               int 		groupID, 
                               String 	command, 
                               int 		responseCode, 
                               String 	extra) {
            FileLogger.write("PL", "OnAck()", "===========================\n OnAck",
                    "\n receiverID : " + recerverID
                    + "\n requestID : " + requestID
                    + "\n requesterName : " + requesterName
                    + "\n groupID : " + groupID
                    + "\n command : " + command
                    + "\n responseCode : " + responseCode
                    + "\n===========================");

             if(pttContext != null) {
                 if(pttContext.getGroupChannel() != null) {
                     if(pttContext.getGroupChannel().getHandler() != null) {
                         // Only the code 12006 is sent. None of the ack details reach the handler.
                         pttContext.getGroupChannel().getHandler().sendEmptyMessage(12006);
                     }
                 }
             }
        }

        @Override
        public void OnCanceled(String 	calleeID, 
                                    String 	callerID, 
                                    String 	callerName, 
                                    int 	groupID) {
            // Not running
        }

        @Override
        public void OnInvited(String 	calleeID, 
                                   String 	callerID, 
                                   String 	callerName, 
                                   int 	groupID, 
                                   String 	extra) {
             FileLogger.write("PL", "OnInvited()", "===========================\n OnInvited",
                     "\n callerID : " + callerID
                     + "\n calleeID : " + calleeID
                     + "\n callerName : " + callerName
                     + "\n groupID : " + groupID
                     + "\n===========================");

            // IsStopping copies the stopping flag as it stands when the invite arrives, alongside
            // the caller id, caller name and group session id.
            Message msg = new Message();
            Bundle bundle = new Bundle();
            msg.what = 12004;
            bundle.putString("CallerID", callerID);
            bundle.putString("CallerName", callerName);
            bundle.putInt("GroupSessionID", groupID);
            bundle.putBoolean("IsStopping", stopping);

            msg.setData(bundle);
            
            if (pttContext != null && pttContext.getGroupChannel() != null && pttContext.getGroupChannel().getHandler() != null) {
            	pttContext.getGroupChannel().getHandler().sendMessage(msg);
            }
        	
        }

        @Override
        public void OnNotify(String 	recerverID, 
                                  int 		groupID, 
                                  int 		notifiedCode, 
                                  String 	sipUserID, 
                                  String 	userName) {

            FileLogger.write("PL", "OnNotify()", "===========================\n OnNotify",
                    "\n receiverID : " + recerverID
                    + "\n groupID : " + groupID
                    + "\n notifiedCode : " + notifiedCode
                    + "\n userID : " + sipUserID
                    + "\n userName : " + userName
                    + "\n===========================");

            // Notifications are forwarded as 12007 only while the group channel reports itself
            // connected. Other notifications are logged and dropped.
            if (pttContext.getGroupChannel().isGroupChannelConnected()) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                msg.what = 12007;
                bundle.putString("UserID", sipUserID);
                bundle.putString("UserName", userName);
                bundle.putInt("NotifiedCode", notifiedCode);
                bundle.putInt("GroupSessionID", groupID);

                msg.setData(bundle);
                if (pttContext != null) {
                    if (pttContext.getGroupChannel() != null) {
                        if (pttContext.getGroupChannel().getHandler() != null) {
                            pttContext.getGroupChannel().getHandler().sendMessage(msg);
                        }
                    }
                }
            }
        }

        @Override
        public void OnReponseCancel(String 	callerID, 
                                             String 	calleeID, 
                                             int 		groupID, 
                                             int 		responseCode, 
                                             String 	extra) {
            FileLogger.write("PL", "OnResponseCancel()", "===========================\n OnReponseCancel",
                    "\n callerID : " + callerID
                    + "\n calleeID : " + calleeID
                    + "\n groupID : " + groupID
                    + "\n responseCode : " + responseCode
                    + "\n===========================");

            // Only the response code is passed on with 12003.
            Message msg = new Message();
            Bundle bundle = new Bundle();
            msg.what = 12003;
            bundle.putInt("ResponseCode", responseCode);
            msg.setData(bundle);
            if (pttContext != null) {
                if (pttContext.getGroupChannel() != null) {
                    if (pttContext.getGroupChannel().getHandler() != null) {
                        pttContext.getGroupChannel().getHandler().sendMessage(msg);
                    }
                }
            }
        }

        @Override
        public void OnResponseBye(String 	senderID, 
                                       String 	requesterName, 
                                       int 		groupID) {

            FileLogger.write("PL", "OnResponseBye()", "===========================\n OnResponseBye",
                    "\n senderID : " + senderID
                    + "\n senderName : " + requesterName
                    + "\n groupID : " + groupID
                    + "\n===========================");
            // 12002 carries only the group id.
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("GroupID", groupID);
            msg.what = 12002;
            msg.setData(bundle);
            if (pttContext != null) {
                if (pttContext.getGroupChannel() != null) {
                    if (pttContext.getGroupChannel().getHandler() != null) {
                        pttContext.getGroupChannel().getHandler().sendMessage(msg);
                    }
                }
            }

        }

        @Override
        public void OnResponseCreateGroup(String 	userID, 
                                               String 	userName, 
                                               int 		groupID, 
                                               int 		responseCode, 
                                               String 	extra) {

            FileLogger.write("PL", "OnResponseCreateGroup()", "===========================\n OnResponseCreateGroup",
                    "\n userID : " + userID
                    + "\n userName : " + userName
                    + "\n groupID : " + groupID
                    + "\n responseCode : " + responseCode
                    + "\n===========================");

            // 12000 carries the response code and the group id returned with the create-group
            // response.
            Message msg = new Message();
            Bundle bundle = new Bundle();
            msg.what = 12000;
            bundle.putInt("ResponseCode", responseCode);
            bundle.putInt("GroupSessionID", groupID);
            msg.setData(bundle);
            if (pttContext != null) {
                if (pttContext.getGroupChannel() != null) {
                    if (pttContext.getGroupChannel().getHandler() != null) {
                        pttContext.getGroupChannel().getHandler().sendMessage(msg);
                    }
                }
            }


        }
        /**
         * 
         * @param 	callerID
         * @param 	calleeID
         * @param 	groupID
         * @param 	responseCode
         * @param 	responseData
         * @brief 	グルブチャンネル招待の結果を受信
         */
        @Override
        public void OnResponseInvite(String callerID,
                                          String calleeID,
                                          int groupID,
                                          int responseCode,
                                          String responseData) {

            FileLogger.write("PL", "OnResponseInvite()", "===========================\n OnResponseInvite",
                    "\n callerID : " + callerID
                    + "\n calleeID : " + calleeID
                    + "\n groupID : " + groupID
                    + "\n responseCode : " + responseCode
                    + "\n===========================");

            // 12001 passes all five values, with the group id under the lower-case key groupID.
            Message msg = new Message();
            Bundle bundle = new Bundle();
            msg.what = 12001;
            bundle.putString("CallerID", callerID);
            bundle.putString("CalleeID", calleeID);
            bundle.putInt("groupID", groupID);
            bundle.putInt("ResponseCode", responseCode);
            bundle.putString("ResponseData", responseData);
            msg.setData(bundle);
            if (pttContext != null) {
                if (pttContext.getGroupChannel() != null) {
                    if (pttContext.getGroupChannel().getHandler() != null) {
                        pttContext.getGroupChannel().getHandler().sendMessage(msg);
                    }
                }
            }
        }
    };
    
    /**
     * Group lock results are sent to messageHandler as 1127 for a lock attempt, with success set
     * to "true" or "false", and as 1128 for an unlock. They update the same lock fields as the
     * channel lock callbacks.
     */
    private OnGroupLockListener groupLockListener = new OnGroupLockListener() {
        @Override
        public void OnFailLockGroup(String 	recerverID, 
                                         String 	lockerID, 
                                         String 	lockerName, 
                                         int 	groupID) {
            FileLogger.write("PL", "OnFailLockGroup()", "===========================\n OnFailLockGroup",
                    "\n receiverID : " + recerverID
                    + "\n lockerID : " + lockerID
                    + "\n lockerName : " + lockerName
                    + "\n groupID : " + groupID
                    + "\n===========================");

            Message msg = Message.obtain();
            msg.what = 1127;
            Bundle bundle = new Bundle();
            bundle.putCharSequence("success", "false");
            bundle.putCharSequence("lockerId", lockerID);
            bundle.putCharSequence("userName", lockerName);
            msg.setData(bundle);

            // A failed group lock still clears lockPending, sets locked to true and stores the
            // reported locker name, just as a successful lock does. The name is written through
            // pttContext.player rather than directly on this instance.
            lockPending = false;
            pttContext.player.lockerName = lockerName;
            locked = true;
            if(messageHandler != null) {
                messageHandler.sendMessage(msg);
            }
        }

        @Override
        public void OnLockedGroup(String receiverID,
                                       String lockerID,
                                       String lockerName,
                                       String sdp,
                                       String location,
                                       String lockTime,
                                       int groupID,
                                       int lockTimeoutDuration) {
            // The SDP for the group lock arrives in the sdp argument. 8000 Hz is used when
            // it cannot be parsed.
            int audioSampleRate = parseAudioSdpToSampleRate(sdp, 8000);
            FileLogger.write("PL", "OnLockedGroup()", "===========================\n OnLockedGroup",
                    "\n receiverID : " + receiverID
                    + "\n lockerID : " + lockerID
                    + "\n lockerName : " + lockerName
                    + "\n location : " + location
                    + "\n lockedTime : " + lockTime
                    + "\n groupID : " + groupID
                    + "\n audioSampleRate : " + audioSampleRate
                    + "\n initialLockTimeout : " + lockTimeoutDuration
                    + "\n===========================");

            // Uses the same code 1127 as a failed lock, but with success "true", plus location,
            // lock time, sample rate and timeout. For example, an SDP line "a=rtpmap:96 L16/16000"
            // gives 16000 here.
            Message msg = Message.obtain();
            msg.what = 1127;
            Bundle bundle = new Bundle();
            bundle.putCharSequence("success", "true");
            bundle.putCharSequence("lockerId", lockerID);
            bundle.putCharSequence("userName", lockerName);
            bundle.putCharSequence("location", location);
            bundle.putCharSequence("lockedTime", lockTime);
            bundle.putInt("audioSampleRate", audioSampleRate);
            bundle.putInt(BUNDLE_KEY_INITIAL_LOCK_TIMEOUT, lockTimeoutDuration);
            msg.setData(bundle);

            lockPending = false;
            pttContext.player.lockerName = lockerName;
            locked = true;
            if(messageHandler != null) {
                messageHandler.sendMessage(msg);
            }
        }
        @Override
        public void OnResponseGroupLockInfo(String 	receiverID,
                                                 String lockerID,
                                                 String 	lockerName,
                                                 String 	sdp,
                                                 String 	location,
                                                 String 	lockTime,
                                                 int 	duration,
                                                 int 	groupID) {
            // Lock info responses are only logged. No message is posted and no field changes.
            FileLogger.write("PL", "OnResponseGroupLockInfo()", "===========================\n OnResponseGroupLockInfo",
                    "\n receiverID : " + receiverID
                    + "\n lockerID : " + lockerID
                    + "\n lockerName : " + lockerName
                    + "\n location : " + location
                    + "\n lockedTime : " + lockTime
                    + "\n groupID : " + groupID
                    + "\n===========================");
        }

        @Override
        public void OnUnlockedGroup(String 	receiverID,
                                         String 	lockerID,
                                         String 	lockerName,
                                         int 	groupID) {

            FileLogger.write("PL", "OnUnlockedGroup()", "===========================\n OnUnlockedGroup",
                    "\n receiverID : " + receiverID
                    + "\n lockerID : " + lockerID
                    + "\n lockerName : " + PTTPlayer.this.lockerName
                    + "\n groupID : " + groupID
                    + "\n===========================");

            // Posts 1128, after this instance's lockerName is emptied and locked is cleared.
            // lockPending is left as it is.
            Message msg = Message.obtain();
            msg.what = 1128;
            Bundle bundle = new Bundle();
            bundle.putCharSequence("lockerId", lockerID);
            bundle.putCharSequence("userName", lockerName);
            msg.setData(bundle);
            
            PTTPlayer.this.lockerName = "";
            locked = false;
            if(messageHandler != null) {
                messageHandler.sendMessage(msg);
            }
        }
    };
    
    /**
     * デバッグ出力用文字列取得
     * @return String デバッグ出力用文字列
     */
    private String getDebugString() {
    	// Appends the starting and stopping flags, the controller state, the channel lock status
    	// and the group lock status for the logs. The last two values run together with no
    	// separator, and "null" is written when there is no controller.
    	StringBuffer sb = new StringBuffer();
    	sb.append(" isStarting=");
    	sb.append(starting);
    	sb.append(", isStopping=");
    	sb.append(stopping);
    	sb.append(", state=");
    	sb.append(playerController != null ? "" + playerController.getState() : "null");
    	sb.append(", lockState=");
    	sb.append(playerController != null ? "" + playerController.getChannelLockStatus() : "null");
    	sb.append(playerController != null ? "" + playerController.getGroupLockStatus() : "null");
    	
    	return sb.toString();
    }

    /**
     * Installs a process-wide default SSLContext whose key store holds at most one CA, parsed from
     * authPacket.crt. Any exception is logged, and the earlier default context stays in place.
     */
    private void setDefaultSslContext(AuthPacket authPacket) {
        if (Logger.isDebugEnabled()) {
            String tagString = PTTPlayer.class.getSimpleName();
            StringBuffer sb = new StringBuffer();
            sb.append("setDefaultSSLContext authPacket=");
            sb.append(authPacket);
            Logger.debug(tagString, sb.toString());
        }

        try {
            Certificate ca = null;
            // crt is used as the body of a PEM certificate, because the BEGIN and END lines are
            // added here. An absent or empty crt leaves the key store without entries.
            if (authPacket != null && authPacket.crt != null && authPacket.crt.length() > 0) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                StringBuffer sb = new StringBuffer();
                sb.append("-----BEGIN CERTIFICATE-----\n");
                sb.append(authPacket.crt + "\n");
                sb.append("-----END CERTIFICATE-----\n");
                InputStream caInput = new BufferedInputStream(new ByteArrayInputStream(sb.toString().getBytes()));
                try {
                    ca = cf.generateCertificate(caInput);
                } finally {
                    caInput.close();
                }
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) initialises an empty in-memory store. KeyStore requires this call
            // before entries can be added.
            keyStore.load(null, null);
            if (ca != null) {
                keyStore.setCertificateEntry("ca", ca);
            }

            if (Logger.isDebugEnabled()) {
                for (Enumeration<String> enumeration = keyStore.aliases(); enumeration.hasMoreElements();) {
                    String alias = enumeration.nextElement();
                    X509Certificate c = (X509Certificate) keyStore.getCertificate(alias);
                }
            }

            // The socket factory builds the SSLContext from this key store. SSLContext.setDefault
            // then applies to every later connection in the process that uses the default context.
            PTTSSLProtocolSocketFactory protocolSocketFactory = new PTTSSLProtocolSocketFactory(keyStore);
            SSLContext sslContext = protocolSocketFactory.getSSLContext();
            SSLContext.setDefault(sslContext);
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "setDefaultSSLContext Exception", e);
        }
    }

    /**
     * {@link PlayerController}を生成し、{@link PlayerController}を開始します。 <br>
     * 既に開始処理中の場合には処理されません。
     * @param initInfo プレイヤー初期化情報
     * @param msgHandler メッセージハンドラ 
     */
    public void initAndStart(NewWalkieTalkie.PlayerInitInfo initInfo, Handler msgHandler) {
    	if (Logger.isDebugEnabled()) {
    		StringBuffer sb = new StringBuffer();
    		sb.append("initAndStart begin");
    		sb.append(getDebugString());
    		Logger.debug(getClass().getSimpleName(), sb.toString()); 
    	}

    	FileLogger.write("PL", "createPlayerController()", "initAndStart[Begin] PTTPlayer isCall= " + PlayerService.isCalling, getDebugString()); 

    	// The starting flag is only set once the worker thread below enters its synchronized
    	// block. This check therefore ignores a call only while an earlier start's worker is
    	// inside that block.
    	if (!starting) {
    		// The init info and the handler are stored before getOrCreateController runs, because
    		// that method passes messageHandler and playerInitInfo.context to the factory.
    		this.playerInitInfo = initInfo;
    		messageHandler = msgHandler;

    		playerController = getOrCreateController();

    		// Configuration and connection run on a background-priority thread, so initAndStart
    		// returns before the player starts. Progress is reported through the listeners.
    		new Thread(new Runnable() {
    			@Override
    			public void run() {
    				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    				if (Logger.isDebugEnabled()) {
    					StringBuffer sb = new StringBuffer();
    					sb.append("initAndStart run begin");
    					sb.append(getDebugString());
    					Logger.debug(PTTPlayer.class.getSimpleName(), sb.toString());
    				}
    				FileLogger.write("PL", "createPlayerController()", "initAndStart[Run/Begin]", getDebugString()); 

    				// Start and stop workers synchronize on the same controller object. If the
    				// controller is null here, the worker only hides the progress indicator.
    				if (playerController != null) {
    					// synchronizedで囲って踏み込ませないようにする
    					synchronized (playerController) {
    						try {
    							starting = true;
    							if (playerController == null) {
    								playerController = getOrCreateController();
    							}

    							playerController.setApplicationId("YOUR_APPLICATION_ID");
    							playerController.setLicenseKey("YOUR_LICENSE_KEY");

    							//共通
    							playerController.setOnStartedListener(startedListener);
    							// These registrations, together with the started listener above,
    							// are made before any setDataSourceUri, prepare or start call
    							// further down.
    							playerController.setOnErrorListener(errorListener);
    							playerController.setOnStoppedListener(stoppedListener);
    							playerController.setOnChannelLockedListener(channelLockedListener);
    							playerController.setOnChannelUnlockedListener(channelUnlockedListener);
    							playerController.setOnChannelJoinedListener(channelJoinedListener);
    							playerController.setOnChannelLeavedListener(channelLeavedListener);
    							playerController.setOnTrackDataRenderedListener(trackDataRenderedListener);
    							playerController.setOnMessageReceivedListener(messageReceivedListener);
    							playerController.setOnCustomMessageReceivedListener(customMessageReceivedListener);
    							playerController.setOnTrackDataReceivedListener(trackDataReceivedListener);
    							playerController.setOnKeepAliveReceivedListener(keepAliveReceivedListener);
    							playerController.setOnLeavedByDuplicatedChannelLoginListener(duplicatedLoginLeavedListener);
    							playerController.setOnGroupListener(groupListener);
    							playerController.setOnGroupLockListener(groupLockListener);
    							playerController.setSosModel(400);

    							playerController.setSendFps(10.0f);                                                 // 送信画像のFPS
    							playerController.setSendMediaCodec("05"); // 送信画像のコーデック
    							playerController.setSendAudioChannelCount(1);                                        // 送信音声のチャネル数
    							playerController.setRecvBufferingTime(0);                                            // 受信のバッファリング時間

    							// アプリケーション名アプリケーション・バージョンの設定
    							playerController.setAppName(context.getString(R.string.app_name));
    							playerController.setAppVersion(context.getString(R.string.app_version));

    							// 音声ソースの設定
    							if (CommonUtil.isRecordSourceTypeCommunicationModeDevice()) {
    								// Record source type 7 is chosen only on devices that
    								// CommonUtil flags for communication mode. Other devices keep
    								// the controller's own setting.
    								playerController.setAudioRecordSourceType(7);
    							}

    							// チャンネルオプション（音質設定）
    							if (playerInitInfo.curChannel.chAudioQuality != null) {
    								// Quality is matched case-insensitively. "high" gives 32000 Hz
    								// and "middle" gives 16000 Hz, while any other value, and a
    								// null one, gives 8000 Hz.
    								if (playerInitInfo.curChannel.chAudioQuality.equalsIgnoreCase("high")) {
    									playerController.setSendAudioSampleRate(32000);
    								} else if (playerInitInfo.curChannel.chAudioQuality.equalsIgnoreCase("middle")) {
    									playerController.setSendAudioSampleRate(16000);
    								} else {
    									playerController.setSendAudioSampleRate(8000);
    								}
    							} else {
    								playerController.setSendAudioSampleRate(8000);
    							}
    							// チャンネルオプション（長押しタイムアウトの設定）
    							if (playerInitInfo.curChannel.tot != -1) {
    								// A tot of -1 leaves the controller's own lock timeout setting
    								// untouched.
    								playerController.setLockTOTSec(playerInitInfo.curChannel.tot);
    							}

    							// VAD設定の設定
    							if (playerInitInfo.provision != null
    									&& (playerInitInfo.provision).vad.equals("0") == false
    									&& (playerInitInfo.provision).vad.length() != 0
    									&& (playerInitInfo.provision).vad.equals("") == false) {
    								// VAD is turned on only when a provision exists and its vad
    								// value is non-empty and not "0".
    								playerController.setVADEnabled(true);
    							} else {
    								playerController.setVADEnabled(false);
    							}

    							// 認証に必要なもの
    							playerController
    							.setAuthKey1("airptt");
    							// The channel password is sent as the second auth key, and the
    							// fixed string above is the first.
    							playerController.setAuthKey2(playerInitInfo
    									.chPassword);

    							// keepAlive
    							String keepAliveTime;
    							if (playerInitInfo.provision != null
    									&& playerInitInfo.provision.keepAliveTime.length() != 0
    									&& playerInitInfo.provision.keepAliveTime.equals("") == false) {
    								// keepAliveTime is given in seconds and becomes the RTSP
    								// socket timeout in milliseconds, so "30" gives 30000. Without
    								// a value the timeout is 60000 ms. A non-numeric value throws
    								// and is handled by the catch below.
    								keepAliveTime = playerInitInfo.provision.keepAliveTime;
    								playerController
    								.setRtspSocketSoTimeOut(Integer
    										.parseInt(keepAliveTime) * 1000);
    							} else {
    								playerController
    								.setRtspSocketSoTimeOut(60 * 1000);
    							}

    							// 接続タイムアウト
    							playerController
    							.setRtspSocketConnectTimeOut(3 * 1000);
    							// 統計情報の許可
    							Statistics.enabled = false;

    							// 状態確認
    							int state = playerController.getState();

    							// Connection setup runs only when the controller state is not
    							// 1003. In state 1003 only the progress indicator is hidden.
    							if (state != 1003) {
    								String otpURL = "";
    								String chURL = "";

    								// A non-empty otpURL is used unchanged and takes precedence
    								// over chUrl. For encrypted channels the SSL default is
    								// installed before the data source is set.
    								if (playerInitInfo.curChannel.otpURL != null
    										&& playerInitInfo.curChannel.otpURL
    										.length() > 0) {
    									otpURL = playerInitInfo.curChannel.otpURL;
    									if (playerInitInfo.curChannel.isEncrypted) {
    										setDefaultSslContext(playerInitInfo.authPacket);
    									}
    									FileLogger.write("PL", "start()",  "getState= ", String.valueOf(playerController.getState()));
    									playerController.setDataSourceUri(otpURL);
    									playerController.prepare(null);
    									playerController.start(0.0f);
    									// Each path that calls start clears lockPending, so the
    									// new session has no lock request outstanding.
    									lockPending = false;
    								} else {
    									if (playerInitInfo.curChannel.chUrl != null
    											&& playerInitInfo.curChannel.chUrl
    											.length() > 0) {
    										chURL = playerInitInfo.curChannel.chUrl;
    										if (playerInitInfo.curChannel.isEncrypted) {
    											setDefaultSslContext(playerInitInfo.authPacket);
    										}

    										// With authType "1" the OTP is added to chUrl.
    										// "stream" becomes "stream?OTP=a&OTP2=b", "stream?"
    										// becomes "stream?OTP=a", and "stream?x=1" becomes
    										// "stream?x=1&OTP=a". OTP2 is added only in the first
    										// case.
    										if (playerInitInfo.curChannel.authType
    												.equals("1")) {
    											otpURL = chURL;
    											if (chURL != null
    													&& chURL.length() > 0) {
    												// ?が含まれていない場合
    												if (!chURL.contains("?")) {
    													StringBuilder sb = new StringBuilder();
    													sb.append(otpURL);
    													sb.append("?OTP=");
    													sb.append(playerInitInfo.curChannel.otp);
    													sb.append("&OTP2=");
    													sb.append(playerInitInfo.curChannel.otp2);
    													otpURL = sb.toString();
    												} else {
    													// URLの末尾が '?' の場合
    													if (chURL.charAt(chURL.length() - 1) == '?') {
    														StringBuilder sb = new StringBuilder();
    														sb.append(otpURL);
    														sb.append("OTP=");
    														sb.append(playerInitInfo.curChannel.otp);
    														otpURL = sb.toString();
    													} else {
    														StringBuilder sb = new StringBuilder();
    														sb.append(otpURL);
    														sb.append("&OTP=");
    														sb.append(playerInitInfo.curChannel.otp);
    														otpURL = sb.toString();
    													}
    												}
    											}
    											FileLogger.write("PL", "start()", "getState= ", String.valueOf(playerController.getState()));
    											playerController.setDataSourceUri(otpURL);
    											playerController.prepare(null);
    											playerController.start(0.0f);
    											lockPending = false;
    										} else {
    											FileLogger.write("PL", "start()", "getState= ", String.valueOf(playerController.getState()));
    											// Other auth types connect to chUrl unchanged. When
    											// neither URL is set, nothing is started and
    											// hideProgress is not called.
    											playerController.setDataSourceUri(chURL);
    											playerController.prepare(null);
    											playerController.start(0.0f);
    											lockPending = false;
    										}
    									}
    								}
    							} else {
    								if (pttContext != null) {
    									pttContext.hideProgress();
    								}
    							}
    						} catch (Exception e) {
    							// Any failure during setup is logged and hides the progress
    							// indicator. starting is cleared in the finally block on every
    							// path.
    							Logger.error(PTTPlayer.class.getSimpleName(), "initAndStart Exception", e);
    							if (pttContext != null) {
    								pttContext.hideProgress();
    							}
    						} finally {
    							starting = false;
    						}
    					}	 
    				}else {
    					if (pttContext != null) {
							pttContext.hideProgress();
						}
    				}
    				FileLogger.write("PL", "createPlayerController()", "initAndStart[Run/End]", "PTTPlayer getDebugString= " ,getDebugString()); 
    				if (Logger.isDebugEnabled()) {
    	    	    	StringBuffer sb = new StringBuffer();
    	    			sb.append("initAndStart run end");
    	    			sb.append(getDebugString());
    	    			Logger.debug(PTTPlayer.class.getSimpleName(), sb.toString());
    				}
    				
    			}

    		}).start();
    	}
    	FileLogger.write("PL", "createPlayerController()", "initAndStart[End]", "PTTPlayer getDebugString= " ,getDebugString()); 
    	if (Logger.isDebugEnabled()) {
    		StringBuffer sb = new StringBuffer();
    		sb.append("initAndStart end");
    		sb.append(getDebugString());
    		Logger.debug(getClass().getSimpleName(), sb.toString());
    	}
    }

    /**
     *  プレイヤー未生成なら生成して返す
     * @return PlayerController プレイヤーコントローラー
     */
    private PlayerController getOrCreateController() {
    	// Creates the controller only once. Later calls return the same instance until stop(true)
    	// sets the field back to null. playerInitInfo must already be set, because its context is
    	// passed to the factory.
    	if (playerController == null) {
			if (Logger.isDebugEnabled()) {
				StringBuffer sb = new StringBuffer();
				sb.append("playerController is null. ");
				sb.append("11new playerController=");
				sb.append(playerController);
				Logger.debug(PTTPlayer.class.getSimpleName(), sb.toString());
			}
			playerController = PlayerControllerFactory.getPlayerController(
					null, messageHandler, playerInitInfo.context);
		}
		return playerController;
	}

    /**
     * {@link PlayerController}を停止します。* <br>
     * {@link PlayerController}が未生成の場合には処理されません。  
     */
    public void stop() {
    	// Whether the controller is discarded depends on the value of PlayerService.isCalling at
    	// the time of this call.
    	stop(PlayerService.isCalling);
    }
    
    /**
     * {@link PlayerController}を停止します。* <br>
     * {@link PlayerController}が未生成の場合には処理されません。  
     * @param isPlayerNull {@link PlayerController}を破棄する場合はtrue
     */
    public void stop(final boolean isPlayerNull) {
    	if (Logger.isDebugEnabled()) {
    		StringBuffer sb = new StringBuffer();
    		sb.append("stop begin");
    		sb.append(getDebugString());
    		sb.append(", isPlayerNull=");
    		sb.append(isPlayerNull);
    		Logger.debug(getClass().getSimpleName(), sb.toString());
    	}
    	FileLogger.write("PL", "stop()", "STOP[Begin]", getDebugString(), "isPlayerNull= " + isPlayerNull, "isCall= " + PlayerService.isCalling); 
    	// Teardown runs on its own background thread, so stop returns at once. When there is no
    	// controller, nothing is scheduled.
    	if (playerController != null) {
    		new Thread(new Runnable() {
    			@Override
    			public void run() {
    				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    				if (Logger.isDebugEnabled()) {
    					StringBuffer sb = new StringBuffer();
    					sb.append("stop run begin");
    					sb.append(getDebugString());
    					Logger.debug(PTTPlayer.class.getSimpleName(), sb.toString());
    				}
    				FileLogger.write("PL", "stop()", "STOP[Run/Begin]", getDebugString()); 
    				// This check runs on the worker thread. If a start or stop is already running,
    				// this stop request is dropped, not queued.
    				if (!starting && !stopping && playerController != null) {
						// synchronizedで囲って踏み込ませないようにする
						synchronized (playerController) {
							try {
								stopping = true;
								// グループチャンネル接続済みの場合はセッション情報をクリア
								if (pttContext.getGroupChannel().isGroupChannelConnected()
										&& !pttContext.getGroupChannel().getGroupChannelConnecting()) {
									pttContext.getGroupChannel().clearGroupSessionID();
									pttContext.getGroupChannel().clearGroupChannelUserID();
								}

								if (playerController != null) {
									// In state 1003 a leave request is sent first, and the thread
									// then sleeps 200 ms before stop and release. In any other
									// state the controller is stopped directly.
									if (playerController.getState() == 1003) {
										requestChannelLeave();
										try {
											Thread.sleep(200);
										} catch (Exception e) {
										}
									}

									if (playerController != null) {
										FileLogger.write("PL", "stop()", "STOP[RUN]", playerController.getDataSourceUri(), getDebugString());
										playerController.stop();
										playerController.release();
										// With false, the released controller stays in the field,
										// and the next initAndStart gets it back from
										// getOrCreateController.
										if(isPlayerNull) {
											playerController = null;
										}
									}
								}
							} catch (Exception e) {
								Logger.error(PTTPlayer.class.getSimpleName(), "stop Exception", e);
							} finally {
								stopping = false;
							}
						}
    				}
					FileLogger.write("PL", "stop()", "STOP[RUN/END]", getDebugString()); 
					if (Logger.isDebugEnabled()) {
    	    	    	StringBuffer sb = new StringBuffer();
    	    			sb.append("stop run end");
    	    			sb.append(getDebugString());
    	    			Logger.debug(PTTPlayer.class.getSimpleName(), sb.toString());
    				}
    			}
    		}).start();
    	}
    	FileLogger.write("PL", "stop()", "STOP[END]", getDebugString()); 
    	if (Logger.isDebugEnabled()) {
    		StringBuffer sb = new StringBuffer();
    		sb.append("stop end");
    		sb.append(getDebugString());
    		Logger.debug(getClass().getSimpleName(), sb.toString());
    	}
    }


    /**
     * 音声SDPの情報からサンプルレートを抜き取ります。
     * @param audioSdp 音声SDP情報
     * @param defaultSampleRate デフォルトのサンプルレート
     * @return サンプルレート値
     */
    public int parseAudioSdpToSampleRate(String audioSdp, int defaultSampleRate) {
        // Reads the clock rate from the first "a=rtpmap" line, taken up to the next CRLF and split
        // on "/". "a=rtpmap:96 L16/16000" gives 16000, and "a=rtpmap:97 opus/48000/2" gives 48000.
        int sampleRate = defaultSampleRate;
        try {
            int index1 = audioSdp.indexOf("a=rtpmap");
            int index2 = audioSdp.indexOf("\r\n", index1);
            String line = audioSdp.substring(index1, index2);
            String[] keywords = line.split("/");
            sampleRate = Integer.parseInt(keywords[1]);
        } catch (Exception e) {
            // Several inputs end up here and return the default unchanged: a null SDP, a missing
            // rtpmap line, no CRLF after that line, no "/" in it, or a non-numeric rate.
            Logger.error(getClass().getSimpleName(), "parseAudioSdpToSampleRate Exception sdp=" + audioSdp, e);
        }
        return sampleRate;
    }

    /**
     * 現在のロック状態を取得します。
     * このメソッドは内部でのみ使用してください。
     * @return ロック中の場合true
     */
    boolean isLocked() {
        // Returns the field as set by the last lock, unlock or stop callback. The controller is
        // not queried.
        return (locked);
    }

    /**
     * 現在のロック状態を取得します(isLockedと同じ)。
     * @return ロック中の場合true
     */
    public boolean isChannelLocked() {
        return isLocked();
    }

    /**
     * ロッカー名を取得します
     * ロック取得者以外にも使用します
     * @return 現在ロックを所持しているユーザー名
     */
    public String getLockerName() {
        // Empty until a lock callback arrives, and again after an unlock callback.
        return (lockerName);
    }

    /**
     * IscsサーバにログインするためPlayerからログインを行う<br>
     * ログイン結果はリスナで受け取る
     */
    public void requestChannelJoin() {
    	if (Logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("requestChannelJoin");
			Logger.debug(getClass().getSimpleName(), sb.toString());
		}
        if (playerController != null) {
            try {
                //Authpacket（http認証キーセット）
                String httpTicket = "";
                // The HTTP token defaults to an empty string when there is no auth packet.
                if(playerInitInfo != null && playerInitInfo.authPacket != null) {
                    httpTicket = playerInitInfo.authPacket.token;
                }
                // The user id comes from the server info on pttContext, while requestChannelLeave
                // reads it from playerInitInfo.curServer.
                String userId = pttContext.getServerInfo().userId;
                String userName = pttContext.getUserName();

                userId = trimLine(userId);
                userName = trimLine(userName);
                FileLogger.write("PL", "joinChannel()", "join", playerController.getDataSourceUri(), userId, getDebugString());
                // The session id is reset before joining, so that onChannelJoined records the id
                // of this new join.
                this.joinSessionId = 0;
                // Servers with duplicate-check support get joinChannel2 with the token and empty
                // extra fields. Other servers get the plain two-argument join.
                if (PlayerService.isSupportedDuplicateCheckServer(playerInitInfo.provision)) {
                    playerController.joinChannel2(userId, userName, httpTicket, "", "", "", "", "");
                } else {
                    playerController.joinChannel(userId, userName);
                }
            } catch (Exception e) {
            	Logger.error(getClass().getSimpleName(), "requestChannelJoin Exception", e);
            }
        }
    }

    /**
     * Iscsサーバからログアウトを行う。<br>
     * ログアウト結果はリスナで受け取る。
     */
    public void requestChannelLeave() {
		if (Logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("requestChannelLeave");
			Logger.debug(getClass().getSimpleName(), sb.toString());
		}
        if (playerController != null) {
            try {
                String httpTicket = "";
                if(playerInitInfo != null && playerInitInfo.authPacket != null) {
                    httpTicket = playerInitInfo.authPacket.token;
                }
                String userId = playerInitInfo.curServer.userId;
                String userName = pttContext.getUserName();

                userId = trimLine(userId);
                userName = trimLine(userName);
                StringBuilder sb = new StringBuilder();
                sb.append(joinSessionId);
                FileLogger.write("PL", "leaveChannel()", "leave", playerController.getDataSourceUri(), userId, sb.toString(), getDebugString());
                // The session id saved at join time is sent with the leave, using the token only
                // on duplicate-check servers.
                if (PlayerService.isSupportedDuplicateCheckServer(playerInitInfo.provision)) {
                    playerController.leaveChannel2(userId, userName, joinSessionId, httpTicket);
                } else {
                    playerController.leaveChannel(userId, userName, joinSessionId);
                }
                // Zeroed after the request, so a second leave without a new join sends 0.
                joinSessionId = 0;
            } catch (Exception e) {
            	Logger.error(getClass().getSimpleName(), "requestChannelLeave Exception", e);
            }
        }
    }

    /**
     * ロックを試みる場合のリクエストを送信します。<br>
     * 結果はリスナで受け取ります。
     * @param senderId 送信者ID
     * @param userName 送信者名
     * @param location 位置情報
     * @param sdpMsg SDPメッセージ
     * @return 成功時true
     */
    public boolean requestChannelLock(String senderId, String userName, String location, String sdpMsg) {
		if (Logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("requestChannelLock");
			sb.append(" senderId=");
			sb.append(senderId);
			sb.append(", senderName=");
			sb.append(userName);
			sb.append(", location=");
			sb.append(location);
			Logger.debug(getClass().getSimpleName(), sb.toString());
		}
        // Returns true whenever a controller exists, which means only that the request was sent.
        // Whether the lock was granted is reported later through onChannelLocked.
        boolean ret = false;
        if (playerController != null) {
            FileLogger.write("PL", "requestChannelLock()", "lock", playerController.getDataSourceUri(), senderId, location, getDebugString());	
            
            ret = true;
            // lockPending is set before the request so onChannelLocked treats the reply as
            // expected. The untrimmed id and name are kept for a possible release there.
            lockPending = true;
            lastSenderId = senderId;
            lastSenderName = userName;
            senderId = senderId.replace("\r", "");
            senderId = senderId.replace("\n", "");
            senderId = senderId.trim();
            userName = userName.replace("\r", "");
            userName = userName.replace("\n", "");
            userName = userName.trim();
            // Audio is disabled before the lock request goes out.
            playerController.enableAudio(false);
            playerController.requestChannelLock(senderId, userName, location, sdpMsg);
        }

        return ret;
    }

    /**
     * ロックを解除する場合のリクエストを送信します。<br>
     * 結果はリスナで受け取ります。
     * @param senderId 送信者ID
     * @param userName 送信者名
     * @return 解除要求を送信した場合true
     */
    public boolean requestChannelUnlock(String senderId, String userName) {
		if (Logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("requestChannelUnlock");
			sb.append(" senderId=");
			sb.append(senderId);
			sb.append(", senderName=");
			sb.append(userName);
			Logger.debug(getClass().getSimpleName(), sb.toString());
		}
        boolean ret = false;
        if (playerController != null) {
            FileLogger.write("PL", "requestChannelUnlock()", "unlock", playerController.getDataSourceUri(), senderId, getDebugString());

            // lockPending is cleared even when no unlock request is sent.
            lockPending = false;
            int state = playerController.getChannelLockStatus();
            senderId = trimLine(senderId);
            userName = trimLine(userName);
            // An unlock is sent only when the channel lock status is 1701 or 1703. In any other
            // status the method returns false without contacting the server.
            if(state == 1701 ||
                    state == 1703) {
                playerController.requestChannelUnlock(senderId, userName);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * コントローラを取得します。
     * @return コントローラーの参照
     */
    public PlayerController getController() {
        return playerController;
    }

    /**
     * 緊急ロック用
     */
    public boolean requestEmergencyLock(String senderId, String userName, String location, String sdpMsg) {
		if (Logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("requestEmergencyLock");
			sb.append(" senderId=");
			sb.append(senderId);
			sb.append(", senderName=");
			sb.append(userName);
			sb.append(", location=");
			sb.append(location);
			Logger.debug(getClass().getSimpleName(), sb.toString());
		}
        // As with requestChannelLock, true means only that the emergency request was sent.
        boolean ret = false; 
        if (playerController != null) {
            FileLogger.write("PL", "requestEmergencyLock()", "emergencyLock", playerController.getDataSourceUri(), senderId, location, getDebugString());

            ret = true;
            // This follows the same rules as requestChannelLock: lockPending before the request,
            // untrimmed sender saved for a duplicate release, and audio off. The location argument
            // is logged under the label "location".
            lockPending = true;
            lastSenderId = senderId;
            lastSenderName = userName;
            senderId = senderId.replace("\r", "");
            senderId = senderId.replace("\n", "");
            senderId = senderId.trim();
            userName = userName.replace("\r", "");
            userName = userName.replace("\n", "");
            userName = userName.trim();
            playerController.enableAudio(false);
            playerController.requestEmergencyLock(senderId, userName, location, sdpMsg);
        }
        return ret;
    }

    /*オプション用*/
    public void sendPlayerInfo2(PTTContext context) {
    	if (playerController != null) {
    		FileLogger.write("PL", "sendCustomMessage()", "sendPlayerInfo2" , playerController.getDataSourceUri());
    		String userId = context.getServerInfo().userId;
    		String name = context.getUserName();
    		// The payload is the user id and then the user name, each followed by a zero byte,
    		// sent as CMD_REQ_PLAYERS_INFO_2 with the buffer's full size as the length.
    		byte[] bId = userId.getBytes();
    		byte[] bName = name.getBytes();
    		int num = bId.length + bName.length + 4;
    		ByteBuffer buf = ByteBuffer.allocate(num);
    		buf.put(bId);
    		buf.put((byte)0);
    		buf.put(bName);
    		buf.put((byte)0);
    		playerController.sendCustomMessage(CMD_REQ_PLAYERS_INFO_2, buf.array(), num);
    	}
    }

    public void bye(String userId, String userName) {
        if (playerController != null) {
            // Does nothing unless a group channel is connected.
            if (pttContext.getGroupChannel().isGroupChannelConnected()) {

                int lockStatus = pttContext.getCurrentLockStatus();
                // A group lock in status 1706 or 1708 is released through unlockGroup before the
                // bye is sent.
                if(lockStatus == 1706||
                        lockStatus == 1708) {
                    unlockGroup(userId, userName);
                }

                FileLogger.write("PL", "bye()", "BYE_GROUP_CHANNEL", "request bye");
                // The group id is read before the session is cleared, so that bye still carries
                // it.
                int groupId = pttContext.getGroupChannel().getGroupSessionID();
                pttContext.getGroupChannel().clearGroupSessionID();
                pttContext.getGroupChannel().clearGroupChannelUserID();
                userId = trimLine(userId);
                userName = trimLine(userName);
                playerController.bye(userId, userName, groupId);
                
            }
        }
    }

    public void cancel(String callerId, String calleeId, String extra) {
        if (playerController != null) {
            callerId = trimLine(callerId);
            calleeId = trimLine(calleeId);
            extra = trimLine(extra);
            // Uses the group session id current at the time of the call. The ids and extra are
            // trimmed first.
            int groupId = pttContext.getGroupChannel().getGroupSessionID();
            playerController.cancel(callerId, calleeId, extra, groupId);
            
        }
    }

    public void responseToCanceled(String callerId, String calleeId, String extra, int responseCode, String responseData) {
        if (playerController != null) {
            calleeId = trimLine(calleeId);
            callerId = trimLine(callerId);
            extra = trimLine(extra);
            // Uses the current group session id, with the response code and data passed through
            // untrimmed.
            int groupId = pttContext.getGroupChannel().getGroupSessionID();
            playerController.responseToCanceled(callerId, calleeId, extra, groupId, responseCode, responseData);
            
        }
    }

    public void responseToInvited(String callerId, String calleeId, String extra, int responseCode, int groupId, String responseData) {
        if (playerController != null) {
            calleeId = trimLine(calleeId);
            callerId = trimLine(callerId);
            extra = trimLine(extra);
            // The groupId argument is what gets sent. The stored group session id is only written
            // to the log.
            FileLogger.write("PL", "responseToInvited()", "INVITED", "request Invited, groupSessionID : " + pttContext.getGroupChannel().getGroupSessionID());
            playerController.responseToInvited(callerId, calleeId, extra, groupId, responseCode, responseData);
            
        }
    }

    public void ack(String receiverID, String requestID, String requesterName, String command, int responseCode, String extra) {
        // Returns early when there is no controller. extra is passed untrimmed, and the group
        // session id comes from the group channel.
        if(playerController == null){
            return;
        }
        receiverID = trimLine(receiverID);
        requestID = trimLine(requestID);
        requesterName = trimLine(requesterName);
        playerController.ack(receiverID, requestID, requesterName, pttContext.getGroupChannel().getGroupSessionID(), command, responseCode, extra);
    }


    public void invite(String calleeID, String callerID, String extra) {
        if (playerController != null) {
            calleeID = trimLine(calleeID);
            callerID = trimLine(callerID);
            extra = trimLine(extra);
            int groupId = pttContext.getGroupChannel().getGroupSessionID();
            FileLogger.write("PL", "invite()", "INVITE_USER", "invite user request");
            FileLogger.write("PL", "invite()", "===========================\n invite",
                    "\n callerID : " + callerID
                    + "\n calleeID : " + calleeID
                    + "\n GroupSessionID : " + groupId
                    + "\n===========================");

            // The session id is read again for the call itself, and an empty string is passed as
            // the final argument.
            playerController.invite(calleeID, callerID, extra, pttContext.getGroupChannel().getGroupSessionID(), "");
            
        }
    }

    public void requestGroupLockInfo(String requestUserId, String requestUserName, int sessionId) {
        if (playerController != null) {
            requestUserId = trimLine(requestUserId);
            requestUserName = trimLine(requestUserName);
            // Sends the group channel's current session id with the trimmed requester id and name.
            playerController.requestGroupLockInfo(requestUserId, requestUserName, pttContext.getGroupChannel().getGroupSessionID());
            
        }
    }

    public boolean lockGroup(String senderId, String senderName, String message, String location, int initLockTimeoutDuration) {
        boolean ret = false;
        if (playerController != null) {
            senderId = trimLine(senderId);
            senderName = trimLine(senderName);
            
            // Audio is disabled before the group lock request, and the result arrives through
            // groupLockListener. Unlike requestChannelLock, lockPending is not set here, and
            // message and location are passed untrimmed.
            playerController.enableAudio(false);
            playerController.lockGroup(senderId, senderName, message, location, pttContext.getGroupChannel().getGroupSessionID(), initLockTimeoutDuration);
            // True means only that the request was sent.
            ret = true;
        }
        return ret;
    }

    public boolean unlockGroup(String senderId, String senderName) {
        boolean ret = false;
        if (playerController != null) {
            int state = playerController.getGroupLockStatus();
            senderId = trimLine(senderId);
            senderName = trimLine(senderName);
            // An unlock is sent only when the group lock status is 1706 or 1708. Otherwise the
            // method returns false.
            if(state == 1706||
                    state == 1708) {
                playerController.unlockGroup(senderId, senderName, 
                            pttContext.getGroupChannel().getGroupSessionID());
                ret = true;
            }
            
        }

        return ret;
    }

    public void createGroup(String senderId, String senderName) {
        if (playerController != null) {
            senderId = trimLine(senderId);
            senderName = trimLine(senderName);
            FileLogger.write("PL", "createGroup", "CREATE_GROUP_CHANNEL", "create group request", "senderID= " + senderId, "senderName= " + senderName);
            // The server's answer comes back through OnResponseCreateGroup as code 12000.
            playerController.createGroup(senderId, senderName, "");
            
        }
    }

	public void sendStartChannelMessage(PTTContext context, String optionKey) {
		if (Logger.isDebugEnabled()) {
    		StringBuffer sb = new StringBuffer();
    		sb.append("sendStartChannelMessage");
    		Logger.debug(getClass().getSimpleName(), sb.toString());
    	}
		if (playerController != null) {
			FileLogger.write("PL", "sendCustomMessage()", "startChannel", playerController.getDataSourceUri());
			// Location comes from the location manager joined with "|". A null result is sent as
			// an empty field.
			String location = PTTLocationManager.getInstance().getCurrentLocationString("|");
			if (location == null) {
				location = "";
			}
			String userId = context.getServerInfo().userId;
			String userName = context.getUserName();
			StringBuilder builder = new StringBuilder();
			// The option field is "Android/" followed by optionKey, for example "Android/abc".
			builder.append("Android/");
			builder.append(optionKey);
			String optionValue = builder.toString();

			byte[] bId = userId.getBytes();
			byte[] bName = userName.getBytes();
			byte[] optNameStr = optionValue.getBytes();
			byte[] bLocation = location.getBytes();
			// The payload has four zero-terminated fields: id, name, option and location. The
			// added 4 covers the terminators, so a 2-byte id, a 3-byte name, an 11-byte option and
			// an empty location give 20. Lengths are byte counts from getBytes, so multi-byte
			// characters count more than once.
			int num = bId.length + bName.length + optNameStr.length + bLocation.length + 4;
			ByteBuffer buf = ByteBuffer.allocate(num);
			buf.put(bId);
			buf.put((byte)0);
			buf.put(bName);
			buf.put((byte)0);
			buf.put(optNameStr);
			buf.put((byte)0);
			buf.put(bLocation);
			buf.put((byte)0);
			playerController.sendCustomMessage(CMD_START_CHANNEL, buf.array(), num);
			
		}		
	}

	public void sendUpdateChannelMessage(PTTContext context, String location) {
		if (Logger.isDebugEnabled()) {
    		StringBuffer sb = new StringBuffer();
    		sb.append("sendUpdateChannelMessage");
    		sb.append(" locationInfo=");
			sb.append(location);
    		Logger.debug(getClass().getSimpleName(), sb.toString());
    	}
		if (playerController != null) {
			FileLogger.write("PL", "sendCustomMessage()", "updateChannel", playerController.getDataSourceUri(), location);
			String userId = context.getServerInfo().userId;
			String userName = context.getUserName();
			byte[] bId = userId.getBytes();
			byte[] bName = userName.getBytes();
			byte[] bLocation = location.getBytes();
			// The fields are user id, user name and the given location, each followed by a zero
			// byte, and they are sent as CMD_UPDATE_CHANNEL.
			int num = bId.length + bName.length + bLocation.length + 4;
			ByteBuffer buf = ByteBuffer.allocate(num);
			buf.put(bId);
			buf.put((byte)0);
			buf.put(bName);
			buf.put((byte)0);
			buf.put(bLocation);
			buf.put((byte)0);
			playerController.sendCustomMessage(CMD_UPDATE_CHANNEL, buf.array(), num);
			
		}
	}

	/**
	 * チャンネル全員にビデオ用PTTが始まった事を通達します
	 * @param context PTTコンテキスト
	 * @param chatRoomId チャットルームID
	 */
	public void sendVideoPTTStartToChannel(PTTContext context, String chatRoomId) {
		if (Logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("sendVideoPTTStartToChannel");
			sb.append(" chatRoomId=");
			sb.append(chatRoomId);
			Logger.debug(getClass().getSimpleName(), sb.toString());
		}

		if (playerController != null) {
			FileLogger.write("PL", "sendCustomMessage()", "sendVideoPTTStartToChannel", playerController.getDataSourceUri(), chatRoomId);
            byte commandCode = CMD_CUSTOM_MESSAGE_CHANNEL_IN_ALL_USER;
            int customMessageLength;
            byte subCommandCode = 0x10;	//0x10:ビデオ用PTTスタート通知

			// Any exception while encoding or sending is logged and swallowed, so the caller gets
			// no failure signal.
			try {
				String userId = context.getServerInfo().userId;
				String userName = context.getUserName();

				byte[] bCusomMessage1 = userId.getBytes();
				byte[] bCusomMessage2 = userName.getBytes();
				byte[] bCusomMessage3 = chatRoomId.getBytes();

				// The layout is one subcommand byte, then id, name and chat room, each
				// zero-terminated. With "u1", "ab" and "r" the length is 1+3+3+2 = 9.
				customMessageLength = bCusomMessage1.length + 1 + 1 + (bCusomMessage2.length + 1) + (bCusomMessage3.length + 1);
				ByteBuffer buffer = ByteBuffer.allocate(customMessageLength);
                buffer.put(subCommandCode);	//サブコマンド
                buffer.put(bCusomMessage1);	//ユーザーID
                buffer.put((byte)0);
				buffer.put(bCusomMessage2);	//ユーザー名
				buffer.put((byte)0);
				buffer.put(bCusomMessage3);	//ビデオ用PTTサーバチャットルーム名
				buffer.put((byte)0);

                byte[] customMessages = buffer.array();

				playerController.sendCustomMessage(commandCode, customMessages, customMessageLength);
			} catch(Exception e) {
				Logger.error(getClass().getSimpleName(), "sendVideoPTTStartToChannel_Exception", e);
			}
		}
	}

    /**
     * 指定ユーザにビデオ用PTTが始まった事を通達します
     * @param context PTTコンテキスト
     * @param receiverId 送信先ユーザーID
	 * @param chatRoomId ビデオ用PTTサーバー上のチャットルーム名を渡す事
     */
    public void sendVideoPTTStartToUser(PTTContext context, String receiverId, String chatRoomId) {
		if (Logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("sendVideoPTTStartToUser");
            sb.append(" receiverUserId=");
            sb.append(receiverId);
            sb.append(", chatRoomId=");
            sb.append(chatRoomId);
			Logger.debug(getClass().getSimpleName(), sb.toString());
		}

		if (playerController != null) {
			FileLogger.write("PL", "sendCustomMessage()", "sendVideoPTTStartToUser", playerController.getDataSourceUri(), chatRoomId);
            byte commandCode = CMD_CUSTOM_MESSAGE_CHANNEL_IN_USER;
            int customMessageLength;
            byte subCommandCode = 0x11;	//0x11:ビデオ用PTTスタート通知

			try {
                String senderId = context.getServerInfo().userId;
                String senderName = context.getUserName();

                byte[] bCusomMessage1 = receiverId.getBytes();
                byte[] bCusomMessage3 = senderId.getBytes();
                byte[] bCusomMessage4 = senderName.getBytes();
                byte[] bCusomMessage5 = chatRoomId.getBytes();

				// The layout differs from the channel form. The receiver id and a zero byte come
				// first, then the subcommand byte, then sender id, name and room, each
				// zero-terminated. With "r9", "u1", "ab" and "x" the length is 3+1+3+3+2 = 12.
				customMessageLength = bCusomMessage1.length + 1 + 1 + (bCusomMessage3.length + 1) + (bCusomMessage4.length + 1) + (bCusomMessage5.length + 1);
				ByteBuffer buffer = ByteBuffer.allocate(customMessageLength);
                buffer.put(bCusomMessage1);	//送信先ユーザーID
                buffer.put((byte)0);
				buffer.put(subCommandCode);	//サブコマンド
				buffer.put(bCusomMessage3);
                buffer.put((byte)0);
				buffer.put(bCusomMessage4);
				buffer.put((byte)0);
				buffer.put(bCusomMessage5);
				buffer.put((byte)0);

                byte[] customMessages = buffer.array();
				playerController.sendCustomMessage(commandCode, customMessages, customMessageLength);
			} catch(Exception e) {
				Logger.error(getClass().getSimpleName(), "sendVideoPTTStartToUser_Exception", e);
			}
		}
	}

	/**
	 * チャンネル全員にビデオ用PTTが終わった事を通達します
	 * @param context PTTコンテキスト
	 * @param chatRoomId チャットルームID
	 */
	public void sendVideoPTTStopToChannel(PTTContext context, String chatRoomId) {
		if (Logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("sendVideoPTTStopToChannel");
			sb.append(" chatRoomId=");
			sb.append(chatRoomId);
			Logger.debug(getClass().getSimpleName(), sb.toString());
		}

		if (playerController != null) {
			FileLogger.write("PL", "sendCustomMessage()", "sendVideoPTTStopToChannel", playerController.getDataSourceUri(), chatRoomId);
			byte commandCode = CMD_CUSTOM_MESSAGE_CHANNEL_IN_ALL_USER;
			int customMessageLength;
            byte subCommandCode = 0x12;	//0x12:ビデオ用PTTストップ通知

			try {
				String userId = context.getServerInfo().userId;
				String userName = context.getUserName();

				byte[] bCusomMessage1 = userId.getBytes();
				byte[] bCusomMessage2 = userName.getBytes();
				byte[] bCusomMessage3 = chatRoomId.getBytes();

				// Same layout and length rule as sendVideoPTTStartToChannel, with subcommand 0x12
				// as the first byte.
				customMessageLength = bCusomMessage1.length + 1 + 1 + (bCusomMessage2.length + 1) + (bCusomMessage3.length + 1);
				ByteBuffer buffer = ByteBuffer.allocate(customMessageLength);
				buffer.put(subCommandCode);
				buffer.put(bCusomMessage1);
				buffer.put((byte)0);
				buffer.put(bCusomMessage2);
				buffer.put((byte)0);
				buffer.put(bCusomMessage3);
				buffer.put((byte)0);

				byte[] customMessages = buffer.array();

				playerController.sendCustomMessage(commandCode, customMessages, customMessageLength);
			} catch(Exception e) {
				Logger.error(getClass().getSimpleName(), "sendVideoPTTStopToChannel_Exception", e);
			}
		}
	}

	/**
	 * リクエスト&レスポンス（一対一電話発信＋グループ発信）
	 * @param optionName　option名
	 * @param optionInfo　option　info
	 */
	public void sendCallFunction(PTTContext context, String optionName, String optionInfo) {
		if (Logger.isDebugEnabled()) {
			Logger.debug(getClass().getSimpleName(), "sendCallFunction");
		}
		if (playerController != null) {
			String userId = context.getServerInfo().userId;
			String userName = context.getUserName();
			byte[] userIdBuf = userId.getBytes();
			byte[] userNameBuf = userName.getBytes();
			byte[] optionNameBuf = optionName.getBytes();
			byte[] optionInfoBuf = optionInfo.getBytes();
			// Four zero-terminated fields (user id, user name, option name and option info)
			// account for the added 4. This method is not wrapped in try, so an exception reaches
			// the caller.
			int length = (userIdBuf.length + userNameBuf.length + optionNameBuf.length + optionInfoBuf.length + 4);
			ByteBuffer buf = ByteBuffer.allocate(length);
			buf.put(userIdBuf);
			buf.put((byte) 0);
			buf.put(userNameBuf);
			buf.put((byte) 0);
			buf.put(optionNameBuf);
			buf.put((byte) 0);
			buf.put(optionInfoBuf);
			buf.put((byte) 0);
			playerController.sendCustomMessage(CMD_CALL_FUNCTION, buf.array(), length);
		}
	}

	/**
	 * キープアライブ応答を送信します
	 */
	public void sendKeepAliveAck(PTTContext context, String location) {
		if (Logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("sendKeepAliveAck");
			sb.append(" locationInfo=");
			sb.append(location);
			Logger.debug(getClass().getSimpleName(), sb.toString());
		}
		
		if (playerController != null) {
			String httpTicket = "";
			if(playerInitInfo != null && playerInitInfo.authPacket != null) {
                httpTicket = playerInitInfo.authPacket.token;
            }
			String userId = null;
			String userName = null;
            // The id and name come from the passed context, not from pttContext, and are trimmed
            // before sending. The token is empty when there is no auth packet.
            userId = context.getServerInfo().userId;
            userName = context.getUserName();
			
			userId = trimLine(userId);
			userName = trimLine(userName);
			FileLogger.write("PL", "sendKeepAliveAck()", "sendKeepAliveAck", playerController.getDataSourceUri(), userId, userName, location);
			playerController.sendKeepAliveAck(userId, userName, httpTicket, location);
			
		}
	}
}
