package com.zalmemex.airptt.popup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.adapter.PttCursorAdapter;
import com.zalmemex.airptt.audio.PTTAudioManager;
import com.zalmemex.airptt.bluetooth.PTTBluetoothManager;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.core.PTTContext;
import com.zalmemex.airptt.db.ChatDBHelper;
import com.zalmemex.airptt.db.FolderInfo;
import com.zalmemex.airptt.db.PTTDBHelper;
import com.zalmemex.airptt.packet.StmChannelConfig;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.tblock.android.util.Logger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.nesic.skytransceiver2.R;

// Fifth of seven parts of this class: click handling for the popup's buttons.
// Members used here but declared in the other parts:
//   private int startPlayer(int, int)
//   private void refreshPttList()
//   private void saveSilentState(boolean)
//   private void applyGpsSetting(boolean)
//   private void saveLastInputString(String)
//   private void validateMaxStorageInput()
//   private void updateVersionText()
//   void showKeyboard(EditText)
//   void toggleKeyboard(EditText)
//   public void btnOnOffView(Button, String, Button, String, boolean)
//   public ArrayList<String> checkPermissions(Context, String[])
//   public void finish()
//   public void requestPermission(ArrayList<String>, int)
//   class FolderPagerAdapter extends PagerAdapter
//   class ChannelListAdapter extends BaseExpandableListAdapter
public class CommonPopup extends RootPopupActivity implements View.OnClickListener {

	private static final String logTag;
	
	/**
	 * Static, so the value is shared by every CommonPopup instance. In this part, 1 means all
	 * channels and close resets it to 0.
	 */
	public static int channel_type;

	EditText inputEditText, inputAddress, ipEditText, availableStorageEdit;
	Button frontPlayOnButton, frontPlayOffButton, dualChannelOnButton, dualChannelOffButton, emergencyLockOnButton, emergencyLockOffButton;
	Button vibratorOnButton, vibratorOffButton, pressHoldOnButton, pressHoldOffButton, groupPttOnButton, groupPttOffButton;
	Button alarmModeButton, onlyChatButton, playAllButton, readAllButton;
	Button bootModeOnButton, bootModeNoButton, autoLoginOnButton, autoLoginOffButton

	, pttKeyOnButton

	, pttKeyOffButton;
	EditText chatEdit;
	Button silentOffButton, silentOnButton;
	Button autoForegroundOffButton, autoForegroundOnButton;
	LinearLayout pttKeyLayout;

	ChannelListAdapter serverAdapter;
	PTTContext pttContext3; // for connection data
	
	public static int popup_type;
	public static ViewPager pager;
	public static ViewPager chatPager;
	
	/** 언어 변경 */
	boolean languageChanged = false;
	int selectedPosition;
	
	final int codeOne;
	final int chatRequestCode;
	final int codeThree;
	final int codeFour;
	final int codeFive;
	final int codeNine;


	private String[] locationPermissions = new String[] {
			"android.permission.ACCESS_COARSE_LOCATION",
			"android.permission.ACCESS_FINE_LOCATION"};

	private ArrayList<String> grantedPermissions = new ArrayList<String>();

	/** Badge용 DB Helper*/
	PTTDBHelper pttDbHelper;
	SQLiteDatabase pttDatabase;
	HashMap<Integer, PttCursorAdapter> pttAdapters;
	HashMap<Integer, ListView> pttListViews;
	ChatDBHelper chatDbHelper;
	
	
	/** 채팅 DB */
	SQLiteDatabase chatDatabase;
	List<FolderInfo> folderList;
	FolderPagerAdapter folderPagerAdapter;
	ChatPagerAdapter chatPagerAdapter;
	/**
	 * Counts taps on the version text. It resets to 0 after each debug mode toggle.
	 */
	int debugModeTapCount = 0;
	
	/** thread, handler */
	Handler uiHandler = null;
	AudioTrack audioTrack;
	int listSelectionPosition;
	int isPlaying;
	int totalMillis;
	/**
	 * -1 means play-all has no previous page.
	 */
	int lastPlayIndex;
	String playUri;
	boolean pause = false;
	Handler audioHandler;

	/** Channel List */
	StmChannelConfig stmChannel;
	String channelKey;
	String currentChannelType;
	String channelId;
	

