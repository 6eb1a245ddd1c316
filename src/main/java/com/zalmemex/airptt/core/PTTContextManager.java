/*
 * Keeps one shared registry of push-to-talk contexts keyed by id ("A", "B" and, when added through
 * newPTTContext, others such as "1_1"), tracks which one is current, and stores that choice in
 * SharedPreferences. create() must run before the rest, because it sets the Android Context that
 * addPTTContext, the preference helpers and saveObject/loadObject use, then builds contexts A and
 * B and restores the current id. The methods ending in All send a setting or request to every
 * context in the map, while the single-context getters and senders read from or forward to the
 * current one. The class also keeps a shared server list and two UI Handlers that receive
 * forwarded messages, and it writes and reads serialized objects in private app files.
 */
package com.zalmemex.airptt.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.zalmemex.airptt.packet.ChannelInfoPacket;
import com.zalmemex.airptt.packet.OTPInfo;
import com.zalmemex.airptt.packet.PTTInfo;
import com.zalmemex.airptt.packet.ServerInfoPacket;
import com.zalmemex.airptt.packet.StmChannelConfig;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.tblock.android.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PTTContextManager {
  
  public static final String FILE_NAME_SERVER_INFO = "_server_info.file";
  public static final String FILE_NAME_PTT_INFO = "_ptt_info.file";
  public static final String FILE_NAME_CHANNEL_INFO = "_channel_info.file";
  public static final String FILE_NAME_STMCONFIG_INFO = "_stmconfig_info.file";
  public static final String CXT_ID_A = "A";
  public static final String CXT_ID_B = "B";
  public static final String CXT_ID_1_1 = "1_1";

  private static final String logTag = "PTTContextManager";

  private static PTTContextManager instance = null;
  
  /**
   * Starts as "A" and is changed by loadCurrentPTTContextId, setCurrentPTTContext and
   * clearPTTContextInfoAll; it should name a key of pttContextMap, because create() and
   * setCurrentPTTContext look it up there.
   */
  private String currentPTTContextId = CXT_ID_A;

  /**
   * Concurrent map, so the fan-out loops can iterate while contexts are added or removed, but its
   * iteration order follows the hash table and not insertion order, which affects nextPTTContext
   * and getChannelLockState.
   */
  private Map<String, PTTContext> pttContextMap = new ConcurrentHashMap<String, PTTContext>();
  private PTTContext currentPTTContext = null;
  private List<ServerInfoPacket> serverInfoPacketList = new ArrayList<ServerInfoPacket>();
  private Context androidContext = null;
  private Handler popupHandler = null;
  private Handler walkieTalkieHandler = null;
  /**
   * Set once by create(), so later create() calls only replace androidContext and never rebuild
   * contexts or reload the stored id.
   */
  private boolean created = false;
  
  /**
   * Lazily builds the single instance on first call; every caller shares the same map, current
   * context and handlers.
   */
  public static PTTContextManager getInstance() {
    if (instance == null) {
      instance = new PTTContextManager();
    } 
    return instance;
  }
  
  /**
   * PTTContextManager 생성
   * 
   * @param context
   */
  public void create(Context context) {
    // Assigned before the created check because addPTTContext passes androidContext into each new
    // context and the preference helpers need it.
    androidContext = context;
    if (!created) {
      addPTTContext(CXT_ID_A);
      addPTTContext(CXT_ID_B);
      // Loaded after A and B exist so the stored id can be checked against the map; an id with no
      // matching context, such as "1_1" after a restart, falls back to A below.
      loadCurrentPTTContextId();
      currentPTTContext = pttContextMap.get(currentPTTContextId);
      if (currentPTTContext == null) {
        currentPTTContext = pttContextMap.get(CXT_ID_A);
        if (currentPTTContext != null) {
          currentPTTContextId = currentPTTContext.ctxId;
          saveCurrentPTTContextId();
        }
      }
      // Written again even when the stored id was valid, so the preference always holds the id
      // that was chosen here.
      saveCurrentPTTContextId();
      created = true;
    }
  }
  /**
   * Calls destroy() on each context but leaves them in the map and keeps created true, so a later
   * create() does not rebuild them.
   */
  public void destroy() {
    PTTContext pttContext = null;
    for (Iterator<PTTContext> i = pttContextMap.values().iterator(); i.hasNext();) {
      pttContext = i.next();
      if (pttContext != null) {
        pttContext.destroy();
      }
    }
  }
  
  /**
   * 서버정보 리스트를 설정
   * 
   * @param srvIfList
   */
  public void addServerInfoPacketList(List<ServerInfoPacket> srvIfList) {
    // Appends to the current list rather than replacing it; null or empty input leaves the list
    // unchanged, and calling twice with the same list stores the entries twice.
    if (srvIfList != null && srvIfList.size() > 0) {
      serverInfoPacketList.addAll(srvIfList);
    }
  }
  
  /**
   * 서버정보 리스트 클리어
   */
  public void clearServerInfoPacketList() {
    if (serverInfoPacketList != null) {
      serverInfoPacketList.clear();
    }
  }

  /**
   * Returns the live internal list, so callers that change it change the shared server list.
   */
  public List<ServerInfoPacket> getServerInfoPacketList() {
    return serverInfoPacketList;
  }

  /**
   * 서버정보 
   * 
   * @return
   */
  public ServerInfoPacket getServerInfoPacket() {
    ServerInfoPacket result = null;
    if (currentPTTContext != null) {
      result = currentPTTContext.getServerInfo();
    }
    return result;
  }
  
  /**
   * Walks the current context's StmChannelConfig down to provisionInfoPacket.groupCall and returns
   * "" if any link in that chain is null.
   */
  public String getGroupCallChannel() {
    String result = "";
    if (currentPTTContext != null && currentPTTContext.getStmConfig() != null &&
        currentPTTContext.getStmConfig().provisionInfoPacket != null && 
        currentPTTContext.getStmConfig().provisionInfoPacket.groupCall != null) {
      result = currentPTTContext.getStmConfig().provisionInfoPacket.groupCall;
    }
    return result;
  }

  public int getKeepAliveTime() {
    // 60 is returned when there is no current context, when the provision chain (checked through
    // groupCall) is missing, or when parsing fails.
    int result = 60;
    
    try {
      if (currentPTTContext != null && currentPTTContext.getStmConfig() != null &&
          currentPTTContext.getStmConfig().provisionInfoPacket != null && 
          currentPTTContext.getStmConfig().provisionInfoPacket.groupCall != null) {
        String keepAliverTimeStr = currentPTTContext.getStmConfig().provisionInfoPacket.keepAliveTime;
        // A null or non-numeric keepAliveTime throws NumberFormatException, which the catch logs,
        // so the 60 default stays; for example "30" gives 30 and "abc" gives 60.
        result = Integer.parseInt(keepAliverTimeStr);
      }
    } catch (Exception e) {
      Logger.error(getClass().getSimpleName(), "getKeepAliveTime Exception", e);
    }
    return result;
  }
  /**
   * OTPInfo를 설정
   * 
   * @param otpInfo
   */
  public void setOTPInfo(OTPInfo otpInfo) {
    if (currentPTTContext != null) {
      currentPTTContext.otpInfo = otpInfo;
    }
  }
  
  /**
   * OTPInfo
   * 
   * @return
   */
  public OTPInfo getOTPInfo() {
    OTPInfo result = null;
    if (currentPTTContext != null) {
      result = currentPTTContext.otpInfo;
    }
    return result;
  }
  
  /**
   * 체널정보 설정
   * 
   * @param channelInfoPacket
   */
  public void setChannelInfoAll(ChannelInfoPacket channelInfoPacket) {
    Logger.debug(getClass().getSimpleName(), "setChannelInfoAll channelInfoPacket=" + channelInfoPacket);
    // Each context gets its own clone() of the packet, so later changes to one context's copy do
    // not reach the others; null clears the channel info in every context.
    for (Iterator<PTTContext> i = pttContextMap.values().iterator(); i.hasNext();) {
      PTTContext pttContext = i.next();
      try {
        if (channelInfoPacket != null) {
          pttContext.setChannelInfo(channelInfoPacket.clone());
        } else {
          pttContext.setChannelInfo(null);
        }
      } catch (Exception e) {
        Logger.error(getClass().getSimpleName(), "setChannelInfoAll Exception", e);
      }
    }
  }
  
  /**
   * 채널정보 
   * 
   * @return
   */
  public ChannelInfoPacket getChannelConfig() {
    ChannelInfoPacket result = null;
    if (currentPTTContext != null) {
      result = currentPTTContext.getChannelInfo();
    }
    return result;
  }
  
  /**
   * 채널 정보 
   * 
   * @return
   */
  public String getChannelIDs() {
    // Reads currentPTTContext without a null check, so create() must have set a current context
    // before this is called.
    StringBuilder result = new StringBuilder();
    if (currentPTTContext.getStmConfig() != null && currentPTTContext.getStmConfig().channelInfoList != null) {
      for (Iterator<ChannelInfoPacket> i = currentPTTContext.getStmConfig().channelInfoList.iterator(); i.hasNext();) {
        ChannelInfoPacket channelInfoPacket = i.next();
        result.append(channelInfoPacket.chId).append(",");
      }
    }
    // Removes the trailing comma added after the last id, for example "10,20," becomes "10,20";
    // with no channels the builder stays empty.
    if (result.length() > 1) {
      result = result.deleteCharAt(result.length() - 1);
    }
    return result.toString();
  }
  
  /**
   * 접속하고 있는 채널 정보 
   * 
   * @return
   */
  public String getConnectedChannelIDs() {
    StringBuilder result = new StringBuilder();
    if (currentPTTContext.getStmConfig() != null && currentPTTContext.getStmConfig().channelInfoList != null) {
      for (Iterator<ChannelInfoPacket> i = currentPTTContext.getStmConfig().channelInfoList.iterator(); i.hasNext();) {
        ChannelInfoPacket channelInfoPacket = i.next();
        // Passing null as the excluded id means a channel counts as connected if any context,
        // current or not, has a started player on its chUrl.
        if (isConnectedChannel(channelInfoPacket.chUrl, null)) {
          result.append(channelInfoPacket.chId).append(",");
        }
      }
    }
    if (result.length() > 1) {
      result = result.deleteCharAt(result.length() - 1);
    }
    return result.toString();
  }
  

  /**
   * Fills a fresh ChannelInfoPacket with fixed defaults (index 0, tot -1, all flags false, empty
   * strings) and copies only chId and chName from the arguments; chUrl is set to "".
   */
  public ChannelInfoPacket createGroupCallChannel(String chId, String chUrl, String chName) {
    ChannelInfoPacket result = new ChannelInfoPacket();
    result.index = 0;
    result.isPrivate = false;
    result.tot = -1;
    result.isRecordable = false;
    result.regist = "";
    result.authType = "";
    result.isEncrypted = false;
    result.chId = chId;
    result.chNo = "";
    result.chName = chName;
    result.description = "";
    result.notification = "";
    result.chUrl = "";
    result.chFunction = "";
    return result;
  }
  
  /**
   * 채널정보 조회
   * 
   * @return
   */
  public List<ChannelInfoPacket> getChannelList() {
    Logger.debug(getClass().getSimpleName(), "getChannelList");
    // Copies the current context's channel entries into a new list, so callers may reorder or trim
    // the result without touching the config; the packets inside are the same objects.
    List<ChannelInfoPacket> result = new ArrayList<ChannelInfoPacket>();
    if (currentPTTContext != null && currentPTTContext.getStmConfig() != null && 
        currentPTTContext.getStmConfig().channelInfoList != null) {
      for (Iterator<ChannelInfoPacket> j = currentPTTContext.getStmConfig().channelInfoList.iterator(); j.hasNext();) {
        ChannelInfoPacket channelInfoPacket = j.next();
        result.add(channelInfoPacket);
      }
    }
    return result;
  }
  
  /**
   * 채널정보 조회
   * 
   * @return
   */
  public List<ChannelInfoPacket> getNotConnectedChannelList() {
    Logger.debug(getClass().getSimpleName(), "getNotConnectedChannelList");
    List<ChannelInfoPacket> result = new ArrayList<ChannelInfoPacket>();
    if (currentPTTContext != null && currentPTTContext.getStmConfig() != null && 
        currentPTTContext.getStmConfig().channelInfoList != null) {
      for (Iterator<ChannelInfoPacket> j = currentPTTContext.getStmConfig().channelInfoList.iterator(); j.hasNext();) {
        ChannelInfoPacket channelInfoPacket = j.next();
        // Keeps only channels whose chUrl no context is playing, the complement of
        // getConnectedChannelIDs' filter.
        if (!isConnectedChannel(channelInfoPacket.chUrl, null)) {
          result.add(channelInfoPacket);
        }
      }
    }
    return result;
  }
  
  /**
   * 채널정보 조회
   * 
   * @return
   */
  public List<ChannelInfoPacket> getSearchedChannelList(String searchKey) {
    Logger.debug(getClass().getSimpleName(), "getSearchedChannelList");
    List<ChannelInfoPacket> result = new ArrayList<ChannelInfoPacket>();
    if (currentPTTContext != null && currentPTTContext.getStmConfig() != null && 
        currentPTTContext.getStmConfig().channelInfoList != null) {
      for (Iterator<ChannelInfoPacket> j = currentPTTContext.getStmConfig().channelInfoList.iterator(); j.hasNext();) {
        ChannelInfoPacket channelInfoPacket = j.next();
        // Case-insensitive substring match on chNo or chName; an empty searchKey matches every
        // channel, since every string contains "".
        if (channelInfoPacket.chNo.toLowerCase().contains(searchKey.toLowerCase())  || 
            channelInfoPacket.chName.toLowerCase().contains(searchKey.toLowerCase())) {
          result.add(channelInfoPacket);
        }
      }
    }
    return result;
  }
  
  /**
   * 채널정보 연결된 채널정보 조회
   * 
   * @return
   */
  public List<ChannelInfoPacket> getSearchedConnectedChannelList(String searchKey) {
    Logger.debug(getClass().getSimpleName(), "getSearchedConnectedChannelList");
    List<ChannelInfoPacket> result = new ArrayList<ChannelInfoPacket>();
    if (currentPTTContext != null && currentPTTContext.getStmConfig() != null && 
        currentPTTContext.getStmConfig().channelInfoList != null) {
      for (Iterator<ChannelInfoPacket> j = currentPTTContext.getStmConfig().channelInfoList.iterator(); j.hasNext();) {
        ChannelInfoPacket channelInfoPacket = j.next();
        // Same match as getSearchedChannelList, limited to channels some context is playing.
        if (isConnectedChannel(channelInfoPacket.chUrl, null) && 
            (channelInfoPacket.chNo.toLowerCase().contains(searchKey.toLowerCase())  || 
                channelInfoPacket.chName.toLowerCase().contains(searchKey.toLowerCase()))) {
          result.add(channelInfoPacket);
        }
      }
    }
    return result;
  }
  
  /**
   * 채널정보 연결된 채널정보 조회
   * 
   * @return
   */
  public List<ChannelInfoPacket> getSearchedNotConnectedChannelList(String searchKey) {
    Logger.debug(getClass().getSimpleName(), "getSearchedNotConnectedChannelList");
    List<ChannelInfoPacket> result = new ArrayList<ChannelInfoPacket>();
    if (currentPTTContext != null && currentPTTContext.getStmConfig() != null && 
        currentPTTContext.getStmConfig().channelInfoList != null) {
      for (Iterator<ChannelInfoPacket> j = currentPTTContext.getStmConfig().channelInfoList.iterator(); j.hasNext();) {
        ChannelInfoPacket channelInfoPacket = j.next();
        // Same match as getSearchedChannelList, limited to channels no context is playing.
        if (!isConnectedChannel(channelInfoPacket.chUrl, null) && 
            (channelInfoPacket.chNo.toLowerCase().contains(searchKey.toLowerCase())  || 
                channelInfoPacket.chName.toLowerCase().contains(searchKey.toLowerCase()))) {
          result.add(channelInfoPacket);
        }
        
      }
    }
    return result;
  }
  
  /**
   * Stm 채널정보 설정
   * 
   * @param stmChannelConfig
   */
  public void setStmConfigInfoAll(StmChannelConfig stmChannelConfig) {
    Logger.debug(getClass().getSimpleName(), "setStmConfigInfoAll stmChannelConfig=" + stmChannelConfig);
    for (Iterator<PTTContext> i = pttContextMap.values().iterator(); i.hasNext();) {
      PTTContext pttContext = i.next();
      try {
        if (stmChannelConfig != null) {
          // Clones per context as in setChannelInfoAll, so each context holds a separate
          // StmChannelConfig; null clears them all.
          pttContext.setStmConfig(stmChannelConfig.clone());
        } else {
          pttContext.setStmConfig(null);
        }
      } catch (Exception e) {
        Logger.error(getClass().getSimpleName(), "setStmConfigInfoAll Exception", e);
      }
    }
  }
  
  /**
   * StmChannelConfig
   * 
   * @return
   */
  public StmChannelConfig getStmChannelConfig() {
    StmChannelConfig result = null;
    if (currentPTTContext != null) {
      result = currentPTTContext.getStmConfig();
    }
    return result;
  }
  
  /**
   * 서버정보 설정
   * 
   * @param serverInfoPacket
   */
  public void setServerInfoAll(ServerInfoPacket serverInfoPacket) {
    Logger.debug(getClass().getSimpleName(), "setServerInfoAll serverInfoPacket=" + serverInfoPacket);
    for (Iterator<PTTContext> i = pttContextMap.values().iterator(); i.hasNext();) {
      PTTContext pttContext = i.next();
      try {
        if (serverInfoPacket != null) {
          // Clones per context as in setChannelInfoAll; null clears the server info of every
          // context.
          pttContext.setServerInfo(serverInfoPacket.clone());
        } else {
          pttContext.setServerInfo(null);
        }
      } catch (Exception e) {
        Logger.error(getClass().getSimpleName(), "setServerInfoAll Exception", e);
      }
    }
  }
  
  /**
   * 사용자 이름 설정
   * 
   * @param userName
   */
  public void setUserNameAll(String userName) {
    Logger.debug(getClass().getSimpleName(), "setUserNameAll userName=" + userName);
    for (Iterator<PTTContext> i = pttContextMap.values().iterator(); i.hasNext();) {
      PTTContext pttContext = i.next();
      // Passes the same String to every context with no null check, so null is stored everywhere.
      pttContext.setUserName(userName);
    }
  }
  
  /**
   * userId를 random으로 설정
   */
  public void setRandomUserIdAll() {
    Logger.debug(getClass().getSimpleName(), "setRandomUserIdAll");
    for (Iterator<PTTContext> i = pttContextMap.values().iterator(); i.hasNext();) {
      PTTContext pttContext = i.next();
      // Contexts without server info are skipped; for the rest, the server info's userId is
      // replaced by the context's PTTInfo.userIdRandom.
      if (pttContext.getServerInfo() != null) {
        pttContext.getServerInfo().userId = pttContext.getPTTInfo().userIdRandom;
        // The changed object is passed back through setServerInfo rather than only changed in
        // place, so whatever the setter does on assignment runs with the new id.
        pttContext.setServerInfo(pttContext.getServerInfo());
      }
    }
  }
  
  /**
   * Returns the map's live values view, which reflects later additions and removals.
   */
  public Collection<PTTContext> getPTTContextList() {
    return pttContextMap.values();
  }
  
  public PTTContext getPTTContext(String pttContextId) {
    Logger.debug(getClass().getSimpleName(), "getPTTContext contextId=" + pttContextId);
    PTTContext result = null;
    if (pttContextMap.containsKey(pttContextId)) {
      result  = pttContextMap.get(pttContextId);
    } else {
      result = null;
    }
    return result;
  }
  
  private PTTContext addPTTContext(String pttContextId) {
    // Builds and registers a context without checking for an existing one, so an existing id is
    // replaced without being destroyed; newPTTContext avoids this by looking first.
    PTTContext pttContext = new PTTContext(pttContextId);
    pttContext.create(this, androidContext);
    pttContextMap.put(pttContextId, pttContext);
    return pttContext;
  }
  
  public void removePTTContext(String pttContextId) { 
    Logger.debug(getClass().getSimpleName(), "removePTTContext contextId=" + pttContextId);
    // A missing id is a no-op; otherwise the context is taken out of the map before destroy()
    // runs, so the fan-out loops no longer reach it.
    if (pttContextMap.containsKey(pttContextId)) {
      PTTContext oldPttContext = pttContextMap.remove(pttContextId);
      oldPttContext.destroy();
    }
  }
  
  /**
   * setWalkieTalkieHander
   * 
   * @param walkieTalkieHandler
   */
  public void setWalkieTalkieHander(Handler walkieTalkieHandler) {
    this.walkieTalkieHandler = walkieTalkieHandler;
  }
  
  public Handler getWalkieTalkieHander() {
    return walkieTalkieHandler;
  }
  
  public void sendWalkieTalkieHanderMessage(Message msg) {
    Logger.debug(getClass().getSimpleName(), "sendWalkieTalkieHanderMessage walkieTalkieHander=" + walkieTalkieHandler);
    if (walkieTalkieHandler != null) {
      // Message.obtain(msg) makes a copy, so the caller's Message is not queued itself and may
      // still be used or recycled by the caller; nothing is sent while no handler is set.
      Message walkieTalkieHanderMsg = Message.obtain(msg);
      walkieTalkieHandler.sendMessage(walkieTalkieHanderMsg);
    }
  }
  
  public void sendWalkieTalkieHanderMessage(int what) {
    Logger.debug(getClass().getSimpleName(), "sendWalkieTalkieHanderMessage walkieTalkieHander=" + walkieTalkieHandler);
    if (walkieTalkieHandler != null) {
      // Builds a Message with only what set and no target, then queues it on the walkie-talkie
      // handler.
      Message walkieTalkieHanderMsg = Message.obtain(null, what);
      walkieTalkieHandler.sendMessage(walkieTalkieHanderMsg);
    }
  }
  
  public void sendWalkieTalkieHanderMessage(int what, int deplay) {
    Logger.debug(getClass().getSimpleName(), "sendWalkieTalkieHanderMessage walkieTalkieHander=" + walkieTalkieHandler+ ", what=" + what + ", delay=" + deplay);
    if (walkieTalkieHandler != null) {
      // deplay is the delay in milliseconds before the empty message with this what is delivered.
      walkieTalkieHandler.sendEmptyMessageDelayed(what, deplay);
    }
  }
  
  /**
   * setPopupHandler
   * 
   * @param popupHandler
   */
  public void setPopupHandler(Handler popupHandler) {
    Logger.debug(getClass().getSimpleName(), "setPopupHandler handler=" + popupHandler);
    this.popupHandler = popupHandler;
  }
  
  public Handler getPopupHandler() {
    return this.popupHandler;
  }
  
  public void sendPoupHanderMessage(Message msg) {
    Logger.debug(getClass().getSimpleName(), "sendPoupHanderMessage popupHander=" + popupHandler);
    if (popupHandler != null) {
      // Sends a copy for the same reason as sendWalkieTalkieHanderMessage(Message); messages are
      // dropped while no popup handler is set.
      Message poupHanderMsg = Message.obtain(msg);
      popupHandler.sendMessage(poupHanderMsg);
    }
  }
  
  /**
   * Asks each context to persist its own last connected status; what is stored is decided by
   * PTTContext.
   */
  public void saveLastConnectedStatusAll() {
    Logger.debug(getClass().getSimpleName(), "saveLastConnectedStatusAll");
    for (Iterator<PTTContext> i = pttContextMap.values().iterator(); i.hasNext();) {
      PTTContext pttContext = i.next();
      pttContext.saveLastConnectedStatus();
    }
    
  }
  
  public void clearPTTContextInfoAll() {
    // The current context is reset to A before the contexts are cleared, so removing "1_1" below
    // never removes the current context; the new id is not written to the preferences here.
    currentPTTContextId = CXT_ID_A;
    currentPTTContext = pttContextMap.get(currentPTTContextId);
    for (Iterator<PTTContext> i = pttContextMap.values().iterator(); i.hasNext();) {
      PTTContext pttContext = i.next();
      pttContext.clearPTTContextInfo();
    }
    removePTTContext(CXT_ID_1_1);
  }
  
  /**
   * Only contexts whose player and playerController exist are changed; the rest are skipped.
   */
  public void setPlayerSpeakerPhoneAll(boolean isSpeakerPhone) {
    for (Iterator<PTTContext> i = pttContextMap.values().iterator(); i.hasNext();) {
      PTTContext pttContext = i.next();
      if (pttContext.player != null && pttContext.player.playerController != null) {
        pttContext.player.playerController.setSpeakerPhone(isSpeakerPhone);
      }
    }
  }
  
  public void firstRequestChannelInfoAll() {
    
    Logger.debug(getClass().getSimpleName(), "firstRequestChannelInfoAll");
    for (Iterator<PTTContext> i = pttContextMap.values().iterator(); i.hasNext();) {
      PTTContext pttContext = i.next();   
      // Only contexts with a non-empty server_url are considered; a context asks for channel info
      // only when its last session ended connected and its player is not running.
      if(pttContext.getServerInfo() != null && pttContext.getServerInfo().server_url != null && 
          pttContext.getServerInfo().server_url.length() > 0){
        FileLogger.write("IT", FileLogger.getClassMethodName(logTag, Thread.currentThread()), "PTTContext.requestChannelInfo() :", pttContext.ctxId, pttContext.getPTTInfo().lastConnectedStatus + "", pttContext.playerIsStarted+"");
        if (pttContext != null && 
            pttContext.getPTTInfo() != null && pttContext.getPTTInfo().lastConnectedStatus && pttContext.playerIsStarted == false) {
          pttContext.requestChannelInfo();
        }
      }
    }
  }
  
  public void requestLeaveAll() {
    for (Iterator<PTTContext> i = pttContextMap.values().iterator(); i.hasNext();) {
      PTTContext pttContext = i.next();
      if (pttContext.player != null ) {
        pttContext.player.requestChannelLeave();
      }
    }
  }
    
  /**
   * Each context handles the stop request itself, with no state check here.
   */
  public void requestPlayerStopAll() {
    for (Iterator<PTTContext> i = pttContextMap.values().iterator(); i.hasNext();) {
      PTTContext pttContext = i.next();
      pttContext.requestPlayerStop();
      
    }
  }
  
  public void firstRequestOTPAll() {
    Logger.debug(getClass().getSimpleName(), "firstRequestOTPAll");
    for (Iterator<PTTContext> i = pttContextMap.values().iterator(); i.hasNext();) {
      PTTContext pttContext = i.next();
      // Same gate as firstRequestChannelInfoAll: a non-empty server_url, a connected last session
      // and a stopped player; these contexts request a player URL instead of channel info.
      if(pttContext.getServerInfo()!=null&&pttContext.getServerInfo().server_url!=null&&pttContext.getServerInfo().server_url.length()>0){
        FileLogger.write("IT", FileLogger.getClassMethodName(logTag, Thread.currentThread()), "PTTContext.requestPlayerUrl() :", pttContext.ctxId, pttContext.getPTTInfo().lastConnectedStatus + "", pttContext.playerIsStarted+"");
        if (pttContext != null && 
            pttContext.getPTTInfo() != null && pttContext.getPTTInfo().lastConnectedStatus && pttContext.playerIsStarted == false) {
          pttContext.requestPlayerUrl();
        }
      }
    }
  }
  
  public void retryHandlerStartAll() {
    Logger.debug(getClass().getSimpleName(), "retryHandlerStartAll");
    for (Iterator<PTTContext> i = pttContextMap.values().iterator(); i.hasNext();) {
      PTTContext pttContext = i.next();
      Logger.debug(getClass().getSimpleName(), "retryHandlerStartAll pttContext.getServerInfo()=" + pttContext.getServerInfo());
      Logger.debug(getClass().getSimpleName(), "retryHandlerStartAll pttContext.getChannelInfo()=" + pttContext.getChannelInfo());
      Logger.debug(getClass().getSimpleName(), "retryHandlerStartAll pttContext.playerIsStarted=" + pttContext.playerIsStarted);
      Logger.debug(getClass().getSimpleName(), "retryHandlerStartAll pttContext.isRetry()=" + pttContext.isRetry());
      // A context is considered only when it has both server info and channel info; a missing
      // PTTInfo counts as not previously connected.
      if (pttContext != null && pttContext.getServerInfo() != null && pttContext.getChannelInfo() != null) {
        boolean isLastConnectedStatus = false;
        if (pttContext.getPTTInfo() != null) {
          isLastConnectedStatus = pttContext.getPTTInfo().lastConnectedStatus;
        }
        Logger.debug(getClass().getSimpleName(), "retryHandlerStartAll pttContext.getPTTInfo().lastConnectedStatus=" + isLastConnectedStatus);
        // Retrying starts for a stopped player that is already in retry mode or whose last session
        // ended connected.
        if (pttContext.playerIsStarted == false && (pttContext.isRetry() || isLastConnectedStatus)) {
          Logger.debug(getClass().getSimpleName(), "retryHandlerStartAll retry~~~~~");
          // Stopping before starting restarts the retry handler instead of running a second one
          // alongside the first.
          pttContext.retryHandlerStop();
          pttContext.retryHandlerStart();
        }
      }
    }
  }
  
  public void saveConnectedStatusAll(boolean status) {
    Logger.debug(getClass().getSimpleName(), "saveConnectedStatusAll status=" + status);
    for (Iterator<PTTContext> i = pttContextMap.values().iterator(); i.hasNext();) {
      PTTContext pttContext = i.next();
      // Sets the flag on every context and saves each PTTInfo right away, so the firstRequest and
      // retry methods read the new status on the next start.
      pttContext.getPTTInfo().lastConnectedStatus = status;
      pttContext.savePTTInfo();
    }
  }
  
  public boolean isValidRetryChannel(PTTContext targetPttContext) {
    int result = 0;
    for (Iterator<PTTContext> i = pttContextMap.values().iterator(); i.hasNext();) {
      PTTContext pttContext = i.next();
      // Counts other contexts that are retrying on the same chUrl as the target; the target itself
      // and contexts without channel info are not counted.
      if (targetPttContext != pttContext && targetPttContext.getChannelInfo() != null && pttContext.getChannelInfo() != null) {
        if (pttContext.isRetry() && pttContext.getChannelInfo().chUrl.equals(targetPttContext.getChannelInfo().chUrl)) {
          result++;
        }
      }
    }
    // True only when the count is zero; for example, if B is retrying on the target's URL, a check
    // for A returns false, so two contexts do not retry one channel.
    return (1 > result);
  }
  
  /**
   * 체널 잠금이 발생한 
   * 
   * @return
   */
  public boolean isPlayerChannelLockedStatus() {
    boolean result = false;
    for (Iterator<PTTContext> j = pttContextMap.values().iterator(); j.hasNext();) {
      PTTContext pttContext = j.next();
      // Uses the lock status values held by each context, not the controller's, and stops at the
      // first context whose channel or group code is in the list below.
      int channelLockStatus = pttContext.getPlayerLockStatus();
      int groupLockStatus = pttContext.getPlayerGroupLockStatus();
      if (channelLockStatus == 1702 || channelLockStatus == 1703 ||
          groupLockStatus == 1707 || groupLockStatus == 1708) {
        result = true;
        break;
      }
    }
    
    return result;
  }
  
  /**
   * 채널 lock 걸린 체널이 있으면 true 리턴
   * 
   * @return　boolean
   */
  public boolean isPlayerLocked() {
    boolean result = false;
    for (Iterator<PTTContext> j = pttContextMap.values().iterator(); j.hasNext();) {
      PTTContext pttContext = j.next();
      if (pttContext.player != null && pttContext.player.playerController != null) {
        // Reads the lock codes straight from each running controller; this list also includes 1701
        // for the channel and 1706 for the group, which isPlayerChannelLockedStatus does not
        // check.
        int channelLockStatus = pttContext.player.playerController.getChannelLockStatus();
        int groupLockStatus = pttContext.player.playerController.getGroupLockStatus();
        Logger.debug(getClass().getSimpleName(), "isPlayerLocked getChannelLockStatus = " + channelLockStatus +", groupLockStatus = " + groupLockStatus);
        if (1703 == channelLockStatus ||
            1702 == channelLockStatus ||
            1701 == channelLockStatus ||
            1707 == groupLockStatus ||
            1708 == groupLockStatus ||
            1706 == groupLockStatus) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  public void setPlayerRequestUnlockAll() { 
    for (Iterator<PTTContext> i = pttContextMap.values().iterator(); i.hasNext();) {
      PTTContext pttContext = i.next();
      if (pttContext.player != null && pttContext.player.playerController != null) {
        // Unlock requests go only to players whose controller state is 1003; others are skipped.
        if (pttContext.player.playerController.getState() == 1003) {
          pttContext.player.requestChannelUnlock(pttContext.getServerInfo().userId, pttContext.getUserName());
          // The group lock is released as well only while the context's group channel is
          // connected, using the same userId and user name as the channel unlock.
          if (pttContext.getGroupChannel().isGroupChannelConnected() == true) {
            pttContext.player.unlockGroup(pttContext.getServerInfo().userId, pttContext.getUserName());
          }
        }
      }
    }
  }
  
  
  
  public PTTContext getCurrentPTTContext() {
    return currentPTTContext;
  }
  
  /**
   * Player 중지여부를 리턴
   * 
   * @return boolean
   */
  public boolean isPlayerStarted() {
    // Reports only the current context's player; false when no current context exists.
    PTTContext pttContext = currentPTTContext;
    boolean result = false;
    if (pttContext != null) {
      result = pttContext.playerIsStarted;
    }
    return result;
  }
  
  
  /**
   * contidId는 A,B 중 하나의 값으로 설정
   * 
   * @param contidId
   * @return PTTContext
   */
  public PTTContext setCurrentPTTContext(String contidId) {
    PTTContext result = null;
    // A null or empty id returns null and leaves the current context and the preference unchanged.
    if (contidId != null && contidId.length() > 0) {
      currentPTTContext = pttContextMap.get(contidId);
      // An unknown id falls back to A instead of leaving the current context null.
      if (currentPTTContext == null) {
        currentPTTContext = pttContextMap.get(CXT_ID_A);
      }
      currentPTTContextId = currentPTTContext.ctxId;
      // Stores the chosen id so create() selects the same context on the next start.
      saveCurrentPTTContextId();
      result = currentPTTContext;
    }
    return result;
  }
  
  private void saveCurrentPTTContextId() {
    try {
      // Uses the private "WalkieTalkie_DATA" preferences; commit() writes synchronously, and
      // failures are only logged.
      SharedPreferences sp = androidContext.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
      SharedPreferences.Editor spe = sp.edit();
      spe.putString("currentPTTContextId", currentPTTContextId);
      spe.commit();
    } catch (Exception e) {
      Logger.error(getClass().getSimpleName(), "saveCurrentPTTContextId Exception", e);
    } finally {
      Logger.debug(getClass().getSimpleName(), "saveCurrentPTTContextId currentPTTContextId=" + currentPTTContextId);
    }
  }
  
  private void loadCurrentPTTContextId() {
    try {
      SharedPreferences sp = androidContext.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
      // Defaults to A when nothing is stored; if reading fails the field keeps its earlier value.
      currentPTTContextId = sp.getString("currentPTTContextId", CXT_ID_A);
    } catch (Exception e) {
      Logger.error(getClass().getSimpleName(), "loadCurrentPTTContextId Exception", e);
    } finally {
      Logger.debug(getClass().getSimpleName(), "loadCurrentPTTContextId currentPTTContextId=" + currentPTTContextId);
    }
  }

  public PTTContext newPTTContext(String pttContextId) {
    // Get-or-create: an existing context is returned unchanged, so repeated calls with the same id
    // never replace or reset it.
    PTTContext result = pttContextMap.get(pttContextId);
    if (result == null) {
      result = addPTTContext(pttContextId);
    }
    return result;
  }
  
  public boolean isCurrentPTTContext(PTTContext pttContext) {
    // Compares by reference, so an equal but separate PTTContext object does not count; always
    // false while there is no current context.
    return (currentPTTContext != null && currentPTTContext == pttContext);
  }
  
  /**
   * 현재 체널에서 다음 체널로 이동
   * 
   * @return
   */
  public synchronized PTTContext nextPTTContext() {
    // Synchronized so two callers cannot step the rotation at the same time; the order comes from
    // the map's iteration order, which both loops below read from the same map.
    Logger.debug(getClass().getSimpleName(), "nextPTTContext currentPTTContextId=" + currentPTTContextId);
    try {
      if (pttContextMap.size() > 0) {
        PTTContext tmpPttContext = null;
        int idx = -1;
        // idx ends at the position of the current id, or at size-1 if that id is not found.
        for (Iterator<PTTContext> i = pttContextMap.values().iterator(); i.hasNext();) {
          idx++;
          tmpPttContext = i.next();
          if (tmpPttContext.ctxId.equals(currentPTTContextId)) {
            break;
          }
        }
        // Moves one step forward; with order [A, B] and current A, idx goes 0 to 1 and selects B.
        idx++;
        if (0 > idx) {
          idx = pttContextMap.size() - 1;
        }
        // Wraps past the end; with current B, idx goes 1 to 2, then back to 0, selecting A, and an
        // unfound id also lands on 0.
        if(pttContextMap.size() <= idx){
          idx=0;
        }
        // setCurrentPTTContext also saves the new id, so the rotation survives a restart.
        setCurrentPTTContext((String)pttContextMap.keySet().toArray()[idx]);
      }
    } catch (Exception e) {
      Logger.error(getClass().getSimpleName(), "nextPTTContext Exception", e);
    } finally {
      Logger.debug(getClass().getSimpleName(), "nextPTTContext result currentPTTContext.pttContextId=" + currentPTTContext.ctxId);
    }
    return currentPTTContext;
  }
  
  public void requestChannelInfo() {
    // Forwards only when the current context has server info; otherwise the call is a no-op.
    if (currentPTTContext != null && currentPTTContext.getServerInfo() != null) {
      currentPTTContext.requestChannelInfo();
    }
  }
  
  public void setPlayerControllerMuteAll(boolean isMute) {        
    for (Iterator<PTTContext> i = pttContextMap.values().iterator(); i.hasNext();) {
      PTTContext pttContext = i.next();
      if (pttContext.player != null && pttContext.player.playerController != null) {
        if (pttContext.player.playerController.getState() == 1003) {
          // When unmuting with a connected group channel, the main channel's mute follows
          // PlayerService.isALLPlay instead, staying muted unless isALLPlay is true.
          if (pttContext.getGroupChannel().isGroupChannelConnected() && isMute == false) {
            pttContext.player.playerController.mute(!PlayerService.isALLPlay);
          } else {
            pttContext.player.playerController.mute(isMute);
          }
          // The muteModel4_1 call always receives the requested value, whatever the group-channel
          // branch chose above.
          pttContext.player.playerController.muteModel4_1(isMute);          
        }
      }
    }
  }
  public void setPlayerControllerMuteChannel(boolean isMute) {
    for (Iterator<PTTContext> i = pttContextMap.values().iterator(); i.hasNext();) {
      PTTContext pttContext = i.next();
      if (pttContext.player != null && pttContext.player.playerController != null) {
        // Unlike setPlayerControllerMuteAll, only players at state 1003 whose group channel is
        // connected are muted or unmuted, and no other mute call is made.
        if (pttContext.player.playerController.getState() == 1003 && pttContext.getGroupChannel().isGroupChannelConnected()){
          FileLogger.write("PL", "setPlayerControllerMuteChannel()", "Main Channel Mute", "request mute : " + isMute);
          pttContext.player.playerController.mute(isMute);
        }
      }
    }
  }
  public boolean[] getChannelLockState() {
    // One slot per context, in map iteration order; contexts without a player report false.
    boolean[] result = new boolean[pttContextMap.size()];
    int count = 0;

    for (Iterator<PTTContext> i = pttContextMap.values().iterator(); i.hasNext();) {
      PTTContext pttContext = i.next();
      if (pttContext.player != null) {
        result[count] = pttContext.player.isChannelLocked();
      }
      else {
        result[count] = false;
      }

      ++count;
    }

    return result;
  }
  
  public boolean isLocationUpdatedChannelAll() {
    Logger.debug(getClass().getSimpleName(), "isLocationUpdatedChannelAll");
    boolean result = false;
    for (Iterator<PTTContext> i = pttContextMap.values().iterator(); i.hasNext();) {
      PTTContext pttContext = i.next();
      // Stops at the first context that reports a location update; false when the map is empty.
      if (pttContext.isLocationUpdatedChannel()) {
        result = true;
        break;
      }
    }
    return result;
  }
  
  public boolean isConnectedChannel(String newChannelLink, String exceptContextId) {
    Logger.debug(getClass().getSimpleName(), "isConnectedChannelId chUrl=" + newChannelLink);
    boolean result = false;
    for (Iterator<PTTContext> i = pttContextMap.values().iterator(); i.hasNext();) {
      PTTContext pttContext = i.next();
      // Skips the context whose id equals exceptContextId; null excludes none.
      if (exceptContextId == null || pttContext.ctxId.equals(exceptContextId) == false) {
        // A match needs the same chUrl and a started player; a null newChannelLink never matches,
        // because equals(null) is false.
        if (pttContext.getChannelInfo() != null && pttContext.getChannelInfo().chUrl != null && 
            pttContext.getChannelInfo().chUrl.equals(newChannelLink)  && pttContext.playerIsStarted) {
          result = true;
          break;
        }
      }
    }
    return result;
  }
  

  public void sendChannelLock(final int lockType, final int lockKeyCode) {    
    // Forwarded only to the current context; the other contexts are not locked.
    if (currentPTTContext != null) {
      currentPTTContext.sendChannelLock(lockType, lockKeyCode);
    }    

  }

  
  public void sendChannelUnLock(final int lockType, final int lockKeyCode) {
    // Forwarded only to the current context, mirroring sendChannelLock.
    if (currentPTTContext != null) {
      currentPTTContext.sendChannelUnLock(lockType, lockKeyCode);
    }
  }


  public void sendPlayerHandlerMessage(int what, Object obj) {
    Logger.debug(getClass().getSimpleName(), "sendPlayerHandlerMessage currentPTTContext=" + currentPTTContext);
    // Delivered only to the current context's player handler and dropped when there is none.
    if (currentPTTContext != null) {
      currentPTTContext.sendMessagePlayerHandler(what, obj);
    }
  }
  
  public boolean isMultiChannelEnable() {
    boolean result = false;
    // Both the profile option "option.ptt.multiChannel.enable" (false if absent) and
    // PlayerService.multiChannelFlag must be true.
    if (getStmChannelConfig() != null && getStmChannelConfig().profileInfoPacket != null && 
        getStmChannelConfig().profileInfoPacket.getPropertyBoolean("option.ptt.multiChannel.enable", false) && 
        PlayerService.multiChannelFlag) {
      result = true;
    }
    return result;
  }


  public boolean saveObject(String fileName, Object object) {
    boolean result = false;
    // A non-null object is written, replacing any earlier file; a null object instead deletes the
    // stored file, so saving null clears it.
    if (object != null) {
      File file = new File(fileName);
      if (file.exists() && file.isFile()) {
        file.delete();
      }
      FileOutputStream fos = null;
      ObjectOutputStream oos = null;
      try{
        // openFileOutput writes into the app's private files directory and truncates any existing
        // file with this name.
        fos = androidContext.openFileOutput(fileName, Context.MODE_PRIVATE);
        oos = new ObjectOutputStream(fos);
        // Each branch passes the same reference to writeObject, so every type is written by
        // standard serialization and must be Serializable or the catch returns false.
        if (object instanceof ServerInfoPacket) {
          oos.writeObject((ServerInfoPacket)object);
        } else if (object instanceof StmChannelConfig) {
          oos.writeObject((StmChannelConfig)object);
        } else if (object instanceof ChannelInfoPacket) {
          oos.writeObject((ChannelInfoPacket)object);
        } else if (object instanceof PTTInfo) {
          oos.writeObject((PTTInfo)object);
        } else {
          oos.writeObject(object);
        }
        result = true;
      } catch (Exception e) {
        Logger.error(getClass().getSimpleName(), "saveObject Exception objectName=" + fileName + ", obj=" + object, e);
      } finally {
        if (oos != null) {
          try {
            oos.close();
          } catch(Exception e) {
          }
        }
        if (fos != null) {
          try {
            fos.close();
          } catch(Exception e) {
          }
        }
      }
    } else {
      // With null, the result is true only if the file existed and was deleted; a missing file
      // gives false.
      if (androidContext.getFileStreamPath(fileName).exists()) {
        result = androidContext.deleteFile(fileName);
      }
    }
    if (Logger.isDebugEnabled()) {
      Logger.debug(getClass().getSimpleName(), "saveObject objectName=" + fileName + ", obj=" + object + ", result=" + result);
    }
    return result;
  }

  public Object loadObject(String fileName) {
    Object result = null;
    FileInputStream fis = null;
    ObjectInputStream ois = null;
    try{
      // Returns null without error when no file exists.
      if (androidContext.getFileStreamPath(fileName).exists()) {
        fis = androidContext.openFileInput(fileName);
        // A zero-length file gives null instead of a stream-header error.
        if (fis.available() > 0) {
          ois = new ObjectInputStream(fis);
          result = ois.readObject();
        }
      }
    } catch (Exception e) {
      Logger.error(getClass().getSimpleName(), "loadObject Exception objectName=" + fileName, e);
    } finally {
      if (ois != null) {
        try {  
          ois.close();
        } catch(Exception e) {
        }
      }
      if (fis != null) {
        try {  
          fis.close();
        } catch(Exception e) {
        }
      }
    }
    if (Logger.isDebugEnabled()) {
      Logger.debug(getClass().getSimpleName(), "loadObject objectName=" + fileName + ", result=" + result);
    }

    return result;
  }

}
