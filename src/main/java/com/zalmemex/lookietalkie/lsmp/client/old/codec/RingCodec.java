/*
 * Handles ring packets in both directions. decode reads the header, then an error string pair or
 * two body strings, keeping the second as the description. encode gives "" to each of the four
 * fields that is null, sums their UTF-8 lengths plus one terminator each, allocates that sum plus
 * eight, writes the header with the body length, and appends the strings in order. dispatch
 * forwards by header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.RingPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Codec for RingPacket. Decoding keeps only the description. Encoding writes four
 * zero-terminated UTF-8 strings.
 */
public final class RingCodec extends MessageCodec {
    public RingCodec(Handler handler){
        super(handler);
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffer){
        RingPacket ringPacket = new RingPacket();
        ringPacket.readHeader(buffer);
        // Only the TYPE_ERROR case reads a string pair; every other type is read as body fields.
        if (LSMPClientConst.TYPE_ERROR == ringPacket.getType()) {
            ringPacket.readStringPair(buffer);
        } else {
            // The first body string is skipped so that the next read yields the description.
            EventDispatcher.readNullTerminatedString(buffer);
            ringPacket.setDescription(EventDispatcher.readNullTerminatedString(buffer));
        }
        return ringPacket;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket packet) throws UnsupportedEncodingException {

        // A packet that is not a RingPacket causes a ClassCastException.
        RingPacket ringPacket = (RingPacket) packet;

        // Replacing nulls here changes the caller's RingPacket and guarantees that every getBytes
        // call below gets a string.
        if (ringPacket.getSessionKey() == null) {
            ringPacket.setSessionKey("");
        }

        if (ringPacket.getTitle() == null) {
            ringPacket.setTitle("");
        }

        if (ringPacket.getUrl() == null) {
            ringPacket.setUrl("");
        }

        if (ringPacket.getDescription() == null) {
            ringPacket.setDescription("");
        }

        int packetLen=0;
        // For example, key "x", title "Hi", url "" and description "ok" give 2 + 3 + 1 + 3 = 9, so
        // the buffer is 17 bytes.
        packetLen+=ringPacket.getSessionKey().getBytes("UTF-8").length+1;
        packetLen+=ringPacket.getTitle().getBytes("UTF-8").length+1;
        packetLen+=ringPacket.getUrl().getBytes("UTF-8").length+1;
        packetLen+=ringPacket.getDescription().getBytes("UTF-8").length+1;

        // The 8 bytes beyond packetLen hold what writeHeader writes before the body.
        ByteBuffer socketBuffer=ByteBuffer.allocate(packetLen + 8);

        packet.writeHeader(socketBuffer, packetLen);

        // The write order is key, title, url, description, each ended by a zero byte, for a total
        // of exactly packetLen bytes.
        socketBuffer.put(ringPacket.getSessionKey().getBytes("UTF-8"));
        socketBuffer.put((byte) 0);
        socketBuffer.put(ringPacket.getTitle().getBytes("UTF-8"));
        socketBuffer.put((byte) 0);
        socketBuffer.put(ringPacket.getUrl().getBytes("UTF-8"));
        socketBuffer.put((byte) 0);
        socketBuffer.put(ringPacket.getDescription().getBytes("UTF-8"));
        socketBuffer.put((byte) 0);

        // The buffer is returned without a flip, so its position is at the end.
        return socketBuffer;
    }

    @Override
    public final void initType() {
        this.type = 56;
    }

    @Override
    public final void dispatch(LsmpPacket packet){
        this.postMessage(packet.getHeader().command, packet);
    }

}
