/*
 * Runs the main push-to-talk screen. It builds the views, starts and binds PlayerService, turns
 * touch and hardware-key presses into lock requests on the current PTTContext, and keeps the
 * channel, lock, audio, Bluetooth and badge displays in step with that context. State is shared
 * through the static instance field, many PlayerService static fields and the PTTContextManager
 * singleton. The public handler receives messages from the manager and the players and redraws the
 * screen or passes them on to the popup handler. Popups started with the REQUEST_ codes report
 * back in onActivityResult. onCreate must hand over the handler and read pttContext before the
 * listeners or login run, because most methods use pttContext without a null check.
 */
package com.zalmemex.airptt.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentCallbacks;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zalmemex.airptt.audio.PTTAudioManager;
import com.zalmemex.airptt.audio.PTTBeepManager;
import com.zalmemex.airptt.bluetooth.PTTBTHeadsetManager;
import com.zalmemex.airptt.bluetooth.PTTBluetoothManager;
import com.zalmemex.airptt.br.MediaButtonReceiver;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.core.PTTContext;
import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.core.PTTHttpClient;
import com.zalmemex.airptt.core.PTTKeyEvent;
import com.zalmemex.airptt.core.PTTParserManager;
import com.zalmemex.airptt.db.ChatDBHelper;
import com.zalmemex.airptt.db.PTTDBHelper;
import com.zalmemex.airptt.map.MapActivity;
import com.zalmemex.airptt.packet.AuthPacket;
import com.zalmemex.airptt.packet.ChannelInfoPacket;
import com.zalmemex.airptt.packet.ErrorInfo;
import com.zalmemex.airptt.packet.ProvisionInfoPacket;
import com.zalmemex.airptt.packet.ServerInfoPacket;
import com.zalmemex.airptt.packet.StmChannelConfig;
import com.zalmemex.airptt.popup.BluetoothSetting;
import com.zalmemex.airptt.popup.ChannelMembersPopup;
import com.zalmemex.airptt.popup.CommonPopup;
import com.zalmemex.airptt.popup.ExitPopup;
import com.zalmemex.airptt.popup.TutorialLockInfoPopup;
import com.zalmemex.airptt.popup.TwoButtonEditPopup;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.statistics.IconBadgeManager;
import com.zalmemex.airptt.util.CommonUtil;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.airptt.util.FileUtil;
import com.zalmemex.airptt.util.PermissionUtil;
import com.zalmemex.airptt.video.VideoPTTEventListener;
import com.zalmemex.airptt.video.VideoPTTManager;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;

import jp.co.nesic.skytransceiver2.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

/**
 * Implementing OnClickListener lets setUIControlInit register this activity on every button. The
 * VideoPTTEventListener callbacks are registered in onCreate and report video connection state and
 * statistics.
 */
public class NewWalkieTalkie extends RootActivity implements View.OnClickListener, VideoPTTEventListener {

	private static final String logTag = "NewWalkieTalkie";
	/**
	 * Set in onCreate, put back in onStart, onResume and onPause when null, and cleared in
	 * onDestroy. Static helpers such as popupChannelList and saveAppDebugMode do nothing while it
	 * is null.
	 */
	public static NewWalkieTalkie instance = null;

	/* main layout */
	FrameLayout layoutMainBack;
	/**
	 * View references that initLayout fills in. The setUI methods and listeners assume they are
	 * set, so initLayout has to run before any of them.
	 */
	ImageView topLogo;
	Button btnSetting;
	ImageButton btnDisconnect;
	TextView myName;
	Button btnSave;
	Button btnVideoPtt;
	/* video PTT over the main screen */
	FrameLayout layoutVideo;
	/**
	 * videoView and textVideoStats are created together with layoutVideo the first time
	 * startVideoPTT runs, and stay null until then.
	 */
	SurfaceViewRenderer videoView;
	TextView textVideoStats;
	ImageView imgDualIcon;
	TextView textChannelName;
	TextView textPeopleCount;
	ImageView imgPeopleCount;
	ImageView imgRecord;
	ImageView imgPrivate;
	ImageView imgSecurity;
	ImageView imgLocation;
	ImageView imgCh;
	ImageView imgAudioQualityWb;
	TextView textCh;
	TextView textTot;
	ImageView imgTot;
	ImageButton btnDualChangeChannel;
	ImageButton btnLock;
	TextView textLockerName;
	TextView textLocation;
	ImageView imgDualLeft;
	ImageView imgDualRight;
	ImageButton btnSpeaker;
	SeekBar seekBarVolume;
	ImageButton btnBluetooth;
	ConstraintLayout layoutHistory;
	ConstraintLayout layoutChannelList;
	ConstraintLayout layoutMemberList;
	ConstraintLayout layoutChat;
	ConstraintLayout layoutOptions;
	ImageView ivHistory;
	ImageView ivChat;
	TextView textChatBadge;
	TextView textPttBadge;

	/* push to talk */
	View.OnTouchListener pttTouchListener = null;

	/* audio */
	AudioManager audioManager;

	/* service */
	boolean serviceBound = false;

	/* handler */
	Handler popupHandler = null;
	View rootView = null;
	/**
	 * These two constants have the same values as the Intent constants of the same names.
	 */
	public static final int FLAG_EXCLUDE_STOPPED_PACKAGES = 0x00000010;
	public static final int FLAG_INCLUDE_STOPPED_PACKAGES = 0x00000020;

	/* current PTTContext */
	PTTContext pttContext = null;

	/* player service intent */
	Intent playerServiceIntent;

	/* launcher id */
	String launcherUserId = "";
	/**
	 * The launcher fields are filled by launcherStart from the launcher's intent extras. They are
	 * read again when the REQUEST_LAUNCHER confirmation returns, so the login can be retried with
	 * the same values.
	 */
	String launcherUserPwd = "";
	String launcherServerAddress = "";
	int launcherPort = -1;
	String launcherAppName = "";
	String launcherLoginOtp = "";
	/**
	 * Set on the first auto-repeat of a held key and cleared on key up. onKeyDown sends a lock
	 * request only while it is false, so holding a PTT key sends one lock request, not one per
	 * repeat.
	 */
	public static boolean isKeyPressing = false;

	/**
	 * The names of the three preference files. Most keys live in SHARED_PREF_NAME. The tutorial
	 * flag has its own file.
	 */
	public final static String SHARED_PREF_NAME = "WalkieTalkie_DATA";
	public final static String SHARED_PREF_NAME_TUTORIAL = "WalkieTalkie_Tutorial_DATA";
	public final static String SHARED_PREF_NAME_INIT = "WalkieTalkie_Init_DATA";

	/**
	 * A plain holder for the objects a player needs. The constructor leaves every reference null
	 * and chPassword empty.
	 */
	public static class PlayerInitInfo {
		public Context context;
		public ServerInfoPacket curServer;
		public ChannelInfoPacket curChannel;
		public ProvisionInfoPacket provision;
		public AuthPacket authPacket;
		public String chPassword = "";

		public PlayerInitInfo() {
			context = null;
			curServer = null;
			curChannel = null;
			provision = null;
			authPacket = null;
		}
	}

	PlayerInitInfo playerInitInfo = null;

	/**
	 * Non-null exactly while a dialog made by showProgress is open. isShowProgress and
	 * hideProgress both depend on this.
	 */
	ProgressDialog progressDialog = null;

	/**
	 * Request codes for startActivityForResult. onActivityResult tells results apart by these
	 * distinct values.
	 */
	public final static int REQUEST_ENABLE_BT = 1;
	public final static int REQUEST_INPUT_CHANNEL_NUMBER = 2;
	public final static int REQUEST_ENTER_PASSWD = 3;
	public final static int REQUEST_PAIR_DEVICE = 4;
	public final static int REQUEST_CHANNEL_LIST = 5;
	public final static int REQUEST_SERVER_SEARCH = 6;
	public final static int REQUEST_SETTINGS = 7;
	public final static int REQUEST_CHAT = 8;
	public final static int REQUEST_PTT = 9;
	public final static int REQUEST_SECURITY_LOGIN = 10;
	public final static int REQUEST_LOGIN = 11;
	public final static int REQUEST_LOGOUT = 12;
	public final static int REQUEST_LAUNCHER = 13;
	public final static int REQUEST_USER_SEARCH = 14;
	public final static int REQUEST_SERVICE_AGREEMENT = 15;
	public final static int REQUEST_UPDATE_EXIT = 16;
	public final static int REQUST_OPTION = 17;

	private TutorialLockInfoPopup tutorialLockInfoPopup = null;

	/**
	 * Becomes true on any RESULT_OK and false on RESULT_CANCELED. onCreate also sets it to true
	 * when the stored data format is already current.
	 */
	private boolean activityResultOk = false;

	/* key */
	private int lastKeyCode = -1;

	/* flag */
	boolean loginButtonRequested = false;
	/**
	 * onResume reads these flags together with PlayerService.requestIsAutoLogin to decide whether
	 * missing server info should send the user back to the login screen.
	 */
	boolean launcherLoginSucceeded = false;
	boolean logoutRequested = false;

	/* settings observer */
	SettingsContentObserver settingsObserver = null;

	/* utility */
	final String ipAddressPattern = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
			+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
			+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
			+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";


	/**
	 * Points the activity, the service and the manager at the given context. The manager is always
	 * switched to the context with id "A", whatever the argument is; the only caller passes the A
	 * context.
	 */
	private static void applyPttContext(PTTContext targetPttContext) {
		setCurrentPTTContext(targetPttContext);
		PlayerService.setCurrentPTTContext(targetPttContext);
		PTTContextManager.getInstance().setCurrentPTTContext("A");
	}

	/**
	 * With no config, no provision packet or an empty LogoImg, the cached file is deleted and the
	 * built-in logo is shown. Otherwise the logo URL is hashed and compared with the hash stored
	 * under LOGO_PATH. If they match and the file exists, the logo is decoded from disk. In every
	 * other case the image is downloaded, and the result arrives as message 14000 with arg1 1,
	 * which stores the new hash.
	 */
	private void downloadLogoImage(StmChannelConfig stmChannelConfig) {
		Logger.debug(NewWalkieTalkie.class.getSimpleName(), "downloadLogoImage stmChannelConfig=" + stmChannelConfig);
		// If the hash algorithm is missing, logoHash stays empty and the comparison below runs
		// with that empty value.
		String logoHash = "";
		if (stmChannelConfig == null ||
				stmChannelConfig.provisionInfoPacket == null ||
				stmChannelConfig.provisionInfoPacket.LogoImg.equals("")) {
			FileUtil.deleteFile(PlayerService.DIR_UUID + "/" +wtConst.TITLE_LOGO_NAME);
			topLogo.setScaleType(ImageView.ScaleType.FIT_START);
			topLogo.setImageResource(R.drawable.sky_logo);
		}
		else {
			try {
				 logoHash = Util.hashStr(stmChannelConfig.provisionInfoPacket.LogoImg);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			// LOGO_PATH holds the hash of the logo URL, not a file path. The handler's case 14000
			// writes it after a download.
			String previousLogo = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE).getString("LOGO_PATH", "");
			if(previousLogo.equals(logoHash)){
				File file = new File(PlayerService.DIR_UUID + "/" + wtConst.TITLE_LOGO_NAME);
				if(file.exists()){
					Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					topLogo.setScaleType(ImageView.ScaleType.FIT_START);
					// The built-in logo is set first and then replaced by the decoded bitmap, the
					// same steps the download handler uses.
					topLogo.setImageResource(R.drawable.sky_logo);
					topLogo.measure(0,0);
					topLogo.setImageBitmap(bitmap);
				}else{
					// The hash matches but the cached file is gone, so the image is fetched again.
					FileUtil.downloadImg(stmChannelConfig.provisionInfoPacket.LogoImg, handler, 1, wtConst.TITLE_LOGO_NAME);
				}
			}else{
				FileUtil.downloadImg(stmChannelConfig.provisionInfoPacket.LogoImg, handler, 1, wtConst.TITLE_LOGO_NAME);
			}
		}
	}

	/**
	 * Follows the same hash-and-cache rule as downloadLogoImage for the app logo. It uses download
	 * tag 2 and the APP_LOGO_PATH key, and it never puts the image on screen.
	 */
	private void downloadAppLogoImage(StmChannelConfig stmChannelConfig) {

		if (stmChannelConfig == null ||
				stmChannelConfig.provisionInfoPacket == null ||
				stmChannelConfig.provisionInfoPacket.appLogoImg.equals("")) {
			FileUtil.deleteFile(PlayerService.DIR_UUID + "/" + wtConst.APP_LOGO_NAME);
		}
		else {
			String logoHash = "";
			try {
				logoHash = Util.hashStr(stmChannelConfig.provisionInfoPacket.appLogoImg);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			String previousLogo = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE).getString("APP_LOGO_PATH", "");
			// Download when the URL hash has changed, or when the hash is the same but the cached
			// file is missing. When both the hash and the file are present, nothing happens.
			if (previousLogo.equals(logoHash) == false) {
				FileUtil.downloadImg(stmChannelConfig.provisionInfoPacket.appLogoImg, handler, 2, wtConst.APP_LOGO_NAME);
			} else {
				File file = new File(PlayerService.DIR_UUID + "/" + wtConst.APP_LOGO_NAME);
				if (file.exists() == false) {
					FileUtil.downloadImg(stmChannelConfig.provisionInfoPacket.appLogoImg, handler, 2, wtConst.APP_LOGO_NAME);
				}
			}
		}
	}

	/**
	 * Writes false under "tmp_LOAD_LOGIN_AUTO_CHECK", then starts the login activity in a new
	 * task. This screen then finishes with no transition animation, whatever the argument is.
	 */
	private void goLoginActivity(boolean isFinish) {
		Logger.debug(getClass().getSimpleName(), "WalkieTalkie_GoLoginActivity");
		saveBoolean("tmp_LOAD_LOGIN_AUTO_CHECK", false);
		Intent intentLogin = new Intent(this, login.class);
		intentLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentLogin.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intentLogin);

		this.overridePendingTransition(0, 0);

