/*
 * Converts leave-chat packets between LeaveChatPacket objects and byte buffers. decode reads the
 * header, then reads either an error string pair or the body fields. encode sizes a buffer from
 * the UTF-8 lengths of three fields, then writes the header followed by the body. dispatch passes
 * a packet on using its header command, and initType sets the type value for this codec.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LeaveChatPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Codec for LeaveChatPacket. Decoding keeps only the email field. Encoding writes session key,
 * first name and last name as zero-terminated UTF-8 strings.
 */
public final class LeaveChatCodec extends MessageCodec {
    public LeaveChatCodec(Handler handler){
        super(handler);
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffer){
        LeaveChatPacket personNamePacket = new LeaveChatPacket();
        personNamePacket.readHeader(buffer);
        // The body is read as a string pair only when the header type equals
        // LSMPClientConst.TYPE_ERROR; any other type takes the plain-field path.
        if (LSMPClientConst.TYPE_ERROR == personNamePacket.getType()) {
            personNamePacket.readStringPair(buffer);
        } else {
            // The first body string is read and dropped; the call must stay so that the next read
            // lands on the email.
            EventDispatcher.readNullTerminatedString(buffer);
            personNamePacket.setEmail(EventDispatcher.readNullTerminatedString(buffer));
        }
        return personNamePacket;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket packet) throws UnsupportedEncodingException {
        LeaveChatPacket personNamePacket = (LeaveChatPacket) packet;

        // Null fields are replaced with "" on the passed packet itself, so the caller's object
        // changes and the getBytes calls below never see null.
        if (personNamePacket.getSessionKey() == null) {
            personNamePacket.setSessionKey("");
        }

        if (personNamePacket.getFirstName() == null) {
            personNamePacket.setFirstName("");
        }

        if (personNamePacket.getLastName() == null) {
            personNamePacket.setLastName("");
        }

        int packetLen=0;
        // Each field costs its UTF-8 byte count plus one terminator. For example, key "abc", an
        // empty first name and last name "é" give 4 + 1 + 3 = 8.
        packetLen+=personNamePacket.getSessionKey().getBytes("UTF-8").length+1;
        packetLen+=personNamePacket.getFirstName().getBytes("UTF-8").length+1;
        packetLen+=personNamePacket.getLastName().getBytes("UTF-8").length+1;

        // The body fills exactly packetLen bytes, which leaves the 8 extra bytes for what
        // writeHeader puts first; in the example the buffer holds 16.
        ByteBuffer socketBuffer=ByteBuffer.allocate(packetLen + 8);

        packet.writeHeader(socketBuffer, packetLen);

        socketBuffer.put(personNamePacket.getSessionKey().getBytes("UTF-8"));
        socketBuffer.put((byte) 0);
        socketBuffer.put(personNamePacket.getFirstName().getBytes("UTF-8"));
        socketBuffer.put((byte) 0);
        socketBuffer.put(personNamePacket.getLastName().getBytes("UTF-8"));
        socketBuffer.put((byte) 0);

        // The buffer is not flipped, so its position sits just after the last terminator.
        return socketBuffer;
    }

    @Override
    public final void initType() {
        this.type = 0x35;
    }

    @Override
    public final void dispatch(LsmpPacket packet){
        this.postMessage(packet.getHeader().command, packet);
    }
}
