/*
 * STAND-IN for the maker's media server, which sits behind its LSMP server and cannot be had here.
 * Video PTT clients (tblock/tca TCAClient) send their WebRTC signalling as LSMP custom messages of
 * type "initialt.av" with an empty recipient, i.e. to the server, and take the server's SDP answer
 * from the custom-message response.
 *
 * This stand-in listens on 127.0.0.1 in front of an LSMP server (stubs/lsmpserver's stand-in) and
 * passes every frame both ways, except those messages, which it serves itself:
 * - an "sdp" offer is answered by a peer connection of the org.webrtc stand-in (stubs/webrtc); its
 *   answer carries the server side's candidate, and the client and the server then meet with ICE
 *   checks over UDP on 127.0.0.1;
 * - an "iceCandidate" goes to the client's connection for that room;
 * - the stream a room's sender (announcer) offers is forwarded: a receiver's answer carries its
 *   tracks, so the receiver is told of the remote stream.
 * A leave (command 53) or a dropped connection closes that client's connections.
 *
 * Start: java -cp <classes + android-all (org.json)> com.zalmemex.stub.media.MediaServerStandIn [port] [lsmpHost:lsmpPort]
 *   port: argument 1, else 7711 (0 = any free port); LSMP server: argument 2, else 127.0.0.1:7710.
 *   Clients then use lsmp://127.0.0.1:<port> as the VideoPTT URL.
 */
package com.zalmemex.stub.media;

