/*
 * Turns an incoming type -109 body into a MessageReadCompletedEvent and passes it on with the
 * inherited postMessage, keyed by the header's command. decode reads the header first, because
 * getType depends on it, and the header type then selects the body layout. encode returns null, so
 * this codec never builds outgoing bytes.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.MessageReadCompletedEvent;

import java.nio.ByteBuffer;

/**
 * Decode-only codec for MessageReadCompletedEvent. encode always returns null.
 */
public final class MessageReadCompletedEventCodec extends MessageCodec {
    public MessageReadCompletedEventCodec(Handler handler){
        super(handler);
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffer){
        MessageReadCompletedEvent messageReadCompletedEvent = new MessageReadCompletedEvent();
        // This must run before getType is checked, and it must leave the buffer at the body's
        // start, since the string reads continue from there.
        messageReadCompletedEvent.readHeader(buffer);
        if (LSMPClientConst.TYPE_ERROR == messageReadCompletedEvent.getType()) {
            // In this error case the three fields below stay unset on the returned event.
            messageReadCompletedEvent.readStringPair(buffer);
        } else {
            // After the skipped first string, nickname, avatar and status follow in that fixed
            // order.
            EventDispatcher.readNullTerminatedString(buffer);
            messageReadCompletedEvent.setNickname(EventDispatcher.readNullTerminatedString(buffer));
            messageReadCompletedEvent.setAvatar(EventDispatcher.readNullTerminatedString(buffer));
            // The third string after the skipped one is stored as the message id.
            messageReadCompletedEvent.setMessageId(EventDispatcher.readNullTerminatedString(buffer));
        }
        return messageReadCompletedEvent;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket packet){
        return null;
    }

    @Override
    public final void initType(){
        this.type = -109;
    }

    @Override
    public final void dispatch(LsmpPacket packet){
        // The message code is the header's command, not this codec's type of -109.
        this.postMessage(packet.getHeader().command, packet);
    }
}
