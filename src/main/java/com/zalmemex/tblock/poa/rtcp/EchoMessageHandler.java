/*
 * Runs a channel lock and unlock exchange driven by the frame types passed to receive. It tracks
 * progress in a numeric status and turns local audio capture and echo cancellation on or off
 * through the shared controller. A lock request (17) accepted at status 1700 builds a session
 * description, stores it under "SDP" and re-enters receive as type 18, which marks the channel
 * locked, notifies the controller's locked listener and starts audio. An unlock (22) re-enters as
 * type 23, which stops audio and notifies the unlocked listener. Type 775 frames go to the echo
 * receiver's queue, -108 and -107 are dropped, and every other type goes to this handler's own
 * queue.
 */
package com.zalmemex.tblock.poa.rtcp;

import android.os.Handler;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.media.core.AbstractReceiver;
import com.zalmemex.tblock.media.core.AudioCapturer;
import com.zalmemex.tblock.media.core.AudioFrame;
import com.zalmemex.tblock.media.core.CaptureFactory;
import com.zalmemex.tblock.media.core.Config;
import com.zalmemex.tblock.media.core.EchoCanceller;
import com.zalmemex.tblock.media.core.ReceiverQueue;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.exception.PoaException;

import java.util.HashMap;
import java.util.Map;

public class EchoMessageHandler extends AbstractReceiver {
    /**
     * Capturer created by startAudioRecorder with SOS model 400; when it is an AudioCapturer, its
     * encoder sample count sets the echo canceller buffer size, otherwise a fallback size is used.
     */
    protected AbstractReceiver audioRecorder	= null;
    Handler handler;
    
    /**
     * Starts at 1700. Lock requests are accepted only at 1700, and group locks only at 1700 or
     * 1705. receive moves it to 1701 on a lock request, 1702 once locked, 1704 on unlock from
     * 1702, and 1706 on a group lock.
     */
    int status = 1700;
    
    public EchoMessageHandler( Handler _handler,  Controller _controller ) {
        setHandler(_handler);
        this.controller=_controller;
        self=this;
        Logger.debug(getClass().getSimpleName(), "echoReceiver : "+echoReceiver);
        // The queue exists from construction; stop nulls it and start recreates it, and while it
        // is null every frame meant for it is dropped.
        queue=new ReceiverQueue("EchoMessageHandler");
    }
    EchoMessageHandler self;
    public void setHandler( Handler _handler) {
        this.handler=_handler;
    }
    
    /**
     * Optional; while null, type 775 frames are dropped, and stop and release skip it.
     */
    private AbstractReceiver echoReceiver=null;
    public void setEchoReceiver(AbstractReceiver $receiver){
        echoReceiver=$receiver;
    }
    public void setStatus(int _status) {
        if (Logger.isDebugEnabled())
        Logger.debug(getClass().getSimpleName(), "setStatus : "+_status);
        this.status=_status;
    }
    
    
    @Override
    public void start() {
        // Recreates the queue only when an earlier stop dropped it. The echo canceller started
        // next uses the fallback buffer size unless audioRecorder already holds an AudioCapturer.
        if(queue==null) queue=new ReceiverQueue("EchoMessageHandler");
        startEchoCanceller();
    }

    @Override
    public void stop() {
        // Stops the echo receiver, drops the queue so later default frames are discarded, then
        // tears down the echo canceller; audioRecorder is not touched here.
        if(echoReceiver!=null){
            echoReceiver.stop();
        }
    	if(queue!=null) queue.clear();
        queue=null;
        stopEchoCanceller();
    }
    
    @Override
    public void release() {
        // Only the echo receiver is released here; the capturer is stopped and released through
        // stopAudioRecorder.
        if(echoReceiver!=null){
            echoReceiver.release();
        }
    }
    
