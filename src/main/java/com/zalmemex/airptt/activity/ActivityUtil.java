/*
 * Reports whether the calling app's package owns the task the system lists first among running
 * tasks. It asks ActivityManager for a single running task and compares that task's top activity's
 * package with the context's package. Any exception is logged and treated as "not foreground", and
 * the result is logged on every path.
 */
package com.zalmemex.airptt.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.zalmemex.tblock.android.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityUtil {

    static private List<Activity> activities = Collections.synchronizedList(new ArrayList<Activity>());

    /**
     * 현재 패키지가 foreground 인지 체크
     *
     * @return boolean
     */
    public static boolean isCurrentAppForegroundPackage(Context context) {
        boolean foregroundPackage = false;
        try {
            ActivityManager m = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // Asking for at most one task means only the most recent task is examined, so the
            // answer depends on that single entry.
            List<ActivityManager.RunningTaskInfo> runningTaskInfo = m.getRunningTasks(1);
            if (runningTaskInfo != null && runningTaskInfo.size() > 0) {
                ComponentName cn = runningTaskInfo.get(0).topActivity;
                String currentPkg = cn.getPackageName();
                cn.getClassName();

                // A match needs the exact package string, so the result is true only when the top
                // activity belongs to this same package.
                if (context.getPackageName().equals(currentPkg)) {
                    foregroundPackage = true;
                }
            }
        } catch (Exception e) {
            Logger.error(ActivityUtil.class.getSimpleName(), "isTopForegroundPackage Exception", e);
        } finally {
            // The finally block logs the flag even after an exception, when it is still its
            // initial false.
            Logger.debug(ActivityUtil.class.getSimpleName(), "isTopForegroundPackage foregroundPackage=" + foregroundPackage);
        }

        return foregroundPackage;
    }

}
