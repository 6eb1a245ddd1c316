/*
 * Turns HTTP client results into app state changes, using an Android Handler that switches on the
 * message's what code. On success, obj carries the response body: a String to parse, or a zip byte
 * array for sound files. A RESPONSE_FAIL message carries the original request kind in arg1 and the
 * HTTP status in arg2. Channel-config responses go through handleChannelConfig, which merges the
 * auth token, pushes the config and server info to every context through PTTContextManager,
 * applies the GPS default, picks and starts a channel, and notifies the walkie-talkie screen.
 * Parse failures come back as RESPONSE_FAIL messages sent to the screen's handler, where a 302
 * redirect re-requests channel info. Shared state lives in singletons and PlayerService statics,
 * so the order of the steps below matters.
 */
package com.zalmemex.airptt.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.audio.PTTBeepManager;
import com.zalmemex.airptt.bluetooth.PTTBluetoothManager;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.client.xmlParser;
import com.zalmemex.airptt.location.PTTLocationManager;
import com.zalmemex.airptt.packet.ChannelInfoPacket;
import com.zalmemex.airptt.packet.ErrorInfo;
import com.zalmemex.airptt.packet.OTPInfo;
import com.zalmemex.airptt.packet.ProvisionInfoPacket;
import com.zalmemex.airptt.packet.ServerInfoPacket;
import com.zalmemex.airptt.packet.StmChannelConfig;
import com.zalmemex.airptt.popup.CommonPopup;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.statistics.IconBadgeManager;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.airptt.util.FileUtil;
import com.zalmemex.airptt.video.VideoPTTManager;
import com.zalmemex.tblock.android.util.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.nesic.skytransceiver2.R;

/**
 * Each instance serves one PTTContext. The handler field is built with the no-argument Handler
 * constructor, so the thread that constructs this object must have a Looper, and every message
 * runs on that thread.
 */
public class PTTHttpHandler {

	/**
	 * Application context, used here for shared preferences, the app files directory and the
	 * PlayerService save and load helpers.
	 */
	private Context		context				= null;
	/**
	 * The connection context whose requests produced the responses handled here; most state
	 * changes go through it.
	 */
	private PTTContext	pttContext			= null;
	/**
	 * 8 * 1024 = 8192 bytes, used both as the zip read chunk and as the BufferedOutputStream
	 * buffer when extracting sound files.
	 */
	private int         bufferSize          = 8 * 1024;
	
	private static PTTHttpHandler instance = null;
	
	/**
	 * The handler field initializer runs as part of this constructor, so the handler exists as
	 * soon as the object does.
	 */
	public PTTHttpHandler(Context _context, PTTContext _pttContext) {
		context    = _context;
		pttContext = _pttContext;
	}

