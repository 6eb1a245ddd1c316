/*
 * Sends a disconnect request of type 0x4 that carries only the session key, and reads the reply.
 * encode writes a header, then the key as zero-terminated UTF-8. decode reads the header and
 * consumes an error string pair or one string without keeping it. dispatch forwards the packet
 * under its header command.
 */
package com.zalmemex.lookietalkie.lsmp.client.old.codec;

import android.os.Handler;

import com.zalmemex.lookietalkie.lsmp.client.old.LSMPClientConst;
import com.zalmemex.lookietalkie.lsmp.client.EventDispatcher;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.DisconnectPacket;
import com.zalmemex.lookietalkie.lsmp.client.old.packet.LsmpPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class DisconnectCodec extends MessageCodec
{
    public DisconnectCodec(Handler mainThreadHandler)
    {
        super(mainThreadHandler);
    }

    @Override
    public void initType()
    {
        this.type = 0x4;
    }

    @Override
    public LsmpPacket decode(ByteBuffer inputBuffer)
    {
        DisconnectPacket messagePacket = new DisconnectPacket();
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

        DisconnectPacket sessionKeyMessage = (DisconnectPacket)message;

        // A null session key is replaced on the packet with an empty string, which encodes as the
        // lone zero byte.
        if(sessionKeyMessage.getSessionKey() == null){sessionKeyMessage.setSessionKey("");}

        // Example: key "abcd" gives a 5-byte body and a 13-byte buffer.
        size = size + sessionKeyMessage.getSessionKey().getBytes("UTF-8").length + 1;

        ByteBuffer byteBuffer = ByteBuffer.allocate(size + 8);

        message.writeHeader(byteBuffer, size);

        byteBuffer.put(sessionKeyMessage.getSessionKey().getBytes("UTF-8"));
        byteBuffer.put((byte)0);

        // The buffer is not flipped before return, so its position is past the terminator.
        return byteBuffer;
    }
}