import com.zalmemex.stub.lsmp.LsmpStandInServer;
import com.zalmemex.stub.lsmp.LsmpStandInServer.Frame;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class MediaServerStandIn implements Closeable {
    private static final String TYPE = "initialt.av";

    private final String lsmpHost;
    private final int lsmpPort;
    private final int requestedPort;
    private final PeerConnectionFactory factory = new PeerConnectionFactory();
    /** room (chat id) to the stream its sender publishes */
    private final Map<String, MediaStream> published = new HashMap<>();
    private final List<Link> links = new ArrayList<>();
    private ServerSocket serverSocket;

    public MediaServerStandIn(String lsmpHost, int lsmpPort, int port) {
        this.lsmpHost = lsmpHost;
        this.lsmpPort = lsmpPort;
        this.requestedPort = port;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "7711");
        String[] lsmp = (args.length > 1 ? args[1] : "127.0.0.1:7710").split(":");
        MediaServerStandIn server = new MediaServerStandIn(lsmp[0], Integer.parseInt(lsmp[1]), port);
        System.out.println("Media server stand-in listening on 127.0.0.1:" + server.start() + " in front of " + lsmp[0] + ":" + lsmp[1]);
        Thread.currentThread().join();
    }

    /** Binds 127.0.0.1 and starts accepting; returns the bound port. */
    public int start() throws IOException {
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket client = serverSocket.accept();
                    Link link = new Link(client, new Socket(lsmpHost, lsmpPort));
                    synchronized (links) {
                        links.add(link);
                    }
                    link.start();
                } catch (IOException e) {
                    if (serverSocket.isClosed()) return;
                }
            }
        }, "media-accept");
        t.setDaemon(true);
        t.start();
        return serverSocket.getLocalPort();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        List<Link> all;
        synchronized (links) {
            all = new ArrayList<>(links);
        }
        for (Link link : all) link.close();
    }

    /** One client connection and its upstream connection to the LSMP server. */
    private final class Link {
        final Socket client;
        final Socket server;
        /** room to this client's connection */
        final Map<String, PeerConnection> connections = new HashMap<>();
        final Set<String> publishing = new HashSet<>();

        Link(Socket client, Socket server) {
            this.client = client;
            this.server = server;
        }

        void start() {
            Thread up = new Thread(() -> {
                try {
                    InputStream in = client.getInputStream();
                    Frame f;
                    while ((f = Frame.read(in)) != null) {
                        if (!serve(f)) write(server, f);
                    }
                } catch (IOException ignored) {
                    // connection dropped
                } finally {
                    close();
                }
            }, "media-up");
            Thread down = new Thread(() -> {
                try {
                    InputStream in = server.getInputStream();
                    Frame f;
                    while ((f = Frame.read(in)) != null) write(client, f);
                } catch (IOException ignored) {
                    // connection dropped
                } finally {
                    close();
                }
            }, "media-down");
            up.setDaemon(true);
            down.setDaemon(true);
            up.start();
            down.start();
        }

        void write(Socket socket, Frame f) throws IOException {
            byte[] bytes = f.toBytes();
            synchronized (socket) {
                OutputStream out = socket.getOutputStream();
                out.write(bytes);
                out.flush();
            }
        }

        /** Serves what is addressed to the media server; returns false for what goes on to LSMP. */
        boolean serve(Frame f) throws IOException {
            if (f.command == 53) {
                closeRoom(f.get(1));
                return false;
            }
            if (f.command != -12 || !f.get(1).isEmpty() || !TYPE.equals(f.get(2)) || f.tlv == null) return false;
            JSONObject reply = new JSONObject();
            try {
                JSONObject message = new JSONObject(new String(f.tlv, StandardCharsets.UTF_8));
                JSONObject request = message.getJSONObject("request");
                JSONObject data = message.getJSONObject("data");
                String api = request.getString("api");
                String room = data.optString("contentId");
                JSONObject response = new JSONObject().put("api", api).put("requestId", request.optString("requestId"))
                        .put("errorCode", "").put("errorMessage", "");
                reply.put("response", response);
                if (api.equals("sdp") && data.optString("sdpType").equals("offer")) {
                    String answer = answer(room, data.getString("sdp"));
                    if (answer == null) {
                        response.put("errorCode", "E90500").put("errorMessage", "no answer to the offer");
                    } else {
                        reply.put("data", new JSONObject().put("sdpType", "answer").put("sdp", answer).put("userId", data.optString("userId")));
                    }
                } else if (api.equals("iceCandidate")) {
                    JSONObject candidate = data.getJSONObject("candidate");
                    PeerConnection pc;
                    synchronized (this) {
                        pc = connections.get(room);
                    }
                    if (pc == null || !pc.addIceCandidate(new IceCandidate(candidate.getString("sdpMid"),
                            candidate.getInt("sdpMLineIndex"), candidate.getString("candidate")))) {
                        response.put("errorCode", "E90409").put("errorMessage", "no connection takes the candidate");
                    }
                } else {
                    response.put("errorCode", LsmpStandInServer.E_UNSUPPORTED).put("errorMessage", "unsupported " + api + " " + data.optString("sdpType"));
                }
            } catch (JSONException e) {
                return false;
            }
            write(client, new Frame((byte) -12, LsmpStandInServer.RESPONSE, Arrays.asList(f.get(0), TYPE), (byte) 0x63,
                    reply.toString().getBytes(StandardCharsets.UTF_8)));
            return true;
        }

        /** Answers an offer from a new connection for the room; null when it fails. */
        String answer(final String room, String offer) {
            closeRoom(room);
            final CountDownLatch done = new CountDownLatch(1);
            final String[] error = new String[1];
            final PeerConnection pc = factory.createPeerConnection(Collections.<PeerConnection.IceServer>emptyList(), new MediaConstraints(),
                    new PeerConnection.Observer() {
                        public void onSignalingChange(PeerConnection.SignalingState newState) {
                        }

                        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                        }

                        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
                            if (newState == PeerConnection.IceGatheringState.COMPLETE) done.countDown();
                        }

                        public void onIceCandidate(IceCandidate candidate) {
                        }

                        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
                        }

                        public void onAddStream(MediaStream stream) {
                            synchronized (published) {
                                published.put(room, stream);
                            }
                            synchronized (Link.this) {
                                publishing.add(room);
                            }
                        }

                        public void onRemoveStream(MediaStream stream) {
                        }
                    });
            synchronized (published) {
                if (published.containsKey(room)) pc.addStream(published.get(room));
            }
            synchronized (this) {
                connections.put(room, pc);
            }
            final SdpObserver setLocal = new Observer(done, error) {
                public void onSetSuccess() {
                    // gathering follows; done counts down when it is complete
                }
            };
            final SdpObserver create = new Observer(done, error) {
                public void onCreateSuccess(SessionDescription sdp) {
                    pc.setLocalDescription(setLocal, sdp);
                }
            };
            pc.setRemoteDescription(new Observer(done, error) {
                public void onSetSuccess() {
                    pc.createAnswer(create, new MediaConstraints());
                }
            }, new SessionDescription(SessionDescription.Type.OFFER, offer));
            try {
                if (!done.await(5, TimeUnit.SECONDS) || error[0] != null) return null;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
            return pc.getLocalDescription().description;
        }

        void closeRoom(String room) {
            PeerConnection pc;
            synchronized (this) {
                pc = connections.remove(room);
                if (publishing.remove(room)) {
                    synchronized (published) {
                        published.remove(room);
                    }
                }
            }
            if (pc != null) pc.dispose();
        }

        void close() {
            List<String> rooms;
            synchronized (this) {
                rooms = new ArrayList<>(connections.keySet());
            }
            for (String room : rooms) closeRoom(room);
            try {
                client.close();
                server.close();
            } catch (IOException ignored) {
                // already closed
            }
            synchronized (links) {
                links.remove(this);
            }
        }
    }

    /** Ends the wait with an error on any failure; successes are handled by the subclass. */
    private static class Observer implements SdpObserver {
        private final CountDownLatch done;
        private final String[] error;

        Observer(CountDownLatch done, String[] error) {
            this.done = done;
            this.error = error;
        }

        public void onCreateSuccess(SessionDescription sdp) {
        }

        public void onSetSuccess() {
        }

        public void onCreateFailure(String e) {
            error[0] = e;
            done.countDown();
        }

        public void onSetFailure(String e) {
            error[0] = e;
            done.countDown();
        }
    }
}
