/*
 * Receives system, Bluetooth and audio broadcasts and forwards most of them to PlayerService's
 * serviceHandler as Message objects, each identified by an integer what code. Each forwarding
 * branch checks PlayerService.instance first and drops the event if it is null. Bluetooth
 * power-off and shutdown also call PTTBluetoothManager directly. Boot completion starts
 * PlayerService, and a date change closes and reconfigures FileLogger. registerSystemEventListener
 * and unregisterSystemEventListener attach and detach the shared instance on a Context at run
 * time.
 */
package com.zalmemex.airptt.br;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAssignedNumbers;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;

import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.bluetooth.PTTBluetoothManager;
import com.zalmemex.airptt.popup.BluetoothSetting;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.tblock.android.util.Logger;

/**
 * getInstance returns the same object on every call. This matters because
 * unregisterSystemEventListener must pass the exact receiver object that was registered.
 */
public class SystemEventListner extends BroadcastReceiver{
	private static final String TAG = "SystemEventListner";
	
	public static final String SHARED_PREF_NAME = "WalkieTalkie_DATA";
	private static SystemEventListner instance;
	
	public static SystemEventListner getInstance(){
		if(instance == null){
			instance = new SystemEventListner();
		}
		return instance;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		Logger.info(getClass().getSimpleName(), "SystemEventListner onReceive="+action);
		
		// The full extras bundle is what several branches hand to the service through setData, so
		// the service reads values such as key events and audio states from it.
		Bundle bundle = intent.getExtras();
		FileLogger.write("OS","onReceive()","SystemEventListener","broadcast","begin",action);
		
		if(action.equals( BluetoothAdapter.ACTION_STATE_CHANGED )) {
			int state = intent.getIntExtra( BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR );
			
			Logger.debug(getClass().getSimpleName(), "BluetoothAdapter.ACTION_STATE_CHANGED state="+state);
			
			try {
				// Reads the adapter's current state, not the broadcast's EXTRA_STATE, so the
				// power-off check follows where the adapter is now. The popup message below still
				// receives the intent's state value.
				int btState = BluetoothAdapter.getDefaultAdapter().getState();
				FileLogger.write("OS","onReceive()","SystemEventListener BluetoothAdapter Action state changed state : "+btState);
				// Only STATE_OFF triggers requestBluetoothOff(true) and the popup refresh. Other
				// states reach only the popup message.
				if(btState == BluetoothAdapter.STATE_OFF){
					PTTBluetoothManager.getInstance().requestBluetoothOff(true);
					if(BluetoothSetting.instance != null){
						BluetoothSetting.instance.bluetoothStatusRefresh();
					}
				}
				
				if( PlayerService.instance != null ) {
					
					PlayerService.instance.sendBluetoothSettingPopupMessage(BluetoothSetting.HANDLER_MESSAGE_BT_STATE_CHANGED, state);
				}
			}
			catch(Exception ex) {
				Logger.error(getClass().getSimpleName(), "BluetoothAdapter.ACTION_STATE_CHANGED Exception", ex);
			}
		}
		else if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
			// The connect and disconnect branches differ only in what code (108 vs 109) and arg1
			// (1 vs 0). In both, the BluetoothDevice travels in msg.obj.
			BluetoothDevice bDevice = (BluetoothDevice)bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
			FileLogger.write("OS", FileLogger.getClassMethodName(TAG, Thread.currentThread()),"BluetoothDevice.ACTION_ACL_CONNECTED");
			
			Logger.debug(getClass().getSimpleName(), "BluetoothDevice.ACTION_ACL_CONNECTED PlayerService.instance="+PlayerService.instance);
			if(PlayerService.instance != null){
				Message msg = Message.obtain();
				msg.what = 108;
				msg.obj = bDevice;
				msg.arg1 = 1;
				PlayerService.instance.serviceHandler.sendMessage(msg);
			}
		}
		else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			BluetoothDevice bDevice = (BluetoothDevice)bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
			
