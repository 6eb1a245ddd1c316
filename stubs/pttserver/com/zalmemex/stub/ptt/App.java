/*
 * Stand-in for the maker's PTT server (HTTP gateway + RTSP PTT server), written for local runs
 * and tests only; it is not the maker's code. The RTCP APP messages of the PTT channel: codes,
 * and the body layout the client builds and parses (tblock/poa/rtcp BaseMediaHandler packetize /
 * parsePacket, PlayerRtcpMessageHandler): strings are UTF-8 + NUL, ints 4-byte big-endian.
 * On the wire: RTCP header 80 CC 00 02 SSRC(4) 00 00 00 00, then type(1) flags(1) len(2 BE,
 * body bytes) body.
 */
package com.zalmemex.stub.ptt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

final class App {

    // client -> server
    static final int KEEP_ALIVE_ACK = 2;
    static final int LOCK = 17;
    static final int UNLOCK = 22;
    static final int EMERGENCY_LOCK = 24;
    static final int JOIN = 97;
    static final int LEAVE = 98;
    static final int JOIN2 = 103;
    static final int LEAVE2 = 104;
    static final int REQUEST_LOCK_INFO = 65;
    static final int CREATE_GROUP = -127;
    static final int INVITE = -125;
    static final int INVITED_ANSWER = -122;
    static final int ACK = -121;
    static final int BYE = -120;
    static final int CANCEL = -118;
    static final int CANCELED_ANSWER = -115;
    static final int LOCK_GROUP = -111;
    static final int UNLOCK_GROUP = -108;
    static final int GROUP_LOCK_INFO = -106;

    // server -> client
    static final int KEEP_ALIVE = 1;
    static final int LOCKED = 18;
    static final int FAILED_LOCK = 19;
    static final int UNLOCKED = 23;
    static final int RESPONSE_LOCK_INFO = 66;
    static final int JOINED = 99;
    static final int LEAVED = 100;
    static final int LEAVED_BY_FORCE = 101;
    static final int DUPLICATED_LOGIN = 102;
    static final int CREATE_GROUP_RESPONSE = -126;
    static final int INVITE_RESPONSE = -124;
    static final int INVITED = -123;
    static final int BYE_RESPONSE = -119;
    static final int CANCEL_RESPONSE = -117;
    static final int CANCELED = -116;
    static final int NOTIFY = -114;
    static final int GROUP_LOCKED = -110;
    static final int GROUP_LOCK_FAILED = -109;
    static final int GROUP_UNLOCKED = -107;
    static final int GROUP_LOCK_INFO_RESPONSE = -105;

    // both ways
    static final int TEXT_ALL = 33;
    static final int TEXT = 34;
    static final int GROUP_AUDIO = 36;
    static final int AUDIO = 37;
    static final int AUDIO_MULTI = 38;
    static final int VIDEO = 39;
    static final int CAMERA_CHANGED = 113;
    static final int LATENCY = 117;

    // custom messages (type byte 0xA0..0xEF, raw bodies; PTTPlayer / PlayerService)
    static final int CUSTOM_TO_ALL = 0xA0;
    static final int CUSTOM_PLAYERS_INFO_UPDATE = 0xA1;
    static final int CUSTOM_START_CHANNEL = 0xC0;
    static final int CUSTOM_UPDATE_CHANNEL = 0xC1;
    static final int CUSTOM_CALL_FUNCTION = 0xC2;
    static final int CUSTOM_REQ_PLAYERS_INFO_2 = 0xC4;
    static final int CUSTOM_PLAYERS_INFO_2 = 0xE1;
    static final int CUSTOM_TO_USER = 0xE2;

    static final int SSRC = 0x50545453;

    private App() {
    }

    static boolean isCustom(int type) {
        int u = type & 0xff;
        return u >= 0xA0 && u <= 0xEF;
    }

    /** The RTCP APP packet (without the '$' frame header) for one message. */
    static byte[] rtcpApp(int type, int flags, byte[] body) {
        byte[] p = new byte[16 + body.length];
        p[0] = (byte) 0x80;
        p[1] = (byte) 204;
        p[2] = 0;
        p[3] = 2;
        p[4] = (byte) (SSRC >>> 24);
        p[5] = (byte) (SSRC >>> 16);
        p[6] = (byte) (SSRC >>> 8);
        p[7] = (byte) SSRC;
        p[12] = (byte) type;
        p[13] = (byte) flags;
        p[14] = (byte) (body.length >>> 8);
        p[15] = (byte) body.length;
        System.arraycopy(body, 0, p, 16, body.length);
        return p;
    }

    static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Writer str(String s) {
            out.writeBytes((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
            out.write(0);
            return this;
        }

        Writer i32(int v) {
            out.write(v >>> 24);
            out.write(v >>> 16);
            out.write(v >>> 8);
            out.write(v);
            return this;
        }

        Writer bytes(byte[] b) {
            out.writeBytes(b);
            return this;
        }

        int size() {
            return out.size();
        }

        byte[] done() {
            return out.toByteArray();
        }
    }

    static final class Reader {
        private final byte[] d;
        private int p;

        Reader(byte[] d) {
            this.d = d;
        }

        String str() {
            int start = p;
            while (p < d.length && d[p] != 0) p++;
            String s = new String(d, start, p - start, StandardCharsets.UTF_8);
            if (p < d.length) p++;
            return s;
        }

        int i32() {
            if (p + 4 > d.length) throw new IllegalArgumentException("body too short");
            int v = ((d[p] & 0xff) << 24) | ((d[p + 1] & 0xff) << 16) | ((d[p + 2] & 0xff) << 8) | (d[p + 3] & 0xff);
            p += 4;
            return v;
        }

        int i32(int def) {
            return p + 4 <= d.length ? i32() : def;
        }
    }

    static String name(int type) {
        switch (type) {
            case KEEP_ALIVE: return "KEEP_ALIVE";
            case KEEP_ALIVE_ACK: return "KEEP_ALIVE_ACK";
            case LOCK: return "LOCK";
            case LOCKED: return "LOCKED";
            case FAILED_LOCK: return "FAILED_LOCK";
            case UNLOCK: return "UNLOCK";
            case UNLOCKED: return "UNLOCKED";
            case EMERGENCY_LOCK: return "EMERGENCY_LOCK";
            case TEXT_ALL: return "TEXT_ALL";
            case TEXT: return "TEXT";
            case JOIN: return "JOIN";
            case LEAVE: return "LEAVE";
            case JOINED: return "JOINED";
            case LEAVED: return "LEAVED";
            case LEAVED_BY_FORCE: return "LEAVED_BY_FORCE";
            case DUPLICATED_LOGIN: return "DUPLICATED_LOGIN";
            case JOIN2: return "JOIN2";
            case LEAVE2: return "LEAVE2";
            case REQUEST_LOCK_INFO: return "REQUEST_LOCK_INFO";
            case RESPONSE_LOCK_INFO: return "RESPONSE_LOCK_INFO";
            default: return isCustom(type) ? String.format("CUSTOM_0x%02X", type & 0xff) : String.valueOf(type);
        }
    }
}