		finish();
	}

	/**
	 * Any earlier popup is removed first so that only one is ever attached. The new one is placed
	 * so its bottom edge meets the top of the dual-channel button. The top margin is the button's
	 * screen y minus the popup's measured height, so a button at y=1200 and a popup 300 high give
	 * a margin of 900.
	 */
	private void showTutorialLockInfo() {
		if (tutorialLockInfoPopup != null)
			layoutMainBack.removeView(tutorialLockInfoPopup);
		tutorialLockInfoPopup = new TutorialLockInfoPopup(this);
		layoutMainBack.addView(tutorialLockInfoPopup);
		ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(tutorialLockInfoPopup.getLayoutParams());
		int[] points = new int[2];
		btnDualChangeChannel.getLocationOnScreen(points);
		lp.setMargins(0, points[1] - tutorialLockInfoPopup.getMeasuredHeight(), 0, 0);
		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(lp);
		lp1.gravity = Gravity.TOP;
		tutorialLockInfoPopup.setLayoutParams(lp1);
		tutorialLockInfoPopup.setOnCloseClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideTutorialLockInfo();
			}
		});
	}

	/**
	 * Shows the update popup only when the service reports the app version is below minAppVersion
	 * and the upgrade mode is "must" or "select". Any other mode does nothing. A null config
	 * throws; the RESPONSE_CHANNEL_INFO handler catches that.
	 */
	private void checkApplicationUpgrade(StmChannelConfig stmChannelConfig) {
		Logger.debug(NewWalkieTalkie.class.getSimpleName(), "applicationUpgrade stmChannelConfig=" + stmChannelConfig);
		if (PlayerService.isNeedUpgrade(this, stmChannelConfig.provisionInfoPacket.minAppVersion) == true) {
			if (stmChannelConfig.provisionInfoPacket.upgrade.equals("must") || stmChannelConfig.provisionInfoPacket.upgrade.equals("select")) {
				updatePopupCreate();
			}
		}
	}

	/**
	 * Looks up the description for PlayerService.lang in the channel's localized map. A missing or
	 * empty entry falls back to the default description, and the result is "" when the manager has
	 * no channel config.
	 */
	public static String changeChannelDescriptionByCurLang() {
		String chDecription = "";
		ChannelInfoPacket channelInfoPacket = PTTContextManager.getInstance().getChannelConfig();
		if (channelInfoPacket != null) {
			chDecription = (String) channelInfoPacket.descriptionLocal.get(PlayerService.lang);
			if (chDecription == null || chDecription.length() == 0)
				chDecription = channelInfoPacket.description;
		}
		return chDecription;
	}

	/**
	 * Returns the localized channel name when one exists, otherwise chName. For example, lang "ko"
	 * with no entry in chNameLocal returns chName. The result is "" when there is no channel
	 * config.
	 */
	public static String changeChannelNameByCurLang() {
		String channelName = "";
		ChannelInfoPacket channelInfoPacket = PTTContextManager.getInstance().getChannelConfig();
		if (channelInfoPacket != null) {
			channelName = (String) channelInfoPacket.chNameLocal.get(PlayerService.lang);
			if (channelName == null || channelName.length() == 0)
				channelName = channelInfoPacket.chName;
		}
		return channelName;
	}

	/**
	 * Uses the same lookup on a given packet, with one more fallback. When both the localized name
	 * and chName are null or empty, or the packet is null, defaultName is returned.
	 */
	public static String changeChannelNameByCurLang(ChannelInfoPacket channelInfoPacket, String defaultName) {
		String channelName = "";
		if (channelInfoPacket != null) {
			channelName = (String) channelInfoPacket.chNameLocal.get(PlayerService.lang);
			if (channelName == null || channelName.length() == 0)
				channelName = channelInfoPacket.chName;
		}
		if (channelName == null || channelName.isEmpty() == true)
			channelName = defaultName;
		return channelName;
	}

	/**
	 * Returns the localized channel notification, falling back to the default notification text.
	 * The result is "" when there is no channel config.
	 */
	public static String changeNotificationByCurLang() {
		String notificatin = "";
		ChannelInfoPacket channelInfoPacket = PTTContextManager.getInstance().getChannelConfig();
		if (channelInfoPacket != null) {
			notificatin = (String) channelInfoPacket.notificationLocal.get(PlayerService.lang);
			if (notificatin == null || notificatin.length() == 0)
				notificatin = channelInfoPacket.notification;
		}

		return notificatin;
	}

	/**
	 * Returns the localized server description, falling back to server_description. The result is
	 * "" when the manager has no server info.
	 */
	public static String changeServerDescriptionByCurLang() {
		String serverDecription = "";
		ServerInfoPacket serverInfoPacket = PTTContextManager.getInstance().getServerInfoPacket();
		if (serverInfoPacket != null) {
			serverDecription = (String) serverInfoPacket.serverDescriptionLocal.get(PlayerService.lang);
			if (serverDecription == null || serverDecription.length() == 0)
				serverDecription = serverInfoPacket.server_description;
		}
		return serverDecription;
	}

	/**
	 * Returns the localized server name, falling back to server_name. setUIDisplayAndButton uses
	 * the two-argument form below.
	 */
	public static String changeServerNameByCurLang() {
		String serverName = "";
		ServerInfoPacket serverInfoPacket = PTTContextManager.getInstance().getServerInfoPacket();
		if (serverInfoPacket != null) {
			serverName = (String) serverInfoPacket.serverNameLocal.get(PlayerService.lang);
			if (serverName == null || serverName.length() == 0)
				serverName = serverInfoPacket.server_name;
		}
		return serverName;
	}

	/**
	 * If the packet is null, or both the localized name and server_name are empty, defaultName is
	 * returned.
	 */
	public static String changeServerNameByCurLang(ServerInfoPacket serverInfoPacket, String defaultName) {
		String serverName = "";
		if (serverInfoPacket != null) {
			serverName = (String) serverInfoPacket.serverNameLocal.get(PlayerService.lang);
			if (serverName == null || serverName.length() == 0)
				serverName = serverInfoPacket.server_name;
		}
		if (serverName == null || serverName.isEmpty() == true)
			serverName = defaultName;
		return serverName;
	}

	/**
	 * Acts only while the tutorial flag is set. It saves false through setShowTutorialLockInfo, so
	 * loadShowTutorialLockInfo will not show the popup again on later launches.
	 */
	private void hideTutorialLockInfo() {
		if (PlayerService.isShowTutorailLockInfo == true) {
			setShowTutorialLockInfo(false);
			layoutMainBack.removeView(tutorialLockInfoPopup);
		}
	}

	/**
	 * Sends the user to login when there is no auto-login, no player is running and the context
	 * has no server info. When the context has a non-empty server URL and is not retrying, it asks
	 * the manager for the first channel info of every context instead. When neither case holds,
	 * nothing happens.
	 */
	private  void requestChannelInfoIfNeeded() {
		if (PlayerService.requestIsAutoLogin == false &&
				PTTContextManager.getInstance().isPlayerStarted() == false &&
				(pttContext == null || pttContext.getServerInfo() == null)) {
			goLoginActivity(true);
		}
		else if (pttContext != null && pttContext.getServerInfo() != null && pttContext.getServerInfo().server_url != null
				&& pttContext.getServerInfo().server_url.length() > 0 && pttContext.isRetry() == false) {
			PTTContextManager.getInstance().firstRequestChannelInfoAll();
		}
	}

	/**
	 * Does nothing unless the service instance exists. Group session data is cleared before the
	 * player stops. The service is unbound before stopService, because a started service stays
	 * alive while a BIND_AUTO_CREATE binding is still held. The service then runs its own logout.
	 */
	private   void performLogout() {
		Logger.debug(getClass().getSimpleName(), "logoutProcess");
		if (PlayerService.instance != null) {
			if (pttContext.getGroupChannel().isGroupChannelConnected()) {
				pttContext.getGroupChannel().clearGroupSessionID();
				pttContext.getGroupChannel().clearGroupChannelUserID();
			}
			if (PlayerService.instance != null)
				PlayerService.instance.cancelNotification(PlayerService.NOTI_PTT);
			PTTAudioManager.getInstance().setSpeakerphoneOn(false);
			VideoPTTManager.getInstance().uninitialize();
			doUnbindService();
			stopService(playerServiceIntent);
			PlayerService.instance.serviceLogout(true);
		}
	}

	/**
	 * The left dual indicator is always visible. The change button and the right indicator appear
	 * only when the manager reports multi-channel mode.
	 */
	private void updateDualChannelButtons() {
		/* set dual ui */
		imgDualLeft.setVisibility(View.VISIBLE);
		if(PTTContextManager.getInstance().isMultiChannelEnable() == true){
			btnDualChangeChannel.setVisibility(View.VISIBLE);
			imgDualRight.setVisibility(View.VISIBLE);
		}else {
			btnDualChangeChannel.setVisibility(View.GONE);
			imgDualRight.setVisibility(View.GONE);
		}
	}

	/**
	 * Calls the two-argument form with an empty default.
	 */
	public static String getCurrentServerAddress() {
		ServerInfoPacket serverInfoPacket = PTTContextManager.getInstance().getServerInfoPacket();
		String defaultServerAddress = "";
		return getCurrentServerAddress(serverInfoPacket, defaultServerAddress);
	}

	public static String getCurrentServerAddress(ServerInfoPacket serverInfoPacket, String defaultServerAddress) {

		String curServerAddress = "";
		if (serverInfoPacket != null) {
			try {
				URI uri = new URI(serverInfoPacket.server_url);
				curServerAddress = uri.getHost() + ":" + uri.getPort();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}

		if (curServerAddress == null || curServerAddress.isEmpty() == true)
			curServerAddress = defaultServerAddress;

		Logger.debug(wtConst.TAGS, "getCurrentServerAddress : " + curServerAddress);

		return curServerAddress;
	}

	/**
	 * Copies DEBUG_MODE from preferences into PlayerService.appIsDebugMode. Any exception leaves
	 * debug mode off.
	 */
	public static void loadAppDebugModeLevel(Context context) {
		try {
			SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
			PlayerService.appIsDebugMode = pref.getBoolean("DEBUG_MODE", false);
		} catch (Exception e) {
			Logger.error(NewWalkieTalkie.class.getSimpleName(), "loadAppDebugModeLevel Exception", e);
			PlayerService.appIsDebugMode = false;
		}
	}

	public static boolean loadBoolean(Context context, String key, boolean defaultValue) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		return pref.getBoolean(key, defaultValue);
	}

	/**
	 * 0 means no version was ever saved. onCreate treats anything below 2 as the old format and
	 * wipes stored data once.
	 */
	public static int loadDataFormatVersion(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		return pref.getInt("DATA_FORMAT_VERSION", 0);
	}

	/**
	 * The default is true, so the lock tutorial shows on a first run. The value read is also
	 * copied into PlayerService.isShowTutorailLockInfo.
	 */
	public static boolean loadShowTutorialLockInfo(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME_TUTORIAL, MODE_PRIVATE);
		PlayerService.isShowTutorailLockInfo = pref.getBoolean("isNeedToShowTutorialLockInfo", true);
		return PlayerService.isShowTutorailLockInfo;
	}

	/**
	 * Opens CommonPopup with type 2. Its result comes back as REQUEST_CHANNEL_LIST, carrying a
	 * channel index in the RESULT extra.
	 */
	public static void popupChannelList() {

		if (instance != null) {
			Bundle data = new Bundle();
			data.putInt(wtConst.POPUP_TYPE, 2);
			NewWalkieTalkie.startActivityForResult(instance, CommonPopup.class, data, REQUEST_CHANNEL_LIST);
		}
	}

	/**
	 * Opens the password edit popup. The entered text comes back as REQUEST_ENTER_PASSWD and
	 * becomes the channel password.
	 */
	public static void popupPrivateChannel() {
		if (instance != null) {
			Bundle data = new Bundle();
			data.putString(wtConst.POPUP_TYPE, wtConst.POPUP_TYPE_PASSWD);
			NewWalkieTalkie.startActivityForResult(instance, TwoButtonEditPopup.class, data, REQUEST_ENTER_PASSWD);
		}
	}

	/**
	 * Without a live instance, neither the static flag nor the preference changes.
	 */
	public static void saveAppDebugMode(boolean isDebug) {
		if (instance != null) {
			PlayerService.appIsDebugMode = isDebug;
			SharedPreferences pref = instance.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean("DEBUG_MODE", PlayerService.appIsDebugMode);
			edit.commit();
		}
	}

	/**
	 * Writes version 2, the value onCreate checks, so the data wipe in onCreate runs only once.
	 */
	public static void saveDataForamtVersion(Context context) {
		int version = 2;
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("DATA_FORMAT_VERSION", version);
		edit.commit();
	}

	/**
	 * Does nothing when no activity instance exists.
	 */
	public static void setCurrentPTTContext(PTTContext pttContext) {
		if (instance != null)
			instance.pttContext = pttContext;
	}

	/**
	 * The bundle travels under wtConst.BUNDLE, where the started activity reads it. CLEAR_TOP
	 * brings back an existing copy of that activity instead of stacking a new one.
	 */
	public static void startActivity(Activity activity, Class<?> cls, Bundle data) {
		Intent intent = new Intent(activity, cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(wtConst.BUNDLE, data);
		activity.startActivity(intent);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Synchronized on the class, so concurrent callers start popups one at a time. data may be
	 * null, as in the options button. SINGLE_TOP together with CLEAR_TOP reuses a popup that is
	 * already on top.
	 */
	synchronized public static void startActivityForResult(Activity activity, Class<?> cls, Bundle data, int requestId) {
		Logger.debug(NewWalkieTalkie.class.getSimpleName(), "onServiceConnected activity : " + activity + ", requestId : " + requestId);
		Intent intent = new Intent(activity, cls);
		intent.putExtra(wtConst.BUNDLE, data);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivityForResult(intent, requestId);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Stops the B context's player if it is running, stopping its retry handler before the stop
	 * request. If the screen is showing a context other than A, everything is switched to A and
	 * the lock view is redrawn with status 1104, the same status setUIAllRefresh passes. It needs
	 * a live instance.
	 */
	public static void stopBChannel() {
		PTTContext aChannelPttContext = PTTContextManager.getInstance().getPTTContext("A");
		PTTContext bChannelPttContext = PTTContextManager.getInstance().getPTTContext("B");
		if(bChannelPttContext.playerIsStarted) {
			bChannelPttContext.retryHandlerStop();
			bChannelPttContext.requestPlayerStop();
		}

		if(instance.pttContext.ctxId.equals("A") == false) {
			applyPttContext(aChannelPttContext);

			instance.setUILockChannel(instance.pttContext, 1104, instance.pttContext.getLockerID(),
					instance.pttContext.getLockerName(), instance.pttContext.getLockerLocation());
		}
	}

	/* Ptt 관련 */
	public void LockOrUnlockPress(int pushOrTouch) {
		// Used in toggle mode. The request carries lastKeyCode, which for a touch is whatever key
		// was last seen by onKeyDown or onKeyUp.
		Logger.debug(getClass().getSimpleName(), "LockOrUnlockPress lockType=" + pushOrTouch);
		if (pttContext != null)
			pttContext.sendChannelLockOrUnlock(pushOrTouch, lastKeyCode);
	}

	public void LockPress(int pushOrTouch) {
		// Ignored while the lock button is disabled, which setUILockChannel does when another user
		// holds the lock or the player is stopped. It is also ignored during a phone call.
		Logger.debug(getClass().getSimpleName(), "LockPress lockType=" + pushOrTouch + ", btn_lock.isEnabled() : " + btnLock.isEnabled() + ", calling=" + PlayerService.isCalling);
		if (btnLock.isEnabled() == true) {
			if (PlayerService.isCalling == false) {
				if (pttContext != null)
					pttContext.sendChannelLock(pushOrTouch, lastKeyCode);
			}
		}
	}

	public void UnLockPress(int pushOrTouch) {
		// Unlike LockPress there is no phone-call check, so a release still goes out during a call
		// as long as the button is enabled.
		Logger.debug(getClass().getSimpleName(), "UnLockPress lockType=" + pushOrTouch + ", btn_lock.isEnabled() : " + btnLock.isEnabled());
		if (btnLock.isEnabled() == true) {
			if (pttContext != null)
				pttContext.sendChannelUnLock(pushOrTouch, lastKeyCode);
		}
	}

	/**
	 * Runs only when the current channel's notification is unread. The localized text for
	 * PlayerService.lang is used first and the default text second. If both are empty, no popup
	 * opens. The text is passed as POPUP_NOTI_CONTENT to CommonPopup type 12, under the BUNDLE
	 * key.
	 */
	void showChannelNotification() {
		Logger.debug(wtConst.TAGS, "showNotification ");
		if (pttContext.getChannelInfo() != null && pttContext.getChannelInfo().isRead == false) {
			Bundle updata = new Bundle();
			Intent intent;

			/* localized notification first, then the default one */
			updata.putInt(wtConst.POPUP_TYPE, 12);
			String lang = PlayerService.lang;
			Logger.debug(wtConst.TAGS, "showNotification langCode - " + lang);
			Map map = pttContext.getChannelInfo().notificationLocal;
			String noti_content = (String) map.get(lang);
			Logger.debug(wtConst.TAGS, "showNotification map - " + map);
			Logger.debug(wtConst.TAGS, "showNotification noti_content - " + noti_content);

			if (noti_content != null && !noti_content.equals("")) {
				updata.putString("POPUP_NOTI_CONTENT", noti_content);
				intent = new Intent(this, CommonPopup.class);
				// On the localized path the bundle entries are also copied as top-level extras.
				intent.putExtras(updata);
			} else {
				noti_content = pttContext.getChannelInfo().notification;
				if (noti_content != null && noti_content.length() > 0) {
					Logger.debug(wtConst.TAGS, "showNotification noti_content - " + noti_content);
					updata.putString("POPUP_NOTI_CONTENT", noti_content);
					intent = new Intent(this, CommonPopup.class);
				} else
					return;
			}
			intent.putExtra(wtConst.BUNDLE, updata);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}

	/**
	 * Updates the static flag and persists it in the tutorial preference file, where
	 * loadShowTutorialLockInfo reads it.
	 */
	void setShowTutorialLockInfo(boolean isShow) {
		PlayerService.isShowTutorailLockInfo = isShow;
		SharedPreferences pref = getSharedPreferences(SHARED_PREF_NAME_TUTORIAL, MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("isNeedToShowTutorialLockInfo", isShow);
		edit.commit();
	}

	/**
	 * Passes cmd as the message code to the popup handler registered with the manager. The message
	 * is dropped when no popup handler is registered.
	 */
	public void callStateChanged(int cmd) {
		Handler hander = PTTContextManager.getInstance().getPopupHandler();
		if (hander != null) {
			Message msg = Message.obtain();
			msg.what = cmd;
			hander.sendMessage(msg);
		}
	}

	/**
	 * Called from every onStart. Missing permissions are requested with code 1, which
	 * onRequestPermissionsResult handles by exiting the app if anything is denied. Returns false
	 * whenever a request was made.
	 */
	public boolean checkAllPermission() {
		boolean result = true;
		ArrayList<String> permission;
		String per[] = {
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION
		};

		permission = checkPermissions(this, per);

		if (permission.isEmpty() == false) {
			requestPermission(permission, 1);
			result = false;
		}

		return result;
	}

	/**
	 * Microphone permission is always needed. Location permissions are added only when GPS is on.
	 * Requests use code 2.
	 */
	public boolean checkLockPermissions() {
		boolean result = true;
		ArrayList<String> perDeny;
		ArrayList<String> per = new ArrayList<String>();
		per.add(Manifest.permission.RECORD_AUDIO);
		if (PlayerService.isGpsOn) {
			per.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			per.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		perDeny = checkPermissions(this, per.toArray(new String[per.size()]));

		if (perDeny.isEmpty() == false) {
			requestPermission(perDeny, 2);
			result = false;
		}

		return result;
	}

	/**
	 * Checks storage read and write and requests any missing ones with code 4. Only code 1 is
	 * handled further in onRequestPermissionsResult.
	 */
	public boolean checkLockedPermission() {
		boolean result = true;
		ArrayList<String> perDeny;
		ArrayList<String> per = new ArrayList<String>();
		per.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		per.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		perDeny = checkPermissions(this, per.toArray(new String[per.size()]));

		if (perDeny.isEmpty() == false) {
			requestPermission(perDeny, 4);
			result = false;
		}
		return result;
	}

	@Override
	public ArrayList<String> checkPermissions(Context context, String[] permissions) {
		return super.checkPermissions(context, permissions);
	}

	/**
	 * serviceBound stores bindService's return value, so a second call while bound does not bind
	 * again. A failed bind leaves it false.
	 */
	public void doBindService() {
		if (Logger.isInfoEnabled())
			Logger.info(wtConst.TAGS, "doBindService mIsBound=" + serviceBound);
		try {

			if (serviceBound == false) {
				Intent intent = new Intent(NewWalkieTalkie.this, PlayerService.class);
				serviceBound = bindService(intent, this.playerServiceConnection, Context.BIND_AUTO_CREATE);
			}
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "doBindService Exception", e);
		}
	}

	/**
	 * Unbinds only when bound and then clears the flag, so repeated calls from logout, exit and
	 * onDestroy do not throw.
	 */
	public void doUnbindService() {
		if (Logger.isInfoEnabled())
			Logger.info(wtConst.TAGS, "doUnbindService mIsBound=" + serviceBound);
		try {
			if (serviceBound == true) {
				unbindService(playerServiceConnection);
				serviceBound = false;
			}
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "doUnbindService Exception", e);
		}
	}

	/**
	 * Returns the first non-loopback address in interface enumeration order. This may be an IPv6
	 * address such as a link-local fe80 one. Returns null when no such address exists or when
	 * listing fails.
	 */
	public String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * The disconnect button is disabled in both cases. Only remove == true goes on to the login
	 * screen.
	 */
	public void goLogout(boolean remove) {
		Logger.debug(getClass().getSimpleName(), "goLogout goLoginActivity=" + remove);
		btnDisconnect.setEnabled(false);
		if (remove == true) {
			goLoginActivity(true);
		}
	}

	/**
	 * The field is cleared only after a successful dismiss. If dismiss throws, it stays set and
	 * isShowProgress still reports true.
	 */
	public void hideProgress() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
				Logger.error(getClass().getSimpleName(), "hideProgress Exception", e);
			}
		}
	}

	/**
	 * Inflates without a parent; onCreate then passes the root to setContentView. Every view field
	 * is bound here, so this must run before initListener or any setUI method. The channel number
	 * uses a digital font from the assets.
	 */
	public View initLayout() {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.new_walkie_talkie, null, false);

		layoutMainBack = (FrameLayout) rootView.findViewById(R.id.layout_main_back);
		topLogo = (ImageView) rootView.findViewById(R.id.ptt_top_logo);
		btnSetting = (Button) rootView.findViewById(R.id.btn_setting);
		btnDisconnect = (ImageButton) rootView.findViewById(R.id.btn_disconnect);
		myName = (TextView) rootView.findViewById(R.id.my_name);
		btnSave = (Button) rootView.findViewById(R.id.btn_save);
		btnVideoPtt = (Button) rootView.findViewById(R.id.btn_video_ptt);
		imgDualIcon = (ImageView) rootView.findViewById(R.id.img_dual_icon);
		textChannelName = (TextView) rootView.findViewById(R.id.text_channel_name);
		textPeopleCount = (TextView) rootView.findViewById(R.id.text_people_count);
		imgPeopleCount = (ImageView) rootView.findViewById(R.id.img_people_count);
		imgRecord = (ImageView) rootView.findViewById(R.id.img_record);
		imgPrivate = (ImageView) rootView.findViewById(R.id.img_private);
		imgSecurity = (ImageView) rootView.findViewById(R.id.img_security);
		imgLocation = (ImageView) rootView.findViewById(R.id.img_location);
		imgAudioQualityWb = (ImageView) rootView.findViewById(R.id.img_audio_quality_wb);
		imgCh = (ImageView) rootView.findViewById(R.id.img_ch);
		textCh = (TextView) rootView.findViewById(R.id.text_ch);
		textTot = (TextView) rootView.findViewById(R.id.text_tot);
		imgTot = (ImageView) rootView.findViewById(R.id.img_tot);
		btnDualChangeChannel = (ImageButton) rootView.findViewById(R.id.btn_dual_change_channel);
		btnLock = (ImageButton) rootView.findViewById(R.id.btn_lock);
		textLockerName = (TextView) rootView.findViewById(R.id.text_locker_name);
		textLocation = (TextView) rootView.findViewById(R.id.text_location);
		imgDualLeft = (ImageView) rootView.findViewById(R.id.img_dual_left);
		imgDualRight = (ImageView) rootView.findViewById(R.id.img_dual_right);
		btnSpeaker = (ImageButton) rootView.findViewById(R.id.btn_speaker);
		seekBarVolume = (SeekBar) rootView.findViewById(R.id.seekbar_vol);
		btnBluetooth = (ImageButton) rootView.findViewById(R.id.btn_bluetooth);
		layoutHistory = (ConstraintLayout) rootView.findViewById(R.id.layout_history);
		layoutChannelList = (ConstraintLayout) rootView.findViewById(R.id.layout_channel_list);
		layoutMemberList = (ConstraintLayout) rootView.findViewById(R.id.layout_member_list);
		layoutChat = (ConstraintLayout) rootView.findViewById(R.id.layout_chat);
		layoutOptions = (ConstraintLayout) rootView.findViewById(R.id.layout_options);
		ivHistory = (ImageView) rootView.findViewById(R.id.iv_history);
		ivChat = (ImageView) rootView.findViewById(R.id.iv_chat);
		textChatBadge = (TextView) rootView.findViewById(R.id.text_chat_badge);
		textPttBadge = (TextView) rootView.findViewById(R.id.text_ptt_badge);

		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/ds_digib.ttf");
		textCh.setTypeface(typeface);

		return rootView;
	}

	/**
	 * Wires the location link, the volume bar and the PTT touch listener. Other buttons get their
	 * click listener in setUIControlInit.
	 */
	public void initListener() {

		// location
		textLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Logger.debug(wtConst.TAGS, "initListener text_location");
				// The map opens only when the current locker has a non-empty location string.
				String location = pttContext.getLockerLocation();
				if (location != null && location.length() > 0) {
					String lockerName = pttContext.getLockerName();
					showGoogleMapActivity(lockerName, location);
				}
			}
		});


		seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				if (Logger.isDebugEnabled())
					Logger.debug(wtConst.TAGS, "progress = " + progress + " fromUser = " + fromUser);
				// Only user drags change the volume. Programmatic setProgress calls from
				// setUISeekkBarUpdate report fromUser false and are ignored.
				if (fromUser == true) {
					int setVolume = 0;
					// The bar runs at ten steps per volume level. Progress 1 to 10 maps to volume
					// 1 so a small drag never mutes, and higher values divide by 10: 0 gives 0, 7
					// gives 1, 25 gives 2, 150 gives 15.
					if (progress > 0 && progress <= 10)
						setVolume = 1;
					else
						setVolume = progress / 10;

					PlayerService.saveIntPreference(NewWalkieTalkie.this, "audioVolume", setVolume);
					PTTAudioManager.getInstance().setAudioVolume(setVolume);

					int systemVol = PTTAudioManager.getInstance().getStreamVolume();
					// When the resulting stream volume is 1, the bar is redrawn from the stream,
					// so a fine position such as 7 snaps to 10.
					if (systemVol == 1)
						setUISeekkBarUpdate();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});


		/* ptt touch event */
		pttTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// The PTT mode is read on every event, so a change in settings takes effect
				// without rebuilding the listener.
				int pttType = PlayerService.pttButtonType;
				FileLogger.write("UI", "BTN_PTT", " MotionEvent: " + String.valueOf(event.getAction()));
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Logger.debug(wtConst.TAGS, "MotionEvent.ACTION_DOWN");
					FileLogger.write("OS", "onTouch()", "onTouch", "begin", "" + event.getAction());
					// In toggle mode a press does nothing. Toggle acts once, on release.
					if (PlayerService.PTT_BUTTON_LOCK_TYPE_AUTO == pttType || PlayerService.PTT_BUTTON_LOCK_TYPE_PRESS_AND_HOLD == pttType) {
						LockPress(PTTContext.LOCK_TYPE_FROM_TOUCH);
					}
					FileLogger.write("OS", "onTouch()", "onTouch", "end", "" + event.getAction());
				} else if ((event.getAction() == MotionEvent.ACTION_UP)
						|| (event.getAction() == MotionEvent.ACTION_OUTSIDE)
						|| (event.getAction() == MotionEvent.ACTION_CANCEL)) {
					Logger.debug(wtConst.TAGS, "MotionEvent.ACTION_UP");
					FileLogger.write("OS", "onTouch()", "onTouch", "begin", "" + event.getAction());
					// Lifting the finger, sliding outside or a cancel all count as a release. This
					// means a lock taken on touch-down is always followed by an unlock or a
					// toggle.
					if (PlayerService.PTT_BUTTON_LOCK_TYPE_AUTO == pttType || PlayerService.PTT_BUTTON_LOCK_TYPE_PRESS_AND_HOLD == pttType) {
						UnLockPress(PTTContext.LOCK_TYPE_FROM_TOUCH);
					} else if (PlayerService.PTT_BUTTON_LOCK_TYPE_TOGGLE == pttType) {
						LockOrUnlockPress(PTTContext.LOCK_TYPE_FROM_TOUCH);
					}
					FileLogger.write("OS", "onTouch()", "onTouch", "end", "" + event.getAction());
				}
				// The event is not consumed, so the button's own press handling still runs. Its
				// click only logs.
				return false;
			}
		};

		btnLock.setOnTouchListener(pttTouchListener);
	}

	public boolean isShowProgress() {
		return progressDialog != null;
	}

	/**
	 * Reads the login handed over by an external launcher. A missing or empty port falls back to
	 * wtConst.GW_HTTP_PORT; a non-numeric port throws and the method returns false. Password and
	 * OTP appear in logs only as asterisks. Without a UserId the method returns false.
	 */
	public boolean launcherStart(Intent intent, boolean promptPermission) {
		Logger.debug(getClass().getSimpleName(), "launcherStart intent=" + intent + ", onCreated=" + promptPermission);
		boolean result = false;
		try {
			launcherUserId = intent.getStringExtra("UserId");
			launcherUserPwd = intent.getStringExtra("UserHashPwd");
			launcherServerAddress = intent.getStringExtra("ServerAddress");
			String launcherPortExtra = intent.getStringExtra("AirPTTGWPort");
			launcherPort = launcherPortExtra == null || launcherPortExtra.isEmpty() ? wtConst.GW_HTTP_PORT : Integer.parseInt(launcherPortExtra);
			launcherAppName = intent.getStringExtra("LauncherAppName");
			launcherLoginOtp = intent.getStringExtra("LauncherLoginOTP");
			PlayerService.strLauncherOTP = launcherLoginOtp == null ? "" : launcherLoginOtp;
			Logger.debug(getClass().getSimpleName(), "launcherStart strLauncherID=" + launcherUserId);
			Logger.debug(getClass().getSimpleName(), "launcherStart strLauncherPW=" + (launcherUserPwd == null ? null : "****"));
			Logger.debug(getClass().getSimpleName(), "launcherStart strLauncherIP=" + launcherServerAddress);
			Logger.debug(getClass().getSimpleName(), "launcherStart nLauncherPort=" + launcherPort);
			Logger.debug(getClass().getSimpleName(), "launcherStart strLauncherAppName=" + launcherAppName);
			Logger.debug(getClass().getSimpleName(), "launcherStart strLauncherOTP=" + (launcherLoginOtp == null ? null : "****"));

			if (launcherUserId != null && launcherUserId.length() > 0) {
				ServerInfoPacket serverInfoPacket = pttContext.getServerInfo();
				Logger.debug(getClass().getSimpleName(), "launcherStart serverInfo=" + serverInfoPacket);
				if (serverInfoPacket != null) {
					Logger.debug(getClass().getSimpleName(), "launcherStart strLauncherIP=" + launcherServerAddress +
							", serverInfo.userIP=" + serverInfoPacket.userIP +
							", serverInfo.userDomain=" + serverInfoPacket.userDomain);
					Logger.debug(getClass().getSimpleName(), "launcherStart strLauncherID=" + launcherUserId +
							", serverInfo.userId=" + serverInfoPacket.userId);

					/* ip or domain */
					String currentIpOrDomain;
					if (serverInfoPacket.userIP == null || serverInfoPacket.userIP.isEmpty() == true)
						currentIpOrDomain = serverInfoPacket.userDomain;
					else
						currentIpOrDomain = serverInfoPacket.userIP;

					if (launcherServerAddress.equals(currentIpOrDomain) == false) {
						Bundle data = new Bundle();
						data.putString("TWO_BTN_VIEW_MODE", "TWO_BTN_LAUNCHER_LOGIN_NOT_EQUAL_IP");
						data.putString("LauncherAppName", launcherAppName);
						startActivityForResult(this, ExitPopup.class, data, REQUEST_LAUNCHER);
						result = true;
					} else if (launcherUserId.equals(serverInfoPacket.userId) == false) {
						Bundle data = new Bundle();
						data.putString("TWO_BTN_VIEW_MODE", "TWO_BTN_LAUNCHER_LOGIN_NOT_EQUAL_ID");
						data.putString("LauncherAppName", launcherAppName);
						startActivityForResult(this, ExitPopup.class, data, REQUEST_LAUNCHER);
						result = true;
					} else {
						Logger.debug(getClass().getSimpleName(), "launcherStart curPttContext.playerIsStarted=" + pttContext.playerIsStarted);
						// Same server and same user: the login is repeated only when the player is
						// stopped and the last session ended connected. Otherwise the session
						// already in place counts as success.
						if (pttContext.playerIsStarted == false && pttContext.getPTTInfo() != null && pttContext.getPTTInfo().lastConnectedStatus == true) {
							result = requestServerLogin(launcherUserId, launcherUserPwd, launcherServerAddress, "",
									String.valueOf(launcherPort), true, true, true);
						} else {
							result = true;
						}
					}

				} else {
					// With no server info yet, the launcher's credentials are used directly, with
					// save-id, save-password and auto-login all on.
					result = requestServerLogin(launcherUserId, launcherUserPwd, launcherServerAddress, "",
							String.valueOf(launcherPort), true, true, true);
				}
			}
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "launcherStart Exception", e);
		} finally {
			Logger.debug(getClass().getSimpleName(), "launcherStart result=" + result);
		}

		return result;
	}

	public void loadInitData() {
		// Only logs. onCreate calls it once.
		Logger.debug(getClass().getSimpleName(), "loadInitData");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Logger.debug(getClass().getSimpleName(), "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode + " data = " + data);

		if (resultCode == RESULT_OK) {
			activityResultOk = true;
			if (REQUEST_ENABLE_BT == requestCode) {
				return;
			} else if (REQUEST_INPUT_CHANNEL_NUMBER == requestCode) {
				String result = data.getStringExtra(wtConst.RESULT);
				ChannelInfoPacket channelInfoPacket = pttContext.findChannelFromChNo(result);
				if (channelInfoPacket == null) {
					Toast toast = Toast.makeText(this, getString(R.string.no_channel), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return;
				} else {
					pttContext.setChannelInfo(channelInfoPacket);
				}
				pttContext.startChannel();
				return;
			} else if (REQUEST_ENTER_PASSWD == requestCode) {
				// Surrounding spaces are trimmed, so " 1234 " is stored as "1234" before the
				// channel restarts.
				String result = data.getStringExtra(wtConst.RESULT);
				pttContext.setChannelPassword(result.trim());
				pttContext.startChannel();
				return;
			} else if (REQUEST_CHANNEL_LIST == requestCode) {
				int result = data.getIntExtra(wtConst.RESULT, -1);
				if (Logger.isDebugEnabled())
					Logger.debug(wtConst.TAGS, "REQUEST_CHANNEL_LIST RESULT = " + result);
				// -1 means the list popup returned no selection.
				if (result == -1) {
					return;
				}
				pttContext.setChannelInfoPacket(result);
				pttContext.startChannel();
				return;
			} else if (REQUEST_SERVER_SEARCH == requestCode) {
				// Removing LOGO_PATH makes the next channel info download the title logo again.
				// The result is delivered as RESPONSE_CHANNEL_INFO to the handler.
				Logger.debug(getClass().getSimpleName(), "onActivityResult REQUEST_SERVER_SEARCH");
				final SharedPreferences pref = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				edit.remove("LOGO_PATH");
				edit.commit();
				Bundle bundle = data.getBundleExtra(wtConst.RESULT);
				ServerInfoPacket serverInfo = (ServerInfoPacket) bundle.getParcelable("SERVER_INFO");
				// Only when the chosen server has the same URL and an auth type other than
				// AUTH_TYPE_9 is the current context alone stopped and reset. Any other choice
				// stops and clears every context before the new server is set.
				if (pttContext.getServerInfo() != null && pttContext.getServerInfo().server_url.equals(serverInfo.server_url) &&
						!wtConst.AUTH_TYPE_9.equals(serverInfo.authType)) {
					pttContext.requestPlayerStop();
					pttContext.setServerInfo(serverInfo);
					pttContext.setChannelInfo(null);
					pttContext.setStmConfig(null);
				} else {
					PTTContextManager.getInstance().requestPlayerStopAll();
					PTTContextManager.getInstance().setServerInfoAll(null);
					PTTContextManager.getInstance().setStmConfigInfoAll(null);
					PTTContextManager.getInstance().setChannelInfoAll(null);
					pttContext.setServerInfo(serverInfo);
				}
				pttContext.requestChannelInfo();
				return;
			} else if (requestCode == REQUEST_SETTINGS) {
				// Settings returned data: "Logout" logs out, and any other action just returns.
				// Settings returned no data: the method falls through to the app exit below.
				Logger.debug(getClass().getSimpleName(), "REQUEST_SETTINGS data=" + data);
				if (data != null) {
					Logger.debug(getClass().getSimpleName(), "REQUEST_SETTINGS data=" + data);
					String action = data.getStringExtra(wtConst.RESULT);
					if ("Logout".equals(action) == true) {
						performLogout();
					}
					return;
				}

				SharedPreferences pref = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();

				// The saved password is always cleared. The saved id is cleared only when saving
				// ids was turned off; the default true keeps it.
				if (pref.getBoolean("tmp_LOAD_LOGIN_SAVE_CHECK", true) == false) {
					edit.putString("userId", "");
					edit.putString("tmp_userId", "");
				}
				edit.putString("tmp_userPasswd", "");
				edit.commit();

				logoutRequested = true;
				if (pttContext.getGroupChannel().isGroupChannelConnected()) {
					pttContext.getGroupChannel().clearGroupSessionID();
					pttContext.getGroupChannel().clearGroupChannelUserID();
				}
				PTTContextManager.getInstance().requestPlayerStopAll();
				PTTContextManager.getInstance().clearPTTContextInfoAll();
				IconBadgeManager.updateIconBadgeCount(true, NewWalkieTalkie.instance, "");
				// After all contexts are cleared, the activity and the service take the manager's
				// current context, and the manager is then set to "A".
				PTTContext currentPttContext = PTTContextManager.getInstance().getCurrentPTTContext();
				NewWalkieTalkie.setCurrentPTTContext(currentPttContext);
				PlayerService.setCurrentPTTContext(currentPttContext);
				PTTContextManager.getInstance().setCurrentPTTContext("A");
				// continues to the application exit below
			} else if (REQUEST_SECURITY_LOGIN == requestCode) {
				// The credentials typed in the popup are written into the returned server info
				// before channel info is requested. The id is remembered as LAST_SECURITY_ID.
				Bundle bundle = data.getBundleExtra(wtConst.RESULT);
				ServerInfoPacket serverInfo = (ServerInfoPacket) bundle.getParcelable("SERVER_INFO");
				serverInfo.userId = bundle.getString("POPUP_USERID");
				serverInfo.userPwd = bundle.getString("POPUP_USERPASSWD");
				pttContext.setServerInfo(serverInfo);

				pttContext.requestChannelInfo();
				SharedPreferences pref = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("LAST_SECURITY_ID", serverInfo.userId);
				edit.commit();
				return;
			} else if (REQUEST_LOGOUT == requestCode) {
				Logger.debug(getClass().getSimpleName(), "RESULT_OK REQUEST_LOGOUT");
				performLogout();
				return;
			} else if (REQUEST_LAUNCHER == requestCode) {
				// All stored data is cleared before logging in with the launcher's values, so
				// nothing from the previous user remains. A failed login start goes to the login
				// screen.
				Logger.debug(getClass().getSimpleName(), "RESULT_OK REQUEST_LAUNCHER");
				PlayerService.clearAllData(this, true);

				boolean result = requestServerLogin(launcherUserId, launcherUserPwd, launcherServerAddress, "",
						String.valueOf(launcherPort), true, true, true);
				if (result == true) {
					launcherLoginSucceeded = true;
				} else {
					goLoginActivity(true);
				}
				return;
			} else {
				return;
			}
		} else if (resultCode == RESULT_CANCELED) {
			activityResultOk = false;
			if (requestCode == REQUEST_ENTER_PASSWD) {
				return;
			} else if (requestCode == REQUEST_SETTINGS) {
				try {
					// After settings close, the location icon is active only when GPS is on and
					// the channel updates location. The screen is then fully redrawn. Errors are
					// printed and ignored.
					if (PlayerService.isGpsOn) {
						if (pttContext.isLocationUpdatedChannel()) {
							Logger.debug(getClass().getSimpleName(), "setting - GPS ON");
							imgLocation.setImageResource(R.drawable.location_icon);
						} else {
							Logger.debug(getClass().getSimpleName(), "setting - GPS OFF");
							imgLocation.setImageResource(R.drawable.location_icon_disable);
						}
					} else {
						Logger.debug(getClass().getSimpleName(), "setting - GPS OFF");
						imgLocation.setImageResource(R.drawable.location_icon_disable);
					}

					setUIDisplayAndButton(pttContext);
					setUIAllRefresh(pttContext.getServerInfo(), pttContext.getStmConfig(), pttContext.getChannelInfo());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			} else if (requestCode == REQUEST_CHAT) {
				// Closing the chat or history popup refreshes only the matching badge.
				setUIBadgeButton(true, false);
				return;
			} else if (requestCode == REQUEST_PTT) {
				setUIBadgeButton(false, true);
				return;
			} else if (requestCode == REQUEST_UPDATE_EXIT
					&& PlayerService.instance.isMustAppUpgrade(PTTContextManager.getInstance().getStmChannelConfig())) {
				if (data == null) {
					updatePopupCreate();
					return;
				}
				pttContext.saveLastConnectedStatus(true);
				PTTContextManager.getInstance().requestPlayerStopAll();
			} else {
				return;
			}
		} else {
			return;
		}

		handler.sendEmptyMessage(99999);
	}

	@Override
	public void onBackPressed() {
		if (Logger.isInfoEnabled())
			Logger.info(getClass().getSimpleName(), "onBackPressed");
		if (VideoPTTManager.getInstance().getConnectionState() == VideoPTTManager.CONNECTION_STATE.disconnected) {
			moveTaskToBack(true);
		} else {
			VideoPTTManager.getInstance().stop();
		}
	}

	@Override
	public void onClick(View v) {
		Bundle data;

		FileLogger.write("OS", "onClick()", "onclick", "begin", "id=" + v.getId());

		switch (v.getId()) {
			case R.id.btn_bluetooth:
				Logger.debug(wtConst.TAGS, "btn_bluetooth audioManager.isBluetoothScoOn() - " + audioManager.isBluetoothScoOn());
				Intent intentBluetooth = new Intent(this, BluetoothSetting.class);
				intentBluetooth.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentBluetooth.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intentBluetooth);

				break;
			case R.id.btn_disconnect:
				Logger.debug(wtConst.TAGS, "btn_disconnect");

				// The button is disabled until setUIDisplayAndButton enables it again, so repeated
				// taps cannot queue several start or stop requests. A running player is stopped
				// together with its retry handler. Otherwise any pending retry is cancelled and
				// the channel starts.
				if (btnDisconnect.isEnabled() == true) {
					btnDisconnect.setEnabled(false);
					Logger.debug(wtConst.TAGS, "btn_disconnect curPttContext.playerIsStarted=" + pttContext.playerIsStarted +
							", isRetry=" + pttContext.isRetry());
					if (pttContext.playerIsStarted == true) {
						// stop channel
						pttContext.retryHandlerStop();
						pttContext.requestPlayerStop();
					} else {
						if (pttContext.isRetry() == true)
							pttContext.retryHandlerStop();

						pttContext.startChannel();
					}
				}
				break;
			case R.id.btn_dual_change_channel:
				Logger.debug(getClass().getSimpleName(), "btn_dual_change_channel");
				int lockStatus = pttContext.getCurrentLockStatus();
				// Switching channels is refused while the current lock status is any of these
				// listed values; the refusal is only logged. Otherwise the manager's next context
				// becomes current in the activity and the service, and the screen is rebuilt for
				// it.
				if (lockStatus == 1703 ||
						lockStatus == 1701 ||
						lockStatus == 1704 ||
						lockStatus == 1708 ||
						lockStatus == 1706 ||
						lockStatus == 1709) {
					Logger.debug(getClass().getSimpleName(), "lock status=" + lockStatus);
				} else {
					pttContext = PTTContextManager.getInstance().nextPTTContext();
					PlayerService.setCurrentPTTContext(pttContext);
					setUIControlInit();
					setUIAllRefresh(pttContext.getServerInfo(), pttContext.getStmConfig(), pttContext.getChannelInfo());
				}
				break;
			case R.id.btn_lock:
				// Push-to-talk runs through pttTouchListener, so the click only logs.
				Log.d(wtConst.TAGS, "btn_lock onClick");
				break;
			case R.id.btn_save:
				// Asks for confirmation in ExitPopup. Confirming returns REQUEST_LOGOUT, which
				// calls performLogout.
				FileLogger.write("UI", "BTN_Logout", "Click");
				data = new Bundle();
				data.putString("TWO_BTN_VIEW_MODE", "TWO_BTN_LOGOUT");
				NewWalkieTalkie.startActivityForResult(this, ExitPopup.class, data, REQUEST_LOGOUT);
				break;
			case R.id.btn_video_ptt:
				// The user starts video as the announcer. The button is enabled only while no
				// video is connected.
				startVideoPTT(pttContext, true);
				break;
			case R.id.btn_setting:
				// CommonPopup type 4 is the settings screen. Its result arrives as
				// REQUEST_SETTINGS.
				data = new Bundle();
				data.putInt(wtConst.POPUP_TYPE, 4);
				NewWalkieTalkie.startActivityForResult(this, CommonPopup.class, data, REQUEST_SETTINGS);
				break;
			case R.id.btn_speaker:
				Logger.debug(wtConst.TAGS, "btn_speaker - audioManager.isSpeakerphoneOn()=" + audioManager.isSpeakerphoneOn() + ", audioManager.isWiredHeadsetOn() = " + audioManager.isWiredHeadsetOn() + " audioManager.isBluetoothScoOn() : " + audioManager.isBluetoothScoOn());
				FileLogger.write("UI", "btn_speaker - audioManager.isSpeakerphoneOn()=" + audioManager.isSpeakerphoneOn() + ", audioManager.isWiredHeadsetOn() = " + audioManager.isWiredHeadsetOn() + " audioManager.isBluetoothScoOn() : " + audioManager.isBluetoothScoOn());
				// With a wired headset plugged in, the speaker toggle does nothing.
				if (audioManager.isWiredHeadsetOn() == false) {
					Logger.debug(wtConst.TAGS, "audioManager.getMode() = " + audioManager.getMode() + " PlayerService.lastspeakerState = " + PlayerService.isSpeakerOn);
					// Turning the speaker on stops Bluetooth SCO when a headset is connected and
					// no call is active. Turning it off starts SCO again under the same
					// conditions. Either way the choice is saved and applied to every player.
					if (audioManager.isSpeakerphoneOn() == false) {
						PTTAudioManager.getInstance().saveSpeakerState(true);
						if (PTTAudioManager.getInstance().isCalling() == false && PTTBTHeadsetManager.getInstance().isHeadsetConnected(NewWalkieTalkie.this) == true)
							PTTBTHeadsetManager.getInstance().stopBluetoothSCO(audioManager);
						PTTAudioManager.getInstance().setSpeakerphoneOn(true);
						PTTContextManager.getInstance().setPlayerSpeakerPhoneAll(true);
					} else {
						PTTAudioManager.getInstance().saveSpeakerState(false);
						if (PTTAudioManager.getInstance().isCalling() == false && PTTBTHeadsetManager.getInstance().isHeadsetConnected(NewWalkieTalkie.this) == true)
							PTTBTHeadsetManager.getInstance().startBluetoothSCO(PTTAudioManager.getInstance().getAudioManager(), NewWalkieTalkie.this);
						PTTAudioManager.getInstance().setSpeakerphoneOn(false);
						PTTContextManager.getInstance().setPlayerSpeakerPhoneAll(false);
					}
					// After a route change the beeps are set up again, the icon is redrawn and the
					// stream volume is reapplied. The bar is then set to ten times the volume, so
					// volume 7 puts it at 70.
					PTTBeepManager.getInstance().initBeep(pttContext);
					setUISpeakerButtonUpdate();
					PTTAudioManager.getInstance().setRingerModeChanged();
					PTTAudioManager.getInstance().setAudioVolume(PTTAudioManager.getInstance().getStreamVolume());
					seekBarVolume.setProgress(PTTAudioManager.getInstance().getStreamVolume() * 10);
				}

				break;
			case R.id.img_dual_left:
				// Leaves the group channel when one is connected. The bye response arrives as
				// message 12002, which rebuilds the screen.
				if (pttContext.getGroupChannel().isGroupChannelConnected()) {
					pttContext.getGroupChannel().bye();
				}
				break;
			case R.id.layout_channel_list:
				popupChannelList();
				break;
			case R.id.layout_chat:
				Logger.debug(wtConst.TAGS, "btn_chat");
				// The ongoing notification ticker is set to "server - channel" before chat popup
				// type 6 opens.
				sendMessageToPlayerService(PlayerService.MSG_NOTI_NOTICKER, NewWalkieTalkie.changeServerNameByCurLang() +
						" - " + NewWalkieTalkie.changeChannelNameByCurLang());
				data = new Bundle();
				data.putInt(wtConst.POPUP_TYPE, 6);
				NewWalkieTalkie.startActivityForResult(this, CommonPopup.class, data, REQUEST_CHAT);
				break;
			case R.id.layout_history:
				Logger.debug(wtConst.TAGS, "btn_ptt");
				data = new Bundle();
				// The history popup is CommonPopup type 5. The handler checks
				// CommonPopup.popup_type == 5 before forwarding capture-end messages to it.
				data.putInt(wtConst.POPUP_TYPE, 5);
				NewWalkieTalkie.startActivityForResult(this, CommonPopup.class, data, REQUEST_PTT);
				break;

			case R.id.layout_member_list:
				Logger.debug(wtConst.TAGS, "btn_user_search");
				// Only for channels with group call. The member list is cleared and fresh member
				// info is requested before the popup opens; the popup then receives member updates
				// through the popup handler.
				if (pttContext.isEnableGroupCall()) {
					pttContext.getMemberInfoList().clearMemberInfo();
					pttContext.player.sendPlayerInfo2(pttContext);
					Bundle bundle = new Bundle();
					NewWalkieTalkie.startActivity(this, ChannelMembersPopup.class, bundle);
				}
				break;
			case R.id.layout_options:
				// The options button is hidden by setUIOptionButton unless a link URL is
				// configured.
				NewWalkieTalkie.startActivityForResult(this, OptionWebview.class, null, REQUST_OPTION);
				FileLogger.write("UI", "BTN_OpenOptionalWebview", "Click");
				break;
			default:
				break;
		}

		FileLogger.write("OS", "onClick()", "onclick", "end", "id=" + v.getId());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, because the static helpers and messages from the manager rely on it.
		instance = this;
		PlayerService.setLogLevel(this, false);

		if (Logger.isInfoEnabled())
			Logger.info(getClass().getSimpleName(), "onCreate");

		rootView = initLayout();
		NewWalkieTalkie.loadShowTutorialLockInfo(this);
		// Registered before any video can start, so connection-state and statistics callbacks
		// reach this screen.
		VideoPTTManager.getInstance().setVideoPTTEventListener(this);

		setContentView(rootView);

		/* title logo */
		File file = new File(PlayerService.DIR_UUID + "/" +wtConst.TITLE_LOGO_NAME);
		// A title logo downloaded earlier is shown at once. Otherwise the built-in logo is shown
		// until channel info arrives.
		if(file.exists()){
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			topLogo.setScaleType(ImageView.ScaleType.FIT_START);
			topLogo.setImageResource(R.drawable.sky_logo);
			topLogo.setImageBitmap(bitmap);
		}else{
			topLogo.setScaleType(ImageView.ScaleType.FIT_START);
			topLogo.setImageResource(R.drawable.sky_logo);
		}

		// Stored data older than format 2, or never versioned, is wiped once.
		// LOAD_LOGIN_RAW_PASSWORD is read before the wipe and written back afterwards, so it
		// survives. Saving version 2 keeps the wipe from running again.
		if (loadDataFormatVersion(this) < 2) {
			String loginRawPwd = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE).getString("LOAD_LOGIN_RAW_PASSWORD", "");

			/* clear all data */
			PlayerService.clearAllData(this, true);

			/* set data format version */
			saveDataForamtVersion(this);

			SharedPreferences pref = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("LOAD_LOGIN_RAW_PASSWORD", loginRawPwd);
			edit.commit();
		} else {
			activityResultOk = true;
		}

		/* load app debug */
		loadAppDebugModeLevel(this);

		FileLogger.write("OS", "onCreate()", "WalkieTalkie", "onCreate", "begin", Build.MANUFACTURER, Build.MODEL);

		/* set walkie talkie handler */
		PTTContextManager.getInstance().setWalkieTalkieHander(handler);
		PTTContextManager.getInstance().create(this);
		pttContext = PTTContextManager.getInstance().getCurrentPTTContext();

		/* create audio manager */
		PTTAudioManager.getInstance().create(this);

		/* create key event */
		PTTKeyEvent.getInstance().create(this);

		/* system audio manager */
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		/* load init data */
		loadInitData();

		/* set player service */
		playerServiceIntent = new Intent(this, PlayerService.class);
		// Starting the service as well as binding it keeps it alive after unbinding.
		// onServiceConnected later refreshes the screen.
		startService(playerServiceIntent);
		doBindService();

		/* init listener */
		initListener();

		// Two PlayerService flags come from preferences: autoForeground defaults to false and
		// CUR_CHANNEL_CHAT_VIEW defaults to true.
		PlayerService.isAutoForeground = NewWalkieTalkie.loadBoolean(this, "autoForeground", false);
		PlayerService.currentChannelChatViewing = NewWalkieTalkie.loadBoolean(this, "CUR_CHANNEL_CHAT_VIEW", true);
		/* audio manager - Wired headset */
		if (audioManager.isWiredHeadsetOn()) {
			PTTAudioManager.getInstance().saveSpeakerState(false);
			audioManager.setSpeakerphoneOn(false);
		} else {
			boolean lastSpeakerState = PTTAudioManager.getInstance().loadSpeakerState();
			PTTAudioManager.getInstance().setSpeakerphoneOn(lastSpeakerState);
		}

		/* Bluetooth manager - application context */
		try {
			PTTBluetoothManager.getInstance().setApplicationContext(getApplicationContext());
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "PTTBluetoothManager Create Exception", e);
		}

		/* login */
		Logger.debug(getClass().getSimpleName(), "RESULT_OK REQUEST_LOGIN");
		Intent intentLogin = getIntent();
		// A UserId extra means an external launcher started the app; its result decides between
		// the main screen and login. Otherwise the login values arrive nested under the "data"
		// extra.
		String launcherID = intentLogin.getStringExtra("UserId");
		if (launcherID != null && launcherID.length() > 0) {
			launcherLoginSucceeded = launcherStart(getIntent(), true);
			if (launcherLoginSucceeded == true) {
				startWalkieTalkie();
			} else {
				goLoginActivity(true);
			}
		} else {
			Bundle data = getIntent().getExtras();
			// With no extras at all, only the listeners are set up here. The service connection
			// callback refreshes the UI later.
			if (data == null) {
				setUIControlInit();
			} else {
				data = data.getBundle("data");
				if (data != null) {
					loginButtonRequested = data.getBoolean("REQUEST_LOGIN_BUTTON", false);
					// Login runs when the login button requested it, or when auto-login is on and
					// the context has no server yet. In that case POPUP_SAVEID defaults to true,
					// while POPUP_SAVEPW and POPUP_AUTOLOGIN default to false.
					if (loginButtonRequested == true || (pttContext != null && pttContext.getServerInfo() == null && PlayerService.requestIsAutoLogin == true)) {
						boolean result = requestServerLogin(data.getString("POPUP_USERID"),
								data.getString("POPUP_USERPASSWD"),
								data.getString("POPUP_USERIP"),
								data.getString("POPUP_USERDOMAIN"),
								data.getString("AirPTTGWPort"),
								data.getBoolean("POPUP_SAVEID", true),
								data.getBoolean("POPUP_SAVEPW", false),
								data.getBoolean("POPUP_AUTOLOGIN", false));
						if (result == true) {
							startWalkieTalkie();
						} else {
							goLoginActivity(true);
						}
					} else {
						// Without a new login, channel info may still be requested before the
						// screen is drawn from the current context.
						requestChannelInfoIfNeeded();
						setUIControlInit();
						setUIAllRefresh(pttContext.getServerInfo(), pttContext.getStmConfig(), pttContext.getChannelInfo());
					}
				} else {
					setUIControlInit();
					setUIAllRefresh(pttContext.getServerInfo(), pttContext.getStmConfig(), pttContext.getChannelInfo());
				}
			}
		}


		/* settings observer */
		settingsObserver = new SettingsContentObserver(new Handler());
		getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);

		/* register callback */
		registerComponentCallbacks(this);

		FileLogger.write("OS", "onCreate()", "WalkieTalkie", "onCreate", "end");
	}

	@Override
	protected void onDestroy() {
		if (Logger.isInfoEnabled())
			Logger.info(this.getClass().getSimpleName(), "onDestroy");

		FileLogger.write("OS", "onDestroy()", "WalkieTalkie", "onDestroy", "begin");

		// The connection status of every context is saved before unbinding. The started service is
		// not stopped here, so it keeps running after the screen is gone.
		PTTContextManager.getInstance().saveLastConnectedStatusAll();
		doUnbindService();
		instance = null;

		/* unregister callbacks */
		unregisterComponentCallbacks(this);

		/* unregister content observer */
		getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);

		super.onDestroy();

		FileLogger.write("OS", "onDestroy()", "WalkieTalkie", "onDestroy", "end");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.debug(getClass().getSimpleName(), "onKeyDown keyCode=" + keyCode + ", event.getAction()= " + event.getAction() + " repeating count : " + event.getRepeatCount());

		// The first down event has repeat count 0. Only auto-repeats mark the key as held.
		if (isKeyPressing == false && event.getRepeatCount() >= 1)
			isKeyPressing = true;
		lastKeyCode = keyCode;
		if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode || KeyEvent.KEYCODE_MEDIA_PLAY == keyCode || KeyEvent.KEYCODE_MEDIA_PAUSE == keyCode) {
			Logger.debug(getClass().getSimpleName(), "onKeyDown KeyEvent.KEYCODE_HEADSETHOOK return false");
			return false;
		} else if (PlayerService.PTT_BUTTON_LOCK_TYPE_AUTO == PlayerService.pttButtonType || PlayerService.PTT_BUTTON_LOCK_TYPE_PRESS_AND_HOLD == PlayerService.pttButtonType) {
			int findPTTKeyCode = PTTKeyEvent.getInstance().getPTTKey(keyCode);
			Logger.debug(wtConst.TAGS, "onKeyDown findPTTKeyCode=" + findPTTKeyCode);
			// getPTTKey returns -1 for keys that are not mapped to PTT. A mapping to HEADSETHOOK
			// is not consumed here and goes to super.
			if (-1 != findPTTKeyCode) {
				if (KeyEvent.KEYCODE_HEADSETHOOK != findPTTKeyCode) {
					if (isKeyPressing == false)
						LockPress(PTTContext.LOCK_TYPE_FROM_KEY);
					return true;
				}
			} else {
				Log.d(logTag, "keyCode : " + keyCode);
				// Volume keys change the app stream by one step, save it and redraw the bar. They
				// are consumed even when the bar is disabled outside normal ringer mode, so the
				// system volume is left unchanged then.
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					if (seekBarVolume != null && seekBarVolume.isEnabled()) {
						PTTAudioManager.getInstance().adjustStreamVolume(AudioManager.ADJUST_RAISE);
						PTTAudioManager.getInstance().saveCurrentAudioVolume();
						PTTAudioManager.getInstance().setRingerModeChanged();
						setUISeekkBarUpdate();
					}
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					if (seekBarVolume != null && seekBarVolume.isEnabled()) {
						PTTAudioManager.getInstance().adjustStreamVolume(AudioManager.ADJUST_LOWER);
						PTTAudioManager.getInstance().saveCurrentAudioVolume();
						PTTAudioManager.getInstance().setRingerModeChanged();
						setUISeekkBarUpdate();
					}
					return true;
				}
			}
		} else if (PlayerService.PTT_BUTTON_LOCK_TYPE_TOGGLE == PlayerService.pttButtonType) {
			/*
			 * Toggle
			 */
			int findPTTKeyCode = PTTKeyEvent.getInstance().getPTTKey(keyCode);
			Logger.debug(wtConst.TAGS, "onKeyDown findPTTKeyCode=" + findPTTKeyCode);
			if (-1 != findPTTKeyCode) {
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				if (seekBarVolume != null && seekBarVolume.isEnabled()) {
					PTTAudioManager.getInstance().adjustStreamVolume(AudioManager.ADJUST_RAISE);
					PTTAudioManager.getInstance().saveCurrentAudioVolume();
					PTTAudioManager.getInstance().setRingerModeChanged();
					setUISeekkBarUpdate();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				if (seekBarVolume != null && seekBarVolume.isEnabled()) {
					PTTAudioManager.getInstance().adjustStreamVolume(AudioManager.ADJUST_LOWER);
					PTTAudioManager.getInstance().saveCurrentAudioVolume();
					PTTAudioManager.getInstance().setRingerModeChanged();
					setUISeekkBarUpdate();
				}
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		Logger.debug(wtConst.TAGS, "onKeyLongPress keyCode = " + keyCode + " event = " + event.getAction());
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		Logger.debug(wtConst.TAGS, "onKeyMultiple keyCode = " + keyCode + " event = " + event.getAction());
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	@Override
	public boolean onKeyShortcut(int keyCode, KeyEvent event) {
		Logger.debug(wtConst.TAGS, "onKeyShortcut keyCode = " + keyCode + " event = " + event.getAction());
		return super.onKeyShortcut(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		Logger.debug(getClass().getSimpleName(), "onKeyUp keyCode = " + keyCode + " event = " + event.getAction());

		isKeyPressing = false;
		lastKeyCode = keyCode;

		if (!event.isCanceled()) {
			if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode || KeyEvent.KEYCODE_MEDIA_PLAY == keyCode || KeyEvent.KEYCODE_MEDIA_PAUSE == keyCode) {
				Logger.debug(getClass().getSimpleName(), "onKeyUp KeyEvent.KEYCODE_HEADSETHOOK return false");
				return false;
			} else if (PlayerService.PTT_BUTTON_LOCK_TYPE_AUTO == PlayerService.pttButtonType || PlayerService.PTT_BUTTON_LOCK_TYPE_PRESS_AND_HOLD == PlayerService.pttButtonType) {
				/*
				 * Touch
				 */
				int findPTTKeyCode = PTTKeyEvent.getInstance().getPTTKey(keyCode);
				Logger.debug(wtConst.TAGS, "onKeyUp findPTTKeyCode=" + findPTTKeyCode);
				if (-1 != findPTTKeyCode) {
					// In auto and press-and-hold modes, releasing a mapped key always sends an
					// unlock, even if its down event sent no lock.
					UnLockPress(PTTContext.LOCK_TYPE_FROM_KEY);
					return true;
				}
			} else if (PlayerService.PTT_BUTTON_LOCK_TYPE_TOGGLE == PlayerService.pttButtonType) {
				/*
				 * Toggle
				 */
				int findPTTKeyCode = PTTKeyEvent.getInstance().getPTTKey(keyCode);
				Logger.debug(wtConst.TAGS, "onKeyUp findPTTKeyCode=" + findPTTKeyCode);
				if (-1 != findPTTKeyCode) {
					// In toggle mode each release of a mapped key flips the lock once.
					LockOrUnlockPress(PTTContext.LOCK_TYPE_FROM_KEY);
					return true;
				}
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onLowMemory() {

		FileLogger.write("OS", "onLowMemory()", "WalkieTalkie onLowMemory");
		super.onLowMemory();
	}

	/** A launcher's login handed to the running main screen (singleTask) arrives here. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls see the launcher's extras. This path is
		// called with promptPermission set to false.
		setIntent(intent);
		String launcherID = intent.getStringExtra("UserId");
		if (launcherID != null && launcherID.length() > 0) {
			launcherLoginSucceeded = launcherStart(intent, false);
		}
	}

	@Override
	protected void onPause() {
		if (Logger.isInfoEnabled())
			Logger.info(getClass().getSimpleName(), "onPause");

		if (instance == null) {
			instance = this;
		}

		FileLogger.write("OS", "onPause()", "WalkieTalkie", "onPause", "begin");

		if (tutorialLockInfoPopup != null) {
			layoutMainBack.removeView(tutorialLockInfoPopup);
		}

		super.onPause();

		VideoPTTManager.getInstance().stop();

		FileLogger.write("OS", "onPause()", "WalkieTalkie", "onPause", "end");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 1 from checkAllPermission is handled. A single denial shows a toast.
		// Three seconds later the saved password is cleared, along with the id when ids are not
		// saved. Context info is cleared unless auto-login is on, status is saved, players stop,
		// and message 99999 exits the app.
		if (requestCode == 1) {
			int length = permissions.length;
			if (length > 0) {

				PermissionUtil.checkDeniedList(permissions, grantResults);

				boolean isDenied = false;
				for (int i = 0; i < length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						isDenied = true;
						break;
					}
				}

				if (isDenied) {
					showToast(R.string.err_permission_not_agree);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {

							SharedPreferences pref = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
							SharedPreferences.Editor edit = pref.edit();

							if (pref.getBoolean("tmp_LOAD_LOGIN_SAVE_CHECK", true) == false) {
								edit.putString("userId", "");
								edit.putString("tmp_userId", "");
							}
							edit.putString("tmp_userPasswd", "");
							edit.commit();

							if(PlayerService.requestIsAutoLogin == false) {
								PTTContextManager.getInstance().clearPTTContextInfoAll();
							}
							PTTContextManager.getInstance().saveLastConnectedStatusAll();

							PTTContextManager.getInstance().requestPlayerStopAll();

							handler.sendEmptyMessage(99999);

						}
					}, 3000);
				}
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (instance == null) {
			instance = this;
		}

		FileLogger.write("OS", "onResume()", "WalkieTalkie", "onResume", "begin");
		if (PlayerService.instance != null) {
			PlayerService.instance.fileLogWriteAppSettingInfo();
		}

		/* set music button receiver */
		try {
			MediaButtonReceiver.getInstance().unregisterMediaButtonEvent(this);
			MediaButtonReceiver.getInstance().registerMediaButtonEvent(this);
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "MediaButtonEventReceiver Exception", e);
		}

		setUIBluetoothButton();
		setUISpeakerButtonUpdate();

		if (PlayerService.instance != null)
			PlayerService.instance.updateChangeRingerMode();

		// The lock tutorial returns only while the current context's player is running.
		PTTContext context = PTTContextManager.getInstance().getCurrentPTTContext();
		if (context != null && context.playerIsStarted) {
			if (PlayerService.isShowTutorailLockInfo == true) {
				showTutorialLockInfo();
			}
		}

		/* cancel log write */
		if (PlayerService.instance != null && PlayerService.instance.serviceHandler != null)
			PlayerService.instance.serviceHandler.removeMessages(18);

		// Without server info and without a pending login button, launcher login, logout or
		// auto-login, the screen sends the user to login. Otherwise loginButtonRequested and
		// launcherLoginSucceeded are cleared here, so each covers only the first resume after it
		// was set.
		if (pttContext.getServerInfo() == null && loginButtonRequested == false && launcherLoginSucceeded == false && logoutRequested == false &&
				PlayerService.requestIsAutoLogin == false) {
			logoutRequested = false;
			goLoginActivity(true);
		} else {
			loginButtonRequested = false;
			launcherLoginSucceeded = false;
		}

		IconBadgeManager.updateIconBadgeCount(false, this, "");

		FileLogger.write("OS", "onResume()", "WalkieTalkie", "onResume", "end");
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (Logger.isInfoEnabled())
			Logger.info(getClass().getSimpleName(), "onStart");

		if (instance == null) {
			instance = this;
		}

		checkAllPermission();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (Logger.isInfoEnabled())
			Logger.info(getClass().getSimpleName(), "onStop");

		Logger.debug(getClass().getSimpleName(), "onStop curPttContext.getLockType()=" + pttContext.getLockType() + ", curPttContext.getLastLockKeyCode()=" + pttContext.getLastLockKeyCode() + ", PlayerService.pttButtonType=" + PlayerService.pttButtonType);
		if (pttContext.getLockType() == PTTContext.LOCK_TYPE_FROM_TOUCH) {
			UnLockPress(PTTContext.LOCK_TYPE_FROM_TOUCH);
		}
	}

	@Override
	public void onTrimMemory(int level) {

		switch (level) {
			case TRIM_MEMORY_COMPLETE: {
				FileLogger.write("OS", "onTrimMemory()", "WalkieTalkie TRIM_MEMORY_COMPLETE");
				break;
			}
			case TRIM_MEMORY_MODERATE: {
				FileLogger.write("OS", "onTrimMemory()", "WalkieTalkie TRIM_MEMORY_MODERATE");
				break;
			}
			case TRIM_MEMORY_BACKGROUND: {
				FileLogger.write("OS", "onTrimMemory()", "WalkieTalkie TRIM_MEMORY_BACKGROUND");
				break;
			}
			case TRIM_MEMORY_UI_HIDDEN: {
				FileLogger.write("OS", "onTrimMemory()", "WalkieTalkie TRIM_MEMORY_UI_HIDDEN");
				break;
			}
			case TRIM_MEMORY_RUNNING_CRITICAL: {
				FileLogger.write("OS", "onTrimMemory()", "WalkieTalkie TRIM_MEMORY_RUNNING_CRITICAL");
				break;
			}
			case TRIM_MEMORY_RUNNING_LOW: {
				FileLogger.write("OS", "onTrimMemory()", "WalkieTalkie TRIM_MEMORY_RUNNING_LOW");
				break;
			}
			case TRIM_MEMORY_RUNNING_MODERATE: {
				FileLogger.write("OS", "onTrimMemory()", "WalkieTalkie TRIM_MEMORY_RUNNING_MODERATE");
				break;
			}

		}
		super.onTrimMemory(level);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}


	/**
	 * Stores a global "isRead" flag and marks the current channel info as read, so
	 * showChannelNotification skips it.
	 */
	public void readNotification(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("isRead", true);
		edit.commit();
		if (pttContext.getChannelInfo() != null)
			pttContext.getChannelInfo().isRead = true;
	}

	@Override
	public void registerComponentCallbacks(ComponentCallbacks callback) {
		super.registerComponentCallbacks(callback);
	}

	public void requestLockReadyUI() {
		// Puts the PTT button back to its neutral image without changing whether it is enabled.
		btnLock.setImageResource(R.drawable.new_ptt_neutral);
	}

	@Override
	public void requestPermission(ArrayList<String> deniedPermissionList, int requestCode) {

		Log.d("WalkieTalkie", "requestPermission");
		super.requestPermission(deniedPermissionList, requestCode);
	}

	/**
	 * Stores the login request in PlayerService statics and starts a server search. A true result
	 * only means the search started; failures come back later as RESPONSE_FAIL in the handler.
	 * pttContext must be set before this is called.
	 */
	public boolean requestServerLogin(String userId, String userPwd, String userIP,
									  String userDomain, String userPort, boolean isSaveId, boolean isSavePW, boolean isAutoLogin) {

		Logger.debug(getClass().getSimpleName(), "requestServerLogin");
		boolean result = true;
		PlayerService.isRequestLogin = true;
		PlayerService.requestUserId = userId;
		PlayerService.requestUserPwdHashed = userPwd;
		PlayerService.requestUserIp = userIP;
		PlayerService.requestUserDomain = userDomain;
		PlayerService.requestUserPort = userPort;
		PlayerService.requestUserIdSaved = isSaveId;
		PlayerService.requestUserPwSaved = isSavePW;
		PlayerService.requestIsAutoLogin = isAutoLogin;

		/* auto login is only saved while the player is running */
		boolean saveAutoLogin;
		// Auto-login is persisted only while the player is running. A login started from a stopped
		// state saves false.
		if (pttContext != null && pttContext.playerIsStarted)
			saveAutoLogin = PlayerService.requestIsAutoLogin;
		else
			saveAutoLogin = false;
		// The password is saved as an empty string and saving the id is forced on. The hashed
		// password stays only in PlayerService.requestUserPwdHashed.
		PlayerService.saveRequestLoginInfo(this, PlayerService.requestUserId, "",
				PlayerService.requestUserIp, PlayerService.requestUserPort, true, PlayerService.requestUserPwSaved, saveAutoLogin);

		String fullDomain = "";
		String fullIp = "";

		boolean isIp = false;
		// An empty IP field counts as an IP, but then fullIp stays empty and the domain branch
		// below is used.
		if (PlayerService.requestUserIp.equals("") == false) {
			isIp = CommonUtil.isIPAddress(PlayerService.requestUserIp);
		} else {
			isIp = true;
		}

		if (PlayerService.requestUserDomain.equals("") == false) {
			fullDomain = PTTHttpClient.getURL(PlayerService.requestUserDomain, PlayerService.requestUserPort);
		} else {
			fullDomain = "";
		}

		if (PlayerService.requestUserIp.equals("") == false) {
			fullIp = PTTHttpClient.getURL(PlayerService.requestUserIp, PlayerService.requestUserPort);
		} else {
			fullIp = "";
		}

		if (fullIp.equals("") == false) {
			if (isIp == true) {
				pttContext.getPTTInfo().setFullIp(fullIp);
				pttContext.findServerUsingIP(5);
			} else {
				pttContext.getPTTInfo().setFullDoamin(fullIp);
				pttContext.findServerUsingDomain(5);
			}
		} else if (fullDomain.equals("") == false) {
			pttContext.getPTTInfo().setFullDoamin(fullDomain);
			pttContext.findServerUsingDomain(5);
		} else {
			result = false;
		}

		return result;
	}
	/**
	 * Writes one flag to the main preference file and commits it at once.
	 */
	public void saveBoolean(String key, boolean value) {
		SharedPreferences pref = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(key, value);
		edit.commit();
	}

	public void sendMessageToPlayerService(int msg, Object obj) {
		// Any failure, such as the service not running yet, is printed and the message is dropped.
		try {
			Message msgPlayer = Message.obtain(null, msg);
			msgPlayer.obj = obj;
			PlayerService.instance.serviceHandler.sendMessage(msgPlayer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Everything drawn comes from the activity's pttContext and the manager's context list.
	 */
	public void setUIAllRefresh(ServerInfoPacket serverInfoPacket, StmChannelConfig stmChannelConfig, ChannelInfoPacket channelInfoPacket) {
		Logger.debug(NewWalkieTalkie.class.getSimpleName(), "setUIAllRefresh curPttContext=" + pttContext);
		Logger.debug(NewWalkieTalkie.class.getSimpleName(), "setUIAllRefresh serverInfoPacket=" + serverInfoPacket);
		Logger.debug(NewWalkieTalkie.class.getSimpleName(), "setUIAllRefresh stmChannelConfig=" + stmChannelConfig);
		Logger.debug(NewWalkieTalkie.class.getSimpleName(), "setUIAllRefresh channelInfoPacket=" + channelInfoPacket);
		Logger.debug(NewWalkieTalkie.class.getSimpleName(), "setUIAllRefresh getPTTInfo=" + pttContext.getPTTInfo());

		setUIBadgeButton(true, true);
		setUIBluetoothButton();
		setUIDisplayAndButton(pttContext);
		setUIOptionButton();

		// Every context is drawn, so the current one updates the main PTT button and the other one
		// updates the dual indicator. Status 1104 matches neither locked status in
		// setUILockChannel, so the lock state comes from each player's own lock status.
		for (PTTContext curPttContext : PTTContextManager.getInstance().getPTTContextList()) {
			Logger.debug(NewWalkieTalkie.class.getSimpleName(), "setUIAllRefresh isEnableGroupCall=" + curPttContext.isEnableGroupCall());
			setUILockChannel(curPttContext, 1104,
					curPttContext.getLockerID(), curPttContext.getLockerName(), curPttContext.getLockerLocation());
		}

		setUIGroupListButtonUpdate();

		// When chat is off, the button is hidden, its badge is cleared, and all chat in the
		// current channel is marked read in the chat database. Rows are keyed by host:port and
		// channel id.
		if (pttContext != null && pttContext.isChatEnable()) {
			layoutChat.setEnabled(true);
			layoutChat.setVisibility(View.VISIBLE);
		} else {
			layoutChat.setEnabled(false);
			textChatBadge.setText("");
			layoutChat.setVisibility(View.INVISIBLE);

			String curChannelId = "";
			if (pttContext.getChannelInfo() != null) {
				curChannelId = pttContext.getChannelInfo().chId;
			}

			String curServerAddress = "";
			curServerAddress = getCurrentServerAddress(pttContext.getServerInfo(), curServerAddress);

			ChatDBHelper chatDbHelper = ChatDBHelper.getInstance(this, PlayerService.CHAT_DB_VERSION);
			chatDbHelper = ChatDBHelper.getInstance(this, PlayerService.CHAT_DB_VERSION);
			chatDbHelper.updateReadChatCurrentChannel(chatDbHelper.getReadableDatabase(), curServerAddress, curChannelId);
		}

		// History is available only for recordable channels.
		if (pttContext != null && pttContext.getChannelInfo() != null && pttContext.getChannelInfo().isRecordable) {
			layoutHistory.setEnabled(true);
			layoutHistory.setVisibility(View.VISIBLE);
		} else {
			layoutHistory.setEnabled(false);
			layoutHistory.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Chat: the total over all channels is stored in PlayerService.chatBadge, but the badge shows
	 * only the current channel's count. PTT: the count is recomputed only when server and channel
	 * are known; otherwise the previous static value is shown.
	 */
	public void setUIBadgeButton(boolean isUpdateChatIcon, boolean isUpdatePttIcon) {
		Logger.debug(getClass().getSimpleName(), "setUIBadgeButton PlayerService.chatBadge=" + PlayerService.chatBadge +
				", PlayerService.pttBadge=" + PlayerService.pttBadge);
		Logger.debug(getClass().getSimpleName(), "setUIBadgeButton curPttContext.getServerInfo=" + pttContext.getServerInfo() +
				", curPttContext.getChannelInfo=" + pttContext.getChannelInfo());
		if (isUpdateChatIcon) {
			int chatCurChCount = 0;
			if (pttContext.getServerInfo() != null && pttContext.getChannelInfo() != null) {
				ChatDBHelper rmChatDBHelper = ChatDBHelper.getInstance(this, PlayerService.CHAT_DB_VERSION);
				PlayerService.chatBadge = rmChatDBHelper.getBadgeCountOnAllChannel(rmChatDBHelper.getReadableDatabase());

				String curServerAddress = "";
				curServerAddress = getCurrentServerAddress(pttContext.getServerInfo(), curServerAddress);
				String chatCurChId = pttContext.getChannelInfo().chId;//채팅 현재 채널 Id
				chatCurChCount = rmChatDBHelper.getBadgeCountOnCurrentChannel(rmChatDBHelper.getReadableDatabase(), curServerAddress, chatCurChId);

				// Totals above 99 are stored as 100.
				if (PlayerService.chatBadge > 99) {
					PlayerService.chatBadge = 100;
				}
			}
			String chatPlus = "";
			// Counts of 100 or more show as "99+", so 150 unread becomes "99+". A count of 0 hides
			// the badge and shows the plain icon.
			if (chatCurChCount >= 100) {
				chatPlus = "+";
				chatCurChCount = 99;
			}
			if (chatCurChCount == 0) {
				textChatBadge.setText("");
				textChatBadge.setVisibility(View.INVISIBLE);
				ivChat.setVisibility(View.VISIBLE);
			} else {
				textChatBadge.setText(Integer.toString(chatCurChCount) + chatPlus);
				textChatBadge.setVisibility(View.VISIBLE);
				ivChat.setVisibility(View.INVISIBLE);
			}
		}

		if (isUpdatePttIcon) {
			if (pttContext.getServerInfo() != null && pttContext.getChannelInfo() != null) {
				PTTDBHelper rmPttDBHelper = PTTDBHelper.getInstance(this, PlayerService.PTT_DB_VERSION);
				String curServerAddress = getCurrentServerAddress(pttContext.getServerInfo(), "");
				String curChId = pttContext.getChannelInfo().chId;//채널 현재 채널 Id
				PlayerService.pttBadge = rmPttDBHelper.getBadgeCountOnCurrentChannel(rmPttDBHelper.getReadableDatabase(),
						curServerAddress, curChId, pttContext.getServerInfo().serverId);
			}
			int pttCurChCount = PlayerService.pttBadge;
			String pttPlus = "";
			// The PTT badge uses the same display cap as chat.
			if (pttCurChCount >= 100) {// shown as 99+
				pttPlus = "+";
				pttCurChCount = 99;
			}
			if (PlayerService.pttBadge == 0) {
				textPttBadge.setText("");
				textPttBadge.setVisibility(View.INVISIBLE);
				ivHistory.setVisibility(View.VISIBLE);
			} else {
				textPttBadge.setText(Integer.toString(pttCurChCount) + pttPlus);
				textPttBadge.setVisibility(View.VISIBLE);
				ivHistory.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void setUIBluetoothButton() {

		if (PTTBluetoothManager.getInstance().isConnectedBluetooth()) {
			btnBluetooth.setBackgroundResource(R.drawable.new_bluetooth_on);
		} else {
			btnBluetooth.setBackgroundResource(R.drawable.new_bluetooth_off);
		}
		btnBluetooth.setEnabled(true);
	}

	/**
	 * Repeated calls only assign the same listener again. The right dual indicator starts disabled
	 * until setUILockChannel draws the other context.
	 */
	public void setUIControlInit() {
		Logger.debug(getClass().getSimpleName(), "setUIControlInit - curPttContext=" + pttContext);

		setUIGroupListButtonUpdate();
		setUIGroupConnectButtonUpdate();
		setUISeekkBarUpdate();
		setUISpeakerButtonUpdate();

		imgDualRight.setEnabled(false);
		updateDualChannelButtons();

		btnSetting.setOnClickListener(this);
		btnDisconnect.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		btnVideoPtt.setOnClickListener(this);
		btnDualChangeChannel.setOnClickListener(this);
		btnSpeaker.setOnClickListener(this);
		btnBluetooth.setOnClickListener(this);
		layoutChannelList.setOnClickListener(this);
		layoutMemberList.setOnClickListener(this);
		layoutOptions.setOnClickListener(this);
		layoutHistory.setOnClickListener(this);
		layoutChat.setOnClickListener(this);

		imgDualLeft.setOnClickListener(this);

	}

	/**
	 * Draws the user, server and channel names and the channel flags for the given context. While
	 * a group channel is connected, the channel name is replaced by the group title.
	 */
	public void setUIDisplayAndButton(PTTContext curPTTContext) {
		String pttName = "";
		String serverName = "";
		String channelName = "";
		String strTot = "";
		String channelNo = "";
		int backImg;
		int jogImg;

		pttName = curPTTContext.getUserName();

		ServerInfoPacket curServerInfoPacket = curPTTContext.getServerInfo();
		ChannelInfoPacket curChannelInfoPacket = null;

		String defaultServerName = "";
		serverName = changeServerNameByCurLang(curServerInfoPacket, defaultServerName);
		channelName = PlayerService.getChannelNameString(this, curPTTContext);
		if (curPTTContext.getGroupChannel().isGroupChannelConnected()) {
			channelName = getString(R.string.group_title, pttContext.getGroupChannel().getGroupChannelUserName());
		}

		setUIPeopleCount(curPTTContext);

		// The channel number falls back to chId when chNo is empty. The talk-time text is set only
		// for tot > 0.
		if (curPTTContext.getChannelInfo() != null) {
			int tot = curPTTContext.getChannelInfo().tot;
			if (tot > 0)
				strTot = String.valueOf(tot);
			curChannelInfoPacket = curPTTContext.getChannelInfo();
			if (curChannelInfoPacket != null && curChannelInfoPacket.chNo != null &&
					curChannelInfoPacket.chNo.length() > 0) {
				channelNo = curChannelInfoPacket.chNo;
			} else {
				channelNo = curChannelInfoPacket.chId;
			}
		}

		myName.setText(pttName);
		textChannelName.setText(channelName);
		textCh.setText(channelNo);
		textTot.setText(strTot);

		backImg = R.drawable.new_atob_selector;
		jogImg = R.drawable.dual_icon_a;
		// Only the "B" context gets the B icons; any other id gets the A icons.
		if ("A".equals(curPTTContext.ctxId) == false && "B".equals(curPTTContext.ctxId) == true)
		{
			jogImg = R.drawable.dual_icon_b;
			backImg = R.drawable.new_btoa_selector;
		}

		imgDualIcon.setImageResource(jogImg);
		imgCh.setImageResource(R.drawable.ch);
		imgPeopleCount.setImageResource(R.drawable.participant);
		imgPrivate.setImageResource(R.drawable.private_icon);
		imgRecord.setImageResource(R.drawable.record_icon);
		imgTot.setImageResource(R.drawable.tot_icon);

		btnDualChangeChannel.setImageResource(backImg);

		imgAudioQualityWb.setImageResource(R.drawable.audio_quality_wb_icon);

		// The flag icons change only when channel info exists. Without a channel, they keep their
		// previous visibility.
		if (curPTTContext.getChannelInfo() != null) {
			if (curPTTContext.getChannelInfo().isRecordable) {
				imgRecord.setVisibility(View.VISIBLE);
			} else {
				imgRecord.setVisibility(View.INVISIBLE);
			}

			if (curPTTContext.getChannelInfo().isPrivate) {
				imgPrivate.setVisibility(View.VISIBLE);
			} else {
				imgPrivate.setVisibility(View.INVISIBLE);
			}

			if (curPTTContext.getChannelInfo().isEncrypted) {
				imgSecurity.setVisibility(View.VISIBLE);
			} else {
				imgSecurity.setVisibility(View.INVISIBLE);
			}

			if (curPTTContext.getChannelInfo().chAudioQuality != null &&
					"high".equalsIgnoreCase(curPTTContext.getChannelInfo().chAudioQuality)) {
				imgAudioQualityWb.setVisibility(View.VISIBLE);
			} else {
				imgAudioQualityWb.setVisibility(View.GONE);
			}
			if (strTot.isEmpty() == false) {
				imgTot.setVisibility(View.VISIBLE);
			} else {
				imgTot.setVisibility(View.INVISIBLE);
			}
		}

		// The location icon needs a non-empty LocationUpdate, and its color follows GPS on or off.
		// It is visible only when GPS is not "disable" and LocationUpdate parses as true.
		// Boolean.valueOf accepts only "true", ignoring case, so "yes" hides it.
		if (curPTTContext.getStmConfig() != null && curPTTContext.getStmConfig().provisionInfoPacket != null &&
				curPTTContext.getStmConfig().provisionInfoPacket.LocationUpdate.length() > 0) {
			if (PlayerService.isGpsOn) {
				imgLocation.setImageResource(R.drawable.location_icon);
			} else {
				imgLocation.setImageResource(R.drawable.location_icon_disable);
			}

			if ("disable".equalsIgnoreCase(curPTTContext.getStmConfig().provisionInfoPacket.GPS) == false &&
					Boolean.valueOf(curPTTContext.getStmConfig().provisionInfoPacket.LocationUpdate)) {
				imgLocation.setVisibility(View.VISIBLE);
			} else {
				imgLocation.setVisibility(View.INVISIBLE);
			}
		} else {
			imgLocation.setVisibility(View.INVISIBLE);
		}

		// The button is enabled whether or not the player runs, which undoes the disable set in
		// onClick. Only the image shows the connection state.
		if (curPTTContext.playerIsStarted) {
			btnDisconnect.setEnabled(true);
			btnDisconnect.setImageResource(R.drawable.new_connect_selector);
		} else {
			btnDisconnect.setEnabled(true);
			btnDisconnect.setImageResource(R.drawable.new_disconnet_selector);
		}
		btnVideoPtt.setVisibility(VideoPTTManager.getInstance().isSupportedVideoPTT() ? View.VISIBLE : View.GONE);

		updateDualChannelButtons();
	}

	public void setUIGroupConnectButtonUpdate() {
		// Leaving the group is allowed only while a group channel is connected and the lock status
		// is 1705.
		if (pttContext != null && pttContext.getGroupChannel() != null) {
			int curLockStatus = pttContext.getCurrentLockStatus();

			if (pttContext.getGroupChannel().isGroupChannelConnected() &&
					curLockStatus == 1705) {
				imgDualLeft.setEnabled(true);
			} else {
				imgDualLeft.setEnabled(false);
			}
		}
	}

	public void setUIGroupListButtonUpdate() {
		// The member list button is disabled during any of the listed lock statuses, even when
		// group call is enabled.
		boolean isEnabled = pttContext.isEnableGroupCall();
		if (isEnabled == true) {
			int curLockStatus = pttContext.getCurrentLockStatus();
			if (curLockStatus == 1706 ||
					curLockStatus == 1708 ||
					curLockStatus == 1701 ||
					curLockStatus == 1703) {
				isEnabled = false;
			}
		}
		layoutMemberList.setEnabled(isEnabled);
	}

	/**
	 * A status argument of 1122 (normal channel) or 1127 (group channel) counts as locked.
	 * Otherwise the lock state comes from the player's current lock status, and only when a player
	 * controller exists. A stopped player is never locked.
	 */
	public void setUILockChannel(PTTContext curPttContext, int status, String lockerId, String lockerName, String lockerLocationString) {
		boolean lockStatus = false;

		int curLockStatus = curPttContext.getCurrentLockStatus();
		if (curPttContext.playerIsStarted == true) {
			if (curPttContext.getGroupChannel().isGroupChannelConnected() == true) {
				if (1127 == status ||
						curPttContext.player != null && curPttContext.player.getController() != null &&
								(1707 == curLockStatus || 1708 == curLockStatus)) {
					lockStatus = true;
				} else {
					lockStatus = false;
				}
			} else {
				if (1122 == status ||
						curPttContext.player != null && curPttContext.player.getController() != null &&
								(1702 == curLockStatus || 1703 == curLockStatus)) {
					lockStatus = true;
				} else {
					lockStatus = false;
				}
			}
		} else {
			lockStatus = false;
		}

		String location = lockerLocationString;
		// The main PTT button reflects only the context on screen. Any other context updates the
		// right dual indicator instead.
		if (curPttContext.ctxId.equals(this.pttContext.ctxId)) {
			if (curPttContext.playerIsStarted) {

				if (lockStatus) {

					// Our own lock shows the calling image and no name. Another user's lock shows
					// their name and location and disables the button. The exception is a channel
					// leader in emergency-lock mode outside a group, who gets the interrupt image
					// and keeps the button enabled.
					if (lockerId.equals(curPttContext.getServerInfo().userId)) {

						textLockerName.setText("");
						btnLock.setImageResource(R.drawable.new_ptt_calling);
					} else {

						textLockerName.setEnabled(true);
						if (pttContext.getChannelInfo().leader.equalsIgnoreCase("yes")
								&& PlayerService.emergencyLockFlag
								&& !curPttContext.getGroupChannel().isGroupChannelConnected()) {
							btnLock.setImageResource(R.drawable.new_ptt_interrupt);
						} else {
							btnLock.setEnabled(false);
							btnLock.setImageResource(R.drawable.new_ptt_another);
						}

						textLockerName.setText(lockerName);

						if (location == null || location.equals("") || location.length() == 0) {
							textLocation.setText("");
						} else {
							/* location is "latitude|longitude" */
							String[] arrayLoc = location.split("\\|");
							String latitude = arrayLoc[0];
							String longitude = arrayLoc[1];

							String dresString = "<u>" + (int) Double.parseDouble(latitude) + "N " + (int) Double.parseDouble(longitude) + "E" + "</u>";

							textLocation.setText(Html.fromHtml(dresString));
						}

						// When the call function is supported and locked, the button is disabled
						// even in the interrupt case.
						if (pttContext.isCallFunctionSupproted() && pttContext.isCallFunctionLocked()) {
							btnLock.setEnabled(false);
						}
					}
				} else {
					btnLock.setImageResource(R.drawable.new_ptt_neutral);
					textLockerName.setText("");
					textLocation.setText("");
					btnLock.setEnabled(true);
				}
			} else {
				btnLock.setImageResource(R.drawable.new_ptt_disconnected);
				btnLock.setEnabled(false);
				textLockerName.setText("");
				textLocation.setText("");
			}
		} else {
			Logger.debug(NewWalkieTalkie.class.getSimpleName(), "setUILockChannel pttContext.ctxId=" + curPttContext.ctxId + ", curPttContext.ctxId=" + pttContext.ctxId);
			int backgroundRsc;
			int backgroundPressedRsc;
			// The A context uses the A indicator images; any other id uses the B images.
			if ("A".equals(curPttContext.ctxId) == true) {
				backgroundRsc = R.drawable.new_dual_a_selector;
				backgroundPressedRsc = R.drawable.new_dual_a_animation;
			} else {
				backgroundRsc = R.drawable.new_dual_b_selector;
				backgroundPressedRsc = R.drawable.new_dual_b_animation;
			}

			if (curPttContext.playerIsStarted) {
				if (lockStatus) {
					imgDualRight.setBackgroundResource(backgroundPressedRsc);
					// The animation drawable set as background is started so the indicator
					// animates while the other channel is locked.
					AnimationDrawable animationDrawable = (AnimationDrawable) imgDualRight.getBackground();
					animationDrawable.start();
				} else {
					imgDualRight.setBackgroundResource(backgroundRsc);
				}
				imgDualRight.setEnabled(true);
			} else {
				imgDualRight.setBackgroundResource(backgroundRsc);
				imgDualRight.setEnabled(false);

			}
		}
	}

	public void setUIOptionButton(){
		Logger.debug(logTag, "setUIOptionButton begin");
		// The options button shows only when the company property "option.ptt.optionLinkUrl" has a
		// value.
		if(pttContext != null && layoutOptions != null) {
			Logger.debug(logTag, "setUIOptionButton progress");
			String mUrl = pttContext.getCompanyPropertyString("option.ptt.optionLinkUrl", "");
			if (mUrl.equals("")) {
				layoutOptions.setVisibility(View.INVISIBLE);
			} else
				layoutOptions.setVisibility(View.VISIBLE);

		}
		Logger.debug(logTag, "setUIOptionButton end");
	}

	public void setUIPeopleCount(PTTContext curPttContext) {
		// Shows the connected member count, or empty text when there is no context.
		String peopleCount = "";
		if (curPttContext != null) {
			peopleCount = String.valueOf(curPttContext.getMemberInfoList().getConnectedMemberCount());
		}
		textPeopleCount.setText(peopleCount);
	}

	public void setUISeekkBarUpdate() {
		Logger.debug(getClass().getSimpleName(), "setUISeekkBarUpdate");
		int audioMaxVolume = PTTAudioManager.getInstance().getStreamMaxVolume();
		int audioVolume = PTTAudioManager.getInstance().getStreamVolume();
		Logger.debug(getClass().getSimpleName(), "setUISeekkBarUpdate audioMaxVolume=" + audioMaxVolume + ", audioVolume=" + audioVolume);
		// The bar has ten steps per volume level. With a maximum of 15 and a volume of 7, max
		// becomes 150 and progress 70. The bar is usable only in normal ringer mode, so silent and
		// vibrate modes block both drags and volume keys.
		seekBarVolume.setMax(audioMaxVolume * 10);
		seekBarVolume.setProgress(audioVolume * 10);
		if (PTTAudioManager.getInstance().isRingerModeNormal() == true) {
			seekBarVolume.setEnabled(true);
		} else {
			seekBarVolume.setEnabled(false);
		}
	}

	public void setUISpeakerButtonUpdate() {
		Logger.debug(getClass().getSimpleName(), "setUISpeakerButtonUpdate PTTAudioManager.getInstance().isBluetoothScoOn() : "
				+ PTTAudioManager.getInstance().isBluetoothScoOn() + ", audioManager.isSpeakerphoneOn()=" + audioManager.isSpeakerphoneOn() + ", PlayerService.isSpeakerOn=" + PlayerService.isSpeakerOn);
		// Speaker output shows the speaker icon. Earphone, Bluetooth or both show the headphone
		// icon. Any other state shows the phone icon.
		wtConst.AUDIO_STATE state = PTTAudioManager.getInstance().PTTAudioState();

		if (state.equals(wtConst.AUDIO_STATE.speaker)) {
			btnSpeaker.setImageResource(R.drawable.new_speaker_selector);
		} else if (state.equals(wtConst.AUDIO_STATE.earphone) || state.equals(wtConst.AUDIO_STATE.bluetooth) || state.equals(wtConst.AUDIO_STATE.bluetoothAndEarphone)) {
			btnSpeaker.setImageResource(R.drawable.new_headphone_selector);

		} else {
			btnSpeaker.setImageResource(R.drawable.new_phone_selector);
		}
	}

	public void setVolumeUI() {
		// After a possible ringer-mode change, the current stream volume is applied again and the
		// bar is redrawn. The settings observer and the Bluetooth messages call this.
		Log.d(logTag, "setVolumeUI");
		setUISpeakerButtonUpdate();
		PTTAudioManager.getInstance().setRingerModeChanged();
		PTTAudioManager.getInstance().setAudioVolume(PTTAudioManager.getInstance().getStreamVolume());
		setUISeekkBarUpdate();
	}

	public void showGoogleMapActivity(String lockerName, String location) {
		// Without Google Play services a toast is shown instead. The map receives the raw
		// "lat|lon" string together with the locker name.
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (ConnectionResult.SUCCESS != result)
			showToast(R.string.alert_not_google_map_service);
		else {
			Bundle data = new Bundle();
			data.putString("POPUP_LOCKER_NAME", lockerName);
			data.putString("POPUP_LOCKER_LOCATION", location);
			Intent intent = new Intent(this, MapActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra(wtConst.BUNDLE, data);
			startActivity(intent);
		}
	}

	public void showProgress() {
		showProgress(this);
	}

	/**
	 * Any open dialog is dismissed first, so only one exists. Back cancels it, a touch outside
	 * does not, and cancelling does nothing further.
	 */
	public void showProgress(Context context) {
		try {
			hideProgress();

			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Connecting...");
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			progressDialog.show();
		} catch (Exception e) {
			Logger.error(getClass().getSimpleName(), "showProgress contex : " + context, e);
		}
	}

	/**
	 * All toast variants are shown centred; the forms without a duration use LENGTH_SHORT.
	 */
	public void showToast(int resID) {
		String message = getString(resID);
		showToast(message);
	}

	public void showToast(int resID, int duration) {
		String message = getString(resID);
		showToast(message, duration);
	}

	public void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void showToast(String msg, int duration) {
		Toast toast = Toast.makeText(this, msg, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void startWalkieTalkie() {
		/* setViewSetting */
		setUIControlInit();
		setUIAllRefresh(pttContext.getServerInfo(), pttContext.getStmConfig(), pttContext.getChannelInfo());
	}

	/**
	 * Starts video PTT over this screen, as announcer or as player, in views made once per screen;
	 * VideoPTTManager shows them on start and hides them again on stop.
	 */
	public boolean startVideoPTT(PTTContext context, boolean isAnnouncer) {
		// The overlay is built on the first call, laid over the whole screen with addContentView,
		// and kept hidden. Later calls reuse it. The return value is VideoPTTManager's start
		// result.
		if (layoutVideo == null) {
			layoutVideo = new FrameLayout(this);
			videoView = new SurfaceViewRenderer(this);
			textVideoStats = new TextView(this);
			layoutVideo.addView(videoView);
			layoutVideo.addView(textVideoStats);
			layoutVideo.setVisibility(View.GONE);
			addContentView(layoutVideo, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return VideoPTTManager.getInstance().start(context, isAnnouncer, layoutVideo, videoView);
	}

	/** The video control can start only while no video is connected. */
	@Override
	public void onConnectionStateChagned(final int connectionState) {
		// The callback is posted to the UI thread before the button is touched.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btnVideoPtt.setEnabled(connectionState == VideoPTTManager.CONNECTION_STATE.disconnected);
			}
		});
	}

	/** Video statistics (polled in debug mode only) show over the video. */
	@Override
	public void onStatsUpdatedData(final String statsData) {
		// Posted to the UI thread. Statistics arriving before the first video start are ignored
		// because textVideoStats is still null.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (textVideoStats != null) {
					textVideoStats.setText(statsUpdateParser(statsData));
				}
			}
		});
	}

	public String statsUpdateParser(String response) {
		String result = "";

		StringBuffer sb = new StringBuffer();
		try {
			JSONObject reponseJSON = new JSONObject(response);

			// Every field is read before anything is appended. A missing required key therefore
			// returns an empty string rather than a partial report.
			String sessionID = reponseJSON.get("SessionID").toString();
			// The active chat's announcer flag picks between send and receive statistics. On the
			// receiving side only the first entry of recvStats is read.
			boolean isSender = VideoPTTManager.getInstance().getActiveVideoPTTChat(pttContext).isAnnouncer;

			if (isSender) {
				JSONObject sendStats = new JSONObject(reponseJSON.get("sendStats").toString());
				String videoFrameWidthSent = sendStats.get("VideoFrameWidthSent").toString();
				String videoFrameHeightSent = sendStats.get("VideoFrameHeightSent").toString();
				String videoFrameRateSent = sendStats.get("VideoFrameRateSent").toString();
				String videoBandwidthSent = "";
				// The bandwidth keys are optional. When missing, their value is empty but the line
				// still ends in "kbps".
				if (sendStats.opt("VideoBandwidthSent") != null)
					videoBandwidthSent = sendStats.get("VideoBandwidthSent").toString();
				String availableSendBandWidth = sendStats.get("AvailableSendBandWidth").toString();

				sb.append("SessionID : " + sessionID + "\n");
				sb.append("VideoFrameWidthSent : " + videoFrameWidthSent + "\n");
				sb.append("VideoFrameHeightSent : " + videoFrameHeightSent + "\n");
				sb.append("VideoFrameRateSent : " + videoFrameRateSent + "\n");
				sb.append("VideoBandwidthSent : " + videoBandwidthSent + "kbps\n");
				sb.append("AvailableSendBandWidth : " + availableSendBandWidth + "\n");
			} else {
				JSONArray recvStats = (JSONArray) reponseJSON.get("recvStats");
				JSONObject recvStats1 = new JSONObject(recvStats.get(0).toString());

				String connectionID = recvStats1.get("ConnectionID").toString();
				String videoFrameWidthReceived = recvStats1.get("VideoFrameWidthReceived").toString();
				String videoFrameHeightReceived = recvStats1.get("VideoFrameHeightReceived").toString();
				String videoFrameRateReceived = recvStats1.get("VideoFrameRateReceived").toString();
				String googAvailableReceiveBandwidth = recvStats1.get("googAvailableReceiveBandwidth").toString();
				String videoBandwidthReceived = "";
				if (recvStats1.opt("VideoBandwidthReceived") != null)
					videoBandwidthReceived = recvStats1.get("VideoBandwidthReceived").toString();

				sb.append("SessionID : " + sessionID + "\n");
				sb.append("ConnectionID : " + connectionID + "\n");
				sb.append("VideoFrameWidthReceived : " + videoFrameWidthReceived + "\n");
				sb.append("VideoFrameHeightReceived : " + videoFrameHeightReceived + "\n");
				sb.append("VideoFrameRateReceived : " + videoFrameRateReceived + "\n");
				sb.append("googAvailableReceiveBandwidth : " + googAvailableReceiveBandwidth + "\n");
				sb.append("VideoBandwidthReceived : " + videoBandwidthReceived + "kbps\n");
			}

		} catch (Exception e) {
		}

		result = sb.toString();
		return result;
	}

	@Override
	public void unregisterComponentCallbacks(ComponentCallbacks callback) {
		super.unregisterComponentCallbacks(callback);
	}

	/**
	 * CommonPopup type 11 is the update prompt. Cancelling it during a mandatory upgrade either
	 * reopens it or exits, depending on whether data came back.
	 */
	public void updatePopupCreate() {
		Bundle data = new Bundle();
		data.putInt(wtConst.POPUP_TYPE, 11);
		NewWalkieTalkie.startActivityForResult(this, CommonPopup.class, data, REQUEST_UPDATE_EXIT);
	}

	/**
	 * Observes system settings changes to refresh the volume UI.
	 */
	public class SettingsContentObserver extends ContentObserver {
		public SettingsContentObserver(Handler handler) {
			super(handler);

		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.d(logTag, "SettingsContentObserver onChange");
			setVolumeUI();
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);
			Log.d(logTag, "selfChange : " + selfChange + ", uri : " + uri.toString());
		}
	}

	/**
	 * Connecting redraws the screen from the current context. Disconnecting only logs and leaves
	 * serviceBound as it was.
	 */
	private ServiceConnection playerServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			if (Logger.isInfoEnabled()) {
				Logger.info(wtConst.TAGS, "ServiceConnection onServiceConnected"
						+ " - className = "
						+ className.toString()
						+ " iservice = "
						+ iservice);
			}

			if (pttContext != null) {
				setUIAllRefresh(pttContext.getServerInfo(), pttContext.getStmConfig(), pttContext.getChannelInfo());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (Logger.isInfoEnabled())
				Logger.info(wtConst.TAGS, "ServiceConnection onServiceDisconnected"
						+ " - className = " + className.toString());
		}
	};

	/**
	 * Only logs the messages it receives.
	 */
	Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			Logger.debug(NewWalkieTalkie.class.getSimpleName(), "timerHandler msg=" + msg);
		}
	};

	/**
	 * Created with the activity on the main looper and handed to PTTContextManager in onCreate.
	 * Every case runs on the UI thread.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				// arg1 tells which request failed and arg2 carries the HTTP status. Every failure
				// ends in performLogout.
				case PTTHttpClient.RESPONSE_FAIL: {// RESPONSE_FAIL
					Logger.debug(NewWalkieTalkie.class.getSimpleName(), "RESPONSE_FAIL");

					switch (msg.arg1) {
						case PTTHttpClient.RESPONSE_CHANNEL_INFO:
						case PTTHttpClient.RESPONSE_CHANNEL_INFO_AUTH:
							// For channel info, only status 401 leads to parsing the error body,
							// where E00004 shows the auth-failure text. Every other status shows
							// the connection error.
							if (msg.arg2 == 404 || msg.arg2 != 401) {
								showToast(R.string.server_connect_error);
							} else {
								ErrorInfo errorInfo = PTTParserManager.getInstance().parserErrorInfo((String) msg.obj);
								if (errorInfo != null && "E00004".equals(errorInfo.code)) {
									showToast(R.string.err_auth_fail);
								} else {
									showToast(R.string.server_connect_error);
								}
							}
							break;

						case PTTHttpClient.RESPONSE_SERVER_NAME:
							// For the server-name lookup, status 0 or 404 means the server was not
							// found; any other status is a connection error.
							if (msg.arg2 != 0 && msg.arg2 != 404) {
								showToast(R.string.server_connect_error);
							} else {
								showToast(R.string.err_not_find_server);
							}
							break;

						default:
							break;
					}
					performLogout();
					break;
				}

				case PTTHttpClient.RESPONSE_CHANNEL_INFO: {// RESPONSE_CHANNEL_INFO
					Logger.debug(NewWalkieTalkie.class.getSimpleName(), "handler - RESPONSE_CHANNEL_INFO");
					try {
						// Each channel-info response checks for an upgrade and refreshes both
						// logos before drawing. A missing config throws and is only logged.
						checkApplicationUpgrade(pttContext.getStmConfig());
						downloadLogoImage(pttContext.getStmConfig());
						downloadAppLogoImage(pttContext.getStmConfig());

						if (pttContext != null && pttContext.getStmConfig() != null &&
								pttContext.getStmConfig().profileInfoPacket != null) {
							String optionMultiChannelMode = pttContext.getStmConfig().profileInfoPacket.getPropertyString("option.ptt.multiChannel.enable");
							// A missing or "false" multi-channel property clears the flag. Any
							// other value leaves it as it was, and the result is saved as
							// SHARE_DUAL_CHANNEL.
							if (optionMultiChannelMode == null || optionMultiChannelMode.equals("false")) {
								PlayerService.multiChannelFlag = false;
							}

							saveBoolean("SHARE_DUAL_CHANNEL", PlayerService.multiChannelFlag);
						}

						if (pttContext.getStmConfig().channelInfoList.size() == 0) {
							Toast toast2 = Toast.makeText(NewWalkieTalkie.this, getString(R.string.alert_not_found_channel), Toast.LENGTH_SHORT);
							toast2.setGravity(Gravity.CENTER, 0, 0);
							toast2.show();
						}
						setUIAllRefresh(pttContext.getServerInfo(), pttContext.getStmConfig(), pttContext.getChannelInfo());
					} catch (Exception e) {
						Logger.error(NewWalkieTalkie.class.getSimpleName(), "handler - RESPONSE_CHANNEL_INFO Exception", e);
					}
					break;
				}

				// Cases 4, 5 and 6 only log.
				case 4:
					Logger.debug(NewWalkieTalkie.class.getSimpleName(), "handler - RESPONSE_OTP");
					break;

				case 5:
					Logger.debug(NewWalkieTalkie.class.getSimpleName(), "handler - RESPONSE_SERVER_NAME");
					try {
						Logger.debug(NewWalkieTalkie.class.getSimpleName(), "handler - RESPONSE_SERVER_NAME");
					} catch (Exception e) {
						Logger.error(NewWalkieTalkie.class.getSimpleName(), "handler - RESPONSE_SERVER_NAME Exception", e);
					}
					break;

				case 6:
					Logger.debug(NewWalkieTalkie.class.getSimpleName(), "handler - RESPONSE_OTPURL");
					break;

				case 16: {// remaining talk time
					int totCounting;
					if (pttContext.getGroupChannel().isGroupChannelConnected()) {
						totCounting = pttContext.groupTotCounting;
					} else {
						totCounting = pttContext.playerTotCounting;
					}
					// Remaining talk time is tot minus the time counted so far, never below zero.
					// With tot 60 and a count of 45 it shows 15; a count of 70 shows 0. A group
					// channel uses its own counter.
					if (totCounting <= pttContext.getChannelInfo().tot) {
						textTot.setText(Integer.toString(pttContext.getChannelInfo().tot - totCounting));
					} else {
						textTot.setText(Integer.toString(0));
					}
					break;
				}

				case 102: {// BT_DEVICE_SCO_STATE
					Logger.debug(NewWalkieTalkie.class.getSimpleName(), "BT_DEVICE_SCO_STATE PlayerService.isSpeakerOn : " + PlayerService.isSpeakerOn + " audioManager.isSpeakerphoneOn() : " + audioManager.isSpeakerphoneOn() + " PTTAudioManager.getInstance().isBluetoothScoOn() : " + PTTAudioManager.getInstance().isBluetoothScoOn());
					setVolumeUI();
					setUIBluetoothButton();
					break;
				}

				case 103: {// BT_DEVICE_AUDIO_STATE
					// On API 14 and up the state extra is read, but nothing changes on screen.
					if (Build.VERSION.SDK_INT >= 14) {
						Logger.debug(wtConst.TAGS, "BT_DEVICE_AUDIO_STATE");
						msg.getData().getInt("android.bluetooth.profile.extra.STATE");
					}
					break;
				}

				case 105: {// BT_DEVICE_DISCONNECT
					Logger.debug(NewWalkieTalkie.class.getSimpleName(), "BT_DEVICE_DISCONNECT");
					setVolumeUI();
					setUIBluetoothButton();
					break;
				}

				case 110: {// BT_DEVICE_CONNECT
					Logger.debug(NewWalkieTalkie.class.getSimpleName(), "BT_DEVICE_CONNECT");
					setUIBluetoothButton();
					// When the speaker is off, a new Bluetooth device takes over the audio through
					// SCO, unless a phone call is active.
					if (NewWalkieTalkie.instance != null && !audioManager.isSpeakerphoneOn()) {
						PTTAudioManager.getInstance().saveSpeakerState(false);
						if (PTTAudioManager.getInstance().isCalling() == false && PTTBTHeadsetManager.getInstance().isHeadsetConnected(NewWalkieTalkie.instance) == true) {
							PTTBTHeadsetManager.getInstance().startBluetoothSCO(PTTAudioManager.getInstance().getAudioManager(), NewWalkieTalkie.instance);
						}
						PTTAudioManager.getInstance().setSpeakerphoneOn(false);
						PTTContextManager.getInstance().setPlayerSpeakerPhoneAll(false);
					}
					break;
				}

				case 204: {// SETTINGS_LANGUAGE
					Logger.debug(wtConst.TAGS, "wtConst.SETTINGS_LANGUAGE");
					// The language is applied again, and the ticker and channel name are redrawn
					// in it.
					PlayerService.changeLanguage(PlayerService.lang, NewWalkieTalkie.instance);
					sendMessageToPlayerService(PlayerService.MSG_NOTI_NOTICKER,
							NewWalkieTalkie.changeServerNameByCurLang() + " - " + NewWalkieTalkie.changeChannelNameByCurLang());

					String channelName = NewWalkieTalkie.changeChannelNameByCurLang();
					if (pttContext.getGroupChannel().isGroupChannelConnected()) {
						channelName = getString(R.string.group_title, pttContext.getGroupChannel().getGroupChannelUserName());
					}
					textChannelName.setText(channelName);
					break;
				}

				case 500: {// CHAT_MSG_SEND
					Logger.debug(NewWalkieTalkie.class.getSimpleName(), "handler - CHAT_MSG_SEND");
					// The sender's id and name are added to the data before it goes to the player
					// handler.
					Bundle data = msg.getData();
					data.putString("senderId", pttContext.getServerInfo().userId);
					data.putString("senderName", pttContext.getUserName());
					pttContext.sendMessagePlayerHandler(PlayerService.MSG_PLAYER_SENDMESSAGE, data);
					break;
				}

				case PlayerService.WTAUDIOCAPTURE_RAW_DATA_END: {// WTAUDIOCAPTURE_RAW_DATA_END
					Logger.debug(NewWalkieTalkie.class.getSimpleName(), "WTAUDIOCAPTURE_RAW_DATA_END");
					setUIBadgeButton(false, true);
					// Capture end refreshes the PTT badge. It is forwarded to the popup only while
					// the history popup (type 5) is open.
					if (CommonPopup.popup_type == 5) {
						popupHandler = PTTContextManager.getInstance().getPopupHandler();
						if (popupHandler != null) {
							Message popupMsg = Message.obtain(msg);
							popupMsg.what = PlayerService.WTAUDIOCAPTURE_RAW_DATA_END;
							popupHandler.sendMessage(popupMsg);
						}
					}
					break;
				}

				case 1100: {// server error code
					String errorCode = msg.getData().getString("errorCode");
					int messageId;
					// Only E0029 and E0032 show a toast. Every other error code is ignored.
					if (errorCode.equals("E0029")) {
						messageId = R.string.server_auth_fail;
					} else if (errorCode.equals("E0032")) {
						messageId = R.string.err_acceptable;
					} else {
						break;
					}
					Toast toast = Toast.makeText(NewWalkieTalkie.this, getString(messageId), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					break;
				}

				case 1104: {// MESSAGE_STOP
					Logger.debug(NewWalkieTalkie.class.getSimpleName(), "MESSAGE_STOP");
					// The popup is told with code 503 that the player stopped. The lock tutorial
					// is removed from view, but its flag is kept.
					popupHandler = PTTContextManager.getInstance().getPopupHandler();
					if (popupHandler != null) {
						Message popupMsg = Message.obtain(msg);
						popupMsg.what = 503;
						popupHandler.sendMessage(popupMsg);
					}
					setUIDisplayAndButton(pttContext);
					if (tutorialLockInfoPopup != null) {
						layoutMainBack.removeView(tutorialLockInfoPopup);
					}
					break;
				}

				case 1105: {// MESSAGE_START
					Logger.debug(NewWalkieTalkie.class.getSimpleName(), "MESSAGE_START");
					// The popup is told with code 502 that the player started. Then the channel
					// notification, the speaker icon and the lock tutorial are refreshed.
					popupHandler = PTTContextManager.getInstance().getPopupHandler();
					if (popupHandler != null) {
						Message popupMsg = Message.obtain(msg);
						popupMsg.what = 502;
						popupHandler.sendMessage(popupMsg);
					}

					showChannelNotification();

					setUISpeakerButtonUpdate();
					setUIDisplayAndButton(pttContext);

					/* show lock mode tutorial popup */
					if (PlayerService.isShowTutorailLockInfo == true) {
						showTutorialLockInfo();
					}
					break;
				}

				case 1121: {// MESSAGE_ON_MODEL2_MESSAGE
					Logger.debug(wtConst.TAGS, "#### handleMessage - MESSAGE_ON_MODEL2_MESSAGE");
					// An incoming message is forwarded to the popup, and the chat badge is
					// updated.
					popupHandler = PTTContextManager.getInstance().getPopupHandler();
					if (popupHandler != null) {
						Message popupMsg = Message.obtain(msg);
						popupMsg.what = PlayerService.MSG_RESPONSE_RECV_MESSAGE;
						popupHandler.sendMessage(popupMsg);
					}

					setUIBadgeButton(true, false);
					break;
				}

				case 1127:
				case 1122: {// MESSAGE_ON_MODEL2_CHANNEL_LOCKED
					// A group lock message is ignored while no group channel is connected.
					if (msg.what == 1127 && !pttContext.getGroupChannel().isGroupChannelConnected()) {
						break;
					}
					Logger.debug(wtConst.TAGS, "WalkieTalkie - #### handleMessage - MESSAGE_ON_MODEL2_CHANNEL_LOCKED");
					setUIPeopleCount(pttContext);
					String success = null;
					Bundle bundle = msg.getData();
					if (bundle.getCharSequence("success") != null) {
						success = bundle.getCharSequence("success").toString();
					}

					// Any lock message hides the tutorial for good, even one that did not succeed.
					hideTutorialLockInfo();

					// Only a "success" value of "true" continues. Returning here ends the message
					// the same way a break would.
					if (success == null || success.equals("true") == false) {
						return;
					}

					// For our own lock, the popup gets the original message with the channel id as
					// obj. For another user's lock, it gets a member-list update.
					if (pttContext.getLockerID().equals(pttContext.getServerInfo().userId)) {/* my lock */
						popupHandler = PTTContextManager.getInstance().getPopupHandler();
						if (popupHandler != null) {
							Message popupMsg = Message.obtain(msg);
							popupMsg.obj = pttContext.getChannelInfo().chId;
							Logger.debug("OptionWebview_test", "chid : "+pttContext.getChannelInfo().chId + ", chNo : " + pttContext.getChannelInfo().chNo);
							popupHandler.sendMessage(popupMsg);
						}
					} else {/* another locker */
						popupHandler = PTTContextManager.getInstance().getPopupHandler();
						if (popupHandler != null) {
							Message popupMsg = Message.obtain(msg);
							popupMsg.what = PlayerService.MSG_UPDATE_MEMBERLIST;
							popupHandler.sendMessage(popupMsg);
						}
					}
					setUIGroupConnectButtonUpdate();
					setUIGroupListButtonUpdate();
					setUISpeakerButtonUpdate();
					break;
				}

				case 1128:
					Logger.debug(NewWalkieTalkie.class.getSimpleName(), "MESSAGE_ON_MODEL4_1_CHANNEL_UNLOCKED");
					// fall through
				case 1123: {// MESSAGE_ON_MODEL2_CHANNEL_UNLOCKED
					// 1128 logs and falls through, so both unlock codes do the same work. The
					// popup gets the original message with the channel id, and the talk-time
					// display resets when tot > 0.
					Logger.debug(NewWalkieTalkie.class.getSimpleName(), "MESSAGE_ON_MODEL2_CHANNEL_UNLOCKED");
					setUIPeopleCount(pttContext);
					popupHandler = PTTContextManager.getInstance().getPopupHandler();
					if (popupHandler != null) {
						Message popupMsg = Message.obtain(msg);
						popupMsg.obj = pttContext.getChannelInfo().chId;
						Logger.debug("OptionWebview_test", "chid : "+pttContext.getChannelInfo().chId + ", chNo : " + pttContext.getChannelInfo().chNo);
						popupHandler.sendMessage(popupMsg);
					}

					if (pttContext.getChannelInfo() != null) {
						if (pttContext.getChannelInfo().tot > 0) {
							textTot.setText(String.valueOf(pttContext.getChannelInfo().tot));
						}
					}
					setUIGroupConnectButtonUpdate();
					setUIGroupListButtonUpdate();
					setUISpeakerButtonUpdate();
					break;
				}

				case 1124: {// MESSAGE_ON_MODEL2_CHANNEL_JOINED
					Logger.debug(wtConst.TAGS, "#### handleMessage - MESSAGE_ON_MODEL2_CHANNEL_JOINED");
					// On a join, the people count and group buttons are refreshed before the popup
					// is told.
					setUIPeopleCount(pttContext);
					setUIGroupConnectButtonUpdate();
					setUIGroupListButtonUpdate();

					/* popup update */
					popupHandler = PTTContextManager.getInstance().getPopupHandler();
					if (popupHandler != null) {
						Message popupMsg = Message.obtain(msg);
						popupMsg.what = PlayerService.MSG_UPDATE_MEMBERLIST;
						popupHandler.sendMessage(popupMsg);
					}

					// The popup handler gets 9110, then 9103, then the original code with the
					// channel id.
					if (popupHandler != null) {
						Message popupMsg = Message.obtain(msg);
						popupMsg.what = PlayerService.MSG_RESPONSE_RECV_MESSAGE;
						popupHandler.sendMessage(popupMsg);
					}
					Handler mPopupHandler = PTTContextManager.getInstance().getPopupHandler();
					if (mPopupHandler != null) {
						mPopupHandler.sendMessage(Message.obtain(mPopupHandler, 1124, pttContext.getChannelInfo().chId));
					}
					break;
				}

				case 1125: {// MESSAGE_ON_MODEL2_CHANNEL_LEAVED
					Logger.debug(wtConst.TAGS, "#### handleMessage - MESSAGE_ON_MODEL2_CHANNEL_LEAVED");
					// When the user who left was holding the lock, the talk-time display resets
					// unless tot is -1. The popup then gets the same three messages as on a join.
					String userId = msg.getData().getCharSequence("userId").toString();
					setUIPeopleCount(pttContext);
					if (userId != null && userId.equals(pttContext.getLockerID())) {
						Logger.debug(wtConst.TAGS, "eventHandler MESSAGE_ON_MODEL2_CHANNEL_LEAVED locker leaved");
						if (pttContext.getChannelInfo() != null) {
							if (pttContext.getChannelInfo().tot != -1) {
								textTot.setText(Integer.toString(pttContext.getChannelInfo().tot));
							}
						}
					}
					/* popup update */
					popupHandler = PTTContextManager.getInstance().getPopupHandler();
					if (popupHandler != null) {
						Message popupMsg = Message.obtain(msg);
						popupMsg.what = PlayerService.MSG_UPDATE_MEMBERLIST;
						popupHandler.sendMessage(popupMsg);
					}

					if (popupHandler != null) {
						Message popupMsg = Message.obtain(msg);
						popupMsg.what = PlayerService.MSG_RESPONSE_RECV_MESSAGE;
						popupHandler.sendMessage(popupMsg);
					}

					Handler mPopupHandler = PTTContextManager.getInstance().getPopupHandler();
					if (mPopupHandler != null) {
						mPopupHandler.sendMessage(Message.obtain(mPopupHandler, 1125, pttContext.getChannelInfo().chId));
					}

					setUIGroupConnectButtonUpdate();
					break;
				}

				case 1200: {// PTT_BADGE_UPDATE
					// Refreshes the PTT badge, the launcher icon badge and the notification
					// ticker.
					Logger.debug(wtConst.TAGS, "wtConst.PTT_BADGE_UPDATE PlayerService.pttBadge - " + PlayerService.pttBadge);

					setUIBadgeButton(false, true);
					IconBadgeManager.updateIconBadgeCount(false, instance, "");
					sendMessageToPlayerService(PlayerService.MSG_NOTI_NOTICKER,
							NewWalkieTalkie.changeServerNameByCurLang() + " - " + NewWalkieTalkie.changeChannelNameByCurLang());
					break;
				}

				// Lock and unlock requests only log here.
				case PlayerService.MSG_REQUEST_CHANNLE_LOCK:
					Logger.debug(NewWalkieTalkie.class.getSimpleName(), "MSG_REQUEST_CHANNLE_LOCK");
					break;

				case PlayerService.MSG_REQUEST_CHANNLE_UNLOCK:
					Logger.debug(NewWalkieTalkie.class.getSimpleName(), "MSG_REQUEST_CHANNLE_UNLOCK");
					break;

				case PlayerService.MSG_PLAYER_SENDMESSAGE:
					Logger.debug(NewWalkieTalkie.class.getSimpleName(), "handler - MSG_PLAYER_SENDMESSAGE");
					// Passed to the popup handler through the manager.
					PTTContextManager.getInstance().sendPoupHanderMessage(msg);
					break;

				case 11100:
					// Call hangup and headset plug or unplug only redraw the speaker icon.
					Logger.debug(wtConst.TAGS, "#### handleMessage - CALL_HANGUP");
					setUISpeakerButtonUpdate();
					break;

				case 11101:
					Logger.debug(wtConst.TAGS, "#### handleMessage - HEADSET_PLUGGED audioManager.isSpeakerphoneOn() - " + audioManager.isSpeakerphoneOn());
					setUISpeakerButtonUpdate();
					break;

				case 11102:
					Logger.debug(wtConst.TAGS, "#### handleMessage - HEADSET_UNPLUGGED - PlayerService.isSpeakerOn - " + PlayerService.isSpeakerOn);
					setUISpeakerButtonUpdate();
					break;

				case 12002:
					// After leaving a group, the screen is rebuilt for the normal channel.
					Logger.debug(NewWalkieTalkie.class.getSimpleName(), "GROUP_CHANNEL_RESPONSE_BYE");
					setUIControlInit();
					setUIAllRefresh(pttContext.getServerInfo(), pttContext.getStmConfig(), pttContext.getChannelInfo());
					break;

				case 13001:
				case 13002: {
					// Both codes reset the talk-time display when tot > 0 and then rebuild the
					// screen.
					if (pttContext.getChannelInfo() != null && pttContext.getChannelInfo().tot > 0) {
						textTot.setText(String.valueOf(pttContext.getChannelInfo().tot));
					}
					setUIControlInit();
					setUIAllRefresh(pttContext.getServerInfo(), pttContext.getStmConfig(), pttContext.getChannelInfo());
					break;
				}

				case 14000: {// logo image downloaded
					Drawable drawable = (Drawable) msg.obj;
					// arg1 1 is the title logo, shown when a drawable arrived. arg1 2 is the app
					// logo, which is only recorded.
					if (msg.arg1 == 1 && drawable != null) {
						topLogo.setScaleType(ImageView.ScaleType.FIT_START);
						topLogo.setImageResource(R.drawable.sky_logo);
						topLogo.measure(0, 0);
						Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
						topLogo.setImageBitmap(bitmap);
					}
					SharedPreferences.Editor edit = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE).edit();
					String logoHash = "";
					// The hash of the current URL is stored as LOGO_PATH or APP_LOGO_PATH. On the
					// next check the download is skipped when this hash matches and the file
					// exists.
					if (msg.arg1 == 1) {
						try {
							logoHash = Util.hashStr(pttContext.getStmConfig().provisionInfoPacket.LogoImg);
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
						}
						edit.putString("LOGO_PATH", logoHash);
					} else if (msg.arg1 == 2) {
						try {
							logoHash = Util.hashStr(pttContext.getStmConfig().provisionInfoPacket.appLogoImg);
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
						}
						edit.putString("APP_LOGO_PATH", logoHash);
					}
					edit.commit();
					break;
				}

				case 99999: {// MSG_APP_EXIT

					Logger.debug(NewWalkieTalkie.class.getSimpleName(), "MSG_APP_EXIT");
					// Shuts down video, the notification, Bluetooth and the speaker. The service
					// is unbound before it is stopped, so it can actually stop.
					VideoPTTManager.getInstance().uninitialize();
					if (PlayerService.instance != null) {
						PlayerService.instance.cancelNotification(PlayerService.NOTI_PTT);
						PlayerService.instance.requestBluetoothOff(true);
					}
					PTTAudioManager.getInstance().setSpeakerphoneOn(false);

					/* unbind service */
					doUnbindService();

					/* stop service */
					stopService(playerServiceIntent);

					/* Clear auth token */
					if (PTTContextManager.getInstance().getStmChannelConfig() != null) {
						Logger.debug(NewWalkieTalkie.class.getSimpleName(), " init auth token");
						PTTContextManager.getInstance().getStmChannelConfig().authPacket.token = "";
						PTTContextManager.getInstance().setStmConfigInfoAll(PTTContextManager.getInstance().getStmChannelConfig());
					}

					System.runFinalization();
					// Ends the process, so onDestroy and any later callbacks do not run.
					System.exit(0);
					break;
				}

				default:
					break;
			}
		}
	};
}