    @Override
    public void receive(byte[] $data, int $offset, int $length , long $timestamp ,
    		int $frameType , Object private_data ) {
        
        // Each branch that reads private_data casts it to HashMap. A lock request arriving at any
        // status other than 1700, such as 1701 or 1702, returns without effect.
        if ($frameType==17) {
            Logger.debug(getClass().getSimpleName(), "EchoMessageHandler RTCP_COMMAND_LOCK_CHANNEL");
            
            HashMap params = (HashMap)private_data;
            if(getStatus()==1700){
                if (Logger.isDebugEnabled())
                Logger.debug(this.getClass().getSimpleName(),
                        "packetizeMessage    : RTCP_COMMAND_LOCK_CHANNEL");
                setStatus(1701);
                // An empty argument leaves the H264 sprop-parameter-sets value empty.
                String sdp  = buildSdp("");
                params.put("SDP", sdp);
                
                // Re-enters with type 18 on the same map, so the locked branch runs at once:
                // status goes 1701 to 1702 and the recorder starts before this call returns.
                receive(null, 0, 0, 0L, 18, params);
                if (Logger.isDebugEnabled())
                Logger.debug(this.getClass().getSimpleName(),
                        "packetizeMessage    : RTCP_COMMAND_LOCK_CHANNEL 2 : sdp="+sdp);
            } else {
                return;
            }
            
        } else if ($frameType==22) {
            Logger.debug(getClass().getSimpleName(), "EchoMessageHandler RTCP_COMMAND_UNLOCK_CHANNEL");
            
            HashMap params = (HashMap)private_data;
            // Status moves to 1704 only from 1702, but the hand-on to type 23 below happens
            // whatever the status was.
            if(getStatus()==1702) {
                setStatus(1704);
            String senderId = (String) params.get("SenderID");
            String senderName = (String) params.get("SenderName");
            
            }receive(null, 0, 0, 0, 23, params);
            
        } else if ($frameType==23) {
            Logger.debug(getClass().getSimpleName(), "EchoMessageHandler RTCP_COMMAND_UNLOCKED_CHANNEL");

            HashMap params = (HashMap)private_data;
            String senderId = (String) params.get("SenderID");
            String senderName = (String) params.get("SenderName");
            
            // Audio is turned off before the listener runs.
            stopAudioRecorder();
            if(controller.getOnChannelUnlockedListener()!=null) controller.getOnChannelUnlockedListener().onChannelUnlocked(senderId, senderName);
            
        } else if ($frameType==18) {
            Logger.debug(getClass().getSimpleName(), "EchoMessageHandler RTCP_COMMAND_LOCKED_CHANNEL");
            
            HashMap params = (HashMap)private_data;
            String sSenderID = (String)params.get("SenderID");
            String sSenderName = (String)params.get("SenderName");
            String sSdp = (String)params.get("SDP");
            String sLocation	= "";
            String sLockParam		= "";
            if(params.get("Location")!=null) sLocation = (String)params.get("Location");
            
            if(params.get("LockPassword")!=null) sLockParam	= (String)params.get("LockPassword");
            
            String  sLockedTime 		= "";
            String  sLockID 			= "";
            
            if(params.get("LockedTime")!=null)
                sLockedTime = (String)params.get("LockedTime");
            
            // JoinSessionID, LockType and InitialLockTimeOut fall back to 0 when absent, as in a
            // lock request re-entered from type 17. The other keys fall back to "".
            int     iJoinSessionID      = params.get("JoinSessionID") != null ? (Integer)params.get("JoinSessionID") : 0;
            
            int     iLockType 			= params.get("LockType") != null ? (Integer)params.get("LockType") : 0;
            
            if(params.get("LockID")!=null)
                sLockID = (String)params.get("LockID");
            
            int 	iInitialLockTimeout = params.get("InitialLockTimeOut") != null ? (Integer)params.get("InitialLockTimeOut") : 0;
            
            // Set regardless of the prior status, so a type 18 frame arriving directly also marks
            // the channel locked.
            setStatus(1702);
            
            if (controller.getOnChannelLockedListener() != null) controller.getOnChannelLockedListener().onChannelLocked(
                    sSenderID, sSenderName, sLocation, sLockedTime, true, null, null, iJoinSessionID, iLockType, sLockID, true, iInitialLockTimeout);
            
            // Audio starts only after the locked listener returns.
            startAudioRecorder();
            
        } else if ($frameType==-111) {
            Logger.debug(getClass().getSimpleName(), "EchoMessageHandler RTCP_COMMAND_LOCK_GROUP");
            
            HashMap params = (HashMap)private_data;
            // Accepted at 1700 or 1705 and moved to 1706. The re-entry with type -110 matches no
            // branch, so it lands in this handler's queue with null data and the map as
            // private_data, or is dropped if stop has nulled the queue.
            if(getStatus()==1700 || getStatus()==1705) {
                Logger.debug(this.getClass().getSimpleName(), "packetizeMessage : RTCP_COMMAND_LOCK_GROUP");
                setStatus(1706);
                String sdp  = buildSdp("");
                params.put("SDP", sdp);
                receive(null, 0, 0, 0, -110, params);
                if (Logger.isDebugEnabled()) Logger.debug(this.getClass().getSimpleName(), "packetizeMessage    : RTCP_COMMAND_LOCK_GROUP 2 : sdp="+sdp);
            } else {
                return;
            }
        } else if ($frameType==775) {
            // handed on to the echo receiver's queue
            if(echoReceiver==null) return;
            // The frame bypasses this handler's queue and goes straight onto the echo receiver's
            // own queue.
            echoReceiver.queue.add(new AudioFrame($data, $offset, $length, $frameType, $timestamp, private_data));
        } else if ($frameType==-108 || $frameType==-107) {
            // these frame types are ignored
            return;
        } else {
            if(queue==null) return;
            // Everything else, including re-entered -110 frames, is wrapped with its data, offset,
            // length, type and timestamp and queued.
            queue.add(new AudioFrame($data, $offset, $length, $frameType, $timestamp, private_data));
        }
    }
    protected void stopAudioRecorder() {
        if (Logger.isDebugEnabled())
            Logger.debug(this.getClass().getSimpleName(), this.getClass().getSimpleName()+":: stopAudioRecorder :Config.announceAVType="+controller.announceAVType+":audioRecorder="+audioRecorder);
        // Only announcement types 1600 and 1602 affect audio; for 1601 nothing happens. With SOS
        // model 400, the capturer and echo canceller are also torn down when a capturer exists.
        // Other models only clear the controller's audio and echo cancelling flags.
        if (controller.announceAVType==1600 ||
                controller.announceAVType==1602) {
            if(controller.getSosModel()==400){
            	controller.enableAudio(false); 
                controller.setEchoCancelling(false);
                
                if (audioRecorder != null) {
                    if (Logger.isDebugEnabled())
                        Logger.debug(this.getClass().getSimpleName(), "stopAudioRecorder");
                    audioRecorder.stop();
                    audioRecorder.release();
                    stopEchoCanceller();
                }
            } else {
            	controller.enableAudio(false);	// unlocked 가 들어 왔으니 내 음성은 서버로 내보내면 안된다
                controller.setEchoCancelling(false);
            }
        }
        
    }
    
