/*
 * Turns a launcher logout broadcast into logout message 999 for the running PlayerService. This
 * happens only when the LAUNCHERLOGOUT extra equals PlayerService.strLauncherOTP.
 */
package com.zalmemex.airptt.br;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.zalmemex.airptt.service.PlayerService;

public class LauncherEventListner extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String strReceivedOTP = intent.getStringExtra("LAUNCHERLOGOUT");

		// A missing extra or any other value is ignored. Because equals is called on the received
		// string, a null stored OTP never matches.
		if(strReceivedOTP != null && strReceivedOTP.equals(PlayerService.strLauncherOTP)) {
			Message msg = Message.obtain();
			// logout request for the service handler
			msg.what = 999;

			try {
				// When no service instance exists, the request is dropped.
				if(PlayerService.instance != null)
					PlayerService.instance.serviceHandler.sendMessage(msg);				
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
	}
}
