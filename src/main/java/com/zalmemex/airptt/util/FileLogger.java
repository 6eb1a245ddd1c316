/*
 * Writes debug-only, tab-separated log lines to a daily file on external storage through
 * java.util.logging, gated by PlayerService.appIsDebugMode. configure creates the directory, opens
 * the shared static FileHandler and Logger, writes a device header and starts a SystemInfo thread.
 * write and writeT configure lazily from PlayerService.instance when no logger exists, while
 * writeLog writes only once a logger is set. closeFileHandler detaches and closes an open handler
 * and clears both fields, so the next configure opens a file again.
 */
package com.zalmemex.airptt.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;

import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.tblock.android.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jp.co.nesic.skytransceiver2.R;

public class FileLogger {
    /**
     * Category tags passed as the first field of write and writeT; initInfo prefixes its header
     * line with EI.
     */
    public static final String EI = "EI";
    public static final String OS = "OS";
    public static final String PL = "PL";
    public static final String IT = "IT";
    public static final String CL = "CL";
    public static final String GW = "GW";
    public static final String UI = "UI";
    public static final String ED = "ED";
    public static final String SI = "SI";

    private static Logger logger;
    private static FileHandler fileHandler;

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    private static final Date date = new Date();
    /**
     * Computed once at class load: the external storage root, plus the configured root name with a
     * _DEBUG suffix, plus a trailing separator.
     */
    private final static String logDirectory = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+wtConst.ROOT_DIRECT_NAME+"_DEBUG"+File.separator;
    private static Thread sysInfoThread = null;
    
