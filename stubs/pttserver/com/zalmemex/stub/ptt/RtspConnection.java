/*
 * Stand-in for the maker's PTT server (HTTP gateway + RTSP PTT server), written for local runs
 * and tests only; it is not the maker's code. One client's RTSP/1.0 connection: text requests
 * and '$'-interleaved frames on one TCP socket, answered the way tblock/poa/rtp RtspClient and
 * media/core RtspPlaybackHandler read them. A channel URL joins a PTT channel (RTCP APP on the
 * odd channel); any other URL plays the tone stream.
 */
package com.zalmemex.stub.ptt;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves one client socket on two threads: the reader in run() passes '$' frames to onFrame and
 * text requests to handleRequest, while writeLoop drains the frames queue. Responses are written
 * straight from the reader thread under outLock, and inRequest and lastResponseAt hold queued
 * frames back until a response is out and 100 ms have passed. A PLAY is refused until a SETUP has
 * set sessionId, and on a channel URL APP messages reach the PttChannel only after that PLAY.
 */
final class RtspConnection implements Runnable {

    private static final byte[] CLOSE = new byte[0];
    private static final Pattern TRACK_SUFFIX = Pattern.compile("/trackID=\\d+$");
    private static final Pattern INTERLEAVED = Pattern.compile("interleaved=(\\d+)(?:-(\\d+))?");

    final int id;
    private final PttStandInServer server;
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final Object outLock = new Object();
    private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private volatile boolean inRequest;
    private volatile long lastResponseAt;
    private volatile boolean closed;

    private final String nonce = Util.randomHex(16);
    private String sessionId;
    private String requestUri;
    int rtpChannel = 0;
    int rtcpChannel = 1;
    volatile boolean playing;
    volatile long lastHeard = System.currentTimeMillis();

    /** The channel this connection is set up on (PTT), or null for the tone stream. */
    PttChannel channel;
    /** The user the OTP of an authType-1 channel was issued to. */
    String otpUser;
    /** Sent in custom 0xC0 / 0xC1 before or after the JOIN. */
    String appInfo = "";
    String location = "";
    private ToneStream stream;

    RtspConnection(int id, PttStandInServer server, Socket socket) throws IOException {
        this.id = id;
        this.server = server;
        this.socket = socket;
        this.in = new BufferedInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
        socket.setTcpNoDelay(true);
    }

    @Override
    public void run() {
        Thread writer = new Thread(this::writeLoop, "ptt-rtsp-writer-" + id);
        writer.setDaemon(true);
        writer.start();
        try {
            while (!closed) {
                int b = in.read();
                if (b < 0) break;
                lastHeard = System.currentTimeMillis();
                if (b == '$') {
                    int ch = readByte();
                    int len = (readByte() << 8) | readByte();
                    byte[] payload = readFully(len);
                    onFrame(ch, payload);
                } else {
                    inRequest = true;
                    handleRequest(readRequest(b));
                }
            }
        } catch (IOException e) {
            Util.debug("conn %d: %s", id, e);
        } catch (RuntimeException e) {
            Util.log("conn %d: error %s", id, e);
        } finally {
            close();
        }
    }

    /** Queues an RTCP APP message for the client (interleaved on the RTCP channel). */
    void sendApp(int type, byte[] body) {
        sendRtcp(App.rtcpApp(type, 0, body));
        Util.debug("conn %d <- %s (%d bytes)", id, App.name(type), body.length);
    }

    /** Queues an RTCP packet as it is, e.g. one relayed from another member. */
    void sendRtcp(byte[] rtcpPacket) {
        queueFrame(rtcpChannel, rtcpPacket);
    }

    void sendRtp(byte[] rtpPacket) {
        queueFrame(rtpChannel, rtpPacket);
    }

    private void queueFrame(int ch, byte[] packet) {
        if (closed) return;
        byte[] f = new byte[4 + packet.length];
        f[0] = '$';
        f[1] = (byte) ch;
        f[2] = (byte) (packet.length >>> 8);
        f[3] = (byte) packet.length;
        System.arraycopy(packet, 0, f, 4, packet.length);
        frames.add(f);
    }

    void close() {
        if (closed) return;
        closed = true;
        frames.add(CLOSE);
        if (stream != null) stream.stop();
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        if (channel != null) channel.disconnected(this);
        server.connectionClosed(this);
        Util.log("conn %d closed", id);
    }

    /** Closes after the queued frames have gone out (used after a forced leave). */
    void closeAfterFlush() {
        frames.add(CLOSE);
    }

