/*
 * Reads one message at a time from an RTSP connection whose streams are opened over a plain or TLS
 * socket, using state inherited from RtspClient. receiveResponse looks at the first byte: '$'
 * starts an interleaved binary frame, 'R' starts a text response, and anything else is rejected.
 * It returns 1 for a response, with status, headers, session id and body stored in the inherited
 * fields, 2 for an RTP frame left in interleavedFrame, 3 for an RTCP frame left in rtpPacket, and
 * -1 on end of stream, bad data or any exception.
 */
package com.zalmemex.tblock.poa.rtp;

import com.zalmemex.tblock.android.util.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

import javax.net.ssl.SSLSocket;

public class RtspChannel extends RtspClient
{
	public RtspChannel(String name)
	{
		logTag += name;
	}
	
	public RtspChannel(String name, Socket _socket)	
	{
		logTag += name;
		
		socket = _socket;
		
		try
		{
			output = new DataOutputStream(socket.getOutputStream());
			input  = new DataInputStream(socket.getInputStream());

		}
		catch (Exception e)
		{
			// A failure leaves socket null with no streams assigned.
			socket = null;
			Logger.debug(logTag, "Unknown exception1 occur(" + e.getMessage() + ")");
		}
		
		Logger.debug(logTag, "connected");
	}
	
	public RtspChannel(String name, SSLSocket _sslSocket)
	{
		logTag += name;
		
		sslSocket = _sslSocket;
		
		try
		{
			output = new DataOutputStream(sslSocket.getOutputStream());
			input  = new DataInputStream(sslSocket.getInputStream());
		
		}
		catch (Exception e)
		{
			sslSocket = null;
			Logger.debug(logTag, "Unknown exception1 occur(" + e.getMessage() + ")");
		}
		
		Logger.debug(logTag, "connected");
	}

	@Override
	public int receiveResponse()
	{
		try
		{
			// Per-response state is reset first; statusCode stays "500" until a status line is
			// read.
			headers.clear();
			statusCode   = "500";
			queryString  = "";
			responseBody = "";
			rawHeaders  = new StringBuffer();
	
			int chOffset, chFirst = input.read();
			if (chFirst == -1)
			{
				Logger.error(logTag, "recvRequest : -1 received!!!");
				return -1;
			}
			
			// interleaved data
			if ('$' == chFirst)
			{
				// After '$' come a channel byte and a two-byte big-endian length; bytes 00 01 2C
				// give channel 0 and length 300.
				interleavedChannel     = input.read();
				int interleavedLength  = input.read() * 256;
				interleavedLength     += input.read();

				// Even channels carry RTP and odd channels RTCP.
				if (0 == (interleavedChannel % 2))
				{
					// this packet is audio or video.
					interleavedFrame  = new RtpPacket(interleavedLength);
			
					// read may return fewer bytes than asked, so the loop repeats until the whole
					// frame is in the buffer.
					for (chOffset = 0; interleavedLength > chOffset; )
					{
						int read = input.read(interleavedFrame.buffer, chOffset, interleavedLength-chOffset);
						if (read < 0)
						{
							Logger.error(logTag, "recvRequest : end of stream in interleaved data");
							return -1;
						}
						chOffset += read;
					}
					if (!interleavedFrame.parseHeader(interleavedLength))
						return -1;
					
					return 2;
				}
				else
				{
					// this packet is RTCP.
					if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), "RTCP received : length=" + interleavedLength);
			
					rtpPacket  = new RtcpPacket(interleavedLength);
			
					for (chOffset = 0; interleavedLength > chOffset; )
					{
						int read = input.read(rtpPacket.buffer, chOffset, interleavedLength-chOffset);
						if (read < 0)
						{
							Logger.error(logTag, "recvRequest : end of stream in RTCP data");
							return -1;
						}
						chOffset += read;
					}
					
					// No header parsing is done for RTCP here; offset is set to 12 directly.
					rtpPacket.offset = 12;
					
					return 3;
				}
			}
			// response data
			else if ('R' == chFirst)
			{
					Charset      charset       = Charset.forName("EUC-KR");
			   	// The 'R' was already consumed by the first read, so it is put back in front of
			   	// the rest of the status line.
			   	String       strResponse   = 'R' + readLine(charset);
			    RtspHeader   rtspHeader    = null;
			   	int          contentLength = 0;
			   	String       header        = null;
			   	int          colon         = 0;
			
			   	// Characters 9 to 11 of a line like "RTSP/1.0 200 OK" give "200".
			   	statusCode     = strResponse.substring(9, 12);
			
				Logger.debug(logTag, strResponse + "," + statusCode);
		
				// Reads header lines up to the blank line. Every line is copied to rawHeaders
				// with CRLF. Lines without a colon are kept under the name "RTP-Info-2".
				do
				{
					// The blank line that ends the headers is still appended, so rawHeaders ends
					// with an empty CRLF line.
					header   = readLine(charset);
					
					rawHeaders.append(header).append('\r').append('\n');
			
					if ((colon = header.indexOf(':')) > 0)
					{
						rtspHeader = new RtspHeader(header.substring(0, colon).trim(), header.substring(++colon).trim());
			
						Logger.debug(logTag, rtspHeader.name + ":" + rtspHeader.value);
			
						// put a header to the header list
						headers.addElement(rtspHeader);
						
						// Content-Length is matched ignoring case; other header names case-sensitively.
						if (rtspHeader.name.equalsIgnoreCase("Content-Length"))
						{
							// A non-numeric value throws here and the whole call returns -1.
							contentLength = Integer.parseInt(rtspHeader.value);
						}
						
						else if (rtspHeader.name.equals("Session"))
						{
							sessionId = rtspHeader.value;
						}
					}
					else
					{
						Logger.debug(logTag, "[" + header + "]");
						
						if (header.length() > 0)
						{
							rtspHeader = new RtspHeader("RTP-Info-2", header.trim());
							
							headers.addElement(rtspHeader);
						}
					}
				}
				while (header.length() > 0);

				if (contentLength > 0)
				{
					// Content-Length counts bytes; a body cut short throws and gives -1 below.
					responseBody = readBody(contentLength, charset);
					
					Logger.debug(logTag, "############### content begin");
					Logger.debug(logTag, "[" + responseBody + "]");
					Logger.debug(logTag, "############### content end");
				}
				
				return 1;
			}
			else
			{
				Logger.debug(logTag, "recvResponse : invalid data received : first char=" + chFirst);
				return -1;
			}
		}
		catch (Exception e)
		{
			Logger.error(logTag, "Unknown exception10 occur(" + e.getMessage() + ")", e);
			return -1;
		}
	}
}
