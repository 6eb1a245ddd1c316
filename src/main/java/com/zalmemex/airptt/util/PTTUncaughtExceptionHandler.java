/*
 * Handles crashes for threads it is installed on: it writes the full stack trace to FileLogger
 * between "begin" and "end" markers, then hands the same thread and Throwable to the handler that
 * was previously installed. A failure while formatting the trace is itself logged, so the end
 * marker and the delegation still run.
 */
package com.zalmemex.airptt.util;

import android.content.Context;

import com.zalmemex.tblock.android.util.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PTTUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Context context;
	private Thread.UncaughtExceptionHandler previousHandler;

	public PTTUncaughtExceptionHandler(Context context, Thread.UncaughtExceptionHandler previousHandler) {
		this.context = context;
		this.previousHandler = previousHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		final Throwable error = e;

		Logger.error(this.getClass().getSimpleName(), "uncaughtException", error);

		FileLogger.write("OS", "uncaughtException()", "uncaughtException", "begin");

		try {
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			// Printing into a StringWriter turns the whole trace, including causes, into one
			// string for a single log entry.
			error.printStackTrace(printWriter);
			String stackTrace = writer.toString();
			printWriter.close();

			FileLogger.write("OS", "uncaughtException()", "uncaughtException", stackTrace);

		} catch(Exception ee){
			Logger.error(this.getClass().getSimpleName(), "uncaughtException Exception", ee);

			FileLogger.write("OS", "uncaughtException()", "uncaughtException", "Exception", ee.getMessage());
		}

		// end
		FileLogger.write("OS", "uncaughtException()", "uncaughtException", "end");

		// Delegating last lets the previous handler's normal crash handling run after the log is
		// written; previousHandler must therefore be non-null.
		previousHandler.uncaughtException(thread, error);
	}
}