	/**
	 * Every click is logged with the view id at the start and again at the end. Child popups
	 * opened here each use their own request code, so keep these codes unique when adding a
	 * button.
	 */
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
			// The keyboard is toggled only when the field is focused, so an unfocused field does
			// not open the keyboard by mistake.
			if (availableStorageEdit.isFocused()) {
				toggleKeyboard(availableStorageEdit);
			}
			availableStorageEdit.clearFocus();
			break;
		case R.id.edit_login_ip:
			ipEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			ipEditText.setCursorVisible(true);
			showKeyboard(ipEditText);
			break;

		case R.id.btn_set_ip_ok :
			String text = ipEditText.getEditableText().toString();
			Bundle returnBundle = new Bundle();
			retIntent = new Intent();
			returnBundle.putString("POPUP_USERIP", text);
			retIntent.putExtra(wtConst.RESULT, returnBundle);
			setResult(RESULT_OK, retIntent);
			finish();
			break;
			
		case R.id.btn_search :
			Logger.debug(wtConst.TAGS, "btn_search");
			if (inputAddress.isFocused()) {
				toggleKeyboard(inputAddress);
			}
			// The search text is read before the field is cleared. The result list is emptied
			// before the new search starts.
			String searchName = inputAddress.getEditableText().toString();
			inputAddress.setText("");
			serverAdapter.clearLists();
			serverAdapter.notifyDataSetChanged();
			
			Logger.debug(wtConst.TAGS, "btn_search name - " + searchName);
			pttContext3.findServerUsingName(searchName);
			
			break;
			
		case R.id.btn_ok :
			if(Logger.isDebugEnabled()) Logger.debug(wtConst.TAGS, "btn_ok");
			
