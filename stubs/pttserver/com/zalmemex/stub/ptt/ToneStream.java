/*
 * Stand-in for the maker's PTT server (HTTP gateway + RTSP PTT server), written for local runs
 * and tests only; it is not the maker's code. The plain RTSP stream served for a URL that is not
 * a channel: G.711 RTP audio (PCMU or PCMA, 8 kHz, 20 ms packets) from a generated tone whose
 * pitch rises with the stream position, with PLAY ranges (npt and clock), Scale and PAUSE, so
 * that the player's seek, forward and backward move through it.
 */
package com.zalmemex.stub.ptt;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class ToneStream {

    private static final int RATE = 8000;
    private static final int SAMPLES = 160;          // 20 ms

    private final PttStandInServer server;
    private final RtspConnection conn;
    private final StandInData.StreamDef def;
    private final boolean alaw;
    private final int payloadType;
    private final int ssrc = Util.randomInt();
    private int seq = Util.randomInt() & 0xffff;
    private long rtpTime = Util.randomInt() & 0xffffffffL;
    private double position;                         // seconds into the stream
    private double end;                              // where this PLAY stops
    private float scale = 1f;
    private ScheduledFuture<?> task;

    ToneStream(PttStandInServer server, RtspConnection conn, StandInData.StreamDef def) {
        this.server = server;
        this.conn = conn;
        this.def = def;
        this.alaw = "PCMA".equalsIgnoreCase(def.codec);
        this.payloadType = alaw ? 8 : 0;
        this.end = def.durationSec;
    }

    static String sdp(StandInData.StreamDef def, String name) {
        boolean alaw = "PCMA".equalsIgnoreCase(def.codec);
        int pt = alaw ? 8 : 0;
        return "v=0\r\n"
                + "o=- " + (name.hashCode() & 0x7fffffff) + " 1 IN IP4 127.0.0.1\r\n"
                + "s=" + (name.isEmpty() ? "tone" : name) + "\r\n"
                + "t=0 0\r\n"
                + "a=range:npt=0-" + String.format(Locale.ROOT, "%.3f", (double) def.durationSec) + "\r\n"
                + "m=audio 0 RTP/AVP " + pt + "\r\n"
                + "a=rtpmap:" + pt + (alaw ? " PCMA/8000" : " PCMU/8000") + "\r\n"
                + "a=control:trackID=1\r\n";
    }

    /** Takes a PLAY's Range and Scale; returns the reply's Range, Scale and RTP-Info headers. */
    synchronized Map<String, String> play(String range, String scaleHeader, String uri) {
        stopTask();
        if (scaleHeader != null) {
            try {
                float s = Float.parseFloat(scaleHeader.trim());
                if (s != 0) scale = s;
            } catch (NumberFormatException ignored) {
                // keep the scale
            }
        }
        end = scale < 0 ? 0 : def.durationSec;
        if (range != null) {
            String r = range.trim();
            if (r.startsWith("npt=")) {
                String[] p = r.substring(4).split("-", 2);
                if (!p[0].trim().isEmpty() && !p[0].trim().equals("now")) position = Double.parseDouble(p[0].trim());
                if (p.length > 1 && !p[1].trim().isEmpty()) end = Double.parseDouble(p[1].trim());
            } else if (r.startsWith("clock=")) {
                // clock times address the stream as if it started when the server did
                String[] p = r.substring(6).split("-", 2);
                position = (parseClock(p[0]) - server.startedAt()) / 1000.0;
                if (p.length > 1 && !p[1].trim().isEmpty()) end = (parseClock(p[1]) - server.startedAt()) / 1000.0;
            }
        }
        position = Math.max(0, Math.min(position, def.durationSec));
        if (scale > 0 && position >= Math.min(end, def.durationSec)) position = 0;  // replay from the start
        end = Math.max(0, Math.min(end, def.durationSec));
        Map<String, String> h = new LinkedHashMap<>();
        h.put("Range", String.format(Locale.ROOT, "npt=%.3f-%.3f", position, end));
        h.put("Scale", String.valueOf(scale));
        h.put("RTP-Info", "url=" + uri + "/trackID=1;seq=" + seq + ";rtptime=" + rtpTime);
        Util.log("stream conn %d: PLAY from %.3f to %.3f, scale %s", conn.id, position, end, scale);
        return h;
    }

    synchronized void start() {
        stopTask();
        task = server.timer().scheduleAtFixedRate(this::tick, 0, 20, TimeUnit.MILLISECONDS);
    }

    /** Stops sending and returns the Range of the PAUSE reply. */
    synchronized String pause() {
        stopTask();
        Util.log("stream conn %d: PAUSE at %.3f", conn.id, position);
        return String.format(Locale.ROOT, "npt=%.3f-", position);
    }

    synchronized void stop() {
        stopTask();
    }

    private void stopTask() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
    }

    private synchronized void tick() {
        if (task == null || conn.isClosed()) {
            stopTask();
            return;
        }
        if (conn.queuedFrames() > 50) {
            return; // the client is not reading: do not pile up
        }
        boolean done = scale > 0 ? position >= end : position <= end;
        if (done) {
            // a single 0x04 payload byte tells the player the stream has ended
            conn.sendRtp(rtp(new byte[] {4}, true));
            Util.log("stream conn %d: end at %.3f", conn.id, position);
            stopTask();
            return;
        }
        byte[] payload = new byte[SAMPLES];
        for (int i = 0; i < SAMPLES; i++) {
            double t = position + i * (double) scale / RATE;
            int v = (int) Math.round(Math.sin(phase(t)) * 8000);
            payload[i] = alaw ? Util.linearToAlaw(v) : Util.linearToUlaw(v);
        }
        conn.sendRtp(rtp(payload, false));
        position += SAMPLES * (double) scale / RATE;
    }

    /** Phase of a tone whose frequency rises linearly with the stream position. */
    private double phase(double t) {
        t = Math.max(0, t);
        return 2 * Math.PI * (def.baseFrequency * t + def.sweepHzPerSec * t * t / 2);
    }

    private byte[] rtp(byte[] payload, boolean marker) {
        byte[] p = new byte[12 + payload.length];
        p[0] = (byte) 0x80;
        p[1] = (byte) ((marker ? 0x80 : 0) | payloadType);
        p[2] = (byte) (seq >>> 8);
        p[3] = (byte) seq;
        p[4] = (byte) (rtpTime >>> 24);
        p[5] = (byte) (rtpTime >>> 16);
        p[6] = (byte) (rtpTime >>> 8);
        p[7] = (byte) rtpTime;
        p[8] = (byte) (ssrc >>> 24);
        p[9] = (byte) (ssrc >>> 16);
        p[10] = (byte) (ssrc >>> 8);
        p[11] = (byte) ssrc;
        System.arraycopy(payload, 0, p, 12, payload.length);
        seq = (seq + 1) & 0xffff;
        rtpTime = (rtpTime + SAMPLES) & 0xffffffffL;
        return p;
    }

    private static long parseClock(String s) {
        String v = s.trim();
        for (String f : new String[] {"yyyyMMdd'T'HHmmss.SSS'Z'", "yyyyMMdd'T'HHmmss'Z'"}) {
            try {
                SimpleDateFormat df = new SimpleDateFormat(f, Locale.ROOT);
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                return df.parse(v).getTime();
            } catch (ParseException ignored) {
                // next form
            }
        }
        throw new IllegalArgumentException("bad clock time " + s);
    }
}
