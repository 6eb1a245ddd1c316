/*
 * Two-button confirmation, by default for closing the app. OK returns RESULT_OK; Cancel finishes
 * without setting a result, so the caller receives the default RESULT_CANCELED. The
 * TWO_BTN_VIEW_MODE value in the wtConst.BUNDLE bundle can replace the message with a logout
 * prompt or one of three launcher-login notices.
 */
package com.zalmemex.airptt.popup;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.util.FileLogger;

import jp.co.nesic.skytransceiver2.R;

public class ExitPopup extends RootPopupActivity implements View.OnClickListener {
	Bundle extras = null;
	TextView messageView = null;
	/**
	 * Stays true only when no known mode matched. In that case the layout's own text is kept, and
	 * both buttons are logged as app-exit clicks.
	 */
	boolean logEnabled = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_exit);

		extras = getIntent().getBundleExtra(wtConst.BUNDLE);
		if(extras.getString("TWO_BTN_VIEW_MODE").compareTo("TWO_BTN_LOGOUT") == 0) {
			messageView = (TextView) findViewById(R.id.text_exit);
			messageView.setText(getResources().getString(R.string.logout_String));
			logEnabled = false;
		} else if(extras.getString("TWO_BTN_VIEW_MODE").compareTo("TWO_BTN_LAUNCHER_LOGIN_FOR_STANDARD") == 0) {
			messageView = (TextView) findViewById(R.id.text_exit);
			// Launcher modes put the launcher app name in brackets on its own line, then append
			// the reason text. For example, LauncherAppName "Demo" gives "[Demo]" followed by a
			// newline and the notice.
			messageView.setText(String.format("[%s]\n", extras.getString("LauncherAppName")));
			messageView.append(getResources().getString(R.string.launcher_standard_delete_info));
			logEnabled = false;
		} else if(extras.getString("TWO_BTN_VIEW_MODE").compareTo("TWO_BTN_LAUNCHER_LOGIN_NOT_EQUAL_IP") == 0) {
			messageView = (TextView) findViewById(R.id.text_exit);
			messageView.setText(String.format("[%s]\n", extras.getString("LauncherAppName")));
			messageView.append(getResources().getString(R.string.launcher_not_equal_ip));
			logEnabled = false;
		} else if(extras.getString("TWO_BTN_VIEW_MODE").compareTo("TWO_BTN_LAUNCHER_LOGIN_NOT_EQUAL_ID") == 0) {
			messageView = (TextView) findViewById(R.id.text_exit);
			messageView.setText(String.format("[%s]\n", extras.getString("LauncherAppName")));
			messageView.append(getResources().getString(R.string.launcher_not_equal_id));
			logEnabled = false;
		}

		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_ok: {
				if(logEnabled) {
					FileLogger.write("UI", "BTN_CloseApp", " App Exit Success");
				}

				setResult(RESULT_OK);
				break;
			}
			case R.id.btn_cancel: {
				if(logEnabled) {
					FileLogger.write("UI", "BTN_CloseApp", " App Exit Cancel");
				}
				break;
			}
			default:
				return;
		}
		finish();
	}
}
