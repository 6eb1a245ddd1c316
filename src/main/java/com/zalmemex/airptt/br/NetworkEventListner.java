/*
 * On each broadcast, refreshes PlayerService's carrier name and network type. For a connectivity
 * change it then checks whether Wi-Fi or mobile is connected, and if either is, it restarts
 * connection retries through PTTContextManager on a background thread. It writes begin and end
 * lines to the file log, and one shared instance is registered with registerNetworkListener.
 */
package com.zalmemex.airptt.br;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.tblock.android.util.Logger;

public class NetworkEventListner extends BroadcastReceiver {
	
	private static NetworkEventListner instance;
	
	public static NetworkEventListner getInstance() {
		if (instance == null) {
			instance = new NetworkEventListner();
		}
		
		return instance;
	}
		

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo wifiNetwork;
		NetworkInfo mobileNetwork;
		boolean isWifiAvailable = false;
		boolean isMobileAvailable = false;
		String action = intent.getAction();
		Bundle bundle = intent.getExtras();
		Logger.info(this.getClass().getSimpleName(), "NetworkEventListner intent=" + intent + ", action=" + action + ", bundle=" + bundle);
		// Runs for every delivered action, before the action is checked.
		PlayerService.loadCarrierName(context);
		PlayerService.loadNetworkType(context);	
		
		FileLogger.write("OS", "onReceive()", "NetworkEventListener broadcast", "begin", action);				
		
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {   
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    // 모바일 및 와이파이 네트워크 상태를 얻는다.	    
		    mobileNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		    // getNetworkInfo gives null for a network type the device lacks, such as mobile on a
		    // Wi-Fi-only tablet, so both are null-checked.
		    wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    
		    if(wifiNetwork != null) {
			    isWifiAvailable = wifiNetwork.isConnected();			    
		    }
		    
		    if(mobileNetwork != null) {
		    	isMobileAvailable = mobileNetwork.isConnected();
		    }
		    
		    
		    FileLogger.write("OS", "onReceive()", "broadcast", "NetworkEventListner wifiConnected=" + isWifiAvailable, "mobileConnected=" + isMobileAvailable);	
		        
		    // Only a connected state triggers retries; a disconnection is only logged.
		    if(isWifiAvailable || isMobileAvailable) {
				// 네트워크 연결 시 재연결 처리 재시작
		    	Thread resetSocketThread = new Thread(new Runnable() { 
					@Override   
					public void run() 
					{
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
						PTTContextManager.getInstance().retryHandlerStartAll();
					}
				});
				
				resetSocketThread.start();
		    }		
		}	
		 
		
		FileLogger.write("OS", "onReceive()", "NetworkEventListener broadcast", "end", action);				 
	}

	/**
	 * Registers for CONNECTIVITY_ACTION.
	 */
	public void registerNetworkListener(Context context) {		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		
		context.registerReceiver(this, intentFilter);
		
		FileLogger.write("OS", "registerReceiver()", "NetworkEventListner");
	}

	public void unregisterNetworkListener(Context context) {
		// Must follow registerNetworkListener on this instance, since Android throws
		// IllegalArgumentException for a receiver that is not registered.
		context.unregisterReceiver(this);
		
		FileLogger.write("OS", "unregisterReceiver()", "unNetworkEventListner");
	}
}
