/*
 * Checks the RTSP client's building blocks on in-memory bytes, with no socket.
 * RtspClient.receiveResponse is called repeatedly on one stream and returns a different result
 * code for a text response, an RTP frame on channel 0, a raw packet on channel 1 and end of
 * stream. Separate tests cover RtcpPacket serialization, SdpSession parsing and PayloadLengthCoder
 * writing and reading.
 */
package com.zalmemex.tblock.poa.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

/**
 * The rules the RTSP session rests on: response/interleaved framing, auth type, SDP, RTP/RTCP
 * headers and the 0xFF-run payload length.
 */
public class RtspRulesTest {

	@Test
	public void responsesAndInterleavedFramesAreSplitFromOneStream() throws Exception {
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		// Content-Length 4 makes the reader take exactly "body", so the next byte is the '$' of
		// the first frame.
		s.write(("RTSP/1.0 401 Unauthorized\r\nCSeq: 0\r\nWWW-Authenticate: Basic realm=\"r\"\r\n"
				+ "Session: AB12;timeout=60\r\nContent-Length: 4\r\n\r\nbody").getBytes("US-ASCII"));
		// Channel 0 with length 14: a 12-byte RTP header, then 'h','i'. 0xE1 sets the marker bit
		// with payload type 0x61 = 97, and timestamp 0xFFFFFFFE checks that it is read unsigned.
		s.write(new byte[] { '$', 0, 0, 14, (byte) 0x80, (byte) 0xE1, 0x12, 0x34, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE, 0, 0, 0, 9, 'h', 'i' });
		// Channel 1 with length 8: only an RTCP header of type 200 (SR) and SSRC 5.
		s.write(new byte[] { '$', 1, 0, 8, (byte) 0x80, (byte) 200, 0, 1, 0, 0, 0, 5 });
		RtspClient client = new RtspClient();
		// input is set directly, so the stream stands in for the socket.
		client.input = new DataInputStream(new ByteArrayInputStream(s.toByteArray()));

		assertEquals(RtspClient.RESULT_OK, client.receiveResponse());
		assertEquals("401", client.statusCode);
		assertEquals("body", client.responseBody);
		// The session id is cut at the ';', which drops the timeout parameter.
		assertEquals("AB12", client.sessionId);
		client.setCredentials("u", "p");
		// The challenge asked for Basic, and Base64 of "u:p" is dTpw.
		assertEquals("Basic dTpw", client.buildAuthHeader("OPTIONS"));

		// The channel-0 frame is parsed as RTP, with its 2-byte payload right after the 12-byte
		// header.
		assertEquals(RtspClient.RESULT_INTERLEAVED_FRAME, client.receiveResponse());
		RtpPacket rtp = client.getInterleavedFrame();
		assertEquals(1, rtp.marker);
		assertEquals(97, rtp.payloadType);
		assertEquals(0x1234, rtp.sequenceNumber);
		assertEquals(0xFFFFFFFEL, rtp.timestamp);
		assertEquals(9, rtp.ssrc);
		assertEquals(12, rtp.payloadOffset);
		assertEquals(2, rtp.payloadLength);

		// The channel-1 frame is returned unparsed; parseHeader reads its type when asked.
		assertEquals(RtspClient.RESULT_INTERLEAVED_PACKET, client.receiveResponse());
		assertEquals(1, client.interleavedChannel);
		assertEquals(RtcpPacket.TYPE_SR, client.getRtpPacket().parseHeader());
		assertEquals(5, client.getRtpPacket().ssrc);
		// End of stream gives RESULT_CLOSED.
		assertEquals(RtspClient.RESULT_CLOSED, client.receiveResponse());
	}

	@Test
	public void receiverReportSerializesHeaderAndSsrc() {
		RtcpPacket rr = new RtcpPacket(8);
		rr.setPacketType(RtcpPacket.TYPE_RR);
		rr.ssrc = 0x01020304;
		assertTrue(rr.serialize());
		// Version 2 byte, type 201, then a length of 1 (two 32-bit words minus one), then the SSRC
		// big-endian.
		assertArrayEquals(new byte[] { (byte) 0x80, (byte) 201, 0, 1, 1, 2, 3, 4 }, rr.buffer);
		assertEquals(8, rr.headerLength);
	}

	@Test
	public void sdpKeysMediaByControlAndKeepsSessionAttributes() {
		SdpSession sdp = new SdpSession();
		// The a=secured line comes after the m=audio line yet is expected among the session
		// attributes, alongside a=range.
		assertTrue(sdp.parse("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=PTT\r\nt=0 0\r\na=range:npt=now-\r\n"
				+ "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 speex/8000\r\na=secured:3des iv=0102\r\na=control:trackID=1\r\n"
				+ "\r\nm=video 0 RTP/AVP 96\r\na=control:trackID=2\r\n"));
		assertEquals("npt=now-", sdp.sessionAttributes.get("range"));
		assertEquals("3des iv=0102", sdp.sessionAttributes.get("secured"));
		assertEquals(1, sdp.mediaByControl.size()); // parsing stops at the blank line
		SdpSession.MediaDescription audio = (SdpSession.MediaDescription) sdp.mediaByControl.get("trackID=1");
		assertEquals("audio", audio.media);
		assertEquals("97 speex/8000", audio.attributes.get("rtpmap"));

		// A description with no o= or s= line and a truncated m= line is refused.
		assertFalse(new SdpSession().parse("v=0\r\nt=0 0\r\nm=audio 0\r\n"));
	}

	@Test
	public void payloadLengthIsARunOfFFPlusRemainder() {
		byte[] buffer = new byte[8];
		PayloadLengthCoder writer = new PayloadLengthCoder(buffer, 0);
		// Puts the length into buffer[2] and buffer[3]: 300 = 255 + 45, so one 0xFF then 45.
		// position counts those 2 bytes, and totalLength is 300 + 2 = 302.
		writer.encodeLength(4, 300);
		assertEquals(2, writer.position);
		assertArrayEquals(new byte[] { (byte) 0xFF, 45 }, new byte[] { buffer[2], buffer[3] });
		assertEquals(302, writer.totalLength);

		// Reading from index 2 recovers 300 and ends at index 4, right after the two bytes.
		PayloadLengthCoder reader = new PayloadLengthCoder(buffer, 2);
		assertTrue(reader.decodeLength());
		assertEquals(300, reader.length);
		assertEquals(4, reader.end);

		// 255 is the boundary case: the full 0xFF run must be followed by a remainder byte of 0
		// for 255 to read back.
		writer.encodeLength(4, 255);
		reader = new PayloadLengthCoder(buffer, 2);
		reader.decodeLength();
		assertEquals(255, reader.length);
		// A lone 0xFF has no remainder byte after it, so decoding fails.
		assertFalse(new PayloadLengthCoder(new byte[] { (byte) 0xFF }, 0).decodeLength());
	}
}
