package com.zalmemex.airptt.popup;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.adapter.PttCursorAdapter;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.core.PTTContext;
import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.core.PTTKeyEvent;
import com.zalmemex.airptt.db.ChatDBHelper;
import com.zalmemex.airptt.db.FolderInfo;
import com.zalmemex.airptt.db.PTTDBHelper;
import com.zalmemex.airptt.packet.ChannelInfoPacket;
import com.zalmemex.airptt.packet.ServerInfoPacket;
import com.zalmemex.airptt.packet.StmChannelConfig;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.statistics.IconBadgeManager;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.airptt.util.MemoryStatus;
import com.zalmemex.tblock.android.util.Logger;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Popup activity whose screen depends on the mode passed to showPopup; buttons in every mode send
 * their clicks to this class's onClick.
 */
public class CommonPopup  extends RootPopupActivity implements View.OnClickListener {
	ChatDBHelper chatDbHelper;

	static Button closeButton2;
	
	Button closeButton, nextButton, backButton, gpsOnButton, gpsOffButton,
			airpttSettingButton, bluetoothSettingButton, audioSettingButton,languageButton,silentOnButton,silentOffButton,autoForegroundOnButton,autoForegroundOffButton,
			playAllButton, readAllButton, cancelButton, aboutAirpttButton, rtspActionButton, onlyChatButton,
			vibratorOnButton, vibratorOffButton, historyPlayButton, historyStopButton,alarmModeButton, pressHoldOnButton,pressHoldOffButton,
			historyDeleteButton, historyShareButton,confirmButton,alarmOnButton,alarmOffButton,pttKeyOnButton,pttKeyOffButton,groupPttOnButton,groupPttOffButton,frontPlayOnButton,
			frontPlayOffButton,bootModeOnButton,bootModeNoButton,autoLoginOnButton,autoLoginOffButton,logoutButton,
			dualChannelOnButton, dualChannelOffButton,tabOneButton,tabTwoButton,emergencyLockOnButton,emergencyLockOffButton;
	TextView versionText, aboutText, emptyText, homepageUrlText, logoutText, loginIdText,
			filterText,aboutTitleText,chatTitleText;
	RadioGroup channelRadioGroup,channelRadioGroup2, pttKeyGroup;
	private RadioGroup extraRadioGroup;
	EditText availableStorageEdit, inputEditText, ipEditText, chatEdit;
	WebView agreementWebView;
	private LinearLayout extraLayout;
	String previousPath;
	LinearLayout headerLayout, footerLayout, contentLayout, homepageLayout,
			gpsLayout,historyLayout,serverLayout,filterLayout,bottomLayout,alarmModeLayout,alarmLayout,
			autoEnableLayout,pttKeyLayout,autoLoginLayout,dualSettingLayout,logoutLayout,emergencyLockLayout,
            frontPlayLayout;

	Bundle popupBundle;
	PTTContext pttContext3;
	ExpandableListView channelListView;
	ChannelListAdapter serverAdapter;
	List<ChannelInfoPacket> channelInfos;
	List<ServerInfoPacket> serverInfoList;
	ServerInfoPacket currentServer;
	ChannelInfoPacket channelInfoPacket;

	StmChannelConfig channelConfig;
	FolderPagerAdapter folderPagerAdapter;
	ChatPagerAdapter chatPagerAdapter;
	LayoutInflater inflater;
	public static ViewPager pager,chatPager;

	AudioTrack audioTrack;
	String channelKey;
	String channelId;
	String currentPath;
	public static int channel_type; // 0: 현재 채널, 1: 모든 채널
	PTTDBHelper pttDbHelper;
	SQLiteDatabase pttDatabase;
	SQLiteDatabase chatDatabase;
	List<FolderInfo> folderList;
	String currentChannelType;
	LinearLayout.LayoutParams layoutParams;
    /**
     * Static, so it outlives the popup; mode 5 resets it to -1 each time that screen is built.
     */
    public static int pttHistoryViewPosition;
    /**
     * Keyed by ViewPager page index; a page with no stored adapter gives null, which the radio
     * listener checks for.
     */
    HashMap<Integer, PttCursorAdapter> pttAdapters;
	Handler audioHandler;
    final int codeOne;
    final int chatRequestCode;
    final int codeThree;
    final int codeFour;
    final int codeFive;
    final int buttonCount;

