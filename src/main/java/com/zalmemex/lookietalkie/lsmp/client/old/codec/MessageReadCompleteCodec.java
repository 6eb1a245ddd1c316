/*
 * Builds and reads message-read-complete packets. Encoding replaces a null session key, group name
 * or group id with "", adds their UTF-8 lengths plus one terminator each, and writes the header
 * and then the three zero-terminated strings into a buffer eight bytes longer than the body.
 * Decoding reads the header and then either an error string pair or one body string that is
 * dropped. In the non-error case a decoded packet therefore carries only header data.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.MessageReadCompletePacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class MessageReadCompleteCodec extends MessageCodec {
    public MessageReadCompleteCodec(Handler handler){
        super(handler);
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffer){
        MessageReadCompletePacket messageReadCompletePacket = new MessageReadCompletePacket();
        messageReadCompletePacket.readHeader(buffer);
        if (LSMPClientConst.TYPE_ERROR == messageReadCompletePacket.getType()) {
            messageReadCompletePacket.readStringPair(buffer);
        } else {
            // The single body string is consumed so the buffer moves past it, but it is not stored
            // on the packet.
            EventDispatcher.readNullTerminatedString(buffer);
        }
        return messageReadCompletePacket;
    }
    @Override
    public final ByteBuffer encode(LsmpPacket packet) throws UnsupportedEncodingException {
        // Any packet that is not a MessageReadCompletePacket causes a ClassCastException here.
        MessageReadCompletePacket messageReadCompletePacket = (MessageReadCompletePacket) packet;

        // These setters write "" back into the caller's packet, so after encode none of the three
        // getters returns null.
        if (messageReadCompletePacket.getSessionKey() == null) {
            messageReadCompletePacket.setSessionKey("");
        }

        if (messageReadCompletePacket.getGroupName() == null) {
            messageReadCompletePacket.setGroupName("");
        }

        if (messageReadCompletePacket.getGroupId() == null) {
            messageReadCompletePacket.setGroupId("");
        }

        int packetLen=0;
        // For example, key "k1", group name "" and group id "42" give 3 + 1 + 3 = 7 body bytes and
        // a 15-byte buffer.
        packetLen+=messageReadCompletePacket.getSessionKey().getBytes("UTF-8").length+1;
        packetLen+=messageReadCompletePacket.getGroupName().getBytes("UTF-8").length+1;
        packetLen+=messageReadCompletePacket.getGroupId().getBytes("UTF-8").length+1;

        ByteBuffer socketBuffer=ByteBuffer.allocate(packetLen + 8);

        // The header goes in before any body byte, and its length argument is the body size alone,
        // without the 8 extra bytes.
        packet.writeHeader(socketBuffer, packetLen);

        socketBuffer.put(messageReadCompletePacket.getSessionKey().getBytes("UTF-8"));
        socketBuffer.put((byte) 0);
        socketBuffer.put(messageReadCompletePacket.getGroupName().getBytes("UTF-8"));
        socketBuffer.put((byte) 0);
        socketBuffer.put(messageReadCompletePacket.getGroupId().getBytes("UTF-8"));
        socketBuffer.put((byte) 0);

        // The buffer is returned unflipped, with its position at its capacity.
        return socketBuffer;

    }

    @Override
    public final void initType() {
        this.type = 34;
    }

    @Override
    public final void dispatch(LsmpPacket packet){
        this.postMessage(packet.getHeader().command, packet);
    }

}
