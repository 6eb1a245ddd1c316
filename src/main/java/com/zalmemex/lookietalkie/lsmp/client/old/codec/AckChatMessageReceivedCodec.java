package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.AckChatMessageReceivedPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Decoding skips one body string and keeps none. Encoding writes three zero-terminated UTF-8
 * strings.
 */
public final class AckChatMessageReceivedCodec extends MessageCodec {
    public AckChatMessageReceivedCodec(Handler handler){
        super(handler);
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffer){
        AckChatMessageReceivedPacket roomPacket = new AckChatMessageReceivedPacket();
        roomPacket.readHeader(buffer);
        if (LSMPClientConst.TYPE_ERROR == roomPacket.getType()) {
            roomPacket.readStringPair(buffer);
        } else {
            EventDispatcher.readNullTerminatedString(buffer);
        }
        return roomPacket;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket packet) throws UnsupportedEncodingException {

        // A packet that is not an AckChatMessageReceivedPacket causes a ClassCastException.
        AckChatMessageReceivedPacket roomPacket = (AckChatMessageReceivedPacket) packet;

        // Null fields are set to "" on the packet itself, which encodes as one zero byte.
        if (roomPacket.getSessionKey() == null) {
            roomPacket.setSessionKey("");
        }

        if (roomPacket.getRoomName() == null) {
            roomPacket.setRoomName("");
        }

        if (roomPacket.getRoomId() == null) {
            roomPacket.setRoomId("");
        }

        int packetLen=0;
        // Each field adds its UTF-8 byte count plus one. For example, "é" adds 3 because it is 2
        // bytes.
        packetLen+=roomPacket.getSessionKey().getBytes("UTF-8").length+1;
        packetLen+=roomPacket.getRoomName().getBytes("UTF-8").length+1;
        packetLen+=roomPacket.getRoomId().getBytes("UTF-8").length+1;

        // The body is followed by 8 bytes of room for writeHeader, which writes first.
        ByteBuffer socketBuffer=ByteBuffer.allocate(packetLen + 8);

        packet.writeHeader(socketBuffer, packetLen);

        socketBuffer.put(roomPacket.getSessionKey().getBytes("UTF-8"));
        socketBuffer.put((byte) 0);
        socketBuffer.put(roomPacket.getRoomName().getBytes("UTF-8"));
        socketBuffer.put((byte) 0);
        socketBuffer.put(roomPacket.getRoomId().getBytes("UTF-8"));
        socketBuffer.put((byte) 0);

        return socketBuffer;
    }

    @Override
    public final void initType() {
        this.type = 0x21;
    }

    @Override
    public final void dispatch(LsmpPacket packet){
        this.postMessage(packet.getHeader().command, packet);
    }

}
