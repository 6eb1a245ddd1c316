/*
 * Queues fixed-size PCM frames from one stream for the shared AudioRenderer. The constructor reads
 * encodedAudioType and audioSampleRate from the parameter map, sizes frames from the rate and
 * registers with the renderer, which may create or rebuild the playback track. A producer adds
 * frames with addSamples while the renderer's playback thread drains them with pollBuffer, both
 * under lock. release empties the queue and unregisters; removing the last mixer stops playback.
 */
package com.zalmemex.tblock.media.core;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.codec.FrameModes;
import com.zalmemex.tblock.poa.core.controller.Controller;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AudioMixer {

    private AudioRenderer renderer = null;
    private List<short[]> pendingBuffers = new ArrayList<short[]>();
    private Object lock = new Object();
    private int encodedAudioType;
    private int sampleRate;
    private int frameSize;

    /**
     * Keys missing from the map leave the fields at 0, and a 0 sample rate is still passed to
     * FrameModes.getBytesPerFrame.
     */
    public AudioMixer(Controller controller, Map parameters) {
        if (parameters.get("encodedAudioType") != null) {
            encodedAudioType = (Integer) parameters.get("encodedAudioType");
        }
        if (parameters.get("audioSampleRate") != null) {
            sampleRate = (Integer) parameters.get("audioSampleRate");
        }

        // addSamples queues frames of exactly frameSize little-endian shorts: shorter input is
        // padded with silence and any extra bytes are ignored.
        frameSize = FrameModes.getBytesPerFrame(sampleRate) / 2;
        renderer = AudioRenderer.getInstance(controller);
        // Registered last, so the renderer sees the final sampleRate when it chooses the track's
        // rate.
        renderer.addMixer(this);
    }

    public int addSamples(byte[] samples, int offset, int length) {
        synchronized (lock) {
            short[] shortSamples = new short[frameSize];
            // null data is a silence frame (type 779 from the decoder): it stays all zero.
            if (samples != null) {
                ByteBuffer.wrap(samples, offset, length).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                        .get(shortSamples, 0, Math.min(frameSize, length / 2));
            }
            pendingBuffers.add(shortSamples);
        }
        // Always returns 0.
        return 0;
    }

    public void release() {
        Logger.debug(getClass().getSimpleName(), "[AudioMixer] release");
        synchronized (lock) {
            pendingBuffers.clear();
        }
        renderer.deleteMixer(this);
    }


    public int pendingCount() {
        // Reads the list size without taking lock, so the value is only a snapshot.
        return pendingBuffers.size();
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public short[] pollBuffer() {
        synchronized (lock) {
            // Returns the oldest frame first, or null when the queue is empty; the renderer treats
            // null as no data from this mixer for that pass.
            return pendingBuffers.size() > 0 ? pendingBuffers.remove(0) : null;
        }
    }

}
