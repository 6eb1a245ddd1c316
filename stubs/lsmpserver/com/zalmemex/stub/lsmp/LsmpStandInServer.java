/*
 * STAND-IN: a small local replacement for the maker's LSMP messaging server, which cannot be had
 * here. It speaks the LSMP framing that lookietalkie's LSMPClient uses (8-byte big-endian header:
 * command, type 1/2/3/0x99, flag 0x10 = user TLV, reserved, int32 body length; body of
 * NUL-terminated UTF-8 strings, optional user TLV with a trailing offset) over plain TCP on
 * 127.0.0.1. It serves connect (provision XML + session key), auth/authOnly against its own user
 * list, expireAuthKey, keep-alive, chat rooms (invite, invite-add, accept, reject, leave, cancel,
 * ring, enter, member and room lists), chat messages with their received/read acknowledgements,
 * custom-message relay between the members of a room, contact groups and contacts, user search,
 * presence, push token, user properties and profiles, notification messages, client-to-server
 * custom messages, custom string data, and disconnect. State is kept per user and per room, and
 * everything it sends is computed from what clients sent and its user list. Lists are JSON arrays.
 *
 * It also runs the HTTP file server that LSMPClient's uploadFile/downloadFile/deleteFile reach at
 * the provisioned uploadFileServerUrl (POST ?cmd=uploadFile|downloadFile|deleteFile&sessionId=
 * &userId=&...&additionalInfo1=; replies are query strings, errors are HTTP 412 with errorCode).
 * An upload answers additionalInfo1=<file id>; download and delete name that id in additionalInfo1.
 *
 * Start: java -cp <classes> com.zalmemex.stub.lsmp.LsmpStandInServer [port] [users-file]
 *   port: argument 1, else system property lsmp.port, else 7710 (0 = any free port)
 *   users: argument 2, else system property lsmp.users, else stubs/lsmpserver/lsmp-users.properties
 *          (java.util.Properties: userId=password)
 *   files: kept in a temporary folder while the server runs; the HTTP port is any free one
 */
package com.zalmemex.stub.lsmp;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import java.util.TreeSet;

public final class LsmpStandInServer implements Closeable {

    public static final byte REQUEST = 1, RESPONSE = 2, EVENT = 3, ERROR = (byte) 0x99;
    public static final String E_AUTH = "E10002", E_NOT_AUTHED = "E10003", E_SESSION_KEY = "E10004",
            E_NO_CHAT = "E20002", E_NOT_INVITED = "E20003", E_NO_PEER = "E30001", E_NOT_FOUND = "E40404",
            E_UNSUPPORTED = "E90404";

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
        final Map<String, Message> messages = new HashMap<>();
        int seq;

