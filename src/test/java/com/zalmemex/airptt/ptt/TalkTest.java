/*
 * Checks one full talk from start to end. A press must put Alice's name in a type-18 message to
 * Bob and switch the button to its calling image. The audio Bob then receives must decode from
 * Speex into PCM that is not silent. A release must bring a type-23 message and the neutral image.
 * The voice check takes the first frame out of a type-38 message and measures the mean size of its
 * samples.
 */
package com.zalmemex.airptt.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.zalmemex.tblock.media.core.AudioFrame;
import com.zalmemex.tblock.poa.codec.SpeexDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import jp.co.nesic.skytransceiver2.R;

/** Talk: the PTT button takes the floor, the microphone goes out as Speex, releasing gives the floor back. */
@RunWith(RobolectricTestRunner.class)
public class TalkTest extends AliceOnTeam {

    @Test
    public void pressTalksAndReleaseGivesTheFloorBack() throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        assertEquals("alice", Peer.str(bob.next(18, 3000)));
        assertEquals(R.drawable.new_ptt_calling, pttImage());

        // the voice Bob gets through the server: Speex frames of the microphone's tone
        ByteBuffer voice = bob.next(38, 3000);
        assertNotNull("no voice", voice);
        // Skips a leading 4-byte field, then reads the length of the first frame.
        voice.getInt();
        short length = voice.getShort();
        // Keeps reading shorts until one is zero or negative, which leaves the buffer at the first
        // byte of the frame.
        while (voice.getShort() > 0) {
        }
        byte[] frame = new byte[length];
        voice.get(frame);
        SpeexDecoder decoder = new SpeexDecoder();
        Map<String, Integer> p = new HashMap<>();
        p.put("audioSampleRate", 8000);
        p.put("channelConfig", 16);
        p.put("encodedAudioType", 5);
        // The decoder is set to 8 kHz; the other two numbers are passed as they are.
        decoder.prepare(p);
        byte[] pcm = decoder.decodeFrame(new AudioFrame(frame, 0, frame.length, 0, 0, null));
        double energy = 0;
        // Builds each little-endian 16-bit sample from its pair of bytes and adds up the absolute
        // values; for example, bytes 0x10, 0x02 give 0x0210 = 528.
        for (int i = 0; i + 1 < pcm.length; i += 2) energy += Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
        // The mean absolute sample must be above 500; a silent frame would give a value close to
        // zero.
        assertTrue("silent voice " + energy, energy / (pcm.length / 2) > 500);

        touch(MotionEvent.ACTION_UP);
        assertEquals("alice", Peer.str(bob.next(23, 3000)));
        assertEquals(R.drawable.new_ptt_neutral, pttImage());
    }
}
