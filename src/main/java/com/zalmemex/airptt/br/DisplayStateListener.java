/*
 * Writes the screen state to the file log whenever the screen turns on or off. One shared receiver
 * is registered for ACTION_SCREEN_ON and ACTION_SCREEN_OFF, and on each broadcast it reads the
 * state from DisplayManager rather than from the intent's action.
 */
package com.zalmemex.airptt.br;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

import com.zalmemex.airptt.util.FileLogger;

@SuppressLint("NewApi") 
public class DisplayStateListener extends BroadcastReceiver {
	
	private static DisplayStateListener instance; 
	
	public static DisplayStateListener getInstance() {
		if (instance == null) {
			instance = new DisplayStateListener();
		}
		
		return instance;
	}

	@Override
	public void onReceive(Context context, Intent intent) {						
		FileLogger.write("OS", "onReceive()", "display mode change receive");
		DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE); 	
		int ret = -1;
		// On SDK 20 and below, only the first log line is written for each broadcast.
		if(Build.VERSION.SDK_INT > 20) {
			if(dm != null) {
				Display[] disps = dm.getDisplays();
				if(disps.length > 0) {
					// Only the first display returned is checked. Any state other than on or off,
					// such as doze, is written under the third label.
					ret = disps[0].getState();
					
					String msg = "";
					if(ret == Display.STATE_ON) {
						msg = "Display_On";
					} else if(ret == Display.STATE_OFF) {
						msg = "Display_Off";
					} else {
						msg = "Display_known";
					}
					
					FileLogger.write("OS", "DisplayManager getDisplays()", "displayState : " + msg);
				}
			}

		}		
	}
	
	public void registDisplayStateListener(Context context) {	
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);		

		context.registerReceiver(this, intentFilter);
		FileLogger.write("OS", "registerReceiver()", "DisplayStateListener", "registDisplayStateListener");
	}
	
	public void unRegistDisplayStateListener(Context context) {
		// Must follow registDisplayStateListener on this same instance, since Android throws
		// IllegalArgumentException for a receiver that is not registered.
		context.unregisterReceiver(this);
		FileLogger.write("OS", "unregisterReceiver()", "DisplayStateListener", "unRegistDisplayStateListener");
	}
}
