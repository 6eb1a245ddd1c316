package com.zalmemex.airptt.popup;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.adapter.ChatCursorAdapter;
import com.zalmemex.airptt.adapter.PttCursorAdapter;
import com.zalmemex.airptt.bluetooth.PTTBluetoothManager;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.core.PTTContext;
import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.packet.ServerInfoPacket;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.util.CommonUtil;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.tblock.android.util.Logger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.nesic.skytransceiver2.R;

public class CommonPopup extends RootPopupActivity implements View.OnClickListener {

	private final static int REQUEST_CLOSE = 5;
	private final static int REQUEST_LOGIN = 6;
	private final static int REQUEST_DELETEINFO = 7;
	private final static int REQUEST_SETTING_LOGOUT = 13;
	private final static int REQUEST_MORE_LOGIN = 12;

	private final static int REQUEST_UHF_SETTING = 14;

	Button languageButton;

	Button optionButton;

	Button nextButton;

	Button dualChannelOffButton;
	Button dualChannelOnButton;
	Button alarmOnButton;
	Button alarmOffButton;
	Button closeButton;

	final int codeOne;
	final int chatRequestCode;
	final int codeFour;

	boolean languageChanged;

	int selectedIndex;

	List<ServerInfoPacket> serverInfoList;

	Handler uiHandler;

	HashMap<Integer, PttCursorAdapter> pttAdapters;
	HashMap<Integer, ChatCursorAdapter> chatAdapters;

	AudioTrack audioTrack;

	Handler audioHandler;

	public static int popup_type;

	ChannelListAdapter serverAdapter;

	String currentPath;
	String previousPath;

