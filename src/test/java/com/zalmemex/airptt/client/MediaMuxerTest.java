/*
 * Records two PCM frames through MediaMuxer the way a talk is recorded, then reads the file back
 * byte by byte to check it is a 44-byte WAVE header followed by exactly those frames. The calls
 * run in a fixed order: frames first, then the header built from a map of keys, then copyFrames
 * puts the frames behind it, and uninitialize finishes, after which no side .pcm file is left.
 */
package com.zalmemex.airptt.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MediaMuxerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A talk recorded the way PTTPlayerHandler does it reads back the way PttCursorAdapter reads it. */
    @Test
    public void recordedTalkIsAWaveFileWithTheFramesAfterA44ByteHeader() throws Exception {
        String folder = new File(tmp.getRoot(), ".2024-05-01").getPath();
        String file = folder + "/12_00_00.000.wav";
        byte[] frame1 = new byte[320];
        byte[] frame2 = new byte[160];
        // Distinct fill bytes let the reads at offsets 44 and 364 tell the two frames apart.
        Arrays.fill(frame1, (byte) 0x11);
        Arrays.fill(frame2, (byte) 0x22);

        MediaMuxer muxer = new MediaMuxer();
        muxer.setAudioSampleRate(16000);
        muxer.initialize(folder, file, true);
        muxer.writeFrame(frame1, frame1.length);
        muxer.writeFrame(frame2, frame2.length);
        Map<String, Integer> header = new HashMap<String, Integer>();
        header.put("HEADER_KEY_BIT_PER_SAMPLE", 16);
        header.put("HEADER_KEY_SAMPLERATE", muxer.getAudioSampleRate());
        header.put("HEADER_KEY_CHANNELS", 1);
        // The byte rate is sample rate times channels times bytes per sample: 16000 × 1 × 2 =
        // 32000.
        header.put("HEADER_KEY_BYTE_RATE", 32000);
        muxer.writeHeader(0, header);
        muxer.copyFrames();
        muxer.uninitialize();

        byte[] wav = Files.readAllBytes(new File(file).toPath());
        ByteBuffer le = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // The 480 data bytes are 320 + 160; the RIFF size at offset 4 counts everything after its
        // own 8 bytes, so 524 − 8 = 516 = 36 + 480.
        assertEquals(44 + 480, wav.length);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals(36 + 480, le.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        assertEquals(1, le.getShort(20));          // PCM
        assertEquals(1, le.getShort(22));          // mono
        assertEquals(16000, le.getInt(24));        // what PttCursorAdapter plays it at
        assertEquals(32000, le.getInt(28));
        assertEquals(16, le.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        assertEquals(480, le.getInt(40));
        assertArrayEquals(frame1, Arrays.copyOfRange(wav, 44, 364));
        assertArrayEquals(frame2, Arrays.copyOfRange(wav, 364, 524));
        assertFalse(new File(file + ".pcm").exists());
    }
}
