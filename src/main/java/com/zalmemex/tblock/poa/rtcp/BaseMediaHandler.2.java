package com.zalmemex.tblock.poa.rtcp;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.media.core.AbstractReceiver;
import com.zalmemex.tblock.poa.rtp.RtcpPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;

public abstract class BaseMediaHandler extends AbstractReceiver {

    /**
     * Set to true by the -108 and 22 commands in packetize.
     */
    protected boolean channelLocked;

    /**
     * Compared with the controller's user ID to decide whether a player handler may send the
     * camera change (113).
     */
    protected String lockerId = "";
    private int sequence;
    ArrayList audioSendBuffer;

    /**
     * Builds the RTCP packet for one command code from the values in packetInfo. Returns null when
     * the code is unknown and outside 160..239, when case 113 is suppressed, when case 81 builds
     * no body, or when UTF-8 is unavailable. Strings go out as UTF-8 followed by a single zero
     * byte.
     */
    protected RtcpPacket packetize(byte commandCode, Map packetInfo, int targetType) {
        // user command codes (160..239) are compared as unsigned values
        int codeValue = commandCode & 0xFF;

        try {
            ByteBuffer buffer = null;
            String userId, userName;
            int groupSessionId;

            // The switch runs on the signed byte, so codes above 127 appear as negatives; -122 is
            // 134 unsigned and -106 is 150. Every negative case sits between 129 and 150, so none
            // overlaps the 160..239 range handled in default.
            switch (commandCode) {
            case 2:
                buffer = createPacket(1386);

                // With no packetInfo, the packet carries the header only and no body.
                if (packetInfo != null) {
                    userId = packetInfo.get("UserID") != null ? (String)packetInfo.get("UserID"): "";
                    userName = packetInfo.get("UserName") != null ? (String)packetInfo.get("UserName"): "";
                    String location = packetInfo.get("Location") != null ? (String)packetInfo.get("Location"): "";
                    String registerToken = packetInfo.get("AuthToken") != null ? (String)packetInfo.get("AuthToken"): "";

                    buffer.put(userId.getBytes("UTF-8"));
                    buffer.put((byte)0);
                    buffer.put(userName.getBytes("UTF-8"));
                    buffer.put((byte)0);
                    buffer.put(location.getBytes("UTF-8"));
                    buffer.put((byte)0);
                    buffer.put(registerToken.getBytes("UTF-8"));
                    buffer.put((byte)0);
                }
                break;
            case 33:
            case 34:
                buffer = createPacket(1386);

                // Command 34 puts the receiver ID and name before the sender fields. Neither has a
                // default, so both must be present.
                if (commandCode == 34) {
                    buffer.put(((String)packetInfo.get("ReceiverID")).getBytes("UTF-8"));
                    buffer.put((byte)0);
                    buffer.put(((String)packetInfo.get("ReceiverName")).getBytes("UTF-8"));
                    buffer.put((byte)0);
                }
                userId = packetInfo.get("SenderID") != null ? (String)packetInfo.get("SenderID"): "";
                userName = packetInfo.get("SenderName") != null ? (String)packetInfo.get("SenderName"): "";
                // MsgType and Message have no default. MsgType must be a decimal string, and both
                // are required; packetInfo itself must not be null here.
                int msgType = new Integer((String)packetInfo.get("MsgType")).intValue();
                String message = (String)packetInfo.get("Message");
                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(Util.intToByteArray(msgType));
                // When the controller holds a crypto IV, the message is encrypted and then
                // encoded. The zero terminator follows either form.
                if (controller.getCryptoIV() != null) {
                    buffer.put(encodeBytes(encryptBytes(message.getBytes("UTF-8"))));
                } else {
                    buffer.put(message.getBytes("UTF-8"));
                }
                buffer.put((byte)0);
                break;
            case 49:
                // Both values arrive as decimal strings. Queue delay is written before the audio
                // timestamp.
                int queueDelay = new Integer((String)packetInfo.get("QDelaySec")).intValue();
                buffer = createPacket(1386);
                buffer.put(Util.intToByteArray(queueDelay));
                buffer.put(Util.intToByteArray(new Integer((String)packetInfo.get("AudioTimeStamp")).intValue()));
                break;
            case 98:
                userId = packetInfo.get("UserID") != null ? (String)packetInfo.get("UserID"): "";
                userName = packetInfo.get("UserName") != null ? (String)packetInfo.get("UserName"): "";
                buffer = createPacket(1386);
                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                // JoinSessionID must be an Integer, not a string like the numeric fields of 33, 49
                // and 113.
                buffer.put(Util.intToByteArray(((Integer)packetInfo.get("JoinSessionID")).intValue()));
                break;
            case 99:
            case 100:
                userId = packetInfo.get("UserID") != null ? (String)packetInfo.get("UserID"): "";
                userName = packetInfo.get("UserName") != null ? (String)packetInfo.get("UserName"): "";
                buffer = createPacket(1386);
                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                // User count comes before the session ID; both must be Integers.
                buffer.put(Util.intToByteArray(((Integer)packetInfo.get("UserCount")).intValue()));
                buffer.put(Util.intToByteArray(((Integer)packetInfo.get("JoinSessionID")).intValue()));
                break;
            case 104:
                userId = packetInfo.get("UserID") != null ? (String)packetInfo.get("UserID"): "";
                userName = packetInfo.get("UserName") != null ? (String)packetInfo.get("UserName"): "";
                int joinSessionId = ((Integer)packetInfo.get("JoinSessionID")).intValue();
                String joinToken = packetInfo.get("AuthToken") != null ? (String)packetInfo.get("AuthToken"): "";
                buffer = createPacket(1386);
                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(Util.intToByteArray(joinSessionId));
                // The token follows the session ID directly, with no separator before it.
                buffer.put(joinToken.getBytes("UTF-8"));
                buffer.put((byte)0);
                break;
            case 117:
                userId = packetInfo.get("UserID") != null ? (String)packetInfo.get("UserID"): "";
                userName = packetInfo.get("UserName") != null ? (String)packetInfo.get("UserName"): "";
                buffer = createPacket(1386);

                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                // LatencyRate is required and must be an Integer. It follows the two terminated
                // strings.
                int latencyRate = ((Integer)packetInfo.get("LatencyRate")).intValue();
                buffer.put(Util.intToByteArray(latencyRate));
                break;
            case 113:
                // A player handler sends the camera change only while this user's ID equals
                // lockerId.
                if (this instanceof PlayerRtcpMessageHandler && !controller.getUserId().equals(lockerId) )
                {
                    Logger.debug(getClass().getSimpleName(), "RTCP_COMMAND_CAMERA_CHANGED not send");
                    return null;
                }
                buffer = createPacket(1386);
                // The role marker is one ASCII digit, 0 for a player handler and 1 otherwise,
                // written with no terminator.
                if (this instanceof PlayerRtcpMessageHandler)
                    buffer.put("0".getBytes());
                else
                    buffer.put("1".getBytes());
                // Degree, size and timestamp are all required decimal strings.
                int degree = new Integer((String)packetInfo.get("Degree")).intValue();
                int width = new Integer((String)packetInfo.get("videoWidth")).intValue();
                int height = new Integer((String)packetInfo.get("videoHeight")).intValue();
                int videoTimestamp = new Integer((String)packetInfo.get("timeStamp")).intValue();
                buffer.put(Util.intToByteArray(degree));
                // For 90 and 270 degrees, width and height are swapped, so the receiver gets the
                // rotated size; 640x480 at 90 goes out as 480 then 640.
                if (degree == 90 || degree== 270)
                {
                    buffer.put(Util.intToByteArray(height));
                    buffer.put(Util.intToByteArray(width));
                } else {
                    buffer.put(Util.intToByteArray(width));
                    buffer.put(Util.intToByteArray(height));
                }

                buffer.put(Util.intToByteArray(videoTimestamp));

                Map codecInfo = probeVideoEncoder();
                String sdp = "";

                if (codecInfo != null)
                {
                    if (codecInfo.get("videoDecoderConfiguration") != null)
                    {
                        sdp = (String)codecInfo.get("videoDecoderConfiguration");
                        Logger.debug(getClass().getSimpleName(), "packetizeMessage videoDecoderConfiguration : "+ sdp);
                    }
                }
                // With no encoder configuration, an empty string is passed on to buildSdp together
                // with the degree.
                sdp = this.buildSdp(sdp,degree);
                // This uses the platform default charset, unlike the UTF-8 used for the other
                // strings.
                buffer.put(sdp.getBytes());
                buffer.put((byte)0);
                Logger.debug(getClass().getSimpleName(), "packetize RTCP_COMMAND_CAMERA_CHANGED degree : "+ degree + " videoWidth : "+ width + " videoHeight : "+ height + " timeStamp : "+ videoTimestamp + " sdp : "+ sdp);
                break;

            case 81:
                if (Logger.isDebugEnabled())
                    Logger.debug(getClass().getSimpleName(), "packetizeMessage : RTCP_COMMAND_ANNOUNCE_STOPPED");
                break;

            // Layout: caller, callee and callee name, then group session ID and response code as
            // ints, then response data. -115 uses the same layout.
            case -122: {
                String callerId = packetInfo.get("CallerID") != null ? (String)packetInfo.get("CallerID"): "";
                String calleeId = packetInfo.get("CalleeID") != null ? (String)packetInfo.get("CalleeID"): "";
                String calleeName = packetInfo.get("CalleeName") != null ? (String)packetInfo.get("CalleeName"): "";
                // GroupSessionID and ResponseCode have no default and must be Integers.
                groupSessionId = ((Integer)packetInfo.get("GroupSessionID")).intValue();
                int responseCode = ((Integer)packetInfo.get("ResponseCode")).intValue();
                String responseData = packetInfo.get("ResponseData") != null ? (String)packetInfo.get("ResponseData"): "";
                buffer = createPacket(1386);

                buffer.put(callerId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(calleeId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(calleeName.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(Util.intToByteArray(groupSessionId));
                buffer.put(Util.intToByteArray(responseCode));
                buffer.put(responseData.getBytes("UTF-8"));
                buffer.put((byte)0);
                break;
            }
            case -115: {
                String callerId = packetInfo.get("CallerID") != null ? (String)packetInfo.get("CallerID"): "";
                String calleeId = packetInfo.get("CalleeID") != null ? (String)packetInfo.get("CalleeID"): "";
                String calleeName = packetInfo.get("CalleeName") != null ? (String)packetInfo.get("CalleeName"): "";
                groupSessionId = ((Integer)packetInfo.get("GroupSessionID")).intValue();
                int responseCode = ((Integer)packetInfo.get("ResponseCode")).intValue();
                String responseData = packetInfo.get("ResponseData") != null ? (String)packetInfo.get("ResponseData"): "";
                buffer = createPacket(1386);

                buffer.put(callerId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(calleeId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(calleeName.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(Util.intToByteArray(groupSessionId));
                buffer.put(Util.intToByteArray(responseCode));
                buffer.put(responseData.getBytes("UTF-8"));
                buffer.put((byte)0);
                break;
            }
            case -121: {
                String receiverId = packetInfo.get("ReceiverID") != null ? (String)packetInfo.get("ReceiverID"): "";
                String requesterId = packetInfo.get("RequesterID") != null ? (String)packetInfo.get("RequesterID"): "";
                String requesterName = packetInfo.get("RequesterName") != null ? (String)packetInfo.get("RequesterName"): "";
                groupSessionId = ((Integer)packetInfo.get("GroupSessionID")).intValue();
                String command = packetInfo.get("Command") != null ? (String)packetInfo.get("Command"): "";
                int responseCode = ((Integer)packetInfo.get("ResponseCode")).intValue();
                String responseData = packetInfo.get("ResponseData") != null ? (String)packetInfo.get("ResponseData"): "";
                buffer = createPacket(1386);

                buffer.put(receiverId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(requesterId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(requesterName.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(Util.intToByteArray(groupSessionId));
                // The command string sits between the group session ID and the response code.
                buffer.put(command.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(Util.intToByteArray(responseCode));
                buffer.put(responseData.getBytes("UTF-8"));
                buffer.put((byte)0);
                break;
            }
            case -120:
                buffer = createPacket(1386);
                userId = packetInfo.get("SenderID") != null ? (String)packetInfo.get("SenderID"): "";
                userName = packetInfo.get("SenderName") != null ? (String)packetInfo.get("SenderName"): "";

                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                // Order is sender ID, sender name, then group session ID. -108, -118 and -106
                // share this layout but read different keys.
                groupSessionId = ((Integer)packetInfo.get("GroupSessionID")).intValue();
                buffer.put(Util.intToByteArray(groupSessionId));
                break;
            case -108:
                userId = packetInfo.get("SenderID") != null ? (String)packetInfo.get("SenderID"): "";
                userName = packetInfo.get("SenderName") != null ? (String)packetInfo.get("SenderName"): "";
                groupSessionId = ((Integer)packetInfo.get("GroupSessionID")).intValue();
                // GroupSessionID is read before this point, so a missing ID throws before the
                // group status or the lock changes.
                this.setGroupStatus(1709);

                this.channelLocked = true;
                buffer = createPacket(1386);
                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(Util.intToByteArray(groupSessionId));
                break;
            case -118:
                buffer = createPacket(1386);
                userId = packetInfo.get("CallerID") != null ? (String)packetInfo.get("CallerID"): "";
                userName = packetInfo.get("CallerName") != null ? (String)packetInfo.get("CallerName"): "";
                groupSessionId = ((Integer)packetInfo.get("GroupSessionID")).intValue();
                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(Util.intToByteArray(groupSessionId));
                break;
            case -106:
                buffer = createPacket(1386);

                userId = packetInfo.get("SenderID") != null ? (String)packetInfo.get("SenderID"): "";
                userName = packetInfo.get("SenderName") != null ? (String)packetInfo.get("SenderName"): "";
                groupSessionId = ((Integer)packetInfo.get("GroupSessionID")).intValue();
                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(Util.intToByteArray(groupSessionId));

                break;
            case 22:
                // The status changes first, before any field is read or the buffer is built.
                setStatus(1704);

                userId = (String)packetInfo.get("SenderID");
                userName = (String)packetInfo.get("SenderName");
                if (userId == null)
                    userId = "";
                if (userName == null)
                    userName = "";
                buffer = createPacket(1386);
                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                // The channel is marked locked only after the sender fields have been written.
                channelLocked = true;
                Logger.debug(getClass().getSimpleName(),"RtcpMessageHandler packetizeMessage RTCP_COMMAND_UNLOCK_CHANNEL senderId : "+ userId);

                break;
            case -125:
                String calleeId = (String)packetInfo.get("CalleeID");
                String callerId = (String)packetInfo.get("CallerID");
                String callerName = (String)packetInfo.get("CallerName");
                // GroupSessionID is required, while the string fields fall back to empty.
                int groupSID = ((Integer)packetInfo.get("GroupSessionID")).intValue();
                String action  = (String)packetInfo.get("GroupType");
                if (calleeId == null)
                    calleeId = "";
                if (callerId == null)
                    callerId = "";
                if (callerName== null)
                    callerName = "";
                if (action == null)
                    action = "";
                buffer = createPacket(1386);
                buffer.put(calleeId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(callerId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(callerName.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(Util.intToByteArray(groupSID));
                // The group type goes after the session ID as a terminated string.
                buffer.put(action.getBytes("UTF-8"));
                buffer.put((byte)0);
                break;
            case -127:
                userId = packetInfo.get("UserID") != null ? (String)packetInfo.get("UserID"): "";
                userName = packetInfo.get("UserName") != null ? (String)packetInfo.get("UserName"): "";
                String groupType = packetInfo.get("GroupType") != null ? (String)packetInfo.get("GroupType"): "";
                buffer = createPacket(1386);
                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(groupType.getBytes("UTF-8"));
                buffer.put((byte)0);
                break;
            case 103:
                String userId2 = (String)packetInfo.get("UserID");
                String userName2 = (String)packetInfo.get("UserName");
                String authToken = (String)packetInfo.get("AuthToken");
                String mobileNo = (String)packetInfo.get("MobileNo");
                String networkType2= (String)packetInfo.get("NetworkType");
                String clientIP = (String)packetInfo.get("ClientIP");
                String userJobTitle = (String)packetInfo.get("UserJobTitle");
                String userGroupName= (String)packetInfo.get("UserGroupName");
                // Only ID, name and token get empty defaults. Mobile number, network type, client
                // IP, job title and group name must all be present, or encoding them throws.
                if (userId2 == null)
                    userId2 = "";
                if (userName2 == null)
                    userName2 = "";
                if (authToken == null)
                    authToken = "";
                buffer = createPacket(1386);
                buffer.put(userId2.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName2.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(authToken.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(mobileNo.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(networkType2.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(clientIP.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userJobTitle.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userGroupName.getBytes("UTF-8"));
                buffer.put((byte)0);
                break;
            case 97:
                userId = packetInfo.get("UserID") != null ? (String)packetInfo.get("UserID"): "";
                userName = packetInfo.get("UserName") != null ? (String)packetInfo.get("UserName"): "";
                buffer = createPacket(1386);

                buffer.put(userId.getBytes("UTF-8"));
                buffer.put((byte)0);
                buffer.put(userName.getBytes("UTF-8"));
                buffer.put((byte)0);
                break;
            default:
                // codeValue is the unsigned form of commandCode, so 160..239 means byte values
                // -96..-17.
                if (codeValue >= 160 && codeValue <= 239) {
                    // The code in the header comes from the map's "commandCode" entry, not from
                    // the argument; that entry must be a Byte, or a ClassCastException follows.
                    commandCode = ((Byte)packetInfo.get("commandCode")).byteValue();
                    byte[] content = (byte[])packetInfo.get("content");

                    buffer = createPacket(1386);
                    // The content is copied raw with no terminator, so its layout is entirely up
                    // to the caller.
                    buffer.put(content);
                } else {
                    return null;
                }
                break;
            };

            RtcpPacket packet = null;

            // Only case 81 leaves the buffer null, so that command yields no packet.
            if (buffer != null)
            {
                packet = buildHeaderPacket(buffer, commandCode, 1386, targetType);
            }

            return packet;

        } catch (UnsupportedEncodingException ex) {
            Logger.error(getClass().getSimpleName(), "", ex);
        }
        return null;
    }

}
