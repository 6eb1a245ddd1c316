package com.zalmemex.airptt.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.packet.PTTInfo;
import com.zalmemex.airptt.util.FileLogger;
import com.zalmemex.airptt.util.HttpClientUtil;
import com.zalmemex.tblock.android.util.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Talks to the HTTP gateway with the bodies of PTTRequestData, through HttpClientUtil. Every
 * request runs on its own thread; the answer is posted to PTTHttpHandler's handler under the code
 * of the request (0-7). A failure is posted as what -1 with the request code in arg1 and the HTTP
 * status in arg2 (0 when no answer came), and the body, or for a redirect its Location, in obj.
 */
public class PTTHttpClient {

	public static final int RESPONSE_CHANNEL_INFO = 0;
	public static final int RESPONSE_SERVER_INFO_HTTP = 1;
	public static final int RESPONSE_SERVER_INFO_UDP = 2;
	public static final int RESPONSE_CHANNEL_INFO_AUTH = 3;
	public static final int RESPONSE_OTP = 4;
	public static final int RESPONSE_SERVER_NAME = 5;
	public static final int RESPONSE_OTPURL = 6;
	public static final int RESPONSE_FILE = 7;
	public static final int RESPONSE_FAIL = -1;

	private static final int CONNECTION_TIMEOUT = 5000;
	private static final int SOCKET_TIMEOUT = 10000;
	private static final int RETRY_COUNT = 1;

	/**
	 * LAN discovery (startServerFind): the tree names neither address nor port, so the request is
	 * broadcast to the gateway port and answers are collected for UDP_WAIT_TIME ms.
	 */
	public static String udpDiscoveryAddress = "255.255.255.255";
	public static int udpDiscoveryPort = wtConst.GW_HTTP_PORT;
	private static final int UDP_WAIT_TIME = 3000;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private Context context;
	private PTTContext pttContext;
	private PTTHttpHandler httpHandler;

	public PTTHttpClient() {
	}

	public void init(Context context, PTTContext pttContext, PTTHttpHandler httpHandler) {
		this.context = context;
		this.pttContext = pttContext;
		this.httpHandler = httpHandler;
	}

	/**
	 * Broadcasts the UDP ServiceDiscovery and posts every answer as what 2 with the sender in
	 * "IPAddr" ("/a.b.c.d"); no answer at all is posted as a failure of code 2.
	 */
	public void startServerFind() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int answers = 0;
				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					socket.setBroadcast(true);
					socket.setSoTimeout(UDP_WAIT_TIME);

					byte[] body = PTTRequestData.requestUDPBody("").getBytes(UTF8);
					socket.send(new DatagramPacket(body, body.length, InetAddress.getByName(udpDiscoveryAddress), udpDiscoveryPort));

