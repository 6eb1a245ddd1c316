/*
 * Runs a push-to-talk channel session end to end over loopback. setUp builds a PlayerController
 * and points it at a Peer on a free port, then waits until the RTSP handshake brings the
 * controller to state 1003. Each test then drives the controller and reads what the Peer got on
 * interleaved channel 1, or has the Peer send an APP message and takes the listener call it caused
 * from the shared events queue. body and cstr write and read the zero-terminated strings and
 * big-endian ints that make up message bodies in both directions.
 */
package com.zalmemex.tblock.poa.rtcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.zalmemex.tblock.media.core.AudioInfo;
import com.zalmemex.tblock.media.core.PlayerControllerFactory;
import com.zalmemex.tblock.media.core.VideoInfo;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.core.listener.OnChannelLockedListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A PTT channel session through PlayerController, driven as PTTPlayer drives it, against a small
 * RTSP peer on 127.0.0.1 that answers the session set-up and then speaks RTCP APP messages.
 */
@RunWith(RobolectricTestRunner.class)
public class PttSessionTest {

    /**
     * Created fresh for each test; its port is known only once the server socket binds, so setUp
     * builds the data source URI from it.
     */
    private Peer peer;
    private PlayerController controller;
    /**
     * Filled by listener callbacks, which may run off the test thread, hence a blocking queue;
     * each entry is a tag followed by the arguments a test checks.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

    @Before
    public void setUp() throws Exception {
        peer = new Peer();
        controller = PlayerControllerFactory.getPlayerController(null, new Handler(Looper.getMainLooper()),
                RuntimeEnvironment.getApplication());
        // Robolectric's main looper does not run by itself, so idling it for 20 ms runs whatever
        // the controller's construction posted there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Records id, count and session, so in the join test e[2] is the count and e[3] the
        // session.
        controller.setOnChannelJoinedListener((id, name, count, session) -> events.add(new Object[] {"joined", id, count, session}));
        controller.setOnMessageReceivedListener((id, name, text) -> events.add(new Object[] {"text", id, name, text}));
        // The listener interface has two onChannelLocked overloads; only the longer one records
        // anything, as tag, id, result and isLocker.
        controller.setOnChannelLockedListener(new OnChannelLockedListener() {
            public void onChannelLocked(String a, String b, String c, String d, boolean e, VideoInfo f, AudioInfo g) {
            }

            public void onChannelLocked(String id, String name, String location, String time, boolean result, VideoInfo v,
                    AudioInfo a, int session, int type, String lockId, boolean isLocker, int timeout) {
                events.add(new Object[] {"locked", id, result, isLocker});
            }
        });
        controller.setSosModel(400);
        controller.setSendMediaCodec("05");
        controller.setSendAudioChannelCount(1);
        controller.setSendAudioSampleRate(8000);
        controller.setRecvBufferingTime(0);
        controller.setRtspSocketSoTimeOut(60 * 1000);
        controller.setRtspSocketConnectTimeOut(3 * 1000);
        // The Peer never checks the /ch1 path; it only echoes the URI back in the PLAY answer's
        // RTP-Info.
        controller.setDataSourceUri("rtsp://127.0.0.1:" + peer.port() + "/ch1");
        controller.prepare(null);
        controller.start(0.0f);
        // the PLAY answer moves the session to 1003 on the RTSP thread
        for (int i = 0; i < 50 && controller.getState() != 1003; i++) Thread.sleep(100);
        assertEquals(1003, controller.getState());
    }

    @After
    public void tearDown() throws Exception {
        // The controller is stopped and released while the peer socket is still open, and only
        // then is the peer closed.
        controller.stop();
        controller.release();
        peer.close();
    }

    private Object[] event() throws InterruptedException {
        // Each wait is capped at five seconds; a null result means no listener fired and becomes
        // an assertion failure with a message.
        Object[] e = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no listener call", e);
        return e;
    }

    private BaseMediaHandler handler() {
        // Gives tests the controller's RTCP message handler, so they can check its audioRecorder
        // field.
        return controller.getRtcpMessageHandler();
    }

    @Test
    public void joinIsAnsweredByJoined() throws Exception {
        controller.joinChannel("alice", "Alice");
        // expect skips messages with other codes, so frames the client sends before the join
        // message do not disturb the check.
        ByteBuffer join = peer.expect(97);
        // cstr moves the buffer past each terminator, so this second call reads the next string in
        // the body.
        assertEquals("alice", cstr(join));
        assertEquals("Alice", cstr(join));

        // Two strings and two ints; the listener reports the ints as count 3 and session 42.
        peer.send(99, body("alice", "Alice", 3, 42));
        Object[] e = event();
        assertEquals("joined", e[0]);
        assertEquals("alice", e[1]);
        assertEquals(3, e[2]);
        assertEquals(42, e[3]);
    }

    @Test
    public void myLockStartsTheRecorder() throws Exception {
        controller.requestChannelLock("alice", "Alice", "", "");
        assertEquals("alice", cstr(peer.expect(17)));

        // The lock answer names alice, the user who asked. Its body is three empty strings, ints 1
        // and 0, the lock id and an int 0.
        peer.send(18, body("alice", "Alice", "", "", "", 1, 0, "L1", 0));
        Object[] e = event();
        assertEquals(true, e[2]);
        assertEquals(true, e[3]);
        assertEquals(1703, controller.getChannelLockStatus());
        // the recorder's Speex frames go out three to a message (38)
        peer.expect(38);
    }

    @Test
    public void anotherUsersLockStartsNoRecorder() throws Exception {
        // This lock answer names bob and carries an SDP audio description in its first string
        // field, and this side sent no request; the listener gets isLocker false, the status is
        // 1702 and no recorder exists.
        peer.send(18, body("bob", "Bob", "m=audio 8008 RTP/AVP 97\r\na=rtpmap:97 speex/8000\r\na=fmtp:97 mode=3\r\n", "", "", 1, 0, "L2", 0));
        Object[] e = event();
        assertEquals("bob", e[1]);
        assertEquals(false, e[3]);
        assertEquals(1702, controller.getChannelLockStatus());
        assertNull(handler().audioRecorder);
    }

    @Test
    public void refusedLockLetsTheNextRequestOut() throws Exception {
        controller.requestChannelLock("alice", "Alice", "", "");
        peer.expect(17);
        // Code 19 carries two strings and an int, and the listener reports result false.
        peer.send(19, body("bob", "Bob", 1));
        Object[] e = event();
        assertEquals(false, e[2]);

        // After the refusal, a second request must again produce a code 17 message at the peer.
        controller.requestChannelLock("alice", "Alice", "", "");
        assertEquals("alice", cstr(peer.expect(17)));
    }

    @Test
    public void textMessageReachesTheListener() throws Exception {
        // Sender id, sender name, int 0, then the text; the listener gets id, name and text, so
        // the text lands in e[3].
        peer.send(33, body("bob", "Bob", 0, "hello"));
        Object[] e = event();
        assertEquals("text", e[0]);
        assertEquals("bob", e[1]);
        assertEquals("hello", e[3]);
    }

    /**
     * Reads from the current position up to the zero byte and leaves the position just past it.
     * Example: 'a','l',0 at positions 16–18 leave the position at 19, so the length is 19-16-1 = 2
     * and the result is "al". The bytes are decoded with the platform default charset.
     */
    static String cstr(ByteBuffer b) {
        int start = b.position();
        // The empty loop only advances the buffer; with no terminator before the limit, get throws
        // BufferUnderflowException.
        while (b.get() != 0) {
        }
        return new String(b.array(), start, b.position() - start - 1);
    }

