package com.zalmemex.airptt.member;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A second member on an open channel of the stand-in server, as a raw RTSP client: SETUP and PLAY on
 * the channel URL, then RTCP APP messages interleaved on channel 1.
 */
public class ChannelPeer implements AutoCloseable {
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final BlockingQueue<ByteBuffer> received = new LinkedBlockingQueue<>();
    private int cseq;
    /** Runs the app while a message is awaited (the app's handlers run on the paused main looper). */
    public Pump pump = ms -> Thread.sleep(ms);

    public interface Pump {
        void run(long ms) throws Exception;
    }

    public ChannelPeer(int rtspPort, String channel) throws Exception {
        String url = "rtsp://127.0.0.1:" + rtspPort + "/" + channel;
        socket = new Socket("127.0.0.1", rtspPort);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        String answer = request("SETUP", url + "/trackID=1", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n");
        String session = answer.replaceAll("(?s).*Session: *([0-9a-fA-F]+).*", "$1");
        if (!request("PLAY", url, "Session: " + session + "\r\n").startsWith("RTSP/1.0 200")) {
            throw new IllegalStateException("PLAY refused");
        }
        Thread t = new Thread(this::read, "channel-peer");
        t.setDaemon(true);
        t.start();
    }

    /** Joins as the given member (JOIN 97). */
    public ChannelPeer join(String userId, String userName) throws Exception {
        send(97, body(userId, userName));
        return this;
    }

    private String request(String method, String uri, String headers) throws Exception {
        out.write((method + " " + uri + " RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\n" + headers + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        StringBuilder answer = new StringBuilder();
        while (answer.indexOf("\r\n\r\n") < 0) answer.append((char) in.readUnsignedByte());
        return answer.toString();
    }

    private void read() {
        try {
            while (true) {
                int first = in.read();
                if (first != '$') return;
                int channel = in.readUnsignedByte();
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                if (channel == 1 && frame.length >= 16 && (frame[1] & 0xff) == 204) received.add(ByteBuffer.wrap(frame));
            }
        } catch (Exception e) {
            // closed
        }
    }

    /** Sends one APP message of this type with this body. */
    public synchronized void send(int type, byte[] body) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(4 + 16 + body.length);
        b.put((byte) '$').put((byte) 1).putShort((short) (16 + body.length));
        b.put(new byte[] {(byte) 0x80, (byte) 204, 0, 2, 0, 0, 0, 1, 0, 0, 0, 0});
        b.put((byte) type).put((byte) 0).putShort((short) body.length).put(body);
        out.write(b.array());
        out.flush();
    }

    /** Waits for the next APP message of this type; the body is positioned after the header. */
    public ByteBuffer expect(int type) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        ByteBuffer b;
        while (System.currentTimeMillis() < end) {
            while ((b = received.poll()) != null) {
                if (b.get(12) == (byte) type) {
                    b.position(16);
                    return b;
                }
            }
            pump.run(100);
        }
        throw new AssertionError("no APP message " + type);
    }

    /** Runs the app for millis and fails if an APP message of this type arrives meanwhile. */
    public void none(int type, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        ByteBuffer b;
        while (System.currentTimeMillis() < end) {
            while ((b = received.poll()) != null) {
                if (b.get(12) == (byte) type) throw new AssertionError("unexpected APP message " + type);
            }
            pump.run(100);
        }
    }

    public static String str(ByteBuffer b) {
        int start = b.position();
        while (b.get() != 0) {
        }
        return new String(b.array(), start, b.position() - start - 1, StandardCharsets.UTF_8);
    }

    /** Strings as NUL-terminated UTF-8, Integers as 4 bytes big-endian. */
    public static byte[] body(Object... fields) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (Object f : fields) {
            if (f instanceof Integer) o.write(ByteBuffer.allocate(4).putInt((Integer) f).array());
            else {
                o.write(((String) f).getBytes(StandardCharsets.UTF_8));
                o.write(0);
            }
        }
        return o.toByteArray();
    }


    @Override
    public void close() throws Exception {
        socket.close();
    }
}