    private static void initInfo(Context context) {
        try {
            // writeLog drops text while logger is null, so this header appears only after
            // setLogFile has succeeded, as configure arranges.
            writeLog("--------------------------------------------");
            boolean useBatteryOption = false;
            String batteryOptMode = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                useBatteryOption = true;

                String packageName = context.getPackageName();
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                boolean ignoringOpt = false;
                if(pm != null){
                    // isIgnoringBatteryOptimizations exists from API 23, hence the version check.
                    // True is reported as "on", and on older devices the field is left out of the
                    // header.
                    ignoringOpt = pm.isIgnoringBatteryOptimizations(packageName);
                }
                if (ignoringOpt){
                    batteryOptMode = "on";
                }else{
                    batteryOptMode = "off";
                }
            }

            // Builds one tab-separated header line: EI, app name, version, OS version, model,
            // network type, carrier, debug flag, optional battery state and log level.
            StringBuffer sb = new StringBuffer();
            sb.append(EI); sb.append("\t");
            //application infomation
            sb.append(context.getString(R.string.app_name)      ); sb.append("\t");
            sb.append(context.getString(R.string.app_version)   ); sb.append("\t");
            sb.append(Util.getDeviceOsVersion()            ); sb.append("\t"); //SDK version(OS version)
            sb.append(Build.MODEL               ); sb.append("\t"); //Device Model
            sb.append(PlayerService.networkType    ); sb.append("\t"); //NetworkType
            sb.append(PlayerService.carrierName    ); sb.append("\t"); //CarrierName
            sb.append("DEBUG_MODE=").append(PlayerService.appIsDebugMode      ); sb.append("\t");
            if (useBatteryOption){
                sb.append("Battery optimization=");
                sb.append(batteryOptMode);
                sb.append("\t");
            }
            sb.append("LOG_LEVEL=").append(com.zalmemex.tblock.android.util.Logger.LOG_LEVEL    );
            writeLog(sb.toString());
            writeLog("--------------------------------------------");
        } catch (Exception e) {
        	com.zalmemex.tblock.android.util.Logger.error(FileLogger.class.getSimpleName(), "initInfo Exception", e);
        }
    }

    private static boolean ensureLogDirectory() {
        File f = new File(logDirectory);
        // True when the directory already exists or was created along with its parents; configure
        // gives up on false.
        return f.exists() || f.mkdirs();
    }

    public static void closeFileHandler() {
    	if (fileHandler != null) {
    	    com.zalmemex.tblock.android.util.Logger.debug(FileLogger.class.getSimpleName(), "closeFileHandler");
            if (logger != null) {
                // Detaching before closing stops later log calls from reaching a closed handler.
                // Clearing both fields lets setLogFile open a new file.
                logger.removeHandler(fileHandler);
            }
            fileHandler.close();
            fileHandler = null;
            logger = null;
        }
    }

    public static void configure(Context context) {
        com.zalmemex.tblock.android.util.Logger.debug(FileLogger.class.getSimpleName(), "configure appIsDebugMode="+PlayerService.appIsDebugMode+", logger="+logger);

    	if (!PlayerService.appIsDebugMode) {
            return;
        }

    	if (!ensureLogDirectory()) return;

        setLogFile();

        // Runs on every configure call, so the header is written again even when setLogFile kept
        // an already open file.
        initInfo(context);

        // The null check keeps repeated configure calls from starting another SystemInfo thread.
        if (sysInfoThread == null) {
            sysInfoThread = new Thread(SystemInfo.getInstance(context));
            sysInfoThread.start();
        }
    }
    
    private static synchronized void setLogFile() {
    	com.zalmemex.tblock.android.util.Logger.debug(FileLogger.class.getSimpleName(), "setLogFile "+fileHandler+" "+logger);
        // Opens a file only when both fields are null. Logger.getLogger returns the same named
        // instance each time, so adding a second handler would duplicate every line.
        if (fileHandler == null && logger == null) {
            try {
            	com.zalmemex.tblock.android.util.Logger.debug(FileLogger.class.getSimpleName(), "setLogFile");
            	SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            	String today = dayFormat.format(new Date());
                // The day is taken once, when the handler opens. A long session keeps writing to
                // that file, and append mode adds to an existing one.
                String logFile = logDirectory + "SVC_PTTCLIENTA_" + today + ".log";

                fileHandler = new FileHandler(logFile, true);
                fileHandler.setEncoding("UTF-8");
                fileHandler.setFormatter(new Formatter() {
                    @Override
                    public String format(LogRecord record) {
                        // Reuses the shared Date, stamped at formatting time rather than with the
                        // record's time. The line is the time, the thread ID, then the raw
                        // message. No terminator is added, so each writer appends "\n" itself.
                        date.setTime(System.currentTimeMillis());
                        StringBuilder sb = new StringBuilder(80);
                        sb.append(dateFormat.format(date));
                        sb.append("\t");
                        sb.append(record.getThreadID());
                        sb.append("\t");
                        sb.append(record.getMessage());
                        return sb.toString();
                    }
                });

                logger = Logger.getLogger(FileLogger.class.getName());
                logger.addHandler(fileHandler);
                // Records are logged at Level.ALL, whose value is Integer.MIN_VALUE. They pass
                // only because the logger level is ALL too; a level such as INFO would drop them.
                logger.setLevel(Level.ALL);
                logger.setUseParentHandlers(false);
                
            } catch (Exception e) {
            	com.zalmemex.tblock.android.util.Logger.error(FileLogger.class.getSimpleName(), "configure Exception", e);
            }
        }
    }
    
    public static void destroy() {
        try {
            writeLog("--------------------------------------------");
            writeLog("Destroy DEBUG_MODE="+PlayerService.appIsDebugMode);
            writeLog("--------------------------------------------");

            sysInfoThread.interrupt();

            logger = null;
        } catch (Exception e) {
        	com.zalmemex.tblock.android.util.Logger.error(FileLogger.class.getSimpleName(), "destroy Exception", e);
        }
    }

    public static String getClassMethodName(String classname, Thread thread) {
        StringBuilder sb = new StringBuilder(80);
        // Reads the frame at depth 3 of the given thread's stack, so the reported method depends
        // on how many calls sit between the caller and here. A stack shorter than four frames
        // throws.
        sb.append(classname)
                .append(".").append(thread.getStackTrace()[3].getMethodName())
                .append("()").append(" at ")
                .append("(codeline Num :").append(thread.getStackTrace()[3].getLineNumber())
                .append(")");
        return sb.toString();
    }

    public static void write(String log_category, String caller_info, String... console_info){
        if (!PlayerService.appIsDebugMode) {
            return;
        }
        try {
            // Lazily opens the file from the service's Context. If the service is not running and
            // no logger is set, the line is dropped.
            if (logger == null && PlayerService.instance != null) {
            	configure(PlayerService.instance);
            }
            if (logger != null) {
                StringBuffer sb = new StringBuffer();
                sb.append(log_category);
                sb.append("\t");
                sb.append(caller_info);
                sb.append("\t");
                // For example, write(PL, "A.b()", "x", "y") logs PL, A.b(), x and y, each followed
                // by a tab, then a newline, and the formatter prefixes the time and thread ID. A
                // null varargs array just ends the line after the caller field.
                if (console_info != null) {
                    for (String s: console_info) {
                        sb.append(s);
                        sb.append("\t");
                    }
                }
                sb.append("\n");
                logger.log(Level.ALL, sb.toString());
            }
        } catch (Exception e) {
        	com.zalmemex.tblock.android.util.Logger.error(FileLogger.class.getSimpleName(), "writeLog Exception", e);
        }
    }

    public static void writeLog(String text){
        if (!PlayerService.appIsDebugMode) {
            return;
        }
        try {
            // Unlike write and writeT, this never configures, so text is lost until configure or a
            // write call has opened the file.
            if (logger != null) {
                StringBuffer sb = new StringBuffer();
                sb.append(text);
                sb.append("\n");
                logger.log(Level.ALL, sb.toString());
                // Mirrors the line to the debug log, with tabs shown as ", ", when debug logging
                // is on.
                if(com.zalmemex.tblock.android.util.Logger.isDebugEnabled()){
                	com.zalmemex.tblock.android.util.Logger.debug(FileLogger.class.getSimpleName(), sb.toString().replaceAll("\t", ", "));
                }
            }
        } catch (Exception e) {
        	com.zalmemex.tblock.android.util.Logger.error(FileLogger.class.getSimpleName(), "writeLog Exception", e);
        }
    }
    
    public static void writeT(String log_category, String source, String code, String... console_info) {
        if (!PlayerService.appIsDebugMode) {
            return;
        }
        try {
            if (logger == null && PlayerService.instance != null) {
                configure(PlayerService.instance);
            }
            if (logger != null) {
                StringBuffer sb = new StringBuffer();
                sb.append(log_category);
                sb.append("\t");
                sb.append(source);
                sb.append("\t");
                // Same layout as write, with source and code as separate second and third fields
                // before the extra values.
                sb.append(code);
                sb.append("\t");
                if (console_info != null) {
                    for (String s: console_info) {
                        sb.append(s);
                        sb.append("\t");
                    }
                }
                sb.append("\n");
                logger.log(Level.ALL, sb.toString());
            }
        } catch (Exception e) {
        	com.zalmemex.tblock.android.util.Logger.error(FileLogger.class.getSimpleName(), "writeLog Exception", e);
        }
    }
}
