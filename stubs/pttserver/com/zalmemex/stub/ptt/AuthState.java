/*
 * Stand-in for the maker's PTT server (HTTP gateway + RTSP PTT server), written for local runs
 * and tests only; it is not the maker's code. What the gateway issues and the RTSP server then
 * checks: the Auth/Token of a channel configuration and the OTPs of authType-1 channels.
 */
package com.zalmemex.stub.ptt;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class AuthState {

    static final class Otp {
        final String otp;
        final String otp2;
        final String userId;
        final String channelId;
        final long expiresAt;

        Otp(String otp, String otp2, String userId, String channelId, long expiresAt) {
            this.otp = otp;
            this.otp2 = otp2;
            this.userId = userId;
            this.channelId = channelId;
            this.expiresAt = expiresAt;
        }
    }

    /** token -> user id ("" when issued to an anonymous plain-config request). */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** otp -> issued OTP. */
    private final Map<String, Otp> otps = new ConcurrentHashMap<>();
    private final int otpValiditySec;

    AuthState(int otpValiditySec) {
        this.otpValiditySec = otpValiditySec;
    }

    String issueToken(String userId) {
        String t = Util.randomHex(16);
        tokens.put(t, userId == null ? "" : userId);
        return t;
    }

    /** True when the token was issued, to this user or to nobody in particular. */
    boolean tokenValidFor(String token, String userId) {
        String owner = token == null ? null : tokens.get(token);
        return owner != null && (owner.isEmpty() || owner.equals(userId));
    }

    Otp issueOtp(String userId, String channelId) {
        purge();
        // one live OTP per user and channel: a new request replaces the old one
        otps.values().removeIf(o -> o.userId.equals(userId) && o.channelId.equals(channelId));
        Otp o = new Otp(Util.randomHex(8), Util.randomHex(8), userId, channelId,
                System.currentTimeMillis() + otpValiditySec * 1000L);
        otps.put(o.otp, o);
        return o;
    }

    /** The live OTP for this channel matching otp (and otp2 when given), or null. */
    Otp checkOtp(String channelId, String otp, String otp2) {
        purge();
        Otp o = otp == null ? null : otps.get(otp);
        if (o == null || !o.channelId.equals(channelId)) return null;
        if (otp2 != null && !otp2.equals(o.otp2)) return null;
        return o;
    }

    private void purge() {
        long now = System.currentTimeMillis();
        for (Iterator<Otp> it = otps.values().iterator(); it.hasNext();) {
            if (it.next().expiresAt < now) it.remove();
        }
    }
}
