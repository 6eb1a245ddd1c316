/*
 * Stand-in for the maker's PTT server (HTTP gateway + RTSP PTT server), written for local runs
 * and tests only; it is not the maker's code. The HTTP gateway: accepts a POST (or GET) on any
 * path and dispatches on message/header/api, answering the XML that airptt/core
 * PTTParserManager and PTTHttpHandler read (requestServiceDiscovery, requestChannels, the plain
 * channel-config request, requestOTP, requestOTPURL, requestFile); a GET of /logo/<file> answers a
 * logo image that the provision names, from the data file's folder.
 */
package com.zalmemex.stub.ptt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Gateway {

    private static final String LOGO_PATH = "/logo/";

    private final PttStandInServer server;
    private final StandInData data;
    private final AuthState auth;
    private HttpServer http;
    private ExecutorService executor;

    Gateway(PttStandInServer server) {
        this.server = server;
        this.data = server.data();
        this.auth = server.auth();
    }

    void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ptt-gateway");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    int port() {
        return http.getAddress().getPort();
    }

    void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            Element root = null;
            if (body.length > 0) {
                root = parse(body);
            }
            String api = root != null && "message".equals(root.getTagName()) ? path(root, "header", "api") : null;
            Util.log("HTTP %s %s api=%s", ex.getRequestMethod(), ex.getRequestURI(), api);

            if (ex.getRequestURI().getPath().startsWith(LOGO_PATH)) {
                logo(ex, ex.getRequestURI().getPath().substring(LOGO_PATH.length()));
            } else if (root != null && "ServiceDiscovery".equals(root.getTagName())) {
                // the UDP form of the discovery: root <Services> directly
                xml(ex, 200, services());
            } else if (api == null || api.isEmpty()) {
                // the plain channel-config request (a non-9 service): bare StmChannelConfig
                xml(ex, 200, channelConfig(null));
            } else {
                Element request = child(root, "request");
                switch (api) {
                    case "requestServiceDiscovery":
                        xml(ex, 200, ok(services()));
                        break;
                    case "requestChannels":
                        requestChannels(ex, request);
                        break;
                    case "requestOTP":
                        requestOtp(ex, request, false);
                        break;
                    case "requestOTPURL":
                        requestOtp(ex, request, true);
                        break;
                    case "requestFile":
                        requestFile(ex, request);
                        break;
                    default:
                        xml(ex, 400, error("E00001", "unsupported api " + api));
                }
            }
        } catch (Exception e) {
            Util.log("HTTP error %s", e);
            xml(ex, 400, error("E00001", "bad request"));
        } finally {
            ex.close();
        }
    }

    private void requestChannels(HttpExchange ex, Element request) throws IOException {
        StandInData.User user = data.authenticate(text(request, "ID"), text(request, "hashedPassword"));
        if (user == null) {
            Util.log("requestChannels: wrong ID or password for '%s'", text(request, "ID"));
            xml(ex, 401, error("E00004", "authentication failed"));
            return;
        }
        xml(ex, 200, ok(channelConfig(user)));
    }

    private void requestOtp(HttpExchange ex, Element request, boolean withUrl) throws IOException {
        StandInData.User user = data.authenticate(text(request, "ID"), text(request, "hashedPassword"));
        if (user == null) {
            xml(ex, 401, error("E00004", "authentication failed"));
            return;
        }
        if (withUrl && !auth.tokenValidFor(text(request, "token"), user.id)) {
            xml(ex, 401, error("E00004", "invalid token"));
            return;
        }
        String chId = text(request, withUrl ? "pttChannel" : "channel");
        StandInData.Channel ch = data.channel(chId);
        if (ch == null || !"1".equals(ch.authType) || !ch.allows(user.id)) {
            xml(ex, 401, error("E00005", "invalid channel " + chId));
            return;
        }
        AuthState.Otp otp = auth.issueOtp(user.id, ch.id);
        String otpUrl = withUrl ? server.channelUrl(ch) + "?OTP=" + otp.otp + "&OTP2=" + otp.otp2 : "";
        Util.log("%s: OTP for %s on %s", withUrl ? "requestOTPURL" : "requestOTP", user.id, ch.id);
        xml(ex, 200, ok("<OTP>" + otp.otp + "</OTP><OTP2>" + otp.otp2 + "</OTP2><OTPURL>" + Util.xml(otpUrl) + "</OTPURL>"));
    }

    private void requestFile(HttpExchange ex, Element request) throws IOException {
        Element fileList = child(request, "fileList");
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        int entries = 0;
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            if (fileList != null && companyCustomSound()) {
                NodeList files = fileList.getElementsByTagName("file");
                for (int i = 0; i < files.getLength(); i++) {
                    Element f = (Element) files.item(i);
                    String type = f.getAttribute("fileType");
                    String id = f.getAttribute("fileId");
                    // the request names no channel: every channel whose sound of that type has
                    // that id gets its file, under <chId>/<prefix>_<fileId>.wav
                    for (StandInData.Channel c : data.channels) {
                        StandInData.Sound s = c.sounds.get(type);
                        if (s == null || !s.fileId.equals(id)) continue;
                        zip.putNextEntry(new ZipEntry(c.id + "/" + s.filePrefix + "_" + s.fileId + ".wav"));
                        zip.write(s.wav);
                        zip.closeEntry();
                        entries++;
                    }
                }
            }
        }
        if (entries == 0) {
            xml(ex, 404, error("E00006", "no such file"));
            return;
        }
        Util.log("requestFile: %d sound file(s)", entries);
        bytes(ex, "application/zip", zipBytes.toByteArray());
    }

    private void logo(HttpExchange ex, String file) throws IOException {
        if (!data.logos.containsValue(file)) {
            xml(ex, 404, error("E00006", "no such file"));
            return;
        }
        bytes(ex, URLConnection.guessContentTypeFromName(file), Files.readAllBytes(data.dir.resolve(file)));
    }

    private boolean companyCustomSound() {
        return "true".equals(data.companyProperties.get("option.ptt.custom.sound.enable"));
    }

    private String services() {
        return "<Services><Service authType=\"" + Util.xml(data.serviceAuthType) + "\" required=\"0\">"
                + "<ID>" + Util.xml(data.serviceId) + "</ID>"
                + "<Name>" + Util.xml(data.serviceName) + "</Name>"
                + "<AuthLevel>" + Util.xml(data.serviceAuthLevel) + "</AuthLevel>"
                + "<URL>" + baseUrl() + "/gw</URL>"
                + "<Description>" + Util.xml(data.serviceDescription) + "</Description>"
                + "</Service></Services>";
    }

    /** StmChannelConfig for an authenticated user, or for the anonymous plain request (null). */
    private String channelConfig(StandInData.User user) {
        StringBuilder x = new StringBuilder();
        x.append("<StmChannelConfig>\n");
        x.append("<Auth><OTPURL>").append(baseUrl()).append("/gw/otp</OTPURL>");
        x.append("<Token>").append(auth.issueToken(user == null ? null : user.id)).append("</Token></Auth>\n");

        x.append("<Profile><UserName>").append(Util.xml(user == null ? data.guestName : user.name)).append("</UserName>");
        x.append("<Info></Info>");
        properties(x, data.profileProperties);
        x.append("</Profile>\n");

        x.append("<Provision>");
        for (Map.Entry<String, String> e : data.provision.entrySet()) {
            element(x, e.getKey(), e.getValue());
        }
        if (!data.logos.isEmpty()) {
            x.append("<Logo>");
            for (Map.Entry<String, String> e : data.logos.entrySet()) {
                element(x, e.getKey(), baseUrl() + LOGO_PATH + e.getValue());
            }
            x.append("</Logo>");
        }
        if (!data.minAppVersions.isEmpty()) {
            x.append("<MinAppVersions>");
            for (Map.Entry<String, String> e : data.minAppVersions.entrySet()) {
                String[] f = e.getValue().split(",", 3);
                x.append("<MinAppVersion upgrade=\"").append(Util.xml(f[0].trim())).append("\">");
                element(x, "Platform", e.getKey());
                element(x, "Version", f.length > 1 ? f[1].trim() : "");
                element(x, "UpgradeURL", f.length > 2 ? f[2].trim() : "");
                x.append("</MinAppVersion>");
            }
            x.append("</MinAppVersions>");
        }
        x.append("</Provision>\n");

        x.append("<Company>");
        properties(x, data.companyProperties);
        x.append("</Company>\n");

        x.append("<Channels autoConnect=\"true\">\n");
        for (StandInData.Channel c : data.channels) {
            if (!c.allows(user == null ? null : user.id)) continue;
            x.append("<Channel private=\"").append(c.isPrivate).append('"');
            if (c.tot > 0) x.append(" TOT=\"").append(c.tot).append('"');
            x.append(" recordable=\"").append(c.recordable).append('"');
            if (!c.authType.isEmpty()) x.append(" authType=\"").append(Util.xml(c.authType)).append('"');
            x.append(" leader=\"").append(Util.xml(c.leader)).append("\">");
            x.append("<ID>").append(Util.xml(c.id)).append("</ID>");
            x.append("<No>").append(Util.xml(c.no)).append("</No>");
            x.append("<Name>").append(Util.xml(c.name)).append("</Name>");
            x.append("<Description>").append(Util.xml(c.description)).append("</Description>");
            x.append("<Notification>").append(Util.xml(c.notification)).append("</Notification>");
            x.append("<URL>").append(Util.xml(server.channelUrl(c))).append("</URL>");
            x.append("<AudioQuality>").append(Util.xml(c.audioQuality)).append("</AudioQuality>");
            x.append("<OptionList>");
            for (Map.Entry<String, String> e : c.options.entrySet()) {
                x.append("<Option key=\"").append(Util.xml(e.getKey())).append("\" value=\"")
                        .append(Util.xml(e.getValue())).append("\"/>");
            }
            for (StandInData.Sound s : c.sounds.values()) {
                x.append("<Option key=\"").append(s.fileType).append("\" value=\"").append(s.fileId).append("\"/>");
            }
            x.append("</OptionList>");
            x.append("</Channel>\n");
        }
        x.append("</Channels>\n");
        x.append("</StmChannelConfig>");
        return x.toString();
    }

    private static void element(StringBuilder x, String name, String value) {
        x.append('<').append(name).append('>').append(Util.xml(value)).append("</").append(name).append('>');
    }

    private static void properties(StringBuilder x, Map<String, String> props) {
        x.append("<PropertyList>");
        for (Map.Entry<String, String> e : props.entrySet()) {
            x.append("<Property key=\"").append(Util.xml(e.getKey())).append("\" value=\"")
                    .append(Util.xml(e.getValue())).append("\"/>");
        }
        x.append("</PropertyList>");
    }

    private static String ok(String response) {
        return "<message><header><isError>N</isError></header><response>" + response + "</response></message>";
    }

    private static String error(String code, String message) {
        return "<message><header><isError>Y</isError></header><response><code>" + code
                + "</code><message>" + Util.xml(message) + "</message></response></message>";
    }

    private static void bytes(HttpExchange ex, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void xml(HttpExchange ex, int status, String body) throws IOException {
        byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body + "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static Element parse(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setExpandEntityReferences(false);
        DocumentBuilder b = f.newDocumentBuilder();
        Document doc = b.parse(new ByteArrayInputStream(body));
        return doc.getDocumentElement();
    }

    private static Element child(Element parent, String name) {
        if (parent == null) return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) return (Element) n;
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    private static String path(Element root, String... names) {
        Element e = root;
        List<String> rest = new ArrayList<>(List.of(names));
        String last = rest.remove(rest.size() - 1);
        for (String n : rest) e = child(e, n);
        return text(e, last);
    }
}
