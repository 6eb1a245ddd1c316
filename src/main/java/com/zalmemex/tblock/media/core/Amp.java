/*
 * Wraps a native library named amp that measures the volume level of a sample buffer and applies a
 * percentage gain to one. load must run before the other methods.
 */
package com.zalmemex.tblock.media.core;

import com.zalmemex.tblock.android.util.Logger;

public class Amp {

    /**
     * Shared by every instance, so the library is loaded at most once while initialize still runs
     * on each load.
     */
    static boolean loaded;

    private native int initialize();

    private native double getVolumeLevel(byte[] samples, int len, int flag);

    private native int amplify(byte[] samples, int len, int percent);

    public double measureLevel(byte[] samples, boolean flag) {
        // A null buffer is passed to the native call with length 0.
        int len = samples != null ? samples.length : 0;
        double level = getVolumeLevel(samples, len, flag ? 1 : 0);
        // With flag set, the native call still runs, but its level is discarded and 0.0 is
        // returned.
        if (flag) {
            return 0.0;
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug("AudioCapturer", "level=" + level);
        }
        return level;
    }

    public void load() {
        if (!loaded) {
            System.loadLibrary("amp");
            loaded = true;
        }
        initialize();
    }

    public byte[] applyGain(byte[] samples, int percent) {
        amplify(samples, samples.length, percent);
        return samples;
    }
}