			if (popup_type == 9) {

				String nicetext = inputEditText.getEditableText().toString();
				
				// An empty input is still returned as the result, but it is saved as the last
				// input only when it is non-empty.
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
				if (stmChannel != null && stmChannel.provisionInfoPacket != null && stmChannel.provisionInfoPacket.upgradeURL.length() > 0) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(stmChannel.provisionInfoPacket.upgradeURL)));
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
			retIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP	| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			retIntent.putExtra(wtConst.BUNDLE, bundle);			
			FileLogger.write("UI", "BTN_CloseApp", "onClick");
			startActivityForResult(retIntent, 5);			
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
			
		case R.id.btn_cancel:
			if (Logger.isDebugEnabled()) Logger.debug(wtConst.TAGS, "btn_cancel");
			// Only the update popup reports an explicit RESULT_CANCELED on cancel. Other types
			// just finish.
			if (popup_type == 11) {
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
			if (PlayerService.channelAlarmMode) {
				PlayerService.channelAlarmMode = false;
				alarmModeButton.setBackgroundResource(R.drawable.chatonly_un);
			} else {
				PlayerService.channelAlarmMode = true;
				alarmModeButton.setBackgroundResource(R.drawable.chatonly_ch);
			}
			NewWalkieTalkie.instance.saveBoolean("CHANNEL_ALARM_MODE", PlayerService.channelAlarmMode);
			
			chatDatabase = chatDbHelper.getReadableDatabase();
			// The folder on screen is captured before the adapter is replaced, so the pager can
			// return to it afterwards.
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
				
				// If the previous folder is not in the reloaded list, the pager goes to the last
				// page instead.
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
			
		// Both the on and off buttons flip the current value, so pressing the button already shown
		// as active still inverts it. The same pattern holds for the other paired on/off buttons
		// below.
		case R.id.btn_boot_mode_on:
		case R.id.btn_boot_mode_off:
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
			// The "Language" result is set before finish(), so the caller can tell that the
			// language changed while this popup was open.
			if(languageChanged) {
				Intent langIntent = new Intent();
				langIntent.putExtra(wtConst.RESULT, "Language");
				setResult(RESULT_OK, langIntent);
			}
			if (popup_type == 5) {
				Logger.debug(wtConst.TAGS, "btn_close - pager.getCurrentItem() = "+ pager.getCurrentItem());
				
				for (Integer key : pttAdapters.keySet()) {					
					PttCursorAdapter adapter = pttAdapters.get(key);
					if (adapter != null) {
						adapter.stopPlaying();
					}
				}
				
				// The pending message 1000 is removed before the track is released, so that it
				// does not fire for a player that no longer exists.
				if(audioTrack != null){
					audioHandler.removeMessages(1000);
					audioTrack.stop();
					audioTrack.flush();
					audioTrack.release();
					audioTrack = null;
				}
				// Closing the PTT list popup resets the shared channel_type to 0, so the next open
				// starts from that value.
				channel_type = 0;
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
			startActivityForResult(intent, 12);
			break;

		case R.id.btn_setting_logout :
			bundle = new Bundle();
			bundle.putString("TWO_BTN_VIEW_MODE", "TWO_BTN_LOGOUT");
			retIntent = new Intent(this, ExitPopup.class);			
			retIntent.putExtra(wtConst.BUNDLE, bundle);			
			startActivityForResult(retIntent, 13);
			break;

		case R.id.btn_license:
			bundle = new Bundle();
			bundle.putInt(wtConst.POPUP_TYPE, 23);
			intent = new Intent(CommonPopup.this, CommonPopup.class);
			intent.putExtra(wtConst.BUNDLE, bundle);			
			startActivityForResult(intent, 16);
			break;

		case R.id.text_homepage_url:
			if (stmChannel != null && stmChannel.provisionInfoPacket != null && stmChannel.provisionInfoPacket.Homepage != null && stmChannel.provisionInfoPacket.Homepage.length() > 0) {
				Logger.debug(wtConst.TAGS, "URL : " + stmChannel.provisionInfoPacket.Homepage);
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+ stmChannel.provisionInfoPacket.Homepage));
			} else {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+ getString(R.string.settings_homepage)));
			}
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;

		case R.id.text_version:
			debugModeTapCount++;
			Logger.debug(wtConst.TAGS, "text_version debugModeCounting=" + debugModeTapCount);
			// The toggle happens on the 21st tap, because the test is strictly greater than 20.
			// The counter resets only after a toggle.
			if (20 < debugModeTapCount) {
				// toggle debug mode
				String applyToastMsg = "";
				
				if (PlayerService.appIsDebugMode) {
					// When turning debug mode off, the log line is written before
					// FileLogger.destroy(). When turning it on, configure() runs before the first
					// write.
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
			if (PlayerService.currentChannelChatViewing) {
				PlayerService.currentChannelChatViewing = false;
				onlyChatButton.setBackgroundResource(R.drawable.chatonly_un);
				
				// Only turning the current-channel-only view off marks every unread chat in all
				// folders as read.
				chatDbHelper = ChatDBHelper.getInstance(this, 6);
				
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
			
		// Turning dual channel off is not done here. Only a confirm popup (code 14) is shown, and
		// the flag is saved as still true. Turning it on applies immediately.
		case R.id.btn_dual_on:
		case R.id.btn_dual_off:
			if (PlayerService.multiChannelFlag) {
				bundle = new Bundle();
				bundle.putString("message", getString(R.string.text_warning_viewMode));
				NewWalkieTalkie.startActivityForResult(this, ConfirmPopup.class, bundle, 14);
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
			
			// The media-button press state is cleared before the press-and-hold mode changes.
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
			
		// There is no break here: the off button logs and then shares the toggle below with the on
		// button. Both buttons toggle on the current state rather than setting a fixed value.
		case R.id.btn_gps_off:
			FileLogger.write("UI", "RB_AllowSendingLocation", " GPS_OFF");
		case R.id.btn_gps_on:

			if(Logger.isDebugEnabled()) Logger.debug(wtConst.TAGS, "btn_gps_on or btn_gps_off isGpsOn = "+PlayerService.isGpsOn);
			
			// Turning GPS on needs location permission. If checkPermissions returns any names,
			// they are requested with code 3. Otherwise a confirm popup with code 6 asks first.
			// Turning GPS off applies immediately, with no confirmation.
			if (!PlayerService.isGpsOn) {

				grantedPermissions = checkPermissions(this, locationPermissions);

				if (!grantedPermissions.isEmpty()) {
					requestPermission(grantedPermissions, 3);
				} else {
					bundle = new Bundle();
					bundle.putString("message",getString(R.string.text_warning_gps));
					bundle.putString("type", "GPS");
					NewWalkieTalkie.startActivityForResult(this, ConfirmPopup.class, bundle, 6);
				}
			}else{
				applyGpsSetting(false);
			}
			
			break;
			
		case R.id.btn_autologin_on:
		case R.id.btn_autologin_off:
			// Both the tmp_ key and the plain key are written with the same value. commit() writes
			// synchronously, before the click returns.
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
					 // Both doze buttons only open the system battery optimization settings (code
					 // 19). Neither changes any flag here.
					 intent = new Intent();
					 intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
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
			// The audio manager gets the inverse of isALLPlay.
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
				int currentIdx = pager.getCurrentItem();
				Logger.debug(wtConst.TAGS, "btn_play_all - isPlaying = "+ isPlaying+" currentIdx - "+currentIdx + " lastPlayIdx - "+lastPlayIndex);
				//스피커폰 연결
				PTTBluetoothManager.getInstance().bluetoothSpeakerOn();
				
				// -1 means no page has been played yet, so the first press treats the current page
				// as the last one played.
				if(lastPlayIndex == -1){ 
					lastPlayIndex = currentIdx;
				}
				
				// If the user swiped to another page while audio is playing, this press only stops
				// everything and resets every adapter. A second press is needed to start the new
				// page.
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

						// If the current page has no PTT rows, the click does nothing beyond
						// stopping that adapter.
						if(adapter.getCursor().getCount() != 0) {
							// A null or stopped track starts a fresh play-all from index 0. A
							// playing track is paused, and a paused one is resumed.
							if (audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
								if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
									Logger.debug(wtConst.TAGS, "btn_play_all AudioTrack.PLAYSTATE_PAUSED sampleRate="+audioTrack.getSampleRate());
									playAllButton.setBackgroundResource(R.drawable.play_normal);
									audioHandler.removeMessages(1000);
									audioTrack.pause();
									adapter.setPlayUri(false, playUri);
									adapter.notifyDataSetChanged();
									
									// Subtracts the time already played so that a resume schedules
									// message 1000 for only the rest. For example, a head position
									// of 16000 frames at 8000 Hz is 2 s, so a totalMillis of 5500
									// becomes 3500.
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
									// On resume, the end-of-playback message is scheduled again
									// with the remaining time computed at the last pause. It was
									// removed when playback paused.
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
								
								// startPlayer returns the playback length in milliseconds, and 500
								// ms is added as a margin before message 1000 fires. For example,
								// a return of 3000 gives a delay of 3500.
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
				
				// After any play-all click, lastPlayIndex always ends up as the current page,
				// including after the -1 reset above.
				lastPlayIndex = currentIdx;
			break;
			
			case R.id.btn_read_all:
                Logger.debug(wtConst.TAGS, "btn_read_all");
                currentIdx = pager.getCurrentItem();
                PttCursorAdapter readAllAdapter = pttAdapters.get(currentIdx);
                if (readAllAdapter != null) {
                    readAllAdapter.stopPlaying();
                }
		
				// channel_type 1 marks all channels as read and zeroes the badge. Any other value
				// marks only the current channel and recounts the badge from the database.
				if (channel_type == 1) { // All channel
					pttDbHelper.updateReadAllPttOnAllChannel(pttDatabase);
					folderPagerAdapter.notifyDataSetChanged();
					PlayerService.pttBadge = 0;
				} else { // Current Channel
					pttDbHelper.updateReadAllPttOnCurrentChannel(pttDatabase, currentChannelType, channelId, channelKey);
					folderPagerAdapter.notifyDataSetChanged();
					PlayerService.pttBadge = pttDbHelper.getBadgeCountOnAllChannel(pttDatabase);
				}

				// Message 1200 is sent after the database update, so the handler sees the new read
				// state and badge.
				message = Message.obtain(uiHandler, 1200);
	            message.sendToTarget();
	            
		        readAllButton.setBackgroundResource(R.drawable.play_normal);
			break;
			
			case R.id.btn_ptt_key_on:
				case R.id.btn_ptt_key_off:
					Logger.debug(wtConst.TAGS, "btn_ptt_key_on off PlayerService.isPTTKeySettingOn="+PlayerService.isPTTKeySettingOn);
					// Switching the PTT key setting off first calls definedRequestUnLock on the
					// service, when a service instance exists.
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
			// The text is copied before the field is cleared, and it is sent as message 500 even
			// when empty.
			String sendText = chatEdit.getEditableText().toString();			
			//Invoke handler
			message = Message.obtain();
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

}
