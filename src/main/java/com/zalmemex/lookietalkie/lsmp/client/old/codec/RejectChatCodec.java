/*
 * Converts reject-chat packets to and from bytes. On decode the header is read, then either an
 * error string pair or two body strings, with the second stored as the department. On encode each
 * of the four string fields is changed from null to "", measured in UTF-8 with one terminator
 * each, and written after the header into a buffer sized at the body plus eight. dispatch forwards
 * a packet by its header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.RejectChatPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Codec for RejectChatPacket. Decoding keeps only the department field. Encoding writes four
 * zero-terminated UTF-8 strings.
 */
public final class RejectChatCodec extends MessageCodec {
    public RejectChatCodec(Handler handler){
        super(handler);
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffer){
        RejectChatPacket rejectChatPacket = new RejectChatPacket();
        rejectChatPacket.readHeader(buffer);
        // The choice rests on the type set by readHeader just above, so readHeader must come
        // first.
        if (LSMPClientConst.TYPE_ERROR == rejectChatPacket.getType()) {
            rejectChatPacket.readStringPair(buffer);
        } else {
            // The leading string is dropped; without this read, the wrong field would be stored as
            // the department.
            EventDispatcher.readNullTerminatedString(buffer);
            rejectChatPacket.setDepartment(EventDispatcher.readNullTerminatedString(buffer));
        }
        return rejectChatPacket;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket packet) throws UnsupportedEncodingException {

        // A packet that is not a RejectChatPacket causes a ClassCastException.
        RejectChatPacket rejectChatPacket = (RejectChatPacket) packet;

        // The defaults are written into the passed packet, so the caller's object changes too.
        if (rejectChatPacket.getSessionKey() == null) {
            rejectChatPacket.setSessionKey("");
        }

        if (rejectChatPacket.getUserId() == null) {
            rejectChatPacket.setUserId("");
        }

        if (rejectChatPacket.getUserName() == null) {
            rejectChatPacket.setUserName("");
        }

        if (rejectChatPacket.getDepartment() == null) {
            rejectChatPacket.setDepartment("");
        }

        int packetLen=0;
        // For example, key "s", user id "7", user name "Ana" and department "" give 2 + 2 + 4 + 1
        // = 9 body bytes, and the buffer holds 17.
        packetLen+=rejectChatPacket.getSessionKey().getBytes("UTF-8").length+1;
        packetLen+=rejectChatPacket.getUserId().getBytes("UTF-8").length+1;
        packetLen+=rejectChatPacket.getUserName().getBytes("UTF-8").length+1;
        packetLen+=rejectChatPacket.getDepartment().getBytes("UTF-8").length+1;

        ByteBuffer socketBuffer=ByteBuffer.allocate(packetLen + 8);

        packet.writeHeader(socketBuffer, packetLen);

        // The fields go out in the order key, user id, user name, department, each followed by a
        // zero byte.
        socketBuffer.put(rejectChatPacket.getSessionKey().getBytes("UTF-8"));
        socketBuffer.put((byte) 0);
        socketBuffer.put(rejectChatPacket.getUserId().getBytes("UTF-8"));
        socketBuffer.put((byte) 0);
        socketBuffer.put(rejectChatPacket.getUserName().getBytes("UTF-8"));
        socketBuffer.put((byte) 0);
        socketBuffer.put(rejectChatPacket.getDepartment().getBytes("UTF-8"));
        socketBuffer.put((byte) 0);

        // The buffer is not flipped; its position ends at its capacity.
        return socketBuffer;

    }

    @Override
    public final void initType() {
        this.type = 0x32;
    }

    @Override
    public final void dispatch(LsmpPacket packet){
        this.postMessage(packet.getHeader().command, packet);
    }
}
