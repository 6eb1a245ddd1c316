/*
 * Stand-in for the maker's PTT server (HTTP gateway + RTSP PTT server), written for local runs
 * and tests only; it is not the maker's code. This class holds what the data file
 * (pttserver.properties) says: users, channels, provisioning, logos, custom sounds, the tone stream.
 */
package com.zalmemex.stub.ptt;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

final class StandInData {

    static final class User {
        String id;
        String password;
        String name;

        String hashedPassword() {
            return Util.md5Hex(password);
        }
    }

    /** A custom lock sound: a generated tone and the WAV bytes made from it. */
    static final class Sound {
        String fileType;      // FT_CustomPttNotiSound-Locked / -Unlocked / -LockedByOther
        String filePrefix;    // ptt-locked / ptt-unlocked / ptt-lockedbyother
        byte[] wav;
        String fileId;        // MD5 of the WAV bytes
    }

    static final class Channel {
        String id;
        String no = "";
        String name = "";
        String description = "";
        String notification = "";
        String password = "";
        String authType = "";
        String audioQuality = "low";
        String leader = "no";
        boolean isPrivate;
        boolean recordable;
        int tot = -1;
        int maxUsers;
        Set<String> members = new LinkedHashSet<>();
        Map<String, String> options = new TreeMap<>();
        Map<String, Sound> sounds = new LinkedHashMap<>();

        boolean allows(String userId) {
            return members.isEmpty() || (userId != null && members.contains(userId));
        }

        int sampleRate() {
            if ("high".equalsIgnoreCase(audioQuality)) return 32000;
            if ("middle".equalsIgnoreCase(audioQuality)) return 16000;
            return 8000;
        }
    }

    static final class StreamDef {
        String codec = "PCMU";
        int durationSec = 120;
        double baseFrequency = 300;
        double sweepHzPerSec = 5;
        String password = "";
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final List<Channel> channels = new ArrayList<>();
    final Map<String, String> profileProperties = new TreeMap<>();
    final Map<String, String> provision = new TreeMap<>();
    /** Provision/Logo child (Default, MainTitleLogo) -> image file in dir. */
    final Map<String, String> logos = new TreeMap<>();
    /** Provision/MinAppVersions: platform -> "upgrade,Version[,UpgradeURL]". */
    final Map<String, String> minAppVersions = new TreeMap<>();
    /** The data file's folder, where the logo images are (the default data file's for properties given directly). */
    Path dir = Paths.get(PttStandInServer.DEFAULT_DATA_FILE).getParent();
    final Map<String, String> companyProperties = new TreeMap<>();
    final StreamDef stream = new StreamDef();
    String serviceId = "1";
    String serviceName = "PTT stand-in";
    String serviceDescription = "";
    String serviceAuthType = "9";
    String serviceAuthLevel = "0";
    String guestName = "Guest";
    int otpValiditySec = 300;
    String rtspAuthUser = "airptt";
    String rtspRealm = "PTT stand-in";

    static StandInData load(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        StandInData d = fromProperties(p);
        d.dir = file.toAbsolutePath().getParent();
        return d;
    }

