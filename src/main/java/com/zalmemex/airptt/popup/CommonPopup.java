package com.zalmemex.airptt.popup;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.zalmemex.airptt.adapter.ChatCursorAdapter;
import com.zalmemex.airptt.adapter.PttCursorAdapter;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.core.PTTContext;
import com.zalmemex.airptt.db.ChatDBHelper;
import com.zalmemex.airptt.db.FolderInfo;
import com.zalmemex.airptt.db.PTTDBHelper;
import com.zalmemex.airptt.packet.ChannelInfoPacket;
import com.zalmemex.airptt.packet.ServerInfoPacket;
import com.zalmemex.airptt.packet.StmChannelConfig;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.util.DateUtil;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.tblock.android.util.Logger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import jp.co.nesic.skytransceiver2.R;

/**
 * Popup activity whose playerHandler reacts to player, server-info, RTSP, PTT-history and chat
 * messages by updating whichever views the current popup shows.
 */
public class CommonPopup extends RootPopupActivity implements View.OnClickListener {
    public final static int CHANNEL_ALL = 1;
    public final static int CHANNEL_CURRENT = 0;
    private static final String logTag = "CommonPopup";
    /**
     * Holds CHANNEL_CURRENT or CHANNEL_ALL and decides whether PTT folders and badge counts are
     * filtered by the current channel type, id and key or read across all channels.
     */
    public static int channel_type;
    public static ViewPager chatPager;
    public static ViewPager pager;
    /**
     * Static, so it is shared by every instance. The RTSP handlers only touch their views when
     * this is 6.
     */
    public static int popup_type = -1;
    public static boolean pttHistoryInShowMapPopup;
    /**
     * Static and shared across instances. When true, the 902 reload sets new folders on
     * folderPagerAdapter but skips its notifyDataSetChanged.
     */
    public static int pttHistoryViewPosition = -1;
    static Button backButton;
    EditText inputEditText;
    EditText chatEditText;
    Button homeWatchtalkyButton;
    Button rtspConnectButton;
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
    LinearLayout headerLayout;
    LinearLayout contentLayout;
    Button silentOnButton;
    Button silentOffButton;
    LinearLayout footerLayout;
    Button pressHoldOnButton;
    Button pressHoldOffButton;
    Button aboutAirpttButton;
    LinearLayout aboutLayout;
    Button nextButton;
    Button languageButton;
    Button confirmButton;
    Button cancelButton;
    Button closeButton;
    Button downButton;
    LinearLayout agreementLayout;
    TextView versionText;
    LinearLayout historyLayout;
    Button pttHistoryDeleteButton;
    TextView connectStatusText;
    EditText filterEditText;
    ListView chatListView;
    TextView emptyText;
    WebView agreementWebView;
    TextView filterText;
    ExpandableListView channelListView;
    ChannelListAdapter serverAdapter;
    RadioGroup languageRadioGroup;
    RadioGroup modeRadioGroup;
    LinearLayout gpsLayout;
    TextView logoutText;
    Button pttHistoryShareButton;
    Button pttHistoryPlayButton;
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
    byte[] audioBuffer;
    LinearLayout serverLayout;
    LinearLayout chatLayout;
    LinearLayout chatViewLayout;
    LinearLayout filterLayout;
    Button tabOneButton;
    LinearLayout logoutLayout;
    TextView tabOneText;
    LinearLayout.LayoutParams layoutParams;
    LinearLayout itemLayout;
    LinearLayout pttKeyLayout;
    LinearLayout alarmLayout;
    Cursor pttCursor;
    FolderPagerAdapter folderPagerAdapter;
    Cursor chatCursor;
    ChatPagerAdapter chatPagerAdapter;
    Button okButton;
    Button yesButton;
    Button noButton;
    EditText rtspUrlEditText;
    EditText serverEditText;
    private String[] locationPermissions = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
    private ArrayList<String> grantedPermissions = new ArrayList<>();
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
    boolean languageChanged = false;
    /**
     * Counts server responses and failures. The status text is cleared only when the count reaches
     * exactly 5, so later responses leave it alone.
     */
    int connectResultCount = 0;
    Bundle popupBundle = null;
    private LinearLayout extraLayout = null;
    private RadioGroup extraRadioGroup = null;
    TextView chatTitleText = null;
    int activeChannelIndex = 0;
    List<ChannelInfoPacket> channelInfos = null;
    List<ServerInfoPacket> serverInfoList = new ArrayList<>();
    ServerInfoPacket currentServer = null;
    ChannelInfoPacket channelInfoPacket = null;
    StmChannelConfig channelConfig = null;
    String channelKey = null;
    String currentChannelType = null;
    String channelId = null;
    PTTContext pttContext = null;
    Handler uiHandler = null;
    PTTDBHelper pttDbHelper = null;
    SQLiteDatabase pttDatabase = null;
    /**
     * Keyed by ViewPager page index, so a lookup for a page whose list was never created returns
     * null. Every use below checks for that.
     */
    HashMap<Integer, PttCursorAdapter> pttAdapters = new HashMap<>();
    HashMap<Integer, ListView> pttListViews = new HashMap<>();
    ChatCursorAdapter chatAdapter = null;
    ChatDBHelper chatDbHelper = null;
    SQLiteDatabase chatDatabase = null;
    HashMap<Integer, ChatCursorAdapter> chatAdapters = new HashMap<>();
    HashMap<Integer, ListView> chatListViews = new HashMap<>();
    String lastMessage = "";
    AudioTrack audioTrack = null;
    /**
     * Row index inside the playing folder's cursor. It is reset to 0 whenever playback stops or
     * the last row finishes.
     */
    int playIndex = 0;
    int selectedFolderIndex = 0;
    String currentFolderName = "";
    String currentFileName = "";
    int playCount = 0;
    int totalMillis = 0;
    /**
     * Page index of the folder being played, or -1 when nothing plays. MEDIA_COMPLETE compares it
     * with the visible page to decide whether to continue.
     */
    int lastPlayIndex = -1;
    String playUri = "";
    StringBuffer textBuffer = null;
    /**
     * Set when a recording ends during playback so the folder reload waits until playback stops.
     */
    boolean refreshPending = false;
    Set<String> selectedItems = null;
    Handler playerHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Logger.debug(CommonPopup.class.getSimpleName(),
                    "handleMessage msg.what=" + message.what + ", msg.arg1=" + message.arg1 + ", msg.arg2="
                    + message.arg2);
            switch (message.what) {
                case -1:
                    Logger.debug(CommonPopup.class.getSimpleName(),
                            "RESPONSE_FAIL result_connect_cnt=" + connectResultCount);
                    // Only failures with arg1 1 or 2 count toward the five responses. Other
                    // failures leave the counter unchanged.
                    if (message.arg1 == 1 || message.arg1 == 2) {
                        connectResultCount++;
                    }
                    if (connectResultCount == 5) {
                        connectStatusText.setText("");
                    }
                    break;
                case 1:
                    Logger.debug(CommonPopup.class.getSimpleName(),
                            "RESPONSE_SERVER_INFO_HTTP result_connect_cnt=" + connectResultCount);
                    try {
                        // Success and failure responses share one counter, so any mix of five of
                        // them clears the status text.
                        connectResultCount++;
                        if (connectResultCount == 5) {
                            connectStatusText.setText("");
                        }
                        serverAdapter.setServerInfoPackets(serverInfoList);
                        serverAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Logger.error(CommonPopup.class.getSimpleName(), "RESPONSE_SERVER_INFO_HTTP Exception", e);
                    }
                    break;
                case 2:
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
                    // The RTSP URL field and connect button are enabled while connected and
                    // disabled after a disconnect, but only in popup type 6.
                    if (popup_type == 6) {
                        rtspUrlEditText.setEnabled(true);
                        rtspConnectButton.setEnabled(true);
                    }
                    break;
                case 503:
                    Logger.debug(CommonPopup.class.getSimpleName(), "RTSP_DISCONNECTED");
                    if (popup_type == 6) {
                        rtspUrlEditText.setEnabled(false);
                        rtspConnectButton.setEnabled(false);
                    }
                    break;
                case 902: {
                    // recording finished: reload the folder list unless something is still playing
                    checkPlayerState();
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
                    // An empty URL means the visible page has nothing playing, so the folder list
                    // can be rebuilt now. Otherwise the rebuild is deferred through
                    // refreshPending.
                    if (playUrl.isEmpty()) {
                        Logger.debug(CommonPopup.class.getSimpleName(),
                                "WTAUDIOCAPTURE_RAW_DATA_END - pttDB.isOpen() = " + pttDatabase.isOpen());
                        // The database may have been closed elsewhere. Reopen it before querying,
                        // or selectPttFolders would run on a closed handle.
                        if (!pttDatabase.isOpen()) {
                            pttDatabase = pttDbHelper.getReadableDatabase();
                        }
                        if (channel_type == CHANNEL_CURRENT) {
                            folderList = pttDbHelper.selectPttFolders(pttDatabase, currentChannelType,
                                    channelId, channelKey);
                        } else {
                            // Null type, id and key select folders of every channel.
                            folderList = pttDbHelper.selectPttFolders(pttDatabase, null, null, null);
                        }
                        folderPagerAdapter.setFolders(folderList);
                        try {
                            // Jumps to the last folder, the newest one. An empty list leaves the
                            // pager where it is.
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
                        // The read-all button shows the selected image while PlayerService still
                        // reports an unread badge.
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
                    // Playback continues only while the user stays on the page that started it.
                    // Swiping to another page falls through to the stop branch below.
                    if (lastPlayIndex == currentItem) {
                        PttCursorAdapter adapter = pttAdapters.get(currentItem);
                        if (adapter != null) {
                            Cursor cursor = adapter.getCursor();
                            // Steps to the next row, or returns -1 after the last row. For
                            // example, with 4 rows, index 1 becomes 2 and index 3 becomes -1.
                            playIndex = playIndex >= cursor.getCount() - 1 ? -1 : playIndex + 1;
                            Logger.debug(wtConst.TAGS,
                                    "CommonPopup - MEDIA_COMPLETE playIdx - "
                                    + playIndex + " cursor.getCount() = "
                                    + cursor.getCount());
                            // The previous item's track is released before the next one is
                            // scheduled, so at most one AudioTrack is held at a time.
                            if (audioTrack != null) {
                                audioTrack.stop();
                                audioTrack.flush();
                                audioTrack.release();
                                audioTrack = null;
                            }
                            if (playIndex != -1) {
                                // Re-arms this same message after the item's duration plus 500 ms,
                                // so each completion schedules the next one until the folder ends.
                                // For example, a 2000 ms item schedules the next message at 2500
                                // ms.
                                totalMillis = getPlayDuration(playIndex, currentItem) + 500;
                                Logger.debug(wtConst.TAGS,
                                        "isPlaying == MEDIA_STOPPED totalMilsec = " + totalMillis);
                                playerHandler.sendEmptyMessageDelayed(1000, totalMillis);
                                adapter.setPlayUri(true, playUri);
                                adapter.notifyDataSetChanged();
                                // Scrolls the list only on every third row (0, 3, 6, ...) to keep
                                // the playing row in view. lastPlayIndex equals currentItem here,
                                // so this is the visible page's list.
                                if (playIndex % 3 == 0) {
                                    ListView view = pttListViews.get(lastPlayIndex);
                                    if (view != null) {
                                        view.setSelection(playIndex);
                                    }
                                }
                            } else {
                                pttHistoryPlayButton.setBackgroundResource(R.drawable.play_normal);
                                playIndex = 0;
                                lastPlayIndex = -1;
                                adapter.setPlayUri(false, "");
                                adapter.notifyDataSetChanged();
                                if (audioTrack != null) {
                                    playerHandler.removeMessages(1000);
                                    audioTrack.stop();
                                    audioTrack.flush();
                                    audioTrack.release();
                                    audioTrack = null;
                                }
                            }
                        }
                    } else {
                        // The user left the playing page: playback is reset, and the highlight is
                        // cleared on the page that was playing, not the visible one.
                        pttHistoryPlayButton.setBackgroundResource(R.drawable.play_normal);
                        playIndex = 0;
                        PttCursorAdapter adapter = pttAdapters.get(lastPlayIndex);
                        if (adapter != null) {
                            adapter.setPlayUri(false, "");
                            adapter.notifyDataSetChanged();
                        }
                        lastPlayIndex = -1;
                        if (audioTrack != null) {
                            playerHandler.removeMessages(1000);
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
                    // A reload deferred by 902 runs only once playback has fully ended, so the
                    // list is not replaced under a playing row.
                    if (-1 == lastPlayIndex && refreshPending) {
                        refreshPending = false;
                        refreshPttList();
                    }
                    break;
                }
                case 1001: {
                    Logger.debug(CommonPopup.class.getSimpleName(), "MEDIA_STOP");
                    // Removing the pending completion message stops the timed chain. Otherwise a
                    // queued 1000 would start the next item after the stop.
                    playerHandler.removeMessages(1000);
                    if (audioTrack != null) {
                        audioTrack.stop();
                        audioTrack.flush();
                        audioTrack.release();
                        audioTrack = null;
                    }
                    pttHistoryPlayButton.setBackgroundResource(R.drawable.play_normal);
                    playIndex = 0;
                    int currentItem = pager.getCurrentItem();
                    // Clears play state on every page except the one being viewed. The visible
                    // page's adapter is left unchanged here.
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
                    // Stopping also runs any folder reload that was deferred while playing.
                    if (refreshPending) {
                        refreshPending = false;
                        refreshPttList();
                    }
                    break;
                }
                case 1200:
                    Logger.debug(CommonPopup.class.getSimpleName(),
                            "PTT_BADGE_UPDATE - PlayerService.pttBadge - " + PlayerService.pttBadge);
                    if (channel_type == CHANNEL_ALL) {
                        // A badge count of zero or less disables read-all. The count is scoped the
                        // same way as the folder list by channel_type.
                        if (pttDbHelper.getBadgeCountOnAllChannel(pttDatabase) <= 0) {
                            readAllButton.setEnabled(false);
                            readAllButton.setBackgroundResource(R.drawable.play_normal);
                        } else {
                            readAllButton.setEnabled(true);
                            readAllButton.setBackgroundResource(R.drawable.play_selected);
                        }
                    } else if (channel_type == CHANNEL_CURRENT) {
                        if (pttDbHelper.getBadgeCountOnCurrentChannel(pttDatabase,
                                currentChannelType, channelId, channelKey) <= 0) {
                            readAllButton.setEnabled(false);
                            readAllButton.setBackgroundResource(R.drawable.play_normal);
                        } else {
                            readAllButton.setEnabled(true);
                            readAllButton.setBackgroundResource(R.drawable.play_selected);
                        }
                    }
                    // After the button is updated, the same code is forwarded to uiHandler.
                    Message.obtain(uiHandler, 1200).sendToTarget();
                    break;
                case 9005:
                    Logger.debug(CommonPopup.class.getSimpleName(), "MSG_PLAYER_SENDMESSAGE");
                    // The handler returns without doing anything until the chat database has been
                    // opened.
                    if (chatDatabase == null) {
                        return;
                    }
                    if (PlayerService.currentChannelChatViewing) {
                        folderList = chatDbHelper.selectChatFolders(chatDatabase, currentChannelType, channelId);
                    } else {
                        folderList = chatDbHelper.selectChatFolders(chatDatabase, null, null);
                    }
                    // A new adapter is built on every send instead of updating the old one. The
                    // pager then moves to the last, newest folder when one exists.
                    chatPagerAdapter = new ChatPagerAdapter(folderList);
                    chatPager.setAdapter(chatPagerAdapter);
                    if (folderList.size() > 0) {
                        chatPager.setCurrentItem(folderList.size() - 1);
                    }
                    chatPagerAdapter.notifyDataSetChanged();
                    break;
                case 9103: {
                    Logger.debug(CommonPopup.class.getSimpleName(), "MSG_RESPONSE_RECV_MESSAGE");
                    if (chatDatabase == null) {
                        return;
                    }
                    // A null folder for the current page ends handling without a refresh.
                    FolderInfo info = chatPagerAdapter.getFolder(chatPager.getCurrentItem());
                    if (info == null) {
                        return;
                    }
                    // The folder name is compared with today's local date in yyyy-MM-dd form. The
                    // pager is re-set to its current item only when they differ.
                    if (!DateUtil.getCurrentDateToString("yyyy-MM-dd")
                            .equals(info.getFolderNameDefaultGMT())) {
                        chatPager.setCurrentItem(chatPager.getCurrentItem());
                    }
                    chatPagerAdapter.notifyDataSetChanged();
                    break;
                }
                case 9041:
                case 9402:
                    stopPttPlayerWhilePhone();
                    break;
                default:
                    break;
            }
        }
    };
}