			Logger.debug(getClass().getSimpleName(), "BluetoothDevice.ACTION_ACL_DISCONNECTED PlayerService.instance="+PlayerService.instance);
			if(PlayerService.instance != null){
				Message msg = Message.obtain();
				msg.what = 109;
				msg.obj = bDevice;
				msg.arg1 = 0;
				PlayerService.instance.serviceHandler.sendMessage(msg);
			}
		}
		else if(action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
			// Defaults to STATE_DISCONNECTED when the extra is absent. The state is sent as arg1
			// under code 114.
			int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
			
			try{
				if( PlayerService.instance != null ) {
					Message msg = Message.obtain();
					msg.what = 114;
					msg.arg1 = state;
					PlayerService.instance.serviceHandler.sendMessage(msg);
				}
			}
			catch(Exception ex) {
				Logger.error(getClass().getSimpleName(), "BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED Exception", ex);
			}
		}
			
		else if( Intent.ACTION_MEDIA_BUTTON.equals( intent.getAction()) ) {
			// Only ACTION_UP of play, pause or headset hook is forwarded, always as code 106 with
			// the whole bundle, so the service must read the KeyEvent out of the bundle to tell
			// the keys apart. Key-down events and other key codes are ignored.
			KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			Logger.info(getClass().getSimpleName(), "event.getAction - "+event.getAction() + " event.getKeyCode - "+event.getKeyCode() +" bundle = "+bundle);
			if(KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode()
					|| KeyEvent.KEYCODE_MEDIA_PAUSE == event.getKeyCode() ) {
				// Media play/pause key release processing
				if(event.getAction() == KeyEvent.ACTION_UP ) {// ACTION_UP
					
					Message message = Message.obtain();
					message.what = 106;
					message.setData(bundle);
					try {
						if( PlayerService.instance != null )
							PlayerService.instance.serviceHandler.sendMessage(message);
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			else if(KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode() ) {
				// Headset hook key release processing
				if(event.getAction() == KeyEvent.ACTION_UP ) {// ACTION_UP
					
					Message message = Message.obtain();
					message.what = 106;
					message.setData(bundle);
					try {
						if( PlayerService.instance != null )
							PlayerService.instance.serviceHandler.sendMessage(message);
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		else if( action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION) ) {
			// MODE : EXTRA_RINGER_MODE
			// RINGER_MODE_NORMAL(2),RINGER_MODE_SILENT(0),RINGER_MODE_VIBRATE(1)
			int ringerMode = intent.getIntExtra("android.media.EXTRA_RINGER_MODE", AudioManager.RINGER_MODE_NORMAL);
			
			Logger.debug(getClass().getSimpleName(), "AudioManager.RINGER_MODE_CHANGED_ACTION ringerMode="+ringerMode);
			
			// The ringer mode read above is only logged. The service gets the whole bundle under
			// code 107 and has to read the mode from it.
			Message message = Message.obtain();
			message.what = 107;
			message.setData(bundle);
			try {
				if( PlayerService.instance != null )
					PlayerService.instance.serviceHandler.sendMessage(message);
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		else if(action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) || action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED) ) {
			// From API 14 only the SCO audio action is forwarded; below API 14 only the headset
			// audio action is. Both paths log EXTRA_SCO_AUDIO_STATE, which Bundle.getInt returns
			// as 0 when the key is missing, and send the bundle as code 102.
			if(Build.VERSION.SDK_INT >= 14) {
				if(action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
					int sco_audio_state = bundle.getInt(AudioManager.EXTRA_SCO_AUDIO_STATE);
					
					if( Logger.isInfoEnabled())
						Logger.info(getClass().getSimpleName(), "sco_audio_state = "+ sco_audio_state);
					
					Message message = Message.obtain();
					message.what = 102;
					message.setData(bundle);
					try {
						if( PlayerService.instance != null )
							PlayerService.instance.serviceHandler.sendMessage(message);
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			else {
				// Before API 14 the headset audio state action is used
				if( action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
					int sco_audio_state = bundle.getInt(AudioManager.EXTRA_SCO_AUDIO_STATE);
					
					if( Logger.isInfoEnabled() )
						Logger.info(getClass().getSimpleName(), "BluetoothHeadset audio_state = "+ sco_audio_state);
					Message message = Message.obtain();
					message.what = 102;
					message.setData(bundle);
					try {
						if( PlayerService.instance != null )
							PlayerService.instance.serviceHandler.sendMessage(message);
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}	
		}
		else if(action.equals(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)) {
			
			// Code 104 is sent only when the vendor args match a fixed pattern: the first element
			// equals "BUTTON", the second is Integer 3 and the third is Integer 5. Elements past
			// index 2 are logged but not checked. Shorter arrays pass if the elements present
			// match, so ["BUTTON", 3] leaves the flag true.
			if(Build.VERSION.SDK_INT >= 11) {
				Object[] arg = (Object[])bundle.get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
				
				// The flag starts true and any mismatch clears it. No later element can set it
				// back to true.
				boolean isPlatronics = true;
				for(int i=0;i<arg.length;i++) {
					Logger.info("ACTION_VENDOR_SPECIFIC_HEADSET_EVENT", "EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS : "+arg[i]);
					switch(i) {
						case 0 :
							// Plantronics = "BUTTON"
							if( !arg[i].equals("BUTTON") ) 
								isPlatronics = false;
							break;
						case 1 :
							// Plantronics = 3
							if(arg[i] instanceof Integer) {
								int argValue = (Integer)(arg[i]);
								if(argValue != 3)
									isPlatronics = false;
							}
								
							else
								isPlatronics = false;
							break;
						case 2 :
							// Plantronics = 5
							if(arg[i] instanceof Integer) {
								if(((Integer)arg[i]) != 5 )
									isPlatronics = false;
							}
							else
								isPlatronics = false;
							break;
					}
				}
				Logger.info("ACTION_VENDOR_SPECIFIC_HEADSET_EVENT", "isPlatronics : "+ isPlatronics);
				
				if(isPlatronics) {
					try {
						if( PlayerService.instance != null ) {
							Message message = Message.obtain();
							message.what = 104;
							PlayerService.instance.serviceHandler.sendMessage(message);
						}
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			
		}
		else if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			if( Logger.isInfoEnabled() )
				Logger.info(getClass().getSimpleName(), "android.intent.action.BOOT_COMPLETED" );
			
			// Boot handling runs only when the saved BOOT_MODE flag, read with a default of true,
			// is set. Otherwise nothing is started.
			PlayerService.bootMode = NewWalkieTalkie.loadBoolean(context, "BOOT_MODE", true);
			//Boot mode is true
			if(PlayerService.bootMode ) {
				// The counter only moves from 0 to 1. A value that is already nonzero is left
				// unchanged.
				if( PlayerService.afterbootFirstExe == 0 ) {
					PlayerService.afterbootFirstExe = 1;
				}
			    
				// Debug level, log level and the file logger are set up before the boot entry is
				// written, so that entry goes through the configured logger.
				NewWalkieTalkie.loadAppDebugModeLevel(context);
				PlayerService.setLogLevel(context, true);
				FileLogger.configure(context);
							
				FileLogger.write("OS","onReceive()","SystemEventListner_BOOT_COMPLETED");
				
				// Builds an explicit component intent with BOOT_COMPLETE=true. From API 26 the
				// service must be started with startForegroundService, which requires it to call
				// startForeground shortly afterwards.
				ComponentName serviceName = new ComponentName(context.getPackageName(), PlayerService.class.getName());
				Intent playerService = new Intent().setComponent(serviceName);
				playerService.putExtra("BOOT_COMPLETE", true);
				
				ComponentName svcName;
				if(Build.VERSION.SDK_INT >= 26) {
					svcName = context.startForegroundService(playerService);
				}
				else {
					svcName = context.startService(playerService);
				}
				
				Logger.info(getClass().getSimpleName(), "svcName = "+svcName );
			}
		}
		else if(action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
			// Airplane mode is only logged, and the value defaults to false when the extra is
			// absent.
			boolean res = intent.getBooleanExtra("state", false);
			FileLogger.write("OS","onReceive()","ACTION_AIRPLANE_MODE_CHANGED",String.valueOf(res));
		}
		else if(action.equals(Intent.ACTION_SHUTDOWN)) {
			FileLogger.write("OS","onReceive()","ACTION_SHUTDOWN");
			// Code 300 is queued to the service first, and Bluetooth off is then requested
			// directly, whether or not the service exists.
			if(PlayerService.instance != null){
				PlayerService.instance.serviceHandler.sendEmptyMessage(300);
			}
	
			PTTBluetoothManager.getInstance().requestBluetoothOff(true);
		}
		else if(action.equals(Intent.ACTION_DATE_CHANGED)) {
			FileLogger.write("OS","onReceive()","ACTION_DATE_CHANGED");
			// The ACTION_DATE_CHANGED entry goes to the handler that is about to close. The end
			// entry goes to the reconfigured logger.
			FileLogger.closeFileHandler();
			FileLogger.configure(context);
		}
		
		// Runs for every action, matched or not, and pairs with the begin entry at the top.
		FileLogger.write("OS","onReceive()","broadcast","end",action);
	}

	/**
	 * Must be paired with unregisterSystemEventListener on the same Context. Media-button and
	 * boot-completed actions are not in this filter, so those branches of onReceive never run
	 * through this registration.
	 */
	public void registerSystemEventListener(Context context ) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
			
		intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		
		intentFilter.addAction(Intent.ACTION_SHUTDOWN);
		
		// Connection State Change (Connected & Disconnected)
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
		// Headset Connection State Change (Connected & Disconnected)
		intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
		intentFilter.addAction(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
		intentFilter.addAction(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD);
		intentFilter.addAction(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD_TYPE);
		intentFilter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + "." + BluetoothAssignedNumbers.PLANTRONICS);
		
		intentFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
		intentFilter.addAction(Intent.ACTION_DATE_CHANGED);

		context.registerReceiver(this, intentFilter);
		FileLogger.write("OS","registerReceiver()","registSystemEventListner");
	}
	
	/**
	 * unregisterReceiver throws IllegalArgumentException if this receiver is not registered with
	 * the context, so call this only after registerSystemEventListener.
	 */
	public void unregisterSystemEventListener( Context context ) {
		context.unregisterReceiver(this);
		FileLogger.write("OS","registerReceiver()","unRegistSystemEventListner");
	}
}