    protected void startAudioRecorder() {
        if (Logger.isDebugEnabled())
            Logger.debug(this.getClass().getSimpleName(), "startAudioRecorder : audioEncodingType="+controller.audioEncodingType);
        if (controller.announceAVType == 1600 ||
                controller.announceAVType == 1602) {
            // With SOS model 400 the capturer is created and started, then the echo canceller is
            // started with the capturer's buffer size.
            if(controller.getSosModel()==400){
                Map map = new HashMap();
                audioRecorder = CaptureFactory.createCapturer(this, controller, true, map);
                // A PoaException with code E0040 stops and releases the capturer and reports the
                // error to the controller. Other PoaExceptions are swallowed, and any other
                // exception only prints its trace when warn logging is on. The echo canceller
                // still starts afterwards.
                try {
                    audioRecorder.start();
                } catch (PoaException e) {
                    if ("E0040".equals(e.errorObject.errorCode)) {
                        audioRecorder.stop();
                        audioRecorder.release();
                        controller.onError(e);
                    }
                }
                catch (Exception e) {
                    if (Logger.isWarnEnabled()) e.printStackTrace();
                }
            	startEchoCanceller();
            }
            // These flags are set for every SOS model once the announcement includes audio.
            controller.setEchoCancelling(true);
            controller.enableAudio(true);
        }
        
    }
    
