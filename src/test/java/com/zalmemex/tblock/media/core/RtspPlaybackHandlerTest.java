/*
 * Runs a player controller through an RTSP session against a peer thread on a loopback socket,
 * then checks that three RTCP keep-alive frames, written together with the PLAY reply, all reach
 * the controller's RTCP listener. The peer accepts one connection and reads each request line by
 * line. It checks the request's Authorization digest against fixed credentials, logs the result
 * and answers with a challenge or a reply. The test thread configures and starts the controller,
 * waits on a queue that the listener fills, and at the end compares the peer's log with the
 * expected request order.
 */
package com.zalmemex.tblock.media.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;

import com.zalmemex.tblock.poa.core.controller.PlayerController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A PTT-style RTSP session (PlayerControllerFactory -> SwController -> RtspPlaybackHandler, set up
 * as PTTPlayer does) against a small RTSP peer on 127.0.0.1 that asks for Digest auth and answers
 * PLAY together with interleaved RTCP frames.
 */
@RunWith(RobolectricTestRunner.class)
public class RtspPlaybackHandlerTest {
	/**
	 * The controller gets the same user and password through setAuthKey1 and setAuthKey2, so once
	 * the peer has sent its 401 challenge, the requests that follow should authenticate.
	 */
	static final String USER = "airptt", PASS = "secret", REALM = "ptt", NONCE = "n0nce";

