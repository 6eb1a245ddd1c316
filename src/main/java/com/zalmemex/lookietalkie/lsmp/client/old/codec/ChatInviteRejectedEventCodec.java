/*
 * Turns an incoming type -124 body into a ChatInviteRejectedEvent and passes it on through
 * postMessage; nothing is sent for this type. decode reads the header first, then picks the body
 * layout from the header type: the error type takes a string pair, and any other type takes seven
 * zero-terminated strings. dispatch posts the packet under the command from its decoded header, so
 * decode must run before dispatch.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ChatInviteRejectedEvent;

import java.nio.ByteBuffer;

/**
 * Decode-only codec for ChatInviteRejectedEvent. encode always returns null.
 */
public final class ChatInviteRejectedEventCodec extends MessageCodec {
    public ChatInviteRejectedEventCodec(Handler handler){
        super(handler);
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffer){
        ChatInviteRejectedEvent chatInviteRejectedEvent = new ChatInviteRejectedEvent();
        chatInviteRejectedEvent.readHeader(buffer);
        // The header must be read before this check because the branch depends on its type. On the
        // error branch this method sets no time fields and no prefix, suffix or separator.
        if (LSMPClientConst.TYPE_ERROR == chatInviteRejectedEvent.getType()) {
            chatInviteRejectedEvent.readStringPair(buffer);
        } else {
            // After one skipped string, six fields are read in fixed order, so every read depends
            // on the one before it.
            EventDispatcher.readNullTerminatedString(buffer);
            // The times are kept as the raw strings received. For example, a body of "s", "10",
            // "20", and so on gives startTime "10" and endTime "20".
            chatInviteRejectedEvent.setStartTime(EventDispatcher.readNullTerminatedString(buffer));
            chatInviteRejectedEvent.setEndTime(EventDispatcher.readNullTerminatedString(buffer));
            chatInviteRejectedEvent.prefix = EventDispatcher.readNullTerminatedString(buffer);
            chatInviteRejectedEvent.suffix = EventDispatcher.readNullTerminatedString(buffer);
            chatInviteRejectedEvent.separator = EventDispatcher.readNullTerminatedString(buffer);
            chatInviteRejectedEvent.setDuration(EventDispatcher.readNullTerminatedString(buffer));
        }
        return chatInviteRejectedEvent;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket packet){
        return null;
    }

    @Override
    public final void initType() {
        this.type = -124;
    }

    @Override
    public final void dispatch(LsmpPacket packet){
        this.postMessage(packet.getHeader().command, packet);
    }
}