    private void writeLoop() {
        try {
            while (true) {
                byte[] f = frames.take();
                if (f == CLOSE) break;
                // never between a request and its response, and a short gap after a response,
                // because the client reads a response through a reader that reads ahead
                while (inRequest || System.currentTimeMillis() - lastResponseAt < 100) {
                    Thread.sleep(inRequest ? 5 : Math.max(1, 100 - (System.currentTimeMillis() - lastResponseAt)));
                }
                synchronized (outLock) {
                    out.write(f);
                    out.flush();
                }
            }
        } catch (InterruptedException | IOException e) {
            Util.debug("conn %d writer: %s", id, e);
        }
        if (!closed) {
            // flushed after closeAfterFlush
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    private void onFrame(int ch, byte[] payload) {
        if (ch % 2 == 0) {
            return; // RTP from the client is not used by the PTT protocol
        }
        if (payload.length < 16 || (payload[1] & 0xff) != 204) {
            return; // receiver reports and other RTCP
        }
        int type = payload[12];
        int len = ((payload[14] & 0xff) << 8) | (payload[15] & 0xff);
        len = Math.min(len, payload.length - 16);
        byte[] body = new byte[len];
        System.arraycopy(payload, 16, body, 0, len);
        if (channel == null || !playing) {
            Util.log("conn %d: %s before PLAY on a channel, dropped", id, App.name(type));
            return;
        }
        Util.debug("conn %d -> %s (%d bytes)", id, App.name(type), len);
        channel.onApp(this, type, body, payload);
    }

    // ---------------------------------------------------------------- RTSP requests

    private static final class Request {
        String method;
        String uri;
        Map<String, String> headers = new LinkedHashMap<>();
        String cseq = "0";

        String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
            }
            return null;
        }
    }

    private Request readRequest(int first) throws IOException {
        Request r = new Request();
        String line = (char) first + readLine();
        String[] parts = line.split(" ");
        if (parts.length < 3) throw new IOException("bad request line: " + line);
        r.method = parts[0];
        r.uri = parts[1];
        String h;
        while (!(h = readLine()).isEmpty()) {
            int c = h.indexOf(':');
            if (c > 0) r.headers.put(h.substring(0, c).trim(), h.substring(c + 1).trim());
        }
        String cl = r.header("Content-Length");
        if (cl != null) readFully(Integer.parseInt(cl.trim()));
        if (r.header("CSeq") != null) r.cseq = r.header("CSeq");
        Util.log("conn %d RTSP %s %s", id, r.method, r.uri);
        return r;
    }

    private void handleRequest(Request r) throws IOException {
        String base = TRACK_SUFFIX.matcher(r.uri).replaceFirst("");
        URI u;
        try {
            u = new URI(base);
        } catch (Exception e) {
            respond(r, 400, "Bad Request", null, null);
            return;
        }
        String path = u.getRawPath() == null ? "" : u.getRawPath().replaceAll("^/+|/+$", "");
        Map<String, String> query = query(u.getRawQuery());

        // what the URL names: a channel of the data file, else the tone stream
        PttChannel target = server.channelByPath(path);
        if (requestUri == null) {
            requestUri = base;
        }
        if (channel != null && target != channel) {
            respond(r, 400, "Bad Request", null, null);
            return;
        }

        // Digest auth where the channel (or stream) has a password
        String password = target != null ? target.def.password : server.data().stream.password;
        if (password != null && !password.isEmpty() && !digestOk(r, password)) {
            Map<String, String> h = new LinkedHashMap<>();
            h.put("WWW-Authenticate", "Digest realm=\"" + server.data().rtspRealm + "\", nonce=\"" + nonce + "\"");
            respond(r, 401, "Unauthorized", h, null);
            return;
        }
        // OTP of an authType-1 channel
        if (target != null && "1".equals(target.def.authType)) {
            AuthState.Otp otp = server.auth().checkOtp(target.def.id, query.get("OTP"), query.get("OTP2"));
            if (otp == null) {
                respond(r, 403, "Forbidden", null, null);
                return;
            }
            otpUser = otp.userId;
        }

        switch (r.method) {
            case "OPTIONS": {
                Map<String, String> h = new LinkedHashMap<>();
                h.put("Public", "OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN, GET_PARAMETER, SET_PARAMETER");
                respond(r, 200, "OK", h, null);
                break;
            }
            case "DESCRIBE": {
                if (target != null && target.isFull()) {
                    respond(r, 503, "Service Unavailable", null, null);
                    break;
                }
                String sdp = target != null ? target.sdp() : ToneStream.sdp(server.data().stream, path);
                Map<String, String> h = new LinkedHashMap<>();
                h.put("Content-Type", "application/sdp");
                h.put("Content-Base", base + "/");
                respond(r, 200, "OK", h, sdp);
                break;
            }
            case "SETUP": {
                String transport = r.header("Transport");
                Matcher m = INTERLEAVED.matcher(transport == null ? "" : transport);
                if (transport == null || !transport.contains("TCP") || !m.find()) {
                    respond(r, 461, "Unsupported Transport", null, null);
                    break;
                }
                rtpChannel = Integer.parseInt(m.group(1));
                rtcpChannel = m.group(2) != null ? Integer.parseInt(m.group(2)) : rtpChannel + 1;
                if (sessionId == null) sessionId = Integer.toHexString(Util.randomInt() | 0x10000000);
                channel = target;
                Map<String, String> h = new LinkedHashMap<>();
                h.put("Transport", "RTP/AVP/TCP;unicast;interleaved=" + rtpChannel + "-" + rtcpChannel);
                h.put("Session", sessionId + ";timeout=" + server.data().keepAliveSec());
                respond(r, 200, "OK", h, null);
                break;
            }
            case "PLAY": {
                if (sessionId == null) {
                    respond(r, 455, "Method Not Valid in This State", null, null);
                    break;
                }
                if (channel != null) {
                    Map<String, String> h = new LinkedHashMap<>();
                    h.put("Session", sessionId);
                    h.put("Range", "npt=0.000-");
                    h.put("RTP-Info", "url=" + requestUri + "/trackID=1;seq=0;rtptime=0");
                    respond(r, 200, "OK", h, null);
                    if (!playing) {
                        playing = true;
                        channel.playing(this);
                    }
                } else {
                    if (stream == null) stream = new ToneStream(server, this, server.data().stream);
                    Map<String, String> h = new LinkedHashMap<>();
                    h.put("Session", sessionId);
                    try {
                        h.putAll(stream.play(r.header("Range"), r.header("Scale"), requestUri));
                    } catch (RuntimeException e) {
                        respond(r, 457, "Invalid Range", null, null);
                        break;
                    }
                    respond(r, 200, "OK", h, null);
                    playing = true;
                    stream.start();
                }
                break;
            }
            case "PAUSE": {
                Map<String, String> h = new LinkedHashMap<>();
                h.put("Session", sessionId == null ? "" : sessionId);
                if (stream != null) h.put("Range", stream.pause());
                respond(r, 200, "OK", h, null);
                break;
            }
            case "TEARDOWN": {
                Map<String, String> h = new LinkedHashMap<>();
                h.put("Session", sessionId == null ? "" : sessionId);
                respond(r, 200, "OK", h, null);
                closeAfterFlush();
                break;
            }
            case "GET_PARAMETER":
            case "SET_PARAMETER":
                respond(r, 200, "OK", null, null);
                break;
            default:
                respond(r, 501, "Not Implemented", null, null);
        }
    }

