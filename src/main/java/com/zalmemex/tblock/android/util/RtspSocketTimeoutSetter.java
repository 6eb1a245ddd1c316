package com.zalmemex.tblock.android.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Write watchdog for the RTSP socket: onSendStart arms a timer of writeTimeOut ms,
 * onSendComplete / onSendFailed disarm it; if it expires the listener's onTimeOut is called.
 * A write time-out of 0 or less disables the watchdog.
 */
public class RtspSocketTimeoutSetter {

	private int writeTimeOut;

	private final TimeOutListener listener;

	private Timer timer;

	private TimerTask pending;

	public RtspSocketTimeoutSetter(int writeTimeOut, TimeOutListener listener) {
		this.writeTimeOut = writeTimeOut;
		this.listener = listener;
	}

	public synchronized void setWriteTimeOut(int writeTimeOut) {
		this.writeTimeOut = writeTimeOut;
	}

	public synchronized void onSendStart() {
		disarm();
		if (writeTimeOut <= 0 || listener == null) return;
		if (timer == null) timer = new Timer("RtspSocketTimeoutSetter", true);
		pending = new TimerTask() {
			@Override
			public void run() {
				synchronized (RtspSocketTimeoutSetter.this) {
					if (pending != this) return;
					pending = null;
				}
				listener.onTimeOut();
			}
		};
		timer.schedule(pending, writeTimeOut);
	}

	public synchronized void onSendComplete() {
		disarm();
	}

	public synchronized void onSendFailed() {
		disarm();
	}

	/** Disarms the watchdog and stops its timer thread; a later onSendStart starts a new one. */
	public synchronized void cancel() {
		disarm();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void disarm() {
		if (pending != null) {
			pending.cancel();
			pending = null;
		}
	}
}
