package com.zalmemex.airptt.popup;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.adapter.ChatCursorAdapter;
import com.zalmemex.airptt.adapter.PttCursorAdapter;
import com.zalmemex.airptt.audio.PTTAudioManager;
import com.zalmemex.airptt.bluetooth.PTTBluetoothManager;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.core.PTTContext;
import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.core.PTTHttpClient;
import com.zalmemex.airptt.core.PTTKeyEvent;
import com.zalmemex.airptt.db.ChatDBHelper;
import com.zalmemex.airptt.db.FolderInfo;
import com.zalmemex.airptt.db.PTTDBHelper;
import com.zalmemex.airptt.packet.ChannelInfoPacket;
import com.zalmemex.airptt.packet.ServerInfoPacket;
import com.zalmemex.airptt.packet.StmChannelConfig;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.statistics.IconBadgeManager;
import com.zalmemex.airptt.util.CommonUtil;
import com.zalmemex.airptt.util.DateUtil;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.airptt.util.MemoryStatus;
import com.zalmemex.airptt.util.PacketUtil;
import com.zalmemex.airptt.util.PermissionUtil;
import com.zalmemex.tblock.android.util.Logger;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.co.nesic.skytransceiver2.R;

/**
 * Popup activity whose screen depends on the mode passed to showPopup; buttons in every mode send
 * their clicks to this class's onClick. Its audioHandler reacts to player, server-info, RTSP,
 * PTT-history and chat messages by updating whichever views the current popup shows.
 * Settings and history popup. Every preference here lives in the shared file "WalkieTalkie_DATA",
 * and each load method also copies its value into the matching PlayerService static field.
 * List rows each return a choice: a click puts it in the result intent under wtConst.RESULT, sets
 * RESULT_OK and finishes the popup.
 */
public class CommonPopup extends RootPopupActivity implements View.OnClickListener {
    /**
     * Values for channel_type. CHANNEL_ALL loads folders, badges and cursors with null server and
     * channel filters. CHANNEL_CURRENT filters by serverAddress, channelId and serverId.
     */
    public final static int CHANNEL_ALL = 1;
    public final static int CHANNEL_CURRENT = 0;
    private static final String logTag = "CommonPopup";
    /**
     * Static, so the history scope outlives one instance. Its default 0 equals CHANNEL_CURRENT,
     * and the close button and onDestroy set it back to CHANNEL_CURRENT.
     */
    public static int channel_type;
    /**
     * Static pagers for the chat popup (type 6) and the history popup (type 5), created in
     * showPopup. audioHandler reads them directly, so its matching branches assume the
     * corresponding popup has built them.
     */
    public static ViewPager chatPager;
    public static ViewPager pager;
    /**
     * Type of the popup on screen, or -1 after finish. Being static, it is shared by every
     * CommonPopup instance, so the most recent onCreate or finish decides its value.
     */
    public static int popup_type = -1;
    /**
     * While true, the recording-end branch of audioHandler reloads folders without calling
     * notifyDataSetChanged. onResume of the history popup sets it back to false.
     */
    public static boolean pttHistoryInShowMapPopup;
    /**
     * Row to scroll to when a history page is next built, or -1 for none. isScrollEnd stores it,
     * and FolderPagerAdapter.instantiateItem applies it once and resets it to -1.
     */
    public static int pttHistoryViewPosition = -1;
    Button saveStorageButton;
    EditText inputEditText;
    EditText chatEditText;
    Button homeWatchtalkyButton;
    Button homeSettingButton;
    TextView titleText;
    TextView messageText;
    RadioGroup channelRadioGroup;
    Button pttKeyOnButton;
    Button pttKeyOffButton;
    Button autoForegroundOnButton;
    Button autoForegroundOffButton;
    Button gpsOnButton;
    Button gpsOffButton;
    Button airpttSettingButton;
    Button audioSettingButton;
    Button bluetoothSettingButton;
    Button couponDownloadButton;
    LinearLayout privacyPolicyLayout;
    LinearLayout licenseLayout;
    Button silentOnButton;
    Button silentOffButton;
    LinearLayout termsOfUseLayout;
    Button pressHoldOnButton;
    Button pressHoldOffButton;
    Button aboutAirpttButton;
    LinearLayout aboutLayout;
    Button savePathButton;
    Button languageButton;
    Button exitButton;
    Button cancelButton;
    Button closeButton;
    Button downButton;
    LinearLayout agreementLayout;
    TextView versionText;
    LinearLayout loginIdLayout;
    Button pttHistoryDeleteButton;
    TextView connectStatusText;
    EditText filterEditText;
    ListView chatListView;
    TextView licenseText;
    WebView agreementWebView;
    TextView userPttKeyText;
    ExpandableListView channelListView;
    ChannelListAdapter serverAdapter;
    RadioGroup languageRadioGroup;
    RadioGroup modeRadioGroup;
    LinearLayout gpsLayout;
    TextView logoutText;
    Button pttHistoryShareButton;
    Button readAllButton;
    Button pttHistoryStopButton;
    Button groupPttOffButton;
    Button groupPttOnButton;
    LinearLayout frontPlayLayout;
    Button frontPlayOnButton;
    Button frontPlayOffButton;
    LinearLayout bootModeLayout;
    Button bootModeOnButton;
    Button bootModeOffButton;
    LinearLayout vibratorLayout;
    Button vibratorOnButton;
    Button vibratorOffButton;
    LinearLayout emergencyLockLayout;
    Button emergencyLockOnButton;
    Button emergencyLockOffButton;
    LinearLayout dualSettingLayout;
    Button dualChannelOnButton;
    Button dualChannelOffButton;
    Button onlyChatButton;
    TextView homepageUrlText;
    Button autoLoginOnButton;
    Button autoLoginOffButton;
    Button logoutButton;
    LayoutInflater inflater;
    List<FolderInfo> folderList;
    /**
     * Holds the whole WAV file read by startPlayer; the AudioTrack is fed from offset 44 onward.
     */
    byte[] audioBuffer;
    LinearLayout viewOnlyChatLayout;
    LinearLayout chatLayout;
    LinearLayout chatViewLayout;
    LinearLayout userPttKeyLayout;
    Button toggleOnButton;
    LinearLayout logoutLayout;
    TextView tabOneText;
    LinearLayout.LayoutParams layoutParams;
    LinearLayout itemLayout;
    LinearLayout pttKeyLayout;
    LinearLayout dozeLayout;
    /**
     * Cursor of the most recently built history page; each page's PttCursorAdapter owns its own
     * cursor afterwards.
     */
    Cursor pttCursor;
    FolderPagerAdapter folderPagerAdapter;
    Cursor chatCursor;
    ChatPagerAdapter chatPagerAdapter;
    Button okButton;
    Button yesButton;
    Button noButton;
    EditText serverEditText;
    /**
     * Both location permissions are checked before GPS can be turned on; any missing one is
     * requested with code 3.
     */
    private String[] locationPermissions = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
    /**
     * Filled by checkPermissions when GPS is switched on; an empty list means the confirm popup
     * can be shown at once.
     */
    private ArrayList<String> missingPermissions = new ArrayList<>();
    final int CODE_ONE = 1;
    final int CHAT_REQ_CODE = 2;
    final int CODE_THREE = 3;
    final int CODE_FOUR = 4;
    final int CODE_FIVE = 5;
    final int CODE_SIX = 6;
    final int CODE_SEVEN = 7;
    final int CODE_EIGHT = 8;
    final int CODE_NINE = 9;
    final int CODE_ELEVEN = 11;
    final int CODE_TWELVE = 12;
    final int CODE_THIRTEEN = 13;
    final int CODE_FOURTEEN = 14;
    final int CODE_FIFTEEN = 15;
    final int CODE_SIXTEEN = 16;
    final int CODE_SEVENTEEN = 17;
    final int CODE_EIGHTEEN = 18;
    /**
     * Set once a language is picked. Close and back then return RESULT_OK with "Language" under
     * wtConst.RESULT so the caller can reload its texts.
     */
    boolean languageChanged = false;
    /**
     * Counts server-info replies and server-info failures. The status text is cleared when it
     * reaches exactly 5, for example after four HTTP replies and one UDP failure.
     */
    int connectResultCount = 0;
    /**
     * The launching intent's bundle, read in onCreate. It carries POPUP_TYPE plus per-type extras
     * such as POPUP_NOTI_CONTENT for type 12 and POPUP_USERIP for type 16.
     */
    Bundle popupBundle = null;
    private LinearLayout locationDetailLayout = null;
    private RadioGroup locationTypeRadioGroup = null;
    TextView chatTitleText = null;
    int activeChannelIndex = 0;
    List<ChannelInfoPacket> channelInfos = null;
    /**
     * List shared with PTTContextManager. showPopup replaces it, the channel list adapter shows
     * it, and a direct-input result clears it before a new search.
     */
    List<ServerInfoPacket> serverInfoList = new ArrayList<>();
    ServerInfoPacket currentServer = null;
    ChannelInfoPacket channelInfoPacket = null;
    StmChannelConfig channelConfig = null;
    /**
     * Filters copied at the start of every showPopup call; each falls back to "" when no server or
     * channel is known.
     */
    String serverId = null;
    String serverAddress = null;
    String channelId = null;
    PTTContext pttContext = null;
    /**
     * Handler taken from PTTContextManager in onCreate. It receives 1200 after badge changes, 204
     * after a language change and 500 carrying a chat message to send.
     */
    Handler uiHandler = null;
    /**
     * Opened only by the history popup. audioHandler branches that need it return early or skip
     * their work while it is null.
     */
    PTTDBHelper pttDbHelper = null;
    SQLiteDatabase pttDatabase = null;
    /**
     * Adapters and list views of the history pages, keyed by pager position and filled by
     * FolderPagerAdapter.instantiateItem. FolderPagerAdapter.notifyDataSetChanged empties both
     * maps, so any lookup made before the pages are rebuilt may return null, hence the null checks
     * wherever they are read.
     */
    HashMap<Integer, PttCursorAdapter> pttAdapters = new HashMap<>();
    HashMap<Integer, ListView> pttListViews = new HashMap<>();
    ChatCursorAdapter chatAdapter = null;
    ChatDBHelper chatDbHelper = null;
    SQLiteDatabase chatDatabase = null;
    /**
     * Chat counterparts of the history maps. ChatPagerAdapter fills them when a page is built and
     * empties them on notifyDataSetChanged.
     */
    HashMap<Integer, ChatCursorAdapter> chatAdapters = new HashMap<>();
    HashMap<Integer, ListView> chatListViews = new HashMap<>();
    String lastMessage = "";
    /**
     * Player for play-all, null when idle. Every stop path calls stop, flush and release, sets it
     * to null and, where needed, removes pending 1000 messages so no stale completion fires.
     */
    AudioTrack audioTrack = null;
    /**
     * Row of the current page's cursor now playing. The completion branch sets it to -1 after the
     * last row and then back to 0.
     */
    int playIndex = 0;
    int selectedFolderIndex = 0;
    String currentFolderName = "";
    String currentFileName = "";
    int playCount = 0;
    /**
     * Delay before the next 1000 completion message: the clip length plus 500 ms. A pause shrinks
     * it to the time still left.
     */
    int totalMillis = 0;
    /**
     * Pager page on which play-all started, or -1 when play-all is idle. A completion arriving
     * while another page is shown ends the run.
     */
    int lastPlayIndex = -1;
    /**
     * File path of the row being played, read from column 7 of the history cursor; adapters use it
     * to highlight that row.
     */
    String playUri = "";
    StringBuffer textBuffer = null;
    /**
     * Set when a recording ends during playback. The list is reloaded once playback stops instead
     * of rebuilding pages under the player.
     */
    boolean refreshPending = false;
    Set<String> selectedItems = null;
    /**
     * Static copy of the notification popup's OK button, so the static closePopup can click it
     * from outside the instance.
     */
    static Button closeButton2;
    //storage
    EditText availableStorageEdit;
    /**
     * Byte count returned by the last read in startPlayer; the PCM length is this minus the
     * 44-byte header.
     */
    int wavBytesRead;
	Button playAllButton, chatSendButton, loginSettingButton, licenseButton, alarmModeButton,
			termsOfUseButton, privacyPolicyButton, dozeOnButton, dozeOffButton, bootModeNoButton, toggleOffButton;
	TextView aboutText, loginIdText, aboutTitleText;
	RadioGroup pttButtonTypeRadioGroup, pttKeyGroup;
	EditText ipEditText, chatEdit;
	String previousPath;
	LinearLayout homepageLayout, vibratorSettingLayout, alarmModeLayout, autoEnableLayout, autoLoginLayout;
    PTTContext pttContext3 = null;
	String currentPath;
	/**
	 * Request codes matched in onActivityResult. They share the int space with literal codes such
	 * as 1, 2, 3, 4 and 19 used elsewhere in this class.
	 */
	private final static int REQUEST_CLOSE = 5;
	private final static int REQUEST_GPS_CONFIRM = 6;
	private final static int REQUEST_DELETEINFO = 7;
	private final static int REQUEST_SETTING_LOGOUT = 13;
	private final static int REQUEST_MORE_LOGIN = 12;