    /**
     * Receives HTTP client results and dispatches on msg.what; whatever the case, progress is
     * hidden both before and after the switch.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Logger.debug(PTTHttpHandler.class.getSimpleName(), "httpMessageHandler handleMessage msg.what=" + msg.what + ", msg.arg1=" + msg.arg1 + ", msg.arg2=" + msg.arg2);
            FileLogger.write(
                    "GW",
                    "HTTP handleMesage()",
                    "HTTP_HANDLER",
                    "begin",
                    String.valueOf(msg.what),
                    String.valueOf(msg.arg1));

            // Captured before hideProgress below, so that a redirect retry in RESPONSE_FAIL can
            // request again with the same progress visibility the screen had before this message.
            boolean isShowProgress = false;
            if (NewWalkieTalkie.instance != null) {
                isShowProgress = NewWalkieTalkie.instance.isShowProgress();
            }
            // Called for every message before dispatch, including failures and unknown what codes.
            pttContext.hideProgress();

            switch (msg.what) {
                // 채널 설정 정보
                case PTTHttpClient.RESPONSE_CHANNEL_INFO:
                    Logger.debug(PTTHttpHandler.class.getSimpleName(), "httpMessageHandler - RESPONSE_CHANNEL_INFO");
                    try {
                        Bundle bundle = msg.getData();
                        int index = -1;

                        if (bundle != null) {
                            index = bundle.getInt("index");
                        }

                        // msg.obj must be the response body as a String; a null result from the
                        // parser is reported as a 500 failure rather than thrown.
                        StmChannelConfig stmChannelConfig = PTTParserManager.getInstance().parserChannelInfo((String) msg.obj);

                        if(stmChannelConfig != null) {
                            // Wake lock and Bluetooth PTT model are set from the new config before
                            // handleChannelConfig runs. Sound-folder cleanup runs after it, even
                            // when handleChannelConfig returns early on a channel-update mismatch.
                            PTTWakeLockManager.getInstance().setValidWakeLocking(stmChannelConfig);
                            PTTBluetoothManager.getInstance().setBluetoothPTTModel(stmChannelConfig);
                            handleChannelConfig(msg, stmChannelConfig);
                            cleanupChannelSoundFiles(stmChannelConfig.channelInfoList);

                        } else {
                            Logger.error(PTTHttpHandler.class.getSimpleName(), "parserChannelInfo Error");
                            // This becomes a RESPONSE_FAIL message with arg1 =
                            // RESPONSE_CHANNEL_INFO and arg2 = 500, and it reaches the screen only
                            // when the screen exists and this context is current.
                            sendResponseFailMessage(msg.what, HttpURLConnection.HTTP_INTERNAL_ERROR);
                        }

                    } catch (Exception e) {
                        Logger.error("", "httpMessageHandler - RESPONSE_CHANNEL_INFO Exception", e);
                        sendResponseFailMessage(msg.what, HttpURLConnection.HTTP_INTERNAL_ERROR);
                    }
                    break;

                // Server정보
                case PTTHttpClient.RESPONSE_SERVER_INFO_HTTP:
                    Logger.debug(PTTHttpHandler.class.getSimpleName(), "httpMessageHandler - RESPONSE_SERVER_INFO_HTTP");

                    try {
                        // Parsed server list; null means the body could not be turned into
                        // servers.
                        List<ServerInfoPacket> serverInfo = PTTParserManager.getInstance().parserServerInfoList((String) msg.obj);
                        if (serverInfo != null) {
                            Bundle bundle = msg.getData();
                            // When the message has no bundle, the parsed isLicensed values are
                            // kept as they are. With a bundle, an index of 3 sets isLicensed to 1
                            // on every parsed server and any other index sets it to 0; for
                            // example, index 2 gives 0 for all.
                            if (bundle != null) {
                                int index = bundle.getInt("index");
                                boolean isLicensed = 3 == index ;
                                for (ServerInfoPacket info: serverInfo) {
                                    info.isLicensed = isLicensed ? 1: 0;
                                }
                            }
                            PTTContextManager.getInstance().addServerInfoPacketList(serverInfo);
                        } else {
                            // A null list only shows a toast. The message is still forwarded to
                            // the popup handler below, so the popup sees both outcomes. An
                            // exception skips that forward.
                            pttContext.showToast(R.string.err_not_find_server);
                        }

                        PTTContextManager.getInstance().sendPoupHanderMessage(msg);

                    } catch (Exception e) {
                        Logger.error(PTTHttpHandler.class.getSimpleName(), "httpMessageHandler - RESPONSE_SERVER_INFO_HTTP Exception", e);
                    }
                    break;

                // Server정보(UDP)
                case PTTHttpClient.RESPONSE_SERVER_INFO_UDP:
                    Logger.debug(PTTHttpHandler.class.getSimpleName(), "httpMessageHandler - RESPONSE_SERVER_INFO_UDP");

                    try {
                        // Unlike the HTTP variant, the UDP parser also receives the message
                        // bundle, and no licence flag is set here.
                        List<ServerInfoPacket> serverInfo = PTTParserManager.getInstance().parserUDPServerInfoList((String) msg.obj, msg.getData());
                        if(serverInfo != null){
                            PTTContextManager.getInstance().addServerInfoPacketList(serverInfo);
                        } else {
                            pttContext.showToast(R.string.err_not_find_server);
                        }

                        PTTContextManager.getInstance().sendPoupHanderMessage(msg);

                    } catch ( Exception e ) {
                        Logger.error(PTTHttpHandler.class.getSimpleName(), "httpMessageHandler - RESPONSE_SERVER_INFO_UDP Exception", e);
                    }
                    break;

                // 아이디/비밀번호 인증
                case PTTHttpClient.RESPONSE_CHANNEL_INFO_AUTH:
                    Logger.debug(PTTHttpHandler.class.getSimpleName(), "httpMessageHandler - RESPONSE_CHANNEL_INFO_AUTH");
                    try {
                        boolean hasError;
                        StmChannelConfig stmChannelConfig = null;

                        xmlParser XmlParser = new xmlParser((String) msg.obj, "message");
                        // Any isError value other than "n" (case-insensitive), such as "y" or an
                        // empty string, counts as an error. A missing header or isError node
                        // throws, which lands in the catch and sends a 500 failure.
                        hasError = !XmlParser.getNod("header").getNod("isError").getContent().equalsIgnoreCase("n");

                        if(!hasError){
                            Bundle bundle = msg.getData();
                            int index = -1;

                            if (bundle != null) {
                                index = bundle.getInt("index");
                            }

                            // Same handling as RESPONSE_CHANNEL_INFO, except that channel sound
                            // folders are not cleaned up on this path.
                            stmChannelConfig = PTTParserManager.getInstance().parserChannelInfoAuth((String) msg.obj);
                            if(stmChannelConfig != null) {
                                PTTWakeLockManager.getInstance().setValidWakeLocking(stmChannelConfig);
                                PTTBluetoothManager.getInstance().setBluetoothPTTModel(stmChannelConfig);

                                handleChannelConfig(msg, stmChannelConfig);
                            } else {
                                Logger.error(PTTHttpHandler.class.getSimpleName(), "parserChannelInfo Error");
                                sendResponseFailMessage(msg.what, HttpURLConnection.HTTP_INTERNAL_ERROR);
                            }
                        }else {
                            Logger.error(PTTHttpHandler.class.getSimpleName(), "response isError yes");
                            sendResponseFailMessage(msg.what, HttpURLConnection.HTTP_INTERNAL_ERROR);
                        }
                    } catch (Exception e) {
                        Logger.error(PTTHttpHandler.class.getSimpleName(), "httpMessageHandler - RESPONSE_CHANNEL_INFO_AUTH Exception", e);
                        sendResponseFailMessage(msg.what, HttpURLConnection.HTTP_INTERNAL_ERROR);
                    }
                    break;

                // OTP
                case PTTHttpClient.RESPONSE_OTP:
                    Logger.debug(PTTHttpHandler.class.getSimpleName(), "httpMessageHandler - RESPONSE_OTP");

                    try {
                        // A parsed OTP is stored whole on the context, and its three values are
                        // copied into the current channel info before the player start is
                        // requested. A null result starts the retry handler instead. Exceptions,
                        // such as a null current channel, are only logged.
                        OTPInfo otpInfo = PTTParserManager.getInstance().parserOTP((String) msg.obj);
                        if (otpInfo != null) {
                            //response okay
                            pttContext.otpInfo = otpInfo;
                            pttContext.getChannelInfo().otp = otpInfo.otp;
                            pttContext.getChannelInfo().otp2 = otpInfo.otp2;
                            pttContext.getChannelInfo().otpURL = otpInfo.otpUrl;
                            pttContext.requestPlayerStart();

                        }else{
                            pttContext.retryHandlerStart();
                        }
                    } catch (Exception e) {
                        Logger.error(PTTHttpHandler.class.getSimpleName(), "httpMessageHandler - RESPONSE_OTP Exception", e);
                    }
                    break;

                // Server 이름
                case PTTHttpClient.RESPONSE_SERVER_NAME:
                    Logger.debug(PTTHttpHandler.class.getSimpleName(), "httpMessageHandler - RESPONSE_SERVER_NAME");
                    try {
                        List<ServerInfoPacket> serverInfo = PTTParserManager.getInstance().parserServerInfoList((String) msg.obj);

                        // An empty list is treated like a parse failure, because the first entry
                        // is needed below.
                        if(serverInfo != null && serverInfo.size() > 0){
                            PTTContextManager.getInstance().addServerInfoPacketList(serverInfo);

                            String lastLoginUserId1 = PlayerService.loadString(context, "prev_login_userId", "");
                            // Runs only when the requested user id differs from the one stored by
                            // the previous successful call. For example, a stored "a" and a
                            // request "b" trigger a full data clear, while a repeated "b" does
                            // not.
                            if(!lastLoginUserId1.equals(PlayerService.requestUserId)) {
                                // The three request flags are read before clearAllData and
                                // assigned back right after it, so whatever the clear does, they
                                // keep their pre-clear values.
                                boolean userIdSaved = PlayerService.requestUserIdSaved;
                                boolean userPwSaved = PlayerService.requestUserPwSaved;
                                boolean isAutoLogin = PlayerService.requestIsAutoLogin;

                                // Captured before clearAllData and written back afterwards, so the
                                // stored raw password after this block equals the one before it.
                                String loadPassword = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE).getString("LOAD_LOGIN_RAW_PASSWORD", "");
                                PlayerService.clearAllData(context, true);

                                PlayerService.requestUserIdSaved = userIdSaved;
                                PlayerService.requestUserPwSaved = userPwSaved;
                                PlayerService.requestIsAutoLogin = isAutoLogin;

                                SharedPreferences.Editor editor = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE).edit();
                                editor.putString("LOAD_LOGIN_RAW_PASSWORD", loadPassword);
                                // commit writes synchronously, so the value is stored before the
                                // next step runs.
                                editor.commit();
                            }
                            // Saved on every success, so that the next login compares against this
                            // user id.
                            PlayerService.saveString(context, "prev_login_userId", PlayerService.requestUserId);

                            // Only the first server in the list is used; it is filled with the
                            // credentials from the pending login request.
                            ServerInfoPacket server = serverInfo.get(0);
                            server.userId = PlayerService.requestUserId;
                            server.userPwd = PlayerService.requestUserPwdHashed;
                            server.userIP = PlayerService.requestUserIp;
                            server.userDomain = PlayerService.requestUserDomain;
                            server.userPORT = PlayerService.requestUserPort;
                            pttContext.setLastConnectedStatus(true);

                            // Order matters: every context gets the server info first, then
                            // channel info is requested, then the screen is notified with the
                            // original message.
                            PTTContextManager.getInstance().setServerInfoAll(server);
                            PTTContextManager.getInstance().firstRequestChannelInfoAll();

                            PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(msg);

                        } else {
                            Logger.error(PTTHttpHandler.class.getSimpleName(), "parserServerInfoList Error");
                            sendResponseFailMessage(msg.what, HttpURLConnection.HTTP_INTERNAL_ERROR);
                        }
                    } catch (Exception e) {
                        Logger.error(PTTHttpHandler.class.getSimpleName(), "httpMessageHandler - RESPONSE_SERVER_NAME Exception", e);
                        sendResponseFailMessage(msg.what, HttpURLConnection.HTTP_INTERNAL_ERROR);
                    }
                    break;
                // OTP URL
                case PTTHttpClient.RESPONSE_OTPURL:
                    Logger.debug(PTTHttpHandler.class.getSimpleName(), "httpMessageHandler - RESPONSE_OTPURL");

                    try {
                        // Handled exactly like RESPONSE_OTP: store the OTP values and start the
                        // player, or start the retry handler on a null result.
                        OTPInfo otpInfo = PTTParserManager.getInstance().parserOTP((String) msg.obj);
                        if (otpInfo != null) {
                            //response okay
                            pttContext.otpInfo = otpInfo;
                            pttContext.getChannelInfo().otp = otpInfo.otp;
                            pttContext.getChannelInfo().otp2 = otpInfo.otp2;
                            pttContext.getChannelInfo().otpURL = otpInfo.otpUrl;
                            pttContext.requestPlayerStart();

                        }else{
                            pttContext.retryHandlerStart();
                        }
                    } catch (Exception e) {
                        Logger.error(PTTHttpHandler.class.getSimpleName(), "httpMessageHandler - RESPONSE_OTPURL Exception", e);
                    }
                    break;

                // file
                case PTTHttpClient.RESPONSE_FILE:
                    FileLogger.write(
                            "GW",
                            "httpMessageHandler",
                            getClass().getSimpleName(),
                            "PTTHttpHandler_ResponseFile_OK");

                    // For this case, msg.obj must be a byte array holding a zip archive of sound
                    // files.
                    int BUFFER = bufferSize;
                    BufferedOutputStream dest = null;
                    ZipInputStream zis = null;
                    ZipEntry entry = null;
                    String sdPath = "";
                    String destinationFile;

                    // Base directory is external storage when mounted, otherwise the app files
                    // directory. cleanupChannelSoundFiles uses the same rule, so both work on the
                    // same sound folder.
                    String extStorage = Environment.getExternalStorageState();

                    if (extStorage.equals(Environment.MEDIA_MOUNTED)) {
                        sdPath = Environment.getExternalStorageDirectory().toString();
                    } else {
                        File File = context.getFilesDir();
                        sdPath = File.toString();
                    }

                    destinationFile = sdPath;

                    destinationFile += "/" + wtConst.ROOT_DIRECT_NAME + "/" + wtConst.DEFAULT_CUSTOM_SOUND_FOLDER_NAME;

                    try {
                        byte data2[];

                        data2 = (byte[])msg.obj;

                        ByteArrayInputStream bais = new ByteArrayInputStream(data2);

                        zis = new ZipInputStream((bais));

                        try {
                            while ((entry = zis.getNextEntry()) != null) {
                                int count = 0;

                                String entryPath = destinationFile + "/" + entry.getName();

                                // The canonical comparison appends a separator, so that a sibling
                                // folder is not taken as inside. With destination /x/snd, an entry
                                // "../snd2/a" resolves to /x/snd2/a, which does not start with
                                // "/x/snd/", so it is skipped.
                                File temp = new File(entryPath);

                                // skip entries that would be written outside the sound folder
                                if (!temp.getCanonicalPath().startsWith(new File(destinationFile).getCanonicalPath() + File.separator)) {
                                    continue;
                                }

                                // Directory entries only create folders. File entries make sure
                                // their parent folder exists before writing.
                                if (entry.isDirectory()) {
                                    if (!temp.isDirectory()) {
                                        temp.mkdirs();
                                    }
                                    continue;
                                } else {
                                    File parentFile = temp.getParentFile();
                                    if (null != parentFile) {
                                        if (!parentFile.isDirectory()) {
                                            parentFile.mkdirs();
                                        }
                                    }
                                }

                                byte data3[] = new byte[BUFFER];

                                // write the current file to disk
                                FileOutputStream fos = new FileOutputStream(temp, false);
                                // The FileOutputStream was opened with append false, so an
                                // existing file of the same name is replaced.
                                dest = new BufferedOutputStream(fos, BUFFER);

                                try {
                                    // Reads until the current entry is exhausted (-1), in chunks
                                    // of at most BUFFER bytes.
                                    while ((count = zis.read(data3, 0, BUFFER)) != -1) {
                                        dest.write(data3, 0, count);
                                    }
                                    zis.closeEntry();
                                } finally {
                                    // Flush and close run even when reading fails, so each entry's
                                    // stream is released before the exception propagates.
                                    dest.flush();
                                    dest.close();
                                }
                            }

                        } catch (Exception e) {
                            // Any exception stops extraction of the remaining entries. Files
                            // already written stay on disk, and the failure is only logged.
                            FileLogger.write(
                                    "GW",
                                    "httpMessageHandler",
                                    PTTHttpHandler.class.getSimpleName(),
                                    "Unzip exception",
                                    e.toString());
                        } finally {
                            // The stream is closed and the lock beep re-initialized whether or not
                            // extraction succeeded, so the beep setup sees whatever files are now
                            // present.
                            zis.close();
                            if (PTTBeepManager.getInstance() != null) {
                                FileLogger.write(
                                        "GW",
                                        "httpMessageHandler",
                                        getClass().getSimpleName(),
                                        "PTTHttpHandler_downResponse_InitLockBeep_ready");

                                PTTBeepManager.getInstance().initLockBeep(pttContext);
                            }
                        }
                    } catch (IOException e) {
                        // Only an IOException from closing reaches this catch, and it is just
                        // printed.
                        e.printStackTrace();
                    }
                    break;

                case PTTHttpClient.RESPONSE_FAIL:
                    Logger.debug(PTTHttpHandler.class.getSimpleName(), "httpMessageHandler - RESPONSE_FAIL");

                    // arg1 names the request that failed and arg2 holds the HTTP status code; obj
                    // may hold a redirect host or an error body.
                    switch (msg.arg1) {
                        case PTTHttpClient.RESPONSE_CHANNEL_INFO:
                            boolean result = false;

                            Logger.debug(PTTHttpHandler.class.getSimpleName(), "RESPONSE_FAIL - RESPONSE_CHANNEL_INFO msg.arg2=" + msg.arg2 + ", msg.obj=" + msg.obj);

                            // location 설정시 was에 의해서 변경된 location 조회
                            if(msg.arg2 == HttpURLConnection.HTTP_MOVED_TEMP) {
                                // On a 302, a non-empty String in obj is saved as the new server
                                // URL, and channel info is requested again with the earlier
                                // progress state. Any other status, or an empty host, goes to the
                                // screen instead. For example, arg2 = 302 with a host retries,
                                // while arg2 = 500 forwards.
                                if(msg.obj != null) {
                                    String movedHost = (String) msg.obj;
                                    if(movedHost != null && movedHost.length() > 0) {
                                        result = true;
                                        pttContext.setServerUrlAndSave(movedHost);
                                    }
                                }
                            }

                            if (result == true) {
                                pttContext.requestChannelInfo(isShowProgress);
                            } else {
                                PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(msg);
                            }
                            break;

                        case PTTHttpClient.RESPONSE_SERVER_INFO_HTTP:
                        case PTTHttpClient.RESPONSE_SERVER_INFO_UDP: {
                            // Server-info failures go to the popup handler, mirroring where
                            // successful server-info responses go.
                            PTTContextManager.getInstance().sendPoupHanderMessage(msg);
                        }
                        break;

                        case PTTHttpClient.RESPONSE_CHANNEL_INFO_AUTH:
                            boolean result2 = false;

                            Logger.debug(PTTHttpHandler.class.getSimpleName(), "RESPONSE_FAIL - RESPONSE_CHANNEL_INFO_AUTH msg.arg2=" + msg.arg2 + ", msg.obj=" + msg.obj);

                            // location 설정시 was에 의해서 변경된 location 조회
                            if(msg.arg2 == HttpURLConnection.HTTP_MOVED_TEMP) {
                                if(msg.obj != null) {
                                    String movedHost = (String) msg.obj;
                                    if(movedHost != null && movedHost.length() > 0) {
                                        result2 = true;
                                        pttContext.setServerUrlAndSave(movedHost);
                                    }
                                }
                            }

                            if (result2 == true) {
                                pttContext.requestChannelInfo(isShowProgress);
                            } else {
                                PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(msg);
                            }
                            break;
                        case PTTHttpClient.RESPONSE_OTP:
                        case PTTHttpClient.RESPONSE_OTPURL:
                            //http error
                            if (HttpURLConnection.HTTP_UNAUTHORIZED == msg.arg2) {
                                // On a 401, the error body is parsed. The code E00004 shows the
                                // auth-failure toast; any other code, or a body that yields no
                                // ErrorInfo, shows the invalid-channel toast. No retry is started.
                                ErrorInfo errorInfo = PTTParserManager.getInstance().parserErrorInfo((String) msg.obj);
                                if (errorInfo != null && "E00004".equals(errorInfo.code)) {
                                    // 인증 실패
                                    pttContext.showToast(R.string.err_auth_fail, Toast.LENGTH_SHORT);
                                } else { // invalid channel
                                    pttContext.showToast(R.string.alert_invalid_channel, Toast.LENGTH_SHORT);
                                }

                            } else {
                                // For any status other than 401, the connect-error toast appears
                                // only when no retry is already in progress, but the retry handler
                                // is started in every case.
                                if (!pttContext.isRetry()){
                                    pttContext.showToast(R.string.server_connect_error, Toast.LENGTH_SHORT);
                                }
                                pttContext.retryHandlerStart();
                            }
                            break;
                        case PTTHttpClient.RESPONSE_SERVER_NAME:
                            PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(msg);
                            break;
                        case PTTHttpClient.RESPONSE_FILE:
                            // A failed sound download is only logged; nothing else changes.
                            Logger.debug(PTTHttpHandler.class.getSimpleName(), "response file fail!!");
                            break;
                        default:
                            break;
                    }

                    break;

                default:
                    break;
            }

            // The screen's progress indicator is hidden again after dispatch, even when the case
            // above started a new request.
            if (NewWalkieTalkie.instance != null) {
                NewWalkieTalkie.instance.hideProgress();
            }

            FileLogger.write(
                    "GW",
                    "httpMesageHandler",
                    "HTTP_HANDLER",
                    "end",
                    String.valueOf(msg.what),
                    String.valueOf(msg.arg1));
        }
    };

    /**
     * Applies a parsed channel config. It keeps the earlier auth token, pushes the config to all
     * contexts, applies GPS, stores login info, chooses a channel to start, refreshes the user
     * name and location, notifies the screen and initializes video PTT. A channel-update mismatch
     * returns early and skips everything after channel selection.
     */
    private void handleChannelConfig(Message msg, StmChannelConfig stmChannelConfig) {
        boolean isStartChannel = false;

        // 기존 인증 토큰 유지
        String authKey = "";

        // If the current shared config already holds a non-empty token, it replaces the token in
        // the new config. For example, an old "abc" and a new "xyz" keep "abc"; an old empty token
        // keeps "xyz".
        if (PTTContextManager.getInstance().getStmChannelConfig() != null) {
            if (PTTContextManager.getInstance().getStmChannelConfig().authPacket.token.length() > 0)
                authKey = PTTContextManager.getInstance().getStmChannelConfig().authPacket.token;
        }

        if(authKey.length() > 0)
            stmChannelConfig.authPacket.token = authKey;

        // Server info and config are pushed to every context before any channel lookup, so the
        // find calls below search the new config.
        PTTContextManager.getInstance().setServerInfoAll(pttContext.getServerInfo());
        PTTContextManager.getInstance().setStmConfigInfoAll(stmChannelConfig);

        String serverUrl = pttContext.getServerInfo().server_url;
        // The previous URL is loaded before the current one is saved. Saving first would make the
        // two always equal, and the GPS rule would never see a server change.
        String prevServerUrl = PlayerService.loadConnectedServerUrl(context, "");
        applyDefaultGps(serverUrl, prevServerUrl, stmChannelConfig.provisionInfoPacket);
        // 이전 접속서버 저장
        PlayerService.saveConnectedServerUrl(context, pttContext.getServerInfo().server_url);

        // Login credentials and flags are stored only while a login request is pending.
        if(PlayerService.isRequestLogin) {
            String curUserId = PlayerService.requestUserId;
            String curUserPwd = PlayerService.requestUserPwdHashed;
            String curUserIp = PlayerService.requestUserIp;
            String curUserPort = PlayerService.requestUserPort;
            boolean curUserIdSaved = PlayerService.requestUserIdSaved;
            boolean curUserPwSaved = PlayerService.requestUserPwSaved;
            boolean curIsAutoLogin = PlayerService.requestIsAutoLogin;

            PlayerService.saveRequestLoginInfo(context, curUserId, curUserPwd, curUserIp, curUserPort, curUserIdSaved, curUserPwSaved, curIsAutoLogin);
        }

        // Channel selection is skipped entirely when the new config lists no channels.
        if (pttContext.getStmConfig().channelInfoList.size() > 0) {

            // 기존 채널정보를 가지고 있는경우
            if (pttContext.getChannelInfo() != null) {
                String chId = pttContext.getChannelInfo().chId;
                ChannelInfoPacket channelInfoPacket = pttContext.findChannelFromChID(chId);

                // 채널 업데이트 작업중
                if (!pttContext.getUpdateChannelId().equals("")) {
                    if(chId.equals(pttContext.getUpdateChannelId())){
                        pttContext.setUpdateChannelId("");

                        // The updated channel no longer exists in the new list, so retries and the
                        // player are stopped and the service is told to refresh channel info.
                        if (channelInfoPacket == null) {
                            // 채널 업데이트 결과 해당채널 삭제
                            pttContext.retryHandlerStop();
                            pttContext.requestPlayerStop();

                            PlayerService.instance.pttChannelInfoUpdate();
                        } else {
                            // 채널 업데이트 성공
                            boolean isChange = !pttContext.getChannelInfo().chUrl.equals(channelInfoPacket.chUrl);

                            pttContext.setChannelInfo(channelInfoPacket);

                            if (!pttContext.playerIsStarted || isChange) {
                                isStartChannel = pttContext.startChannel();
                            }
                        }
                    } else {
                        // The update belongs to a different channel: the id is cleared and the
                        // method returns, skipping the badge, user name, location, screen message
                        // and video setup below.
                        if(pttContext != null) {
                            pttContext.setUpdateChannelId("");
                        }

                        return;
                    }
                } else {
                    // 기존 채널의 정보를 변경해야 할 경우 ID가 변경되어 정보를 찾을수 없을 경우가 있어 URL로 채널 정보를 찾는다.
                    channelInfoPacket = pttContext.findChannelFromChUrl(pttContext.getChannelInfo().chUrl);

                    if (channelInfoPacket == null) {
                        channelInfoPacket = pttContext.getAutoConnectChannelInfoPacket();
                        if(channelInfoPacket != null) {
                            pttContext.setChannelInfo(channelInfoPacket);
                        }
                    } else {
                        pttContext.setChannelInfo(channelInfoPacket);
                    }

                    isStartChannel = pttContext.startChannel();
                }
            } else {
                // 기존 채널정보를 가지고 있지 않은 경우
                ChannelInfoPacket channelInfoPacket = pttContext.getAutoConnectChannelInfoPacket();
                // With no current channel and no auto-connect channel, the channel list pops up,
                // but only when this context is the current one.
                if (channelInfoPacket == null) {
                    // 자동 접속할 채널이 없으면 채널 목록을 띄운다.
                    if (PTTContextManager.getInstance().isCurrentPTTContext(pttContext)) {
                        NewWalkieTalkie.popupChannelList();
                    }
                } else {
                    pttContext.setChannelInfo(channelInfoPacket);
                    isStartChannel = pttContext.startChannel();
                }
            }
        }

        Logger.debug(PTTHttpHandler.class.getSimpleName(), "httpMessageHandler - RESPONSE_CHANNEL_INFO_AUTH isStartChannel=" + isStartChannel);

        // The icon badge count is updated after every channel config that reaches this point.
        IconBadgeManager.updateIconBadgeCount(false, context, "");

        // A non-empty profile name becomes every context's user name. Otherwise random ids are
        // assigned, and the random name is used only when this context has no user name yet.
        if(pttContext.getStmConfig().profileInfoPacket.userName != null && pttContext.getStmConfig().profileInfoPacket.userName.length() > 0) {
            PTTContextManager.getInstance().setUserNameAll(pttContext.getStmConfig().profileInfoPacket.userName);
        } else {
            PTTContextManager.getInstance().setRandomUserIdAll();
            if (pttContext.getPTTInfo().userName == null || pttContext.getPTTInfo().userName.isEmpty()) {
                PTTContextManager.getInstance().setUserNameAll(pttContext.getPTTInfo().userNameRandom);
            }
        }
        // PTTLocationManager 위치 연결 재시작
        PTTLocationManager.getInstance().disconnectLocation();
        // Location is disconnected and then reconnected, so it restarts against the newly applied
        // config.
        PTTLocationManager.getInstance().connectLocation();

        // what is overwritten, so an auth response also reaches the screen as
        // RESPONSE_CHANNEL_INFO. The same Message object is reused, keeping its arg values and
        // bundle.
        msg.what = PTTHttpClient.RESPONSE_CHANNEL_INFO;
        PTTContextManager.getInstance().sendWalkieTalkieHanderMessage(msg);

        // Runs after the user-name step above, so video PTT gets the user name chosen there,
        // together with the config's video URL and the server credentials.
        VideoPTTManager.getInstance().initialize(PlayerService.instance,
                pttContext.getStmConfig().provisionInfoPacket.videoPTTUrl,
                pttContext.getServerInfo().userId,
                pttContext.getServerInfo().userPwd,
                pttContext.getPTTInfo().userName);

    }

