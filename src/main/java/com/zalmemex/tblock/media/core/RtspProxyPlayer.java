package com.zalmemex.tblock.media.core;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.common.ErrorObject;
import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.PoaException;
import com.zalmemex.tblock.poa.rtp.RtpPacket;
import com.zalmemex.tblock.poa.rtp.RtcpPacket;
import com.zalmemex.tblock.poa.rtp.RtspChannel;
import com.zalmemex.tblock.poa.rtp.RtspClient.RtspHeader;
import com.zalmemex.tblock.poa.rtp.SdpSession;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RtspProxyPlayer 
{
	
	/**
	 * RTP packets read from the server, taken in arrival order by the sender thread; its size is
	 * also what the prepare timer and the sender compare with m_nBufferThreshold.
	 */
	private ConcurrentLinkedQueue packetQueue;
	/**
	 * Players waiting to be released; releaseMediaPlayer adds one and its background thread polls
	 * one.
	 */
	private ConcurrentLinkedQueue playerQueue;
	private Controller controller;
	private Timer prepareTimer;
	private String serverAddress;
	private int serverPort;
	private ClientListenerThread clientListener;
	private ServerListenerThread serverListener;
	private SenderThread senderThread;
	/**
	 * Despite the suffix, this value is compared with packet counts in packetQueue, not with
	 * milliseconds.
	 */
	private int m_nDefaultBufferMs= 500;
	String m_strURL;
	
	/**
	 * Bounds both the connect or bind attempts in the start methods and the automatic restarts
	 * after a thread error.
	 */
	private int m_maxRetries=3;
	private ServerSocket serverSocket = null;
	/**
	 * While true, the client thread waits on lock before reading the next request.
	 */
	boolean m_bRTSPBusy = false;
	RtspChannel serverSession = null;
	RtspChannel clientSession = null;
	/**
	 * Client UDP ports parsed from the player's SETUP Transport headers; the sender sends audio
	 * packets to audioPort and every other packet to videoPort.
	 */
	int audioPort = 0;
	int videoPort = 0; 
	/**
	 * Transport value echoed in SETUP replies: the player's own Transport header plus a
	 * server_port pair, set by the client thread just before each SETUP is answered.
	 */
	String m_strTransPort="";
	Object lock = new Object();
	String m_strLocalhost="127.0.0.1";
	/**
	 * Overwritten by bindServerSocket with the port the system assigns, so buildRtspUrl uses the
	 * bound port rather than this initial value.
	 */
	int m_nLocalPort=43557;
	SurfaceHolder playerSurfaceHolder = null;
	/**
	 * Keyed by "OPTIONS", "DESCRIBE", "SETUP1", "SETUP2", "PLAY" or "TEARDOWN"; each value is a
	 * two-element list holding the header Vector and the body String of a server response.
	 */
	public Map m_mResponse =new HashMap();
	/**
	 * Reset to 1 when a player connects and incremented on each SETUP, so the first two SETUP
	 * requests map to the keys "SETUP1" and "SETUP2".
	 */
	int m_nCSeq=0;
	/**
	 * Polled by the matching thread loops; a set flag makes a loop exit at its next check.
	 */
	boolean m_bServerStop = false;
	boolean m_bClientStop = false;
	boolean m_bSenderStop = false;
	/**
	 * Set once the PLAY reply has reached the player; the sender thread sends nothing until then.
	 */
	boolean m_bPlaying = false;
	/**
	 * 1 by default, 2 when the source URL ends in "l"; mode 2 halves the buffer threshold and
	 * selects the 100 ms fallback audio interval.
	 */
	int m_nStreamMode = 1;
	/**
	 * Restart counters for the client and server threads, compared with m_maxRetries and reset on
	 * success or on giving up.
	 */
	int m_nRetryCount = 0;
	int m_nServerRetryCount = 0;
	int m_nBufferThreshold = m_nDefaultBufferMs;
	/**
	 * Audio clock rate taken from the rewritten DESCRIBE body; 0 until then.
	 */
	int m_nClockRate = 0;
	/**
	 * Set by a thread's catch block and read in its finally block to choose between a restart and
	 * an error report.
	 */
	boolean m_bClientError = false;
	boolean m_bServerError = false;
	boolean m_bSenderError = false;
	
	public MediaPlayer m_Player = null;
	public OnBufferingUpdateListener m_BufListener = null;
	public Statistics m_stat = null;
	private boolean m_bIsVideo = true;
	/**
	 * True when the DESCRIBE body holds a second track control line; m_bIsVideo alone does not
	 * cause video to be set up.
	 */
	private boolean m_bHasVideo = false;
	/**
	 * 1 when the SDP announces AMR audio on payload type 113, which fixes the pacing interval at
	 * 20 ms.
	 */
	private int m_nIsAmr =0;
	/**
	 * Payload type that separates audio packets from video ones in the server and sender threads.
	 */
	private int m_nAudioPT = 110;
	
	public RtspProxyPlayer(Controller controller)
	{
		this.controller = controller;
		// Both queues are concurrent because the server, sender, timer and release threads reach
		// them without a lock.
		packetQueue = new ConcurrentLinkedQueue();
		playerQueue = new ConcurrentLinkedQueue();
		m_stat = Statistics.getInstance();
		
	}		
	// Rewrites the stored PLAY response with the last sent packets and keeps it under "OPTIONS"
	protected void applyRtpInfo(RtpPacket a, RtpPacket v)
	{
		// Does nothing until setupRtspSession has stored a PLAY response with both its headers and
		// its body.
		ArrayList response = (ArrayList)m_mResponse.get("PLAY");
		if( null == response || 2 != response.size() )
		{
			return;
		}
		// The headers are changed in place, so the Vector stored under "PLAY" sees the same new
		// values.
		Vector headers = (Vector)response.get(0);
		String body = (String)response.get(1);
		RtspHeader rtspHeader = null;
		for( int i = 0; i < headers.size(); i++ )
		{
			StringBuilder buff = new StringBuilder();
			rtspHeader = (RtspHeader) headers.get(i);
			if( rtspHeader.name.equals("RTP-Info") )
			{
				// A null packet leaves the header's old value; the format written,
				// "seq=N;rtptime=T;", is the one the PLAY branch of sendRtspRequest parses back,
				// with each field ending in ';'.
				if(a==null)continue;
				buff.append("seq=");
				buff.append(a.sequenceNumber);
				buff.append(";rtptime=");
				buff.append(a.timestamp);
				buff.append(";");
				rtspHeader.value = buff.toString();
			}
			else if( rtspHeader.name.equals("RTP-Info-2") )
			{
				if(v==null)continue;
				buff.append("seq=");
				buff.append(v.sequenceNumber);
				buff.append(";rtptime=");
				buff.append(v.timestamp);
				buff.append(";");
				rtspHeader.value = buff.toString();
			}
		}
		ArrayList list = new ArrayList();
		list.add(headers);
		list.add(body);
		// Replaces the OPTIONS entry with the PLAY headers and body; the OPTIONS reply builds its
		// own header text, so only this entry's body is sent.
		m_mResponse.put("OPTIONS",list);
		return;
		
	}
	public void setDataSource(String strSourceIp,int nSourcePort, String strSourcePath )
	{
		// The path is stored both as the URL for the RTSP session and as the address handed to
		// connect along with nSourcePort.
		if( Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName(), "setDataSource : " +  strSourcePath );
		m_strURL = strSourcePath;
		serverAddress = strSourcePath;
		serverPort = nSourcePort;
		m_nBufferThreshold = this.m_nDefaultBufferMs;
		m_nStreamMode = 1;
		if( m_strURL.length() > 0 )
		{
			// Only the last character is checked: a path ending in "l" selects mode 2 and a
			// threshold of 500/2 = 250 packets.
			String strTail = m_strURL.substring(m_strURL.length()-1,m_strURL.length());
			if( null != strTail && "l".equals(strTail) )
			{
				m_nStreamMode = 2;
				m_nBufferThreshold = this.m_nDefaultBufferMs/2;
			}
		}
		
		
	}
	/**
	 * Read by setupRtspSession, which sets up a video track only when this is true and the SDP has
	 * one.
	 */
	public void setVideoEnabled(boolean bIsVideo)
	{
		m_bIsVideo = bIsVideo;
	}
    /**
     * Stops the listener, then opens a new connection and thread; any exception, including a
     * connect that fails on every attempt, yields false.
     */
    public boolean restartServer() 
    {
    	boolean bRc = true;
        try
        {
        	this.stopServerListener();
            this.startServerListener();
        }
        catch( Exception ex)
        {
        	bRc = false;
        }
        return bRc;
        
    }	
    /**
     * Rebuilds only the player side; the server connection and packetQueue are kept, so buffered
     * packets remain for the new player.
     */
    public boolean restartClient() 
    {
    	boolean bRc = true;
        try
        {
        	// Cleared first so the sender pauses while the player is being replaced.
        	this.m_bPlaying = false;
        	
        	this.stopClientListener();
        	this.stopPrepareTimer();
        	
        	this.releaseMediaPlayer();
        	
        	this.createMediaPlayer();
        	this.startClientListener();
        	this.startPrepareTimer();
        	
        }
        catch( Exception ex)
        {
        	bRc = false;
        }
        return bRc;
        
    }	
	/**
	 * Each start step throws PoaException on failure, which stops the sequence at that step.
	 */
	public void prepare()
	{
		if( Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName(), "prepare = m_bIsVideo"+ m_bIsVideo);
		
		try
		{
			if( Statistics.enabled )
			{
				
				m_stat.startStatistics();
			}
			this.createMediaPlayer();
			this.startServerListener();
			this.startClientListener();
				this.startSenderThread();
			this.startPrepareTimer();
		}
		catch ( PoaException poaEx )
		{
			if( Logger.isErrorEnabled() )Logger.error( getClass().getSimpleName(), getClass().getSimpleName() + ":: 1: " + poaEx.getMessage(),poaEx );
			// A PoaException passes through unchanged; any other exception is wrapped as E0003.
			throw poaEx;
		}
		catch ( Exception ex )
		{
			if( Logger.isErrorEnabled() )Logger.error( getClass().getSimpleName(), getClass().getSimpleName() +":: 3: "+ ex.getMessage(),ex );
			throw new PoaException( new ErrorObject( "E0003", "Proxy Player init fail!!!!" ), ex );
		}
		
	}
	
	public void startPrepareTimer()
	{
		if( Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName(), " CreatePrepareTimer Call timerPrepare="+ prepareTimer );		
		
		// Cancels an earlier timer so only one prepare task runs at a time.
		if( null != this.prepareTimer )
		{
			this.prepareTimer.cancel();
			this.prepareTimer = null;
		}
		// A non-daemon timer whose first check runs after 500 ms and then every 100 ms.
		this.prepareTimer = new Timer(false);
		PrepareTimerTask puttask = new PrepareTimerTask();
		this.prepareTimer.schedule(puttask,500,100);
	}	
	// Starts the media player once enough packets are buffered
	class PrepareTimerTask extends TimerTask
	{
		public void run( )
		{
			
			try
			{				
				
				if( Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName()," PrepareTimerTask 1 Count="+ packetQueue.size());
				// The player is pointed at the local URL only once more than m_nBufferThreshold
				// packets are queued, for example at the 501st packet with the default 500. By
				// then the server thread has finished the handshake and stored every response the
				// player will ask for.
				if( m_nBufferThreshold < packetQueue.size())
				{					
					m_Player.setDataSource(buildRtspUrl());
					if( m_bHasVideo )
					{
						m_Player.setDisplay(playerSurfaceHolder);
					}
					// Preparation continues asynchronously; the OnPreparedListener set in
					// createMediaPlayer then starts playback.
					m_Player.prepareAsync();					
					
					// Cancelling from inside the task stops further runs, so each timer prepares
					// the player at most once.
					prepareTimer.cancel();
					prepareTimer = null;
				}
			}
			catch ( Exception ex )
			{
				// A failure also ends the timer, so no further attempt is made until
				// startPrepareTimer runs again.
				if( null != prepareTimer )
				{
					prepareTimer.cancel();
					prepareTimer = null;
				}
				if( Logger.isErrorEnabled() )Logger.error( getClass().getSimpleName(), getClass().getSimpleName() +":: 1: "+ ex.getMessage(),ex);
			}
			
		}
	}	

	/**
	 * Keeps the source path and replaces scheme, host and port with those of the loopback
	 * listener.
	 */
	private String buildRtspUrl()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("rtsp://").append(m_strLocalhost).append(":").append(m_nLocalPort).append("/");
		int nSlashPos = m_strURL.indexOf('/',8);
		if( nSlashPos > 0 )
		{
			buf.append(m_strURL.substring(nSlashPos+1));
		}
		return buf.toString();
	}
	public void setBufferingListener(OnBufferingUpdateListener caller)
	{
		m_BufListener = caller; 
		
	}
	/**
	 * Read by the prepare task, which attaches it to the player only when the SDP announced video.
	 */
	public void setSurfaceHolder(SurfaceHolder playersurfaceholder)
	{
		playerSurfaceHolder = playersurfaceholder;
		if( Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName(), "################# setSurfaceHolder : this.playerSurfaceHolder ="+ playerSurfaceHolder);
	}
	// Answers a request of the local player with the response stored from the real server
	public void sendRtspRequest(RtspChannel pRtsp) 
    {   
        
        // Here statusCode carries the request method, as the comparison with "SETUP" shows; a
        // request without one gets no reply.
        if( null != pRtsp.statusCode && pRtsp.statusCode.length() > 0 )
        {
	        String strKey = pRtsp.statusCode;
	        // SETUP keys take a running suffix from m_nCSeq, so the first SETUP after connecting
	        // looks up "SETUP1" and the second "SETUP2"; every other method is looked up by its
	        // own name.
	        if( "SETUP".equals(strKey) )
	        {
	        	strKey = this.clientSession.statusCode + this.m_nCSeq++;
	        }
	        else
	        {
	        	strKey = this.clientSession.statusCode;
	        }
			ArrayList response = (ArrayList)m_mResponse.get(strKey);
			int i = 0;
			// A method with no stored entry, for example PAUSE or GET_PARAMETER, gets no reply at
			// all.
			if( null != response && 2 == response.size() )
			{
				Vector headers = (Vector)response.get(i);
				String body = (String)response.get(1);
				StringBuilder buff = new StringBuilder();
				String strResponse="";
				if( "OPTIONS".equals(strKey) )
				{
					// The OPTIONS reply is built locally with a fixed method list instead of being
					// copied from the server.
					strResponse = buff.append("Server: mediaproxy").append("\r\n")
				    	.append("Content-Length: "+0).append("\r\n")
				    	.append("Cseq: 0").append("\r\n")
					    .append("Public: DESCRIBE,SETUP,TEARDOWN,PLAY,PAUSE,GET_PARAMETER").append("\r\n")
					    .append("\r\n").toString();
				}
				else if( "DESCRIBE".equals(strKey) )
				{

					RtspHeader rtspHeader = null;
					// Keeps the server SDP from the first "a=control:*" onward and puts locally
					// built session lines in front of it; the body must contain that attribute.
					body = body.substring(body.indexOf("a=control:*"));
					body  = new StringBuffer().append("v=0").append("\r\n")
						.append("s=").append("\r\n")
						.append("u=http://").append("\r\n")
						.append("e=admin@").append("\r\n")
						.append("o=Mediaproxy 1 1 IN IP4 "+m_strLocalhost).append("\r\n")
						.append("a=X-IBT:5").append("\r\n")
						.append("a=range:npt=0-"+"").append("\r\n")
						.append("c=IN IP4 0,0,0,0").append("\r\n")
						.append("t=0 0").append("\r\n")
						.append(body).toString();
					
                    if( body.length() > 0 )
                    {
                        // AMR on payload type 113 fixes an 8000 Hz clock; otherwise the rate is
                        // read after the 23-character prefix "a=rtpmap:110 MP4A-LATM/" up to the
                        // next '/'. Example: "a=rtpmap:110 MP4A-LATM/44100/2" gives 44100.
                        if( body.indexOf("a=rtpmap:113 AMR/") >= 0 )
                        { 
                        	m_nClockRate = 8000;
                        	m_nIsAmr = 1;
                        	m_nAudioPT = 113;
                        }
                        else
                        {
                        	int nPos = body.indexOf("a=rtpmap:110 MP4A-LATM/") + 23;
                        	m_nClockRate = Integer.valueOf(body.substring(nPos,body.indexOf("/",nPos)));
                        	m_nIsAmr = 0;
                        	m_nAudioPT = 110;
                       	 	
                        }
                    }										
					// Server headers are copied except Transport, which echoes the player's own
					// transport, and Content-Length, which is recalculated because the body was
					// rewritten.
					for( i = 0; i < headers.size(); i++ )
					{
						rtspHeader = (RtspHeader) headers.get(i);
						if( rtspHeader.name.equals("Transport") )
						{
							buff.append("Transport: ");
							buff.append(m_strTransPort);
						}
						else if( rtspHeader.name.equals("Content-Length") )
						{
							int nBodyLength = body.length();
							buff.append(rtspHeader.name);
							buff.append(": ");
							buff.append(nBodyLength);
						}
						else
						{
							buff.append(rtspHeader.name);
							buff.append(": ");
							buff.append(rtspHeader.value);
						}
						buff.append("\r\n");
					}
					strResponse = buff.append("\r\n").toString();
				}
				else if( "SETUP1".equals(strKey) )
				{
					// Same header rewrite as in DESCRIBE, for the audio track; m_strTransPort
					// holds the transport of the SETUP now being answered.
					RtspHeader rtspHeader = null;
					for( i = 0; i < headers.size(); i++ )
					{
						rtspHeader = (RtspHeader) headers.get(i);
						if( rtspHeader.name.equals("Transport") )
						{							
							buff.append("Transport: ");
							buff.append(m_strTransPort);
						}
						else if( rtspHeader.name.equals("Content-Length") )
						{
							int nBodyLength = body.length();
							buff.append(rtspHeader.name);
							buff.append(": ");
							buff.append(nBodyLength);
						}
						else
						{
							buff.append(rtspHeader.name);
							buff.append(": ");
							buff.append(rtspHeader.value);
						}
						buff.append("\r\n");
					}
					strResponse = buff.append("\r\n").toString();
						
				}
				else if( "SETUP2".equals(strKey) )
				{
					// Video track counterpart of the SETUP1 branch.
					RtspHeader rtspHeader = null;
					for( i = 0; i < headers.size(); i++ )
					{
						rtspHeader = (RtspHeader) headers.get(i);
						if( rtspHeader.name.equals("Transport") )
						{							
							buff.append("Transport: ");
							buff.append(m_strTransPort);
						}
						else if( rtspHeader.name.equals("Content-Length") )
						{
							int nBodyLength = body.length();
							buff.append(rtspHeader.name);
							buff.append(": ");
							buff.append(nBodyLength);
						}
						else
						{
							buff.append(rtspHeader.name);
							buff.append(": ");
							buff.append(rtspHeader.value);
						}
						buff.append("\r\n");
					}
					strResponse = buff.append("\r\n").toString();
						
				}
				else if( "PLAY".equals(strKey) )
				{
					RtspHeader rtspHeader = null;
					String strAudioTime = null;
					String strVideoTime = null;
					String strAudioSeq = null;
					String strVideoSeq = null;
					String cSeq = "3";
					
					// Each RTP-Info value must hold "seq=" and "rtptime=", each followed by ';'.
					// Example: "seq=1200;rtptime=5000;" gives seq 1200 and rtptime 5000 for that
					// track.
					for( i = 0; i < headers.size(); i++ )
					{
						rtspHeader = (RtspHeader) headers.get(i);
						if( rtspHeader.name.equals("RTP-Info"))
						{
							String value = rtspHeader.value;
							
							int nPos = value.indexOf("seq=");
							nPos += "seq=".length();	
							strAudioSeq = value.substring(nPos,value.indexOf(";",nPos));
							nPos = value.indexOf("rtptime=");
							nPos += "rtptime=".length();
							strAudioTime = value.substring(nPos,value.indexOf(";",nPos));
						}
						else if( rtspHeader.name.equals("RTP-Info-2"))
						{
							String value = rtspHeader.value;
							
							int nPos = value.indexOf("seq=");
							nPos += "seq=".length();	
							strVideoSeq = value.substring(nPos,value.indexOf(";",nPos));
							nPos = value.indexOf("rtptime=");
							nPos += "rtptime=".length();
							strVideoTime = value.substring(nPos,value.indexOf(";",nPos));
						}
						else if( rtspHeader.name.equalsIgnoreCase("Cseq"))
						{
							cSeq = rtspHeader.value;
						}
						
					}
					// Both tracks are announced in one RTP-Info line, using the CSeq copied from
					// the stored headers, or 3 if none was found.
					buff.append("Server: mediaproxy").append("\r\n")
						.append("RTP-Info: " 
					+ "url=trackID=1;seq="+strAudioSeq+";rtptime="+strAudioTime+","
					+ "url=trackID=2;seq="+strVideoSeq+";rtptime="+strVideoTime)
						.append("\r\n")
						 .append("Content-Length: "+0).append("\r\n")
					    .append("Cache-Control: no-cache").append("\r\n")
					    .append("Cseq: "+cSeq).append("\r\n")
					    .append("\r\n")
					    ;
					strResponse = buff.toString();

					// Passes 0 as the client channel's timeout once PLAY is answered; before that
					// it uses Config.rtspSocketSoTimeOutForMinLatency, set in the client thread.
					this.clientSession.setSoTimeout(0);

				}
				else if( "TEARDOWN".equals(strKey) )
				{
					// A TEARDOWN is answered with status 200 and no header text or body.
					body="";
				}
				
				// Only a successful PLAY reply turns on the sender; a failed send raises E0004
				// into the client thread's loop.
				if( this.clientSession.sendResponse( "200", strResponse, body) )
				{
					if( "PLAY".equals(strKey) )
					{
						m_bPlaying = true;
					}
				}
				else
				{
					throw new PoaException( new ErrorObject( "E0004", "sendPacket to Server fail" ) );
				}		
				
			}

        }    
    }	
	class ServerListenerThread extends Thread
	{
	   	public ServerListenerThread()
	   	{
	   	}
		/**
		 * Takes the channel from the controller and connects with the controller's timeouts; an
		 * exception counts as a failed attempt, and startServerListener calls this up to
		 * m_maxRetries times.
		 */
		public boolean connectRtsp( String strURL )
		{
			try
			{
				serverSession = (RtspChannel) controller.getRtsp();

				if( serverSession.connect(serverAddress,serverPort,strURL
						,controller.getRtspSocketConnectTimeOut()
						,controller.getRtspSocketSoTimeOut()) )
				{
					if( controller.getOnConnectedListener() != null )
					{
						controller.getOnConnectedListener().onConnected();
					}
					return true;
				}
				
			}
			catch( Exception ex )
			{
				Logger.error(getClass().getSimpleName(),getClass().getSimpleName()+":: "+ ex.getMessage(),ex);				
				return false;	
			}
			return false;
		}
		public void run() 
		{
			
			Controller parent = controller;
			boolean bNot_Found = false;
			parent.notifyReceiverStarted(getClass().getSimpleName());
			m_bServerError = false;				
			try
			{
				try
				{
					// A failed handshake ends the thread through the PoaException handler; a 404
					// status is remembered so the finally block reports it instead of retrying.
					setupRtspSession();
				}
				catch( Exception ex )
				{
					
					Logger.error( getClass().getSimpleName(), "ServerListenerThread doRtspSessionProcess ERROR", ex);
					String statusCode = serverSession.statusCode;
					if(statusCode.equals("404"))
					{
						bNot_Found = true;
					}
					throw new PoaException( new ErrorObject( "E0003", "ServerListenerThread doRtspSessionProcess ERROR" ), ex);
				}
				long lPreVideoRtptime = 0;
				int nStatus = 0;
				// As handled here, receiveResponse returns 2 for an interleaved RTP frame, 3 for
				// an RTCP packet and -1 for an error; 1 queues nothing.
				while( ! Thread.currentThread().isInterrupted() )
				{
					
					if( m_bServerStop )
					{
						break;
					}
					nStatus = serverSession.receiveResponse();					
					// Any status other than 3 resets the restart counter, so a connection that
					// delivers data starts with the full retry budget again.
					if( 3 != nStatus )
					{
						m_nServerRetryCount = 0;
					}
					
					// Checked again after the blocking receive, so a stop requested in the
					// meantime drops the result.
					if( m_bServerStop )
					{
						break;
					}
					if( serverSession.statusCode.equals("404"))
					{
						bNot_Found = true;
						throw new PoaException( new ErrorObject( "E0010", "404 not found recv") );
					}
					else if( 1 == nStatus )
					{
					}
					else if( 2 == nStatus )
					{
						RtpPacket packet = serverSession.getInterleavedFrame();
						// Packets are decrypted from payloadOffset when both an IV from the SDP
						// and an encryption key are present.
						byte[] key = controller.getCryptoIV();
						if(key!=null && controller.getEncryptionKey()!=null)
						{
							packet.buffer = controller.decrypt(packet.buffer,packet.payloadOffset);
						}
						if( null != packet )
						{
							// Audio packets report their timestamp under code 1200; other packets
							// report code 1201 only when the timestamp changes, so several packets
							// with one timestamp count once.
							if( packet.payloadType == m_nAudioPT )
							{
								if( Statistics.enabled )
								{
									m_stat.updateStatistics(1200, packet.timestamp );
								}
							}
							else
							{
								if( Statistics.enabled && lPreVideoRtptime != packet.timestamp )
								{
									m_stat.updateStatistics(1201, 0 );
								}
								lPreVideoRtptime = packet.timestamp;
							}
							// The queue size after each add is reported under code 1205.
							packetQueue.add(packet);
							if( Statistics.enabled )
							{
								m_stat.updateStatistics( 1205, packetQueue.size() );
							}
						}
			
					}
					else if( 3 == nStatus )
					{
						if( Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName(), "recv RTCP request from Server." );
						RtcpPacket packet = serverSession.getRtpPacket();
						// RTCP packets go to the controller rather than into the queue.
						controller.receive( null, 0, 0, 0, 255, packet);						
					}
					else if( -1 == nStatus )
					{
						throw new PoaException( new ErrorObject( "E0022", "RTP Error received") );
					}
				}
				
			}
			catch( PoaException ex )
			{
				// A PoaException always marks a server error; other exceptions do so only when
				// they are not an InterruptedException and the controller state is 1003 or 1001.
				Logger.error( getClass().getSimpleName(), getClass().getSimpleName()+":: "+ ex.getMessage()+": " +controller.getState(),ex);
				controller.notifyReceiverStopped(getClass().getSimpleName());
				m_bServerError = true;
			}
			catch( Exception ex )
			{
				Logger.error( getClass().getSimpleName(), getClass().getSimpleName()+":: "+ ex.getMessage()+": " +controller.getState(),ex);
				controller.notifyReceiverStopped(getClass().getSimpleName());
				if( !(ex instanceof InterruptedException) )
				{	
					
					try
					{							
						if( null != controller && ( controller.getState() == 1003 || controller.getState() == 1001 ))
						{
							m_bServerError = true;
						}
					}
					catch( Exception ex1)
					{
			           	if( Logger.isErrorEnabled() )Logger.error( getClass().getSimpleName(), Thread.currentThread().getName() +" : "+ getClass().getSimpleName()+":: "+ ex1.getMessage(),ex1);	
			        }
				}
			}
		           finally
		           {
		        		
						controller.notifyReceiverStopped(getClass().getSimpleName());
						
						// Up to m_maxRetries restarts are made from this thread, each opening a
						// new connection and thread; a 404 or a spent budget resets the counter
						// and reports E0010 or E0003. Example: with 3 retries, the fourth error
						// without data in between is reported.
						if( m_bServerError )
    					{
		            		m_nServerRetryCount++;
		            		if( m_maxRetries >= m_nServerRetryCount && ( !bNot_Found ) )
		            		{
		            			// A failed restart reports E0003 at once without using the
		            			// remaining retries.
		            			if( !restartServer() )
		            			{
		            				m_nServerRetryCount = 0;
		            				controller.onError(new PoaException( new ErrorObject( "E0003", "ServerListenerThread run ERROR 1" ))); 
		            			}
		            		}
		            		else 
		            		{
		            			m_nServerRetryCount = 0;
		            			if(bNot_Found)
		            			{
		            				controller.onError(new PoaException( new ErrorObject( "E0010", "404 not found recv" ) ));
		            			}
		            			else
		            			{
		            				controller.onError(new PoaException( new ErrorObject( "E0003", "ServerListenerThread run ERROR 2" ) ));
		            			}
		            			
		            		}
    					}
					}					
			
		}
		
	}
	/**
	 * Raises the stop flags for the named roles and stops the player; the threads exit at their
	 * next flag check, but nothing is released here.
	 */
	public void stopRoles( ArrayList<String> select )
	{
		if( select.contains("server"))
		{
			m_bServerStop = true;
		}
		if( select.contains("client"))
		{
			m_bClientStop = true;
		}
		if( select.contains("sender"))
		{
			m_bSenderStop = true;		
		}
		
		this.m_Player.stop();
	}
	/**
	 * Role names are "server", "client" and "sender"; the prepare timer and the player are
	 * released whatever the selection.
	 */
	public void releaseRoles( ArrayList<String> select )
	{
		m_bPlaying = false;
		
		if( select.contains("server"))
		{
			stopServerListener();
		}
		if( select.contains("client"))
		{
			stopClientListener();
		}
		if( select.contains("sender"))
		{
			stopSenderThread();
		}
		
		stopPrepareTimer();
		releaseMediaPlayer();
	}
	/**
	 * Creates a new player and restarts the prepare timer whatever the selection; only the named
	 * roles get new threads or connections.
	 */
	public void startRoles(ArrayList<String> select) 
	{
		createMediaPlayer();
		
		
		
		if( select.contains("server"))
		{
			startServerListener();
		}
		if( select.contains("client"))
		{
			startClientListener();
		}
		if( select.contains("sender"))
		{
			startSenderThread();
		}
		
		startPrepareTimer();
	}
	/**
	 * Binding happens before the thread starts, so m_nLocalPort already holds the bound port when
	 * the prepare task builds the URL; after m_maxRetries failed binds, E0003 is thrown.
	 */
	public void startClientListener() 
	{
		if( Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName(), " CreateClientListener Call" );
	
			
		clientListener = new ClientListenerThread();

		boolean bConnec = false;
		for( int i = 0; i < m_maxRetries; i++ )
		{
			if( clientListener.bindServerSocket() )
			{
				bConnec = true;
				break;
			}
		}			
		if( bConnec )
		{
			m_bClientStop = false;
			clientListener.start();
		}
		else
		{
			throw new PoaException( new ErrorObject( "E0003", "CreateClientListener Connect Fail!!!!" ));
		}
	}
	/**
	 * The stop flag is cleared only after a successful connect, just before the thread starts.
	 */
	public void startServerListener()
	{
		if( Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName(), " CreateServerListener Call" );
		
			
		serverListener = new ServerListenerThread();
			
		boolean bConnec = false;
		for( int i = 0; i < m_maxRetries; i++ )
		{
			if( serverListener.connectRtsp(this.m_strURL) )
			{
				bConnec = true;
				break;
			}
		}			
		if( bConnec )
		{
			m_bServerStop = false;				
			serverListener.start();
		}
		else
		{
			throw new PoaException( new ErrorObject( "E0003", "CreateServerListener Connect Fail!!!!" ));
		}
		
	}

	// Runs OPTIONS, DESCRIBE, SETUP and PLAY against the server and stores each response
	protected void setupRtspSession() 
	{
		// Clearing first makes a restart store a fresh set of responses; each step stores a
		// shallow clone of the channel's header Vector with the body, and every failed step
		// disconnects and throws.
		this.m_mResponse.clear();
		StringBuilder input = new StringBuilder();
		if( serverSession.sendOptions() )
		{
			if(-1 != serverSession.receiveResponse() )
			{
				if( serverSession.statusCode.equals("200"))
				{												
					Vector headers = (Vector) serverSession.headers.clone();
					ArrayList list = new ArrayList();
					list.add(headers);
					list.add(serverSession.responseBody);
					this.m_mResponse.put("OPTIONS",list);
				}
				else
				{
					serverSession.disconnect();
        			throw new PoaException( new ErrorObject( "E0018", "Send option fail 2" ));
				}
			}
			else
			{
				serverSession.disconnect();
    			throw new PoaException( new ErrorObject( "E0018", "Send option fail 2" ));
			}
		}
		else
		{
			serverSession.disconnect();
			throw new PoaException( new ErrorObject( "E0018", "Send option fail" ));
		}
		input = new StringBuilder();
		if( serverSession.describeDefault() )
		{
			// Only a 404 status ends the handshake at this step.
			serverSession.receiveResponse();
			if( serverSession.statusCode.equals("404"))
			{
				throw new PoaException( new ErrorObject( "E0010", "404 not found recv") );
			}
			SdpSession sdpSession = serverSession.getSessionDescription();
			Vector headers = (Vector) serverSession.headers.clone();
			ArrayList list = new ArrayList();
			list.add(headers);
			list.add(serverSession.responseBody);
			this.m_mResponse.put("DESCRIBE",list);			
			
			// A "secured" session attribute requires an encryption key and an IV given in hex
			// after "iv="; the IV is stored on the controller for the server thread's decryption.
			String securedAttr = (String)sdpSession.sessionAttributes.get("secured");
	      	if(securedAttr!=null)
	      	{
	      		if(controller.getEncryptionKey()==null)
	      		{
	      			throw new PoaException( new ErrorObject( "E0020", "SDP Contains secured attribute but no randKey exist." ));
	      		}
	      		String[] splitv = securedAttr.split("iv=");
	      		try
	      		{
		      		String hashedcryptoIV = splitv[1];
		      		controller.setCryptoIV(Util.hexStrToByteArray(hashedcryptoIV));
		      		Logger.debug(getClass().getSimpleName(), " hashedcryptoIV="+hashedcryptoIV);
	      		}
	      		catch( Exception e)
	      		{
	      			throw new PoaException( new ErrorObject( "E0020", "SDP Contains secured attribute but no iv included." ));
	      		}
	      	}      	
			m_bHasVideo = false;
			// Video is detected by a second track control line anywhere after the start of the
			// body.
			if( serverSession.responseBody.indexOf("a=control:trackID=2") > 0 )
			{
				m_bHasVideo = true;
			}
			
			HashMap _map = new HashMap();
			_map.put("hasVideo", Boolean.valueOf(m_bHasVideo));
			
			
			input = new StringBuilder();
			// Track 1 is set up on interleaved channels 0-1, and track 2 on 2-3 when video is both
			// wanted and present.
			if( serverSession.setupTrack( "/trackID=1", "0-1" ) )
			{
				if(-1 != serverSession.receiveResponse() )
				{
					if( serverSession.statusCode.equals("200"))
					{
						Vector setupHeaders = (Vector) serverSession.headers.clone();
						ArrayList list1 = new ArrayList();
						list1.add(setupHeaders);
						list1.add(serverSession.responseBody);
						this.m_mResponse.put("SETUP1",list1);			
					}
					else
					{

						serverSession.disconnect();
	        			throw new PoaException( new ErrorObject( "E0018", "Send setup fail 2" ));
					}
				}
				else
				{

					serverSession.disconnect();
        			throw new PoaException( new ErrorObject( "E0018", "Send setup fail 2" ));
				}
			}
			else
			{
				serverSession.disconnect();
				throw new PoaException( new ErrorObject( "E0018", "Send setup fail" ));
			}
			
			if( m_bIsVideo && m_bHasVideo )
			{
				input = new StringBuilder();
				if( serverSession.setupTrack( "/trackID=2", "2-3" ) )
				{
					if(-1 != serverSession.receiveResponse() )
					{
						if( serverSession.statusCode.equals("200"))
						{
							Vector setupHeaders2 = (Vector) serverSession.headers.clone();
							ArrayList list2 = new ArrayList();
							list2.add(setupHeaders2);
							list2.add(serverSession.responseBody);
							this.m_mResponse.put("SETUP2",list2);	
						}
						else
						{

							serverSession.disconnect();
		        			throw new PoaException( new ErrorObject( "E0018", "Send video setup fail 2" ));
						}
					}
					else
					{

						serverSession.disconnect();
	        			throw new PoaException( new ErrorObject( "E0018", "Send video setup fail 2" ));
					}
				}
				else
				{

					serverSession.disconnect();
					throw new PoaException( new ErrorObject( "E0018", "Send video setup fail" ));
				}
			
			}
			
			input = new StringBuilder();
			// The PLAY response, including its RTP-Info headers, is what the player later receives
			// for its own PLAY.
			if( serverSession.playNpt( 0.0, 1.0f ) )
			{
				if(-1 != serverSession.receiveResponse() )
				{
					if( serverSession.statusCode.equals("200"))
					{
						Vector playHeaders = (Vector) serverSession.headers.clone();
						ArrayList list3 = new ArrayList();
						list3.add(playHeaders);
						list3.add(serverSession.responseBody);
						this.m_mResponse.put("PLAY",list3);					
	
					}
					else
					{

						serverSession.disconnect();
	        			throw new PoaException( new ErrorObject( "E0004", "Send play fail 2" ));
					}
				}
				else
				{

					serverSession.disconnect();
        			throw new PoaException( new ErrorObject( "E0004", "Send play fail 2" ));
				}
			}
			else
			{

				serverSession.disconnect();
				throw new PoaException( new ErrorObject( "E0004", "Send play fail" ));
			}
			

			// No TEARDOWN is sent to the server; this entry reuses the headers and body of the
			// PLAY response the channel still holds.
			Vector teardownHeaders = (Vector) serverSession.headers.clone();
			ArrayList teardownList = new ArrayList();
			teardownList.add(teardownHeaders);
			teardownList.add(serverSession.responseBody);
			this.m_mResponse.put("TEARDOWN",teardownList);					
			
					
			// Restores the controller's read timeout for the streaming loop in run.
			serverSession.setSoTimeout(controller.getRtspSocketSoTimeOut());
		}
		else
		{
			serverSession.disconnect();
			throw new PoaException( new ErrorObject( "E0018", "Send description fail" ));
		}

	}
	

	 class ClientListenerThread extends Thread
	 {

        /**
         * Closes any earlier socket, then binds a new one on the loopback address with a
         * system-chosen port (port 0) and a backlog of 100; the chosen port goes to m_nLocalPort.
         */
        public boolean bindServerSocket()
        {
        	try 
        	{
        		try
        		{   			

	           		if( null != serverSocket && !serverSocket.isClosed() )
	           		{
            			serverSocket.close();
	           		}	           		
        		}catch(Exception ex){}
           		serverSocket = new ServerSocket(0,100,InetAddress.getByName(m_strLocalhost));
           		m_nLocalPort = serverSocket.getLocalPort();
                return true;
            } 
        	catch (Exception ex) 
            {
        		Logger.error( getClass().getSimpleName(), getClass().getSimpleName()+":: "+ ex.getMessage(),ex);
            	try
            	{
                	if( null != serverSocket && !serverSocket.isClosed() ) serverSocket.close();
            	}catch(Exception e){}
                return false;
            }
            
        }
        
        public ClientListenerThread()
        {
        }

        public void run() 
        {        	
        	Controller parent = controller;
        	int State=-1;
        	Socket socket = null;
			
            parent.notifyReceiverStarted(getClass().getSimpleName());
			m_bClientError = false;
        	try
        	{
        		// Blocks until the player connects; stopClientListener closes serverSocket, which
        		// makes this accept throw and ends the thread.
        		socket = serverSocket.accept();
				clientSession = new RtspChannel("-C",socket);
				
				StringBuilder buff = null;
				RtspHeader rtspHeader = null;
				// Restarts the SETUP numbering so this connection's setups map to SETUP1 and
				// SETUP2.
				m_nCSeq = 1;
			
				clientSession.setSoTimeout(Config.rtspSocketSoTimeOutForMinLatency);
				
				while ( ! Thread.currentThread().isInterrupted() ) 
				{
					try
					{
						if( m_bClientStop )
						{
							break;
						}	
						// Requests are read and answered while holding lock.
						synchronized (lock) 
						{
							while( m_bRTSPBusy )
							{
								lock.wait();
							}
							// receiveRequest returns 1 for a complete request and -1 on failure;
							// any other value loops again.
							State = clientSession.receiveRequest();
							if( m_bServerStop )
							{
								break;
							}
			                if( 1 == State )
							{
			                	clientSession.requestBody.toString();
			                	buff = new StringBuilder();
			                	// Rewrite the player's request headers for interleaved transport
			                	for( int i = 0; i < clientSession.headers.size(); i++ )
								{
			                		rtspHeader = (RtspHeader) clientSession.headers.get(i);
									if (rtspHeader.name.equals("Transport") ) 
									{   								
										// The first port of client_port=A-B is taken. Example:
										// "RTP/AVP;unicast;client_port=5000-5001" on a trackID=1
										// request sets audioPort to 5000 and m_strTransPort to
										// that value plus ";server_port=6256-6257"; any other URI
										// sets videoPort and uses 6258-6259.
										int nPos = rtspHeader.value.indexOf("client_port=");
										if( nPos > 0 )
										{
											int nEndPos = rtspHeader.value.indexOf("-",nPos + ("client_port=").length() );
											if( clientSession.requestUri.indexOf("trackID=1") > 0 )
											{
												audioPort = Integer.parseInt(rtspHeader.value.substring(nPos+("client_port=").length(), nEndPos));

		    	   								m_strTransPort = rtspHeader.value + ";server_port=6256-6257";
			   									buff.append("Transport: RTP/AVP/TCP;"+"interleaved=0-1").append("\r\n");
		   									}
											else
											{
		    									videoPort = Integer.parseInt(rtspHeader.value.substring(nPos+("client_port=").length(), nEndPos));
		    	   								m_strTransPort = rtspHeader.value + ";server_port=6258-6259";
			   									buff.append("Transport: RTP/AVP/TCP;"+"interleaved=2-3").append("\r\n");
											}
										} 
									}
									else if( rtspHeader.name.equals("User-Agent") )
									{
										buff.append(rtspHeader.name);
				   						buff.append(": ");
				   						buff.append("POA 1.0(Android 2.1)");
				   						buff.append("\r\n");
									}
									else if( rtspHeader.name.equals("Blocksize") );
									else
									{
			   							buff.append(rtspHeader.name);
			   							buff.append(": ");
			   							buff.append(rtspHeader.value);
			   							buff.append("\r\n");
									}
								}
			                    buff.append("\r\n").toString();
			                    // Answers from the stored server responses; a failed send throws
			                    // and ends the thread through the handlers below.
			                    sendRtspRequest( clientSession);
							}
							else if( -1 == State )
							{
								
								throw new PoaException( new ErrorObject( "E0003", "recv failed from Client" ) );
							}
						}
					}
					catch( Exception ex )
					{
						Logger.error( getClass().getSimpleName(), getClass().getSimpleName()+":: "+ ex.getMessage(),ex);
						throw ex;
					}
		        }
	                
	    	} 
            catch(Exception ex) 
	        {
	           	Logger.error( getClass().getSimpleName(), getClass().getSimpleName()+":: "+ ex.getMessage() + ": " +controller.getState(),ex);
	        	controller.notifyReceiverStopped(getClass().getSimpleName());
	        	
	        	// As in the server thread, an InterruptedException never marks an error, and other
	        	// exceptions do so only in controller state 1003 or 1001.
	        	if( !(ex instanceof InterruptedException) )
	        	{
	        		try
					{
						if( null != controller && ( controller.getState() == 1003 || controller.getState() == 1001 ))
						{
							m_bClientError = true;
						}
						
					}
					catch( Exception ex1)
					{
			           	if( Logger.isErrorEnabled() )Logger.error( getClass().getSimpleName(), Thread.currentThread().getName() +" : "+ getClass().getSimpleName()+":: "+ ex1.getMessage(),ex1);	
					}
		            

	        	}
	        } 
	        finally 
	        {
	           	controller.notifyReceiverStopped(getClass().getSimpleName());
            	// Up to m_maxRetries restarts rebuild the player and listener from this thread;
            	// onPrepared clears the counter, so a player that prepares successfully restores
            	// the full budget.
            	if( m_bClientError )
				{
            		m_nRetryCount++;
            		if( m_maxRetries >= m_nRetryCount )
            		{
            			if( !restartClient() )
            			{
            				m_nRetryCount = 0;
            				controller.onError(new PoaException( new ErrorObject( "E0003", "ClientListenerThread run ERROR 1" ))); 
            			}
            		}
            		else 
        			{
            			m_nRetryCount = 0;
            			controller.onError(new PoaException( new ErrorObject( "E0003", "ClientListenerThread run ERROR 2" ) ));
        			}
				}
	        }
        }

	 }
	// Forwards queued RTP packets to the local player over UDP, pacing the audio
	class SenderThread extends Thread
	{
		/**
		 * Bound to any free local port; if creation fails, only a log entry is written.
		 */
		private DatagramSocket m_socket = null;
		public SenderThread()
		{
			try
			{
				m_socket = new DatagramSocket();
			}
			catch ( Exception ex )
			{
				if( Logger.isErrorEnabled() )Logger.error( getClass().getSimpleName(), getClass().getSimpleName()+":: "+ ex.getMessage(),ex);	
			}
		}
		
		public void run ()
		{
			
			Controller parent = controller;
			boolean  bIntervalSet =false;
			double dIntVerval = 0d;
			int nLoop = 0;
			boolean bFound= false;
			long lLatency = 0;
			long lLate = 0;
			long lTmpDate = 0;
			RtpPacket preAudioPacket = null;
			RtpPacket preVideoPacket = null;
            parent.notifyReceiverStarted(getClass().getSimpleName());
			m_bSenderError = false;
			try
			{
				while ( !Thread.currentThread().isInterrupted() ) 
				{
					try
					{
						if( m_bSenderStop )
						{
							break;
						}
						if ( m_bPlaying && packetQueue.size()>=0 ) 
						{
							// The audio interval is fixed once per thread from values the DESCRIBE
							// reply set: 20 ms for AMR, 100 or 23 ms when no clock rate is known,
							// else 1000/(rate/1024) with integer division inside. Example: 44100
							// Hz gives 44100/1024 = 43, so about 23.26 ms.
							if( !bIntervalSet)
							{
								if( 0 != m_nIsAmr )
								{
									dIntVerval = 20d;							
								}
								else if( 0 == m_nClockRate )
								{
									dIntVerval = (2 == m_nStreamMode)?100:23;							
								}
								else
								{
									dIntVerval = 1000d/(m_nClockRate/1024);
								}
								
								bIntervalSet = true;
							}
						
							if( 0 == packetQueue.size() )
							{
								// Waits half of nLoop intervals, nLoop being the audio packets
								// sent while the player still reported position 0. Example: nLoop
								// 10 at 23 ms sleeps 115 ms.
								sleep ( (long)(nLoop * dIntVerval) / 2 );
								// Queue ran low: put the last packets back and restart the player
								if( m_nBufferThreshold /4 > packetQueue.size() )
								{
									// Below a quarter of the threshold (under 125 packets at the
									// default 500), the stored responses take the last packets'
									// seq and rtptime, those packets are queued again, and the
									// player is stopped.
									applyRtpInfo(preAudioPacket, preVideoPacket );
									if( null != preAudioPacket )
									{
										packetQueue.add(preAudioPacket);
									}
									if( null != preVideoPacket )
									{
										packetQueue.add(preVideoPacket);
									}
									m_Player.stop();
								}
								else
								{
									bFound = true;
								}
								nLoop = 0;	
							}
							else
							{
								bFound = true;
							}

							if( bFound )
							{
								// Position 0 means the player has not advanced; audio packets sent
								// then raise nLoop.
								int nCurPos = m_Player.getCurrentPosition();
								RtpPacket id = (RtpPacket)packetQueue.poll();
								if( null != id )
								{
									int nVideoPlayOut = videoPort;
									int unit = audioPort;
									if( id.payloadType == m_nAudioPT )
									{
										if( nCurPos == 0 )
										{
											nLoop++;
										}
										long lNow = System.currentTimeMillis();
										// Pace audio to one packet per interval while the queue is not above the threshold
										if( 0 < lTmpDate && m_nBufferThreshold >= packetQueue.size() )
										{
											// lLate counts intervals already overdue, and that
											// many audio packets go without sleeping. Example: at
											// a 23 ms interval, a 70 ms gap since the last audio
											// send gives lLate 3, while a 10 ms gap sleeps 13 ms
											// instead.
											if( 0 >= lLate )
											{
												lLatency = lNow - lTmpDate;
												if( dIntVerval < lLatency )
												{
													lLate = (int) (lLatency/dIntVerval);
												}
												else
												{
													sleep((long)(dIntVerval -lLatency));
													lLate = 0;
												}
											}
											else
											{
												lLate--;
											}
										}
									}
									else
									{
										unit = nVideoPlayOut;
									}
		
									// Each datagram carries the packet's whole buffer to
									// InetAddress.getLocalHost() at the player's client port for
									// that track.
									DatagramPacket packet = new DatagramPacket(id.buffer,id.buffer.length,InetAddress.getLocalHost(),unit);
									m_socket.send(packet);
									if( id.payloadType == m_nAudioPT )
									{
										// The send time and the last packets are kept for pacing
										// and for requeueing when the queue runs dry.
										lTmpDate = System.currentTimeMillis();
										preAudioPacket = id;
									}
									else
									{
										preVideoPacket = id;
									}
								}
							}
						}
					}
					catch ( Exception ex )
					{
						if( Logger.isErrorEnabled() )Logger.error( getClass().getSimpleName(), getClass().getSimpleName()+":: "+ ex.getMessage(),ex);
						throw ex;
					}
				}
			}
			catch ( Exception ex )
			{
				if( Logger.isErrorEnabled() )Logger.error( getClass().getSimpleName(), getClass().getSimpleName()+":: "+ 
						ex.getMessage() + ": " +controller.getState(),ex);
				controller.notifyReceiverStopped(getClass().getSimpleName());
				// Unlike the listener threads, a sender error is reported at once, with no
				// restart.
				if( !(ex instanceof InterruptedException) )
				{
					try
					{
							
						if( null != controller && ( controller.getState() == 1003 || controller.getState() == 1001) )
						{
							m_bSenderError = true;
							controller.onError(new PoaException( new ErrorObject( "E0003", "SenderThread run ERROR" ), ex )); 
		
							
						}
					}
					catch( Exception e)
					{
			           	if( Logger.isErrorEnabled() )Logger.error( getClass().getSimpleName(), Thread.currentThread().getName() + " : "+ getClass().getSimpleName()+":: "+ e.getMessage(),e);	
							
					}
				}
			}
            finally
            {
            	// The socket is closed however the loop ends.
            	if( null != m_socket ) m_socket.close();
			
            	controller.notifyReceiverStopped(getClass().getSimpleName());
            }
			
		}
	}
	public void stopSenderThread() 
	{
		if( Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName(), " ReleaseSenderThread Call" );
		// Interrupting also wakes a pacing sleep with an InterruptedException.
		if( null != senderThread )
		{
			m_bSenderStop = true;
			
			if( !senderThread.isInterrupted() )
			{
				senderThread.interrupt();
			}
		}
	}	
	public void startSenderThread() 
	{
		if( Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName(), " CreateSenderThread Call" );
		// m_bPlaying is cleared, so a new sender waits for the next PLAY reply.
		senderThread = new SenderThread(); 
		m_bSenderStop = false;
		m_bPlaying = false;
		senderThread.start();
	}
	
	public void stop()
	{
		if( Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName(), "Stop" );
		// Lowers the server channel's timeout before raising the flags, so the server loop's
		// blocking receive can return and see m_bServerStop.
		serverSession.setSoTimeout(Config.rtspSocketSoTimeOutForMinLatency);
		m_bServerStop = true;
		m_bClientStop = true;
		m_bSenderStop = true;		
		m_Player.stop();
	}	
	public void releaseMediaPlayer()
	{
		if(Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName(), "ReleaseMediaPlayer Call!!!!!!!!!!!!!" );
		// The current player goes into playerQueue and is reset and released on a separate thread,
		// away from the caller; m_Player keeps pointing at it until createMediaPlayer replaces it.
		playerQueue.add(m_Player);
			new Thread(new Runnable() 
			{
				public void run()
				{		
					MediaPlayer oPlayer = (MediaPlayer)playerQueue.poll();
					if( null != oPlayer )
					{
						oPlayer.reset();
						oPlayer.release();
					}
					
								
				}
				
			}).start();
	}	
	public int getPacketQueueSize()
	{
		return packetQueue.size(); 
	}
	public int getBufferThreshold()
	{
		return m_nBufferThreshold; 
	}
	/**
	 * Flags are raised before the stop methods, so loops that are not interrupted still exit at
	 * their next check.
	 */
	public void release() 
	{
		if( Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName(), "release q Size=" + packetQueue.size() );
		if(Statistics.enabled )m_stat.stopStatistics();
		m_bServerStop = true;
		m_bClientStop = true;
		m_bSenderStop = true;
		m_bPlaying = false;
		stopServerListener();
		stopClientListener();
		stopSenderThread();
		stopPrepareTimer();
		releaseMediaPlayer();
		

	}
    public void createMediaPlayer()
    {
    	if( Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName(), "CreateMediaPlayer Call!!!!!!!!!!!!! m_Player="+m_Player);

    	// Each call makes a new player; the previous one has to be released separately through
    	// releaseMediaPlayer.
    	m_Player = new MediaPlayer();
    	if( Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName(), "CreateMediaPlayer Call2");

        
        m_Player.setOnPreparedListener(new OnPreparedListener() 
        {
			
			public void onPrepared(MediaPlayer player) 
			{

				if( Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName(), " setOnPreparedListener play="+player.isPlaying() );
				// A successful prepare clears the client restart counter and starts playback.
				m_nRetryCount = 0;
				player.start();
			}
        });
        m_Player.setOnErrorListener(new OnErrorListener() 
        {
			
			public boolean onError(MediaPlayer player, int what, int extra) 
			{
				if( Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName(), " setOnErrorListener what="+what+", extra="+extra);
				
				// Errors are only logged here, and false reports them as not handled by this
				// listener.
				return false;
			}
        });
        
		   	if( Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName(), "CreateMediaPlayer Call 3 : playerSurfaceHolder=" + playerSurfaceHolder );
		if( Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName(), "CreateMediaPlayer Call 4" );
		m_Player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		if( Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName(), "CreateMediaPlayer Call 5" );
		// m_BufListener has to be set before this call to reach this player.
		m_Player.setOnBufferingUpdateListener(m_BufListener);
		if( Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName(), "CreateMediaPlayer Call 6" );

        
	}

	  
	  public void stopClientListener() 
	  {
		 if( Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName(), " ReleaseClientListener Call" );
		 if( null != clientListener )
		 {
			m_bClientStop = true;
			if( !clientListener.isInterrupted() )
			{
				clientListener.interrupt();
			}
			// Dropping the reference lets startClientListener make a fresh thread; closing the
			// listening socket below ends a pending accept.
			clientListener = null;
		 }
		 if( null != clientSession && clientSession.isConnected() )
		 {
			 clientSession.disconnect();
		 }
		 try
		 {
			 if( null != serverSocket )
			 {
				 if( !serverSocket.isClosed() ) serverSocket.close();
			 }
		 }catch(Exception ex){}
	  }

	 public void stopServerListener()
	 {
		 if( Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName(), " ReleaseServerListener Call" );
		 // The listener field is kept; startServerListener replaces it with a new thread.
		 if( null != serverListener )
		 {
			m_bServerStop = true;
			if( !serverListener.isInterrupted() )
			{
				serverListener.interrupt();
			}
		 }
		 if( null != serverSession && serverSession.isConnected() )
		 {
			 serverSession.disconnect();
		 }
	 }
	 
	 public void stopPrepareTimer() 
	 {
		 if( Logger.isDebugEnabled() )Logger.debug(getClass().getSimpleName(), " ReleasePrepareTimer Call" );
		 // Does nothing when no timer is pending.
		 if( null != prepareTimer )
		 {
			 prepareTimer.cancel();
			 prepareTimer = null;
		 }
	 }
		 
		

}
