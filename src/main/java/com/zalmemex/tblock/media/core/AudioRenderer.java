/*
 * Process-wide singleton that mixes frames from every registered AudioMixer and writes them to one
 * streaming AudioTrack on a background thread. addMixer and deleteMixer keep the track at the
 * highest sample rate among the mixers and rebuild it through createAudioTrack when that rate
 * changes. The first mixer starts the playback thread, and removing the last one stops the thread
 * and clears state. The playback loop and createAudioTrack share lock and the resetting flag, so
 * the loop does not touch the track while it is being replaced.
 */
package com.zalmemex.tblock.media.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zalmemex.tblock.android.util.AudioResampler;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.codec.FrameModes;
import com.zalmemex.tblock.poa.core.controller.Controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioRenderer {

    /**
     * Created lazily by getInstance with the first caller's controller; later callers get the same
     * object, and their controller argument is not used.
     */
    private static AudioRenderer instance;
    private final int bufferDuration = 1000;
    private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * In bytes; createAudioTrack raises it to the platform minimum when that is larger.
     */
    private int audioTrackBufferSize = 2048;
    private int streamType = AudioManager.STREAM_VOICE_CALL;
    private Controller controller = null;
    AudioTrack audioTrack = null;
    /**
     * Used as a concurrent set: key and value are the same mixer, and iteration tolerates mixers
     * being added or removed on other threads.
     */
    private Map<AudioMixer, AudioMixer> mixers = new ConcurrentHashMap<AudioMixer, AudioMixer>();
    private Thread playbackThread;

    private Object lock = new Object();
    /**
     * One output frame, sized in createAudioTrack to the track's frame length; mixing reads this
     * many samples from every queued frame.
     */
    private short[] mixBuffer;
    /**
     * Holds the frames gathered in one loop pass, at most one per mixer, and is emptied before the
     * next pass.
     */
    private List<short[]> mixQueue = new ArrayList<short[]>();

    /**
     * Samples per frame at the track's rate; it stays 160 until a track is created.
     */
    private int frameSamples = 160;
    /**
     * volatile so the playback thread sees createAudioTrack's flag without holding lock.
     */
    private volatile boolean resetting = false;

    private Runnable playbackTask = new Runnable() {
        @Override
        public void run() {
            // Runs until the thread is interrupted or playbackThread is set to null.
            while (playbackThread != null && !playbackThread.isInterrupted()) {
                // Spins without sleeping while a track rebuild is in progress.
                if (resetting) continue;
                synchronized (lock) {
                if (mixers.size() > 0) {
                    for (AudioMixer m : mixers.keySet()) {
                        short[] buffer = m.pollBuffer();
                        if (buffer != null) {
                            // Frames are resampled to the track's rate only when more than one
                            // mixer is active; a lone mixer's frames are queued as they are, since
                            // addMixer and deleteMixer have already set the track to that mixer's
                            // rate.
                            if (1 < mixers.size()) {
                                // continue moves on to the next mixer, and the frame just polled
                                // is dropped.
                                if(audioTrack == null) continue;
                                if (m.getSampleRate() != audioTrack.getSampleRate()) {
                                    buffer = AudioResampler.resample(buffer, 16, m.getSampleRate(), audioTrack.getSampleRate());
                                    mixQueue.add(buffer);
                                } else {
                                    mixQueue.add(buffer);
                                }
                            } else {
                                mixQueue.add(buffer);
                            }
                        }
                    }
                }

                if (mixQueue.size() > 1) {
                    // Mix the queued frames sample by sample and clamp to [-1, 1]. The product
                    // term pulls the sum back toward zero by the same amount on either side.
                    for (int i = 0; i < mixBuffer.length; i++) {
                        float mixed_sum = 0;
                        float mixed_mul = 1;
                        for (int j = 0; j < mixQueue.size(); j++) {
                            short[] data = mixQueue.get(j);
                            mixed_sum += data[i] / 32768.0f;
                            mixed_mul *= (data[i] / 32768.0f);
                        }
                        // Worked values: 0.5 and 0.5 give sum 1.0 and product 0.25, so 0.75; 0.8
                        // and 0.6 give 1.4 minus 0.48, so 0.92; 0.5 and -0.5 give sum 0 and signum
                        // 0, so 0.
                        float mixed = mixed_sum - Math.signum(mixed_sum) * Math.abs(mixed_mul);

                        if (mixed < -1.0f) mixed = -1.0f;
                        else if (mixed > 1.0f) mixed = 1.0f;

                        // The min caps +1.0 at 32767, because 32768 does not fit in a short; -1.0
                        // maps to -32768.
                        short shortOut = (short) Math.min(mixed * 32768.0f, Short.MAX_VALUE);
                        mixBuffer[i] = shortOut;
                    }
                    mixQueue.clear();
                    // lock is held through this write, so a rebuild in createAudioTrack waits
                    // until it finishes.
                    if (audioTrack != null) audioTrack.write(mixBuffer, 0, mixBuffer.length);
                } else if (mixQueue.size() == 1) {
                    // A single frame is written as it is, without clamping and without being
                    // resized to mixBuffer.
                    short[] buffer = mixQueue.remove(0);
                    if (audioTrack != null) audioTrack.write(buffer, 0, buffer.length);
                } else {
                    try {
                        // No frames came from any mixer: sleep 10 ms instead of spinning; an
                        // interrupt here ends the loop.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                }
            }
        }
    };

    public static AudioRenderer getInstance(Controller controller) {
        if (instance == null) instance = new AudioRenderer(controller);
        return instance;
    }

    private AudioRenderer(Controller controller) {
        this.controller = controller;
    }

    /**
     * Returns the mixer with the highest sample rate. Ties keep the first one iterated, and an
     * empty map, or one holding only rates of 0, gives null.
     */
    private AudioMixer findMaxSampleRateMixer() {
        AudioMixer maxMixer = null;
        int maxSampleRate = 0;
        if (mixers.size() > 0) {
            for (AudioMixer m : mixers.keySet()) {
                Logger.debug(getClass().getSimpleName(), "[AudioRenderer] findMaxSampleRateMixer m.getSampleRate()=" + m.getSampleRate() + ", maxSampleRate=" + maxSampleRate);
                if (maxSampleRate < m.getSampleRate()) {
                    maxMixer = m;
                    maxSampleRate = m.getSampleRate();
                }
            }
        }

        return maxMixer;
    }

    private void createAudioTrack(int sampleRate, boolean audioTrackPlay) {
        Logger.debug(getClass().getSimpleName(), "AudioRenderer createAudioTrack sampleRate : " + sampleRate + ", audioTrackPlay=" + audioTrackPlay);
        // Pauses the playback loop while the old track is stopped, released and replaced. Set
        // before taking the lock, so the loop stops re-entering it and frees it after one pass.
        resetting = true;
        synchronized (lock) {
        try {
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
        } catch (Exception e) {
            Logger.error(getClass().getSimpleName(), "AudioRenderer createAudioTrack audioTrack release exception", e);
        }
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, this.channelConfig, this.audioFormat);
        // A platform minimum of 1280 bytes becomes 2048, while 4096 stays 4096.
        audioTrackBufferSize = minBufferSize < 2048 ? 2048 : minBufferSize;
        Logger.debug(getClass().getSimpleName(), "AudioRenderer createAudioTrack audioTrackBufferSize=" + audioTrackBufferSize);
        // Mono 16-bit PCM in streaming mode on the voice-call stream, using the stream-type
        // constructor.
        audioTrack = new AudioTrack(this.streamType, sampleRate, this.channelConfig, this.audioFormat, audioTrackBufferSize, AudioTrack.MODE_STREAM);
        Logger.debug(getClass().getSimpleName(), "audioTrack.getStreamType()=" + audioTrack.getStreamType());
        // frameSamples and mixBuffer follow the new track's rate, so later mixes produce frames at
        // that rate.
        frameSamples = FrameModes.getBytesPerFrame(audioTrack.getSampleRate()) / 2;
        mixBuffer = new short[frameSamples];

        if (controller != null && controller.announceAVType != 1603) {
            // Raises the controller's minimum receive buffer when it is below the track buffer
            // measured in frames. 4096 bytes with 160-sample frames gives 13.
            if (controller.minAudioReceiveBufferSize < (audioTrackBufferSize / (frameSamples * 2)) + 1) {
                controller.minAudioReceiveBufferSize = (audioTrackBufferSize / (frameSamples * 2)) + 1;
            }
        }
        // Every call in this class passes true, so the new track starts playing at once.
        if (audioTrackPlay) audioTrack.play();
        // Cleared while lock is still held, so the loop resumes only once the new track,
        // frameSamples and mixBuffer are all in place.
        resetting = false;
        }
    }

    /**
     * Stops the track but keeps the AudioTrack object, so the next prepareAudioPlayer calls play
     * on it instead of building a new one.
     */
    public void release() {
        Logger.debug(getClass().getSimpleName(), "AudioRenderer release start");
        if (audioTrack != null) {
            audioTrack.stop();
        }
        mixers.clear();
        mixQueue.clear();
        resetting = false;
        Logger.debug(getClass().getSimpleName(), "AudioRenderer release end");
    }

    /**
     * Builds a track at this mixer's rate if none exists, otherwise resumes the stopped one, and
     * starts a new playback thread on each call.
     */
    public void prepareAudioPlayer(AudioMixer mixer) {
        Logger.debug(getClass().getSimpleName(), "AudioRenderer prepareAudioPlayer sampleRate : " + mixer.getSampleRate());

        if (audioTrack == null) {
            createAudioTrack(mixer.getSampleRate(), true);
        } else {
            audioTrack.play();
        }
        playbackThread = new Thread(playbackTask, "AudioRenderer Thread");
        playbackThread.start();
    }

    /**
     * synchronized together with deleteMixer so additions and removals do not interleave.
     * prepareAudioPlayer runs before the put, so the first mixer builds the track at its own rate.
     * If a track kept from an earlier session has a different rate, the check after the put
     * rebuilds it.
     */
    public synchronized void addMixer(AudioMixer mixer) {
        Logger.debug(getClass().getSimpleName(), "[AudioRenderer] addMixer size=" + mixers.size() + ", mixer.getSampleRate()=" + mixer.getSampleRate());

        if (mixers.size() == 0) {
            prepareAudioPlayer(mixer);
        }
        mixers.put(mixer, mixer);
        AudioMixer findMixer = findMaxSampleRateMixer();
        if (findMixer != null) {
            Logger.debug(getClass().getSimpleName(), "[AudioRenderer] addMixer audioTrack.getSampleRate()=" + audioTrack.getSampleRate() + ", findMixer.getSampleRate()=" + findMixer.getSampleRate());
            if (findMixer.getSampleRate() != audioTrack.getSampleRate()) {
                this.createAudioTrack(findMixer.getSampleRate(), true);
            }
        }
    }

    /**
     * A track must exist when this is called, because its rate is read in the first log line.
     */
    public synchronized void deleteMixer(AudioMixer mixer) {
        Logger.debug(getClass().getSimpleName(), "[AudioRenderer] deleteMixer size=" + mixers.size() + ", audioTrack.getSampleRate()=" + audioTrack.getSampleRate() + ", mixer.getSampleRate()=" + mixer.getSampleRate());

        AudioMixer removedMixer = this.mixers.remove(mixer);

        // After the removal the track follows the highest remaining rate, so the rate can drop.
        AudioMixer findMixer = findMaxSampleRateMixer();
        if (findMixer != null) {
            if (findMixer.getSampleRate() != this.audioTrack.getSampleRate()) {
                this.createAudioTrack(findMixer.getSampleRate(), true);
            }
        }
        // Last mixer gone: the playback thread is interrupted and joined before release, so the
        // loop is no longer running when mixers and mixQueue are cleared.
        if (this.mixers.size() == 0) {
            if (this.playbackThread != null) {
                this.playbackThread.interrupt();
                try {
                    this.playbackThread.join();
                } catch (InterruptedException e) {
                }
            }
            this.playbackThread = null;
            this.release();
        }
    }

}
