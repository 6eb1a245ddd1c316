/*
 * Runs an RTSP/1.0 session over one TCP or TLS socket, and carries binary RTP and RTCP data on the
 * same connection using '$' interleaved framing. connect opens the socket and streams, and resets
 * the sequence counter and session id. The request methods queue extra headers in pendingHeaders
 * and hand off to sendRequest, which writes the whole message and empties the queue.
 * receiveResponse reads whatever arrives next and reports whether it was a text response, an
 * even-channel frame or an odd-channel packet, leaving the data in statusCode, headers,
 * responseBody or the packet fields. setCredentials takes the challenge from the last response's
 * headers, and from then on each request carries an Authorization header.
 */
package com.zalmemex.tblock.poa.rtp;

import com.zalmemex.tblock.android.util.RtspSocketTimeoutSetter;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.core.controller.Controller;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

public class RtspClient {
	
	/**
	 * Return codes of receiveRequest and receiveResponse; RESULT_OK means a full text message is
	 * in statusCode, headers and responseBody, and the two interleaved codes tell whether
	 * getInterleavedFrame or getRtpPacket holds the new data.
	 */
	public static final int RESULT_ERROR = -1;
	public static final int RESULT_INVALID = 0;
	public static final int RESULT_OK = 1;
	public static final int RESULT_INTERLEAVED_FRAME = 2;
	public static final int RESULT_INTERLEAVED_PACKET = 3;
	public static final int RESULT_TIMEOUT = -2;
	public static final int RESULT_CONNECTION_RESET = -3;
	public static final int RESULT_CLOSED = -4;
	
	public static final int STATE_24 = 24;
	public static final int STATE_25 = 25;
	public static final int STATE_26 = 26;
	public static final int STATE_27 = 27;
	public static final int STATE_28 = 28;
	public static final int STATE_29 = 29;

	/**
	 * Channel byte of the last interleaved block read by receiveResponse; even values went into
	 * interleavedFrame, odd ones into rtpPacket.
	 */
	public int interleavedChannel;
	/**
	 * Base URI of the session, set by connect; most requests target it directly and SETUP appends
	 * track control paths to it.
	 */
	public String requestUri;
	/**
	 * Header lines of the last receiveRequest message, each ending in CRLF, then one empty CRLF
	 * line; only headers with a non-empty value are included.
	 */
	public StringBuffer rawHeaders;
	
	/**
	 * In buildAuthHeader, 1 selects Basic and any other value Digest; set by setCredentials from
	 * detectAuthType.
	 */
	int authType;

	String realm;
	String nonce;
	String username;
	String password;

	protected String logTag = "RTSP";

	/**
	 * Post-incremented into each request's CSeq, so the first request after connect carries 0.
	 */
	protected int cseq = 0;
	protected String userAgent = null;
	protected String sessionId = null;
	protected Socket socket = null;
	protected SSLSocket sslSocket = null;


	protected DataOutputStream output = null;
	protected DataInputStream input = null;


	/**
	 * Extra headers for the next request only; sendRequest writes them after its fixed headers and
	 * empties the vector whether or not the write succeeded.
	 */
	protected Vector<RtspHeader> pendingHeaders = new Vector<RtspHeader>();
	/**
	 * Body for the next request; when non-null, sendRequest adds a Content-Length header and
	 * appends the body, then resets this to null.
	 */
	public String requestBody = null;

	/**
	 * Headers of the last received message, cleared at the start of each receive.
	 */
	public Vector<RtspHeader> headers = new Vector<RtspHeader>();

	protected RtpPacket interleavedFrame = null;
	protected RtcpPacket rtpPacket= null;


	/**
	 * Three-digit code of the last response; receiveResponse resets it to "000", and
	 * receiveRequest stores the request's first word here instead.
	 */
	public String statusCode = "500";
	public String responseBody = "";
	public String queryString = "";

	/**
	 * Integer seconds of the last npt value seen in a response header, as parsed by parseNpt.
	 */
	public int seekNpt = 0;

	boolean authenticated = false;
	/**
	 * Non-null only while sendRequest builds the Authorization header, so the digest covers that
	 * request's target.
	 */
	private String authUri = null;
	
	/**
	 * Reusable 4-byte '$' prefixes, the first for sendRtp and the second for sendFrame.
	 */
	byte[] rtpInterleavedHeader = new byte[4];
	byte[] frameInterleavedHeader = new byte[4];
	boolean secure = false;
	
	private RtspSocketTimeoutSetter listener = null;

