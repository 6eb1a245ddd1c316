/*
 * Reads a type -112 acknowledgement body into a ChatMessageAckEvent holding a notice title and
 * body, then posts it through postMessage keyed by the header command. decode picks the layout
 * from the header type it reads first: the error type yields a string pair, and any other type
 * yields four zero-terminated strings, of which only two are kept. encode produces no buffer, so
 * this type is only received.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ChatMessageAckEvent;

import java.nio.ByteBuffer;

/**
 * Decode-only codec for ChatMessageAckEvent. encode always returns null.
 */
public final class ChatMessageAckEventCodec extends MessageCodec {
    public ChatMessageAckEventCodec(Handler handler){
		super(handler);
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffer){
        ChatMessageAckEvent chatMessageAckEvent = new ChatMessageAckEvent();
        chatMessageAckEvent.readHeader(buffer);
        // On the error branch this method sets neither notice title nor body, so a consumer has to
        // check the type before reading them.
        if (LSMPClientConst.TYPE_ERROR == chatMessageAckEvent.getType()) {
            chatMessageAckEvent.readStringPair(buffer);
        } else {
            // Strings one and three are discarded, and two and four become title and body. The
            // alternating order must be kept.
            EventDispatcher.readNullTerminatedString(buffer);
            chatMessageAckEvent.setNoticeTitle(EventDispatcher.readNullTerminatedString(buffer));
            EventDispatcher.readNullTerminatedString(buffer);
            chatMessageAckEvent.setNoticeBody(EventDispatcher.readNullTerminatedString(buffer));
        }
        return chatMessageAckEvent;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket packet){
        return null;
    }

    @Override
    public final void initType() {
        this.type = -112;
    }

    @Override
    public final void dispatch(LsmpPacket packet){
        this.postMessage(packet.getHeader().command, packet);
    }
}
