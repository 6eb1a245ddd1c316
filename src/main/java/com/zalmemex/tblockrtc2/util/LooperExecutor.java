package com.zalmemex.tblockrtc2.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks one at a time, in order, on its own thread. A task handed in from that thread runs at
 * once, so work already on the thread is never queued behind itself.
 */
public class LooperExecutor implements Executor {
    private static final String TAG = "LooperExecutor";

    private ExecutorService service = null;
    private volatile Thread thread = null;

    public synchronized void requestStart() {
        if (service != null) {
            Logger.w(TAG, "Looper thread already started.");
            return;
        }
        service = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                thread = new Thread(runnable, TAG);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Tasks already queued still run; later ones are dropped.
     */
    public synchronized void requestStop() {
        if (service == null) {
            Logger.w(TAG, "Looper thread already stopped.");
            return;
        }
        service.shutdown();
        service = null;
    }

    public boolean checkOnLooperThread() {
        return Thread.currentThread() == thread;
    }

    @Override
    public void execute(Runnable runnable) {
        ExecutorService current;
        synchronized (this) {
            current = service;
        }
        if (current == null) {
            Logger.w(TAG, "Running looper executor without calling requestStart()");
            return;
        }
        if (checkOnLooperThread()) {
            runnable.run();
        } else {
            try {
                current.execute(runnable);
            } catch (RejectedExecutionException e) {
                Logger.w(TAG, "Looper thread stopped; task dropped.");
            }
        }
    }
}
