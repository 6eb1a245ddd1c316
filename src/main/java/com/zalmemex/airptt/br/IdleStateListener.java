/*
 * Writes to the file log whether the device has entered or left Doze idle mode each time the
 * system broadcasts an idle-mode change, reading the current state from PowerManager. One shared
 * instance is registered and unregistered by the caller.
 */
package com.zalmemex.airptt.br;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import com.zalmemex.airptt.util.FileLogger;

@TargetApi(23)
public class IdleStateListener extends BroadcastReceiver {
	
	private static IdleStateListener instance;
	
	public static IdleStateListener getInstance() {
		if (instance == null) {
			instance = new IdleStateListener();
		}
		
		return instance;
	}
	
	@Override 
	public void onReceive(Context context, Intent intent) {	
		FileLogger.write("OS", "onReceive()", "idle mode change receive");
		PowerManager pwm = (PowerManager) context.getSystemService(Context.POWER_SERVICE); 				
		// isDeviceIdleMode exists only from SDK 23, so on older versions, or if PowerManager is
		// unavailable, only the first log line is written.
		if((pwm != null) && (Build.VERSION.SDK_INT >= 23)) {
			if(pwm.isDeviceIdleMode()) {
				FileLogger.write("OS", "onReceive()", "dozeMode");	
			}
			else {
				FileLogger.write("OS", "onReceive()", "ActiveMode");
			}
		}
	}
			
		
	public void registIdleStateListener(Context context) {		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);		

		context.registerReceiver(this, intentFilter);
		FileLogger.write("OS", "registerReceiver()", "registIdleStateListener");
	}
	
	public void unRegistIdleStateListener(Context context) {
		context.unregisterReceiver(this);
		FileLogger.write("OS", "unregisterReceiver()", "unRegistIdleStateListener");
	}
}
