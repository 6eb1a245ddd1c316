/*
 * Builds a delete-contact request of type 0x18 and reads its reply. encode writes a header
 * followed by the session key and a value, each as UTF-8 with a zero terminator. decode reads the
 * reply header and consumes either an error string pair or one string, so a successful reply keeps
 * nothing beyond its header. dispatch posts the decoded packet under its header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.DeleteContactPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class DeleteContactCodec extends MessageCodec
{
    public DeleteContactCodec(Handler mainThreadHandler)
    {
        super(mainThreadHandler);
    }

    @Override
    public void initType()
    {
        this.type = 0x18;
    }

    @Override
    public LsmpPacket decode(ByteBuffer inputBuffer)
    {
        DeleteContactPacket messagePacket = new DeleteContactPacket();
        messagePacket.readHeader(inputBuffer);

        // Only an error reply fills fields in the packet.
        if(LSMPClientConst.TYPE_ERROR == messagePacket.getType())
        {
            messagePacket.readStringPair(inputBuffer);
        }
        else
        {
            // The single field is read but not kept.
            EventDispatcher.readNullTerminatedString(inputBuffer);
        }

        return messagePacket;
    }

    @Override
    public void dispatch(LsmpPacket message)
    {
        postMessage(message.getHeader().command, message);
    }

    @Override
    public ByteBuffer encode(LsmpPacket message) throws UnsupportedEncodingException
    {
        int size = 0;

        DeleteContactPacket stringPairRequestPacket = (DeleteContactPacket)message;

        // A null session key or value is replaced with an empty string on the packet itself, so
        // the caller sees the change.
        if(stringPairRequestPacket.getSessionKey() == null) {stringPairRequestPacket.setSessionKey("");}
        if(stringPairRequestPacket.getValue() == null) {stringPairRequestPacket.setValue("");}

        // Example: key "abc" and value "42" give (3+1) + (2+1) = 7 body bytes, so 15 are
        // allocated.
        size = size + stringPairRequestPacket.getSessionKey().getBytes("UTF-8").length + 1;
        size = size + stringPairRequestPacket.getValue().getBytes("UTF-8").length + 1;

        ByteBuffer byteBuffer = ByteBuffer.allocate(size + 8);

        // The header is written first and is told only the body length, so the two strings follow
        // it.
        message.writeHeader(byteBuffer, size);

        byteBuffer.put(stringPairRequestPacket.getSessionKey().getBytes("UTF-8"));
        byteBuffer.put((byte)0);

        byteBuffer.put(stringPairRequestPacket.getValue().getBytes("UTF-8"));
        byteBuffer.put((byte)0);

        // The buffer's position is left after the last zero byte; it is not flipped here.
        return byteBuffer;
    }
}
