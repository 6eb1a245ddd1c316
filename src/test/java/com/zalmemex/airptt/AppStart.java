package com.zalmemex.airptt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalmemex.airptt.activity.IntroActivity;
import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.service.PlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import jp.co.nesic.skytransceiver2.R;

/**
 * The host's part: Robolectric stands in for Android. It starts the app from its launcher activity with
 * the permissions granted, starts each activity and service the app asks for, types the login given by
 * -Dapp.user, -Dapp.password and -Dapp.server into the login screen, hands each finished activity's result to
 * the activity that asked for it, saves a PNG of each screen under
 * target/screens, prints its visible text, and keeps the main screen running for -Dapp.seconds.
 * Run by start.sh; the tests drive the app through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    public Activity current;
    public PlayerService service;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Who started each intent, as Android knows it; the activities started for a result, with who asked and its code,
     * each kept by its controller, which holds the activity made again in its place on a recreate. */
    private final Map<Intent, Context> starters = Collections.synchronizedMap(new IdentityHashMap<>());
    private final Map<ActivityController<? extends Activity>, Request> requests = new IdentityHashMap<>();
    private int shot;

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("app.activity");
        if (screen != null) {
            launch(new Intent().setClassName(RuntimeEnvironment.getApplication(), screen));
        } else {
            launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        }
        if (screen == null && !(current instanceof NewWalkieTalkie)) {
            login(System.getProperty("app.user", ""), System.getProperty("app.password", ""),
                    System.getProperty("app.server", "127.0.0.1"));
        }
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 30);
        while (System.currentTimeMillis() < end) {
            run(5000);
            show();
        }
    }

    /** Grants the app's permissions as a user does and starts IntroActivity as the launcher does. */
    public void launch(Intent launcher) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // the device's media player: every sound plays for a second
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        // what PlayerService.onBind answers; Robolectric takes the binding when bindService is called
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), new android.os.Binder());
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Context who, Intent intent, Bundle options) {
                starters.put(intent, who);
                return null;
            }
        });
        if (launcher.getComponent() == null) {
            launcher.setClass(app, IntroActivity.class); // the launcher activity of the manifest
        }
        start(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher, null);
        run(1500);
        show();
    }

    /** Types the login into the login screen and presses its button, then follows to the next screen. */
    public void login(String user, String password, String server) throws Exception {
        ((EditText) current.findViewById(R.id.edit_id)).setText(user);
        ((EditText) current.findViewById(R.id.edit_passwd)).setText(password);
        ((EditText) current.findViewById(R.id.edit_connect_server_info)).setText(server);
        ((Button) current.findViewById(R.id.btn_ok)).performClick();
        run(4000);
        show();
    }

    /** Lets the app run for about ms milliseconds, starting what it asks Android to start. */
    public void run(long ms) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + ms;
        long turns = ms / 100; // the app's clock moves 50 ms a turn: on a busy machine as far as on an idle one
        do {
            if (Boolean.getBoolean("app.log")) {
                com.zalmemex.tblock.android.util.Logger.LOG_LEVEL = android.util.Log.DEBUG; // the app's own log, as a debug build has it
                org.robolectric.shadows.ShadowLog.stream = System.out;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // what the app asked Android to start, in the order asked
            List<ShadowActivity.IntentForResult> asked = new ArrayList<>();
            for (ShadowActivity.IntentForResult next; (next = shadowOf(current).getNextStartedActivityForResult()) != null; ) {
                shadowOf(app).getNextStartedActivity(); // the same start, kept in a second list
                asked.add(0, next);
            }
            for (ShadowActivity.IntentForResult next : asked) {
                Context asker = starters.remove(next.intent);
                if (next.intent.getComponent() == null) continue; // another app's screen
                ActivityController<? extends Activity> by = activities.stream().filter(a -> a.get() == asker).findFirst().orElse(null);
                start(Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent,
                        by != null && next.requestCode >= 0 ? new Request(by, next.requestCode) : null);
            }
            closeFinished();
            Thread.sleep(50);
        } while (--turns > 0 || System.currentTimeMillis() < end);
    }

    private void start(Class<? extends Activity> cls, Intent intent, Request request) throws Exception {
        closeFinished();
        ActivityController<? extends Activity> reused = reused(cls, intent);
        if (reused != null) {
            reused.newIntent(intent);
            return;
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
        Application app = RuntimeEnvironment.getApplication();
        if (service == null && (shadowOf(app).peekNextStartedService() != null
                || !shadowOf(app).getBoundServiceConnections().isEmpty())) {
            // a service started or bound (BIND_AUTO_CREATE) in onCreate is created by the next main-thread message
            service = Robolectric.buildService(PlayerService.class).create().get();
        }
        c.start().postCreate(null).resume().visible().topActivityResumed(true);
        activities.add(c);
        if (request != null) requests.put(c, request);
        current = c.get();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            startService(next);
        }
    }

    /**
     * The activity Android hands a start to, or null: the front one of the same class when the intent or the manifest
     * asks for one on top; a singleTask one wherever it stands in the task, the activities above it finished.
     */
    private ActivityController<? extends Activity> reused(Class<? extends Activity> cls, Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int mode = app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode;
        boolean onTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || mode == ActivityInfo.LAUNCH_SINGLE_TOP;
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            if (c.get().getClass() == cls && (mode == ActivityInfo.LAUNCH_SINGLE_TASK || onTop && i == activities.size() - 1)) {
                activities.subList(i + 1, activities.size()).forEach(above -> above.get().finish());
                closeFinished();
                return c;
            }
        }
        return null;
    }

    /** Finished activities leave, each handing its result to the activity that asked for it, which comes to the front. */
    private void closeFinished() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            if (!c.get().isFinishing()) continue;
            activities.remove(i);
            c.pause().stop().destroy();
            Request request = requests.remove(c);
            if (request != null && activities.contains(request.asker())) {
                shadowOf(request.asker().get()).callOnActivityResult(request.code(),
                        shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
            }
        }
        if (!activities.isEmpty()) {
            current = activities.get(activities.size() - 1).get();
        }
    }

    private record Request(ActivityController<? extends Activity> asker, int code) {
    }

    private void startService(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(PlayerService.class, intent).create().get();
        }
        service.onStartCommand(intent, 0, 1);
    }

    /** Saves the current screen as target/screens/NN-Name.png and prints its visible text. */
    public void show() throws Exception {
        View root = current.getWindow().getDecorView().getRootView();
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("== " + current.getClass().getSimpleName() + ":" + text);
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File(System.getProperty("app.screens", "target/screens"));
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir,
                    String.format("%02d-%s.png", shot++, current.getClass().getSimpleName())))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
