/*
 * Checks the PTT RTCP message handler without a network. setUp pairs a SwController with a
 * PlayerRtcpMessageHandler on the main looper. packetize turns a code and a field map into an
 * RtcpPacket, and parsePacket turns one back into MessageParams, so each round trip compares keys
 * and value types. packet builds raw packets byte by byte for cases a test wants to control
 * exactly. recorder builds listener proxies that log each call into calls, whose order the last
 * test checks.
 */
package com.zalmemex.tblock.poa.rtcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;

import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.core.controller.SwController;
import com.zalmemex.tblock.poa.core.listener.OnGroupListener;
import com.zalmemex.tblock.poa.core.listener.OnNotifyConfigUpdatedListener;
import com.zalmemex.tblock.poa.core.listener.OnQListener;
import com.zalmemex.tblock.poa.rtp.RtcpPacket;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The RTCP APP message rules of the PTT handler: what packetize writes parsePacket reads back,
 * and each server message reaches its listener under the keys its parser stores.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcpMessageRulesTest {

    private SwController controller;
    private PlayerRtcpMessageHandler handler;
    /**
     * Each entry is the method name followed by Arrays.toString of its arguments, or [] when there
     * are none, e.g. onQ[].
     */
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        PlayerController.setAndroidContext(RuntimeEnvironment.getApplication());
        Handler ui = new Handler(Looper.getMainLooper());
        controller = SwController.create(null, ui);
        handler = new PlayerRtcpMessageHandler(ui, controller);
    }

    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        // Every method called on the proxy is logged and answered with null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type},
                (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "[]" : Arrays.toString(args)));
                    return null;
                });
    }

    /**
     * The first 12 bytes, the RTCP header, stay zero, and offset 12 points parsing at the code
     * byte. Example: a 2-byte body gives an 18-byte packet with its length field in bytes 14–15.
     */
    private static RtcpPacket packet(int code, byte[] body) {
        RtcpPacket p = new RtcpPacket(12 + 4 + body.length);
        p.offset = 12;
        ByteBuffer.wrap(p.buffer, 12, 4 + body.length).put((byte) code).put((byte) 0)
                .putShort((short) body.length).put(body);
        return p;
    }

    @Test
    public void packetizedMessagesParseBack() throws Exception {
        Map text = new HashMap();
        text.put("SenderID", "bob");
        text.put("SenderName", "Bob");
        text.put("MsgType", "0");
        text.put("Message", "hello");
        // The text message comes back as an equal map, so both directions use the same four keys
        // and keep every value a String.
        Map parsed = handler.parsePacket(handler.packetize((byte) 33, text, 0)).params;
        assertEquals(text, parsed);

        // ready-Q goes out from decimal strings and comes back as the ints its handler reads
        Map readyQ = new HashMap();
        readyQ.put("QDelaySec", "5");
        readyQ.put("AudioTimeStamp", "160");
        parsed = handler.parsePacket(handler.packetize((byte) 49, readyQ, 0)).params;
        // Sent as decimal strings, these fields come back as Integers.
        assertEquals(5, parsed.get("QDelaySec"));
        assertEquals(160, parsed.get("AudioTimeStamp"));

        // a custom message carries the code of its map and its bytes unchanged
        Map custom = new HashMap();
        custom.put("commandCode", (byte) 0xC4);
        custom.put("content", new byte[] {1, 2, 3});
        // The code given to packetize selects the custom form, and the commandCode in the map
        // comes back as the header type.
        MessageParams c = handler.parsePacket(handler.packetize((byte) 0xA0, custom, 0));
        assertEquals((byte) 0xC4, c.header.type);
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) c.params.get("CustomMessage"));

        // a declared length beyond the packet is refused
        RtcpPacket cut = packet(33, new byte[] {'b', 0});
        // Byte 14 is the high byte of the length field, so the declared length becomes 0x7F02 =
        // 32514, far beyond the 2-byte body.
        cut.buffer[14] = 0x7f;
        assertNull(handler.parsePacket(cut));
    }

    @Test
    public void groupVoiceAndVideoKeepTheirAddressingAndPayload() throws Exception {
        Map voice = new HashMap();
        voice.put("ReceiverID", "bob");
        voice.put("SenderID", "alice");
        voice.put("TS", "160");
        voice.put("VoicePacket", new byte[] {1, 2, 3});
        // ReceiverID and SenderID come back as sent, but the timestamp (now an int) and the frame
        // come back under keys ending in _1.
        Map parsed = handler.parsePacket(handler.packetize((byte) 36, voice, 0)).params;
        assertEquals("bob", parsed.get("ReceiverID"));
        assertEquals("alice", parsed.get("SenderID"));
        assertEquals(160, parsed.get("TS_1"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) parsed.get("VoicePacket_1"));

        // channel voice of a single frame keeps its sender id ahead of the frame
        voice.remove("ReceiverID");
        // Without ReceiverID, the same map goes out as code 35.
        RtcpPacket sent = handler.packetize((byte) 35, voice, 0);
        // The body starts 4 bytes past offset, after code, flags and length, and begins with the
        // sender id and its terminator.
        assertEquals("alice\0", new String(sent.buffer, sent.offset + 4, 6, "UTF-8"));

        // a video body after its addressing fields holds only the frame's bytes
        byte[] frame = {9, 8, 7, 6, 5};
        // Two strings and two ints, then the raw frame; copyOf trims the body to the bytes
        // actually written.
        ByteBuffer body = ByteBuffer.allocate(64).put(PttSessionTest.body("bob", "alice", 7, 1234)).put(frame);
        parsed = handler.parsePacket(packet(40, Arrays.copyOf(body.array(), body.position()))).params;
        assertEquals(1234, parsed.get("TS"));
        assertArrayEquals(frame, (byte[]) parsed.get("VideoPacket"));
        // Code 41 has one string fewer before the ints and still yields exactly the frame's bytes.
        body = ByteBuffer.allocate(64).put(PttSessionTest.body("alice", 7, 1234)).put(frame);
        parsed = handler.parsePacket(packet(41, Arrays.copyOf(body.array(), body.position()))).params;
        assertArrayEquals(frame, (byte[]) parsed.get("VideoPacket"));
    }

    @Test
    public void serverMessagesReachTheirListeners() throws Exception {
        controller.setOnQListener(recorder(OnQListener.class));
        controller.setOnPttChannelInfoUpdate(recorder(OnNotifyConfigUpdatedListener.class));
        controller.setOnGroupListener(recorder(OnGroupListener.class));

        // packet already sets the offset to the code byte, so receive reads the message straight
        // from it.
        handler.receive(null, 0, 0, 0, 255, packet(51, new byte[0]));
        handler.receive(null, 0, 0, 0, 255, packet(106, PttSessionTest.body("carol", "user", "ch1", "1700000000000")));
        // Cast to a byte, -117 is 0x8B, a code above 127.
        handler.receive(null, 0, 0, 0, 255, packet(-117, PttSessionTest.body("alice", "bob", 7, 200, "ok")));

        // Each logged call lists the message's body fields as listener arguments, in body order
        // and with ints kept as ints.
        assertEquals(Arrays.asList("onQ[]",
                "onNotifyConfigUpdatedToUser[carol, user, ch1, 1700000000000]",
                "OnReponseCancel[alice, bob, 7, 200, ok]"), calls);
    }
}
