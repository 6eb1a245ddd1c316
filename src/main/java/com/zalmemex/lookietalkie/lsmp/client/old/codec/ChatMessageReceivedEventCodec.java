/*
 * Reads a type -122 body that describes a file into a ChatMessageReceivedEvent and posts it with
 * postMessage under the header's command. decode reads the header first and uses its type to pick
 * the body: the error type gives a string pair, and any other type gives thirteen zero-terminated
 * strings with the first dropped. Every kept value is stored as text, and no size, time or
 * checksum is parsed here. encode returns null, so this type is only received.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.ChatMessageReceivedEvent;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;

import java.nio.ByteBuffer;

/**
 * Decode-only codec for ChatMessageReceivedEvent. encode always returns null.
 */
public final class ChatMessageReceivedEventCodec extends MessageCodec {
     public ChatMessageReceivedEventCodec(Handler handler){
        super(handler);
    }

    @Override
    public final LsmpPacket decode(ByteBuffer buffer){
        ChatMessageReceivedEvent chatMessageReceivedEvent = new ChatMessageReceivedEvent();
        chatMessageReceivedEvent.readHeader(buffer);
        // A type -103 body is a string pair, not the file fields.
        if (LSMPClientConst.TYPE_ERROR == chatMessageReceivedEvent.getType()) {
            chatMessageReceivedEvent.readStringPair(buffer);
        } else {
            // One string is skipped, then twelve fields are read in wire order. prefix, suffix and
            // separator sit between file size and file type.
            EventDispatcher.readNullTerminatedString(buffer);
            // For example, a body of "x", "a.txt", "12", then prefix, suffix, separator and six
            // more strings yields fileName "a.txt" and fileSize "12", both as strings.
            chatMessageReceivedEvent.setFileName(EventDispatcher.readNullTerminatedString(buffer));
            chatMessageReceivedEvent.setFileSize(EventDispatcher.readNullTerminatedString(buffer));
            chatMessageReceivedEvent.prefix = EventDispatcher.readNullTerminatedString(buffer);
            chatMessageReceivedEvent.suffix = EventDispatcher.readNullTerminatedString(buffer);
            chatMessageReceivedEvent.separator = EventDispatcher.readNullTerminatedString(buffer);
            // Counting the skipped string, strings eight to thirteen fill fileType through
            // downloadUrl in this order.
            chatMessageReceivedEvent.setFileType(EventDispatcher.readNullTerminatedString(buffer));
            chatMessageReceivedEvent.setUploader(EventDispatcher.readNullTerminatedString(buffer));
            chatMessageReceivedEvent.setUploadTime(EventDispatcher.readNullTerminatedString(buffer));
            chatMessageReceivedEvent.setChecksum(EventDispatcher.readNullTerminatedString(buffer));
            chatMessageReceivedEvent.setMimeType(EventDispatcher.readNullTerminatedString(buffer));
            chatMessageReceivedEvent.setDownloadUrl(EventDispatcher.readNullTerminatedString(buffer));
        }
        return chatMessageReceivedEvent;
    }

    @Override
    public final ByteBuffer encode(LsmpPacket packet){
        return null;
    }

    @Override
    public final void initType() {
        this.type = -122;
    }

    @Override
    public final void dispatch(LsmpPacket packet){
        this.postMessage(packet.getHeader().command, packet);
    }
}