	public class RtspHeader {
		public String name = "";
		public String value = "";
		public RtspHeader(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
	
	/**
	 * Returns 1 for Basic, 2 for Digest, and 0 when no WWW-Authenticate header names either; the
	 * first matching header decides, and a value naming both is taken as Basic.
	 */
	private int detectAuthType() {
		for (int i = 0; i < headers.size(); i++) {
			RtspHeader header = (RtspHeader) headers.get(i);

			if (header.name.equals("WWW-Authenticate")) {
				if (header.value.indexOf("Basic") >= 0) {
					return 1;
				} else if (header.value.indexOf("Digest") >= 0) {
					return 2;
				}
			}
		}
		return 0;
	}

	/**
	 * Skips the parameter name plus the two characters =" and cuts at the next quote: with
	 * realm="cam", s lands on c and the result is cam. When several headers match, the last one
	 * holding the parameter wins; null when none does.
	 */
	private String findAuthParam(String headerKey, String param) {
		String res = null;

		for (int i = 0; i < headers.size(); i++) {
			RtspHeader header = (RtspHeader) headers.get(i);

			if (header.name.equals(headerKey)) {
				int start = header.value.indexOf(param);
				if (start >= 0) {
					int s = start + param.length() + 2;
					String sub = header.value.substring(s);
					int e = sub.indexOf("\"");
					sub = sub.substring(0, e);

					res = sub;
				}
			}
		}

		return res;
	}

	/**
	 * Seek을 위한 Offset값을 얻음
	 * @param range 형태 : npt=xx.xxx-XX.XXX
	 * @return npt 시작값의 정수 부분 (실패시 0)
	 */
	public int parseNpt(String range) {
		// For "npt=12.345-20.0" the text after = is split at -, giving "12.345", and the part
		// before the dot gives 12. Malformed input such as "npt=now-" or a missing = falls into
		// the empty catch and yields 0.
		int npt = 0;
		try {
			String[] words = range.split("=");
			String[] times = words[1].split("-");
			String value = times[0];
			if(value.contains("."))
				value = value.split("\\.")[0];
			npt = Integer.parseInt(value);
		} catch (Exception e) {
			
		}
		return npt;
	}	
	
	/**
	 * setting socket timeout
	 * This is value to make thread to wait when reading inputStream
	 */
	public void setSoTimeout(int milliSecond){
		try {
			if(secure){
				if(sslSocket != null)sslSocket.setSoTimeout(milliSecond);
			}else if(socket != null)socket.setSoTimeout(milliSecond);
		} catch (IOException e) {
			Logger.error(logTag, "setSoTimeOut" + " (" + e.getMessage() + ")", e);
		}
	}
	
	/**
	 * Set listener
	 */
	public void setSocketTimeoutSetter(RtspSocketTimeoutSetter listener){
		this.listener = listener;
	}

	/**
	 * Queued for the next request only, like the headers the request methods add themselves.
	 */
	public void addHeader(String key, String value) {
		pendingHeaders.addElement(new RtspHeader(key, value));
	}

	/**
	 * Reads exactly contentLength bytes (Content-Length counts bytes) from input and decodes them.
	 * A body cut short by end of stream throws EOFException instead of returning a partial string.
	 */
	protected String readBody(int contentLength, Charset cs) throws IOException {
		byte[] body = new byte[contentLength];
		input.readFully(body);
		return new String(body, cs);
	}

	/**
	 * Reads one text line byte by byte from input, so nothing after it leaves the stream: an
	 * interleaved frame may follow a response in the same TCP read. CR and LF are dropped; null
	 * means end of stream.
	 */
	protected String readLine(Charset cs) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = input.read()) != -1 && b != '\n') {
			if (b != '\r') line.write(b);
		}
		if (b == -1 && line.size() == 0) return null;
		return new String(line.toByteArray(), cs);
	}

	/**
	 * Sends OPTIONS along with any headers queued before the call.
	 */
	public boolean sendOptions() {
		if(Logger.isDebugEnabled()) {
			Date now = new Date();
			Logger.debug(logTag, "UcurrTime.toGMTString()" + "(" + now.toGMTString() + ")");
		}

		return sendRequest("OPTIONS", requestUri);
	}

	/**
	 * The range is open-ended: startTime 5.0 with scale 1.0 queues "npt=5.0-" and a Scale of
	 * "1.0".
	 */
	public boolean playNpt(double startTime, float scale) {
		if (startTime != -1) {		//Start Time Value가 -1이면 Range 헤더 생략
			pendingHeaders.addElement(new RtspHeader("Range", "npt="
					+ startTime + "-"));
		}
		pendingHeaders.addElement(new RtspHeader("Scale", scale + ""));

		return sendRequest("PLAY", requestUri);
	}

	public boolean sendFrame(int streamType, RtpPacket packet) {
		try {

			// The 16-bit big-endian length counts header plus payload; a 1500-byte packet gives
			// bytes 5 and 220. Sizes above 65535 keep only their low 16 bits.
			int size = packet.headerLength + packet.payloadLength;
			
			frameInterleavedHeader[0] = '$';
			frameInterleavedHeader[1] = (byte) (streamType & 0xFF);
			frameInterleavedHeader[3] = (byte) (size & 0xFF);
			frameInterleavedHeader[2] = (byte) ((size >> 8) & 0xFF);
			
			ByteBuffer b = ByteBuffer.allocate(4 + packet.headerLength + packet.payloadLength);
			b.put(frameInterleavedHeader);
			// Header and payload are copied as two ranges, so any bytes between headerLength and
			// payloadOffset in the buffer are not sent.
			b.put(packet.buffer, 0, packet.headerLength);
			b.put(packet.buffer, packet.payloadOffset, packet.payloadLength);
			byte [] data = b.array();
			
			// Both binary senders lock output, so a prefix and its data are written as one unit
			// relative to the other locked writer.
			synchronized (output) {
				if(listener != null)listener.onSendStart();
				output.write(data);
				if(listener != null)listener.onSendComplete();
				return true;  
			}
		} catch (Exception e) {
			if(Logger.isWarnEnabled()) {
				e.printStackTrace();
			}
			if(listener != null)listener.onSendFailed();
			if(Logger.isDebugEnabled()) {
				Logger.debug(logTag, "Unknown exception5 occur" + "(" + e.getMessage() + ")");
			}

			return false;
		}
	}

	public boolean sendRtp(int streamType, RtcpPacket packet) {
		try {
			// The lengths are read only after serialize, and the payload starts at packet.offset.
			packet.serialize();
			//binary send
			int size = packet.headerLength + packet.payloadLength;
			rtpInterleavedHeader[0] = '$';
			rtpInterleavedHeader[1] = (byte) (streamType & 0xFF);
			rtpInterleavedHeader[3] = (byte) (size & 0xFF);
			rtpInterleavedHeader[2] = (byte) ((size >> 8) & 0xFF);
			
			ByteBuffer b = ByteBuffer.allocate(4 + packet.headerLength + packet.payloadLength);
			b.put(rtpInterleavedHeader);
			b.put(packet.buffer, 0, packet.headerLength);
			b.put(packet.buffer, packet.offset, packet.payloadLength);
			byte [] data = b.array();
			
			synchronized (output) {
				if(listener != null)listener.onSendStart();
				output.write(data);
				if(listener != null)listener.onSendComplete();
			}
			return true;
		} catch (Exception e) {
			if(Logger.isWarnEnabled()) {
				e.printStackTrace();
			}
			if(listener != null)listener.onSendFailed();
			if(Logger.isDebugEnabled()) {
				Logger.debug(this.getClass().getSimpleName(), "Unknown exception6 occur" + "(" + e.getMessage() + ")");
			}

			return false;
		}
	}

	/**
	 * Queues Content-Type and Date, then sends the SDP text built from the arguments as the
	 * ANNOUNCE body, which also brings a Content-Length header.
	 */
	public boolean announce(SdpSession session, boolean vad,
			boolean cng, boolean secured, int serverMode, int audioCodec,
			int videoCodec, String videoConfig, int width, int height,
			int videoBitRate, int rotation, int audioBitRate,
			int audioFrequency, int audioChannel) {

		pendingHeaders.addElement(new RtspHeader("Content-Type",
				"application/sdp"));

		Date now = new Date();

		pendingHeaders.addElement(new RtspHeader("Date", now.toGMTString()));

		return sendRequestWithBody("ANNOUNCE", requestUri, session.build(vad,
				cng, secured, serverMode, audioCodec, videoCodec, videoConfig,
				width, height, videoBitRate, rotation, audioBitRate,
				audioFrequency, audioChannel));
	}

	/**
	 * Like playNpt but with an absolute clock range that is always included.
	 */
	public boolean playClock(String startClock, float scale) {
		pendingHeaders
				.addElement(new RtspHeader("Range", "clock=" + startClock
						+ "-"));
		pendingHeaders.addElement(new RtspHeader("Scale", scale + ""));

		return sendRequest("PLAY", requestUri);
	}

	public boolean setupInterleaved(String trackName, int idx) {
		String controlUribuff = "";
		pendingHeaders.addElement(new RtspHeader("Transport",
				"RTP/AVP/TCP;interleaved=" + idx + "-" + (idx + 1)));

		if(trackName.contains("rtsp://"))controlUribuff = trackName.substring(1);
		else controlUribuff = requestUri + trackName;
		
		return sendRequest("SETUP", controlUribuff);
	}

	/**
	 * sockType is passed to Socket.connect as the connect timeout in milliseconds; sockProtocol is
	 * only logged. Each call clears authentication, CSeq and session id, so credentials must be
	 * set again on the new connection.
	 */
	public boolean connect(String remoteIp, int port, String uri, int sockType,
			int sockProtocol) {

		authenticated = false;

		try {
			URI u = new URI(uri);
			// Explicit host and port are kept. Otherwise both come from uri, and port 554 is
			// filled in when uri has none.
			if (remoteIp != null && port != -1) {
				// explicit values are used as given
			} else {
				remoteIp = u.getHost();
				port = u.getPort();
				if (port == -1)
					port = 554;
			}

			String scheme = u.getScheme();
            
			if(Logger.isDebugEnabled()) 
                Logger.debug(logTag, "connect : " + remoteIp + "," + port + ","
						+ uri + "," + sockType + "," + sockProtocol +"scheme : "+ scheme);

			requestUri = uri;
			cseq = 0;
			sessionId = null;

			if (scheme == null) {
				if(Logger.isDebugEnabled()) {
					Logger.debug(logTag, "connect fail because there is no uri scheme!!");
				}
				return false;
			}

			if (scheme.equalsIgnoreCase("rtsp")) {
				secure = false;
				socket = new Socket();
				// A negative linger value from the controller leaves the platform default;
				// otherwise close waits up to that many seconds.
				int SO_LINGER = Controller.getInstance().getSolinger();
				if(SO_LINGER >=0) socket.setSoLinger(true, SO_LINGER);
				socket.bind(null);
				socket.setTcpNoDelay(true);
				socket.setKeepAlive(true);
				// This read timeout holds for later reads, so receiveResponse gives RESULT_TIMEOUT
				// after 2 s of silence unless setSoTimeout changes it.
				socket.setSoTimeout(2000);
				socket.connect(new InetSocketAddress(remoteIp, port), sockType);

				if (!socket.isConnected()) return false;

				output = new DataOutputStream(socket.getOutputStream());
				// The buffer lets readLine pull single bytes without a system call per byte.
				input = new DataInputStream(new BufferedInputStream(socket.getInputStream())); 
                
			} else if (scheme.equalsIgnoreCase("rtsps")) {
				secure = true;
				SSLContext sc = SSLContext.getDefault();
				sslSocket = (SSLSocket)sc.getSocketFactory().createSocket();
				
				int SO_LINGER = Controller.getInstance().getSolinger();
				if(SO_LINGER >=0) sslSocket.setSoLinger(true, SO_LINGER);
				sslSocket.bind(null);
				sslSocket.setTcpNoDelay(true);
				sslSocket.setKeepAlive(true);
				sslSocket.setSoTimeout(2000);
				// From API 24, and on the JVM (whose default HostnameVerifier refuses every host),
				// the handshake itself checks the host name against the certificate.
				if (android.os.Build.VERSION.SDK_INT >= 24) {
					SSLParameters sslParams = sslSocket.getSSLParameters();
					sslParams.setEndpointIdentificationAlgorithm("HTTPS");
					sslSocket.setSSLParameters(sslParams);
				}
				sslSocket.connect(new InetSocketAddress(remoteIp, port), sockType);
				sslSocket.startHandshake();
				// Before API 24 no endpoint identification is set, so the host from uri, not
				// remoteIp, is checked against the certificate after the handshake; a mismatch
				// throws an IOException and connect returns false.
				if (android.os.Build.VERSION.SDK_INT < 24
						&& !HttpsURLConnection.getDefaultHostnameVerifier().verify(u.getHost(), sslSocket.getSession())) {
					sslSocket.close();
					throw new SSLPeerUnverifiedException("host name does not match certificate: " + u.getHost());
				}
				
				if (!sslSocket.isConnected()) {
					return false;
				}
				
				output = new DataOutputStream(sslSocket.getOutputStream());
				input = new DataInputStream(new BufferedInputStream(sslSocket.getInputStream())); 
                
			}
		} catch (java.io.IOException e) {
			// Both socket references are dropped on failure, so isConnected reports false.
			socket = null;
			sslSocket = null;

			if (Logger.isDebugEnabled()) {
				Logger.debug(logTag, "I/O error occurs when connecting the socket" + "(" + e.getMessage() + ")" 
			                + " :" + remoteIp);
			}
			if(Logger.isWarnEnabled()) {
				e.printStackTrace();
			}
			
			return false;
		} catch (Exception e) {
			socket = null;
			sslSocket = null;
			if (Logger.isDebugEnabled()) {
				Logger.debug(logTag, "Unknown exception2 occur" + "(" + e.getMessage() + ")" + " :" + remoteIp);
			}
			if(Logger.isWarnEnabled()) {
				e.printStackTrace();
			}
			return false;
		} 

		if (Logger.isDebugEnabled()) {
			Logger.debug(logTag, "connected");
		}

		return true;
	}

	/**
	 * Writes the fixed reason phrase OK after any code; headers and responseBody go out as given,
	 * so headers must carry its own CRLF line ends and the blank line closing the header block.
	 * Empty strings are skipped, and text uses the platform default charset.
	 */
	public boolean sendResponse(String code, String headers,
			String responseBody) {
		try {

			String header = "RTSP/1.0 " + code + " OK\r\n";

			if (Logger.isDebugEnabled()) {
				Logger.debug(logTag, header);
			}

			byte[] data = header.getBytes();
			output.write(data, 0, data.length);

			if (Logger.isDebugEnabled()) {
				Logger.debug(logTag, headers);
			}
			if (headers.length() > 0) {
				data = headers.getBytes();
				output.write(data, 0, data.length);
			}

			if (Logger.isDebugEnabled()) {
				Logger.debug(logTag, responseBody);
			}
			if (responseBody.length() > 0) {
				data = responseBody.getBytes();
				output.write(data, 0, data.length);
			}

			output.flush();

			return true;
		} catch (Exception e) {
			if(Logger.isDebugEnabled()) {
				Logger.debug(logTag, "Unknown exception8 occur" + "(" + e.getMessage() + ")");
			}

			return false;
		}
	}

	public boolean isSecure(){
		return this.secure;
	}
	
	/**
	 * A non-empty agent replaces userAgent for this and every later request; otherwise the
	 * previous one is kept.
	 */
	public boolean describe(String l_userAgent) {
		if (l_userAgent != null && !l_userAgent.equals("")) {
			userAgent = l_userAgent;
		}
		pendingHeaders.addElement(new RtspHeader("Accept", "application/sdp"));

		return sendRequest("DESCRIBE", requestUri);
	}
	
	/**
	 * useProtocolString is the channel pair, such as "0-1", and controlUri is appended to
	 * requestUri with no separator added.
	 */
	public boolean setupTrack(String controlUri, String useProtocolString) {
		pendingHeaders.addElement(new RtspHeader("Transport", "RTP/AVP/TCP;interleaved=" + useProtocolString));

		return sendRequest("SETUP", requestUri + controlUri);
	}

	public boolean describeDefault() {

		pendingHeaders.addElement(new RtspHeader("Accept", "application/sdp"));

		return sendRequest("DESCRIBE", requestUri);
	}

	public boolean sendOptionsWithAgent(String UserAgent_) {
		if (UserAgent_ != null && !UserAgent_.equals(""))
			userAgent = UserAgent_;
		pendingHeaders.addElement(new RtspHeader("Accept", "application/sdp"));

		return sendOptions();
	}

	public int receiveRequest() {
		try {


			headers.clear();
			statusCode = "";
			responseBody = "";
			queryString = "";
			rawHeaders = new StringBuffer();

			// The first byte is read alone to detect end of stream, then put back in front of the
			// rest of the line.
			int aByte = input.read();
			if (aByte == -1) {
				Logger.error(logTag, "recvRequest : -1 received!!!");
				return RESULT_ERROR;
			}

			Charset cs = Charset.defaultCharset();

			String requestLine = (char) aByte + readLine(cs);
			statusCode = requestLine;

			String[] tmpwords = requestLine.split(" ");
			
			if(tmpwords.length > 1) {
				statusCode = tmpwords[0];
				
				if(tmpwords.length > 1) {
					int idx = tmpwords[1].indexOf('/',8) ;
					if(idx > 0) {
						queryString = tmpwords[1].substring(idx+1);
					}
					if(Logger.isDebugEnabled()) {
						Logger.debug(logTag,"recvQuerystring[" + queryString + "]");
					}
				}
			}

			if (Logger.isDebugEnabled()) {
				Logger.debug(logTag, requestLine + ",[" + statusCode + "]");
			}

			int contentLength = 0;
			String line;
			do {
				line = readLine(cs);
				// If the stream ends before the blank line, readLine returns null, the call here
				// throws, and the result is RESULT_ERROR.
				int colonPos = line.indexOf(':');
	
				if (colonPos > 0) {
					String valuePart = line
							.substring(colonPos + 1);
					// Headers with an empty value are neither stored nor copied into rawHeaders.
					if (valuePart.trim().length() > 0) {
						RtspHeader h = new RtspHeader(line.substring(0, colonPos).trim(),
								line.substring(colonPos + 1).trim());
						if (Logger.isDebugEnabled()) {
							Logger.debug(logTag, h.name + ":" + h.value);
						}
						headers.addElement(h);

						if (h.name.equalsIgnoreCase("Content-Length")) {
							// A non-numeric Content-Length throws, and the whole request is
							// reported as RESULT_ERROR.
							contentLength = Integer.parseInt(h.value);
						} else if (h.name.equals("Session")) {
							// The whole Session value is kept here, parameters included, unlike in
							// receiveResponse.
							sessionId = h.value;
						}

						rawHeaders.append(line);
						rawHeaders.append('\r');
						rawHeaders.append('\n');
					}
				}else {
					if (Logger.isDebugEnabled()) {
						Logger.debug(logTag, "[" + line + "]");
					}
				}
			} while (line.length() > 0);

			rawHeaders.append('\r');
			rawHeaders.append('\n');

			if (contentLength > 0) {
				responseBody = readBody(contentLength, cs);
				
				if (Logger.isDebugEnabled()) {
					Logger.debug(logTag, "[" + responseBody + "]");
				}
			}
			return RESULT_OK;
		} catch (Exception e) {	

			Logger.error(logTag, "Unknown exception9 occur" + "(" + e.getMessage() + ")", e);
			return RESULT_ERROR;
		}
	}
	
	/**
	 * Builds the message in one buffer and writes it with a single call, in this order: request
	 * line, CSeq, User-Agent, Session if known, Content-Length if a body is set, queued headers,
	 * blank line, body.
	 */
	boolean sendRequest(String method, String cameraUri) {
		
		// Authorization is queued like any other header, so it follows headers queued earlier;
		// authUri is set only while buildAuthHeader runs.
		if (authenticated) {
			authUri = cameraUri;
			pendingHeaders.addElement(new RtspHeader("Authorization",
					buildAuthHeader(method)));
			authUri = null;
		}

		try {

			StringBuffer headers = new StringBuffer();
			headers.append(method);
			headers.append(" ");
			headers.append(cameraUri);
			headers.append(" RTSP/1.0\r\n");
			if(method.equals("TEARDOWN") && Logger.isDebugEnabled()) {
				Logger.debug(logTag, headers.toString());
			}
			
			String header = "CSeq";
			headers.append(header);
			headers.append(": ");
			// cseq advances even if the write below fails.
			headers.append(cseq++);
			
			headers.append("\r\n");
			
			header = "User-Agent";
			
			headers.append(header);
			headers.append(": ");
			headers.append(userAgent);
			headers.append("\r\n");
			
			if (sessionId != null) {
				header = "Session";
				
				headers.append(header);
				headers.append(": ");
				headers.append(sessionId);
				headers.append("\r\n");
			}

			if (requestBody != null) {
				header = "Content-Length";
				
				headers.append(header);
				headers.append(": ");
				// The length comes from the same default-charset encoding used for the body bytes,
				// so it counts bytes, not characters.
				headers.append(requestBody.getBytes().length);
				headers.append("\r\n");
			}
			
			int count = pendingHeaders.size();
			for (int i = 0; i < count; i++) {
				RtspHeader aHeader = (RtspHeader) pendingHeaders
						.elementAt(i);
				
				headers.append(aHeader.name);
				headers.append(": ");
				headers.append(aHeader.value);
				headers.append("\r\n");
			}
			headers.append("\r\n");

			byte [] headerBytes = headers.toString().getBytes();
			int size = headerBytes.length;
			byte [] bodyBytes = null;
			if (requestBody != null) {
				bodyBytes = requestBody.getBytes();
				size += bodyBytes.length;
			}
			
			ByteBuffer b = ByteBuffer.allocate(size);
			b.put(headerBytes, 0, headerBytes.length);
			
			if(Logger.isDebugEnabled()) {
				Logger.debug(logTag, "sendRequest : " + headers.toString());
			}
			
			if (requestBody != null) {
				b.put(bodyBytes, 0, bodyBytes.length);
				if(Logger.isDebugEnabled()) {
					Logger.debug(logTag, "sendRequest : " + requestBody);
				}
			}
			output.write(b.array());

		} catch (Exception e) {
			if (Logger.isDebugEnabled()) {
				Logger.debug(logTag, "Unknown exception4 occur" + "(" + e.getMessage() + ")");
			}
			pendingHeaders.clear();
			requestBody = null;
			return false;
		}
		// Queued headers and the body are cleared after the write, and also on failure above,
		// so none go out with the next request.
		pendingHeaders.clear();
		requestBody = null;

		return true;
	}

	boolean sendRequestWithBody(String method, String cameraUri, String body) {
		requestBody = body;

		return sendRequest(method, cameraUri);
	}

	/**
	 * Digest response = hash(hash(user:realm:pass):nonce:hash(method:uri)). The uri is the one the
	 * request targets when called from sendRequest, else requestUri. If hashing throws, the text "null" is
	 * sent as the response.
	 */
	public String buildAuthHeader(String method) {
		StringBuffer header = new StringBuffer();

		// Any authType other than 1, including 0 when no challenge was found, builds a Digest
		// header.
		if (authType == 1) {
			header.append("Basic ");

			// The Basic value is base64 of "username:password".
			String userPass = username + ":" + password;
			header.append(Util.encodeToBase64(userPass.getBytes()));
		} else {
			String response = null;
			try {
				String h1 = Util.hashStr(username + ":" + realm + ":" + password);
				String h2 = Util.hashStr(method + ":" + (authUri != null ? authUri : requestUri));

				response = Util.hashStr(h1 + ":" + nonce + ":" + h2);
			} catch (Exception e) {
				Logger.error(this.getClass().getSimpleName(), "rtsp auth fail", e);
				response = null;
			}

			header.append("Digest username=\"");
			header.append(username);
			header.append("\", realm=\"");
			header.append(realm);
			header.append("\", nonce=\"");
			header.append(nonce);
			header.append("\", uri=\"");
			header.append(authUri != null ? authUri : requestUri);
			header.append("\", response=\"");
			header.append(response);
			header.append("\"");
		}

		return header.toString();
	}
	
	public RtcpPacket getRtpPacket() {
		return rtpPacket;
	}

	/**
	 * Reads the challenge from headers, so it has to follow a response carrying WWW-Authenticate,
	 * such as a 401 to DESCRIBE; realm and nonce stay fixed until it is called again, and
	 * authentication stays on until the next connect.
	 */
	public void setCredentials(String username, String password) {
		this.username = username;
		this.password = password;

		authType = detectAuthType();

		if (authType != 1) {
			realm = findAuthParam("WWW-Authenticate", "realm");
			nonce = findAuthParam("WWW-Authenticate", "nonce");
			if(Logger.isDebugEnabled()) {
					Logger.debug(this.getClass().getSimpleName(), "relam="+realm+" : nonce=" + nonce);
			}
		}

		authenticated = true;

	}

	/**
	 * Closes the streams, then only the socket of the current mode; the stream fields keep their
	 * closed objects. If a close throws, the remaining steps are skipped and the socket field is
	 * not cleared.
	 */
	public void disconnect() {
		if(Logger.isDebugEnabled()) {
				Logger.debug(logTag, "disconnect : ");
		}
		try {
			if (output != null){
				output.close();
			}
			if(input != null) input.close();
			
			if(secure){
				if(sslSocket != null){
					sslSocket.close();
					sslSocket = null;
				}
			}else{
				if(socket != null) {
					socket.close();
					socket = null;
				}
            }
		} catch (java.io.IOException e) {
			if (Logger.isDebugEnabled()) {
				Logger.debug(logTag, "I/O error occurs when closing the socket" + "(" + e.getMessage() + ")");
			}
			
			return;
        } catch (Exception e) {
			if (Logger.isDebugEnabled()) {
				Logger.debug(logTag, "Unknown exception3 occur" + "(" + e.getMessage() + ")");
			}
			return;
        }

		if (Logger.isDebugEnabled()) {
			Logger.debug(logTag, "disconnected");
		}
	}
	
	/* RTSP Packet인지 RTP Interleaved Packet인지 구분 */
	public int receiveResponse() {
		try {
			
			headers.clear();
			statusCode = "000";
			responseBody = "";
			String l_Buffer;
			int l_Pos;
			
			// Byte 36 is '$', the marker also written by sendFrame and sendRtp; it is followed by
			// the channel byte and a 16-bit big-endian size.
			int aByte = input.read();
			if (aByte == 36) {
				interleavedChannel = input.read();
				int size = input.read() * 256 + input.read();
				if(interleavedChannel % 2 == 0){
					
					interleavedFrame = new RtpPacket(size);

					l_Pos = 0;
					// read may return fewer bytes than asked, so the loop continues until size
					// bytes have arrived.
					while (size > l_Pos) {
						int n = input.read(interleavedFrame.buffer, l_Pos, size - l_Pos);
						if (n < 0) throw new EOFException("end of stream while reading frame");
						l_Pos += n;
					}
					
					if(!interleavedFrame.parseHeader(size))return RESULT_INVALID;
					return RESULT_INTERLEAVED_FRAME;
				}else{
					
					rtpPacket = new RtcpPacket(size);

					l_Pos = 0;
					while (size > l_Pos) {
						int n = input.read(rtpPacket.buffer, l_Pos, size - l_Pos);
						if (n < 0) throw new EOFException("end of stream while reading packet");
						l_Pos += n;
					}
					// The payload of an odd-channel packet is taken to start after a 12-byte
					// header.
					rtpPacket.offset = 12;
					
					return RESULT_INTERLEAVED_PACKET;
				}
			} else if (aByte == -1) {
				return RESULT_CLOSED;
			}
			
			Charset cs = Charset.forName("EUC-KR");
			//EUC-KR 문자셋으로 처리를 한다.
			
			l_Buffer = "R" + readLine(cs);

			if (l_Buffer.length() < 13) {
				if (Logger.isDebugEnabled())
					Logger.debug(this.getClass().getSimpleName(), "checkRTP=" + aByte + ": isConnected= " + isConnected());
				return RESULT_INVALID;
			}

			// For "RTSP/1.0 200 OK", characters 9 to 11 are "200"; lines shorter than 13
			// characters were rejected above, so this range always exists.
			statusCode = l_Buffer.substring(9, 12);
			if(! statusCode.equals("200") && l_Buffer.indexOf("200 OK")>0 ) statusCode = "200"; //"200 OK"가 포함되어 있으면 200으로 처리
			
			if (l_Buffer.indexOf("RTSP") == -1) {
				if (Logger.isDebugEnabled())
					Logger.debug(logTag, "invalid data received!!!!!!!!!!!!!!!!");
				
				return RESULT_INVALID;
			}
			if (Logger.isDebugEnabled()) {
				Logger.debug(logTag, l_Buffer + "," + statusCode);
			}

			int contentLength = 0;
			String line;
			do {
				line = readLine(cs);
				int colonPos = line.indexOf(':');
				if (colonPos > 0) {
					RtspHeader h = new RtspHeader(line.substring(0,
							colonPos).trim(), line.substring(colonPos + 1)
							.trim());
					if (Logger.isDebugEnabled()) {
						Logger.debug(logTag, h.name + ":" + h.value);
					}
					headers.addElement(h);

					if (h.name.equalsIgnoreCase("Content-Length")) {
						contentLength = Integer.parseInt(h.value);
					} else if (h.name.equals("Session")) {
						// Only the id before the first semicolon is kept: "12345;timeout=60"
						// stores 12345, and later requests send just that.
						sessionId = h.value.split(";")[0];
					}
					// Any header whose value contains npt, typically Range, updates seekNpt; a
					// value parseNpt cannot read sets it to 0.
					if(h.value.contains("npt")) {
						seekNpt = parseNpt(h.value);
					}
				} else {
					if (Logger.isDebugEnabled()) {
						Logger.debug(logTag, "[" + line + "]");
					}
				}
			} while (line.length() > 0);

			if (contentLength > 0) {

				responseBody = readBody(contentLength, cs);
				if (Logger.isDebugEnabled()) {
					Logger.debug(logTag, "[" + responseBody + "]");
				}
			}


			return RESULT_OK;

		} catch (Exception e) {
			Logger.error(logTag, "Unknown exception occur" + "(" + e.getMessage() + ")", e);
			
			// Every exception closes the connection, a read timeout included, before the return
			// code is chosen.
			disconnect();
			
			if(e instanceof SocketTimeoutException) return RESULT_TIMEOUT;
			
			if(e.getMessage() != null){
				// The checks match the phrase anywhere in the message, including at its start.
				if(e.getMessage().toLowerCase().indexOf("connection reset by peer")>=0){
					if(Logger.isDebugEnabled()){
						Logger.debug(logTag,"RECV_ERROR_SOCKET_CONN_RESET_BY_PEER");	
					}
					return RESULT_CONNECTION_RESET;	// socket closed by peer
				}else if(e.getMessage().toLowerCase().indexOf("socket closed")>=0){
					if(Logger.isDebugEnabled()){
						Logger.debug(logTag,"RECV_ERROR_SOCKET_CLOSED");	
					}
					return RESULT_CLOSED;	// socket closed by me.
				}else{
					if(Logger.isDebugEnabled()){
						Logger.debug(logTag,"RECV_ERROR");	
					}
				}
			}
			
			return RESULT_ERROR;
		} 
	}

	/**
	 * Parses responseBody, so it is meaningful after the response to DESCRIBE; returns null when
	 * the parser rejects it.
	 */
	public SdpSession getSessionDescription() {
		SdpSession sdpMediaType = new SdpSession();
		
		if (!sdpMediaType.parse(responseBody))
			return null;

		return sdpMediaType;
	}

	/**
	 * The session id stays set after TEARDOWN; only connect clears it.
	 */
	public boolean teardown() {
		return sendRequest("TEARDOWN", requestUri);
	}

	/**
	 * Socket.isConnected reports whether the socket was ever connected, so a close by the peer is
	 * not seen here; it is disconnect nulling the field that makes this return false.
	 */
	public boolean isConnected() {
		
		if(secure){
			if ( sslSocket == null || sslSocket.isConnected() == false )  return false;
		}else{
			if ( socket == null || socket.isConnected() == false )  return false;
		}

		return true;
	}
	
	public RtpPacket getInterleavedFrame() {
		return interleavedFrame;
	}

	public boolean pause() {


		return sendRequest("PAUSE", requestUri);
	}
}
