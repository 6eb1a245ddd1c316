/*
 * Encodes and decodes the update-presence request for an UpdatePresencePacket. encode turns the
 * session key and a value into NUL-terminated UTF-8 strings after a header, sizing the buffer from
 * their byte lengths first. decode reads the header, then either reads an error reply as a string
 * pair or reads one body string. dispatch posts a decoded packet under its header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.UpdatePresencePacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class UpdatePresenceCodec extends MessageCodec
{
    public UpdatePresenceCodec(Handler mainThreadHandler)
    {
        super(mainThreadHandler);
    }

    @Override
    public void initType()
    {
        this.type = -95;
    }

    @Override
    public LsmpPacket decode(ByteBuffer inputBuffer)
    {
        UpdatePresencePacket messagePacket = new UpdatePresencePacket();
        // The header is read first so that the body reads below begin after it.
        messagePacket.readHeader(inputBuffer);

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

        UpdatePresencePacket stringPairRequestPacket = (UpdatePresencePacket)message;

        // Null session key or value becomes "" on the packet passed in, which still encodes as a
        // single zero byte.
        if(stringPairRequestPacket.getSessionKey() == null) {stringPairRequestPacket.setSessionKey("");}
        if(stringPairRequestPacket.getValue() == null) {stringPairRequestPacket.setValue("");}

        // Byte lengths plus terminators: session key "abc" and value "on" give 4 + 3 = 7, so 15
        // bytes are allocated.
        size = size + stringPairRequestPacket.getSessionKey().getBytes("UTF-8").length + 1;
        size = size + stringPairRequestPacket.getValue().getBytes("UTF-8").length + 1;

        ByteBuffer byteBuffer = ByteBuffer.allocate(size + 8);

        // writeHeader is given only the payload size; the 8 extra bytes hold its output.
        message.writeHeader(byteBuffer, size);

        byteBuffer.put(stringPairRequestPacket.getSessionKey().getBytes("UTF-8"));
        byteBuffer.put((byte)0);

        byteBuffer.put(stringPairRequestPacket.getValue().getBytes("UTF-8"));
        byteBuffer.put((byte)0);

        // Returned with its position after the last put, without flip.
        return byteBuffer;
    }
}
