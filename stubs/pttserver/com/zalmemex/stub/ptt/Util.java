/*
 * Stand-in for the maker's PTT server (HTTP gateway + RTSP PTT server), written for local runs
 * and tests only; it is not the maker's code. Small helpers: MD5, XML text, tones, G.711, log.
 */
package com.zalmemex.stub.ptt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class Util {

    static volatile boolean verbose = Boolean.getBoolean("ptt.verbose");
    private static final SecureRandom RANDOM = new SecureRandom();

    private Util() {
    }

    static void log(String fmt, Object... args) {
        String line = String.format(fmt, args);
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [ptt-stand-in] " + line);
    }

    static void debug(String fmt, Object... args) {
        if (verbose) log(fmt, args);
    }

    static String md5Hex(String s) {
        return md5Hex(s.getBytes(StandardCharsets.UTF_8));
    }

    static String md5Hex(byte[] b) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static int randomInt() {
        return RANDOM.nextInt();
    }

    static String xml(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** RTSP Date header, the form the client parses: "EEE, dd MMM yyyy HH:mm:ss z". */
    static String rtspDate() {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    /** LockedTime of LOCKED messages: "dd/MM/yyyy HH:mm:ss.SSS" in GMT. */
    static String lockedTime(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    /** A mono 16-bit PCM WAV holding a sine tone with 10 ms fades at both ends. */
    static byte[] toneWav(int frequency, int millis, int rate) {
        int n = rate * millis / 1000;
        int fade = rate / 100;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream(n * 2);
        for (int i = 0; i < n; i++) {
            double g = Math.min(1.0, Math.min(i, n - 1 - i) / (double) fade);
            int v = (int) Math.round(Math.sin(2 * Math.PI * frequency * i / rate) * 12000 * g);
            pcm.write(v & 0xff);
            pcm.write((v >> 8) & 0xff);
        }
        byte[] data = pcm.toByteArray();
        ByteArrayOutputStream w = new ByteArrayOutputStream(44 + data.length);
        w.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le32(w, 36 + data.length);
        w.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le32(w, 16);
        le16(w, 1);            // PCM
        le16(w, 1);            // mono
        le32(w, rate);
        le32(w, rate * 2);     // byte rate
        le16(w, 2);            // block align
        le16(w, 16);           // bits per sample
        w.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le32(w, data.length);
        w.writeBytes(data);
        return w.toByteArray();
    }

    private static void le32(ByteArrayOutputStream w, int v) {
        le16(w, v & 0xffff);
        le16(w, (v >>> 16) & 0xffff);
    }

    private static void le16(ByteArrayOutputStream w, int v) {
        w.write(v & 0xff);
        w.write((v >>> 8) & 0xff);
    }

    /** G.711 mu-law of one 16-bit linear sample. */
    static byte linearToUlaw(int sample) {
        final int bias = 0x84;
        final int clip = 32635;
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) sample = -sample;
        if (sample > clip) sample = clip;
        sample += bias;
        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
        int mantissa = (sample >> (exponent + 3)) & 0x0f;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    /** G.711 A-law of one 16-bit linear sample. */
    static byte linearToAlaw(int sample) {
        int sign = (~sample >> 8) & 0x80;
        if (sign == 0) sample = -sample;
        if (sample > 32635) sample = 32635;
        int compressed;
        if (sample >= 256) {
            int exponent = 7;
            for (int mask = 0x4000; (sample & mask) == 0 && exponent > 1; mask >>= 1) exponent--;
            int mantissa = (sample >> (exponent + 3)) & 0x0f;
            compressed = (exponent << 4) | mantissa;
        } else {
            compressed = sample >> 4;
        }
        return (byte) ((compressed ^ sign) ^ 0x55);
    }
}
