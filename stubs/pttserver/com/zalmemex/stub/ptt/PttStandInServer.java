/*
 * Stand-in for the maker's PTT server, written for local runs and tests only; it is not the
 * maker's code. It answers the airptt client on 127.0.0.1 with two servers that share one state:
 *  - the HTTP gateway (XML, see Gateway): service discovery, channel configuration with ID/MD5
 *    password, OTPs, custom lock sounds as a ZIP, the logo images the provision names;
 *  - the RTSP PTT server (see RtspConnection, PttChannel): OPTIONS/DESCRIBE/SETUP/PLAY with
 *    Digest auth and OTP checks, then the PTT channel over RTCP APP messages; a URL that is not a
 *    channel plays a generated tone stream (see ToneStream).
 * Everything it answers is computed from what the clients sent and from the data file.
 *
 * Start:  java -cp <classes> com.zalmemex.stub.ptt.PttStandInServer
 *             [--data stubs/pttserver/pttserver.properties] [--http-port 18080] [--rtsp-port 8554]
 *             [--verbose]
 * or the same settings as system properties ptt.data, ptt.httpPort, ptt.rtspPort, ptt.verbose.
 * Port 0 picks a free port (printed, and returned by httpPort()/rtspPort()).
 */
package com.zalmemex.stub.ptt;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class PttStandInServer implements AutoCloseable {

    public static final int DEFAULT_HTTP_PORT = 18080;
    public static final int DEFAULT_RTSP_PORT = 8554;
    public static final String DEFAULT_DATA_FILE = "stubs/pttserver/pttserver.properties";

    private final StandInData data;
    private final AuthState auth;
    private final Map<String, PttChannel> channels = new ConcurrentHashMap<>();
    private final Set<RtspConnection> connections = ConcurrentHashMap.newKeySet();
    private final AtomicInteger connectionIds = new AtomicInteger();
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "ptt-stand-in-timer");
        t.setDaemon(true);
        return t;
    });
    private final long startedAt = System.currentTimeMillis();
    private final Gateway gateway;
    private ServerSocket rtspSocket;
    private volatile boolean closed;

    private PttStandInServer(StandInData data) {
        this.data = data;
        this.auth = new AuthState(data.otpValiditySec);
        for (StandInData.Channel c : data.channels) {
            channels.put(c.id, new PttChannel(this, c));
        }
        this.gateway = new Gateway(this);
    }

    /** Starts both servers on 127.0.0.1 from a data file (port 0: any free port). */
    public static PttStandInServer start(Path dataFile, int httpPort, int rtspPort) throws IOException {
        return start(StandInData.load(dataFile), httpPort, rtspPort);
    }

    /** Starts both servers from data-file properties given directly. */
    public static PttStandInServer start(Properties dataProperties, int httpPort, int rtspPort) throws IOException {
        return start(StandInData.fromProperties(dataProperties), httpPort, rtspPort);
    }

    static PttStandInServer start(StandInData data, int httpPort, int rtspPort) throws IOException {
        PttStandInServer s = new PttStandInServer(data);
        try {
            s.startRtsp(rtspPort);
            s.gateway.start(httpPort);
        } catch (IOException e) {
            s.close();
            throw e;
        }
        int interval = Math.max(1, data.keepAliveSec() / 3);
        s.timer.scheduleAtFixedRate(s::keepAlive, interval, interval, TimeUnit.SECONDS);
        Util.log("gateway http://127.0.0.1:%d/ , RTSP rtsp://127.0.0.1:%d/<channel> , %d user(s), %d channel(s)",
                s.httpPort(), s.rtspPort(), data.users.size(), data.channels.size());
        return s;
    }

    public int httpPort() {
        return gateway.port();
    }

    public int rtspPort() {
        return rtspSocket.getLocalPort();
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        gateway.stop();
        try {
            if (rtspSocket != null) rtspSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (RtspConnection c : connections) c.close();
        timer.shutdownNow();
    }

    private void startRtsp(int port) throws IOException {
        rtspSocket = new ServerSocket();
        rtspSocket.setReuseAddress(true);
        rtspSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(() -> {
            while (!closed) {
                try {
                    Socket s = rtspSocket.accept();
                    RtspConnection c = new RtspConnection(connectionIds.incrementAndGet(), this, s);
                    connections.add(c);
                    Util.log("conn %d from %s", c.id, s.getRemoteSocketAddress());
                    Thread t = new Thread(c, "ptt-rtsp-" + c.id);
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    if (!closed) Util.log("accept: %s", e);
                }
            }
        }, "ptt-rtsp-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private void keepAlive() {
        long idleLimit = 3L * data.keepAliveSec() * 1000;
        for (PttChannel c : channels.values()) {
            try {
                c.keepAlive(idleLimit);
            } catch (RuntimeException e) {
                Util.log("keep-alive: %s", e);
            }
        }
    }

    StandInData data() {
        return data;
    }

    AuthState auth() {
        return auth;
    }

    ScheduledExecutorService timer() {
        return timer;
    }

    long startedAt() {
        return startedAt;
    }

    String channelUrl(StandInData.Channel c) {
        return "rtsp://127.0.0.1:" + rtspPort() + "/" + c.id;
    }

    PttChannel channelByPath(String path) {
        return channels.get(path);
    }

    void connectionClosed(RtspConnection c) {
        connections.remove(c);
    }

    public static void main(String[] args) throws Exception {
        String dataFile = System.getProperty("ptt.data", DEFAULT_DATA_FILE);
        int httpPort = Integer.getInteger("ptt.httpPort", DEFAULT_HTTP_PORT);
        int rtspPort = Integer.getInteger("ptt.rtspPort", DEFAULT_RTSP_PORT);
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--data": dataFile = args[++i]; break;
                case "--http-port": httpPort = Integer.parseInt(args[++i]); break;
                case "--rtsp-port": rtspPort = Integer.parseInt(args[++i]); break;
                case "--verbose": Util.verbose = true; break;
                default:
                    System.err.println("usage: PttStandInServer [--data FILE] [--http-port N] [--rtsp-port N] [--verbose]");
                    System.exit(2);
            }
        }
        Path path = Paths.get(dataFile);
        if (!Files.isRegularFile(path)) {
            System.err.println("data file not found: " + path.toAbsolutePath());
            System.exit(2);
        }
        PttStandInServer server = start(path, httpPort, rtspPort);
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        Thread.currentThread().join();
    }
}
