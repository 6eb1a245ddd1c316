/*
 * Builds and parses SDP session descriptions. build writes SDP text from the session-level fields
 * plus codec, size and bit-rate arguments, adding an audio section and a video section that each
 * end with a control line. parse reads SDP text line by line back into the same session fields, a
 * table of session attributes, and MediaDescription objects indexed by their control value in
 * mediaByControl. Because parse overwrites the fields build reads, a parse before a build carries
 * the parsed connection and extra lines into the output.
 */
package com.zalmemex.tblock.poa.rtp;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.media.core.Config;

import java.util.Hashtable;

public class SdpSession
{
	public String      version           = "0";
	public String      origin            = "POA 1 1 IN IP4";
	public String      sessionName       = "POA";
	/**
	 * Holds complete lines including the "c=" prefix: build writes it as is, and parse collects
	 * whole lines here.
	 */
	public String      connection        = "c=IN IP4 127.0.0.1";
	public Hashtable   sessionAttributes = new Hashtable();
	public String      timing            = "0 0";
	/**
	 * Complete SDP lines joined by CRLF that build writes after the timing line; parse fills it
	 * from unrecognised lines between the t= line and the first m= line.
	 */
	public String      extraAttributes   = "";
	/**
	 * Maps a control attribute value such as "trackID=1" to the MediaDescription it belongs to.
	 */
	public Hashtable   mediaByControl    = new Hashtable();
	
	/**
	 * Written into the a=secured line when build is called with _bSecured; the no-argument
	 * constructor leaves it unset.
	 */
	private String     iv;

	public SdpSession()
	{
	}
	
	public SdpSession(String iv)
	{
		super();
		this.iv = iv;
	}

