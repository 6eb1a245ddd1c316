/*
 * Reads a chat-left notice from the buffer. The header decides between an error string pair and a
 * body of seven zero-terminated strings. The resulting ChatLeftEvent is passed on by dispatch
 * under its header's command value.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ChatLeftEvent;

import java.nio.ByteBuffer;

/**
 * Decode-only codec for ChatLeftEvent. encode always returns null.
 */
public final class ChatLeftEventCodec extends MessageCodec {
    public ChatLeftEventCodec(Handler handler){
        super(handler);
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffer){
        ChatLeftEvent chatLeftEvent = new ChatLeftEvent();
        chatLeftEvent.readHeader(buffer);
        // On error only the string pair is consumed, so the chat id, reason and message stay
        // unset.
        if (LSMPClientConst.TYPE_ERROR == chatLeftEvent.getType()) {
            chatLeftEvent.readStringPair(buffer);
        } else {
            // The first string is discarded, but reading it moves the buffer past it; without this
            // call every later field would be shifted by one.
            EventDispatcher.readNullTerminatedString(buffer);
            chatLeftEvent.setChatId(EventDispatcher.readNullTerminatedString(buffer));
            chatLeftEvent.setReason(EventDispatcher.readNullTerminatedString(buffer));
            chatLeftEvent.prefix = EventDispatcher.readNullTerminatedString(buffer);
            chatLeftEvent.suffix = EventDispatcher.readNullTerminatedString(buffer);
            chatLeftEvent.separator = EventDispatcher.readNullTerminatedString(buffer);
            // The message text comes last on the wire, after the three separator fields, so it has
            // to be read after them.
            chatLeftEvent.setMessage(EventDispatcher.readNullTerminatedString(buffer));
        }
        return chatLeftEvent;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket packet){
        return null;
    }

    @Override
    public final void initType() {
        // Type code kept in the inherited type field.
        this.type = -121;
    }

    @Override
    public final void dispatch(LsmpPacket packet){
        this.postMessage(packet.getHeader().command, packet);
    }
}
