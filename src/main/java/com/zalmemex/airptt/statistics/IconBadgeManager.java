/*
 * Computes the app's unread badge total and pushes it to the launcher icon or to the service
 * notification. updateIconBadgeCount does all its work on a new thread. It sums the badge counts
 * from the chat and PTT databases, unless a reset asks for 0. On Android O and later, it stores
 * the total in PlayerService and refreshes the running service's notification. On older releases,
 * it refreshes the notification and sends a BADGE_COUNT_UPDATE broadcast carrying the package, the
 * launcher activity class and the count; getLauncherClassName supplies that class.
 */
package com.zalmemex.airptt.statistics;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.db.ChatDBHelper;
import com.zalmemex.airptt.db.PTTDBHelper;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.tblock.android.util.Logger;

import java.util.List;

public class IconBadgeManager {

	/*런처 액티비티 클래스명을 구함*/
	private static String getLauncherClassName(Context context) {

		// Asks the package manager for MAIN/LAUNCHER activities limited to this package and takes
		// the first match. When nothing matches, it returns an empty string, which is then sent as
		// the class name.
		PackageManager pm = context.getPackageManager();

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(context.getPackageName());

		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
		if (resolveInfos == null || resolveInfos.size() <= 0) {
			return "";
		} else {
			ResolveInfo resolveInfo = resolveInfos.get(0);
			return resolveInfo.activityInfo.name;
		}
	}
	
	/**
	 * Runs on a new thread because it reads two databases, and returns at once. When resetCount is
	 * true the databases are skipped and the count sent is 0. On Android O and later an empty
	 * newBadgeChName means the current channel name is used.
	 */
	public static void  updateIconBadgeCount(final boolean resetCount, final Context context,final String newBadgeChName)
	{
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				Logger.debug("IconBadgeManager", "IconBadgeManager_updateIconBadgeCount : ");
				try
				{
					int count =0;
					if(resetCount == false)
					{
						PTTDBHelper  pttDbHelper = PTTDBHelper.getInstance(context, PlayerService.PTT_DB_VERSION) ;
						ChatDBHelper  chatDbHelper = ChatDBHelper.getInstance(context, PlayerService.CHAT_DB_VERSION) ;
						
						// The total is the chat-database count plus the PTT-database count. For
						// example, 3 unread chats and 2 PTT entries give a badge of 5.
						count = chatDbHelper.getBadgeCountOnAllChannel(chatDbHelper.getReadableDatabase());
						count = count + pttDbHelper.getBadgeCountOnAllChannel(pttDbHelper.getReadableDatabase());	
					}
					
					Logger.debug("IconBadgeManager","total count : " + count);	
					
					String packageName = context.getPackageName();
					String launcherClassName = IconBadgeManager.getLauncherClassName(context);

					Logger.debug("IconBadgeManager", "packageName : " + packageName +", LauncherClassName : " + launcherClassName + ", simple Name : " + context.getClass().getName());
					
					if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O )
					{	
						// On O and later, no broadcast is sent; the count only reaches the
						// notification side through this static field.
						PlayerService.osBadgeCount = count;
						// The notification is refreshed only while the service instance exists and
						// the current PTT context has channel info; otherwise only the static
						// count changes.
						if (PlayerService.instance != null && PTTContextManager.getInstance().getCurrentPTTContext() != null && PTTContextManager.getInstance().getCurrentPTTContext().getChannelInfo() != null) 
						{
							if (newBadgeChName.equalsIgnoreCase("")) 
								PlayerService.instance.updateNotification(PTTContextManager.getInstance().getCurrentPTTContext().getChannelInfo().chName, PlayerService.NOTI_PTT);
							else 
								PlayerService.instance.updateNotification(newBadgeChName, PlayerService.NOTI_PTT);
						}
					} else 
					{
						// Below O, the given name is passed as it is, even when empty, and the
						// broadcast below is sent whether or not the notification was refreshed.
						if (PlayerService.instance != null && PTTContextManager.getInstance().getCurrentPTTContext() != null && PTTContextManager.getInstance().getCurrentPTTContext().getChannelInfo() != null) 
							PlayerService.instance.updateNotification(newBadgeChName, PlayerService.NOTI_PTT);
						
						Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");

						intent.putExtra("badge_count_package_name", packageName);
						intent.putExtra("badge_count_class_name", launcherClassName);
						intent.putExtra("badge_count", count);
						context.sendBroadcast(intent);
					}
				}
				catch(Exception e)
				{
					// Any exception, including a database failure, is only logged; nothing after
					// the failing step runs.
					Logger.error("IconBadgeManager", "IconBadgeManager_error : " ,e);
				}
				
			}
		}).start();
		
	}
}