    private boolean digestOk(Request r, String password) {
        String a = r.header("Authorization");
        if (a == null || !a.startsWith("Digest")) return false;
        Map<String, String> p = new LinkedHashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(a);
        while (m.find()) p.put(m.group(1), m.group(2));
        String user = p.get("username");
        String uri = p.get("uri");
        String response = p.get("response");
        if (user == null || uri == null || response == null) return false;
        if (!server.data().rtspAuthUser.equals(user) || !nonce.equals(p.get("nonce"))) return false;
        String ha1 = Util.md5Hex(user + ":" + server.data().rtspRealm + ":" + password);
        String ha2 = Util.md5Hex(r.method + ":" + uri);
        return Util.md5Hex(ha1 + ":" + nonce + ":" + ha2).equalsIgnoreCase(response);
    }

    private void respond(Request r, int status, String reason, Map<String, String> headers, String body) throws IOException {
        StringBuilder s = new StringBuilder();
        s.append("RTSP/1.0 ").append(status).append(' ').append(reason).append("\r\n");
        s.append("CSeq: ").append(r.cseq).append("\r\n");
        s.append("Date: ").append(Util.rtspDate()).append("\r\n");
        s.append("Server: PTT stand-in\r\n");
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                s.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
        }
        byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.US_ASCII);
        if (b.length > 0) s.append("Content-Length: ").append(b.length).append("\r\n");
        s.append("\r\n");
        synchronized (outLock) {
            out.write(s.toString().getBytes(StandardCharsets.US_ASCII));
            out.write(b);
            out.flush();
            lastResponseAt = System.currentTimeMillis();
            inRequest = false;
        }
        Util.log("conn %d RTSP %s -> %d", id, r.method, status);
    }

    private static Map<String, String> query(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null) return m;
        for (String kv : q.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) m.put(kv.substring(0, e), kv.substring(e + 1));
        }
        return m;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') b.write(c);
        }
        if (c < 0 && b.size() == 0) throw new EOFException();
        return b.toString(StandardCharsets.UTF_8);
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        return b;
    }

    private byte[] readFully(int len) throws IOException {
        byte[] b = new byte[len];
        int p = 0;
        while (p < len) {
            int n = in.read(b, p, len - p);
            if (n < 0) throw new EOFException();
            p += n;
        }
        return b;
    }

    boolean isClosed() {
        return closed;
    }

    long idleMillis() {
        return System.currentTimeMillis() - lastHeard;
    }

    int queuedFrames() {
        return frames.size();
    }
}