	// builds the popup screen for the given popup type
	void showPopup(int mode) {
		// The server, channel and config values are read again on every call, so each popup uses
		// the current context rather than one cached from an earlier popup.
		pttContext3 = PTTContextManager.getInstance().getCurrentPTTContext();
		serverInfoList = PTTContextManager.getInstance().getServerInfoPacketList();
		currentServer = PTTContextManager.getInstance().getServerInfoPacket();
		channelConfig = PTTContextManager.getInstance().getStmChannelConfig();
		channelInfoPacket = PTTContextManager.getInstance().getChannelConfig();
		// With no server or channel config these keys become empty strings. They are used as query
		// filters for the current channel in the PTT and chat history modes.
		channelKey = currentServer != null ? currentServer.serverId : "";
		currentChannelType = NewWalkieTalkie.getCurrentServerAddress(currentServer, "");
		channelId = channelInfoPacket != null ? channelInfoPacket.chId : "";
		
		// Each case calls setContentView before any findViewById, because the lookups only find
		// views in the layout just set. An unknown mode changes nothing.
		switch (mode) {
		case 2:
			Logger.debug(wtConst.TAGS, "POPUP_CHANNEL_LIST");
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_channel_list);
			channelListView = (ExpandableListView) findViewById(jp.co.nesic.skytransceiver2.R.id.list_channel);
			TextView textView = (TextView) findViewById(jp.co.nesic.skytransceiver2.R.id.text_server_name);
			textView.setText(NewWalkieTalkie.changeServerNameByCurLang());
			// Without a channel config the adapter gets an empty list, not null, so the list is
			// simply empty.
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
			// Clears a selection left over from an earlier visit, since the field is static.
			pttHistoryViewPosition=-1;
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			playAllButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_play_all);
			readAllButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_read_all);
			pager = (ViewPager) findViewById(jp.co.nesic.skytransceiver2.R.id.viewpager_history);
			channelRadioGroup = (RadioGroup) findViewById(jp.co.nesic.skytransceiver2.R.id.radio_channel);
			// The default radio is checked before the listener is attached, so this check does not
			// fire it. That matters because pttDbHelper and folderPagerAdapter are only created
			// further down, and the listener uses both.
			channelRadioGroup.check(jp.co.nesic.skytransceiver2.R.id.radio_current_channel);
			
			// Changing the scope reloads the folders, jumps to the last page, sets read-all from
			// the unread count for that scope, and stops any playback that is running.
			channelRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							switch (checkedId) {
							case jp.co.nesic.skytransceiver2.R.id.radio_all_channel:
								Logger.debug(wtConst.TAGS, "radio_all_channel");
								channel_type = 1;
								// Null filters select folders from every channel.
								folderList = pttDbHelper.selectPttFolders(pttDatabase, null, null, null);
								folderPagerAdapter.setFolders(folderList);
								folderPagerAdapter.notifyDataSetChanged();
								// Opens on the last page, for example index 2 when there are 3
								// folders. An empty list skips this, because index -1 would be
								// invalid.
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
								// The position is read after setCurrentItem, so it is the adapter
								// of the page now shown that gets stopped.
								int position = pager.getCurrentItem();
                                PttCursorAdapter adapter = pttAdapters.get(position);
                                if (adapter!=null) adapter.stopPlaying();
								folderPagerAdapter.notifyDataSetChanged();
								// Pending messages with what=1000 are dropped before the track is
								// stopped, flushed and released. Setting it to null is what makes
								// a second scope change skip this block.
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
								channel_type = 0;
								// Same as the all-channel branch, but filtered to the current
								// server address, channel id and server id.
								folderList = pttDbHelper.selectPttFolders(pttDatabase, currentChannelType, channelId, channelKey);
								folderPagerAdapter.setFolders(folderList);
								folderPagerAdapter.notifyDataSetChanged();
								if (folderList.size() > 0)
									pager.setCurrentItem(folderList.size() - 1);
								if (pttDbHelper.getBadgeCountOnCurrentChannel(pttDatabase,
										currentChannelType, channelId, channelKey) > 0) {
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

			// The helper and database are opened after the radio listener is attached but before
			// the user can change the radio, so the listener always finds them set.
			pttDbHelper = PTTDBHelper.getInstance(CommonPopup.this, 7);
			pttDatabase = pttDbHelper.getReadableDatabase();
			// channel_type is static, so the scope last chosen is used here, even though the radio
			// above is always reset to the current channel.
			folderList = channel_type == 0 ? pttDbHelper.selectPttFolders(pttDatabase, currentChannelType, channelId, channelKey) : pttDbHelper.selectPttFolders(pttDatabase, null, null, null);
			folderPagerAdapter = new FolderPagerAdapter(folderList);
			pager.setAdapter(folderPagerAdapter);

			if (folderList.size() > 0) {
				pager.setCurrentItem(folderList.size() - 1);
			}

			// Only the highlight is set here, and only from the current channel's unread count.
			// The enabled state is whatever the layout gives.
			if (0 < pttDbHelper.getBadgeCountOnCurrentChannel(pttDatabase, currentChannelType, channelId, channelKey))
				readAllButton.setBackgroundResource(jp.co.nesic.skytransceiver2.R.drawable.play_selected);
			break;

		case 6:
			Logger.debug(wtConst.TAGS, "POPUP_CHAT");
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_chat);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Opening the chat clears the stored chat badge and refreshes the launcher icon badge.
            PlayerService.chatBadge = 0;
            PlayerService.saveChatBadge(this, PlayerService.chatBadge);

            IconBadgeManager.updateIconBadgeCount(false, this, "");

			alarmModeLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.alarm_mode_layout);
			alarmModeLayout.setVisibility(View.VISIBLE);
			alarmModeButton=(Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_alarm_mode);
			alarmModeButton.setOnClickListener(this);
			
			chatTitleText = (TextView) findViewById(jp.co.nesic.skytransceiver2.R.id.text_chat_title);
			rtspActionButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_send);
			chatEdit = (EditText)findViewById(jp.co.nesic.skytransceiver2.R.id.edit_chat);
			onlyChatButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_only_chat);
			serverLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.layout_view_only_chat);
			chatPager = (ViewPager) findViewById(jp.co.nesic.skytransceiver2.R.id.viewpager_chat);
			// The same flag chooses the button image and, further down, whether only the current
			// channel's chat is marked read and listed.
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
			rtspActionButton.setOnClickListener(this);
			// Send starts disabled. The TextWatcher below enables it only while the field holds
			// text.
			rtspActionButton.setEnabled(false);
			this.chatDbHelper = ChatDBHelper.getInstance(CommonPopup.this, 6);
			chatDatabase = this.chatDbHelper.getReadableDatabase();

			// Messages are marked read before the folders are selected, so the pager is built from
			// rows that are already updated.
			if (PlayerService.currentChannelChatViewing) {
				this.chatDbHelper.updateReadChatCurrentChannel(this.chatDbHelper
						.getReadableDatabase(), currentChannelType, channelId);
				folderList = this.chatDbHelper.selectChatFolders(chatDatabase,
						currentChannelType, channelId);
			} else {
				this.chatDbHelper.updateReadChat(this.chatDbHelper.getReadableDatabase());
				folderList = this.chatDbHelper.selectChatFolders(chatDatabase,
						null, null);
			}
			chatPagerAdapter = new ChatPagerAdapter(folderList);
			chatPager.setAdapter(chatPagerAdapter);

			// Opens on the last folder, and is skipped when there are none.
			if (folderList.size() > 0)
				chatPager.setCurrentItem(folderList.size() - 1);
			
			chatEdit.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
					// This logs the byte length in the platform default charset, which can differ
					// from s.length(). For example, "가" is 1 char but 3 bytes in UTF-8.
					Logger.debug(wtConst.TAGS, "s.length = "
							+ s.toString().getBytes().length + "count = "+count);
					// An empty field disables send. Whitespace still counts as text.
					if(s.length() == 0){
						rtspActionButton.setEnabled(false);
					}else{
						rtspActionButton.setEnabled(true);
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
			

			// Chat input is only usable when the player controller reports state 1003. Otherwise
			// both the field and send are disabled, and because the field is disabled the watcher
			// cannot turn send back on.
			PTTContext pttContext = PTTContextManager.getInstance().getCurrentPTTContext();
			if (pttContext != null && pttContext.player != null && pttContext.player.getController() != null &&
					pttContext.player.getController().getState() == 1003) {
				chatEdit.requestFocus();
			} else {
				Logger.debug(wtConst.TAGS, "edit_chat.setEnabled(false)" + " btn_send.setEnabled(false)");
				chatEdit.setEnabled(false);
				rtspActionButton.setEnabled(false);
			}
			break;

		case 7:
			Logger.debug(wtConst.TAGS, "POPUP_LANGUAGE");
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_language);
			ListView listView = (ListView) findViewById(jp.co.nesic.skytransceiver2.R.id.list_language);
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

			// If external storage is not mounted, a relative path is probed instead. When that
			// path does not exist, SdPath becomes empty and the SD card entry is left out.
			String mounted = Environment.getExternalStorageState();
			if (mounted.equals(Environment.MEDIA_MOUNTED)) {
				SdPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
			} else {
				SdPath = "unmounted" + "/";
			}
			File mSdFilePath = new File(SdPath);
			
			if (!mSdFilePath.exists()) {
				SdPath = "";
			}
			String SdFileDir = SdPath;
			Logger.debug(wtConst.TAGS, "mSdPath = " + SdFileDir);
			// Only logged here. It does not add an entry to the list.
			String externelSdPath = getMicroSDCardDirectory();
			Logger.debug(wtConst.TAGS, "externelSdPath = " + externelSdPath);
			if(SdFileDir.length() != 0){
				paths.add(SdFileDir + wtConst.ROOT_DIRECT_NAME + " ("
						+ getString(jp.co.nesic.skytransceiver2.R.string.sdcard) + ")");
			}
			
			// The internal storage entry is always added, so the list is never empty.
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
			
			// OK stays disabled until the field has text. The watcher below handles enabling it.
			closeButton.setEnabled(false);
			closeButton.setOnClickListener(this);
			// no input suggestions
			inputEditText.setRawInputType(524288);
			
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
			
			// Appended after the watcher is attached, so a non-empty restored string enables OK
			// straight away.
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
            closeButton2 = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_ok);
            closeButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_ok);
            closeButton.setOnClickListener(this);
            closeButton2.setOnClickListener(this);
    		
    		// popupBundle must already be assigned before this mode. In this method only mode 16
    		// assigns it.
    		String noti_message = popupBundle.getString("POPUP_NOTI_CONTENT");
    		TextView notiText = (TextView) findViewById(jp.co.nesic.skytransceiver2.R.id.text_noti_content);
    		// Scroll text moving
    		notiText.setMovementMethod(new ScrollingMovementMethod());
    		notiText.setText(noti_message);
    		
			break;
		case 4:
			Logger.debug(wtConst.TAGS, "POPUP_SETTINGS");
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_simple_settings);
			historyLayout=(LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.layout_login_ID);
			loginIdText=(TextView) findViewById(jp.co.nesic.skytransceiver2.R.id.tv_login_id);
			aboutAirpttButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_about_airptt);
			aboutText = (TextView) findViewById(jp.co.nesic.skytransceiver2.R.id.text_about);
			aboutText.setText(getString(jp.co.nesic.skytransceiver2.R.string.about_text, getString(jp.co.nesic.skytransceiver2.R.string.app_name)));
			loginIdText.setText(getString(jp.co.nesic.skytransceiver2.R.string.account_settings));
			
			gpsOnButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_gps_on);
			gpsOffButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_gps_off);

			extraLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.layout_location_detail_setting);
			extraRadioGroup = (RadioGroup) findViewById(jp.co.nesic.skytransceiver2.R.id.radio_group_location_type);
			confirmButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_exit);

			gpsLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.layout_gps);
			historyPlayButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_login_setting);
			airpttSettingButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_airptt_setting);
			bluetoothSettingButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_more_bluetooth_setting);
			audioSettingButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_more_audio_setting);
			confirmButton.setOnClickListener(this);
			gpsOnButton.setOnClickListener(this);
			gpsOffButton.setOnClickListener(this);
			historyPlayButton.setOnClickListener(this);
			airpttSettingButton.setOnClickListener(this);
			bluetoothSettingButton.setOnClickListener(this);
			audioSettingButton.setOnClickListener(this);
			aboutAirpttButton.setOnClickListener(this);

			// Stored location settings are loaded before the radio is checked, so the check shows
			// the saved accuracy. The listener is attached afterwards, so this first check neither
			// logs nor reapplies GPS.
			loadLocationSettings(this);
			extraRadioGroup.check(PlayerService.bLocationHighAccuracy ? jp.co.nesic.skytransceiver2.R.id.radio_group_location_high
					: jp.co.nesic.skytransceiver2.R.id.radio_group_location_low);

			extraRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					Logger.debug(getClass().getSimpleName(), "onCheckedChanged checkedId="+checkedId);
					// Any id other than the two accuracy radios leaves the setting at low
					// accuracy.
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

					// The new accuracy is only pushed through when GPS is on. Otherwise it is just
					// stored in the static field.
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
			contentLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.layout_license);
			footerLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.layout_terms_of_use);
			headerLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.layout_privacy_policy);
			
			homepageUrlText = (TextView) findViewById(jp.co.nesic.skytransceiver2.R.id.text_homepage_url);
			versionText = (TextView) findViewById(jp.co.nesic.skytransceiver2.R.id.text_version);
			historyStopButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_license);
			historyDeleteButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_terms_of_use);
			historyShareButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_privacy_policy);
			aboutTitleText = (TextView) findViewById(jp.co.nesic.skytransceiver2.R.id.about_title_text);
			aboutTitleText.setText(getString(jp.co.nesic.skytransceiver2.R.string.about_text, getString(jp.co.nesic.skytransceiver2.R.string.app_name)));
			// All four detail sections start hidden.
			homepageLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.GONE);
			footerLayout.setVisibility(View.GONE);
			headerLayout.setVisibility(View.GONE);
			
			// The provisioned homepage is used only when it is present and not empty. Otherwise
			// the default string is shown. Both are underlined through Html.fromHtml.
			if(channelConfig != null && channelConfig.provisionInfoPacket != null && channelConfig.provisionInfoPacket.Homepage != null
					&& channelConfig.provisionInfoPacket.Homepage.length() >0 ){
				homepageUrlText.setText(Html.fromHtml("<u>"+ channelConfig.provisionInfoPacket.Homepage + "</u>"));
			}else{
				homepageUrlText.setText(Html.fromHtml("<u>"+ getString(jp.co.nesic.skytransceiver2.R.string.settings_homepage) + "</u>"));

			}
			homepageUrlText.setOnClickListener(this);
			versionText.setOnClickListener(this);
            historyStopButton.setOnClickListener(this);
            historyDeleteButton.setOnClickListener(this);
            historyShareButton.setOnClickListener(this);
			updateVersionText();
			
			
			break;
			
		case 23:
			Logger.debug(wtConst.TAGS, "POPUP_LICENSE");
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_license_info);
			
			emptyText = (TextView) findViewById(jp.co.nesic.skytransceiver2.R.id.license_text);

			emptyText.setText(readLicenseText());
			break;
		case 17:
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_airptt_settings);
			Logger.debug(wtConst.TAGS, "POPUP_MORE_SETTINGS");
			backButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_save_storage);
			nextButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_save_path);
			availableStorageEdit = (EditText) findViewById(jp.co.nesic.skytransceiver2.R.id.edit_available_storage);
			silentOnButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_silent_on);
			silentOffButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_silent_off);
			tabOneButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_toggle_on);
			tabTwoButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_toggle_off);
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
			bottomLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.vibrator_setting_layout);
			vibratorOnButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_vibrator_on);
			vibratorOffButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_vibrator_off);
			emergencyLockLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.emergencyLock_setting_layout);
			emergencyLockOnButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_emergencyLock_on);
			emergencyLockOffButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_emergencyLock_off);
			
			alarmLayout=(LinearLayout)findViewById(jp.co.nesic.skytransceiver2.R.id.doze_setting_layout);
			alarmOnButton=(Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_doze_on);
			alarmOffButton=(Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_doze_off);
			
			pressHoldOffButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_press_hold_off);
			pressHoldOnButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_press_hold_on);
			// The doze rows are hidden below API 23, the level where doze power management was
			// introduced.
			if(Build.VERSION.SDK_INT < 23){
				alarmLayout.setVisibility(View.GONE);
				alarmOffButton.setVisibility(View.GONE);
				alarmOnButton.setVisibility(View.GONE);
			}

			// The auto-enable and front-play rows only appear when the context allows group calls.
			if (pttContext3.isEnableGroupCall()) {
				autoEnableLayout.setVisibility(View.VISIBLE);
                frontPlayLayout.setVisibility(View.VISIBLE);
			} else {
				autoEnableLayout.setVisibility(View.GONE);
                frontPlayLayout.setVisibility(View.GONE);
			}

			// The emergency lock row only shows when the leader field equals "yes", ignoring case.
			if (pttContext3.getChannelInfo().leader.equalsIgnoreCase("yes")) {
				emergencyLockLayout.setVisibility(View.VISIBLE);
			} else {
				emergencyLockLayout.setVisibility(View.GONE);
			}
			
			alarmOnButton.setOnClickListener(this);
			alarmOffButton.setOnClickListener(this);
			pressHoldOffButton.setOnClickListener(this);
			pressHoldOnButton.setOnClickListener(this);
			backButton.setOnClickListener(this);
			nextButton.setOnClickListener(this);
			silentOnButton.setOnClickListener(this);
			silentOffButton.setOnClickListener(this);
			tabOneButton.setOnClickListener(this);
			tabTwoButton.setOnClickListener(this);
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
			
			// Appends to whatever text the layout already holds. The stored value is a long.
			availableStorageEdit.append(Long.toString(loadMaxStorageSize(CommonPopup.this)));
			currentPath = loadStoragePath(CommonPopup.this);
			// Keeps the path as loaded, and the path button shows it.
			previousPath = currentPath;
			nextButton.setText(previousPath);

			// Loads the stored mute state into the service's static field. No button on this
			// screen shows it.
			PlayerService.isMute = loadMuteState(CommonPopup.this);
			
			Logger.debug(wtConst.TAGS, "isMute = "+PlayerService.isMute);
			btnOnOffView(silentOnButton, getString(jp.co.nesic.skytransceiver2.R.string.yes), silentOffButton, getString(jp.co.nesic.skytransceiver2.R.string.no), PlayerService.isSilentReconnect);
			btnOnOffView(autoForegroundOnButton, getString(jp.co.nesic.skytransceiver2.R.string.yes), autoForegroundOffButton, getString(jp.co.nesic.skytransceiver2.R.string.no), PlayerService.isAutoForeground);
			btnOnOffView(vibratorOnButton, getString(jp.co.nesic.skytransceiver2.R.string.yes), vibratorOffButton, getString(jp.co.nesic.skytransceiver2.R.string.no), PlayerService.vibratorFlag);
			btnOnOffView(pressHoldOnButton, getString(jp.co.nesic.skytransceiver2.R.string.yes), pressHoldOffButton, getString(jp.co.nesic.skytransceiver2.R.string.no), PlayerService.isEarPhonePressHold);
			
			// Written out by hand rather than through btnOnOffView because it also shows or hides
			// the PTT key section.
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
			
			
			// The field accepts signed and decimal numbers. The value is checked in
			// validateMaxStorageInput.
			availableStorageEdit.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			availableStorageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Validation runs only on the IME Done action. Returning false leaves the
					// default editor handling in place.
					if ( actionId == EditorInfo.IME_ACTION_DONE ) {
						validateMaxStorageInput();
					}
					return false;
				}
			});

			// This is attached after the stored value is appended, so the save button's first
			// state comes from the layout. Only later edits disable and grey it when the field is
			// empty.
			availableStorageEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
					if(s.length() == 0){
						backButton.setEnabled(false);
						backButton.setTextColor(Color.DKGRAY);
					}else{
						backButton.setEnabled(true);
						backButton.setTextColor(Color.WHITE);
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
			
			
			
			channelRadioGroup2 = (RadioGroup) findViewById(jp.co.nesic.skytransceiver2.R.id.radio_group_ptt_button_type);
			
			int loadPTTButtonType = loadPttButtonType(CommonPopup.this);
			// Stored values 1, 2 and 0 map to press-and-hold, toggle and auto. Any other value
			// leaves the group unchecked.
			switch (loadPTTButtonType) {
				case 1:
					channelRadioGroup2.check(jp.co.nesic.skytransceiver2.R.id.radio_group_ptt_button_type_press_and_hold);
					break;
				case 2:
					channelRadioGroup2.check(jp.co.nesic.skytransceiver2.R.id.radio_group_ptt_button_type_toggle);
					break;
				case 0:
					channelRadioGroup2.check(jp.co.nesic.skytransceiver2.R.id.radio_group_ptt_button_type_auto);
					break;
			}
			
			
			channelRadioGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							// Any id other than press-and-hold or toggle is saved as 0, the auto
							// type.
							int iType = 0;
							
							switch (checkedId) {
								case jp.co.nesic.skytransceiver2.R.id.radio_group_ptt_button_type_press_and_hold:
									FileLogger.write("UI", "RB_PttButtonActionMode", "LOCK_TYPE_PRESS_AND_HOLD");
									iType = 1;
									break;

								case jp.co.nesic.skytransceiver2.R.id.radio_group_ptt_button_type_toggle:
									FileLogger.write("UI", "RB_PttButtonActionMode", "LOCK_TYPE_TOGGLE");
									iType = 2;
									break;
							}

							PlayerService.pttButtonType = iType;
							savePttButtonType(iType);
						}
					});
			
			
			pttKeyGroup = (RadioGroup) findViewById(jp.co.nesic.skytransceiver2.R.id.radio_group_ptt_key);
			
			filterLayout = (LinearLayout) findViewById(jp.co.nesic.skytransceiver2.R.id.layout_user_ptt_key);
			filterText = (TextView) findViewById(jp.co.nesic.skytransceiver2.R.id.text_user_ptt_key_code);
			
			// -1 means no user key is stored, and it is shown as an empty code.
			int keyCode = PTTKeyEvent.getInstance().getUserPTTButtonKey(); 
			if(-1 != keyCode){
				filterText.setText(String.valueOf(keyCode));
			}else{
				filterText.setText("");
			}
			
			// The group is checked before its listener is attached, so this does not trigger the
			// unlock or clear the user key.
			PTTKeyEvent.PTT_BUTTON_MODE pttButtonMode = PTTKeyEvent.getInstance().getPTTButtonMode();
			if ( PTTKeyEvent.PTT_BUTTON_MODE.user == pttButtonMode ) {
				pttKeyGroup.check(jp.co.nesic.skytransceiver2.R.id.radio_group_ptt_key_user);
			}
			else {
				pttKeyGroup.check(jp.co.nesic.skytransceiver2.R.id.radio_group_ptt_key_volume);
			}

			if ( PTTKeyEvent.PTT_BUTTON_MODE.user == pttButtonMode ) {
				filterLayout.setVisibility(View.VISIBLE);
			}
			else {
				filterLayout.setVisibility(View.GONE);
			}
            pttKeyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					Logger.debug(getClass().getSimpleName(), "radio_group_ptt_key onCheckedChanged checkedId="+checkedId);
					PTTKeyEvent.PTT_BUTTON_MODE pttButtonMode = PTTKeyEvent.PTT_BUTTON_MODE.volume;
					// A pending lock is released before the key mode changes.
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
						filterLayout.setVisibility(View.VISIBLE);
					}
					else {
						// Switching to the volume keys deletes the stored user key and clears its
						// code, so choosing user mode again needs a new key.
						filterLayout.setVisibility(View.GONE);
						PTTKeyEvent.getInstance().removeUserPTTButtonKey();
						filterText.setText("");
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
			// This is the only place in this method that assigns popupBundle.
			popupBundle = getIntent().getBundleExtra(wtConst.BUNDLE);
			
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_setting_ip);
			ipEditText = (EditText) findViewById(jp.co.nesic.skytransceiver2.R.id.edit_login_ip);
			closeButton = (Button) findViewById(jp.co.nesic.skytransceiver2.R.id.btn_set_ip_ok);
			String deviceIp = popupBundle.getString("POPUP_USERIP");
            // A missing IP shows as an empty field instead of failing on null.
            if(deviceIp == null)
               deviceIp = ""; 
			ipEditText.setText(deviceIp);
			// Input type 0 keeps the soft keyboard from opening on focus. Taps go to onClick
			// through the listener below.
			ipEditText.setInputType(0);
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
			
			// Without the multi-channel option the rows are hidden and the flag is forced to
			// false. This runs before btnOnOffView, so the switch below then shows off.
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
			
			// Codes other than en, ja, zh and es, including ko, show as Korean.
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
			
			// Written out by hand because these switches use background images only, with no label
			// text.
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
			// A device language of "ko" loads the Korean page. Every other language loads the
			// English one.
			String deviceLanguage = Locale.getDefault().getLanguage();
			String termsUrl = "http://vendor.example/"
					+ (deviceLanguage.equals("ko") ? "korean/termsofuse_ko.html" : "termsofuse_en.html");
			// Caching is turned off, so each time the popup opens the page is fetched again.
			agreementWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			agreementWebView.loadUrl(termsUrl);
			break;
		}
		case 25: {
			setContentView(jp.co.nesic.skytransceiver2.R.layout.popup_privacy_policy);
			agreementWebView = (WebView) findViewById(jp.co.nesic.skytransceiver2.R.id.web_service_agreement);
			// Same rule as the terms page: Korean for "ko", English for everything else, and no
			// cache.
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
}
