/*
 * Samples this process's CPU usage and the device and process memory use, and writes them to
 * FileLogger once a minute. run() does this while PlayerService.appIsDebugMode is on and stop()
 * has not been called. It is meant to run on its own thread. getInstance creates one shared
 * instance lazily, and the Context from the first call is the one kept. A sample still in progress
 * finishes before the loop checks its flags again.
 */
package com.zalmemex.airptt.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import com.zalmemex.airptt.service.PlayerService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class SystemInfo implements Runnable {

    public static SystemInfo instance;
    /**
     * volatile so that a stop() call on another thread is seen by the sampling loop.
     */
    private volatile boolean running = true;
    private int pid = android.os.Process.myPid();
    private Context context;

    private SystemInfo(Context context) {
        this.context = context;
    }

    /**
     * Runs cat on /proc/<pid>/stat and /proc/uptime and takes the first line of each. It divides
     * tick counts by 100 to get seconds. The result is the average CPU share since the process
     * started, not the share in the last minute.
     */
    private void logCpuUsage() {
        try {
            String path = "/proc/" + pid + "/stat";
            String cmd = "cat " + path;
            Runtime run = Runtime.getRuntime();
            Process pro = run.exec(cmd);

            InputStreamReader in = new InputStreamReader(pro.getInputStream());
            String path1 = "/proc/uptime";
            String cmd1 = "cat " + path1;
            Runtime run1 = Runtime.getRuntime();
            Process pro1 = run1.exec(cmd1);
            InputStreamReader in1 = new InputStreamReader(pro1.getInputStream());

            BufferedReader reader = new BufferedReader(in);
            BufferedReader reader1 = new BufferedReader(in1);
            String line = null;
            String line1 = null;
            line = reader.readLine();
            line1 = reader1.readLine();
            pro.destroy();
            pro1.destroy();
            reader.close();
            reader1.close();

            // An empty stat read skips this sample; a null uptime line ends in the
            // NullPointerException caught below.
            if (line == null) {
                return;
            }

            String[] temp = line.split(" ");
            String[] temp1 = line1.split(" ");
            String name = temp[1];

            // stat fields 14/15 are utime/stime and field 22 is starttime, all in clock ticks
            double uptime = Double.parseDouble(temp1[0]);
            long starttime = Long.parseLong(temp[21]) / 100;
            long utime = Long.parseLong(temp[13]) + Long.parseLong(temp[14]);
            long time = utime / 100;
            double processruntime = uptime - starttime;
            // Example: utime+stime 500 ticks gives 5 s, starttime 10000 ticks gives 100 s, uptime
            // 600 s gives a runtime of 500 s, and 5/500*100 logs "1.0%".
            double total = ((double) time) / processruntime * 100;

            FileLogger.write("SI", "Process Name :" + name, "CPU Usage :" + String.format(Locale.getDefault(), "%.1f", total) + "%");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * ActivityManager.MemoryInfo.totalMem exists only from API 16.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void logMemoryUsage() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));

        if (activityManager != null) {
            Debug.MemoryInfo[] debugMemoryInfoArray = activityManager.getProcessMemoryInfo(new int[]{pid});

            activityManager.getMemoryInfo(memoryInfo);

            // usedMb is used RAM for the whole device and pssMb is this process's PSS. The long
            // and int divisions round down to whole megabytes before the value becomes a double.
            double usedMb = (memoryInfo.totalMem - memoryInfo.availMem) / 1048576L;
            double pssMb = debugMemoryInfoArray[0].getTotalPss() / 1024;
            double totalMb = memoryInfo.totalMem / 1048576L;

            String usedMbStr = String.format(Locale.getDefault(), "%.1f", usedMb);
            String pssMbStr = String.format(Locale.getDefault(), "%.1f", pssMb) + "MB";

            FileLogger.write("SI", "Memory Usage :", "[" + usedMbStr + "/" + pssMbStr + "] Total Memory : " + totalMb + "MB");
        }
    }

    public static SystemInfo getInstance(Context context) {
        if (SystemInfo.instance == null) {
            SystemInfo.instance = new SystemInfo(context);
        }

        return SystemInfo.instance;
    }

    @Override
    public void run() {
        // The loop ends when debug mode is turned off, when stop() is called, or when the thread
        // is interrupted during its sleep.
        while (PlayerService.appIsDebugMode && running) {
            logCpuUsage();
            logMemoryUsage();

            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    public void stop() {
        running = false;
    }
}