    /**
     * Decides the GPS state. On the same server as before, the current isGpsOn is kept unless
     * provisioning says "disable", which forces false. On a different server, GPS is true only
     * when provisioning says "on". For example, a new server with "off" gives false, and the same
     * server with "on" and GPS off stays off.
     */
    private void applyDefaultGps(String serverUrl, String prevServerUrl, ProvisionInfoPacket provisionInfo) {

        Logger.debug(getClass().getSimpleName(), "settingDefaultGPS - currentServerUrl=" + serverUrl + ", prevServerUrl=" + prevServerUrl + ", PlayerService.isGpsOn=" + PlayerService.isGpsOn);

        boolean settingGPS = false;

        if (serverUrl.equals(prevServerUrl)) {
            if (!"disable".equalsIgnoreCase(provisionInfo.GPS)) {
                settingGPS = PlayerService.isGpsOn;
            }
        } else {
            if("on".equalsIgnoreCase(provisionInfo.GPS)) {
                settingGPS = true;
            }
        }

        Logger.debug(getClass().getSimpleName(),"settingDefaultGPS - provisionInfoPacket.GPS=" + provisionInfo.GPS + ", settingGPS="+settingGPS+", PlayerService.isGpsOn=" + PlayerService.isGpsOn);

        // Saving and messaging happen only on a change: turning on sends 201 to the service
        // handler and turning off sends 200.
        if(PlayerService.isGpsOn != settingGPS){
            PlayerService.isGpsOn = settingGPS;

            CommonPopup.saveLocationSettings(context);

            if(PlayerService.isGpsOn){
                PlayerService.instance.serviceHandler.sendEmptyMessage(201);
            }else{
                PlayerService.instance.serviceHandler.sendEmptyMessage(200);
            }
        }
    }

