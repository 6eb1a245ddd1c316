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
        ChatLeftEvent statusMessagePacket = new ChatLeftEvent();
        statusMessagePacket.readHeader(buffer);
        // A type -103 body holds a string pair rather than the seven status fields.
        if (LSMPClientConst.TYPE_ERROR == statusMessagePacket.getType()) {
            statusMessagePacket.readStringPair(buffer);
        } else {
            // One string is skipped, then seven fields follow in fixed wire order. Moving any read
            // shifts every later field.
            EventDispatcher.readNullTerminatedString(buffer);
            statusMessagePacket.setChatId(EventDispatcher.readNullTerminatedString(buffer));
            statusMessagePacket.setReason(EventDispatcher.readNullTerminatedString(buffer));
            statusMessagePacket.prefix = EventDispatcher.readNullTerminatedString(buffer);
            statusMessagePacket.suffix = EventDispatcher.readNullTerminatedString(buffer);
            statusMessagePacket.separator = EventDispatcher.readNullTerminatedString(buffer);
            statusMessagePacket.setMessage(EventDispatcher.readNullTerminatedString(buffer));
        }
        return statusMessagePacket;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket packet){
        return null;
    }

    @Override
    public final void initType() {
        this.type = -121;
    }

    @Override
    public final void dispatch(LsmpPacket packet){
        this.postMessage(packet.getHeader().command, packet);
    }
}
