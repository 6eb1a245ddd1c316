package com.zalmemex.airptt.ptt;

import com.zalmemex.tblock.poa.codec.FrameModes;
import com.zalmemex.tblock.poa.codec.SpeexEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The other member: a raw RTSP client on a stand-in channel speaking RTCP APP messages on channel 1. */
class Peer implements AutoCloseable {
    /**
     * Filled by the reader thread and drained by next(), which throws away non-matching messages
     * it passes over. Each buffer holds one frame without its 4-byte interleave header.
     */
    final BlockingQueue<ByteBuffer> received = new LinkedBlockingQueue<>();
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final String userId;
    private final String userName;

    Peer(int rtspPort, String channel, String userId, String userName) throws Exception {
        this.userId = userId;
        this.userName = userName;
        String url = "rtsp://127.0.0.1:" + rtspPort + "/" + channel;
        socket = new Socket("127.0.0.1", rtspPort);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        String setup = request("SETUP " + url + "/trackID=1", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n");
        // The regex pulls the hex session id out of the SETUP reply and sends it back with PLAY.
        request("PLAY " + url, "Session: " + setup.replaceAll("(?s).*Session: *([0-9a-f]+).*", "$1") + "\r\n");
        // The reader starts only after both requests, because request() reads the same stream byte
        // by byte.
        Thread t = new Thread(this::read, "peer-" + userId);
        t.setDaemon(true);
        t.start();
        send(97, body(userId, userName));
    }

    private String request(String line, String headers) throws Exception {
        // Each request uses CSeq 1; the response is not checked for its status.
        out.write((line + " RTSP/1.0\r\nCSeq: 1\r\n" + headers + "\r\n").getBytes(StandardCharsets.US_ASCII));
        StringBuilder s = new StringBuilder();
        while (s.indexOf("\r\n\r\n") < 0) s.append((char) in.readUnsignedByte());
        return s.toString();
    }

    private void read() {
        try {
            while (true) {
                // Bytes outside a '$' interleaved frame are skipped one at a time.
                if (in.readUnsignedByte() != '$') continue;
                int channel = in.readUnsignedByte();
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                // 16 bytes is the smallest APP message: the 12-byte RTCP header plus code, flags
                // and body length. Channel 0 frames are dropped.
                if (channel == 1 && frame.length >= 16) received.add(ByteBuffer.wrap(frame));
            }
        } catch (Exception e) {
            // closed
        }
    }

    /** Sends one APP message: the RTCP header, code, flags, body length, body. */
    synchronized void send(int code, byte[] body) throws Exception {
        // 4 bytes of interleave header ('$', channel, length), 16 of RTCP and message header, then
        // the body.
        ByteBuffer b = ByteBuffer.allocate(4 + 16 + body.length);
        b.put((byte) '$').put((byte) 1).putShort((short) (16 + body.length));
        // RTCP version 2 with packet type 204, the RTCP APP type, followed by SSRC bytes 1 2 3 4
        // and a zero name. The code therefore lands at frame index 12, where next() looks for it.
        b.put(new byte[] {(byte) 0x80, (byte) 204, 0, 2, 1, 2, 3, 4, 0, 0, 0, 0});
        b.put((byte) code).put((byte) 0).putShort((short) body.length).put(body);
        out.write(b.array());
        out.flush();
    }

    /** Asks for the floor (LOCK 17) with a Speex 8 kHz SDP. */
    void lock() throws Exception {
        // Bob's id and name, the SDP offer, two empty strings and three zero ints.
        send(17, body(userId, userName, "m=audio 8008 RTP/AVP 97\r\na=rtpmap:97 speex/8000\r\na=fmtp:97 mode=3\r\n", "", "", 0, 0, 0));
    }

    void unlock() throws Exception {
        send(22, body(userId, userName));
    }

    /** Talks for about millis: a 500 Hz tone as Speex, three 20 ms frames a message (38), in real time. */
    void speak(long millis) throws Exception {
        SpeexEncoder encoder = new SpeexEncoder(false);
        Map<String, Object> p = new HashMap<>();
        p.put("audioSampleRate", 8000);
        encoder.prepare(p);
        // One message per 60 ms: for 1000 ms, m runs from 0 to 16, so 17 messages are sent.
        for (int m = 0; m * 60 < millis; m++) {
            // The 12 bytes are the int timestamp, three frame lengths and a zero short that ends
            // the list. The timestamp advances by 480 samples, that is three 160-sample frames.
            ByteBuffer b = ByteBuffer.allocate(12 + 3 * FrameModes.getFrameBits(8000)).putInt(m * 480);
            byte[][] frames = new byte[3][];
            for (int f = 0; f < 3; f++) {
                byte[] pcm = new byte[320];
                for (int i = 0; i < 160; i++) {
                    // The sample index runs across frames and messages, so the tone stays
                    // continuous. Each 20 ms frame is 160 samples at 8 kHz, stored little-endian
                    // in 320 bytes.
                    short s = (short) (6000 * Math.sin(2 * Math.PI * 500 * ((m * 3 + f) * 160 + i) / 8000));
                    pcm[2 * i] = (byte) s;
                    pcm[2 * i + 1] = (byte) (s >> 8);
                }
                frames[f] = encoder.encodeChunk(pcm).data;
                b.putShort((short) frames[f].length);
            }
            b.putShort((short) 0);
            for (byte[] f : frames) b.put(f);
            send(38, b.array());
            // Keeps the sending rate close to real time.
            Thread.sleep(60);
        }
        encoder.release();
    }

    /** The body of the next message of this code, skipping others; null when none comes in time. */
    ByteBuffer next(int code, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        ByteBuffer m;
        // Waits only for the time left before the deadline; with millis 0 it returns only a
        // message already queued.
        while ((m = received.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (m.get(12) == (byte) code) {
                // Position 16 is where the body begins, ready for str() and getInt().
                m.position(16);
                return m;
            }
        }
        return null;
    }

    static String str(ByteBuffer b) {
        // Reads up to and past the zero terminator, leaving the position on the next field. The
        // string is cut from the backing array, so it depends on the buffer's offset being 0.
        int start = b.position();
        while (b.get() != 0) {
        }
        return new String(b.array(), start, b.position() - start - 1, StandardCharsets.UTF_8);
    }

    /** Strings as zero-terminated UTF-8, Integers as 4 bytes, byte[] as they are. */
    static byte[] body(Object... fields) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (Object f : fields) {
            if (f instanceof Integer) {
                // Integers are written big-endian, as a ByteBuffer writes them by default.
                o.writeBytes(ByteBuffer.allocate(4).putInt((Integer) f).array());
            } else if (f instanceof byte[]) {
                o.writeBytes((byte[]) f);
            } else {
                // Any field that is not an Integer or byte[] is cast to String.
                o.writeBytes(((String) f).getBytes(StandardCharsets.UTF_8));
                o.write(0);
            }
        }
        return o.toByteArray();
    }

    @Override
    public void close() throws Exception {
        // Closing the socket makes the reader thread's read throw, which ends the thread.
        socket.close();
    }
}
