/*
 * STAND-IN: a small local replacement for the maker's LSMP messaging server, which cannot be had
 * here. It speaks the LSMP framing that lookietalkie's LSMPClient uses (8-byte big-endian header:
 * command, type 1/2/3/0x99, flag 0x10 = user TLV, reserved, int32 body length; body of
 * NUL-terminated UTF-8 strings, optional user TLV with a trailing offset) over plain TCP on
 * 127.0.0.1. It serves connect (provision XML + session key), auth/authOnly against its own user
 * list, keep-alive, chat rooms (invite, accept, reject, leave, cancel, member list), custom-message
 * relay between the members of a room, and disconnect. Everything it sends is computed from what
 * clients sent and its user list.
 *
 * Start: java -cp <classes> com.zalmemex.stub.lsmp.LsmpStandInServer [port] [users-file]
 *   port: argument 1, else system property lsmp.port, else 7710 (0 = any free port)
 *   users: argument 2, else system property lsmp.users, else stubs/lsmpserver/lsmp-users.properties
 *          (java.util.Properties: userId=password)
 */
package com.zalmemex.stub.lsmp;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class LsmpStandInServer implements Closeable {

    public static final byte REQUEST = 1, RESPONSE = 2, EVENT = 3, ERROR = (byte) 0x99;
    public static final String E_AUTH = "E10002", E_NOT_AUTHED = "E10003", E_SESSION_KEY = "E10004",
            E_NO_CHAT = "E20002", E_NOT_INVITED = "E20003", E_NO_PEER = "E30001", E_UNSUPPORTED = "E90404";

    /** One LSMP frame: header fields, body strings and the optional user TLV. */
    public static final class Frame {
        public final byte command, type;
        public final List<String> strings;
        public final byte tlvType;
        public final byte[] tlv;

        public Frame(byte command, byte type, List<String> strings, byte tlvType, byte[] tlv) {
            this.command = command;
            this.type = type;
            this.strings = strings;
            this.tlvType = tlvType;
            this.tlv = tlv;
        }

        public String get(int i) {
            return i < strings.size() ? strings.get(i) : "";
        }

        public byte[] toBytes() {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (String s : strings) {
                byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
                body.write(b, 0, b.length);
                body.write(0);
            }
            int stringsLen = body.size();
            if (tlv != null) {
                ByteBuffer t = ByteBuffer.allocate(1 + 4 + tlv.length + 4);
                t.put(tlvType).putInt(tlv.length).put(tlv).putInt(8 + stringsLen);
                body.write(t.array(), 0, t.capacity());
            }
            ByteBuffer out = ByteBuffer.allocate(8 + body.size());
            out.put(command).put(type).put((byte) (tlv != null ? 0x10 : 0)).put((byte) 0).putInt(body.size());
            out.put(body.toByteArray());
            return out.array();
        }

        /** Reads one frame; returns null at end of stream. */
        public static Frame read(InputStream in) throws IOException {
            DataInputStream din = new DataInputStream(in);
            byte[] header = new byte[8];
            try {
                din.readFully(header);
            } catch (java.io.EOFException e) {
                return null;
            }
            ByteBuffer h = ByteBuffer.wrap(header);
            byte command = h.get(), type = h.get(), flag = h.get();
            h.get();
            int bodyLen = h.getInt();
            if (bodyLen < 0 || bodyLen > (1 << 24)) throw new IOException("bad body length " + bodyLen);
            byte[] body = new byte[bodyLen];
            din.readFully(body);
            int stringsEnd = bodyLen;
            byte tlvType = 0;
            byte[] tlv = null;
            if ((flag & 0x10) != 0 && bodyLen >= 4) {
                int offset = ByteBuffer.wrap(body, bodyLen - 4, 4).getInt() - 8;
                ByteBuffer t = ByteBuffer.wrap(body, offset, bodyLen - offset);
                tlvType = t.get();
                tlv = new byte[t.getInt()];
                t.get(tlv);
                stringsEnd = offset;
            }
            List<String> strings = new ArrayList<>();
            int start = 0;
            for (int i = 0; i < stringsEnd; i++) {
                if (body[i] == 0) {
                    strings.add(new String(body, start, i - start, StandardCharsets.UTF_8));
                    start = i + 1;
                }
            }
            return new Frame(command, type, strings, tlvType, tlv);
        }
    }

    private static final class Room {
        final String id, mediaType, inviter;
        final Set<String> members = new LinkedHashSet<>();
        final Set<String> invited = new LinkedHashSet<>();

        Room(String id, String mediaType, String inviter) {
            this.id = id;
            this.mediaType = mediaType;
            this.inviter = inviter;
        }
    }

    private final int requestedPort;
    private final Map<String, String> users;
    private final int keepAliveSeconds;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> online = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private ServerSocket serverSocket;
    private int chatCounter;

    public LsmpStandInServer(int port, Map<String, String> users, int keepAliveSeconds) {
        this.requestedPort = port;
        this.users = new HashMap<>(users);
        this.keepAliveSeconds = keepAliveSeconds;
    }

    public static Map<String, String> loadUsers(String file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        Map<String, String> users = new HashMap<>();
        for (String name : p.stringPropertyNames()) users.put(name, p.getProperty(name));
        return users;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("lsmp.port", "7710"));
        String usersFile = args.length > 1 ? args[1]
                : System.getProperty("lsmp.users", "stubs/lsmpserver/lsmp-users.properties");
        LsmpStandInServer server = new LsmpStandInServer(port, loadUsers(usersFile), 55);
        System.out.println("LSMP stand-in listening on 127.0.0.1:" + server.start());
        Thread.currentThread().join(); // serve until the process is stopped
    }

    /** Binds 127.0.0.1 and starts accepting; returns the bound port. */
    public int start() throws IOException {
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Session s = new Session(serverSocket.accept());
                    synchronized (this) {
                        sessions.add(s);
                    }
                    new Thread(s, "lsmp-session").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "lsmp-accept");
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
        List<Session> all;
        synchronized (this) {
            all = new ArrayList<>(sessions);
        }
        for (Session s : all) s.socket.close();
    }

    static String md5Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String token() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private final class Session implements Runnable {
        final Socket socket;
        String sessionKey, userId, networkType = "";

        Session(Socket socket) {
            this.socket = socket;
        }

        void send(byte command, byte type, byte[] tlv, String... strings) {
            byte[] bytes = new Frame(command, type, Arrays.asList(strings), (byte) 0x63, tlv).toBytes();
            try {
                OutputStream out = socket.getOutputStream();
                synchronized (this) {
                    out.write(bytes);
                    out.flush();
                }
            } catch (IOException ignored) {
                // the reader thread notices the broken connection and cleans up
            }
        }

        void reply(Frame req, String... strings) {
            send(req.command, RESPONSE, null, strings);
        }

        void error(Frame req, String code, String message) {
            send(req.command, ERROR, null, code, message, "");
        }

        @Override
        public void run() {
            try (Socket s = socket) {
                Frame f;
                while ((f = Frame.read(s.getInputStream())) != null) {
                    synchronized (LsmpStandInServer.this) {
                        handle(f);
                    }
                }
            } catch (IOException ignored) {
                // connection dropped
            } finally {
                synchronized (LsmpStandInServer.this) {
                    goOffline();
                    sessions.remove(this);
                }
            }
        }

        private void handle(Frame f) {
            if (f.command == 1) {
                networkType = f.get(5);
                sessionKey = token();
                String provision = "<provisionList><provision><key>keepAliveInterval</key><value>"
                        + keepAliveSeconds + "</value></provision></provisionList>";
                // provision XML, server id, server version, session key, keep-alive, auth error code
                send(f.command, RESPONSE, null, provision, "lsmp-stand-in", f.get(10), sessionKey,
                        String.valueOf(keepAliveSeconds), "");
                return;
            }
            if (sessionKey == null || !sessionKey.equals(f.get(0))) {
                error(f, E_SESSION_KEY, "unknown session key");
                return;
            }
            if (f.command == 2 || f.command == 5) {
                String id = f.get(1);
                String password = users.get(id);
                if (password == null || !md5Hex(sessionKey + md5Hex(password)).equals(f.get(2))) {
                    error(f, E_AUTH, "invalid user id or password");
                    return;
                }
                Session old = online.put(id, this);
                if (old != null && old != this) {
                    old.send((byte) -79, EVENT, null, old.sessionKey, "loggedInWithOtherDevice");
                }
                userId = id;
                String authKey = token();
                if (f.command == 5) {
                    reply(f, sessionKey, id, authKey);
                } else {
                    reply(f, sessionKey, id, authKey, sessionKey, id, id, "", "", "", "online", "", "",
                            String.valueOf(System.currentTimeMillis()), "");
                }
                return;
            }
            if (f.command == -15) {
                reply(f, sessionKey);
                return;
            }
            if (f.command == 4) {
                reply(f, sessionKey);
                goOffline();
                return;
            }
            if (userId == null) {
                error(f, E_NOT_AUTHED, "not authenticated");
                return;
            }
            switch (f.command) {
                case 49: invite(f); break;
                case 50: reject(f); break;
                case 51: accept(f); break;
                case 52: members(f); break;
                case 53: leave(f, "1"); break;
                case 54: cancel(f); break;
                case -12: relay(f); break;
                default: error(f, E_UNSUPPORTED, "unsupported command " + f.command);
            }
        }

        private Room room(Frame f) {
            Room r = rooms.get(f.get(1));
            if (r == null) error(f, E_NO_CHAT, "no such chat " + f.get(1));
            return r;
        }

        private void event(String to, byte command, byte[] tlv, String... strings) {
            Session s = online.get(to);
            if (s != null) s.send(command, EVENT, tlv, strings);
        }

        // 49 [sk, chatType, userIdList, Y/N, groupId]
        private void invite(Frame f) {
            Room r = new Room("chat-" + (++chatCounter), f.get(1), userId);
            r.members.add(userId);
            for (String id : f.get(2).split(",")) {
                if (!id.trim().isEmpty() && !id.trim().equals(userId)) r.invited.add(id.trim());
            }
            rooms.put(r.id, r);
            reply(f, sessionKey, r.id, r.mediaType);
            for (String id : r.invited) event(id, (byte) -127, null, "", r.id, r.mediaType, userId, "", "", "");
        }

        // 51 [sk, chatId, chatType]
        private void accept(Frame f) {
            Room r = room(f);
            if (r == null) return;
            if (!r.invited.remove(userId) && !r.members.contains(userId) && !r.mediaType.endsWith("_one2many")) {
                error(f, E_NOT_INVITED, "not invited to " + r.id);
                return;
            }
            r.members.add(userId);
            reply(f, sessionKey, r.id);
            String address = socket.getInetAddress().getHostAddress();
            for (String id : r.members) {
                if (!id.equals(userId)) {
                    event(id, (byte) -125, null, "", r.id, userId, "", "", "", address, address,
                            String.valueOf(socket.getPort()), "", networkType);
                }
            }
        }

        // 50 [sk, chatId, reason, chatType]
        private void reject(Frame f) {
            Room r = room(f);
            if (r == null) return;
            if (!r.invited.remove(userId)) {
                error(f, E_NOT_INVITED, "not invited to " + r.id);
                return;
            }
            reply(f, sessionKey, r.id);
            for (String id : r.members) event(id, (byte) -124, null, "", r.id, userId, "", "", "", f.get(2));
            dropIfDone(r);
        }

        // 53 [sk, chatId, chatType]
        private void leave(Frame f, String reason) {
            Room r = room(f);
            if (r == null) return;
            if (!r.members.remove(userId)) {
                error(f, E_NOT_INVITED, "not a member of " + r.id);
                return;
            }
            reply(f, sessionKey, r.id);
            for (String id : r.members) event(id, (byte) -121, null, "", r.id, userId, "", "", "", reason);
            dropIfDone(r);
        }

        // 54 [sk, chatId, chatType]
        private void cancel(Frame f) {
            Room r = room(f);
            if (r == null) return;
            if (!r.members.contains(userId)) {
                error(f, E_NOT_INVITED, "not a member of " + r.id);
                return;
            }
            reply(f, sessionKey, r.id);
            for (String id : r.invited) event(id, (byte) -123, null, "", r.id, userId, "", "", "", r.mediaType);
            r.invited.clear();
            dropIfDone(r);
        }

        // 52 [sk, chatId, chatType]
        private void members(Frame f) {
            Room r = room(f);
            if (r != null) reply(f, sessionKey, String.join(",", r.members));
        }

        // -12 [sk, targetUserId, value] + TLV: to the target, or with no target to every other member
        private void relay(Frame f) {
            Set<String> peers = new LinkedHashSet<>();
            for (Room r : rooms.values()) {
                if (r.members.contains(userId)) peers.addAll(r.members);
            }
            peers.remove(userId);
            String target = f.get(1);
            if (!target.isEmpty()) peers.retainAll(Arrays.asList(target));
            peers.retainAll(online.keySet());
            if (peers.isEmpty()) {
                error(f, E_NO_PEER, "no room member to receive the message");
                return;
            }
            reply(f, sessionKey, f.get(2));
            for (String id : peers) event(id, (byte) -11, f.tlv, "", userId, f.get(2));
        }

        private void dropIfDone(Room r) {
            if (r.members.isEmpty()) rooms.remove(r.id);
        }

        /** Leaves every room as offline (reason 2) and drops the user from the online list. */
        private void goOffline() {
            if (userId == null) return;
            for (Room r : new ArrayList<>(rooms.values())) {
                r.invited.remove(userId);
                if (r.members.remove(userId)) {
                    for (String id : r.members) {
                        event(id, (byte) -121, null, "", r.id, userId, "", "", "", "2");
                    }
                }
                dropIfDone(r);
            }
            if (online.get(userId) == this) online.remove(userId);
            userId = null;
        }
    }
}
