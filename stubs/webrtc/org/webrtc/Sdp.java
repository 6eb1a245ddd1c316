/*
 * STAND-IN for the WebRTC library (org.webrtc, the old Android API): the session description
 * text the stand-in's PeerConnection writes and reads. It keeps what the stand-in negotiates:
 * ICE credentials, one media section per kind with its direction, codecs, sending track
 * (ssrc/msid) and video format, and candidates.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Sdp {

    static final class Media {
        String kind;
        String mid;
        String direction = "sendrecv";
        /** payload type to "name/clock[/channels]", in the order of the m= line */
        final Map<String, String> codecs = new LinkedHashMap<>();
        String streamLabel;
        String trackId;
        long ssrc;
        int[] format;
        final List<String> candidates = new ArrayList<>();

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        boolean receives() {
            return direction.equals("sendrecv") || direction.equals("recvonly");
        }
    }

    /**
     * A fixed set of three audio and three video codecs, where the WebRTC library offers the
     * codecs its build supports, together with entries such as rtx, red and ulpfec that this list
     * lacks.
     */
    static final String[][] AUDIO_CODECS = {{"111", "opus/48000/2"}, {"103", "ISAC/16000"}, {"0", "PCMU/8000"}};
    static final String[][] VIDEO_CODECS = {{"96", "VP8/90000"}, {"98", "VP9/90000"}, {"100", "H264/90000"}};

    long sessionId;
    String ufrag;
    String pwd;
    String fingerprint;
    String setup;
    final List<Media> media = new ArrayList<>();

    static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    static Sdp parse(String text) {
        Sdp sdp = new Sdp();
        Media current = null;
        // Only the attributes matched below are kept, so lines such as a=fmtp, a=rtcp-fb and
        // a=extmap are dropped, unlike the WebRTC library, which parses them.
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("o=")) {
                String[] parts = line.substring(2).split(" ");
                if (parts.length > 1) sdp.sessionId = Long.parseLong(parts[1]);
            } else if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                current = new Media();
                current.kind = parts[0];
                current.mid = parts[0];
                for (int i = 3; i < parts.length; i++) current.codecs.put(parts[i], "");
                sdp.media.add(current);
            } else if (line.startsWith("a=ice-ufrag:")) {
                sdp.ufrag = line.substring(12);
            } else if (line.startsWith("a=ice-pwd:")) {
                sdp.pwd = line.substring(10);
            } else if (line.startsWith("a=fingerprint:")) {
                sdp.fingerprint = line.substring(14);
            } else if (line.startsWith("a=setup:")) {
                sdp.setup = line.substring(8);
            } else if (current == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                current.mid = line.substring(6);
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive")) {
                current.direction = line.substring(2);
            } else if (line.startsWith("a=rtpmap:")) {
                int space = line.indexOf(' ');
                current.codecs.put(line.substring(9, space), line.substring(space + 1));
            } else if (line.startsWith("a=ssrc:") && line.contains(" msid:")) {
                String[] parts = line.substring(7).split(" ");
                current.ssrc = Long.parseLong(parts[0]);
                current.streamLabel = parts[1].substring(5);
                current.trackId = parts.length > 2 ? parts[2] : parts[1].substring(5);
            } else if (line.startsWith("a=framerate:")) {
                current.format = current.format == null ? new int[3] : current.format;
                current.format[2] = (int) Double.parseDouble(line.substring(12));
            } else if (line.startsWith("a=imageattr:") && line.contains("[x=")) {
                String size = line.substring(line.indexOf("[x=") + 3, line.indexOf(']'));
                current.format = current.format == null ? new int[3] : current.format;
                current.format[0] = Integer.parseInt(size.substring(0, size.indexOf(',')));
                current.format[1] = Integer.parseInt(size.substring(size.indexOf("y=") + 2));
            } else if (line.startsWith("a=candidate:")) {
                current.candidates.add(line.substring(2));
            }
        }
        return sdp;
    }

    String build(long version) {
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\n").append("o=- ").append(sessionId).append(' ').append(version).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n").append("t=0 0\r\n").append("a=group:BUNDLE");
        List<String> labels = new ArrayList<>();
        for (Media m : media) {
            sb.append(' ').append(m.mid);
            if (m.streamLabel != null && m.sends() && !labels.contains(m.streamLabel)) labels.add(m.streamLabel);
        }
        sb.append("\r\na=msid-semantic: WMS");
        for (String label : labels) sb.append(' ').append(label);
        sb.append("\r\n");
        for (Media m : media) {
            sb.append("m=").append(m.kind).append(" 9 UDP/TLS/RTP/SAVPF");
            for (String pt : m.codecs.keySet()) sb.append(' ').append(pt);
            sb.append("\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\n");
            for (String candidate : m.candidates) sb.append("a=").append(candidate).append("\r\n");
            sb.append("a=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd).append("\r\n")
                    .append("a=fingerprint:").append(fingerprint).append("\r\na=setup:").append(setup).append("\r\n")
                    .append("a=mid:").append(m.mid).append("\r\na=").append(m.direction).append("\r\na=rtcp-mux\r\n");
            for (Map.Entry<String, String> codec : m.codecs.entrySet()) {
                sb.append("a=rtpmap:").append(codec.getKey()).append(' ').append(codec.getValue()).append("\r\n");
            }
            if (m.sends() && m.format != null) {
                sb.append("a=framerate:").append(m.format[2]).append("\r\n")
                        .append("a=imageattr:* send [x=").append(m.format[0]).append(",y=").append(m.format[1]).append("]\r\n");
            }
            if (m.sends() && m.trackId != null) {
                sb.append("a=ssrc:").append(m.ssrc).append(" msid:").append(m.streamLabel).append(' ').append(m.trackId).append("\r\n");
            }
        }
        return sb.toString();
    }
}
