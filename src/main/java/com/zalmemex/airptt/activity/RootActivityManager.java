/*
 * Static registry of live activities in the order they were added, used to find the top one, close
 * many at once or recreate them after a language change. RootActivity adds each instance in
 * onCreate and removes it in onDestroy, so the last entry is the most recently created activity
 * still alive. The list is wrapped for synchronization because it is shared across callers.
 */
package com.zalmemex.airptt.activity;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.tblock.android.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RootActivityManager {
    /**
     * Ordered oldest first, with the newest at the end.
     */
    static private List<Activity> activities = Collections.synchronizedList(new ArrayList<Activity>());

    /**
     * Walks from newest to oldest so that removing by index never shifts entries not yet visited.
     * Example: [NewWalkieTalkie, A, B] with false finishes B and A and leaves [NewWalkieTalkie].
     */
    public static void activityAllFinish(boolean requestKILLMYSELF) {
        Logger.debug(RootActivityManager.class.getSimpleName(), "activityAllFinish finishWalkieTalkie=" + requestKILLMYSELF + ", size=" + activities.size());
        // Holding the list's own lock keeps other threads from changing it between the size, get
        // and remove calls.
        synchronized (activities) {
            for (int index = activities.size() - 1; index >= 0; index--) {
                Activity activity = activities.get(index);
                Logger.debug(RootActivityManager.class.getSimpleName(), "activityAllFinish (" + index + "), activity=" + activity);
                if (activity instanceof NewWalkieTalkie) { // NewWalkieTalkie인 경우
                    if (requestKILLMYSELF) { // 종료 요청인 경우
                        Logger.debug(RootActivityManager.class.getSimpleName(), "activityAllFinish activity=" + activity);
                        activity.finish();
                        // Because the entry is removed here, a later removeActivity from the
                        // activity's onDestroy, as RootActivity does, finds nothing and logs
                        // result=false.
                        activities.remove(index);
                    }
                } else { // NewWalkieTalkie 가 아닌 경우
                    Logger.debug(RootActivityManager.class.getSimpleName(), "activityAllFinish activity=" + activity);
                    activity.finish();
                    activities.remove(index);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    public static void allActivityRecreate() {
        // Unlike activityAllFinish, this loop does not hold the list lock.
        if (activities.size() > 0) {
            for (int index = activities.size() - 1; index >= 0; index--) {
                Activity activity = activities.get(index);
                // Only an activity shown in another language than the chosen one is recreated.
                if (!PlayerService.lang.equals(activity.getResources().getConfiguration().locale.getLanguage()))
                    activity.recreate();
            }
        }
    }

    public static void putActivity(Activity activity) {
        Logger.debug(RootActivityManager.class.getSimpleName(), "putActivity activity=" + activity);
        // Duplicates are not checked; adding the same activity twice leaves two entries, and
        // removeActivity drops only the first one.
        boolean result = activities.add(activity);
        Logger.debug(RootActivityManager.class.getSimpleName(), "putActivity activity=" + activity + ", result=" + result);
    }

    public static void removeActivity(Activity activity) {
        Logger.debug(RootActivityManager.class.getSimpleName(), "removeActivity activity=" + activity);
        boolean result = activities.remove(activity);
        Logger.debug(RootActivityManager.class.getSimpleName(), "removeActivity activity=" + activity + ", result=" + result);
    }

    /**
     * The last added entry counts as the top; returns null when nothing is registered.
     */
    public static Activity getTopActivity() {
        if (activities.isEmpty())

            return null;
        else
            return activities.get(activities.size() - 1);
    }
}
