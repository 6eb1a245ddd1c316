/*
 * Stand-in for the maker's PTT server (HTTP gateway + RTSP PTT server), written for local runs
 * and tests only; it is not the maker's code. One PTT channel: who joined it, who holds the
 * floor, the 1:1 group calls between its members; every RTCP APP message a member sends is
 * answered here from that state (layouts as the client's BaseMediaHandler / PlayerRtcpMessage-
 * Handler build and parse them).
 */
package com.zalmemex.stub.ptt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class PttChannel {

    private static final AtomicInteger JOIN_SESSIONS = new AtomicInteger(1000);
    private static final AtomicInteger GROUP_SESSIONS = new AtomicInteger(5000);
    private static final AtomicInteger LOCK_IDS = new AtomicInteger(1);
    /** Body budget of one 0xE1 / 0xA1 page (the client parses frames of at most 2386 bytes). */
    private static final int MEMBER_PAGE_BYTES = 1200;

    static final class Member {
        final RtspConnection conn;
        final String userId;
        final String userName;
        final int joinSessionId;
        String location = "";
        String appInfo = "";
        long lastAck;

        Member(RtspConnection conn, String userId, String userName, int joinSessionId) {
            this.conn = conn;
            this.userId = userId;
            this.userName = userName;
            this.joinSessionId = joinSessionId;
        }
    }

    /** The floor of the channel or of a group call. */
    static final class Floor {
        Member holder;
        String sdp;
        String location;
        String lockedTime;
        int lockType;
        String lockId;
        int initialLockTimeOut;
        int startTs;
        boolean startTsSet;
        ScheduledFuture<?> totTimer;
    }

    static final class GroupCall {
        final int gsid;
        final Member caller;
        String calleeId = "";
        String groupType = "";
        /** 0 created, 1 inviting, 2 accepted (waiting for the caller's ACK), 3 connected. */
        int state;
        Floor floor;

        GroupCall(int gsid, Member caller) {
            this.gsid = gsid;
            this.caller = caller;
        }
    }

    final StandInData.Channel def;
    private final PttStandInServer server;
    /** Connections in PLAY on this channel, joined or not. */
    private final Set<RtspConnection> connections = new LinkedHashSet<>();
    /** Joined members, by connection. */
    private final Map<RtspConnection, Member> members = new LinkedHashMap<>();
    private final Map<Integer, GroupCall> calls = new LinkedHashMap<>();
    private Floor floor;

    PttChannel(PttStandInServer server, StandInData.Channel def) {
        this.server = server;
        this.def = def;
    }

    synchronized boolean isFull() {
        return def.maxUsers > 0 && members.size() >= def.maxUsers;
    }

    /** Full for this joiner: its own earlier join (same connection or same user) does not count. */
    private boolean fullFor(RtspConnection c, String userId) {
        int others = 0;
        for (Member m : members.values()) {
            if (m.conn != c && !m.userId.equals(userId)) others++;
        }
        return def.maxUsers > 0 && others >= def.maxUsers;
    }

    /** The channel's SDP: one audio track in the channel's send rate (speex, as PTTPlayer sends). */
    String sdp() {
        return "v=0\r\n"
                + "o=- " + (def.id.hashCode() & 0x7fffffff) + " 1 IN IP4 127.0.0.1\r\n"
                + "s=" + def.name + "\r\n"
                + "t=0 0\r\n"
                + "a=range:npt=now-\r\n"
                + "m=audio 0 RTP/AVP 97\r\n"
                + "a=rtpmap:97 speex/" + def.sampleRate() + "\r\n"
                + "a=control:trackID=1\r\n";
    }

    synchronized void playing(RtspConnection c) {
        connections.add(c);
    }

    synchronized void disconnected(RtspConnection c) {
        connections.remove(c);
        Member m = members.get(c);
        if (m != null) {
            Util.log("[%s] %s dropped its connection", def.id, m.userId);
            leave(m, false);
        }
    }

    /** Sends KEEP_ALIVE to every playing connection and drops joined members gone silent. */
    synchronized void keepAlive(long idleLimitMillis) {
        for (RtspConnection c : new ArrayList<>(connections)) {
            Member m = members.get(c);
            if (m != null && c.idleMillis() > idleLimitMillis) {
                Util.log("[%s] %s silent for %d ms, closing", def.id, m.userId, c.idleMillis());
                c.close();
                continue;
            }
            c.sendApp(App.KEEP_ALIVE, new App.Writer().str(m == null ? "" : m.userId).str(m == null ? "" : m.userName).done());
        }
    }

    synchronized void onApp(RtspConnection c, int type, byte[] body, byte[] raw) {
        try {
            dispatch(c, type, body, raw);
        } catch (RuntimeException e) {
            Util.log("[%s] conn %d: bad %s: %s", def.id, c.id, App.name(type), e);
        }
    }

    private void dispatch(RtspConnection c, int type, byte[] body, byte[] raw) {
        App.Reader r = new App.Reader(body);
        Member me = members.get(c);
        switch (type) {
            case App.JOIN:
                join(c, r.str(), r.str(), null);
                return;
            case App.JOIN2: {
                String id = r.str();
                String name = r.str();
                join(c, id, name, r.str());
                return;
            }
            default:
                break;
        }
        if (App.isCustom(type)) {
            custom(c, me, type, body, raw);
            return;
        }
        if (me == null) {
            Util.log("[%s] conn %d: %s before JOIN, dropped", def.id, c.id, App.name(type));
            return;
        }
        switch (type) {
            case App.LEAVE:
            case App.LEAVE2: {
                String id = r.str();
                r.str();
                int jsid = r.i32(0);
                if (!id.equals(me.userId) || jsid != me.joinSessionId) {
                    Util.log("[%s] LEAVE for %s/%d on %s/%d's connection", def.id, id, jsid, me.userId, me.joinSessionId);
                }
                leave(me, true);
                return;
            }
            case App.KEEP_ALIVE_ACK:
                r.str();
                r.str();
                me.location = r.str();
                me.lastAck = System.currentTimeMillis();
                return;
            case App.LOCK:
            case App.EMERGENCY_LOCK:
                lock(me, type, r);
                return;
            case App.UNLOCK:
                unlock(me);
                return;
            case App.AUDIO:
            case App.AUDIO_MULTI:
            case App.VIDEO:
                if (floor != null && floor.holder == me) {
                    if (!floor.startTsSet && type != App.VIDEO) {
                        floor.startTs = r.i32(0);
                        floor.startTsSet = true;
                    }
                    toOthers(me, raw);
                }
                return;
            case App.REQUEST_LOCK_INFO:
                if (floor != null) {
                    me.conn.sendApp(App.RESPONSE_LOCK_INFO, new App.Writer().str(floor.holder.userId)
                            .str(floor.holder.userName).str(floor.sdp).i32(floor.startTs).str(floor.lockId).done());
                }
                return;
            case App.TEXT_ALL:
                Util.log("[%s] text from %s", def.id, me.userId);
                toOthers(me, raw);
                return;
            case App.TEXT: {
                Member to = member(r.str());
                if (to != null) to.conn.sendRtcp(raw);
                return;
            }
            case App.CAMERA_CHANGED:
            case App.LATENCY:
                toOthers(me, raw);
                return;
            default:
                group(me, type, r, raw);
        }
    }

    // ---------------------------------------------------------------- join / leave

    private void join(RtspConnection c, String userId, String userName, String token) {
        String reject = null;
        if (userId.isEmpty()) {
            reject = "empty user id";
        } else if (!def.allows(userId)) {
            reject = "not a member of the channel";
        } else if (c.otpUser != null && !c.otpUser.equals(userId)) {
            reject = "OTP issued to " + c.otpUser;
        } else if (token != null && !token.isEmpty() && !server.auth().tokenValidFor(token, userId)) {
            reject = "unknown token";
        } else if (fullFor(c, userId)) {
            reject = "channel full";
        }
        if (reject != null) {
            Util.log("[%s] JOIN of %s refused: %s", def.id, userId, reject);
            c.sendApp(App.LEAVED_BY_FORCE, new App.Writer().i32(1).str(userId).done());
            return;
        }
        Member old = members.get(c);
        if (old != null) {
            // the same connection joins again: its own member goes first
            leave(old, false);
        }
        for (Member other : new ArrayList<>(members.values())) {
            if (other.userId.equals(userId)) {
                // the same user on another connection: that one is logged out
                Util.log("[%s] %s joined twice: duplicated login on conn %d", def.id, userId, other.conn.id);
                other.conn.sendApp(App.DUPLICATED_LOGIN, new App.Writer().str(other.userId).str(other.userName).done());
                removeMember(other);
                other.conn.closeAfterFlush();
            }
        }
        Member m = new Member(c, userId, userName, JOIN_SESSIONS.incrementAndGet());
        m.location = c.location;
        m.appInfo = c.appInfo;
        members.put(c, m);
        Util.log("[%s] JOINED %s (%s), %d member(s)", def.id, userId, userName, members.size());
        byte[] joined = new App.Writer().str(userId).str(userName).i32(members.size()).i32(m.joinSessionId).done();
        for (Member x : members.values()) x.conn.sendApp(App.JOINED, joined);
    }

    private void leave(Member m, boolean tellLeaver) {
        if (!members.containsKey(m.conn)) return;
        removeMember(m);
        Util.log("[%s] LEAVED %s, %d member(s)", def.id, m.userId, members.size());
        byte[] leaved = new App.Writer().str(m.userId).str(m.userName).i32(members.size()).i32(m.joinSessionId).done();
        for (Member x : members.values()) x.conn.sendApp(App.LEAVED, leaved);
        if (tellLeaver) m.conn.sendApp(App.LEAVED, leaved);
    }

    /** Takes a member out with what it held: the floor, its group calls. */
    private void removeMember(Member m) {
        members.remove(m.conn);
        if (floor != null && floor.holder == m) {
            releaseFloor();
        }
        boolean callEnded = false;
        for (GroupCall g : new ArrayList<>(calls.values())) {
            if (g.caller == m || g.calleeId.equals(m.userId)) {
                callEnded |= g.state == 3;
                endCall(g, m);
            }
        }
        if (callEnded) memberStatusChanged();
    }

    private Member member(String userId) {
        for (Member m : members.values()) {
            if (m.userId.equals(userId)) return m;
        }
        return null;
    }

    private void toOthers(Member from, byte[] raw) {
        for (Member x : members.values()) {
            if (x != from) x.conn.sendRtcp(raw);
        }
    }

    // ---------------------------------------------------------------- floor

    private void lock(Member me, int type, App.Reader r) {
        r.str();
        r.str();
        String sdp = r.str();
        String location = r.str();
        r.str();                                   // lock password
        r.i32(0);                                  // channelCount (group session)
        int tot = type == App.LOCK ? r.i32(0) : 0;
        int initialLockTimeOut = r.i32(0);
        if (floor != null && floor.holder != me) {
            Util.log("[%s] %s asked for the floor held by %s: FAILED_LOCK", def.id, me.userId, floor.holder.userId);
            me.conn.sendApp(App.FAILED_LOCK, new App.Writer().str(floor.holder.userId)
                    .str(floor.holder.userName).i32(floor.holder.joinSessionId).done());
            return;
        }
        if (floor != null) {
            // the holder asks again: it is told again, the others already know
            me.conn.sendApp(App.LOCKED, locked(floor));
            return;
        }
        Floor f = new Floor();
        f.holder = me;
        f.sdp = sdp;
        f.location = location;
        f.lockedTime = Util.lockedTime(System.currentTimeMillis());
        f.lockType = type == App.EMERGENCY_LOCK ? 1 : 0;
        f.lockId = String.valueOf(LOCK_IDS.getAndIncrement());
        f.initialLockTimeOut = initialLockTimeOut;
        int limit = tot > 0 ? tot : def.tot;
        if (limit > 0) {
            f.totTimer = server.timer().schedule(() -> totExpired(f), limit, TimeUnit.SECONDS);
        }
        floor = f;
        Util.log("[%s] LOCKED by %s%s (TOT %s)", def.id, me.userId, f.lockType == 1 ? " (emergency)" : "",
                limit > 0 ? limit + " s" : "none");
        byte[] locked = locked(f);
        for (Member x : members.values()) x.conn.sendApp(App.LOCKED, locked);
    }

    private static byte[] locked(Floor f) {
        return new App.Writer().str(f.holder.userId).str(f.holder.userName).str(f.sdp).str(f.location)
                .str(f.lockedTime).i32(f.holder.joinSessionId).i32(f.lockType).str(f.lockId)
                .i32(f.initialLockTimeOut).done();
    }

    private void unlock(Member me) {
        if (floor == null) {
            // nothing held (e.g. the TOT ran out first): the asker learns the floor is free
            me.conn.sendApp(App.UNLOCKED, new App.Writer().str(me.userId).str(me.userName).i32(me.joinSessionId).done());
            return;
        }
        if (floor.holder != me) {
            Util.log("[%s] UNLOCK from %s ignored, floor held by %s", def.id, me.userId, floor.holder.userId);
            return;
        }
        releaseFloor();
    }

    private synchronized void totExpired(Floor f) {
        if (floor == f) {
            Util.log("[%s] TOT of %s ran out", def.id, f.holder.userId);
            releaseFloor();
        }
    }

    private void releaseFloor() {
        Floor f = floor;
        floor = null;
        if (f.totTimer != null) f.totTimer.cancel(false);
        Util.log("[%s] UNLOCKED (%s)", def.id, f.holder.userId);
        byte[] unlocked = new App.Writer().str(f.holder.userId).str(f.holder.userName).i32(f.holder.joinSessionId).done();
        for (Member x : members.values()) x.conn.sendApp(App.UNLOCKED, unlocked);
        if (!members.containsKey(f.holder.conn)) f.holder.conn.sendApp(App.UNLOCKED, unlocked);
    }

    // ---------------------------------------------------------------- custom messages

    private void custom(RtspConnection c, Member me, int type, byte[] body, byte[] raw) {
        App.Reader r = new App.Reader(body);
        switch (type & 0xff) {
            case App.CUSTOM_START_CHANNEL:
                r.str();
                r.str();
                c.appInfo = r.str();
                c.location = r.str();
                if (me != null) {
                    me.appInfo = c.appInfo;
                    me.location = c.location;
                }
                return;
            case App.CUSTOM_UPDATE_CHANNEL:
                r.str();
                r.str();
                c.location = r.str();
                if (me != null) me.location = c.location;
                return;
            case App.CUSTOM_CALL_FUNCTION:
                Util.log("[%s] call function from %s: %s %s %s", def.id, r.str(), r.str(), r.str(), r.str());
                return;
            case App.CUSTOM_REQ_PLAYERS_INFO_2:
                if (me != null) sendMemberList(me, App.CUSTOM_PLAYERS_INFO_2);
                return;
            default:
                break;
        }
        if (me == null) {
            Util.log("[%s] conn %d: %s before JOIN, dropped", def.id, c.id, App.name(type));
            return;
        }
        if ((type & 0xff) == App.CUSTOM_TO_USER) {
            Member to = member(r.str());
            if (to != null) to.conn.sendRtcp(raw);
        } else {
            toOthers(me, raw);
        }
    }

    /** The member list in pages: any\0 int total int count int offset + count x (id\0 name\0 int status). */
    private void sendMemberList(Member to, int code) {
        List<Member> all = new ArrayList<>(members.values());
        int offset = 0;
        do {
            App.Writer records = new App.Writer();
            int count = 0;
            while (offset + count < all.size()) {
                Member m = all.get(offset + count);
                App.Writer one = new App.Writer().str(m.userId).str(m.userName).i32(inConnectedCall(m.userId) ? 2 : 1);
                if (count > 0 && records.size() + one.size() > MEMBER_PAGE_BYTES) break;
                records.bytes(one.done());
                count++;
            }
            byte[] page = new App.Writer().str(def.id).i32(all.size()).i32(count).i32(offset).bytes(records.done()).done();
            to.conn.sendApp(code, page);
            offset += count;
        } while (offset < all.size());
    }

    private void memberStatusChanged() {
        for (Member m : members.values()) sendMemberList(m, App.CUSTOM_PLAYERS_INFO_UPDATE);
    }

    private boolean inConnectedCall(String userId) {
        for (GroupCall g : calls.values()) {
            if (g.state == 3 && (g.caller.userId.equals(userId) || g.calleeId.equals(userId))) return true;
        }
        return false;
    }

    private boolean busy(String userId) {
        for (GroupCall g : calls.values()) {
            if (g.state >= 1 && (g.caller.userId.equals(userId) || g.calleeId.equals(userId))) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- group calls

    private void group(Member me, int type, App.Reader r, byte[] raw) {
        switch (type) {
            case App.CREATE_GROUP: {
                r.str();
                r.str();
                String groupType = r.str();
                boolean allowed = "on".equalsIgnoreCase(server.data().provision.getOrDefault("GroupCall", "off"));
                int gsid = 0;
                int code = 403;
                if (allowed) {
                    // a new call replaces this member's calls that never got to an invitation
                    calls.values().removeIf(old -> old.caller == me && old.state == 0);
                    GroupCall g = new GroupCall(GROUP_SESSIONS.incrementAndGet(), me);
                    g.groupType = groupType;
                    calls.put(g.gsid, g);
                    gsid = g.gsid;
                    code = 200;
                }
                Util.log("[%s] CREATE_GROUP by %s -> %d (%d)", def.id, me.userId, gsid, code);
                me.conn.sendApp(App.CREATE_GROUP_RESPONSE, new App.Writer().str(me.userId).str(me.userName)
                        .i32(gsid).i32(code).str("").done());
                return;
            }
            case App.INVITE: {
                String calleeId = r.str();
                r.str();
                String callerName = r.str();
                int gsid = r.i32();
                String groupType = r.str();
                GroupCall g = calls.get(gsid);
                Member callee = member(calleeId);
                int code;
                if (g == null || g.caller != me || g.state != 0) {
                    code = 481;
                } else if (callee == null || callee == me) {
                    code = 404;
                } else if (busy(calleeId) || busy(me.userId)) {
                    code = 486;
                } else {
                    code = 100;
                    g.calleeId = calleeId;
                    g.groupType = groupType;
                    g.state = 1;
                    callee.conn.sendApp(App.INVITED, new App.Writer().str(calleeId).str(me.userId)
                            .str(callerName).i32(gsid).str(groupType).done());
                }
                Util.log("[%s] INVITE %s -> %s in %d: %d", def.id, me.userId, calleeId, gsid, code);
                me.conn.sendApp(App.INVITE_RESPONSE, new App.Writer().str(me.userId).str(calleeId)
                        .i32(gsid).i32(code).str("").done());
                if (code != 100 && g != null && g.caller == me) calls.remove(gsid);
                return;
            }
            case App.INVITED_ANSWER: {
                r.str();
                r.str();
                r.str();
                int gsid = r.i32();
                int code = r.i32();
                String data = r.str();
                GroupCall g = calls.get(gsid);
                if (g == null || g.state != 1 || !g.calleeId.equals(me.userId)) {
                    Util.log("[%s] answer of %s to %d: no such invitation", def.id, me.userId, gsid);
                    return;
                }
                Util.log("[%s] %s answered %d to the call %d", def.id, me.userId, code, gsid);
                g.caller.conn.sendApp(App.INVITE_RESPONSE, new App.Writer().str(g.caller.userId).str(me.userId)
                        .i32(gsid).i32(code).str(data).done());
                if (code == 200) {
                    g.state = 2;
                } else {
                    calls.remove(gsid);
                }
                return;
            }
            case App.ACK: {
                String receiverId = r.str();
                r.str();
                r.str();
                int gsid = r.i32();
                String command = r.str();
                int code = r.i32();
                GroupCall g = calls.get(gsid);
                Member receiver = member(receiverId);
                if (receiver != null && receiver != me) receiver.conn.sendRtcp(raw);
                if (g != null && g.state == 2 && g.caller == me && code == 200) {
                    // the caller confirms the callee's 200: the call stands, the callee is told
                    g.state = 3;
                    Member callee = member(g.calleeId);
                    Util.log("[%s] call %d connected (%s): %s <-> %s", def.id, gsid, command, me.userId, g.calleeId);
                    if (callee != null) {
                        callee.conn.sendApp(App.NOTIFY, new App.Writer().str(callee.userId).i32(gsid).i32(2)
                                .str(me.userId).str(me.userName).done());
                    }
                    memberStatusChanged();
                }
                return;
            }
            case App.BYE: {
                r.str();
                r.str();
                int gsid = r.i32();
                GroupCall g = calls.get(gsid);
                me.conn.sendApp(App.BYE_RESPONSE, new App.Writer().str(me.userId).str(me.userName).i32(gsid).done());
                if (g != null && (g.caller == me || g.calleeId.equals(me.userId))) {
                    endCall(g, me);
                    memberStatusChanged();
                }
                return;
            }
            case App.CANCEL: {
                r.str();
                String callerName = r.str();
                int gsid = r.i32();
                GroupCall g = calls.get(gsid);
                if (g == null || g.caller != me || g.state >= 3) {
                    me.conn.sendApp(App.CANCEL_RESPONSE, new App.Writer().str(me.userId).str(g == null ? "" : g.calleeId)
                            .i32(gsid).i32(481).str("").done());
                    return;
                }
                calls.remove(gsid);
                Member callee = member(g.calleeId);
                if (callee != null) {
                    callee.conn.sendApp(App.CANCELED, new App.Writer().str(g.calleeId).str(me.userId)
                            .str(callerName).i32(gsid).done());
                }
                me.conn.sendApp(App.CANCEL_RESPONSE, new App.Writer().str(me.userId).str(g.calleeId)
                        .i32(gsid).i32(200).str("").done());
                Util.log("[%s] call %d canceled by %s", def.id, gsid, me.userId);
                return;
            }
            case App.CANCELED_ANSWER: {
                String callerId = r.str();
                r.str();
                String calleeName = r.str();
                int gsid = r.i32();
                int code = r.i32();
                String data = r.str();
                Member caller = member(callerId);
                if (caller != null) {
                    caller.conn.sendApp(App.CANCELED_ANSWER, new App.Writer().str(callerId).str(calleeName)
                            .i32(gsid).i32(code).str(data).done());
                }
                return;
            }
            case App.LOCK_GROUP:
                lockGroup(me, r);
                return;
            case App.UNLOCK_GROUP: {
                r.str();
                r.str();
                GroupCall g = calls.get(r.i32());
                if (g != null && g.floor != null && g.floor.holder == me) releaseGroupFloor(g);
                return;
            }
            case App.GROUP_LOCK_INFO: {
                r.str();
                r.str();
                int gsid = r.i32();
                GroupCall g = calls.get(gsid);
                if (g != null && g.floor != null) {
                    Floor f = g.floor;
                    me.conn.sendApp(App.GROUP_LOCK_INFO_RESPONSE, new App.Writer().str(me.userId).str(f.holder.userId)
                            .str(f.holder.userName).str(f.sdp).str(f.location).str(f.lockedTime).i32(f.startTs)
                            .i32(gsid).done());
                }
                return;
            }
            case App.GROUP_AUDIO: {
                String receiverId = r.str();
                r.str();
                GroupCall g = calls.get(r.i32());
                Member to = member(receiverId);
                if (g != null && g.state == 3 && to != null && g.floor != null && g.floor.holder == me) {
                    to.conn.sendRtcp(raw);
                }
                return;
            }
            default:
                Util.debug("[%s] %s from %s not handled", def.id, App.name(type), me.userId);
        }
    }

    private void lockGroup(Member me, App.Reader r) {
        r.str();
        r.str();
        String sdp = r.str();
        String location = r.str();
        r.str();
        int gsid = r.i32();
        int tot = r.i32(0);
        int initialLockTimeOut = r.i32(0);
        GroupCall g = calls.get(gsid);
        if (g == null || g.state != 3 || !(g.caller == me || g.calleeId.equals(me.userId))) {
            me.conn.sendApp(App.GROUP_LOCK_FAILED, new App.Writer().str(me.userId).str("").str("").i32(gsid).done());
            return;
        }
        if (g.floor != null && g.floor.holder != me) {
            me.conn.sendApp(App.GROUP_LOCK_FAILED, new App.Writer().str(me.userId).str(g.floor.holder.userId)
                    .str(g.floor.holder.userName).i32(gsid).done());
            return;
        }
        if (g.floor == null) {
            Floor f = new Floor();
            f.holder = me;
            f.sdp = sdp;
            f.location = location;
            f.lockedTime = Util.lockedTime(System.currentTimeMillis());
            f.lockId = String.valueOf(LOCK_IDS.getAndIncrement());
            f.initialLockTimeOut = initialLockTimeOut;
            int limit = tot > 0 ? tot : def.tot;
            if (limit > 0) f.totTimer = server.timer().schedule(() -> groupTotExpired(g, f), limit, TimeUnit.SECONDS);
            g.floor = f;
        }
        Util.log("[%s] call %d locked by %s", def.id, gsid, me.userId);
        for (Member x : callMembers(g)) {
            Floor f = g.floor;
            x.conn.sendApp(App.GROUP_LOCKED, new App.Writer().str(x.userId).str(me.userId).str(me.userName)
                    .str(f.sdp).str(f.location).str(f.lockedTime).i32(gsid).i32(f.initialLockTimeOut).done());
        }
    }

    private synchronized void groupTotExpired(GroupCall g, Floor f) {
        if (g.floor == f && calls.get(g.gsid) == g) releaseGroupFloor(g);
    }

    private void releaseGroupFloor(GroupCall g) {
        Floor f = g.floor;
        g.floor = null;
        if (f.totTimer != null) f.totTimer.cancel(false);
        Util.log("[%s] call %d unlocked (%s)", def.id, g.gsid, f.holder.userId);
        for (Member x : callMembers(g)) {
            x.conn.sendApp(App.GROUP_UNLOCKED, new App.Writer().str(x.userId).str(f.holder.userId)
                    .str(f.holder.userName).i32(g.gsid).done());
        }
    }

    private List<Member> callMembers(GroupCall g) {
        List<Member> out = new ArrayList<>();
        if (members.containsKey(g.caller.conn)) out.add(g.caller);
        Member callee = member(g.calleeId);
        if (callee != null) out.add(callee);
        return out;
    }

    /** Ends a call that `by` leaves (bye, leave, dropped connection): the other side is notified. */
    private void endCall(GroupCall g, Member by) {
        if (g.floor != null) releaseGroupFloor(g);
        calls.remove(g.gsid);
        Member other = g.caller == by ? member(g.calleeId) : (members.containsKey(g.caller.conn) ? g.caller : null);
        if (other == null || other == by) return;
        if (g.state == 1 && g.caller == by) {
            other.conn.sendApp(App.CANCELED, new App.Writer().str(other.userId).str(by.userId).str(by.userName)
                    .i32(g.gsid).done());
        } else if (g.state == 1) {
            // the invited member went away before answering
            other.conn.sendApp(App.INVITE_RESPONSE, new App.Writer().str(other.userId).str(by.userId)
                    .i32(g.gsid).i32(480).str("").done());
        } else if (g.state >= 2) {
            other.conn.sendApp(App.NOTIFY, new App.Writer().str(other.userId).i32(g.gsid).i32(3)
                    .str(by.userId).str(by.userName).done());
        }
        Util.log("[%s] call %d ended by %s", def.id, g.gsid, by.userId);
    }
}