    /** Strings as zero-terminated UTF-8, Integers as 4 bytes big-endian. */
    static byte[] body(Object... fields) throws Exception {
        // Any field that is not an Integer is cast to String. Example: body("a", 3) gives 'a', 0,
        // 0, 0, 0, 3, which is six bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object f : fields) {
            if (f instanceof Integer) {
                out.write(ByteBuffer.allocate(4).putInt((Integer) f).array());
            } else {
                out.write(((String) f).getBytes("UTF-8"));
                out.write(0);
            }
        }
        return out.toByteArray();
    }

    /**
     * Answers OPTIONS, DESCRIBE, SETUP and PLAY for one client, then exchanges RTCP APP messages
     * on interleaved channel 1.
     */
    static class Peer {
        /**
         * Port 0 lets the system pick a free port, with a backlog of 1, bound to loopback only; as
         * a field initializer it is ready before the constructor starts the thread.
         */
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        /**
         * Holds each channel-1 frame longer than the 12-byte RTCP header until expect takes it.
         */
        final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
        /**
         * Assigned on the serve thread once the client connects and used by write from test
         * threads, hence volatile.
         */
        volatile OutputStream out;
        Socket socket;

        Peer() throws Exception {
            // A daemon thread, so a blocked accept or read cannot keep the JVM alive.
            Thread t = new Thread(this::serve, "rtsp-peer");
            t.setDaemon(true);
            t.start();
        }

        int port() {
            return server.getLocalPort();
        }

        void serve() {
            try {
                socket = server.accept();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                while (true) {
                    // Each pass handles one unit: either a '$' interleaved frame or a text request
                    // whose first byte has already been read.
                    int first = in.read();
                    if (first < 0) return;
                    if (first == '$') {
                        int channel = in.readUnsignedByte();
                        // Interleaved framing is a channel byte, then a 16-bit big-endian length,
                        // then that many bytes.
                        byte[] frame = new byte[in.readUnsignedShort()];
                        in.readFully(frame);
                        // Channel-0 frames and bare 12-byte headers are read and dropped, which
                        // keeps the stream aligned.
                        if (channel == 1 && frame.length > 12) received.add(frame);
                        continue;
                    }
                    StringBuilder request = new StringBuilder().append((char) first);
                    while (request.indexOf("\r\n\r\n") < 0) request.append((char) in.readUnsignedByte());
                    // Headers are read byte by byte until the first CRLFCRLF and then answered in
                    // full before the next read.
                    answer(request.toString());
                }
            } catch (Exception e) {
                // the client closed the connection
            }
        }

        void answer(String request) throws Exception {
            // The method is the text before the first space, and the URI is the second
            // space-separated token.
            String method = request.substring(0, request.indexOf(' '));
            String uri = request.split(" ")[1];
            // Takes the digits after "CSeq:", so a request with "CSeq: 4" is answered with "CSeq:
            // 4".
            String cseq = request.replaceAll("(?s).*CSeq: *(\\d+).*", "$1");
            String headers = "";
            String sdp = "";
            // OPTIONS and any other method get a bare 200 OK that carries only the CSeq.
            if (method.equals("DESCRIBE")) {
                sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=PTT\r\nt=0 0\r\na=range:npt=now-\r\n"
                        + "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 speex/8000\r\na=control:trackID=1\r\n";
                // Content-Length uses the string length, which equals the byte count because the
                // SDP is ASCII.
                headers = "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n";
            } else if (method.equals("SETUP")) {
                // interleaved=0-1 puts RTP on channel 0 and RTCP on channel 1 of this connection,
                // which is why serve keeps only channel 1.
                headers = "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: 12345678;timeout=60\r\n";
            } else if (method.equals("PLAY")) {
                headers = "Session: 12345678\r\nRange: npt=0.000-\r\nRTP-Info: url=" + uri + "/trackID=1;seq=0;rtptime=0\r\n";
            }
            // The status line, CSeq, method headers and blank line come first, followed by the
            // SDP, which is empty except for DESCRIBE.
            write(("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n" + headers + "\r\n" + sdp).getBytes("US-ASCII"));
        }

        /**
         * Synchronized so that answers from the serve thread and sends from the test thread cannot
         * interleave their bytes.
         */
        synchronized void write(byte[] bytes) throws Exception {
            out.write(bytes);
            out.flush();
        }

        /** Sends one APP message: '$' 1 len, the 12-byte RTCP header, code, flags, length, body. */
        void send(int code, byte[] body) throws Exception {
            // 4 bytes of interleave prefix, 12 of RTCP header and 4 of code, flags and length,
            // then the body. A 10-byte body gives a 30-byte buffer and an interleave length of 26.
            ByteBuffer b = ByteBuffer.allocate(4 + 12 + 4 + body.length);
            b.put((byte) '$').put((byte) 1).putShort((short) (12 + 4 + body.length));
            // RTCP version 2 with packet type 204 (APP) and a length of 2, i.e. three 32-bit words
            // or 12 bytes; the SSRC and name are left zero.
            b.put(new byte[] {(byte) 0x80, (byte) 204, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0});
            // Code byte, zero flags byte, 16-bit body length, then the body.
            b.put((byte) code).put((byte) 0).putShort((short) body.length).put(body);
            write(b.array());
        }

        /** Waits for the next APP message of this code, skipping others; returns its body. */
        ByteBuffer expect(int code) throws Exception {
            // A single 5 s deadline covers all skipped frames rather than each poll.
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                byte[] frame = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                // Frames are kept whole, so byte 12 is the first byte after the RTCP header, the
                // code, and position 16 also skips flags and length.
                if (frame != null && frame[12] == (byte) code) {
                    ByteBuffer body = ByteBuffer.wrap(frame);
                    body.position(16);
                    return body;
                }
            }
            // Reached once the deadline passes without a frame carrying this code.
            throw new AssertionError("no message " + code + " from the client");
        }

        void close() throws Exception {
            // Closing the server ends a pending accept; closing the socket makes the serve
            // thread's read throw, and serve swallows that and returns.
            server.close();
            if (socket != null) socket.close();
        }
    }
}
