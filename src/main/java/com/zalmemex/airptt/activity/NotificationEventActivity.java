/*
 * Trampoline started from a notification that brings the app's existing task to the front and then
 * finishes itself. It searches the app's tasks in a way that depends on the API level and moves
 * the first match to the front. When no task was moved, or NewWalkieTalkie has no live instance,
 * it launches NewWalkieTalkie as a fresh main entry instead. It finishes in every case, so it
 * never remains in the stack.
 */
package com.zalmemex.airptt.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.zalmemex.tblock.android.util.Logger;

import java.util.Iterator;
import java.util.List;

public class NotificationEventActivity extends RootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Logger.isInfoEnabled())
            Logger.info(getClass().getSimpleName(), "onCreate");
        boolean moveTask = false;
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // From API 21 up, getAppTasks lists this app's own tasks; older versions fall back to
            // scanning running tasks.
            if (Build.VERSION.SDK_INT > 20) {
                List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
                Iterator<ActivityManager.AppTask> appTasksIterator = appTasks.iterator();
                while (appTasksIterator.hasNext()) {
                    ActivityManager.AppTask appTask = appTasksIterator.next();
                    // Tasks are matched by the package of the intent that started the task, not by
                    // its top activity.
                    String packageName = appTask.getTaskInfo().baseIntent.getComponent().getPackageName();
                    Logger.debug(getClass().getSimpleName(), "onCreate packageName=" + packageName);
                    if (packageName.equals(getPackageName())) {
                        int id = appTask.getTaskInfo().id;
                        activityManager.moveTaskToFront(id, 0);
                        moveTask = true;
                        // Only the first matching task is brought forward.
                        break;
                    }
                }
            } else {
                // Only the three most recent running tasks are checked, and each is matched by its
                // top activity's package.
                List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(3);
                if (taskList != null && !taskList.isEmpty()) {
                    Iterator<ActivityManager.RunningTaskInfo> taskInfoIterator = taskList.iterator();
                    while (taskInfoIterator.hasNext()) {
                        ActivityManager.RunningTaskInfo taskInfo = taskInfoIterator.next();
                        Logger.debug(getClass().getSimpleName(), "onCreate packageName=" + taskInfo.topActivity.getPackageName());
                        if (taskInfo.topActivity.getPackageName().equals(getPackageName())) {
                            int id = taskInfo.id;
                            activityManager.moveTaskToFront(id, 0);
                            moveTask = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception here leaves moveTask false, so the fallback launch below still runs.
            Logger.error(getClass().getSimpleName(), "onCreate Exception", e);
        }

        try {
            Logger.debug(getClass().getSimpleName(), "onCreate moveTask=" + moveTask + ", WalkieTalkie.instance=" + NewWalkieTalkie.instance);
            // A task can be moved while NewWalkieTalkie.instance is null; in that case the main
            // screen is started as well.
            if (moveTask == false || NewWalkieTalkie.instance == null) {
                Intent intent = new Intent(this, NewWalkieTalkie.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // CLEAR_TOP with SINGLE_TOP removes the activities above an existing
                // NewWalkieTalkie and reuses it rather than creating a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "onCreate Exception", e);
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        if (Logger.isInfoEnabled())
            Logger.info(getClass().getSimpleName(), "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        if (Logger.isInfoEnabled())
            Logger.info(getClass().getSimpleName(), "onResume");
        super.onResume();
    }
}
