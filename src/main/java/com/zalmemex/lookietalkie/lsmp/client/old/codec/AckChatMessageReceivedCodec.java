/*
 * Encodes AckChatMessageReceivedPacket objects as a header followed by three NUL-terminated UTF-8
 * strings, and decodes replies that carry either an error string pair or a single string that is
 * read and discarded. A decoded packet holds only its header data or that error pair. dispatch
 * forwards each packet to the handler, keyed by its header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.AckChatMessageReceivedPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class AckChatMessageReceivedCodec extends MessageCodec {
    public AckChatMessageReceivedCodec(Handler handler){
        super(handler);
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffer){
        AckChatMessageReceivedPacket ackChatMessageReceivedPacket = new AckChatMessageReceivedPacket();
        ackChatMessageReceivedPacket.readHeader(buffer);
        // Only the error branch keeps any body data; on success the one string is consumed and
        // dropped, so the returned packet holds header fields alone.
        if (LSMPClientConst.TYPE_ERROR == ackChatMessageReceivedPacket.getType()) {
            ackChatMessageReceivedPacket.readStringPair(buffer);
        } else {
            EventDispatcher.readNullTerminatedString(buffer);
        }
        return ackChatMessageReceivedPacket;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket packet) throws UnsupportedEncodingException {

        // A packet that is not an AckChatMessageReceivedPacket causes a ClassCastException.
        AckChatMessageReceivedPacket ackChatMessageReceivedPacket = (AckChatMessageReceivedPacket) packet;

        // These defaults write into the caller's packet, so after encode its null fields read back
        // as empty strings.
        if (ackChatMessageReceivedPacket.getSessionKey() == null) {
            ackChatMessageReceivedPacket.setSessionKey("");
        }

        if (ackChatMessageReceivedPacket.getRoomName() == null) {
            ackChatMessageReceivedPacket.setRoomName("");
        }

        if (ackChatMessageReceivedPacket.getRoomId() == null) {
            ackChatMessageReceivedPacket.setRoomId("");
        }

        int packetLen=0;
        // Each field adds its UTF-8 byte count plus one NUL: key "k1", room name "Lobby", room id
        // "7" give 3 + 6 + 2 = 11, so the buffer is 19 bytes.
        packetLen+=ackChatMessageReceivedPacket.getSessionKey().getBytes("UTF-8").length+1;
        packetLen+=ackChatMessageReceivedPacket.getRoomName().getBytes("UTF-8").length+1;
        packetLen+=ackChatMessageReceivedPacket.getRoomId().getBytes("UTF-8").length+1;

        ByteBuffer socketBuffer=ByteBuffer.allocate(packetLen + 8);

        // The header has to go in before the strings, because the puts below append at the
        // buffer's current position.
        packet.writeHeader(socketBuffer, packetLen);

        socketBuffer.put(ackChatMessageReceivedPacket.getSessionKey().getBytes("UTF-8"));
        socketBuffer.put((byte) 0);
        socketBuffer.put(ackChatMessageReceivedPacket.getRoomName().getBytes("UTF-8"));
        socketBuffer.put((byte) 0);
        socketBuffer.put(ackChatMessageReceivedPacket.getRoomId().getBytes("UTF-8"));
        // The buffer comes back without flip or rewind, so its position sits after the last NUL.
        socketBuffer.put((byte) 0);

        return socketBuffer;
    }

    @Override
    public final void initType() {
        // Hex 0x21 is 33 in decimal.
        this.type = 0x21;
    }

    @Override
    public final void dispatch(LsmpPacket packet){
        this.postMessage(packet.getHeader().command, packet);
    }

}
