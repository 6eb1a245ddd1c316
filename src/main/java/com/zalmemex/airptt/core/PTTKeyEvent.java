/*
 * Decides whether a hardware key code acts as the push-to-talk key, using a fixed set of
 * always-PTT codes, a button mode kept in shared preferences and an optional user-chosen key code.
 * The single shared instance needs create(context) before use. That call stores the context that
 * preference reads and writes depend on, loads the saved mode and key, and builds the key set that
 * getPTTKey checks. Setters persist at once, while clear and removeUserPTTButtonKey change only
 * memory.
 */
package com.zalmemex.airptt.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.tblock.android.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class PTTKeyEvent 
{
	private static PTTKeyEvent instance = null; 
	
	private Map<Integer, Integer> pttKeyMap = null;
	
	public enum PTT_BUTTON_MODE
	{
		volume,
		user,
	} 
	
	public static final int KEYCODE_DASAN_PTT = 231;
	
	public static final int KEYCODE_MOTOLORA_LOCK = 136;
	
	private PTT_BUTTON_MODE buttonMode = PTT_BUTTON_MODE.volume;
	private int userKeyCode = -1;
	
	private Context context = null;
	
	/**
	 * Each code maps to itself and only containsKey is ever used, so the map acts as a set; it is
	 * rebuilt on every create.
	 */
	private void initKeyMap() 
	{
		if(pttKeyMap != null)  
		{
			pttKeyMap.clear();
			pttKeyMap = null;
		}
		
		pttKeyMap = new HashMap<Integer, Integer>();
		
		pttKeyMap.put(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_HEADSETHOOK);
		pttKeyMap.put(KEYCODE_DASAN_PTT, KEYCODE_DASAN_PTT);
		pttKeyMap.put(KEYCODE_MOTOLORA_LOCK, KEYCODE_MOTOLORA_LOCK);

	}
	
	

	
	/** singleton design pattern */
	public static PTTKeyEvent getInstance()
	{
		if (instance == null) 
		{
			instance = new PTTKeyEvent();
		}
		return instance;
	}
	
	public void clear()
	{
		buttonMode = PTT_BUTTON_MODE.volume;
		userKeyCode = -1;
	}
	
	public void create(Context context) 
	{
		this.context = context;
		loadSettingsPTTButton();
		initKeyMap();
	}
	
	public PTT_BUTTON_MODE getPTTButtonMode() 
	{
		return buttonMode;
	}
	
	/**
	 * Returns keyCode when it counts as PTT and -1 otherwise, and always -1 before create. With
	 * PlayerService.isPTTKeySettingOn set, volume mode accepts volume up or down, user mode
	 * accepts userKeyCode, and the fixed codes always pass. With the setting off, only the fixed
	 * codes pass: volume up then gives -1.
	 */
	public int getPTTKey(int keyCode) 
	{
		if(pttKeyMap != null)
		{
			if(PlayerService.isPTTKeySettingOn)
			{
				int ret = -1; // -1 is invalid key code
				if(PTT_BUTTON_MODE.volume == buttonMode)
				{
					if((KeyEvent.KEYCODE_VOLUME_UP == keyCode) || (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode))
					{
						ret = keyCode;
					}
				}
				else if(PTT_BUTTON_MODE.user == buttonMode)
				{
					if(userKeyCode == keyCode)
					{
						ret = keyCode;
					}
				}
				
				if(pttKeyMap.containsKey(keyCode)) 
				{
					// keys in the PTT key map always act as PTT, whatever the button mode
					return keyCode;
				}
				else
				{
					return ret;
				}
			}
			else
			{
				if(pttKeyMap.containsKey(keyCode)) 
				{
					return keyCode;
				}
			}
		}
		
		
		return -1;

	}
	
	public int getUserPTTButtonKey()
	{
		return userKeyCode;
	}
	/**
	 * Defaults are set first, so an unreadable preference leaves volume mode and key -1. If the
	 * stored mode string is not an enum name, valueOf throws after userKeyCode was already read,
	 * so the key survives and the mode stays volume.
	 */
	public void loadSettingsPTTButton() 
	{
		SharedPreferences settings = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
    	buttonMode = PTT_BUTTON_MODE.volume;
    	userKeyCode = -1;
    	try 
    	{
    		userKeyCode = settings.getInt("BUTTON_USER_KEYCODE", -1);
    		buttonMode = PTT_BUTTON_MODE.valueOf(settings.getString("PTT_BUTTON_MODE", PTT_BUTTON_MODE.volume.toString()));
    	} 
    	catch (Exception e) 
    	{
    	}
    	
    	Logger.debug(getClass().getSimpleName(), "pttButtonMode = " + buttonMode);
    	Logger.debug(getClass().getSimpleName(), "userPTTButtonKey = " + userKeyCode);
	}
	
	/**
	 * Unlike setUserPTTButtonKey, this is not saved, so the stored key comes back on the next
	 * load.
	 */
	public void removeUserPTTButtonKey()
	{
		userKeyCode = -1;
	}
	public void saveSettingsPTTButton() 
	{
		Logger.debug(getClass().getSimpleName(), "pttButtonMode = " + buttonMode);
		Logger.debug(getClass().getSimpleName(), "userPTTButtonKey = " + userKeyCode);
		
		SharedPreferences settings = context.getSharedPreferences("WalkieTalkie_DATA", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("BUTTON_USER_KEYCODE", userKeyCode);
		editor.putString("PTT_BUTTON_MODE", buttonMode.toString());
		// commit writes synchronously, to the same file and keys that loadSettingsPTTButton reads.
		editor.commit();
	}
	
	public void setPTTButtonMode(PTT_BUTTON_MODE mode)
	{
		this.buttonMode = mode;
		saveSettingsPTTButton();
	}
	public void setUserPTTButtonKey(int keyCode)
	{
		this.userKeyCode = keyCode;
		saveSettingsPTTButton();
	}
}
