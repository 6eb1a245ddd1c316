/*
 * Holds at most one partial wake lock, acquired only when the device model is on an eligibility
 * list. The single shared instance expects create(context) first, then setValidWakeLocking to
 * decide eligibility, then wakeLockStart and wakeLockStop around the work. destory releases any
 * held lock and turns eligibility off.
 */
package com.zalmemex.airptt.core;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.zalmemex.airptt.packet.StmChannelConfig;
import com.zalmemex.airptt.util.FileLogger;

public class PTTWakeLockManager 
{
	private static PTTWakeLockManager instance = null; 
	private PowerManager.WakeLock wakeLock = null;
	private Context context = null;
	/**
	 * Eligibility flag; changing it never releases a lock already held, since only wakeLockStop
	 * does that.
	 */
	boolean wakeLocking = false;
	
	public static final String[] DEFAULT_WAKELOCK_MODEL_ARRAY = 
	{ 
		"F-05F" 
	};
	
	private PTTWakeLockManager() 
	{     
		
	}
	
	/** singleton design pattern */
	public static PTTWakeLockManager getInstance()
	{
		if (instance == null)
		{
			instance = new PTTWakeLockManager();
		}
		return instance;
	}
	
	public void create(Context context) 
	{
		this.context = context;
		this.wakeLocking = false;
		
		FileLogger.write("OS", "create()", "wakeCreate", "wakelocking=" +wakeLocking , "wakeLock=" +wakeLock);
	}
	
	public void destory()
	{
		wakeLockStop();
		wakeLocking = false;
	}
	
	/**
	 * Re-evaluates from scratch on each call. The result is true if Build.MODEL matches, ignoring
	 * case, a built-in model or a trimmed entry of the comma-separated wakeLockModels list, so "A,
	 * b" matches a model named "B".
	 */
	public void setValidWakeLocking(StmChannelConfig cc)
	{
		//default wake lock false
		this.wakeLocking = false;
		if(this.wakeLocking == false)
		{
			//설정   wakeLocking = true
			for(String defaultModel : DEFAULT_WAKELOCK_MODEL_ARRAY)
			{
				if (Build.MODEL.equalsIgnoreCase(defaultModel.trim())) 
				{
					this.wakeLocking = true;
					break;
				}
			}
		}	
		
		if(this.wakeLocking == false)
		{
			if(cc != null && cc.provisionInfoPacket != null)
			{
				if (cc.provisionInfoPacket.wakeLockModels.length() > 0) 
				{
					String[] modelArr=cc.provisionInfoPacket.wakeLockModels.split(",");
					if (modelArr != null && modelArr.length > 0) 
					{
						for(String model : modelArr)
						{
							if (Build.MODEL.equalsIgnoreCase(model.trim())) 
							{
								this.wakeLocking = true;
								break;
							}
						}
					}
					
				}
			}
			
		}
		
		FileLogger.write("OS", "setValidWakeLocking()", "wakelocking=" +wakeLocking);
	}
	
	
	public void wakeLockStart()
	{
		FileLogger.write("OS", "wakeLockStart()", "wakelocking=" +String.valueOf(wakeLocking), "wakeLock=" +wakeLock);
		// Acquired without a timeout and only once, so it stays held until wakeLockStop even if
		// eligibility is later turned off or create is called again.
		if(this.wakeLocking == true) 
		{
			if(wakeLock == null)
			{	
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakelock");
				wakeLock.acquire();
			}
		}
	}
	
	public void wakeLockStop()
	{
		FileLogger.write("OS", "wakeLockStop()", "wakelocking=" +String.valueOf(wakeLocking), "wakeLock=" + wakeLock);
		if (wakeLock != null)
		{
			wakeLock.release();
			wakeLock = null;
		}
	}

}