	public String build(boolean _bVAD, boolean _bCNG, boolean _bSecured, int _nServerMode, int _nAudioCodec, int _nVideoCodec, String _strVideoConfig, int _nWidth, int _nHeight, int _nVideoBitRate, int _nRotation, int _nAudioBitRate, int _nAudioFrequency, int _nAudioChannel)
	{
		int frameWidth  = _nWidth;
		int frameHeight = _nHeight;
		
		// A quarter turn swaps the sides: 640 by 480 with rotation 90 is announced as framesize
		// 480-640.
		if(_nRotation == 90 || _nRotation == 270)
		{
			frameWidth  = _nHeight;
			frameHeight = _nWidth;
		}
		
		StringBuffer buff = new StringBuffer();
		buff.append("v=");
		buff.append(version);
		buff.append("\r\n");
		buff.append("o=");
		buff.append(origin);
		buff.append("\r\n");
		buff.append("s=");
		buff.append(sessionName);
		buff.append("\r\n");
		
		if (connection.length() > 0)
		{
			buff.append(connection);
			buff.append("\r\n");
		}
		
		buff.append("a=range:npt=0-\r\n");
		buff.append("t=");
		buff.append(timing);
		buff.append("\r\n");
		
		if(_bSecured)
		{
			buff.append("a=secured:3des iv="+iv+"\r\n");
		}

		if (extraAttributes.length() > 0)
		{
			buff.append(extraAttributes);
			buff.append("\r\n");
		}

		// audio
		if(_nServerMode != 1601)
		{
			if(_nAudioCodec == 1) //aac
			{
				buff.append("m=audio 0 RTP/AVP 110");
				buff.append("\r\n");
				
				buff.append("a=rtpmap:110 MP4A-LATM/"+_nAudioFrequency+"/2\r\n");
				buff.append("a=fmtp:110 profile-level-id=30; object=2; bitrate="+_nAudioBitRate+"; cpresent=0; config=40002B203FC0");
				buff.append("\r\n");
				// b=AS takes the bit rate divided by 1024, so 128000 becomes 125.
				buff.append("b=AS:"+(_nAudioBitRate/1024));
				buff.append("\r\n");
			}
			else if(_nAudioCodec == 2) //mp3
			{
				buff.append("m=audio 0 RTP/AVP 14");
				buff.append("\r\n");
				buff.append("a=rtpmap:14 mpa/"+_nAudioFrequency+"/"+_nAudioChannel+"\r\n");
			}
			else if(_nAudioCodec == 3) //amr
			{
				buff.append("m=audio 0 RTP/AVP 113");
				buff.append("\r\n");
				buff.append("a=rtpmap:113 AMR/" + _nAudioFrequency);
				buff.append("\r\n");
				buff.append("a=fmtp:113 octet-align=1");
				buff.append("\r\n");
				buff.append("a=maxptime: 20");
				buff.append("\r\n");
			}
			else if(_nAudioCodec == 4) //iLBC
			{
				buff.append("m=audio 0 RTP/AVP 97");
				buff.append("\r\n");
				buff.append("a=rtpmap:97 iLBC/" + _nAudioFrequency);
				buff.append("\r\n");
				buff.append("a=fmtp:97 mode=20");
				buff.append("\r\n");
			}
			else if(_nAudioCodec == 6) //PCMA
			{
				buff.append("m=audio 54874 RTP/AVP 0");
				buff.append("\r\n");
				
				buff.append("a=rtpmap:0 PCMA/");
				buff.append(_nAudioFrequency);
				buff.append("\r\n");
			}
			else if(_nAudioCodec == 5) //speex
			{
				buff.append("m=audio 8008 RTP/AVP 97");
				buff.append("\r\n");
				buff.append("a=rtpmap:97 speex/");
				buff.append(_nAudioFrequency);
				buff.append("\r\n");
				buff.append(_bVAD ? "a=fmtp:97 mode=3;vbr=vad" : "a=fmtp:97 mode=3;vbr=off");
				buff.append(_bCNG ? ";cng=on" : ";cng=off");
				buff.append("\r\n");
				
				// With several audio frames sent together the packet time grows by 20 per frame,
				// so a count of 3 gives a=ptime:60.
				if(Config.multiSendCntForAudio > 1){
					buff.append("a=ptime:"+ (20*Config.multiSendCntForAudio));
					buff.append("\r\n");
				}
			}
			
			buff.append("a=control:trackID=1");
			buff.append("\r\n");
		}

		// video
		if(_nServerMode != 1600)
		{
			if(_nVideoCodec == 2) //mpeg4
			{
				buff.append("m=video 0 RTP/AVP 97");
				buff.append("\r\n");
				
				buff.append("a=rtpmap:97 MP4V-ES/1000\r\n");
				buff.append("a=fmtp:97 profile-level-id=8;framesize:"+frameWidth+"-"+frameHeight+";config="+_strVideoConfig);
				buff.append("\r\n");
				buff.append("a=framesize:97 "+frameWidth+"-"+frameHeight+"\r\n");
				buff.append("b=AS:"+(_nVideoBitRate/1024));
				buff.append("\r\n");
			}
			else if(_nVideoCodec == 1) //JPEG
			{
				buff.append("m=video 0 RTP/AVP 26\r\n");
				buff.append("a=rtpmap:26 JPEG/90000\r\n");
				buff.append("a=fmtp:26 framesize:"+frameWidth+"-"+frameHeight+"\r\n");
				buff.append("a=framesize:26 "+frameWidth+"-"+frameHeight+"\r\n");
			}
			else if(_nVideoCodec == 3) //H264
			{
				buff.append("m=video 0 RTP/AVP 96");
				buff.append("\r\n");
				
				buff.append("a=rtpmap:96 H264/90000\r\n");
				buff.append("a=fmtp:96 packetization-mode=1;profile-level-id=428028;framesize:"+frameWidth+"-"+frameHeight+";sprop-parameter-sets="+_strVideoConfig);
				buff.append("\r\n");
				buff.append("a=framesize:96 "+frameWidth+"-"+frameHeight+"\r\n");
				buff.append("b=AS:"+(_nVideoBitRate/1024));
				buff.append("\r\n");
			}
			
			if(_nRotation != 0){
				buff.append("a=rotated:"+ _nRotation);
				buff.append("\r\n");
			}
			
			buff.append("a=control:trackID=" + 2);
			buff.append("\r\n");
		}

		if(Logger.isDebugEnabled()) Logger.debug(getClass().getSimpleName(), getClass().getSimpleName()+"sdp = "+buff.toString());
		
		return buff.toString();
	}

	/**
	 * One m= section of a parsed SDP: the four parts of the m= line, payload-to-encoding pairs
	 * from rtpmap, the first fmtp token and the text after it, and each attribute of the section
	 * by name.
	 */
	public class MediaDescription
	{
		public String    media        = "";
		public String    port         = "";
		public String    protocol     = "";
		public String    format       = "";
		public String    encodingName = "";
		public String    formatParams = "";
		public Hashtable rtpmaps      = new Hashtable();
		public Hashtable attributes   = new Hashtable();

		public MediaDescription(String _strMedia, String _strPort, String _strProto, String _strFmt)
		{
			media    = _strMedia;
			port     = _strPort;
			protocol = _strProto;
			format   = _strFmt;
			
			if(Logger.isVerboseEnabled()) Logger.verbose("SDP", "strMedia: " + media + ", strPort: " + port + ", strProto: " + protocol + ", strFmt: " + format);
		}
	}