	static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		// BigInteger(1, d) reads the digest as a positive number, and %032x pads it with zeros, so
		// a digest whose first byte is zero still gives 32 hex characters.
		return String.format("%032x", new BigInteger(1, d));
	}

	/** One connection: answers each request, logging "METHOD uri auth-ok". */
	static void servePeer(ServerSocket server, List<String> log, String sdp) throws Exception {
		// Serves exactly one accepted connection, which try-with-resources closes when the loop
		// returns or an exception escapes.
		try (Socket s = server.accept()) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				List<String> lines = new ArrayList<String>();
				// Only the request line and the headers are read, up to the blank line; request
				// bodies are never consumed.
				for (String l; (l = readLine(in)) != null && l.length() > 0; ) lines.add(l);
				// The list is empty when the stream ends or the first line is already blank, and
				// either case ends the session.
				if (lines.isEmpty()) return;
				String[] req = lines.get(0).split(" ");
				Map<String, String> h = new HashMap<String, String>();
				// Each header line must contain a colon. Names stay case-sensitive as sent, and
				// values are trimmed after the first colon.
				for (String l : lines.subList(1, lines.size())) h.put(l.substring(0, l.indexOf(':')), l.substring(l.indexOf(':') + 1).trim());
				String auth = h.get("Authorization");
				// Digest without qop: response = MD5(MD5(user:realm:pass) ":" nonce ":"
				// MD5(method:uri)). The uri comes from the Authorization header, not from the
				// request line, and the check is a substring match on the whole response="..."
				// token.
				boolean ok = auth != null && auth.contains("response=\"" + md5(md5(USER + ":" + REALM + ":" + PASS) + ":" + NONCE + ":" + md5(req[0] + ":" + param(auth, "uri"))) + "\"");
				// Entries read "METHOD uri true|false" and are later compared verbatim against the
				// expected list.
				log.add(req[0] + " " + req[1] + " " + ok);
				String status = "200 OK", head = "", body = "";
				ByteArrayOutputStream w = new ByteArrayOutputStream();
				// Every unauthenticated request gets a 401 with the challenge, whatever its
				// method. This is why the first OPTIONS is logged false and then sent again.
				if (!ok) {
					status = "401 Unauthorized";
					head = "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + NONCE + "\"\r\n";
				} else if (req[0].equals("DESCRIBE")) {
					head = "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n";
					body = sdp;
				} else if (req[0].equals("SETUP")) {
					// interleaved=0-1 puts RTP on channel 0 and RTCP on channel 1 of this same TCP
					// connection, which is why the keep-alive frames use channel 1.
					head = "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: 12345678;timeout=60\r\n";
				} else if (req[0].equals("PLAY")) {
					// The RTP-Info URL appends the SDP's control attribute, trackID=1, to the
					// request URI.
					head = "Session: 12345678\r\nRange: npt=0.000-\r\nRTP-Info: url=" + req[1] + "/trackID=1;seq=0;rtptime=0\r\n";
				}
				w.write(("RTSP/1.0 " + status + "\r\nCSeq: " + h.get("CSeq") + "\r\n" + head + "\r\n" + body).getBytes("UTF-8"));
				// three RTCP frames go out in the same TCP write as the PLAY response
				for (int i = 1; ok && req[0].equals("PLAY") && i <= 3; i++) w.write(keepAliveFrame("user" + i));
				// Because the response and the frames go out as one buffer, they can arrive in one
				// socket read. The client must then pass on the interleaved bytes after the
				// response headers instead of discarding them.
				out.write(w.toByteArray());
				out.flush();
			}
		}
	}

	static String param(String header, String name) {
		// The offset skips the name, '=' and the opening quote; for "uri" that is 3 + 2 = 5
		// characters past the match.
		int i = header.indexOf(name + "=\"") + name.length() + 2;
		return header.substring(i, header.indexOf('"', i));
	}

	static String readLine(DataInputStream in) throws Exception {
		StringBuilder b = new StringBuilder();
		// Each byte is cast straight to a char, so only ASCII is read correctly. '\r' is dropped,
		// and end of stream before a '\n' returns null, discarding any partial line.
		for (int c; (c = in.read()) != '\n'; ) {
			if (c < 0) return null;
			if (c != '\r') b.append((char) c);
		}
		return b.toString();
	}

	/** '$', channel 1, length, then an RTCP APP packet carrying KEEP_ALIVE(1) UserID, UserName. */
	static byte[] keepAliveFrame(String user) throws Exception {
		// The body holds the user ID and the user name, each ending in a NUL byte; here both are
		// the same string.
		byte[] body = (user + "\0" + user + "\0").getBytes("UTF-8");
		// The length covers the 12-byte RTCP APP header, the 4-byte item header and the body, but
		// not the 4-byte '$' prefix. For "user1" the body is 12 bytes, so len is 28.
		int len = 12 + 4 + body.length;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// After the prefix come: 0x80 (version 2), packet type 204 (APP), a length field of 2,
		// SSRC 7, a four-byte zero name, then item type 1, a zero byte and the 16-bit body length.
		b.write(new byte[] { '$', 1, (byte) (len >> 8), (byte) len, (byte) 0x80, (byte) 204, 0, 2, 0, 0, 0, 7, 0, 0, 0, 0,
				1, 0, (byte) (body.length >> 8), (byte) body.length });
		b.write(body);
		return b.toByteArray();
	}

	@Test
	public void digestSessionReachesPlayAndDeliversRtcpReadWithTheResponse() throws Exception {
		// Port 0 lets the system pick a free port, which the URI then reads back. The backlog is
		// 1, and the socket is bound to loopback only.
		final ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		final List<String> log = new CopyOnWriteArrayList<String>();
		final String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=PTT\r\nt=0 0\r\na=range:npt=now-\r\n"
				+ "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 speex/8000\r\na=control:trackID=1\r\n";
		Thread peer = new Thread(new Runnable() {
			public void run() {
				// Peer exceptions are swallowed, so a peer failure shows up as a missing RTCP
				// packet or a log mismatch.
				try { servePeer(server, log, sdp); } catch (Exception ignored) { }
			}
		});
		peer.start();

		final LinkedBlockingQueue<byte[]> rtcp = new LinkedBlockingQueue<byte[]>();
		// A one-element array, so the anonymous error listener can store into it.
		final String[] error = new String[1];
		PlayerController controller = PlayerControllerFactory.getPlayerController(null,
				new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication());
		controller.setSosModel(400);
		controller.setRecvBufferingTime(0);
		controller.setAuthKey1(USER);
		controller.setAuthKey2(PASS);
		controller.setRtspSocketConnectTimeOut(3000);
		controller.setRtspSocketSoTimeOut(60000);
		controller.setOnRtcpDataReceivedListener(new com.zalmemex.tblock.poa.core.listener.OnRtcpDataReceivedListener() {
			public void onRtcpDataReceived(byte[] data) { rtcp.add(data); }
		});
		controller.setOnErrorListener(new com.zalmemex.tblock.poa.core.listener.OnErrorListener() {
			public void onError(String code, String message) { error[0] = code + " " + message; }
		});
		// The query string is part of every logged URI, so the client must send it unchanged.
		// SETUP appends the track path after the query.
		String uri = "rtsp://127.0.0.1:" + server.getLocalPort() + "/ch1?OTP=a";
		controller.setDataSourceUri(uri);
		try {
			controller.prepare(null);
			controller.start(0.0f);

			// the three frames written with the PLAY response all reach the RTCP handler
			for (int i = 1; i <= 3; i++) {
				byte[] packet = rtcp.poll(10, TimeUnit.SECONDS);
				// The listener is handed the RTCP packet without the 4-byte '$' prefix, so the
				// user ID starts after the 12 + 4 header bytes, at offset 16.
				assertEquals("user" + i, new String(packet, 16, 5, "UTF-8"));
			}
			assertNull(error[0]);
			// The test pins the controller's state to the literal 1003 after start.
			assertEquals(1003, controller.getState());
			// The expected log allows exactly one challenged request, followed by authenticated
			// OPTIONS, DESCRIBE, SETUP and PLAY.
			assertEquals("[OPTIONS " + uri + " false, OPTIONS " + uri + " true, DESCRIBE " + uri + " true, "
					+ "SETUP " + uri + "/trackID=1 true, PLAY " + uri + " true]", log.toString());
		} finally {
			// Runs in finally so the session and the listening port are released even when an
			// assertion fails.
			controller.stop();
			server.close();
		}
	}
}