    /**
     * Returns media lines joined by CRLF, with the video section before the audio section. Type
     * 1601 yields only video, 1600 only audio and 1602 both; any other type or unknown encoding
     * adds nothing, so the result can be empty. codec fills only the H264 sprop-parameter-sets
     * value.
     */
    String buildSdp(String codec) {
    	StringBuffer buff = new StringBuffer();
    	if (controller.announceAVType==1601 || controller.announceAVType==1602) {			// VIDEO or VIDEO+AUDIO
    		if (controller.videoEncodingType==1) {			// JPEG
    			buff.append("m=video 0 RTP/AVP 26");
    			buff.append("\r\n");
		    	buff.append("a=rtpmap:26 JPEG/90000");
		    	buff.append("\r\n");
		    	String fmtp = "";
		    	// At 90 or 270 degrees the fmtp framesize swaps width and height, while
		    	// a=framesize keeps them: 640x480 rotated 90 gives framesize:480-640 in fmtp but
		    	// 640-480 in a=framesize.
		    	if(controller.getCameraRotation() == 90 || controller.getCameraRotation() == 270) {
		    		fmtp = "a=fmtp:26 framesize:"+controller.getVideoHeight()+"-"+controller.getVideoWidth();
		    	} else {
		    		fmtp = "a=fmtp:26 framesize:"+controller.getVideoWidth()+"-"+controller.getVideoHeight();
		    	}
		    	buff.append(fmtp);
		    	buff.append("\r\n");
		    	String framesize = "a=framesize:26 "+controller.getVideoWidth()+"-"+controller.getVideoHeight();
		    	buff.append(framesize);
		    	buff.append("\r\n");
    		}
    		else if (controller.videoEncodingType==3) {			// H264
    			buff.append("m=video 0 RTP/AVP 96");
    			buff.append("\r\n");
		    	buff.append("a=rtpmap:96 H264/90000");
		    	buff.append("\r\n");
		    	String fmtp = "";
		    	if(controller.getCameraRotation() == 90 || controller.getCameraRotation() == 270) {
		    		fmtp = "a=fmtp:96 framesize:"+controller.getVideoHeight()+"-"+controller.getVideoWidth();
		    	} else {
		    		fmtp = "a=fmtp:96 framesize:"+controller.getVideoWidth()+"-"+controller.getVideoHeight();
		    	}
		    	buff.append(fmtp);
		    	buff.append("\r\n");
		            
		    	buff.append("a=fmtp:96 packetization-mode=1;profile-level-id=428028;sprop-parameter-sets="+codec);
		    	buff.append("\r\n");

		    	String framesize = "a=framesize:96 "+controller.getVideoWidth()+"-"+controller.getVideoHeight();
		    	buff.append(framesize);
		    	buff.append("\r\n");
    		}
    		else if (controller.videoEncodingType==2) {			// MPEG4
    			buff.append("m=video 0 RTP/AVP 97");
    			buff.append("\r\n");
    			buff.append("a=rtpmap:97 MP4V-ES/1000\r\n");
    			String fmtp = "";
		    	if(controller.getCameraRotation() == 90 || controller.getCameraRotation() == 270) {
		    		fmtp = "a=fmtp:97 framesize:"+controller.getVideoHeight()+"-"+controller.getVideoWidth();
		    	} else {
		    		fmtp = "a=fmtp:97 framesize:"+controller.getVideoWidth()+"-"+controller.getVideoHeight();
		    	}
		    	buff.append(fmtp);
		    	buff.append("\r\n");
    			buff.append("a=framesize:97 "+controller.getVideoWidth()+"-"+controller.getVideoHeight()+"\r\n");
    			// Integer division by 1024, so a bitrate of 512000 gives b=AS:500.
    			buff.append("b=AS:"+(controller.getVideoBitrate()/1024));
    			buff.append("\r\n");
    		}
    		// Added whenever rotation is nonzero, even when no video encoding branch matched.
    		if (controller.getCameraRotation() != 0) {
    			buff.append("a=rotated:"+controller.getCameraRotation());
        		buff.append("\r\n");
    		}
    	}
    	
    	if (controller.announceAVType==1600 || controller.announceAVType==1602) {			// AUDIO or VIDEO+AUDIO
    		if (controller.audioEncodingType==3) {			// AMR
		    	buff.append("m=audio 0 RTP/AVP 113");
		    	buff.append("\r\n");
		    	buff.append("a=rtpmap:113 AMR/"+controller.getAudioCaptrueSampleRate());
		    	buff.append("\r\n");
		    	buff.append("a=fmtp:113 octet-align=1");
		    	buff.append("\r\n");
		    	buff.append("a=maxptime: 20");
		    	buff.append("\r\n");
		    } 
		    else if (controller.audioEncodingType==4) {			// iLBC
		    	buff.append("m=audio 0 RTP/AVP 97");
		    	buff.append("\r\n");
		    	buff.append("a=rtpmap:97 iLBC/");
		    	buff.append(controller.getAudioCaptrueSampleRate());
		    	buff.append("\r\n");
		    	buff.append("a=fmtp:97 mode=20");
		    	buff.append("\r\n");
		    }
		    else if (controller.audioEncodingType==5) {			// speex
		    	buff.append("m=audio 8008 RTP/AVP 97");
		    	buff.append("\r\n");
		    	buff.append("a=rtpmap:97 speex/"+controller.getAudioCaptrueSampleRate());
		    	buff.append("\r\n");
		    	buff.append("a=fmtp:97 mode=3");
		    	buff.append("\r\n");
		    	// Written only when more than one audio frame goes out per send; a count of 3
		    	// gives a=ptime:60.
		    	if(Config.multiSendCntForAudio>1){
		    		buff.append("a=ptime:"+(Config.multiSendCntForAudio*20));
			    	buff.append("\r\n");
		    	} 
		    }
		    else if (controller.audioEncodingType==2) {			// MPEG audio
		    	buff.append("m=audio 0 RTP/AVP 14");
		    	buff.append("\r\n");
		    	buff.append("a=rtpmap:14 mpa/");
		    	buff.append(controller.getAudioCaptrueSampleRate());
		    	buff.append("/1");
		    	buff.append("\r\n");
		    }
    	}
    	return buff.toString();
    }
        