    static StandInData fromProperties(Properties p) {
        StandInData d = new StandInData();
        d.serviceId = p.getProperty("service.id", d.serviceId);
        d.serviceName = p.getProperty("service.name", d.serviceName);
        d.serviceDescription = p.getProperty("service.description", d.serviceDescription);
        d.serviceAuthType = p.getProperty("service.authType", d.serviceAuthType);
        d.serviceAuthLevel = p.getProperty("service.authLevel", d.serviceAuthLevel);
        d.guestName = p.getProperty("service.guestName", d.guestName);
        d.otpValiditySec = Integer.parseInt(p.getProperty("otp.validitySec", "300").trim());
        d.rtspAuthUser = p.getProperty("rtsp.authUser", d.rtspAuthUser);
        d.rtspRealm = p.getProperty("rtsp.realm", d.rtspRealm);

        for (String id : list(p.getProperty("users", ""))) {
            User u = new User();
            u.id = id;
            u.password = p.getProperty("user." + id + ".password", "");
            u.name = p.getProperty("user." + id + ".name", id);
            d.users.put(id, u);
        }
        copyPrefixed(p, "profile.property.", d.profileProperties);
        copyPrefixed(p, "provision.", d.provision);
        copyPrefixed(p, "provision.Logo.", d.logos);
        copyPrefixed(p, "provision.MinAppVersion.", d.minAppVersions);
        d.provision.keySet().removeIf(k -> k.startsWith("Logo.") || k.startsWith("MinAppVersion."));
        copyPrefixed(p, "company.property.", d.companyProperties);

        for (String id : list(p.getProperty("channels", ""))) {
            String k = "channel." + id + ".";
            Channel c = new Channel();
            c.id = id;
            c.no = p.getProperty(k + "no", "");
            c.name = p.getProperty(k + "name", id);
            c.description = p.getProperty(k + "description", "");
            c.notification = p.getProperty(k + "notification", "");
            c.password = p.getProperty(k + "password", "");
            c.authType = p.getProperty(k + "authType", "");
            c.audioQuality = p.getProperty(k + "audioQuality", "low");
            c.leader = p.getProperty(k + "leader", "no");
            c.isPrivate = Boolean.parseBoolean(p.getProperty(k + "private", "false").trim());
            c.recordable = Boolean.parseBoolean(p.getProperty(k + "recordable", "false").trim());
            c.tot = Integer.parseInt(p.getProperty(k + "tot", "-1").trim());
            c.maxUsers = Integer.parseInt(p.getProperty(k + "maxUsers", "0").trim());
            c.members.addAll(list(p.getProperty(k + "members", "")));
            copyPrefixed(p, k + "option.", c.options);
            for (String kind : new String[] {"Locked", "Unlocked", "LockedByOther"}) {
                String tone = p.getProperty(k + "sound." + kind);
                if (tone == null || tone.trim().isEmpty()) continue;
                String[] f = tone.split(",");
                Sound s = new Sound();
                s.fileType = "FT_CustomPttNotiSound-" + kind;
                s.filePrefix = "ptt-" + kind.toLowerCase();
                s.wav = Util.toneWav(Integer.parseInt(f[0].trim()),
                        f.length > 1 ? Integer.parseInt(f[1].trim()) : 150, 8000);
                s.fileId = Util.md5Hex(s.wav);
                c.sounds.put(s.fileType, s);
            }
            d.channels.add(c);
        }

        d.stream.codec = p.getProperty("stream.codec", d.stream.codec).trim();
        d.stream.durationSec = Integer.parseInt(p.getProperty("stream.durationSec", "120").trim());
        d.stream.baseFrequency = Double.parseDouble(p.getProperty("stream.baseFrequency", "300").trim());
        d.stream.sweepHzPerSec = Double.parseDouble(p.getProperty("stream.sweepHzPerSec", "5").trim());
        d.stream.password = p.getProperty("stream.password", "");
        return d;
    }

    Channel channel(String id) {
        for (Channel c : channels) {
            if (c.id.equals(id)) return c;
        }
        return null;
    }

    /** The user whose id and MD5 password match, or null. */
    User authenticate(String id, String hashedPassword) {
        User u = id == null ? null : users.get(id.trim());
        if (u == null || hashedPassword == null) return null;
        return u.hashedPassword().equalsIgnoreCase(hashedPassword.trim()) ? u : null;
    }

    int keepAliveSec() {
        try {
            int v = Integer.parseInt(provision.getOrDefault("KeepAlive", "60").trim());
            return v > 0 ? v : 60;
        } catch (NumberFormatException e) {
            return 60;
        }
    }

    private static void copyPrefixed(Properties p, String prefix, Map<String, String> into) {
        for (String name : p.stringPropertyNames()) {
            if (name.startsWith(prefix) && name.length() > prefix.length()) {
                into.put(name.substring(prefix.length()), p.getProperty(name));
            }
        }
    }

    private static List<String> list(String csv) {
        List<String> out = new ArrayList<>();
        if (csv == null) return Collections.emptyList();
        for (String s : csv.split(",")) {
            if (!s.trim().isEmpty()) out.add(s.trim());
        }
        return out;
    }
}