    // remove sound folders of channels that no longer exist
    private void cleanupChannelSoundFiles(List<ChannelInfoPacket> channelInfoList) {
        // Removes sound folders under the custom-sound root. If the company option is off, it
        // deletes the folder of every listed channel. In all cases, it then deletes any entry in
        // the root whose name matches no listed channel id.
        String deleteTarget;
        ArrayList<String> deleteFiles = new ArrayList<>();

        String extStorage = Environment.getExternalStorageState();
        // Same root rule as the zip extraction in RESPONSE_FILE, so both work on the same folder.
        String root = extStorage.equals(Environment.MEDIA_MOUNTED)
                ? Environment.getExternalStorageDirectory().toString() : context.getFilesDir().toString();

        root += "/" + wtConst.ROOT_DIRECT_NAME + "/" + wtConst.DEFAULT_CUSTOM_SOUND_FOLDER_NAME;

        // custom sound disabled: delete the sound folders of all channels
        if (null != pttContext) {
            // The option defaults to false, so a missing property counts as disabled and deletes
            // the folders of all listed channels.
            boolean enabled = pttContext.getCompanyPropertyBoolean("option.ptt.custom.sound.enable", false);

            if (false == enabled) {
                for (ChannelInfoPacket channelInfo : channelInfoList) {
                    deleteTarget = root + "/" + channelInfo.chId;
                    if (FileUtil.isExist(deleteTarget)) {
                        FileUtil.deleteAllFile(deleteTarget);
                    }
                }
            }
        }

        //check exist channel.
        List<String> files = FileUtil.getList(root);

        // An entry survives only if its name equals some channel id, ignoring case; for example,
        // "CH01" keeps the folder for chId "ch01". An empty channel list marks every entry for
        // deletion.
        for (String file : files) {
            boolean isNeedDelete = true;

            for (ChannelInfoPacket channelInfo : channelInfoList) {
                if (file.equalsIgnoreCase(channelInfo.chId)) {
                    isNeedDelete = false;
                    break;
                }
            }

            if (isNeedDelete) {
                deleteFiles.add(file);
            }
        }
        //delete no used file
        for (String file : deleteFiles) {
            deleteTarget = root + "/" + file;
            if (FileUtil.isExist(deleteTarget)) {
                FileUtil.deleteAllFile(deleteTarget);
            }
        }
    }

    /**
     * Returns the handler the HTTP client posts its results to.
     */
    public android.os.Handler getHander(){
		return handler;
	}

    /**
     * Sends a RESPONSE_FAIL to the walkie-talkie screen, with the failed request kind in arg1 and
     * the status code in arg2. Nothing is sent when the screen instance is null or this context is
     * not the current one.
     */
    public void sendResponseFailMessage(int msgWhat, int responseCode) {
        Logger.debug(getClass().getSimpleName(), "sendResponseFailMessage NewWalkieTalkie.instance=" + NewWalkieTalkie.instance);
        if (NewWalkieTalkie.instance != null) {
            if (PTTContextManager.getInstance().isCurrentPTTContext(pttContext)) {
                // The message is obtained with a null target and sent through the screen's own
                // handler, so the screen, not this handler, processes it.
                Message msg = Message.obtain(null, PTTHttpClient.RESPONSE_FAIL);
                msg.arg1 = msgWhat;
                msg.arg2 = responseCode;
                NewWalkieTalkie.instance.handler.sendMessage(msg);
            }
        }
    }
}