    /**
     * Does nothing unless echo cancellation is enabled and a canceller exists. Clearing the
     * controller's reference lets the next startEchoCanceller build a fresh one.
     */
    protected void stopEchoCanceller() {
    	Logger.debug(getClass().getSimpleName(), 
    		"EchoMessageHandler - stopEchoCanceller controller.enableAudioEchoCancellation : "+controller.enableAudioEchoCancellation);
        if(controller.enableAudioEchoCancellation && controller.getEchoCanceller()!=null){
            controller.getEchoCanceller().stop();
            controller.getEchoCanceller().release();
            controller.setEchoCanceller(null);
        }
    }
    
    protected void startEchoCanceller() {
    	Logger.debug(getClass().getSimpleName(),
    		"EchoMessageHandler - startEchoCanceller controller.enableAudioEchoCancellation : " + controller.enableAudioEchoCancellation);
        if(controller.enableAudioEchoCancellation) {
		    // Any existing canceller is stopped and released first, so repeated starts replace it
		    // rather than leave a second one running.
		    if(controller.getEchoCanceller()!=null){
		    	controller.getEchoCanceller().stop();
		    	controller.getEchoCanceller().release();
		    	controller.setEchoCanceller(null);
		    }
		    controller.setEchoCanceller(new EchoCanceller(null, controller));
		    // The capturer's buffer size when one runs, else one 20 ms frame of 16-bit samples.
		    Map params = new HashMap();
		    // At 8000 Hz the fallback is 8000 / 50 * 2 = 320; at 16000 Hz it is 640.
		    params.put("captureBufferSizeRequiredByEncoder", audioRecorder instanceof AudioCapturer
		    		? ((AudioCapturer) audioRecorder).getEncoderSamples() : controller.getAudioCaptrueSampleRate() / 50 * 2);
		    controller.getEchoCanceller().prepare(params);
		    controller.getEchoCanceller().start();
        }
    }
    
    @Override
    public Map prepare(Map _params) {
        return null;
    }
    public int getStatus() {
        return status;
    }
    
}