	public boolean parse(String _strContent)
	{
		MediaDescription mediaDescription = null;
		String           headerName       = null;
		String           headerValue      = null;
		// 0 before the t= line, 1 between t= and the first m= line, 2 inside media sections; it
		// decides where attribute and unrecognised lines go.
		int              parserMode       = 0;
		
		try
		{
			if(Logger.isVerboseEnabled()) Logger.verbose("SDP", "_strContent: " + _strContent);
			
			// These two are built by appending, so they are cleared rather than kept from the
			// defaults or an earlier parse.
			connection        = "";
			extraAttributes   = "";

			// Carriage returns are dropped so CRLF and LF line endings split the same way.
			String[] tokens   = _strContent.replaceAll("\r", "").split("\n");
			int      position = 0;
	
			while(tokens != null && position < tokens.length)
			{
				if(Logger.isVerboseEnabled()) Logger.verbose("SDP", "parsed : " + tokens[position]);
				String cleant = tokens[position++].trim();
				if(cleant.length() == 0)
				{
					// The first empty line ends parsing, and anything after it is ignored.
					break;
				}
	
				switch(cleant.charAt(0))
				{
					case 'v':// version
						version = cleant.substring(2).trim();
						break;
	
					case 'o':// origin
						origin = cleant.substring(2).trim();
						break;
	
					case 's':// session name
						sessionName = cleant.substring(2).trim();
						break;
						
					case 't': // time
						timing = cleant.substring(2).trim();
						parserMode = 1;
						break;
	
					case 'm': // media description
						// The m= line must split on single spaces into at least four parts;
						// "m=video 0 RTP/AVP 96" gives media video, port 0, protocol RTP/AVP and
						// format 96, while fewer parts throw and parse returns false.
						String[] mediaInfo = cleant.substring(2).trim().split(" ");
						mediaDescription = new MediaDescription(mediaInfo[0], mediaInfo[1], mediaInfo[2], mediaInfo[3]);
						parserMode = 2;
						break;
	
					case 'a': // attributes
						// Attributes with a colon are split into name and value; one without, such
						// as a=sendonly, is stored with the whole line as both key and value.
						int indexOfColon = cleant.indexOf(':');
						if(indexOfColon > 0)
						{
							headerName  = cleant.substring(2, indexOfColon);
							headerValue = cleant.substring(indexOfColon + 1);
							
							if(Logger.isVerboseEnabled()) Logger.verbose("SDP", "Attr name: " + headerName + ", value: " + headerValue);
						
							// A secured attribute is kept at session level even inside a media
							// section.
							if(parserMode == 2 && !headerName.equalsIgnoreCase("secured"))
							{
								if(headerName.equals("rtpmap"))
								{
									String[] encodings = headerValue.trim().split(" ");
									if(Logger.isVerboseEnabled()) Logger.verbose("SDP", "htPayloadType: " + encodings[0] + ", " + encodings[1]);
									// For "a=rtpmap:96 H264/90000" this stores 96 against
									// H264/90000; a value without a space throws and ends the
									// parse.
									mediaDescription.rtpmaps.put(encodings[0], encodings[1]);
								}
								else if(headerName.equals("fmtp"))
								{
									String[] formats = headerValue.trim().split(" ");
									// The first token of the fmtp value, the payload number, goes
									// to encodingName and the text after it to formatParams.
									mediaDescription.encodingName = formats[0];
									if(headerValue.length() >= mediaDescription.encodingName.length() + 1)
									{
										mediaDescription.formatParams = headerValue.substring(mediaDescription.encodingName.length() + 1);
									}
									if(Logger.isVerboseEnabled()) Logger.verbose("SDP", "strFormat: " + mediaDescription.encodingName + ", strFormatParam: " + mediaDescription.formatParams);
								}
								mediaDescription.attributes.put(headerName, headerValue);
								if(headerName.equals("control") && mediaDescription != null)
								{
									if(Logger.isDebugEnabled()) Logger.debug("SDP", "#### CHANNEL INFO ADDED : " + headerValue);
									mediaByControl.put(headerValue, mediaDescription);
								}
							}
							else
							{
								sessionAttributes.put(headerName, headerValue);
							}
						}
						else
						{
							(parserMode == 2 ? mediaDescription.attributes : sessionAttributes).put(cleant, cleant);
						}
						break;
	
					default:
						// Other lines, such as c= or b=, join connection before t= and
						// extraAttributes after it; inside media sections they are dropped.
						if(parserMode == 0)
						{
							if(connection.length() > 0)
							{
								connection += "\r\n";
							}
	
							connection += cleant;
						}
						else if(parserMode == 1)
						{
							if(extraAttributes.length() > 0)
							{
								extraAttributes += "\r\n";
							}
	
							extraAttributes += cleant;
						}
						break;
				}
			}
		}
		catch (Exception e)
		{
			if(Logger.isErrorEnabled()) Logger.error("SDP", "error: " + e.getMessage(), e);
			return false;
		}
		
		return true;
	}
}
