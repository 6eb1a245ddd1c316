/*
 * Turns an incoming type -111 body into a NotificationMessageEvent and posts it, keyed by the
 * header's command, through the inherited postMessage. The header is read first, because its type
 * chooses between an error string pair and a body whose second string fills port. encode returns
 * null, so nothing of this type is ever sent.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.NotificationMessageEvent;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;

import java.nio.ByteBuffer;

/**
 * Decode-only codec for NotificationMessageEvent. encode always returns null.
 */
public final class NotificationMessageEventCodec extends MessageCodec {
    public NotificationMessageEventCodec(Handler handler){
        super(handler);
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffer){
        NotificationMessageEvent notificationMessageEvent = new NotificationMessageEvent();
        // getType below relies on this header read, which also moves the buffer to the start of
        // the body.
        notificationMessageEvent.readHeader(buffer);
        if (LSMPClientConst.TYPE_ERROR == notificationMessageEvent.getType()) {
            // In this error branch port is never assigned.
            notificationMessageEvent.readStringPair(buffer);
        } else {
            // The first string is skipped. The second is stored as port exactly as read, as a
            // string with no number parsing.
            EventDispatcher.readNullTerminatedString(buffer);
            notificationMessageEvent.port = EventDispatcher.readNullTerminatedString(buffer);
        }
        return notificationMessageEvent;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket packet){
        // Null here means this codec has no outgoing form.
        return null;
    }

    @Override
    public final void initType() {
        this.type = -111;
    }

    @Override
    public final void dispatch(LsmpPacket packet){
        // The handler message code comes from the decoded header's command, not from the type set
        // in initType.
        this.postMessage(packet.getHeader().command, packet);
    }
}
