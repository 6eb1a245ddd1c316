/*
 * Decodes incoming member-online messages. The header is read into a new MemberOnlineEvent. The
 * body is then either parsed as an error string pair or consumed as six strings. dispatch forwards
 * the event by its header command, and no encoder exists for this type.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.MemberOnlineEvent;

import java.nio.ByteBuffer;

/**
 * Decode-only codec. The returned MemberOnlineEvent holds only what readHeader sets and, for type -103,
 * the string pair. encode always returns null.
 */
public final class MemberOnlineEventCodec extends MessageCodec {
    public MemberOnlineEventCodec(Handler handler){
        super(handler);
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffer){
        MemberOnlineEvent memberOnlineEvent = new MemberOnlineEvent();
        memberOnlineEvent.readHeader(buffer);
        // The branch uses the type that readHeader has just stored, so readHeader must run first.
        if (LSMPClientConst.TYPE_ERROR == memberOnlineEvent.getType()) {
            memberOnlineEvent.readStringPair(buffer);
        } else {
            // The body fields are read past but not kept.
            EventDispatcher.readNullTerminatedString(buffer);
            // There are six reads in all, so the buffer position ends after the sixth field rather
            // than partway through the body.
            EventDispatcher.readNullTerminatedString(buffer);
            EventDispatcher.readNullTerminatedString(buffer);
            EventDispatcher.readNullTerminatedString(buffer);
            EventDispatcher.readNullTerminatedString(buffer);
            EventDispatcher.readNullTerminatedString(buffer);
        }
        return memberOnlineEvent;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket packet){
        return null;
    }

    @Override
    public final void initType() {
        this.type = -119;
    }

    @Override
    public final void dispatch(LsmpPacket packet){
        // The packet is handed to the inherited postMessage, keyed by the command from the header
        // read in decode.
        this.postMessage(packet.getHeader().command, packet);
    }
}