	private final static int REQUEST_UHF_SETTING = 14;
	Button optionButton;
	int selectedIndex;
	EditText inputAddress;
	int selectedPosition;
	/**
	 * Taps on the version text in the about popup. Once it passes 20, debug mode flips and the
	 * counter returns to 0.
	 */
	int debugModeTapCount = 0;
	int listSelectionPosition;
	int isPlaying;
	/**
	 * Set by checkPlayerState when a recording ends during a paused play-all. Resuming play-all
	 * then clears it and reloads the list.
	 */
	boolean pause = false;
    Button actionButton;
    LinearLayout bodyLayout;
    LinearLayout chatPageView;
    Button popupButton = null;
    /**
     * Created with the no-argument Handler constructor while the activity is built, so it runs on
     * that thread's looper and may touch views. It is handed to PTTContextManager, to every
     * PttCursorAdapter and to play-all itself, which posts delayed 1000 messages to it.
     */
    Handler audioHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Logger.debug(CommonPopup.class.getSimpleName(),
                    "handleMessage msg.what=" + message.what + ", msg.arg1=" + message.arg1 + ", msg.arg2="
                    + message.arg2);
            switch (message.what) {
                // Only failures of the two server-info requests advance the counter; other
                // failures are logged and leave the screen unchanged.
                case PTTHttpClient.RESPONSE_FAIL:
                    Logger.debug(CommonPopup.class.getSimpleName(),
                            "RESPONSE_FAIL result_connect_cnt=" + connectResultCount);
                    if (message.arg1 == PTTHttpClient.RESPONSE_SERVER_INFO_HTTP || message.arg1 == PTTHttpClient.RESPONSE_SERVER_INFO_UDP) {
                        connectResultCount++;
                    }
                    // The == 5 test clears the status text once, when the fifth counted response
                    // arrives; later responses do not clear it again.
                    if (connectResultCount == 5) {
                        connectStatusText.setText("");
                    }
                    break;
                case PTTHttpClient.RESPONSE_SERVER_INFO_HTTP:
                    Logger.debug(CommonPopup.class.getSimpleName(),
                            "RESPONSE_SERVER_INFO_HTTP result_connect_cnt=" + connectResultCount);
                    try {
                        // A successful HTTP reply counts toward the same total of 5 as failures
                        // and UDP replies.
                        connectResultCount++;
                        if (connectResultCount == 5) {
                            connectStatusText.setText("");
                        }
                        // Points the adapter at the shared serverInfoList and redraws. Any
                        // exception, for instance when this popup built no channel adapter, is
                        // logged instead of escaping the handler.
                        serverAdapter.setServerInfoPackets(serverInfoList);
                        serverAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Logger.error(CommonPopup.class.getSimpleName(), "RESPONSE_SERVER_INFO_HTTP Exception", e);
                    }
                    break;
                // Handled the same way as the HTTP reply: count, clear the text at 5, refresh the
                // adapter.
                case PTTHttpClient.RESPONSE_SERVER_INFO_UDP:
                    Logger.debug(CommonPopup.class.getSimpleName(),
                            "RESPONSE_SERVER_INFO_UDP result_connect_cnt=" + connectResultCount);
                    try {
                        connectResultCount++;
                        if (connectResultCount == 5) {
                            connectStatusText.setText("");
                        }
                        serverAdapter.setServerInfoPackets(serverInfoList);
                        serverAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Logger.error(CommonPopup.class.getSimpleName(), "RESPONSE_SERVER_INFO_UDP Exception", e);
                    }
                    break;
                case 502:
                    Logger.debug(CommonPopup.class.getSimpleName(), "RTSP_CONNECTED");
                    // The chat field and send button are enabled while the player runs and
                    // disabled after it stops, but only in popup type 6.
                    if (popup_type == 6) {
                        chatEdit.setEnabled(true);
                        chatSendButton.setEnabled(true);
                    }
                    break;
                case 503:
                    Logger.debug(CommonPopup.class.getSimpleName(), "RTSP_DISCONNECTED");
                    if (popup_type == 6) {
                        chatEdit.setEnabled(false);
                        chatSendButton.setEnabled(false);
                    }
                    break;
                case PlayerService.WTAUDIOCAPTURE_RAW_DATA_END: {
                    // recording finished: reload the folder list unless something is still playing
                    checkPlayerState();
                    // Only the history popup creates pttDbHelper; any other popup ignores
                    // recording ends after checkPlayerState.
                    if (pttDbHelper == null) {
                        break;
                    }
                    String playUrl = "";
                    int currentItem = pager.getCurrentItem();
                    int size = pttAdapters.size();
                    PttCursorAdapter adapter = pttAdapters.get(currentItem);
                    if (adapter != null) {
                        playUrl = adapter.getPlayUrl();
                    }
                    Logger.debug(CommonPopup.class.getSimpleName(),
                            "WTAUDIOCAPTURE_RAW_DATA_END - currentItem=" + currentItem + ", size = " + size
                            + ", playUrl=" + playUrl);
                    // An empty play URL on the current page's adapter means nothing is playing
                    // there. The folders are reloaded now; otherwise refreshPending defers the
                    // reload to the 1000 or 1001 branch once playback stops.
                    if (playUrl.isEmpty()) {
                        Logger.debug(CommonPopup.class.getSimpleName(),
                                "WTAUDIOCAPTURE_RAW_DATA_END - pttDB.isOpen() = " + pttDatabase.isOpen());
                        // The database may have been closed elsewhere, so it is reopened before
                        // querying.
                        if (!pttDatabase.isOpen()) {
                            pttDatabase = pttDbHelper.getReadableDatabase();
                        }
                        if (channel_type == CHANNEL_CURRENT) {
                            folderList = pttDbHelper.selectPttFolders(pttDatabase, serverAddress,
                                    channelId, serverId);
                        } else {
                            folderList = pttDbHelper.selectPttFolders(pttDatabase, null, null, null);
                        }
                        folderPagerAdapter.setFolders(folderList);
                        // setCurrentItem can throw IllegalStateException while the pager is
                        // changing; it is written to FileLogger so the badge update below still
                        // runs.
                        try {
                            if (folderList.size() > 0) {
                                pager.setCurrentItem(folderList.size() - 1);
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            FileLogger.write("UI", "CommonPopup",
                                    "CommonPopup PlayerService.WTAUDIOCAPTURE_RAW_DATA_END " + e.toString());
                        }
                        if (!pttHistoryInShowMapPopup) {
                            folderPagerAdapter.notifyDataSetChanged();
                        }
                        // The read-all button is highlighted whenever the service's PTT badge is
                        // non-zero.
                        if (PlayerService.pttBadge != 0) {
                            readAllButton.setBackgroundResource(R.drawable.play_selected);
                        } else {
                            readAllButton.setBackgroundResource(R.drawable.play_normal);
                        }
                    } else {
                        refreshPending = true;
                    }
                    break;
                }
                case 1000: {
                    // playback of one item completed: continue with the next item of the same folder
                    int currentItem = pager.getCurrentItem();
                    Logger.debug(CommonPopup.class.getSimpleName(),
                            "MEDIA_COMPLETE currentPlayIdx - " + currentItem
                            + " lastPlayIdx - " + lastPlayIndex);
                    // Play-all continues only if the user is still on the page where it started.
                    // Otherwise the else branch resets the button, un-highlights the starting page
                    // and releases the player.
                    if (lastPlayIndex == currentItem) {
                        PttCursorAdapter adapter = pttAdapters.get(currentItem);
                        if (adapter != null) {
                            Cursor cursor = adapter.getCursor();
                            // Advances to the next row, or -1 after the last. Example: with 4
                            // rows, playIndex 1 becomes 2, and playIndex 3 becomes -1, which ends
                            // the run.
                            playIndex = playIndex >= cursor.getCount() - 1 ? -1 : playIndex + 1;
                            Logger.debug(wtConst.TAGS,
                                    "CommonPopup - MEDIA_COMPLETE playIdx - "
                                    + playIndex + " cursor.getCount() = "
                                    + cursor.getCount());
                            // The finished track is released before startPlayer, which allocates a
                            // new AudioTrack on every call.
                            if (audioTrack != null) {
                                audioTrack.stop();
                                audioTrack.flush();
                                audioTrack.release();
                                audioTrack = null;
                            }
                            if (playIndex != -1) {
                                // startPlayer returns the clip length in ms. The 500 ms margin
                                // delays the next completion message, which then starts the
                                // following row.
                                totalMillis = startPlayer(playIndex, currentItem) + 500;
                                Logger.debug(wtConst.TAGS,
                                        "isPlaying == MEDIA_STOPPED totalMilsec = " + totalMillis);
                                audioHandler.sendEmptyMessageDelayed(1000, totalMillis);
                                adapter.setPlayUri(true, playUri);
                                adapter.notifyDataSetChanged();
                                // Only when playIndex is a multiple of 3 (0, 3, 6 and so on) is
                                // the list scrolled to the playing row.
                                if (playIndex % 3 == 0) {
                                    ListView view = pttListViews.get(lastPlayIndex);
                                    if (view != null) {
                                        view.setSelection(playIndex);
                                    }
                                }
                            } else {
                                // End of the folder: the button returns to its play image and the
                                // state goes back to idle (playIndex 0, lastPlayIndex -1).
                                playAllButton.setBackgroundResource(R.drawable.play_normal);
                                playIndex = 0;
                                lastPlayIndex = -1;
                                adapter.setPlayUri(false, "");
                                adapter.notifyDataSetChanged();
                                if (audioTrack != null) {
                                    audioHandler.removeMessages(1000);
                                    audioTrack.stop();
                                    audioTrack.flush();
                                    audioTrack.release();
                                    audioTrack = null;
                                }
                            }
                        }
                    } else {
                        playAllButton.setBackgroundResource(R.drawable.play_normal);
                        playIndex = 0;
                        PttCursorAdapter adapter = pttAdapters.get(lastPlayIndex);
                        if (adapter != null) {
                            adapter.setPlayUri(false, "");
                            adapter.notifyDataSetChanged();
                        }
                        lastPlayIndex = -1;
                        if (audioTrack != null) {
                            audioHandler.removeMessages(1000);
                            audioTrack.stop();
                            audioTrack.flush();
                            audioTrack.release();
                            audioTrack = null;
                        }
                    }
                    Logger.debug(CommonPopup.class.getSimpleName(),
                            "MEDIA_COMPLETE playIdx=" + playIndex
                            + ", currentPlayIdx - " + currentItem + " lastPlayIdx - "
                            + lastPlayIndex);
                    // A reload deferred during playback runs only once play-all is idle, so pages
                    // are not rebuilt under a running player.
                    if (-1 == lastPlayIndex && refreshPending) {
                        refreshPending = false;
                        refreshPttList();
                    }
                    break;
                }
                case 1001: {
                    Logger.debug(CommonPopup.class.getSimpleName(), "MEDIA_STOP");
                    // Cancels the pending completion first so a stopped run does not start the
                    // next row.
                    audioHandler.removeMessages(1000);
                    if (audioTrack != null) {
                        audioTrack.stop();
                        audioTrack.flush();
                        audioTrack.release();
                        audioTrack = null;
                    }
                    playAllButton.setBackgroundResource(R.drawable.play_normal);
                    playIndex = 0;
                    int currentItem = pager.getCurrentItem();
                    // Adapters on every page except the one shown are told to stop and lose their
                    // highlight; the adapter on the current page is left alone here.
                    for (Integer key : pttAdapters.keySet()) {
                        if (currentItem != key.intValue()) {
                            PttCursorAdapter adapter = pttAdapters.get(key);
                            if (adapter != null) {
                                adapter.stopPlaying();
                                adapter.setPlayUri(false, "");
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    if (refreshPending) {
                        refreshPending = false;
                        refreshPttList();
                    }
                    break;
                }
                case 1200:
                    Logger.debug(CommonPopup.class.getSimpleName(),
                            "PTT_BADGE_UPDATE - PlayerService.pttBadge - " + PlayerService.pttBadge);
                    // Read-all is enabled only while the selected scope has unread PTT items: all
                    // channels, or the current server and channel.
                    if (pttDbHelper != null && channel_type == CHANNEL_ALL) {
                        if (pttDbHelper.getBadgeCountOnAllChannel(pttDatabase) <= 0) {
                            readAllButton.setEnabled(false);
                            readAllButton.setBackgroundResource(R.drawable.play_normal);
                        } else {
                            readAllButton.setEnabled(true);
                            readAllButton.setBackgroundResource(R.drawable.play_selected);
                        }
                    } else if (pttDbHelper != null && channel_type == CHANNEL_CURRENT) {
                        if (pttDbHelper.getBadgeCountOnCurrentChannel(pttDatabase,
                                serverAddress, channelId, serverId) <= 0) {
                            readAllButton.setEnabled(false);
                            readAllButton.setBackgroundResource(R.drawable.play_normal);
                        } else {
                            readAllButton.setEnabled(true);
                            readAllButton.setBackgroundResource(R.drawable.play_selected);
                        }
                    }
                    // Forwards the badge update to uiHandler so the main screen refreshes as well.
                    Message.obtain(uiHandler, 1200).sendToTarget();
                    break;
                case PlayerService.MSG_PLAYER_SENDMESSAGE:
                    Logger.debug(CommonPopup.class.getSimpleName(), "MSG_PLAYER_SENDMESSAGE");
                    // Only the chat popup opens chatDatabase; elsewhere the message is ignored.
                    if (chatDatabase == null) {
                        return;
                    }
                    // Rebuilds the chat pager from the database, limited to the current channel
                    // when currentChannelChatViewing is set, and shows the last folder.
                    if (PlayerService.currentChannelChatViewing) {
                        folderList = chatDbHelper.selectChatFolders(chatDatabase, serverAddress, channelId);
                    } else {
                        folderList = chatDbHelper.selectChatFolders(chatDatabase, null, null);
                    }
                    chatPagerAdapter = new ChatPagerAdapter(folderList);
                    chatPager.setAdapter(chatPagerAdapter);
                    if (folderList.size() > 0) {
                        chatPager.setCurrentItem(folderList.size() - 1);
                    }
                    chatPagerAdapter.notifyDataSetChanged();
                    break;
                case PlayerService.MSG_RESPONSE_RECV_MESSAGE: {
                    Logger.debug(CommonPopup.class.getSimpleName(), "MSG_RESPONSE_RECV_MESSAGE");
                    if (chatDatabase == null) {
                        return;
                    }
                    FolderInfo info = chatPagerAdapter.getFolder(chatPager.getCurrentItem());
                    if (info == null) {
                        return;
                    }
                    // When the folder on screen is not today's (compared as yyyy-MM-dd), the pager
                    // is set to its current item again. In both cases notifyDataSetChanged
                    // rebuilds the pages because getItemPosition returns POSITION_NONE.
                    if (!DateUtil.getCurrentDateToString("yyyy-MM-dd")
                            .equals(info.getFolderNameDefaultGMT())) {
                        chatPager.setCurrentItem(chatPager.getCurrentItem());
                    }
                    chatPagerAdapter.notifyDataSetChanged();
                    break;
                }
                case PlayerService.MSG_CALL_STATE_OFFHOOK:
                case PlayerService.MSG_CALL_STATE_RINGING:
                    // An incoming or active phone call stops history playback.
                    stopPttPlayerWhilePhone();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Plays the WAV file of row position in the list adapter for page pageIndex and returns its
     * length in ms. Returns 0 when there is no adapter, position is past the row count, the file
     * is missing or reading fails.
     */
    private int startPlayer(final int position, int pageIndex) {
        // Stays 0; it is returned only when position is beyond the cursor's rows.
        int allTime = 0;
        Logger.debug(wtConst.TAGS, "startPlayer - " + position + " lastPlayIdx - " + lastPlayIndex);

        // The adapter belongs to the page at pageIndex. Without it the method returns 0, which
        // callers turn into a 500 ms wait.
        PttCursorAdapter adapter = pttAdapters.get(pageIndex);
        int timeMilliSeconds = 0;
        if (adapter != null) {
            Cursor cursor = adapter.getCursor();
            // Only a position greater than the row count returns here.
            if (cursor.getCount() < position) {
                return allTime;
            }
            Logger.debug(wtConst.TAGS, "startPlayer - cursor.getCount() - " + cursor.getCount());
            cursor.moveToPosition(position);

            // Column 7 of the history cursor supplies the file path; it is kept in playUri so the
            // adapter can highlight the row.
            playUri = cursor.getString(7);
            Logger.debug(wtConst.TAGS, "startPlayer - filePath - " + playUri);

            File playFile = new File(playUri);

            // A missing file gives 0 and creates no AudioTrack, so audioTrack stays null.
            if (playFile.exists() == false) {
                return 0;

            } else {
                //파일 읽기
                FileInputStream fileInputStream = null;
                int samplingrate;
                try {
                    fileInputStream = new FileInputStream(playFile);
                    int size = fileInputStream.available();
                    audioBuffer = new byte[size];
                    // wavBytesRead holds the number of bytes actually read, not a time;
                    // available() is taken as the whole file size.
                    wavBytesRead = fileInputStream.read(audioBuffer, 0, size);

                    // sample rate is stored little-endian at bytes 24..27 of the WAV header
                    samplingrate = PacketUtil.byteToInt(audioBuffer[27], audioBuffer[26], audioBuffer[25], audioBuffer[24]);

                } catch (Exception e) {
                    // A read failure returns 0 before any player exists.
                    e.printStackTrace();
                    return timeMilliSeconds;

                } finally {
                    // A failure while closing also returns 0, skipping playback even though the
                    // data was read.
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();

                        } catch (Exception e) {
                            e.printStackTrace();
                            return timeMilliSeconds;
                        }
                    }
                }

                //AudioPlay: PCM data follows the 44-byte WAV header
                audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, samplingrate,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        wavBytesRead - 44, AudioTrack.MODE_STATIC);

                // In MODE_STATIC the whole clip must be written before play(). The buffer size
                // given to the constructor equals the bytes written: the file minus its 44-byte
                // header.
                int dataSize = audioTrack.write(audioBuffer, 44, wavBytesRead - 44);
                Logger.debug(wtConst.TAGS, "startPlayer dataSize = " + dataSize);

                audioTrack.play();

                // Seconds = bytes / (channels × sample rate × audio format). For this mono 16-bit
                // track getAudioFormat returns ENCODING_PCM_16BIT, whose value 2 equals the bytes
                // per sample. Example: 160000 bytes at 8000 Hz gives 160000 / (1 × 8000 × 2) = 10
                // s, or 10000 ms.
                float val = ((float) dataSize) / (audioTrack.getChannelCount() * audioTrack.getSampleRate() * audioTrack.getAudioFormat());
                Logger.debug(wtConst.TAGS, "val = " + val);
                timeMilliSeconds = (int) (val * 1000.0f);
                Logger.debug(wtConst.TAGS, "startPlayer - playtime = " + timeMilliSeconds);

            }

            return timeMilliSeconds;

        } else {
            return timeMilliSeconds;
        }

    }

    /**
     * A recording that ends (902) while play-all is paused sets pause, so resuming play-all
     * reloads the PTT list.
     */
    private void checkPlayerState() {
        if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
            pause = true;
        }
    }

    /**
     * Returns "" when nothing was saved, so the input popup starts empty.
     */
    private String getLastInputString() {
        SharedPreferences pref = getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        return pref.getString("lastInputString", "");

    }

    /**
     * The value is in megabytes; validateMaxStorageInput converts it to bytes only for the
     * free-space check. commit writes synchronously.
     */
    private void saveMaxStorageSize(long val) {
        PlayerService.maxStorageVal = val;
        SharedPreferences pref = getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("maxStorageSize", PlayerService.maxStorageVal);
        editor.commit();
    }

    /**
     * Written under the same "silent" key that loadSilentState reads with default true.
     */
    private void saveSilentState(boolean bSilent) {
        SharedPreferences pref = getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("silent", bSilent);
        editor.commit();
    }

    /**
     * Reloads the folders for the selected scope, jumps to the last page and rebuilds pages. It
     * needs the history popup's pttDbHelper and folderPagerAdapter.
     */
    private void refreshPttList(){
        Logger.debug(getClass().getSimpleName(), "changePTTList");

        if (!pttDatabase.isOpen()) {
            pttDatabase = pttDbHelper.getReadableDatabase();
        }

        if (channel_type == CHANNEL_CURRENT) {
            folderList = pttDbHelper.selectPttFolders(pttDatabase, serverAddress, channelId, serverId);
        } else {
            folderList = pttDbHelper.selectPttFolders(pttDatabase, null, null, null);
        }

        folderPagerAdapter.setFolders(folderList);
        if (folderList.size() > 0) {
            pager.setCurrentItem(folderList.size() - 1);
        }
        folderPagerAdapter.notifyDataSetChanged();
    }

    private void savePttButtonType(int val) {
        // 0 is stored as 1, matching loadPttButtonType, which also turns 0 into 1.
        if (val == 0) {
            val = 1;
        }
        SharedPreferences pref = getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("buttonType", val);
        editor.commit();
    }

    /**
     * Stores the GPS flag in PlayerService, persists it with the accuracy flag, and sends 201 (on)
     * or 200 (off) to the service handler when the service is running. It then repaints the
     * switches.
     */
    private void applyGpsSetting(boolean bconnect) {
        PlayerService.isGpsOn = bconnect;
        saveLocationSettings(this);

        if (PlayerService.isGpsOn == true) {
            if (PlayerService.instance != null) {
                PlayerService.instance.serviceHandler.sendEmptyMessage(201);
            }

        } else {
            if (PlayerService.instance != null) {
                PlayerService.instance.serviceHandler.sendEmptyMessage(200);
            }
        }

        updateGpsSwitchView();

    }

    private void saveLastInputString(String str) {
        SharedPreferences pref = getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("lastInputString", str);
        editor.commit();
    }

    /**
     * Returns true when the current history page is empty or its last row is visible. Otherwise it
     * records where to restore the list in pttHistoryViewPosition and returns false; any exception
     * also gives false.
     */
    private boolean isScrollEnd() {
        boolean ret = true;
        int listViewCount = 0;
        int listViewFirstPosition = 0;
        int listViewLastPosition = 0;
        try {
            int pos = pager.getCurrentItem();

            PttCursorAdapter adapter = pttAdapters.get(pos);
            if (adapter != null) {
                listViewCount = adapter.getCount();

            }

            if (listViewCount > 0) {
                ListView historyListView = pttListViews.get(pos);
                if (historyListView != null) {
                    listViewFirstPosition = historyListView.getFirstVisiblePosition();
                    listViewLastPosition = historyListView.getLastVisiblePosition();
                    // Example: 30 rows with rows 10 to 17 visible. 29 > 17 and the span 7 < 17, so
                    // 10 is stored. With rows 0 to 7 visible, the span 7 >= 7, so 0 is stored.
                    if ((listViewCount - 1) > historyListView.getLastVisiblePosition()) {
                        if ((listViewLastPosition - listViewFirstPosition) >= listViewLastPosition) {
                            pttHistoryViewPosition = 0;
                        } else {
                            pttHistoryViewPosition = listViewFirstPosition;
                        }
                        ret = false;
                    }
                }
            }

            Logger.debug(getClass().getSimpleName(), "isScrollEndMove pttHistoryViewPosition=" + pttHistoryViewPosition);
            Logger.debug(getClass().getSimpleName(), "isScrollEndMove listViewCount = " + listViewCount);
            Logger.debug(getClass().getSimpleName(), "isScrollEndMove listViewFirstPosition = " + listViewFirstPosition);
            Logger.debug(getClass().getSimpleName(), "isScrollEndMove listViewLastPosition = " + listViewLastPosition);
            Logger.debug(getClass().getSimpleName(), "isScrollEndMove result = " + ret);

        } catch (Exception e) {
            return false;
        }
        return ret;
    }

    /**
     * Clicks the notification popup's OK button, which runs the same path as a user tap:
     * readNotification, then finish. Does nothing if that popup was never shown.
     */
    public static void closePopup() {
        if (closeButton2 != null) {
            try {
                closeButton2.performClick();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the edit text as a megabyte count. Empty or unparsable input, including decimals,
     * becomes -1 and shows the only-number error; negative values show the same error. Values
     * below 10 show the zero error. Values whose byte size is not below the free external space
     * show the over error. Anything else is saved without a message.
     */
    private void validateMaxStorageInput() {
        EditText editNumber = availableStorageEdit;
        String val = editNumber.getEditableText().toString();

        long inputVal = -1;
        if (val != null && val.length() > 0) {
            try {
                inputVal = Long.parseLong(val);
            } catch (Exception e) {
                inputVal = -1;
            }
        }

        Toast toast = null;
        int msgId;
        // Multiplying by the long inputVal makes the product long, so large megabyte counts cannot
        // overflow. Example: 50 gives 52428800 bytes.
        long inputSize = 1024 * 1024 * inputVal;
        if (0 <= inputVal) {

            if (inputVal < 10) {
                msgId = R.string.max_storage_zero_error;
            } else if (inputSize < MemoryStatus.getAvailableExternalMemorySize()) {
                saveMaxStorageSize(inputVal);
                return;
            } else {
                msgId = R.string.max_storage_over_error;
            }

        } else {
            msgId = R.string.err_only_number;
        }

        //make error msg
        toast = Toast.makeText(this, getString(msgId), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

    }

    /**
     * Updates the service's static path and persists it under "storagePath", the key
     * loadStoragePath reads.
     */
    private void saveStoragePath(String path) {
        PlayerService.storage_path = path;
        SharedPreferences pref = getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("storagePath", PlayerService.storage_path);
        editor.commit();

    }

    private void updateVersionText() {
        // versionText exists only in the about popup (type 22).
        if (versionText == null) {
            return;
        }
        if (PlayerService.appIsDebugMode) {
            versionText.setText(getString(R.string.app_version) + " DEBUG");
        } else {
            versionText.setText(getString(R.string.app_version));
        }
    }

    /**
     * Rejects a mount whose name contains any system-area prefix (a substring test, so "/data"
     * also rejects "/mnt/data1"), and rejects the primary external storage root itself. Every
     * other mount passes.
     */
    private static boolean isUsableStoragePath(String checkName) {

        String[] invalidList = new String[]{"/dev", "/mnt/asec", "/mnt/obb", "/system", "/data", "/cache", "/efs"};
        for (String name : invalidList) {
            if (checkName.contains(name)) {
                return false;
            }
        }
        if (Environment.getExternalStorageDirectory().getAbsolutePath().equals(checkName)) {
            return false;
        }
        return true;
    }

    private void updateGpsSwitchView() {
        // A provisioning GPS value of "disable" hides the whole GPS section. Otherwise the switch
        // images and the accuracy section follow PlayerService.isGpsOn. The views exist only in
        // the settings popup (type 4).
        if (channelConfig != null
                && channelConfig.provisionInfoPacket != null
                && channelConfig.provisionInfoPacket.GPS.equalsIgnoreCase("disable")) {

            gpsLayout.setVisibility(View.GONE);
            locationDetailLayout.setVisibility(View.GONE);

        } else {
            if (PlayerService.isGpsOn == true) {
                gpsOnButton.setBackgroundResource(R.drawable.switch_on_left);
                gpsOffButton.setBackgroundResource(R.drawable.switch_off_right);
                locationDetailLayout.setVisibility(View.VISIBLE);

            } else {
                gpsOnButton.setBackgroundResource(R.drawable.switch_off_left);
                gpsOffButton.setBackgroundResource(R.drawable.switch_on_right);
                locationDetailLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Copies the raw license resource byte by byte and decodes it as UTF-8. Returns null if
     * reading fails.
     */
    private String readLicenseText() {
        String ret = null;
        InputStream input = getResources().openRawResource(R.raw.license);
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            int i = input.read();
            while (i != -1) {
                os.write(i);
                i = input.read();
            }
            ret = new String(os.toByteArray(), "UTF-8");
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Runs the df command and returns the first mount, plus "/", whose size column contains "G"
     * and which passes isUsableStoragePath. Returns "" when none matches or reading fails.
     */
    public static String getMicroSDCardDirectory() {
        String ret = "";

        Process process = null;

        InputStreamReader isReader = null;
        BufferedReader reader = null;

        try {
            process = Runtime.getRuntime().exec("df");

            isReader = new InputStreamReader(process.getInputStream());
            reader = new BufferedReader(isReader);

            long referenceTime = System.currentTimeMillis();
            String line;

            // Once 100 ms pass with no line ready, the loop stops so a silent df cannot hang it.
            // The timer starts at launch and is not reset after each line.
            final long READ_MAX = 100;

            while (true) {
                if (reader.ready()) {
                    // any more line to read?
                    line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    // Example: "/storage/sdcard1  7.4G  1.2G  6.2G  4096" splits into five fields,
                    // has "G" in the second, and gives "/storage/sdcard1/".
                    String[] values = line.split("[ \t]+");
                    if (values.length >= 4) {
                        String mountInfo = values[0];
                        String sizeInfo = values[1].toUpperCase();
                        if (sizeInfo.contains("G") && isUsableStoragePath(mountInfo)) {
                            ret = mountInfo + "/";
                            break;
                        }
                    }
                } else {
                    if (System.currentTimeMillis() - referenceTime > READ_MAX) {
                        break;
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            // Reader and process are released in finally whether or not a mount was found.
            if (isReader != null) {
                try {
                    isReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (process != null) {
                process.destroy();
            }
        }

        return ret;
    }

    public static String loadLanguage(Context context) {

        // A missing key or a stored empty string both fall back to the device's default language.
        PlayerService.lang = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE).getString("language", Locale.getDefault().getLanguage());
        if (PlayerService.lang.equals("")) {
            PlayerService.lang = Locale.getDefault().getLanguage();
        }

        return PlayerService.lang;
    }

    public static void loadLocationSettings(Context context) {

        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        // Both location flags default to false until the user saves them.
        PlayerService.isGpsOn = pref.getBoolean("locationUsing", false);
        PlayerService.bLocationHighAccuracy = pref.getBoolean("locationHighAccuracy", false);

    }

    public static long loadMaxStorageSize(Context context) {

        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        // Defaults to 100, in megabytes.
        PlayerService.maxStorageVal = pref.getLong("maxStorageSize", 100L);
        return PlayerService.maxStorageVal;

    }

    /**
     * Returns the stored value without setting any PlayerService field; showPopup(17) assigns it
     * to PlayerService.isMute itself.
     */
    public static boolean loadMuteState(Context context) {
        return context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE).getBoolean("mute", true);
    }

    public static int loadPttButtonType(Context context) {

        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        // 0, the default for a missing key, becomes 1, the same mapping savePttButtonType applies.
        PlayerService.pttButtonType = pref.getInt("buttonType", 0);
        if (PlayerService.pttButtonType == 0) {
            PlayerService.pttButtonType = 1;
        }

        return PlayerService.pttButtonType;

    }

    public static boolean loadSilentState(Context context) {

        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        // Defaults to true.
        PlayerService.isSilentReconnect = pref.getBoolean("silent", true);

        return PlayerService.isSilentReconnect;

    }

    public static String loadStoragePath(Context context) {

        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        // The default is ROOT_DIRECT_NAME under the external storage root when it is mounted,
        // otherwise under the app's files directory.
        PlayerService.storage_path = pref.getString("storagePath", Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory().toString() + "/" + wtConst.ROOT_DIRECT_NAME : context.getFilesDir().toString() + "/" + wtConst.ROOT_DIRECT_NAME);

        return PlayerService.storage_path;
    }

    public static void saveLanguage(Context context, String language) {
        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("language", language);
        editor.commit();
    }

    public static void saveLocationSettings(Context context) {
        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("locationUsing", PlayerService.isGpsOn);
        editor.putBoolean("locationHighAccuracy", PlayerService.bLocationHighAccuracy);
        editor.commit();

    }

    /**
     * Persists the value under "VIEW_MODE".
     */
    public static void saveViewMode(Context context, int val) {
        SharedPreferences pref = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("VIEW_MODE", val);
        editor.commit();

    }

	// builds the popup screen for the given popup type
	void showPopup(int mode) {
		// Takes the current context, server and channel from PTTContextManager on every call, so a
		// rebuild by onActivityResult sees fresh values. The three string filters become "" when
		// absent.
		pttContext3 = PTTContextManager.getInstance().getCurrentPTTContext();
		serverInfoList = PTTContextManager.getInstance().getServerInfoPacketList();
		currentServer = PTTContextManager.getInstance().getServerInfoPacket();
		channelConfig = PTTContextManager.getInstance().getStmChannelConfig();
		channelInfoPacket = PTTContextManager.getInstance().getChannelConfig();
		serverId = currentServer != null ? currentServer.serverId : "";
		serverAddress = NewWalkieTalkie.getCurrentServerAddress(currentServer, "");
		channelId = channelInfoPacket != null ? channelInfoPacket.chId : "";
		
		switch (mode) {
		case 2:
			Logger.debug(wtConst.TAGS, "POPUP_CHANNEL_LIST");
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_channel_list);
			channelListView = (ExpandableListView) findViewById(jp.co.nesic.skytransceiver2.R.id.list_channel);
			TextView textView = (TextView) findViewById(jp.co.nesic.skytransceiver2.R.id.text_server_name);
			textView.setText(NewWalkieTalkie.changeServerNameByCurLang());
			// Without a channel configuration an empty list is used so the adapter never gets
			// null.
			if (channelConfig != null)
				channelInfos = PTTContextManager.getInstance().getNotConnectedChannelList();
			else
				channelInfos = new ArrayList<ChannelInfoPacket>();

			serverAdapter = new ChannelListAdapter(this, 2);
			serverAdapter.setChannelInfoPackets(channelInfos);

			channelListView.setAdapter(serverAdapter);

			break;

		case 5:
			Logger.debug(wtConst.TAGS, "POPUP_PTT");
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_ptt);
			// The scroll target from a previous history popup is dropped.
			pttHistoryViewPosition=-1;
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			playAllButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_play_all);
			readAllButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_read_all);
			pager = (ViewPager) findViewById(jp.co.nesic.skytransceiver2.R.id.viewpager_history);
			channelRadioGroup = (RadioGroup) findViewById(jp.co.nesic.skytransceiver2.R.id.radio_channel);
			// The radio is checked before the listener is attached, so no callback fires before
			// pttDbHelper is opened further down.
			channelRadioGroup.check(jp.co.nesic.skytransceiver2.R.id.radio_current_channel);
			
			// Changing scope reloads folders, jumps to the last page, enables read-all only if
			// that scope has unread items, resets the play-all image and stops any running
			// playback.
			channelRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							switch (checkedId) {
							case jp.co.nesic.skytransceiver2.R.id.radio_all_channel:
								Logger.debug(wtConst.TAGS, "radio_all_channel");
								channel_type = CHANNEL_ALL;
								folderList = pttDbHelper.selectPttFolders(pttDatabase, null, null, null);
								folderPagerAdapter.setFolders(folderList);
								folderPagerAdapter.notifyDataSetChanged();
								if (folderList.size() > 0)
									pager.setCurrentItem(folderList.size() - 1);
								if (pttDbHelper.getBadgeCountOnAllChannel(pttDatabase) > 0) {
									readAllButton.setEnabled(true);
									readAllButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.play_selected);
								} else{
								    readAllButton.setEnabled(false);
                                    readAllButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.play_normal);
                                }

                                CommonPopup.this.playAllButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.play_normal);
								int position = pager.getCurrentItem();
                                PttCursorAdapter adapter = pttAdapters.get(position);
                                // Only the adapter on the current page is stopped;
                                // notifyDataSetChanged then drops all adapters from the map.
                                if (adapter!=null) adapter.stopPlaying();
								folderPagerAdapter.notifyDataSetChanged();
								if (audioTrack != null) {
							        audioHandler.removeMessages(1000);
									audioTrack.stop();
									audioTrack.flush();
									audioTrack.release();
									audioTrack = null;
								}
								break;
							case jp.co.nesic.skytransceiver2.R.id.radio_current_channel:
								Logger.debug(wtConst.TAGS, "radio_current_channel");
								channel_type = CHANNEL_CURRENT;
								folderList = pttDbHelper.selectPttFolders(pttDatabase, serverAddress, channelId, serverId);
								folderPagerAdapter.setFolders(folderList);
								folderPagerAdapter.notifyDataSetChanged();
								if (folderList.size() > 0)
									pager.setCurrentItem(folderList.size() - 1);
								if (pttDbHelper.getBadgeCountOnCurrentChannel(pttDatabase,
										serverAddress, channelId, serverId) > 0) {
									readAllButton.setEnabled(true);
									readAllButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.play_selected);
								}
								else{
                                    readAllButton.setEnabled(false);
                                    readAllButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.play_normal);
                                }

                                CommonPopup.this.playAllButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.play_normal);
								int position2 = pager.getCurrentItem();
                                PttCursorAdapter adapter1 = pttAdapters.get(position2);
                                if (adapter1!=null) adapter1.stopPlaying();
								folderPagerAdapter.notifyDataSetChanged();
								if (audioTrack != null) {
                                    audioHandler.removeMessages(1000);
									audioTrack.stop();
							        audioTrack.flush();
                                    audioTrack.release();
									audioTrack = null;
								}
								break;
							default:
								break;
							}
						}
					});

            playAllButton.setOnClickListener(this);
            readAllButton.setOnClickListener(this);

			pttDbHelper = PTTDBHelper.getInstance(CommonPopup.this, PlayerService.PTT_DB_VERSION);
			pttDatabase = pttDbHelper.getReadableDatabase();
			// The first load follows channel_type, which onDestroy and the close button reset to
			// CHANNEL_CURRENT.
			folderList = channel_type == CHANNEL_CURRENT ? pttDbHelper.selectPttFolders(pttDatabase, serverAddress, channelId, serverId) : pttDbHelper.selectPttFolders(pttDatabase, null, null, null);
			folderPagerAdapter = new FolderPagerAdapter(folderList);
			pager.setAdapter(folderPagerAdapter);

			if (folderList.size() > 0) {
				pager.setCurrentItem(folderList.size() - 1);
			}

			// Only the current-channel unread count decides the highlight here; otherwise the
			// button keeps its layout background.
			if (0 < pttDbHelper.getBadgeCountOnCurrentChannel(pttDatabase, serverAddress, channelId, serverId))
				readAllButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.play_selected);
			break;