					long endTime = System.currentTimeMillis() + UDP_WAIT_TIME;
					byte[] buffer = new byte[8 * 1024];
					while (System.currentTimeMillis() < endTime) {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						try {
							socket.receive(packet);
						} catch (SocketTimeoutException e) {
							break;
						}
						Bundle data = new Bundle();
						data.putString("IPAddr", packet.getAddress().toString());
						sendMessage(RESPONSE_SERVER_INFO_UDP, 0, 0, new String(packet.getData(), 0, packet.getLength(), UTF8), data);
						answers++;
					}
				} catch (Exception e) {
					Logger.error(PTTHttpClient.class.getSimpleName(), "startServerFind Exception", e);
				} finally {
					if (socket != null) {
						socket.close();
					}
				}

				if (answers == 0) {
					sendMessage(RESPONSE_FAIL, RESPONSE_SERVER_INFO_UDP, 0, null, null);
				}
			}
		}, "PTTHttpClient-udp").start();
	}

	/**
	 * Looks the name up with requestServiceDiscovery at the gateways this context was given on the
	 * login screen (its IP and domain addresses); each answer comes as what 1 with its "index".
	 */
	public void findServerUsingName(String name) {
		List<String> urls = new ArrayList<String>();
		PTTInfo pttInfo = pttContext != null ? pttContext.getPTTInfo() : null;
		if (pttInfo != null) {
			if (pttInfo.ipAddress != null && pttInfo.ipAddress.length() > 0) {
				urls.add(pttInfo.ipAddress);
			}
			if (pttInfo.domain != null && pttInfo.domain.length() > 0 && !urls.contains(pttInfo.domain)) {
				urls.add(pttInfo.domain);
			}
		}

		if (urls.isEmpty()) {
			sendMessage(RESPONSE_FAIL, RESPONSE_SERVER_INFO_HTTP, 0, null, null);
			return;
		}

		for (int index = 0; index < urls.size(); index++) {
			Bundle data = new Bundle();
			data.putInt("index", index);
			request(RESPONSE_SERVER_INFO_HTTP, urls.get(index), PTTRequestData.requestHttpBody(name), RETRY_COUNT, data, false);
		}
	}

	/**
	 * Service discovery at a gateway address (see findServerUsingIP).
	 */
	public void findServerUsingDomain(String fullUrl, int retryCount) {
		findServer(fullUrl, retryCount);
	}

	/**
	 * Service discovery at a gateway address. Login (NewWalkieTalkie.requestServerLogin) and the
	 * server popup's direct entry (CommonPopup) both call this, and the only thing that tells them
	 * apart is the retry count: login asks for 5 tries and needs the answer as what 5 (credentials
	 * into the first Service, then the channel fetch); the popup asks for a single try and lists
	 * the answer, which its handler takes only as what 1. So more than one try means login.
	 */
	public void findServerUsingIP(String fullUrl, int retryCount) {
		findServer(fullUrl, retryCount);
	}

	private void findServer(String fullUrl, int retryCount) {
		int code = retryCount > 1 ? RESPONSE_SERVER_NAME : RESPONSE_SERVER_INFO_HTTP;
		Bundle data = null;
		if (code == RESPONSE_SERVER_INFO_HTTP) {
			data = new Bundle();
			data.putInt("index", 0);
		}
		request(code, fullUrl, PTTRequestData.requestHttpBody(getHost(fullUrl)), retryCount, data, false);
	}

	/**
	 * The channel configuration of a service without ID/password authentication: a plain GET of
	 * its URL, answered with a bare StmChannelConfig.
	 */
	public void requestChannelInfo(String url) {
		request(RESPONSE_CHANNEL_INFO, url, null, RETRY_COUNT, null, false);
	}

	public void requestChannelInfoNeedAuth(String url, String userId, String md5Pwd) {
		request(RESPONSE_CHANNEL_INFO_AUTH, url, PTTRequestData.requestHttpBodyAuth(userId, md5Pwd, ""), RETRY_COUNT, null, false);
	}

	public void requestOTP(String otpUrl, String userId, String pwd, String chId) {
		request(RESPONSE_OTP, otpUrl, PTTRequestData.requestOTP(userId, pwd, "", chId), RETRY_COUNT, null, false);
	}

	public void requestOTPURL(String otpUrl, String userId, String pwd, String chId, String token) {
		request(RESPONSE_OTPURL, otpUrl, PTTRequestData.requestOTPURL(userId, pwd, "", chId, token), RETRY_COUNT, null, false);
	}

	/**
	 * Asks for the files (fileType to fileId); the answer is a ZIP, posted as byte[].
	 */
	public void requestFile(String url, HashMap<String, String> fileInfos) {
		request(RESPONSE_FILE, url, PTTRequestData.requestFile(fileInfos), RETRY_COUNT, null, true);
	}

	/**
	 * POSTs body (or GETs when body is null) on a new thread and posts the result.
	 */
	private void request(final int code, final String url, final String body, final int retryCount,
						 final Bundle data, final boolean binary) {
		Logger.debug(getClass().getSimpleName(), "request code=" + code + ", url=" + url);

		new Thread(new Runnable() {
			@Override
			public void run() {
				int status = 0;
				Object obj = null;

				try {
					HttpRequestBase httpRequest;
					if (body == null) {
						httpRequest = new HttpGet(url);
					} else {
						HttpPost httpPost = new HttpPost(url);
						StringEntity entity = new StringEntity(body, "UTF-8");
						entity.setContentType("text/xml; charset=UTF-8");
						httpPost.setEntity(entity);
						httpRequest = httpPost;
					}

					HttpResponse httpResponse = HttpClientUtil.excute(httpRequest, CONNECTION_TIMEOUT, SOCKET_TIMEOUT, retryCount);

					if (httpResponse != null) {
						status = httpResponse.getStatusLine().getStatusCode();
						HttpEntity entity = httpResponse.getEntity();
						Header location = httpResponse.getFirstHeader("Location");

						if (status >= 300 && status < 400 && location != null) {
							obj = location.getValue();
						} else if (entity != null) {
							obj = (binary && status == 200) ? EntityUtils.toByteArray(entity) : EntityUtils.toString(entity, "UTF-8");
						}
						if (entity != null) {
							EntityUtils.consume(entity);
						}
					}
				} catch (Exception e) {
					Logger.error(PTTHttpClient.class.getSimpleName(), "request Exception code=" + code + ", url=" + url, e);
				}

				FileLogger.write("GW", "PTTHttpClient request()", String.valueOf(code), url, String.valueOf(status));

				if (status == 200) {
					sendMessage(code, 0, 0, obj, data);
				} else {
					sendMessage(RESPONSE_FAIL, code, status, obj, data);
				}
			}
		}, "PTTHttpClient-" + code).start();
	}

	private void sendMessage(int what, int arg1, int arg2, Object obj, Bundle data) {
		if (httpHandler == null) {
			return;
		}
		Message msg = Message.obtain(httpHandler.getHander(), what, arg1, arg2, obj);
		if (data != null) {
			msg.setData(data);
		}
		msg.sendToTarget();
	}

	/**
	 * A gateway base URL, "http://host:port", from the address typed on the login screen. An
	 * address that already has a scheme keeps it; one that already has a port keeps it.
	 */
	public static String getURL(String host, String port) {
		String url = host == null ? "" : host.trim();
		if (url.length() == 0) {
			return "";
		}
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}
		if (port != null && port.trim().length() > 0 && getPort(url) < 0) {
			url = url + ":" + port.trim();
		}
		return url;
	}

	/**
	 * The domain of a user id "user@domain", or "" when it has none.
	 */
	public static String getIdDomain(String userId) {
		if (userId == null) {
			return "";
		}
		int at = userId.lastIndexOf('@');
		if (at < 0 || at == userId.length() - 1) {
			return "";
		}
		return userId.substring(at + 1).trim();
	}

	/** A typed domain as a gateway base URL on the default gateway port. */
	public static String getDomain(String domain) {
		return getURL(domain, String.valueOf(wtConst.GW_HTTP_PORT));
	}

	/** A typed IP address as a gateway base URL on the default gateway port. */
	public static String getIPAddress(String ipAddress) {
		return getURL(ipAddress, String.valueOf(wtConst.GW_HTTP_PORT));
	}

	private static String getHost(String url) {
		try {
			String host = new URI(url).getHost();
			return host != null ? host : url;
		} catch (Exception e) {
			return url;
		}
	}

	private static int getPort(String url) {
		try {
			return new URI(url).getPort();
		} catch (Exception e) {
			return -1;
		}
	}
}
