/*
 * Reads a type -120 body into a ChatRemovedEvent carrying only a reason, and posts it via
 * postMessage under the header's command. decode reads the header, then reads either a string pair
 * for the error type or two zero-terminated strings, keeping the second. Bytes after the second
 * string are not consumed by this method.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ChatRemovedEvent;

import java.nio.ByteBuffer;

/**
 * Decode-only codec for ChatRemovedEvent. encode always returns null.
 */
public final class ChatRemovedEventCodec extends MessageCodec {
    public ChatRemovedEventCodec(Handler handler){
        super(handler);
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffer){
        ChatRemovedEvent chatRemovedEvent = new ChatRemovedEvent();
        chatRemovedEvent.readHeader(buffer);
        // The header type, not this codec's type field, selects the branch, so an error reply
        // still decodes into a ChatRemovedEvent, with no reason set.
        if (LSMPClientConst.TYPE_ERROR == chatRemovedEvent.getType()) {
           chatRemovedEvent.readStringPair(buffer);
        } else {
            // The first string is skipped, and the second becomes the reason.
            EventDispatcher.readNullTerminatedString(buffer);
            chatRemovedEvent.setReason(EventDispatcher.readNullTerminatedString(buffer));
        }
        return chatRemovedEvent;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket packet){
        return null;
    }

    @Override
    public final void initType() {
        this.type = -120;
    }

    @Override
    public final void dispatch(LsmpPacket packet){
        this.postMessage(packet.getHeader().command, packet);
    }
}
