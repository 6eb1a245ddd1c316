/*
 * Callbacks for changes in video connection state and for stats text updates.
 */
package com.zalmemex.airptt.video;

public interface VideoPTTEventListener {
    void onConnectionStateChagned(final int connectionState);

    void onStatsUpdatedData(final String statsData);
}
