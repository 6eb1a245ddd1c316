package com.zalmemex.tblock.android.util;

import android.util.Log;

/**
 * @brief tCA Logger<hr>
 * @details tCA Logger Class
 */
public class Logger {
	
	/** Set verbose level */
	public static int LOG_LEVEL_VERBOSE = Log.VERBOSE;
	
	/** Set debug level */
	public static int LOG_LEVEL_DEBUG = Log.DEBUG;
	
	/** Set info level */
	public static int LOG_LEVEL_INFO = Log.INFO;
	
	/** Set error level */
	public static int LOG_LEVEL_ERROR = Log.ERROR;
	
	/** Set warning level */
	public static int LOG_LEVEL_WARN = Log.WARN;
	
	/** Set log print off */
	public static int LOG_LEVEL_NONE = 999;
	
	/** default log level : LOG_LEVEL_NONE */
	public static int LOG_LEVEL = LOG_LEVEL_NONE;
	
	/**
	 * A level is enabled when LOG_LEVEL is at or below it. The default LOG_LEVEL_NONE (999) is
	 * above every Android level, so nothing prints until setLogLevel lowers it.
	 */
	public static boolean isDebugEnabled() {
		return LOG_LEVEL <= Log.DEBUG;
	}
	
	public static boolean isInfoEnabled() {
		return LOG_LEVEL <= Log.INFO;
	}
	
	public static boolean isVerboseEnabled() {
		return LOG_LEVEL <= Log.VERBOSE;
	}
	
	public static boolean isWarnEnabled() {
		return LOG_LEVEL <= Log.WARN;
	}
	
	public static int debug(String msg) {
		if( !isDebugEnabled() ) return 0;
		// Uses an empty tag. Returns 0 when filtered out, otherwise what Log.d returns.
		return Log.d("", msg);
	}
	
	public static int debug(String tag, String msg) {
		if( !isDebugEnabled() ) return 0;
		// The tag is repeated at the start of the text. For example, debug("apiName :", "x")
		// prints "apiName : : x".
		return Log.d(tag, tag+" : "+msg);
	}
	
	public static boolean isErrorEnabled() {
		return LOG_LEVEL <= Log.ERROR;
	}
	
	public static int error(String tag, String msg) {
		if( !isErrorEnabled() ) return 0;
		return Log.e(tag, msg);
	}
	
	public static int error(String tag, String msg, Throwable tr) {
		if( !isErrorEnabled() ) return 0;
		return Log.e(tag, msg, tr);
	}
	
	/**
	 * @brief getLoggerLevel()<br>
	 * @details Gets the Logger Level<br>
	 * @return log current level
	 */
	public static int getLoggerLevel() 
	{
		return LOG_LEVEL;
	}
	
	public static int info(String tag, String msg) {
		if( !isInfoEnabled() ) return 0;
		return Log.i(tag, msg);
	}
	
	/**
	 * @brief setLogLevel()<br>
	 * @details Sets the log level which you want to print.<br>
	 * @param logLevel : log level which you want to print
	 */
	public static void setLogLevel( int logLevel ) 
	{
		// Any int is accepted without a range check. For example, Log.VERBOSE enables every method
		// in this class.
		Logger.LOG_LEVEL = logLevel;
	}
	
	public static int verbose(String tag, String msg) {
		if( !isVerboseEnabled() ) return 0;
		return Log.v(tag, msg);
	}
	
	public static int warn(String tag, String msg) {
		if( !isWarnEnabled() ) return 0;
		return Log.w(tag, msg);
	}
	
	public static int warn(String tag, String msg, Throwable tr) {
		if( !isWarnEnabled() ) return 0;
		return Log.w(tag, msg, tr);
	}
}
