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
        ChatMessageReceivedEvent fileInfoPacket = new ChatMessageReceivedEvent();
        fileInfoPacket.readHeader(buffer);
        // A type -103 body is a string pair, not the file fields.
        if (LSMPClientConst.TYPE_ERROR == fileInfoPacket.getType()) {
            fileInfoPacket.readStringPair(buffer);
        } else {
            // One string is skipped, then twelve fields are read in wire order. prefix, suffix and
            // separator sit between file size and file type.
            EventDispatcher.readNullTerminatedString(buffer);
            fileInfoPacket.setFileName(EventDispatcher.readNullTerminatedString(buffer));
            fileInfoPacket.setFileSize(EventDispatcher.readNullTerminatedString(buffer));
            fileInfoPacket.prefix = EventDispatcher.readNullTerminatedString(buffer);
            fileInfoPacket.suffix = EventDispatcher.readNullTerminatedString(buffer);
            fileInfoPacket.separator = EventDispatcher.readNullTerminatedString(buffer);
            fileInfoPacket.setFileType(EventDispatcher.readNullTerminatedString(buffer));
            fileInfoPacket.setUploader(EventDispatcher.readNullTerminatedString(buffer));
            fileInfoPacket.setUploadTime(EventDispatcher.readNullTerminatedString(buffer));
            fileInfoPacket.setChecksum(EventDispatcher.readNullTerminatedString(buffer));
            fileInfoPacket.setMimeType(EventDispatcher.readNullTerminatedString(buffer));
            fileInfoPacket.setDownloadUrl(EventDispatcher.readNullTerminatedString(buffer));
        }
        return fileInfoPacket;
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
