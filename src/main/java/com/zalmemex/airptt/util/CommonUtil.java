/*
 * Static helpers with no shared state. They cover deleting the app's folder on external storage
 * and the SD card, measuring folder size, making IDs and user names, checking the OS release and
 * device models, validating IPv4 text, appending a log record, converting dp and pixels, reading
 * the screen size and the debuggable flag, and testing reachability with a single ping.
 */
package com.zalmemex.airptt.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.popup.CommonPopup;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtil 
{
	/**
	 * Files are deleted first and then the directory itself; the first file that fails to delete
	 * stops the walk with false. A target that is not a directory is left in place and gives true.
	 */
	static boolean deleteRecursively(File target)
	{
		boolean result = true;
		
		if ( target.isDirectory() ) 
		{
		    String[] children = target.list();
		    for (int i = 0; i < children.length; i++) 
		    {
		    	File deleteTarget = new File(target, children[i]);
		    	if (deleteTarget.isDirectory()) {
		    		deleteRecursively(deleteTarget);
				} else {
					result = deleteTarget.delete();
					if (!result) return result;
				}
		    }
		    
		    result = target.delete();
		    if (!result) return result;
		}
		
		return result;
	}

	/**
	 * Removes the app root folder under primary external storage, then the same folder name under
	 * the SD card path from CommonPopup. When storage is not mounted, the first path is the
	 * relative "unmounted/".
	 */
	public static void deleteAllHistory(Context context)
	{
		String mSdPath ;
		
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			mSdPath =  Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/" + wtConst.ROOT_DIRECT_NAME;
		}
		else
		{
			mSdPath = "unmounted/";
		}
		
		deletePttFiles(context, mSdPath);
		Logger.debug(wtConst.TAGS, "mSdPath = "+mSdPath);

		//외부sd 경로 구해와서 Sd카드까지 찾도록 개선
		CommonPopup commonPopup = null;
		String externelSdPath = commonPopup.getMicroSDCardDirectory() + wtConst.ROOT_DIRECT_NAME;
		Logger.debug(wtConst.TAGS, "externelSdPath = "+externelSdPath);
		
		deletePttFiles(context, externelSdPath);
	}
	
	/**
	 * Deletes only the direct entries of Dir and keeps Dir itself. File.delete does not remove a
	 * non-empty subdirectory.
	 */
	public static void deleteFolder(File Dir) { 
		try { 
				File[] files = Dir.listFiles();
				if(files != null) {
					int count = files.length;
					if (count > 0){
						for (int i=0; i<count; i++) { 
							File file = null;
							if (files[i].exists()) {
								if (files[i].isFile()) {
									file = files[i]; 
								} else {
									file = files[i]; 
								}
								file.delete(); 
							} 
						}
					}
				}
		} catch (Exception e){ 
		e.printStackTrace(); 
		} 
	}
	
	/**
	 * Returns false when the path does not exist; otherwise it returns the recursive deletion
	 * result.
	 */
	public static boolean deletePttFiles(Context context, String mSdPath)
	{
		File pttFiles = new File(mSdPath);
		Logger.debug(wtConst.TAGS, "pttFiles.exists() = "+pttFiles.exists());
		if(pttFiles.exists())
		{
			return deleteRecursively(pttFiles);
		}
		else
		{
			return false;
		}
	}
	

	
	/**
	 * Runs a single ping to a fixed host and blocks until it exits. It returns true only for exit
	 * value 0, while an interruption or an exec failure gives false. The process is destroyed on
	 * every path.
	 */
	public static boolean executeCammand()
	{

		System.out.println(" executeCammand");
		String address = "www.google.com";
		Runtime runtime = Runtime.getRuntime();
		java.lang.Process mIpAddrProcess = null;
		try 
		{

			String cmd = "/system/bin/ping -c 1 " + address;
			mIpAddrProcess = runtime.exec(cmd);
			int mExitValue = mIpAddrProcess.waitFor();
			System.out.println(" mExitValue " + mExitValue);
			if (mExitValue == 0) 
			{
				return true;
			}

			return false;
		} 
		catch (InterruptedException ignore) 
		{
			ignore.printStackTrace();
			System.out.println(" Exception:" + ignore);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			System.out.println(" Exception:" + e);
		}
		finally
		{
			if (mIpAddrProcess != null)
				mIpAddrProcess.destroy();
		}
		return false;
	}
	
	/**
	 * Sums file lengths in bytes, descending into subdirectories. A path that does not exist or is
	 * not a directory lists as null and gives 0.
	 */
	public static long folderMemoryCheck( String path )
	{
		long folderSize = 0;
		File[] flist = new File(path).listFiles();
		
		if( flist == null )
			return folderSize;
		
		for( File f : flist )
		{
			if( f.isDirectory() )
				folderSize += folderMemoryCheck( f.getAbsolutePath() );
			else
				folderSize += f.length();
		}
		return folderSize;
	
	}
	

	/**
	 * Removing the dashes from a random UUID leaves 32 hex digits. These pass through Util's
	 * hex-to-bytes and Base64 helpers, and any "==" is then removed from the result.
	 */
	static public String genTransactionID() {
		return Util.encodeToBase64(Util.hexStrToByteArray(CommonUtil.generateRandomUUID().replace("-", ""))).replace("==", "");
	}
	
	static public String generateRandomUUID() {
		return java.util.UUID.randomUUID().toString();
	}
	
	static public String generateRandomUserName() {
		StringBuffer strBuf;
		
		strBuf = new StringBuffer();
		
		strBuf.append("A-");

		Calendar cal = Calendar.getInstance();
		
		// Calendar months start at 0, so for 5 March the name begins "A-3522"; the day part is
		// always 31 to 61 and the month part 20 to 31. A random 0 to 9999 follows, as in
		// "A-3522-417".
		strBuf.append(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)+30));
		strBuf.append(Integer.toString(cal.get(Calendar.MONTH)+20));

		// Random
		Random rand = new Random();
		
		strBuf.append("-" + Integer.toString(rand.nextInt(10000)));
		
		return strBuf.toString();
	}
	
	/**
	 * Compares the first three characters of the release string as a float against 3.1. A release
	 * string of 1 to 4 characters is parsed whole; an empty one gives false. For example, "4.4.2"
	 * reads as 4.4 and gives true.
	 */
	public static boolean higherVersion3dot1() 
	{
		String version = android.os.Build.VERSION.RELEASE;

		Log.d("VERSION", "before version = " + version);
		Log.d("VERSION", "before version length = " + version.length());
		if (version != null) 
		{
			if (version.length() < 5) 
			{
				float fVersion;
				if (version.length() >= 1) 
				{
					fVersion = Float.parseFloat(version.substring(0, version.length()));
					Log.d("VERSION", "else float version = " + fVersion);
					if (fVersion >= 3.1f) 
					{
						return true;
					}
				}

				return false;
			}
			Log.d("VERSION", "version length = " + version.length());
			// A prefix that is not a number, such as a release starting with letters, makes
			// Float.parseFloat throw NumberFormatException, which this method does not catch.
			String substrVersion = version.substring(0, 3);
			Log.d("VERSION", "version = " + substrVersion);
			float floatVersion = Float.parseFloat(substrVersion);
			Log.d("VERSION", "float version = " + floatVersion);

			return floatVersion >= 3.1f;
		}
		return false;
	}


	/**
	 * For the named manufacturer (case-insensitive), two exact, case-sensitive model names match;
	 * on any other device, two other model names match. isAudioModeCommunicationModeDevice checks
	 * the same list.
	 */
	public static boolean isRecordSourceTypeCommunicationModeDevice() {
		boolean result = false;

		if(Build.MANUFACTURER.equalsIgnoreCase("bluebird")) {
			result = Build.MODEL.equals("EF500") || Build.MODEL.equals("RP350");
		} else {
			result = Build.MODEL.equals("KC-S702") || Build.MODEL.equals("KYV46");
		}

		return result;
	}

	public static boolean isAudioModeCommunicationModeDevice() {
		boolean result = false;

		if(Build.MANUFACTURER.equalsIgnoreCase("bluebird")) {
			result = Build.MODEL.equals("EF500") || Build.MODEL.equals("RP350");
		} else {
			result = Build.MODEL.equals("KC-S702") || Build.MODEL.equals("KYV46");
		}

		return result;
	}

	/**
	 * IP 가 유효한지 체크한다.
	 */
	public static boolean isIPAddress(String ip){

		boolean result = false;
		
		try{
			String regex = "^([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])(\\.([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])){3}$";
			Pattern p = Pattern.compile(regex);
			Matcher matcher = p.matcher(ip);
			// Any exception from matching is printed and leaves the result false.
			result = matcher.matches();
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return result;
		
	}


	/**
	 * Creates the PlayerService.DIR_UUID folder if needed and appends one record to fileName: a
	 * time line, a "type, str" line and a distance line. Write errors are printed, and the stream
	 * is closed in finally.
	 */
	public static void saveLog(Context context, String fileName, String type, String str, String distance)
	{
			File dir = new File(PlayerService.DIR_UUID); 
			
			if(!dir.isDirectory()) {
				dir.mkdirs(); 
			}
			
			File log = new File(PlayerService.DIR_UUID+"/"+fileName); 
			FileOutputStream fos = null; 
			
			try 
			{ 
				fos = new FileOutputStream(log, true); 
				StringBuffer  buff = new StringBuffer ();
				buff.append("Time : "+Calendar.getInstance().getTime()  +"\n");
				buff.append(type+", "+str+"\n"+"거리 : "+distance+"\n");
				
				String logd = buff.toString();
				fos.write(logd.getBytes()); 
				buff.delete(0, buff.length());
				
			} catch (Exception e) { 
				e.printStackTrace(); 
			} finally { 
				try {
					if (fos != null)
						fos.close(); 
				} catch (Exception e) 
				{ 
					e.printStackTrace(); 
				}
			}
	}
	public static int getPixelToDp(Context activity, int pixel)
	{	int dp = 0;
		try
		{
		// densityDpi / 160 is the scale, so at 480 dpi, 300 px gives 100 dp; the cast truncates,
		// and any exception gives 0.
		float scale = activity.getResources().getDisplayMetrics().densityDpi / 160f;
		dp = (int)(pixel / scale);
		} catch(Exception e)
		{
		}
		
		return dp;
	}

	public static int getDpToPixel(Context context, int dp)
	{
		
		int pixel = 0;
		try
		{
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			//dp->px변환
			pixel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
			
		} 
		catch(Exception e)
		{
		}
		return pixel;
	}
	
	public static String getResolution(Activity activity) {

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Gives a string such as "Width : 1080 Height : 1920" from the default display's metrics.
		String resolution = "Width : " + metrics.widthPixels + " Height : " + metrics.heightPixels;
		
		return resolution;
	}

	public static boolean getApplicationDebuggable(Context context)
	{
		boolean result = false;
		// The manifest flag is read only on API level 16 or lower with a non-null context; on
		// newer releases, the result is always false.
		if(Build.VERSION.SDK_INT <= 16)
		{	
			if(context != null)
			{	
				try
				{				
					PackageManager pm = context.getPackageManager();
					ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
					result = (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		System.out.println("getApplicationDebuggable context="+context+", result="+result);
		return result;
	}
}