        Room(String id, String mediaType, String inviter) {
            this.id = id;
            this.mediaType = mediaType;
            this.inviter = inviter;
        }
    }

    /** A chat message and the members that have not yet acknowledged receiving and reading it. */
    private static final class Message {
        final String sender;
        final Set<String> unreceived = new LinkedHashSet<>(), unread = new LinkedHashSet<>();

        Message(String sender) {
            this.sender = sender;
        }
    }

    private static final class Contact {
        String nickName = "";
        final Set<String> groups = new LinkedHashSet<>();
    }

    /** What the server keeps for one user across sessions. */
    private static final class User {
        String name = "", presence = "offline", pushToken = "", profile = "", properties = "";
        final Map<String, String> groups = new LinkedHashMap<>(); // group id -> name
        final Map<String, Contact> contacts = new LinkedHashMap<>();
        final Map<String, Frame> notifications = new LinkedHashMap<>(); // not yet acknowledged, by id
        final Map<String, String> data = new HashMap<>(); // custom string data
    }

    private final int requestedPort;
    private final Map<String, String> users;
    private final int keepAliveSeconds;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> online = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, User> accounts = new HashMap<>();
    private final Map<String, String> fileOwners = new HashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private ServerSocket serverSocket;
    private HttpServer fileServer;
    private File fileFolder;
    private int chatCounter, idCounter;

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
        fileFolder = Files.createTempDirectory("lsmp-files").toFile();
        fileServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16);
        fileServer.createContext("/", this::serveFile);
        fileServer.start();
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
        fileServer.stop(0);
        for (File f : fileFolder.listFiles()) f.delete();
        fileFolder.delete();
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

    /** A JSON object of string fields: json("key1", value1, "key2", value2, ...). */
    static String json(String... fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            sb.append(i == 0 ? "{" : i % 2 == 0 ? "," : ":").append('"')
                    .append(fields[i].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return sb.append('}').toString();
    }

    private User account(String id) {
        return users.containsKey(id) ? accounts.computeIfAbsent(id, k -> new User()) : null;
    }

    private String token() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private String fileServerUrl() {
        return "http://127.0.0.1:" + fileServer.getAddress().getPort() + "/file";
    }

    /** The HTTP file server: the caller must be logged in with the sessionId it names. */
    private void serveFile(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String p : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = p.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String cmd = q.get("cmd"), id = q.getOrDefault("additionalInfo1", "");
        byte[] body = "uploadFile".equals(cmd) ? ex.getRequestBody().readAllBytes() : new byte[0];
        String error = null;
        byte[] out = null;
        synchronized (this) {
            Session s = online.get(q.get("userId"));
            File file = new File(fileFolder, id);
            if (s == null || !s.sessionKey.equals(q.get("sessionId"))) {
                error = E_SESSION_KEY + "&errorMessage=unknown session";
            } else if ("uploadFile".equals(cmd)) {
                // multipart/form-data: one part, its header ends with a blank line
                String text = new String(body, StandardCharsets.ISO_8859_1);
                String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
                int start = text.indexOf("\r\n\r\n") + 4, end = text.lastIndexOf("\r\n--" + boundary + "--");
                if (start < 4 || end < start) {
                    error = E_UNSUPPORTED + "&errorMessage=not one multipart file";
                } else {
                    id = "file-" + (++idCounter);
                    Files.write(new File(fileFolder, id).toPath(), Arrays.copyOfRange(body, start, end));
                    fileOwners.put(id, s.userId);
                    out = ("additionalInfo1=" + id + "&additionalInfo2=" + (end - start)).getBytes(UTF_8);
                }
            } else if (!fileOwners.containsKey(id)) {
                error = E_NOT_FOUND + "&errorMessage=no file " + id;
            } else if ("downloadFile".equals(cmd)) {
                out = Files.readAllBytes(file.toPath());
            } else if ("deleteFile".equals(cmd) && fileOwners.get(id).equals(s.userId)) {
                file.delete();
                fileOwners.remove(id);
                out = new byte[0];
            } else {
                error = E_UNSUPPORTED + "&errorMessage=cannot " + cmd + " " + id;
            }
        }
        if (error != null) out = ("errorCode=" + error).getBytes(UTF_8);
        ex.sendResponseHeaders(error != null ? 412 : 200, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private final class Session implements Runnable {
        final Socket socket;
        String sessionKey, userId, authKey, networkType = "", userName = "";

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
                userName = f.get(11);
                sessionKey = token();
                String provision = "<provisionList><provision><key>keepAliveInterval</key><value>"
                        + keepAliveSeconds + "</value></provision><provision><key>uploadFileServerUrl</key><value>"
                        + fileServerUrl() + "</value></provision></provisionList>";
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
                authKey = token();
                User u = me();
                if (!userName.isEmpty()) u.name = userName;
                u.presence = "online";
                if (f.command == 5) {
                    reply(f, sessionKey, id, authKey);
                } else {
                    // userId, authKey, sessionId, userName, nickName, phone, profileImage, statusMessage,
                    // presence, fileServerHost, fileServerPort, serverTime, expireTime
                    reply(f, sessionKey, id, authKey, sessionKey, u.name, u.name, "", "", "", u.presence,
                            "127.0.0.1", String.valueOf(fileServer.getAddress().getPort()),
                            String.valueOf(System.currentTimeMillis()), "");
                }
                // notifications not yet acknowledged are delivered again at each login
                for (Frame n : u.notifications.values()) send((byte) -111, EVENT, n.tlv, "", n.get(1));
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
                case 3: expireAuthKey(f); break;
                case 17: groups(f); break;
                case 18: addGroup(f); break;
                case 19: case 20: group(f); break;
                case 21: contacts(f); break;
                case 22: addContact(f); break;
                case 23: case 24: contact(f); break;
                case 25: search(f); break;
                case 32: me().pushToken = f.get(1); reply(f, sessionKey); break;
                case 33: case 34: ack(f); break;
                case 49: invite(f); break;
                case 50: reject(f); break;
                case 51: accept(f); break;
                case 52: members(f); break;
                case 53: leave(f, "1"); break;
                case 54: cancel(f); break;
                case 55: chatMessage(f); break;
                case 56: ring(f); break;
                case 64: inviteAdd(f); break;
                case 65: enter(f); break;
                case 69: properties(f); break;
                case 70: profiles(f); break;
                case 71: updateProfile(f); break;
                case 81: notification(f); break;
                case 82: ackNotification(f); break;
                case 97: roomList(f); break;
                case 98: customData(f); break;
                case -95: presence(f); break;
                // client-to-server custom message [sk, toId, type] + TLV: answered with an id, the type, the TLV
                case -14: send(f.command, RESPONSE, f.tlv, sessionKey, "c2s-" + (++idCounter), f.get(2)); break;
                case -12: relay(f); break;
                default: error(f, E_UNSUPPORTED, "unsupported command " + f.command);
            }
        }

        // 3 [sk]: the auth key given at login is expired once
        private void expireAuthKey(Frame f) {
            if (authKey == null) {
                error(f, E_NOT_AUTHED, "no auth key to expire");
                return;
            }
            authKey = null;
            reply(f, sessionKey);
        }

        private User me() {
            return account(userId);
        }

        private Room room(Frame f) {
            Room r = rooms.get(f.get(1));
            if (r == null) error(f, E_NO_CHAT, "no such chat " + f.get(1));
            return r;
        }

        /** The room named by field i, if this user is a member of it; else sends an error and returns null. */
        private Room member(Frame f, int i) {
            Room r = rooms.get(f.get(i));
            if (r != null && r.members.contains(userId)) return r;
            error(f, E_NO_CHAT, "not a member of chat " + f.get(i));
            return null;
        }

        /** The account named by field 1; only its own user may change it. Else sends an error and returns null. */
        private User owned(Frame f, boolean change) {
            User u = account(f.get(1));
            if (u == null) error(f, E_NOT_FOUND, "no such user " + f.get(1));
            else if (change && !f.get(1).equals(userId)) error(f, E_AUTH, "not your own account");
            else return u;
            return null;
        }

        private void toContacts(byte command, byte[] tlv, String... strings) {
            for (String id : me().contacts.keySet()) event(id, command, tlv, strings);
        }

        private void event(String to, byte command, byte[] tlv, String... strings) {
            Session s = online.get(to);
            if (s != null) s.send(command, EVENT, tlv, strings);
        }

        // 49 [sk, chatType, userIdList, Y/N, groupId]
        private void invite(Frame f) {
            Room r = new Room("chat-" + (++chatCounter), f.get(1), userId);
            r.members.add(userId);
            rooms.put(r.id, r);
            reply(f, sessionKey, r.id, r.mediaType);
            invite(r, f.get(2));
        }

        private void invite(Room r, String userIdList) {
            for (String id : userIdList.split(",")) {
                id = id.trim();
                if (!id.isEmpty() && !r.members.contains(id) && r.invited.add(id)) {
                    event(id, (byte) -127, null, "", r.id, r.mediaType, userId, "", "", "");
                }
            }
        }

        // 64 [sk, chatId, userIdList, chatType] (TCAClient.inviteAdd passes mediaId, toIds)
        private void inviteAdd(Frame f) {
            Room r = member(f, 1);
            if (r == null) return;
            reply(f, sessionKey, r.id);
            invite(r, f.get(2));
        }

        // 65 [sk, chatId, password]: joins an existing room
        private void enter(Frame f) {
            Room r = room(f);
            if (r == null) return;
            r.invited.remove(userId);
            r.members.add(userId);
            reply(f, sessionKey, r.id);
        }

        // 56 [sk, chatId, toUserId, chatType] (TCAClient.ring passes mediaId, toId)
        private void ring(Frame f) {
            Room r = member(f, 1);
            if (r == null) return;
            if (!online.containsKey(f.get(2))) {
                error(f, E_NO_PEER, f.get(2) + " is not online");
                return;
            }
            reply(f, sessionKey, r.id);
            event(f.get(2), (byte) -126, null, "", r.id, userId, "", "", "");
        }

        // 97 [sk]: the rooms this user is in or invited to
        private void roomList(Frame f) {
            List<String> list = new ArrayList<>();
            for (Room r : rooms.values()) {
                if (r.members.contains(userId) || r.invited.contains(userId)) {
                    list.add(json("chatId", r.id, "mediaType", r.mediaType, "inviter", r.inviter,
                            "members", String.join(",", r.members)));
                }
            }
            reply(f, sessionKey, "[" + String.join(",", list) + "]");
        }

        // 55 [sk, title, messageType, message, fileName, toAll, length, chatId, fileKey]: -122 to the other members
        private void chatMessage(Frame f) {
            Room r = member(f, 7);
            if (r == null) return;
            String messageId = r.id + "-" + (++r.seq), time = String.valueOf(System.currentTimeMillis());
            Message m = new Message(userId);
            for (String id : r.members) {
                if (!id.equals(userId)) {
                    m.unreceived.add(id);
                    m.unread.add(id);
                }
            }
            r.messages.put(messageId, m);
            String fileInfo = f.get(8).isEmpty() ? "" : String.join(",", f.get(8), f.get(4), f.get(6));
            reply(f, sessionKey, r.id, messageId, time, String.valueOf(m.unread.size()), String.valueOf(r.seq));
            // chatId, senderId, additional info 1-3 (the title first), type, messageId, content, time, file, seq
            for (String id : m.unread) {
                event(id, (byte) -122, f.tlv, "", r.id, userId, f.get(1), "", "", f.get(2), messageId, f.get(3),
                        time, fileInfo, String.valueOf(r.seq));
            }
        }

        // 33 received / 34 read [sk, chatId, messageId] (TCAClient passes mediaId, sessionId):
        // -112 / -109 to the message's sender, once per member
        private void ack(Frame f) {
            Room r = member(f, 1);
            if (r == null) return;
            Message m = r.messages.get(f.get(2));
            if (m == null) {
                error(f, E_NOT_FOUND, "no message " + f.get(2) + " in " + r.id);
                return;
            }
            reply(f, sessionKey);
            if ((f.command == 33 ? m.unreceived : m.unread).remove(userId)) {
                event(m.sender, f.command == 33 ? (byte) -112 : (byte) -109, null, "", r.id, userId, f.get(2));
            }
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

        // 17 [sk]
        private void groups(Frame f) {
            List<String> list = new ArrayList<>();
            for (Map.Entry<String, String> g : me().groups.entrySet()) {
                list.add(json("groupId", g.getKey(), "groupName", g.getValue()));
            }
            reply(f, sessionKey, "[" + String.join(",", list) + "]");
        }

        // 18 [sk, groupName]
        private void addGroup(Frame f) {
            String id = "group-" + (++idCounter);
            me().groups.put(id, f.get(1));
            reply(f, sessionKey, id);
        }

        // 19 [sk, groupId, groupName], 20 [sk, groupId]
        private void group(Frame f) {
            User u = me();
            if (!u.groups.containsKey(f.get(1))) {
                error(f, E_NOT_FOUND, "no group " + f.get(1));
                return;
            }
            if (f.command == 19) {
                u.groups.put(f.get(1), f.get(2));
            } else {
                u.groups.remove(f.get(1));
                for (Contact c : u.contacts.values()) c.groups.remove(f.get(1));
            }
            reply(f, sessionKey);
        }

        // 21 [sk]: the contacts, and the ids among them that are no user of this server
        private void contacts(Frame f) {
            List<String> list = new ArrayList<>(), missing = new ArrayList<>();
            for (Map.Entry<String, Contact> c : me().contacts.entrySet()) {
                list.add(json("userId", c.getKey(), "nickName", c.getValue().nickName,
                        "groupIds", String.join(",", c.getValue().groups)));
                if (!users.containsKey(c.getKey())) missing.add(c.getKey());
            }
            reply(f, sessionKey, "[" + String.join(",", list) + "]", String.join(",", missing));
        }

        // 22 [sk, buddyId, nickName, groupId] (as TCAClient.addContact passes them)
        private void addContact(Frame f) {
            User u = me();
            if (!f.get(3).isEmpty() && !u.groups.containsKey(f.get(3))) {
                error(f, E_NOT_FOUND, "no group " + f.get(3));
                return;
            }
            Contact c = u.contacts.computeIfAbsent(f.get(1), k -> new Contact());
            c.nickName = f.get(2);
            if (!f.get(3).isEmpty()) c.groups.add(f.get(3));
            reply(f, sessionKey);
        }

        // 23 [sk, buddyId, nickName, addToGroup|delFromGroup|updateAlias, groupId], 24 [sk, buddyId]
        private void contact(Frame f) {
            User u = me();
            Contact c = u.contacts.get(f.get(1));
            String change = f.get(3), group = f.get(4);
            if (c == null) {
                error(f, E_NOT_FOUND, "no contact " + f.get(1));
                return;
            }
            if (f.command == 24) {
                u.contacts.remove(f.get(1));
            } else if ("updateAlias".equals(change)) {
                c.nickName = f.get(2);
            } else if (!u.groups.containsKey(group) || !change.endsWith("Group")) {
                error(f, E_NOT_FOUND, "no group " + group + " to " + change);
                return;
            } else if ("addToGroup".equals(change)) {
                c.groups.add(group);
            } else {
                c.groups.remove(group);
            }
            reply(f, sessionKey);
        }

        // 25 [sk, all|userId|userName, value]
        private void search(Frame f) {
            List<String> hits = new ArrayList<>();
            for (String id : new TreeSet<>(users.keySet())) {
                User u = account(id);
                boolean byId = id.contains(f.get(2)), byName = u.name.contains(f.get(2));
                if ("userId".equals(f.get(1)) ? byId : "userName".equals(f.get(1)) ? byName : byId || byName) {
                    hits.add(json("userId", id, "userName", u.name, "presence", u.presence));
                }
            }
            reply(f, sessionKey, "[" + String.join(",", hits) + "]");
        }

        // -95 [sk, presence]: -94 to the user's contacts
        private void presence(Frame f) {
            me().presence = f.get(1);
            reply(f, sessionKey);
            toContacts((byte) -94, null, "", userId, f.get(1));
        }

        // 69 [sk, userId, properties, password]: sets the user's own properties unless empty; answers them
        private void properties(Frame f) {
            User u = owned(f, !f.get(2).isEmpty());
            if (u == null) return;
            if (!f.get(2).isEmpty()) u.properties = f.get(2);
            reply(f, sessionKey, u.properties);
        }

        // 70 [sk, userIds]
        private void profiles(Frame f) {
            List<String> list = new ArrayList<>();
            for (String id : f.get(1).split(",")) {
                User u = account(id.trim());
                if (u != null) list.add(json("userId", id.trim(), "profile", u.profile));
            }
            reply(f, sessionKey, "[" + String.join(",", list) + "]");
        }

        // 71 [sk, profile] + TLV (TCAClient.updateUserProfile passes the profile): 112 to the user's contacts
        private void updateProfile(Frame f) {
            me().profile = f.get(1);
            reply(f, sessionKey);
            toContacts((byte) 112, f.tlv, "", userId);
        }

        // 81 [sk, value, type, targetUserId, messageId]: -111 to the target, kept until it acknowledges
        private void notification(Frame f) {
            User to = account(f.get(3));
            if (to == null) {
                error(f, E_NOT_FOUND, "no such user " + f.get(3));
                return;
            }
            String id = f.get(4).isEmpty() ? "notification-" + (++idCounter) : f.get(4);
            to.notifications.put(id, f);
            reply(f, sessionKey, id);
            event(f.get(3), (byte) -111, f.tlv, "", f.get(1));
        }

        // 82 [sk, messageId]
        private void ackNotification(Frame f) {
            if (me().notifications.remove(f.get(1)) == null) {
                error(f, E_NOT_FOUND, "no notification " + f.get(1));
                return;
            }
            reply(f, sessionKey);
        }

        // 98 [sk, userId, key, value]: sets the user's own value unless empty; answers key, value sent, value kept
        private void customData(Frame f) {
            User u = owned(f, !f.get(3).isEmpty());
            if (u == null) return;
            if (!f.get(3).isEmpty()) u.data.put(f.get(2), f.get(3));
            reply(f, sessionKey, f.get(2), f.get(3), u.data.getOrDefault(f.get(2), ""));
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
            if (online.get(userId) == this) {
                online.remove(userId);
                me().presence = "offline";
            }
            userId = null;
        }
    }
}