		case 6:
			Logger.debug(wtConst.TAGS, "POPUP_CHAT");
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_chat);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Opening the chat clears the chat badge, persists that, and updates the launcher icon
            // badge.
            PlayerService.chatBadge = 0;
            PlayerService.saveChatBadge(this, PlayerService.chatBadge);

            IconBadgeManager.updateIconBadgeCount(false, this, "");

			alarmModeLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.alarm_mode_layout);
			alarmModeLayout.setVisibility(View.VISIBLE);
			alarmModeButton=(Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_alarm_mode);
			alarmModeButton.setOnClickListener(this);
			
			chatTitleText = (TextView) findViewById(jp.co.nesic.skytransceiver2.R.id.text_chat_title);
			chatSendButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_send);
			chatEdit = (EditText)findViewById(jp.co.nesic.skytransceiver2.R.id.edit_chat);
			onlyChatButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_only_chat);
			viewOnlyChatLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.layout_view_only_chat);
			chatPager = (ViewPager) findViewById(jp.co.nesic.skytransceiver2.R.id.viewpager_chat);
			if (PlayerService.currentChannelChatViewing) {
				onlyChatButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.chatonly_ch);
			} else {
				onlyChatButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.chatonly_un);
			}
			if (PlayerService.channelAlarmMode) {
				alarmModeButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.chatonly_ch);
			} else {
				alarmModeButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.chatonly_un);
			}
			onlyChatButton.setOnClickListener(this);
			chatSendButton.setOnClickListener(this);
			// Send starts disabled. The text watcher enables it once text is typed, and
			// audioHandler turns field and button on and off with 502 and 503.
			chatSendButton.setEnabled(false);
			this.chatDbHelper = ChatDBHelper.getInstance(CommonPopup.this, PlayerService.CHAT_DB_VERSION);
			chatDatabase = this.chatDbHelper.getReadableDatabase();

			// Marks chats read in the shown scope before loading folders, so the first pages show
			// them as read.
			if (PlayerService.currentChannelChatViewing) {
				this.chatDbHelper.updateReadChatCurrentChannel(this.chatDbHelper
						.getReadableDatabase(), serverAddress, channelId);
				folderList = this.chatDbHelper.selectChatFolders(chatDatabase,
						serverAddress, channelId);
			} else {
				this.chatDbHelper.updateReadChat(this.chatDbHelper.getReadableDatabase());
				folderList = this.chatDbHelper.selectChatFolders(chatDatabase,
						null, null);
			}
			chatPagerAdapter = new ChatPagerAdapter(folderList);
			chatPager.setAdapter(chatPagerAdapter);

			if (folderList.size() > 0)
				chatPager.setCurrentItem(folderList.size() - 1);
			
			chatEdit.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
					Logger.debug(wtConst.TAGS, "s.length = "
							+ s.toString().getBytes().length + "count = "+count);
					// The button tracks whether the field is empty; it is not linked to the
					// connection state.
					if(s.length() == 0){
						chatSendButton.setEnabled(false);
					}else{
						chatSendButton.setEnabled(true);
					}
					
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			});
			

			PTTContext pttContext = PTTContextManager.getInstance().getCurrentPTTContext();
			// Only when the player's controller reports state 1003 does the field get focus. A
			// missing player or any other state disables field and button until 502 arrives.
			if (pttContext != null && pttContext.player != null && pttContext.player.getController() != null &&
					pttContext.player.getController().getState() == 1003) {
				chatEdit.requestFocus();
			} else {
				Logger.debug(wtConst.TAGS, "edit_chat.setEnabled(false)" + " btn_send.setEnabled(false)");
				chatEdit.setEnabled(false);
				chatSendButton.setEnabled(false);
			}
			break;

		case 7:
			Logger.debug(wtConst.TAGS, "POPUP_LANGUAGE");
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_language);
			ListView listView = (ListView) findViewById(jp.co.nesic.skytransceiver2.R.id.list_language);
			// The order here fixes the index returned by LanguageListAdapter: 0 to 4 map to ko,
			// en, ja, zh and es in onActivityResult case 1.
			List<String> items = new ArrayList<String>();
			items.add(getString(jp.co.nesic.skytransceiver2.R.string.korean));
			items.add(getString(jp.co.nesic.skytransceiver2.R.string.english));
			items.add(getString(jp.co.nesic.skytransceiver2.R.string.japanese));
			items.add(getString(jp.co.nesic.skytransceiver2.R.string.chinese));
			items.add(getString(jp.co.nesic.skytransceiver2.R.string.spanish));

			listView.setAdapter(new LanguageListAdapter(this, items));

			break;

		case 8:
			Logger.debug(wtConst.TAGS, "POPUP_PATH");
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_path);
			ListView listView1 = (ListView) findViewById(jp.co.nesic.skytransceiver2.R.id.list_path);
			
			List<String> paths = new ArrayList<String>();
			
			String SdPath = "";

			String mounted = Environment.getExternalStorageState();
			if (mounted.equals(Environment.MEDIA_MOUNTED)) {
				SdPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
			} else {
				SdPath = "unmounted" + "/";
			}
			File mSdFilePath = new File(SdPath);
			
			// When the directory does not exist, SdPath becomes "" and the card entry is left out;
			// the internal entry is always added.
			if (!mSdFilePath.exists()) {
				SdPath = "";
			}
			String SdFileDir = SdPath;
			Logger.debug(wtConst.TAGS, "mSdPath = " + SdFileDir);
			String externelSdPath = getMicroSDCardDirectory();
			Logger.debug(wtConst.TAGS, "externelSdPath = " + externelSdPath);
			// Each row reads "path (label)"; PathListAdapter returns the text before the first
			// space. Example: "/files (internal)" gives "/files".
			if(SdFileDir.length() != 0){
				paths.add(SdFileDir + wtConst.ROOT_DIRECT_NAME + " ("
						+ getString(jp.co.nesic.skytransceiver2.R.string.sdcard) + ")");
			}
			
			String mFilePath = this.getFilesDir().toString();
			paths.add(mFilePath + " (" + getString(jp.co.nesic.skytransceiver2.R.string.internal_memory)
					+ ")");

			listView1.setAdapter(new PathListAdapter(this, paths));
			break;

		case 9:
			Logger.debug(wtConst.TAGS, "POPUP_DIRECT_INPUT_SEARCH");
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_direct_input_search);
			
			inputEditText = (EditText) findViewById(jp.co.nesic.skytransceiver2.R.id.edit_search);
			closeButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_ok);
			
			// OK starts disabled; the watcher enables it once the field has text, including text
			// appended from the saved last input.
			closeButton.setEnabled(false);
			closeButton.setOnClickListener(this);
			// no input suggestions
			inputEditText.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			
			inputEditText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					if(s.length() == 0){
						closeButton.setEnabled(false);
					}else{
						closeButton.setEnabled(true);
					}
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			
			// Appending the last saved input fires the watcher, so OK is enabled when a previous
			// value exists.
			inputEditText.append(getLastInputString());
			
			showKeyboard(inputEditText);
			break;
		
		case 10:
			Logger.debug(wtConst.TAGS, "POPUP_WARNNING");
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_warning);
			closeButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_ok);
			cancelButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_cancel);
			closeButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);	
			break;
			
		case 11:
			Logger.debug(wtConst.TAGS, "POPUP_UPDATE");
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_update);
			closeButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_ok);
			cancelButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_cancel);
			closeButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);	
			break;
			
		case 12:
            Logger.debug(wtConst.TAGS, "POPUP_NOTIFICATION");
            setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_notification);
            // Both fields point to the same OK button. closeButton2 is the static one used by
            // closePopup.
            closeButton2 = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_ok);
            closeButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_ok);
            closeButton.setOnClickListener(this);
            closeButton2.setOnClickListener(this);
    		
    		// The notification text comes from the launch bundle under POPUP_NOTI_CONTENT.
    		String noti_message = popupBundle.getString("POPUP_NOTI_CONTENT");
    		TextView notiText = (TextView) findViewById(jp.co.nesic.skytransceiver2.R.id.text_noti_content);
    		// Scroll text moving
    		notiText.setMovementMethod(new ScrollingMovementMethod());
    		notiText.setText(noti_message);
    		
			break;
		case 4:
			Logger.debug(wtConst.TAGS, "POPUP_SETTINGS");
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_simple_settings);
			loginIdLayout=(LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.layout_login_ID);
			loginIdText=(TextView) findViewById(jp.co.nesic.skytransceiver2.R.id.tv_login_id);
			aboutAirpttButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_about_airptt);
			aboutText = (TextView) findViewById(jp.co.nesic.skytransceiver2.R.id.text_about);
			aboutText.setText(getString(jp.co.nesic.skytransceiver2.R.string.about_text, getString(jp.co.nesic.skytransceiver2.R.string.app_name)));
			loginIdText.setText(getString(jp.co.nesic.skytransceiver2.R.string.account_settings));
			
			gpsOnButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_gps_on);
			gpsOffButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_gps_off);

			locationDetailLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.layout_location_detail_setting);
			locationTypeRadioGroup = (RadioGroup) findViewById(jp.co.nesic.skytransceiver2.R.id.radio_group_location_type);
			exitButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_exit);

			gpsLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.layout_gps);
			loginSettingButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_login_setting);
			airpttSettingButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_airptt_setting);
			bluetoothSettingButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_more_bluetooth_setting);
			audioSettingButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_more_audio_setting);
			exitButton.setOnClickListener(this);
			gpsOnButton.setOnClickListener(this);
			gpsOffButton.setOnClickListener(this);
			loginSettingButton.setOnClickListener(this);
			airpttSettingButton.setOnClickListener(this);
			bluetoothSettingButton.setOnClickListener(this);
			audioSettingButton.setOnClickListener(this);
			aboutAirpttButton.setOnClickListener(this);

			// Stored settings are loaded before the accuracy radio is checked, and the listener is
			// attached afterwards, so the initial check writes nothing.
			loadLocationSettings(this);
			locationTypeRadioGroup.check(PlayerService.bLocationHighAccuracy ? jp.co.nesic.skytransceiver2.R.id.radio_group_location_high
					: jp.co.nesic.skytransceiver2.R.id.radio_group_location_low);

			locationTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					Logger.debug(getClass().getSimpleName(), "onCheckedChanged checkedId="+checkedId);
					boolean highAccuracy = false;
					switch (checkedId) {
						case jp.co.nesic.skytransceiver2.R.id.radio_group_location_high:
							FileLogger.write("UI", "RB_LocationPrecision", " Location High Accuracy");
							highAccuracy = true;
							break;

						case jp.co.nesic.skytransceiver2.R.id.radio_group_location_low:
							FileLogger.write("UI", "RB_LocationPrecision", " Location Low Accuracy");
							break;
					}
					PlayerService.bLocationHighAccuracy = highAccuracy;

					// When GPS is on, a new accuracy is applied and saved at once through
					// applyGpsSetting(true). When GPS is off, the choice sits only in the static
					// field until GPS is turned on and saveLocationSettings runs.
					if ( PlayerService.isGpsOn ) {
						applyGpsSetting( true );
					}
				}
			});
			
			updateGpsSwitchView();

			Logger.debug(wtConst.TAGS, "MemoryStatus.getTotalInternalMemorySize() = "
					+ MemoryStatus.getTotalInternalMemorySize());
			Logger.debug(wtConst.TAGS, "MemoryStatus.getTotalExternalMemorySize() = "
					+ MemoryStatus.getTotalExternalMemorySize());
			Logger.debug(wtConst.TAGS, "MemoryStatus.getAvailableInternalMemorySize() = "
					+ MemoryStatus.getAvailableInternalMemorySize());
			Logger.debug(wtConst.TAGS, "MemoryStatus.getAvailableExternalMemorySize() = "
					+ MemoryStatus.getAvailableExternalMemorySize());

			
			break;
			
		case 22:
			Logger.debug(wtConst.TAGS, "POPUP_ABOUT_AIRPTT");
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_about_airptt);
			homepageLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.layout_homepage);
			licenseLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.layout_license);
			termsOfUseLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.layout_terms_of_use);
			privacyPolicyLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.layout_privacy_policy);
			
			homepageUrlText = (TextView) findViewById(jp.co.nesic.skytransceiver2.R.id.text_homepage_url);
			versionText = (TextView) findViewById(jp.co.nesic.skytransceiver2.R.id.text_version);
			licenseButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_license);
			termsOfUseButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_terms_of_use);
			privacyPolicyButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_privacy_policy);
			aboutTitleText = (TextView) findViewById(jp.co.nesic.skytransceiver2.R.id.about_title_text);
			aboutTitleText.setText(getString(jp.co.nesic.skytransceiver2.R.string.about_text, getString(jp.co.nesic.skytransceiver2.R.string.app_name)));
			homepageLayout.setVisibility(View.GONE);
			licenseLayout.setVisibility(View.GONE);
			termsOfUseLayout.setVisibility(View.GONE);
			privacyPolicyLayout.setVisibility(View.GONE);
			
			// Shows the provisioned homepage when one is set, otherwise the string resource,
			// underlined through Html.fromHtml.
			if(channelConfig != null && channelConfig.provisionInfoPacket != null && channelConfig.provisionInfoPacket.Homepage != null
					&& channelConfig.provisionInfoPacket.Homepage.length() >0 ){
				homepageUrlText.setText(Html.fromHtml("<u>"+ channelConfig.provisionInfoPacket.Homepage + "</u>"));
			}else{
				homepageUrlText.setText(Html.fromHtml("<u>"+ getString(jp.co.nesic.skytransceiver2.R.string.settings_homepage) + "</u>"));

			}
			homepageUrlText.setOnClickListener(this);
			versionText.setOnClickListener(this);
            licenseButton.setOnClickListener(this);
            termsOfUseButton.setOnClickListener(this);
            privacyPolicyButton.setOnClickListener(this);
			updateVersionText();
			
			
			break;
			
		case 23:
			Logger.debug(wtConst.TAGS, "POPUP_LICENSE");
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_license_info);
			
			licenseText = (TextView) findViewById(jp.co.nesic.skytransceiver2.R.id.license_text);

			licenseText.setText(readLicenseText());
			break;
		case 17:
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_airptt_settings);
			Logger.debug(wtConst.TAGS, "POPUP_MORE_SETTINGS");
			saveStorageButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_save_storage);
			savePathButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_save_path);
			availableStorageEdit = (EditText) findViewById(jp.co.nesic.skytransceiver2.R.id.edit_available_storage);
			silentOnButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_silent_on);
			silentOffButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_silent_off);
			toggleOnButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_toggle_on);
			toggleOffButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_toggle_off);
			autoForegroundOnButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_auto_foreground_on);
			autoForegroundOffButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_auto_foreground_off);
			pttKeyOnButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_ptt_key_on);
			pttKeyOffButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_ptt_key_off);
			pttKeyLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.layout_ptt_key_on);
			autoEnableLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.layout_auto_enable);
			groupPttOnButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_group_ptt_enable_on);
			groupPttOffButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_group_ptt_enable_off);
			frontPlayLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.layout_front_play);
			frontPlayOnButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_front_play_on);
			frontPlayOffButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_front_play_off);
			vibratorSettingLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.vibrator_setting_layout);
			vibratorOnButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_vibrator_on);
			vibratorOffButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_vibrator_off);
			emergencyLockLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.emergencyLock_setting_layout);
			emergencyLockOnButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_emergencyLock_on);
			emergencyLockOffButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_emergencyLock_off);
			
			dozeLayout=(LinearLayout)findViewById(jp.co.nesic.skytransceiver2.R.id.doze_setting_layout);
			dozeOnButton=(Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_doze_on);
			dozeOffButton=(Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_doze_off);
			
			pressHoldOffButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_press_hold_off);
			pressHoldOnButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_press_hold_on);
			// The doze controls need API 23 or later.
			if(Build.VERSION.SDK_INT < 23){
				dozeLayout.setVisibility(View.GONE);
				dozeOffButton.setVisibility(View.GONE);
				dozeOnButton.setVisibility(View.GONE);
			}

			// One-to-one and front-play options appear only when the context enables group calls.
			if (pttContext3.isEnableGroupCall()) {
				autoEnableLayout.setVisibility(View.VISIBLE);
                frontPlayLayout.setVisibility(View.VISIBLE);
			} else {
				autoEnableLayout.setVisibility(View.GONE);
                frontPlayLayout.setVisibility(View.GONE);
			}

			// The emergency lock option is shown only to channel leaders.
			if (pttContext3.getChannelInfo().leader.equalsIgnoreCase("yes")) {
				emergencyLockLayout.setVisibility(View.VISIBLE);
			} else {
				emergencyLockLayout.setVisibility(View.GONE);
			}
			
			dozeOnButton.setOnClickListener(this);
			dozeOffButton.setOnClickListener(this);
			pressHoldOffButton.setOnClickListener(this);
			pressHoldOnButton.setOnClickListener(this);
			saveStorageButton.setOnClickListener(this);
			savePathButton.setOnClickListener(this);
			silentOnButton.setOnClickListener(this);
			silentOffButton.setOnClickListener(this);
			toggleOnButton.setOnClickListener(this);
			toggleOffButton.setOnClickListener(this);
			autoForegroundOnButton.setOnClickListener(this);
			autoForegroundOffButton.setOnClickListener(this);
			pttKeyOnButton.setOnClickListener(this);
			pttKeyOffButton.setOnClickListener(this);
			groupPttOnButton.setOnClickListener(this);
			groupPttOffButton.setOnClickListener(this);
			frontPlayOnButton.setOnClickListener(this);
			frontPlayOffButton.setOnClickListener(this);
			vibratorOnButton.setOnClickListener(this);
			vibratorOffButton.setOnClickListener(this);
			emergencyLockOnButton.setOnClickListener(this);
			emergencyLockOffButton.setOnClickListener(this);
			
			// The storage field is prefilled with the saved megabyte count; the save button sits
			// beside it.
			availableStorageEdit.append(Long.toString(loadMaxStorageSize(CommonPopup.this)));
			currentPath = loadStoragePath(CommonPopup.this);
			// previousPath records the path in use so that a later path change can delete the old
			// history files.
			previousPath = currentPath;
			savePathButton.setText(previousPath);

			PlayerService.isMute = loadMuteState(CommonPopup.this);
			
			Logger.debug(wtConst.TAGS, "isMute = "+PlayerService.isMute);
			btnOnOffView(silentOnButton, getString(jp.co.nesic.skytransceiver2.R.string.yes), silentOffButton, getString(jp.co.nesic.skytransceiver2.R.string.no), PlayerService.isSilentReconnect);
			btnOnOffView(autoForegroundOnButton, getString(jp.co.nesic.skytransceiver2.R.string.yes), autoForegroundOffButton, getString(jp.co.nesic.skytransceiver2.R.string.no), PlayerService.isAutoForeground);
			btnOnOffView(vibratorOnButton, getString(jp.co.nesic.skytransceiver2.R.string.yes), vibratorOffButton, getString(jp.co.nesic.skytransceiver2.R.string.no), PlayerService.vibratorFlag);
			btnOnOffView(pressHoldOnButton, getString(jp.co.nesic.skytransceiver2.R.string.yes), pressHoldOffButton, getString(jp.co.nesic.skytransceiver2.R.string.no), PlayerService.isEarPhonePressHold);
			
			if(PlayerService.isPTTKeySettingOn){
				pttKeyOnButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.switch_on_left);
				pttKeyOffButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.switch_off_right);
				pttKeyLayout.setVisibility(View.VISIBLE);
			}
			else{
				pttKeyOffButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.switch_on_right);
				pttKeyOnButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.switch_off_left);
				pttKeyLayout.setVisibility(View.GONE);
			}

			btnOnOffView(groupPttOnButton, getString(jp.co.nesic.skytransceiver2.R.string.yes), groupPttOffButton, getString(jp.co.nesic.skytransceiver2.R.string.no), PlayerService.isGroupAutoEnable);
            btnOnOffView(frontPlayOnButton, getString(jp.co.nesic.skytransceiver2.R.string.yes), frontPlayOffButton, getString(jp.co.nesic.skytransceiver2.R.string.no), PlayerService.isALLPlay);
			btnOnOffView(emergencyLockOnButton, getString(jp.co.nesic.skytransceiver2.R.string.yes), emergencyLockOffButton, getString(jp.co.nesic.skytransceiver2.R.string.no), PlayerService.emergencyLockFlag);
			
			Logger.debug(wtConst.TAGS, "MemoryStatus.getTotalInternalMemorySize() = " + MemoryStatus.getTotalInternalMemorySize());
			Logger.debug(wtConst.TAGS, "MemoryStatus.getTotalExternalMemorySize() = "+MemoryStatus.getTotalExternalMemorySize());
			Logger.debug(wtConst.TAGS, "MemoryStatus.getAvailableInternalMemorySize() = "+MemoryStatus.getAvailableInternalMemorySize());
			Logger.debug(wtConst.TAGS, "MemoryStatus.getAvailableExternalMemorySize() = "+MemoryStatus.getAvailableExternalMemorySize());
			
			
			// A signed decimal keypad is offered. validateMaxStorageInput still rejects negatives,
			// decimals and values below 10.
			availableStorageEdit.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// The keyboard's done action runs the same validation as the save button; returning
			// false keeps the default handling.
			availableStorageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if ( actionId == EditorInfo.IME_ACTION_DONE ) {
						validateMaxStorageInput();
					}
					return false;
				}
			});

			availableStorageEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
					if(s.length() == 0){
						saveStorageButton.setEnabled(false);
						saveStorageButton.setTextColor(Color.DKGRAY);
					}else{
						saveStorageButton.setEnabled(true);
						saveStorageButton.setTextColor(Color.WHITE);
					}
				
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			});
			
			
			
			pttButtonTypeRadioGroup = (RadioGroup) findViewById(jp.co.nesic.skytransceiver2.R.id.radio_group_ptt_button_type);
			
			int loadPTTButtonType = loadPttButtonType(CommonPopup.this);
			// The radio is checked before its listener is attached. A stored type that matches no
			// case leaves the group unchecked.
			switch (loadPTTButtonType) {
				case PlayerService.PTT_BUTTON_LOCK_TYPE_PRESS_AND_HOLD:
					pttButtonTypeRadioGroup.check(jp.co.nesic.skytransceiver2.R.id.radio_group_ptt_button_type_press_and_hold);
					break;
				case PlayerService.PTT_BUTTON_LOCK_TYPE_TOGGLE:
					pttButtonTypeRadioGroup.check(jp.co.nesic.skytransceiver2.R.id.radio_group_ptt_button_type_toggle);
					break;
				case PlayerService.PTT_BUTTON_LOCK_TYPE_AUTO:
					pttButtonTypeRadioGroup.check(jp.co.nesic.skytransceiver2.R.id.radio_group_ptt_button_type_auto);
					break;
			}
			
			
			pttButtonTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							// Any checked id other than press-and-hold or toggle is saved as the
							// auto type.
							int iType = PlayerService.PTT_BUTTON_LOCK_TYPE_AUTO;
							
							switch (checkedId) {
								case jp.co.nesic.skytransceiver2.R.id.radio_group_ptt_button_type_press_and_hold:
									FileLogger.write("UI", "RB_PttButtonActionMode", "LOCK_TYPE_PRESS_AND_HOLD");
									iType = PlayerService.PTT_BUTTON_LOCK_TYPE_PRESS_AND_HOLD;
									break;

								case jp.co.nesic.skytransceiver2.R.id.radio_group_ptt_button_type_toggle:
									FileLogger.write("UI", "RB_PttButtonActionMode", "LOCK_TYPE_TOGGLE");
									iType = PlayerService.PTT_BUTTON_LOCK_TYPE_TOGGLE;
									break;
							}

							PlayerService.pttButtonType = iType;
							savePttButtonType(iType);
						}
					});
			
			
			pttKeyGroup = (RadioGroup) findViewById(jp.co.nesic.skytransceiver2.R.id.radio_group_ptt_key);
			
			userPttKeyLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.layout_user_ptt_key);
			userPttKeyText = (TextView) findViewById(jp.co.nesic.skytransceiver2.R.id.text_user_ptt_key_code);
			
			int keyCode = PTTKeyEvent.getInstance().getUserPTTButtonKey(); 
			// -1 means no user key is stored, so the code field stays blank.
			if(-1 != keyCode){
				userPttKeyText.setText(String.valueOf(keyCode));
			}else{
				userPttKeyText.setText("");
			}
			
			PTTKeyEvent.PTT_BUTTON_MODE pttButtonMode = PTTKeyEvent.getInstance().getPTTButtonMode();
			if ( PTTKeyEvent.PTT_BUTTON_MODE.user == pttButtonMode ) {
				pttKeyGroup.check(jp.co.nesic.skytransceiver2.R.id.radio_group_ptt_key_user);
			}
			else {
				pttKeyGroup.check(jp.co.nesic.skytransceiver2.R.id.radio_group_ptt_key_volume);
			}

			if ( PTTKeyEvent.PTT_BUTTON_MODE.user == pttButtonMode ) {
				userPttKeyLayout.setVisibility(View.VISIBLE);
			}
			else {
				userPttKeyLayout.setVisibility(View.GONE);
			}
            pttKeyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					Logger.debug(getClass().getSimpleName(), "radio_group_ptt_key onCheckedChanged checkedId="+checkedId);
					PTTKeyEvent.PTT_BUTTON_MODE pttButtonMode = PTTKeyEvent.PTT_BUTTON_MODE.volume;
					// Any change of key mode first calls definedRequestUnLock on the running
					// service.
					if ( PlayerService.instance != null ) {
						PlayerService.instance.definedRequestUnLock();
					}

					if (jp.co.nesic.skytransceiver2.R.id.radio_group_ptt_key_user == checkedId) {
						pttButtonMode = PTTKeyEvent.PTT_BUTTON_MODE.user;
					}
					else {
						pttButtonMode = PTTKeyEvent.PTT_BUTTON_MODE.volume;
					}

					PTTKeyEvent.getInstance().setPTTButtonMode( pttButtonMode );
					Logger.debug(getClass().getSimpleName(), "radio_group_ptt_key pttButtonMode="+pttButtonMode);
					if ( PTTKeyEvent.PTT_BUTTON_MODE.user == pttButtonMode ) {
						userPttKeyLayout.setVisibility(View.VISIBLE);
					}
					else {
						// Switching to the volume keys also removes the stored user key, so it
						// must be captured again later.
						userPttKeyLayout.setVisibility(View.GONE);
						PTTKeyEvent.getInstance().removeUserPTTButtonKey();
						userPttKeyText.setText("");
					}
				}
			});


			break;
			
		case 19:
			Logger.debug(wtConst.TAGS, "POPUP_AUDIO_SETTINGS");
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_audio_settings);
			break;
			
		case 15:
			Logger.debug(wtConst.TAGS, "POPUP_LANGUAGE");
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_deleteinfo);
			break;
			
		case 16:
			popupBundle = getIntent().getBundleExtra(wtConst.BUNDLE);
			
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_setting_ip);
			ipEditText = (EditText) findViewById(jp.co.nesic.skytransceiver2.R.id.edit_login_ip);
			closeButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_set_ip_ok);
			String deviceIp = popupBundle.getString("POPUP_USERIP");
            if(deviceIp == null)
               deviceIp = ""; 
			ipEditText.setText(deviceIp);
			ipEditText.setInputType(InputType.TYPE_NULL);
			ipEditText.setSelection(ipEditText.getText().toString().length());
			//trigger when touched on the editText
			ipEditText.setOnClickListener(this);
			closeButton.setOnClickListener(this);
			break;
		case 20:
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_login_settings);
			dualSettingLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.dual_setting_layout );
			dualChannelOnButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_dual_on);
			dualChannelOffButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_dual_off);
			autoLoginOnButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_autologin_on);
			autoLoginOffButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_autologin_off);
			autoLoginLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.layout_autologin);
			logoutLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.layout_setting_logout);
			
			languageButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_language);
			logoutButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_setting_logout);
			logoutText = (TextView) findViewById(jp.co.nesic.skytransceiver2.R.id.txt_setting_logout);
			
			bootModeNoButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_boot_mode_off);
			bootModeOnButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_boot_mode_on);
			
			// When the profile does not enable multi-channel, the dual setting is hidden and the
			// flag is forced off.
			boolean b= pttContext3.getStmConfig().profileInfoPacket.getPropertyBoolean("option.ptt.multiChannel.enable", false);
			if(b==false){
				dualSettingLayout.setVisibility(View.GONE);
				dualChannelOffButton.setVisibility(View.GONE);
				dualChannelOnButton.setVisibility(View.GONE);
				PlayerService.multiChannelFlag = false;
			}else{
				dualSettingLayout.setVisibility(View.VISIBLE);
				dualChannelOffButton.setVisibility(View.VISIBLE);
				dualChannelOnButton.setVisibility(View.VISIBLE);
			}
			
			logoutLayout.setVisibility(View.VISIBLE);
			autoLoginLayout.setVisibility(View.VISIBLE);
			
			
			if(null != pttContext3.getServerInfo() && null != pttContext3.getServerInfo().userId){
				logoutText.setText(pttContext3.getServerInfo().userId);
			}else{
				logoutText.setText("");
			}
			String lang = PlayerService.lang;
			String language = "";
			
			// Codes without a label, and "ko", show the Korean label on the language button.
			if (!lang.equals("ko")) {
				if(lang.equals("en")){
					language = getString(jp.co.nesic.skytransceiver2.R.string.english);
				} else if (lang.equals("ja")) {
                    language = getString(jp.co.nesic.skytransceiver2.R.string.japanese);
                } else if (lang.equals("zh")) {
                    language = getString(jp.co.nesic.skytransceiver2.R.string.chinese);
                } else if (lang.equals("es")) {
					language = getString(jp.co.nesic.skytransceiver2.R.string.spanish);
				} else {
					language = getString(jp.co.nesic.skytransceiver2.R.string.korean);
				}
			} else {
				language = getString(jp.co.nesic.skytransceiver2.R.string.korean);
			}
			dualChannelOffButton.setOnClickListener(this);
			dualChannelOnButton.setOnClickListener(this);
			bootModeNoButton.setOnClickListener(this);
			bootModeOnButton.setOnClickListener(this);
			languageButton.setText(language);
			languageButton.setOnClickListener(this);
			autoLoginOnButton.setOnClickListener(this);
			autoLoginOffButton.setOnClickListener(this);
			logoutButton.setText(getString(jp.co.nesic.skytransceiver2.R.string.logout));
			logoutButton.setOnClickListener(this);
			
			btnOnOffView(dualChannelOnButton, getString(jp.co.nesic.skytransceiver2.R.string.yes), dualChannelOffButton, getString(jp.co.nesic.skytransceiver2.R.string.no), PlayerService.multiChannelFlag);
			
			if(PlayerService.requestIsAutoLogin) {
				autoLoginOnButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.switch_on_left);
				autoLoginOffButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.switch_off_right);
			}else{
				autoLoginOnButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.switch_off_left);
				autoLoginOffButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.switch_on_right);
			}
			
			if(PlayerService.bootMode) {
				bootModeNoButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.switch_off_right);
				bootModeOnButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.switch_on_left);
			}else{
				bootModeOnButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.switch_off_left);
				bootModeNoButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.switch_on_right);
			}
			
			break;
		case 24: {
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_terms_of_use);
			agreementWebView = (WebView) findViewById(jp.co.nesic.skytransceiver2.R.id.web_service_agreement);
			String deviceLanguage = Locale.getDefault().getLanguage();
			String termsUrl = "http://vendor.example/"
					+ (deviceLanguage.equals("ko") ? "korean/termsofuse_ko.html" : "termsofuse_en.html");
			// LOAD_NO_CACHE makes the WebView fetch the page from the network each time. The
			// device language chooses the Korean or English page.
			agreementWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			agreementWebView.loadUrl(termsUrl);
			break;
		}
		case 25: {
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_privacy_policy);
			agreementWebView = (WebView) findViewById(jp.co.nesic.skytransceiver2.R.id.web_service_agreement);
			String deviceLanguage = Locale.getDefault().getLanguage();
			String privacyUrl = "http://vendor.example/"
					+ (deviceLanguage.equals("ko") ? "korean/privacy_ko.html" : "privacy_en_new.html");
			agreementWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			agreementWebView.loadUrl(privacyUrl);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Shows the soft keyboard for the field 100 ms later, posted to the field's own message queue.
	 */
	void showKeyboard(final EditText editText) {
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				Logger.debug(wtConst.TAGS, "showKeyBoard");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 100);
	}

    boolean isDomainName(String domain) {
        try{
            String regEx = "^((http|ftp|https)://)?([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,65}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,6}$";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(domain);
            return m.matches();
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

	void toggleKeyboard(EditText editText) {
		// The argument is not passed to the input manager; toggleSoftInput flips the keyboard for
		// the focused window.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

    boolean isIpAddress(String ip) {
        try{
            String regEx = "^([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])(\\.([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])){3}$";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(ip);
            return m.matches();
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

	/**
	 * Paints a two-button switch through backgrounds only: isOn lights the left button and dims
	 * the right one, and false does the reverse.
	 */
	public void btnOnOffView(Button onButton, String onText, Button offButton, String offText, boolean isOn) {
		int offBackground;
		if (isOn) {
			onButton.setBackgroundResource(R.drawable.switch_on_left);
			offBackground = R.drawable.switch_off_right;
		} else {
			onButton.setBackgroundResource(R.drawable.switch_off_left);
			offBackground = R.drawable.switch_on_right;
		}
		offButton.setBackgroundResource(offBackground);
	}

	@Override
	public ArrayList<String> checkPermissions(Context context, String[] permissions) {
		return super.checkPermissions(context, permissions);
	}

	/**
	 * Lights the doze switch when the app is exempt from battery optimization. onResume calls it
	 * for the settings popup so the switch reflects the result of the system screen.
	 */
	public void dozeModeBtnSetting() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String packageName = getPackageName();
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
			btnOnOffView(dozeOnButton, getString(R.string.yes), dozeOffButton, getString(R.string.no), isIgnoringBatteryOptimizations);
		}
	}

	@Override
	public void finish() {
		Logger.info(getClass().getSimpleName(), "finish");
		// Play-all turns the bluetooth speaker on, so leaving the history popup turns it off.
		if (CommonPopup.popup_type == 5) {
			PTTBluetoothManager.getInstance().bluetoothSpeakerOff();
		}
		// Clears the popup handler on PTTContextManager. A CommonPopup that comes back to the
		// front sets it again in onResume.
		PTTContextManager.getInstance().setPopupHandler(null);
		CommonPopup.popup_type = -1;
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug(wtConst.TAGS, "requestCode = " + requestCode + " resultCode = " + resultCode + " data = " + data);

		// result of the battery optimization settings screen
		if (requestCode == 19) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				String packageName = getPackageName();
				PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
				FileLogger.write("UI", "CommonPopup", "BATTERY_OPTIMIZATION_SETTINGS=",
						pm.isIgnoringBatteryOptimizations(packageName) ? "battery optimization on" : "battery optimization off");
			}
			return;
		}

		switch (requestCode) {
			case 1: // 언어선택
				if (resultCode == RESULT_OK) {
					String text = "";
					// The index is the row position in the language list, mapped to a code below.
					int index = data.getIntExtra(wtConst.RESULT, 0);
					Logger.debug(wtConst.TAGS, "onActivityResult - position = " + index);
					switch (index) {
						case 0:
							PlayerService.lang = "ko";
							text = getString(R.string.korean);
							break;
						case 1:
							PlayerService.lang = "en";
							text = getString(R.string.english);
							break;
						case 2:
							PlayerService.lang = "ja";
							text = getString(R.string.japanese);
							break;
						case 3:
							PlayerService.lang = "zh";
							text = getString(R.string.chinese);
							break;
						case 4:
							PlayerService.lang = "es";
							text = getString(R.string.spanish);
							break;
					}

					saveLanguage(this, PlayerService.lang);
					// The new language is saved, the main screen is told through message 204, and
					// the locale is applied to application resources before the screen is rebuilt.
					uiHandler.sendEmptyMessage(204);

					Locale locale = new Locale(PlayerService.lang);
					Locale.setDefault(locale);

					Configuration config = new Configuration();
					config.locale = locale;
					getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

					languageButton.setText(text);
					languageChanged = true;

					// Rebuilds the login settings layout in place with the new locale. The break
					// then reaches the close-button rewiring below.
					showPopup(20);
				} else {
					return;
				}
				break;

			case 2:
				if (resultCode == RESULT_OK) {
					Bundle bundle;
					Intent i;

					String newPath = data.getStringExtra(wtConst.RESULT);
					Logger.debug(wtConst.TAGS, "newPath = " + newPath);
					Logger.debug(wtConst.TAGS, "path = " + currentPath);

					// Choosing the path already in use does nothing. Otherwise a warning popup
					// (type 10) opens with request 4, and only its OK applies the change.
					if (newPath.equals(currentPath))
						return;

					previousPath = currentPath;
					currentPath = newPath;

					bundle = new Bundle();
					bundle.putInt(wtConst.POPUP_TYPE, 10);
					i = new Intent(this, CommonPopup.class);
					i.putExtra(wtConst.BUNDLE, bundle);
					startActivityForResult(i, 4);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

				}
				return;

			case REQUEST_CLOSE:
				// The exit confirmation passes OK upward so each popup in the chain finishes.
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK);
					finish();
				}
				return;
			case REQUEST_GPS_CONFIRM:
				if (resultCode == RESULT_OK) {
					// Turning GPS on happens only after the confirm popup returns OK.
					applyGpsSetting(true);
				}
				return;

			case 3: {
				if (resultCode == RESULT_OK) {
					// The old server list is emptied and redrawn before the new search starts.
					serverInfoList.clear();
					serverAdapter.notifyDataSetChanged();
					String directMsg = data.getStringExtra(wtConst.RESULT);
					Logger.debug(wtConst.TAGS, "onActivityResult - directMsg = " + directMsg);


                    boolean isDomain = isDomainName(directMsg);
                    boolean isIPAddress = isIpAddress(directMsg);

                    Logger.debug(wtConst.TAGS, "isDomain = " + isDomain);
                    Logger.debug(wtConst.TAGS, "isIPAddress = " + isIPAddress);

                    PTTContext context;

                    // An IP address is tried first, then a domain name; anything else shows an
                    // input error and starts no search.
                    if(isIPAddress){
                        context = PTTContextManager.getInstance().getCurrentPTTContext();
                        context.getPTTInfo().setIPAddress(directMsg);
                        context.findServerUsingIP(1);
                    } else {
                        if(isDomain) {
                            context = PTTContextManager.getInstance().getCurrentPTTContext();
                            context.getPTTInfo().setDomain(directMsg);
                            context.findServerUsingDomain(1);
                        } else {
                            Toast toast = Toast.makeText(this, getString(R.string.input_error), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }


				}
			}
			return;

			case REQUEST_DELETEINFO:

				if (resultCode == RESULT_OK) {
					Logger.debug(getClass().getSimpleName(), "REQUEST_DELETEINFO");

					Intent intentSelectMode = new Intent();
					intentSelectMode.putExtra(wtConst.RESULT, "selectMode");
					setResult(RESULT_OK, intentSelectMode);
					finish();
				}
				return;

			case REQUEST_SETTING_LOGOUT:

				if (resultCode == RESULT_OK) {
					Logger.debug(getClass().getSimpleName(), "REQUEST_SETTING_LOGOUT");

					Intent intentLogout = new Intent();
					intentLogout.putExtra(wtConst.RESULT, "Logout");
					setResult(RESULT_OK, intentLogout);
					finish();
				}
				return;

			case REQUEST_MORE_LOGIN:

				if (resultCode == RESULT_OK) {
					Logger.debug(getClass().getSimpleName(), "REQUEST_MORE_LOGIN data=" + data);
					if (data != null) {
						String resultFlag = data.getStringExtra(wtConst.RESULT);

						Logger.debug(getClass().getSimpleName(), "REQUEST_MORE_LOGIN flag=" + resultFlag);

						// "Logout" and "selectMode" are passed on to this popup's caller and this
						// popup finishes. "Language" rebuilds the settings layout in the new
						// locale.
						if ("Logout".equals(resultFlag)) {

							Intent intentLogout = new Intent();
							intentLogout.putExtra(wtConst.RESULT, "Logout");
							setResult(RESULT_OK, intentLogout);
							finish();
							return;

						} else if ("Language".equals(resultFlag)) {

							Locale locale = new Locale(PlayerService.lang);
							Locale.setDefault(locale);

							Configuration config = new Configuration();
							config.locale = locale;
							getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

							showPopup(4);
							break;

						} else if (resultFlag.equals("selectMode")) {

							Intent intentLogout = new Intent();
							intentLogout.putExtra(wtConst.RESULT, "selectMode");
							setResult(RESULT_OK, intentLogout);
							finish();
						}
					}
				}

				return;
				
			case 4:
				if (resultCode == RESULT_OK) {

					// The history database and the files under the previous path are deleted
					// before the new path is saved, so old recordings do not remain.
					PlayerService.deletePttDB(this);
					boolean bResult = CommonUtil.deletePttFiles(this, previousPath);

					Logger.debug(wtConst.TAGS, "onActivityResult - previous_path = " + previousPath);
					Logger.debug(wtConst.TAGS, "onActivityResult - isDeleted = " + bResult);
					Logger.debug(wtConst.TAGS, "onActivityResult - path = " + currentPath);

					savePathButton.setText(currentPath);
					saveStoragePath(currentPath);

				} else {
					// Cancelling the warning restores the path in use.
					currentPath = previousPath;
				}

				return;

			case REQUEST_UHF_SETTING:
				if (resultCode == RESULT_OK) {
					// The confirm popup's OK turns dual channel off, saves the setting and stops
					// the second channel.
					PlayerService.multiChannelFlag = false;
					btnOnOffView(dualChannelOnButton, getString(R.string.yes), dualChannelOffButton, getString(R.string.no), PlayerService.multiChannelFlag);
					
					NewWalkieTalkie.instance.saveBoolean("SHARE_DUAL_CHANNEL", PlayerService.multiChannelFlag);

					NewWalkieTalkie.stopBChannel();

				}
				return;
			default:
				return;
		}

		// Reached only by case 1 and the "Language" result, which rebuild the layout with
		// showPopup. setContentView replaced the views, so the new close button must be found and
		// wired again.
		closeButton = (Button) findViewById(R.id.btn_close);
		closeButton.setOnClickListener(this);
	}

		@Override
		public void onBackPressed() {
			// The update popup always answers RESULT_CANCELED to back, so the caller can tell it
			// was dismissed.
			if (CommonPopup.popup_type == 11) {
				setResult(RESULT_CANCELED, new Intent());
				finish();
			} else {
				// Back reports a language change the same way the close button does.
				if (languageChanged) {
					Intent i = new Intent();
					i.putExtra(wtConst.RESULT, "Language");
					setResult(RESULT_OK, i);
				}
	
				// Stops every page's playback and empties both adapter maps before releasing the
				// play-all track.
				Object[] obj = pttAdapters.keySet().toArray();
				PttCursorAdapter pttAdapter = null;
				for (int k = 0; k < obj.length; k++) {
					pttAdapter = pttAdapters.get(obj[k]);
					if (pttAdapter != null) {
						pttAdapter.stopPlaying();
					}
				}
				pttAdapters.clear();
				chatAdapters.clear();

				if (audioTrack != null) {
					audioHandler.removeMessages(1000);
	
					audioTrack.stop();
					audioTrack.flush();
					audioTrack.release();
					audioTrack = null;
				}
			}
			super.onBackPressed();
		}

	@Override
	public void onClick(View v) {
        FileLogger.write("IT", FileLogger.getClassMethodName(logTag, Thread.currentThread()), "begin", "id=" + v.getId());
		
		Intent intent;
		Bundle bundle;
		Intent retIntent;
		Message message;
		
		switch (v.getId()) {
		
		case R.id.btn_save_storage:
			validateMaxStorageInput();
			// The keyboard is toggled only when the field has focus, so the button does not open a
			// closed keyboard.
			if (availableStorageEdit.isFocused()) {
				toggleKeyboard(availableStorageEdit);
			}
			availableStorageEdit.clearFocus();
			break;
		case R.id.edit_login_ip:
			// The IP field starts with TYPE_NULL, so it shows no keyboard until tapped; the tap
			// turns on text input and the cursor.
			ipEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			ipEditText.setCursorVisible(true);
			showKeyboard(ipEditText);
			break;

		case R.id.btn_set_ip_ok :
			String text = ipEditText.getEditableText().toString();
			Bundle returnBundle = new Bundle();
			retIntent = new Intent();
			returnBundle.putString("POPUP_USERIP", text);
			// The IP goes back inside a Bundle stored under wtConst.RESULT, not as a plain string.
			retIntent.putExtra(wtConst.RESULT, returnBundle);
			setResult(RESULT_OK, retIntent);
			finish();
			break;
			
		case R.id.btn_search :
			Logger.debug(wtConst.TAGS, "btn_search");
			if (inputAddress.isFocused()) {
				toggleKeyboard(inputAddress);
			}
			String searchName = inputAddress.getEditableText().toString();
			inputAddress.setText("");
			// Clears both lists of the channel adapter before asking the context to search servers
			// by name.
			serverAdapter.clearLists();
			serverAdapter.notifyDataSetChanged();
			
			Logger.debug(wtConst.TAGS, "btn_search name - " + searchName);
			pttContext3.findServerUsingName(searchName);
			
			break;
			
		case R.id.btn_ok :
			if(Logger.isDebugEnabled()) Logger.debug(wtConst.TAGS, "btn_ok");
			
			if (popup_type == 9) {

				String nicetext = inputEditText.getEditableText().toString();
				
				// Only non-empty input is remembered for next time; the result is returned even
				// when empty.
				if (nicetext != null && nicetext.length() > 0) {
					saveLastInputString(nicetext);
				}
				retIntent = new Intent();			
				retIntent.putExtra(wtConst.RESULT, nicetext);
				setResult(RESULT_OK, retIntent);
				finish();

			} else if (popup_type == 10) {
				setResult(RESULT_OK, null);
				finish();
			} else if (popup_type == 11) {
				if(Logger.isDebugEnabled()) Logger.debug(wtConst.TAGS, "POPUP_UPDATE");
				
				//Download airPTT android App
				if (channelConfig != null && channelConfig.provisionInfoPacket != null && channelConfig.provisionInfoPacket.upgradeURL.length() > 0) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(channelConfig.provisionInfoPacket.upgradeURL)));
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.ptt")));
					} catch (Exception e) {
						e.printStackTrace();
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example")));
					}
				}
				finish();
				
			} else if (popup_type == 12) {
				// The notification is marked read through the main activity when it is alive.
				if (NewWalkieTalkie.instance != null) {
					NewWalkieTalkie.instance.readNotification(CommonPopup.this);
				}
				finish();
			}
			break;

		case R.id.btn_more_audio_setting:
			bundle = new Bundle();
			bundle.putInt(wtConst.POPUP_TYPE, 19);
			intent = new Intent(CommonPopup.this, CommonPopup.class);
			intent.putExtra(wtConst.BUNDLE, bundle);
			// Results of requests 11, 15, 9, 16, 17 and 18 fall into onActivityResult's default
			// branch and are ignored.
			startActivityForResult(intent, 11);
			break;
			
		case R.id.btn_language:
			if(Logger.isDebugEnabled()) Logger.debug(wtConst.TAGS, "btn_language");
			bundle = new Bundle();
			bundle.putInt(wtConst.POPUP_TYPE, 7);			
			intent = new Intent(CommonPopup.this, CommonPopup.class);
			intent.putExtra(wtConst.BUNDLE, bundle);
			
			startActivityForResult(intent, 1);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;

		case R.id.btn_exit:
			bundle = new Bundle();
			bundle.putString("TWO_BTN_VIEW_MODE", "TWO_BTN_EXIT");
			retIntent = new Intent(this, ExitPopup.class);
			// ExitPopup answers REQUEST_CLOSE; its OK finishes this popup with RESULT_OK as well.
			retIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP	| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			retIntent.putExtra(wtConst.BUNDLE, bundle);			
			FileLogger.write("UI", "BTN_CloseApp", "onClick");
			startActivityForResult(retIntent, REQUEST_CLOSE);			
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
			
		case R.id.btn_cancel:
			if (Logger.isDebugEnabled()) Logger.debug(wtConst.TAGS, "btn_cancel");
			if (popup_type == 11) {
				// Only the update popup sets a result; other popups finish with whatever result
				// they already had.
				setResult(RESULT_CANCELED, new Intent());
			}
			finish();
			break;
			
		case R.id.btn_about_airptt:
			bundle = new Bundle();
			bundle.putInt(wtConst.POPUP_TYPE, 22);
			intent = new Intent(CommonPopup.this, CommonPopup.class);
			intent.putExtra(wtConst.BUNDLE, bundle);
			startActivityForResult(intent, 15);
			break;
			
		case R.id.btn_airptt_setting:
			bundle = new Bundle();
			bundle.putInt(wtConst.POPUP_TYPE, 17);			
			intent = new Intent(CommonPopup.this, CommonPopup.class);
			intent.putExtra(wtConst.BUNDLE, bundle);			
			startActivityForResult(intent, 9);
			break;
			
		case R.id.btn_alarm_mode:
			// Flips alarm mode, persists it, and rebuilds the chat pager, reading folders with
			// null filters whatever the view mode. It then returns to the folder on screen,
			// matched by date name, or to the last folder when that one is gone.
			if (PlayerService.channelAlarmMode) {
				PlayerService.channelAlarmMode = false;
				alarmModeButton.setBackgroundResource(R.drawable.chatonly_un);
			} else {
				PlayerService.channelAlarmMode = true;
				alarmModeButton.setBackgroundResource(R.drawable.chatonly_ch);
			}
			NewWalkieTalkie.instance.saveBoolean("CHANNEL_ALARM_MODE", PlayerService.channelAlarmMode);
			
			chatDatabase = chatDbHelper.getReadableDatabase();
			FolderInfo currentFolder = chatPagerAdapter.getFolder(chatPager.getCurrentItem());
			
			//1. folderList 가져오기
			//2. chatPagerAdapter set
			folderList = chatDbHelper.selectChatFolders(chatDatabase, null, null);
			chatPagerAdapter = new ChatPagerAdapter(folderList);
			
			chatPager.setAdapter(chatPagerAdapter);
			
			//3. 이전에 보던 chatting folder로 chatPager의 인덱스 이동
			if (folderList.size() > 0 && currentFolder != null) {
				//3-1. 이전 chatting folder 위치 확인
				int folderIndex = chatPagerAdapter.indexOfFolder(currentFolder);
				
				if (folderIndex < 0) {
					//3-1-1. 제일 뒤로 이동
					chatPager.setCurrentItem(folderList.size()-1);
				} else {
					//3-1-2. 원래 위치로 이동
					chatPager.setCurrentItem(folderIndex);
				}
			}
			
			chatPagerAdapter.notifyDataSetChanged();
			break;
			
		case R.id.btn_boot_mode_on:
		case R.id.btn_boot_mode_off:
			// Both buttons flip the mode, so tapping the lit side also changes it.
			if (PlayerService.bootMode) {
				PlayerService.bootMode = false;
			} else {
				PlayerService.bootMode = true;
			}
			
			btnOnOffView(bootModeOnButton, getString(R.string.yes), bootModeNoButton, getString(R.string.no), PlayerService.bootMode);
			NewWalkieTalkie.instance.saveBoolean("BOOT_MODE", PlayerService.bootMode);
			break;

		case R.id.btn_close:
			if (Logger.isDebugEnabled()) Logger.debug(wtConst.TAGS, "btn_close");
			// The close button reports a language change exactly as back does.
			if(languageChanged) {
				Intent langIntent = new Intent();
				langIntent.putExtra(wtConst.RESULT, "Language");
				setResult(RESULT_OK, langIntent);
			}
			// For the history popup every page's playback stops, the track is released and the
			// scope returns to CHANNEL_CURRENT for the next opening.
			if (popup_type == 5) {
				Logger.debug(wtConst.TAGS, "btn_close - pager.getCurrentItem() = "+ pager.getCurrentItem());
				
				for (Integer key : pttAdapters.keySet()) {					
					PttCursorAdapter adapter = pttAdapters.get(key);
					if (adapter != null) {
						adapter.stopPlaying();
					}
				}
				
				if(audioTrack != null){
					audioHandler.removeMessages(1000);
					audioTrack.stop();
					audioTrack.flush();
					audioTrack.release();
					audioTrack = null;
				}
				channel_type = CHANNEL_CURRENT;
			}
			finish();
			break;

		case R.id.btn_terms_of_use:
			bundle = new Bundle();
			bundle.putInt(wtConst.POPUP_TYPE, 24);
			intent = new Intent(CommonPopup.this, CommonPopup.class);
			intent.putExtra(wtConst.BUNDLE, bundle);			
			startActivityForResult(intent, 17);
			break;

		case R.id.btn_privacy_policy:
			bundle = new Bundle();
			bundle.putInt(wtConst.POPUP_TYPE, 25);
			intent = new Intent(CommonPopup.this, CommonPopup.class);
			intent.putExtra(wtConst.BUNDLE, bundle);
			startActivityForResult(intent, 18);
			break;
			
		case R.id.btn_more_bluetooth_setting:
			intent = new Intent(CommonPopup.this, BluetoothSetting.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;

		case R.id.btn_login_setting :
			bundle = new Bundle();
			bundle.putInt(wtConst.POPUP_TYPE, 20);			
			intent = new Intent(CommonPopup.this, CommonPopup.class);
			intent.putExtra(wtConst.BUNDLE, bundle);			
			startActivityForResult(intent, REQUEST_MORE_LOGIN);
			break;

		case R.id.btn_setting_logout :
			bundle = new Bundle();
			bundle.putString("TWO_BTN_VIEW_MODE", "TWO_BTN_LOGOUT");
			retIntent = new Intent(this, ExitPopup.class);			
			retIntent.putExtra(wtConst.BUNDLE, bundle);			
			startActivityForResult(retIntent, REQUEST_SETTING_LOGOUT);
			break;

		case R.id.btn_license:
			bundle = new Bundle();
			bundle.putInt(wtConst.POPUP_TYPE, 23);
			intent = new Intent(CommonPopup.this, CommonPopup.class);
			intent.putExtra(wtConst.BUNDLE, bundle);			
			startActivityForResult(intent, 16);
			break;

		case R.id.text_homepage_url:
			if (channelConfig != null && channelConfig.provisionInfoPacket != null && channelConfig.provisionInfoPacket.Homepage != null && channelConfig.provisionInfoPacket.Homepage.length() > 0) {
				Logger.debug(wtConst.TAGS, "URL : " + channelConfig.provisionInfoPacket.Homepage);
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+ channelConfig.provisionInfoPacket.Homepage));
			} else {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+ getString(R.string.settings_homepage)));
			}
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;

		case R.id.text_version:
			debugModeTapCount++;
			Logger.debug(wtConst.TAGS, "text_version debugModeCounting=" + debugModeTapCount);
			// Debug mode flips on the 21st tap, when the count first exceeds 20. Turning it on
			// configures FileLogger before the first write; turning it off writes first and then
			// destroys the logger.
			if (20 < debugModeTapCount) {
				// toggle debug mode
				String applyToastMsg = "";
				
				if (PlayerService.appIsDebugMode) {
					FileLogger.write("OS", "appIsDebugMode", "debug mode off");
					FileLogger.destroy();
					PlayerService.appIsDebugMode = false;
					applyToastMsg = "debug mode off";
				} else {
					PlayerService.appIsDebugMode = true;
					FileLogger.configure(this);
					FileLogger.write("OS", "appIsDebugMode", "debug mode on");
					applyToastMsg = "debug mode on";
				}
				final Toast toast = Toast.makeText(this, applyToastMsg, Toast.LENGTH_LONG);
				
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				PlayerService.setLogLevel(this, true);
				NewWalkieTalkie.saveAppDebugMode(PlayerService.appIsDebugMode);
				updateVersionText();
				debugModeTapCount = 0;
			} 
			break;

		case R.id.btn_only_chat:
			// Leaving current-channel view marks every unread chat in all folders read before the
			// pager is rebuilt.
			if (PlayerService.currentChannelChatViewing) {
				PlayerService.currentChannelChatViewing = false;
				onlyChatButton.setBackgroundResource(R.drawable.chatonly_un);
				
				chatDbHelper = ChatDBHelper.getInstance(this, PlayerService.CHAT_DB_VERSION);
				
				//전체 채팅 폴더의 읽지 않은 모든 채팅을 업데이트 해줌
				chatDbHelper.updateReadChat(chatDbHelper.getReadableDatabase());
			} else {
				PlayerService.currentChannelChatViewing = true;
				onlyChatButton.setBackgroundResource(R.drawable.chatonly_ch);
			}

			NewWalkieTalkie.instance.saveBoolean("CUR_CHANNEL_CHAT_VIEW", PlayerService.currentChannelChatViewing);
			
			FolderInfo curFolder = chatPagerAdapter.getFolder(chatPager.getCurrentItem());
			
			//1. folderList 가져오기
			//2. chatPagerAdapter set
			folderList = chatDbHelper.selectChatFolders(chatDatabase, null, null);
			chatPagerAdapter = new ChatPagerAdapter(folderList);
			
			chatPager.setAdapter(chatPagerAdapter);
			
			//3. 이전에 보던 chatting folder로 chatPager의 인덱스 이동
			if (folderList.size() > 0 && curFolder != null) {
				//3-1. 이전 chatting folder 위치 확인
				int folderIndex = chatPagerAdapter.indexOfFolder(curFolder);
				
				if (folderIndex < 0) {
					//3-1-1. 제일 뒤로 이동
					chatPager.setCurrentItem(folderList.size()-1);
				} else {
					//3-1-2. 원래 위치로 이동
					chatPager.setCurrentItem(folderIndex);
				}
			}
			
			chatPagerAdapter.notifyDataSetChanged();
			break;
			
		case R.id.btn_dual_on:
		case R.id.btn_dual_off:
			// When dual channel is on, only a confirm popup opens; the flag stays on until
			// REQUEST_UHF_SETTING returns OK. When it is off, it turns on at once. Either way the
			// current flag is painted and saved here.
			if (PlayerService.multiChannelFlag) {
				bundle = new Bundle();
				bundle.putString("message", getString(R.string.text_warning_viewMode));
				NewWalkieTalkie.startActivityForResult(this, ConfirmPopup.class, bundle, REQUEST_UHF_SETTING);
			} else {
				PlayerService.multiChannelFlag = true;
			}
			btnOnOffView(dualChannelOnButton, getString(R.string.yes), dualChannelOffButton, getString(R.string.no), PlayerService.multiChannelFlag);
			NewWalkieTalkie.instance.saveBoolean("SHARE_DUAL_CHANNEL", PlayerService.multiChannelFlag);
			break;
			
		case R.id.btn_emergencyLock_on:
		case R.id.btn_emergencyLock_off:
			if (PlayerService.emergencyLockFlag) {
				PlayerService.emergencyLockFlag = false;
			} else {
				PlayerService.emergencyLockFlag = true;
			}
			
			btnOnOffView(emergencyLockOnButton, getString(R.string.yes), emergencyLockOffButton, getString(R.string.no), PlayerService.emergencyLockFlag);
			NewWalkieTalkie.instance.saveBoolean("SHAREDPRE_EMERGENCY_LOCK", PlayerService.emergencyLockFlag);
			
			break;
			
		case R.id.btn_vibrator_on:
		case R.id.btn_vibrator_off:
			if (PlayerService.vibratorFlag) {
				PlayerService.vibratorFlag = false;
			} else {
				PlayerService.vibratorFlag = true;
			}
			
			btnOnOffView(vibratorOnButton, getString(R.string.yes), vibratorOffButton, getString(R.string.no), PlayerService.vibratorFlag);
			NewWalkieTalkie.instance.saveBoolean("SHAREDPRE_VIBRATOR", PlayerService.vibratorFlag);
			break;
			
		case R.id.btn_press_hold_on:
		case R.id.btn_press_hold_off:
			
			// The media-button press state is reset before the press-and-hold mode changes.
			PlayerService.isMediaButtonPress = false;
			
			if (PlayerService.isEarPhonePressHold) {
				PlayerService.isEarPhonePressHold = false;
			} else {
				PlayerService.isEarPhonePressHold = true;
			}
			
			FileLogger.write("UI", "RB_PressAndHoldForWiredHS", 
					" isEarPhonePressHold= " + PlayerService.isEarPhonePressHold);
			
			btnOnOffView(pressHoldOnButton, getString(R.string.yes), pressHoldOffButton, getString(R.string.no), PlayerService.isEarPhonePressHold);
			NewWalkieTalkie.instance.saveBoolean("EARPHONE_PRESS_HOLD", PlayerService.isEarPhonePressHold);
				
			break;
			
		case R.id.btn_gps_off:
			// btn_gps_off only adds this log line and falls through. Both buttons act on the
			// current isGpsOn value, not on which side was tapped.
			FileLogger.write("UI", "RB_AllowSendingLocation", " GPS_OFF");
		case R.id.btn_gps_on:

			if(Logger.isDebugEnabled()) Logger.debug(wtConst.TAGS, "btn_gps_on or btn_gps_off isGpsOn = "+PlayerService.isGpsOn);
			
			if (!PlayerService.isGpsOn) {

				// Missing permissions are requested with code 3, and onRequestPermissionsResult
				// continues the flow. Otherwise a confirm popup asks first, and its OK turns GPS
				// on.
				missingPermissions = checkPermissions(this, locationPermissions);

				if (!missingPermissions.isEmpty()) {
					requestPermission(missingPermissions, 3);
				} else {
					bundle = new Bundle();
					bundle.putString("message",getString(R.string.text_warning_gps));
					bundle.putString("type", "GPS");
					NewWalkieTalkie.startActivityForResult(this, ConfirmPopup.class, bundle, REQUEST_GPS_CONFIRM);
				}
			}else{
				applyGpsSetting(false);
			}
			
			break;
			
		case R.id.btn_autologin_on:
		case R.id.btn_autologin_off:
			// Auto login is stored through the main activity's preferences in two keys at once.
			SharedPreferences pref1 = NewWalkieTalkie.instance.getSharedPreferences("WalkieTalkie_DATA", 0);
			SharedPreferences.Editor autoLoginOnoffEdit = pref1.edit();
			
			if (PlayerService.requestIsAutoLogin) {
				PlayerService.requestIsAutoLogin = false;
				
				autoLoginOnButton.setBackgroundResource(R.drawable.switch_off_left);
				autoLoginOffButton.setBackgroundResource(R.drawable.switch_on_right);
				
				autoLoginOnoffEdit.putBoolean("tmp_LOAD_LOGIN_AUTO_CHECK", false);
				autoLoginOnoffEdit.putBoolean("LOAD_LOGIN_AUTO_CHECK", false);
			} else {
				PlayerService.requestIsAutoLogin = true;
				
				autoLoginOnButton.setBackgroundResource(R.drawable.switch_on_left);
				autoLoginOffButton.setBackgroundResource(R.drawable.switch_off_right);
				
				autoLoginOnoffEdit.putBoolean("tmp_LOAD_LOGIN_AUTO_CHECK", true);
				autoLoginOnoffEdit.putBoolean("LOAD_LOGIN_AUTO_CHECK", true);
			}
			
			autoLoginOnoffEdit.commit();
			break;
			
			 case R.id.btn_doze_on:
				 case R.id.btn_doze_off:
					 intent = new Intent();
					 intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
					 // Both doze buttons open the system battery-optimization list; the switch is
					 // repainted in onResume when the user returns.
					 startActivityForResult(intent,19);
					 break;
		
		case R.id.btn_auto_foreground_on:
		case R.id.btn_auto_foreground_off:
			Logger.debug(wtConst.TAGS, "btn_auto_foreground_on off");
			if (PlayerService.isAutoForeground) {
				PlayerService.isAutoForeground = false;
				autoForegroundOffButton.setBackgroundResource(R.drawable.switch_on_right);
				autoForegroundOnButton.setBackgroundResource(R.drawable.switch_off_left);
			} else {
				PlayerService.isAutoForeground = true;
				autoForegroundOnButton.setBackgroundResource(R.drawable.switch_on_left);
				autoForegroundOffButton.setBackgroundResource(R.drawable.switch_off_right);
			}
			NewWalkieTalkie.instance.saveBoolean("autoForeground", PlayerService.isAutoForeground);
			break;
			
		case R.id.btn_silent_on:
		case R.id.btn_silent_off:
			Logger.debug(wtConst.TAGS, "btn_silent_on or btn_silent_off isSilentReconnect - " +PlayerService.isSilentReconnect);
			
			if (PlayerService.isSilentReconnect) {
				PlayerService.isSilentReconnect = false;				
				silentOffButton.setBackgroundResource(R.drawable.switch_on_right);
				silentOnButton.setBackgroundResource(R.drawable.switch_off_left);
			} else {
				PlayerService.isSilentReconnect = true;
				silentOnButton.setBackgroundResource(R.drawable.switch_on_left);
				silentOffButton.setBackgroundResource(R.drawable.switch_off_right);
			}
			
			FileLogger.write("UI", "RB_SilentReconnect", " isSilentReconnect= " + PlayerService.isSilentReconnect);
			saveSilentState(PlayerService.isSilentReconnect);
			break;
			
			case R.id.btn_front_play_on:
				case R.id.btn_front_play_off:
					if (PlayerService.isALLPlay) {
						PlayerService.isALLPlay = false;
					} else {
						PlayerService.isALLPlay = true;
					}
			btnOnOffView(frontPlayOnButton, getString(R.string.yes), frontPlayOffButton, getString(R.string.no), PlayerService.isALLPlay);
			NewWalkieTalkie.instance.saveBoolean("FRONT_PLAY", PlayerService.isALLPlay);
			// The audio manager gets the inverse of the front-play flag.
			PTTAudioManager.getInstance().setChannelModeChange(!PlayerService.isALLPlay);
			break;
			
			case R.id.btn_group_ptt_enable_on:
				case R.id.btn_group_ptt_enable_off:
					if (PlayerService.isGroupAutoEnable) {
						PlayerService.isGroupAutoEnable = false;
					} else {
						PlayerService.isGroupAutoEnable = true;
					}
			
			FileLogger.write("UI", "RB_AllowOneToOnePTT", 
					" isGroupAutoEnable= "+ PlayerService.isGroupAutoEnable);
			btnOnOffView(groupPttOnButton, getString(R.string.yes), groupPttOffButton, getString(R.string.no), PlayerService.isGroupAutoEnable);
			NewWalkieTalkie.instance.saveBoolean("GROUP_ENABLE", PlayerService.isGroupAutoEnable);
			break;
			
		case R.id.btn_save_path:
				if (Logger.isDebugEnabled())
					Logger.debug(wtConst.TAGS, "btn_save_path");
				bundle = new Bundle();
				bundle.putInt(wtConst.POPUP_TYPE, 8);			
				intent = new Intent(CommonPopup.this, CommonPopup.class);
				intent.putExtra(wtConst.BUNDLE, bundle);						
				startActivityForResult(intent, 2);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
			
			case R.id.btn_play_all:
				// Play-all acts on the page on screen and turns the bluetooth speaker on first.
				int currentIdx = pager.getCurrentItem();
				Logger.debug(wtConst.TAGS, "btn_play_all - isPlaying = "+ isPlaying+" currentIdx - "+currentIdx + " lastPlayIdx - "+lastPlayIndex);
				//스피커폰 연결
				PTTBluetoothManager.getInstance().bluetoothSpeakerOn();
				
				// With no run active, the current page becomes the run's page.
				if(lastPlayIndex == -1){ 
					lastPlayIndex = currentIdx;
				}
				
				// A track still playing from another page is stopped and every adapter is cleared.
				// This tap only stops the run; it does not start a new one.
				if(currentIdx != lastPlayIndex
						&& audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {

					Logger.debug(wtConst.TAGS, "btn_play_all - stop");
					if(audioTrack != null){
						audioTrack.stop();
						audioTrack.flush();
						audioTrack.release();
						audioTrack = null;
					}
					
					audioHandler.removeMessages(1000);
					playAllButton.setBackgroundResource(R.drawable.play_normal);
					
					for (Integer key : pttAdapters.keySet()) {					
						PttCursorAdapter adapter = pttAdapters.get(key);
						if (adapter != null) {
							adapter.stopPlaying();
							adapter.setPlayUri(false, "");
							adapter.notifyDataSetChanged();
						}
					}
					
					lastPlayIndex = -1; 
					
				} else {
					Logger.debug(wtConst.TAGS, "btn_play_all - play");
					
					PttCursorAdapter adapter = pttAdapters.get(currentIdx);
					if (adapter != null) {
						adapter.stopPlaying();

						// Pages with no rows do nothing.
						if(adapter.getCursor().getCount() != 0) {
							// A live track toggles between pause and resume; a stopped or missing
							// track starts again from the first row.
							if (audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
								if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
									Logger.debug(wtConst.TAGS, "btn_play_all AudioTrack.PLAYSTATE_PAUSED sampleRate="+audioTrack.getSampleRate());
									playAllButton.setBackgroundResource(R.drawable.play_normal);
									audioHandler.removeMessages(1000);
									audioTrack.pause();
									adapter.setPlayUri(false, playUri);
									adapter.notifyDataSetChanged();
									
									// totalMillis becomes the time still to play: elapsed ms =
									// head frames / sample rate × 1000. Example: 10500 total with
									// 40000 frames played at 8000 Hz leaves 10500 − 5000 = 5500.
									totalMillis -= ((float) audioTrack.getPlaybackHeadPosition() / (float) audioTrack.getSampleRate()) * 1000;
									Logger.debug(wtConst.TAGS, "isPlaying == MEDIA_STARTED totalMilsec = "+totalMillis);
								} else if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
									Logger.debug(wtConst.TAGS, "btn_play_all AudioTrack.PLAYSTATE_PAUSED");
									playAllButton.setBackgroundResource(R.drawable.pause_normal);
									
									audioTrack.setPlaybackHeadPosition(audioTrack.getPlaybackHeadPosition() + 44);
									audioTrack.play();
									
									adapter.setPlayUri(true, playUri);
									adapter.notifyDataSetChanged();
									
									Logger.debug(wtConst.TAGS, "isPlaying == MEDIA_PAUSED totalMilsec = "+totalMillis);
									// The completion message is scheduled again for the remaining
									// time. A reload deferred by a recording end during the pause
									// runs now.
									audioHandler.sendEmptyMessageDelayed(1000, totalMillis);
									if(pause) {
										pause = false;
										refreshPttList();
									}
								}
							} else {
								Logger.debug(wtConst.TAGS, "btn_play_all AudioTrack.PLAYSTATE_STOPPED");

								if(audioTrack != null) {
									Logger.debug(wtConst.TAGS, "btn_play_all audioTrack.getPlayState() = "+audioTrack.getPlayState());
								}
								for (Integer key : pttAdapters.keySet()) {					
									PttCursorAdapter adapter1 = pttAdapters.get(key);
									if (adapter1 != null) {
										adapter1.stopPlaying();
										adapter1.setPlayUri(false, "");
										adapter1.notifyDataSetChanged();
									}
								}
								
								playAllButton.setBackgroundResource(R.drawable.pause_normal);
								
								// A fresh run starts at row 0 with a 500 ms margin after the clip.
								totalMillis = startPlayer(0, currentIdx);
								totalMillis += 500;
								
								Logger.debug(wtConst.TAGS, "btn_play_all isPlaying == MEDIA_STOPPED totalMilsec = "+totalMillis);
								audioHandler.sendEmptyMessageDelayed(1000, totalMillis);
								adapter.setPlayUri(true, playUri);
								adapter.notifyDataSetChanged();
								
								ListView listView = pttListViews.get(currentIdx);
								if (listView != null) {
									listView.setSelection(listSelectionPosition);
								}
							}
						}
					}
				}
				
				// The page of the run is recorded after every tap, including taps that paused.
				lastPlayIndex = currentIdx;
			break;
			
			case R.id.btn_read_all:
                Logger.debug(wtConst.TAGS, "btn_read_all");
                currentIdx = pager.getCurrentItem();
                PttCursorAdapter readAllAdapter = pttAdapters.get(currentIdx);
                if (readAllAdapter != null) {
                    readAllAdapter.stopPlaying();
                }
		
				// For all channels every item is marked read and the badge becomes 0. For the
				// current channel the badge is recomputed from the unread count left across all
				// channels.
				if (channel_type == CHANNEL_ALL) { // All channel
					pttDbHelper.updateReadAllPttOnAllChannel(pttDatabase);
					folderPagerAdapter.notifyDataSetChanged();
					PlayerService.pttBadge = 0;
				} else { // Current Channel
					pttDbHelper.updateReadAllPttOnCurrentChannel(pttDatabase, serverAddress, channelId, serverId);
					folderPagerAdapter.notifyDataSetChanged();
					PlayerService.pttBadge = pttDbHelper.getBadgeCountOnAllChannel(pttDatabase);
				}

				message = Message.obtain(uiHandler, 1200);
	            message.sendToTarget();
	            
		        readAllButton.setBackgroundResource(R.drawable.play_normal);
			break;
			
			case R.id.btn_ptt_key_on:
				case R.id.btn_ptt_key_off:
					Logger.debug(wtConst.TAGS, "btn_ptt_key_on off PlayerService.isPTTKeySettingOn="+PlayerService.isPTTKeySettingOn);
					// Turning key setting off first unlocks the service; the key options are shown
					// only while it is on.
					if (PlayerService.isPTTKeySettingOn) {
						if(PlayerService.instance != null){
			            	PlayerService.instance.definedRequestUnLock();
			            }
						PlayerService.isPTTKeySettingOn = false;
						pttKeyOffButton.setBackgroundResource(R.drawable.switch_on_right);
						pttKeyOnButton.setBackgroundResource(R.drawable.switch_off_left);
						pttKeyLayout.setVisibility(View.GONE);
					} else {
						PlayerService.isPTTKeySettingOn = true;
						pttKeyOnButton.setBackgroundResource(R.drawable.switch_on_left);
						pttKeyOffButton.setBackgroundResource(R.drawable.switch_off_right);					
							pttKeyLayout.setVisibility(View.VISIBLE);
					}
					NewWalkieTalkie.instance.saveBoolean("isPTTKeySettingOn", PlayerService.isPTTKeySettingOn);
					break;
			
		case R.id.btn_send:
			if(Logger.isDebugEnabled()) Logger.debug(wtConst.TAGS, "btn_send");
			String sendText = chatEdit.getEditableText().toString();			
			//Invoke handler
			message = Message.obtain();
			// The text goes to uiHandler as message 500 with the text under "message", and the
			// field is cleared.
			message.what = 500;
			Bundle chatBundle = new Bundle();
			chatBundle.putString("message", sendText);
			message.setData(chatBundle);
			uiHandler.sendMessage(message);
			chatEdit.setText("");
			break;
			
		default:
			break;
		}
		
		FileLogger.write("UI", "CommonPopup", "onClick", "end", 
				"id=" + v.getId());
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.info(getClass().getSimpleName(), "onCreate");

        // Registers this popup's handler so player and server messages reach it.
        PTTContextManager.getInstance().setPopupHandler(audioHandler);
        uiHandler = PTTContextManager.getInstance().getWalkieTalkieHander();

        // Dims the activity behind by 65 percent.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.65f;
        getWindow().setAttributes(lpWindow);

        // Applies the app's chosen language before any layout is inflated.
        Locale locale = new Locale(PlayerService.lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        popupBundle = getIntent().getBundleExtra(wtConst.BUNDLE);
        // Launchers must put a bundle under wtConst.BUNDLE; getInt gives 0 for a missing
        // POPUP_TYPE, and 0 matches no case in showPopup.
        popup_type = popupBundle.getInt(wtConst.POPUP_TYPE);

        showPopup(popup_type);

        // Wired after showPopup because the button belongs to whichever layout it set. The update
        // popup hides it, leaving only OK and cancel.
        closeButton = (Button) findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);

        if (popup_type == 11) {
            closeButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(getClass().getSimpleName(), "onDestroy popup_type=" + popup_type);

        if (popup_type == 5)
            PTTBluetoothManager.getInstance().bluetoothSpeakerOff();

        // Same cleanup as back: stop each page, clear the maps, release the track and reset the
        // scope.
        Set<Integer> keySet = pttAdapters.keySet();
        for (Integer key : keySet) {
            PttCursorAdapter pttCursorAdapter = pttAdapters.get(key);
            if (pttCursorAdapter != null)
                pttCursorAdapter.stopPlaying();
        }
        pttAdapters.clear();
        chatAdapters.clear();

        if (audioTrack != null) {
            audioHandler.removeMessages(1000);
            audioTrack.stop();
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }
        channel_type = CHANNEL_CURRENT;

        debugModeTapCount = 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.debug(getClass().getSimpleName(), "onKeyDown keyCode=" + keyCode);
        // Back always keeps its normal behaviour and can never become the PTT key. A null
        // userPttKeyText or pttKeyGroup means this popup has no key-setting views, so keys pass
        // through.
        if (KeyEvent.KEYCODE_BACK == keyCode || userPttKeyText == null || pttKeyGroup == null)
            return super.onKeyDown(keyCode, event);

        // While the "user" PTT key option is selected and key setting is on, whatever key is
        // pressed becomes the PTT key. Its numeric keycode is shown in userPttKeyText, and the event
        // is consumed.
        boolean isUserPttKey = pttKeyGroup.getCheckedRadioButtonId() == R.id.radio_group_ptt_key_user;
        if (isUserPttKey && PlayerService.isPTTKeySettingOn) {
            Logger.debug(getClass().getSimpleName(), "onKeyDown keyCode=" + keyCode + ", isUserPttKey=" + isUserPttKey);
            userPttKeyText.setText(String.valueOf(keyCode));
            PTTKeyEvent.getInstance().setUserPTTButtonKey(keyCode);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-ups of a captured key are swallowed too, so the key has no other effect while it is
        // being set.
        if (KeyEvent.KEYCODE_BACK == keyCode || userPttKeyText == null || pttKeyGroup == null)
            return super.onKeyUp(keyCode, event);

        boolean isUserPttKey = pttKeyGroup.getCheckedRadioButtonId() == R.id.radio_group_ptt_key_user;
        if (isUserPttKey && PlayerService.isPTTKeySettingOn)
            return true;

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any request code is handled the same way. Only when every permission was granted does
        // the GPS flow continue as after a click.
        if (permissions.length > 0 && grantResults.length > 0) {
            List<String> deniedPermissions = PermissionUtil.checkDeniedList(permissions, grantResults);
            if(deniedPermissions.isEmpty()){

                if(!PlayerService.isGpsOn){
                    Bundle bundle = new Bundle();
                    bundle.putString("message", this.getString(R.string.text_warning_gps));
                    NewWalkieTalkie.startActivityForResult(this, ConfirmPopup.class, bundle, REQUEST_GPS_CONFIRM);
                }else{
                    applyGpsSetting(false);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.info(getClass().getSimpleName(), "onResume popup_type=" + popup_type);
        // A nested CommonPopup's finish sets the popup handler to null, so this instance registers
        // again when it comes back to the front.
        PTTContextManager.getInstance().setPopupHandler(audioHandler);
        if(popup_type == 6){
            chatPagerAdapter.notifyDataSetChanged();
        }else if(popup_type == 5){
            // The history position is saved before pages are rebuilt; instantiateItem then
            // restores it.
            isScrollEnd();
            if(pttHistoryInShowMapPopup){
                pttHistoryInShowMapPopup = false;
            }
            folderPagerAdapter.notifyDataSetChanged();
        }else if(popup_type == 17){
            dozeModeBtnSetting();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.info(getClass().getSimpleName(), "onStart");
    }

    @Override
    public void requestPermission(ArrayList<String> permissions, int requestCode) {
        super.requestPermission(permissions, requestCode);
    }

    /**
     * Builds one history page per folder, each a list of PTT items from that folder's date in the
     * chosen scope, with arrows to move between pages.
     */
    class FolderPagerAdapter extends PagerAdapter {

        List<FolderInfo> folders = null;
        /**
         * Folder names are parsed as yyyy-MM-dd dates for the page title.
         */
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        public FolderPagerAdapter(List<FolderInfo> folderList) {
            folders = folderList;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            FileLogger.write("UI", "CommonPopup", "HistoryAdapter - instantiateItem position - " + position);

            if (folders != null) {
                for (FolderInfo folder : folders) {
                    FileLogger.write("UI", "CommonPopup", "arFolder : " + folder.getFolderNameGMT0());
                }
            } else {
                FileLogger.write("UI", "CommonPopup", "arFolderList is null");
            }

            // Uses the inflater and layout parameters set up by showPopup for the history popup.
            itemLayout = (LinearLayout) inflater.inflate(R.layout.popup_ptt_viewpager, null, true);

            FolderInfo targetFolder = folders.get(position);
            String folderName = targetFolder.getFolderNameDefaultGMT();

            String folderStartSearch = targetFolder.getStartTimeGMT0();
            String folderEndSearch = targetFolder.getEndTimeGMT0();

            Logger.debug(wtConst.TAGS, "getEndTimeDefaultGMT = " +targetFolder.getEndTimeDefaultGMT());
            Logger.debug(wtConst.TAGS, "folderStartSearch = " + folderStartSearch);
            Logger.debug(wtConst.TAGS, "folderEndSearch = " + folderEndSearch);

            // The database is reopened if it was closed since the popup opened.
            if (!pttDatabase.isOpen())
                pttDatabase = pttDbHelper.getReadableDatabase();
            // A null context loads every channel's items; pttContext3 limits them to the current
            // context.
            if (channel_type == CHANNEL_ALL)
                pttCursor = pttDbHelper.selectPttCursor(pttDatabase, null, folderName);
            else
                pttCursor = pttDbHelper.selectPttCursor(pttDatabase, pttContext3, folderName);

            Logger.debug(CommonPopup.class.getSimpleName(), "instantiateItem pttCursor.getCount()=" + pttCursor.getCount());

            Date date;
            try {
                // A name that does not parse shows today's date in the title.
                date = simpleDateFormat.parse(folderName);
            } catch (ParseException e) {
                e.printStackTrace();
                date = new Date();
            }
            Format format = android.text.format.DateFormat.getDateFormat(CommonPopup.this);
            String strDate = format.format(date).toString();

            ListView pttListView = (ListView) itemLayout.findViewById(R.id.list_ptt);

            // Each page's adapter gets audioHandler and is recorded by position for play-all and
            // badge lookups.
            PttCursorAdapter pttAdapter = new PttCursorAdapter(CommonPopup.this, pttCursor, 0, audioHandler);
            pttListViews.put(position, pttListView);
            pttAdapters.put(position, pttAdapter);

            pttListView.setAdapter(pttAdapter);
            // Starts at the last row unless a saved position is waiting; that position is used
            // once and cleared.
            pttListView.setSelection(pttCursor.getCount() - 1);

            Logger.debug(wtConst.TAGS, "pttHistoryIndexFromPopup=" + pttHistoryViewPosition);
            if (pttHistoryViewPosition >= 0) {
                pttListView.setSelection(pttHistoryViewPosition);
                pttHistoryViewPosition = -1;
            }

            ImageButton leftBtn = (ImageButton)itemLayout.findViewById(R.id.img_left);
            ImageButton rightBtn = (ImageButton)itemLayout.findViewById(R.id.img_right);

            TextView tx = (TextView) itemLayout.findViewById(R.id.text_locked_date);
            tx.setText(strDate);

            int preIndex = position-1;
            int nextIndex = position+1;
            // Arrows start disabled at the first and last pages.
            if (preIndex < 0)
                leftBtn.setEnabled(false);
            if (nextIndex >= getCount())
                rightBtn.setEnabled(false);

            // The position is captured when the page is built; POSITION_NONE rebuilds pages on
            // every change, which keeps it current.
            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = position-1;
                    if (index >= 0){
                        pager.setCurrentItem(position - 1);
                        v.setEnabled(true);
                    } else {
                        v.setEnabled(false);
                    }
                }
            });
            rightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = position+1;
                    if (index < getCount()){
                        pager.setCurrentItem(position + 1);
                        v.setEnabled(true);
                    } else {
                        v.setEnabled(false);
                    }
                }
            });

            ((ViewPager) container).addView(itemLayout, layoutParams);

            return itemLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Logger.debug(wtConst.TAGS, "HistoryAdapter - destroyItem position - " + position);
            ListView pttList = (ListView) ((View) object).findViewById(R.id.list_ptt);
            // changeCursor(null) closes the page's cursor when the page leaves the pager.
            if (pttList != null && pttList.getAdapter() instanceof PttCursorAdapter) {
                ((PttCursorAdapter) pttList.getAdapter()).changeCursor(null);
            }
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void notifyDataSetChanged() {
            Logger.debug(wtConst.TAGS, "HistoryAdapter - notifyDataSetChanged");
            // The maps are emptied because every page is rebuilt and instantiateItem refills them.
            pttAdapters.clear();
            pttListViews.clear();

            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        public void setFolders(List<FolderInfo> list) {
            folders = list;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager recreate every page on each notifyDataSetChanged.
            return super.POSITION_NONE;
        }
    }

    /**
     * Builds one chat page per folder date, with messages chosen by view mode and alarm mode.
     */
    class ChatPagerAdapter extends PagerAdapter {

        List<FolderInfo> folders = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        public ChatPagerAdapter(List<FolderInfo> args){
            folders = args;
        }

        /**
         * Finds a folder by its default-GMT name, or -1 when the argument, its name or a match is
         * missing.
         */
        public int indexOfFolder(FolderInfo f){
            int result = -1;
            if(f==null)return result;
            if(f.getFolderNameDefaultGMT() == null) return result;
            for (int i = 0; i< folders.size();i++){
                if(folders.get(i).getFolderNameDefaultGMT().equals(f.getFolderNameDefaultGMT())){
                    return i;
                }
            }
            return result;
        }
        /**
         * Returns null for a negative or out-of-range index instead of throwing.
         */
        public FolderInfo getFolder(int index){
            if(index<0)return null;
            if(folders.size()>index)return folders.get(index);
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Logger.debug(wtConst.TAGS, "ChatAdapter - destroyItem position - " + position);
            ListView chatList = (ListView) ((View) object).findViewById(R.id.list_chat);
            if (chatList != null && chatList.getAdapter() instanceof ChatCursorAdapter) {
                ((ChatCursorAdapter) chatList.getAdapter()).changeCursor(null);
            }
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public void notifyDataSetChanged() {
            Logger.debug(wtConst.TAGS, "ChatAdapter - notifyDataSetChanged");
            // Emptied for the same reason as the history maps: every page is rebuilt.
            chatAdapters.clear();
            chatListViews.clear();

            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.POSITION_NONE;
        }


        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            Logger.debug(wtConst.TAGS, "ChatAdapter - instantiateItem position - " + position);

            chatPageView = (LinearLayout) inflater.inflate(R.layout.popup_chat_viewpager, null, true);

            FolderInfo targetFolder = folders.get(position);
            String folderName = targetFolder.getFolderNameDefaultGMT();
            Logger.debug(wtConst.TAGS, "chat folderName = " + folderName);

            if(!chatDatabase.isOpen())
                chatDatabase = chatDbHelper.getReadableDatabase();

            // In current-channel view the query is limited to pttContext3; alarm mode is passed
            // through to the query.
            if(PlayerService.currentChannelChatViewing) {
                chatCursor = chatDbHelper.selectChatCursor(chatDatabase,
                        pttContext3, folderName, PlayerService.channelAlarmMode);
            }else{
                chatCursor = chatDbHelper.selectChatCursor(chatDatabase,
                        null, folderName, PlayerService.channelAlarmMode);
            }
            Logger.debug(CommonPopup.class.getSimpleName(), "instantiateItem chatCursor.getCount()=" + chatCursor.getCount());
            Logger.debug(wtConst.TAGS, "chatFolderList.get(position) = " + folders.get(position) + " position = " + position);
            Date date;
            try {
                date = simpleDateFormat.parse(folderName);
            } catch (ParseException e) {
                e.printStackTrace();
                date = new Date();
            }

            Format format = android.text.format.DateFormat.getDateFormat(CommonPopup.this);
            String strDate = format.format(date).toString();
            Logger.debug(wtConst.TAGS, "strDate = " + strDate);

            chatListView = (ListView) chatPageView.findViewById(R.id.list_chat);
            chatAdapter = new ChatCursorAdapter(CommonPopup.this, chatCursor, 0);

            chatListViews.put(position, chatListView);
            chatAdapters.put(position, chatAdapter);

            chatListView.setAdapter(chatAdapter);
            // Each chat page opens scrolled to its last message.
            chatListView.setSelection(chatCursor.getCount() - 1);

            ImageButton leftBtn = (ImageButton)chatPageView.findViewById(R.id.img_left);
            ImageButton rightBtn = (ImageButton)chatPageView.findViewById(R.id.img_right);
            TextView tx = (TextView) chatPageView.findViewById(R.id.text_locked_date);
            tx.setText(strDate);

            int preIndex = position-1;
            int nextIndex = position+1;
            if (preIndex < 0)
                leftBtn.setEnabled(false);
            if (nextIndex >= getCount())
                rightBtn.setEnabled(false);

            leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = position-1;
                    if (index >= 0){
                        chatPager.setCurrentItem(position - 1);
                        v.setEnabled(true);
                    } else {
                        v.setEnabled(false);
                    }
                }
            });
            rightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = position+1;
                    if (index < getCount()){
                        chatPager.setCurrentItem(position + 1);
                        v.setEnabled(true);
                    } else {
                        v.setEnabled(false);
                    }
                }
            });

            ((ViewPager) container).addView(chatPageView, layoutParams);

            return chatPageView;
        }
    }

    /**
     * Builds and runs a chat query on chatDatabase. The channel id is Base64-encoded with the
     * DEFAULT flag, which adds a line break, to compare with the stored column. Current-channel
     * view filters by channel and server; without alarm mode, only rows whose isSender is 0 or 1
     * are kept.
     */
    public Cursor selectChatCursor(PTTContext pttContext) {
        String channelId;
        String serverAddress;

        if (pttContext.getChannelInfo() != null) {
            channelId = pttContext.getChannelInfo().chId;
        } else {
            channelId = "";
        }
        serverAddress = NewWalkieTalkie.getCurrentServerAddress(pttContext.getServerInfo(), "");

        String encodedChannelId = Base64.encodeToString(channelId.getBytes(), Base64.DEFAULT);
        Logger.debug(getClass().getSimpleName(), "selectChatCursor channelId=" + encodedChannelId + ", serverAddress=" + serverAddress);

        StringBuffer sb = new StringBuffer();
        List<String> selectionArgs = new ArrayList<String>();
        sb.append("SELECT *");
        sb.append(" FROM chat");

        if (PlayerService.currentChannelChatViewing) {
            sb.append(" WHERE channelId = ?");
            selectionArgs.add(encodedChannelId);
            sb.append(" AND serverAddress = ?");
            selectionArgs.add(String.valueOf(serverAddress));
            if (!PlayerService.channelAlarmMode) {
                sb.append(" AND isSender IN (0,1)");
            }
        } else {
            if (!PlayerService.channelAlarmMode) {
                sb.append(" WHERE isSender IN (0,1)");
            }
        }

        return chatDatabase.rawQuery(sb.toString(), selectionArgs.toArray(new String[0]));
    }

    /**
     * Stops every history page's playback and releases the play-all track; only the PTT adapter
     * map is cleared, chat state stays.
     */
    public void stopPttPlayerWhilePhone(){
        Set<Integer> keySet = pttAdapters.keySet();
        for (Integer key : keySet) {
            PttCursorAdapter pttCursorAdapter = pttAdapters.get(key);
            if (pttCursorAdapter != null)
                pttCursorAdapter.stopPlaying();
        }
        pttAdapters.clear();

        if (audioTrack != null) {
            audioHandler.removeMessages(1000);
            audioTrack.stop();
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * Row holder for the channel list. Each getter looks its view up once and caches it; the
     * adapter calls the getters when inflating, so the fields can be read directly afterwards.
     */
    private class ChannelRowHolder {
        private View itemView = null;
        private TextView groupNameText = null;
        private TextView descriptionText = null;
        private ImageView secretIcon = null;
        private ImageView securityIcon = null;
        private ImageView descriptionIcon = null;
        private ImageView notificationIcon = null;
        private TextView chNoText = null;
        private TextView chNameText = null;

        public ChannelRowHolder(View itemView) {
            super();
            this.itemView = itemView;
        }

        public TextView getGroupNameText() {
            if (groupNameText == null) {
                groupNameText = (TextView) itemView.findViewById(R.id.text_group_name);
            }
            return groupNameText;
        }

        public TextView getDescriptionText() {
            if (descriptionText == null) {
                descriptionText = (TextView) itemView.findViewById(R.id.text_description);
            }
            return descriptionText;
        }

        public ImageView getSecretIcon() {
            if (secretIcon == null) {
                secretIcon = (ImageView) itemView.findViewById(R.id.img_secret);
            }
            return secretIcon;
        }

        public ImageView getSecurityIcon() {
            if (securityIcon == null) {
                securityIcon = (ImageView) itemView.findViewById(R.id.img_security);
            }
            return securityIcon;
        }

        public ImageView getDescriptionIcon() {
            if (descriptionIcon == null) {
                descriptionIcon = (ImageView) itemView.findViewById(R.id.img_description);
            }
            return descriptionIcon;
        }

        public ImageView getNotificationIcon() {
            if (notificationIcon == null) {
                notificationIcon = (ImageView) itemView.findViewById(R.id.img_notification);
            }
            return notificationIcon;
        }
    }

    /**
     * Expandable list in which each channel is a group with one child row showing its description;
     * tapping a group returns that channel's index.
     */
    class ChannelListAdapter extends BaseExpandableListAdapter {

        Context context = null;
        List<ChannelInfoPacket> channelInfoPackets = null;
        List<ServerInfoPacket> serverInfoPackets = null;

        private LayoutInflater inflater = null;
        /**
         * Shared holder field, reassigned for each row before it is used.
         */
        ChannelRowHolder itemHolder = null;

        int listType = -1;

        public ChannelListAdapter(Context _context, int _listType) {
            this.context = _context;
            this.listType = _listType;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Empties the adapter's lists. Since the lists are not copied, this also empties the lists
         * passed in.
         */
        public void clearLists() {
            Logger.debug("test","clear");
            if (channelInfoPackets != null) {
                Logger.debug("test","channelInfoPacket clear");
                channelInfoPackets.clear();
            }
            if (serverInfoPackets !=null) {
                Logger.debug("test","serverInfoPacket clear");
                serverInfoPackets.clear();
            }
        }

        public void setServerInfoPackets(List<ServerInfoPacket> serverInfoPackets) {
            this.serverInfoPackets = serverInfoPackets;
        }

        public void setChannelInfoPackets(List<ChannelInfoPacket> channelInfoPackets) {
            this.channelInfoPackets = channelInfoPackets;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {
                view = inflater.inflate(R.layout.popup_list_child_view, parent, false);
                itemHolder = new ChannelRowHolder(view);
                itemHolder.getDescriptionText();
                view.setTag(itemHolder);
            } else {
                itemHolder = (ChannelRowHolder) view.getTag();
            }

            // list type 2: channel list
            if (this.listType == 2) {

                // Uses the description for the app language, falling back to the plain description
                // when that is empty or absent.
                String description = (String) channelInfoPackets.get(groupPosition).descriptionLocal.get(PlayerService.lang);
                if (description == null || description.length()==0) {
                    description = channelInfoPackets.get(groupPosition).description;
                }
                itemHolder.descriptionText.setText(description);
            }

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            // Only list type 2 has groups; any other type shows an empty list.
            if (listType == 2) {
                return channelInfoPackets.size();
            }
            return 0;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded,
                View convertView, ViewGroup parent) {


            View view = convertView;
            if (convertView == null) {
                view = inflater.inflate(R.layout.popup_list_parent_view, parent, false);
                itemHolder = new ChannelRowHolder(view);
                itemHolder.getDescriptionIcon();
                itemHolder.getNotificationIcon();
                itemHolder.getGroupNameText();
                itemHolder.getSecretIcon();
                itemHolder.getSecurityIcon();
                view.setTag(itemHolder);
            } else {
                itemHolder = (ChannelRowHolder) view.getTag();
            }

            // Tapping a group returns the index that pttContext3 finds for the channel's URL as
            // RESULT_OK, then closes the popup.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Logger.debug(wtConst.TAGS,"listType = " +listType) ;
                    if (listType == 2) {
                        ChannelInfoPacket chData=channelInfoPackets.get(groupPosition);
                        if (chData != null) {
                            int index = pttContext3.findChannelIndexFromChUrl(chData.chUrl);
                            FileLogger.write("UI", "BTN_ConnectToChFromChList", "ChannelIndex= " + index);
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra(wtConst.RESULT, index);
                            setResult(RESULT_OK, resultIntent);
                            finish();
                        }
                    }
                }
            });

            // The description icon expands or collapses the child instead of selecting the
            // channel.
            itemHolder.getDescriptionIcon().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (isExpanded) {
                        channelListView.collapseGroup(groupPosition);
                    } else {
                        channelListView.expandGroup(groupPosition);
                    }
                }
            });

            if (this.listType == 2) {
                ChannelInfoPacket chInfo = channelInfoPackets.get(groupPosition);
                if (chInfo.isPrivate) {
                    itemHolder.secretIcon.setVisibility(ImageView.VISIBLE);
                } else {
                    itemHolder.secretIcon.setVisibility(ImageView.INVISIBLE);
                }
                // The description icon is hidden when the channel has no description.
                if (chInfo.description.length() == 0) {
                    itemHolder.descriptionIcon.setVisibility(ImageView.INVISIBLE);
                } else {
                    itemHolder.descriptionIcon.setVisibility(ImageView.VISIBLE);
                }
                String name = (String) chInfo.chNameLocal.get(PlayerService.lang);
                if (name == null || name.length() == 0) {
                    name = chInfo.chName;
                }
                // Titles read "number. name", using the channel id when no channel number is set.
                if (chInfo.chNo != null && chInfo.chNo.length() > 0) {
                    itemHolder.groupNameText.setText(chInfo.chNo + ". " + name);
                } else {
                    itemHolder.groupNameText.setText(chInfo.chId + ". " + name);
                }
            }

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public void onGroupCollapsed(final int groupPosition) {

            super.onGroupCollapsed(groupPosition);
        }

        @Override
        public void onGroupExpanded(final int groupPosition) {
            super.onGroupExpanded(groupPosition);
        }
    }

    /**
     * List of language names. A tap returns the row position, which onActivityResult maps to a
     * language code.
     */
    class LanguageListAdapter extends BaseAdapter {
        List<String> languages = null;

        private LayoutInflater inflater = null;

        public LanguageListAdapter(Context context, List<String> languages) {
            this.languages = languages;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public String getLanguage2(int position) {
            return languages.get(position);
        }

        @Override
        public int getCount() {
            return languages.size();
        }

        @Override
        public Object getItem(int position) {
            return getLanguage2(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (convertView == null) {
                view = inflater.inflate(R.layout.popup_list_language_view, parent, false);
            }

            TextView textLanguage = (TextView) view.findViewById(R.id.text_language);
            textLanguage.setText(getLanguage2(position));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View paramView) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(wtConst.RESULT, position);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            });

            return view;
        }
    }

    /**
     * List of storage paths. A tap returns the text before the first space of the row, dropping
     * the label in parentheses.
     */
    class PathListAdapter extends BaseAdapter {
        List<String> paths = null;

        private LayoutInflater inflater = null;

        public PathListAdapter(Context context, List<String> paths) {
            this.paths = paths;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public String getPath(int position) {
            return paths.get(position);
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return getPath(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (convertView == null) {
                view = inflater.inflate(R.layout.popup_list_path_view, parent, false);
            }

            TextView textPath = (TextView) view.findViewById(R.id.text_path);
            textPath.setText(getPath(position));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View paramView) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(wtConst.RESULT, getPath(position).split(" ")[0]);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            });

            return view;
        }
    }
}