	void showKeyboard(final EditText editText) {
		// Posted to the view and run 100 ms later instead of right away.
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
            // Optional http, ftp or https prefix, one or more labels of 1 to 67 characters ending
            // in a dot, then a TLD of 2 to 6 letters. "example.com" matches; "localhost" does not.
            // Null input throws inside the try and returns false.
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
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the keyboard: it is shown if hidden and hidden if shown.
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

	public void btnOnOffView(Button onButton, String onText, Button offButton, String offText, boolean isOn) {
		int offBackground;
		// The two buttons act as one switch: on lights the left half, off lights the right half.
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

	public void dozeModeBtnSetting() {
		// isIgnoringBatteryOptimizations exists only from API 23; on older versions the alarm
		// buttons keep whatever state they had.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String packageName = getPackageName();
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
			btnOnOffView(alarmOnButton, getString(R.string.yes), alarmOffButton, getString(R.string.no), isIgnoringBatteryOptimizations);
		}
	}

	@Override
	public void finish() {
		Logger.info(getClass().getSimpleName(), "finish");
		// popup_type is static and shared by every instance; type 5 has the Bluetooth speaker on,
		// so it is switched off before the popup closes.
		if (CommonPopup.popup_type == 5) {
			PTTBluetoothManager.getInstance().bluetoothSpeakerOff();
		}
		PTTContextManager.getInstance().setPopupHandler(null);
		// Reset to -1 so code reading popup_type after this point sees no popup type set.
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
					// An index outside 0..4 leaves PlayerService.lang unchanged and the button
					// text empty, but the current language is still saved and applied.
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
					uiHandler.sendEmptyMessage(204);

					Locale locale = new Locale(PlayerService.lang);
					Locale.setDefault(locale);

					Configuration config = new Configuration();
					config.locale = locale;
					getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

					languageButton.setText(text);
					// Makes onBackPressed return "Language" to the caller so it can refresh its
					// own text.
					languageChanged = true;

					showPopup(20);
				} else {
					return;
				}
				// Only this path and the "Language" result below break out of the switch and reach
				// the close button binding; all other cases return.
				break;

			case 2:
				if (resultCode == RESULT_OK) {
					Bundle bundle;
					Intent i;

					String newPath = data.getStringExtra(wtConst.RESULT);
					Logger.debug(wtConst.TAGS, "newPath = " + newPath);
					Logger.debug(wtConst.TAGS, "path = " + currentPath);

					// Picking the current path again does nothing, so no confirmation popup opens.
					if (newPath.equals(currentPath))
						return;

					// previousPath is kept so code 4 can either delete the old files or restore
					// the old path.
					previousPath = currentPath;
					currentPath = newPath;

					bundle = new Bundle();
					bundle.putInt(wtConst.POPUP_TYPE, 10);
					i = new Intent(this, CommonPopup.class);
					i.putExtra(wtConst.BUNDLE, bundle);
					// The confirmation popup answers with request code 4, handled below.
					startActivityForResult(i, 4);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

				}
				return;

			case REQUEST_CLOSE:
				if (resultCode == RESULT_OK) {
					// Passes the OK result up and closes this popup as well, so a chain of popups
					// closes together.
					setResult(RESULT_OK);
					finish();
				}
				return;
			case REQUEST_LOGIN:
				if (resultCode == RESULT_OK) {
					applyGpsSetting(true);
				}
				return;

			case 3: {
				if (resultCode == RESULT_OK) {
					// The list is cleared before the input is checked, so invalid input still
					// leaves it empty.
					serverInfoList.clear();
					serverAdapter.notifyDataSetChanged();
					String directMsg = data.getStringExtra(wtConst.RESULT);
					Logger.debug(wtConst.TAGS, "onActivityResult - directMsg = " + directMsg);


                    boolean isDomain = isDomainName(directMsg);
                    boolean isIPAddress = isIpAddress(directMsg);

                    Logger.debug(wtConst.TAGS, "isDomain = " + isDomain);
                    Logger.debug(wtConst.TAGS, "isIPAddress = " + isIPAddress);

                    PTTContext context;

                    // The IP check runs first, so a dotted address is never treated as a domain.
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
							// Breaks rather than returns, so the close button below is bound
							// again.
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

					// Runs only after the user confirms the new path; the database and the files
					// at previousPath are deleted before currentPath is saved.
					PlayerService.deletePttDB(this);
					boolean bResult = CommonUtil.deletePttFiles(this, previousPath);

					Logger.debug(wtConst.TAGS, "onActivityResult - previous_path = " + previousPath);
					Logger.debug(wtConst.TAGS, "onActivityResult - isDeleted = " + bResult);
					Logger.debug(wtConst.TAGS, "onActivityResult - path = " + currentPath);

					nextButton.setText(currentPath);
					saveStoragePath(currentPath);

				} else {
					// On cancel the path chosen in code 2 is discarded.
					currentPath = previousPath;
				}

				return;

			case REQUEST_UHF_SETTING:
				if (resultCode == RESULT_OK) {
					// OK from the UHF setting always turns dual channel off; the switch is redrawn
					// and saved before the B channel is stopped.
					PlayerService.multiChannelFlag = false;
					btnOnOffView(dualChannelOnButton, getString(R.string.yes), dualChannelOffButton, getString(R.string.no), PlayerService.multiChannelFlag);
					
					NewWalkieTalkie.instance.saveBoolean("SHARE_DUAL_CHANNEL", PlayerService.multiChannelFlag);

					NewWalkieTalkie.stopBChannel();

				}
				return;
			default:
				return;
		}

		closeButton = (Button) findViewById(R.id.btn_close);
		closeButton.setOnClickListener(this);
	}

		@Override
		public void onBackPressed() {
			// Type 11 always returns RESULT_CANCELED and skips the playback cleanup.
			if (CommonPopup.popup_type == 11) {
				setResult(RESULT_CANCELED, new Intent());
				finish();
			} else {
				if (languageChanged) {
					Intent i = new Intent();
					i.putExtra(wtConst.RESULT, "Language");
					setResult(RESULT_OK, i);
				}
	
				Object[] obj = pttAdapters.keySet().toArray();
				PttCursorAdapter pttAdapter = null;
				// Every adapter stops playback before both maps are cleared, so no adapter is
				// dropped while it is still playing.
				for (int k = 0; k < obj.length; k++) {
					pttAdapter = pttAdapters.get(obj[k]);
					if (pttAdapter != null) {
						pttAdapter.stopPlaying();
					}
				}
				pttAdapters.clear();
				chatAdapters.clear();

				if (audioTrack != null) {
					// Pending message 1000 is removed first, so no queued message runs after the
					// track is released.
					audioHandler.removeMessages(1000);
	
					audioTrack.stop();
					audioTrack.flush();
					audioTrack.release();
					audioTrack = null;
				}
			}
			super.onBackPressed();
		}
}
