package com.zalmemex.lookietalkie.lsmp.client.old.util;

import android.util.Log;

/**
 * Log Wrapper Class
 */
public final class LogWrapper  {

	/**
	 * 각각의 debug level을 가지고 있는 변수
	 */
    public static int logLevel = Log.ERROR;
	
    /**
     * {@link android.util.Log#println} utility method.
     * </br>우선순위 []
     * @param tag A tag String
     * @param msg A msg String
     * @return 기록한 바이트수 
     */ 
    public static int debug(String tag, String msg) {
    	if (isDebugEnabled()) 
    		return Log.d(tag, tag+"->"+msg);
    	return 0;
    }

    /**
     * {@link android.util.Log#println} utility method.
     * </br>우선순위 [Exception]
     * @param tag A tag String
     * @param msg A msg String
     * @param t 발생한 에러형
     * @return 기록한 바이트수 
     */ 
    public static int error(String tag, String msg, Throwable t) {
    	return Log.e(tag, msg, t);
    }

    /**
     * 경고 Throwable 형태의 error을 warn레벨에서 기록한다. 
     * @param tag tag
     * @param msg message
     * @param t Throwable
     * @return 기록한 바이트수
     */
    public static int warnWithThrowable(String tag, String msg, Throwable t) {
    	if (isWarnEnabled()) 
    		return Log.w(tag, msg,t);
    	return 0;
    }

    
    /**
     * 경고 레벨 message을 기록한다.
     * @param tag tag
     * @param msg message
     * @return 기록한 바이트수
     */
    public static int warn(String tag, String msg) {
    	if (isWarnEnabled()) 
    		return Log.w(tag, msg);
    	return 0;
    }
    
    private static boolean isWarnEnabled() {
		return logLevel <= Log.WARN;
	}
    
    public static boolean isDebugEnabled() {
		return logLevel <= Log.DEBUG;
	}
}
