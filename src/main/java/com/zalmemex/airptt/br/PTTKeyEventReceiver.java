/*
 * Turns push-to-talk key broadcasts from several device families into channel lock and unlock
 * requests on the PTTContextManager singleton. Press-style actions call sendChannelLock(1, 0) and
 * release-style actions call sendChannelUnLock(1, 0). Two actions instead carry a KeyEvent extra:
 * ACTION_DOWN maps to lock and any other key action maps to unlock. FileLogger writes a begin
 * entry and an end entry around every broadcast, whether or not it matches.
 */
package com.zalmemex.airptt.br;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.tblock.android.util.Logger;

/**
 * Keeps no state between broadcasts. Each press and release is acted on alone, so a press with no
 * later release leaves a lock request without a matching unlock.
 */
public class PTTKeyEventReceiver extends BroadcastReceiver {
	public static final String ACTION_AIRPTT_LOCK_PRESS = "com.zalmemex.airptt.action.pttkey.ACTION_DOWN";
	public static final String ACTION_AIRPTT_LOCK_RELEASE = "com.zalmemex.airptt.action.pttkey.ACTION_UP";

	/**
	 * Both package prefixes name the same press/release pair, and one branch accepts either
	 * spelling.
	 */
	public static final String ACTION_BLUEBIRD_KEY_PTT_PRESS = "kr.co.bluebird.android.barcodeservice.KEY_PTT_PRESS";
	public static final String ACTION_BLUEBIRD_KEY_PTT_RELEASE = "kr.co.bluebird.android.barcodeservice.KEY_PTT_RELEASE";
	public static final String ACTION_BLUEBIRD_KEY_PTT_PRESS_NEW = "com.bluebird.android.barcodeservice.KEY_PTT_PRESS";
	public static final String ACTION_BLUEBIRD_KEY_PTT_RELEASE_NEW = "com.bluebird.android.barcodeservice.KEY_PTT_RELEASE";

	public static final String ACTION_KYOCERA_PTT_BUTTON = "com.kyocera.intent.action.PTT_BUTTON";
	public static final String ACTION_KYOCERA_EXTRA_KEY = "ACTION_PTT_KEY";

	/**
	 * The payload of this action is a KeyEvent stored under EXTRA_KEYEVENT, not under the standard
	 * Intent.EXTRA_KEY_EVENT extra.
	 */
	public static final String ACTION_POINTMOBILE_INTENT_BROADCAST_KEY = "device.common.BROADCAST_KEYEVENT";
	public static final String ACTION_POINTMOBILE_EXTRA_BROADCAST_KEY = "EXTRA_KEYEVENT";
	public static final String ACTION_PTT_KEY_SONIM_PRESS = "com.sonim.intent.action.PTT_KEY_DOWN";
	public static final String ACTION_PTT_KEY_SONIM_RELEASE = "com.sonim.intent.action.PTT_KEY_UP";

	public static final String ACTION_PTT_KEY_F22_PRESS = "android.intent.action.PTT.down";
	public static final String ACTION_PTT_KEY_F22_RELEASE = "android.intent.action.PTT.up";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		Logger.info(wtConst.TAGS, "PTTKeyEventReceiver action=" + action);

		intent.getExtras();
		FileLogger.write("OS", "onReceive()", "broadcast", "begin", action);

		// A null action skips all dispatch, but the end log entry below is still written.
		if (action != null) {
			// The app's own lock actions are tested in a separate if-chain before the device
			// chain. After one matches, the second chain still runs and finds no match.
			if (action.equals(ACTION_AIRPTT_LOCK_PRESS)) {
				PTTContextManager.getInstance().sendChannelLock(1, 0);
			} else if (action.equals(ACTION_AIRPTT_LOCK_RELEASE)) {
				PTTContextManager.getInstance().sendChannelUnLock(1, 0);
			}

			if (action.equals(ACTION_BLUEBIRD_KEY_PTT_PRESS) || action.equals(ACTION_BLUEBIRD_KEY_PTT_PRESS_NEW)) {
				PTTContextManager.getInstance().sendChannelLock(1, 0);
			} else if (action.equals(ACTION_BLUEBIRD_KEY_PTT_RELEASE) || action.equals(ACTION_BLUEBIRD_KEY_PTT_RELEASE_NEW)) {
				PTTContextManager.getInstance().sendChannelUnLock(1, 0);
			} else if (action.equals(ACTION_PTT_KEY_SONIM_PRESS)) {
				PTTContextManager.getInstance().sendChannelLock(1, 0);
			} else if (action.equals(ACTION_PTT_KEY_SONIM_RELEASE)) {
				PTTContextManager.getInstance().sendChannelUnLock(1, 0);
			} else if (action.equals(ACTION_PTT_KEY_F22_PRESS)) {
				PTTContextManager.getInstance().sendChannelLock(1, 0);
			} else if (action.equals(ACTION_PTT_KEY_F22_RELEASE)) {
				PTTContextManager.getInstance().sendChannelUnLock(1, 0);
			} else if (action.equals(ACTION_POINTMOBILE_INTENT_BROADCAST_KEY)) {
				// ACTION_DOWN locks, and every other key action unlocks. A missing extra is only
				// logged and nothing is sent.
				KeyEvent keyEvent = intent.getParcelableExtra(ACTION_POINTMOBILE_EXTRA_BROADCAST_KEY);
				if (keyEvent == null) {
					FileLogger.write("OS", "onReceive()", "broadcast", "KeyEvent is null", "EXTRA_KEY=" + ACTION_POINTMOBILE_EXTRA_BROADCAST_KEY);
				} else {
					if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
						PTTContextManager.getInstance().sendChannelLock(1, 0);
					} else {
						PTTContextManager.getInstance().sendChannelUnLock(1, 0);
					}
				}
			} else if (action.equals(ACTION_KYOCERA_PTT_BUTTON)) {
				// Uses the same down/up mapping, but reads the standard Intent.EXTRA_KEY_EVENT
				// extra and logs the event before dispatch.
				KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if (event == null) {
					FileLogger.write("OS", "onReceive()", "broadcast", "KeyEvent is null", "EXTRA_KEY=" + Intent.EXTRA_KEY_EVENT);
				} else {
					FileLogger.write("OS", "onReceive()", "broadcast", "ACTION_KYOCERA_PTT_BUTTON", "event=" + event.toString(), "action=" + event.getAction());
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						PTTContextManager.getInstance().sendChannelLock(1, 0);
					} else {
						PTTContextManager.getInstance().sendChannelUnLock(1, 0);
					}
				}
			}
		}

		FileLogger.write("OS", "onReceive()", "broadcast", "end", action);
	}
}
